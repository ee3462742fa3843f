/*
 * Robolectric tests of the login screen and the Settings screen against the app's server, through
 * AppTest's helpers, where dialogText gives the shown dialog as "title|message". The first test
 * walks the refusals made before any request, a registration, a repeated registration, a wrong
 * password, a login and a reset. The second checks that Settings shows the login and that logging
 * out clears the user, the delays and the location listeners.
 */
package com.galromex.gpstracktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AccountTest extends AppTest {

    /**
     * A null login makes a fresh TALogin screen, otherwise the given one is reused; the filled
     * activity comes back for further submits.
     */
    static TALogin submit(TALogin login, String email, String pass, int button) {
        if (login == null) login = Robolectric.buildActivity(TALogin.class).setup().get();
        ((EditText) login.findViewById(R.id.emailTF)).setText(email);
        ((EditText) login.findViewById(R.id.passwordTF)).setText(pass);
        login.findViewById(button).performClick();
        return login;
    }

    @Test
    public void registerLoginAndResetAgainstTheServer() throws Exception {
        // A malformed address and a two-character password are refused with a dialog straight
        // away, without waiting for the server.
        TALogin login = submit(null, "not an address", "secret", R.id.loginBtn);
        assertEquals("Invalid e-mail|Please check your e-mail address.", dialogText());
        submit(login, "new@example.be", "ab", R.id.registerBtn);
        assertEquals("Invalid password|The password is too short.", dialogText());

        submit(login, "new@example.be", "secret", R.id.registerBtn);
        // The answer arrives on another thread, so the test waits for the screen to finish.
        waitFor(login::isFinishing);
        int id = obj.mUserID;
        assertTrue(id > 0);
        assertEquals("new@example.be", prefs().getString("TALogin", null));
        // A successful registration starts the GlobalData service.
        assertEquals(GlobalData.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        TALogin again = submit(null, "new@example.be", "secret", R.id.registerBtn);
        waitFor(() -> dialogText().equals("Error registering|This user exists: please log in or reset the password."));
        submit(again, "new@example.be", "wrong", R.id.loginBtn);
        waitFor(() -> dialogText().equals("Error registering|Incorrect e-mail or password."));
        // Clearing the id shows that the login below sets it again to the same user.
        obj.mUserID = 0;
        submit(again, "new@example.be", "secret", R.id.loginBtn);
        waitFor(again::isFinishing);
        assertEquals(id, obj.mUserID);

        // A reset needs only the address; the empty password is not refused.
        submit(null, "new@example.be", "", R.id.passResetBtn);
        waitFor(() -> dialogText().equals("Password reset|Please check your e-mail."));
    }

    @Test
    public void settingsShowTheLoginAndLogOut() throws Exception {
        loggedIn("out@example.be");
        // Seeds one delay in the eight-field format saveUser writes; commit writes it before
        // Settings is built.
        prefs().edit().putString("delays", "1;Brugge;Leuven;8:00;9:00;20;1;0\n").putInt("shortDelaysNum", 1).commit();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals("Current login: out@example.be", ((TextView) settings.findViewById(R.id.loginTV)).getText());
        assertEquals(1, obj.delays.size());
        GlobalData service = Robolectric.buildService(GlobalData.class).create().get();
        // The service registers the shared instance with both the GPS and the passive provider.
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(obj.locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(obj));
        assertTrue(shadowOf(obj.locationManager).getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).contains(obj));

        // Logging out clears the user, the delays, the counters and the gotInitialDelays flag,
        // removes every location listener and opens Dashboard.
        settings.findViewById(R.id.logButton).performClick();
        assertEquals(0, obj.mUserID);
        assertNull(obj.TALogin);
        assertTrue(obj.delays.isEmpty());
        assertEquals(0, obj.shortDelaysNum);
        assertFalse(prefs().getBoolean("gotInitialDelays", true));
        assertEquals("", prefs().getString("delays", null));
        assertTrue(shadowOf(obj.locationManager).getLocationUpdateListeners().isEmpty());
        open(settings, Dashboard.class);

        Settings loggedOut = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals("Not logged in yet", ((TextView) loggedOut.findViewById(R.id.loginTV)).getText());
        // When logged out, the same button opens the login screen.
        loggedOut.findViewById(R.id.logButton).performClick();
        open(loggedOut, TALogin.class);
        loggedOut.findViewById(R.id.privacyButton).performClick();
        assertEquals("Privacy policy", open(loggedOut, WebViewActivity.class).getSupportActionBar().getTitle());
    }
}
