/*
 * Runs sign-in jobs against StandInServer and checks the SessionStore rules they depend on. The
 * server starts before each test, so a test that stops it mid-way does not affect the next test.
 * The screen tests fill the form by field index and press buttons by caption. login() opens extra
 * sessions directly through ApiClient.request. The last test writes token JSON straight into
 * SessionStore to reach each access rule.
 */
package ru.belrolix.instacode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.belrolix.instacode.Ui.PASSWORD;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandInServer;

/** Sign-in jobs against the stand-in server in stubs/, and the session rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before public void server() throws Exception { StandInServer.start(); }
    @AfterClass public static void stopServer() { StandInServer.stop(); }

    /**
     * Index 0 is the e-mail field and index 1 the password field; after registration, index 1
     * takes the confirmation code.
     */
    private static List<EditText> fields(Activity activity) { return Ui.views(activity, EditText.class); }

    /** Presses the button with this caption; the register form's heading repeats its button's. */
    private static void click(Activity activity, String caption) {
        // The caption is passed as the assertion message, so a missing button is named in the
        // failure.
        Button b = Ui.find(activity, Button.class, caption);
        assertNotNull(caption, b);
        b.performClick();
    }

    private static void signIn(Activity activity, String email, String password) {
        List<EditText> fields = fields(activity);
        fields.get(0).setText(email); fields.get(1).setText(password);
        click(activity, "Войти");
    }

    /**
     * Sends the login request with an empty token and returns the server's JSON. The device name
     * lets a test open a second, recognisable session.
     */
    private static JSONObject login(String email, String device) throws Exception {
        return ApiClient.request("/v1/auth/login", new JSONObject().put("email", email)
                .put("password", PASSWORD).put("device_name", device), "");
    }

    @Test public void newUserRegistersConfirmsAndMeetsTheSubscriptionScreen() throws Exception {
        Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, "Создать аккаунт");
        fields(auth).get(1).setText(PASSWORD);
        click(auth, "Создать аккаунт");
        // The form refuses an empty e-mail before anything is sent.
        assertNotNull(fields(auth).get(0).getError());
        // nanoTime makes the address unique for each run, so the registration is not refused as a
        // repeat.
        String email = "user-" + System.nanoTime() + "@example.ru";
        fields(auth).get(0).setText(email);
        click(auth, "Создать аккаунт");
        Ui.await(() -> Ui.find(auth, Button.class, "Отправить код повторно") != null);
        fields(auth).get(1).setText(StandInServer.code(email));
        click(auth, "Подтвердить почту");
        // A confirmed account without a subscription reaches the subscription screen, marked
        // inactive, and SessionStore must refuse access.
        Ui.await(() -> Ui.shows(auth, "Для справочника нужна действующая подписка"));
        assertTrue(Ui.shows(auth, "Не активна"));
        assertFalse(new SessionStore(auth).accessAllowed());

        click(auth, "Выйти из аккаунта");
        Ui.await(() -> Ui.find(auth, Button.class, "Войти") != null);
        assertFalse(new SessionStore(auth).hasSession());
        // After sign-out, a wrong password shows an error, stays on the form and starts no
        // activity.
        signIn(auth, email, "wrong-password-1");
        Ui.await(() -> Ui.shows(auth, "Неверная почта или пароль"));
        assertNotNull(Ui.find(auth, Button.class, "Войти"));
        assertNull(shadowOf(auth).getNextStartedActivity());
    }

    @Test public void subscriberOpensTheReferenceOnlineAndOfflineWithTheSamePassword() throws Exception {
        String email = Ui.account("user");
        StandInServer.grantSubscription(email, 30);
        Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        signIn(auth, email, PASSWORD);
        Ui.await(() -> auth.isFinishing());
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // A later launch without «Запомнить», with the server gone: only the same password unlocks.
        StandInServer.stop();
        Activity again = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertNotNull(Ui.find(again, Button.class, "Войти"));
        // With the server gone, a different password cannot be checked offline and fails as a
        // connection error. Only the password of the earlier online sign-in opens MainActivity.
        signIn(again, email, "another-password-1");
        Ui.await(() -> Ui.shows(again, "Не удалось подключиться"));
        assertNull(shadowOf(again).getNextStartedActivity());
        signIn(again, email, PASSWORD);
        Ui.await(() -> again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void accountPanelListsSessionsEndsAnotherOneAndAnEndedSessionSignsOut() throws Exception {
        String email = Ui.account("user");
        StandInServer.grantSubscription(email, 30);
        login(email, "Другой телефон");
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        // The account now has two sessions, this client's and the one named "Другой телефон".
        api.login(email, PASSWORD, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String settings = main.getString(R.string.action_settings);
        Ui.await(() -> Ui.find(main, settings) != null);
        Ui.click(main, settings);
        Ui.await(() -> Ui.shows(main, "Активных сессий: 2"));
        assertTrue(Ui.shows(main, "Другой телефон"));
        click(main, "Завершить сессию");
        // Ending a session asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.await(() -> Ui.shows(main, "Активных сессий: 1"));
        assertFalse(Ui.shows(main, "Другой телефон"));

        // A rejected access token is refreshed once; a session ended from another device signs out.
        api.store.write(api.store.read().put("access_token", "stale"));
        // The stale token is refreshed once, so me() still answers for this account.
        assertEquals(email, api.me().getString("email"));
        String own = api.sessions().getJSONArray("items").getJSONObject(0).getString("id");
        // The first listed session is taken as this client's own and is ended from a separate
        // login. The next refresh then fails with 401, and the stored session is dropped.
        ApiClient.request("/v1/me/sessions/" + own + "/revoke", new JSONObject(), login(email, "Планшет").getString("access_token"));
        api.store.write(api.store.read().put("access_token", "stale"));
        try { api.me(); throw new AssertionError("ended session answered"); }
        catch (ApiClient.ApiException e) { assertEquals(401, e.status); }
        assertFalse(api.store.hasSession());
    }

    @Test public void accessNeedsACurrentSubscriptionARecentCheckAndAnUnlockedSession() throws Exception {
        SessionStore store = new SessionStore(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis() / 1000;
        JSONObject sub = new JSONObject().put("plan", "pro_1m").put("status", "active").put("current_period_end", now + 3600);
        JSONObject tokens = new JSONObject().put("access_token", "a").put("refresh_token", "r")
                .put("email", "u@example.ru").put("checked_at", now).put("subscription", sub);
        // Logs in with remember off; the password is passed so that unlockOffline can check it
        // later.
        store.completeLogin(tokens, PASSWORD, false);
        assertTrue(store.accessAllowed());
        // Access is refused for an inactive subscription, an expired one, and a cancelled one even
        // when it is unlimited.
        for (JSONObject lapsed : new JSONObject[] {
                new JSONObject(sub.toString()).put("status", "inactive"),
                new JSONObject(sub.toString()).put("current_period_end", now - 1),
                new JSONObject(sub.toString()).put("status", "cancelled").put("unlimited", true)}) {
            store.write(store.read().put("subscription", lapsed));
            assertFalse(lapsed.toString(), store.accessAllowed());
        }
        // An active unlimited subscription is allowed even with a period end of 0.
        store.write(store.read().put("subscription", new JSONObject(sub.toString()).put("unlimited", true).put("current_period_end", 0)));
        assertTrue(store.accessAllowed());

        // Offline use lasts 7 days from the last successful check.
        store.write(store.read().put("checked_at", now - 8 * 86400));
        assertFalse(store.offlineAllowed());
        assertFalse(store.accessAllowed());
        assertFalse(store.unlockOffline("u@example.ru", PASSWORD, false));
        // A check 8 days old is past the offline limit, while one 6 days old is within it.
        store.write(store.read().put("checked_at", now - 6 * 86400));
        assertTrue(store.accessAllowed());

        // Without «Запомнить» a fresh launch locks the session until the password is given again.
        store.requireFreshLogin();
        assertFalse(store.canResumeSession());
        assertFalse(store.accessAllowed());
        assertFalse(store.unlockOffline("other@example.ru", PASSWORD, false));
        assertFalse(store.unlockOffline("u@example.ru", "not-the-password", false));
        // Unlocking needs the same address, compared without regard to case, and the same
        // password. After an unlock with remember on, requireFreshLogin no longer locks the
        // session.
        assertTrue(store.unlockOffline("U@example.ru", PASSWORD, true));
        store.requireFreshLogin();
        assertTrue(store.accessAllowed());

        // Signing out forgets the session and the offline proof.
        store.clear();
        assertFalse(store.accessAllowed());
        store.write(tokens);
        // After clear, writing the tokens back does not bring back an unlock, because the offline
        // proof is gone.
        assertFalse(store.unlockOffline("u@example.ru", PASSWORD, true));
    }
}
