/*
 * Builds a referral screen entirely in code. It shows the signed-in user's invitation code, link,
 * bonus totals and bonus history, and lets an eligible user attach a colleague's code. onCreate
 * builds a scrolling column of views and keeps the details and claim sections hidden. onResume
 * then calls load, which runs one request on a background thread and posts the response to the UI
 * thread, where render fills the sections from the returned JSON. The owner email captured at
 * creation guards every callback, so results are dropped once the screen is closing or the stored
 * account has changed.
 */
package ru.belrolix.instacode;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReferralActivity extends Activity {
    /**
     * A single worker thread runs requests one after another; it is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ApiClient api;
    /**
     * busy is set by load and cleared by its finally post, so only one request runs at a time and
     * extra taps or resumes are ignored.
     */
    private boolean dark, busy;
    /**
     * Theme colors are resolved once in onCreate; label, button and the input box read them, so
     * they must be set before any view is built.
     */
    private int panel, text, muted, primary, outline, onPrimary;
    /**
     * Holds the last successful response; it stays null until a load succeeds, and copy and share
     * do nothing while it is null.
     */
    private JSONObject data;
    private LinearLayout form, details, history, claimBox;
    private TextView status, code, link, totals, invitation;
    private EditText input;
    private Button refresh, copy, share, claim;
    /**
     * Email of the account the screen was opened for; active() compares it with the stored email
     * on every callback.
     */
    private String owner;

    @Override protected void attachBaseContext(Context context) {
        super.attachBaseContext(AppAppearance.themed(context));
    }

    /**
     * Package-visible factory, so a subclass can supply a different client.
     */
    ApiClient createApiClient() {
        return new ApiClient(this);
    }

    @Override public void onCreate(Bundle state) {
        // The theme must be chosen before super.onCreate so the window is created with it.
        dark = AppAppearance.dark(this);
        setTheme(dark ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(state);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, letting the ScrollView bring
        // the code field into view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        api = createApiClient();
        // optString yields an empty string when no email is stored, so owner is never null and the
        // equals calls below cannot throw.
        owner = api.store.read().optString("email");
        // Without a resumable session the user is sent to sign in; returning here leaves form
        // null, which onResume checks before loading.
        if (!api.store.canResumeSession()) {
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }
        int bg = Color.parseColor(dark ? "#111923" : "#F5F7FB");
        panel = Color.parseColor(dark ? "#1B2939" : "#FFFFFF");
        text = Color.parseColor(dark ? "#E8EEF7" : "#162437");
        muted = Color.parseColor(dark ? "#B0BED1" : "#536176");
        primary = Color.parseColor(dark ? "#ABC9FF" : "#245BB5");
        outline = Color.parseColor(dark ? "#3F5066" : "#CDD6E3");
        onPrimary = Color.parseColor(dark ? "#102C54" : "#FFFFFF");
        getWindow().setStatusBarColor(bg); getWindow().setNavigationBarColor(bg);
        // A light background needs dark system-bar icons; the navigation-bar flag exists only from
        // API 26, so older versions add 0.
        if (!dark) getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true); scroll.setBackgroundColor(bg);
        // form doubles as the marker that the layout was built, which onResume relies on.
        form = column(); form.setPadding(dp(16), dp(12), dp(16), dp(28));
        scroll.addView(form);
        add(form, button(UiTranslations.t("Назад"), false, () -> finish()), 8);
        add(form, label(UiTranslations.t("Пригласить коллегу"), 22, true), 12);
        add(form, label(
                UiTranslations.t("Коллеге - скидка 15% на первую покупку. Вам - до 60 дней доступа за каждого оплатившего мастера."),
                16, false), 12);
        add(form, label(UiTranslations.t("Покупка 1 месяца: +10 дней\n3 месяцев: +20 дней\n"
                + "6 месяцев: +30 дней\n12 месяцев: +60 дней"), 16, true), 12);
        add(form, label(UiTranslations.t("Бонус начисляется через 7 дней после подтверждения оплаты, "
                + "если она не возвращена. Дни суммируются, количество приглашений не ограничено. "
                + "Скидка не суммируется с промокодами и оптовыми условиями."), 14, false), 16);

        // A polite live region lets screen readers announce loading, success and error messages as
        // they replace each other.
        status = label("", 14, false); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(form, status, 12);
        details = column(); add(form, details, 8);
        code = label("", 18, true); code.setTextIsSelectable(true); add(details, code, 8);
        link = label("", 14, false); link.setTextIsSelectable(true); add(details, link, 8);
        copy = button(UiTranslations.t("Скопировать ссылку"), false, this::copyLink); add(details, copy, 8);
        share = button(UiTranslations.t("Поделиться"), true, this::shareLink); add(details, share, 12);
        totals = label("", 16, false); add(details, totals, 12);
        history = column(); add(details, history, 8);
        // Details stay hidden until render receives data.
        details.setVisibility(View.GONE);
        invitation = label("", 14, false); add(form, invitation, 12);
        claimBox = column(); add(form, claimBox, 12);
        add(claimBox, label(UiTranslations.t("Вас пригласил коллега?"), 18, true), 8);
        TextView promptLabel = label(UiTranslations.t("Код приглашения"), 14, true); add(claimBox, promptLabel, 8);
        input = new EditText(this);
        // A generated id is needed so setLabelFor can tie the visible label to this field for
        // accessibility.
        input.setId(View.generateViewId());
        promptLabel.setLabelFor(input.getId());
        input.setTag("referral-code-input"); input.setSingleLine(); input.setTextSize(16);
        input.setTextColor(text); input.setHintTextColor(muted); input.setHint("KG-…");
        input.setMinHeight(dp(48)); input.setPadding(dp(12), dp(8), dp(12), dp(8));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        GradientDrawable box = new GradientDrawable();
        box.setColor(panel); box.setCornerRadius(dp(6)); box.setStroke(dp(1), outline);
        input.setBackground(box);
        // The draft is restored only if it was saved by the same account; a missing "owner" key
        // gives null and equals returns false.
        if (state != null && owner.equals(state.getString("owner"))) {
            input.setText(state.getString("draft", ""));
        }
        add(claimBox, input, 8);
        // Passing a non-null code makes load claim it instead of fetching the summary.
        claim = button(UiTranslations.t("Применить код"), true,
                () -> load(input.getText().toString().trim())); add(claimBox, claim, 8);
        add(claimBox, label(UiTranslations.t("Код можно закрепить за аккаунтом до первой оплаты."), 14, false), 8);
        // The claim section stays hidden until render sees can_claim set to true.
        claimBox.setVisibility(View.GONE);
        add(form, button(UiTranslations.t("К оплате доступа"), false,
                () -> startActivity(new Intent(this, BillingActivity.class))), 8);
        refresh = button(UiTranslations.t("Обновить"), false, () -> load(null)); add(form, refresh, 8);
        setContentView(scroll);
    }

    /**
     * Converts dp to pixels by density, for example at density 2.75 dp(16) is round(44.0) = 44 and
     * dp(12) is round(33.0) = 33.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout column() {
        LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view;
    }
    private TextView label(String value, int sp, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(text);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
    }
    /**
     * Each child fills the parent's width, wraps its height and gets the given bottom margin in dp
     * as spacing.
     */
    private void add(LinearLayout parent, View view, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = dp(bottom); parent.addView(view, params);
    }
    /**
     * Filled buttons get a primary background with onPrimary text; outlined ones get a panel
     * background with primary text. Both the TextView and View minimum heights are set to 48dp.
     */
    private Button button(String value, boolean filled, Runnable action) {
        Button button = new Button(this); button.setText(value); button.setTextSize(14); button.setAllCaps(false);
        button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48));
        button.setTextColor(filled ? onPrimary : primary);
        button.setBackgroundTintList(ColorStateList.valueOf(filled ? primary : panel));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * True only while the activity is alive and the stored email still matches owner; after a
     * sign-out or account switch, every later callback returns early.
     */
    private boolean active() {
        return !isDestroyed() && !isFinishing()
                && owner.equals(api.store.read().optString("email"));
    }

    /**
     * A null code fetches the user's referral summary, while a code claims it; both responses are
     * rendered the same way.
     */
    private void load(String invitationCode) {
        if (busy || !active()) return; busy = true;
        // Controls are disabled during the request so the same code cannot be submitted twice; the
        // finally post re-enables them.
        refresh.setEnabled(false); claim.setEnabled(false); input.setEnabled(false);
        status.setText(UiTranslations.t("Загружаем приглашения…"));
        worker.execute(() -> {
            try {
                JSONObject response = invitationCode == null ? api.referrals()
                        : api.claimReferral(invitationCode);
                // Views may only be touched on the UI thread; active() is checked again because
                // the screen may have closed while the request ran.
                runOnUiThread(() -> {
                    if (active()) {
                        data = response; render();
                        status.setText(invitationCode == null ? "" : UiTranslations.t(
                                "Приглашение применено. Скидка 15% доступна при первой покупке."));
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!active()) return;
                    // A 401 status is handled by sending the user to sign in and closing this
                    // screen.
                    if (e instanceof ApiClient.ApiException
                            && ((ApiClient.ApiException) e).status == 401) {
                        startActivity(new Intent(this, AuthActivity.class)); finish(); return;
                    }
                    // ApiException messages are shown as they are; any other failure, such as a
                    // network or parse error, gets a generic retry hint.
                    status.setText(e instanceof ApiClient.ApiException ? e.getMessage()
                            : UiTranslations.t("Не удалось загрузить приглашения. Нажмите «Обновить»."));
                });
            } finally {
                // Posted after the success or error post, and posts run in order, so busy clears
                // only after the outcome is shown. It clears even when inactive, but controls are
                // only touched while active.
                runOnUiThread(() -> {
                    busy = false; if (active()) { refresh.setEnabled(true); claim.setEnabled(true); input.setEnabled(true); }
                });
            }
        });
    }

    private void render() {
        details.setVisibility(View.VISIBLE);
        code.setText(UiTranslations.t("Ваш код: ") + data.optString("code"));
        link.setText(data.optString("url"));
        totals.setText(UiTranslations.t("Присоединились: ") + data.optInt("invited")
                + UiTranslations.t("\nНачислено дней: ") + data.optInt("granted_days")
                + UiTranslations.t("\nОжидается дней: ") + data.optInt("pending_days"));
        // A missing or false can_claim hides the claim section.
        claimBox.setVisibility(data.optBoolean("can_claim") ? View.VISIBLE : View.GONE);
        String invitationCode = data.optString("invitation_code");
        // When no invitation code is attached, the line is blank; otherwise the note depends on
        // discount_available.
        invitation.setText(invitationCode.isEmpty() ? "" :
                UiTranslations.t("Ваш код приглашения: ") + invitationCode + UiTranslations.t(data.optBoolean("discount_available")
                        ? "\nСкидка 15% появится в расчёте первой покупки."
                        : "\nСкидка действует только на первую покупку."));
        // History is rebuilt on each render so repeated loads do not stack duplicate rows.
        history.removeAllViews(); JSONArray items = data.optJSONArray("history");
        if (items == null || items.length() == 0) {
            add(history, label(UiTranslations.t("Пока нет оплаченных приглашений. Отправьте ссылку коллеге."), 14, false), 8); return;
        }
        for (int i = 0; i < items.length(); i++) {
            // Entries that are not JSON objects are skipped.
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            String state = item.optString("state");
            // Any state other than granted, pending or cancelled falls through to the
            // support-review label.
            String label = UiTranslations.t(state.equals("granted") ? "Начислено"
                    : state.equals("pending") ? "Ожидает начисления"
                    : state.equals("cancelled") ? "Отменено" : "На проверке у поддержки");
            // Only granted and pending rows carry a date: granted_at or eligible_at respectively.
            // A missing or zero timestamp gives 0, so that row prints no date line. A pending row
            // with days 20 shows its label, "20" and the day suffix, then the not-before prefix
            // and the formatted eligible_at.
            long time = state.equals("granted") ? item.optLong("granted_at")
                    : state.equals("pending") ? item.optLong("eligible_at") : 0;
            add(history, label(label + " - " + item.optInt("days") + UiTranslations.t(" дн.")
                    + (time > 0 ? "\n" + (state.equals("pending") ? UiTranslations.t("Не ранее ") : "")
                    + AccountPanel.date(time) : ""), 14, false), 12);
        }
    }

    private void copyLink() {
        // Does nothing until data has loaded or while the screen is inactive.
        if (data == null || !active()) return;
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(
                ClipData.newPlainText(UiTranslations.t("Приглашение в Ключограф"), data.optString("url")));
        status.setText(UiTranslations.t("Ссылка скопирована. Отправьте её коллеге."));
    }

    private void shareLink() {
        if (data == null || !active()) return;
        // Shares plain text made of the invitation message followed by the link from the last
        // response.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT,
                        UiTranslations.t("Ключограф - справочник ключей. По моей ссылке скидка 15% на первую покупку доступа.")
                        + "\n" + data.optString("url"));
        // If starting the chooser throws ActivityNotFoundException, the link is copied to the
        // clipboard instead.
        try { startActivity(Intent.createChooser(intent, UiTranslations.t("Пригласить коллегу"))); }
        catch (ActivityNotFoundException ignored) { copyLink(); }
    }

    @Override protected void onResume() {
        // Reloads on every resume, so totals refresh after returning from billing; the null checks
        // skip this when onCreate redirected to sign-in before building views.
        super.onResume(); if (api != null && form != null) load(null);
    }
    @Override public void onSaveInstanceState(Bundle state) {
        state.putString("owner", owner);
        // input is null when onCreate returned early, so an empty draft is saved then.
        state.putString("draft", input == null ? "" : input.getText().toString());
        super.onSaveInstanceState(state);
    }
    /**
     * shutdown lets a running request finish but accepts no new ones; its posted callbacks then
     * fail active() and return.
     */
    @Override public void onDestroy() { worker.shutdown(); super.onDestroy(); }
}
