// Stand-in for the OA web server (JBIZ / DocServer) that the app talks to, which can't be had here.
// Plain JDK (com.sun.net.httpserver), listens on 127.0.0.1 only. Start it with:
//   java stubs/jvm/oaserver/OaServer.java <port> <user> <password> <folder>
// From tests in the same JVM: HttpServer s = OaServer.start(0, user, password, folder);
//   int port = s.getAddress().getPort(); ... s.stop(0);

package oaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class OaServer {
    private static final String HTML = "text/html; charset=UTF-8";
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String TEXT = "text/plain; charset=UTF-8";
    private static final String LOGIN_PAGE = "/JBIZ/mobileUI/portal/login.html";
    private static final Pattern DOC_FILE = Pattern.compile("/DocServer/repository/file/(?:view|download)/[^/]+/last/(.+)");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final byte[] HEADER_END = "\r\n\r\n".getBytes(ISO_8859_1);
    private static final SecureRandom RANDOM = new SecureRandom();

    private record Part(String filename, byte[] data) {}

    private final String user;
    private final String passwordMd5;
    private final File folder;
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // session id -> user name

    private OaServer(String user, String passwordMd5, File folder) {
        this.user = user;
        this.passwordMd5 = passwordMd5;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java stubs/jvm/oaserver/OaServer.java <port> <user> <password> <folder>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("OaServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, String user, String password, File folder) throws IOException {
        folder.mkdirs();
        OaServer oa = new OaServer(user, md5Hex(password), folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", oa::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            boolean get = method.equals("GET");
            boolean post = method.equals("POST");
            String path = ex.getRequestURI().getPath();
            Matcher doc = DOC_FILE.matcher(path);
            if (get && path.equals("/JBIZ/system/User/MD5login")) {
                login(ex);
            } else if (get && (path.equals("/JBIZ/logout") || path.equals("/JBIZ/system/User/logout"))) {
                String id = sessionId(ex);
                if (id != null) sessions.remove(id);
                send(ex, 200, TEXT, "logged out");
            } else if ((get || post) && path.equals("/JBIZ/mobileUI/portal/index.html")) {
                portal(ex);
            } else if (get && path.equals(LOGIN_PAGE)) {
                send(ex, 200, HTML, "<html><head><title>login</title></head><body>Please log in.</body></html>");
            } else if (post && path.equals("/JBIZ/imUploadImageAction")) {
                uploadImage(ex);
            } else if (post && path.equals("/JBIZ/docEditAction")) {
                docEdit(ex);
            } else if (get && doc.matches()) {
                sendFile(ex, basename(doc.group(1)));
            } else {
                send(ex, 404, TEXT, "not found");
            }
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        if (!user.equals(query.get("username")) || !passwordMd5.equals(query.get("password"))) {
            send(ex, 200, TEXT, "login failed");
            return;
        }
        String id = randomId();
        sessions.put(id, user);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
        send(ex, 200, TEXT, "ok");
    }

    private void portal(HttpExchange ex) throws IOException {
        String id = sessionId(ex);
        String name = id == null ? null : sessions.get(id);
        if (name == null) {
            ex.getResponseHeaders().set("Location", LOGIN_PAGE);
            ex.sendResponseHeaders(302, -1);
            return;
        }
        send(ex, 200, HTML, "<html><head><title>portal</title></head><body><p>Signed in as " + name + "</p></body></html>");
    }

    private void uploadImage(HttpExchange ex) throws IOException {
        String id = sessionId(ex);
        if (id == null || !sessions.containsKey(id)) {
            send(ex, 200, JSON, "{\"code\":1,\"msg\":\"not logged in\"}");
            return;
        }
        Part file = parseMultipart(ex).get("file");
        if (file == null) {
            send(ex, 400, TEXT, "missing file part");
            return;
        }
        String fileId = randomId();
        String name = basename(file.filename());
        if (name == null) name = "upload-" + fileId;
        Files.write(new File(folder, name).toPath(), file.data());
        String src = "/DocServer/repository/file/download/" + fileId + "/last/" + URLEncoder.encode(name, UTF_8).replace("+", "%20");
        send(ex, 200, JSON, "{\"code\":0,\"data\":{\"src\":\"" + src + "\"}}");
    }

    private void docEdit(HttpExchange ex) throws IOException {
        Map<String, Part> parts = parseMultipart(ex);
        Part fileId = parts.get("fileid");
        Part upload = parts.get("upload");
        String name = fileId == null ? null : basename(new String(fileId.data(), UTF_8).trim() + ".doc");
        if (name == null || name.equals(".doc") || upload == null) {
            send(ex, 400, TEXT, "missing fileid or upload");
            return;
        }
        Files.write(new File(folder, name).toPath(), upload.data());
        send(ex, 200, TEXT, "ok");
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        File file = name == null ? null : new File(folder, name);
        if (file == null || !file.isFile()) {
            send(ex, 404, TEXT, "not found");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String sessionId(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String header : cookies) {
            for (String cookie : header.split(";")) {
                cookie = cookie.trim();
                if (cookie.startsWith("JSESSIONID=")) return cookie.substring("JSESSIONID=".length());
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        return map;
    }

    /** Parts by field name; each keeps its bytes exactly as sent. */
    private static Map<String, Part> parseMultipart(HttpExchange ex) throws IOException {
        Map<String, Part> parts = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = BOUNDARY.matcher(type == null ? "" : type);
        if (!boundary.find()) return parts;
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            int next = indexOf(body, delimiter, from);
            if (next < 0) break;
            int headerEnd = indexOf(body, HEADER_END, from);
            if (headerEnd >= 0 && headerEnd + 4 <= next - 2) {
                String headers = new String(body, from, headerEnd - from, UTF_8);
                Matcher name = NAME.matcher(headers);
                Matcher filename = FILENAME.matcher(headers);
                byte[] data = Arrays.copyOfRange(body, headerEnd + 4, next - 2); // drop the CRLF before the delimiter
                if (name.find()) parts.put(name.group(1), new Part(filename.find() ? filename.group(1) : null, data));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** Last path segment (either slash), or null when nothing usable is left. */
    private static String basename(String name) {
        if (name == null) return null;
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return base.isEmpty() || base.equals(".") || base.equals("..") ? null : base;
    }

    private static String randomId() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    private static String md5Hex(String text) {
        try {
            return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
