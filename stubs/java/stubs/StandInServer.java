/*
 * Stand-in for the app's server (https://app.vendor.example and https://updates.example): sign-in,
 * account and sessions, billing, referral and update endpoints, with all state in memory. It is not
 * the real service. The codes a real server would e-mail are printed to standard output and handed
 * to a test's own call (code); accounts start without a subscription, and only a test's own call
 * (grantSubscription, markPaid, addPromo, addRelease) grants access, pays an order or adds a release.
 * Serves HTTPS on port 443 of the loopback address that the hosts file gives app.vendor.example
 * (127.0.0.1 unless the build says otherwise), with the PKCS12 key store named by the system properties
 * stub.keystore and stub.keystore.password.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandInServer {
    static final long CODE_TTL = 15 * 60, ACCESS_TTL = 15 * 60;
    static final int SESSION_LIMIT = 3;
    static final SecureRandom RANDOM = new SecureRandom();
    static final Object LOCK = new Object();
    static final Map<String, Account> accounts = new HashMap<>();
    static final List<Session> sessions = new ArrayList<>();
    private static final Map<String, String> lastCodes = new HashMap<>();
    private static final Map<String, List<Release>> releases = new HashMap<>();
    private static final Map<String, byte[]> downloads = new HashMap<>();
    private static HttpsServer server;

    static final class Account {
        String email, password, referralCode, invitedBy, verifyCode, resetCode;
        long verifyUntil, resetUntil, periodEnd;
        boolean verified, unlimited, paidOnce;
        String plan = "free", status = "inactive";
    }

    static final class Session {
        String id, device, access, refresh; long created, seen, accessUntil; Account account;
    }

    private static final class Release {
        int versionCode; String versionName, sha256, signer, notes; long size;
    }

    static final class Fail extends Exception {
        final int status;
        Fail(int status, String detail) { super(detail); this.status = status; }
    }

    private StandInServer() {}

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[stand-in] serving https://app.vendor.example and https://updates.example on " + InetAddress.getByName("app.vendor.example").getHostAddress() + ":443");
        Thread.currentThread().join();
    }

    /** Starts the server once; later calls while it runs do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("stub.keystore.password", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        HttpsServer created = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("app.vendor.example"), 443), 0);
        created.setHttpsConfigurator(new HttpsConfigurator(ssl));
        created.setExecutor(Executors.newCachedThreadPool(task -> { Thread t = new Thread(task, "stand-in"); t.setDaemon(true); return t; }));
        created.createContext("/", StandInServer::handle);
        created.start();
        server = created;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The last code sent to this address (verification or password reset), or null. */
    public static String code(String email) { synchronized (LOCK) { return lastCodes.get(normalize(email)); } }

    /** Gives the account an active subscription that runs days longer than it does now. */
    public static void grantSubscription(String email, int days) {
        synchronized (LOCK) {
            Account account = accounts.get(normalize(email));
            if (account == null) throw new IllegalArgumentException("no account " + email);
            extend(account, "promo", days);
        }
    }

    /** Marks a pending order paid; this extends its account's subscription by the order's plan. */
    public static void markPaid(String orderId) { synchronized (LOCK) { StandInBilling.markPaid(orderId); } }

    /** Adds a promo code with the given discount in percent (100 makes the order free). */
    public static void addPromo(String code, int percent) { synchronized (LOCK) { StandInBilling.promos.put(code.toUpperCase(Locale.ROOT), percent); } }

    /** Publishes a release in a channel; returns its SHA-256, the name it is served under. */
    public static String addRelease(String channel, int versionCode, String versionName, byte[] apk, String signerSha256) {
        return addRelease(channel, versionCode, versionName, apk, signerSha256, apk);
    }

    /**
     * As above, but the download serves the bytes served instead of apk (a damaged mirror copy);
     * the announcement still names apk's size and hash.
     */
    public static String addRelease(String channel, int versionCode, String versionName, byte[] apk, String signerSha256, byte[] served) {
        synchronized (LOCK) {
            Release release = new Release();
            release.versionCode = versionCode; release.versionName = versionName; release.signer = signerSha256;
            release.size = apk.length; release.sha256 = sha256(apk); release.notes = "Версия " + versionName;
            releases.computeIfAbsent(channel, c -> new ArrayList<>()).add(release);
            downloads.put(release.sha256, served.clone());
            return release.sha256;
        }
    }

    private static void handle(HttpExchange exchange) {
        int status = 200; byte[] body; String type = "application/json; charset=utf-8";
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getRawPath(), method = exchange.getRequestMethod();
            if (host.equals("updates.example")) {
                byte[] file = null;
                synchronized (LOCK) {
                    if (method.equals("GET") && path.matches("/v1/releases/[a-f0-9]{64}\\.apk")) file = downloads.get(path.substring(13, 77));
                }
                if (file == null) throw new Fail(404, "Файл не найден.");
                body = file; type = "application/vnd.android.package-archive";
            } else if (host.equals("app.vendor.example")) {
                JSONObject request = new JSONObject();
                if (method.equals("POST")) {
                    String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    try { request = new JSONObject(text); } catch (Exception e) { throw new Fail(400, "Некорректный запрос."); }
                } else if (!method.equals("GET")) throw new Fail(405, "Метод не поддерживается.");
                synchronized (LOCK) { body = route(method, path, exchange, request).toString().getBytes(StandardCharsets.UTF_8); }
            } else throw new Fail(404, "Неизвестный адрес.");
        } catch (Fail fail) {
            status = fail.status; body = error(fail.getMessage());
        } catch (Exception e) {
            status = 500; body = error("Внутренняя ошибка сервера.");
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            out.write(body);
        } catch (Exception ignored) {
        } finally { exchange.close(); }
    }

    private static byte[] error(String detail) {
        return new JSONObject(Map.of("detail", detail)).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject route(String method, String path, HttpExchange exchange, JSONObject request) throws Exception {
        boolean post = method.equals("POST");
        if (post && path.startsWith("/v1/auth/")) return auth(path.substring(9), request);
        if (path.equals("/v1/updates/android") && !post) return update(query(exchange.getRequestURI().getRawQuery()));
        Session session = authorize(exchange.getRequestHeaders().getFirst("Authorization"));
        Account account = session.account;
        if (!post && (path.equals("/v1/me/account") || path.equals("/v1/me"))) return profile(account);
        if (!post && path.equals("/v1/me/sessions")) return sessionList(session);
        if (post && path.matches("/v1/me/sessions/[a-zA-Z0-9-]+/revoke")) {
            String id = path.split("/")[4];
            if (!sessions.removeIf(s -> s.account == account && s.id.equals(id))) throw new Fail(404, "Сессия не найдена.");
            return new JSONObject().put("sessions", sessionList(session));
        }
        if (path.startsWith("/v1/me/billing") || path.startsWith("/v1/me/referrals")) return StandInBilling.route(post, path, account, request);
        throw new Fail(404, "Не найдено.");
    }

    private static JSONObject auth(String action, JSONObject request) throws Exception {
        String email = normalize(request.optString("email")), password = request.optString("password");
        Account account = accounts.get(email);
        long now = now();
        switch (action) {
            case "register": {
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(422, "Введите корректный email.");
                checkPassword(password);
                if (account != null) throw new Fail(409, "Аккаунт с этой почтой уже существует. Войдите или восстановите пароль.");
                String invitation = request.optString("referral_code").trim().toUpperCase(Locale.ROOT);
                if (!invitation.isEmpty() && StandInBilling.inviter(invitation) == null) throw new Fail(422, "Код приглашения не найден.");
                account = new Account();
                account.email = email; account.password = password; account.referralCode = StandInBilling.newReferralCode();
                account.invitedBy = invitation.isEmpty() ? null : invitation;
                accounts.put(email, account);
                sendVerification(account);
                return message("Аккаунт создан. Мы отправили код подтверждения на почту.");
            }
            case "verification/request":
                if (account != null && !account.verified) sendVerification(account);
                return message("Если аккаунт ждёт подтверждения, мы отправили новый код.");
            case "verification/confirm":
                if (account == null || !account.password.equals(password)) throw new Fail(400, "Неверная почта или пароль.");
                if (!account.verified) {
                    if (account.verifyCode == null || now > account.verifyUntil || !account.verifyCode.equals(request.optString("code")))
                        throw new Fail(400, "Неверный или просроченный код.");
                    account.verified = true; account.verifyCode = null;
                }
                return message("Почта подтверждена.");
            case "login": {
                // Wrong credentials answer 400; 401 stays for tokens, which the client refreshes on.
                if (account == null || !account.password.equals(password)) throw new Fail(400, "Неверная почта или пароль.");
                if (!account.verified) { sendVerification(account); throw new Fail(403, "Подтвердите почту: мы отправили код."); }
                Session session = new Session();
                session.id = java.util.UUID.randomUUID().toString(); session.account = account; session.created = session.seen = now;
                String device = request.optString("device_name").trim();
                session.device = device.isEmpty() ? "Неизвестное устройство" : device.substring(0, Math.min(device.length(), 120));
                sessions.add(session);
                // Over the limit, the sessions least recently seen end.
                List<Session> own = new ArrayList<>();
                for (Session s : sessions) if (s.account == account) own.add(s);
                own.sort((a, b) -> Long.compare(a.seen, b.seen));
                for (int i = 0; i < own.size() - SESSION_LIMIT; i++) sessions.remove(own.get(i));
                return issueTokens(session);
            }
            case "refresh":
                for (Session s : sessions) if (s.refresh.equals(request.optString("refresh_token"))) { s.seen = now; return issueTokens(s); }
                throw new Fail(401, "Сессия завершена. Войдите снова.");
            case "logout":
                sessions.removeIf(s -> s.refresh.equals(request.optString("refresh_token")));
                return message("Вы вышли из аккаунта.");
            case "password/request":
                if (account != null) {
                    account.resetCode = sendCode(email); account.resetUntil = now + CODE_TTL;
                }
                return message("Если аккаунт существует, мы отправили код на почту.");
            case "password/reset":
                if (account == null || account.resetCode == null || now > account.resetUntil || !account.resetCode.equals(request.optString("code")))
                    throw new Fail(400, "Неверный или просроченный код.");
                checkPassword(password);
                // The code proves the address, so the account counts as confirmed; every session ends.
                account.password = password; account.resetCode = null; account.verified = true;
                Account changed = account;
                sessions.removeIf(s -> s.account == changed);
                return message("Пароль изменён. Войдите с новым паролем.");
            default:
                throw new Fail(404, "Не найдено.");
        }
    }

    private static void checkPassword(String password) throws Fail {
        if (password.length() < 10 || password.length() > 128) throw new Fail(422, "Пароль должен содержать от 10 до 128 символов.");
    }

    private static void sendVerification(Account account) {
        account.verifyCode = sendCode(account.email); account.verifyUntil = now() + CODE_TTL;
    }

    private static String sendCode(String email) {
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
        lastCodes.put(email, code);
        System.out.println("[stand-in] code for " + email + ": " + code);
        return code;
    }

    private static JSONObject issueTokens(Session session) throws Exception {
        session.access = token(); session.refresh = token(); session.accessUntil = now() + ACCESS_TTL;
        return new JSONObject().put("access_token", session.access).put("refresh_token", session.refresh);
    }

    private static Session authorize(String header) throws Fail {
        String access = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
        for (Session s : sessions) {
            if (s.access.equals(access) && now() < s.accessUntil) { s.seen = now(); return s; }
        }
        throw new Fail(401, "Сессия истекла. Войдите снова.");
    }

    static JSONObject profile(Account account) throws Exception {
        boolean current = account.status.equals("active") && (account.unlimited || account.periodEnd > now());
        return new JSONObject().put("email", account.email).put("subscription", new JSONObject()
                .put("plan", account.plan).put("plan_label", StandInBilling.label(account.plan))
                .put("status", current || account.status.equals("inactive") ? account.status : "expired")
                .put("current_period_end", account.periodEnd).put("unlimited", account.unlimited));
    }

    private static JSONObject sessionList(Session current) throws Exception {
        JSONArray items = new JSONArray();
        for (Session s : sessions) {
            if (s.account != current.account) continue;
            items.put(new JSONObject().put("id", s.id).put("device_name", s.device).put("created_at", s.created)
                    .put("last_seen_at", s.seen).put("current", s == current));
        }
        return new JSONObject().put("items", items).put("session_limit", SESSION_LIMIT);
    }

    /** Adds days to the later of now and the current period end, and makes the account active. */
    static void extend(Account account, String plan, int days) {
        account.periodEnd = Math.max(now(), account.status.equals("active") ? account.periodEnd : 0) + days * 86400L;
        account.status = "active"; account.plan = plan;
    }

    private static JSONObject update(Map<String, String> query) throws Exception {
        String channel = query.getOrDefault("channel", "stable"), signer = query.getOrDefault("signer_sha256", "");
        if (!channel.equals("stable") && !channel.equals("beta")) throw new Fail(422, "Неизвестный канал.");
        int installed;
        try { installed = Integer.parseInt(query.getOrDefault("version_code", "")); } catch (NumberFormatException e) { throw new Fail(422, "Неверная версия."); }
        // The beta channel also offers stable releases; only releases signed by the same key count.
        Release best = null;
        for (String name : channel.equals("beta") ? new String[]{"stable", "beta"} : new String[]{"stable"}) {
            for (Release r : releases.getOrDefault(name, List.of())) {
                if (r.versionCode > installed && r.signer.equals(signer) && (best == null || r.versionCode > best.versionCode)) best = r;
            }
        }
        if (best == null) return new JSONObject().put("update_available", false);
        return new JSONObject().put("update_available", true).put("version_code", best.versionCode)
                .put("version_name", best.versionName).put("size", best.size).put("sha256", best.sha256)
                .put("signer_sha256", best.signer).put("notes", best.notes).put("channel", channel)
                .put("url", "https://updates.example/v1/releases/" + best.sha256 + ".apk");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    static JSONObject message(String text) throws Exception { return new JSONObject().put("message", text); }

    static String normalize(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }

    static long now() { return System.currentTimeMillis() / 1000; }

    static String token() {
        byte[] bytes = new byte[32]; RANDOM.nextBytes(bytes);
        return hex(bytes);
    }

    static String sha256(byte[] data) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(data)); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return value.toString();
    }
}
