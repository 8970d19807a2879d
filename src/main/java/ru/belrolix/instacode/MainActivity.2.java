package ru.belrolix.instacode;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {
    private final ReferenceDb database = new ReferenceDb();
    private final ArrayDeque<Screen> back = new ArrayDeque<>();
    private final int[] vehicleSelection = new int[4];

    private LinearLayout root;
    private LinearLayout bar;
    private LinearLayout body;
    private int surface, panel, text, muted, outline, error;

    private Screen screen = new Screen(0, "", 0, "");
    private EditText query;
    private LinearLayout searchForm;
    private LinearLayout searchResults;
    private TextView status;
    private String savedCode = "";
    private volatile int generation = 0;

    private BittingEditor reverseEditor;
    private EditText workspaceCode;
    private LinearLayout cutControls;
    private LinearLayout codeControls;
    private Button byCuts;
    private Button byCode;
    private TextView workspaceCodeStatus;
    private final List<DiagramView> reverseDiagrams = new ArrayList<>();
    private final List<TextView> reverseDiagramNotes = new ArrayList<>();
    private List<Map<String, String>> reverseAxes = new ArrayList<>();
    private TextView reverseStatus;
    private LinearLayout reverseActions;
    private LinearLayout reverseResults;
    private Button reverseRun;
    private Button reverseCancel;

    private Hu162Panel hu162Panel;
    private ArrayList<Bundle> codeMatches;

    private MachinePanel machinePanel;

    static class Row {
        String title, subtitle, detail;
        Runnable action;

        Row(String title, String subtitle, String detail, Runnable action) {
            this.title = title;
            this.subtitle = subtitle;
            this.detail = detail;
            this.action = action;
        }
    }

    /**
     * A screen is shown only on tab 0 and only while the entry it points at still exists. render()
     * relies on this to drop stale screens from history.
     */
    boolean visibleScreen(Screen value) {
        if (value.tab != 0) {
            return false;
        }
        if (value.type.isEmpty() || value.type.equals("instructions") || value.type.equals("settings")) {
            return true;
        }
        if (value.type.equals("machines")) {
            return value.id == 0 || database.entry(value.id) != null;
        }
        if (value.type.equals("wafers")) {
            return value.id == 0 || database.entry(value.id) != null;
        }
        // The null check on the entry must come first, because render() reads
        // database.entry(screen.id).s.card for this screen without checking it again.
        if (value.type.equals("hu162")) {
            ReferenceDb.Entry entry = database.entry(value.id);
            return entry != null && !entry.protectedData && Hu162Calculator.variant(entry.s.card) != null;
        }
        if (value.type.equals("series") || value.type.equals("reverse") || value.type.equals("tree")) {
            return database.entry(value.id) != null;
        }
        if (value.type.equals("card")) {
            return database.visibleCard(value.id);
        }
        if (value.type.equals("blank")) {
            return database.visibleBlank(value.id);
        }
        // Unknown types are rejected here, so render() never reaches its final branch with
        // anything other than "blank".
        return false;
    }

    /**
     * Rebuilds the whole content view from the current screen. Every view reference is cleared or
     * replaced, so nothing keeps pointing into the discarded layout.
     */
    void render() {
        hu162Panel = null;
        // Stop the old panel before dropping the reference so it does not keep running for a
        // screen that is gone.
        if (machinePanel != null) {
            machinePanel.stop();
            machinePanel = null;
        }
        // History entries that are no longer visible are discarded. If the current screen itself
        // is invalid, navigation falls back to the search screen with empty history.
        back.removeIf(previous -> !visibleScreen(previous));
        if (!visibleScreen(screen)) {
            screen = new Screen(0, "", 0, "");
            back.clear();
        }
        // Bumped on every rebuild. Work that captured the earlier value can compare it to tell
        // that the screen has since been replaced.
        generation++;
        query = null;
        searchForm = null;
        searchResults = null;
        reverseEditor = null;
        workspaceCode = null;
        cutControls = codeControls = null;
        byCuts = byCode = null;
        workspaceCodeStatus = null;
        reverseDiagrams.clear();
        reverseDiagramNotes.clear();
        reverseAxes = new ArrayList<>();
        reverseStatus = null;
        reverseActions = reverseResults = null;
        reverseRun = reverseCancel = null;
        root = column();
        root.setBackgroundColor(surface);
        setContentView(root);
        bar = row();
        bar.setPadding(dp(12), dp(8), dp(12), dp(8));
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        if (!screen.type.isEmpty()) {
            Button backButton = button(UiTranslations.t("Назад"), false, this::goBack);
            bar.addView(backButton);
        }
        // An empty type means the search screen, which shows the app name. The series, reverse and
        // card screens all share the "Карточка" title.
        TextView heading = label(screen.type.isEmpty() ? getString(R.string.app_name)
                : UiTranslations.t(screen.type.equals("instructions") ? "Инструкция"
                : screen.type.equals("settings") ? "Настройки"
                : screen.type.equals("machines") ? "Станки Xhorse"
                : screen.type.equals("blank") ? "Заготовка"
                : screen.type.equals("tree") ? "Дерево нарезки"
                : screen.type.equals("wafers") ? "Расположение пластин"
                : screen.type.equals("hu162") ? "Расчёт HU162" : "Карточка"), 18, text, true);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(0, -2, 1);
        headingParams.leftMargin = dp(screen.type.isEmpty() ? 0 : 10);
        bar.addView(heading, headingParams);
        if (screen.type.isEmpty()) {
            // These params were already passed to addView above. Changing them here still takes
            // effect on the next layout pass.
            headingParams.rightMargin = dp(8);
            LinearLayout.LayoutParams helpParams = new LinearLayout.LayoutParams(dp(48), dp(48));
            helpParams.setMarginEnd(dp(8));
            bar.addView(toolbarAction(R.drawable.ic_help, R.string.action_instructions,
                    () -> navigate("instructions", 0, "")), helpParams);
            bar.addView(toolbarAction(R.drawable.ic_settings, R.string.action_settings,
                    () -> navigate("settings", 0, "")), new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        body = column();
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        if (screen.type.isEmpty()) searchScreen();
        else if (screen.type.equals("instructions")) instructionsScreen();
        else if (screen.type.equals("settings")) settingsScreen();
        else if (screen.type.equals("machines")) {
            // This screen only shows a notice; no machine panel is created.
            paragraph(document(),
                    UiTranslations.t("Подключение к Xhorse отключено в этой сборке."));
        }
        else if (screen.type.equals("series")) seriesScreen();
        else if (screen.type.equals("reverse")) reverseScreen();
        else if (screen.type.equals("hu162")) {
            hu162Panel = new Hu162Panel(this, document(), database.entry(screen.id).s.card, screen.hu162Draft, text,
                    muted, error, this::applyHu162);
        }
        else if (screen.type.equals("tree")) treeScreen();
        else if (screen.type.equals("wafers")) {
            new WaferLocationsPanel(this, document(), database, screen, vehicleChoice(), text, muted, panel,
                    outline);
        }
        else if (screen.type.equals("card")) cardScreen(screen.id);
        else blankScreen(screen.id);
    }

    /**
     * Adds a captioned single-line upper-case input to parent. The caption is linked by a
     * generated id so accessibility services read it as the field's label.
     */
    EditText field(LinearLayout parent, String title, String hint, String value) {
        TextView caption = label(title, 13, muted, true);
        parent.addView(caption);
        space(parent, 4);
        EditText input = new EditText(this);
        input.setTextSize(16);
        input.setTextColor(text);
        input.setHintTextColor(muted);
        input.setHint(hint);
        input.setText(value);
        input.setSingleLine(true);
        input.setMinHeight(dp(40));
        input.setMinimumHeight(dp(40));
        input.setId(View.generateViewId());
        caption.setLabelFor(input.getId());
        input.setPadding(dp(10), dp(6), dp(10), dp(6));
        input.setBackground(shape(panel, outline, 6));
        input.setSelectAllOnFocus(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done hides the keyboard and moves focus to the focusable search form, so the field loses
        // focus. On screens without the search form only the keyboard is hidden.
        input.setOnEditorActionListener((v, id, event) -> {
            if (id != EditorInfo.IME_ACTION_DONE) return false;
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
            if (searchForm != null) searchForm.requestFocus();
            return true;
        });
        parent.addView(input, new LinearLayout.LayoutParams(-1, -2));
        space(parent, 8);
        return input;
    }

    void searchScreen() {
        LinearLayout form = document();
        searchForm = form;
        // Focusable in touch mode so the form can take focus away from the inputs, both on entry
        // and after Done.
        form.setFocusableInTouchMode(true);
        form.requestFocus();
        Button wafers = button(UiTranslations.t("Расположение пластин"), false, this::openWaferLocations);
        wafers.setMinHeight(dp(48));
        wafers.setMinimumHeight(dp(48));
        form.addView(wafers, new LinearLayout.LayoutParams(-1, -2));
        space(form, 12);
        form.addView(label(UiTranslations.t("Поиск"), 20, text, true));
        space(form, 10);
        query = field(form, UiTranslations.t("Код с замка"), UiTranslations.t("Например, 50000"), savedCode);
        // The text is restored from savedCode, not from saved view state, so the platform's own
        // restore cannot overwrite it.
        query.setSaveEnabled(false);
        // Attached after field() has already set savedCode, so filling the field on rebuild does
        // not trigger searchEdited().
        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable value) {
                searchEdited();
            }
        });
        vehicleFields(form);
        Button find = button(UiTranslations.t("Найти"), true, this::runSearch);
        Button reset = button(UiTranslations.t("Сбросить фильтры"), false, this::resetSearchFilters);
        find.setMinHeight(dp(48));
        find.setMinimumHeight(dp(48));
        reset.setMinHeight(dp(48));
        reset.setMinimumHeight(dp(48));
        // On narrow screens (under 360dp) or with large fonts (scale 1.3 or more), the two buttons
        // are stacked instead of sharing one row.
        if (getResources().getConfiguration().screenWidthDp < 360
                || getResources().getConfiguration().fontScale >= 1.3f) {
            form.addView(find, new LinearLayout.LayoutParams(-1, -2));
            space(form, 8);
            form.addView(reset, new LinearLayout.LayoutParams(-1, -2));
        } else {
            LinearLayout actions = row();
            LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, -2, 1);
            first.rightMargin = dp(8);
            actions.addView(find, first);
            actions.addView(reset, new LinearLayout.LayoutParams(0, -2, 1));
            form.addView(actions);
        }
        space(form, 8);
        status = label("", 13, muted, false);
        // Polite live region, so screen readers announce status changes without interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        form.addView(status);
        space(form, 6);
        searchResults = column();
        form.addView(searchResults, new LinearLayout.LayoutParams(-1, -2));
        // Existing matches are shown again after a rebuild instead of the history.
        if (codeMatches != null) showCodeMatches();
        else {
            status.setText(UiTranslations.t(pendingVehicleInput() >= 0
                    ? "Выберите пункт списка." : "Введите код или выберите марку."));
            List<Row> recent = new ArrayList<>();
            // History is offered only when no code is typed, no make is selected and no vehicle
            // list is waiting for a choice. Otherwise history is "" and yields no rows.
            String history = query.length() == 0 && vehicleSelection[0] == 0
                    && pendingVehicleInput() < 0
                    ? getPreferences(MODE_PRIVATE).getString("history", "") : "";
            // Stored history is newline-separated. Empty pieces, including the single "" from an
            // empty string, are skipped.
            for (String code : history.split("\\n")) {
                if (!code.isEmpty()) {
                    // The click reads query at click time, so it fills the field of the current
                    // render. setText then runs searchEdited() through the watcher.
                    recent.add(new Row(code, UiTranslations.t("Недавний поиск"), UiTranslations.t("Подставить код"),
                            () -> query.setText(code)));
                }
            }
            setRows(recent);
        }
    }

    private void openMachines() {
        navigate("machines", 0, "");
    }

    void instructionsScreen() {
        LinearLayout content = document();
        heading(content, UiTranslations.t("Карточки и серии"));
        paragraph(content, UiTranslations.t("Карточка описывает геометрию ключа: количество позиций, расстояния между ними, глубины вырезов и их обозначения. По ней строится схема нарезки."));
        paragraph(content, UiTranslations.t("Серия определяет, какая нарезка соответствует коду замка. В ней хранятся диапазон кодов, таблица или правило их расшифровки и привязка к автомобилям."));
        paragraph(content, UiTranslations.t("Например, у Hyundai Accent карточка 8 задаёт размеры и расположение восьми позиций. Серия 19 - T1-T1000 - позволяет получить нарезку по коду, например T0001."));
        paragraph(content, UiTranslations.t("Одну карточку могут использовать несколько серий: размеры ключа одинаковые, а соответствия «код → нарезка» разные."));
        heading(content, UiTranslations.t("Ввод нарезки"));
        paragraph(content, UiTranslations.t("Выберите позицию на схеме или стрелками."));
        paragraph(content, UiTranslations.t("? - неизвестное значение."));
        paragraph(content, UiTranslations.t("Размеры - в 0,01 мм. Например, 1950 = 19,50 мм."));
    }

}
