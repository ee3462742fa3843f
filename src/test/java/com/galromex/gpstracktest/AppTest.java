/*
 * Sets up each Robolectric test against the ServerStandIn HTTP server. It starts that server once,
 * replaces GlobalData's singleton with one aimed at it, routes the JVM's plain-HTTP proxy there
 * and marks the privacy text approved. The helpers build on that state: they register users, poll
 * while draining the main looper, and read the dialogs and activities the app last showed or
 * started.
 */
package com.galromex.gpstracktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The tests' common ground: the server stand-in in-process, a fresh GlobalData pointed at it, and
 * waiting for background work by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so one server with its in-memory users serves every later test; each test must
     * therefore register a login that no earlier test used.
     */
    static HttpServer standIn;
    GlobalData obj;

    @Before
    public void pointAtServer() throws Exception {
        if (standIn == null) standIn = server.ServerStandIn.start(0);
        // Clearing the private static instance field right before getInstance gives each test a
        // new GlobalData.
        Field instance = GlobalData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        obj = GlobalData.getInstance();
        obj.serverURL = "http://localhost:" + standIn.getAddress().getPort() + "/";
        // Plain-HTTP requests to other hosts, such as the schedule URL, then reach the same
        // server, whose handler routes by path alone.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + standIn.getAddress().getPort());
        // Without this flag Dashboard first starts PrivacyActivity, as DashboardTest's first test
        // shows after clearing the preferences.
        prefs().edit().putBoolean("approvedPrivacy", true).commit();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static final String SECRET_MD5 = "5eb65d433a752f20d1da4eb86c784c8a"; // md5 of "secret"

    /** Registers login (password "secret") on the stand-in and saves it as the app's user, its delays already fetched. */
    int loggedIn(String login) {
        String sec = "sec-" + login;
        // Success answers e.g. "newuserid:7;", which the regex reduces to "7"; a login that is
        // already taken answers "user exists", which has no digits, so parseInt throws.
        String resp = GlobalData.getUnSafeHTTP(obj.serverURL + "register.php?log=" + login + "&muserID=0&sec=" + sec + "&pass=" + SECRET_MD5);
        int id = Integer.parseInt(resp.replaceAll("\\D", ""));
        prefs().edit().putInt("mUserID", id).putString("TALogin", login).putString("sec", sec)
                .putBoolean("gotInitialDelays", true).commit();
        return id;
    }

    static String call(String call) {
        return GlobalData.getUnSafeHTTP(GlobalData.getInstance().serverURL + call);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, idling the looper each round so that
        // callbacks posted to the main thread run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogText() {
        AlertDialog d = dialog();
        return d == null ? "" : shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
    }

    static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** The activity that from started last, launched as Android would. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        // With no started activity the intent is null and the next line throws; setup runs the new
        // activity through create, start and resume.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
