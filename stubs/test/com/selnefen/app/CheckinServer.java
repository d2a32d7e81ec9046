// Stand-in for the site's check-in endpoint (WordPress admin-ajax): an HTTP server on 127.0.0.1
// that a run or test starts and hands to the app as apiBase. POST /wp-admin/admin-ajax.php,
// form-encoded, answers {"success":…,"data":{…}} computed from the request and the missions,
// tokens and paid periods that the run or test sets. A token has no paid period unless a test's
// own call gives it one.
package com.selnefen.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CheckinServer implements AutoCloseable {

    /** Every request, as its form fields, in the order it came. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    /** A test's switches: the service off; every check-in answered server_busy; every answer with this HTTP status. */
    public volatile boolean serviceDisabled;
    public volatile boolean busy;
    public volatile int httpStatus = 200;

    private final HttpServer server;
    private final Map<Integer, double[]> missions = new HashMap<>();
    private final Map<String, Long> paidUntil = new HashMap<>();
    private final Set<String> checkedIn = new HashSet<>();

    public CheckinServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wp-admin/admin-ajax.php", this::handle);
        server.start();
    }

    public String apiBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addMission(int id, double lat, double lon, double radius, int energy) {
        missions.put(id, new double[] {lat, lon, radius, energy});
    }

    /** A known token; it has a paid period only until paidUntilMs (0: none). */
    public synchronized void addToken(String token, long paidUntilMs) {
        paidUntil.put(token, paidUntilMs);
    }

    public List<Map<String, String>> received(String action) {
        synchronized (requests) {
            return requests.stream().filter(r -> action.equals(r.get("action"))).toList();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        // Only the request body is parsed as form fields, so an action or field sent in the query
        // string is ignored, unlike WordPress's admin-ajax, which reads the action from PHP's
        // $_REQUEST and so from either place.
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        requests.add(form);
        if (httpStatus != 200) {
            exchange.sendResponseHeaders(httpStatus, -1);
            exchange.close();
            return;
        }
        String body;
        try {
            JSONObject data = new JSONObject();
            boolean success = answer(form, data);
            // admin-ajax answers an unknown action with "0" and status 400
            body = success || data.length() > 0 ? new JSONObject().put("success", success).put("data", data).toString() : "0";
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // No Content-Type header is set here, whereas WordPress's JSON replies are sent as
        // application/json; charset=UTF-8.
        exchange.sendResponseHeaders(body.equals("0") ? 400 : 200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private synchronized boolean answer(Map<String, String> form, JSONObject data) throws Exception {
        String action = form.getOrDefault("action", "");
        if (!action.equals("vivat_mission_checkin") && !action.equals("vivat_shop_autocheckin_ack")) return false;
        String token = form.getOrDefault("autocheckin_token", "");
        if (!paidUntil.containsKey(token)) {
            data.put("code", "token_invalid").put("msg", "Token inválido.");
            return false;
        }
        if (paidUntil.get(token) <= System.currentTimeMillis()) {
            data.put("code", "effect_expired").put("msg", "Período expirado.");
            return false;
        }
        if (serviceDisabled) {
            data.put("code", "service_disabled").put("msg", "Serviço desativado.");
            return false;
        }
        if (action.equals("vivat_shop_autocheckin_ack")) return true;
        if (busy) {
            data.put("code", "server_busy");
            return false;
        }
        if ("1".equals(form.get("is_mock"))) {
            data.put("reason", "mock_gps").put("msg", "Localização simulada.");
            return false;
        }
        int missionId = Integer.parseInt(form.getOrDefault("mission_id", "0"));
        double[] m = missions.get(missionId);
        if (m == null) {
            data.put("msg", "Missão não encontrada.");
            return false;
        }
        double distance = distanceMetres(Double.parseDouble(form.get("lat")), Double.parseDouble(form.get("lon")), m[0], m[1]);
        if (distance > m[2]) {
            data.put("distance", Math.round(distance)).put("msg", "Longe demais da missão.");
            return false;
        }
        if (!checkedIn.add(token + ":" + missionId)) {
            data.put("msg", "Check-in já feito nesta missão.");
            return false;
        }
        data.put("energy", (int) m[3]);
        return true;
    }

    private static double distanceMetres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
