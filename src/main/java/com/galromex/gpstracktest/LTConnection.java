package com.galromex.gpstracktest;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One train connection of the schedule API: departure and arrival as "HH:mm" and the stations
 * where the trip changes trains.
 */
public class LTConnection {
    public String departtime;
    public String arrivaltime;
    public String via = "";

    /**
     * Reads one <connection> of the API's XML answer; false when the piece holds no departure and
     * arrival time.
     */
    public boolean ParseFromString(String str) {
        String vias = "";
        // The vias are cut out first, because a via holds its own <arrival><time>, which would
        // otherwise be read as the connection's arrival.
        if (str.contains("<vias") && str.contains("</vias>")) {
            vias = str.substring(str.indexOf("<vias"), str.indexOf("</vias>"));
            str = str.substring(0, str.indexOf("<vias")) + str.substring(str.indexOf("</vias>"));
        }
        String dep = timeIn(str, "<departure");
        String arr = timeIn(str, "<arrival");
        if (dep == null || arr == null) return false;
        departtime = dep;
        arrivaltime = arr;

        via = "";
        // Each station in the vias is joined with ", ", so a direct trip leaves via empty.
        while (vias.contains("<station")) {
            via += (via.length() > 0 ? ", " : "") + tagText(vias, "<station");
            // 10 is the length of "</station>".
            vias = vias.substring(vias.indexOf("</station>") + 10);
        }
        return true;
    }

    /** The text of the first tag named by open in s, or null. */
    static String tagText(String s, String open) {
        int start = s.indexOf(open);
        if (start < 0 || s.indexOf(">", start) < 0) return null;
        start = s.indexOf(">", start) + 1;
        // The closing tag is open without its "<", so "<time" looks for "</time". The opening tag
        // may carry attributes.
        int end = s.indexOf("</" + open.substring(1), start);
        return end < 0 ? null : s.substring(start, end).trim();
    }

    /** The <time> (unix seconds) inside the block named by open, as HH:mm, or null. */
    static String timeIn(String s, String open) {
        String block = tagText(s, open);
        String time = block == null ? null : tagText(block, "<time");
        try {
            // Formatted in the device's time zone. A missing block or time makes parseLong throw
            // NumberFormatException, so the result is null.
            return new SimpleDateFormat("HH:mm").format(new Date(Long.parseLong(time) * 1000L));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
