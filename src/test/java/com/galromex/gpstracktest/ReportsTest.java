/*
 * Checks the Reports list built from the delays saved in preferences. It covers the summary rows
 * with their counts and colours, the delay rows, deleting a delay by long press or by swipe, and
 * the date a delay shows. Rows are rendered through the adapter or taken from the list's children
 * and reduced to text, so they compare as strings.
 */
package com.galromex.gpstracktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ReportsTest extends AppTest {

    static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        String text = "";
        for (int id : new int[] {R.id.counter, R.id.caption, R.id.value}) {
            if (row.findViewById(id) != null) text += ((TextView) row.findViewById(id)).getText() + "|";
        }
        // Fields a row type lacks are skipped. A summary row gives "Delays over 15 min|2|"
        // followed by the colour as an int, and a delay row gives "1|Brugge -> Leuven|20 min|"
        // followed by its colour.
        return text + ((ColorDrawable) row.getBackground()).getColor();
    }

    static void touch(View row, int action, float x) {
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5, 0));
    }

    @Test
    public void listsDelaysAndDeletesThemByLongPressOrSwipe() throws Exception {
        int id = loggedIn("list@example.be");
        String sec = "&sec=sec-list@example.be";
        call("adddelay.php?userid=" + id + sec + "&ts=10&from=Brugge&to=Leuven&dep=8:00&arr=9:00&delay=20&deleted=0");
        prefs().edit().putInt("shortDelaysNum", 2).putInt("longDelaysNum", 1).putString("delays",
                "10;Brugge;Leuven;8:00;9:00;20;1;0\n20;Gent-Sint-Pieters;Namur;8:00;9:00;45;0;0\n30;Mons;Namur;8:00;9:00;50;1;2\n").commit();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        dashboard.findViewById(R.id.myReportsBtn).performClick();
        Reports reports = open(dashboard, Reports.class);
        ListView list = (ListView) reports.findViewById(R.id.listView);
        // Colour follows length: the 20-minute delay gets the short colour, the 45-minute one the
        // long colour.
        int shortColor = reports.getResources().getColor(R.color.shortdelay), longColor = reports.getResources().getColor(R.color.longdelay);
        assertEquals(6, list.getCount());
        assertEquals("Delays over 15 min|2|" + shortColor, row(list, 1));
        assertEquals("Delays over 30 min|1|" + longColor, row(list, 2));
        assertEquals("1|Brugge -> Leuven|20 min|" + shortColor, row(list, 4));
        assertEquals("2|Gent-Sint-Pieters -> Namur|45 min|" + longColor, row(list, 5));
        assertEquals(View.GONE, reports.findViewById(R.id.addLateBtn).getVisibility());

        touch(list.getChildAt(4), MotionEvent.ACTION_DOWN, 5);
        // 600 ms of looper time passes the long-press timeout while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("Do you want to delete the delay?|This can not be undone.", dialogText());
        answer(AlertDialog.BUTTON_POSITIVE);
        touch(list.getChildAt(4), MotionEvent.ACTION_UP, 5);
        // The 20-minute delay counted only as short, so the short count drops from 2 to 1 and the
        // long one stays at 1.
        assertEquals(1, obj.shortDelaysNum);
        assertEquals(1, obj.longDelaysNum);
        waitFor(() -> obj.delays.get(0).deleted == 2);
        // The server leaves out entries whose deleted field is "1", so the delete reached it.
        assertFalse(call("getdelays.php?userid=" + id + sec).contains("Brugge"));
        assertTrue(call("getdelays.php?userid=" + id + sec).contains("Gent-Sint-Pieters"));
        assertEquals(5, list.getCount());

        // Lets the list lay out again, so child 4 is now the Gent row.
        idle();
        View row = list.getChildAt(4);
        touch(row, MotionEvent.ACTION_DOWN, 5);
        // Moving a third of the row's width counts as a swipe, which a dialog again asks to
        // confirm.
        touch(row, MotionEvent.ACTION_MOVE, 5 + row.getWidth() / 3f);
        touch(row, MotionEvent.ACTION_UP, 5 + row.getWidth() / 3f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, obj.shortDelaysNum);
        assertEquals(View.VISIBLE, reports.findViewById(R.id.addLateBtn).getVisibility());
    }

    @Test
    public void aDelayJustBeforeMidnightShowsItsOwnDay() {
        TimeZone machine = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Brussels"));
        try {
            // GregorianCalendar counts months from 0, so 11 is December; the zone set above
            // decides which instant these local fields stand for.
            long ts = new GregorianCalendar(2026, 11, 11, 23, 30).getTimeInMillis() / 1000;
            prefs().edit().putString("delays", ts + ";Brugge;Leuven;23:00;23:30;20;1;0\n").commit();
            Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
            dashboard.findViewById(R.id.myReportsBtn).performClick();
            ListView list = (ListView) open(dashboard, Reports.class).findViewById(R.id.listView);
            View row = list.getAdapter().getView(4, null, list);
            assertEquals("11/12/26", ((TextView) row.findViewById(R.id.date)).getText().toString());
        } finally {
            // Restored so that tests run later in the same JVM keep the machine's zone.
            TimeZone.setDefault(machine);
        }
    }
}
