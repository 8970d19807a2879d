package ru.belrolix.instacode;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServer;

/** What the job tests share: reading and pressing the shown views, waiting, and signing in. */
final class Ui {
    static final String PASSWORD = "correct-horse-1";

    /** Runs posted work until the condition holds; network and database work finish on worker threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root) && root.isShown()) found.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, found);
        return found;
    }

    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        return views(activity.getWindow().getDecorView(), type, new ArrayList<>());
    }

    /** The text as shown, with UiText's non-breaking hyphens read as plain ones. */
    static String text(TextView view) { return view.getText().toString().replace('\u2011', '-'); }

    /** The shown view whose text or description is exactly this. */
    static View find(View root, String label) {
        for (View v : views(root, View.class, new ArrayList<>()))
            if (label.equals(String.valueOf(v.getContentDescription()).replace('\u2011', '-'))
                    || v instanceof TextView && text((TextView) v).equals(label)) return v;
        return null;
    }

    static View find(Activity activity, String label) { return find(activity.getWindow().getDecorView(), label); }

    /** The shown view of this type whose text is exactly this, or null. */
    static <T extends TextView> T find(Activity activity, Class<T> type, String label) {
        for (T v : views(activity, type)) if (text(v).equals(label)) return v;
        return null;
    }

    /** The first shown text that starts with this, or null. */
    static TextView starting(Activity activity, String start) {
        for (TextView v : views(activity, TextView.class)) if (text(v).startsWith(start)) return v;
        return null;
    }

    static void click(Activity activity, String label) {
        View v = find(activity, label);
        assertNotNull(label, v);
        v.performClick();
    }

    /** Whether some shown text contains this. */
    static boolean shows(Activity activity, String part) {
        for (TextView v : views(activity, TextView.class)) if (text(v).contains(part)) return true;
        return false;
    }

    /** The input a shown caption names (the caption's labelFor). */
    static <T extends View> T field(Activity activity, String caption) {
        View label = find(activity, caption);
        assertNotNull(caption, label);
        return activity.findViewById(label.getLabelFor());
    }

    /** Types an option's text into the drop-down field a caption names and taps the row showing it. */
    static void pick(Activity activity, String caption, String option) {
        AutoCompleteTextView field = field(activity, caption);
        field.setText(option);
        ListAdapter rows = field.getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (option.equals(text((TextView) rows.getView(i, null, null)))) {
                field.getOnItemClickListener().onItemClick(null, null, i, rows.getItemId(i));
                return;
            }
        throw new AssertionError("no row " + option);
    }

    static void awaitText(Activity activity, String part) throws InterruptedException { await(() -> shows(activity, part)); }

    /** The search screen, once the reference is loaded. */
    static ActivityController<MainActivity> started() throws InterruptedException {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        awaitText(app.get(), "Код с замка");
        return app;
    }

    /** Types a code on the search screen, presses «Найти» and waits for this status. */
    static void search(Activity activity, String code, String status) throws InterruptedException {
        Ui.<EditText>field(activity, "Код с замка").setText(code);
        click(activity, "Найти");
        awaitText(activity, status);
    }

    /** Presses the list row with this title. */
    static void row(Activity activity, String title) {
        View label = find(activity, title);
        assertNotNull(title, label);
        ((View) label.getParent()).performClick();
    }

    /** A confirmed account, made through the stand-in's own endpoints as the register job leaves it. */
    static String account(String name) throws Exception {
        StandInServer.start();
        String email = name + "-" + System.nanoTime() + "@example.ru";
        ApiClient.request("/v1/auth/register", new JSONObject().put("email", email).put("password", PASSWORD), "");
        ApiClient.request("/v1/auth/verification/confirm", new JSONObject().put("email", email)
                .put("password", PASSWORD).put("code", StandInServer.code(email)), "");
        return email;
    }

    /** Signs the app in as a new account; with a subscription granted by the test's own call when asked. */
    static String signIn(String name, boolean subscribed) throws Exception {
        String email = account(name);
        if (subscribed) StandInServer.grantSubscription(email, 30);
        new ApiClient(RuntimeEnvironment.getApplication()).login(email, PASSWORD, true);
        return email;
    }
}
