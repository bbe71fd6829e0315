/*
 * Opens a streaming download of a Salesforce file body over REST, choosing the ContentVersion
 * VersionData or Attachment Body endpoint from the metadata. A 401 reply invalidates the auth and
 * retries the request once with auth fetched again. On success the caller receives the live
 * response stream and must close it, since closing it is what releases the HTTP response.
 */
package com.sylafen.salesforce.service;

import com.sylafen.auth.SalesforceAuth;
import com.sylafen.salesforce.data.FileMetadata;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public final class FileDownloadService {

    private static final String API_VERSION = "60.0";
    private final CloseableHttpClient httpClient;

    public FileDownloadService(final CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public InputStream downloadFile(FileMetadata metadata, Logger log) throws Exception {
        String downloadUrl = buildDownloadUrl(metadata);

        SalesforceAuth.AuthResponse auth = SalesforceAuth.getAuth(log);

        HttpGet request = new HttpGet(downloadUrl);
        request.addHeader("Authorization", "Bearer " + auth.accessToken());
        request.addHeader("Accept", "application/octet-stream");

        CloseableHttpResponse response = httpClient.execute(request);
        int statusCode = response.getCode();

        // Only one retry is made: the first entity is drained and its response closed, then
        // invalidate is called before getAuth so the retry uses auth obtained after invalidation.
        if (statusCode == 401) {
            EntityUtils.consumeQuietly(response.getEntity());
            response.close();

            SalesforceAuth.invalidate(log);

            auth = SalesforceAuth.getAuth(log);

            request = new HttpGet(downloadUrl);
            request.addHeader("Authorization", "Bearer " + auth.accessToken());
            request.addHeader("Accept", "application/octet-stream");

            response = httpClient.execute(request);
            statusCode = response.getCode();
        }

        // Any other status, including a second 401, reads the body into the exception message and
        // closes the response before throwing.
        if (statusCode != 200) {
            String errorBody = response.getEntity() != null ? 
                    EntityUtils.toString(response.getEntity()) : "";
            EntityUtils.consumeQuietly(response.getEntity());
            response.close();
            throw new RuntimeException("Download failed for " + metadata.fileId() + 
                    ": HTTP " + statusCode + " - " + errorBody);
        }

        if (response.getEntity() == null) {
            response.close();
            throw new RuntimeException("Empty response body for file: " + metadata.fileId());
        }

        // The anonymous stream below captures the response, and a captured local must be
        // effectively final, so the reassigned variable is copied here.
        final CloseableHttpResponse finalResponse = response;
        InputStream inputStream = finalResponse.getEntity().getContent();

        return new FilterInputStream(inputStream) {
            @Override
            public void close() throws IOException {
                // The finally block releases the response even when closing the content stream
                // throws.
                try {
                    super.close();
                } finally {
                    EntityUtils.consumeQuietly(finalResponse.getEntity());
                    finalResponse.close();
                }
            }
        };
    }

    /**
     * Auth is fetched with a null logger, apart from downloadFile's own call, only to read the
     * instance URL. ContentVersion is tested first, so an id with prefix 068 uses VersionData
     * whatever fileType holds.
     */
    private String buildDownloadUrl(FileMetadata metadata) throws Exception {
        SalesforceAuth.AuthResponse auth;
        try {
            auth = SalesforceAuth.getAuth(null);
        } catch (Exception e) {
            throw new RuntimeException("Failed to get Salesforce auth for building download URL", e);
        }

        String baseUrl = auth.instanceUrl();

        if (metadata.isContentVersion()) {
            return String.format("%s/services/data/v%s/sobjects/ContentVersion/%s/VersionData",
                    baseUrl, API_VERSION, metadata.fileId());
        } else if (metadata.isAttachment()) {
            return String.format("%s/services/data/v%s/sobjects/Attachment/%s/Body",
                    baseUrl, API_VERSION, metadata.fileId());
        } else {
            throw new IllegalArgumentException("Unsupported file type for ID: " + metadata.fileId());
        }
    }

    public void close() {
        // No cleanup needed
    }
}
