/*
 * Parses the server's billing JSON into plans and an optional current order, checking shape and
 * ranges so that any violation throws the same IOException from invalid. Quote holds a price
 * breakdown whose parts must add up; Order extends it with status, mode, provider and payment
 * fields. It also formats kopeck amounts for display and accepts payment URLs only when they match
 * one fixed host, path and query pattern.
 */
package ru.belrolix.instacode;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class BillingData {
    /**
     * Both the set of accepted plan ids and, by position, their display order.
     */
    static final List<String> PLAN_IDS = Arrays.asList("pro_1m", "pro_3m", "pro_6m", "pro_1y");

    final List<Plan> plans = new ArrayList<>();
    final boolean available, canPurchase, stale;
    final Order order;

    /**
     * Unknown plan ids are skipped; a repeated id, a blank label or no known plans at all throws.
     * E.g. pro_1y then pro_1m from the server are stored as pro_1m, pro_1y.
     */
    BillingData(JSONObject json) throws Exception {
        available = json.getBoolean("available");
        canPurchase = json.getBoolean("can_purchase");
        stale = json.getBoolean("stale");
        JSONArray list = json.getJSONArray("plans");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            String id = item.getString("id");
            if (!PLAN_IDS.contains(id)) continue;
            if (!seen.add(id)) throw invalid();
            String label = item.getString("label");
            if (label.trim().isEmpty()) throw invalid();
            plans.add(new Plan(id, label, moneyValue(item, "amount")));
        }
        if (plans.isEmpty()) throw invalid();
        plans.sort(Comparator.comparingInt(plan -> PLAN_IDS.indexOf(plan.id)));
        // A JSON null order means no current order.
        order = json.isNull("order") ? null : new Order(json.getJSONObject("order"));
    }

    Plan plan(String id) {
        for (Plan plan : plans) if (plan.id.equals(id)) return plan;
        return null;
    }

    /**
     * Only integer JSON values pass: 100.0 or "100" throw, and so does anything below 0 or above
     * 100 billion.
     */
    static long moneyValue(JSONObject json, String field) throws Exception {
        Object value = json.get(field);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw invalid();
        long amount = ((Number) value).longValue();
        if (amount < 0 || amount > 100_000_000_000L) throw invalid();
        return amount;
    }

    /**
     * Scale 2 turns kopecks into rubles: 15000 shows as 150 with no fraction, 15050 as 150.50 in
     * the UK locale or 150,50 in the Russian one.
     */
    static String money(long kopecks) {
        NumberFormat format = NumberFormat.getNumberInstance(
                UiTranslations.english ? Locale.UK : new Locale("ru", "RU"));
        format.setMinimumFractionDigits(kopecks % 100 == 0 ? 0 : 2);
        format.setMaximumFractionDigits(2);
        return format.format(BigDecimal.valueOf(kopecks, 2)) + " ₽";
    }

    /**
     * Needs https, the exact host with no port, user info or fragment, and an order-pay path with
     * a positive order number. Any parse error gives false.
     */
    static boolean safePaymentUrl(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equals(uri.getScheme()) || !"vendor.example".equals(uri.getRawAuthority())
                    || uri.getRawUserInfo() != null || uri.getPort() != -1
                    || uri.getRawFragment() != null || uri.getRawPath() == null
                    || !uri.getRawPath().matches("/k77-payment/order-pay/[1-9][0-9]*/?")) {
                return false;
            }
            String query = uri.getRawQuery();
            if (query == null || query.isEmpty()) return false;
            Set<String> keys = new HashSet<>();
            // The -1 limit keeps empty pieces, so a trailing or doubled & gives a pair without =
            // and fails.
            for (String pair : query.split("&", -1)) {
                String[] parts = pair.split("=", 2);
                // Each key may appear once; only key, in the wc_order_ form, and
                // pay_for_order=true are allowed, and key is required.
                if (parts.length != 2 || !keys.add(parts[0])) return false;
                if (parts[0].equals("key")) {
                    if (!parts[1].matches("wc_order_[A-Za-z0-9]+")) return false;
                } else if (parts[0].equals("pay_for_order")) {
                    if (!parts[1].equals("true")) return false;
                } else return false;
            }
            return keys.contains("key");
        } catch (Exception ignored) {
            return false;
        }
    }

    static IOException invalid() {
        return new IOException(AppLanguage.t("Некорректный ответ сервера. Обновите статус или обратитесь в поддержку KEY77."));
    }

    static final class Plan {
        final String id, label;
        final long amount;
        Plan(String id, String label, long amount) {
            this.id = id;
            this.label = label;
            this.amount = amount;
        }
    }

    static class Quote {
        final String plan, promo, currency;
        final long base, discount, amount;
        /**
         * The parts must add up, e.g. base 1000 minus discount 200 must equal amount 800, and the
         * discount may not exceed the base.
         */
        Quote(JSONObject json) throws Exception {
            plan = json.getString("plan");
            promo = json.getString("promo_code");
            currency = json.getString("currency");
            base = moneyValue(json, "base_amount");
            discount = moneyValue(json, "discount_amount");
            amount = moneyValue(json, "amount");
            if (!PLAN_IDS.contains(plan) || !currency.equals("RUB") || promo.length() > 64
                    || discount > base || base - discount != amount) throw invalid();
        }
    }

    static final class Order extends Quote {
        final String id, status, mode, provider, url, cancelReason;
        final long periodEnd;

        /**
         * Quote checks run first on the padded copy, then the order's own fields are read from the
         * original JSON.
         */
        Order(JSONObject json) throws Exception {
            super(legacy(json));
            id = json.getString("id");
            status = json.getString("status");
            mode = json.getString("mode");
            // A missing provider takes the first allowed value, so older orders pass the provider
            // check.
            provider = json.optString("provider", "robokassa");
            url = json.isNull("pay_url") ? "" : json.getString("pay_url");
            cancelReason = json.optString("cancel_reason", "");
            // Reuses moneyValue only as an integer and range check; a JSON null gives 0.
            periodEnd = json.isNull("period_end") ? 0 : moneyValue(json, "period_end");
            if (id.isEmpty() || id.length() > 100
                    || !Arrays.asList("pending", "paid", "cancelled", "review").contains(status)
                    || !Arrays.asList("test", "live").contains(mode)
                    || !Arrays.asList("robokassa", "promocode").contains(provider)) {
                throw invalid();
            }
            // && binds tighter than ||: a free order must use the promocode provider with no pay
            // URL, and a paid order with a positive amount must be in live mode.
            if (amount == 0
                    && (!provider.equals("promocode") || !url.isEmpty())
                    || status.equals("paid") && amount > 0 && !mode.equals("live")) {
                throw invalid();
            }
        }

        boolean pending() { return status.equals("pending"); }
        boolean review() { return status.equals("review"); }

        // Orders without quote fields are treated as undiscounted.
        private static JSONObject legacy(JSONObject json) throws Exception {
            // Works on a copy, so the caller's JSON is not changed; defaults are added only when
            // all three quote fields are absent.
            JSONObject copy = new JSONObject(json.toString());
            if (!copy.has("base_amount") && !copy.has("discount_amount") && !copy.has("promo_code")) {
                copy.put("base_amount", moneyValue(copy, "amount")).put("discount_amount", 0).put("promo_code", "");
            }
            return copy;
        }
    }
}
