/*
 * Stand-in for the app's servers (app-server.example, media-api.example, ipinfo.io), which do not
 * exist on this machine: one HTTPS server that tells them apart by the Host header and computes its
 * answers from the request and the files of its data folder (see README, "Stand-in server").
 * Run alone: java -cp <gson jar> stubs/server/stubserver/StubServer.java <data folder> <keystore.p12> [port]
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers HTTPS requests on the loopback address one at a time, because each exchange is handled
 * while holding ANSWERING. Each request is routed by its Host header (port stripped, lower-cased)
 * and path to a computed JSON answer or a file under data/<host>/. The analytics count and the
 * device list live in JSON files of the data folder: a request reads its file and writes it back
 * whole, and the lock keeps those steps from interleaving. Any exception becomes a 500 with the
 * exception's text as the body.
 */
public class StubServer {
    private static final Pattern VIDEO_ID = Pattern.compile("/video/(\\d+)");
    /** Held while a request is answered; whoever holds it keeps the answers back. */
    public static final Object ANSWERING = new Object();
    private final Path data;

    private StubServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), Paths.get(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 443);
        System.out.println("Stand-in server on https://127.0.0.1, data in " + args[0]);
    }

    /** Serves {@code data} on 127.0.0.1:port with the certificate in the keystore (password changeit). */
    public static HttpsServer start(Path data, Path keystore, int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StubServer handler = new StubServer(data);
        server.createContext("/", exchange -> {
            try {
                synchronized (ANSWERING) {
                    handler.handle(exchange);
                }
            } catch (Exception e) {
                handler.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Path site = data.resolve(host);
        if (host.equals("app-server.example") && path.equals("/App/analytics.php")) {
            Path file = site.resolve("App/analytics.json");
            JsonObject counts = read(file, "{}").getAsJsonObject();
            counts.addProperty("visits", counts.has("visits") ? counts.get("visits").getAsLong() + 1 : 1);
            Files.writeString(file, counts.toString());
            sendJson(ex, 200, counts);
        } else if (host.equals("app-server.example") && path.equals("/App/device_update.php") && method.equals("POST")) {
            sendJson(ex, 200, updateDevice(site.resolve("App/devices.json"), form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        } else if (host.equals("ipinfo.io") && path.equals("/json")) {
            sendJson(ex, 200, lookUp(ex.getRemoteAddress().getAddress().getHostAddress(), site.resolve("ranges.json")));
        } else if (host.equals("media-api.example") && path.equals("/App/api/tikd.php")) {
            fetchVideo(ex, site, form(ex.getRequestURI().getRawQuery()));
        } else if (method.equals("GET") || method.equals("HEAD")) {
            Path file = site.resolve(path.substring(1)).normalize();
            if (!file.startsWith(site) || !Files.isRegularFile(file)) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, contentType(file), Files.readAllBytes(file));
            }
        } else {
            send(ex, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Records a device report: a new device is not blocked and has no limit; each report is a visit. */
    private JsonObject updateDevice(Path file, Map<String, String> report) throws IOException {
        JsonArray devices = read(file, "[]").getAsJsonArray();
        JsonObject device = null;
        for (JsonElement d : devices) {
            if (d.getAsJsonObject().get("device_id").getAsString().equals(report.get("device_id"))) device = d.getAsJsonObject();
        }
        if (device == null) {
            device = new JsonObject();
            device.addProperty("device_id", report.get("device_id"));
            device.addProperty("blocked", false);
            device.addProperty("limit", "unlimited");
            device.addProperty("visit_count", 0);
            devices.add(device);
        }
        device.addProperty("visit_count", device.get("visit_count").getAsLong() + 1);
        for (Map.Entry<String, String> field : report.entrySet()) {
            if (!field.getKey().equals("device_id")) device.addProperty(field.getKey(), field.getValue());
        }
        Files.writeString(file, devices.toString());
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ok");
        answer.add("visit_count", device.get("visit_count"));
        return answer;
    }

    /** The caller's address and the place of the first range in ranges.json that holds it. */
    private JsonObject lookUp(String ip, Path ranges) throws IOException {
        // Unlike ipinfo.io's /json, which for a public address also returns fields such as loc,
        // postal and timezone, this gives only the caller's address and whichever of city, region,
        // country and org the first matching range in ranges.json holds. An address that no range
        // covers gets the address alone. Because the server listens only on loopback, the caller's
        // address is a loopback one, so ranges.json decides every place.
        JsonObject answer = new JsonObject();
        answer.addProperty("ip", ip);
        for (JsonElement element : read(ranges, "[]").getAsJsonArray()) {
            JsonObject range = element.getAsJsonObject();
            if (inRange(ip, range.get("cidr").getAsString())) {
                for (String key : new String[] {"city", "region", "country", "org"}) {
                    if (range.has(key)) answer.add(key, range.get(key));
                }
                break;
            }
        }
        return answer;
    }

    private static boolean inRange(String ip, String cidr) throws IOException {
        String[] parts = cidr.split("/");
        byte[] address = InetAddress.getByName(ip).getAddress();
        byte[] network = InetAddress.getByName(parts[0]).getAddress();
        int bits = Integer.parseInt(parts[1]);
        if (address.length != network.length) return false;
        for (int i = 0; i < bits; i++) {
            int mask = 0x80 >> (i % 8);
            if ((address[i / 8] & mask) != (network[i / 8] & mask)) return false;
        }
        return true;
    }

    /** The media API: the linked video's details, from media/<video id>/ of its data folder. */
    private void fetchVideo(HttpExchange ex, Path site, Map<String, String> query) throws IOException {
        JsonObject settings = read(site.resolve("settings.json"), "{}").getAsJsonObject();
        JsonObject answer = new JsonObject();
        if (!settings.get("token").getAsString().equals(query.get("token"))) {
            answer.addProperty("code", -1);
            answer.addProperty("msg", "Invalid token");
            sendJson(ex, 200, answer);
            return;
        }
        Matcher id = VIDEO_ID.matcher(String.valueOf(query.get("tik_url")));
        Path folder = id.find() ? site.resolve("App/media/" + id.group(1)) : null;
        if (folder == null || !Files.isDirectory(folder)) {
            answer.addProperty("code", -1);
            answer.addProperty("msg", "Video not found");
            sendJson(ex, 404, answer);
            return;
        }
        String base = "App/media/" + id.group(1) + "/";
        String url = "https://media-api.example/";
        long videoBytes = Files.size(folder.resolve("video.mp4"));
        JsonObject details = new JsonObject();
        details.addProperty("id", id.group(1));
        details.addProperty("title", Files.readString(folder.resolve("title.txt")).trim());
        details.addProperty("cover", url + base + "cover.png");
        details.addProperty("play", url + base + "video.mp4");
        details.addProperty("music", url + base + "music.mp3");
        details.addProperty("size", videoBytes);
        details.addProperty("video_size", readable(videoBytes));
        details.addProperty("music_size", readable(Files.size(folder.resolve("music.mp3"))));
        details.addProperty("video_download", base + "video.mp4");
        details.addProperty("music_download", base + "music.mp3");
        answer.addProperty("code", 0);
        answer.addProperty("msg", "success");
        answer.add("data", details);
        sendJson(ex, 200, answer);
    }

    private static String readable(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static JsonElement read(Path file, String empty) throws IOException {
        return JsonParser.parseString(Files.exists(file) ? Files.readString(file) : empty);
    }

    private void sendJson(HttpExchange ex, int status, JsonElement value) throws IOException {
        send(ex, status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
