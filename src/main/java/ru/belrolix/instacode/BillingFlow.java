/*
 * Keeps the state of a purchase screen on the Android main thread and runs every network call on
 * one single-thread worker. refresh loads billing data and the account, calculate fetches a price
 * quote, checkout saves a purchase request and then submits it, and cancelOrder cancels a pending
 * order. Each worker result is posted back to the main handler, which updates the shared fields,
 * calls the listener through notifyChange and reschedules polling. Callers pair resume with pause,
 * and close drops any result that arrives later. The busy and quoting flags keep these
 * user-started requests from overlapping.
 */
package ru.belrolix.instacode;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import ru.belrolix.instacode.BillingData.Order;
import ru.belrolix.instacode.BillingData.Quote;

final class BillingFlow {
    /**
     * Milliseconds between status polls, because postDelayed takes milliseconds; POLL_LIMIT caps
     * the polls made after each resume or user refresh.
     */
    static final long POLL_DELAY = 15_000;
    static final int POLL_LIMIT = 8;

    interface Listener { void changed(); void openPayment(String url); }

    final ApiClient api;
    /**
     * A single thread runs tasks one at a time in submission order, and that includes the intent
     * clears queued by clearIntent.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Polls call refresh with false, so they use up the poll budget instead of resetting it.
     */
    private final Runnable poll = () -> refresh(false);

    BillingData data;
    Order order;
    Quote quote;
    /**
     * busy marks a refresh, cancel or checkout in flight and quoting marks a quote in flight;
     * sessionExpired, once set by showError, blocks editing, purchase, cancel and polling.
     */
    boolean loaded, busy, quoting, accountFresh, cancelling, sessionExpired;

    /**
     * dismissedOrder holds the id of a finished order the user has moved past, so terminal() stops
     * reporting it.
     */
    String plan = "", promo = "", message = "", error = "", dismissedOrder = "";
    /**
     * A non-empty requestId marks a saved purchase request whose outcome is unknown; requestPlan
     * and requestPromo hold the terms it was sent with.
     */
    String requestId = "", requestPlan = "", requestPromo = "";
    Quote intentQuote;

    private Listener listener;
    private boolean visible, closed, everResumed;
    /**
     * revision is bumped by each change that makes a quote stale, and calculate compares it to
     * discard late results; polls is the remaining poll budget.
     */
    private int revision, polls;
    /**
     * Holds the promo that came back with the last successful quote; quoteCurrent compares it with
     * the current promo.
     */
    private String quoteInput = "";

    /**
     * A restored bundle is applied only when its owner email equals the current account's, so one
     * account's selection is not shown to another. A valid saved intent then overrides plan and
     * promo.
     */
    BillingFlow(ApiClient api, Bundle restored) {
        this.api = api;
        String owner = api.store.read().optString("email");
        if (restored != null && owner.equals(restored.getString("owner"))) {
            plan = restored.getString("plan", "");
            promo = restored.getString("promo", "");
            dismissedOrder = restored.getString("dismissed", "");
        }
        // Restore an unfinished purchase request only if its id is a random (v4) UUID and its plan is known.
        JSONObject saved = api.billingIntent();
        if (saved != null) {
            String id = saved.optString("request_id");
            String savedPlan = saved.optString("plan");
            try {
                UUID parsed = UUID.fromString(id);
                // variant() 2 is the IETF variant. A missing id gives an empty string,
                // UUID.fromString throws IllegalArgumentException, and the catch below leaves no
                // request restored.
                if (parsed.version() == 4 && parsed.variant() == 2 && BillingData.PLAN_IDS.contains(savedPlan)) {
                    requestId = id;
                    requestPlan = savedPlan;
                    requestPromo = saved.optString("promo_code");
                    plan = requestPlan;
                    promo = requestPromo;
                    if (saved.optJSONObject("quote") != null) {
                        try {
                            Quote savedQuote = new Quote(saved.getJSONObject("quote"));
                            // The saved quote is kept only when it matches the restored plan and
                            // promo; a malformed quote is ignored while the request itself stays
                            // restored.
                            if (savedQuote.plan.equals(plan) && savedQuote.promo.equals(promo)) intentQuote = savedQuote;
                        } catch (Exception ignored) {}
                    }
                }
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Holds only the selection and the dismissed id, tagged with the owner; the purchase request
     * is stored separately through api.saveBillingIntent.
     */
    Bundle save() {
        Bundle b = new Bundle();
        b.putString("owner", api.store.read().optString("email"));
        b.putString("plan", plan); b.putString("promo", promo); b.putString("dismissed", dismissedOrder);
        return b;
    }

    void resume(Listener next) {
        listener = next; visible = true; polls = POLL_LIMIT;
        boolean returning = everResumed; everResumed = true;
        // On every resume after the first, the old quote is dropped, so a purchase needs a fresh
        // price.
        if (returning) quote = null;
        // While a request is in flight, this only redraws, because the posted result will update
        // the state itself.
        if (busy || quoting) notifyChange(); else refresh(false);
    }

    /**
     * Results that arrive while paused still update the fields, but they notify no one and do not
     * start polling.
     */
    void pause() { visible = false; listener = null; main.removeCallbacks(poll); }

    /**
     * shutdown lets tasks already queued finish but accepts no new ones, and closed makes their
     * posted callbacks return early.
     */
    void close() { pause(); closed = true; worker.shutdown(); }

    private void notifyChange() { if (visible && listener != null) listener.changed(); }

    private void schedule() {
        main.removeCallbacks(poll);
        // Polling runs only while the screen is visible, open, signed in and idle with a pending
        // order. With 8 polls 15 s apart, a pending order is checked for about two minutes after
        // each resume or user refresh.
        if (visible && !closed && !sessionExpired && order != null && order.pending() && polls > 0 && !busy && !quoting) {
            polls--;
            main.postDelayed(poll, POLL_DELAY);
        }
    }

    boolean unresolved() { return !requestId.isEmpty(); }

    /**
     * A new plan cannot be chosen while a request is unresolved or the order is pending or under
     * review.
     */
    boolean locked() { return unresolved() || order != null && (order.pending() || order.review()); }

    /**
     * Reports a finished order, neither pending nor under review, that the user has not yet
     * dismissed with newPurchase or a cancel.
     */
    boolean terminal() { return !unresolved() && order != null && !order.pending() && !order.review() && !order.id.equals(dismissedOrder); }

    boolean review() { return !unresolved() && order != null && order.review(); }

    boolean canEdit() { return loaded && data != null && data.canPurchase && !locked() && !terminal() && !busy && !sessionExpired; }

    /**
     * calculate sets promo and quoteInput to the promo returned with the quote, so the quote stays
     * current until the promo is edited.
     */
    boolean quoteCurrent() { return quote != null && quote.plan.equals(plan) && quoteInput.equals(promo); }

    boolean canPurchase() {
        // A free quote (amount 0) can be bought even when data.available is false.
        return canEdit() && !quoting && quoteCurrent() && (quote.amount == 0 || data.available);
    }

    void editPromo(String value) {
        // Unlike selectPlan, editing the promo does not start a new quote; the user triggers
        // calculate separately.
        if (!canEdit() || promo.equals(value)) return;
        promo = value; invalidate(); notifyChange();
    }

    void selectPlan(String value) {
        // The plan must exist in the loaded data; otherwise the call is ignored.
        if (!canEdit() || plan.equals(value) || data.plan(value) == null) return;
        plan = value; invalidate(); notifyChange(); calculate();
    }

    private void invalidate() {
        // Bumping revision makes any quote still in flight be ignored when it arrives.
        revision++; quote = null; error = "";
        message = UiTranslations.t("Стоимость нужно рассчитать заново.");
    }

    void newPurchase() {
        if (busy || quoting || locked() || !loaded || data == null || !data.canPurchase || sessionExpired) return;
        // Recording the finished order as dismissed makes terminal() false, so canEdit can become
        // true again before the new quote is fetched.
        dismissedOrder = order == null ? "" : order.id; invalidate(); notifyChange(); calculate();
    }

    /**
     * Billing data and the account are fetched independently, so a failed account call does not
     * discard fresh billing data. A user request resets the poll budget.
     */
    void refresh(boolean userRequest) {
        main.removeCallbacks(poll);
        if (closed || busy || quoting) return;
        if (userRequest) polls = POLL_LIMIT;
        busy = true; error = ""; accountFresh = false; notifyChange();
        worker.execute(() -> {
            BillingData received = null;
            Exception failure = null;
            Exception accountFailure = null;
            try { received = new BillingData(api.billing()); } catch (Exception exception) { failure = exception; }
            try { api.me(); } catch (Exception exception) { accountFailure = exception; }
            BillingData finalData = received; Exception finalFailure = failure; Exception finalAccount = accountFailure;
            main.post(() -> {
                if (closed) return;
                busy = false; accountFresh = finalAccount == null;
                if (finalData != null) {
                    data = finalData; loaded = true; order = finalData.order;
                    // The selection follows a pending order, or an order under review when no
                    // request is unresolved or when that order is the request's own.
                    if (order != null && (order.pending() || order.review() && (!unresolved() || order.id.equals(requestId)))) {
                        plan = order.plan; promo = order.promo; quote = null;
                    }
                    // An unknown selection falls back to the first plan, for example the initial
                    // empty plan on first load.
                    if (data.plan(plan) == null && !data.plans.isEmpty()) plan = data.plans.get(0).id;
                    message = statusMessage();
                    // The saved request counts as settled once the server shows its order, or any
                    // pending order, and clearIntent wipes it from memory and storage.
                    if (unresolved() && order != null && (order.id.equals(requestId) || order.pending())) clearIntent();
                } else {
                    // A failed load clears loaded, which disables editing and checkout until a
                    // refresh succeeds.
                    loaded = false; quote = null; showError(finalFailure, false);
                }
                // showError overwrites error, so an account failure replaces a billing error
                // message, and a 401 or 403 here ends the session.
                if (finalAccount != null) showError(finalAccount, false);
                notifyChange(); schedule();
                // An automatic quote starts only when no promo is entered and both calls
                // succeeded.
                if (visible && canEdit() && quote == null && promo.isEmpty() && !quoting && finalFailure == null && finalAccount == null) calculate();
            });
        });
    }

    void calculate() {
        if (!canEdit() || quoting) return;
        quoting = true; quote = null; error = ""; message = UiTranslations.t("Рассчитываем стоимость…");
        // Snapshots revision and the inputs, so the result can be matched against the state it was
        // requested for.
        int currentRevision = revision; String selectedPlan = plan; String input = promo; notifyChange();
        worker.execute(() -> {
            Quote received = null; Exception failure = null;
            try {
                received = new Quote(api.billingQuote(selectedPlan, input));
                // A quote for a different plan is treated as a failure.
                if (!received.plan.equals(selectedPlan)) throw BillingData.invalid();
            } catch (Exception exception) { failure = exception; }
            Quote finalQuote = received; Exception finalFailure = failure;
            main.post(() -> {
                if (closed) return;
                quoting = false;
                // Ignore results of quotes requested before the plan or promo code changed.
                if (currentRevision == revision) {
                    if (finalFailure == null) {
                        // The promo returned by the server replaces the typed one. The message
                        // differs for no promo, a promo starting with "KG-", and any other promo.
                        quote = finalQuote; promo = finalQuote.promo; quoteInput = promo;
                        message = UiTranslations.t(promo.isEmpty() ? "Стоимость рассчитана сервером."
                            : promo.startsWith("KG-") ? "Приглашение применено. Скидка 15%."
                            : "Промокод применён."); error = "";
                    } else {
                        // pricing set to true makes a 404 or 405 show the dedicated message that
                        // pricing is unavailable.
                        quote = null; message = UiTranslations.t("Стоимость не рассчитана."); showError(finalFailure, true);
                    }
                }
                // Even a stale result clears quoting and reschedules, because schedule does
                // nothing while quoting is set.
                notifyChange(); schedule();
            });
        });
    }

    /**
     * Only pending orders with a positive amount can be cancelled.
     */
    boolean canCancel() { return loaded && order != null && order.pending() && order.amount > 0 && !busy && !quoting && !sessionExpired; }

    void cancelOrder(String expectedId) {
        // expectedId makes sure the order being cancelled is the one the user saw.
        if (closed || !canCancel() || !order.id.equals(expectedId)) return;
        busy = true; cancelling = true; accountFresh = false; error = "";
        message = UiTranslations.t("Отменяем заказ…"); main.removeCallbacks(poll); notifyChange();
        worker.execute(() -> {
            Order received = null; Exception failure = null; Exception accountFailure = null;
            try {
                received = new Order(api.cancelPurchase(expectedId));
                // A response for a different order is treated as a failure.
                if (!received.id.equals(expectedId)) throw BillingData.invalid();
            } catch (Exception exception) { failure = exception; }
            // The account is refreshed only after a cancellation response arrives.
            if (received != null) { try { api.me(); } catch (Exception exception) { accountFailure = exception; } }
            Order finalOrder = received; Exception finalFailure = failure; Exception finalAccount = accountFailure;
            main.post(() -> {
                if (closed) return;
                busy = false; cancelling = false; accountFresh = finalOrder != null && finalAccount == null;
                if (finalFailure != null) {
                    // On failure the order is left unchanged.
                    showError(finalFailure, false); message = UiTranslations.t("Отмена не подтверждена. Обновите статус или повторите отмену.");
                } else {
                    // Bumping revision discards any older quote result.
                    order = finalOrder; quote = null; revision++;
                    if (finalOrder.status.equals("cancelled")) {
                        // A cancelled order is dismissed right away, so the form opens with its
                        // plan and promo.
                        if (unresolved()) clearIntent(); dismissedOrder = order.id; plan = order.plan; promo = order.promo;
                        message = UiTranslations.t("Заказ отменён. Можно выбрать тариф и применить промокод.");
                    } else if (order.pending()) {
                        // If the order is still pending, the server's cancelReason is shown when
                        // it gives one.
                        error = order.cancelReason.isEmpty() ? UiTranslations.t("Отмена не подтверждена. Обновите статус.") : order.cancelReason;
                        message = UiTranslations.t("Заказ остаётся неоплаченным; его условия сохранены.");
                    } else message = statusMessage();
                    if (finalAccount != null) showError(finalAccount, false);
                }
                notifyChange(); schedule();
                if (visible && finalFailure == null && finalAccount == null && canEdit() && promo.isEmpty()) calculate();
            });
        });
    }

    /**
     * A pending order goes straight to a refresh if it is free, or to its payment page if not. An
     * unresolved request is resent with its saved id and terms. Otherwise a new request is built
     * from the current quote.
     */
    void checkout() {
        if (closed || busy || quoting || sessionExpired || !loaded) return;
        if (order != null && order.pending()) {
            if (order.amount == 0) refresh(true); else open(order);
            return;
        }
        boolean retry = unresolved();
        if (!retry) {
            if (!canPurchase()) return;
            // The terms come from the accepted quote, not from the editable plan and promo fields.
            requestId = UUID.randomUUID().toString(); requestPlan = quote.plan; requestPromo = quote.promo; intentQuote = quote;
        }
        // Snapshots are taken because the fields may change on the main thread while the worker
        // runs.
        String id = requestId; String selectedPlan = requestPlan; String selectedPromo = requestPromo; Quote accepted = intentQuote;
        busy = true; error = ""; message = UiTranslations.t("Сохраняем запрос…"); main.removeCallbacks(poll); notifyChange();
        worker.execute(() -> {
            Order received = null; Exception failure = null; Exception accountFailure = null; boolean persisted = false;
            try {
                // Persist the request before sending it so an unknown outcome can be retried with the same id.
                JSONObject intent = new JSONObject().put("request_id", id)
                    .put("plan", selectedPlan).put("promo_code", selectedPromo);
                if (accepted != null) intent.put("quote", new JSONObject()
                    .put("plan", accepted.plan).put("promo_code", accepted.promo)
                    .put("base_amount", accepted.base).put("discount_amount", accepted.discount)
                    .put("amount", accepted.amount).put("currency", accepted.currency));
                api.saveBillingIntent(intent); persisted = true;
                received = new Order(api.purchase(selectedPlan, selectedPromo, id));
            }
            catch (Exception exception) { failure = exception; }
            // After a response, the stored intent is cleared and the account refreshed; a failed
            // clear is ignored.
            if (received != null) { try { api.saveBillingIntent(null); } catch (Exception ignored) {} try { api.me(); } catch (Exception exception) { accountFailure = exception; } }
            Order finalOrder = received; Exception finalFailure = failure; Exception finalAccount = accountFailure; boolean finalPersisted = persisted;
            main.post(() -> {
                if (closed) return;
                busy = false; accountFresh = finalOrder != null && finalAccount == null;
                if (finalFailure != null) {
                    // A new request is dropped only if it was never saved or the server rejected
                    // it outright. After a timeout that follows a successful save, it stays saved
                    // for a retry. A retried request is never dropped here.
                    if (!retry && (!finalPersisted || definitelyRejected(finalFailure))) { clearIntent(); quote = null; }
                    showError(finalFailure, false); message = statusMessage();
                    if (unresolved()) error += UiTranslations.t(" Запрос сохранён. Повторите его с теми же условиями.");
                } else {
                    // The stored intent was already cleared on the worker, so only the fields in
                    // memory are reset.
                    order = finalOrder; requestId = requestPlan = requestPromo = ""; intentQuote = null; quote = null;
                    plan = order.plan; promo = order.promo; message = statusMessage();
                    if (finalAccount != null) showError(finalAccount, false);
                    // Open the payment page automatically only if the server kept the terms the user accepted.
                    boolean matchesAccepted = accepted != null && accepted.plan.equals(order.plan) && accepted.promo.equals(order.promo)
                        && accepted.amount == order.amount && accepted.base == order.base && accepted.discount == order.discount;
                    // Free orders and orders that are no longer pending never open the payment
                    // page.
                    if (order.pending() && order.amount > 0) {
                        if (matchesAccepted && visible && !sessionExpired) open(order);
                        else message = UiTranslations.t("Заказ сохранён. Проверьте условия и нажмите «Продолжить оплату».");
                    }
                }
                notifyChange(); schedule();
            });
        });
    }

    // Statuses for which the server surely did not create the order.
    private static boolean definitelyRejected(Exception failure) {
        // Non-API exceptions, such as I/O errors, leave the outcome unknown, so they return false;
        // only 400, 422 and 429 count as rejection.
        if (!(failure instanceof ApiClient.ApiException)) return false;
        int status = ((ApiClient.ApiException) failure).status;
        return status == 400 || status == 422 || status == 429;
    }

    private void clearIntent() {
        // The fields are cleared at once, and the stored intent is cleared later on the worker
        // with errors ignored.
        requestId = requestPlan = requestPromo = ""; intentQuote = null; worker.execute(() -> { try { api.saveBillingIntent(null); } catch (Exception ignored) {} });
    }

    private void open(Order pending) {
        // The link opens only while visible, and only after BillingData.safePaymentUrl accepts it.
        if (!visible || listener == null) return;
        if (!BillingData.safePaymentUrl(pending.url)) {
            error = UiTranslations.t("Не удалось открыть ссылку заказа. Обновите статус или обратитесь в поддержку ACME.");
            notifyChange(); return;
        }
        message = UiTranslations.t("Ожидаем подтверждение оплаты"); listener.openPayment(pending.url);
    }

    String statusMessage() {
        // An account that cannot purchase returns early. Otherwise the order status sets the text,
        // an unresolved request overrides it unless the order is pending, and a stale-data note is
        // added at the end.
        if (data != null && !data.canPurchase) return UiTranslations.t("У вас уже есть доступ без ограничения срока.");
        String result = "";
        if (order != null) {
            if (order.pending()) result = UiTranslations.t("Ожидаем подтверждение оплаты");
            else if (order.review()) result = UiTranslations.t("Заказ на ручной проверке. Обратитесь в поддержку ACME. Повторно оплачивать его не нужно.");
            else if (order.status.equals("cancelled")) result = UiTranslations.t("Заказ отменён. Для нового продления выберите тариф заново.");
            else if (order.status.equals("paid")) result = UiTranslations.t(order.provider.equals("promocode") ? "Доступ активирован по промокоду." : "Оплата подтверждена сервером.");
        }
        // For example, an unresolved request alongside a cancelled order shows the unknown-result
        // text instead of the cancellation.
        if (unresolved() && (order == null || !order.pending())) result = UiTranslations.t("Результат запроса ещё не известен. Повторите сохранённый запрос.");
        if (data != null && data.stale) result += UiTranslations.t(" Проверка оплаты временно недоступна. Обновите статус позже.");
        return result;
    }

    private void showError(Exception failure, boolean pricing) {
        if (failure instanceof ApiClient.ApiException) {
            int status = ((ApiClient.ApiException) failure).status;
            // A 401 or 403 marks the session expired, drops the quote and stops polling.
            if (status == 401 || status == 403) {
                sessionExpired = true; quote = null;
                error = UiTranslations.t("Сессия истекла или доступ к аккаунту ограничен. Войдите снова.");
                main.removeCallbacks(poll); return;
            }
            if (pricing && (status == 404 || status == 405)) {
                error = UiTranslations.t("Расчёт стоимости пока недоступен: сервер ещё не обновлён для промокодов. Повторите позже или обратитесь в поддержку ACME.");
                return;
            }
            // Other API statuses show the exception's own message; anything else gets a generic
            // connection message.
            error = failure.getMessage();
        } else error = UiTranslations.t("Нет связи с сервером или получен некорректный ответ. Проверьте интернет и нажмите «Обновить статус».");
    }
}
