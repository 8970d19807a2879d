/*
 * Wraps the server's JSON-over-HTTPS API and keeps the stored session in step with it. The static
 * request does each round trip: it sends an optional JSON body, reads at most 64 KiB of reply and
 * turns any status outside 2xx into an ApiException that carries the status. Session-bound calls
 * go through authorizedLocked, which reads tokens from the SessionStore and refreshes them once on
 * a 401. Login, logout, profile and billing methods run under one static lock, so their
 * read-modify-write steps on the session never interleave.
 */
package ru.belrolix.instacode;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class ApiClient {
    static final String BASE = "https://app.vendor.example";
    /**
     * Static, so every ApiClient instance shares it; session reads and writes done under it cannot
     * interleave even across separate clients.
     */
    private static final Object LOCK = new Object();
    final SessionStore store;
    /**
     * The store gets the application context rather than the caller's, so it does not keep an
     * activity alive.
     */
    ApiClient(Context context) { this(new SessionStore(context.getApplicationContext())); }
    ApiClient(SessionStore store) { this.store = store; }
    /**
     * Every instance method sends through call rather than request, which makes it the one place
     * where requests leave an instance.
     */
    JSONObject call(String path, JSONObject body, String access) throws Exception { return request(path, body, access); }

    /**
     * A null body leaves the connection's default method; a non-null body makes it a POST with a
     * UTF-8 JSON payload.
     */
    static JSONObject request(String path, JSONObject body, String access) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Redirects are not followed, so a 3xx reply keeps its own status and is then rejected by
        // the 2xx check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        // Login, refresh and logout pass an empty token, which sends the request without an
        // Authorization header.
        if (!access.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + access);
        }
        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // The exact byte length is declared up front, so the body is streamed with a
                // Content-Length rather than buffered or chunked.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            }
            int status = connection.getResponseCode();
            // Error statuses carry their body on the error stream, which may be null; the null
            // check below then leaves the buffer empty.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (stream != null) try (InputStream in = stream) {
                byte[] block = new byte[4096];
                int count;
                while ((count = in.read(block)) != -1) {
                    // Checked before each write: 16 full 4096-byte blocks reach exactly 65536 and
                    // pass, and one more byte throws.
                    if (buffer.size() + count > 65536) {
                        throw new IOException(AppLanguage.t("Ответ сервера слишком большой."));
                    }
                    buffer.write(block, 0, count);
                }
            }
            JSONObject value;
            // An empty or non-JSON body becomes an empty object, so an error status still gets the
            // default message, and a 2xx reply of that kind reaches callers as an empty object.
            try { value = new JSONObject(buffer.toString("UTF-8")); } catch (Exception ignored) { value = new JSONObject(); }
            if (status < 200 || status >= 300) {
                // Uses the server's detail text when present, otherwise the generic unavailable
                // message.
                throw new ApiException(status, value.optString("detail", AppLanguage.t("Сервер недоступен. Попробуйте позже.")));
            }
            return value;
        } finally { connection.disconnect(); }
    }

    /**
     * The message goes through the translator again, so a server detail that has a translation is
     * shown in the current language.
     */
    static final class ApiException extends IOException {
        final int status;
        ApiException(int status, String message) { super(AppLanguage.t(message)); this.status = status; }
    }

    /**
     * Sends the credentials, loads the profile with the new access token, adds email, a check time
     * in Unix seconds and the subscription to the token object, and hands it to completeLogin.
     */
    void login(String email, String password, boolean remember) throws Exception {
        synchronized (LOCK) {
            try {
                // Cut to at most 120 characters before sending.
                String device = "Android - " + Build.MANUFACTURER + " " + Build.MODEL;
                JSONObject tokens = call("/v1/auth/login", new JSONObject()
                        .put("email", email).put("password", password)
                        .put("device_name", device.substring(0, Math.min(device.length(), 120))), "");
                JSONObject profile;
                try {
                    profile = call("/v1/me/account", null, tokens.getString("access_token"));
                } catch (ApiException exception) {
                    // A 404 from the account endpoint falls back to the plain profile endpoint;
                    // any other status is rethrown.
                    if (exception.status != 404) throw exception;
                    profile = call("/v1/me", null, tokens.getString("access_token"));
                }
                tokens.put("email", profile.getString("email"))
                        .put("checked_at", System.currentTimeMillis() / 1000)
                        .put("subscription", profile.getJSONObject("subscription"));
                store.completeLogin(tokens, password, remember);
            } catch (ApiException exception) {
                // Server errors fall back to the offline unlock; client errors are reported.
                if (exception.status < 500 || !store.unlockOffline(email, password, remember)) throw exception;
            } catch (IOException exception) {
                // Timeouts, connection failures and an oversized reply also try the offline
                // unlock; a JSONException from missing profile fields is not an IOException, so it
                // skips the offline attempt.
                if (!store.unlockOffline(email, password, remember)) throw exception;
            }
        }
    }

    JSONObject me() throws Exception { synchronized (LOCK) { return meLocked(); } }

    /**
     * Caller must hold LOCK; refreshes the cached email, subscription and check time from the
     * profile.
     */
    private JSONObject meLocked() throws Exception {
        JSONObject profile;
        try {
            profile = authorizedLocked("/v1/me/account", null);
        } catch (ApiException exception) {
            if (exception.status != 404) throw exception;
            profile = authorizedLocked("/v1/me", null);
        }
        // Read only after the profile call, because authorizedLocked may just have written
        // refreshed tokens that an earlier copy would overwrite.
        JSONObject session = store.read();
        session.put("checked_at", System.currentTimeMillis() / 1000)
                .put("email", profile.getString("email"));
        session.put("subscription", profile.getJSONObject("subscription"));
        store.write(session);
        return profile;
    }

    JSONObject referrals() throws Exception { synchronized (LOCK) { return authorizedLocked("/v1/me/referrals", null); } }
    JSONObject claimReferral(String code) throws Exception {
        synchronized (LOCK) { return authorizedLocked("/v1/me/referrals/claim", new JSONObject().put("code", code)); }
    }
    JSONObject sessions() throws Exception { synchronized (LOCK) { return authorizedLocked("/v1/me/sessions", null); } }
    JSONObject billing() throws Exception { synchronized (LOCK) { return authorizedLocked("/v1/me/billing", null); } }

    JSONObject cancelPurchase(String id) throws Exception {
        // fromString throws IllegalArgumentException on a malformed string; only random (version
        // 4, variant 2) UUIDs pass, and the path uses the parsed value's canonical lowercase form.
        UUID value = UUID.fromString(id);
        if (value.version() != 4 || value.variant() != 2) {
            throw new IllegalArgumentException(AppLanguage.t("Неверный заказ."));
        }
        synchronized (LOCK) {
            return authorizedLocked("/v1/me/billing/" + value + "/cancel", new JSONObject());
        }
    }

    JSONObject billingQuote(String plan, String promo) throws Exception {
        synchronized (LOCK) {
            return authorizedLocked("/v1/me/billing/quote", new JSONObject().put("plan", plan).put("promo_code", promo));
        }
    }

    JSONObject purchase(String plan, String promo, String requestId) throws Exception {
        synchronized (LOCK) {
            return authorizedLocked("/v1/me/billing", new JSONObject()
                    .put("plan", plan).put("promo_code", promo).put("request_id", requestId));
        }
    }

    /**
     * Reads without taking LOCK and returns null when no intent is stored.
     */
    JSONObject billingIntent() { return store.read().optJSONObject("billing_intent"); }

    /**
     * Requires a stored refresh token; a null intent removes the saved one.
     */
    void saveBillingIntent(JSONObject intent) throws Exception {
        synchronized (LOCK) {
            JSONObject session = store.read();
            if (session.optString("refresh_token").isEmpty()) {
                throw new ApiException(401, AppLanguage.t("Войдите в приложение."));
            }
            if (intent == null) session.remove("billing_intent"); else session.put("billing_intent", intent);
            store.write(session);
        }
    }

    JSONObject revokeSession(String id) throws Exception {
        // Only letters, digits and hyphens, 1 to 80 of them, so the id cannot add path segments or
        // a query to the URL.
        if (!id.matches("[a-zA-Z0-9-]{1,80}")) {
            throw new IllegalArgumentException(AppLanguage.t("Неверная сессия."));
        }
        synchronized (LOCK) { return authorizedLocked("/v1/me/sessions/" + id + "/revoke", new JSONObject()); }
    }

    /**
     * Caller must hold LOCK. Without a refresh token it fails with a local 401 and sends nothing.
     */
    private JSONObject authorizedLocked(String path, JSONObject body) throws Exception {
        JSONObject session = store.read();
        if (session.optString("refresh_token").isEmpty()) throw new ApiException(401, AppLanguage.t("Войдите в приложение."));
        try {
            return call(path, body, session.optString("access_token"));
        } catch (ApiException exception) {
            if (exception.status != 401) throw exception;
            // Access token rejected: refresh the tokens once and retry the request.
            JSONObject tokens;
            try {
                tokens = call("/v1/auth/refresh", new JSONObject().put("refresh_token", session.getString("refresh_token")), "");
            } catch (ApiException refreshError) {
                // Only a rejected refresh clears the session; other refresh errors leave the
                // stored tokens in place.
                if (refreshError.status == 401) store.clear();
                throw refreshError;
            }
            Iterator<String> fields = tokens.keys();
            // Copies every field of the refresh reply into the session, so a new access token, and
            // a new refresh token if one is sent, replace the old ones.
            while (fields.hasNext()) { String field = fields.next(); session.put(field, tokens.get(field)); }
            store.write(session);
            // Retried once only; a second 401 reaches the caller unchanged.
            return call(path, body, session.getString("access_token"));
        }
    }

    void logout() throws Exception {
        synchronized (LOCK) {
            JSONObject session = store.read();
            if (session.optString("refresh_token").isEmpty()) { store.clear(); return; }
            // If this call throws, the clear below is skipped and the session stays stored.
            call("/v1/auth/logout", new JSONObject().put("refresh_token", session.getString("refresh_token")), "");
            store.clear();
        }
    }
}
