/*
 * Stand-in for a Salesforce org, for local runs and tests only. A small working replacement,
 * listening on 127.0.0.1, for the parts of an org that this service calls: the OAuth password
 * login, SOQL queries over Export_Staging__c (with pages), file downloads, and the two Apex REST
 * endpoints that take transfer results and the job's final status. Its data lives in a folder:
 * records.json (the staging records, field names without namespace prefix), files/<File_Id__c>
 * (each file's content) and jobs.json (final job statuses, written by the stand-in). Every change
 * is written back to that folder.
 *
 * Start: java -cp target/xfp-export.jar stubs/SalesforceStub.java PORT DATA_DIR CLIENT_ID
 *        CLIENT_SECRET USERNAME PASSWORD [NAMESPACE]
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SalesforceStub {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DATA = "/services/data/v60.0";
    private static final Pattern TOKEN = Pattern.compile("'(?:\\\\.|[^'\\\\])*'|[<>!]=|[=<>,]|[^\\s,=<>!']+");
    private static final Pattern DOWNLOAD = Pattern.compile(DATA + "/sobjects/(?:ContentVersion/(\\w+)/VersionData|Attachment/(\\w+)/Body)");

    /** One request line per call, such as "GET /services/data/v60.0/sobjects/Attachment/00P../Body". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Sessions never time out in this stub: each token stays valid until this set is cleared,
     * unlike Salesforce sessions, which expire after the org's timeout.
     */
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public final ArrayNode records;
    public volatile String password;
    public volatile int pageSize = 2000;

    private final Path dataDir;
    private final String clientId;
    private final String clientSecret;
    private final String username;
    private final String namespace;
    private final ObjectNode jobs;
    private final Map<String, List<JsonNode>> cursors = new ConcurrentHashMap<>();
    private HttpServer server;
    private String baseUrl;

    public SalesforceStub(Path dataDir, String clientId, String clientSecret, String username,
                          String password, String namespace) throws IOException {
        this.dataDir = dataDir;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.username = username;
        this.password = password;
        this.namespace = namespace == null ? "" : namespace;
        this.records = (ArrayNode) MAPPER.readTree(dataDir.resolve("records.json").toFile());
        Path jobsFile = dataDir.resolve("jobs.json");
        this.jobs = Files.exists(jobsFile) ? (ObjectNode) MAPPER.readTree(jobsFile.toFile()) : MAPPER.createObjectNode();
    }

    public static void main(String[] args) throws Exception {
        SalesforceStub stub = new SalesforceStub(Path.of(args[1]), args[2], args[3], args[4], args[5],
                args.length > 6 ? args[6] : "");
        stub.start(Integer.parseInt(args[0]));
        System.out.println("Salesforce stand-in on " + stub.baseUrl + ", data in " + args[1]);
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

    /** The job's final status as last reported, or null. */
    public synchronized JsonNode job(String exportJobId) {
        return jobs.get(exportJobId);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            if (path.equals("/services/oauth2/token")) {
                login(ex, form(body));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                error(ex, 401, "Session expired or invalid", "INVALID_SESSION_ID");
                return;
            }
            String apex = "/services/apexrest/" + (namespace.isEmpty() ? "" : namespace + "/");
            Matcher download = DOWNLOAD.matcher(path);
            if (path.equals(DATA + "/query")) {
                json(ex, 200, query(form(ex.getRequestURI().getRawQuery()).get("q")));
            } else if (path.startsWith(DATA + "/query/")) {
                json(ex, 200, page(path.substring(DATA.length() + 7)));
            } else if (download.matches()) {
                download(ex, download.group(1) != null ? download.group(1) : download.group(2));
            } else if (path.equals(apex + "asyncexportfiles")) {
                json(ex, 200, exportFiles(MAPPER.readTree(body)));
            } else if (path.equals(apex + "updateExportJobStatus")) {
                json(ex, 200, jobStatus(MAPPER.readTree(body)));
            } else {
                error(ex, 404, "Could not find a match for URL " + path, "NOT_FOUND");
            }
        } catch (IllegalArgumentException e) {
            error(ex, 400, e.getMessage(), "MALFORMED_QUERY");
        } catch (Exception e) {
            error(ex, 500, String.valueOf(e), "UNKNOWN_EXCEPTION");
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex, Map<String, String> form) throws IOException {
        if (!"password".equals(form.get("grant_type")) || !clientId.equals(form.get("client_id"))
                || !clientSecret.equals(form.get("client_secret")) || !username.equals(form.get("username"))
                || !password.equals(form.get("password"))) {
            json(ex, 400, MAPPER.createObjectNode().put("error", "invalid_grant")
                    .put("error_description", "authentication failure"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        json(ex, 200, MAPPER.createObjectNode().put("access_token", token).put("instance_url", baseUrl)
                .put("token_type", "Bearer"));
    }

    /**
     * Evaluates SELECT fields|COUNT(Id) alias FROM Export_Staging__c [WHERE a op v [AND ...]]
     * [ORDER BY f [ASC|DESC]] [LIMIT n], with op one of = != < <= > >=.
     */
    private synchronized ObjectNode query(String soql) {
        if (soql == null) throw new IllegalArgumentException("Missing q");
        List<String> t = new ArrayList<>();
        Matcher m = TOKEN.matcher(soql);
        while (m.find()) t.add(m.group());
        int i = expect(t, 0, "SELECT");
        List<String> fields = new ArrayList<>();
        String countAlias = null;
        while (!t.get(i).equalsIgnoreCase("FROM")) {
            if (t.get(i).equalsIgnoreCase("COUNT(Id)")) {
                countAlias = t.get(i + 1).equals(",") || t.get(i + 1).equalsIgnoreCase("FROM") ? "expr0" : t.get(++i);
            } else if (!t.get(i).equals(",")) {
                fields.add(t.get(i));
            }
            i++;
        }
        // Only Export_Staging__c can be queried; any other sObject gives 400.
        if (!name(t.get(i + 1)).equals("Export_Staging__c")) {
            throw new IllegalArgumentException("sObject type '" + t.get(i + 1) + "' is not supported.");
        }
        i += 2;
        Predicate<JsonNode> where = r -> true;
        Comparator<JsonNode> order = null;
        int limit = Integer.MAX_VALUE;
        // Conditions can only be joined by AND here. OR, LIKE, IN, parentheses and date literals,
        // all valid SOQL, end in a 400 MALFORMED_QUERY; a date literal fails in
        // Double.parseDouble.
        if (i < t.size() && t.get(i).equalsIgnoreCase("WHERE")) {
            do {
                where = where.and(condition(name(t.get(i + 1)), t.get(i + 2), literal(t.get(i + 3))));
                i += 4;
            } while (i < t.size() && t.get(i).equalsIgnoreCase("AND"));
        }
        if (i < t.size() && t.get(i).equalsIgnoreCase("ORDER")) {
            String field = name(t.get(expect(t, i + 1, "BY")));
            order = (a, b) -> compare(a.get(field), b.get(field));
            i += 3;
            if (i < t.size() && t.get(i).matches("(?i)ASC|DESC")) {
                if (t.get(i++).equalsIgnoreCase("DESC")) order = order.reversed();
            }
        }
        if (i < t.size() && t.get(i).equalsIgnoreCase("LIMIT")) {
            limit = Integer.parseInt(t.get(i + 1));
            i += 2;
        }
        if (i < t.size()) throw new IllegalArgumentException("Unexpected token: " + t.get(i));

        List<JsonNode> matched = new ArrayList<>();
        for (JsonNode r : records) if (where.test(r)) matched.add(r);
        if (countAlias != null) {
            ObjectNode result = MAPPER.createObjectNode().put("totalSize", 1).put("done", true);
            result.putArray("records").addObject().put(countAlias, matched.size());
            return result;
        }
        if (order != null) matched.sort(order);
        List<JsonNode> rows = new ArrayList<>();
        for (JsonNode r : matched.subList(0, Math.min(limit, matched.size()))) rows.add(project(r, fields));
        String cursor = UUID.randomUUID().toString();
        // Cursors are kept for the stub's whole life and can be read any number of times, whereas
        // Salesforce query locators expire.
        cursors.put(cursor, rows);
        return page(cursor + "-0");
    }

    private static int expect(List<String> t, int i, String word) {
        if (i >= t.size() || !t.get(i).equalsIgnoreCase(word)) throw new IllegalArgumentException("Expecting " + word);
        return i + 1;
    }

    /** Serves rows [offset, offset + pageSize) of a query result; the cursor has the form id-offset. */
    private ObjectNode page(String cursorAndOffset) {
        int dash = cursorAndOffset.lastIndexOf('-');
        List<JsonNode> rows = cursors.get(cursorAndOffset.substring(0, dash));
        if (rows == null) throw new IllegalArgumentException("Invalid query locator");
        int from = Integer.parseInt(cursorAndOffset.substring(dash + 1));
        int to = Math.min(from + pageSize, rows.size());
        ObjectNode result = MAPPER.createObjectNode().put("totalSize", rows.size()).put("done", to == rows.size());
        result.putArray("records").addAll(rows.subList(from, to));
        if (to < rows.size()) {
            result.put("nextRecordsUrl", DATA + "/query/" + cursorAndOffset.substring(0, dash) + "-" + to);
        }
        return result;
    }

    /** Copies the selected fields under the names asked for; a path a.b.c becomes nested objects. */
    private ObjectNode project(JsonNode record, List<String> fields) {
        ObjectNode row = MAPPER.createObjectNode();
        for (String field : fields) {
            String[] asked = field.split("\\.");
            ObjectNode target = row;
            JsonNode value = record;
            for (int k = 0; k < asked.length; k++) {
                value = value == null ? null : value.get(name(asked[k]));
                if (k == asked.length - 1) {
                    target.set(asked[k], value);
                } else {
                    target = target.has(asked[k]) ? (ObjectNode) target.get(asked[k]) : target.putObject(asked[k]);
                }
            }
        }
        return row;
    }

    /** Drops the org's namespace prefix from a custom name; in a namespaced org it is required. */
    private String name(String asked) {
        boolean custom = asked.endsWith("__c") || asked.endsWith("__r");
        if (!custom || namespace.isEmpty()) return asked;
        if (!asked.startsWith(namespace + "__")) {
            throw new IllegalArgumentException("No such column '" + asked + "' on entity 'Export_Staging__c'");
        }
        return asked.substring(namespace.length() + 2);
    }

    private static Object literal(String token) {
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        if (token.matches("(?i)true|false")) return Boolean.parseBoolean(token);
        if (token.equalsIgnoreCase("null")) return null;
        return Double.parseDouble(token);
    }

    private static Predicate<JsonNode> condition(String field, String op, Object value) {
        JsonNode literal = MAPPER.valueToTree(value);
        return r -> {
            int c = compare(r.get(field), literal);
            switch (op) {
                case "=": return c == 0;
                case "!=": return c != 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                case ">=": return c >= 0;
                default: throw new IllegalArgumentException("Unknown operator " + op);
            }
        };
    }

    private static int compare(JsonNode a, JsonNode b) {
        boolean aNull = a == null || a.isNull();
        boolean bNull = b == null || b.isNull();
        if (aNull || bNull) return Boolean.compare(!aNull, !bNull);
        if (a.isNumber() && b.isNumber()) return Double.compare(a.asDouble(), b.asDouble());
        // Text compares case-sensitively here, while SOQL compares text without regard to case. So
        // WHERE Status__c = 'completed' matches nothing in this stub, although it would match
        // Completed in Salesforce.
        return a.asText().compareTo(b.asText());
    }

    private void download(HttpExchange ex, String fileId) throws IOException {
        Path file = dataDir.resolve("files").resolve(fileId);
        if (!Files.isRegularFile(file)) {
            error(ex, 404, "The requested resource does not exist", "NOT_FOUND");
            return;
        }
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    /**
     * Takes [{recordId, status, fileId, fileName, failureMessage}]: success becomes Completed,
     * anything else Failed. A recordId the org does not hold rejects the whole list.
     */
    private synchronized ObjectNode exportFiles(JsonNode results) throws IOException {
        Map<String, ObjectNode> byId = new HashMap<>();
        for (JsonNode r : records) byId.put(r.get("Id").asText(), (ObjectNode) r);
        List<String> unknown = new ArrayList<>();
        for (JsonNode result : results) {
            if (!byId.containsKey(result.path("recordId").asText())) unknown.add(result.path("recordId").asText());
        }
        if (!unknown.isEmpty()) {
            return MAPPER.createObjectNode().put("status", "error").put("error", "Unknown record id: " + String.join(", ", unknown));
        }
        for (JsonNode result : results) {
            ObjectNode record = byId.get(result.get("recordId").asText());
            record.put("Status__c", "success".equalsIgnoreCase(result.path("status").asText()) ? "Completed" : "Failed");
            record.set("Drive_File_Id__c", result.get("fileId"));
            record.set("Drive_File_Name__c", result.get("fileName"));
            record.set("Failure_Message__c", result.get("failureMessage"));
        }
        save();
        return MAPPER.createObjectNode().put("status", "success");
    }

    private synchronized ObjectNode jobStatus(JsonNode body) throws IOException {
        jobs.putObject(body.path("exportJobId").asText())
                .put("status", body.path("status").asText())
                .put("message", body.path("message").asText(""));
        save();
        return MAPPER.createObjectNode().put("status", "success");
    }

    private void save() throws IOException {
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(dataDir.resolve("records.json").toFile(), records);
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(dataDir.resolve("jobs.json").toFile(), jobs);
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

    private static void error(HttpExchange ex, int status, String message, String code) throws IOException {
        ArrayNode body = MAPPER.createArrayNode();
        body.addObject().put("message", message).put("errorCode", code);
        json(ex, status, body);
    }

    private static void json(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
