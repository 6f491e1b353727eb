/*
 * Stand-in for the fleet server at Settings.serverURL (login.cfm, vetture.cfm, posizioni.cfm) and
 * for the two Google web services at Settings.mapsURL (directions distance, dragdir route), which
 * can't be had here. It serves on 127.0.0.1 and reads its data file (fleet.txt) at every request.
 * Run alone: java fleetserver.FleetServer <port> <data file>
 */
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FleetServer {
    private final File data;
    private final Map<String, Integer> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    public FleetServer(int port, File data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FleetServer server = new FleetServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("fleet server on http://127.0.0.1:" + server.getPort() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> in = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), in);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), in);
        String path = ex.getRequestURI().getPath();
        String reply;
        try {
            List<String[]> rows = read();
            if (path.endsWith("/login.cfm")) reply = login(rows, in);
            else if (path.endsWith("/vetture.cfm")) reply = vehicles(rows, in);
            else if (path.endsWith("/posizioni.cfm")) reply = positions(rows, in);
            else if (path.endsWith("/maps/api/directions/xml")) reply = directions(in);
            else if (path.endsWith("/maps")) reply = route(in);
            else reply = "<html><body>" + path + "</body></html>";
        } catch (RuntimeException e) {
            reply = "0|" + e.getMessage();
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    /* rows of the data file: kind, key, rest of the line */
    private List<String[]> read() {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                rows.add(line.trim().split(" ", 3));
            }
        } catch (IOException e) {
            throw new RuntimeException("data file not readable");
        }
        return rows;
    }

    private static String[] find(List<String[]> rows, String kind, String key) {
        for (String[] row : rows) if (row[0].equals(kind) && row[1].equals(key)) return row;
        return null;
    }

    private synchronized String login(List<String[]> rows, Map<String, String> in) {
        String[] user = find(rows, "user", in.getOrDefault("utente", ""));
        if (user == null || !(user[2].split(" ")[0]).equals(in.get("password")))
            return "0|Wrong user name or password";
        String[] idAndCompanies = user[2].split(" ");
        int session = 1 + random.nextInt(Integer.MAX_VALUE - 1);
        sessions.put(idAndCompanies[1], session);
        StringBuilder reply = new StringBuilder(idAndCompanies[1] + "," + session);
        for (String company : idAndCompanies[2].split(",")) {
            reply.append("|").append(company).append(",").append(find(rows, "company", company)[2]);
        }
        return reply.toString();
    }

    /* the session's user must hold the company */
    private synchronized void check(List<String[]> rows, Map<String, String> in) {
        String userID = in.getOrDefault("IDutente", "");
        Integer session = sessions.get(userID);
        if (session == null || !session.toString().equals(in.get("IDsessione")))
            throw new RuntimeException("Session not valid: log in again");
        for (String[] row : rows) {
            if (row[0].equals("user") && row[2].split(" ")[1].equals(userID)
                    && Arrays.asList(row[2].split(" ")[2].split(",")).contains(in.get("IDazienda"))) return;
        }
        throw new RuntimeException("Company not allowed");
    }

    private String vehicles(List<String[]> rows, Map<String, String> in) {
        check(rows, in);
        List<String> reply = new ArrayList<>();
        for (String[] row : rows) if (row[0].equals("vehicle") && row[1].equals(in.get("IDazienda"))) reply.add(row[2]);
        return String.join("|", reply);
    }

    private String positions(List<String[]> rows, Map<String, String> in) {
        check(rows, in);
        List<String> reply = new ArrayList<>();
        for (String wanted : in.getOrDefault("IDvetture", "").split(";")) {
            String id = wanted.split(",")[0];
            String[] position = find(rows, "position", id);
            for (String[] row : rows) {
                if (position != null && row[0].equals("vehicle") && row[1].equals(in.get("IDazienda"))
                        && row[2].split(",")[0].equals(id)) reply.add(id + "," + position[2]);
            }
        }
        return String.join("|", reply);
    }

    private static double[] point(String latLon) {
        String[] p = latLon.split(",");
        return new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1])};
    }

    /* great-circle distance, as the directions service's xml reply */
    private static String directions(Map<String, String> in) {
        double[] a = point(in.get("origin")), b = point(in.get("destination"));
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        // This stub's reply always has status OK and one leg with only a distance, unlike the
        // Directions service, which also gives durations, steps and statuses such as ZERO_RESULTS.
        long metres = Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DirectionsResponse><status>OK</status><route><leg>"
                + "<distance><value>" + metres + "</value><text>" + Math.round(metres / 1000.0) + " km</text></distance>"
                + "</leg></route></DirectionsResponse>";
    }

    /* the straight line from saddr to daddr, as an encoded polyline with its backslashes escaped */
    private static String route(Map<String, String> in) {
        double[] a = point(in.get("saddr")), b = point(in.get("daddr"));
        StringBuilder points = new StringBuilder();
        long lat = 0, lon = 0;
        for (double[] p : new double[][]{a, b}) {
            long pLat = Math.round(p[0] * 1e5), pLon = Math.round(p[1] * 1e5);
            encode(pLat - lat, points);
            encode(pLon - lon, points);
            lat = pLat;
            lon = pLon;
        }
        return "{polylines:[{id:\"route0\",points:\"" + points.toString().replace("\\", "\\\\")
                + "\",levels:\"BB\",numLevels:4,zoomFactor:16}]}";
    }

    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
