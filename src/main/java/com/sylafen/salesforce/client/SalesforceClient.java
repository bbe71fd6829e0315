/*
 * Reads file export staging records from Salesforce through its REST query endpoint. Every call
 * first gets a bearer token and instance URL from SalesforceAuth, builds SOQL with an optional
 * namespace prefix taken from SF_NAMESPACE, and sends GET requests on the injected HTTP client.
 * hasTooManyFailedFiles runs a single count query. queryExportStagingRecords builds a size-banded
 * select, then follows nextRecordsUrl pages, turning each JSON record into a FileMetadata and
 * dropping records that fail to parse.
 */
package com.sylafen.salesforce.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylafen.auth.SalesforceAuth;
import com.sylafen.salesforce.data.FileMetadata;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public final class SalesforceClient {

    /**
     * Supplied by the caller; no method here closes it, so its lifetime stays with whoever created
     * it.
     */
    private final CloseableHttpClient httpClient;

    public SalesforceClient(final CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * REST API version placed in every query URL, giving paths like /services/data/v60.0/query.
     */
    private static final String API_VERSION = "60.0";

    /**
     * Returns true once the job has 100 or more staging records with status Failed: a count of 100
     * gives true, 99 gives false. A non-200 reply or one without records gives false with a
     * warning, while network or JSON parse errors are logged and rethrown.
     */
    public boolean hasTooManyFailedFiles(String exportJobId, Logger log) throws Exception {
        SalesforceAuth.AuthResponse auth = SalesforceAuth.getAuth(log);

        String ns = System.getenv("SF_NAMESPACE");
        // A set namespace is trimmed and followed by two underscores, so SF_NAMESPACE " ns1 "
        // yields "ns1__" and field names like ns1__Status__c; unset or blank yields no prefix.
        String namespacePrefix = ns != null && !ns.trim().isEmpty() ? ns.trim() + "__" : "";

        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: an id a'b becomes a\'b inside the quoted literal.
        String soql = String.format(
                "SELECT COUNT(Id) recordCount " +
                        "FROM %sExport_Staging__c " +
                        "WHERE %sExport_Job__c = '%s' " +
                        "AND %sStatus__c = 'Failed'",
                namespacePrefix, namespacePrefix,
                exportJobId.replace("\\", "\\\\").replace("'", "\\'"), namespacePrefix
        );

        // URLEncoder form-encodes the whole statement, turning spaces into + and quotes into %27,
        // so it fits in the q parameter.
        String encodedQuery = URLEncoder.encode(soql, StandardCharsets.UTF_8);
        String queryUrl = String.format("%s/services/data/v%s/query?q=%s",
                auth.instanceUrl(), API_VERSION, encodedQuery);

        HttpGet request = new HttpGet(queryUrl);
        request.addHeader("Authorization", "Bearer " + auth.accessToken());

        try (CloseableHttpResponse response = httpClient.execute(request)) {
            String body = EntityUtils.toString(response.getEntity());
            JsonNode json = MAPPER.readTree(body);

            if (response.getCode() == 200 && json.has("records") && json.get("records").size() > 0) {
                int totalFailed = json.get("records").get(0).get("recordCount").asInt();
                return totalFailed >= 100;
            } else {
                log.warning("Unexpected response format or empty records from Salesforce");
                return false;
            }
        } catch (Exception e) {
            log.severe("Error checking failed files count: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Builds the query for one size band and returns the parsed records across result pages; both
     * LIMIT and the record cap in executeQuery bound the total.
     */
    public List<FileMetadata> queryExportStagingRecords(String exportJobId, long minSize, long maxSize, int limit, Logger log) throws Exception {
        String soql = buildExportStagingQuery(exportJobId, minSize, maxSize, limit, log);
        return executeQuery(soql, log);
    }

    // Selects not-started staging records of the job whose size lies in [minSize, maxSize)
    private String buildExportStagingQuery(String exportJobId, long minSize, long maxSize, int limit, Logger log) {
        String ns = System.getenv("SF_NAMESPACE");
        String namespacePrefix = ns != null && !ns.trim().isEmpty() ? ns.trim() + "__" : "";

        StringBuilder soql = new StringBuilder();
        // The range is half-open, so adjacent bands such as [0, 1000) and [1000, 5000) never both
        // return a 1000-byte file; ascending size order with LIMIT takes the smallest pending
        // files first. Do_Replace__c is read through the Export_Job__r and Export_Details__r
        // relationships, each name also prefixed.
        soql.append("SELECT Id, ")
                .append(namespacePrefix).append("File_Id__c, ")
                .append(namespacePrefix).append("File_Size__c, ")
                .append(namespacePrefix).append("Replaced_FileName__c, ")
                .append(namespacePrefix).append("Status__c, ")
                .append(namespacePrefix).append("Folder_Structure__c, ")
                .append(namespacePrefix).append("Export_Job__c, ")
                .append(namespacePrefix).append("Custom_Path__c, ")
                .append(namespacePrefix).append("Export_Job__r.")
                .append(namespacePrefix).append("Export_Details__r.")
                .append(namespacePrefix).append("Do_Replace__c ")
                .append("FROM ").append(namespacePrefix).append("Export_Staging__c ")
                .append("WHERE ").append(namespacePrefix).append("Export_Job__c = '")
                .append(exportJobId.replace("\\", "\\\\").replace("'", "\\'")).append("' ")
                .append("AND ").append(namespacePrefix).append("File_Size__c >= ").append(minSize)
                .append(" AND ").append(namespacePrefix).append("File_Size__c < ").append(maxSize)
                .append(" AND ").append(namespacePrefix).append("Status__c = 'Not started' ")
                .append("ORDER BY ").append(namespacePrefix).append("File_Size__c ASC ")
                .append("LIMIT ").append(limit);

        return soql.toString();
    }

    /**
     * Follows pages until no nextRecordsUrl comes back or 4000 records are collected. The cap is
     * checked before each request, so the last page can push past it: 3500 records plus a
     * 2000-record page ends with 5500.
     */
    private List<FileMetadata> executeQuery(String soql, Logger log) throws Exception {
        List<FileMetadata> records = new ArrayList<>();

        String nextRecordsUrl = buildQueryUrl(soql, log);

        while (nextRecordsUrl != null && records.size() < 4000) {
            // Auth is fetched for every page rather than once, so each page request carries the
            // token SalesforceAuth returns at that moment.
            SalesforceAuth.AuthResponse auth = SalesforceAuth.getAuth(log);
            HttpGet request = new HttpGet(nextRecordsUrl);
            request.addHeader("Authorization", "Bearer " + auth.accessToken());

            // The status code is not checked here: a reply lacking both records and
            // nextRecordsUrl, such as a Salesforce error array, adds nothing and ends the loop
            // without an exception.
            try (CloseableHttpResponse response = httpClient.execute(request)) {
                String entityString = EntityUtils.toString(response.getEntity());
                JsonNode root = MAPPER.readTree(entityString);

                processRecords(root, records);
                nextRecordsUrl = getNextRecordsUrl(root, auth.instanceUrl());
            }
        }

        return records;
    }

    /**
     * Appends parsed records to the caller's list in page order; a missing or non-array records
     * node adds nothing, and records that parse to null are skipped.
     */
    private void processRecords(JsonNode root, List<FileMetadata> records) {
        JsonNode recordsNode = root.get("records");
        if (recordsNode != null && recordsNode.isArray()) {
            for (JsonNode recordNode : recordsNode) {
                FileMetadata record = parseFileMetadata(recordNode);
                if (record != null) {
                    records.add(record);
                }
            }
        }
    }

    /**
     * A missing required field makes get return null, and the NullPointerException is caught
     * below; a JSON null file id, file name, status or job fails requireNonNull. The record then
     * comes back as null instead of failing the whole page.
     * Folder_Structure__c and Custom_Path__c become "" when absent or null.
     */
    private FileMetadata parseFileMetadata(JsonNode recordNode) {
        try {
            // The namespace is read again for each record so the field names match the prefix used
            // when the query was built.
            String ns = System.getenv("SF_NAMESPACE");
            String namespacePrefix = ns != null && !ns.trim().isEmpty() ? ns.trim() + "__" : "";
            String locationInfoField = namespacePrefix + "Location_Info__c";
            String fileIdField = namespacePrefix + "File_Id__c";
            String fileSizeField = namespacePrefix + "File_Size__c";
            String fileNameField = namespacePrefix + "Replaced_FileName__c";
            String statusField = namespacePrefix + "Status__c";
            String exportJobField = namespacePrefix + "Export_Job__c";
            String folderStructureField = namespacePrefix + "Folder_Structure__c";
            String customPathField = namespacePrefix + "Custom_Path__c";

            String recordId = recordNode.get("Id").asText();
            String fileId = recordNode.get(fileIdField).requireNonNull().asText();
            long fileSize = recordNode.get(fileSizeField).asLong();
            String fileName = recordNode.get(fileNameField).requireNonNull().asText();
            String status = recordNode.get(statusField).requireNonNull().asText();
            String exportJobId = recordNode.get(exportJobField).requireNonNull().asText();
            String parentFolderId = recordNode.hasNonNull(folderStructureField) ? recordNode.get(folderStructureField).asText() : "";
            String customPath = recordNode.hasNonNull(customPathField) ? recordNode.get(customPathField).asText() : "";
            boolean doReplace = false;

            JsonNode exportJobNode = recordNode.get(namespacePrefix + "Export_Job__r");
            // The nested relationship may be absent at either level, leaving doReplace false;
            // asBoolean(false) also gives false for a value that cannot be read as a boolean.
            if (exportJobNode != null && exportJobNode.has(namespacePrefix + "Export_Details__r")) {
                JsonNode exportDetailsNode = exportJobNode.get(namespacePrefix + "Export_Details__r");
                if (exportDetailsNode != null && exportDetailsNode.has(namespacePrefix + "Do_Replace__c")) {
                    doReplace = exportDetailsNode.get(namespacePrefix + "Do_Replace__c").asBoolean(false);
                }
            }

            // Ids starting with 068 are taken as ContentVersion and every other id as Attachment,
            // which later selects the download endpoint.
            String fileType = fileId.startsWith("068") ? "ContentVersion" : "Attachment";

            return new FileMetadata(recordId, fileId, fileName, fileSize, fileType, status, exportJobId, parentFolderId, customPath, doReplace);
        } catch (Exception e) {
            return null;
        }
    }

    private String buildQueryUrl(String soql, Logger log) throws Exception {
        SalesforceAuth.AuthResponse auth = SalesforceAuth.getAuth(log);
        String encodedQuery = URLEncoder.encode(soql, StandardCharsets.UTF_8);
        return String.format("%s/services/data/v%s/query?q=%s",
                auth.instanceUrl(), API_VERSION, encodedQuery);
    }

    /**
     * Salesforce returns nextRecordsUrl as a relative path, which is joined to the instance URL;
     * an absolute URL is used as given, and a missing key returns null to stop paging.
     */
    private String getNextRecordsUrl(JsonNode root, String instanceUrl) {
        if (root.has("nextRecordsUrl")) {
            String nextUrl = root.get("nextRecordsUrl").asText();
            return nextUrl.startsWith("http") ? nextUrl : instanceUrl + nextUrl;
        }
        return null;
    }
}
