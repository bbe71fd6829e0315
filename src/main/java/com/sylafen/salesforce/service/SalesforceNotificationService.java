/*
 * Reports export outcomes back to Salesforce through Apex REST endpoints using the JDK HTTP client
 * and Gson. Per-file results are posted as a JSON array to asyncexportfiles, and a job's final
 * status goes to updateExportJobStatus, each path placed under SF_NAMESPACE when it is set. Both
 * requests fetch auth from SalesforceAuth first and time out after 180 seconds.
 * sendNotificationPayload returns null on success or an error text, which notifySalesforce turns
 * into a boolean and notifySalesforceWithError passes through.
 */
package com.sylafen.salesforce.service;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sylafen.auth.SalesforceAuth;
import com.sylafen.salesforce.data.FileTransferResult;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SalesforceNotificationService {

    private static final Gson gson = new Gson();
    /**
     * One JDK client is shared by every instance and request.
     */
    private static final HttpClient httpClient = HttpClient.newHttpClient();

    /**
     * Null or empty results count as success without any request; any exception, including an auth
     * failure, is logged and gives false.
     */
    public boolean notifySalesforce(List<FileTransferResult> results, String exportJobId, Logger log) {
        if (results == null || results.isEmpty()) return true;

        try {
            return sendNotification(results, exportJobId, log);
        } catch (Exception e) {
            log.severe("Salesforce notification failed: " + e.getMessage());
            return false;
        }
    }

    private boolean sendNotification(List<FileTransferResult> results, String exportJobId, Logger log) throws Exception {
        String err = sendNotificationPayload(results, exportJobId, log);
        return err == null; // true if success, false if failure
    }

    private String sendNotificationPayload(List<FileTransferResult> results,
        String exportJobId,
        Logger log) throws Exception
    {
        SalesforceAuth.AuthResponse auth = SalesforceAuth.getAuth(log);

        String jsonPayload = gson.toJson(convertToSalesforceFormat(results));

        // The SF_NAMESPACE value is used untrimmed as a path segment: ns1 gives
        // /services/apexrest/ns1/asyncexportfiles.
        String endpoint = (System.getenv("SF_NAMESPACE") != null && !System.getenv("SF_NAMESPACE").isEmpty()) ? System.getenv("SF_NAMESPACE") + "/asyncexportfiles" : "asyncexportfiles";
        endpoint = auth.instanceUrl() + "/services/apexrest/" + endpoint;

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .header("Authorization", "Bearer " + auth.accessToken())
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jsonPayload))
                .timeout(Duration.ofSeconds(180))
                .build();

        HttpResponse<String> response =
                httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() == 200) {
            // An empty body parses to null, so the next check throws; both public callers catch
            // that and report failure.
            JsonElement jsonElement = gson.fromJson(response.body(), JsonElement.class);

            // A body that is a JSON string holding JSON text, such as the quoted text
            // "{\"status\":\"success\"}", is parsed a second time to reach the inner object.
            if (jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isString()) {
                jsonElement = gson.fromJson(jsonElement.getAsString(), JsonElement.class);
            }

            if (jsonElement.isJsonObject()) {
                JsonObject responseJson = jsonElement.getAsJsonObject();

                // Success is matched case-insensitively, so SUCCESS also counts; otherwise an
                // error key's text is reduced to its message, and any other object returns the
                // whole body as the error.
                if (responseJson.has("status") &&
                    "success".equalsIgnoreCase(responseJson.get("status").getAsString())) {
                    return null; // success → no error
                } else if (responseJson.has("error")) {
                    String errMsg = responseJson.get("error").getAsString();
                    log.warning("Salesforce returned error: " + errMsg);
                    return extractMessageFromSalesforceError(errMsg);
                } else {
                    String unexpected = "Unexpected JSON response: " + response.body();
                    log.warning(unexpected);
                    return unexpected;
                }
            } else {
                String unexpected = "Unexpected JSON response: " + response.body();
                log.warning(unexpected);
                return unexpected;
            }
        } else {
            // The status code stays in front of the extracted message, e.g. Non-200 response from
            // Salesforce: 400 - Invalid id.
            String statusErr = "Non-200 response from Salesforce: "
                + response.statusCode()
                + " - "
                + extractMessageFromSalesforceError(response.body());

            log.warning(statusErr);
            return statusErr;
        }
    }

    /**
     * Unlike notifySalesforce, this returns the error text: null for success or for no results,
     * the Salesforce message on rejection, and SimpleName: message when an exception is thrown.
     */
    public String notifySalesforceWithError(List<FileTransferResult> results, String exportJobId, Logger log) {
        if (results == null || results.isEmpty()) return null; 

        try {
            return sendNotificationPayload(results, exportJobId, log); // returns error message or null
        } catch (Exception e) {
            String msg = e.getClass().getSimpleName() + ": " + e.getMessage();
            log.severe("Salesforce notification exception: " + msg);
            return msg;
        }
    }

    /**
     * Posts exportJobId, status and message as one JSON object, from which Gson omits a null
     * message. Only HTTP 200 counts as success, the response body is not inspected, and any
     * exception gives false.
     */
    public boolean notifyExportCompletion(String exportJobId, String status, String message, Logger log) {
        try {
            SalesforceAuth.AuthResponse auth = SalesforceAuth.getAuth(log);
            
            String endpoint = auth.instanceUrl() + "/services/apexrest/" + ((System.getenv("SF_NAMESPACE") != null && !System.getenv("SF_NAMESPACE").isEmpty()) ? System.getenv("SF_NAMESPACE") + "/updateExportJobStatus" : "updateExportJobStatus");

            Map<String, Object> payload = new HashMap<>();
            payload.put("exportJobId", exportJobId);
            payload.put("status", status);
            payload.put("message", message);
            
            String jsonPayload = gson.toJson(payload);

            HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(endpoint))
					.header("Authorization", "Bearer " + auth.accessToken())
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(jsonPayload))
					.timeout(Duration.ofSeconds(180))
					.build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                return true;
            } else {
                log.warning("Failed to update export status. Response code: " + response.statusCode() + " body: " + response.body());
                return false;
            }

        } catch (Exception e) {
            log.severe("Error sending final completion status: " + e.getMessage());
            return false;
        }
    }

    /**
     * The fileId key carries the Drive file ID, not the Salesforce file ID. Null values are
     * omitted by Gson, so failed results send no fileId, while failureMessage is always present
     * and empty on success.
     */
    private List<Map<String, Object>> convertToSalesforceFormat(List<FileTransferResult> results) {
        // One map per result in input order, so the array sent lines up with the results list
        // position by position.
        List<Map<String, Object>> processedFiles = new ArrayList<>();

        for (FileTransferResult result : results) {
            Map<String, Object> fileInfo = new HashMap<>();
            fileInfo.put("recordId", result.recordId());
            fileInfo.put("status", result.status());
            fileInfo.put("fileId", result.driveFileId());
            fileInfo.put("fileName", result.driveFileName());
            fileInfo.put("failureMessage", result.errorMessage() != null ? result.errorMessage() : "");

            processedFiles.add(fileInfo);
        }

        return processedFiles;
    }

    /**
     * Takes the message of the first object in a Salesforce error array, so [{"message":"Invalid
     * id","errorCode":"X"}] gives Invalid id. Blank input gives an empty string, and text that is
     * not such an array, or whose first element is not an object, comes back unchanged.
     */
    private String extractMessageFromSalesforceError(String fullError) {
        if (fullError == null || fullError.isBlank()) return "";

        try {
            JsonElement je = gson.fromJson(fullError, JsonElement.class);

            if (je.isJsonArray() && je.getAsJsonArray().size() > 0) {
                JsonObject obj = je.getAsJsonArray().get(0).getAsJsonObject();

                if (obj.has("message")) {
                    return obj.get("message").getAsString();
                }
            }

        } catch (Exception ignored) {
            // not JSON → return original text
        }

        return fullError;
    }
}
