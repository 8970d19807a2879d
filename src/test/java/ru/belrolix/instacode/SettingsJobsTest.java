/*
 * Runs the toolbar's help and settings jobs under Robolectric. The account "settings" is signed in
 * and a MainActivity started before each test. Some settings recreate the activity, so main()
 * always reads the current activity from app instead of holding one. recreatingClick waits for the
 * new instance before the next step. The theme test also replaces app with a freshly started
 * controller to check that a choice survives a restart.
 */
package ru.belrolix.instacode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.StandInServer;

/** The toolbar's help and settings jobs, each seen on the shipped reference data and screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Holds the controller of the activity under test; the dark-theme test replaces it after a
     * restart.
     */
    private ActivityController<MainActivity> app;

    @Before public void open() throws Exception {
        Ui.signIn("settings", true);
        app = Ui.started();
    }

    @AfterClass public static void stop() { StandInServer.stop(); }

    private MainActivity main() { return app.get(); }

    /**
     * Takes a string resource id and clicks the control whose label is that resolved string.
     */
    private void toolbar(int description) { Ui.click(main(), main().getString(description)); }

    /** Presses a settings control whose change recreates the screen, and waits for the new one. */
    private void recreatingClick(String label) throws InterruptedException {
        MainActivity before = main();
        Ui.click(before, label);
        // The wait ends only when the controller holds an activity other than the one clicked; the
        // settings heading then confirms that the new screen is ready.
        Ui.await(() -> main() != before);
        Ui.awaitText(main(), "Настройки");
    }

    private void search(String code) throws InterruptedException {
        Ui.<EditText>field(main(), "Код с замка").setText(code);
        Ui.click(main(), "Найти");
        // Either outcome ends the wait, so the helper serves searches that hit and searches that
        // miss.
        Ui.await(() -> Ui.shows(main(), "Найдено: ") || Ui.shows(main(), "Ничего не найдено"));
    }

    /** Finds a code and opens the series row with this title. */
    private void openRow(String code, String title) throws InterruptedException {
        search(code);
        Ui.row(main(), title);
        Ui.awaitText(main(), "Найти нарезку");
    }

    /**
     * Reads the colour of the first child of the content view. The cast fails with
     * ClassCastException if that background is not a plain ColorDrawable.
     */
    private int background() { return ((ColorDrawable) ((ViewGroup) main().findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor(); }

    @Test public void helpAndSettingsOpenFromTheToolbarAndBackReturns() throws Exception {
        toolbar(R.string.action_instructions);
        Ui.awaitText(main(), "Инструкция");
        assertTrue(Ui.shows(main(), "Карточки и серии"));
        Ui.click(main(), "Назад");
        assertTrue(Ui.shows(main(), "Код с замка"));
        assertFalse(Ui.shows(main(), "Инструкция"));

        toolbar(R.string.action_settings);
        Ui.awaitText(main(), "Настройки");
        assertTrue(Ui.shows(main(), "Вся база"));
        // Back from settings returns to the search screen without finishing the activity.
        main().onBackPressed();
        assertTrue(Ui.shows(main(), "Код с замка"));
        assertFalse(Ui.shows(main(), "Настройки"));
        assertFalse(main().isFinishing());
    }

    @Test public void shareStartsAChooserCarryingTheAppLink() throws Exception {
        toolbar(R.string.action_settings);
        Ui.awaitText(main(), "Поделиться");
        Ui.click(main(), "Поделиться");
        // The chooser must wrap an ACTION_SEND intent whose text carries the app link.
        Intent chooser = shadowOf(main()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("https://app.vendor.example/app/"));
    }

    @Test public void fullDatabaseShowsTheHouseholdSeriesOnlyWhileOn() throws Exception {
        search("H12345");
        assertTrue(Ui.shows(main(), "Ничего не найдено"));
        for (boolean on : new boolean[] {true, false}) {
            toolbar(R.string.action_settings);
            Ui.awaitText(main(), "Вся база");
            recreatingClick("Вся база");
            // Each pass flips the option. The default !on makes the check fail when the key is
            // missing, so the stored value must match on (true on the first pass, false on the
            // second). The padlock series is listed only while the option is on.
            assertEquals(on, main().getSharedPreferences("catalog", 0).getBoolean("fullDatabase", !on));
            Ui.click(main(), "Назад");
            search("H12345");
            assertEquals(on, Ui.shows(main(), "Abus padlock H11111-H55555"));
        }
    }

    @Test public void allCardBlanksWidenTheWorkspaceBlankList() throws Exception {
        openRow("1100", "Ford 1000-1199");
        assertTrue(Ui.shows(main(), "Заготовки для серии"));
        // Before the option is set, the list holds only the series' own blanks, so HY15 is absent.
        Ui.click(main(), "Другие варианты заготовок");
        assertNotNull(Ui.find(main(), "Silca: FO21P"));
        assertEquals(null, Ui.find(main(), "Silca: HY15"));

        Ui.click(main(), "Назад");
        toolbar(R.string.action_settings);
        Ui.awaitText(main(), "Все заготовки карточки");
        recreatingClick("Все заготовки карточки");
        Ui.click(main(), "Назад");
        openRow("1100", "Ford 1000-1199");
        assertTrue(Ui.shows(main(), "Все заготовки карточки"));
        assertFalse(Ui.shows(main(), "Заготовки для серии"));
        Ui.click(main(), "Другие варианты заготовок");
        // With the option on, every blank of the card is listed, including those of other makes.
        for (String blank : new String[] {"Silca: FO21P", "JMA: FO-6D", "OEM: 1 079 414", "Silca: HY15", "OEM: 81996-25010"})
            assertNotNull(blank, Ui.find(main(), blank));
    }

    @Test public void darkThemeChangesTheColoursAndSurvivesARestart() throws Exception {
        int light = background();
        assertTrue(lightTheme());
        toolbar(R.string.action_settings);
        Ui.awaitText(main(), "Тёмная");
        recreatingClick("Тёмная");
        int dark = background();
        assertTrue("darker", luminance(dark) < luminance(light));

        // The restart destroys the activity and starts a new one, so the dark background must come
        // from the stored choice.
        app.pause().stop().destroy();
        app = Ui.started();
        assertEquals(dark, background());
        assertFalse(lightTheme());
    }

    /**
     * Sums the red, green and blue channels into a value from 0 to 765; for example, opaque white
     * gives 765 and black gives 0.
     */
    private static int luminance(int colour) { return (colour >> 16 & 255) + (colour >> 8 & 255) + (colour & 255); }

    /** Whether the activity's resolved theme (AppTheme or AppTheme_Dark) is a light one. */
    private boolean lightTheme() {
        TypedArray attributes = main().getTheme().obtainStyledAttributes(new int[] {android.R.attr.isLightTheme});
        // The default false applies when the theme does not set the attribute. The finally
        // recycles the TypedArray even if the read throws.
        try { return attributes.getBoolean(0, false); } finally { attributes.recycle(); }
    }

    @Test @Config(qualifiers = "land")
    public void landscapeDiagramsSitOnTheChosenSide() throws Exception {
        for (String side : new String[] {"Схема справа", "Схема слева"}) {
            toolbar(R.string.action_settings);
            Ui.awaitText(main(), side);
            Ui.click(main(), side);
            Ui.click(main(), "Назад");
            openRow("1100", "Ford 1000-1199");
            WorkspacePanes panes = Ui.views(main(), WorkspacePanes.class).get(0);
            assertTrue(panes.diagrams.getChildCount() > 0);
            // With the diagrams on the right they must sit in the panes' second child, and with
            // them on the left in the first.
            assertSame(panes.getChildAt(side.endsWith("справа") ? 1 : 0), panes.diagrams.getParent());
            Ui.click(main(), "Назад");
        }
    }
}
