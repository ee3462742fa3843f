/*
 * Runs the app once so a person can look at it. It starts the ServerStandIn server on port 8080,
 * routes plain HTTP to it, builds Dashboard and prints the visible text of its views. If Dashboard
 * started another screen, that screen is built from the same intent and printed too. Before
 * printing it, the code waits up to about ten seconds for its WebView wv to receive content, and
 * that HTML is printed last.
 */
package com.galromex.gpstracktest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part under Robolectric. It starts the server stand-in on port 8080,
 * launches Dashboard, opens the screen Dashboard starts and prints what each screen shows.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // A fixed port, so creating the server throws if another process already holds 8080.
        server.ServerStandIn.start(8080);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "8080");

        Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        print(dashboard);
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        // Dashboard started nothing, so only it is printed.
        if (next == null) return;
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        WebView wv = screen.findViewById(R.id.wv);
        for (int i = 0; i < 500 && wv != null && shadowOf(wv).getLastLoadDataWithBaseURL() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(screen);
        if (wv != null) System.out.println("  " + shadowOf(wv).getLastLoadDataWithBaseURL().data);
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first. Buttons and edit fields print too, since they are
     * TextViews, and only each view's own visibility is checked.
     */
    static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
