/*
 * Edits a key's cut values across one or more axes, each held as a BittingSlots sequence sized
 * from the axis map's NoOfCuts and filled from a semicolon-separated pattern. A palette shows one
 * button per value allowed on the active axis. Tapping a value writes it at the active position
 * and advances, and arrow buttons step backwards or forwards across all axes with wrap-around.
 * Edits and moves call refresh, which updates the caption, rebuilds the palette only when the axis
 * changes and highlights the current value. The changed and selectionChanged callbacks tell the
 * host about edits and moves.
 */
package ru.belrolix.instacode;

import static ru.belrolix.instacode.UiTranslations.t;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Cut-value editor showing the actual axis length and bitting position. */
final class BittingEditor extends LinearLayout {
	private final MainActivity host;
	private final int text, muted, panel, outline, primary, onPrimary;
	/**
	 * Holds one entry per axis, in the same order as axes.
	 */
	private final List<BittingSlots> slots = new ArrayList<>();
	private final List<Map<String, String>> axes;
	private final List<Button> valueButtons = new ArrayList<>();
	private final TextView current;
	private final ImageButton previous, next;
	private final LinearLayout palette;
	private final Runnable changed, selectionChanged;
	int activeAxis;
	int activePosition;
	/**
	 * True only while replacePattern runs its callbacks, and reset in a finally block even if a
	 * callback throws.
	 */
	boolean replacingPattern;
	private int gridWidth;
	/**
	 * Starts at -1, so the first refresh always builds the palette.
	 */
	private int paletteAxis = -1;

	BittingEditor(MainActivity host, List<Map<String, String>> axes, String pattern, int text, int muted,
			int panel, int outline, int primary, int onPrimary, Runnable changed,
			Runnable selectionChanged) {
		super(host);
		this.host=host; this.axes=axes; this.text=text; this.muted=muted; this.panel=panel;
		this.outline=outline; this.primary=primary; this.onPrimary=onPrimary; this.changed=changed;
		this.selectionChanged=selectionChanged;
		setOrientation(VERTICAL); setSaveFromParentEnabled(false);
		// The -1 limit keeps trailing empty fields, so "12;;" gives three parts. A null pattern
		// becomes a single empty field, and axes beyond the parsed parts start empty.
		String[] parsed=(pattern==null?"":pattern).split(";", -1);
		// Each slot accepts the axis symbols plus "#".
		for (int axis=0; axis<axes.size(); axis++)
			slots.add(new BittingSlots(ReferenceDb.num(axes.get(axis), "NoOfCuts"), symbols(axis)+"#",
				axis<parsed.length ? parsed[axis] : ""));
		LinearLayout caption=host.row(); current=host.label("", 14, text, true);
		current.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		caption.addView(current, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		addView(caption); host.space(this, 8);
		LinearLayout movement=host.row();
		previous=arrow(R.drawable.ic_position_previous, t("Предыдущая позиция"), -1);
		next=arrow(R.drawable.ic_position_next, t("Следующая позиция"), 1);
		LayoutParams leftArrow=new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		leftArrow.rightMargin=host.dp(8); movement.addView(previous, leftArrow);
		movement.addView(next, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		addView(movement); host.space(this, 8);
		palette=host.column(); addView(palette, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT)); refresh();
	}

	/**
	 * Removes separators, so "1;2;3" becomes "123" and each character is one palette value.
	 */
	String symbols(int axis) { return ReferenceDb.str(axes.get(axis), "Symbols").replace(";", ""); }
	/**
	 * AxisNo 1 maps to 'A' and 2 to 'B'; values below 1 clamp to 'A'.
	 */
	String axisName(int axis) { return String.valueOf((char)('A'+Math.max(0, ReferenceDb.num(axes.get(axis), "AxisNo")-1))); }
	/**
	 * Joins the per-axis patterns in the same form the constructor splits.
	 */
	String pattern() {
		List<String> values=new ArrayList<>(); for (BittingSlots slot:slots) values.add(slot.pattern());
		return TextUtils.join(";", values);
	}
	String[] patterns() { return pattern().split(";", -1); }

	/**
	 * Keeps each axis's current slot count and ignores extra parts. It refreshes before the
	 * callbacks so listeners see the new values, and it leaves the active axis and position
	 * unchanged.
	 */
	void replacePattern(String value) {
		String[] parsed=value.split(";", -1);
		for (int axis=0; axis<slots.size(); axis++)
			slots.set(axis, new BittingSlots(slots.get(axis).size(), symbols(axis)+"#",
				axis<parsed.length ? parsed[axis] : ""));
		refresh(); replacingPattern=true;
		try { changed.run(); selectionChanged.run(); } finally { replacingPattern=false; }
	}

	void select(int axis, int position) {
		// Out-of-range requests are ignored, with no refresh or callback.
		if (axis>=0 && axis<slots.size() && position>=0 && position<slots.get(axis).size()) {
			activeAxis=axis; activePosition=position; refresh(); selectionChanged.run();
		}
	}

	void enter(String value) {
		// put returns the next position; changed runs before the selection moves.
		int nextPosition=slots.get(activeAxis).put(activePosition, value); changed.run();
		// When put returns the axis size or more, the selection jumps to the next axis's first
		// position, or stays on the last position of the final axis.
		if (nextPosition<slots.get(activeAxis).size()) activePosition=nextPosition;
		else {
			if (activeAxis+1<slots.size()) { activeAxis++; activePosition=0; }
			else activePosition=slots.get(activeAxis).size()-1;
		}
		refresh(); selectionChanged.run();
	}

	void move(int direction) {
		if (slots.isEmpty()) return;
		int axis=activeAxis, position=activePosition+direction;
		// With three axes, stepping back from axis 0 position 0 gives axis (0+3-1)%3 = 2 at its
		// last position; stepping past the end wraps to the next axis, and the last axis wraps to
		// the first.
		if (position<0) { axis=(axis+slots.size()-1)%slots.size(); position=slots.get(axis).size()-1; }
		else if (position>=slots.get(axis).size()) { axis=(axis+1)%slots.size(); position=0; }
		select(axis, position);
	}

	ImageButton arrow(int icon, String description, int direction) {
		ImageButton button=new ImageButton(host); button.setImageResource(icon);
		button.setImageTintList(ColorStateList.valueOf(primary));
		button.setScaleType(ImageView.ScaleType.CENTER);
		button.setContentDescription(description); button.setMinimumHeight(host.dp(48));
		button.setMinimumWidth(host.dp(48)); button.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12));
		button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33245BB5), host.shape(panel,
			outline, 6), null));
		// The direction is -1 for the previous arrow and 1 for the next.
		button.setOnClickListener(v -> move(direction));
		return button;
	}

	void refresh() {
		if (slots.isEmpty()) return;
		current.setText(t("Ось ")+axisName(activeAxis)+t(" - позиция ")+(activePosition+1)
			+" / "+slots.get(activeAxis).size());
		boolean paletteChanged=paletteAxis!=activeAxis;
		if (paletteChanged) { paletteAxis=activeAxis; buildPalette(); }
		// An empty slot is shown as "?", so the "?" button lights up. Buttons are matched through
		// the tag set in buildPalette.
		String selected=slots.get(activeAxis).value(activePosition); if (selected.isEmpty()) selected="?";
		for (Button button:valueButtons) {
			boolean active=selected.equals(button.getTag()); style(button, active);
		}
	}

	void style(Button button, boolean active) {
		// The active button is filled with primary and drawn with a zero outline.
		button.setSelected(active); button.setTextColor(active ? onPrimary : text);
		button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33245BB5), host.shape(active ? primary
			: panel, active ? 0 : outline, 6), null));
	}

	/** Column count for the palette grid, balanced so rows stay evenly filled. */
	int columns(int items) {
		// Uses the measured width once known; before that it falls back to the screen width minus
		// 24dp.
		int widthDp = gridWidth>0 ? Math.round(gridWidth/getResources().getDisplayMetrics().density)
			: host.getResources().getConfiguration().screenWidthDp - 24;
		float scale=host.getResources().getConfiguration().fontScale;
		// With 360dp and font scale 1, 360/56 = 6 candidates; 8 items then need 2 rows, giving 4
		// columns so both rows are full. Candidates stay between 2 and 6.
		int candidates=Math.max(2, Math.min(6, widthDp/Math.round(56*Math.max(1f, scale))));
		int rows=(items+candidates-1)/candidates;
		return Math.max(1, (items+rows-1)/rows);
	}

	@Override protected void onMeasure(int widthSpec, int heightSpec) {
		int width=MeasureSpec.getSize(widthSpec);
		// gridWidth is updated between the two columns calls, so the old and new column counts are
		// compared. The grid is rebuilt only when they differ.
		if (width>0 && width!=gridWidth) {
			int oldColumns=columns(valueButtons.size()); gridWidth=width;
			if (oldColumns!=columns(valueButtons.size())) { buildPalette(); refresh(); }
		}
		super.onMeasure(widthSpec, heightSpec);
	}

	void addGrid(LinearLayout root, List<Button> options) {
		int columns=columns(options.size()); LinearLayout row=null;
		for (int index=0; index<options.size(); index++) {
			// Each new row is followed by an 8dp spacer, and equal weights give all cells the same
			// width.
			if (index%columns==0) { row=host.row(); root.addView(row, new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); host.space(root, 8); }
			Button button=options.get(index); button.setMinimumHeight(host.dp(48));
			button.setMinHeight(host.dp(48));
			LayoutParams item=new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			// Every column except the last gets a right gap.
			if (index%columns<columns-1) item.rightMargin=host.dp(8);
			row.addView(button, item);
			// Pad the last row with empty cells so its buttons keep the same width.
			if (index==options.size()-1)
				for (int extra=index%columns+1; extra<columns; extra++)
					row.addView(new View(host), new LayoutParams(0, 1, 1));
		}
	}

	void buildPalette() {
		palette.removeAllViews(); valueButtons.clear();
		// LinkedHashSet keeps the symbol order and drops repeated symbols.
		LinkedHashSet<String> choices=new LinkedHashSet<>();
		for (char value:symbols(activeAxis).toCharArray()) choices.add(String.valueOf(value));
		// "#" is offered only when the axis has FixedDepths, and "?" is always the last choice.
		if (!ReferenceDb.str(axes.get(activeAxis), "FixedDepths").replace(";", "").isEmpty()) choices.add("#");
		choices.add("?");
		for (String value:choices) {
			Button button=host.button(value, false, () -> enter(value)); button.setTag(value);
			button.setTextSize(22); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			button.setContentDescription(value.equals("?") ? t("Неизвестная нарезка, перейти к следующей позиции")
				: t("Нарезка ")+value+t(", перейти к следующей позиции"));
			valueButtons.add(button);
		}
		addGrid(palette, valueButtons);
	}

}
