/*
 * Stand-in for the app's API server (test code, not part of the app). A small working replacement
 * of the server the app talks to: the API over HTTPS (https://localhost:<port>/api/<path>, form
 * POST or multipart, data + hmac + channel, replies {"msgCode", "msgDesc"}), and images, sounds and
 * static files over HTTP (http://localhost:<port>/image/..., sound/..., file/...). The ports, the
 * paths, the signing secret and the channel are read from the app's own settings strings
 * (src/main/res/values/strings_api.xml). Data lives in memory (Backend), seeded from Seed.
 *
 * From a test (working directory: the repository root):   ApiServer server = ApiServer.start();
 * From the shell (README):
 *   mvn -q test-compile exec:java -Dexec.mainClass=stub.server.ApiServer -Dexec.classpathScope=test
 */
package stub.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/** The server stand-in: start, stop, and what tests may read or set. */
public final class ApiServer {

    /**
     * Password of stubs/server/keystore.p12 (PKCS12, alias "server", self-signed CN=localhost with
     * SAN dns:localhost, ip:127.0.0.1). Its certificate, as PEM, is the app's
     * src/main/res/raw/keystore_server_pro.pem and keystore_server_dev.pem.
     */
    static final String KEYSTORE_PASSWORD = "norlavex";

    private final Map<String, String> strings;
    private final Backend backend;
    private final Map<String, String> routes = new HashMap<String, String>();
    private final String secret;
    private final String channel;
    private final String apiPrefix;
    private final String travelDocPath;
    private final String imagePrefix;
    private final String soundPrefix;
    private final String filePrefix;
    private HttpsServer https;
    private HttpServer http;
    private ExecutorService executor;

    private ApiServer(Map<String, String> strings) {
        this.strings = strings;
        URI api = URI.create(need("sys_api_root_pro"));
        URI root = URI.create(need("sys_api_root_http_pro"));
        URI file = URI.create(need("sys_api_file_pro"));
        this.secret = need("sys_api_secret");
        this.channel = need("sys_api_channel");
        this.apiPrefix = api.getPath();
        this.travelDocPath = strings.containsKey("api_order_traveller_pic_load")
                ? strings.get("api_order_traveller_pic_load") : "order/traveller/pic/load/";
        this.imagePrefix = root.getPath() + string("api_system_image_load", "image/");
        this.soundPrefix = root.getPath() + string("api_system_sound_load", "sound/");
        this.filePrefix = file.getPath();
        for (Resources.Endpoint e : Resources.ENDPOINTS) {
            routes.put(string(e.name, e.path()), e.name);
        }
        this.backend = new Backend(need("sys_api_root_http_pro"), need("sys_api_file_pro"),
                string("api_system_image_load", "image/"));
    }

    private String need(String name) {
        String v = strings.get(name);
        if (v == null || v.isEmpty()) {
            throw new IllegalStateException("strings_api.xml has no " + name);
        }
        return v;
    }

    private String string(String name, String def) {
        String v = strings.get(name);
        return v == null ? def : v;
    }

    // ------------------------------------------------------------------ start and stop
    /** Starts the server with the settings of the app in repoRoot (its strings_api.xml and stubs/server/keystore.p12). */
    public static ApiServer start(Path repoRoot) throws IOException {
        Path xml = repoRoot.resolve("src/main/res/values/strings_api.xml");
        ApiServer s = new ApiServer(readStrings(xml));
        s.listen(repoRoot.resolve("stubs/server/keystore.p12"));
        return s;
    }

    /** Starts the server from the working directory (the repository root). */
    public static ApiServer start() throws IOException {
        return start(Paths.get("").toAbsolutePath());
    }

    private void listen(Path keystore) throws IOException {
        URI api = URI.create(need("sys_api_root_pro"));
        URI root = URI.create(need("sys_api_root_http_pro"));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true); // a test JVM may end without stop()
                return t;
            }
        });
        try {
            https = HttpsServer.create(new InetSocketAddress(loopback, api.getPort()), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
            https.createContext(apiPrefix, new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    serveApi(ex);
                }
            });
            https.setExecutor(executor);
            http = HttpServer.create(new InetSocketAddress(loopback, root.getPort()), 0);
            http.createContext(root.getPath(), new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    serveStatic(ex);
                }
            });
            http.setExecutor(executor);
            https.start();
            http.start();
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
        Backend.log("API on " + need("sys_api_root_pro") + ", files on " + need("sys_api_root_http_pro"));
    }

    private static SSLContext sslContext(Path keystore) throws IOException {
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load " + keystore, e);
        }
    }

    /** Stops both servers at once and frees the ports. */
    public void stop() {
        if (https != null) {
            https.stop(0);
            https = null;
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            try {
                executor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
    }

    // ------------------------------------------------------------------ what tests read and set
    /** The last SMS code sent to a mobile number for "register" or "password". */
    public String smsCode(String purpose, String mobile) {
        return backend.smsCode(purpose, mobile);
    }

    /** Makes the user's current token stale: the next call with auth answers msgCode 12. */
    public void expireToken(int userId) {
        backend.expireToken(userId);
    }

    /** The id of a user by username, or -1 (seeded: demo/demo123, lily/lily123; agents' contacts *_service). */
    public int userId(String username) {
        return backend.userId(username);
    }

    /** The user's current token, or null when logged out. */
    public String token(int userId) {
        return backend.token(userId);
    }

    /** Sets the version file's android.min_version and android.current_version. */
    public void setVersions(String minVersion, String currentVersion) {
        backend.setVersions(minVersion, currentVersion);
    }

    /** Creates an order of a user for a product, as the agent would; returns its code. */
    public String createOrder(int userId, int productId, int status, int numPeople, String departureYmd) {
        return backend.createOrder(userId, productId, status, numPeople, departureYmd).code;
    }

    /** The code of a user's (first) order for a product, or null. */
    public String orderCode(int userId, int productId) {
        return backend.orderCodeOf(userId, productId);
    }

    /** Adds an agent's response to a request; returns the response id or -1. */
    public int respond(int requestId, int agentId, int productId, String text) {
        return backend.respond(requestId, agentId, productId, text);
    }

    /** Posts a message into a channel as the given user (a member); returns the message id or -1. */
    public int sendAs(int userId, int channelId, String content) {
        return backend.sendAs(userId, channelId, content);
    }

    /** The bytes of an upload ("cat/key"), or null. */
    public byte[] uploaded(String catSlashKey) {
        return backend.uploaded(catSlashKey);
    }

    // ------------------------------------------------------------------ API (HTTPS)
    private void serveApi(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(apiPrefix.length());
            if (ex.getRequestMethod().equals("GET") && path.startsWith(travelDocPath)) {
                String[] parts = path.substring(travelDocPath.length()).split("/");
                Backend.Blob b = parts.length == 2 ? backend.travelDocument(parts[0], parts[1]) : null;
                send(ex, b == null ? 404 : 200, b);
                return;
            }
            String name = routes.get(path);
            if (name == null || !ex.getRequestMethod().equals("POST")) {
                send(ex, 404, new Backend.Blob("no such endpoint".getBytes(StandardCharsets.UTF_8), "text/plain"));
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> fields = new HashMap<String, String>();
            Map<String, Backend.Upload> files = new HashMap<String, Backend.Upload>();
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(body, type, fields, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), fields);
            }
            Map<String, Object> reply = answer(name, fields, files);
            Backend.log("POST " + path + " -> " + reply.get("msgCode"));
            send(ex, 200, new Backend.Blob(J.str(reply).getBytes(StandardCharsets.UTF_8),
                    "application/json; charset=utf-8"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, new Backend.Blob(String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain"));
        } finally {
            ex.close();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> answer(String name, Map<String, String> fields, Map<String, Backend.Upload> files) {
        String data = fields.get("data");
        String hmac = fields.get("hmac");
        if (data == null || hmac == null || !hmac.equalsIgnoreCase(md5(data + secret))
                || !channel.equals(fields.get("channel"))) {
            return J.o("msgCode", Backend.E_SIGNATURE, "msgDesc", "signature check failed");
        }
        Object parsed;
        try {
            parsed = new JSONParser().parse(data);
        } catch (Exception e) {
            parsed = null;
        }
        if (!(parsed instanceof Map)) {
            return J.o("msgCode", Backend.E_DATA, "msgDesc", "data is not a JSON object");
        }
        try {
            Object desc = backend.handle(name, (Map<String, Object>) parsed, files);
            return J.o("msgCode", 0, "msgDesc", desc);
        } catch (Backend.ApiError e) {
            Backend.log(name + ": error " + e.code + " (" + e.getMessage() + ")");
            return J.o("msgCode", e.code, "msgDesc", e.getMessage());
        }
    }

    // ------------------------------------------------------------------ images, sounds, files (HTTP)
    private void serveStatic(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Backend.Blob b = null;
            if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD")) {
                b = null;
            } else if (path.startsWith(imagePrefix)) {
                String[] parts = path.substring(imagePrefix.length()).split("/", 2);
                b = parts.length == 2 ? backend.image(parts[0], parts[1]) : null;
            } else if (path.startsWith(soundPrefix)) {
                String[] parts = path.substring(soundPrefix.length()).split("/", 2);
                b = parts.length == 2 ? backend.sound(parts[0], parts[1]) : null;
            } else if (path.startsWith(filePrefix)) {
                b = backend.file(path.substring(filePrefix.length()));
            }
            send(ex, b == null ? 404 : 200, b);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, null);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, Backend.Blob b) throws IOException {
        byte[] bytes = b == null ? "not found".getBytes(StandardCharsets.UTF_8) : b.bytes;
        ex.getResponseHeaders().set("Content-Type", b == null ? "text/plain" : b.type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // ------------------------------------------------------------------ parsing
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String body, Map<String, String> fields) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                fields.put(k, v);
            } catch (IOException | IllegalArgumentException e) {
                // a malformed pair is skipped; the signature check then fails
            }
        }
    }

    /** multipart/form-data: text parts into fields, parts with a filename into files (by part name). */
    private static void parseMultipart(byte[] body, String type, Map<String, String> fields,
            Map<String, Backend.Upload> files) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) {
            return;
        }
        // ISO-8859-1 maps each byte to one char, so indexes in the string are indexes in the bytes.
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + bm.group(1);
        int pos = raw.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (raw.startsWith("--", start)) {
                break;
            }
            start = raw.indexOf("\r\n", start) + 2;
            int next = raw.indexOf("\r\n" + delim, start);
            if (start < 2 || next < 0) {
                break;
            }
            int headerEnd = raw.indexOf("\r\n\r\n", start);
            if (headerEnd < 0 || headerEnd > next) {
                pos = next + 2;
                continue;
            }
            String headers = new String(raw.substring(start, headerEnd).getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8);
            byte[] content = raw.substring(headerEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            Matcher nm = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (nm.find()) {
                if (fm.find()) {
                    files.put(nm.group(1), new Backend.Upload(fm.group(1), content));
                } else {
                    fields.put(nm.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next + 2;
        }
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The string resources of an Android values file: name → text (XML and backslash escapes undone). */
    static Map<String, String> readStrings(Path xml) throws IOException {
        String s = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
        Map<String, String> out = new LinkedHashMap<String, String>();
        Matcher m = Pattern.compile("<string\\s+name=\"([^\"]+)\"[^>]*>(.*?)</string>", Pattern.DOTALL).matcher(s);
        while (m.find()) {
            String v = m.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&apos;", "'").replace("&amp;", "&").replaceAll("\\\\(.)", "$1");
            out.put(m.group(1), v);
        }
        return out;
    }

    /** Runs the server until the process is stopped (Ctrl-C). Argument: the repository root (default: working directory). */
    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args.length > 0 ? args[0] : "").toAbsolutePath().normalize();
        final ApiServer server = start(root);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
            }
        });
        Backend.log("running; seeded users demo/demo123 and lily/lily123; stop with Ctrl-C");
        Thread.currentThread().join();
    }
}
