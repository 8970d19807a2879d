package ru.belrolix.instacode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/** The photo job's camera path, against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    @AfterClass public static void stopServer() { StandInServer.stop(); }

    private static Button button(View root, String caption) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(caption)) return (Button) root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            Button found = button(((ViewGroup) root).getChildAt(i), caption);
            if (found != null) return found;
        }
        return null;
    }

    @Test public void cameraWritesThroughTheProviderIntoTheSessionFolderOnly() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        String email = "photo-" + System.nanoTime() + "@example.ru", password = "correct-horse-1";
        ApiClient.request("/v1/auth/register", new JSONObject().put("email", email).put("password", password), "");
        ApiClient.request("/v1/auth/verification/confirm", new JSONObject().put("email", email)
                .put("password", password).put("code", StandInServer.code(email)), "");
        StandInServer.grantSubscription(email, 30);
        new ApiClient(app).login(email, password, true);

        Bundle axis = new Bundle();
        axis.putString("NoOfCuts", "4"); axis.putString("KeyType", "1"); axis.putString("BladeWidth", "8");
        ArrayList<Bundle> axes = new ArrayList<>();
        axes.add(axis);
        PhotoDecodeActivity screen = Robolectric.buildActivity(PhotoDecodeActivity.class, new Intent(app, PhotoDecodeActivity.class)
                .putExtra("photoSeries", 1).putExtra("photoTitle", "Карточка").putParcelableArrayListExtra("photoAxes", axes)).setup().get();
        button(screen.getWindow().getDecorView(), "Сделать снимок").performClick();
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("image/jpeg", app.getContentResolver().getType(output));

        // The camera app writes the shot through the granted URI.
        byte[] shot = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9};
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) { out.write(shot); }
        File session = new File(new File(app.getCacheDir(), "photo-decode"), output.getPathSegments().get(0));
        assertArrayEquals(shot, Files.readAllBytes(new File(session, "camera.jpg").toPath()));

        // Other names, and sessions that climb out of the folder, are not served.
        for (String path : new String[]{session.getName() + "/photo.png", "camera.jpg", "..%2F..%2Fshared_prefs/camera.jpg", "../camera.jpg"}) {
            Uri other = Uri.parse("content://" + app.getPackageName() + ".photos/" + path);
            assertNull(path, app.getContentResolver().getType(other));
            try { app.getContentResolver().openOutputStream(other); fail(path); } catch (FileNotFoundException expected) { }
        }
    }
}
