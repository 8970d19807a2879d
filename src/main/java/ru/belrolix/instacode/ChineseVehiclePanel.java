/*
 * Builds a searchable reference of car brands and models inside a host layout, reading it from a
 * bundled JSON asset. The constructor adds an intro, a labelled query field and a result list,
 * loads the asset into book and brands, and then ties text changes to render. render rebuilds the
 * list with one button per brand whose contents contain the normalized query, and each button
 * opens detail. detail replaces the list with that brand's fields, models, cards and https source
 * links, plus a button back to render. Both render and detail draw into list, so each begins by
 * clearing it.
 */
package ru.belrolix.instacode;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is not stored by callers. It stays reachable through the text listener and button
 * lambdas that reference it.
 */
final class ChineseVehiclePanel {
    final Context context;
    final LinearLayout host;
    final EditText query;
    final LinearLayout list;
    /**
     * Colour ints for main text, secondary text and buttons or links, passed straight to
     * setTextColor.
     */
    final int text;
    final int muted;
    final int primary;
    /**
     * Parsed root of the asset; detail reads its "sources" array to resolve a brand's source_ids.
     */
    JSONObject book;
    /**
     * Stays null if loading fails, which is why the listener and render are only set up after a
     * successful parse.
     */
    JSONArray brands;

    static void show(Context context, LinearLayout host, int text, int muted, int primary) {
        new ChineseVehiclePanel(context, host, text, muted, primary);
    }

    ChineseVehiclePanel(Context context, LinearLayout host, int text, int muted, int primary) {
        this.context = context;
        this.host = host;
        this.text = text;
        this.muted = muted;
        this.primary = primary;
        paragraph(host,
                UiTranslations.t("В разработке. Это справочник названий. Совпадение имени не подтверждает заготовку или карту нарезки."),
                false);
        TextView label = paragraph(host, UiTranslations.t("Марка или модель"), true);
        query = new EditText(context);
        query.setSingleLine(true);
        query.setTextColor(text);
        query.setHintTextColor(muted);
        query.setTextSize(16);
        query.setMinHeight(dp(48));
        query.setId(View.generateViewId());
        // Links the label to the field for accessibility, which needs the generated id assigned on
        // the previous line.
        label.setLabelFor(query.getId());
        host.addView(query, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        host.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The whole asset is copied into memory in 8 KB chunks and decoded as UTF-8, because
        // JSONObject parses from a complete string.
        try (InputStream input = context.getAssets().open("vehicle-research.json");
             ByteArrayOutputStream stored = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) stored.write(buffer, 0, count);
            book = new JSONObject(stored.toString("UTF-8"));
            brands = book.getJSONArray("brands");
        } catch (IOException | JSONException exception) {
            paragraph(list,
                    UiTranslations.t("Справочник китайских авто недоступен в этой сборке."),
                    false);
            query.setEnabled(false);
            return;
        }
        // Only onTextChanged acts, and it redraws the whole list on every edit.
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { render(); }
            @Override public void afterTextChanged(Editable value) {}
        });
        // The first pass runs with an empty filter, so every brand is listed.
        render();
    }

    /**
     * Converts dp to pixels with rounding; for example, 48 at density 2.75 gives 132.
     */
    int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Headings are 18sp bold in the text colour, and body text is 16sp in the muted colour. The
     * view is returned so callers can attach a label or linkify it.
     */
    TextView paragraph(LinearLayout parent, String value, boolean heading) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(heading ? 18 : 16);
        view.setTextColor(heading ? text : muted);
        if (heading) view.setTypeface(null, android.graphics.Typeface.BOLD);
        view.setPadding(0, dp(8), 0, dp(8));
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return view;
    }

    /**
     * Buttons are always added to list, never to host, so the next removeAllViews drops them.
     */
    Button button(String value, Runnable action) {
        Button button = new Button(context);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextColor(primary);
        button.setMinHeight(dp(48));
        button.setOnClickListener(v -> action.run());
        list.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return button;
    }

    /**
     * Returns an empty string for a null array, and non-string items go through optString. For
     * example, ["A","B"] becomes "A, B".
     */
    static String join(JSONArray values) {
        if (values == null) return "";
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < values.length(); i += 1) {
            if (i > 0) result.append(", ");
            result.append(values.optString(i));
        }
        return result.toString();
    }

    void render() {
        list.removeAllViews();
        // Query and brand text pass through the same normalizer, so the contains check compares
        // like with like.
        String filter = VehicleNameNormalizer.normalize(query.getText().toString());
        int matches = 0;
        for (int i = 0; i < brands.length(); i += 1) {
            JSONObject brand = brands.optJSONObject(i);
            if (brand == null) continue;
            // The filter is matched against the brand object serialized as JSON, less its field
            // names, so it hits models, aliases and descriptions, not just the button label.
            String brandText = VehicleNameNormalizer.normalize(brand.toString().replaceAll("\"[^\"]*\":", ""));
            // An empty filter matches every brand. For example, {"aliases":["X"]} is reduced to
            // {["X"]} before the substring test.
            if (filter.isEmpty() || brandText.contains(filter)) {
                matches += 1;
                // The lambda captures this loop's brand object, so each button opens its own
                // detail.
                button(brand.optString("xhorse_label") + " - " + brand.optString("russian_name"), () -> detail(brand));
            }
        }
        // The count or the no-match message is added after the buttons, at the bottom of the list.
        paragraph(list,
                matches > 0 ? UiTranslations.t("Марок: ") + matches
                        : UiTranslations.t("Совпадений нет. Измените название марки или модели."),
                false);
    }

    void detail(JSONObject brand) {
        list.removeAllViews();
        // The back button comes first and simply re-runs render with whatever query text remains.
        button(UiTranslations.t("Все марки"), this::render);
        paragraph(list, brand.optString("xhorse_label") + " - " + brand.optString("canonical_name"), true);
        paragraph(list, brand.optString("chinese_name") + " - " + brand.optString("russian_name"), false);
        paragraph(list, brand.optString("description_ru"), false);
        paragraph(list, brand.optString("identification_caution_ru"), false);
        paragraph(list, UiTranslations.t("Другие названия: ") + join(brand.optJSONArray("aliases")), false);
        paragraph(list, UiTranslations.t("Сведения Xhorse. Это не подтверждение карты InstaCode или совместимости заготовки."), false);
        JSONArray models = brand.optJSONArray("models");
        if (models != null) {
            for (int i = 0; i < models.length(); i += 1) {
                JSONObject model = models.optJSONObject(i);
                if (model == null) continue;
                // Each model starts with its raw names joined as a bold heading.
                paragraph(list, join(model.optJSONArray("raw_names")), true);
                JSONObject identification = model.optJSONObject("identification");
                if (identification != null) {
                    // Keys that are missing or empty print nothing.
                    for (String key : new String[]{"identity_ru", "chinese_name", "note_ru"}) {
                        if (!identification.optString(key).isEmpty()) paragraph(list, identification.optString(key), false);
                    }
                    if (identification.optJSONArray("aliases") != null) paragraph(list, join(identification.optJSONArray("aliases")), false);
                    // Any status other than "name_identification", including a missing one, adds
                    // the check warning.
                    if (!"name_identification".equals(identification.optString("status"))) paragraph(list, UiTranslations.t("Вариант модели требует проверки."), false);
                }
                paragraph(list, join(model.optJSONArray("source_year_labels")), false);
                JSONArray cards = model.optJSONArray("cards");
                // The "Xhorse: " line is printed even when a model has no cards. For example, one
                // card with id 12 and labels [A,B] gives "Xhorse: CardID 12 - A, B", and a missing
                // id prints 0.
                StringBuilder blanks = new StringBuilder("Xhorse: ");
                if (cards != null) {
                    for (int j = 0; j < cards.length(); j += 1) {
                        JSONObject card = cards.optJSONObject(j);
                        if (card == null) continue;
                        if (j > 0) blanks.append("; ");
                        blanks.append("CardID ").append(card.optInt("xhorse_card_id"))
                                .append(" - ").append(join(card.optJSONArray("blank_labels")));
                    }
                }
                paragraph(list, blanks.toString(), false);
            }
        }
        JSONArray sourceIds = brand.optJSONArray("source_ids");
        JSONArray sources = book.optJSONArray("sources");
        if (sourceIds != null && sources != null) {
            for (int i = 0; i < sourceIds.length(); i += 1) {
                for (int j = 0; j < sources.length(); j += 1) {
                    JSONObject source = sources.optJSONObject(j);
                    if (source == null || !sourceIds.optString(i).equals(source.optString("id"))) continue;
                    String url = source.optString("url");
                    if (!url.startsWith("https://")) continue;
                    TextView linkText = paragraph(list, source.optString("title") + "\n" + url, false);
                    Linkify.addLinks(linkText, Linkify.WEB_URLS);
                    linkText.setLinkTextColor(primary);
                }
            }
        }
        // Dropping focus and hiding the keyboard shows the detail in full. The scroll is posted so
        // it runs after the new views are laid out, and it only applies when host's direct parent
        // is a ScrollView.
        query.clearFocus();
        InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(query.getWindowToken(), 0);
        host.post(() -> {
            ViewParent parent = host.getParent();
            if (parent instanceof ScrollView) ((ScrollView) parent).smoothScrollTo(0, 0);
        });
    }
}
