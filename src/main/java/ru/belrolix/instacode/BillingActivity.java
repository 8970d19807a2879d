/*
 * Runs the screen for renewing access, building every view in code and mirroring the state held by
 * a BillingFlow, which it reuses across configuration changes. User actions (plan choice, promo
 * edits, apply, pay, cancel, refresh) call into the flow, and the flow calls back through
 * changed() to redraw and openPayment() to show a payment page. changed() rewrites texts,
 * visibility and enabled state from flow fields each time, raising the binding flag so listeners
 * ignore the values it writes. The flow is paused and resumed with the activity, saved into the
 * instance bundle, handed to the next instance on rotation, and closed only when the activity is
 * really destroyed.
 */
package ru.belrolix.instacode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import org.json.JSONObject;

/** Screen for renewing access: plan choice, promo codes, orders and payment. */
public class BillingActivity extends Activity implements BillingFlow.Listener {
    /**
     * Holds all billing state for the screen; the views only mirror it in changed(), and the
     * buttons and listeners call into it.
     */
    BillingFlow flow;
    /**
     * Chosen once in onCreate; drives the theme, the colour palette, the button ripple and the
     * Custom Tab colour scheme.
     */
    private boolean dark;
    private ScrollView scroll;
    private LinearLayout form;
    private TextView subscription;
    private TextView checked;
    private LinearLayout orderBox;
    private TextView orderTerms;
    private TextView status;
    private TextView error;
    private LinearLayout purchaseBox;
    private RadioGroup plans;
    private EditText promo;
    private Button apply;
    private TextView base;
    private TextView discount;
    private TextView total;
    private TextView availability;
    private TextView paymentHint;
    private Button pay;
    private Button cancel;
    private TextView cancelHint;
    private Button newPurchase;
    private Button refresh;
    private Button login;
    /**
     * Palette colours assigned in onCreate before any view is built, because label, shape and
     * button read them when creating views.
     */
    private int surface;
    private int panel;
    private int text;
    private int muted;
    private int primary;
    private int onPrimary;
    private int outline;
    private int errorColor;
    /**
     * True while changed() writes into the views, so the promo watcher and the plan radio listener
     * skip those programmatic changes instead of sending them back into the flow.
     */
    private boolean binding;
    /**
     * Key of the plan list the radio buttons were last built from; starting empty means the first
     * catalogue with at least one plan causes a build.
     */
    private String catalogue = "";

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppAppearance.themed(base));
    }

    /**
     * Not private, so a subclass can override it to supply a different client; used only when no
     * retained flow exists.
     */
    ApiClient createApiClient() { return new ApiClient(this); }

    @Override public void onCreate(Bundle saved) {
        dark = AppAppearance.dark(this);
        // The theme is set before super.onCreate so the window and views created afterwards use
        // it.
        setTheme(dark ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(saved);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Reuse the flow retained across a configuration change.
        flow = (BillingFlow) getLastNonConfigurationInstance();
        // With no retained flow, a new one is built, restored from the bundle saved in
        // onSaveInstanceState, or from null on a first launch.
        if (flow == null) flow = new BillingFlow(createApiClient(),
                saved == null ? null : saved.getBundle("billing"));
        // Without a resumable session the screen redirects to AuthActivity and returns before
        // building views, so form stays null and any later changed() call returns early.
        if (!flow.api.store.canResumeSession()) {
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }

        surface = Color.parseColor(dark ? "#111923" : "#F5F7FB");
        panel = Color.parseColor(dark ? "#1B2939" : "#FFFFFF");
        text = Color.parseColor(dark ? "#E8EEF7" : "#162437");
        muted = Color.parseColor(dark ? "#B0BED1" : "#536176");
        primary = Color.parseColor(dark ? "#ABC9FF" : "#245BB5");
        onPrimary = Color.parseColor(dark ? "#102C54" : "#FFFFFF");
        outline = Color.parseColor(dark ? "#3F5066" : "#CDD6E3");
        errorColor = Color.parseColor(dark ? "#FFB4AC" : "#A52B25");
        getWindow().setStatusBarColor(surface);
        getWindow().setNavigationBarColor(surface);
        // The light-status-bar flag is used only in the light theme; the light-navigation-bar flag
        // is added only on API 26 and above.
        int appearance = dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= 26 && !dark) {
            appearance |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(appearance);

        LinearLayout root = column();
        root.setBackgroundColor(surface);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(8), dp(12), dp(8));
        Button back = button(UiTranslations.t("Назад"), false, () -> finish());
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        backParams.rightMargin = dp(12);
        bar.addView(back, backParams);
        // Zero width with weight 1 gives the title all the width left beside the back button.
        bar.addView(label(UiTranslations.t("Продлить доступ"), 18, text, true), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        // Zero height with weight 1 lets the scroll view take the height below the bar, which the
        // keyboard shrinks under the resize input mode.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        form = column();
        form.setPadding(dp(12), dp(4), dp(12), dp(24));
        // Making the form focusable in touch mode lets hideKeyboard and onCreate move focus off
        // the promo field.
        form.setFocusableInTouchMode(true);
        scroll.addView(form, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        heading(form, UiTranslations.t("Текущий доступ"));
        // The email is read from the stored account JSON and is empty if the key is absent.
        TextView email = label(flow.api.store.read().optString("email"), 14, muted, false);
        email.setTextIsSelectable(true);
        add(form, email, 8);
        subscription = label("", 16, text, false);
        add(form, subscription, 6);
        checked = label("", 13, muted, false);
        add(form, checked, 8);

        orderBox = column();
        orderTerms = label("", 16, text, false);
        orderTerms.setTextIsSelectable(true);
        heading(orderBox, UiTranslations.t("Заказ"));
        add(orderBox, orderTerms, 8);
        add(form, orderBox, 8);

        status = label(UiTranslations.t("Загружаем тарифы и статус заказа…"), 14, muted, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(form, status, 8);
        error = label("", 14, errorColor, false);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(form, error, 8);

        purchaseBox = column();
        add(form, purchaseBox, 8);
        heading(purchaseBox, UiTranslations.t("Срок продления"));
        plans = new RadioGroup(this);
        plans.setOrientation(RadioGroup.VERTICAL);
        plans.setContentDescription(UiTranslations.t("Срок продления доступа"));
        add(purchaseBox, plans, 12);

        TextView promoLabel = label(UiTranslations.t("Промокод или код приглашения"), 13, text, true);
        add(purchaseBox, promoLabel, 4);
        promo = new EditText(this);
        // A generated id is needed so the promo label can point at the field with setLabelFor.
        promo.setId(View.generateViewId());
        promoLabel.setLabelFor(promo.getId());
        promo.setTag("billing-promo");
        promo.setSingleLine(true);
        promo.setTextSize(16);
        promo.setTextColor(text);
        promo.setHintTextColor(muted);
        promo.setHint(UiTranslations.t("Необязательно"));
        promo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Limits input to 64 characters.
        promo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        promo.setMinHeight(dp(48));
        promo.setPadding(dp(12), dp(8), dp(12), dp(8));
        promo.setBackground(shape(panel, outline));
        // The field does not restore its own text; flow.promo is the source, and changed() writes
        // it back after recreation.
        promo.setSaveEnabled(false);
        promo.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        add(purchaseBox, promo, 8);
        promo.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Every user edit is forwarded to the flow; edits made by changed() are skipped
            // because binding is set then.
            @Override public void afterTextChanged(Editable value) {
                if (!binding) flow.editPromo(value.toString());
            }
        });
        // The keyboard's Done action does the same as the Apply button.
        promo.setOnEditorActionListener((TextView view, int action, KeyEvent event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                applyCode();
                return true;
            }
            return false;
        });
        apply = button(UiTranslations.t("Применить"), false, this::applyCode);
        add(purchaseBox, apply, 12);
        base = label("", 16, text, false);
        add(purchaseBox, base, 6);
        discount = label("", 16, text, false);
        add(purchaseBox, discount, 8);
        total = label("", 20, text, true);
        total.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(purchaseBox, total, 8);
        // Added to the form rather than purchaseBox, so this notice does not depend on the
        // purchase box being visible.
        availability = label("", 14, muted, false);
        add(form, availability, 8);
        paymentHint = label("", 14, muted, false);
        add(form, paymentHint, 8);

        // Hides the keyboard first so focus leaves the promo field before checkout starts.
        pay = button(UiTranslations.t("Перейти к оплате"), true, () -> {
            hideKeyboard();
            flow.checkout();
        });
        add(form, pay, 8);
        cancel = button(UiTranslations.t("Отменить заказ"), false, this::confirmCancel);
        add(form, cancel, 8);
        cancelHint = label(UiTranslations.t(
                "Чтобы выбрать другой тариф или применить промокод, отмените неоплаченный заказ."), 14, muted, false);
        add(form, cancelHint, 8);
        newPurchase = button(UiTranslations.t("Новое продление"), false, flow::newPurchase);
        add(form, newPurchase, 8);
        refresh = button(UiTranslations.t("Обновить статус"), false, () -> {
            hideKeyboard();
            flow.refresh(true);
        });
        add(form, refresh, 8);
        // Clears activities above an existing AuthActivity in the task and closes this screen.
        login = button(UiTranslations.t("Войти снова"), false, () -> {
            startActivity(new Intent(this, AuthActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
        add(form, login, 8);
        add(form, label(UiTranslations.t(
                "Остаток действующей подписки сохраняется. Новый срок появится после подтверждения сервера."), 14, muted, false), 0);

        setContentView(root);
        form.requestFocus();
        // First render from the flow's current state, which may be restored or retained.
        changed();
        if (saved != null) {
            int y = saved.getInt("scroll");
            // Posted so the scroll runs after layout; scrolling before the content is measured
            // would leave the position at the top.
            scroll.post(() -> scroll.scrollTo(0, y));
        }
        // Set once here, so a caller waiting for a result receives RESULT_OK when this screen
        // closes.
        setResult(RESULT_OK);
    }

    /**
     * Converts dp to pixels and rounds, e.g. 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout result = new LinearLayout(this);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    private TextView label(String value, int size, int color, boolean strong) {
        TextView result = new TextView(this);
        result.setText(value);
        result.setTextSize(size);
        result.setTextColor(color);
        if (strong) result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return result;
    }

    /**
     * Adds a full-width, content-high child with the given bottom gap in dp.
     */
    private void add(LinearLayout parent, View view, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(bottomDp);
        parent.addView(view, params);
    }

    /**
     * Section title with 16 dp above and 8 dp below, marked as an accessibility heading on API 28
     * and above.
     */
    private void heading(LinearLayout parent, String value) {
        TextView title = label(value, 18, text, true);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(16);
        params.bottomMargin = dp(8);
        parent.addView(title, params);
    }

    /**
     * A stroke of 0 means no border, which is how filled buttons are drawn.
     */
    private GradientDrawable shape(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(6));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Filled buttons use the primary fill with no border; outlined ones use the panel fill with an
     * outline border, both under a ripple. Both min-height setters are called because TextView and
     * View keep separate minimums, giving a 48 dp touch target.
     */
    private Button button(String value, boolean filled, Runnable action) {
        Button result = new Button(this);
        result.setText(value);
        result.setAllCaps(false);
        result.setTextSize(14);
        result.setMinHeight(dp(48));
        result.setMinimumHeight(dp(48));
        result.setMinWidth(0);
        result.setMinimumWidth(0);
        result.setPadding(dp(12), dp(8), dp(12), dp(8));
        result.setTextColor(filled ? onPrimary : primary);
        result.setBackground(new RippleDrawable(
                ColorStateList.valueOf(dark ? 0x446FA4EA : 0x33245BB5),
                shape(filled ? primary : panel, filled ? 0 : outline), null));
        result.setOnClickListener(view -> action.run());
        return result;
    }

    /**
     * Disabled views are also drawn at half opacity so the state is visible.
     */
    private void enabled(View view, boolean value) {
        view.setEnabled(value);
        view.setAlpha(value ? 1 : .5f);
    }

    /**
     * Hides the soft keyboard for the form's window and moves focus to the form so the promo field
     * loses it.
     */
    private void hideKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(form.getWindowToken(), 0);
        form.requestFocus();
    }

    /**
     * Applying a code asks the flow for a new price calculation with the current plan and promo.
     */
    private void applyCode() {
        hideKeyboard();
        flow.calculate();
    }

    /**
     * Returns silently when the flow does not allow cancelling. The order id is captured before
     * the dialog opens, so confirming cancels the order the dialog described even if flow.order
     * changes meanwhile.
     */
    private void confirmCancel() {
        if (!flow.canCancel()) return;
        final String orderId = flow.order.id;
        new AlertDialog.Builder(this)
                .setTitle(UiTranslations.t("Отменить заказ?"))
                .setMessage(UiTranslations.t("Заказ на ")
                        + BillingData.money(flow.order.amount)
                        + UiTranslations.t(". После подтверждения отмены можно выбрать новый тариф и промокод."))
                .setNegativeButton(UiTranslations.t("Оставить заказ"), null)
                .setPositiveButton(UiTranslations.t("Отменить заказ"), (dialog, which) -> {
                    hideKeyboard();
                    flow.cancelOrder(orderId);
                })
                .show();
    }

    /**
     * Returns early before views exist or once the activity is finishing or destroyed, since the
     * flow may call back at those times.
     */
    @Override public void changed() {
        if (form == null || isFinishing() || isDestroyed()) return;
        binding = true;
        JSONObject stored = flow.api.store.read();
        // The current time is passed in seconds.
        subscription.setText(AccountPanel.subscriptionText(stored.optJSONObject("subscription"),
                System.currentTimeMillis() / 1000L));
        long checkedAt = stored.optLong("checked_at");
        // Preference order: fresh from server, then stored data with its check time when that is
        // above 0, then a not-loaded notice.
        checked.setText(flow.accountFresh
                ? UiTranslations.t("Данные обновлены с сервера")
                : checkedAt > 0
                ? UiTranslations.t("Сохранённые данные - ") + AccountPanel.date(checkedAt)
                : UiTranslations.t("Данные аккаунта ещё не загружены"));
        // Cancelling wins over busy, which wins over the flow's message; an empty result hides the
        // line.
        status.setText(flow.cancelling ? UiTranslations.t("Отменяем заказ…")
                : flow.busy ? UiTranslations.t("Обновляем заказ и доступ…") : flow.message);
        status.setVisibility(status.length() == 0 ? View.GONE : View.VISIBLE);
        error.setText(flow.error);
        error.setVisibility(error.length() == 0 ? View.GONE : View.VISIBLE);
        // An order is unrelated when a request is unresolved, the order's id differs from that
        // request's id, and the order is not pending; such an order is hidden.
        boolean pending = flow.order != null && flow.order.pending();
        boolean unresolved = flow.unresolved();
        boolean unrelated = unresolved && flow.order != null
                && !flow.order.id.equals(flow.requestId) && !pending;
        orderBox.setVisibility(flow.order != null && !unrelated ? View.VISIBLE : View.GONE);
        if (flow.order != null) {
            BillingData.Order order = flow.order;
            // The plan label comes from the catalogue when it knows the plan, otherwise the raw
            // plan value is shown.
            BillingData.Plan plan = flow.data == null ? null : flow.data.plan(order.plan);
            orderTerms.setText(UiTranslations.t("Заказ ") + order.id + "\n"
                    + (plan == null ? order.plan : UiTranslations.t(plan.label))
                    + UiTranslations.t("\nСтоимость: ") + BillingData.money(order.base)
                    + UiTranslations.t("\nСкидка: ") + BillingData.money(order.discount)
                    + UiTranslations.t("\nИтого: ") + BillingData.money(order.amount)
                    + UiTranslations.t("\nПромокод: ")
                    + (order.promo.isEmpty() ? UiTranslations.t("Не применён") : order.promo)
                    + (order.periodEnd > 0 ? UiTranslations.t("\nНовый срок: до ")
                    + AccountPanel.date(order.periodEnd) : "")
                    + (order.mode.equals("test") && order.amount > 0
                    ? UiTranslations.t("\nТестовый заказ. Оплата не продлевает доступ.") : ""));
        }

        boolean canPickPlan = true;
        if (flow.data != null) {
            // Rebuild the plan buttons only when the catalogue itself changed.
            StringBuilder catalogueId = new StringBuilder();
            // Appends id, label and amount of every plan, so any change in one of these, or in
            // plan order, gives a different key and a rebuild.
            for (BillingData.Plan plan : flow.data.plans) catalogueId.append(plan.id)
                    .append(plan.label).append(plan.amount);
            if (!catalogue.equals(catalogueId.toString())) {
                catalogue = catalogueId.toString();
                // Each radio button gets a fresh id and carries its plan id as tag, which the
                // listener and the sync loop below compare with.
                plans.removeAllViews();
                for (BillingData.Plan plan : flow.data.plans) {
                    RadioButton option = new RadioButton(this);
                    option.setId(View.generateViewId());
                    option.setTag(plan.id);
                    option.setText(UiTranslations.t(plan.label) + " - " + BillingData.money(plan.amount));
                    option.setTextSize(16);
                    option.setTextColor(text);
                    option.setMinHeight(dp(48));
                    option.setMinimumHeight(dp(48));
                    option.setPadding(dp(8), dp(8), dp(8), dp(8));
                    option.setButtonTintList(new ColorStateList(
                            new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                            new int[]{primary, muted}));
                    plans.addView(option, new RadioGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                // Maps the checked radio id back to its plan id; skipped during binding so
                // programmatic checks do not change the flow's plan.
                plans.setOnCheckedChangeListener((group, checked) -> {
                    if (binding) return;
                    View selected = group.findViewById(checked);
                    if (selected != null) flow.selectPlan((String) selected.getTag());
                });
            } else canPickPlan = true;
        }
        // Runs on every render, under binding, so the checked button always follows flow.plan and
        // the others are unchecked.
        for (int i = 0; i < plans.getChildCount(); i++) {
            RadioButton option = (RadioButton) plans.getChildAt(i);
            option.setChecked(flow.plan.equals(option.getTag()));
            enabled(option, flow.canEdit());
        }
        // The text is rewritten only when it differs, so normal typing, already forwarded to the
        // flow, keeps its cursor position.
        if (!promo.getText().toString().equals(flow.promo)) {
            promo.setText(flow.promo);
            promo.setSelection(promo.length());
        }
        enabled(promo, flow.canEdit());
        enabled(apply, flow.canEdit() && !flow.quoting);
        apply.setText(UiTranslations.t(flow.quoting ? "Рассчитываем…" : "Применить"));
        // The purchase controls show only when the catalogue allows purchase, no terminal order,
        // no pending order and no review state.
        purchaseBox.setVisibility(flow.data != null && flow.data.canPurchase
                && !flow.terminal() && !pending && !flow.review() ? View.VISIBLE : View.GONE);
        // While a request is unresolved, show the quote it was made with.
        BillingData.Plan selected = flow.data == null ? null : flow.data.plan(flow.plan);
        // When no quote applies, shown is null: discount and total read as needing calculation,
        // and the price falls back to the selected plan's amount, or "-" with no plan.
        BillingData.Quote shown = unresolved ? flow.intentQuote
                : flow.quoteCurrent() ? flow.quote : null;
        base.setText(UiTranslations.t("Стоимость тарифа: ") + (shown != null
                ? BillingData.money(shown.base)
                : selected == null ? "-" : BillingData.money(selected.amount)));
        discount.setText(UiTranslations.t("Скидка: ") + (shown == null
                ? UiTranslations.t("нужен расчёт") : BillingData.money(shown.discount)));
        total.setText(UiTranslations.t("Итого: ") + (shown == null
                ? UiTranslations.t("нужен расчёт") : BillingData.money(shown.amount)));

        // Label priority: busy, then retrying or continuing an unresolved request, then continuing
        // a pending order, then free activation when the quote total is 0, then the normal payment
        // label.
        pay.setText(flow.busy ? UiTranslations.t("Подождите…") : UiTranslations.t(
                unresolved ? (pending ? "Продолжить оплату" : "Повторить запрос")
                        : pending ? "Продолжить оплату"
                        : (shown != null && shown.amount == 0) ? "Активировать доступ"
                        : "Перейти к оплате"));
        boolean payVisible = flow.data != null && flow.data.canPurchase
                && !flow.terminal() && !flow.review();
        pay.setVisibility(payVisible ? View.VISIBLE : View.GONE);
        // Pay also needs loaded data and no expired session, and is enabled for a pending order,
        // an unresolved request or whenever the flow allows a purchase.
        enabled(pay, !flow.busy && !flow.quoting && !flow.sessionExpired
                && flow.loaded && (pending || unresolved || flow.canPurchase()));
        boolean free = shown != null && shown.amount == 0;
        // The retry note applies to an unresolved request without a pending order; otherwise a
        // zero total shows the free activation note.
        paymentHint.setText(UiTranslations.t(unresolved && !pending
                ? "Сохранены тариф и промокод запроса. Повтор не создаёт новую покупку."
                : free ? "Бесплатная активация без оплаты."
                : "Оплата откроется в защищённом окне поверх приложения. После оплаты закройте окно и обновите статус."));
        paymentHint.setVisibility(payVisible ? View.VISIBLE : View.GONE);
        // Cancelling and its hint are shown only for a pending order, while enabling still depends
        // on the flow.
        cancel.setVisibility(pending ? View.VISIBLE : View.GONE);
        enabled(cancel, flow.canCancel());
        cancel.setText(UiTranslations.t(flow.cancelling ? "Отменяем заказ…" : "Отменить заказ"));
        cancelHint.setVisibility(pending ? View.VISIBLE : View.GONE);
        availability.setText(flow.data != null && !flow.data.available
                ? UiTranslations.t("Оплата временно недоступна. Бесплатную активацию можно выполнить с подходящим промокодом.") : "");
        // Hidden while an order is pending, even if payments are unavailable.
        availability.setVisibility(availability.length() != 0 && !pending ? View.VISIBLE : View.GONE);
        // After a cancelled order the button offers a new plan choice; after another terminal
        // order it offers to extend again.
        newPurchase.setText(UiTranslations.t(flow.order != null && flow.order.status.equals("cancelled")
                ? "Выбрать новый тариф" : "Продлить ещё"));
        newPurchase.setVisibility(flow.terminal() && flow.data != null && flow.data.canPurchase
                ? View.VISIBLE : View.GONE);
        enabled(newPurchase, !flow.busy && !flow.quoting && !flow.sessionExpired);
        enabled(refresh, !flow.busy && !flow.quoting && !flow.sessionExpired && canPickPlan);
        login.setVisibility(flow.sessionExpired ? View.VISIBLE : View.GONE);
        binding = false;
    }

    /**
     * URLs that fail BillingData.safePaymentUrl are dropped without any message. The page opens in
     * a Custom Tab with sharing off and the screen's colour scheme.
     */
    @Override public void openPayment(String url) {
        if (!BillingData.safePaymentUrl(url)) return;
        try {
            CustomTabsIntent intent = new CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                    .setColorScheme(dark ? CustomTabsIntent.COLOR_SCHEME_DARK : CustomTabsIntent.COLOR_SCHEME_LIGHT)
                    .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(surface).setNavigationBarColor(surface).build())
                    .build();
            // The browsable category limits handlers to ones that accept links from a browser.
            intent.intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.launchUrl(this, Uri.parse(url));
        } catch (ActivityNotFoundException missing) {
            // With no app able to open the tab, the error is stored in the flow and the screen
            // redrawn so the user can retry with the continue button.
            flow.error = UiTranslations.t("Не найден браузер. Установите браузер и нажмите «Продолжить оплату».");
            changed();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Skipped when finishing, e.g. after the session check in onCreate redirected to sign-in.
        if (flow != null && !isFinishing()) flow.resume(this);
    }

    @Override protected void onPause() {
        // The flow is paused before the superclass call, while the activity is still fully set up.
        if (flow != null) flow.pause();
        super.onPause();
    }

    /**
     * The new instance picks this flow up through getLastNonConfigurationInstance in onCreate.
     */
    @Override public Object onRetainNonConfigurationInstance() { return flow; }

    @Override public void onSaveInstanceState(Bundle saved) {
        // Saves the flow state and scroll position, which onCreate reads back under the same keys.
        if (flow != null) saved.putBundle("billing", flow.save());
        if (scroll != null) saved.putInt("scroll", scroll.getScrollY());
        super.onSaveInstanceState(saved);
    }

    @Override public void onDestroy() {
        // The flow is closed only on a real destroy; during a configuration change the same flow
        // passes to the new instance.
        if (flow != null && !isChangingConfigurations()) flow.close();
        super.onDestroy();
    }
}
