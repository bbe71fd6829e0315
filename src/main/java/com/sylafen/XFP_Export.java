/*
 * Runs an HTTP service whose /export endpoint starts one size-range step of a Salesforce export
 * job, runs it on a background pool, and answers right away with a JSON summary. Services are
 * built once and kept in static fields shared by all requests. Each step is run by the batch
 * coordinator and reports its outcome through the notification service. If the coordinator asks
 * for more work, the service calls its own endpoint with the next range, so a job moves through
 * its ranges as a chain of separate requests.
 */
package com.sylafen;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sylafen.auth.SalesforceAuth;
import com.sylafen.batch.BatchConfig;
import com.sylafen.batch.BatchCoordinator;
import com.sylafen.batch.BatchProcessor;
import com.sylafen.googledrive.GoogleDriveService;
import com.sylafen.salesforce.client.SalesforceClient;
import com.sylafen.salesforce.service.FileDownloadService;
import com.sylafen.salesforce.service.SalesforceNotificationService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;

public class XFP_Export {

    private static CloseableHttpClient HTTP_CLIENT;
    private static GoogleDriveService GOOGLE_DRIVE_SERVICE;
    private static SalesforceClient SALESFORCE_CLIENT;
    private static FileDownloadService DOWNLOAD_SERVICE;
    private static SalesforceNotificationService NOTIFICATION_SERVICE;
    private static BatchProcessor BATCH_PROCESSOR;
    private static BatchCoordinator BATCH_COORDINATOR;
    private static ExecutorService WORKER_EXECUTOR;

    private static final Gson gson = new Gson();
    private static final Logger log = Logger.getLogger("XFP_Export");

    public static void main(String[] args) throws Exception {
        // PORT falls back to 8080 when unset; a non-numeric value makes parseInt throw and stops
        // startup.
        int port = Integer.parseInt(Optional.ofNullable(System.getenv("PORT")).orElse("8080"));
        HttpServer server = HttpServer.create(new InetSocketAddress("0.0.0.0", port), 0);

        server.createContext("/export", XFP_Export::handleRequest);
        // The cached pool gives each incoming request its own thread, so the two-second sleep in
        // handleRequest does not block other callers.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        // The server is already accepting requests here, so a request can arrive before services
        // exist; handleRequest covers that case by calling initServices itself.
        initServices();
    }

    /**
     * Synchronized with an early return so that, when main and a first request race, the shared
     * clients and the coordinator are built only once.
     */
    private static synchronized void initServices() {
        if (BATCH_COORDINATOR != null) return;

        HTTP_CLIENT = HttpClients.createDefault();
        GOOGLE_DRIVE_SERVICE = new GoogleDriveService();
        SALESFORCE_CLIENT = new SalesforceClient(HTTP_CLIENT);
        DOWNLOAD_SERVICE = new FileDownloadService(HTTP_CLIENT);
        NOTIFICATION_SERVICE = new SalesforceNotificationService();

        BATCH_PROCESSOR = new BatchProcessor(SALESFORCE_CLIENT, DOWNLOAD_SERVICE, GOOGLE_DRIVE_SERVICE, NOTIFICATION_SERVICE);
        BATCH_COORDINATOR = new BatchCoordinator(BATCH_PROCESSOR, NOTIFICATION_SERVICE);
        // Four threads cap how many export steps run at once; further submissions wait in the
        // pool's queue.
        WORKER_EXECUTOR = Executors.newFixedThreadPool(4);
    }

    private static void handleRequest(HttpExchange exchange) {
        try {
            // Lazily builds services when a request beats main's call to initServices.
            if (WORKER_EXECUTOR == null) initServices();
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                send(exchange, 405, "Only GET method is supported");
                return;
            }

            Map<String, String> params = parseQuery(exchange.getRequestURI());
            String exportJobId = params.get("Id");
            // With no sizeRange the step starts at the first range; an unknown value also ends up
            // there through parseSizeRange.
            String sizeRangeParam = params.getOrDefault("sizeRange", "0-1MB");

            if (exportJobId == null || exportJobId.isBlank()) {
                send(exchange, 400, "Missing required parameter: Id");
                return;
            }

            try {
                // Authentication is checked before any work is queued, so bad credentials are
                // reported to the caller as a 400 rather than through a later failure
                // notification. A thrown exception and an empty token both give the same 400.
                SalesforceAuth.AuthResponse auth = SalesforceAuth.getAuth(log);
                if (auth == null || auth.accessToken() == null || auth.accessToken().isBlank()) {
                    send(exchange, 400, "Salesforce authentication failed.");
                    return;
                }
            } catch (Exception e) {
                send(exchange, 400, "Salesforce authentication failed");
                return;
            }

            BatchConfig.SizeRange currentRange = parseSizeRange(sizeRangeParam);
            List<String> batchIds = generateBatchIds();

            // The step runs after the response is sent; its success or failure reaches Salesforce
            // only through notifications, never through this HTTP reply.
            WORKER_EXECUTOR.submit(() -> executeBatchProcessing(exportJobId, currentRange, batchIds, log));

            // Holds the reply for two seconds after queuing the work. scheduleNextExecution waits
            // on this same reply, for up to 60 seconds, before it treats a self-call as started.
            try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }

            Map<String, Object> response = createInitiatedResponse(exportJobId, currentRange, batchIds);
            send(exchange, 200, gson.toJson(response));

        } catch (Exception e) {
            e.printStackTrace();
            try { send(exchange, 500, "Internal server error: " + e.getMessage()); } catch (Exception ignored) {}
        }
    }

    /**
     * A fatal error and a failed notification both end the job as "failed" with the coordinator's
     * message. A result that should continue and has a next range starts another request. Anything
     * else ends the job as "success" with an empty message.
     */
    private static void executeBatchProcessing(String exportJobId, BatchConfig.SizeRange currentRange, List<String> batchIds, Logger log) {
        SalesforceNotificationService notifier = new SalesforceNotificationService();
        try {
            BatchCoordinator.CoordinationResult result = BATCH_COORDINATOR.coordinateExecution(exportJobId, currentRange, log);

            if (result.hasFatalError()) {
                notifier.notifyExportCompletion(exportJobId, "failed", result.errorMessage(), log);
                return;
            }
            if (!result.notificationSuccess()) {
                notifier.notifyExportCompletion(exportJobId, "failed", result.errorMessage(), log);
                return;
            }

            if (result.shouldContinue() && result.nextRange() != null) {
                // No completion notice is sent here; the request for the next range carries the
                // job on and sends its own outcome.
                scheduleNextExecution(exportJobId, result.nextRange(), log);
            } else {
                notifier.notifyExportCompletion(exportJobId, "success", "", log);
            }

        } catch (Exception e) {
            // Any exception from the coordinator is turned into a "failed" notice, so the job is
            // not left without an outcome.
            notifier.notifyExportCompletion(exportJobId, "failed", e.getMessage(), log);
        }
    }

    private static void scheduleNextExecution(String exportJobId, BatchConfig.SizeRange nextRange, Logger log) {
        String baseUrl = System.getenv("SELF_CALL_URL");
        if (baseUrl == null || baseUrl.isBlank()) {
            NOTIFICATION_SERVICE.notifyExportCompletion(exportJobId, "failed",
                    "SELF_CALL_URL is not set, so range " + nextRange.getDisplayName() + " could not be started", log);
            return;
        }
        if (!baseUrl.endsWith("/export")) baseUrl = baseUrl.endsWith("/") ? baseUrl + "export" : baseUrl + "/export";

        try {
            String functionUrl = String.format("%s?Id=%s&sizeRange=%s", baseUrl,
                    URLEncoder.encode(exportJobId, StandardCharsets.UTF_8),
                    URLEncoder.encode(nextRange.getDisplayName(), StandardCharsets.UTF_8));
            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(functionUrl))
                    .timeout(Duration.ofSeconds(60))
                    .GET()
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Anything other than 200, including the 400 sent when authentication fails, counts as
            // a failed self-call and ends the job as "failed".
            if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode() + " " + response.body());
        } catch (Exception e) {
            log.severe("Self call failed: " + e.getMessage());
            NOTIFICATION_SERVICE.notifyExportCompletion(exportJobId, "failed", "Self call failed: " + e, log);
        }
    }

    /**
     * Splits on the raw query so that encoded '&' and '=' inside values survive until decoding. A
     * duplicate key keeps its last value, and a key with no '=' maps to "". For example,
     * "Id=a%20b&x" gives Id="a b" and x="".
     */
    private static Map<String, String> parseQuery(URI uri) {
        Map<String, String> map = new HashMap<>();
        String query = uri.getRawQuery();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    /**
     * Matches display names exactly and is case-sensitive; no match falls back to RANGE_0_1_MB,
     * not to an error.
     */
    private static BatchConfig.SizeRange parseSizeRange(String param) {
        return Arrays.stream(BatchConfig.SizeRange.values())
                .filter(r -> r.getDisplayName().equals(param))
                .findFirst()
                .orElse(BatchConfig.SizeRange.RANGE_0_1_MB);
    }

    /**
     * Builds four IDs of the form "BATCH-" plus the first eight characters of a random UUID in
     * upper case, then "-1" to "-4". For example: "BATCH-3F9A1C2E-1".
     */
    private static List<String> generateBatchIds() {
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            ids.add("BATCH-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase() + "-" + i);
        }
        return ids;
    }

    private static Map<String, Object> createInitiatedResponse(String exportJobId, BatchConfig.SizeRange range, List<String> batchIds) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", "success");
        response.put("exportJobId", exportJobId);
        response.put("sizeRange", range.getDisplayName());
        response.put("batchIds", batchIds);
        response.put("batchCount", batchIds.size());
        response.put("initiatedAt", new Date().toString());
        return response;
    }

    /**
     * The Content-Type header is JSON for every reply, including the plain-text error messages.
     * The length is taken from the UTF-8 bytes, not the character count, and closing the body
     * stream completes the exchange.
     */
    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
