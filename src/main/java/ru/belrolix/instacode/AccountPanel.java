/*
 * Builds and runs the account section of the main screen. It is a column of labels and buttons
 * added to a parent layout, filled first from the locally stored account snapshot and then from
 * the server. Network work (profile, session list, revoking a session, logout) runs on the
 * supplied executor, and each result is posted back to the UI thread, where it is applied only
 * while the activity is alive and the panel is attached. A single busy flag keeps these operations
 * from overlapping: it is set before work is queued, disables refresh, logout and all revoke
 * buttons, and is cleared by a step posted in a finally block.
 */
package ru.belrolix.instacode;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountPanel {
    /**
     * The activity supplies the view factories and navigation, and the executor runs every
     * blocking API call off the UI thread.
     */
    private final MainActivity activity; private final ApiClient api; private final ExecutorService worker;
    private final TextView email, subscription, checked, message, count; private final LinearLayout sessions, container;
    /**
     * The revoke buttons are kept in a list so setBusy can toggle them. The list is cleared
     * whenever the session views are rebuilt, so it only ever holds buttons that are currently
     * shown.
     */
    private final Button refresh, logout; private final List<Button> revokeButtons = new ArrayList<>(); private boolean busy;
    /**
     * The text, muted and error colours are applied to the labels as they are created. The
     * children are added in display order, so reordering these calls reorders the screen.
     */
    AccountPanel(MainActivity activity, LinearLayout parent, ApiClient api, ExecutorService worker, int text, int muted, int error) {
        this.activity = activity; this.api = api; this.worker = worker; container = activity.column();
        parent.addView(container, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); activity.heading(container, UiTranslations.t("Аккаунт"));
        email = activity.label("", 16, text, false); email.setTextIsSelectable(true); container.addView(email); activity.space(container, 8);
        subscription = activity.label("", 14, text, false); container.addView(subscription); activity.space(container, 6);
        checked = activity.label("", 13, muted, false); container.addView(checked); activity.space(container, 6);
        message = activity.label("", 14, error, false); message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); container.addView(message);
        activity.heading(container, UiTranslations.t("Продлить доступ"));
        Button renew = activity.button(UiTranslations.t("Продлить доступ"), false, () -> activity.startActivity(new Intent(activity, BillingActivity.class)));
        renew.setMinimumHeight(activity.dp(48)); container.addView(renew, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        activity.heading(container, UiTranslations.t("Пригласить коллегу"));
        Button invite = activity.button(UiTranslations.t("Приглашения и бонусы"), false, () ->
            activity.startActivity(new Intent(activity, ReferralActivity.class)));
        invite.setMinimumHeight(activity.dp(48));
        container.addView(invite, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        activity.heading(container, UiTranslations.t("Активные сессии"));
        count = activity.label(UiTranslations.t("Данные ещё не загружены"), 14, muted, false);
        count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); container.addView(count);
        sessions = activity.column(); container.addView(sessions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); activity.space(container, 8);
        refresh = activity.button(UiTranslations.t("Обновить данные аккаунта"), false, this::refresh); container.addView(refresh, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); activity.space(container, 8);
        logout = activity.button(UiTranslations.t("Выйти из аккаунта"), false, this::confirmLogout); container.addView(logout, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Cached data is shown before the network refresh so the panel is never blank. A refresh
        // is only started when the store reports a saved session.
        showCached(); if (api.store.hasSession()) refresh();
    }
    /**
     * Worker callbacks can arrive after the screen is closed or the panel is detached, so every UI
     * update checks this first.
     */
    private boolean active() { return !activity.isDestroyed() && !activity.isFinishing() && container.isAttachedToWindow(); }
    private void showCached() {
        JSONObject saved = api.store.read(); email.setText(saved.optString("email", UiTranslations.t("Вход не выполнен")));
        JSONObject sub = saved.optJSONObject("subscription");
        // The current time is passed in seconds to match the server timestamps used by
        // subscriptionText.
        subscription.setText(sub == null ? UiTranslations.t("Подписка: данные ещё не загружены") : subscriptionText(sub, System.currentTimeMillis()/1000));
        // A missing or zero check time leaves the label empty instead of showing the epoch date.
        long at = saved.optLong("checked_at"); checked.setText(at > 0 ? UiTranslations.t("Сохранённые данные - ") + date(at) : "");
    }
    /**
     * Takes Unix seconds and multiplies by 1000 for Date. It always formats in the Moscow time
     * zone, with an English or Russian pattern and locale chosen by UiTranslations.english.
     */
    static String date(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat(UiTranslations.english ? "dd MMM yyyy HH:mm" : "dd.MM.yyyy HH:mm", UiTranslations.english ? Locale.UK : new Locale("ru", "RU"));
        format.setTimeZone(TimeZone.getTimeZone("Europe/Moscow")); return format.format(new Date(seconds * 1000L)) + UiTranslations.t(" МСК");
    }
    /**
     * The now argument is in Unix seconds. The server's plan_label is used when it is non-empty
     * after translation. Otherwise the plan id is looked up in the fixed table, and an unknown id
     * is shown as-is.
     */
    static String subscriptionText(JSONObject sub, long now) {
        if (sub == null) return UiTranslations.t("Подписка: данные ещё не загружены"); String plan = sub.optString("plan", "free");
        String label = UiTranslations.t(sub.optString("plan_label", ""));
        if (label.isEmpty()) { String[] ids = {"promo", "pro_1m", "pro_3m", "pro_6m", "pro_1y", "unlimited", "free"};
            String[] labels = {UiTranslations.t("Промо"), UiTranslations.t("Про 1 месяц"), UiTranslations.t("Про 3 месяца"), UiTranslations.t("Про 6 месяцев"), UiTranslations.t("Про 1 год"), UiTranslations.t("Безлимит"), UiTranslations.t("Не назначен")};
            label = plan; for (int i = 0; i < ids.length; i++) if (ids[i].equals(plan)) label = labels[i]; }
        // The unlimited flag defaults to true only when the plan is unlimited and no period end is
        // given. An explicit unlimited field overrides that default.
        long end = sub.optLong("current_period_end", 0); boolean unlimited = sub.optBoolean("unlimited", plan.equals("unlimited") && end == 0);
        String state = sub.optString("status", "inactive"); boolean paid = state.equals("active") || state.equals("trialing");
        // Example: status active with an end time 100 s before now and not unlimited gives
        // paid=true and current=false, so the expired branch is chosen. Status cancelled with a
        // future end is not paid, so the cancelled branch is chosen.
        boolean current = paid && (unlimited || end > now);
        String status = UiTranslations.t(current ? "Действует" : state.equals("cancelled") ? "Отменена" :
            state.equals("expired") || paid && !current ? "Истекла" : "Не активна");
        return UiTranslations.t("Тариф: ") + label + UiTranslations.t("\nПодписка: ") + status
            + UiTranslations.t("\nСрок действия: ") + (unlimited ? UiTranslations.t("Бессрочно")
            : end > 0 ? UiTranslations.t("до ") + date(end) : UiTranslations.t("Не указан"));
    }
    /**
     * Runs on the UI thread only. Every place that clears busy posts this call through
     * runOnUiThread.
     */
    private void setBusy(boolean value) {
        busy = value; refresh.setEnabled(!value); logout.setEnabled(!value);
        for (Button b : revokeButtons) b.setEnabled(!value);
    }
    /**
     * A second call while busy is ignored. Old session rows and their buttons are dropped at once
     * so they cannot be used while the reload runs.
     */
    void refresh() { if (busy) return; setBusy(true); message.setText("");
        checked.setText(UiTranslations.t("Обновляем данные…")); count.setText(UiTranslations.t("Загружаем активные сессии…"));
        sessions.removeAllViews(); revokeButtons.clear();
        worker.execute(() -> {
            try {
                // The profile and the session list are fetched one after the other. If the profile
                // call throws, the session list is never requested.
                JSONObject profile = api.me(); activity.runOnUiThread(() -> { if (active()) {
                    email.setText(profile.optString("email")); subscription.setText(subscriptionText(profile.optJSONObject("subscription"), System.currentTimeMillis()/1000));
                    checked.setText(UiTranslations.t("Обновлено - ") + date(System.currentTimeMillis()/1000)); } });
                JSONObject list = api.sessions(); activity.runOnUiThread(() -> { if (active()) showSessions(list); });
            } catch (Exception ex) { activity.runOnUiThread(() -> { if (active()) { showCached(); count.setText(UiTranslations.t("Количество сессий недоступно")); showError(ex); } }); }
            finally { activity.runOnUiThread(() -> { if (active()) setBusy(false); }); }
        });
    }
    private void showSessions(JSONObject list) {
        // Rebuilds the whole list each time. A missing items array counts as zero sessions.
        sessions.removeAllViews(); revokeButtons.clear(); JSONArray items = list.optJSONArray("items");
        int total = items == null ? 0 : items.length(); count.setText(UiTranslations.t("Активных сессий: ") + total + UiTranslations.t(" - Лимит: ") + list.optInt("session_limit"));
        if (total == 0) { sessions.addView(activity.label(UiTranslations.t("Нет активных сессий. Обновите данные аккаунта."), 14, count.getCurrentTextColor(), false)); return; }
        for (int i = 0; i < total; i++) {
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            // Dividers go between entries, so each entry after the first is preceded by one.
            activity.space(sessions, 12); if (i > 0) { activity.divider(sessions); activity.space(sessions, 12); }
            boolean current = item.optBoolean("current"); String name = UiText.hyphens(item.optString("device_name", UiTranslations.t("Неизвестное устройство")));
            sessions.addView(activity.label(name + (current ? UiTranslations.t(" - Это устройство") : ""), 14, email.getCurrentTextColor(), true)); activity.space(sessions, 4);
            String details = UiTranslations.t("Вход: ") + date(item.optLong("created_at")); long seen = item.optLong("last_seen_at");
            if (seen > 0) details += UiTranslations.t("\nПоследняя активность: ") + date(seen);
            sessions.addView(activity.label(details, 13, count.getCurrentTextColor(), false));
            // The current device gets no revoke button. Other sessions get one that first asks for
            // confirmation.
            if (!current) { activity.space(sessions, 8); Button revoke = activity.button(UiTranslations.t("Завершить сессию"), false, () -> confirmRevoke(item));
                revoke.setContentDescription(UiTranslations.t("Завершить сессию: ") + name + UiTranslations.t(", вход ") + date(item.optLong("created_at")));
                // New buttons take the current busy state, since the list can be rebuilt while an
                // operation is still running.
                revoke.setMinimumHeight(activity.dp(48)); revoke.setEnabled(!busy); revokeButtons.add(revoke);
                sessions.addView(revoke, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
        }
    }
    /**
     * The dialog repeats the device name and sign-in time so the user can check which session will
     * end.
     */
    private void confirmRevoke(JSONObject item) { if (busy) return; new AlertDialog.Builder(activity).setTitle(UiTranslations.t("Завершить сессию?"))
        .setMessage(UiText.hyphens(item.optString("device_name")) + UiTranslations.t("\nВход: ") + date(item.optLong("created_at")) + UiTranslations.t("\nНа этом устройстве потребуется войти снова. Офлайн-доступ к справочнику может сохраняться до 7 дней с последней проверки."))
        .setNegativeButton(UiTranslations.t("Отмена"), null).setPositiveButton(UiTranslations.t("Завершить"), (dialog, which) -> revoke(item.optString("id"))).show(); }
    /**
     * The busy and active checks are repeated because the state may have changed while the dialog
     * was open.
     */
    private void revoke(String id) { if (busy || !active()) return; setBusy(true); message.setText(UiTranslations.t("Завершаем сессию…"));
        // On success the server's reply carries the updated session list under the sessions key,
        // and it replaces the shown list without a second request.
        worker.execute(() -> { try { JSONObject result = api.revokeSession(id); activity.runOnUiThread(() -> { if (active()) { showSessions(result.optJSONObject("sessions"));
            // On failure the list is cleared rather than left stale, and the count label asks for
            // a manual refresh.
            message.setText(""); } }); } catch (Exception ex) { activity.runOnUiThread(() -> { if (active()) { sessions.removeAllViews(); revokeButtons.clear();
                count.setText(UiTranslations.t("Обновите список сессий")); showError(ex); } }); } finally { activity.runOnUiThread(() -> { if (active()) setBusy(false); }); } }); }
    /**
     * HTTP 401 or 403 returns the user to the sign-in screen and closes this activity. Other API
     * errors show the server message. Any other exception is treated as a network problem.
     */
    private void showError(Exception ex) {
        if (ex instanceof ApiClient.ApiException && (((ApiClient.ApiException) ex).status == 401 || ((ApiClient.ApiException) ex).status == 403)) {
            activity.startActivity(new Intent(activity, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)); activity.finish();
        } else message.setText(ex instanceof ApiClient.ApiException ? UiText.hyphens(ex.getMessage())
            : UiTranslations.t("Нет связи с сервером. Проверьте интернет и нажмите «Обновить данные аккаунта»."));
    }
    /**
     * Logout is only offered when nothing else is running, and it still asks for confirmation
     * first.
     */
    private void confirmLogout() {
        if (busy) return;
        new AlertDialog.Builder(activity).setTitle(UiTranslations.t("Выйти из аккаунта?"))
            .setMessage(UiTranslations.t("Для следующего входа потребуется интернет."))
            .setNegativeButton(UiTranslations.t("Отмена"), null)
            .setPositiveButton(UiTranslations.t("Выйти"), (dialog, which) -> {
                // Checked again when the user confirms, because a refresh may have started while
                // the dialog was shown.
                if (busy || !active()) return; setBusy(true); message.setText(UiTranslations.t("Выходим…"));
                worker.execute(() -> {
                    // The sign-in screen is started from the application context with NEW_TASK and
                    // CLEAR_TASK, which replaces the existing task. This runs without the active()
                    // check, so the redirect happens even if the panel has been detached.
                    try { api.logout(); activity.runOnUiThread(() -> { activity.getApplicationContext()
                        .startActivity(new Intent(activity.getApplicationContext(), AuthActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        // On a failed logout the user stays signed in and only sees a retry
                        // message.
                        activity.finish(); }); }
                    catch (Exception ex) { activity.runOnUiThread(() -> { if (active()) message.setText(UiTranslations.t("Не удалось завершить сессию на сервере. Проверьте интернет и повторите выход.")); }); }
                    finally { activity.runOnUiThread(() -> { if (active()) setBusy(false); }); }
                });
            }).show();
    }
}
