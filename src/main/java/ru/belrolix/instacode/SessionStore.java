package ru.belrolix.instacode;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The signed-in session (tokens, email, checked_at, subscription, billing_intent), the offline
 * password proof and the «Запомнить» choice, kept in the private "session" preferences.
 */
final class SessionStore {
    private static final String PREFS = "session", SESSION = "session", OFFLINE = "offline",
            REMEMBER = "remember", UNLOCKED = "unlocked";
    /** Offline use lasts up to 7 days after the last successful server check. */
    static final long OFFLINE_WINDOW = 7L * 24 * 60 * 60;
    private final SharedPreferences prefs;

    SessionStore(Context context) { prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /**
     * Each call parses the stored text again, so the caller gets its own copy. A missing or
     * unreadable session reads as {}.
     */
    JSONObject read() {
        try { return new JSONObject(prefs.getString(SESSION, "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    void write(JSONObject session) { prefs.edit().putString(SESSION, session.toString()).apply(); }

    /**
     * Forgets the session and the offline proof. The «Запомнить» choice stays as the form's default.
     */
    void clear() { prefs.edit().remove(SESSION).remove(OFFLINE).remove(UNLOCKED).apply(); }

    /**
     * tokens is the whole session built by the login. A saved billing intent is kept only when the
     * same account signs in again.
     */
    void completeLogin(JSONObject tokens, String password, boolean remember) throws Exception {
        JSONObject session = new JSONObject(tokens.toString()), old = read();
        JSONObject intent = old.optJSONObject("billing_intent");
        if (intent != null && old.optString("email").equalsIgnoreCase(session.optString("email"))) session.put("billing_intent", intent);
        prefs.edit().putString(SESSION, session.toString()).putString(OFFLINE, OfflineCredentials.create(password).toString())
                .putBoolean(REMEMBER, remember).putBoolean(UNLOCKED, true).apply();
    }

    /**
     * Succeeds only for the stored account's email, within the offline window, when the password
     * matches the proof saved at the last online login.
     */
    boolean unlockOffline(String email, String password, boolean remember) {
        JSONObject proof;
        try { proof = new JSONObject(prefs.getString(OFFLINE, "")); } catch (Exception e) { return false; }
        if (!hasSession() || !offlineAllowed() || !read().optString("email").equalsIgnoreCase(email.trim())
                || !OfflineCredentials.matches(password, proof)) return false;
        prefs.edit().putBoolean(REMEMBER, remember).putBoolean(UNLOCKED, true).apply();
        return true;
    }

    boolean rememberLogin() { return prefs.getBoolean(REMEMBER, false); }

    /**
     * Called on a fresh launch: a session stored without «Запомнить» stays locked until the next
     * login or offline unlock.
     */
    void requireFreshLogin() { if (!rememberLogin()) prefs.edit().putBoolean(UNLOCKED, false).apply(); }

    boolean hasSession() { return !read().optString("refresh_token").isEmpty(); }

    boolean canResumeSession() { return hasSession() && (rememberLogin() || prefs.getBoolean(UNLOCKED, false)); }

    /**
     * The rule AccountPanel shows: status active or trialing, and unlimited or a period end still
     * ahead. "unlimited" defaults to true only for plan "unlimited" without a period end.
     */
    boolean subscriptionAllowed() {
        JSONObject sub = read().optJSONObject("subscription");
        if (!hasSession() || sub == null) return false;
        long end = sub.optLong("current_period_end", 0), now = System.currentTimeMillis() / 1000;
        String status = sub.optString("status", "inactive");
        boolean unlimited = sub.optBoolean("unlimited", sub.optString("plan", "free").equals("unlimited") && end == 0);
        return (status.equals("active") || status.equals("trialing")) && (unlimited || end > now);
    }

    /**
     * The last successful check must lie within the past 7 days; a check time in the future (a
     * clock set back) does not count.
     */
    boolean offlineAllowed() {
        long checked = read().optLong("checked_at", 0), age = System.currentTimeMillis() / 1000 - checked;
        return checked > 0 && age >= 0 && age <= OFFLINE_WINDOW;
    }

    boolean accessAllowed() { return canResumeSession() && subscriptionAllowed() && offlineAllowed(); }
}
