/*
 * Uploads files to Google Drive through the v3 client, placing each one under a folder given by ID
 * plus an optional slash-separated sub-path whose segments are found or created one at a time.
 * uploadFile is the entry point. It lazily builds one Drive client per instance from three
 * environment variables via getDrive, resolves the target folder, then sends the file in one
 * request below 5 MiB or as a chunked resumable upload at or above it. Folder lookups and
 * creations run under one static lock shared by all instances. The resolver that starts at the
 * Drive root also remembers folder IDs in a static map.
 */
package com.sylafen.googledrive;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * OAuth 2.0 uploads using Google Drive v3 SDK.
 */
public final class GoogleDriveService {

    /**
     * Holds the ID, name and webViewLink that Drive returns for a created file; both upload paths
     * request exactly these three fields.
     */
    public static class UploadResult {
        private final String fileId;
        private final String fileName;
        private final String webUrl;

        public UploadResult(String fileId, String fileName, String webUrl) {
            this.fileId = fileId;
            this.fileName = fileName;
            this.webUrl = webUrl;
        }

        public String getFileId() {
            return fileId;
        }

        public String getFileName() {
            return fileName;
        }

        public String getWebUrl() {
            return webUrl;
        }
    }

    private static final Logger log = Logger.getLogger("GoogleDriveService");

    /**
     * Volatile so the unlocked null check in getDrive sees a client that another thread has fully
     * built.
     */
    private volatile Drive drive;

    /**
     * Maps folder path strings to Drive folder IDs for the life of the class, shared by every
     * instance; entries are never removed, so a folder deleted in Drive stays mapped to its old
     * ID.
     */
    private static final ConcurrentHashMap<String, String> FOLDER_CACHE = new ConcurrentHashMap<>();
    /**
     * Static, so folder resolution is serialized across all instances and both resolver methods,
     * not just within one object.
     */
    private static final Object FOLDER_LOCK = new Object(); // simple global
    /**
     * Read once when the class loads; both the manual token refresh and the credential's own
     * refresh post to this URL.
     */
    private static final String TOKEN_URL =
            Optional.ofNullable(System.getenv("GOOGLE_TOKEN_URL")).orElse("https://oauth2.googleapis.com/token");

    /**
     * Double-checked lazy initialization: the fast path skips locking once the client exists. If
     * anything fails, drive stays null, so the next call tries the whole setup again.
     */
    private Drive getDrive() {
        if (drive != null) {
            return drive;
        }
        synchronized (this) {
            if (drive != null) {
                return drive;
            }
            try {
                String clientId = System.getenv("GOOGLE_CLIENT_ID");
                String clientSecret = System.getenv("GOOGLE_CLIENT_SECRET");
                String refreshToken = System.getenv("GOOGLE_REFRESH_TOKEN");
                // All three variables are needed; the check runs before any network call, and its
                // exception is rewrapped by the catch below.
                if (clientId == null || clientSecret == null || refreshToken == null) {
                    throw new IllegalStateException("Missing env vars: GOOGLE_CLIENT_ID, GOOGLE_CLIENT_SECRET, GOOGLE_REFRESH_TOKEN");
                }

                // The credential also holds the refresh token, so when Drive answers 401 after
                // the access token expires, the client fetches a new one from the token URL.
                String accessToken = fetchAccessToken(clientId, clientSecret, refreshToken);
                // One transport is shared by the credential and the Drive client, so token
                // refreshes and API calls use the same HTTP stack.
                NetHttpTransport transport = new NetHttpTransport();
                GoogleCredential credential = new GoogleCredential.Builder().setTransport(transport)
                        .setJsonFactory(JacksonFactory.getDefaultInstance()).setClientSecrets(clientId, clientSecret)
                        .setTokenServerEncodedUrl(TOKEN_URL).build()
                        .setRefreshToken(refreshToken).setAccessToken(accessToken);

                // GOOGLE_DRIVE_ROOT_URL, when set, replaces the default Drive endpoint, so all API
                // calls go to that base URL.
                drive = new Drive.Builder(
                        transport,
                        JacksonFactory.getDefaultInstance(),
                        credential
                ).setRootUrl(Optional.ofNullable(System.getenv("GOOGLE_DRIVE_ROOT_URL")).orElse(Drive.DEFAULT_ROOT_URL))
                        .setApplicationName("XFilesPro Export").build();

                return drive;
            } catch (Exception e) {
                // Every failure, including a missing variable or a rejected refresh, reaches
                // callers as IllegalStateException with the original cause attached.
                throw new IllegalStateException("Failed to init Google Drive client", e);
            }
        }
    }

    /**
     * Exchanges the refresh token for an access token with a standard OAuth form POST, so the
     * client starts with a valid token instead of fetching one on its first call.
     */
    private String fetchAccessToken(String clientId, String clientSecret, String refreshToken) throws Exception {
        // Each value is URL-encoded, so a secret containing characters such as '&' or '=' cannot
        // break the form into extra fields.
        String form =
                "client_id=" + java.net.URLEncoder.encode(clientId, StandardCharsets.UTF_8) +
                        "&client_secret=" + java.net.URLEncoder.encode(clientSecret, StandardCharsets.UTF_8) +
                        "&refresh_token=" + java.net.URLEncoder.encode(refreshToken, StandardCharsets.UTF_8) +
                        "&grant_type=refresh_token";

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(TOKEN_URL))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();

        // A new JDK HttpClient is made for this one request; it is separate from the transport the
        // Drive client uses.
        HttpResponse<String> resp = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) {
            throw new IllegalStateException("Failed to refresh token: " + resp.statusCode() + " " + resp.body());
        }
        // If a 200 response lacks an access_token field, get returns null and getAsString throws,
        // which getDrive then wraps.
        JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
        return json.get("access_token").getAsString();
    }

    /**
     * Uploads a file into the folderPath (root folder ID). If customPath is provided, it is created under folderPath.
     * Streams large files (5MB and up) to avoid memory issues.
     */
    public UploadResult uploadFile(String fileName,
                                   InputStream dataStream,
                                   long dataSize,
                                   String folderPath,
                                   String customPath,     // can be null/blank
                                   Logger log) throws Exception {

        // Building the client first means missing credentials fail before any folder is created.
        Drive drive = getDrive();

        // Interpret customPath as a sub-path to create under folderPath
        String parentFolderId = folderPath;
        // A null or blank customPath leaves folderPath in use unchanged as the parent folder ID.
        if (customPath != null && !customPath.isBlank()) {
            parentFolderId = resolveOrCreateFolderPathFromParent(drive, folderPath, customPath, log);
        }

        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes: a 5,242,879-byte file goes in one
        // request, and a 5,242,880-byte file goes through the chunked path.
        if (dataSize < (5L * 1024 * 1024)) {
            return uploadSmallFile(drive, fileName, dataStream, dataSize, parentFolderId);
        } else {
            return uploadLargeFile(drive, fileName, dataStream, dataSize, parentFolderId, log);
        }
    }

    /**
     * Walks customPath from parentId with no caching, so each call queries Drive once per segment
     * and creates the segments that are missing.
     */
    private String resolveOrCreateFolderPathFromParent(Drive drive, String parentId, String customPath, Logger log) throws Exception {
        if (customPath == null || customPath.isBlank()) return parentId;
        // Splitting "/a//b/" gives "", "a", "", "b" (the trailing empty string is dropped); blank
        // parts are skipped, so only a and b are resolved.
        String[] parts = customPath.split("/");
        // Sub-batches upload into the same path at once; the lock keeps two of them from both
        // missing a folder and creating it twice.
        synchronized (FOLDER_LOCK) {
            for (String name : parts) {
                if (name.isBlank()) continue;
                String id = findFolder(drive, name, parentId);
                if (id == null) id = createFolder(drive, name, parentId);
                parentId = id;
            }
        }
        return parentId;
    }

    /**
     * Resolves a path starting at the Drive root, caching each prefix; for "a/b" it stores "a" and
     * "a/b", and then the caller's exact string too, which may differ, such as "/a/b/".
     */
    private String resolveOrCreateFolderPath(Drive drive, String folderPath, Logger log) throws Exception {
        if (folderPath == null || folderPath.isBlank()) {
            return "root";
        }

        // quick cache check
        String cached = FOLDER_CACHE.get(folderPath);
        // This unlocked read lets cached paths return without waiting on FOLDER_LOCK; the second
        // read under the lock covers a thread that filled the entry meanwhile.
        if (cached != null) {
            return cached;
        }

        synchronized (FOLDER_LOCK) {
            // re-check under lock
            cached = FOLDER_CACHE.get(folderPath);
            if (cached != null) {
                return cached;
            }

            String[] parts = folderPath.split("/");
            String parentId = "root";
            StringBuilder pathSoFar = new StringBuilder();

            for (String name : parts) {
                if (name.isBlank()) {
                    continue;
                }

                // Prefix keys are built from non-blank segments only, so "/a/b" and "a/b" share
                // segment entries.
                if (pathSoFar.length() > 0) {
                    pathSoFar.append("/");
                }
                pathSoFar.append(name);
                String segmentKey = pathSoFar.toString();

                // if this segment was cached, use it
                String segmentCached = FOLDER_CACHE.get(segmentKey);
                // A cached prefix skips its Drive query; later segments then search under the
                // cached ID.
                if (segmentCached != null) {
                    parentId = segmentCached;
                    continue;
                }

                // else look it up in Drive
                String id = findFolder(drive, name, parentId);
                if (id != null) {
                    // cache the id we just found
                    FOLDER_CACHE.put(segmentKey, id);
                    parentId = id;
                } else {
                    // create it
                    String createdId = createFolder(drive, name, parentId);
                    FOLDER_CACHE.put(segmentKey, createdId);
                    parentId = createdId;
                }
            }

            // cache the full path
            FOLDER_CACHE.put(folderPath, parentId);
            return parentId;
        }
    }

    /**
     * Returns the first matching folder's ID, or null when none exists; if several folders share
     * the name, whichever Drive lists first is used.
     */
    private String findFolder(Drive drive, String name, String parentId) throws Exception {
        // The folder name is escaped so a quote in it cannot end the string literal; trashed
        // folders are left out, so a trashed match leads to a new folder.
        String q = "mimeType = 'application/vnd.google-apps.folder' and name = '" + escape(name) + "' and '" + parentId + "' in parents and trashed = false";
        FileList result = drive.files().list().setQ(q).setFields("files(id)").execute();
        return result.getFiles() != null && !result.getFiles().isEmpty() ? result.getFiles().get(0).getId() : null;
    }

    private String createFolder(Drive drive, String name, String parentId) throws Exception {
        File meta = new File();
        meta.setName(name);
        meta.setMimeType("application/vnd.google-apps.folder");
        // With "root" no parent is set, and Drive places the folder at the top of My Drive.
        if (!"root".equals(parentId)) meta.setParents(Collections.singletonList(parentId));
        File folder = drive.files().create(meta).setFields("id").execute();
        return folder.getId();
    }

    /**
     * Reads the whole stream into memory, which the caller only does for data under 5 MiB.
     */
    private UploadResult uploadSmallFile(Drive drive,
                                         String fileName,
                                         InputStream dataStream,
                                         long dataSize,
                                         String parentId) throws Exception {
        // The cast cannot overflow because dataSize is below 5,242,880 here; the buffer starts at
        // that size and grows if the stream holds more.
        ByteArrayOutputStream baos = new ByteArrayOutputStream((int) dataSize);
        dataStream.transferTo(baos);
        InputStreamContent media = new InputStreamContent("application/octet-stream",
                new ByteArrayInputStream(baos.toByteArray()));
        // The declared length comes from the caller's dataSize, not from the number of bytes
        // actually read.
        media.setLength(dataSize);

        File meta = new File();
        meta.setName(fileName);
        meta.setParents(Collections.singletonList(parentId));

        // Only id, name and webViewLink are requested, so other File fields in the response are
        // null.
        Drive.Files.Create create = drive.files().create(meta, media).setFields("id,name,webViewLink");
        // The uploader defaults to the resumable protocol; direct upload sends metadata and
        // content in one multipart request.
        create.getMediaHttpUploader().setDirectUploadEnabled(true);
        File uploaded = create.execute();
        return new UploadResult(uploaded.getId(), uploaded.getName(), uploaded.getWebViewLink());
    }

    /**
     * 5 MiB is 20 times 256 KiB, and MediaHttpUploader requires chunk sizes in multiples of 256
     * KiB.
     */
    private static final long CHUNK_SIZE = 5 * 1024 * 1024; // 5MB

    private UploadResult uploadLargeFile(Drive drive,
                                         String fileName,
                                         InputStream stream,
                                         long size,
                                         String parentId,
                                         Logger log) throws Exception {

        // The stream is passed through unbuffered; the uploader reads it chunk by chunk, so the
        // whole file is never held in memory.
        InputStreamContent mediaContent = new InputStreamContent("application/octet-stream", stream);
        mediaContent.setLength(size);

        File meta = new File();
        meta.setName(fileName);
        meta.setParents(Collections.singletonList(parentId));

        Drive.Files.Create create = drive.files().create(meta, mediaContent)
                .setFields("id,name,webViewLink");

        MediaHttpUploader uploader = create.getMediaHttpUploader();
        // Turning direct upload off forces the resumable protocol, which sends the content in
        // separate CHUNK_SIZE requests.
        uploader.setDirectUploadEnabled(false);
        // With size set above, a 12 MiB file goes up as chunks of 5, 5 and 2 MiB.
        uploader.setChunkSize((int) CHUNK_SIZE);
        // The listener does nothing with progress; the upload works the same without it.
        uploader.setProgressListener(u -> {
            // no-op
        });

        // execute in chunks (streaming)
        File uploaded = create.execute();
        // execute returns only after the last chunk is accepted, so the result describes the
        // finished file.
        return new UploadResult(uploaded.getId(), uploaded.getName(), uploaded.getWebViewLink());
    }

    // Escapes backslashes and single quotes for use inside a Drive query string literal
    private String escape(String s) { return s.replace("\\", "\\\\").replace("'", "\\'"); }
}
