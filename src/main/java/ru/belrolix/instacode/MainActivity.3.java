package ru.belrolix.instacode;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ReferenceDb database = new ReferenceDb();

    private int error;
    private int muted;
    private int outline;
    private int panel;
    private int primary;
    private int text;
    private Screen screen = new Screen(0, "", 0, "");
    private ArrayList<Bundle> codeMatches;
    private String codeMatchStatus = "";
    private EditText query;
    private final VehicleSearchField[] vehiclePickers = new VehicleSearchField[4];
    private final String[] vehicleDrafts = {"", "", "", ""};
    private final int[] vehicleSelection = new int[4];
    private LinearLayout searchForm;
    private TextView status;
    private AccountPanel accountPanel;
    private volatile int generation;
    private boolean ready;

    static class Row {
        String title;
        String subtitle;
        String detail;
        Runnable action;

        Row(String title, String subtitle, String detail, Runnable action) {
            this.title = title;
            this.subtitle = subtitle;
            this.detail = detail;
            this.action = action;
        }
    }

    void settingsScreen() {
        LinearLayout page = document();
        // The inputs are saved before recreate() so they survive the language switch.
        AppLanguage.selector(this, page, text, primary, muted, () -> {
            rememberInputs();
            recreate();
        });
        space(page, 12);
        page.addView(button(UiTranslations.t("Поделиться"), false, () -> AppShare.open(this)),
                new LinearLayout.LayoutParams(-1, -2));
        space(page, 12);
        heading(page, UiTranslations.t("Справочник"));
        catalogSwitch(page, "Вся база",
                "Показывать все категории справочника, включая бытовые замки.",
                "fullDatabase", database.fullDatabase);
        catalogSwitch(page, "Все заготовки карточки",
                "Все производители и исполнения без отбора по марке, модели и году.",
                "allCardBlanks", database.allCardBlanks);
        catalogSwitch(page, "Китайские авто",
                "В разработке. Добавлять китайские марки и модели из Xhorse в основной поиск и открывать доступные карточки InstaCode. Новые соответствия требуют проверки.",
                "chineseAutos", database.chineseAutos);
        heading(page, UiTranslations.t("Тема"));
        RadioGroup theme = new RadioGroup(this);
        theme.setOrientation(LinearLayout.VERTICAL);
        page.addView(theme, new LinearLayout.LayoutParams(-1, -2));
        String[] modes = {"light", "dark", "system"};
        String[] labels = {UiTranslations.t("Светлая"), UiTranslations.t("Тёмная"),
                UiTranslations.t("Системная")};
        String mode = AppAppearance.mode(this);
        for (int i = 0; i < modes.length; i++) {
            RadioButton item = new RadioButton(this);
            item.setId(View.generateViewId());
            item.setTag(modes[i]);
            item.setText(labels[i]);
            item.setTextSize(16);
            item.setTextColor(text);
            item.setMinimumHeight(dp(48));
            item.setPadding(dp(8), dp(8), dp(8), dp(8));
            item.setButtonTintList(new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}},
                    new int[]{primary, muted}));
            theme.addView(item, new RadioGroup.LayoutParams(-1, -2));
            if (modes[i].equals(mode)) {
                theme.check(item.getId());
            }
        }
        // This listener is attached only after the initial check() above, so pre-selecting the
        // stored mode does not save it again or recreate the activity.
        theme.setOnCheckedChangeListener((ignored, checked) -> {
            View item = ignored.findViewById(checked);
            if (item != null) {
                setThemeMode((String) item.getTag());
            }
        });
        heading(page, UiTranslations.t("Схема в горизонтальном режиме"));
        RadioGroup diagramSide = new RadioGroup(this);
        diagramSide.setOrientation(LinearLayout.HORIZONTAL);
        page.addView(diagramSide, new LinearLayout.LayoutParams(-1, -2));
        String[] sides = {"left", "right"};
        String[] sideLabels = {UiTranslations.t("Схема слева"), UiTranslations.t("Схема справа")};
        for (int i = 0; i < sides.length; i++) {
            RadioButton item = new RadioButton(this);
            item.setId(View.generateViewId());
            item.setTag(sides[i]);
            item.setText(sideLabels[i]);
            item.setTextSize(16);
            item.setTextColor(text);
            item.setMinimumHeight(dp(48));
            item.setPadding(dp(8), dp(8), dp(8), dp(8));
            item.setButtonTintList(new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}},
                    new int[]{primary, muted}));
            // Zero width with weight 1 splits the row into two equal halves.
            diagramSide.addView(item, new RadioGroup.LayoutParams(0, -2, 1));
            if (sides[i].equals(AppAppearance.diagramSide(this))) {
                diagramSide.check(item.getId());
            }
        }
        diagramSide.setOnCheckedChangeListener((ignored, checked) -> {
            View item = ignored.findViewById(checked);
            if (item != null) {
                AppAppearance.saveDiagramSide(this, (String) item.getTag());
            }
        });
        accountPanel = new AccountPanel(this, page, createApiClient(), worker, text, muted, error);
        heading(page, UiTranslations.t("Обновления"));
        page.addView(label(UiTranslations.t("Версия ") + "0.49.25", 14, muted, false));
        space(page, 8);
        TextView channelTitle = label(UiTranslations.t("Канал обновлений"), 16, text, true);
        page.addView(channelTitle);
        RadioGroup channels = new RadioGroup(this);
        // The group needs an id before setLabelFor can point the title at it.
        channels.setId(View.generateViewId());
        channels.setOrientation(RadioGroup.VERTICAL);
        channelTitle.setLabelFor(channels.getId());
        page.addView(channels, new LinearLayout.LayoutParams(-1, -2));
        String[] channelIds = {"stable", "beta"};
        String[] channelLabels = {
                UiTranslations.t("stable - стабильные версии"),
                UiTranslations.t("beta - тестовые версии")
        };
        for (int i = 0; i < channelIds.length; i++) {
            RadioButton item = new RadioButton(this);
            item.setId(View.generateViewId());
            item.setTag(channelIds[i]);
            item.setText(channelLabels[i]);
            item.setTextSize(16);
            item.setTextColor(text);
            item.setMinimumHeight(dp(48));
            item.setPadding(dp(8), dp(8), dp(8), dp(8));
            item.setButtonTintList(new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}},
                    new int[]{primary, muted}));
            channels.addView(item, new RadioGroup.LayoutParams(-1, -2));
            if (channelIds[i].equals(UpdateSettings.channel(this))) {
                channels.check(item.getId());
            }
        }
        page.addView(label(UiTranslations.t("В beta могут быть ошибки. Возврат на stable не откатывает "
                        + "установленную версию: дождитесь более новой стабильной сборки."),
                14, muted, false));
        space(page, 8);
        TextView updateStatus = label(UiTranslations.t("Выбран канал ") + UpdateSettings.channel(this) + ".", 14, muted, false);
        // A polite live region lets screen readers announce channel and update-check messages
        // without interrupting.
        updateStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(updateStatus);
        space(page, 8);
        // This is attached after the initial check(), so opening the screen does not save the
        // channel again.
        channels.setOnCheckedChangeListener((ignored, checked) -> {
            View item = ignored.findViewById(checked);
            if (item != null) {
                UpdateSettings.saveChannel(this, (String) item.getTag());
                // The channel is read back after saving, so the text shows the stored value.
                updateStatus.setText(UiTranslations.t("Выбран канал ")
                        + UpdateSettings.channel(this)
                        + UiTranslations.t(". Нажмите «Проверить обновления»."));
            }
        });
        page.addView(button(UiTranslations.t("Проверить обновления"), false,
                () -> UpdateManager.check(this, updateStatus)),
                new LinearLayout.LayoutParams(-1, -2));
    }

    void catalogSwitch(LinearLayout page, String titleValue, String hint,
                       String key, boolean value) {
        Switch item = new Switch(this);
        item.setTag(key);
        item.setText(UiTranslations.t(titleValue));
        item.setTextSize(16);
        item.setTextColor(text);
        item.setMinimumHeight(dp(48));
        item.setPadding(dp(8), dp(8), dp(8), dp(8));
        item.setChecked(value);
        item.setThumbTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{primary, muted}));
        page.addView(item, new LinearLayout.LayoutParams(-1, -2));
        paragraph(page, UiTranslations.t(hint));
        // The initial setChecked runs before this listener exists, so only user toggles save the
        // setting. recreate() then rebuilds the screen under the new catalog setting.
        item.setOnCheckedChangeListener((ignored, checked) -> {
            rememberInputs();
            CatalogSettings.save(this, key, checked);
            recreate();
        });
    }

    ApiClient createApiClient() {
        return new ApiClient(this);
    }

    void setThemeMode(String mode) {
        // Re-selecting the current mode returns without calling recreate().
        if (AppAppearance.mode(this).equals(mode)) {
            return;
        }
        // Inputs are stored before recreate() so the rebuilt screen can restore what the user had
        // typed or picked.
        rememberInputs();
        AppAppearance.save(this, mode);
        recreate();
    }

    void searchEdited() {
        // This runs only on the search screen (empty screen.type), and only after the query field
        // exists.
        if (!screen.type.isEmpty() || query == null) {
            return;
        }
        // generation is volatile, so this increment is visible to code running on the worker
        // thread.
        generation++;
        codeMatches = null;
        codeMatchStatus = "";
        if (status != null) {
            status.setText(UiTranslations.t(pendingVehicleInput() >= 0
                    ? "Выберите пункт списка."
                    : "Нажмите «Найти»."));
            setRows(new ArrayList<>());
        }
    }

    /**
     * This requires codeMatches and status to be set.
     */
    void showCodeMatches() {
        List<Row> rows = new ArrayList<>();
        for (Bundle match : codeMatches) {
            ReferenceDb.Entry item = database.entry(match.getInt("series"));
            // Matches whose series is missing from the current database are dropped rather than
            // shown as empty rows.
            if (item == null) {
                continue;
            }
            String code = match.getString("code", "");
            rows.add(new Row(item.description,
                    item.brands.isEmpty() ? UiTranslations.t("Серия ") + item.s.id : item.brands,
                    UiTranslations.t("Карточка ") + item.cardNumber + " - " + item.s.axes.replace(';', '/') + UiTranslations.t(" позиций"),
                    () -> navigate("series", item.s.id, code)));
        }
        status.setText(localizedMatchStatus());
        setRows(rows);
    }

    private String localizedMatchStatus() {
        if (codeMatchStatus.isEmpty()) {
            return "";
        }
        // The count is read from either a Russian or an English prefix. "Found: 212" becomes the
        // localized count 212 plus the first-150 hint, and "Found: 40" gives just the count. Any
        // other non-empty status is shown as "nothing found".
        Matcher count = Pattern.compile("^(?:Найдено: |Found: )(\\d+)").matcher(codeMatchStatus);
        if (count.find()) {
            return UiTranslations.t("Найдено: ") + count.group(1)
                    + (Integer.parseInt(count.group(1)) > 150
                    ? UiTranslations.t(" - первые 150, уточните запрос") : "");
        }
        return UiTranslations.t("Ничего не найдено. Проверьте код или уберите уточнение.");
    }


    /**
     * The order is brand, model, generation, year, matching the picker titles in vehicleFields.
     */
    VehicleCatalog.Selection vehicleChoice() {
        return new VehicleCatalog.Selection(vehicleSelection[0], vehicleSelection[1],
                vehicleSelection[2], vehicleSelection[3]);
    }




    void resetSearchFilters() {
        // This does nothing before setup completes, or away from the search screen.
        if (!ready || query == null || !screen.type.isEmpty()) {
            return;
        }
        // Both the selections and the typed drafts are cleared for all four pickers.
        Arrays.fill(vehicleSelection, 0);
        Arrays.fill(vehicleDrafts, "");
        updateVehiclePickers(0);
        screen.waferFiltersSet = false;
        screen.waferApplication = 0;
        for (VehicleSearchField picker : vehiclePickers) {
            picker.dismissDropDown();
        }
        // This invalidates any code matches and clears the result rows.
        searchEdited();
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hiding the keyboard and moving focus to the form leaves no picker focused, so no
        // drop-down reopens.
        input.hideSoftInputFromWindow(query.getWindowToken(), 0);
        searchForm.requestFocus();
        // The prompt is shown only when there is no code either; otherwise the message from
        // searchEdited stays.
        if (query.length() == 0) {
            status.setText(UiTranslations.t("Введите код или выберите марку."));
        }
    }


    void vehicleFields(LinearLayout card) {
        // The two-column layout is used only at 360dp or wider and below 1.3x font scale.
        // Otherwise each field takes a full-width row.
        boolean wide = getResources().getConfiguration().screenWidthDp >= 360
                && getResources().getConfiguration().fontScale < 1.3f;
        LinearLayout pair = null;
        for (int i = 0; i < 4; i++) {
            LinearLayout field = column();
            if (wide) {
                // Even indices start a new row, giving rows (0,1) and (2,3). Index 0 is even, so
                // pair is always set before it is used.
                if (i % 2 == 0) {
                    pair = row();
                    pair.setGravity(Gravity.TOP);
                    card.addView(pair, new LinearLayout.LayoutParams(-1, -2));
                }
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1);
                // Only the right-hand field of a pair gets the 8dp gap.
                if (i % 2 != 0) {
                    layout.leftMargin = dp(8);
                }
                pair.addView(field, layout);
            } else {
                card.addView(field, new LinearLayout.LayoutParams(-1, -2));
            }
            String titleText = new String[]{
                    UiTranslations.t("Марка"), UiTranslations.t("Модель"),
                    UiTranslations.t("Поколение / кузов"), UiTranslations.t("Год")}[i];
            TextView title = label(titleText, 13, muted, true);
            field.addView(title);
            space(field, 4);
            VehicleSearchField picker = new VehicleSearchField(this, text, muted, panel);
            picker.setId(View.generateViewId());
            // The framework does not restore this field's text on recreate. Its id comes from
            // generateViewId, which need not match after recreate.
            picker.setSaveEnabled(false);
            title.setLabelFor(picker.getId());
            picker.setMinHeight(dp(40));
            picker.setMinimumHeight(dp(40));
            picker.setTextSize(16);
            picker.setTextColor(text);
            picker.setHintTextColor(muted);
            picker.setHint(new String[]{
                    UiTranslations.t("Все марки"), UiTranslations.t("Все модели"),
                    UiTranslations.t("Все поколения"), UiTranslations.t("Все годы")}[i]);
            picker.setPadding(dp(10), dp(6), dp(10), dp(6));
            picker.setBackground(shape(panel, outline, 6));
            picker.setDropDownBackgroundDrawable(shape(panel, outline, 6));
            picker.setDropDownHeight(dp(240));
            // mutate() gives this picker its own drawable, so the tint does not spread to other
            // users of the same system resource.
            Drawable arrow = getDrawable(android.R.drawable.arrow_down_float).mutate();
            arrow.setTint(primary);
            arrow.setBounds(0, 0, dp(16), dp(16));
            picker.setCompoundDrawables(null, null, arrow, null);
            picker.setCompoundDrawablePadding(dp(6));
            // Stretch the drop-down to the full inner width of the card, aligned with its left padding.
            picker.addOnLayoutChangeListener((ignored, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) -> {
                int width = card.getWidth() - card.getPaddingLeft() - card.getPaddingRight();
                // Before the card is measured, its inner width is zero or negative, so the
                // drop-down keeps its previous size until a later layout pass.
                if (width <= 0) {
                    return;
                }
                int[] cardLocation = new int[2];
                int[] pickerLocation = new int[2];
                card.getLocationInWindow(cardLocation);
                picker.getLocationInWindow(pickerLocation);
                picker.setDropDownWidth(width);
                picker.setDropDownHorizontalOffset(cardLocation[0] + card.getPaddingLeft()
                        - pickerLocation[0]);
            });
            picker.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            picker.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // The Done key opens the match list instead of closing the keyboard. Returning true
            // consumes the action.
            picker.setOnEditorActionListener((ignored, actionValue, event) -> {
                picker.showMatches();
                return true;
            });
            vehiclePickers[i] = picker;
            field.addView(picker, new LinearLayout.LayoutParams(-1, -2));
            space(field, 8);
        }
        updateVehiclePickers(0);
    }
}
