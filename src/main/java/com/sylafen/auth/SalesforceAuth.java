/*
 * Gets a Salesforce OAuth access token and instance URL through the password grant and caches them
 * for the whole process. Reads go through an AtomicReference without locking. A refresh takes the
 * class lock and checks the cache again, so threads that miss together produce a single login.
 * Expiry is a fixed lifetime counted from before the login, not a value from the token response.
 */
package com.sylafen.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.util.Timeout;

public final class SalesforceAuth {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Timeout CONNECT_TIMEOUT = Timeout.ofSeconds(10);
    private static final Timeout RESPONSE_TIMEOUT = Timeout.ofSeconds(60);
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom()
            .setConnectTimeout(CONNECT_TIMEOUT)
            .setResponseTimeout(RESPONSE_TIMEOUT)
            .build();
    /**
     * Uses its own client, separate from the one XFP_Export builds. Connecting is limited to 10
     * seconds and waiting for a response to 60 seconds.
     */
    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.custom()
            .setDefaultRequestConfig(REQUEST_CONFIG)
            .build();

    /**
     * A cached token stops being served once now + SKEW_MS reaches its expiry. With DEFAULT_TTL_MS
     * that happens 54 minutes after the login began.
     */
    private static final long SKEW_MS = 60_000L;            // refresh 60s before expiry
    private static final long DEFAULT_TTL_MS = 3_300_000L;  // 55 minutes

    private static final AtomicReference<CachedAuth> CACHE = new AtomicReference<>(null);

    private SalesforceAuth() {}

    /**
     * Get a valid auth. Returns cached one if not expired (within skew), otherwise logs in again.
     */
    public static AuthResponse getAuth(Logger log) throws Exception {
        CachedAuth ca = CACHE.get();
        long now = System.currentTimeMillis();
        if (ca != null && now + SKEW_MS < ca.expiresAt) {
            return ca.auth;
        }
        return refreshAuth(log);
    }

    /**
     * Clears the cached auth so the next call logs in again.
     */
    public static synchronized void invalidate(Logger log) {
        // Shares the class lock with refreshAuth, so clearing cannot interleave with a refresh in
        // progress; the next getAuth then misses and logs in.
        CACHE.set(null);
        if (log != null) log.info("SalesforceAuth cache invalidated.");
    }

    /**
     * Refresh (re-authenticate) and cache. Single-threaded through synchronized to avoid stampede.
     */
    private static synchronized AuthResponse refreshAuth(Logger log) throws Exception {
        // Double-check after acquiring lock (another thread may have refreshed)
        CachedAuth ca = CACHE.get();
        long now = System.currentTimeMillis();
        if (ca != null && now + SKEW_MS < ca.expiresAt) {
            return ca.auth;
        }

        AuthResponse fresh = performLogin(log);
        // Expiry is based on the time taken before the login call, so a slow login shortens the
        // usable lifetime rather than lengthening it. For example, a login started at T is cached
        // until T + 3,300,000 ms.
        CACHE.set(new CachedAuth(fresh, now + DEFAULT_TTL_MS));
        return fresh;
    }

    private static AuthResponse performLogin(Logger log) throws Exception {
        // Credentials and the login host are read from the environment on every login, so changes
        // to them take effect at the next refresh.
        final HttpPost post = new HttpPost(System.getenv("SF_LOGIN_URL") + "/services/oauth2/token");
        final List<NameValuePair> params = List.of(
                new BasicNameValuePair("grant_type", "password"),
                new BasicNameValuePair("client_id", System.getenv("SF_CLIENT_ID")),
                new BasicNameValuePair("client_secret", System.getenv("SF_CLIENT_SECRET")),
                new BasicNameValuePair("username", System.getenv("SF_USERNAME")),
                new BasicNameValuePair("password", System.getenv("SF_PASSWORD"))
        );
        post.setEntity(new UrlEncodedFormEntity(params));

        try (CloseableHttpResponse resp = HTTP_CLIENT.execute(post)) {
            int code = resp.getCode();
            // The body is read before the status is checked so a failed login's error text goes
            // into the exception message.
            String json = resp.getEntity() != null ? EntityUtils.toString(resp.getEntity()) : "";
            if (log != null) log.info("SF login response code=" + code);

            if (code != 200) {
                throw new RuntimeException("SF login error: " + json);
            }
            // If "access_token" or "instance_url" is missing, Jackson's get returns null and
            // asText throws a NullPointerException. Nothing is cached in that case.
            JsonNode node = MAPPER.readTree(json);
            return new AuthResponse(
                    node.get("access_token").asText(),
                    node.get("instance_url").asText()
            );
        }
    }

    public record AuthResponse(String accessToken, String instanceUrl) {}

    /**
     * expiresAt is an absolute epoch time in milliseconds, compared against
     * System.currentTimeMillis().
     */
    private record CachedAuth(AuthResponse auth, long expiresAt) {}
}
