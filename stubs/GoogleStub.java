/*
 * Stand-in for Google's OAuth token endpoint and the Drive v3 API, for local runs and tests only.
 * A small working replacement, listening on 127.0.0.1, for what this service calls: the
 * refresh-token grant, the folder query, folder creation, and file uploads (multipart and
 * resumable). Drive's folders and files are kept as a folder tree on disk under a root folder, so
 * the exported files can be opened there. Each directory already there is a Drive folder; a
 * top-level one has its directory name as its id, which is what a staging record's
 * Folder_Structure__c names.
 *
 * Start: java -cp target/xfp-export.jar stubs/GoogleStub.java PORT DRIVE_ROOT CLIENT_ID
 *        CLIENT_SECRET REFRESH_TOKEN
 * Then GOOGLE_TOKEN_URL=http://127.0.0.1:PORT/token and GOOGLE_DRIVE_ROOT_URL=http://127.0.0.1:PORT/
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public final class GoogleStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern QUERY_TOKEN = Pattern.compile("'(?:\\\\.|[^'\\\\])*'|\\S+");
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)|bytes \\*/(\\d+|\\*)");

    /** One request line per call, such as "PUT /upload/drive/v3/files?uploadType=resumable&upload_id=..". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private record Item(String id, String name, String parent, Path path, boolean folder) {}
    private record Session(JsonNode meta, String parent, ByteArrayOutputStream data) {}

    private final Map<String, Item> items = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Access tokens never expire in this stub: each one stays valid until this set is cleared,
     * whatever expires_in says, unlike Google, whose access tokens lapse after their lifetime.
     */
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final String clientId;
    private final String clientSecret;
    private final String refreshToken;
    private HttpServer server;
    private String baseUrl;

    public GoogleStub(Path root, String clientId, String clientSecret, String refreshToken) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.refreshToken = refreshToken;
        items.put("root", new Item("root", "", null, root, true));
        Files.createDirectories(root);
        register(root, "root");
    }

    private void register(Path dir, String parent) throws IOException {
        try (Stream<Path> children = Files.list(dir)) {
            for (Path child : children.filter(Files::isDirectory).toList()) {
                String id = "root".equals(parent) ? child.getFileName().toString() : UUID.randomUUID().toString();
                items.put(id, new Item(id, child.getFileName().toString(), parent, child, true));
                register(child, id);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        GoogleStub stub = new GoogleStub(Path.of(args[1]), args[2], args[3], args[4]);
        stub.start(Integer.parseInt(args[0]));
        System.out.println("Google stand-in on " + stub.baseUrl + ", Drive folders in " + args[1]);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            byte[] body = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(ex.getRequestBody()).readAllBytes() : ex.getRequestBody().readAllBytes();
            requests.add(method + " " + ex.getRequestURI());
            if (path.equals("/token")) {
                token(ex, form(new String(body, StandardCharsets.UTF_8)));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                error(ex, 401, "Invalid Credentials");
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                ObjectNode result = MAPPER.createObjectNode();
                ArrayNode files = result.putArray("files");
                // Each listed file carries only its id here, and the fields parameter is ignored;
                // Drive's list by default also returns kind, name and mimeType.
                for (Item item : list(params.get("q"))) files.addObject().put("id", item.id());
                json(ex, 200, result);
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                JsonNode meta = MAPPER.readTree(body);
                // Drive creates an empty, non-folder file from metadata alone; this stub answers
                // 400 to any such POST that is not a folder.
                if (!FOLDER.equals(meta.path("mimeType").asText())) {
                    error(ex, 400, "Only folders can be created without content");
                    return;
                }
                Item folder = store(meta, parent(meta), null);
                json(ex, folder == null ? 404 : 200, folder == null ? notFound(meta)
                        : MAPPER.createObjectNode().put("id", folder.id()).put("name", folder.name()).put("mimeType", FOLDER));
            } else if (path.equals("/upload/drive/v3/files") && "multipart".equals(params.get("uploadType"))) {
                multipart(ex, body);
            } else if (path.equals("/upload/drive/v3/files") && "resumable".equals(params.get("uploadType"))) {
                if (method.equals("POST")) {
                    JsonNode meta = body.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(body);
                    if (!items.containsKey(parent(meta))) {
                        json(ex, 404, notFound(meta));
                        return;
                    }
                    String id = UUID.randomUUID().toString();
                    sessions.put(id, new Session(meta, parent(meta), new ByteArrayOutputStream()));
                    ex.getResponseHeaders().add("Location", baseUrl + path + "?uploadType=resumable&upload_id=" + id);
                    ex.sendResponseHeaders(200, -1);
                } else {
                    chunk(ex, params.get("upload_id"), body);
                }
            } else {
                error(ex, 404, "Not Found: " + method + " " + path);
            }
        } catch (IllegalArgumentException e) {
            error(ex, 400, e.getMessage());
        } catch (Exception e) {
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        if (!"refresh_token".equals(form.get("grant_type")) || !clientId.equals(form.get("client_id"))
                || !clientSecret.equals(form.get("client_secret")) || !refreshToken.equals(form.get("refresh_token"))) {
            json(ex, 400, MAPPER.createObjectNode().put("error", "invalid_grant"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        json(ex, 200, MAPPER.createObjectNode().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600));
    }

    /** Evaluates clauses joined by "and": mimeType = 'x', name = 'x', 'id' in parents, trashed = false. */
    private List<Item> list(String q) {
        List<String> t = new ArrayList<>();
        Matcher m = QUERY_TOKEN.matcher(q == null ? "" : q);
        while (m.find()) t.add(m.group());
        String mimeType = null;
        String name = null;
        String parent = null;
        for (int i = 0; i < t.size(); i++) {
            String word = t.get(i);
            if (word.equalsIgnoreCase("and")) continue;
            if (word.startsWith("'") && t.size() > i + 2 && t.get(i + 1).equals("in") && t.get(i + 2).equals("parents")) {
                parent = literal(word);
                i += 2;
            } else if (t.size() > i + 2 && t.get(i + 1).equals("=")) {
                String value = t.get(i + 2);
                switch (word) {
                    case "mimeType" -> mimeType = literal(value);
                    case "name" -> name = literal(value);
                    case "trashed" -> {
                        // Nothing here is ever trashed, so trashed = true, or any value other than
                        // false, lists nothing.
                        if (!value.equals("false")) return List.of();
                    }
                    // Any field other than mimeType, name or trashed, or any operator other than =
                    // and in, is refused with 400 here. Drive's query language accepts many more
                    // terms, such as contains and !=.
                    default -> throw new IllegalArgumentException("Invalid Value: " + q);
                }
                i += 2;
            } else {
                throw new IllegalArgumentException("Invalid Value: " + q);
            }
        }
        List<Item> found = new ArrayList<>();
        for (Item item : items.values()) {
            if ((mimeType == null || mimeType.equals(FOLDER) == item.folder())
                    && (name == null || name.equals(item.name()))
                    && (parent == null || parent.equals(item.parent()))) {
                found.add(item);
            }
        }
        return found;
    }

    private static String literal(String token) {
        if (!token.startsWith("'")) throw new IllegalArgumentException("Invalid Value: " + token);
        return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
    }

    private static String parent(JsonNode meta) {
        return meta.path("parents").path(0).asText("root");
    }

    private static ObjectNode notFound(JsonNode meta) {
        return error("File not found: " + parent(meta) + ".", 404);
    }

    /** Parses a multipart/related body: the metadata JSON part, then the content part. */
    private void multipart(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!b.find()) throw new IllegalArgumentException("Missing multipart boundary");
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (body.length >= start + 2 && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delimiter, start);
            if (next < 0) throw new IllegalArgumentException("Unterminated multipart body");
            int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 4;
            parts.add(Arrays.copyOfRange(body, content, next - 2));
            at = next;
        }
        if (parts.size() != 2) throw new IllegalArgumentException("Expected metadata and media parts");
        JsonNode meta = MAPPER.readTree(parts.get(0));
        Item file = store(meta, parent(meta), parts.get(1));
        json(ex, file == null ? 404 : 200, file == null ? notFound(meta) : describe(file));
    }

    /** Takes one chunk of a resumable upload, described by its Content-Range. */
    private void chunk(HttpExchange ex, String uploadId, byte[] body) throws IOException {
        Session session = uploadId == null ? null : sessions.get(uploadId);
        if (session == null) {
            error(ex, 404, "Upload session not found");
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        Matcher m = RANGE.matcher(range == null ? "" : range);
        if (!m.matches()) throw new IllegalArgumentException("Invalid Content-Range: " + range);
        String total = m.group(3) != null ? m.group(3) : m.group(4);
        synchronized (session) {
            if (m.group(1) != null && Long.parseLong(m.group(1)) == session.data().size()) {
                session.data().write(body);
            }
            long size = session.data().size();
            if (!total.equals("*") && size == Long.parseLong(total)) {
                sessions.remove(uploadId);
                Item file = store(session.meta(), session.parent(), session.data().toByteArray());
                json(ex, file == null ? 404 : 200, file == null ? notFound(session.meta()) : describe(file));
                return;
            }
            if (size > 0) ex.getResponseHeaders().add("Range", "bytes=0-" + (size - 1));
            ex.sendResponseHeaders(308, -1);
        }
    }

    /**
     * Creates a folder (content null) or a file under parent. As on Drive, a name already used
     * under that parent makes a second item with its own id; on disk it gets a suffixed name.
     * Returns null when the parent is not a folder this stand-in holds.
     */
    private synchronized Item store(JsonNode meta, String parentId, byte[] content) {
        Item parent = items.get(parentId);
        if (parent == null || !parent.folder()) return null;
        String name = meta.path("name").asText("Untitled");
        String onDisk = name.replace('/', '_');
        Path path = parent.path().resolve(onDisk);
        for (int n = 2; Files.exists(path); n++) path = parent.path().resolve(onDisk + " (" + n + ")");
        try {
            if (content == null) Files.createDirectory(path);
            else Files.write(path, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Item item = new Item(UUID.randomUUID().toString(), name, parentId, path, content == null);
        items.put(item.id(), item);
        return item;
    }

    private ObjectNode describe(Item file) {
        return MAPPER.createObjectNode().put("id", file.id()).put("name", file.name())
                .put("webViewLink", baseUrl + "/file/d/" + file.id() + "/view");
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

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static ObjectNode error(String message, int code) {
        ObjectNode body = MAPPER.createObjectNode();
        body.putObject("error").put("code", code).put("message", message);
        return body;
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        json(ex, status, error(message, status));
    }

    private static void json(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
