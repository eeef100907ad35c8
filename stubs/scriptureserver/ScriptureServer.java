/*
 * Stand-in for the app maker's scripture content server, which cannot be reached here. A small
 * local HTTPS server (JDK com.sun.net.httpserver, bound to 127.0.0.1) that answers the endpoints
 * the app calls: GetLanguages, GetUpdates, GetReleaseDetails and PostRequest. Every answer is
 * computed from the catalog file beside this class (stubs/scriptureserver/catalog.json, read
 * relative to the working directory) and the request. The audio, helper audio and image files the
 * catalog names are generated on request: silent WAVs as long as the node's Duration, and
 * solid-colour PNGs of the image's Width and Height. The catalog writes file addresses as
 * "{host}/path" without a scheme, because the app prefixes "https://"; {host} is replaced with
 * this server's 127.0.0.1:port, and the files are served at that path. It presents the
 * self-signed certificate for IP 127.0.0.1 in scriptureserver.p12 beside this class (the README
 * says how it was made), which a client takes as its trust store to trust this server.
 */
package scriptureserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ScriptureServer {
    private static final Path CATALOG = Paths.get("stubs", "scriptureserver", "catalog.json");
    private static final Path KEYSTORE = Paths.get("stubs", "scriptureserver", "scriptureserver.p12");
    private static final char[] KEYSTORE_PASSWORD = "scriptureserver".toCharArray();
    private static final String HOST_PLACEHOLDER = "{host}";
    /** Generated WAVs are 8 kHz, 8-bit, mono: 8000 bytes a second. */
    private static final int SAMPLE_RATE = 8000;
    /** Helper audio has no Duration in the catalog; each helper file lasts this long. */
    private static final int HELPER_SECONDS = 2;

    private final HttpServer server;
    private final JsonObject catalog;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<Map<String, String>> receivedRequests =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private ScriptureServer(HttpServer server, JsonObject catalog) {
        this.server = server;
        this.catalog = catalog;
    }

    /**
     * Loads the catalog and starts serving on 127.0.0.1:port; port 0 picks any free port.
     */
    public static ScriptureServer start(int port) throws IOException {
        JsonObject catalog = JsonParser.parseString(
                new String(Files.readAllBytes(CATALOG), StandardCharsets.UTF_8)).getAsJsonObject();
        HttpsServer httpServer = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        httpServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        final ScriptureServer scriptureServer = new ScriptureServer(httpServer, catalog);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    scriptureServer.route(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        // A pool, so that a client that reads a file slowly or not at all (a media player that
        // only wants its length) holds one thread, not the whole server.
        httpServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        httpServer.start();
        return scriptureServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** For example "https://127.0.0.1:8080/". */
    public String baseUrl() {
        return "https://127.0.0.1:" + port() + "/";
    }

    /**
     * TLS with the keystore's certificate, both presented and trusted: the server's own context,
     * and one a client in the same JVM can make its default to trust this server.
     */
    public static SSLContext sslContext() throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(KEYSTORE)) {
                keyStore.load(in, KEYSTORE_PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEYSTORE_PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot read " + KEYSTORE, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The contact requests answered with 200, oldest first, each as the fields of its "json"
     * form value (Name, Phone, Location, Message) mapped to their text.
     */
    public List<Map<String, String>> receivedRequests() {
        synchronized (receivedRequests) {
            return new ArrayList<>(receivedRequests);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ScriptureServer scriptureServer = start(port);
        System.out.println(scriptureServer.baseUrl());
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = formFields(exchange.getRequestURI().getRawQuery());

        if (path.equals("/umbraco/api/Request/PostRequest")) {
            if (method.equals("POST")) {
                postRequest(exchange);
            } else {
                sendText(exchange, 405, "Method not allowed");
            }
            return;
        }
        if (!method.equals("GET")) {
            sendText(exchange, 405, "Method not allowed");
            return;
        }
        switch (path) {
            case "/umbraco/api/Bibles/GetLanguages":
                sendJson(exchange, languages(parseVersion(query.get("version"))));
                break;
            case "/umbraco/api/Bibles/GetUpdates":
                sendJson(exchange, updates(parseVersion(query.get("version")),
                        parseInt(query.get("page"), 0), parseInt(query.get("numItems"), 100)));
                break;
            case "/umbraco/api/Bibles/GetReleaseDetails":
                sendJson(exchange, catalog.getAsJsonArray("releases"));
                break;
            default:
                sendFile(exchange, path);
        }
    }

    /** Language records whose Version is above baseVersion, in catalog order. */
    private JsonArray languages(double baseVersion) {
        JsonArray result = new JsonArray();
        for (JsonElement element : catalog.getAsJsonArray("languages")) {
            if (element.getAsJsonObject().get("Version").getAsDouble() > baseVersion) {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Node records whose Version is above baseVersion, ordered by Version then Id, page `page`
     * (from 0) of numItems each; an empty array past the end. Each record gets ChildIds: the
     * catalog nodes whose ParentId is its Id, ordered by SortOrder then Id.
     */
    private JsonArray updates(double baseVersion, int page, int numItems) {
        List<JsonObject> newer = new ArrayList<>();
        for (JsonElement element : catalog.getAsJsonArray("nodes")) {
            JsonObject node = element.getAsJsonObject();
            if (node.get("Version").getAsDouble() > baseVersion) {
                newer.add(node);
            }
        }
        Collections.sort(newer, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int byVersion = Double.compare(a.get("Version").getAsDouble(), b.get("Version").getAsDouble());
                return byVersion != 0 ? byVersion : Integer.compare(a.get("Id").getAsInt(), b.get("Id").getAsInt());
            }
        });

        JsonArray result = new JsonArray();
        int from = page * numItems;
        int to = Math.min(from + numItems, newer.size());
        for (int i = from; i < to; i++) {
            JsonObject record = newer.get(i).deepCopy();
            record.add("ChildIds", childIds(record.get("Id").getAsInt()));
            result.add(record);
        }
        return result;
    }

    private JsonArray childIds(int parentId) {
        List<JsonObject> children = new ArrayList<>();
        for (JsonElement element : catalog.getAsJsonArray("nodes")) {
            JsonObject node = element.getAsJsonObject();
            if (node.has("ParentId") && node.get("ParentId").getAsInt() == parentId) {
                children.add(node);
            }
        }
        Collections.sort(children, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int bySortOrder = Integer.compare(a.get("SortOrder").getAsInt(), b.get("SortOrder").getAsInt());
                return bySortOrder != 0 ? bySortOrder : Integer.compare(a.get("Id").getAsInt(), b.get("Id").getAsInt());
            }
        });
        JsonArray ids = new JsonArray();
        for (JsonObject child : children) {
            ids.add(child.get("Id").getAsInt());
        }
        return ids;
    }

    /**
     * The app sends the form field "json" holding a JSON object with Name, Phone, Location and
     * Message. 200 and kept when it parses and Message is not empty, 400 otherwise. Both answers
     * carry a body, since the app reads the 400 body from the error stream.
     */
    private void postRequest(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange), StandardCharsets.UTF_8);
        String json = formFields(body).get("json");
        JsonObject fields = null;
        if (json != null) {
            try {
                JsonElement parsed = JsonParser.parseString(json);
                if (parsed.isJsonObject()) fields = parsed.getAsJsonObject();
            } catch (RuntimeException e) {
                fields = null;
            }
        }
        if (fields == null || !fields.has("Message") || !fields.get("Message").isJsonPrimitive()
                || fields.get("Message").getAsString().isEmpty()) {
            sendText(exchange, 400, "A message is required.");
            return;
        }
        Map<String, String> received = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            received.put(field.getKey(), field.getValue().isJsonNull() ? null : field.getValue().getAsString());
        }
        receivedRequests.add(received);
        sendText(exchange, 200, "Received");
    }

    /**
     * Serves a file the catalog names: a node's AudioFile (silence of its Duration), its
     * AudioHelper (HELPER_SECONDS of silence), or its Image or FeaturedImage Url (a PNG).
     */
    private void sendFile(HttpExchange exchange, String path) throws IOException {
        for (JsonElement element : catalog.getAsJsonArray("nodes")) {
            JsonObject node = element.getAsJsonObject();
            if (names(node, "AudioFile", path)) {
                sendWav(exchange, durationSeconds(node.get("Duration").getAsString()));
                return;
            }
            if (names(node, "AudioHelper", path)) {
                sendWav(exchange, HELPER_SECONDS);
                return;
            }
            for (String imageField : Arrays.asList("Image", "FeaturedImage")) {
                if (node.has(imageField) && names(node.getAsJsonObject(imageField), "Url", path)) {
                    JsonObject image = node.getAsJsonObject(imageField);
                    sendPng(exchange, image.get("Id").getAsInt(),
                            image.get("Width").getAsInt(), image.get("Height").getAsInt());
                    return;
                }
            }
        }
        sendText(exchange, 404, "Not found");
    }

    private static boolean names(JsonObject record, String field, String path) {
        return record.has(field) && record.get(field).getAsString().replace(HOST_PLACEHOLDER, "").equals(path);
    }

    /**
     * Reads a Duration as the app does: ";" becomes ":", spaces are dropped, "$" becomes "4";
     * "m:ss" gives minutes and seconds, a lone number gives seconds, anything else 0.
     */
    private static int durationSeconds(String duration) {
        String[] parts = duration.replace(";", ":").replace(" ", "").replace("$", "4").split(":");
        if (parts.length == 2) {
            return (parts[0].length() > 0 ? Integer.parseInt(parts[0]) : 0) * 60
                    + (parts[1].length() > 0 ? Integer.parseInt(parts[1]) : 0);
        }
        if (parts.length == 1 && parts[0].length() > 0) {
            try {
                return Integer.parseInt(parts[0]);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /** A PCM WAV of silence (8-bit samples at the midpoint 0x80), streamed in chunks. */
    private static void sendWav(HttpExchange exchange, int seconds) throws IOException {
        int dataLength = seconds * SAMPLE_RATE;
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeLittleEndian(header, 36 + dataLength, 4);
        header.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLittleEndian(header, 16, 4);          // fmt chunk size
        writeLittleEndian(header, 1, 2);           // PCM
        writeLittleEndian(header, 1, 2);           // mono
        writeLittleEndian(header, SAMPLE_RATE, 4);
        writeLittleEndian(header, SAMPLE_RATE, 4); // byte rate
        writeLittleEndian(header, 1, 2);           // block align
        writeLittleEndian(header, 8, 2);           // bits per sample
        header.write("data".getBytes(StandardCharsets.US_ASCII));
        writeLittleEndian(header, dataLength, 4);

        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, header.size() + (long) dataLength);
        OutputStream out = exchange.getResponseBody();
        header.writeTo(out);
        byte[] silence = new byte[SAMPLE_RATE];
        Arrays.fill(silence, (byte) 0x80);
        for (int left = dataLength; left > 0; left -= silence.length) {
            out.write(silence, 0, Math.min(left, silence.length));
        }
    }

    private static void writeLittleEndian(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >>> (8 * i)) & 0xFF);
        }
    }

    /** An 8-bit RGB PNG of one colour, derived from the image Id. */
    private static void sendPng(HttpExchange exchange, int imageId, int width, int height) throws IOException {
        int rgb = (int) ((imageId * 2654435761L) >>> 8) & 0xFFFFFF;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        for (int y = 0; y < height; y++) {
            deflater.write(0); // filter type None
            for (int x = 0; x < width; x++) {
                deflater.write(rgb >>> 16);
                deflater.write(rgb >>> 8);
                deflater.write(rgb);
            }
        }
        deflater.close();

        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeBigEndian(ihdr, width);
        writeBigEndian(ihdr, height);
        ihdr.write(new byte[]{8, 2, 0, 0, 0}); // bit depth 8, colour type RGB, default methods

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        writeChunk(png, "IHDR", ihdr.toByteArray());
        writeChunk(png, "IDAT", pixels.toByteArray());
        writeChunk(png, "IEND", new byte[0]);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, png.toByteArray());
    }

    private static void writeChunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeBigEndian(png, data.length);
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeBigEndian(png, (int) crc.getValue());
    }

    private static void writeBigEndian(ByteArrayOutputStream out, int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            out.write((value >>> shift) & 0xFF);
        }
    }

    private void sendJson(HttpExchange exchange, JsonArray array) throws IOException {
        String text = gson.toJson(array).replace(HOST_PLACEHOLDER, "127.0.0.1:" + port());
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = exchange.getRequestBody().read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** Decodes "a=1&b=x%20y" (a query string or a urlencoded body) into a map. */
    private static Map<String, String> formFields(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** A plain number such as "1.50"; a malformed one fails the request. */
    private static double parseVersion(String version) {
        return version == null ? 0.0 : Double.parseDouble(version);
    }

    private static int parseInt(String value, int fallback) {
        return value == null ? fallback : Integer.parseInt(value);
    }
}
