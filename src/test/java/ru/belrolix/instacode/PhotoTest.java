/*
 * Exercises PhotoDecodeActivity, which reads a key's cut depths from a photo placed under a
 * drawing. The first test starts it from the series workspace in MainActivity and supplies images
 * by answering the document picker with file URIs. It then moves and scales the photo with
 * synthetic touch events, reads and edits a pattern, and hands it back as the result that
 * MainActivity puts into its cut editor. The second test starts the screen with hand-built axis
 * extras and checks that the camera's output URI writes only into its session's camera.jpg. touch
 * takes the place of the user's fingers, and pick takes the place of the system picker.
 */
package ru.belrolix.instacode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServer;

/** The photo job, from the series workspace through the gallery and the camera, against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    @AfterClass public static void stopServer() { StandInServer.stop(); }

    /** One touch event on the view; xy holds each finger's x and y. */
    private static void touch(View view, int action, float... xy) {
        // xy holds x,y pairs, so integer division gives the finger count; an odd trailing value is
        // ignored.
        int fingers = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            // Pointer ids are the finger indexes 0, 1 and so on, so each finger keeps the same id
            // across the events of one gesture.
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // The event has zero times, no meta or button state, and pressure and size of 1. It is
        // dispatched straight to the view, not through the activity.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The picker's part: the chosen file comes back as the document's URI. */
    private static void pick(PhotoDecodeActivity screen, File document) {
        Ui.click(screen, "Из галереи");
        // Consuming the recorded request means each pick answers exactly one button press.
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT + " image/*", open.getAction() + " " + open.getType());
        // Answering the same intent routes the result to the request the button made.
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
    }

    @Test public void galleryPhotoIsPlacedAndReadByPointsAndTheEditorTakesThePattern() throws Exception {
        Ui.signIn("photo", true);
        MainActivity main = Ui.started().get();
        Ui.<EditText>field(main, "Код с замка").setText("1100");
        Ui.click(main, "Найти");
        Ui.await(() -> Ui.find(main, "Ford 1000-1199") != null);
        Ui.row(main, "Ford 1000-1199");
        Ui.awaitText(main, "По фото");
        Ui.click(main, "По фото");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The request code 480 and the target class are joined into one string so a single
        // assertion reports both.
        assertEquals(480 + " " + PhotoDecodeActivity.class.getName(), started.requestCode + " " + started.intent.getComponent().getClassName());
        PhotoDecodeActivity screen = Robolectric.buildActivity(PhotoDecodeActivity.class, started.intent).setup().get();
        assertTrue(Ui.shows(screen, "Ford 1000-1199 - карточка 101") && Ui.shows(screen, "Серия 101"));
        // The shipped drawing's green width line lets the grid calibrate against the card's sizes.
        Ui.awaitText(screen, "Исходный рисунок InstaCode готов. Выберите фото и совместите лезвия.");

        // A 120×40 dark grey PNG is written to the external cache; checking its width later
        // confirms that the decoded bitmap is this file.
        File folder = screen.getExternalCacheDir(), png = new File(folder, "key.png");
        Bitmap shot = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.DKGRAY);
        try (OutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        pick(screen, png);
        // Waits for both a bitmap and the end of the busy state before the controls are checked.
        Ui.await(() -> screen.photo.bitmap != null && !screen.busy);
        assertEquals(120, screen.photo.bitmap.getWidth());
        assertTrue(Ui.shows(screen, "Перемещайте фото одним пальцем; двумя - поворачивайте и меняйте масштаб."));
        for (String caption : new String[]{"Уменьшить фото", "Увеличить фото", "Повернуть влево", "Повернуть вправо", "Читать по точкам"})
            assertTrue(caption, Ui.find(screen, caption).isEnabled());
        assertTrue(Ui.views(screen, SeekBar.class).get(0).isEnabled());

        // One finger moves the photo; two scale and turn it.
        float[] first = screen.placement.clone();
        touch(screen.photo, MotionEvent.ACTION_DOWN, 100, 100);
        touch(screen.photo, MotionEvent.ACTION_MOVE, 160, 120);
        touch(screen.photo, MotionEvent.ACTION_UP, 160, 120);
        // A one-finger drag must shift placement[0] by more than 1, while placement[2], which the
        // two-finger gesture grows, stays exactly the same.
        assertNotEquals(first[0], screen.placement[0], 1);
        assertEquals(first[2], screen.placement[2], 0);
        touch(screen.photo, MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger's index is shifted into the action's pointer-index bits, so this event
        // reads as finger 1 landing.
        touch(screen.photo, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100);
        // The distance between the fingers grows from 100 to about 152 and their line turns about
        // 23 degrees, so placement[2] grows and placement[3] passes 10.
        touch(screen.photo, MotionEvent.ACTION_MOVE, 80, 100, 220, 160);
        assertTrue(screen.placement[2] > first[2] && screen.placement[3] > 10);

        // A file that is not an image is refused and the photo stays.
        File text = new File(folder, "notes.txt");
        // Plain text bytes, with nothing a decoder can read as an image.
        Files.write(text.toPath(), "this file is not a picture at all".getBytes("UTF-8"));
        Bitmap kept = screen.photo.bitmap;
        pick(screen, text);
        Ui.awaitText(screen, "Не удалось открыть фото. Выберите JPEG, PNG или поддерживаемый телефоном HEIC до 40 МБ.");
        // The same bitmap object is still set, so the refused file replaced nothing.
        assertEquals(kept, screen.photo.bitmap);

        // The photo chosen again sits straight under the drawing; reading by points sets each depth.
        pick(screen, png);
        // Waiting for a bitmap object other than kept shows that the repeated pick was decoded
        // again.
        Ui.await(() -> screen.photo.bitmap != kept && !screen.busy);
        Ui.click(screen, "Читать по точкам");
        // All five positions read as depth 1 from the plain photo.
        assertEquals("11111", screen.pattern());
        // Position 1's point is dragged on the photo to depth 4's line.
        PhotoProfile.Axis row = screen.axis();
        PhotoProfile.Grid grid = screen.photo.fixedGrid(0);
        // Each point is position 0's fraction along the axis and the depth divided by the axis
        // width across it, mapped through the grid and then through the photo's current placement
        // to screen coordinates.
        float[] from = screen.photo.screen(grid.point(row.fraction(0), row.depth('1') / row.width));
        float[] to = screen.photo.screen(grid.point(row.fraction(0), row.depth('4') / row.width));
        // The float array passes as touch's varargs, so this is one finger.
        touch(screen.photo, MotionEvent.ACTION_DOWN, from);
        touch(screen.photo, MotionEvent.ACTION_MOVE, to);
        touch(screen.photo, MotionEvent.ACTION_UP, to);
        assertEquals("41111", screen.pattern());
        // Position 2 from the depth list, position 3 one step down.
        Ui.click(screen, "След.");
        ((Spinner) Ui.find(screen, "Глубина выбранной позиции")).setSelection(2);
        // The spinner reports its selection through the main looper, which is run before the
        // pattern is read; index 2 gives depth 2.
        ShadowLooper.idleMainLooper();
        assertEquals("42111", screen.pattern());
        Ui.click(screen, "След.");
        // Moves the third position one step, from 1 to 2.
        Ui.click(screen, "Вниз");
        assertEquals("42211", screen.pattern());
        Ui.click(screen, "В профиль");
        // The send-to-profile button finishes the screen with the pattern as its result.
        assertTrue(screen.isFinishing());
        Intent read = shadowOf(screen).getResultIntent();
        // The series number and the pattern come back in the photoSeries and photoPattern extras.
        assertEquals(101 + " 42211", read.getIntExtra("photoSeries", 0) + " " + read.getStringExtra("photoPattern"));

        // The workspace puts the returned pattern into the cut editor.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, read);
        // The result is delivered with the original intent, so it matches the 480 request.
        Ui.awaitText(main, "Нарезка перенесена из фото.");
        // reversePattern is the cut editor's current pattern.
        assertEquals("42211", main.reversePattern());
    }

    @Test public void cameraWritesThroughTheProviderIntoTheSessionFolderOnly() throws Exception {
        Ui.signIn("photo", true);
        Application app = RuntimeEnvironment.getApplication();
        Bundle axis = new Bundle();
        // String values for NoOfCuts, KeyType and BladeWidth describe one axis with four cuts.
        axis.putString("NoOfCuts", "4"); axis.putString("KeyType", "1"); axis.putString("BladeWidth", "8");
        ArrayList<Bundle> axes = new ArrayList<>();
        axes.add(axis);
        PhotoDecodeActivity screen = Robolectric.buildActivity(PhotoDecodeActivity.class, new Intent(app, PhotoDecodeActivity.class)
                .putExtra("photoSeries", 1).putExtra("photoTitle", "Карточка").putParcelableArrayListExtra("photoAxes", axes)).setup().get();
        Ui.click(screen, "Сделать снимок");
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera writes to EXTRA_OUTPUT, a content URI whose provider reports a JPEG type.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("image/jpeg", app.getContentResolver().getType(output));

        // The camera app writes the shot through the granted URI.
        byte[] shot = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9};
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) { out.write(shot); }
        // The URI's first path segment names the session folder under the cache's photo-decode
        // directory.
        File session = new File(new File(app.getCacheDir(), "photo-decode"), output.getPathSegments().get(0));
        // The bytes written through the URI land unchanged in that session's camera.jpg.
        assertArrayEquals(shot, Files.readAllBytes(new File(session, "camera.jpg").toPath()));

        // Other names, and sessions that climb out of the folder, are not served.
        for (String path : new String[]{session.getName() + "/photo.png", "camera.jpg", "..%2F..%2Fshared_prefs/camera.jpg", "../camera.jpg"}) {
            Uri other = Uri.parse("content://" + app.getPackageName() + ".photos/" + path);
            assertNull(path, app.getContentResolver().getType(other));
            // fail(path) is reached only if opening succeeds, and it names the path that got
            // through.
            try { app.getContentResolver().openOutputStream(other); fail(path); } catch (FileNotFoundException expected) { }
        }
    }
}
