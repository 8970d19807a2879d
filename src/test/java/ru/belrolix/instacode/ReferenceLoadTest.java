/*
 * Follows the local reference database from first install to reuse and rejection. shows walks the
 * visible view tree breadth first and matches exact TextView text. The test watches MainActivity's
 * loading screen, then opens ReferenceDb directly to confirm that the installed file is reused and
 * that progress reaches 100. Finally it grows the file by one byte and expects both a direct open
 * and the activity to fail.
 */
package ru.belrolix.instacode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInServer;

/** The loading job: the packaged reference is installed, checked, reused, and a resized copy is refused. */
@RunWith(RobolectricTestRunner.class)
public class ReferenceLoadTest {
    @AfterClass public static void stopServer() { StandInServer.stop(); }

    /**
     * Any view that is not VISIBLE is skipped together with its children, so text under an
     * invisible or gone parent is not found.
     */
    private static boolean shows(Activity activity, String text) {
        List<View> pending = new ArrayList<>();
        pending.add(activity.getWindow().getDecorView());
        while (!pending.isEmpty()) {
            View view = pending.remove(0);
            if (view.getVisibility() != View.VISIBLE) continue;
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) pending.add(((ViewGroup) view).getChildAt(i));
        }
        return false;
    }

    @Test public void loadsThePackagedBaseReusesItAndRefusesAResizedCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Ui.signIn("load", true);

        // A new user first sees the loading screen with its percentage, then the search screen.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).create();
        // Right after create, before start, the loading screen already shows 0 %.
        assertTrue(shows(first.get(), "Загрузка") && shows(first.get(), "0 %"));
        first.start().resume().visible();
        Ui.await(() -> shows(first.get(), "Код с замка"));
        first.pause().stop().destroy();
        File installed = new File(app.getFilesDir(), "reference-v2.sqlite");
        assertTrue(installed.isFile());

        // A second start reuses the installed copy and loads the catalogue up to 100 %.
        assertTrue(installed.setLastModified(1_000_000_000_000L));
        ReferenceDb again = new ReferenceDb();
        List<Integer> progress = new ArrayList<>();
        // open reports integer percents through the callback; only the last one is checked.
        again.open(app, progress::add);
        again.close();
        assertEquals(1_000_000_000_000L, installed.lastModified());
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // The opened database holds more than one series and at least one vehicle.
        assertTrue(again.series.size() > 1 && !again.vehicles.vehicles.isEmpty());

        // A copy whose size no longer matches the asset is refused, and the app says so.
        try (FileOutputStream out = new FileOutputStream(installed, true)) { out.write(0); }
        // A single appended byte is enough for open to throw an IOException with its size message.
        try { new ReferenceDb().open(app, percent -> {}); throw new AssertionError("opened"); }
        catch (IOException expected) { assertEquals("Неверный размер локальной базы", expected.getMessage()); }
        MainActivity broken = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new MainActivity started on the grown file shows the failure text.
        Ui.await(() -> shows(broken, "База не открылась"));
    }
}
