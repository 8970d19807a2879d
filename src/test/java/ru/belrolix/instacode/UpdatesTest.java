package ru.belrolix.instacode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandInServer;

/** The updates job from the settings screen, against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * Ui.account starts the shared server on first use, so stopping it once after every test in
     * the class is enough.
     */
    @AfterClass public static void stopServer() { StandInServer.stop(); }

    /** Presses «Проверить обновления» until a check starts; the launch check may still be running. */
    private static void check(TextView check, TextView status) throws InterruptedException {
        // Each round clicks again and reports false while the status still says a check is already
        // running, so Ui.await keeps idling the main looper and retrying, for up to 30 seconds.
        Ui.await(() -> { check.performClick(); return !status.getText().toString().contains("уже выполняется"); });
    }

    private static AlertDialog offer(TextView check, TextView status) throws InterruptedException {
        // Clearing the recorded dialogs means the wait below sees only a dialog shown by this
        // check, not the one left by an earlier offer.
        ShadowAlertDialog.reset();
        check(check, status);
        Ui.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void channelIsKeptAndACheckedReleaseReachesTheInstallerThroughTheProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Ui.signIn("updates", true);
        // The host's part: the installed app is signed with one certificate, and the user has
        // allowed installs from it.
        Signature certificate = new Signature("stand-in signing certificate".getBytes("UTF-8"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{certificate};
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
        String signer = UpdateManager.signer(installed);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String settings = main.getString(R.string.action_settings);
        Ui.await(() -> Ui.find(main, settings) != null);
        Ui.click(main, settings);
        // Both views are looked up once and read again after each step. The status line starts out
        // naming stable, before any channel is chosen.
        TextView status = Ui.starting(main, "Выбран канал stable"), check = Ui.starting(main, "Проверить обновления");
        Ui.starting(main, "beta - ").performClick();
        assertEquals("beta", UpdateSettings.channel(app));
        assertTrue(status.getText().toString().startsWith("Выбран канал beta."));
        // Switching back to stable makes the checks below consult only the stable list.
        Ui.starting(main, "stable - ").performClick();
        assertEquals("stable", UpdateSettings.channel(app));

        check(check, status);
        Ui.await(() -> status.getText().toString().contains("нет более новой версии"));
        assertEquals("В канале stable нет более новой версии.", status.getText().toString());

        // A damaged mirror copy with the announced size is refused by its hash.
        byte[] apk = "PK update of the app".getBytes("UTF-8"), damaged = apk.clone();
        // Flipping one bit keeps the length at 20 bytes, so the announced size still matches while
        // the SHA-256 no longer does.
        damaged[3] ^= 1;
        // versionCode + 1 is newer than the installed version, so this release is offered. The URL
        // is named by apk's hash but serves the damaged bytes.
        StandInServer.addRelease("stable", installed.versionCode + 1, "9.0.1", apk, signer, damaged);
        offer(check, status).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.await(() -> status.getText().toString().startsWith("Проверка файла не пройдена"));
        assertEquals("Проверка файла не пройдена. Повторите загрузку.", status.getText().toString());

        // The platform's reading of the downloaded archive: same package, newer version, same signer.
        PackageInfo archive = new PackageInfo();
        // The shadow package manager reports this info for either file name under cache/updates:
        // the same package, versionCode + 2 and the same certificate.
        archive.packageName = app.getPackageName();
        archive.versionCode = installed.versionCode + 2;
        archive.signatures = new Signature[]{certificate};
        File updates = new File(app.getCacheDir(), "updates");
        for (String name : new String[]{"download.part", "ready.apk"})
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(updates, name).getPath(), archive);
        StandInServer.addRelease("stable", installed.versionCode + 2, "9.0.2", apk, signer);
        AlertDialog dialog = offer(check, status);
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("9.0.2"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent installer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a content URI under the updates authority rather than a file path.
        assertEquals(Uri.parse("content://ru.belrolix.instacode.updates/update.apk"), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Обновление проверено и готово к установке.", status.getText().toString());
        try (InputStream stream = app.getContentResolver().openInputStream(installer.getData())) {
            assertNotNull(stream);
            // Reading through the provider must give back exactly the published bytes, not the
            // damaged copy from before.
            assertArrayEquals(apk, stream.readAllBytes());
        }
        // Opening the URI for writing must throw SecurityException; fail runs only if the open
        // call returns.
        try { app.getContentResolver().openOutputStream(installer.getData()); fail("update file was writable"); }
        catch (SecurityException expected) { }
    }
}
