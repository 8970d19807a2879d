/*
 * An auto-complete field that suggests catalog options for the typed text and reports user edits
 * and picks to a Listener. configure loads the options, the text and the enabled state. Code that
 * sets the text does so under the assigning flag, so the text watcher and performFiltering do not
 * treat it as typing. Filtering runs synchronously in OptionsAdapter.update through
 * VehicleCatalog.startingWith, not through the adapter's Filter. An empty result still shows one
 * disabled placeholder row.
 */
package ru.belrolix.instacode;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class VehicleSearchField extends AutoCompleteTextView {
    interface Listener {
        void edited(String query);
        void selected(VehicleCatalog.Option option);
    }

    /**
     * True while code writes the text in assign or replaceText; afterTextChanged then skips the
     * listener and performFiltering skips onFilterComplete.
     */
    private boolean assigning;
    private Listener listener;
    private final OptionsAdapter optionsAdapter;

    VehicleSearchField(Context context, int textColor, int mutedColor, int optionBackground) {
        super(context);
        optionsAdapter = new OptionsAdapter(
                context, textColor, mutedColor, optionBackground
        );
        setAdapter(optionsAdapter);
        setThreshold(1);
        setSingleLine(true);
        setSelectAllOnFocus(true);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable value) {
                // Only user edits reach listener.edited, because programmatic assignment and
                // completion are both excluded. setError(null) clears any error left from the
                // previous text.
                if (!assigning && !isPerformingCompletion() && listener != null) {
                    setError(null);
                    listener.edited(value.toString());
                }
            }
        });
        setOnItemClickListener((parent, view, position, id) -> {
            VehicleCatalog.Option option = optionsAdapter.getItem(position);
            // getItem returns null for the placeholder row shown when nothing matches.
            if (option == null) return;
            // An option whose id is 0 leaves the field empty instead of showing its label, yet the
            // listener still receives that option.
            assign(option.id == 0 ? "" : option.label);
            dismissDropDown();
            if (listener != null) listener.selected(option);
        });
        setOnClickListener(view -> showMatches());
    }

    void configure(List<VehicleCatalog.Option> options, String text, boolean enabled, Listener next) {
        listener = next;
        setError(null);
        // The options are copied, so later changes to the caller's list do not alter the
        // suggestions.
        optionsAdapter.all = new ArrayList<>(options);
        assign(text);
        setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.65f);
        dismissDropDown();
    }

    private void assign(String text) {
        assigning = true;
        try {
            // setText is skipped when the text is unchanged, which keeps the cursor in place. The
            // false argument tells AutoCompleteTextView not to start filtering.
            if (!getText().toString().equals(text)) {
                setText(text, false);
                setSelection(text.length());
            }
        } finally {
            assigning = false;
        }
        // Matches are recomputed even for unchanged text, because configure may have just replaced
        // the option list.
        optionsAdapter.update(text);
    }

    void showMatches() {
        // showDropDown needs an attached, focused window, so the list is shown only in that state.
        if (isEnabled() && hasFocus() && hasWindowFocus() && isAttachedToWindow()) {
            optionsAdapter.update(getText());
            showDropDown();
        }
    }

    @Override
    public boolean enoughToFilter() { return true; }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // Replaces the framework's asynchronous filtering. Because getCount is at least 1,
        // onFilterComplete always sees a non-zero count and keeps the list open while the user
        // types.
        optionsAdapter.update(text);
        if (!assigning) onFilterComplete(optionsAdapter.getCount());
    }

    @Override
    protected CharSequence convertSelectionToString(Object value) {
        // Anything that is not an Option converts to an empty string.
        return value instanceof VehicleCatalog.Option ? ((VehicleCatalog.Option) value).label : "";
    }

    @Override
    protected void replaceText(CharSequence text) {
        // Marks completion text as programmatic, so the watcher and performFiltering ignore it.
        assigning = true;
        super.replaceText(text);
        assigning = false;
    }

    /**
     * Keeps every option in all and the current matches in visible. update recomputes visible from
     * all.
     */
    private static final class OptionsAdapter extends BaseAdapter implements Filterable {
        private final Context context;
        private final int color;
        private final int muted;
        private final int background;
        List<VehicleCatalog.Option> all = new ArrayList<>();
        List<VehicleCatalog.Option> visible = new ArrayList<>();

        OptionsAdapter(Context context, int color, int muted, int background) {
            this.context = context;
            this.color = color;
            this.muted = muted;
            this.background = background;
        }

        void update(CharSequence query) {
            visible = VehicleCatalog.startingWith(all, query);
            notifyDataSetChanged();
        }

        // Always at least one row, so an empty result shows a "no matches" placeholder
        @Override
        public int getCount() { return Math.max(1, visible.size()); }

        @Override
        public VehicleCatalog.Option getItem(int position) {
            return position >= 0 && position < visible.size() ? visible.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            VehicleCatalog.Option option = getItem(position);
            // Long.MIN_VALUE marks the placeholder row, which has no option behind it.
            return option == null ? Long.MIN_VALUE : option.id;
        }

        @Override
        public boolean areAllItemsEnabled() { return false; }

        @Override
        public boolean isEnabled(int position) { return getItem(position) != null; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView
                    ? (TextView) convertView
                    : new TextView(context);
            VehicleCatalog.Option option = getItem(position);
            view.setText(option == null
                    ? UiTranslations.t("Нет совпадений")
                    : option.label
            );
            view.setTextSize(16f);
            view.setTextColor(option == null ? muted : color);
            view.setBackgroundColor(background);
            // Padding is given in dp and converted to pixels; for example, at density 2.0, 12
            // becomes 24 px and the minimum height of 40 becomes 80 px.
            float scale = context.getResources().getDisplayMetrics().density;
            view.setPadding(
                    Math.round(12 * scale),
                    Math.round(8 * scale),
                    Math.round(12 * scale),
                    Math.round(8 * scale)
            );
            view.setMinimumHeight(Math.round(40 * scale));
            return view;
        }

        // Filtering is done in update(); this filter is a no-op
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    return new FilterResults();
                }
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {}
            };
        }
    }
}
