/*
 * Drives the billing and referral screens under Robolectric against StandInServer, reaching it
 * through ApiClient and the Ui helpers. subscriptionScreen builds AuthActivity and waits until its
 * renewal button can be clicked. follow turns the intent a button started into the next built
 * activity. paymentPage waits for the VIEW intent the pay button fires and returns its URI. The
 * server stays up across the tests and is stopped once after the last, so each test signs in under
 * its own account names. The last test checks BillingData.safePaymentUrl on string variants alone,
 * with no screen.
 */
package ru.belrolix.instacode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandInServer;

/** Renewal and invitation jobs against the stand-in server in stubs/, started from the subscription screen. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * StandInServer keeps running between the tests of this class and is stopped only here, after
     * the last one.
     */
    @AfterClass public static void stopServer() { StandInServer.stop(); }

    /** The subscription screen a signed-in user without a subscription meets, once its check is done. */
    private static AuthActivity subscriptionScreen() throws InterruptedException {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Waits for the caption to appear and also for the button to be enabled, taking the
        // enabled state as the sign that the screen's check is done, so the caller's click does
        // not land on a disabled button.
        Ui.await(() -> Ui.find(auth, "Продлить доступ") != null && Ui.find(auth, "Продлить доступ").isEnabled());
        return auth;
    }

    /** Opens the screen a button started, as the system would. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the recorded intent, so a second call for the same click
        // would return a later one; the class name check fails at once if the button opened
        // another screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Building from the captured intent passes its extras on, as a real start would.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The payment page the pay button opened (the Custom Tab's VIEW intent). */
    private static Uri paymentPage(Activity billing) throws InterruptedException {
        // peekNextStartedActivity leaves the intent queued, so the consuming call that follows
        // still finds it.
        Ui.await(() -> shadowOf(billing).peekNextStartedActivity() != null);
        Intent page = shadowOf(billing).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        return page.getData();
    }

    /**
     * Fields are found by view tag rather than by caption, because their text is what the test
     * types.
     */
    private static EditText field(Activity activity, String tag) { return activity.getWindow().getDecorView().findViewWithTag(tag); }

    @Test public void newUserQuotesWithAnInvitationPaysCancelsAndOpensTheReferenceOncePaid() throws Exception {
        String inviter = Ui.account("inviter");
        // The inviter logs in through the API with an empty token only to fetch its referral code;
        // no screen is involved, and the buyer signs in separately.
        String token = ApiClient.request("/v1/auth/login", new JSONObject().put("email", inviter).put("password", Ui.PASSWORD), "").getString("access_token");
        String code = ApiClient.request("/v1/me/referrals", null, token).getString("code");
        String email = Ui.signIn("buyer", false);
        AuthActivity auth = subscriptionScreen();
        Ui.click(auth, "Продлить доступ");
        BillingActivity billing = follow(auth, BillingActivity.class);
        // Prices are asserted only after the server's calculation message appears.
        Ui.awaitText(billing, "Стоимость рассчитана сервером.");
        assertTrue(Ui.shows(billing, email));
        assertTrue(Ui.shows(billing, "Про 1 месяц - 990 ₽") && Ui.shows(billing, "Про 1 год"));
        assertTrue(Ui.shows(billing, "Итого: 990 ₽"));

        // An unknown code must reset the total to the needs-calculation state, so a rejected promo
        // does not leave the old price standing.
        field(billing, "billing-promo").setText("NOSUCH");
        Ui.click(billing, "Применить");
        Ui.awaitText(billing, "Промокод не найден или больше не действует.");
        assertTrue(Ui.shows(billing, "Итого: нужен расчёт"));
        field(billing, "billing-promo").setText(code);
        Ui.click(billing, "Применить");
        // 990 less 15% is 841.50, shown with a comma; the order below holds the same sum in
        // hundredths, 84 150.
        Ui.await(() -> Ui.find(billing, "Итого: 841,50 ₽") != null);
        assertTrue(Ui.shows(billing, "Приглашение применено. Скидка 15%."));

        Ui.click(billing, "Перейти к оплате");
        Uri page = paymentPage(billing);
        // flow.order is the order the screen last received: it is still pending, and its URL is
        // the page that was opened.
        BillingData.Order order = billing.flow.order;
        assertEquals("pending", order.status);
        assertEquals(84_150, order.amount);
        assertEquals(order.url, page.toString());
        assertTrue(Ui.shows(billing, "Заказ " + order.id));
        // Continuing reopens the same URI, so the existing order is reused rather than replaced.
        Ui.click(billing, "Продолжить оплату");
        assertEquals(page, paymentPage(billing));

        Ui.click(billing, "Отменить заказ");
        // The positive button of the confirmation dialog confirms the cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.awaitText(billing, "Заказ отменён.");
        // The status is read back from the server through a new ApiClient, and the stored session
        // still denies access.
        assertEquals("cancelled", new ApiClient(billing).billing().getJSONObject("order").getString("status"));
        assertFalse(new SessionStore(billing).accessAllowed());

        // A new order with the same terms; once the test's own call pays it, the reference opens.
        Ui.click(billing, "Применить");
        Ui.await(() -> Ui.find(billing, "Итого: 841,50 ₽") != null);
        Ui.click(billing, "Перейти к оплате");
        paymentPage(billing);
        // markPaid changes the order on the server only; the screen learns of it when the status
        // refresh is clicked.
        StandInServer.markPaid(billing.flow.order.id);
        Ui.click(billing, "Обновить статус");
        Ui.awaitText(billing, "Оплата подтверждена сервером.");
        assertTrue(new SessionStore(billing).accessAllowed());
        billing.finish();
        // The OK result of the finished BillingActivity is delivered to AuthActivity by hand;
        // AuthActivity then finishes and starts MainActivity.
        shadowOf(auth).receiveResult(new Intent(auth, BillingActivity.class), Activity.RESULT_OK, null);
        Ui.await(auth::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The inviter's screen stays open while the colleague signs in and claims the code. The
     * inviter is logged back in before the refresh, so the joined count is read under the
     * inviter's session.
     */
    @Test public void invitationLinkIsCopiedAndAColleaguesClaimShowsOnBothSides() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String inviter = Ui.signIn("inviter", false);
        AuthActivity auth = subscriptionScreen();
        Ui.click(auth, "Приглашения и бонусы");
        ReferralActivity own = follow(auth, ReferralActivity.class);
        Ui.awaitText(own, "Присоединились: 0");
        // substring(9) drops the nine-character prefix "Ваш код: " and keeps the code itself.
        String code = Ui.text(Ui.starting(own, "Ваш код: ")).substring(9);
        assertTrue(code, code.startsWith("KG-"));
        String link = "https://app.vendor.example/app/?ref=" + code;
        assertTrue(Ui.shows(own, link));
        Ui.click(own, "Скопировать ссылку");
        // The clipboard's first item must hold exactly the link shown on screen.
        assertEquals(link, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        Ui.signIn("colleague", false);
        ReferralActivity theirs = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        Ui.awaitText(theirs, "Вас пригласил коллега?");
        field(theirs, "referral-code-input").setText(code);
        Ui.click(theirs, "Применить код");
        Ui.awaitText(theirs, "Ваш код приглашения: " + code);
        assertTrue(Ui.shows(theirs, "Приглашение применено."));
        // After a successful claim, the invitation prompt is hidden from the colleague.
        assertFalse(Ui.shows(theirs, "Вас пригласил коллега?"));

        new ApiClient(app).login(inviter, Ui.PASSWORD, true);
        Ui.click(own, "Обновить");
        Ui.awaitText(own, "Присоединились: 1");
    }

    /**
     * The accepted URL is varied one way at a time: scheme, host suffix, user info, port,
     * fragment, an extra query parameter, a missing key and a zero order id. Every variant must be
     * refused.
     */
    @Test public void onlyTheShopsOwnOrderPageCountsAsAPaymentPage() {
        String good = "https://vendor.example/k77-payment/order-pay/1001/?pay_for_order=true&key=wc_order_abc123";
        assertTrue(BillingData.safePaymentUrl(good));
        for (String bad : new String[] {good.replace("https:", "http:"), good.replace("vendor.example", "vendor.example.evil.ru"),
                good.replace("vendor.example", "pay@vendor.example"), good.replace("vendor.example", "vendor.example:8443"),
                good + "#x", good + "&next=https://evil.ru", good.replace("&key=wc_order_abc123", ""), good.replace("1001", "0")})
            assertFalse(bad, BillingData.safePaymentUrl(bad));
    }
}
