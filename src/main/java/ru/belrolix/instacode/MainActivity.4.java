package ru.belrolix.instacode;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    private static final int SEARCH_PAGE = 50;
    private static final int MATCH_PAGE = SEARCH_PAGE * 3;

    static class Row {
        String title, subtitle, detail;
        Runnable action;
        Row(String title, String subtitle, String detail, Runnable action) {
            this.title=title; this.subtitle=subtitle; this.detail=detail; this.action=action;
        }
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ReferenceDb database = new ReferenceDb();
    private final VehicleSearchField[] vehiclePickers = new VehicleSearchField[4];
    private final String[] vehicleDrafts = {"", "", "", ""};
    private final int[] vehicleSelection = new int[4];
    private Screen screen = new Screen(0, "", 0, "");
    private LinearLayout body;
    private LinearLayout searchForm, searchResults;
    private EditText query;
    private EditText workspaceCode;
    private BittingEditor reverseEditor;
    private TextView status;
    private ArrayList<Bundle> codeMatches;
    private String codeMatchStatus = "";
    private volatile int generation = 0;
    private int primary;
    private final Map<Integer, String[]> reversePatterns = new HashMap<>();
    private boolean dark, ready = false;
    private int panel, muted, text;

    /**
     * Clears only the levels below the given one, then reloads their options.
     */
    void resetVehicleAfter(int level) {
        for (int i = level + 1; i < 4; ++i) {
            vehicleSelection[i]=0;
            vehicleDrafts[i]="";
        }
        updateVehiclePickers(level + 1);
    }

    /**
     * Returns the first level where text was typed but no list option is chosen, or -1 if there is
     * none.
     */
    int pendingVehicleInput() {
        for (int i = 0; i < 4; ++i) if (vehicleSelection[i] == 0 && !vehicleDrafts[i].trim().isEmpty()) return i;
        return -1;
    }

    void updateVehiclePickers(int from) {
        for (int i = from; i < 4; ++i) {
            int level=i;
            VehicleCatalog vehicles = database.vehicles;
            VehicleCatalog.Selection filter = vehicleChoice();
            List<VehicleCatalog.Option> options = vehicles.options(i, filter, Calendar.getInstance().get(Calendar.YEAR));
            // Assumes the options list is never empty. The first option stands in when the stored
            // id is no longer offered, and an id of 0 means nothing is chosen.
            VehicleCatalog.Option selected = options.get(0);
            for (VehicleCatalog.Option option : options) if (option.id == vehicleSelection[i]) selected = option;
            int previous = vehicleSelection[i];
            // A stored choice that is no longer offered clears this level and the ones below it
            if (previous != 0 && selected.id == 0)
                for (int next = i; next < 4; ++next) { vehicleSelection[next]=0; vehicleDrafts[next]=""; }
            vehicleSelection[i]=selected.id;
            if (selected.id != 0) vehicleDrafts[i] = selected.label;
            String draft = selected.id == 0 ? "" : selected.label;
            VehicleSearchField picker = vehiclePickers[i];
            // Level 0 is always enabled, level 1 needs a brand, and levels 2 and 3 need both
            // levels 0 and 1 chosen.
            picker.configure(options, vehicleDrafts[i], i == 0 || (vehicleSelection[0] != 0 && (i == 1 || vehicleSelection[1] != 0)), new VehicleSearchField.Listener() {
                @Override public void edited(String value) {
                    // Callbacks from a replaced picker, or ones arriving while another tab or
                    // screen is shown, are ignored.
                    if (vehiclePickers[level] != picker || screen.tab != 0 || !screen.type.isEmpty()) return;
                    vehicleDrafts[level] = value;
                    // Typing text that differs from the chosen label drops the choice and every
                    // level below it.
                    if (vehicleSelection[level] != 0 && !value.trim().equalsIgnoreCase(draft)) {
                        vehicleSelection[level] = 0;
                        resetVehicleAfter(level);
                    }
                    searchEdited();
                }
                @Override public void selected(VehicleCatalog.Option option) {
                    if (vehiclePickers[level] != picker || screen.tab != 0 || !screen.type.isEmpty()) return;
                    int previous = vehicleSelection[level];
                    vehicleSelection[level]=option.id;
                    vehicleDrafts[level] = option.id == 0 ? "" : option.label;
                    // Picking a different option clears the lower levels, because their choices
                    // depended on this one.
                    if (previous != option.id) for (int next = level + 1; next < 4; ++next) { vehicleSelection[next]=0; vehicleDrafts[next]=""; }
                    updateVehiclePickers(level);
                    searchEdited();
                }
            });
        }
    }

    void runSearch() {
        if (!ready || query == null || !screen.type.isEmpty()) return;
        rememberInputs();
        codeMatches = null;
        codeMatchStatus = "";
        int pending = pendingVehicleInput();
        if (pending >= 0) {
            // Bumping the generation here makes any search still running drop its results, so they
            // can't replace the prompt.
            ++generation;
            status.setText(UiTranslations.t("Выберите подходящий пункт из списка."));
            setRows(new ArrayList<>());
            vehiclePickers[pending].setError(UiTranslations.t("Выберите пункт из списка"));
            vehiclePickers[pending].requestFocus();
            vehiclePickers[pending].showMatches();
            return;
        }
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(query.getWindowToken(), 0);
        for (VehicleSearchField picker : vehiclePickers) picker.dismissDropDown();
        searchForm.requestFocus();
        final int token = ++generation;
        // Codes are compared upper-case; Locale.ROOT keeps this from depending on the device
        // language.
        final String q = query.getText().toString().trim().toUpperCase(Locale.ROOT);
        final VehicleCatalog.Selection vehicle = vehicleChoice();
        if (q.isEmpty() && vehicle.brand == 0) { status.setText(UiTranslations.t("Введите код или выберите марку")); setRows(new ArrayList<>()); return; }
        status.setText(UiTranslations.t("Поиск…"));
        setRows(new ArrayList<>());
        if (!q.isEmpty()) {
            // Keep the most recent codes, newest first, without duplicates
            LinkedHashSet<String> history = new LinkedHashSet<>();
            history.add(q);
            history.addAll(Arrays.asList(getPreferences(MODE_PRIVATE).getString("history", "").split("\\n")));
            StringBuilder stored = new StringBuilder();
            int count = 0;
            for (String item : history) {
                // Splitting an empty stored string yields one empty item, so empty items are
                // skipped.
                if (item.isEmpty()) continue;
                // At most 8 codes are stored; the new query comes first because it is added before
                // the old list.
                if (count++ == 8) break;
                if (stored.length() > 0) stored.append('\n');
                stored.append(item);
            }
            getPreferences(MODE_PRIVATE).edit().putString("history", stored.toString()).apply();
        }
        worker.execute(() -> {
            try {
                ArrayList<Bundle> matches = new ArrayList<>();
                int total = 0;
                Set<Integer> allowedSeries = vehicle.brand == 0 ? null : database.vehicles.series(vehicle);
                for (ReferenceDb.Entry e : database.series) {
                    // A newer search or a pending-input prompt has bumped the generation, so this
                    // scan stops early and never posts results.
                    if (token != generation) return;
                    if (allowedSeries != null && !allowedSeries.contains(e.s.id)) continue;
                    String code = BittingEngine.normalize(q, e.s);
                    // With no code, every series allowed by the vehicle filter matches. With a
                    // code, a series stored as "Z" counts only when database.explicit knows that
                    // code.
                    if (q.isEmpty() || (BittingEngine.matches(code, e.s)
                            && (!q.isEmpty() && !e.s.storage.equals("Z")
                            || database.explicit(e.s.first, code) != null))) {
                        // The total counts every match, but at most MATCH_PAGE (150) are kept.
                        // With 400 hits the status reads 400 and says only the first 150 are
                        // shown.
                        ++total;
                        if (matches.size() == MATCH_PAGE) continue;
                        Bundle match = new Bundle();
                        match.putInt("series", e.s.id);
                        match.putString("code", q.isEmpty() ? "" : code);
                        matches.add(match);
                    }
                }
                final int totalCount = total;
                runOnUiThread(() -> {
                    // Results are applied only if no newer search began and the activity still
                    // exists.
                    if (token != generation || isDestroyed()) return;
                    codeMatches = matches;
                    codeMatchStatus = totalCount == 0 ? UiTranslations.t("Ничего не найдено. Проверьте код или уберите уточнение.")
                            : UiTranslations.t("Найдено: ") + totalCount
                            + (totalCount > MATCH_PAGE ? UiTranslations.t(" - первые 150, уточните запрос") : "");
                    showCodeMatches();
                });
            } catch (Exception ignored) {
                // A failure is reported only for the search that is still current.
                runOnUiThread(() -> { if (token == generation) { status.setText(UiTranslations.t("Поиск не выполнен. Повторите запрос.")); setRows(new ArrayList<>()); } });
            }
        });
    }

    static String dash(String value) { return value.isEmpty() ? "-" : value; }

    void setRows(List<Row> rows) {
        if (searchResults == null) return;
        if (searchResults.getChildCount() > 0) searchResults.removeAllViews();
        appendSearchRows(rows, 0);
    }

    void appendSearchRows(List<Row> rows, int start) {
        // Rows are added in pages of SEARCH_PAGE (50). With 120 rows, 50 are shown and the button
        // says 70 remain; the next tap adds 50, leaving 20.
        int end = Math.min(start + SEARCH_PAGE, rows.size());
        for (int index = start; index < end; ++index) {
            Row row = rows.get(index);
            LinearLayout item = column();
            item.setPadding(dp(12), dp(10), dp(12), dp(10));
            item.setMinimumHeight(dp(56));
            item.setBackground(new RippleDrawable(ColorStateList.valueOf(dark ? 0x446FA4EA : 0x33245BB5), shape(panel, 0, 0), null));
            item.addView(label(row.title, 16, text, true));
            space(item, 3);
            TextView body = label(row.subtitle, 14, muted, false);
            body.setMaxLines(3);
            body.setEllipsize(TextUtils.TruncateAt.END);
            item.addView(body);
            if (!row.detail.isEmpty()) { space(item, 4); item.addView(label(row.detail, 13, primary, false)); }
            item.setFocusable(true);
            item.setOnClickListener(view -> row.action.run());
            item.setContentDescription(UiText.hyphens(row.title + ". " + row.subtitle + ". " + row.detail));
            // The row is read once through its combined description, so its child labels are
            // hidden from accessibility services.
            for (int child = 0; child < item.getChildCount(); ++child) item.getChildAt(child).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            searchResults.addView(item, new LinearLayout.LayoutParams(-1, -2));
            divider(searchResults);
        }
        if (end < rows.size()) {
            // The click handler is attached afterwards because it needs the button itself to
            // remove it.
            Button more = button(UiTranslations.t("Показать ещё - осталось ") + (rows.size() - end), false, () -> {});
            more.setOnClickListener(view -> { searchResults.removeView(more); appendSearchRows(rows, end); });
            searchResults.addView(more, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    LinearLayout document() {
        // fillViewport makes short content still stretch to the full height of the screen.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); body.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        LinearLayout content = column(); content.setPadding(dp(12), dp(4), dp(12), dp(16)); scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        return content;
    }

    void heading(LinearLayout parent, String title) { space(parent, 16); parent.addView(label(title, 18, text, true)); space(parent, 8); }
    void paragraph(LinearLayout p, String s) { TextView t=label(s,16,text,false); t.setTextIsSelectable(true); p.addView(t); space(p,6); }

    boolean workspace() { return screen.type.equals("series") || screen.type.equals("reverse"); }

    void seriesScreen() { workspaceScreen(); }

    void reverseScreen() { workspaceScreen(); }

    void rememberReverseInputs() {
        // Inputs are saved only on the series and reverse screens. Without an editor, only the
        // code draft is kept.
        if (!workspace()) return;
        if (workspaceCode != null) screen.draft = workspaceCode.getText().toString();
        if (reverseEditor == null) return;
        screen.pattern = reverseEditor.pattern(); screen.axis = reverseEditor.activeAxis; screen.position = reverseEditor.activePosition;
        reversePatterns.put(screen.id, reverseEditor.patterns());
    }
}
