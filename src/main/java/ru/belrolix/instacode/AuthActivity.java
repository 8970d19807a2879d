/*
 * Builds the sign-in screen in code and moves it between login, register, password request, reset,
 * email verification and subscription modes by rebuilding the whole view tree in render. Buttons
 * and the keyboard Done action go through submit or other handlers to run, which disables the form
 * and hands a Callable to a single-thread executor. The result string comes back through
 * AuthOperation to completeTask on the main thread, which opens the main screen, shows the
 * subscription screen, switches mode from a "mode|message" prefix, or shows the text.
 * AuthOperation is kept across configuration changes, so a request in flight and the pending
 * verification credentials survive rotation; onCreate sets its owner and onDestroy clears it.
 */
package ru.belrolix.instacode;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AuthActivity extends Activity {
    private ApiClient api;
    /**
     * Holds one of login, register, request, reset, verify or subscription; completeTask sets it
     * from the text before the bar in a worker result.
     */
    private String mode = "login";
    private LinearLayout form;
    private EditText email, password, code, invitation;
    private TextView status;
    private CheckBox remember, showPassword;
    /**
     * busy makes button clicks and the Done key do nothing while a request runs; rememberDraft
     * keeps the remember choice when the form is rebuilt or the state is saved.
     */
    private boolean busy, rememberDraft;
    /**
     * Drafts carry typed values across rebuilds, since render replaces every field with a new,
     * empty EditText.
     */
    private String emailDraft = "", referralDraft = "";
    /**
     * Theme colours, chosen once in onCreate from the dark flag and read by every view builder.
     */
    private int surface, panel, text, muted, primary, outline, onPrimary;
    /**
     * Shared with the next instance after a configuration change; worker is the executor it owns.
     */
    private AuthOperation operation;
    private ExecutorService worker;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppAppearance.themed(base));
    }

    @Override public void onCreate(Bundle state) {
        boolean dark = AppAppearance.dark(this);
        // The theme has to be set before super.onCreate so that it applies to this window.
        setTheme(dark ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(state);
        surface = Color.parseColor(dark ? "#111923" : "#F5F7FB");
        panel = Color.parseColor(dark ? "#1B2939" : "#FFFFFF");
        text = Color.parseColor(dark ? "#E8EEF7" : "#162437");
        muted = Color.parseColor(dark ? "#B0BED1" : "#536176");
        primary = Color.parseColor(dark ? "#ABC9FF" : "#245BB5");
        outline = Color.parseColor(dark ? "#3F5066" : "#CDD6E3");
        onPrimary = Color.parseColor(dark ? "#102C54" : "#FFFFFF");
        getWindow().setStatusBarColor(surface);
        getWindow().setNavigationBarColor(surface);
        if (!dark) getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // Non-null only after a configuration change; on a fresh start or after the process is
        // recreated, a new, empty operation is made.
        operation = (AuthOperation) getLastNonConfigurationInstance();
        if (operation == null) operation = new AuthOperation();
        // Rebinds the operation to this instance so that a result posted from the worker reaches
        // the live activity.
        operation.owner = this;
        worker = operation.worker;
        // The stored remember setting is the default; saved state below can override it.
        api = createApiClient(); rememberDraft = api.store.rememberLogin();
        if (state != null) {
            mode = state.getString("mode", "login");
            emailDraft = state.getString("email", ""); rememberDraft = state.getBoolean("remember", rememberDraft);
        }
        // Runs only on a fresh launch where this is the task root, not after rotation or state
        // restoration.
        if (state == null && isTaskRoot()) {
            api.store.requireFreshLogin(); UpdateManager.beginLaunch();
        }
        // Subscription mode needs a session; a restored subscription mode without one drops back
        // to login.
        if (!api.store.hasSession() && mode.equals("subscription")) mode = "login";
        // A resumable session without an allowed subscription forces subscription mode, whatever
        // mode was saved.
        if (api.store.canResumeSession() && !api.store.subscriptionAllowed()) mode = "subscription";
        if (state != null) referralDraft = state.getString("referral", "");
        render("");
        // A result that finished while no instance owned the operation is delivered now; a request
        // still running only redisables the form; otherwise a resumable session is checked with
        // api.me.
        if (operation.result != null) completeTask(operation);
        else if (operation.busy) {
            busy = true; enable(form, false); status.setText(UiTranslations.t("Подождите…"));
        } else if (api.store.canResumeSession()) run(() -> {
            try { api.me(); } catch (ApiClient.ApiException e) {
                // Client errors are rethrown, so a status of 401 shows its message; a status of
                // 500 or more, or an IOException, still opens the app when offline use is allowed,
                // so 503 with offline allowed gives "open".
                if (e.status < 500 || !api.store.offlineAllowed()) throw e;
            } catch (IOException e) { if (!api.store.offlineAllowed()) throw e; }
            return "open";
        });
    }

    /**
     * Package-private and non-final, so a subclass in the package can override the client factory
     * and the launch update check.
     */
    ApiClient createApiClient() { return new ApiClient(this); }
    void checkLaunchUpdates() { UpdateManager.onLaunch(this); }

    @Override protected void onResume() { super.onResume(); checkLaunchUpdates(); }
    /**
     * The launch state is paused before super.onPause.
     */
    @Override protected void onPause() { UpdateManager.pauseLaunch(this); super.onPause(); }

    /**
     * Hands the operation to the next instance, which reads it back through
     * getLastNonConfigurationInstance in onCreate.
     */
    @Override public Object onRetainNonConfigurationInstance() { return operation; }

    /**
     * Converts dp to pixels, rounded; at density 2.75, 8 dp gives 22 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private void gap() { form.addView(new View(this), new LinearLayout.LayoutParams(1, dp(8))); }
    private TextView label(String s, int size, boolean bold) {
        TextView v = new TextView(this); v.setText(UiText.hyphens(s)); v.setTextSize(size); v.setTextColor(text);
        if (bold) v.setTypeface(null, Typeface.BOLD); return v;
    }

    private GradientDrawable background(int color) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color);
        d.setCornerRadius(dp(6)); d.setStroke(dp(1), outline); return d;
    }

    /**
     * Appends a bold label, the field and a gap to form; the label points to the field through a
     * generated id for accessibility.
     */
    private EditText field(String hint, int type, String value) {
        TextView label = label(hint, 13, true); form.addView(label);
        EditText e = new EditText(this); e.setId(View.generateViewId()); label.setLabelFor(e.getId());
        e.setTextSize(16); e.setTextColor(text); e.setInputType(type); e.setSingleLine();
        e.setMinHeight(dp(48)); e.setPadding(dp(12), dp(8), dp(12), dp(8));
        e.setBackground(background(panel)); e.setText(value);
        // The value comes only from the value argument, not from the framework's saved view state.
        e.setSaveEnabled(false);
        e.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
        form.addView(e, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(); return e;
    }

    private void button(String caption, boolean primaryAction, Runnable action) {
        Button b = new Button(this); b.setText(caption); b.setTextSize(14); b.setAllCaps(false);
        b.setMinimumHeight(dp(48)); b.setTextColor(primaryAction ? onPrimary : primary);
        b.setBackgroundTintList(ColorStateList.valueOf(primaryAction ? primary : panel));
        // Clicks are dropped while busy, so a request can't be started twice.
        b.setOnClickListener(v -> { if (!busy) action.run(); });
        form.addView(b, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap();
    }

    private void switchMode(String next) {
        // The trimmed email is kept, but the pending credentials and the confirmation flag are
        // cleared, so leaving verify mode needs a new login.
        emailDraft = email.getText().toString().trim(); operation.pendingPassword = ""; operation.pendingEmail = ""; operation.verificationConfirmed = false; mode = next; render("");
    }

    private void render(String message) {
        if (mode.equals("subscription")) { renderSubscription(message); return; }
        // Verify mode needs the password kept from registration or login; after the process is
        // recreated the operation is new and empty, so the screen falls back to login with an
        // explanation.
        if (mode.equals("verify") && operation.pendingPassword.isEmpty()) {
            mode = "login"; message = UiTranslations.t("Для завершения регистрации войдите с паролем, выбранным при создании аккаунта.");
        }
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(surface);
        LinearLayout root = new LinearLayout(this); root.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(24)); scroll.addView(root);
        form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        // Capped at 420 dp and kept inside the 24 dp root padding on each side; on a 1080 px
        // screen at density 3 that is min(1260, 936) = 936 px.
        int width = Math.min(dp(420), getResources().getDisplayMetrics().widthPixels - dp(48));
        root.addView(form, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The form takes the initial focus so that no text field gets it and opens the keyboard.
        form.setFocusableInTouchMode(true); form.requestFocus();
        form.addView(label(UiTranslations.t("Ключограф"), 22, true)); gap();
        languageSelector();
        String caption = mode.equals("register") ? UiTranslations.t("Создать аккаунт") : mode.equals("verify") ? UiTranslations.t("Подтвердить почту")
                : UiTranslations.t(mode.equals("request") ? "Восстановить пароль" : mode.equals("reset") ? "Новый пароль" : "Вход");
        form.addView(label(caption, 20, true)); gap();
        if (mode.equals("verify") || mode.equals("reset")) {
            TextView help = label(UiTranslations.t(
                    mode.equals("verify") ? "Введите код из письма. Код действует 15 минут." :
                    "Введите код из письма и новый пароль. Код действует 15 минут."), 14, false);
            help.setTextColor(muted); form.addView(help); gap();
        }
        email = field(UiTranslations.t("Электронная почта"), InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, emailDraft);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) email.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
        code = null;
        if (mode.equals("verify") || mode.equals("reset")) {
            code = field(UiTranslations.t("Код из письма"), InputType.TYPE_CLASS_NUMBER, "");
        }
        password = null;
        remember = null;
        showPassword = null;
        // The password field appears in login, register and reset modes only.
        if (!mode.equals("request") && !mode.equals("verify")) {
            password = field(UiTranslations.t(mode.equals("login") ? "Пароль" : "Пароль - от 10 символов"),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "");
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
            showPassword = new CheckBox(this); showPassword.setText(UiTranslations.t("Показать пароль"));
            showPassword.setTextSize(16); showPassword.setTextColor(text); showPassword.setMinimumHeight(dp(48));
            showPassword.setSaveEnabled(false);
            showPassword.setButtonTintList(new ColorStateList(new int[][] {
                    new int[] { android.R.attr.state_checked }, new int[0] }, new int[] { primary, muted }));
            showPassword.setOnCheckedChangeListener((view, checked) -> {
                // The selection is saved, clamped to the text length and restored after the
                // transformation is switched.
                int start = password.getSelectionStart(), end = password.getSelectionEnd();
                password.setTransformationMethod(checked ? HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
                if (start >= 0 && end >= 0) password.setSelection(Math.min(start, password.length()),
                        Math.min(end, password.length()));
            });
            form.addView(showPassword, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap();
        }
        invitation = null;
        if (mode.equals("register")) {
            // Invitation codes are typed in capitals, without suggestions.
            invitation = field(UiTranslations.t("Код приглашения - необязательно"),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, referralDraft);
            // Invitation codes are capped at 32 characters.
            invitation.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
            form.addView(label(UiTranslations.t("Скидка 15% на первую покупку доступа. Пробный период сохраняется."), 14, false));
            gap();
        }
        // The last field present takes the Done action that submits; register ends on invitation,
        // verify on code, request on email, login and reset on password.
        EditText last = invitation != null ? invitation : password != null ? password : code != null ? code : email;
        last.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        last.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE || busy) return false;
            submit(); return true;
        });
        if (mode.equals("login")) {
            remember = new CheckBox(this); remember.setText(UiTranslations.t("Запомнить"));
            remember.setTextSize(16); remember.setTextColor(text); remember.setMinimumHeight(dp(48));
            remember.setSaveEnabled(false);
            remember.setButtonTintList(new ColorStateList(new int[][] {
                    new int[] { android.R.attr.state_checked }, new int[0] }, new int[] { primary, muted }));
            remember.setChecked(rememberDraft);
            // The choice is kept only in rememberDraft and read by submit when the request starts.
            remember.setOnCheckedChangeListener((view, checked) -> rememberDraft = checked);
            form.addView(remember, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap();
        }
        // A polite live region, so screen readers announce each new status text.
        status = label(message, 14, false); status.setTextColor(muted);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); form.addView(status); gap();
        button(UiTranslations.t(mode.equals("login") ? "Войти" : mode.equals("register") ? "Создать аккаунт"
                : mode.equals("request") ? "Получить код" : mode.equals("verify") ? "Подтвердить почту" : "Сохранить пароль"), true, this::submit);
        if (mode.equals("login")) {
            button(UiTranslations.t("Создать аккаунт"), false, () -> switchMode("register"));
            button(UiTranslations.t("Забыли пароль?"), false, () -> switchMode("request"));
        } else {
            if (mode.equals("verify")) button(UiTranslations.t("Отправить код повторно"), false, this::resend);
            button(UiTranslations.t("Вернуться ко входу"), false, () -> switchMode("login"));
        }
        setContentView(scroll);
    }

    private void renderSubscription(String message) {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(surface);
        form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(24), dp(24), dp(24), dp(24)); scroll.addView(form);
        form.addView(label(UiTranslations.t("Ключограф"), 22, true)); gap();
        languageSelector();
        form.addView(label(UiTranslations.t("Для справочника нужна действующая подписка"), 20, true)); gap();
        // Cached account data from the store; optString gives an empty string when email is
        // missing.
        JSONObject cached = api.store.read();
        TextView who = label(cached.optString("email"), 16, false);
        who.setTextIsSelectable(true); form.addView(who); gap();
        // The current time is passed in seconds since the epoch.
        form.addView(label(AccountPanel.subscriptionText(cached.optJSONObject("subscription"),
                System.currentTimeMillis() / 1000), 16, false));
        gap();
        form.addView(label(UiTranslations.t("Выберите срок и продлите доступ. После подтверждения подписки "
                + "справочник снова станет доступен."), 16, false)); gap();
        status = label(message, 14, false); status.setTextColor(muted);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); form.addView(status); gap();
        // Both screens use request code 540; onActivityResult rechecks the subscription when
        // either returns.
        button(UiTranslations.t("Продлить доступ"), true,
                () -> startActivityForResult(new Intent(this, BillingActivity.class), 540));
        button(UiTranslations.t("Приглашения и бонусы"), false,
                () -> startActivityForResult(new Intent(this, ReferralActivity.class), 540));
        // A successful check returns "open", which completeTask turns into the main screen or
        // keeps on this screen if access is still denied.
        button(UiTranslations.t("Проверить подписку"), true, () -> run(() -> { api.me(); return "open"; }));
        button(UiTranslations.t("Проверить обновления"), false, () -> UpdateManager.check(this, status));
        button(UiTranslations.t("Выйти из аккаунта"), false,
                () -> run(() -> { api.logout(); return UiTranslations.t("login|Вы вышли из аккаунта."); }));
        setContentView(scroll);
    }

    /**
     * Resends the code to the address typed now; the server's message goes to completeTask and is
     * shown as status text unless it contains a bar.
     */
    private void resend() {
        String address = email.getText().toString().trim();
        run(() -> api.call("/v1/auth/verification/request",
                new JSONObject().put("email", address), "").getString("message"));
    }

    /**
     * On a language change, drafts and the current password, code and visibility are captured
     * before the rebuild and put back afterwards; render in the same mode creates showPassword
     * whenever it creates password.
     */
    private void languageSelector() {
        AppLanguage.selector(this, form, text, primary, muted, () -> {
            referralDraft = invitation == null ? referralDraft : invitation.getText().toString();
            emailDraft = email == null ? emailDraft : email.getText().toString();
            String pendingPassword = password == null ? "" : password.getText().toString();
            String pendingCode = code == null ? "" : code.getText().toString();
            boolean visible = showPassword != null && showPassword.isChecked();
            AppLanguage.localized(this);
            render("");
            if (password != null) {
                password.setText(pendingPassword);
                showPassword.setChecked(visible);
            }
            if (code != null) code.setText(pendingCode);
        });
        gap();
    }

    /**
     * Checks run in order and stop at the first failure, focusing the field at fault: email
     * format, password length, six-digit code, then the verify email match.
     */
    private void submit() {
        String address = email.getText().toString().trim();
        String secret = password == null ? "" : password.getText().toString();
        String recoveryCode = code == null ? "" : code.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            email.setError(UiTranslations.t("Введите корректный email")); email.requestFocus(); return;
        }
        // Login accepts 1 to 128 characters, other modes 10 to 128; a 6-character password in
        // register mode is rejected.
        if (password != null && (secret.length() < (mode.equals("login") ? 1 : 10) ||
                secret.length() > 128)) {
            password.setError(UiTranslations.t("Проверьте длину пароля")); password.requestFocus(); return;
        }
        // Exactly six ASCII digits.
        if (code != null && !recoveryCode.matches("[0-9]{6}")) {
            code.setError(UiTranslations.t("Введите 6 цифр из письма")); code.requestFocus(); return;
        }
        // The address must match the one stored at registration or failed login, ignoring case.
        if (mode.equals("verify") && !address.equalsIgnoreCase(operation.pendingEmail)) {
            email.setError(UiTranslations.t("Используйте почту, указанную при регистрации.")); email.requestFocus();
            return;
        }
        referralDraft = invitation == null ? referralDraft : invitation.getText().toString().trim();
        // Values are copied into locals so the worker thread never reads views or fields that the
        // UI may change.
        String submittedReferral = referralDraft; emailDraft = address; String action = mode; boolean keep = rememberDraft;
        String submittedPassword = secret;
        run(() -> {
            if (action.equals("login")) {
                try {
                    api.login(address, submittedPassword, keep);
                    return "open";
                } catch (ApiClient.ApiException e) {
                    // A 403 on login is handled as an account waiting for verification: the
                    // credentials are kept and the next mode is verify; any other error is
                    // rethrown.
                    if (e.status != 403) throw e;
                    operation.pendingEmail = address; operation.pendingPassword = submittedPassword;
                    operation.verificationConfirmed = false;
                    return UiTranslations.t("verify|Введите код подтверждения из письма.");
                }
            }
            if (action.equals("verify")) {
                // Once the code is confirmed, a retry after a failed login skips confirmation and
                // only logs in again.
                if (!operation.verificationConfirmed) {
                    api.call("/v1/auth/verification/confirm", new JSONObject()
                            .put("email", address).put("code", recoveryCode)
                            .put("password", operation.pendingPassword), "");
                    operation.verificationConfirmed = true;
                }
                api.login(address, operation.pendingPassword, keep); return "open";
            }
            // The reset endpoint is the default; register and request replace the path, and reset
            // alone adds code and password to the body.
            JSONObject body = new JSONObject().put("email", address);
            String path = "/v1/auth/password/reset";
            if (action.equals("register")) {
                path = "/v1/auth/register"; body.put("password", submittedPassword);
                if (!submittedReferral.isEmpty()) body.put("referral_code", submittedReferral);
            } else if (action.equals("request")) path = "/v1/auth/password/request";
            else body.put("code", recoveryCode).put("password", submittedPassword);
            String message = api.call(path, body, "").getString("message");
            if (action.equals("register")) {
                operation.pendingEmail = address; operation.pendingPassword = submittedPassword;
                operation.verificationConfirmed = false;
            }
            // The prefix picks the next mode: register goes to verify, request to reset, reset to
            // login, each showing the server's message.
            return (action.equals("register") ? "verify|" : action.equals("request") ? "reset|" : "login|") + message;
        });
    }

    /**
     * Enables or disables the view and all of its descendants recursively.
     */
    private void enable(View view, boolean value) {
        view.setEnabled(value);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                enable(((ViewGroup) view).getChildAt(i), value);
    }

    private void run(Callable<String> action) {
        busy = true; operation.busy = true; enable(form, false); status.setText(UiTranslations.t("Подождите…"));
        // Captured so the worker writes to this operation even if the activity is recreated
        // meanwhile.
        AuthOperation current = operation;
        worker.execute(() -> {
            String value; boolean failure = false;
            try { value = action.call(); } catch (Exception e) {
                failure = true;
                // ApiException messages are shown as they are; any other failure, such as an
                // IOException or a JSON error, gets the generic connection message.
                value = e instanceof ApiClient.ApiException ? e.getMessage()
                        : UiTranslations.t("Не удалось подключиться. Проверьте интернет и попробуйте снова.");
            }
            // result is volatile and written after error, so a reader that sees the result also
            // sees the matching error flag.
            current.error = failure; current.result = value;
            new Handler(Looper.getMainLooper()).post(() -> {
                // The owner is null between instances during a configuration change; the new
                // instance then delivers the result from onCreate.
                if (current.owner != null) current.owner.completeTask(current);
            });
        });
    }

    private void completeTask(AuthOperation current) {
        // A null result means it was already consumed, so a second delivery from the posted task
        // or onCreate does nothing.
        if (isDestroyed() || isFinishing() || current.result == null) return;
        String value = current.result; boolean failedRun = current.error;
        current.result = null; current.busy = false; busy = false; enable(form, true);
        // A failure in subscription mode after the session is gone returns to login and shows the
        // error there.
        if (failedRun && mode.equals("subscription") && !api.store.hasSession()) {
            mode = "login"; render(value); return;
        }
        if (!failedRun && value.equals("open")) {
            // Pending credentials are cleared on success; without an allowed subscription the
            // subscription screen is shown instead of the main one.
            current.pendingPassword = ""; current.pendingEmail = "";
            if (!api.store.subscriptionAllowed()) { mode = "subscription"; render(""); return; }
            startActivity(new Intent(this, MainActivity.class)); finish(); return;
        }
        if (!failedRun && value.contains("|")) {
            // Splits at the first bar: the text before it becomes the mode and the rest is the
            // message.
            int delimiter = value.indexOf('|'); mode = value.substring(0, delimiter);
            render(UiTranslations.t(value.substring(delimiter + 1)));
        } else status.setText(UiText.hyphens(UiTranslations.t(value)));
    }

    @Override public void onSaveInstanceState(Bundle state) {
        // Live field values are saved when the fields exist, otherwise the drafts.
        state.putString("referral", invitation == null ? referralDraft : invitation.getText().toString());
        state.putString("mode", mode); state.putString("email",
                email == null ? emailDraft : email.getText().toString());
        state.putBoolean("remember", rememberDraft);
        super.onSaveInstanceState(state);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The subscription is rechecked only if this screen is still in subscription mode and
        // idle.
        if (request == 540 && mode.equals("subscription") && !busy)
            run(() -> { api.me(); return "open"; });
    }

    @Override public void onDestroy() {
        if (operation != null) {
            // The owner is cleared only if it still points to this instance, so results aren't
            // delivered to a destroyed activity.
            if (operation.owner == this) operation.owner = null;
            if (!isChangingConfigurations()) {
                // On a real finish the executor is shut down, and the pending credentials are
                // wiped unless a request is still using them.
                worker.shutdown();
                if (!operation.busy) { operation.pendingPassword = ""; operation.pendingEmail = ""; }
            }
        }
        super.onDestroy();
    }

    /**
     * Lives across configuration changes and holds the executor, the current owner, the request
     * flags and the credentials kept for verification.
     */
    private static final class AuthOperation {
        final ExecutorService worker = Executors.newSingleThreadExecutor();
        AuthActivity owner; boolean busy, error, verificationConfirmed;
        String pendingEmail = "", pendingPassword = "";
        /**
         * Written by the worker thread and read on the main thread.
         */
        volatile String result;
    }
}
