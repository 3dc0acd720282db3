/*
 * Stand-in for the app's HTTPS servers, which can't be had here. It does the real work
 * for the calls the app makes: it serves files and APK downloads from folders, records
 * chats marked read and push registrations, and answers redirects a test sets up.
 * One HTTPS server on 127.0.0.1:443 dispatches by the Host header; the JVM under test
 * reaches it through -Djdk.net.hosts.file and trusts it through -Djavax.net.ssl.trustStore.
 */
package ru.velsaria.connect.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.net.ssl.*;

public final class Servers {
    private static final Set<String> FILE_HOSTS =
            Set.of("media.example", "chat.example", "mirror.example", "messenger.example");
    private static final Set<String> APK_HOSTS =
            Set.of("app.vendor.example", "mirror.vendor.example", "backup.vendor.example");
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]+");
    private static final Pattern APK = Pattern.compile("/downloads/([A-Za-z0-9_.-]+\\.apk)");
    private static final Map<String, String> TYPES =
            Map.of("jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png",
                    "mp4", "video/mp4");

    private final Path files;
    private final Path downloads;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, String> read = new ConcurrentHashMap<>();
    private final Map<String, String> pushes = new ConcurrentHashMap<>();
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();
    private final Map<String, String> redirects = new ConcurrentHashMap<>();

    private Servers(Path files, Path downloads, SSLContext tls) throws IOException {
        this.files = files;
        this.downloads = downloads;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static Servers start(Path files, Path downloads, String keystorePath, char[] password)
            throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(Path.of(keystorePath))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        Servers servers = new Servers(files, downloads, tls);
        servers.server.start();
        return servers;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The message id a chat was marked read through ("" if none was given), or null. */
    public String readThrough(String chatId) {
        return read.get(chatId);
    }

    public void revoke(String session) {
        revoked.add(session);
    }

    /** The push token registered for a session, or null. */
    public String pushToken(String session) {
        return pushes.get(session);
    }

    /** Makes a GET for this host and path answer 302 to location. */
    public void redirect(String host, String path, String location) {
        redirects.put(host.toLowerCase(Locale.ROOT) + path, location);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d*$", "").toLowerCase(Locale.ROOT);
            boolean get = ex.getRequestMethod().equals("GET");
            boolean post = ex.getRequestMethod().equals("POST");
            String path = ex.getRequestURI().getPath();
            String location = redirects.get(host + path);
            if (get && location != null) {
                ex.getResponseHeaders().set("Location", location);
                ex.sendResponseHeaders(302, -1);
            } else if (get && path.equals("/api/files") && FILE_HOSTS.contains(host)) {
                serveFile(ex);
            } else if (post && path.equals("/api/messages") && host.equals("messenger.example")) {
                markRead(ex);
            } else if (post && path.equals("/api/push") && host.equals("app.vendor.example")) {
                registerPush(ex);
            } else if (get && APK.matcher(path).matches() && APK_HOSTS.contains(host)) {
                send(ex, downloads.resolve(path.substring("/downloads/".length())),
                        "application/vnd.android.package-archive");
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            if (ex.getResponseCode() < 0) {
                ex.sendResponseHeaders(500, -1);
            }
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex) throws IOException {
        if (bearer(ex) == null) {
            ex.sendResponseHeaders(401, -1);
            return;
        }
        String id = query(ex, "id");
        if (id == null) id = query(ex, "attachment");
        Set<Path> found = new TreeSet<>();
        if (id != null && ID.matcher(id).matches()) {
            try (DirectoryStream<Path> dir = Files.newDirectoryStream(files, id + ".*")) {
                dir.forEach(found::add);
            }
        }
        Path file = found.stream().filter(Files::isRegularFile).findFirst().orElse(null);
        if (file == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        String name = file.getFileName().toString();
        String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        type = type != null ? type : URLConnection.guessContentTypeFromName(name);
        send(ex, file, type != null ? type : "application/octet-stream");
    }

    private void markRead(HttpExchange ex) throws IOException {
        if (bearer(ex) == null) {
            ex.sendResponseHeaders(401, -1);
            return;
        }
        String body = body(ex);
        String chatId = field(body, "chatId");
        if (!"mark-chat-read".equals(field(body, "action")) || chatId == null || chatId.isEmpty()) {
            ex.sendResponseHeaders(400, -1);
            return;
        }
        String through = field(body, "throughMessageId");
        read.put(chatId, through == null ? "" : through);
        ex.sendResponseHeaders(204, -1);
    }

    private void registerPush(HttpExchange ex) throws Exception {
        String session = bearer(ex);
        if (session == null || revoked.contains(session)) {
            ex.sendResponseHeaders(401, -1);
            return;
        }
        String body = body(ex);
        String token = field(body, "token");
        if (token == null || token.isEmpty()) {
            ex.sendResponseHeaders(400, -1);
            return;
        }
        pushes.put(session, token);
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(session.getBytes(StandardCharsets.UTF_8));
        byte[] json = ("{\"sessionHash\":\"" + HexFormat.of().formatHex(hash) + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, json.length);
        ex.getResponseBody().write(json);
    }

    /** Sends a whole file with its exact length, or 404 if there is none. */
    private static void send(HttpExchange ex, Path file, String type) throws IOException {
        if (!Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        long length = Files.size(file);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, length == 0 ? -1 : length);
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    /** The token of an "Authorization: Bearer <token>" header, or null if none or empty. */
    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String token = auth.substring(7).trim();
        return token.isEmpty() ? null : token;
    }

    private static String query(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The request body if it looks like a JSON object, else null. */
    private static String body(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        return body.startsWith("{") && body.endsWith("}") ? body : null;
    }

    /** A string, number or boolean field of a flat JSON object, or null. */
    private static String field(String json, String name) {
        if (json == null) {
            return null;
        }
        Matcher m = Pattern.compile(
                "\"" + name + "\"\\s*:\\s*(?:\"([^\"\\\\]*)\"|(-?\\d+|true|false))").matcher(json);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }
}
