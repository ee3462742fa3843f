// Stand-in for the two servers the app talks to and that can't be had here: the app's own server
// (the PHP calls under GlobalData.serverURL) and the public train-schedule API's /connections/
// call, answered from the small timetable in timetable.txt beside this file. Users, delays and
// location records live in memory. Only the JDK is used.
//   java stubs/server/ServerStandIn.java [port]    (from the project's root; port 8080 by default)
// The app's schedule URL names the public API's host: point the JVM's http.proxyHost and
// http.proxyPort at this server and it answers that path too.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ServerStandIn {
    static final String TIMETABLE = "stubs/server/timetable.txt";

    static class User {
        int id;
        String login, pass;
        Set<String> secs = new HashSet<>();
        Map<String, String[]> delays = new TreeMap<>(); // ts -> from, to, dep, arr, delay, deleted
        List<String> records = new ArrayList<>();
    }

    /** A train line run in one direction: its stops, their minutes from the start, its runs. */
    record Line(List<String> stops, List<Integer> minutes, int first, int every) {
        int at(String station) {
            return stops.indexOf(station);
        }
    }

    record Trip(long dep, long arr, String via) {}

    final Map<String, User> users = new HashMap<>();
    final List<Line> lines = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getAddress().getPort();
        System.out.println("Server stand-in on http://localhost:" + port + "/");
    }

    /** Starts the stand-in on localhost (port 0 takes a free one). */
    public static HttpServer start(int port) throws IOException {
        ServerStandIn stand = new ServerStandIn();
        stand.readTimetable();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stand::handle);
        server.start();
        return server;
    }

    /** Each line: name | first departure HH:mm | every N minutes | stop minutes, stop minutes, ... */
    void readTimetable() throws IOException {
        for (String row : Files.readAllLines(Paths.get(TIMETABLE), StandardCharsets.UTF_8)) {
            if (row.isBlank() || row.startsWith("#")) continue;
            String[] f = row.split("\\|");
            String[] hm = f[1].trim().split(":");
            int first = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
            int every = Integer.parseInt(f[2].trim());
            List<String> stops = new ArrayList<>(), back = new ArrayList<>();
            List<Integer> minutes = new ArrayList<>(), backMinutes = new ArrayList<>();
            for (String stop : f[3].split(",")) {
                String s = stop.trim();
                stops.add(s.substring(0, s.lastIndexOf(' ')));
                minutes.add(Integer.parseInt(s.substring(s.lastIndexOf(' ') + 1)));
            }
            int total = minutes.get(minutes.size() - 1);
            for (int i = stops.size() - 1; i >= 0; i--) {
                back.add(stops.get(i));
                backMinutes.add(total - minutes.get(i));
            }
            lines.add(new Line(stops, minutes, first, every));
            lines.add(new Line(back, backMinutes, first, every));
        }
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = ex.getRequestURI().getPath();
        String answer;
        synchronized (this) {
            answer = path.startsWith("/connections") ? connections(q) : call(path.substring(path.lastIndexOf('/') + 1), q);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(answer.startsWith("unknown call") ? 404 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    User byLogin(String login) {
        for (User u : users.values()) if (u.login.equalsIgnoreCase(login)) return u;
        return null;
    }

    String call(String name, Map<String, String> q) {
        String log = q.getOrDefault("log", "");
        User user = users.get(q.getOrDefault("userid", ""));
        if (user != null && !user.secs.contains(q.get("sec"))) user = null;
        switch (name) {
            case "getprivacy.php":
            case "getabout.php":
                return "__MSGSTART__" + page(name.equals("getabout.php"), q.getOrDefault("lang", "en")) + "OKCOMPLETE";
            case "register.php": {
                if (byLogin(log) != null) return "user exists";
                User u = new User();
                u.id = users.size() + 1;
                u.login = log;
                u.pass = q.get("pass");
                users.put(String.valueOf(u.id), u);
                u.secs.add(q.get("sec"));
                return "newuserid:" + u.id + ";";
            }
            case "login.php": {
                User u = byLogin(log);
                if (u == null || !u.pass.equals(q.get("pass"))) return "wrong login or password";
                u.secs.add(q.get("sec"));
                return "newuserid:" + u.id + ";";
            }
            case "resetPass.php": {
                if (byLogin(log) == null) return "unknown login";
                System.out.println("would mail a new password to " + log);
                return "okreset";
            }
        }
        if (user == null) return "unknown user or sec";
        switch (name) {
            case "setEmail.php":
                user.login = log;
                return "okset";
            case "adddelay.php":
                user.delays.put(q.get("ts"), new String[] {q.get("from"), q.get("to"), q.get("dep"), q.get("arr"),
                        q.get("delay"), q.getOrDefault("deleted", "0")});
                return "okadded";
            case "getdelays.php": {
                StringBuilder out = new StringBuilder("okdelays\n");
                for (Map.Entry<String, String[]> d : user.delays.entrySet()) {
                    String[] v = d.getValue();
                    if (!v[5].equals("1")) out.append(d.getKey()).append(';').append(String.join(";", List.of(v).subList(0, 5))).append('\n');
                }
                return out.toString();
            }
            case "addrecords.php":
                for (String rec : q.getOrDefault("data", "").split("\n")) if (!rec.isBlank()) user.records.add(rec);
                return "okrecords";
            case "sendform.php": {
                String form = getDelaysForm(user);
                if (form.isEmpty()) return "no delays to send";
                System.out.println("would mail to " + user.login + " (" + q.get("lang") + "):\n" + form);
                return "formsent";
            }
        }
        return "unknown call " + name;
    }

    static String getDelaysForm(User user) {
        StringBuilder form = new StringBuilder();
        for (String[] v : user.delays.values()) {
            if (!v[5].equals("1")) form.append(v[0]).append(" -> ").append(v[1]).append(", ").append(v[2]).append(" - ")
                    .append(v[3]).append(": ").append(v[4]).append(" min\n");
        }
        return form.toString();
    }

    static String page(boolean about, String lang) {
        String title, text;
        if (lang.equals("fr")) {
            title = about ? "À propos" : "Vie privée";
            text = about ? "Cette application enregistre les retards de vos trains."
                    : "Vos retards et vos positions servent uniquement à établir votre formulaire de retards.";
        } else if (lang.equals("nl")) {
            title = about ? "Over" : "Privacy";
            text = about ? "Deze app houdt de vertragingen van uw treinen bij."
                    : "Uw vertragingen en posities dienen enkel om uw vertragingsformulier op te stellen.";
        } else {
            title = about ? "About" : "Privacy";
            text = about ? "This app records the delays of your trains."
                    : "Your delays and locations are only used to make your delays form.";
        }
        return "<html><body><h3>" + title + "</h3><p>" + text + "</p></body></html>";
    }

    /** The runs from one station to another arriving at or before the given time, up to 6, earliest first. */
    String connections(Map<String, String> q) {
        ZoneId zone = ZoneId.systemDefault();
        String from = q.getOrDefault("from", ""), to = q.getOrDefault("to", "");
        long deadline;
        LocalDate date;
        try {
            date = LocalDate.parse(q.get("date"), DateTimeFormatter.ofPattern("ddMMyy"));
            String time = q.get("time");
            deadline = LocalDateTime.of(date, java.time.LocalTime.of(Integer.parseInt(time.substring(0, 2)),
                    Integer.parseInt(time.substring(2, 4)))).atZone(zone).toEpochSecond();
        } catch (RuntimeException e) {
            return "<error>bad date or time</error>";
        }
        // Runs of the day before count too, so that just after midnight the late trains are found.
        long[] days = {date.minusDays(1).atStartOfDay(zone).toEpochSecond(), date.atStartOfDay(zone).toEpochSecond()};
        Map<String, Trip> trips = new TreeMap<>();
        boolean direct = false;
        for (Line line : lines) {
            if (line.at(from) >= 0 && line.at(from) < line.at(to)) {
                direct = true;
                for (long[] run : runs(line, from, to, days, deadline)) trips.put(key(run[0], run[1]), new Trip(run[0], run[1], null));
            }
        }
        if (!direct) {
            for (Line a : lines) {
                for (Line b : lines) {
                    if (a == b || a.at(from) < 0 || b.at(to) < 0) continue;
                    for (String change : a.stops()) {
                        if (a.at(change) <= a.at(from) || b.at(change) < 0 || b.at(change) >= b.at(to)) continue;
                        for (long[] second : runs(b, change, to, days, deadline)) {
                            List<long[]> firsts = runs(a, from, change, days, second[0]);
                            if (firsts.isEmpty()) continue;
                            long[] first = firsts.get(firsts.size() - 1);
                            trips.putIfAbsent(key(first[0], second[1]), new Trip(first[0], second[1], change));
                        }
                    }
                }
            }
        }
        List<Trip> sorted = new ArrayList<>(trips.values());
        sorted.sort((x, y) -> x.arr() != y.arr() ? Long.compare(x.arr(), y.arr()) : Long.compare(x.dep(), y.dep()));
        sorted = sorted.subList(Math.max(0, sorted.size() - 6), sorted.size());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<connections number=\"" + sorted.size() + "\">\n");
        for (int i = 0; i < sorted.size(); i++) {
            Trip t = sorted.get(i);
            xml.append("<connection id=\"").append(i).append("\"><departure><station>").append(from).append("</station><time>")
                    .append(t.dep()).append("</time></departure><arrival><station>").append(to).append("</station><time>")
                    .append(t.arr()).append("</time></arrival>");
            if (t.via() != null) xml.append("<vias number=\"1\"><via id=\"0\"><station>").append(t.via()).append("</station></via></vias>");
            xml.append("</connection>\n");
        }
        return xml.append("</connections>\n").toString();
    }

    static String key(long dep, long arr) {
        return arr + ":" + dep;
    }

    /** Departure and arrival (unix seconds) of each run of the line from one stop to another arriving by the deadline. */
    static List<long[]> runs(Line line, String from, String to, long[] days, long deadline) {
        List<long[]> found = new ArrayList<>();
        int dep = line.minutes().get(line.at(from)), arr = line.minutes().get(line.at(to));
        for (long day : days) {
            for (int start = line.first(); start < 24 * 60; start += line.every()) {
                long arrival = day + (start + arr) * 60L;
                if (arrival <= deadline) found.add(new long[] {day + (start + dep) * 60L, arrival});
            }
        }
        return found;
    }
}
