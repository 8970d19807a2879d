/*
 * Stores the ru/en choice in the same preferences file as the appearance settings and turns it
 * into a locale. localized sets the global English flag that t, locale and isEnglish read, so
 * translations follow the last context built through it rather than the stored preference
 * directly. selector adds a labelled radio group that saves a new choice and then runs the
 * caller's callback.
 */
package ru.belrolix.instacode;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Locale;

final class AppLanguage {
    static final String RU = "ru", EN = "en";

    /**
     * Any stored value other than en, including a missing one, gives ru.
     */
    static String language(Context context) {
        return EN.equals(context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getString("language", RU)) ? EN : RU;
    }

    static boolean isEnglish() { return UiTranslations.english; }
    static Locale locale() { return isEnglish() ? Locale.UK : new Locale("ru", "RU"); }
    static String t(String value) { return UiTranslations.t(value); }

    static void save(Context context, String value) {
        if (!RU.equals(value) && !EN.equals(value)) throw new IllegalArgumentException("Unknown language");
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putString("language", value).apply();
    }

    static Context localized(Context base) {
        // Side effect on global state: every later translation uses this language until localized
        // runs again.
        UiTranslations.english = EN.equals(language(base));
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale());
        return base.createConfigurationContext(config);
    }

    /**
     * text colours the label and options; primary and muted tint checked and unchecked buttons.
     */
    static void selector(Activity activity, LinearLayout parent, int text, int primary, int muted, Runnable changed) {
        TextView label = new TextView(activity);
        label.setText(t("Язык"));
        label.setTextSize(16);
        label.setTextColor(text);
        parent.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        RadioGroup choices = new RadioGroup(activity);
        choices.setOrientation(RadioGroup.VERTICAL);
        choices.setId(View.generateViewId());
        // Links the label to the group so accessibility services read it as the group's label.
        label.setLabelFor(choices.getId());
        parent.addView(choices, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        for (String code : new String[]{RU, EN}) {
            RadioButton option = new RadioButton(activity);
            option.setId(View.generateViewId());
            // The language code is kept in the tag, which the listener reads back.
            option.setTag(code);
            option.setText(RU.equals(code) ? "Русский" : "English");
            option.setTextSize(16);
            option.setTextColor(text);
            // 48 density-independent pixels converted to pixels, e.g. 96 at density 2.0.
            option.setMinimumHeight(Math.round(48 * activity.getResources().getDisplayMetrics().density));
            // State lists match in order: checked buttons get primary, and the empty state set
            // matches the rest as the fallback.
            option.setButtonTintList(new ColorStateList(
                    new int[][]{new int[]{android.R.attr.state_checked}, new int[0]},
                    new int[]{primary, muted}));
            choices.addView(option, new RadioGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // The saved language is checked before the listener is attached, so the initial
            // selection does not save or call changed.
            if (code.equals(language(activity))) choices.check(option.getId());
        }
        choices.setOnCheckedChangeListener((group, id) -> {
            View option = group.findViewById(id);
            if (option == null) return;
            String code = (String) option.getTag();
            // Picking the already saved language does nothing, so changed runs only on a real
            // change.
            if (code.equals(language(activity))) return;
            save(activity, code);
            changed.run();
        });
    }
}
