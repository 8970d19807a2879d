/*
 * Billing and referral part of the stand-in server (see StandInServer): plans, quotes, orders and
 * invitation codes in memory. Not the real service. Orders stay unpaid until a test's own call
 * (StandInServer.markPaid) pays them; no payment is taken.
 */
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.StandInServer.Account;
import stubs.StandInServer.Fail;

final class StandInBilling {
    static final List<String> PLANS = Arrays.asList("pro_1m", "pro_3m", "pro_6m", "pro_1y");
    private static final String[] LABELS = {"Про 1 месяц", "Про 3 месяца", "Про 6 месяцев", "Про 1 год"};
    /** Prices in kopecks, days of access, and the inviter's bonus days per plan. */
    private static final long[] PRICES = {99_000, 269_000, 499_000, 899_000};
    private static final int[] DAYS = {30, 90, 180, 365}, BONUS = {10, 20, 30, 60};
    static final int INVITATION_PERCENT = 15;
    static final long BONUS_DELAY = 7 * 86400;
    static final Map<String, Integer> promos = new HashMap<>();
    private static final List<Order> orders = new ArrayList<>();
    private static final List<Bonus> bonuses = new ArrayList<>();
    private static int lastNumber = 1000;

    private static final class Order {
        String id, plan, promo, status = "pending", payUrl; long base, discount, amount, periodEnd; Account account;
    }

    private static final class Bonus {
        Account inviter; int days; long eligibleAt, grantedAt; String state = "pending";
    }

    private StandInBilling() {}

    static JSONObject route(boolean post, String path, Account account, JSONObject request) throws Exception {
        if (!post && path.equals("/v1/me/billing")) {
            Order latest = null;
            for (Order o : orders) if (o.account == account) latest = o;
            JSONArray plans = new JSONArray();
            for (int i = 0; i < PLANS.size(); i++) plans.put(new JSONObject().put("id", PLANS.get(i)).put("label", LABELS[i]).put("amount", PRICES[i]));
            return new JSONObject().put("available", true).put("can_purchase", !account.unlimited).put("stale", false)
                    .put("plans", plans).put("order", latest == null ? JSONObject.NULL : json(latest));
        }
        if (post && path.equals("/v1/me/billing/quote")) {
            Order quote = quote(account, request.optString("plan"), request.optString("promo_code"));
            return terms(quote);
        }
        if (post && path.equals("/v1/me/billing")) return json(purchase(account, request));
        if (post && path.matches("/v1/me/billing/[0-9a-f-]{36}/cancel")) {
            Order order = find(path.split("/")[4]);
            if (order == null || order.account != account) throw new Fail(404, "Заказ не найден.");
            if (order.status.equals("paid")) throw new Fail(409, "Оплаченный заказ нельзя отменить.");
            order.status = "cancelled";
            return json(order);
        }
        if (!post && path.equals("/v1/me/referrals")) return referrals(account);
        if (post && path.equals("/v1/me/referrals/claim")) {
            String code = request.optString("code").trim().toUpperCase(Locale.ROOT);
            checkInvitation(account, code);
            account.invitedBy = code;
            return referrals(account);
        }
        throw new Fail(404, "Не найдено.");
    }

    /**
     * An empty code applies the account's own invitation while it has not paid yet; an invitation
     * gives 15% on the first purchase and does not combine with promo codes.
     */
    private static Order quote(Account account, String plan, String code) throws Fail {
        int index = PLANS.indexOf(plan);
        if (index < 0) throw new Fail(422, "Неизвестный тариф.");
        code = code.trim().toUpperCase(Locale.ROOT);
        int percent = 0;
        if (code.isEmpty() && account.invitedBy != null && !account.paidOnce) code = account.invitedBy;
        if (code.startsWith("KG-")) { checkInvitation(account, code); percent = INVITATION_PERCENT; }
        else if (!code.isEmpty()) {
            if (!promos.containsKey(code)) throw new Fail(422, "Промокод не найден или больше не действует.");
            percent = promos.get(code);
        }
        Order quote = new Order();
        quote.account = account; quote.plan = plan; quote.promo = code; quote.base = PRICES[index];
        quote.discount = quote.base * percent / 100; quote.amount = quote.base - quote.discount;
        return quote;
    }

    private static void checkInvitation(Account account, String code) throws Fail {
        Account inviter = inviter(code);
        if (inviter == null) throw new Fail(422, "Код приглашения не найден.");
        if (inviter == account) throw new Fail(422, "Свой код приглашения применить нельзя.");
        if (account.paidOnce) throw new Fail(422, "Скидка по приглашению действует только на первую покупку.");
        if (account.invitedBy != null && !account.invitedBy.equals(code)) throw new Fail(422, "К аккаунту уже привязан другой код приглашения.");
    }

    /** The order id is the client's request_id, so a repeated request returns the same order. */
    private static Order purchase(Account account, JSONObject request) throws Exception {
        String id = request.optString("request_id");
        UUID parsed;
        try { parsed = UUID.fromString(id); } catch (IllegalArgumentException e) { throw new Fail(422, "Неверный идентификатор запроса."); }
        if (parsed.version() != 4 || !parsed.toString().equals(id)) throw new Fail(422, "Неверный идентификатор запроса.");
        Order existing = find(id);
        if (existing != null) {
            if (existing.account != account) throw new Fail(409, "Идентификатор запроса уже использован.");
            return existing;
        }
        for (Order o : orders) if (o.account == account && o.status.equals("pending")) throw new Fail(409, "Уже есть неоплаченный заказ. Оплатите или отмените его.");
        if (account.unlimited) throw new Fail(409, "У вас уже есть доступ без ограничения срока.");
        Order order = quote(account, request.optString("plan"), request.optString("promo_code"));
        order.id = id;
        if (order.amount > 0) order.payUrl = "https://vendor.example/k77-payment/order-pay/" + ++lastNumber
                + "/?pay_for_order=true&key=wc_order_" + StandInServer.token().substring(0, 13);
        if (order.promo.startsWith("KG-")) account.invitedBy = order.promo;
        orders.add(order);
        return order;
    }

    static void markPaid(String id) {
        Order order = find(id);
        if (order == null || !order.status.equals("pending")) throw new IllegalArgumentException("no pending order " + id);
        Account account = order.account;
        int index = PLANS.indexOf(order.plan);
        StandInServer.extend(account, order.plan, DAYS[index]);
        order.status = "paid"; order.periodEnd = account.periodEnd;
        // The first paid purchase of an invited account earns the inviter bonus days after a delay.
        if (!account.paidOnce && account.invitedBy != null && inviter(account.invitedBy) != null) {
            Bonus bonus = new Bonus();
            bonus.inviter = inviter(account.invitedBy); bonus.days = BONUS[index]; bonus.eligibleAt = StandInServer.now() + BONUS_DELAY;
            bonuses.add(bonus);
        }
        account.paidOnce = true;
    }

    private static JSONObject referrals(Account account) throws Exception {
        int invited = 0, granted = 0, pending = 0;
        for (Account other : StandInServer.accounts.values()) if (account.referralCode.equals(other.invitedBy)) invited++;
        JSONArray history = new JSONArray();
        for (Bonus bonus : bonuses) {
            if (bonus.inviter != account) continue;
            if (bonus.state.equals("pending") && StandInServer.now() >= bonus.eligibleAt) {
                bonus.state = "granted"; bonus.grantedAt = StandInServer.now();
                StandInServer.extend(account, account.status.equals("active") ? account.plan : "promo", bonus.days);
            }
            if (bonus.state.equals("granted")) granted += bonus.days; else pending += bonus.days;
            history.put(new JSONObject().put("state", bonus.state).put("days", bonus.days)
                    .put("granted_at", bonus.grantedAt).put("eligible_at", bonus.eligibleAt));
        }
        return new JSONObject().put("code", account.referralCode).put("url", "https://app.vendor.example/app/?ref=" + account.referralCode)
                .put("invited", invited).put("granted_days", granted).put("pending_days", pending).put("history", history)
                .put("can_claim", account.invitedBy == null && !account.paidOnce)
                .put("invitation_code", account.invitedBy == null ? "" : account.invitedBy)
                .put("discount_available", account.invitedBy != null && !account.paidOnce);
    }

    private static JSONObject terms(Order quote) throws Exception {
        return new JSONObject().put("plan", quote.plan).put("promo_code", quote.promo).put("currency", "RUB")
                .put("base_amount", quote.base).put("discount_amount", quote.discount).put("amount", quote.amount);
    }

    private static JSONObject json(Order order) throws Exception {
        return terms(order).put("id", order.id).put("status", order.status).put("mode", "live")
                .put("provider", order.amount == 0 ? "promocode" : "robokassa").put("pay_url", order.payUrl == null ? JSONObject.NULL : order.payUrl)
                .put("period_end", order.periodEnd > 0 ? order.periodEnd : JSONObject.NULL);
    }

    private static Order find(String id) {
        for (Order o : orders) if (o.id.equals(id)) return o;
        return null;
    }

    static Account inviter(String code) {
        for (Account a : StandInServer.accounts.values()) if (a.referralCode.equals(code)) return a;
        return null;
    }

    static String newReferralCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code;
        do {
            StringBuilder value = new StringBuilder("KG-");
            for (int i = 0; i < 6; i++) value.append(letters.charAt(StandInServer.RANDOM.nextInt(letters.length())));
            code = value.toString();
        } while (inviter(code) != null);
        return code;
    }

    static String label(String plan) {
        int index = PLANS.indexOf(plan);
        return index >= 0 ? LABELS[index] : plan.equals("promo") ? "Промо" : plan.equals("unlimited") ? "Безлимит" : "Не назначен";
    }
}
