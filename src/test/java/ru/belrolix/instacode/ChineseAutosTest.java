/*
 * Covers the Settings switch that adds a bundled catalogue of Chinese makes. Before the switch,
 * the first picker and the lock-code search leave those makes out. After it, the pickers, search
 * results, the series workspace and a names panel in Settings include them. picker reads the
 * options of a VehicleSearchField at a given level and can choose one through its item click
 * listener, which is how the second level gets filled. The second test alters one hex digit of the
 * reference hash recorded in the installed catalogue file and expects the app to load without the
 * extra makes.
 */
package ru.belrolix.instacode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInServer;

/** The Chinese-autos job: the Settings switch joins the bundled catalogue to search, pickers and series, and the names panel. */
@RunWith(RobolectricTestRunner.class)
public class ChineseAutosTest {
    @AfterClass public static void stopServer() { StandInServer.stop(); }

    /** The options the picker at this level offers, by label; picks the one named, if any. */
    private static List<String> picker(Activity activity, int level, String pick) {
        // Ui.views returns the fields in layout order; the tests use level 0 for makes and level 1
        // for that make's models.
        VehicleSearchField field = Ui.views(activity, VehicleSearchField.class).get(level);
        ListAdapter options = field.getAdapter();
        List<String> labels = new ArrayList<>();
        // Each adapter item is cast to VehicleCatalog.Option, and its label is the text the
        // drop-down shows.
        for (int i = 0; i < options.getCount(); i++) labels.add(((VehicleCatalog.Option) options.getItem(i)).label);
        // As a tap on that row of the drop-down does.
        int at = labels.indexOf(pick);
        // The listener gets a null parent and view, so it must act on position and id alone. A
        // null or absent pick matches nothing and only lists the options.
        if (at >= 0) field.getOnItemClickListener().onItemClick(null, null, at, options.getItemId(at));
        return labels;
    }

    @Test public void switchJoinsChineseMakesToSearchAndShowsTheNamesPanel() throws Exception {
        Ui.signIn("chinese", true);
        ActivityController<MainActivity> app = Ui.started();
        // This is the baseline before the switch: no Chinese make in the first picker, and two
        // cards found for the code.
        assertFalse(picker(app.get(), 0, null).contains("Chery"));
        Ui.search(app.get(), "12345", "Найдено: 2");
        assertFalse(Ui.shows(app.get(), "Chery"));

        Ui.click(app.get(), "Настройки");
        Ui.awaitText(app.get(), "Китайские авто");
        assertFalse(Ui.shows(app.get(), "Марка или модель"));
        Ui.click(app.get(), "Китайские авто");
        // The switch saves and recreates; the reloaded Settings screen carries the names panel.
        Ui.await(() -> Ui.shows(app.get(), "Марка или модель"));
        // app.get() is read again after the wait, because recreation replaces the activity
        // instance the controller holds.
        Activity reloaded = app.get();
        assertTrue(CatalogSettings.chineseAutos(reloaded));
        EditText name = Ui.field(reloaded, "Марка или модель");
        // An alternative name finds the make that lists it among its other names and narrows the
        // panel to one make.
        name.setText("Qirui");
        assertTrue(Ui.shows(reloaded, "Марок: 1"));
        assertFalse(Ui.shows(reloaded, "GEELY - Джили"));
        Ui.click(reloaded, "CHERY - Чери");
        assertTrue(Ui.shows(reloaded, "CHERY - Chery"));
        assertTrue(Ui.shows(reloaded, "Другие названия: Qirui"));
        assertTrue(Ui.shows(reloaded, "https://en.wikipedia.org/wiki/Chery"));
        Ui.click(reloaded, "Все марки");
        assertTrue(Ui.shows(reloaded, "CHERY - Чери"));
        // A name with no match shows the empty message and hides every row.
        name.setText("Zaporozhets");
        assertTrue(Ui.shows(reloaded, "Совпадений нет"));
        assertFalse(Ui.shows(reloaded, "CHERY - Чери"));

        Ui.click(reloaded, "Назад");
        Ui.awaitText(reloaded, "Код с замка");
        // Choosing the make at level 0 fills level 1 with its models, and the make list itself
        // also holds the other Chinese make.
        assertTrue(picker(reloaded, 0, "Chery").contains("Geely"));
        List<String> models = picker(reloaded, 1, null);
        assertTrue(models.toString(), models.contains("Tiggo 7") && models.contains("Arrizo 5"));
        // With the make chosen, the same code now finds one card instead of two.
        Ui.search(reloaded, "12345", "Найдено: 1");
        Ui.row(reloaded, "Chery Tiggo 7 - card 101");
        // Chinese series open for cut entry only, with the catalogue's note.
        Ui.awaitText(reloaded, "Ввод нарезки");
        assertFalse(Ui.shows(reloaded, "Найти нарезку"));
        // The notes row caption is a fixed prefix followed by varying text, so it is found by
        // prefix.
        Ui.starting(reloaded, "Заметки - ").performClick();
        assertTrue(Ui.shows(reloaded, "Китайские авто - в разработке"));
        assertTrue(Ui.shows(reloaded, "Chery Tiggo 7 - Xhorse: 2016-2020 - HY15"));
    }

    @Test public void aCatalogueBuiltForAnotherBaseIsLeftOutAndTheAppStillLoads() throws Exception {
        Ui.signIn("chinese-hash", true);
        // The switch is saved directly through CatalogSettings before the start, so no Settings
        // screen is needed.
        CatalogSettings.save(RuntimeEnvironment.getApplication(), CatalogSettings.CHINESE_AUTOS, true);
        ActivityController<MainActivity> app = Ui.started();
        assertTrue(picker(app.get(), 0, null).contains("Chery"));
        // The activity is destroyed before the file is edited on disk, and the next Ui.started
        // reads it afresh.
        app.pause().stop().destroy();

        // One hex digit of the recorded reference hash changes in the installed copy; its size stays.
        File[] installed = RuntimeEnvironment.getApplication().getFilesDir()
                .listFiles((dir, file) -> file.matches("chinese-instacode-[0-9a-f]+\\.sqlite"));
        // Exactly one installed catalogue copy must match the file name pattern.
        assertEquals(1, installed.length);
        try (RandomAccessFile file = new RandomAccessFile(installed[0], "rw")) {
            // The whole file is read and viewed as ISO-8859-1, which maps each byte to one char,
            // so the hash's string index is also its byte offset.
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            String sha = VehicleAdditions.hash(new File(installed[0].getParentFile(), "reference-v2.sqlite"));
            int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf(sha);
            // at > 0 requires the hash text to be found inside the file and not at its very start.
            assertTrue(at > 0);
            file.seek(at);
            // Writes '1' where the first digit was '0', and '0' otherwise, so the digit always
            // changes and the length stays the same.
            file.write(sha.charAt(0) == '0' ? '1' : '0');
        }

        ActivityController<MainActivity> again = Ui.started();
        // The Chinese catalogue is left out while the base makes still load.
        assertFalse(picker(again.get(), 0, null).contains("Chery"));
        assertTrue(picker(again.get(), 0, null).contains("Ford"));
    }
}
