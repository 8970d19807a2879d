package ru.belrolix.instacode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServer;

/** Sign-in jobs against the stand-in server in stubs/, and the session rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String PASSWORD = "correct-horse-1";
    private static int users;

    @Before public void server() throws Exception { StandInServer.start(); }
    @AfterClass public static void stopServer() { StandInServer.stop(); }

    private static String newEmail() { return "user" + (++users) + "-" + System.nanoTime() + "@example.ru"; }

    /** Runs posted work until the condition holds; network calls finish on worker threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root) && root.isShown()) found.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, found);
        return found;
    }

    /** The shown view whose text or description is exactly this. */
    private static View find(View root, String label) {
        if (root.isShown() && (label.equals(String.valueOf(root.getContentDescription()))
                || root instanceof TextView && ((TextView) root).getText().toString().equals(label))) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static List<EditText> fields(Activity activity) { return views(activity.getWindow().getDecorView(), EditText.class, new ArrayList<>()); }

    private static Button button(Activity activity, String caption) {
        for (Button b : views(activity.getWindow().getDecorView(), Button.class, new ArrayList<>())) if (b.getText().toString().equals(caption)) return b;
        return null;
    }

    private static void click(Activity activity, String caption) {
        Button b = button(activity, caption);
        assertNotNull(caption, b);
        b.performClick();
    }

    /** UiText's non-breaking hyphens read as plain ones. */
    private static boolean shows(Activity activity, String text) {
        for (TextView v : views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            if (v.getText().toString().replace('\u2011', '-').contains(text)) return true;
        return false;
    }

    private static void signIn(Activity activity, String email, String password) {
        List<EditText> fields = fields(activity);
        fields.get(0).setText(email); fields.get(1).setText(password);
        click(activity, "Войти");
    }

    /** An account confirmed through the server's own endpoints, as the register job leaves it. */
    private static void confirmedUser(String email) throws Exception {
        ApiClient.request("/v1/auth/register", new JSONObject().put("email", email).put("password", PASSWORD), "");
        ApiClient.request("/v1/auth/verification/confirm", new JSONObject().put("email", email)
                .put("password", PASSWORD).put("code", StandInServer.code(email)), "");
    }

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
        String email = newEmail();
        fields(auth).get(0).setText(email);
        click(auth, "Создать аккаунт");
        await(() -> button(auth, "Отправить код повторно") != null);
        fields(auth).get(1).setText(StandInServer.code(email));
        click(auth, "Подтвердить почту");
        await(() -> shows(auth, "Для справочника нужна действующая подписка"));
        assertTrue(shows(auth, "Не активна"));
        assertFalse(new SessionStore(auth).accessAllowed());

        click(auth, "Выйти из аккаунта");
        await(() -> button(auth, "Войти") != null);
        assertFalse(new SessionStore(auth).hasSession());
        signIn(auth, email, "wrong-password-1");
        await(() -> shows(auth, "Неверная почта или пароль"));
        assertNotNull(button(auth, "Войти"));
        assertNull(shadowOf(auth).getNextStartedActivity());
    }

    @Test public void subscriberOpensTheReferenceOnlineAndOfflineWithTheSamePassword() throws Exception {
        String email = newEmail();
        confirmedUser(email);
        StandInServer.grantSubscription(email, 30);
        Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        signIn(auth, email, PASSWORD);
        await(() -> auth.isFinishing());
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // A later launch without «Запомнить», with the server gone: only the same password unlocks.
        StandInServer.stop();
        Activity again = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertNotNull(button(again, "Войти"));
        signIn(again, email, "another-password-1");
        await(() -> shows(again, "Не удалось подключиться"));
        assertNull(shadowOf(again).getNextStartedActivity());
        signIn(again, email, PASSWORD);
        await(() -> again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void accountPanelListsSessionsEndsAnotherOneAndAnEndedSessionSignsOut() throws Exception {
        String email = newEmail();
        confirmedUser(email);
        StandInServer.grantSubscription(email, 30);
        login(email, "Другой телефон");
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        api.login(email, PASSWORD, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String settings = main.getString(R.string.action_settings);
        await(() -> find(main.getWindow().getDecorView(), settings) != null);
        find(main.getWindow().getDecorView(), settings).performClick();
        await(() -> shows(main, "Активных сессий: 2"));
        assertTrue(shows(main, "Другой телефон"));
        click(main, "Завершить сессию");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shows(main, "Активных сессий: 1"));
        assertFalse(shows(main, "Другой телефон"));

        // A rejected access token is refreshed once; a session ended from another device signs out.
        api.store.write(api.store.read().put("access_token", "stale"));
        assertEquals(email, api.me().getString("email"));
        String own = api.sessions().getJSONArray("items").getJSONObject(0).getString("id");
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
        store.completeLogin(tokens, PASSWORD, false);
        assertTrue(store.accessAllowed());
        for (JSONObject lapsed : new JSONObject[] {
                new JSONObject(sub.toString()).put("status", "inactive"),
                new JSONObject(sub.toString()).put("current_period_end", now - 1),
                new JSONObject(sub.toString()).put("status", "cancelled").put("unlimited", true)}) {
            store.write(store.read().put("subscription", lapsed));
            assertFalse(lapsed.toString(), store.accessAllowed());
        }
        store.write(store.read().put("subscription", new JSONObject(sub.toString()).put("unlimited", true).put("current_period_end", 0)));
        assertTrue(store.accessAllowed());

        // Offline use lasts 7 days from the last successful check.
        store.write(store.read().put("checked_at", now - 8 * 86400));
        assertFalse(store.offlineAllowed());
        assertFalse(store.accessAllowed());
        assertFalse(store.unlockOffline("u@example.ru", PASSWORD, false));
        store.write(store.read().put("checked_at", now - 6 * 86400));
        assertTrue(store.accessAllowed());

        // Without «Запомнить» a fresh launch locks the session until the password is given again.
        store.requireFreshLogin();
        assertFalse(store.canResumeSession());
        assertFalse(store.accessAllowed());
        assertFalse(store.unlockOffline("other@example.ru", PASSWORD, false));
        assertFalse(store.unlockOffline("u@example.ru", "not-the-password", false));
        assertTrue(store.unlockOffline("U@example.ru", PASSWORD, true));
        store.requireFreshLogin();
        assertTrue(store.accessAllowed());

        // Signing out forgets the session and the offline proof.
        store.clear();
        assertFalse(store.accessAllowed());
        store.write(tokens);
        assertFalse(store.unlockOffline("u@example.ru", PASSWORD, true));
    }
}
