/*
 * Drives MainActivity under Robolectric through its reference jobs on the shipped data. Each job
 * acts on controls by their visible labels and waits for the expected text before asserting.
 * open() starts each test under a name of its own, and series() chains a search, a row press and a
 * wait, so later steps act on a screen that is ready. labels() reads the cut values drawn on the
 * diagrams, and most tests compare that string with the expected bitting.
 */
package ru.belrolix.instacode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.StandInServer;

/** The reference jobs of MainActivity (search, vehicles, workspace, reverse search, HU162, blanks, card, wafers) on the shipped data. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    /**
     * StandInServer is stopped once, after every test in the class has run.
     */
    @AfterClass public static void stop() { StandInServer.stop(); }

    /** The search screen a new subscriber meets. */
    private static MainActivity open(String name) throws Exception {
        Ui.signIn(name, true);
        return Ui.started().get();
    }

    /** Finds a code, presses the series row with this title and waits for the series to show this. */
    private static void series(Activity a, String code, String status, String title, String shown) throws InterruptedException {
        // The search must list the row before the row can be pressed, and waiting for the shown
        // text keeps later assertions from running against the previous screen.
        Ui.search(a, code, status);
        Ui.row(a, title);
        Ui.awaitText(a, shown);
    }

    /** The cut values the diagrams' labels show. */
    private static String labels(Activity a) {
        StringBuilder cuts = new StringBuilder();
        // Only annotations flagged cutValue are read, in view order, so a five-cut code gives five
        // characters such as "21354". With no diagram on screen the result is empty.
        for (DiagramView diagram : Ui.views(a, DiagramView.class))
            for (DiagramView.Annotation label : diagram.annotations) if (label.cutValue) cuts.append(label.text);
        return cuts.toString();
    }

    @Test public void aCodeListsEverySeriesItFitsOpensOneAndComesBackAsARecentSearch() throws Exception {
        MainActivity a = open("search");
        assertNotNull(Ui.find(a, TextView.class, "Ключограф"));
        assertFalse(Ui.shows(a, "Недавний поиск"));
        // The miss is searched first so that the recent list at the next start holds two codes.
        Ui.search(a, "99999", "Ничего не найдено. Проверьте код или уберите уточнение.");
        Ui.search(a, "12345", "Найдено: 2");
        assertTrue(Ui.shows(a, "Ford/Hyundai 11111-55555"));
        Ui.row(a, "Ford 10001-12345 (table)");
        Ui.awaitText(a, "Карточка 101 - серия 105");
        assertTrue(Ui.shows(a, "Код 12345 - нарезка показана на схеме"));
        // In the table series, code 12345 is expected to draw the cuts 2 1 3 5 4.
        assertEquals("21354", labels(a));
        // The diagram calibrates by its green width line, so all five cuts are outlined.
        DiagramView diagram = Ui.views(a, DiagramView.class).get(0);
        assertEquals("", diagram.cutStatus());
        assertEquals(5, diagram.cutOutline.known);

        // The next start offers the last codes, newest first; a row puts its code back.
        MainActivity again = Ui.started().get();
        List<String> recent = new ArrayList<>();
        // Each "Недавний поиск" caption sits beside its code, which is the first child of the same
        // parent. The expected order puts 12345, the later search, before 99999.
        for (TextView v : Ui.views(again, TextView.class))
            if (Ui.text(v).equals("Недавний поиск")) recent.add(Ui.text((TextView) ((ViewGroup) v.getParent()).getChildAt(0)));
        assertEquals(Arrays.asList("12345", "99999"), recent);
        Ui.row(again, "99999");
        assertEquals("99999", Ui.text(Ui.field(again, "Код с замка")));
    }

    @Test public void aMakeAndModelNarrowTheListAndResetClearsThem() throws Exception {
        MainActivity a = open("vehicles");
        // Choosing only the make Ford lists five series, including the table series. Adding the
        // model Focus narrows the list to three and drops the table series.
        Ui.pick(a, "Марка", "Ford");
        Ui.click(a, "Найти");
        Ui.awaitText(a, "Найдено: 5");
        assertTrue(Ui.shows(a, "Ford 10001-12345 (table)") && Ui.shows(a, "Ford 1000-1199"));
        Ui.pick(a, "Модель", "Focus");
        Ui.click(a, "Найти");
        Ui.awaitText(a, "Найдено: 3");
        assertFalse(Ui.shows(a, "Ford 10001-12345 (table)"));
        assertTrue(Ui.shows(a, "Ford 1000-1199"));

        // Resetting the filters must empty both fields, bring back the prompt and clear the result
        // list.
        Ui.click(a, "Сбросить фильтры");
        assertEquals("", Ui.text(Ui.field(a, "Марка")) + Ui.text(Ui.field(a, "Модель")));
        assertTrue(Ui.shows(a, "Введите код или выберите марку."));
        assertFalse(Ui.shows(a, "Ford 1000-1199"));
    }

    @Test public void aCodeGivesItsCutsOnTheDiagramAndAProtectedSeriesRefuses() throws Exception {
        MainActivity a = open("workspace");
        series(a, "1100", "Найдено: 1", "Ford 1000-1199", "Код 1100 - нарезка показана на схеме");
        assertEquals("41331", labels(a));
        // A code of the series whose row has no cuts says so and leaves the shown code in place.
        Ui.<EditText>field(a, "Код с замка").setText("1013");
        Ui.click(a, "Найти нарезку");
        assertTrue(Ui.shows(a, "Для этого кода нет нарезки в установленной базе"));
        assertTrue(Ui.shows(a, "На схеме остаётся код 1100."));
        assertEquals("41331", labels(a));

        Ui.click(a, "Назад");
        // The 2000 series needs its own password, so the code field is disabled and no cut labels
        // are drawn.
        series(a, "2000", "Найдено: 1", "Ford 2000-2199", "Исходная серия требует отдельного пароля. Нарезка недоступна.");
        assertFalse(Ui.field(a, "Код с замка").isEnabled());
        assertEquals("", labels(a));
    }

    @Test public void knownCutsFindTheirCodeACancelStopsASearchAndTheTreeGroupsTheHits() throws Exception {
        MainActivity a = open("reverse");
        series(a, "12345", "Найдено: 2", "Ford/Hyundai 11111-55555", "Код 12345");
        Ui.click(a, "Код по нарезке");
        // The first two positions are set to cuts 1 and 2 and the other three are left unknown,
        // giving "12???".
        for (String cut : new String[] {"Нарезка 1", "Нарезка 2", "Неизвестная нарезка", "Неизвестная нарезка", "Неизвестная нарезка"})
            Ui.click(a, cut + ", перейти к следующей позиции");
        assertEquals("12???", labels(a));

        Ui.click(a, "Найти подходящие коды");
        Ui.click(a, "Отменить поиск");
        // The pause and the idle of the main looper let the cancellation reach the screen before
        // the assertions run.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(Ui.shows(a, "Поиск отменён."));
        assertFalse(Ui.shows(a, "Найдено кодов"));

        Ui.click(a, "Найти подходящие коды");
        // Three unknown positions with five cuts each give 5^3 = 125 codes. The first page shows
        // 50 of them, so 75 remain, and 12345 appears only after "show more".
        Ui.awaitText(a, "Найдено кодов: 125");
        assertNotNull(Ui.find(a, "Код 12111, нарезка 1 2 1 1 1. Открыть схему"));
        Ui.click(a, "Показать ещё - осталось 75");
        assertNotNull(Ui.find(a, "Код 12345, нарезка 1 2 3 4 5. Открыть схему"));

        Ui.click(a, "Дерево нарезки - заготовок: 19");
        Ui.awaitText(a, "Заготовок: 19");
        assertTrue(Ui.shows(a, "Карточка 101 - вариантов ключа: 125 - кодов: 125"));
        ExpandableListAdapter tree = Ui.views(a, ExpandableListView.class).get(0).getExpandableListAdapter();
        int cuts = 0;
        // The tree must place the 125 hits under its 19 blanks, so the children of all groups
        // together add up to the number of hits.
        for (int blank = 0; blank < tree.getGroupCount(); blank++) cuts += tree.getChildrenCount(blank);
        assertEquals(125, cuts);
        assertTrue(Ui.shows(a, "Заготовка 1 - нарезок: "));
    }

    @Test public void hu162PlatesGiveAPatternThatLandsInTheEditor() throws Exception {
        MainActivity a = open("hu162");
        series(a, "123451231", "Найдено: 1", "Volkswagen HU162 8-1", "Карточка 162 - серия 109");
        Ui.click(a, "Расчёт HU162 по пластинам");
        Ui.<EditText>field(a, "Основные пластины - позиции 1-8").setText("12345123");
        Ui.click(a, "Рассчитать");
        // The plates 12345123 give side A 14321143 and side B 1. In the editor the two sides are
        // joined with ';', and the diagram shows their nine cuts run together.
        assertTrue(Ui.shows(a, "A: 14321143\nB: 1"));
        Ui.click(a, "В профиль");
        Ui.awaitText(a, "Нарезка HU162 перенесена в профиль.");
        assertEquals("14321143;1", Ui.views(a, BittingEditor.class).get(0).pattern());
        assertEquals("143211431", labels(a));
    }

    @Test public void theWorkspaceOpensItsBlankAndItsCard() throws Exception {
        MainActivity a = open("blank");
        series(a, "ABCDAB", "Найдено: 1", "Volkswagen AAAAAA-DDDDDD", "Заготовки для серии");
        // The blank's screen lists the series it fits, with its image and its dimensions.
        Ui.click(a, "Silca: HU66");
        Ui.awaitText(a, "Подходящие серии");
        assertNotNull(Ui.find(a, "Изображение исходной каталожной группы"));
        assertTrue(Ui.shows(a, "Ширина: 9.00 мм - Длина: 34.00 мм"));
        assertNotNull(Ui.find(a, "Volkswagen AAAAAA-DDDDDD - Volkswagen"));

        Ui.click(a, "Назад");
        Ui.click(a, "Карточка 102 - серия 103");
        Ui.awaitText(a, "Серии этой карточки");
        assertTrue(Ui.shows(a, "Flat key, 6 cuts each side") && Ui.shows(a, "Код ABCDAB"));
        // Code ABCDAB on card 102 is a flat key with six cuts on each side, so twelve cut labels
        // are drawn.
        assertEquals("123412432143", labels(a));
        // A tap on the card's diagram opens it in the viewer with the same cuts.
        Ui.views(a, DiagramView.class).get(0).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer != null && viewer.isShowing());
        // The viewer dialog's DiagramView must carry as many annotations as the card's diagram.
        // After the dialog is dismissed the card screen must still be showing.
        DiagramView large = Ui.views(viewer.getWindow().getDecorView(), DiagramView.class, new ArrayList<>()).get(0);
        assertEquals(Ui.views(a, DiagramView.class).get(0).annotations.size(), large.annotations.size());
        viewer.dismiss();
        assertNotNull(Ui.find(a, "Найти по известной нарезке"));
        assertNotNull(Ui.find(a, "Volkswagen AAAAAA-DDDDDD - Volkswagen"));
    }

    @Test public void theWaferScreenShowsALayoutOrSaysThereIsNone() throws Exception {
        MainActivity a = open("wafers");
        Ui.pick(a, "Марка", "Hyundai");
        Ui.click(a, "Расположение пластин");
        // Hyundai has no wafer layout, and the screen says so.
        Ui.awaitText(a, "Для ранее выбранного автомобиля нет расположения пластин.");

        Ui.pick(a, "Марка", "Ford");
        Ui.pick(a, "Модель", "Focus");
        // Make and model alone do not pick a layout. Choosing the generation Mk1 shows the layout,
        // including its empty fifth position.
        assertTrue(Ui.shows(a, "Уточните поколение и год или выберите вариант расположения."));
        Ui.pick(a, "Поколение / кузов", "Mk1");
        Ui.await(() -> Ui.find(a, "Ось 1, позиция 5: пластина отсутствует") != null);
        assertTrue(Ui.shows(a, "5 позиций нарезки - зажигание, двери, багажник") && Ui.shows(a, "Silca: FO21"));
        for (String lock : new String[] {"Двери", "Зажигание", "Бардачок", "Багажник"}) assertTrue(lock, Ui.shows(a, lock));
        assertNotNull(Ui.find(a, "Ось 1, позиция 1: тип A"));
    }
}
