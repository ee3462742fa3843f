/*
 * Holds the app's shared state in one lazily made instance and moves it to and from the default
 * SharedPreferences: loadUser fills it when the first activity is set, and saveUser writes the
 * user, the counters and the delays back as one text. Server calls are GETs through getUnSafeHTTP
 * that carry the user id and the sec token. getDelays fetches the delays once, uploadPendingDelays
 * pushes local changes, and uploadWaitingRecords sends the fixes that onLocationChanged queues.
 * prefs() reads through the stored activity, so setActivity must run before any method that
 * touches the preferences. Background threads and the location callback share the delays list and
 * the "waiting_records" text, and the methods that change them synchronize on this object.
 */
package com.galromex.gpstracktest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Patterns;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The app's shared state (the user, the delays, the stations, the route being entered) and its
 * server calls; as a service it listens to the location and queues each fix for upload.
 */
public class GlobalData extends Service implements LocationListener {
    /**
     * The one shared object; the service object Android creates is a different one, which is why
     * onStartCommand registers getInstance() as the listener.
     */
    private static GlobalData instance;

    public String serverURL = "http://localhost:8080/";
    public String toShowURL = "";
    public String TALogin;
    public int mUserID;
    public ArrayList<LTDelay> delays = new ArrayList<LTDelay>();
    /**
     * The short and long counts are rebuilt in getDelays as delays of at least 15 and at least 30
     * minutes; deletedDelaysNum is only loaded and saved here.
     */
    public int shortDelaysNum, longDelaysNum, deletedDelaysNum;
    public LTStation from, to;
    public boolean selectingFromStation;
    public ArrayList<LTStation> stationsList = new ArrayList<LTStation>();
    public ArrayList<LTConnection> connectionsList = new ArrayList<LTConnection>();
    public LTConnection selectedConnection;
    public LocationManager locationManager, locationManagerPassive;
    public int goToOtherScreen = 0;

    Activity activity;
    /**
     * The token stays null until it is loaded or getSec makes it.
     */
    String sec;

    public static synchronized GlobalData getInstance() {
        if (instance == null) instance = new GlobalData();
        return instance;
    }

    /** Takes the activity in front; the first one also loads the saved user and the stations. */
    public void setActivity(Activity a) {
        // Only the first call loads; later activities just replace the reference, so dialogs and
        // preferences then go through the newest one.
        boolean first = activity == null;
        activity = a;
        if (first) loadUser();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    void loadUser() {
        SharedPreferences p = prefs();
        // Defaults for a fresh install are user 0, a null login, a null token and zero counters.
        mUserID = p.getInt("mUserID", 0);
        TALogin = p.getString("TALogin", null);
        sec = p.getString("sec", null);
        shortDelaysNum = p.getInt("shortDelaysNum", 0);
        longDelaysNum = p.getInt("longDelaysNum", 0);
        deletedDelaysNum = p.getInt("deletedDelaysNum", 0);
        // On a fresh install the text is "", which gives one empty line with too few fields, so
        // the list starts empty.
        delays = parseDelays(p.getString("delays", ""));

        stationsList = new ArrayList<LTStation>();
        // One station name a line; blank lines are skipped and names are trimmed.
        for (String name : readAll(activity.getResources().openRawResource(R.raw.stations)).split("\n")) {
            if (name.trim().length() == 0) continue;
            LTStation st = new LTStation();
            st.Name = name.trim();
            stationsList.add(st);
        }
    }

    /** Delays one a line, "ts;from;to;dep;arr;delay" and, as saved here, ";uploaded;deleted". */
    static ArrayList<LTDelay> parseDelays(String text) {
        ArrayList<LTDelay> list = new ArrayList<LTDelay>();
        for (String line : text.split("\n")) {
            // The limit of -1 keeps empty trailing fields, so a line ending in ";" still has all
            // its fields counted.
            String[] f = line.split(";", -1);
            if (f.length < 6) continue;
            LTDelay d = new LTDelay();
            d.timestamp = Integer.parseInt(f[0]);
            d.from = f[1];
            d.to = f[2];
            d.depF = f[3];
            d.arrF = f[4];
            d.delayValue = Integer.parseInt(f[5]);
            // A six-field line counts as uploaded and not deleted; for example
            // "1;Brugge;Leuven;8:00;9:00;20" gives uploaded true and deleted 0.
            d.uploaded = f.length < 7 || f[6].equals("1");
            d.deleted = f.length < 8 ? 0 : Integer.parseInt(f[7]);
            list.add(d);
        }
        return list;
    }

    public synchronized void saveUser() {
        StringBuilder text = new StringBuilder();
        // Loops over a copy, so additions to delays from another thread during the loop don't
        // disturb it.
        for (LTDelay d : new ArrayList<LTDelay>(delays)) {
            text.append(d.timestamp).append(";").append(d.from).append(";").append(d.to).append(";")
                    .append(d.depF).append(";").append(d.arrF).append(";").append(d.delayValue).append(";")
                    .append(d.uploaded ? 1 : 0).append(";").append(d.deleted).append("\n");
        }
        // getSec makes the token if none was loaded, so the first save stores it; apply writes in
        // the background.
        prefs().edit().putInt("mUserID", mUserID).putString("TALogin", TALogin).putString("sec", getSec())
                .putInt("shortDelaysNum", shortDelaysNum).putInt("longDelaysNum", longDelaysNum)
                .putInt("deletedDelaysNum", deletedDelaysNum).putString("delays", text.toString()).apply();
    }

    /** The random token that the server binds to this install's user. */
    public synchronized String getSec() {
        // A random UUID without its dashes gives a 32-character hex token.
        if (sec == null) sec = UUID.randomUUID().toString().replace("-", "");
        return sec;
    }

    String userQuery() {
        return "userid=" + mUserID + "&sec=" + getSec();
    }

    /** Fetches the user's delays once, on a background thread, and puts them in place of the local ones. */
    public void getDelays() {
        // Once the flag is set, later calls return at once, so the server's list replaces the
        // local one only once.
        if (prefs().getBoolean("gotInitialDelays", false)) return;
        final String mURL = serverURL + "getdelays.php?" + userQuery();
        // The fields are replaced and saved on the main thread, not on the network thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String resp = getUnSafeHTTP(mURL);
                // A failed request or an answer without the marker leaves the delays and the flag
                // as they were, so the next call tries again.
                if (resp == null || !resp.contains("okdelays")) return;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Everything after "okdelays" (8 characters) is the list; for example
                        // "okdelays1;A;B;8:00;9:00;20\n" gives one delay of 20 minutes.
                        delays = parseDelays(resp.substring(resp.indexOf("okdelays") + 8));
                        shortDelaysNum = 0;
                        longDelaysNum = 0;
                        for (LTDelay d : delays) {
                            // The counts overlap: a 35-minute delay counts in both, a 20-minute
                            // one only as short.
                            if (d.delayValue >= 15) shortDelaysNum++;
                            if (d.delayValue >= 30) longDelaysNum++;
                        }
                        prefs().edit().putBoolean("gotInitialDelays", true).apply();
                        saveUser();
                    }
                });
            }
        }).start();
    }

    /** Sends the delays not yet uploaded and the deletions not yet sent. */
    public void uploadPendingDelaysInBG() {
        boolean changed = false;
        for (LTDelay d : new ArrayList<LTDelay>(delays)) {
            // Sends a delay that isn't uploaded yet or whose deletion (1) hasn't reached the
            // server; kept uploaded ones and deleted ones at 2 are skipped.
            if (d.uploaded && d.deleted != 1) continue;
            // A blocking request, so this runs off the main thread, as uploadPendingDelays
            // arranges; both 1 and 2 are sent as deleted=1.
            String resp = getUnSafeHTTP(serverURL + "adddelay.php?" + userQuery() + "&ts=" + d.timestamp
                    + "&from=" + encodeString(d.from) + "&to=" + encodeString(d.to) + "&dep=" + encodeString(d.depF)
                    + "&arr=" + encodeString(d.arrF) + "&delay=" + d.delayValue + "&deleted=" + (d.deleted > 0 ? 1 : 0));
            if (resp != null && resp.contains("okadded")) {
                d.uploaded = true;
                // Moving 1 to 2 keeps the deletion from being sent again.
                if (d.deleted == 1) d.deleted = 2;
                changed = true;
            }
        }
        // Saves only when the server took at least one delay.
        if (changed) saveUser();
    }

    public void uploadPendingDelays() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadPendingDelaysInBG();
            }
        }).start();
    }

    /** Sends the waiting location records and clears those the server took. */
    public void uploadWaitingRecords() {
        String data = prefs().getString("waiting_records", "");
        if (data.length() == 0) return;
        // The whole queue goes in one request as the data parameter.
        String resp = getUnSafeHTTP(serverURL + "addrecords.php?" + userQuery() + "&data=" + encodeString(data));
        if (resp == null || !resp.contains("okrecords")) return;
        synchronized (this) {
            // Fixes queued while the request ran were appended after data, so cutting
            // data.length() characters keeps only those; the lock shuts out onLocationChanged
            // while the queue is trimmed.
            String rest = prefs().getString("waiting_records", "").substring(data.length());
            // The count is the number of newlines left; for "1;2;3\n4;5;6\n" the length drops by 2
            // without them, so 2 records remain.
            prefs().edit().putString("waiting_records", rest)
                    .putInt("waiting_records_number", rest.length() - rest.replace("\n", "").length()).apply();
        }
    }

    public LTDir directionFrom(String fromName, String toName) {
        LTDir dir = new LTDir();
        for (LTStation st : stationsList) {
            if (st.Name.equals(fromName)) dir.from = st;
            if (st.Name.equals(toName)) dir.to = st;
        }
        // Null when either name isn't among the stations; with duplicate names the last match
        // wins.
        return dir.from == null || dir.to == null ? null : dir;
    }

    static String readAll(InputStream in) {
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            // Each line gets "\n", so the text always ends with a newline and any line ending is
            // turned into "\n".
            for (String line; (line = reader.readLine()) != null; ) text.append(line).append("\n");
            reader.close();
        } catch (Exception e) {
            // Any read error gives null, not partial text.
            return null;
        }
        return text.toString();
    }

    /** A GET: the body, or null on any failure. */
    public static String getUnSafeHTTP(String url) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // Gives up after 10 seconds to connect or 20 seconds without data.
            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
            // Any status other than 200 gives null without reading the body.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            return readAll(con.getInputStream());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The text between start and end in the answer; the last good text for that URL stands in
     * when the server can't be reached or the markers are missing.
     */
    public static String getSafeSavedHTTP(String url, String start, String end) {
        SharedPreferences p = getInstance().prefs();
        String resp = getUnSafeHTTP(url);
        int s = resp == null ? -1 : resp.indexOf(start);
        // The end marker is searched only after the start marker; a null answer or a missing
        // marker leaves e below 0.
        int e = s < 0 ? -1 : resp.indexOf(end, s + start.length());
        // The cache key is the full URL, so each query keeps its own last text, and "" comes back
        // when none was saved.
        if (e < 0) return p.getString("saved:" + url, "");
        // For "x[ab]y" with start "[" and end "]", s is 1, e is 4 and the text is "ab".
        String text = resp.substring(s + start.length(), e);
        p.edit().putString("saved:" + url, text).apply();
        return text;
    }

    public static String encodeString(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            // If encoding throws, the raw text is sent as it is.
            return s;
        }
    }

    public static boolean isEmailValid(String email) {
        // A null address is invalid instead of reaching the matcher.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static void showTAlertWithTitleMessage(String title, String message) {
        // The dialog is built on the last activity passed to setActivity.
        new AlertDialog.Builder(getInstance().activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GlobalData obj = getInstance();
        obj.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        obj.locationManagerPassive = (LocationManager) getSystemService(LOCATION_SERVICE);
        // GPS and passive updates come at most once a minute and after at least 50 metres, both to
        // the shared instance.
        obj.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 50, obj);
        obj.locationManagerPassive.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 60000, 50, obj);
        // START_STICKY asks the system to restart the service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Queues the fix as a waiting record "time;lat;lon" for uploadWaitingRecords. */
    @Override
    public synchronized void onLocationChanged(Location location) {
        SharedPreferences p = prefs();
        // Appends "seconds;lat;lon\n" and raises the count; getTime is in milliseconds, so 5123 is
        // stored as 5.
        p.edit().putString("waiting_records", p.getString("waiting_records", "") + location.getTime() / 1000
                + ";" + location.getLatitude() + ";" + location.getLongitude() + "\n")
                .putInt("waiting_records_number", p.getInt("waiting_records_number", 0) + 1).apply();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}
