/*
 * Replacement of the app's backend server, for the start and the tests: the JDK's HTTP server on
 * baseurl's port, serving the apps of stubs/backend/apps (<id>.json holds the app JSON, its promo
 * and its users) and keeping devices, logins, mailing-list sign-ups and Facebook users in memory.
 */
package com.torverel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    private static BackendServer running;

    private final File apps = new File("stubs/backend/apps");
    private final AtomicInteger devices = new AtomicInteger();
    private final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> facebookUsers = new ConcurrentHashMap<String, Integer>();
    final List<String> mailingList = new CopyOnWriteArrayList<String>();

    /**
     * Starts the server on the port of baseUrl once; later calls return the running one.
     */
    public static synchronized BackendServer start(final String baseUrl) throws IOException {

        if (running == null) {
            final BackendServer backend = new BackendServer();
            final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", URI.create(baseUrl).getPort()), 0);
            server.createContext("/", new HttpHandler() {

                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    backend.handle(exchange);
                }
            });
            server.start();
            running = backend;
        }
        return running;
    }

    private void handle(final HttpExchange exchange) throws IOException {

        final String[] path = exchange.getRequestURI().getPath().split("/");
        final Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        final String route = path.length > 1 ? path[1] : "";
        final String id = path.length > 2 ? path[2] : "";
        JSONObject reply = new JSONObject();

        try {
            if (route.equals("device")) {
                reply.put("appsbuilderid", String.valueOf(devices.incrementAndGet()));
            } else if (route.equals("mailinglist")) {
                mailingList.add(form.get("email"));
                reply.put("success", true);
            } else if (route.equals("facebook")) {
                facebookUsers.putIfAbsent(form.get("token"), facebookUsers.size() + 1);
                reply.put("user_profile", new JSONObject().put("id", facebookUsers.get(form.get("token"))).put("token", form.get("token")));
            } else if (route.equals("logout")) {
                reply.put("success", loggedIn.remove(id + "/" + form.get("appsbuilderid")));
            } else {
                final JSONObject app = readApp(id);
                if (app == null) {
                    send(exchange, 404, "{}");
                    return;
                } else if (route.equals("app")) {
                    reply = app.getJSONObject("app");
                } else if (route.equals("promo")) {
                    reply.put("message", app.optString("promo"));
                } else if (route.equals("login")) {
                    final String password = app.getJSONObject("users").optString(form.get("username"), null);
                    final boolean success = password != null && password.equals(form.get("password"));
                    if (success) {
                        loggedIn.add(id + "/" + form.get("appsbuilderid"));
                    }
                    reply.put("success", success);
                } else {
                    send(exchange, 404, "{}");
                    return;
                }
            }
        } catch (JSONException e) {
            send(exchange, 500, "{}");
            return;
        }

        send(exchange, 200, reply.toString());
    }

    private JSONObject readApp(final String id) {

        try {
            return new JSONObject(Files.readString(new File(apps, Integer.parseInt(id) + ".json").toPath()));
        } catch (NumberFormatException | IOException | JSONException e) {
            return null;
        }
    }

    private static Map<String, String> parseForm(final String body) {

        final Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            final int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(final HttpExchange exchange, final int status, final String body) throws IOException {

        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
