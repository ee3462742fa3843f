/*
 * Drives Dashboard and the screens it opens against the ServerStandIn server. Each test checks the
 * outcome in preferences, GlobalData fields, the latest dialog or the server's own answers. They
 * cover the privacy gate on first start, navigation by buttons and menu, the about page once the
 * server is down, the e-mail prompt, the form offer, and the first fetch of delays after login
 * together with the upload of queued location records.
 */
package com.galromex.gpstracktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class DashboardTest extends AppTest {

    @Test
    public void firstStartShowsThePrivacyTextUntilAgreed() throws Exception {
        // Clearing also removes the approvedPrivacy flag set before each test, so Dashboard sends
        // the user to PrivacyActivity.
        prefs().edit().clear().commit();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        PrivacyActivity privacy = open(dashboard, PrivacyActivity.class);
        WebView wv = privacy.findViewById(R.id.wv);
        waitFor(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null);
        // The expected text is the server's English privacy page without the __MSGSTART__ and
        // OKCOMPLETE markers that wrap it, so the app strips them before loading.
        assertEquals("<html><body><h3>Privacy</h3><p>Your delays and locations are only used to make your delays form.</p></body></html>",
                shadowOf(wv).getLastLoadDataWithBaseURL().data);

        privacy.findViewById(R.id.agreeBtn).performClick();
        assertTrue(prefs().getBoolean("approvedPrivacy", false));
        assertTrue(privacy.isFinishing());
        assertNull(shadowOf(Robolectric.buildActivity(Dashboard.class).setup().get()).getNextStartedActivity());

        // Quit and back are only checked to close the screen, not for what they do to the flag.
        PrivacyActivity quit = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        quit.findViewById(R.id.quitBtn).performClick();
        assertTrue(quit.isFinishing());
        PrivacyActivity back = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }

    @Test
    public void buttonsAndMenuOpenTheirScreens() throws Exception {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        dashboard.findViewById(R.id.myReportsBtn).performClick();
        open(dashboard, Reports.class);
        dashboard.findViewById(R.id.addLateBtn).performClick();
        open(dashboard, AddLate.class);
        shadowOf(dashboard).clickMenuItem(R.id.action_settings);
        open(dashboard, Settings.class);
        shadowOf(dashboard).clickMenuItem(R.id.action_about);
        WebViewActivity about = open(dashboard, WebViewActivity.class);
        assertEquals("About", about.getSupportActionBar().getTitle());
        WebView wv = (WebView) about.findViewById(R.id.webView);
        waitFor(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("This app records the delays of your trains."));
    }

    @Test
    public void savedTextStandsInWhenTheServerIsDown() throws Exception {
        // A server of its own, so stopping it leaves the shared one running for the other tests.
        HttpServer own = server.ServerStandIn.start(0);
        obj.serverURL = "http://localhost:" + own.getAddress().getPort() + "/";
        // Set before the activity is built, so WebViewActivity loads the about call from this
        // server.
        obj.toShowURL = "getabout.php";
        ActivityController<WebViewActivity> about = Robolectric.buildActivity(WebViewActivity.class);
        WebView wv = (WebView) about.setup().get().findViewById(R.id.webView);
        waitFor(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL first = shadowOf(wv).getLastLoadDataWithBaseURL();
        assertTrue(first.data.contains("This app records"));

        own.stop(0);
        about.pause().resume();
        // Compared by identity: resuming must trigger a new load, which, with the server stopped,
        // repeats the text of the first one.
        waitFor(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != first);
        assertEquals(first.data, shadowOf(wv).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void emailPromptRepeatsUntilValidAndSavesAfterOkset() throws Exception {
        // "jan" is saved as TALogin and is not an e-mail address, which makes Dashboard prompt for
        // one.
        loggedIn("jan");
        Robolectric.buildActivity(Dashboard.class).setup();
        assertEquals("E-mail is missing|Your e-mail address is needed to send you the delays form.", dialogText());

        ((EditText) shadowOf(dialog()).getView()).setText("jan at home");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("E-mail is missing|Please check your e-mail address.", dialogText());
        // Login by the old name still works, so the rejected address never reached setEmail.php.
        assertTrue(call("login.php?log=jan&sec=s&pass=" + SECRET_MD5).contains("newuserid:"));

        ((EditText) shadowOf(dialog()).getView()).setText("jan@example.be");
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "jan@example.be".equals(obj.TALogin));
        assertEquals("jan@example.be", prefs().getString("TALogin", null));
        // The server's login changed as well, so logging in by the new address succeeds.
        assertTrue(call("login.php?log=jan@example.be&sec=s&pass=" + SECRET_MD5).contains("newuserid:"));
    }

    @Test
    public void formOfferSendsTheFormOnceIn10Minutes() throws Exception {
        int id = loggedIn("form@example.be");
        // The server needs at least one delay not marked deleted, or sendform.php answers "no
        // delays to send".
        call("adddelay.php?userid=" + id + "&sec=sec-form@example.be&ts=1&from=Brugge&to=Leuven&dep=8:00&arr=9:00&delay=40&deleted=0");
        // Counts of ten long and ten short delays are enough here for Dashboard to offer the form
        // on start.
        prefs().edit().putInt("longDelaysNum", 10).putInt("shortDelaysNum", 10).commit();
        ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class).setup();
        assertEquals("You can already submit your delays form|Do you want us to send it to your e-mail?", dialogText());
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> dialogText().equals("The form has been sent|Thanks for using our service!"));

        controller.pause().resume();
        // After pause and resume no new offer appears, so the latest dialog is still the
        // confirmation.
        assertEquals("The form has been sent|Thanks for using our service!", dialogText());
    }

    @Test
    public void delaysAreFetchedOnceAfterLoginAndFixesUploaded() throws Exception {
        int id = loggedIn("sync@example.be");
        // Clearing the preferences, gotInitialDelays included, leaves the app with no user, so the
        // login and fetch below start from scratch.
        prefs().edit().clear().putBoolean("approvedPrivacy", true).commit();
        call("adddelay.php?userid=" + id + "&sec=sec-sync@example.be&ts=100&from=Brugge&to=Leuven&dep=8:00&arr=9:00&delay=35&deleted=0");
        call("adddelay.php?userid=" + id + "&sec=sec-sync@example.be&ts=200&from=Leuven&to=Brugge&dep=17:00&arr=17:20&delay=20&deleted=0");
        TALogin login = Robolectric.buildActivity(TALogin.class).setup().get();
        ((EditText) login.findViewById(R.id.emailTF)).setText("sync@example.be");
        ((EditText) login.findViewById(R.id.passwordTF)).setText("secret");
        login.findViewById(R.id.loginBtn).performClick();
        waitFor(() -> obj.delays.size() == 2);
        assertEquals(2, obj.shortDelaysNum);
        // From the two delays above: 35 and 20 minutes both pass the short threshold, and only 35
        // passes the long one, giving 2 and 1 (over 15 and over 30 minutes, as the Reports
        // captions name them).
        assertEquals(1, obj.longDelaysNum);
        assertTrue(obj.delays.get(0).uploaded);

        // The login started GlobalData as a service; it is built from that intent and sent one
        // start command before a fix is simulated.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(GlobalData.class, service).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.85);
        fix.setLongitude(4.35);
        fix.setTime(1000000);
        shadowOf(obj.locationManager).simulateLocation(fix);
        idle();
        // The simulated fix ends up counted among the waiting records in preferences.
        assertTrue(prefs().getInt("waiting_records_number", 0) > 0);

        call("adddelay.php?userid=" + id + "&sec=sec-sync@example.be&ts=300&from=Brugge&to=Gent&dep=7:00&arr=7:30&delay=15&deleted=0");
        Robolectric.buildActivity(Dashboard.class).setup();
        waitFor(() -> prefs().getInt("waiting_records_number", -1) == 0);
        // Opening Dashboard sent the waiting records and emptied the queue, but did not fetch the
        // delays again, so the third delay added after login is missing.
        assertEquals(2, obj.delays.size());
        assertEquals("", prefs().getString("waiting_records", null));
    }
}
