package ru.belrolix.instacode;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {
    private int primary, panel, text, muted;
    private final ReferenceDb database = new ReferenceDb();
    private final ArrayDeque<Screen> back = new ArrayDeque<>();
    private LinearLayout body;
    private Screen screen = new Screen(0, "", 0, "");
    private String viewerAsset = "", viewerBitting = "";
    private float[] viewerViewport;
    private final Map<Integer, ReverseSession> reverseSessions = new HashMap<>();
    private TextView reverseStatus;
    private final List<DiagramView> reverseDiagrams = new ArrayList<>();
    private final List<TextView> reverseDiagramNotes = new ArrayList<>();
    static class ReverseSession {
        final String pattern;
        final ReverseSearch.Result result;
        final CuttingTree.Plan plan;
        ReverseSession(String pattern, ReverseSearch.Result result, CuttingTree.Plan plan) { this.pattern = pattern; this.result = result; this.plan = plan; }
    }

    void treeScreen() {
        ReferenceDb.Entry e = database.entry(screen.id);
        // Protected series are treated the same as missing ones.
        if (e == null || e.protectedData) { paragraph(document(), UiTranslations.t("Серия недоступна.")); return; }
        ReverseSession session = reverseSessions.get(e.s.id);
        // A stored session is reused only if it was computed for the same pattern. Otherwise the
        // search restarts and this screen shows only a status line.
        if (session == null || !session.pattern.equals(screen.code)) {
            LinearLayout d = document();
            d.addView(label(UiTranslations.t("Дерево нарезки"), 20, text, true)); space(d, 8);
            // The status label is kept in a field so the running search can update it.
            d.addView(reverseStatus = label(UiTranslations.t("Восстановление результатов…"), 16, muted, false));
            startReverse(e, screen.code, database.cardAxes(e.s.card, e.s.id), database.one("SELECT * FROM ICCrd WHERE CardID=?", String.valueOf(e.s.card)), true);
            return;
        }
        // A truncated hit list never yields a tree. A missing or unsupported plan shows the plan's
        // own reason when there is one.
        if (session.result.truncated || session.plan == null || !session.plan.supported()) {
            LinearLayout d = document();
            paragraph(d, session.result.truncated ? UiTranslations.t("Уточните известные позиции: для неполного списка дерево не строится.") : session.plan != null ? session.plan.unavailable : UiTranslations.t("Дерево недоступно."));
            return;
        }
        final CuttingTree.Plan plan = session.plan;
        LinearLayout header = column(); header.setPadding(dp(12), dp(4), dp(12), dp(8));
        header.addView(label(UiTranslations.t("Заготовок: ") + plan.blanks.size(), 20, text, true)); space(header, 6);
        paragraph(header, UiTranslations.t("Карточка ") + e.cardNumber + UiTranslations.t(" - вариантов ключа: ") + plan.variants + UiTranslations.t(" - кодов: ") + session.result.hits.size());
        paragraph(header, UiTranslations.t("Если проверить все варианты. Внутри ветки режьте сверху вниз на одной заготовке: каждый следующий вариант только углубляет предыдущий. Нажмите код, чтобы открыть схему."));
        ExpandableListView tree = new ExpandableListView(this); tree.setGroupIndicator(null); tree.setBackgroundColor(panel); tree.addHeaderView(header, null, false);
        // Zero height with weight 1 lets the list fill the space left in the body.
        body.addView(tree, new LinearLayout.LayoutParams(-1, 0, 1));
        // One group per blank; its children are the successive cuts made on that blank.
        tree.setAdapter(new BaseExpandableListAdapter() {
            public int getGroupCount() { return plan.blanks.size(); }
            public int getChildrenCount(int g) { return plan.blanks.get(g).size(); }
            public Object getGroup(int g) { return plan.blanks.get(g); }
            public Object getChild(int g, int c) { return plan.blanks.get(g).get(c); }
            // Ids are plain positions, which is why stable ids are reported as false.
            public long getGroupId(int g) { return g; }
            public long getChildId(int g, int c) { return c; }
            public boolean hasStableIds() { return false; }
            public boolean isChildSelectable(int g, int c) { return true; }
            // Rows are rebuilt on every call. The recycled view is ignored.
            public View getGroupView(int g, boolean open, View old, ViewGroup parent) {
                LinearLayout row = column(); row.setPadding(dp(12), dp(10), dp(12), dp(10)); row.setMinimumHeight(dp(56));
                row.addView(label(UiTranslations.t("Заготовка ") + (g + 1) + UiTranslations.t(" - нарезок: ") + getChildrenCount(g), 16, primary, true));
                space(row, 4); row.addView(label(UiTranslations.t(open ? "Свернуть ветку" : "Раскрыть ветку"), 13, muted, false)); return row;
            }
            public View getChildView(int g, int c, boolean last, View old, ViewGroup parent) {
                CuttingTree.Node node = plan.blanks.get(g).get(c); LinearLayout row = column();
                row.setPadding(dp(26), dp(8), dp(12), dp(10));
                row.addView(label((c + 1) + ". " + TextUtils.join(", ", node.codes), 16, text, true)); space(row, 4);
                TextView bittingView = label(spaced(node.bitting), 16, text, false); bittingView.setTypeface(Typeface.MONOSPACE); row.addView(bittingView); space(row, 4);
                row.addView(label(UiTranslations.t(c == 0 ? "Первая нарезка" : "Углубить предыдущую на этой же заготовке"), 13, muted, false)); return row;
            }
        });
        // Returning true consumes the click after opening the series screen for that node's code.
        tree.setOnChildClickListener((p, v, g, c, id) -> { navigate("series", e.s.id, plan.blanks.get(g).get(c).code()); return true; });
        // All branches start expanded so every cut sequence is visible at once.
        for (int i = 0; i < plan.blanks.size(); i++) tree.expandGroup(i);
    }
    /**
     * Puts a space between characters, "1234" becomes "1 2 3 4". An empty value gives an empty
     * string.
     */
    static String spaced(String value) { StringBuilder result = new StringBuilder(); for (int i = 0; i < value.length(); i++) { if (i > 0) result.append(' '); result.append(value.charAt(i)); } return result.toString(); }

    void cardScreen(int id) {
        LinearLayout d = document(); if (!database.visibleCard(id)) { paragraph(d, UiTranslations.t("Карточка недоступна.")); return; }
        Map<String, String> card = database.one("SELECT * FROM ICCrd WHERE CardID=?", String.valueOf(id));
        if (card.isEmpty()) { paragraph(d, UiTranslations.t("Карточка не найдена")); return; }
        String number = ReferenceDb.str(card, "ICCardNumber");
        d.addView(label(UiTranslations.t("Карточка ") + number, 22, text, true)); space(d, 6);
        paragraph(d, ReferenceDb.str(card, "Description"));
        paragraph(d, "Silca " + dash(ReferenceDb.str(card, "SilcaCardNumber")) + "   -   HPC " + dash(ReferenceDb.str(card, "HPCCardNumber")));
        paragraph(d, UiTranslations.t("База отсчёта: ") + UiTranslations.t("1".equals(ReferenceDb.str(card, "KeyAlignment")) ? "торец ключа" : "плечо ключа"));
        List<Map<String, String>> axes = database.rows("SELECT * FROM ICCax WHERE CardID=? ORDER BY AxisNo", String.valueOf(id));
        String cuts = ""; int seriesId = 0, external = 0;
        // The series context comes only from the screen directly below on the back stack, and only
        // if it is a series or reverse screen.
        Screen previous = back.peek(); ReferenceDb.Entry sourceEntry = previous == null || (!previous.type.equals("series") && !previous.type.equals("reverse")) ? null : database.entry(previous.id);
        // Series axes, code and cuts apply only when that series belongs to this very card.
        // Otherwise the card is drawn with its own axes and no cuts.
        if (sourceEntry != null && sourceEntry.s.card == id) {
            seriesId = sourceEntry.s.id; external = ReferenceDb.num(database.one("SELECT GUIExternalID FROM ICSer WHERE SeriesID=?", String.valueOf(seriesId)), "GUIExternalID");
            axes = SeriesAxes.forSeries(axes, sourceEntry.s.axes);
            // A code from the previous screen is resolved into cuts only when the series data is
            // not protected. A lookup that finds nothing leaves cuts empty.
            if (!previous.code.isEmpty()) { paragraph(d, UiTranslations.t("Код ") + previous.code); if (!sourceEntry.protectedData) { BittingEngine.Result calculated = BittingEngine.lookup(sourceEntry.s, previous.code, database); if (calculated.found()) cuts = calculated.value; } }
            // A known pattern from the previous screen overrides the cuts computed from the code.
            if (!previous.pattern.isEmpty() && !sourceEntry.protectedData) cuts = previous.pattern;
        }
        if (sourceEntry != null && !sourceEntry.protectedData) {
            int sourceSeriesId = sourceEntry.s.id;
            d.addView(button(UiTranslations.t("Найти по известной нарезке"), true, () -> navigate("reverse", sourceSeriesId, "")), new LinearLayout.LayoutParams(-1, -2)); space(d, 12);
        }
        diagrams(d, card, axes, cuts, seriesId, external); space(d, 8); renderNotes(d, seriesId > 0 ? ReferenceNotes.series(database, seriesId, vehicleChoice()) : ReferenceNotes.card(database, id));
        heading(d, UiTranslations.t("Серии этой карточки"));
        int count = 0;
        // count keeps rising past 100 but only the first 100 matching series get a button, so
        // count > 100 below means some were left out. With exactly 100 matches no note is shown.
        for (ReferenceDb.Entry e : database.series) if (e.s.card == id && count++ < 100) { d.addView(button(e.description + " - " + e.brands, false, () -> navigate("series", e.s.id, "")), new LinearLayout.LayoutParams(-1, -2)); space(d, 8); }
        if (count > 100) paragraph(d, UiTranslations.t("Остальные серии доступны через поиск по марке и коду."));
    }

    int diagrams(LinearLayout d, Map<String, String> card, List<Map<String, String>> axes, String cuts, int series, int external) {
        List<Map<String, String>> files = database.diagrams(ReferenceDb.str(card, "ICCardNumber"), external);
        int shown = 0, numbered = 0;
        for (Map<String, String> file : files) {
            // Missing assets and undecodable images are skipped and are not counted in shown.
            byte[] image = database.diagramAsset(ReferenceDb.str(file, "name")); if (image == null) continue;
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length); if (bitmap == null) continue;
            List<Map<String, String>> overlay = database.overlay(ReferenceDb.num(file, "ExternalID")); List<DiagramView.Annotation> annotations = database.annotations(overlay, axes, card, cuts, series);
            for (DiagramView.Annotation a : annotations) if (a.cutValue) numbered++;
            String description = UiTranslations.t("Схема карточки ") + ReferenceDb.str(card, "ICCardNumber") + (cuts.isEmpty() ? "" : UiTranslations.t(". Нарезка: ") + cuts.replace(';', ' '));
            // Headings appear only with several files. shown counts only decoded images, so the
            // numbers stay consecutive when an asset is skipped.
            if (files.size() > 1) { space(d, 8); d.addView(label(UiTranslations.t("Схема ") + (shown + 1), 16, text, true)); space(d, 8); }
            DiagramView image_view = new DiagramView(this, bitmap, annotations); image_view.setContentDescription(description);
            image_view.configureCuts(overlay, axes, card, cuts, series); image_view.setTag(ReferenceDb.str(file, "name")); d.addView(image_view, new LinearLayout.LayoutParams(-1, -2));
            // In workspace mode diagrams are collected without a cut note. Otherwise a note is
            // added only when cuts are known, and it is tracked only on the reverse screen.
            if (workspace()) {
                reverseDiagrams.add(image_view); space(d, 8);
            } else {
            if (!cuts.isEmpty()) { TextView cutNote = label("", 13, muted, false); setCutNote(cutNote, image_view); d.addView(cutNote); if (screen.type.equals("reverse")) { reverseDiagrams.add(image_view); reverseDiagramNotes.add(cutNote); } }
            Runnable open = () -> openDiagram(ReferenceDb.str(file, "name"), ReferenceDb.num(card, "CardID"), image_view.bitting, series, null);
            space(d, 12); } shown++;
        }
        // Reached when no file produced a decodable image, including when there are no files.
        if (shown == 0) paragraph(d, UiTranslations.t("В исходной базе у этой серии нет размерной карточки. Построить вырезы без расстояний и глубин невозможно."));
        // Without cuts this returns the number of diagrams shown. With cuts it returns the number
        // of cut-value annotations across all shown diagrams, for example 2 diagrams with 6 each
        // gives 12.
        return cuts.isEmpty() ? shown : numbered;
    }

    private DiagramView viewer; private Dialog viewerDialog;
    void openDiagram(String asset, int cardId, String cuts, int series, float[] viewport) {
        viewerAsset = ""; viewerBitting = ""; viewerViewport = null;
    }

    /**
     * The first row is the header. It is rendered smaller, muted and bold, and the table scrolls
     * sideways when wider than the screen.
     */
    void table(LinearLayout d, String[] headers, List<String[]> rows) {
        HorizontalScrollView h = new HorizontalScrollView(this); h.setFillViewport(true); d.addView(h, new LinearLayout.LayoutParams(-1, -2));
        TableLayout t = new TableLayout(this); t.setBackground(shape(panel, 0, 8)); h.addView(t, new FrameLayout.LayoutParams(-1, -2));
        List<String[]> all = new ArrayList<>(); all.add(headers); all.addAll(rows);
        for (int r = 0; r < all.size(); r++) { TableRow row = new TableRow(this); for (String value : all.get(r)) { TextView cell = label(value, r == 0 ? 13 : 16, r == 0 ? muted : text, r == 0); cell.setPadding(dp(10), dp(7), dp(10), dp(7)); row.addView(cell); } t.addView(row); }
    }
}
