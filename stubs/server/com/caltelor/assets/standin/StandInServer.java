/*
 * Stand-in for the member's web service and the registration server, which do not exist here (a test
 * source root, not part of the app). It listens on 127.0.0.1 and answers every path the app calls
 * (hwServices/CISService.svc/<Op>, HWGISSERVICE/Service1.svc/GetInspectionResultsHistory,
 * hwServices/WSUploadForm.aspx/, the member's web pages and the uploaded images) from the data of
 * Service, loaded from stubs/server/seed.json. Paths are matched case-insensitively.
 * The app reaches it through the setting hiperweb_prefs/server_url (RestClient.absolute) = url().
 * Alone: java -cp <test class path> com.caltelor.assets.standin.StandInServer [port, default 8085] [seed]
 */
package com.caltelor.assets.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

public final class StandInServer {
    /** The seed file, relative to the working directory (the project root). */
    public static final String SEED = "stubs/server/seed.json";

    private final HttpServer http;
    private final Service service;

    private StandInServer(HttpServer http, Service service) {
        this.http = http;
        this.service = service;
    }

    /** Starts a server on 127.0.0.1 with a fresh copy of the seed; port 0 takes a free port. */
    public static StandInServer start(int port) throws IOException {
        return start(port, SEED);
    }

    public static StandInServer start(int port, String seedPath) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        // The member URLs of the seed say {server}: registration hands out this server itself.
        String seed = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8).replace("{server}", url);
        Service service;
        try {
            service = new Service(new JSONObject(seed), url);
        } catch (JSONException e) {
            throw new IOException("Bad seed " + seedPath + ": " + e.getMessage(), e);
        }
        StandInServer server = new StandInServer(http, service);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    /** "http://127.0.0.1:<port>/" */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085, args.length > 1 ? args[1] : SEED);
        System.out.println("Stand-in server listening at " + server.url());
        Thread.currentThread().join();
    }

    /** Query, JSON body and form fields all become one flat request object for Service. */
    private void handle(HttpExchange ex) throws IOException {
        Service.Reply reply;
        try {
            JSONObject q = new JSONObject();
            form(q, ex.getRequestURI().getRawQuery());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-type")).toLowerCase();
            // JSON is read as UTF-8, its default; UrlEncodedFormEntity sends ISO-8859-1.
            String body = new String(ex.getRequestBody().readAllBytes(),
                    type.contains("json") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
            if (type.contains("json") && !body.trim().isEmpty()) {
                JSONObject json = new JSONObject(body);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    q.put(key, json.get(key));
                }
            } else if (type.contains("urlencoded")) {
                form(q, body);
            }
            synchronized (service) {
                reply = service.answer(ex.getRequestURI().getPath(), q);
            }
        } catch (JSONException | RuntimeException e) {
            reply = new Service.Reply(500, "text/plain", "ERROR: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static void form(JSONObject q, String text) throws JSONException, UnsupportedEncodingException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "ISO-8859-1");
            q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
        }
    }
}
