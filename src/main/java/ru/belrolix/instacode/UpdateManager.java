/*
 * Asks a server whether a newer build of the running app exists on the selected update channel,
 * downloads it into the cache, verifies it and opens the system package installer. There are two
 * entry paths. The launch path (beginLaunch, onLaunch, pauseLaunch) tracks one owner activity
 * through a weak reference, shows an offer at most once per channel and version, and holds
 * download outcomes until an owner is visible. The manual path (check) reports into a caller's
 * status TextView. Both paths share the static busy flag and the single WORKER thread, so only one
 * check or download runs at a time, and worker results return to the main thread, where busy is
 * cleared.
 */
package ru.belrolix.instacode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateManager {
    /**
     * A single thread runs network and file work in order. Worker tasks hand results back through
     * Handler posts or runOnUiThread, and the static fields below are written only in those
     * callbacks or in the entry points called from the UI.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * Set when a check or download is queued and cleared in its main-thread callback. While it is
     * set, onLaunch skips a new check, check reports that work is running, and download returns
     * without doing anything.
     */
    private static boolean busy;
    /**
     * Incremented by beginLaunch. A launch check that finishes under an older value is discarded
     * and re-run for the current owner.
     */
    private static long launchGeneration;
    /**
     * launchChannel is the channel already checked during this launch, so repeated onLaunch calls
     * do not query again. offerChannel is the channel that launchOffer belongs to. launchShown is
     * the key of an offer that was declined, cancelled or accepted, so it is not shown again.
     */
    private static String launchChannel = "", launchShown = "", offerChannel = "";
    private static JSONObject launchOffer;
    private static AlertDialog launchDialog;
    /**
     * Held weakly so a finished activity can still be collected. It is cleared by beginLaunch and
     * by pauseLaunch from the owner.
     */
    private static WeakReference<Activity> launchOwner = new WeakReference<>(null);

    /**
     * A launch-path download outcome waits here until an owner is visible. An empty startupFailure
     * means no failure is pending.
     */
    private static boolean startupReady;
    private static String startupFailure = "";

    /**
     * Fetches the JSON for an API path. The overloads without a source pass ApiClient.request.
     */
    interface UpdateSource { JSONObject get(String path) throws Exception; }

    /**
     * Resets the per-launch offer state and closes its dialog, so a check still in flight is
     * treated as stale. busy and the pending startup outcome are kept.
     */
    static void beginLaunch() {
        launchGeneration++;
        launchChannel = "";
        launchOffer = null;
        offerChannel = "";
        launchShown = "";
        launchOwner.clear();
        if (launchDialog != null) { launchDialog.dismiss(); launchDialog = null; }
    }

    static void onLaunch(Activity activity) { onLaunch(activity, path -> ApiClient.request(path, null, "")); }

    static void onLaunch(Activity activity, UpdateSource source) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        launchOwner = new WeakReference<>(activity);
        // A pending download outcome takes priority. When it is delivered, this call neither
        // re-shows the offer nor starts a check.
        if (deliverStartupDownload()) return;
        // Re-shows a cached offer, for example after pauseLaunch dismissed it on an earlier
        // screen.
        showLaunchOffer();
        String channel = UpdateSettings.channel(activity);
        // Runs one check per channel per launch, and choosing a different channel triggers a new
        // one. While busy, launchChannel is left unchanged, so a later onLaunch tries again.
        if (busy || launchChannel.equals(channel)) return;
        launchChannel = channel;
        busy = true;
        long generation = launchGeneration;
        // The application context keeps the worker from holding the activity.
        Context appContext = activity.getApplicationContext();
        WORKER.execute(() -> {
            JSONObject update = null;
            try {
                PackageInfo current = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
                update = source.get("/v1/updates/android?version_code=" + current.versionCode + "&sdk=" + Build.VERSION.SDK_INT
                        + "&signer_sha256=" + signer(current) + "&channel=" + channel);
            } catch (Exception ignored) {}
            final JSONObject checked = update;
            new Handler(Looper.getMainLooper()).post(() -> {
                busy = false;
                // If beginLaunch ran meanwhile, the result is dropped and the check is repeated
                // for the current owner. busy was cleared first, and beginLaunch emptied
                // launchChannel, so the recursive call is not skipped.
                if (generation != launchGeneration) { Activity owner = launchOwner.get(); if (owner != null) onLaunch(owner, source); return; }
                // The user switched channel during the check. The result is dropped, and the next
                // onLaunch sees a different channel and checks again.
                if (!channel.equals(UpdateSettings.channel(appContext))) return;
                // A response without update_available set to true clears any earlier offer.
                launchOffer = checked != null && checked.optBoolean("update_available") ? checked : null;
                offerChannel = channel;
                showLaunchOffer();
            });
        });
    }

    /**
     * Only the current owner can pause. launchShown is left untouched, so the offer appears again
     * on the next onLaunch.
     */
    static void pauseLaunch(Activity activity) {
        if (launchOwner.get() != activity) return;
        launchOwner.clear();
        if (launchDialog != null) {
            launchDialog.dismiss();
            launchDialog = null;
        }
    }

    private static void showLaunchOffer() {
        Activity activity = launchOwner.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || launchOffer == null
                || !offerChannel.equals(UpdateSettings.channel(activity))) return;
        // The key identifies the offer. For example, channel "stable", version_code 42 and
        // version_name "2.1" give "stable:42:2.1".
        String shown = offerChannel + ":" + launchOffer.optInt("version_code") + ":" + launchOffer.optString("version_name");
        // && binds tighter than ||, so an open dialog blocks only while it is showing.
        if (shown.equals(launchShown) || launchDialog != null && launchDialog.isShowing()) return;
        // These locals are captured so the button handlers act on this offer even if launchOffer
        // is replaced later.
        JSONObject update = launchOffer; String channel = offerChannel;
        // The view under the message shows download status, and the polite live region lets screen
        // readers announce progress.
        TextView progress = new TextView(activity);
        progress.setTextSize(16);
        // Converts 24 dp to pixels. At density 2.0 this is 48 px.
        int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        progress.setPadding(padding, 0, padding, padding);
        progress.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Size is shown in whole MiB, so 15728640 bytes / 1048576 gives 15. The positive listener
        // is null here and is attached after show().
        launchDialog = new AlertDialog.Builder(activity).setTitle(UiTranslations.t("Обновить Ключограф?"))
                .setMessage(UiText.hyphens(UiTranslations.t("Канал ") + channel + UiTranslations.t("\nВерсия ") + update.optString("version_name") + " - " + Math.round(update.optLong("size") / 1048576d)
                        + UiTranslations.t(" МБ\n\n") + update.optString("notes")))
                .setView(progress)
                .setNegativeButton(UiTranslations.t("Позже"), (d, w) -> launchShown = shown).setPositiveButton(UiTranslations.t("Скачать"), null).create();
        // Dismissing with back or outside touch counts as declining, like the negative button.
        launchDialog.setOnCancelListener(d -> launchShown = shown);
        launchDialog.show();
        // Replacing the listener after show() keeps the dialog open on tap so the progress view
        // stays visible. getButton works only once the dialog is shown.
        launchDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The channel changed while the dialog was open, so the dialog closes without
            // downloading.
            if (!channel.equals(UpdateSettings.channel(activity))) { if (launchDialog != null) launchDialog.dismiss(); return; }
            launchShown = shown;
            // Passing startup=true routes the outcome through startupReady or startupFailure
            // instead of this dialog's view.
            download(activity, progress, update, true);
        });
    }

    /**
     * Writes two lowercase hex digits per byte. The & 0xff avoids sign extension, so byte -1
     * becomes "ff". An empty array gives "".
     */
    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    /**
     * Hashes the single signing certificate. Zero or several signatures throw, which makes the
     * check or validation fail.
     */
    static String signer(PackageInfo info) throws Exception {
        if (info == null || info.signatures == null || info.signatures.length != 1) throw new IOException(UiTranslations.t("Не удалось проверить подпись приложения."));
        return hex(MessageDigest.getInstance("SHA-256").digest(info.signatures[0].toByteArray()));
    }

    static void check(Activity activity, TextView status) { check(activity, status, path -> ApiClient.request(path, null, "")); }

    static void check(Activity activity, TextView status, UpdateSource source) {
        if (busy) { status.setText(UiTranslations.t("Проверка или загрузка обновления уже выполняется.")); return; }
        String channel = UpdateSettings.channel(activity);
        status.setText(UiTranslations.t("Проверяем обновления в канале ") + channel + "…"); busy = true;
        WORKER.execute(() -> {
            try {
                // This worker holds the activity itself, unlike the launch path.
                PackageInfo current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                JSONObject update = source.get("/v1/updates/android?version_code=" + current.versionCode + "&sdk=" + Build.VERSION.SDK_INT
                        + "&signer_sha256=" + signer(current) + "&channel=" + channel);
                // busy is cleared before the lifecycle and channel checks so that a stale result
                // still releases it.
                activity.runOnUiThread(() -> { busy = false;
                    if (activity.isDestroyed() || activity.isFinishing() || !channel.equals(UpdateSettings.channel(activity))) return;
                    if (!update.optBoolean("update_available")) { status.setText(UiTranslations.t("В канале ") + channel + UiTranslations.t(" нет более новой версии.")); return; }
                    status.setText(UiTranslations.t("Доступна версия ") + UiText.hyphens(update.optString("version_name")) + " - " + channel);
                    // This download uses startup=false, so its progress and outcome go to status.
                    new AlertDialog.Builder(activity).setTitle(UiTranslations.t("Обновить Ключограф?"))
                            .setMessage(UiText.hyphens(UiTranslations.t("Канал ") + channel + UiTranslations.t("\nВерсия ") + update.optString("version_name") + " - " + Math.round(update.optLong("size") / 1048576d)
                                    + UiTranslations.t(" МБ\n\n") + update.optString("notes")))
                            .setNegativeButton(UiTranslations.t("Позже"), null).setPositiveButton(UiTranslations.t("Скачать"), (d, w) -> download(activity, status, update)).show();
                });
            } catch (Exception ex) { activity.runOnUiThread(() -> { busy = false; if (activity.isDestroyed() || activity.isFinishing() || !channel.equals(UpdateSettings.channel(activity))) return;
                status.setText(UiTranslations.t("Не удалось проверить обновления в канале ") + channel + UiTranslations.t(". Проверьте интернет и попробуйте снова.")); }); }
        });
    }

    /**
     * Streams the file in 64 KiB chunks so a large package is never fully in memory.
     */
    private static String fileHash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536]; int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return hex(digest.digest());
    }

    /** Returns the activity that should present completion from startup or same-screen downloads. */
    static Activity downloadActivity(Activity origin, boolean startup) {
        // Startup outcomes go to whichever activity owns the launch now, because the one that
        // started the download may be gone.
        Activity activity = startup ? launchOwner.get() : origin;
        return activity != null && !activity.isDestroyed() && !activity.isFinishing() ? activity : null;
    }

    /** Records a successful startup download and attempts delivery from the main thread. */
    static void startupDownloadReady() {
        // Runs on the main thread. The flag stays set until an owner is visible to receive it.
        startupReady = true;
        deliverStartupDownload();
    }

    /** Delivers startup outcome only to a visible owner; otherwise both results wait. */
    private static boolean deliverStartupDownload() {
        Activity activity = downloadActivity(null, true);
        if (activity == null) return false;
        // A failure is delivered before readiness. Each call shows one of them, so a pending
        // readiness waits for a later call.
        if (!startupFailure.isEmpty()) {
            String message = startupFailure; startupFailure = "";
            new AlertDialog.Builder(activity).setTitle(UiTranslations.t("Обновления"))
                    .setMessage(message).setPositiveButton(UiTranslations.t("Закрыть"), null).show();
            return true;
        }
        if (!startupReady) return false;
        startupReady = false;
        // The startup path has no status view, so a detached TextView takes the status text.
        installReady(activity, new TextView(activity), true);
        return true;
    }

    static void download(Activity activity, TextView status, JSONObject update) { download(activity, status, update, false); }

    private static void download(Activity activity, TextView status, JSONObject update, boolean startup) {
        // A duplicate request is ignored, and the offer dialog stays as it is.
        if (busy) return;
        busy = true; status.setText(UiTranslations.t("Загрузка обновления…"));
        WORKER.execute(() -> {
            File part = null;
            try {
                File directory = new File(activity.getCacheDir(), "updates");
                if (!directory.exists() && !directory.mkdirs()) throw new IOException(UiTranslations.t("Нет места для обновления."));
                File ready = new File(directory, "ready.apk");
                // getLong and getString throw when a field is missing, which ends in the generic
                // failure message.
                long expectedSize = update.getLong("size");
                String expectedHash = update.getString("sha256");
                // Size must be between 1 byte and 1 GiB (1073741824 bytes), and the hash must be
                // 64 lowercase hex characters, the form hex() produces.
                if (expectedSize <= 0 || expectedSize > 1073741824L || !expectedHash.matches("[a-f0-9]{64}"))
                    throw new IOException(UiTranslations.t("Некорректные данные обновления."));
                // A file verified earlier is reused without network access when its size and hash
                // match, though it is still validated against the installed package.
                if (ready.isFile() && ready.length() == expectedSize && fileHash(ready).equals(expectedHash)) {
                    validateApk(activity, ready, update);
                    activity.runOnUiThread(() -> { busy = false;
                        if (startup) { startupDownloadReady(); return; }
                        Activity readyActivity = downloadActivity(activity, false);
                        if (readyActivity != null) installReady(readyActivity, status, false); });
                    return;
                }
                // Requires 32 MiB of headroom beyond the package. A 50 MiB update needs 82 MiB
                // free.
                if (directory.getUsableSpace() < expectedSize + 32L * 1024L * 1024L)
                    throw new IOException(UiTranslations.t("Недостаточно свободного места."));
                // The URL must use https, the fixed server's host and the default port, and its
                // path must name the expected hash, which ties the address to the checked digest.
                URL endpoint = new URL(update.getString("url")), server = new URL("https://updates.example");
                if (!endpoint.getProtocol().equals("https") || !endpoint.getHost().equals(server.getHost()) || endpoint.getPort() != -1
                        || !endpoint.getPath().equals("/v1/releases/" + expectedHash + ".apk"))
                    throw new IOException(UiTranslations.t("Неверный адрес обновления."));
                HttpsURLConnection connection = (HttpsURLConnection) endpoint.openConnection();
                // With redirects off, any 3xx response fails the HTTP_OK test instead of leaving
                // the checked host.
                connection.setConnectTimeout(15000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false);
                // Data goes to a temporary file, and ready.apk is replaced only after it passes
                // verification.
                part = new File(directory, "download.part");
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException(UiTranslations.t("Не удалось скачать обновление."));
                    long downloaded = 0, last = 0;
                    try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(part)) {
                        byte[] buffer = new byte[65536]; int count;
                        while ((count = input.read(buffer)) != -1) {
                            downloaded += count;
                            // The download stops as soon as the stream exceeds the declared size,
                            // so at most one extra buffer is read.
                            if (downloaded > expectedSize) throw new IOException(UiTranslations.t("Размер обновления не совпадает."));
                            output.write(buffer, 0, count);
                            // Progress text is refreshed at most once per second.
                            if (System.currentTimeMillis() - last > 1000) { last = System.currentTimeMillis();
                                // downloaded stays at or below 1 GiB, so 100 times it fits in a
                                // long. 30 MiB out of 120 MiB shows 25.
                                long percent = 100L * downloaded / expectedSize;
                                activity.runOnUiThread(() -> { if (!activity.isDestroyed()) status.setText(UiTranslations.t("Загрузка обновления - ") + percent + " %"); }); }
                        }
                    }
                    // A truncated stream fails this check because its length is short.
                    if (part.length() != expectedSize || !fileHash(part).equals(expectedHash)) throw new IOException(UiTranslations.t("Проверка файла не пройдена. Повторите загрузку."));
                    validateApk(activity, part, update);
                    // The old package is removed first so the rename has a free target.
                    if (ready.exists() && !ready.delete()) throw new IOException(UiTranslations.t("Не удалось заменить файл обновления."));
                    if (!part.renameTo(ready)) throw new IOException(UiTranslations.t("Не удалось сохранить обновление."));
                    // Marks the temporary file as consumed so the catch block does not try to
                    // delete it.
                    part = null;
                } finally { connection.disconnect(); }
                // Validates again on the final path after the rename.
                validateApk(activity, ready, update);
                activity.runOnUiThread(() -> { busy = false;
                    if (startup) { startupDownloadReady(); return; }
                    Activity installActivity = downloadActivity(activity, false);
                    if (installActivity != null) installReady(installActivity, status, false);
                });
            } catch (Exception ex) {
                // Only the partial file is removed, and an existing ready.apk stays for reuse.
                if (part != null) part.delete();
                activity.runOnUiThread(() -> { busy = false;
                    // Only the plain IOExceptions thrown above are shown, because those carry
                    // translated text. The platform's own ones and any other exception get a
                    // generic message.
                    downloadFailure(activity, status, startup, ex.getClass() == IOException.class ? UiText.hyphens(ex.getMessage()) : UiTranslations.t("Не удалось установить обновление. Попробуйте снова.")); });
            }
        });
    }

    /**
     * On Android O and later, installing needs the user's permission to install from this app.
     * Without it, a settings dialog opens and the method returns, and the cached file lets a later
     * attempt take the reuse branch in download.
     */
    private static void installReady(Activity activity, TextView status, boolean startup) {
        status.setText(UiTranslations.t("Обновление проверено и готово к установке."));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(activity).setTitle(UiTranslations.t("Разрешите установку обновлений"))
                        .setMessage(UiTranslations.t("В настройках разрешите установку из Ключографа. Затем вернитесь и снова нажмите «Проверить обновления»: файл уже загружен."))
                        .setPositiveButton(UiTranslations.t("Открыть настройки"), (d, w) -> activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())))).setNegativeButton(UiTranslations.t("Позже"), null).show();
                return;
            }
            // The installer reads the package through this content URI. The read-grant flag, with
            // the URI also placed in ClipData, gives the installer access to it.
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri,
                    "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("update", uri));
            activity.startActivity(intent);
        } catch (Exception ex) {
            downloadFailure(activity, status, startup, UiTranslations.t("Не удалось открыть установщик Android. Попробуйте снова."));
        }
    }

    private static void downloadFailure(Activity origin, TextView status, boolean startup, String message) {
        // A startup failure is stored and shown by deliverStartupDownload, either now or on the
        // next onLaunch.
        if (startup) { startupFailure = message; deliverStartupDownload(); return; }
        Activity activity = downloadActivity(origin, startup);
        if (activity == null) return;
        if (activity == origin) status.setText(message);
        else new AlertDialog.Builder(activity).setTitle(UiTranslations.t("Обновления")).setMessage(message).setPositiveButton(UiTranslations.t("Закрыть"), null).show();
    }

    /**
     * Accepts the archive only if it parses, has this app's package name, has a higher versionCode
     * than the installed one equal to the server's version_code, and is signed by the installed
     * signer, which must also match the server's signer_sha256. getInt and getString throw when a
     * field is missing.
     */
    static void validateApk(Context context, File apk, JSONObject update) throws Exception {
        PackageManager manager = context.getPackageManager();
        PackageInfo current = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo next = manager.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (next == null || !context.getPackageName().equals(next.packageName) || next.versionCode <= current.versionCode
                || next.versionCode != update.getInt("version_code") || !signer(next).equals(signer(current))
                || !signer(next).equals(update.getString("signer_sha256"))) throw new IOException(UiTranslations.t("Подпись или версия обновления не соответствует приложению."));
    }
}
