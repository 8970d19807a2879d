/*
 * Builds the HU162 input screen inside a given page and keeps its state in a draft Bundle so the
 * panel can be rebuilt. For cards with side rows a radio group picks door or ignition input;
 * changing it clears the result and rebuilds the fields. Typed text is saved under per-source
 * keys, and each edit invalidates the last result; the Calculate button passes the fields to
 * Hu162Calculator.calculate and shows rows A, B and C. The apply button stays disabled until a
 * calculation succeeds and runs applyAction only for a pattern that validPattern accepts, which
 * the host can read through pattern().
 */
package ru.belrolix.instacode;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

final class Hu162Panel {
    private final MainActivity host;
    private final LinearLayout page;
    private final Hu162Calculator.Variant variant;
    /**
     * Written by the panel and read on construction: "ignition", "calculated", and field text
     * under door_ or ignition_ prefixed keys.
     */
    private final Bundle draft;
    private final int text;
    private final int muted;
    private final int error;
    private final Runnable applyAction;

    private Hu162Calculator.Source source;
    private EditText front;
    private EditText side;
    private final LinearLayout inputs;
    private final TextView status;
    private final TextView result;
    private final Button apply;
    /**
     * Last successful pattern; empty after any input change or failed calculation.
     */
    private String calculated = "";
    /**
     * True while buildInputs recreates the fields, so text-change callbacks then neither write to
     * draft nor invalidate.
     */
    private boolean binding;

    Hu162Panel(MainActivity host, LinearLayout page, int cardId, Bundle draft,
               int text, int muted, int error, Runnable applyAction) {
        this.host = host;
        this.page = page;
        this.variant = Hu162Calculator.variant(cardId);
        this.draft = draft;
        this.text = text;
        this.muted = muted;
        this.error = error;
        this.applyAction = applyAction;
        // A stored ignition choice is ignored for a card without side rows, since calculate
        // rejects IGNITION for it.
        source = variant.side != 0 && draft.getBoolean("ignition")
                ? Hu162Calculator.Source.IGNITION : Hu162Calculator.Source.DOOR;

        page.addView(host.label("HU162 - " + variant.name, 20, text, true));
        host.space(page, 8);
        page.addView(host.label(UiTranslations.t("Введите номера пластин. Готовые глубины нарезки сюда не вводятся."), 14, muted, false));
        host.space(page, 12);

        if (variant.side > 0) {
            RadioGroup group = new RadioGroup(host);
            group.setOrientation(RadioGroup.VERTICAL);
            for (Hu162Calculator.Source choice : Hu162Calculator.Source.values()) {
                RadioButton radio = new RadioButton(host);
                radio.setText(UiTranslations.t(choice == Hu162Calculator.Source.DOOR ? "Дверь" : "Зажигание"));
                radio.setTextColor(text);
                radio.setTextSize(16);
                radio.setMinimumHeight(host.dp(48));
                radio.setId(View.generateViewId());
                radio.setTag(choice);
                group.addView(radio);
                // The listener is attached only after this loop, so the initial check neither
                // invalidates nor rebuilds.
                if (source == choice) group.check(radio.getId());
            }
            group.setOnCheckedChangeListener((g, id) -> {
                RadioButton selected = g.findViewById(id);
                if (selected == null) return;
                source = (Hu162Calculator.Source) selected.getTag();
                draft.putBoolean("ignition", source == Hu162Calculator.Source.IGNITION);
                // Clears the result before the fields are rebuilt with the other source's saved
                // text.
                invalidate();
                buildInputs();
            });
            page.addView(group);
            host.space(page, 12);
        } else {
            page.addView(host.label(UiTranslations.t("Пластины замка - боковой вырез фиксирован: 1"), 14, muted, false));
            host.space(page, 12);
        }

        inputs = host.column();
        page.addView(inputs);

        page.addView(action(UiTranslations.t("Рассчитать"), true, this::calculate));
        host.space(page, 8);
        status = host.label("", 14, muted, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(status);
        host.space(page, 8);
        result = host.label("", 20, text, true);
        result.setTypeface(Typeface.MONOSPACE);
        result.setTextIsSelectable(true);
        page.addView(result);
        host.space(page, 12);
        apply = action(UiTranslations.t("В профиль"), true, () -> {
            if (!calculated.isEmpty()) {
                // Rechecked against the card so only a pattern consistent with its own row A
                // reaches applyAction.
                if (Hu162Calculator.validPattern(variant.card, calculated)) applyAction.run();
            }
        });
        page.addView(apply);

        buildInputs();
        // A result marked calculated is recomputed from the restored text rather than stored, and
        // shows an error if that text no longer passes.
        if (draft.getBoolean("calculated")) calculate(); else invalidate();
    }

    private String key(String name) {
        // Door and ignition texts are kept apart, so switching source brings back what was typed
        // for it; the side key is only written in door mode.
        return (source == Hu162Calculator.Source.DOOR ? "door_" : "ignition_") + name;
    }

    private Button action(String label, boolean primary, Runnable click) {
        Button button = host.button(label, primary, click);
        button.setMinHeight(host.dp(48));
        button.setMinimumHeight(host.dp(48));
        return button;
    }

    private void buildInputs() {
        binding = true;
        inputs.removeAllViews();
        int frontStart = variant.frontStart(source);
        // For 10-4-4 this labels positions 5-10 in door mode and 1-10 for ignition.
        int frontEnd = frontStart + variant.frontCount(source) - 1;
        front = field(UiTranslations.t("Основные пластины - позиции ") + frontStart + "-" + frontEnd,
                UiTranslations.t("Номера 1-5"), draft.getString(key("front"), ""),
                variant.frontCount(source), "12345?");
        // side stays null when no side field is shown; calculate then passes an empty string,
        // which is the zero-length input the calculator expects in that case.
        side = null;
        if (variant.side > 0 && source == Hu162Calculator.Source.DOOR) {
            side = field(UiTranslations.t("Боковые пластины - позиции 1-") + variant.side,
                    UiTranslations.t("Номера 1-4"), draft.getString(key("side"), ""),
                    variant.side, "1234?");
            inputs.addView(host.label(UiTranslations.t("Введите по порядку. Первые основные позиции восстановятся по боковым пластинам."),
                    14, muted, false));
            host.space(inputs, 12);
        } else if (variant.side > 0) {
            inputs.addView(host.label(UiTranslations.t("Боковые ряды B и C рассчитываются автоматически."), 14, muted, false));
            host.space(inputs, 12);
        }
        binding = false;
    }

    private EditText field(String label, String hint, String value, int length, String digits) {
        EditText edit = host.field(inputs, label, hint, value);
        edit.setMinHeight(host.dp(48));
        edit.setMinimumHeight(host.dp(48));
        // The view's own state saving is off; the text is restored from draft through buildInputs
        // instead.
        edit.setSaveEnabled(false);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.setKeyListener(DigitsKeyListener.getInstance(digits));
        // The length cap equals the digit count the calculator requires for this field.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (binding) return;
                // front is compared when the callback fires, after field() has returned and the
                // reference has been assigned.
                draft.putString(key(edit == front ? "front" : "side"), s.toString());
                invalidate();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        return edit;
    }

    private void invalidate() {
        calculated = "";
        draft.putBoolean("calculated", false);
        if (result != null) result.setText("");
        if (apply != null) apply.setEnabled(false);
        if (status != null) {
            status.setText(UiTranslations.t("Заполните пластины и нажмите «Рассчитать»."));
            status.setTextColor(muted);
        }
    }

    void calculate() {
        try {
            // front is set by buildInputs in the constructor before any call here.
            calculated = Hu162Calculator.calculate(variant.card, source, front.getText().toString(), side == null ? "" : side.getText().toString());
            String[] rows = calculated.split(";", -1);
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < rows.length; i++) {
                if (i > 0) out.append('\n');
                // Rows are labelled A, B, C in order; the 8-1 card shows row A and then "B: 1".
                out.append((char) ('A' + i)).append(": ").append(rows[i]);
            }
            result.setText(out);
            status.setText(UiTranslations.t("Нарезка рассчитана. Перенесите её в профиль."));
            status.setTextColor(muted);
            apply.setEnabled(true);
            // Persisted so a rebuilt panel recalculates during construction.
            draft.putBoolean("calculated", true);
        } catch (IllegalArgumentException ex) {
            // Clears any earlier result first, then replaces the generic prompt with the
            // calculator's message in the error color.
            invalidate();
            status.setText(ex.getMessage());
            status.setTextColor(error);
        }
    }

    /**
     * Empty until a calculation succeeds, and again after any input change.
     */
    String pattern() { return calculated; }
}
