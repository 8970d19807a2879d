/*
 * Builds a four-level vehicle filter (levels 0 to 3) and a results area below it that shows wafer
 * layouts for the chosen vehicle. The chosen ids and the typed text for each level live in the
 * shared screen object, so they survive when the panel is rebuilt. Picking or typing in a field
 * runs updatePickers to refresh the lower fields and showMatches to redraw the results.
 * showMatches groups the matching applications by location and either shows the only layout or
 * offers one radio button per location. showLayout draws each detail's rule with a Positions grid,
 * which picks its column count from the measured width.
 */
package ru.belrolix.instacode;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Hierarchical wafer-location picker filtered by brand, model, generation and year. */
final class WaferLocationsPanel {
    private final MainActivity host;
    private final ReferenceDb database;
    private final LinearLayout content;
    private final MainActivity.Screen screen;
    private final VehicleCatalog catalogue;
    /**
     * Indexed by level, in the same order as screen.waferFilters and screen.waferFilterDrafts.
     */
    private final VehicleSearchField[] pickers = new VehicleSearchField[4];
    /**
     * Colours used for main and secondary text; panel and outline are passed to host.shape for
     * backgrounds and borders.
     */
    private final int text;
    private final int muted;
    private final int panel;
    private final int outline;

    /**
     * Filter state is seeded from selection only the first time for this screen; later
     * constructions keep the values already in screen. Giving the root focus keeps the initial
     * focus off the pickers.
     */
    WaferLocationsPanel(MainActivity host, LinearLayout root, ReferenceDb database,
                        MainActivity.Screen screen, VehicleCatalog.Selection selection,
                        int text, int muted, int panel, int outline) {
        this.host = host;
        this.database = database;
        this.screen = screen;
        this.text = text;
        this.muted = muted;
        this.panel = panel;
        this.outline = outline;
        content = host.column();
        catalogue = database.waferVehicles;
        root.setFocusableInTouchMode(true);
        root.requestFocus();

        if (!screen.waferFiltersSet) {
            screen.waferFilters = new int[]{selection.brand, selection.model,
                    selection.generation, selection.year};
            // A separate copy, so later changes to waferFilters leave this starting selection
            // unchanged.
            screen.waferRootFilters = screen.waferFilters.clone();
            // An empty draft means no text typed at that level.
            screen.waferFilterDrafts = new String[]{"", "", "", ""};
            screen.waferFiltersSet = true;
        }

        // Compact puts two pickers per row. For example, 411dp wide at font scale 1.0 gives a 2x2
        // grid, while 320dp wide, or a font scale of 1.3 or more, gives one picker per row.
        boolean compact = host.getResources().getConfiguration().screenWidthDp >= 360
                && host.getResources().getConfiguration().fontScale < 1.3f;
        LinearLayout currentRow = null;
        for (int level = 0; level < 4; level++) {
            LinearLayout cell = host.column();
            if (compact) {
                // Even levels open a new row, so levels 0 and 1 share the first row and 2 and 3
                // the second. For an odd level, currentRow was already set one pass earlier.
                if (level % 2 == 0) {
                    currentRow = host.row();
                    root.addView(currentRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                }
                // Zero width with weight 1 splits the row evenly between its two cells.
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                if (level % 2 != 0) cellParams.leftMargin = host.dp(8);
                currentRow.addView(cell, cellParams);
            } else {
                root.addView(cell, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }

            String[] labels = {UiTranslations.t("Марка"), UiTranslations.t("Модель"),
                    UiTranslations.t("Поколение / кузов"), UiTranslations.t("Год")};
            TextView caption = host.label(labels[level], 13, muted, true);
            cell.addView(caption);
            host.space(cell, 4);
            VehicleSearchField picker = new VehicleSearchField(host, text, muted, panel);
            pickers[level] = picker;
            picker.setId(View.generateViewId());
            // The platform does not restore this field's text itself; configure sets it from
            // screen.waferFilterDrafts instead.
            picker.setSaveEnabled(false);
            // Links the caption to the picker for accessibility services.
            caption.setLabelFor(picker.getId());
            picker.setTextSize(16);
            picker.setTextColor(text);
            picker.setHintTextColor(muted);
            picker.setHint(new String[]{UiTranslations.t("Все марки"), UiTranslations.t("Все модели"),
                    UiTranslations.t("Все поколения"), UiTranslations.t("Все годы")}[level]);
            picker.setMinHeight(host.dp(48));
            picker.setMinimumHeight(host.dp(48));
            picker.setPadding(host.dp(10), host.dp(8), host.dp(10), host.dp(8));
            picker.setBackground(host.shape(panel, outline, 6));
            // mutate() lets the tint apply to this copy only, not to other users of the shared
            // drawable.
            Drawable arrowDrawable = host.getDrawable(android.R.drawable.arrow_down_float).mutate();
            arrowDrawable.setTint(text);
            arrowDrawable.setBounds(0, 0, host.dp(16), host.dp(16));
            picker.setCompoundDrawables(null, null, arrowDrawable, null);
            picker.setCompoundDrawablePadding(host.dp(6));
            picker.setDropDownBackgroundDrawable(host.shape(panel, outline, 6));
            picker.setDropDownHeight(host.dp(240));
            picker.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            picker.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // The Done key opens the match list, and returning true consumes the action.
            picker.setOnEditorActionListener((actionView, actionId, keyEvent) -> {
                picker.showMatches();
                return true;
            });
            // Stretch the drop-down across the whole parent width, aligned to its left padding.
            picker.addOnLayoutChangeListener((view, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) -> {
                // Runs only once the root has a width. Example: root at x=16 with 16 padding and a
                // picker at x=200 give an offset of 16+16-200 = -168, which moves the list back to
                // the root's content edge.
                int dropDownWidth = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
                if (dropDownWidth > 0) {
                    int[] rootLocation = new int[2];
                    int[] field = new int[2];
                    root.getLocationInWindow(rootLocation);
                    picker.getLocationInWindow(field);
                    picker.setDropDownWidth(dropDownWidth);
                    picker.setDropDownHorizontalOffset(
                            rootLocation[0] + root.getPaddingLeft() - field[0]);
                }
            });
            cell.addView(picker, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            host.space(cell, 8);
        }
        // Added after every picker cell, so results appear below the filters.
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // All four pickers are configured before the first results are drawn.
        updatePickers(0);
        showMatches();
    }

    /**
     * Built anew on each call, so it always reflects the current filters, including ones cleared
     * moments earlier.
     */
    private VehicleCatalog.Selection selection() {
        return new VehicleCatalog.Selection(screen.waferFilters[0], screen.waferFilters[1],
                screen.waferFilters[2], screen.waferFilters[3]);
    }

    /**
     * Resets only the levels below changedLevel. For example, 1 clears levels 2 and 3, and 3
     * clears nothing.
     */
    private void clearAfter(int changedLevel) {
        for (int level = changedLevel + 1; level < 4; level++) {
            screen.waferFilters[level] = 0;
            screen.waferFilterDrafts[level] = "";
        }
    }

    // Refreshes the pickers from the given level down, dropping choices the catalogue no longer offers.
    private void updatePickers(int fromLevel) {
        // Goes top down, so a level cleared here is already 0 in the selection used for the levels
        // below it.
        for (int candidateLevel = fromLevel; candidateLevel < 4; candidateLevel++) {
            final int level = candidateLevel;
            List<VehicleCatalog.Option> levelOptions = catalogue.options(level, selection(),
                    Calendar.getInstance().get(Calendar.YEAR));
            // Falls back to the first option when the stored id is not listed; this needs a
            // non-empty list. An id of 0 is treated as no selection.
            VehicleCatalog.Option selectedOption = levelOptions.get(0);
            for (VehicleCatalog.Option option : levelOptions) {
                if (option.id == screen.waferFilters[level]) selectedOption = option;
            }
            // A stored choice the catalogue no longer offers clears this level and every level
            // below it, drops the chosen application and sets the flag that makes showMatches
            // print its unavailable-vehicle message.
            if (screen.waferFilters[level] != 0 && selectedOption.id == 0) {
                screen.waferFilters[level] = 0;
                screen.waferFilterDrafts[level] = "";
                clearAfter(level);
                screen.waferApplication = 0;
                screen.waferUnavailableChoice = true;
            }
            // Replaces any typed text with the option's own label.
            if (selectedOption.id != 0) screen.waferFilterDrafts[level] = selectedOption.label;
            String selectedLabel = selectedOption.id == 0 ? "" : selectedOption.label;
            // The enabled flag is always true for level 0, needs a brand for level 1 and needs
            // brand and model for levels 2 and 3. For example, filters {5,0,0,0} enable levels 0
            // and 1 only.
            pickers[level].configure(levelOptions, screen.waferFilterDrafts[level],
                    level == 0 || (screen.waferFilters[0] != 0
                            && (level == 1 || screen.waferFilters[1] != 0)),
                    new VehicleSearchField.Listener() {
                        // selectedLabel was captured when this listener was built. Text that no
                        // longer matches it, ignoring case and surrounding spaces, drops this
                        // choice and the choices below it. Only the lower pickers are refreshed,
                        // so the text being typed stays as it is.
                        @Override public void edited(String value) {
                            screen.waferFilterDrafts[level] = value;
                            if (screen.waferFilters[level] != 0
                                    && !value.trim().equalsIgnoreCase(selectedLabel)) {
                                screen.waferFilters[level] = 0;
                                clearAfter(level);
                                updatePickers(level + 1);
                            }
                            // Any edit discards the chosen layout variant.
                            screen.waferApplication = 0;
                            showMatches();
                        }

                        // Lower levels are cleared only when the id actually changes, so picking
                        // the same option again keeps them. updatePickers(level) also rewrites
                        // this field with the option's label. The keyboard is then hidden.
                        @Override public void selected(VehicleCatalog.Option option) {
                            if (screen.waferFilters[level] != option.id) clearAfter(level);
                            screen.waferFilters[level] = option.id;
                            screen.waferFilterDrafts[level] =
                                    option.id == 0 ? "" : option.label;
                            screen.waferApplication = 0;
                            screen.waferUnavailableChoice = false;
                            updatePickers(level);
                            showMatches();
                            ((InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE))
                                    .hideSoftInputFromWindow(pickers[level].getWindowToken(), 0);
                        }
                    });
        }
    }

    /**
     * Checks run in order: the unavailable flag, then typed text that was never picked, then a
     * missing brand or model, then no matches. Only after all of these is the grouped list drawn.
     */
    private void showMatches() {
        content.removeAllViews();
        if (screen.waferUnavailableChoice) {
            host.paragraph(content, UiTranslations.t("Для ранее выбранного автомобиля нет расположения пластин. Выберите "
                    + "автомобиль из доступных вариантов."));
            return;
        }
        for (int level = 0; level < 4; level++) {
            // Text in a field with no picked option means the user has not chosen from the list.
            if (screen.waferFilters[level] == 0
                    && !screen.waferFilterDrafts[level].trim().isEmpty()) {
                host.paragraph(content, UiTranslations.t("Выберите пункт из списка."));
                return;
            }
        }
        if (screen.waferFilters[0] == 0 || screen.waferFilters[1] == 0) {
            host.paragraph(content, UiTranslations.t("Выберите марку и модель автомобиля."));
            return;
        }

        List<WaferLocations.Application> matches =
                database.waferApplications(0, selection());
        if (matches.isEmpty()) {
            host.paragraph(content, UiTranslations.t("Для выбранного автомобиля в исходной базе нет расположения пластин."));
            return;
        }

        // LinkedHashMap keeps each location in order of its first match, so the radio buttons
        // follow the match order.
        Map<Integer, List<WaferLocations.Application>> variants = new LinkedHashMap<>();
        for (WaferLocations.Application application : matches) {
            variants.computeIfAbsent(application.location, ignored -> new ArrayList<>())
                    .add(application);
        }
        // The earlier chosen application is kept only while it is still among the matches;
        // otherwise it is reset.
        WaferLocations.Application selected = null;
        for (WaferLocations.Application application : matches) {
            if (application.id == screen.waferApplication) selected = application;
        }
        if (selected == null) screen.waferApplication = 0;

        // With a single location there is nothing to choose: the stored or first application is
        // shown and recorded. All matches share that location, so they all go to showLayout.
        if (variants.size() == 1) {
            WaferLocations.Application single =
                    selected != null ? selected : matches.get(0);
            screen.waferApplication = single.id;
            showLayout(content, single, matches);
            return;
        }

        host.paragraph(content, UiTranslations.t("Уточните поколение и год или выберите вариант расположения."));
        host.paragraph(content, UiTranslations.t("Заготовки Silca указаны для выбранных фильтров. Список уточняется "
                + "при выборе поколения и года."));
        RadioGroup layouts = new RadioGroup(host);
        layouts.setOrientation(RadioGroup.VERTICAL);
        content.addView(layouts, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Maps each generated button id to the first application of its location group.
        Map<Integer, WaferLocations.Application> radioValues = new HashMap<>();
        for (List<WaferLocations.Application> group : variants.values()) {
            WaferLocations.Application application = group.get(0);
            RadioButton button = new RadioButton(host);
            button.setId(View.generateViewId());
            String description = application.description;
            // Two lines: the description, then the group's blank label in smaller muted text. The
            // spans start at description.length()+1 to skip the newline; for "ABC" they cover
            // index 4 to the end.
            SpannableString buttonText =
                    new SpannableString(description + "\n" + WaferLocations.silcaLabel(group));
            buttonText.setSpan(new RelativeSizeSpan(0.875f), description.length() + 1,
                    buttonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            buttonText.setSpan(new ForegroundColorSpan(muted), description.length() + 1,
                    buttonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            button.setText(buttonText);
            button.setTextSize(16);
            button.setTextColor(text);
            button.setSingleLine(false);
            button.setEllipsize(null);
            button.setMinimumHeight(host.dp(48));
            button.setPadding(host.dp(8), host.dp(8), host.dp(8), host.dp(8));
            button.setButtonTintList(ColorStateList.valueOf(text));
            layouts.addView(button, new RadioGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            radioValues.put(button.getId(), application);
            // Checked before the listener is attached below, so restoring the selection does not
            // fire it.
            if (selected != null && selected.location == application.location) {
                layouts.check(button.getId());
            }
        }

        LinearLayout selectedContent = host.column();
        content.addView(selectedContent, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        if (selected != null) {
            // Shows the chosen application with its whole location group, so the blank list covers
            // every matching record.
            showLayout(selectedContent, selected, variants.get(selected.location));
        } else {
            host.paragraph(selectedContent, UiTranslations.t("Расположение не выбрано."));
        }
        // Stores the group's first application id, which the lookup above finds again after a
        // rebuild.
        layouts.setOnCheckedChangeListener((group, checkedId) -> {
            WaferLocations.Application application = radioValues.get(checkedId);
            // Ignores ids that are not in the map, such as -1 when the group is cleared.
            if (application == null) return;
            screen.waferApplication = application.id;
            selectedContent.removeAllViews();
            showLayout(selectedContent, application, variants.get(application.location));
        });
    }

    /**
     * The application's own label is printed only when it is alone; a larger group is described by
     * the blank label and the note that follows it. A missing layout or one with no details ends
     * with a message.
     */
    private void showLayout(LinearLayout intoContent, WaferLocations.Application application,
                            List<WaferLocations.Application> layoutApplications) {
        if (layoutApplications.size() == 1) {
            host.paragraph(intoContent, application.label());
        }
        WaferLocations.Layout layout = database.waferLayout(
                application.vehicle.series, application.id);
        if (layout == null || layout.details.isEmpty()) {
            host.paragraph(intoContent, UiTranslations.t("Для этого автомобиля в исходной базе нет расположения пластин."));
            return;
        }
        if (!layout.description.isEmpty()) host.paragraph(intoContent, layout.description);
        host.paragraph(intoContent, WaferLocations.silcaLabel(layoutApplications));
        if (layoutApplications.size() > 1) {
            host.paragraph(intoContent, UiTranslations.t("Заготовки приведены для всех подходящих записей. Уточните поколение "
                    + "и год для своего автомобиля."));
        }
        host.paragraph(intoContent, UiTranslations.t("Цифры - номера позиций. Буквы A, B, C… - типы пластин, "
                + "«-» - пластина отсутствует."));
        for (WaferLocations.Detail detail : layout.details) {
            host.heading(intoContent, detail.name);
            // A null result means the rule could not be split using the counts, so the raw rule
            // and counts are shown and the loop moves to the next detail.
            String[] axes = WaferLocations.axes(layout.counts, detail.rule);
            if (axes == null) {
                host.paragraph(intoContent, UiTranslations.t("Не удалось разобрать расположение. Исходная запись: ")
                        + detail.rule + UiTranslations.t(". Число позиций по осям: ") + layout.counts);
                continue;
            }
            for (int axisIndex = 0; axisIndex < axes.length; axisIndex++) {
                // Axis headings appear only when there is more than one axis.
                if (axes.length > 1) {
                    TextView axisLabel = host.label(UiTranslations.t("Ось ") + (axisIndex + 1), 14, muted, true);
                    intoContent.addView(axisLabel);
                    host.space(intoContent, 6);
                }
                // Axis numbers are 1-based and go into each cell's spoken description.
                intoContent.addView(new Positions(host, axes[axisIndex], axisIndex + 1,
                        text, muted, panel, outline), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                host.space(intoContent, 6);
            }
        }
    }

    /**
     * Wraps one character per cell into rows, with the position number above the value, and
     * rebuilds when the available width changes the column count.
     */
    static final class Positions extends LinearLayout {
        private final MainActivity host;
        private final String rule;
        private final int axis;
        private final int text;
        private final int muted;
        private final int panel;
        private final int outline;
        /**
         * Starts at 0, so the first onMeasure always builds the cells.
         */
        private int columns;

        Positions(MainActivity host, String rule, int axis, int text, int muted,
                  int panel, int outline) {
            super(host);
            this.host = host;
            this.rule = rule;
            this.axis = axis;
            this.text = text;
            this.muted = muted;
            this.panel = panel;
            this.outline = outline;
            setOrientation(VERTICAL);
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // The scale is at least 1, so small fonts never shrink cells below 40dp. Example: a
            // width of 300 with 120-wide cells gives 2 columns, and a 3-character rule in a width
            // that fits 10 cells gives 3 columns.
            float scale = Math.max(1, getResources().getConfiguration().fontScale);
            int requestedCellWidth = host.dp(40 * scale);
            // Math.max guards against division by zero and keeps at least one column.
            int nextColumns = Math.max(1, Math.min(rule.length(), width / Math.max(1, requestedCellWidth)));
            // Rebuilds only when the count changes, and before super.onMeasure, so the new
            // children are measured in this same pass.
            if (columns != nextColumns) {
                columns = nextColumns;
                build();
            }
            super.onMeasure(widthSpec, heightSpec);
        }

        private void build() {
            removeAllViews();
            // Rows begin every columns characters. For example, 7 characters in 3 columns give
            // rows starting at 0, 3 and 6.
            for (int start = 0; start < rule.length(); start += columns) {
                LinearLayout row = host.row();
                addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                for (int position = start; position < Math.min(start + columns, rule.length()); position++) {
                    char value = rule.charAt(position);
                    LinearLayout cell = host.column();
                    cell.setGravity(Gravity.CENTER);
                    cell.setPadding(host.dp(2), host.dp(6), host.dp(2), host.dp(6));
                    cell.setBackground(host.shape(panel, outline, 0));
                    TextView positionLabel = host.label(String.valueOf(position + 1), 13, muted, false);
                    TextView valueLabel = host.label(String.valueOf(value), 18, text, true);
                    cell.addView(positionLabel);
                    host.space(cell, 4);
                    cell.addView(valueLabel);
                    // One description per cell, with the child labels hidden, so a screen reader
                    // reads each position once as a whole.
                    cell.setContentDescription(UiTranslations.t("Ось ") + axis
                            + UiTranslations.t(", позиция ") + (position + 1) + ": "
                            + (value == '-' ? UiTranslations.t("пластина отсутствует")
                            : UiTranslations.t("тип ") + value));
                    cell.setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    positionLabel.setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    valueLabel.setImportantForAccessibility(
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    row.addView(cell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                }
                // Pad the last row with empty cells so every cell keeps the same width.
                for (int empty = columns - Math.min(columns, rule.length() - start); empty > 0; empty--) {
                    // The filler has weight 1 like the real cells, so it takes up a cell's width
                    // while staying 1 pixel tall.
                    row.addView(new View(host), new LinearLayout.LayoutParams(0, 1, 1));
                }
            }
        }
    }
}
