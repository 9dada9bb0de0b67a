/*
 * Stand-in for the app's web service (the real one can't be had). A small server on this machine
 * that does the work the app's code asks of that service, built only from what the app sends and
 * reads (webservice/, business/, sync/, storage/DatabaseBusiness.addCongressData). JDK only:
 * com.sun.net.httpserver, no framework, no dependency.
 *
 * Start (Java 17, single-file launcher, from the repository root):
 *
 *     java stubs/server/WebServiceStandIn.java stubs/server/data [httpsPort [httpPort]]
 *
 * Ports default to 18443 (HTTPS) and 18080 (HTTP), the ones in src/main/assets/config.properties;
 * they can also be set with -Dstandin.httpsPort=... -Dstandin.httpPort=... (before the file name).
 * Port 0 picks a free port. Both servers listen on the loopback address only. When both are up it
 * prints one line starting with "WebServiceStandIn ready" (with the real ports); stop it with
 * Ctrl-C or by killing its process.
 *
 * HTTPS (the web service, WEBSERVICE_URL=https://localhost:18443/):
 *   - TLS key and self-signed certificate (CN=localhost, SAN dns:localhost, ip:127.0.0.1) made at
 *     every start by the JDK's own keytool into a temporary folder, loaded, and the folder deleted.
 *     The app checks server certificates, so the certificate alone is written as a trust store to
 *     <java.io.tmpdir>/webservice-standin-truststore.jks; the tests and the start (pom.xml) name it
 *     in javax.net.ssl.trustStore.
 *   - Every request needs HTTP basic auth copdapp / standin-secret (WEBSERVICE_USER/_PASSWORD);
 *     without it: 401 with a WWW-Authenticate: Basic challenge (the app's java.net.Authenticator
 *     answers it).
 *   - GET  v3/congress/md5hash -> {"md5hash": md5 hex of the bytes of <data>/list.json, read anew
 *                                  on every request}
 *   - GET  v3/congress/list    -> <data>/list.json as it is on disk ({"congresses", "elearnings",
 *                                  "groups", "imprintVersion"})
 *   - POST user/create  (email, password, firstname, lastname, country, position, optin)
 *                       -> {"success":true} | {"success":false,"errorcode":"error_email"} (not an
 *                          e-mail address) | "error_save" (address already registered) |
 *                          "error_data" (another field empty)
 *   - POST user/login   (email, password) -> {"success":true,"webapitoken":<new token>} | {"success":false}
 *   - POST user/forgot  (email) -> {"success":true} for a registered address (the mail it would send
 *                          is only logged), else {"success":false}
 *   - GET  secured/user/ (header webapitoken) -> {"success":true,"firstname","lastname","email",
 *                          "position","country","optin":bool} | {"success":false,"errorcode":"error_token"}
 *   - POST secured/user/ (header webapitoken; the create fields) -> saves them; a non-empty password
 *                          replaces the old one; a new e-mail re-keys the user (its tokens stay
 *                          valid) -> {"success":true} | errorcode error_token / error_email /
 *                          error_save (address of another user) / error_data
 *   Users live in memory only while the server runs; none are registered at start. Each login
 *   issues a new random token; all tokens of a user stay valid until the server stops.
 *
 * HTTP (files and the webcast API, all other *_URL settings on http://localhost:18080/):
 *   URL path -> file <data>/http/<path>. A path ending in "/" maps to the file named "index" in
 *   that folder (so /files/c2026/icon/ -> <data>/http/files/c2026/icon/index). Nothing else is
 *   rewritten: /webcast/webservice/webcast/wc2026a -> <data>/http/webcast/webservice/webcast/wc2026a,
 *   /slides/slideorigin/wc2026a/wc2026a-s1/en -> <data>/http/slides/slideorigin/wc2026a/wc2026a-s1/en.
 *   GET and HEAD only; 404 for a missing file (or a folder); paths leaving <data>/http are refused.
 *   Content-Type from the file name's extension, else from the file's first bytes.
 */

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServiceStandIn {
    static final String USER = "copdapp";
    static final String PASSWORD = "standin-secret";
    static final String REALM = "COPD Congress web service stand-in";
    static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+$");
    static final SecureRandom RANDOM = new SecureRandom();

    static Path dataDir;
    static Path httpRoot;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java WebServiceStandIn.java <dataFolder> [httpsPort [httpPort]]");
            System.exit(2);
        }
        dataDir = Paths.get(args[0]).toAbsolutePath().normalize();
        httpRoot = dataDir.resolve("http");
        if (!Files.isRegularFile(dataDir.resolve("list.json"))) {
            System.err.println("warning: " + dataDir.resolve("list.json") + " does not exist (v3/congress/* will answer 503)");
        }
        int httpsPort = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("standin.httpsPort", "18443"));
        int httpPort = Integer.parseInt(args.length > 2 ? args[2] : System.getProperty("standin.httpPort", "18080"));
        InetAddress loopback = InetAddress.getLoopbackAddress();

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(makeSslContext()));
        https.createContext("/", WebServiceStandIn::handleApi);
        ExecutorService httpsPool = Executors.newFixedThreadPool(4);
        https.setExecutor(httpsPool);

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        http.createContext("/", WebServiceStandIn::handleFile);
        ExecutorService httpPool = Executors.newFixedThreadPool(4);
        http.setExecutor(httpPool);

        https.start();
        http.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            https.stop(0);
            http.stop(0);
            httpsPool.shutdownNow();
            httpPool.shutdownNow();
        }));
        System.out.println("WebServiceStandIn ready: https://localhost:" + https.getAddress().getPort()
                + "/ http://localhost:" + http.getAddress().getPort() + "/ data=" + dataDir);
        System.out.flush();
    }

    // ---------------------------------------------------------------------------------------------
    // TLS: a fresh key pair from the JDK's keytool at every start.

    static SSLContext makeSslContext() throws Exception {
        Path tmp = Files.createTempDirectory("standin-tls");
        try {
            Path keystore = tmp.resolve("standin.p12");
            char[] pass = randomHex(16).toCharArray();
            Path bin = Paths.get(System.getProperty("java.home"), "bin");
            Path keytool = bin.resolve("keytool");
            if (!Files.exists(keytool)) {
                keytool = bin.resolve("keytool.exe");
            }
            Process p = new ProcessBuilder(keytool.toString(), "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                    "-alias", "standin", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-validity", "3650", "-storetype", "PKCS12", "-storepass", new String(pass),
                    "-keypass", new String(pass), "-keystore", keystore.toString())
                    .redirectErrorStream(true).start();
            p.getOutputStream().close();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + out);
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keystore)) {
                ks.load(in, pass);
            }
            KeyStore trust = KeyStore.getInstance("JKS");
            trust.load(null, null);
            trust.setCertificateEntry("standin", ks.getCertificate("standin"));
            try (OutputStream file = Files.newOutputStream(Paths.get(System.getProperty("java.io.tmpdir"), "webservice-standin-truststore.jks"))) {
                trust.store(file, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, RANDOM);
            return ctx;
        } finally {
            try (Stream<Path> files = Files.walk(tmp)) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The web service (HTTPS).

    static final class User {
        String email, passwordSalt, passwordHash, firstname, lastname, country, position;
        boolean optin;

        void setPassword(String password) {
            passwordSalt = randomHex(8);
            passwordHash = hash(passwordSalt, password);
        }

        boolean hasPassword(String password) {
            return MessageDigest.isEqual(passwordHash.getBytes(StandardCharsets.UTF_8),
                    hash(passwordSalt, password).getBytes(StandardCharsets.UTF_8));
        }
    }

    static final Object LOCK = new Object();
    /** Key: the e-mail address in lower case. */
    static final Map<String, User> usersByEmail = new HashMap<>();
    static final Map<String, User> usersByToken = new HashMap<>();

    static void handleApi(HttpExchange ex) throws IOException {
        int status = 500;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!authorized(ex.getRequestHeaders())) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
                status = sendJson(ex, 401, json("success", false, "errorcode", "error_auth"));
                return;
            }
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> form = "POST".equals(method) ? parseForm(new String(body, StandardCharsets.UTF_8)) : Map.of();
            String token = ex.getRequestHeaders().getFirst("webapitoken");
            switch (path) {
                case "/v3/congress/md5hash":
                    status = requireGet(ex) ? md5hash(ex) : 405;
                    break;
                case "/v3/congress/list":
                    status = requireGet(ex) ? congressList(ex) : 405;
                    break;
                case "/user/create":
                    status = requirePost(ex) ? sendJson(ex, 200, createUser(form)) : 405;
                    break;
                case "/user/login":
                    status = requirePost(ex) ? sendJson(ex, 200, login(form)) : 405;
                    break;
                case "/user/forgot":
                    status = requirePost(ex) ? sendJson(ex, 200, forgot(form)) : 405;
                    break;
                case "/secured/user/":
                case "/secured/user":
                    if ("GET".equals(method)) {
                        status = sendJson(ex, 200, getProfile(token));
                    } else if ("POST".equals(method)) {
                        status = sendJson(ex, 200, saveProfile(token, form));
                    } else {
                        status = methodNotAllowed(ex, "GET, POST");
                    }
                    break;
                default:
                    status = sendJson(ex, 404, json("success", false, "errorcode", "error_notfound"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                status = sendJson(ex, 500, json("success", false, "errorcode", "error_server"));
            } catch (Exception ignored) {
                // headers already sent
            }
        } finally {
            log("https", ex, status);
            ex.close();
        }
    }

    static boolean authorized(Headers headers) {
        String auth = headers.getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            return MessageDigest.isEqual(decoded.getBytes(StandardCharsets.UTF_8),
                    (USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    static boolean requireGet(HttpExchange ex) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            return true;
        }
        methodNotAllowed(ex, "GET");
        return false;
    }

    static boolean requirePost(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            return true;
        }
        methodNotAllowed(ex, "POST");
        return false;
    }

    static int methodNotAllowed(HttpExchange ex, String allow) throws IOException {
        ex.getResponseHeaders().set("Allow", allow);
        return sendJson(ex, 405, json("success", false, "errorcode", "error_method"));
    }

    static int md5hash(HttpExchange ex) throws Exception {
        byte[] list;
        try {
            list = Files.readAllBytes(dataDir.resolve("list.json"));
        } catch (NoSuchFileException e) {
            return sendJson(ex, 503, json("success", false, "errorcode", "error_nodata"));
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(list)) {
            hex.append(String.format("%02x", b));
        }
        return sendJson(ex, 200, json("md5hash", hex.toString()));
    }

    static int congressList(HttpExchange ex) throws IOException {
        byte[] list;
        try {
            list = Files.readAllBytes(dataDir.resolve("list.json"));
        } catch (NoSuchFileException e) {
            return sendJson(ex, 503, json("success", false, "errorcode", "error_nodata"));
        }
        return send(ex, 200, "application/json; charset=utf-8", list);
    }

    static String createUser(Map<String, String> form) {
        String email = form.getOrDefault("email", "").trim();
        if (!EMAIL.matcher(email).matches()) {
            return json("success", false, "errorcode", "error_email");
        }
        if (blank(form, "password") || blank(form, "firstname") || blank(form, "lastname")
                || blank(form, "country") || blank(form, "position")) {
            return json("success", false, "errorcode", "error_data");
        }
        synchronized (LOCK) {
            String key = email.toLowerCase(Locale.ROOT);
            if (usersByEmail.containsKey(key)) {
                return json("success", false, "errorcode", "error_save");
            }
            User user = new User();
            user.email = email;
            user.setPassword(form.get("password"));
            fillProfile(user, form);
            usersByEmail.put(key, user);
        }
        return json("success", true);
    }

    static String login(Map<String, String> form) {
        String email = form.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
        String password = form.getOrDefault("password", "");
        synchronized (LOCK) {
            User user = usersByEmail.get(email);
            if (user == null || password.isEmpty() || !user.hasPassword(password)) {
                return json("success", false);
            }
            String token = randomHex(24);
            usersByToken.put(token, user);
            return json("success", true, "webapitoken", token);
        }
    }

    static String forgot(Map<String, String> form) {
        String email = form.getOrDefault("email", "").trim();
        synchronized (LOCK) {
            if (!usersByEmail.containsKey(email.toLowerCase(Locale.ROOT))) {
                return json("success", false);
            }
        }
        System.out.println("forgot: a password reset mail would go to " + email);
        return json("success", true);
    }

    static String getProfile(String token) {
        synchronized (LOCK) {
            User user = token == null ? null : usersByToken.get(token);
            if (user == null) {
                return json("success", false, "errorcode", "error_token");
            }
            return json("success", true, "firstname", user.firstname, "lastname", user.lastname,
                    "email", user.email, "position", user.position, "country", user.country,
                    "optin", user.optin);
        }
    }

    static String saveProfile(String token, Map<String, String> form) {
        synchronized (LOCK) {
            User user = token == null ? null : usersByToken.get(token);
            if (user == null) {
                return json("success", false, "errorcode", "error_token");
            }
            String email = form.getOrDefault("email", "").trim();
            if (!EMAIL.matcher(email).matches()) {
                return json("success", false, "errorcode", "error_email");
            }
            String newKey = email.toLowerCase(Locale.ROOT);
            User other = usersByEmail.get(newKey);
            if (other != null && other != user) {
                return json("success", false, "errorcode", "error_save");
            }
            if (blank(form, "firstname") || blank(form, "lastname") || blank(form, "country") || blank(form, "position")) {
                return json("success", false, "errorcode", "error_data");
            }
            usersByEmail.remove(user.email.toLowerCase(Locale.ROOT));
            user.email = email;
            usersByEmail.put(newKey, user);
            String password = form.getOrDefault("password", "");
            if (!password.isEmpty()) {
                user.setPassword(password);
            }
            fillProfile(user, form);
        }
        return json("success", true);
    }

    static void fillProfile(User user, Map<String, String> form) {
        user.firstname = form.get("firstname").trim();
        user.lastname = form.get("lastname").trim();
        user.country = form.get("country").trim();
        user.position = form.get("position").trim();
        user.optin = Boolean.parseBoolean(form.getOrDefault("optin", "false").trim());
    }

    static boolean blank(Map<String, String> form, String name) {
        String value = form.get(name);
        return value == null || value.trim().isEmpty();
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            form.put(name, value);
        }
        return form;
    }

    // ---------------------------------------------------------------------------------------------
    // The files and the webcast API (plain HTTP).

    static void handleFile(HttpExchange ex) throws IOException {
        int status = 500;
        try {
            ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                ex.getResponseHeaders().set("Allow", "GET, HEAD");
                status = send(ex, 405, "text/plain; charset=utf-8", "method not allowed\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = mapToFile(ex.getRequestURI().getPath());
            if (file == null || !Files.isRegularFile(file)) {
                status = send(ex, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            long size = Files.size(file);
            ex.getResponseHeaders().set("Content-Type", contentType(file));
            if ("HEAD".equals(method)) {
                ex.getResponseHeaders().set("Content-Length", Long.toString(size));
                ex.sendResponseHeaders(200, -1);
            } else {
                ex.sendResponseHeaders(200, size == 0 ? -1 : size);
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(file, out);
                }
            }
            status = 200;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            log("http", ex, status);
            ex.close();
        }
    }

    /** URL path -> file below data/http; "/" at the end -> "index". Null when it would leave the root. */
    static Path mapToFile(String urlPath) {
        if (urlPath == null || !urlPath.startsWith("/") || urlPath.indexOf('\0') >= 0 || urlPath.indexOf('\\') >= 0) {
            return null;
        }
        String rel = urlPath.substring(1);
        if (rel.isEmpty() || rel.endsWith("/")) {
            rel += "index";
        }
        for (String segment : rel.split("/")) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return null;
            }
        }
        Path file = httpRoot.resolve(rel).normalize();
        return file.startsWith(httpRoot) ? file : null;
    }

    static String contentType(Path file) throws IOException {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        switch (ext) {
            case "html": case "htm": return "text/html; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "js": return "application/javascript; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "srt": return "application/x-subrip; charset=utf-8";
            case "vtt": return "text/vtt; charset=utf-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "pdf": return "application/pdf";
            case "zip": return "application/zip";
            case "mp4": return "video/mp4";
            default: break;
        }
        byte[] head = new byte[16];
        int n;
        try (InputStream in = Files.newInputStream(file)) {
            n = in.readNBytes(head, 0, head.length);
        }
        String ascii = new String(head, 0, n, StandardCharsets.ISO_8859_1);
        if (ascii.startsWith("\u0089PNG")) return "image/png";
        if (ascii.startsWith("%PDF")) return "application/pdf";
        if (ascii.startsWith("PK\u0003\u0004")) return "application/zip";
        if (ascii.startsWith("\u00ff\u00d8\u00ff")) return "image/jpeg";
        if (n >= 8 && ascii.startsWith("ftyp", 4)) return "video/mp4";
        String text = ascii.replaceFirst("^\u00ef\u00bb\u00bf", "").stripLeading();
        if (text.startsWith("{") || text.startsWith("[")) return "application/json; charset=utf-8";
        if (text.startsWith("<")) return "text/html; charset=utf-8";
        if (text.matches("(?s)^\\d+\\s*\\r?\\n\\d\\d:\\d\\d.*")) return "application/x-subrip; charset=utf-8";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers.

    static int sendJson(HttpExchange ex, int status, String json) throws IOException {
        return send(ex, status, "application/json; charset=utf-8", (json + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static int send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
            return status;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        return status;
    }

    /** A flat JSON object from name/value pairs; values are String, Boolean or Number. */
    static String json(Object... pairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            if (i > 0) {
                sb.append(", ");
            }
            quote(sb, (String) pairs[i]).append(": ");
            Object value = pairs[i + 1];
            if (value == null) {
                sb.append("null");
            } else if (value instanceof Boolean || value instanceof Number) {
                sb.append(value);
            } else {
                quote(sb, value.toString());
            }
        }
        return sb.append("}").toString();
    }

    static StringBuilder quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"');
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void log(String scheme, HttpExchange ex, int status) {
        System.out.println(scheme + " " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }
}
