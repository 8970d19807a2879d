/*
 * Drives the app inside one Robolectric test method. Each step acts on the current activity's
 * decor view and then settles the main looper. If that step started another activity, the new
 * activity is built and set up, and the steps go on there. find locates a visible view depth-first
 * by its text, hint or content description. visibleText gathers the final screen's text in the
 * same order. The email variable carries the last typed address forward to later "$code" steps.
 */
package ru.belrolix.instacode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServer;

/**
 * The host's start, not a test: starts the stand-in server, launches the app's launcher activity
 * as the platform does, optionally follows steps given in -Dapp.steps ("type:LABEL=VALUE",
 * "click:TEXT", "wait", separated by "|"), then writes a PNG of the screen (-Dapp.png) and prints
 * its visible text. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The launch intent's component names the launcher activity, and that class is loaded by
        // reflection.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        String steps = System.getProperty("app.steps", ""), email = "";
        // Splitting "" would give one empty step, which would still settle and print, so an empty
        // property runs no steps.
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\|")) {
            View root = activity.getWindow().getDecorView();
            if (step.startsWith("type:")) {
                // The field is named by its label (or hint); "$code" types the code the stand-in
                // last sent to the e-mail typed before.
                String[] pair = step.substring(5).split("=", 2);
                // split with limit 2 keeps any later "=" inside the value. A type step without "="
                // fails on pair[1] with ArrayIndexOutOfBoundsException.
                View label = find(root, pair[0], false, false);
                View field = label != null && label.getLabelFor() != View.NO_ID ? root.findViewById(label.getLabelFor()) : find(root, pair[0], true, false);
                if (pair[1].contains("@")) email = pair[1];
                ((EditText) field).setText(pair[1].equals("$code") ? StandInServer.code(email) : pair[1]);
            } else if (step.startsWith("click:")) {
                View target = find(root, step.substring(6), false, true);
                if (target == null) throw new IllegalArgumentException("Nothing on screen reads " + step);
                target.performClick();
            }
            settle();
            // Only one started activity per step is followed. The earlier activity is left as it
            // is.
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null)
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle();
            System.out.println("[start] after " + step + ": " + activity.getClass().getSimpleName());
        }
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out
        // still gives a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("app.png", "start.png");
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        StringBuilder text = new StringBuilder();
        visibleText(root, text);
        System.out.println("[start] " + activity.getClass().getSimpleName() + " -> " + png + "\n" + text);
    }

    /** Lets the app's background requests finish and their results reach the screen. */
    static void settle() throws InterruptedException {
        // 40 rounds of 50 ms, about 2 s per call, keep running the main looper while background
        // work posts back to it.
        for (int i = 0; i < 40; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
    }

    static View find(View view, String label, boolean hint, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // A view that can't be clicked gets the label with "\0" appended, so its own text or
        // description can't match. Its children get the label back without "\0", so each level
        // decides for itself. Example: "click:OK" passes over a non-clickable TextView reading
        // "OK" but still finds a clickable child reading "OK".
        if (clickable && !view.isClickable()) label = label + "\0";
        if (view instanceof TextView) {
            CharSequence value = hint ? ((TextView) view).getHint() : ((TextView) view).getText();
            // Non-breaking hyphens, as UiText.hyphens makes them, read as '-', so steps can be
            // written with a plain hyphen.
            if (value != null && value.toString().replace('\u2011', '-').equals(label)) return view;
        }
        if (!hint && label.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label.replace("\0", ""), hint, clickable);
                if (found != null) return found;
            }
        return null;
    }

    static void visibleText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            // Empty text falls back to the hint in brackets, and a view with neither adds no line.
            String value = t.getText().length() > 0 ? t.getText().toString()
                    : t.getHint() != null ? "[" + t.getHint() + "]" : "";
            if (!value.isEmpty()) out.append(value).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) visibleText(((ViewGroup) view).getChildAt(i), out);
    }
}
