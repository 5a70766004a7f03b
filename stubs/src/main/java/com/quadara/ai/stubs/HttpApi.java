// Stands in for the server's HTTP API (POST /v1/register, GET /v1/pc/login/{ulid}/device) plus test-control endpoints.
package com.quadara.ai.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HttpApi {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern DEVICE = Pattern.compile("/v1/pc/login/([^/]+)/device");
    private static final Pattern RESULT = Pattern.compile("/stub/pc/login/([^/]+)/result");
    private static final Pattern USER_ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    private HttpApi() {}

    static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                System.out.println("http: " + ex.getRequestURI() + " failed: " + e);
                try { send(ex, 500, "text/plain", "internal error"); } catch (IOException ignored) { }
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Matcher m;
        if (path.equals("/v1/register")) {
            if (method.equals("POST")) register(ex); else send(ex, 405, "text/plain", "method not allowed");
        } else if ((m = DEVICE.matcher(path)).matches() && method.equals("GET")) {
            DesktopPeer.Login l = DesktopPeer.LOGINS.get(m.group(1));
            if (l == null) send(ex, 404, "text/plain", "login not found");
            else json(ex, 200, l.device());
        } else if (path.equals("/stub/pc/login") && method.equals("POST")) {
            JsonObject o = new JsonObject();
            o.addProperty("ulid", DesktopPeer.create().ulid);
            json(ex, 200, o);
        } else if ((m = RESULT.matcher(path)).matches() && method.equals("GET")) {
            DesktopPeer.Login l = DesktopPeer.LOGINS.get(m.group(1));
            if (l == null) send(ex, 404, "text/plain", "login not found");
            else synchronized (l) { json(ex, 200, l.result()); }
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private static void register(HttpExchange ex) throws IOException {
        String keyHeader = ex.getRequestHeaders().getFirst("X-Client-Public-Key");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        PublicKey key;
        try {
            key = Crypto.rsaPublicKey(keyHeader);
        } catch (Exception e) {
            send(ex, 400, "text/plain", "bad or missing X-Client-Public-Key");
            return;
        }
        String id;
        try {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            id = o.get("id").getAsString();
            if (!USER_ID.matcher(id).matches() || !o.has("device") || !o.get("device").isJsonObject())
                throw new IllegalArgumentException();
        } catch (Exception e) {
            send(ex, 400, "text/plain", "bad body: need {\"id\": <ULID>, \"device\": {...}}");
            return;
        }
        String password = Crypto.newPassword();
        String encrypted;
        try {
            encrypted = Crypto.encrypt(password, key);
        } catch (Exception e) {
            send(ex, 400, "text/plain", "cannot encrypt with this key");
            return;
        }
        Crypto.PASSWORDS.put(id, password);
        System.out.println("http: registered user " + id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("encryptedPassword", encrypted);
        o.addProperty("alg", "RSA-OAEP-SHA256");
        json(ex, 200, o);
    }

    private static void json(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
