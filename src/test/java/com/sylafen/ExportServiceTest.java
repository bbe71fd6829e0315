/*
 * Drives the export service end to end over HTTP. One setup creates a temporary org folder and
 * Drive folder, starts SalesforceStub and GoogleStub on the ports named in SF_LOGIN_URL and
 * GOOGLE_TOKEN_URL, then calls XFP_Export.main in this JVM. Each test adds staging records to the
 * Salesforce stub's in-memory list, calls /export with its own job id, and polls the stub until
 * the job's final status arrives. It then checks the staging records, the files under the Drive
 * folder and both stubs' request logs. The stubs, folders and the service's cached Salesforce
 * login are shared by every test, so several tests restore the password, the page size or the
 * login in finally blocks.
 */
package com.sylafen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sylafen.auth.SalesforceAuth;
import com.sylafen.salesforce.data.FileMetadata;
import com.sylafen.salesforce.data.FileTransferResult;
import com.sylafen.salesforce.service.FileDownloadService;
import com.sylafen.salesforce.service.SalesforceNotificationService;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.GoogleStub;
import stubs.SalesforceStub;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the service as main starts it, with its settings (from the surefire configuration) pointed
 * at the Salesforce and Google stand-ins, and reads each outcome from the stand-ins' state.
 */
class ExportServiceTest {

    /**
     * The Drive folder every record names in Folder_Structure__c; its directory is made before
     * GoogleStub is built, so the stub registers it with the id Exports.
     */
    private static final String FOLDER = "Exports";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final Logger LOG = Logger.getLogger("ExportServiceTest");

    /**
     * Static, so one folder serves the whole class: records, files and jobs added by one test stay
     * visible to the tests after it.
     */
    @TempDir
    static Path dir;
    static Path org;
    static Path drive;
    static SalesforceStub salesforce;
    static GoogleStub google;

    @BeforeAll
    static void startServiceAndStandIns() throws Exception {
        // Creates org/files for file contents; getParent gives org itself, the stub's data folder.
        // records.json must exist first, because the stub's constructor reads it.
        org = Files.createDirectories(dir.resolve("org/files")).getParent();
        Files.writeString(org.resolve("records.json"), "[]");
        // The Exports directory has to exist before the GoogleStub constructor runs, because only
        // directories present at construction are registered as folders.
        drive = Files.createDirectories(dir.resolve("drive").resolve(FOLDER)).getParent();
        salesforce = new SalesforceStub(org, env("SF_CLIENT_ID"), env("SF_CLIENT_SECRET"), env("SF_USERNAME"),
                env("SF_PASSWORD"), env("SF_NAMESPACE"));
        // The stub listens on the port of SF_LOGIN_URL, so the service's login reaches it; with
        // that variable unset, URI.create gets null and setup fails.
        salesforce.start(URI.create(env("SF_LOGIN_URL")).getPort());
        google = new GoogleStub(drive, env("GOOGLE_CLIENT_ID"), env("GOOGLE_CLIENT_SECRET"), env("GOOGLE_REFRESH_TOKEN"));
        google.start(URI.create(env("GOOGLE_TOKEN_URL")).getPort());
        // Called only after both stubs listen, so the service can reach them from its first
        // request.
        XFP_Export.main(new String[0]);
    }

    @Test
    void serviceAnswersOnItsExportContext() throws Exception {
        // A POST on the export context answers 405, and a GET without an Id answers 400 with the
        // text below.
        assertEquals(405, send(HttpRequest.newBuilder(exportUri("Id=a")).POST(HttpRequest.BodyPublishers.noBody())).statusCode());
        HttpResponse<String> noId = export("");
        assertEquals(400, noId.statusCode());
        assertEquals("Missing required parameter: Id", noId.body());
    }

    @Test
    void exportRequestStartsTheRunAndRefusesAFailedLogin() throws Exception {
        // JOB-EMPTY has no staging records, so the run ends in success with nothing moved. The
        // response reports 0-1MB and four batches even though the request names 2-3MB.
        HttpResponse<String> started = export("Id=JOB-EMPTY&sizeRange=2-3MB");
        assertEquals(200, started.statusCode());
        JsonNode body = MAPPER.readTree(started.body());
        assertEquals("success", body.get("status").asText());
        assertEquals("JOB-EMPTY", body.get("exportJobId").asText());
        assertEquals("0-1MB", body.get("sizeRange").asText());
        assertEquals(4, body.get("batchIds").size());
        assertEquals(4, body.get("batchCount").asInt());
        assertNotNull(body.get("initiatedAt"));
        assertEquals("success", awaitJob("JOB-EMPTY").get("status").asText());

        // Changing the stub's password and dropping the cached session forces the next export to
        // log in again and fail. The finally block restores the password so later tests can log
        // in.
        salesforce.password = "changed";
        SalesforceAuth.invalidate(LOG);
        try {
            HttpResponse<String> refused = export("Id=JOB-EMPTY");
            assertEquals(400, refused.statusCode());
            assertEquals("Salesforce authentication failed", refused.body());
        } finally {
            salesforce.password = env("SF_PASSWORD");
        }
    }

    /** Jobs 3 to 5: each range moved into its folder and custom path, each file reported, the job ended. */
    @Test
    void exportMovesEveryFileIntoItsPathAndReportsEach() throws Exception {
        // Clears the Drive log so the upload counts below cover only this test.
        google.requests.clear();
        // T3's path Team//2026/ has empty segments, yet it must land in the same Team/2026 folder.
        // T5, at 5 MiB, is the one file expected to go through a resumable upload.
        byte[][] contents = {
            record("JOB-T", "T1", "068T1", 1000, "Team/2026"),
            record("JOB-T", "T2", "00PT2", 2000, "Team/2026"),
            record("JOB-T", "T3", "068T3", 3000, "Team//2026/"),
            record("JOB-T", "T4", "068T4", 4000, "Team/2026"),
            record("JOB-T", "T5", "068T5", 5 * 1024 * 1024, "Team/2026"),
        };
        // T6 has a record but no content: deleting its file makes every download of it answer 404.
        record("JOB-T", "T6", "068T6", 500, null);
        Files.delete(org.resolve("files/068T6"));

        assertEquals(200, export("Id=JOB-T").statusCode());
        assertEquals("success", awaitJob("JOB-T").get("status").asText());

        // Exports must hold exactly one Team directory, and Team exactly one 2026. This shows that
        // the five files sharing a path did not create duplicate folders.
        try (Stream<Path> top = Files.list(drive.resolve(FOLDER)); Stream<Path> team = Files.list(drive.resolve(FOLDER + "/Team"))) {
            assertEquals(List.of("Team"), top.filter(Files::isDirectory).map(p -> p.getFileName().toString()).toList());
            assertEquals(List.of("2026"), team.map(p -> p.getFileName().toString()).toList());
        }
        for (int i = 0; i < contents.length; i++) {
            String id = "T" + (i + 1);
            assertArrayEquals(contents[i], Files.readAllBytes(drive.resolve(FOLDER + "/Team/2026/" + id + ".bin")), id);
            assertEquals("Completed", staged(id).get("Status__c").asText(), id);
            assertTrue(staged(id).hasNonNull("Drive_File_Id__c"), id);
        }
        // T6 ends Failed with the 404 in its message. Three VersionData requests show that its
        // download was tried three times before it was given up.
        assertEquals("Failed", staged("T6").get("Status__c").asText());
        assertTrue(staged("T6").get("Failure_Message__c").asText().contains("HTTP 404"));
        assertEquals(3, count(salesforce.requests, "/068T6/VersionData"));
        // Five files arrived: T1 to T4 by multipart upload (4) and T5 by one resumable session
        // (1).
        assertEquals(4, count(google.requests, "uploadType=multipart"));
        assertEquals(1, count(google.requests, "POST /upload/drive/v3/files?fields=id,name,webViewLink&uploadType=resumable"));
    }

    /** The Drive client lives on past its access token and gets a new one when Drive answers 401. */
    @Test
    void uploadsGoOnAfterTheDriveAccessTokenExpires() throws Exception {
        record("JOB-G1", "G1", "068G1", 100, null);
        assertEquals(200, export("Id=JOB-G1").statusCode());
        awaitJob("JOB-G1");
        // Forgets every Drive access token the stub issued, so G2's first upload gets 401 and the
        // service must fetch a new token to finish.
        google.tokens.clear();
        byte[] content = record("JOB-G2", "G2", "068G2", 100, null);
        assertEquals(200, export("Id=JOB-G2").statusCode());
        awaitJob("JOB-G2");
        assertEquals("Completed", staged("G2").get("Status__c").asText());
        assertArrayEquals(content, Files.readAllBytes(drive.resolve(FOLDER + "/G2.bin")));
    }

    /** A range whose next range cannot be called, unset or unreachable, reports the job failed. */
    @Test
    void jobFailsWhenTheNextRangeCannotBeCalled() throws Exception {
        // The child service runs without SELF_CALL_URL, so the job cannot start its next size
        // range and is reported failed with this message.
        assertEquals("SELF_CALL_URL is not set, so range 1-10MB could not be started",
                exportInChildService("JOB-S1", null).get("message").asText());
        // Port 1 refuses connections, so the self call fails with a ConnectException named in the
        // message.
        assertTrue(exportInChildService("JOB-S2", "http://127.0.0.1:1").get("message").asText()
                .startsWith("Self call failed: java.net.ConnectException"));
    }

    /** A query that fills the range's limit runs the range again; its pages are all followed. */
    @Test
    void fullRangeRunsAgainAcrossQueryPages() throws Exception {
        // 2001 one-byte records. With pages of 700 rows, a result of more than 1400 rows spans
        // three pages, so the service must follow nextRecordsUrl twice.
        for (int i = 0; i < 2001; i++) record("JOB-FULL", "F" + i, "068F" + i, 1, null);
        salesforce.pageSize = 700;
        try {
            assertEquals(200, export("Id=JOB-FULL").statusCode());
            assertEquals("success", awaitJob("JOB-FULL").get("status").asText());
        } finally {
            // Restores the stub's default page size for the tests after this one.
            salesforce.pageSize = 2000;
        }
        for (int i = 0; i < 2001; i++) assertEquals("Completed", staged("F" + i).get("Status__c").asText(), "F" + i);
    }

    @Test
    void notificationErrorsBecomeTheirMessage() throws Exception {
        record("JOB-N", "N1", "068N1", 10, null);
        Files.delete(org.resolve("files/068N1"));
        assertEquals(200, export("Id=JOB-N").statusCode());
        // The record is queried at once; its download is retried for six seconds before the report.
        synchronized (salesforce) {
            salesforce.records.remove(salesforce.records.size() - 1);
        }
        JsonNode job = awaitJob("JOB-N");
        assertEquals("failed", job.get("status").asText());
        assertEquals("Sub-batch 1: Unknown record id: N1", job.get("message").asText());

        // With the stub's tokens cleared, the cached session is refused with 401, and
        // notifySalesforceWithError returns that as text instead of throwing.
        salesforce.tokens.clear();
        try {
            String error = new SalesforceNotificationService().notifySalesforceWithError(
                    List.of(FileTransferResult.success("N1", "068N1", "drive-id", "N1.bin")), "JOB-N", LOG);
            assertEquals("Non-200 response from Salesforce: 401 - Session expired or invalid", error);
        } finally {
            // Drops the session rejected above so later tests log in anew.
            SalesforceAuth.invalidate(LOG);
        }
    }

    @Test
    void jobWithHundredFailuresIsAbortedBeforeAnyTransfer() throws Exception {
        // 100 Failed records are put in JOB-A before its one Not started record, A100, is added.
        for (int i = 0; i < 100; i++) record("JOB-A", "A" + i, "068A" + i, 10, null);
        synchronized (salesforce) {
            salesforce.records.forEach(r -> {
                if (r.get("Export_Job__c").asText().equals("JOB-A")) ((ObjectNode) r).put("Status__c", "Failed");
            });
        }
        record("JOB-A", "A100", "068A100", 10, null);
        assertEquals(200, export("Id=JOB-A").statusCode());
        JsonNode job = awaitJob("JOB-A");
        assertEquals("failed", job.get("status").asText());
        assertEquals("Aborting export job JOB-A due to excessive failed files.", job.get("message").asText());
        // The abort happens before any transfer: A100 stays Not started and its file is never
        // requested.
        assertEquals("Not started", staged("A100").get("Status__c").asText());
        assertEquals(0, count(salesforce.requests, "/068A100/"));
    }

    @Test
    void expiredSessionOnDownloadLogsInOnceMore() throws Exception {
        byte[] content = record("JOB-D", "D1", "068D1", 64, null);
        // Logs in and caches a session, then the clear below makes the stub refuse it. The
        // download first gets 401 and must log in once more.
        SalesforceAuth.getAuth(LOG);
        salesforce.tokens.clear();
        FileMetadata metadata = new FileMetadata("D1", "068D1", "D1.bin", 64, "ContentVersion", "Not started",
                "JOB-D", FOLDER, "", false);
        try (InputStream in = new FileDownloadService(HttpClients.createDefault()).downloadFile(metadata, LOG)) {
            assertArrayEquals(content, in.readAllBytes());
        }
        // Exactly one token after the clear means exactly one new login.
        assertEquals(1, salesforce.tokens.size());
    }

    /** Runs one job in a second service started with its own SELF_CALL_URL, and returns its final status. */
    private static JsonNode exportInChildService(String job, String selfCallUrl) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), XFP_Export.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        // The child listens on 18083, apart from the main service's PORT. It inherits the rest of
        // this JVM's environment, so it reaches the same stubs.
        builder.environment().put("PORT", "18083");
        if (selfCallUrl == null) builder.environment().remove("SELF_CALL_URL");
        else builder.environment().put("SELF_CALL_URL", selfCallUrl);
        Process service = builder.start();
        try {
            URI uri = URI.create("http://127.0.0.1:18083/export?Id=" + job);
            // Retries on ConnectException every 100 ms, up to 101 attempts (about ten seconds),
            // while the child starts. Any other failure ends the loop at once.
            for (int i = 0; ; i++) {
                try {
                    assertEquals(200, send(HttpRequest.newBuilder(uri).GET()).statusCode());
                    break;
                } catch (ConnectException e) {
                    if (i == 100) throw e;
                    Thread.sleep(100);
                }
            }
            JsonNode status = awaitJob(job);
            assertEquals("failed", status.get("status").asText());
            return status;
        } finally {
            // Waits for the child to exit so port 18083 is free for the next call.
            service.destroy();
            service.waitFor();
        }
    }

    /** Adds a Not started staging record to the org, with its file content, and returns that content. */
    private static byte[] record(String job, String id, String fileId, int size, String customPath) throws Exception {
        byte[] content = new byte[size];
        // The random generator is seeded by the id, so the content is the same on every run. A
        // size of 0 gives an empty file.
        new Random(id.hashCode()).nextBytes(content);
        Files.write(org.resolve("files").resolve(fileId), content);
        // A null customPath is stored as a JSON null field, not left out.
        ObjectNode record = MAPPER.createObjectNode().put("Id", id).put("File_Id__c", fileId).put("File_Size__c", size)
                .put("Replaced_FileName__c", id + ".bin").put("Status__c", "Not started").put("Folder_Structure__c", FOLDER)
                .put("Export_Job__c", job).put("Custom_Path__c", customPath);
        // The nested Export_Job__r object imitates the relationship fields the service asks for;
        // Do_Replace__c is always false here.
        record.putObject("Export_Job__r").putObject("Export_Details__r").put("Do_Replace__c", false);
        // The stub reads records under its own lock, so additions take that lock too.
        synchronized (salesforce) {
            salesforce.records.add(record);
        }
        return content;
    }

    private static JsonNode staged(String id) {
        synchronized (salesforce) {
            // Finds the first record with this Id, or fails the test with AssertionError.
            for (JsonNode r : salesforce.records) if (r.get("Id").asText().equals(id)) return r;
        }
        throw new AssertionError("No staging record " + id);
    }

    private static JsonNode awaitJob(String job) throws InterruptedException {
        // Polls every 100 ms for up to 1200 tries, about 120 seconds. job stays null until the
        // service reports the job's final status.
        for (int i = 0; i < 1200; i++) {
            JsonNode status = salesforce.job(job);
            if (status != null) return status;
            Thread.sleep(100);
        }
        throw new AssertionError("Job " + job + " did not finish");
    }

    private static long count(List<String> requests, String part) {
        synchronized (requests) {
            // Streaming a synchronized list needs its lock held by hand; the stubs add to these
            // lists from their server threads.
            return requests.stream().filter(r -> r.contains(part)).count();
        }
    }

    private static HttpResponse<String> export(String query) throws Exception {
        return send(HttpRequest.newBuilder(exportUri(query)).GET());
    }

    private static URI exportUri(String query) {
        // Uses the service's PORT variable from the environment.
        return URI.create("http://127.0.0.1:" + env("PORT") + "/export?" + query);
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String env(String name) {
        return System.getenv(name);
    }
}
