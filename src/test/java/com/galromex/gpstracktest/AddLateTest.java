/*
 * Robolectric tests of the delay-reporting screen AddLate and the screens it opens (Selector,
 * TrainSelector, TALogin, Reports), run against the schedule and app servers set up by AppTest.
 * recordsADelayOnAPickedTrain walks the whole path: pick two stations, wait for the trains, pick
 * one, set the delay by holding buttons, confirm, then check the counters, the report list and the
 * upload on the server. Further tests cover the compensation form for long delays, logging in
 * halfway through, schedule errors, a failing request for earlier trains, the parsing of a
 * connection and the favourite routes offered by the Selector.
 */
package com.galromex.gpstracktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class AddLateTest extends AppTest {

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks a station in the Selector that the row opens, by searching for part of its name. */
    static void pickStation(AddLate addLate, int row, String search, String name) {
        addLate.findViewById(row).performClick();
        Intent intent = shadowOf(addLate).peekNextStartedActivity();
        Selector selector = open(addLate, Selector.class);
        ((EditText) selector.findViewById(R.id.searchEditText)).setText(search);
        ListView list = (ListView) selector.findViewById(R.id.listView);
        // The search leaves two rows, and the click picks the one at position 1.
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(1);
        assertTrue(selector.isFinishing());
        // The result carries no data, yet the label must show the pick, so the pick reaches
        // AddLate through the shared state.
        shadowOf(addLate).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(name, text(addLate, row == R.id.fromRL ? R.id.fromLabel : R.id.toLabel));
    }

    /**
     * Presses the button, lets the main looper run for the given simulated time, then releases it,
     * so anything repeating while held runs for that long.
     */
    static void hold(AddLate addLate, int button, long millis) {
        addLate.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        addLate.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The arrival of the last train from Brugge to Brussel-Zuid (hourly at :27) by now + 10 min. */
    static String lastArrival() {
        Calendar by = Calendar.getInstance();
        by.add(Calendar.MINUTE, 10);
        if (by.get(Calendar.MINUTE) < 27) by.add(Calendar.HOUR_OF_DAY, -1);
        by.set(Calendar.MINUTE, 27);
        return new SimpleDateFormat("HH:mm").format(by.getTime());
    }

    @Test
    public void recordsADelayOnAPickedTrain() throws Exception {
        int id = loggedIn("rider@example.be");
        AddLate addLate = Robolectric.buildActivity(AddLate.class).setup().get();
        pickStation(addLate, R.id.fromRL, "brug", "Brugge");
        // Computed before and after the request, since the clock may cross a minute while the
        // trains load; either value is accepted.
        String before = lastArrival();
        pickStation(addLate, R.id.toRL, "zuid", "Brussel-Zuid/Bruxelles-Midi");
        waitFor(() -> text(addLate, R.id.trainLabel).length() > 0);
        String latest = obj.selectedConnection.arrivaltime;
        assertTrue(latest.equals(before) || latest.equals(lastArrival()));
        assertEquals(12, addLate.connectionsList.size());

        addLate.findViewById(R.id.trainRL).performClick();
        Intent intent = shadowOf(addLate).peekNextStartedActivity();
        TrainSelector trains = open(addLate, TrainSelector.class);
        ListView list = (ListView) trains.findViewById(R.id.listView);
        LTConnection second = obj.connectionsList.get(1);
        assertEquals(second.departtime + " -> " + second.arrivaltime,
                ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        shadowOf(list).performItemClick(1);
        shadowOf(addLate).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(second.departtime + " -> " + second.arrivaltime, text(addLate, R.id.trainLabel));

        // Holding minus for a second brings the delay down to 15; holding plus then takes it
        // somewhere between 21 and 29.
        hold(addLate, R.id.minusBtn, 1000);
        assertEquals("15", text(addLate, R.id.delValue));
        hold(addLate, R.id.plusBtn, 1000);
        int delay = addLate.delayValue;
        assertTrue(delay > 20 && delay < 30);

        addLate.findViewById(R.id.isLateBtn).performClick();
        assertEquals("Confirm your delay|The train from Brugge to Brussel-Zuid/Bruxelles-Midi (" + second.departtime + " - "
                + second.arrivaltime + ") is late for " + delay + " minutes.", dialogText());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogText().startsWith("Information saved|"));
        assertEquals(1, obj.delays.size());
        // A delay between 21 and 29 minutes is short but not long, matching the 15 and 30 minute
        // limits in getDelays.
        assertEquals(1, obj.shortDelaysNum);
        assertEquals(0, obj.longDelaysNum);
        Reports reports = open(addLate, Reports.class);
        assertEquals(5, ((ListView) reports.findViewById(R.id.listView)).getCount());
        // The upload runs in the background, so the test waits for the flag before asking the
        // server for the user's delays.
        waitFor(() -> obj.delays.get(0).uploaded);
        assertTrue(call("getdelays.php?userid=" + id + "&sec=sec-rider@example.be").contains(
                ";Brugge;Brussel-Zuid/Bruxelles-Midi;" + second.departtime + ";"));
    }

    @Test
    public void aDelayOf60MinutesOffersTheCompensationForm() {
        loggedIn("long@example.be");
        AddLate addLate = Robolectric.buildActivity(AddLate.class).setup().get();
        // A 60-minute delay, once confirmed, opens the compensation form in a viewer through an
        // ACTION_VIEW intent.
        addLate.setDelayValue(60);
        addLate.findViewById(R.id.isLateBtn).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        Intent form = shadowOf(addLate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, form.getAction());
        assertTrue(form.getDataString().contains("compensations/onecompensation.php"));
    }

    @Test
    public void isLateWithoutLoginAsksForItThenConfirms() throws Exception {
        loggedIn("later@example.be");
        // Clearing all preferences after logging in leaves AddLate with no saved user, while the
        // route and an empty connection are set directly to skip the schedule lookup.
        prefs().edit().clear().commit();
        AddLate addLate = Robolectric.buildActivity(AddLate.class).setup().get();
        obj.from = obj.stationsList.get(0);
        obj.to = obj.stationsList.get(1);
        obj.selectedConnection = new LTConnection();
        addLate.findViewById(R.id.isLateBtn).performClick();
        Intent intent = shadowOf(addLate).peekNextStartedActivity();
        TALogin login = open(addLate, TALogin.class);
        ((EditText) login.findViewById(R.id.emailTF)).setText("later@example.be");
        ((EditText) login.findViewById(R.id.passwordTF)).setText("secret");
        login.findViewById(R.id.loginBtn).performClick();
        waitFor(login::isFinishing);
        // After the login screen finishes, handing the result back makes AddLate go on to its
        // confirmation.
        shadowOf(addLate).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(dialogText().startsWith("Confirm your delay|"));
    }

    @Test
    public void scheduleErrorsShowTheirAlerts() throws Exception {
        AddLate addLate = Robolectric.buildActivity(AddLate.class).setup().get();
        obj.from = new LTStation();
        // A station name the schedule doesn't know gives "No suitable trains found".
        obj.from.Name = "Atlantis";
        obj.to = obj.stationsList.get(0);
        addLate.refreshFields();
        waitFor(() -> dialogText().equals("Error getting the schedule|No suitable trains found."));

        // Binding a free port and closing it leaves nothing listening there, so pointing the proxy
        // port at it makes the next request fail to connect.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        obj.from = obj.stationsList.get(1);
        addLate.refreshFields();
        waitFor(() -> dialogText().equals("Error getting the schedule|Please check your internet connection."));
    }

    @Test
    public void trainsLoadedStayWhenTheRequestForEarlierOnesFails() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer firstOnly = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        firstOnly.createContext("/", ex -> {
            // The first request is forwarded to the schedule server; each later one gets 503 with
            // no body, since -1 means no response body.
            byte[] body = asked.getAndIncrement() == 0 ? call("connections/?" + ex.getRequestURI().getRawQuery()).getBytes() : new byte[0];
            ex.sendResponseHeaders(body.length > 0 ? 200 : 503, body.length > 0 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        firstOnly.start();
        System.setProperty("http.proxyPort", "" + firstOnly.getAddress().getPort());
        AddLate addLate = Robolectric.buildActivity(AddLate.class).setup().get();
        obj.from = obj.stationsList.get(2);
        obj.to = obj.stationsList.get(1);
        addLate.refreshFields();
        // Waits until the progress dialog is gone or replaced.
        waitFor(() -> !dialog().isShowing() || !(dialog() instanceof ProgressDialog));
        firstOnly.stop(0);
        // Exactly two requests: the first load and the one for earlier trains that fails.
        assertEquals(2, asked.get());
        assertFalse(dialogText(), dialog().isShowing());
        // The six trains from the first answer stay, no error dialog shows and the first one is
        // selected.
        assertEquals(6, addLate.connectionsList.size());
        assertEquals(addLate.connectionsList.get(0).departtime + " -> " + addLate.connectionsList.get(0).arrivaltime,
                text(addLate, R.id.trainLabel));
    }

    @Test
    public void connectionsAreReadFromTheScheduleAnswer() {
        // The year counts from 1900 and the month from 0, in local time, so 08:03 formats back as
        // "08:03" and the arrival 50 minutes later as "08:53".
        long dep = new Date(2026 - 1900, 0, 5, 8, 3).getTime() / 1000, arr = dep + 50 * 60;
        String piece = "nection>\n<connection id=\"1\"><departure delay=\"0\"><station>Brugge</station><time formatted=\"x\">"
                + dep + "</time></departure><arrival><station>Antwerpen-Centraal</station><time>" + arr + "</time></arrival>";
        LTConnection direct = new LTConnection();
        assertTrue(direct.ParseFromString(piece));
        assertEquals("08:03", direct.departtime);
        assertEquals("08:53", direct.arrivaltime);
        assertEquals("", direct.via);

        LTConnection changing = new LTConnection();
        // The via block is cut out before the times are read, so the via's own arrival one minute
        // after departure doesn't replace 08:53; its station names become via.
        assertTrue(changing.ParseFromString(piece + "<vias number=\"1\"><via id=\"0\"><arrival><time>" + (dep + 60)
                + "</time></arrival><station>Gent-Sint-Pieters</station></via></vias>"));
        assertEquals("08:53", changing.arrivaltime);
        assertEquals("Gent-Sint-Pieters", changing.via);

        // A piece with no departure and arrival is refused.
        assertFalse(new LTConnection().ParseFromString("nection>\n</connections>"));
    }

    @Test
    public void favouriteRoutesAreTheSixMostUsed() {
        AddLate addLate = Robolectric.buildActivity(AddLate.class).setup().get();
        // Brugge to Leuven is used three times, Namur to Mons twice and every other route once.
        String[][] routes = {{"Brugge", "Leuven"}, {"Namur", "Mons"}, {"Namur", "Mons"}, {"Aalst", "Gent-Sint-Pieters"},
                {"Brugge", "Leuven"}, {"Brugge", "Leuven"}, {"Hasselt", "Genk"}, {"Lokeren", "Mechelen"}};
        for (String[] route : routes) {
            LTDelay d = new LTDelay();
            d.from = route[0];
            d.to = route[1];
            obj.delays.add(d);
        }
        addLate.findViewById(R.id.fromRL).performClick();
        Selector selector = open(addLate, Selector.class);
        ListView list = (ListView) selector.findViewById(R.id.listView);
        String shown = "";
        for (int i = 1; i <= 6; i++) {
            shown += ((TextView) list.getAdapter().getView(i, null, list)).getText() + ", ";
        }
        // Each route appears with its reverse, most used first, after the row at position 0; "Full
        // list" follows the sixth entry.
        assertTrue(shown, shown.startsWith("Brugge -> Leuven, Leuven -> Brugge, Namur -> Mons, Mons -> Namur, "));
        assertEquals("Full list", ((TextView) list.getAdapter().getView(7, null, list)).getText());
        // Position 3 is "Namur -> Mons", and picking it sets both ends of the route.
        shadowOf(list).performItemClick(3);
        assertEquals("Namur", obj.from.Name);
        assertEquals("Mons", obj.to.Name);
    }
}
