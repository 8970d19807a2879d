package ru.belrolix.instacode;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity{
	private LinearLayout body;
	private Hu162Panel hu162Panel;
	private boolean hu162Updating;
	private LinearLayout referenceActions;
	private EditText workspaceCode;
	private TextView workspaceCodeStatus;
	private boolean workspaceReference;
	/**
	 * Cached reverse-search outcome for one entry, keyed by the full pattern it was run with. The
	 * plan is null when the result was truncated.
	 */
	static class ReverseSession {
		final String pattern; final ReverseSearch.Result result; final CuttingTree.Plan plan;
		ReverseSession(String pattern, ReverseSearch.Result result, CuttingTree.Plan plan) {
			this.pattern = pattern; this.result = result; this.plan = plan;
		}
	}
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final ReferenceDb database = new ReferenceDb();
	private final ArrayDeque<Screen> back = new ArrayDeque<>();
	private Screen screen = new Screen(0, "", 0, "");
	private String savedCode = "";
	/**
	 * Bumped on each new search and on every cut edit. A running search compares its token with
	 * this value to stop early and to discard its results, so only the newest request may touch
	 * the UI.
	 */
	private volatile int generation = 0;

	private final Map<Integer, String[]> reversePatterns = new HashMap<>();
	private final Set<Integer> reverseRequested = new HashSet<>();
	private final Map<Integer, ReverseSession> reverseSessions = new HashMap<>();
	private TextView reverseStatus;
	private LinearLayout reverseActions;
	private LinearLayout reverseResults;
	private Button reverseRun;
	private Button reverseCancel;
	private final List<DiagramView> reverseDiagrams = new ArrayList<>();
	private final List<TextView> reverseDiagramNotes = new ArrayList<>();
	private List<Map<String, String>> reverseAxes = new ArrayList<>();
	private BittingEditor reverseEditor;
	private boolean ready = false;

	void cutsEdited() {
		// hu162Updating is set while this method replaces the pattern itself, so a nested call
		// from replacePattern returns here and does nothing.
		if (!workspace() || reverseEditor == null || hu162Updating) return;
		ReferenceDb.Entry entry = database.entry(screen.id);
		if (entry != null && Hu162Calculator.variant(entry.s.card) != null && !reverseEditor.replacingPattern
				&& reverseEditor.activeAxis == 0)
			try {
				String complete = Hu162Calculator.restoreKnownSides(entry.s.card, reverseEditor.patterns()[0]);
				if (!complete.equals(reverseEditor.pattern())) {
					hu162Updating = true;
					try { reverseEditor.replacePattern(complete); }
					finally { hu162Updating = false; }
				}
			} catch (IllegalArgumentException ignored) { }
		// The edited cuts no longer match the looked-up code, any cached result or a search still
		// running. All three are dropped.
		screen.code = "";
		rememberReverseInputs();
		updateReverseDiagrams();
		reverseRequested.remove(screen.id);
		reverseSessions.remove(screen.id);
		++generation;
		if (reverseStatus != null) {
			reverseStatus.setText(UiTranslations.t(entry != null && entry.manualOnly
					? "Нарезка изменена. Значения показаны на схеме."
					: "Нажмите «Найти подходящие коды»."));
			reverseActions.removeAllViews();
			reverseResults.removeAllViews();
			setReverseBusy(false);
		}
		if (workspaceCodeStatus != null)
			workspaceCodeStatus.setText(UiTranslations.t("Нарезка изменена. Для поиска по коду нажмите «Найти нарезку»."));
	}
	void selectCutPosition() {
		if (reverseEditor == null) return;
		screen.axis = reverseEditor.activeAxis;
		screen.position = reverseEditor.activePosition;
		for (DiagramView v : reverseDiagrams)
			v.selectPosition(screen.axis, screen.position);
	}
	void openHu162() {
		ReferenceDb.Entry entry = database.entry(screen.id);
		if (!workspace() || entry == null || entry.protectedData
				|| Hu162Calculator.variant(entry.s.card) == null) return;
		rememberInputs();
		Screen previous = screen;
		back.push(previous);
		screen = new Screen(previous.tab, "hu162", entry.s.id, "");
		// The HU162 screen edits its own Bundle. The previous screen only gets it back through
		// applyHu162.
		screen.hu162Draft = new Bundle(previous.hu162Draft);
		render();
	}
	void applyHu162() {
		if (!screen.type.equals("hu162") || hu162Panel == null || back.isEmpty()) return;
		ReferenceDb.Entry entry = database.entry(screen.id);
		String pattern = hu162Panel.pattern();
		// The HU162 screen was pushed over a series or reverse screen of the same entry. Any other
		// stack top leaves this screen open and unchanged.
		Screen target = back.peek();
		if (entry == null || entry.protectedData || target.id != screen.id
				|| (!target.type.equals("series") && !target.type.equals("reverse"))
				|| !Hu162Calculator.validPattern(entry.s.card, pattern)
				|| !Hu162Calculator.validForAxes(entry.s.card, pattern,
						database.cardAxes(entry.s.card, entry.s.id))) return;
		// Hand the draft back before popping, so the restored screen keeps the HU162 inputs.
		target.hu162Draft = new Bundle(this.screen.hu162Draft);
		screen = back.pop();
		screen.code = ""; screen.pattern = pattern; screen.codeMode = false;
		screen.position = 0; screen.axis = 0;
		// A limit of -1 keeps empty trailing axes, so "12?;" gives ["12?", ""] and the axis count
		// is preserved.
		reversePatterns.put(screen.id, pattern.split(";", -1));
		reverseRequested.remove(screen.id);
		reverseSessions.remove(screen.id);
		render();
		if (reverseStatus != null)
			reverseStatus.setText(UiTranslations.t("Нарезка HU162 перенесена в профиль."));
	}
	void lookupSeriesCode() {
		ReferenceDb.Entry entry = database.entry(screen.id);
		if (entry == null || entry.protectedData || workspaceCode == null) return;
		String requested = workspaceCode.getText().toString().trim().toUpperCase(Locale.ROOT);
		String code = BittingEngine.normalize(requested, entry.s);
		if (code.isEmpty()) {
			workspaceCodeStatus.setText(UiTranslations.t("Введите код с замка."));
			return;
		}
		BittingEngine.Result result = BittingEngine.lookup(entry.s, code, database);
		if (!result.found()) {
			// On failure the earlier code stays on screen, and the status says which one.
			workspaceCodeStatus.setText(result.message +
					(screen.code.isEmpty() ? "" : UiTranslations.t(workspaceReference
							? " Показано прежнее соответствие для кода "
							: " На схеме остаётся код ") + screen.code + "."));
			return;
		}
		if (reverseEditor != null) reverseEditor.replacePattern(result.value);
		else for (DiagramView diagram : reverseDiagrams) diagram.updateBitting(result.value);
		screen.code = code;
		screen.pattern = result.value;
		// The raw field text is kept as the draft, while screen.code holds the normalized code.
		screen.draft = workspaceCode.getText().toString();
		showSeriesCodeResult(code, result.value);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(workspaceCode.getWindowToken(), 0);
		// Keep focus in the keyboard-free main layout, not in the code field.
		body.setFocusableInTouchMode(true);
		body.requestFocus();
	}
	void showSeriesCodeResult(String code, String pattern) {
		referenceActions.removeAllViews();
		if (workspaceReference) {
			workspaceCodeStatus.setText(UiTranslations.t("Код ") + code + UiTranslations.t(" - справочное соответствие: ") + pattern +
					UiTranslations.t(". Размеров нарезки у этой записи нет."));
			// BLANK is not offered as a code to substitute.
			if (!pattern.equals("BLANK"))
				referenceActions.addView(button(UiTranslations.t("Подставить код ") + pattern, false, () -> {
					savedCode = pattern; tab(0);
				}), new LinearLayout.LayoutParams(-1, -2));
			return;
		}
		boolean hasPositions = false;
		for (DiagramView diagram : reverseDiagrams)
			hasPositions |= diagram.hasPositionCoordinates();
		workspaceCodeStatus.setText(UiTranslations.t("Код ") + code + (hasPositions ? UiTranslations.t(" - нарезка показана на схеме") :
				UiTranslations.t(" - нарезка ") + spaced(pattern)));
	}
	void setReverseBusy(boolean busy) {
		if (reverseRun != null) reverseRun.setEnabled(!busy);
		if (reverseCancel != null) reverseCancel.setVisibility(busy ? View.VISIBLE : View.GONE);
	}
	String reversePattern() { return reverseEditor == null ? screen.pattern : reverseEditor.pattern(); }
	void updateReverseDiagrams() {
		String pattern = reversePattern();
		for (int i = 0; i < reverseDiagrams.size(); i++) {
			DiagramView diagram = reverseDiagrams.get(i);
			diagram.updateBitting(pattern);
			if (i < reverseDiagramNotes.size()) setCutNote(reverseDiagramNotes.get(i), diagram);
		}
	}
	void setCutNote(TextView note, DiagramView diagram) {
		String message = cutMessage(diagram);
		note.setText(message);
		note.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
	}
	String cutMessage(DiagramView diagram) {
		// Order matters: a diagram status wins, then the prompt when no cut is known, then the
		// outline note. An empty result hides the note.
		if (!diagram.cutStatus().isEmpty()) return diagram.cutStatus();
		if (diagram.cutOutline == null || diagram.cutOutline.known == 0) return UiTranslations.t("Введите значения - вырезы появятся на схеме.");
		if (!diagram.cutOutline.note.isEmpty()) return diagram.cutOutline.note;
		return diagram.bitting.contains("?") ? UiTranslations.t("Показаны известные вырезы.") : "";
	}
	void runReverseSearch() {
		if (!ready || !workspace() || reverseEditor == null) return;
		ReferenceDb.Entry entry = database.entry(screen.id);
		if (entry == null || entry.protectedData) return;
		rememberReverseInputs();
		StringBuilder fullPattern = new StringBuilder();
		boolean anyKnown = false;
		String[] partialPatterns = reverseEditor.patterns();
		for (int i = 0; i < partialPatterns.length; i++) {
			// Assumes the editor has no more axes than reverseAxes.
			Map<String, String> axis = reverseAxes.get(i);
			try {
				String axisPattern = ReverseSearch.pattern(partialPatterns[i],
						ReferenceDb.num(axis, "NoOfCuts"), ReferenceDb.str(axis, "Symbols").replace(";", "") + "#");
				if (i > 0) fullPattern.append(';');
				fullPattern.append(axisPattern);
				// Only '?' positions are unknown, so "??3?" leaves "3" and counts as known.
				anyKnown |= !axisPattern.replace("?", "").isEmpty();
			} catch (IllegalArgumentException e) {
				reverseStatus.setText(e.getMessage());
				reverseEditor.select(i, 0);
				return;
			}
		}
		if (!anyKnown) {
			reverseStatus.setText(UiTranslations.t("Укажите хотя бы одно известное значение нарезки."));
			reverseEditor.select(0, 0);
			return;
		}
		reverseRequested.add(entry.s.id);
		// The same full pattern reuses the stored result without starting a new search.
		ReverseSession cached = reverseSessions.get(entry.s.id);
		if (cached != null && cached.pattern.equals(fullPattern.toString())) {
			showReverseResults(entry, cached);
			return;
		}
		reverseActions.removeAllViews();
		reverseResults.removeAllViews();
		// The worker gets its own list of axes, so later changes to reverseAxes do not reach the
		// running search.
		startReverse(entry, fullPattern.toString(), new ArrayList<>(reverseAxes),
				database.one("SELECT * FROM ICCrd WHERE CardID=?",
						String.valueOf(entry.s.card)), false);
	}
	void startReverse(ReferenceDb.Entry entry, String pattern,
			List<Map<String, String>> axes, Map<String, String> card, boolean showTree) {
		// Taking a new token also cancels any earlier search still on the single worker thread.
		int token = ++generation;
		setReverseBusy(true);
		reverseStatus.setText(UiTranslations.t("Поиск в серии ") + entry.description + "…");
		worker.execute(() -> {
			try {
				ReverseSearch.Result result = ReverseSearch.find(entry.s, pattern,
						database, new ReverseSearch.Progress() {
					@Override public boolean cancelled() { return token != generation; }
					@Override public void update(long checked, long total) {
						runOnUiThread(() -> {
							if (token == generation && !isDestroyed())
								reverseStatus.setText(UiTranslations.t("Проверено кодов: ") + checked +
										(total > 0 ? " / " + total : ""));
						});
					}
				});
				if (token != generation) return;
				// A truncated result builds no plan. showReverseResults only reads the plan when
				// the result is not truncated.
				CuttingTree.Plan plan = result.truncated ? null : CuttingTree.build(result.hits, axes,
						entry.s.keyType,
						ReferenceDb.num(card, "CanUseCuttingTree") != 0);
				ReverseSession session = new ReverseSession(pattern, result, plan);
				runOnUiThread(() -> {
					if (token == generation && !isDestroyed()) {
						reverseSessions.put(entry.s.id, session);
						setReverseBusy(false);
						if (showTree) render();
						else showReverseResults(entry, session);
					}
				});
			} catch (CancellationException ignored) {
			} catch (Exception e) {
				Log.e("InstaCodePocket", "Reverse search failed", e);
				runOnUiThread(() -> {
					if (token == generation && !isDestroyed()) {
						setReverseBusy(false);
						// IllegalArgumentException messages are shown to the user, and other
						// failures get a generic retry text.
						reverseStatus.setText(e instanceof IllegalArgumentException
								? e.getMessage() : UiTranslations.t("Поиск не выполнен. Повторите запрос."));
					}
				});
			}
		});
	}
	void showReverseResults(ReferenceDb.Entry entry, ReverseSession session) {
		ReverseSearch.Result result = session.result;
		reverseActions.removeAllViews();
		reverseStatus.setText(result.truncated
				? UiTranslations.t("Найдено более 500 кодов. Уточните известные позиции для полного списка и дерева.")
				: (result.hits.isEmpty()
				? UiTranslations.t("Совпадений нет. Проверьте известные значения и выбранную серию.")
				: UiTranslations.t("Найдено кодов: ") + result.hits.size() + UiTranslations.t(" - проверено: ") + result.checked));
		if (!result.truncated && !result.hits.isEmpty()) {
			if (session.plan.supported()) {
				reverseActions.addView(button(UiTranslations.t("Дерево нарезки - заготовок: ") + session.plan.blanks.size(),
						true, () -> navigate("tree", entry.s.id, session.pattern)),
						new LinearLayout.LayoutParams(-1, -2));
			} else paragraph(reverseActions, session.plan.unavailable);
			space(reverseActions, 12);
		}
		reverseResults.removeAllViews();
		appendReverseResults(entry, result.hits, 0);
	}
	void appendReverseResults(ReferenceDb.Entry entry, List<ReverseSearch.Hit> hits, int start) {
		// Results are added in pages of 50. For 120 hits: 0–49, then "more, 70 left", then 50–99,
		// then the last 20.
		int stop = Math.min(start + 50, hits.size());
		for (int i = start; i < stop; i++) {
			ReverseSearch.Hit hit = hits.get(i);
			Button result = button(hit.code + "\n" + spaced(hit.bitting), false,
					() -> navigate("series", entry.s.id, hit.code));
			result.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			result.setContentDescription(UiTranslations.t("Код ") + hit.code + UiTranslations.t(", нарезка ") +
					spaced(hit.bitting) + UiTranslations.t(". Открыть схему"));
			reverseResults.addView(result, new LinearLayout.LayoutParams(-1, -2));
			space(reverseResults, 8);
		}
		if (stop < hits.size()) {
			// A lambda cannot refer to the variable it initializes, so the real listener is set on
			// the next line, once more exists.
			Button more = button(UiTranslations.t("Показать ещё - осталось ") + (hits.size() - stop), false, () -> {});
			more.setOnClickListener(v -> {
				reverseResults.removeView(more);
				appendReverseResults(entry, hits, stop);
			});
			reverseResults.addView(more, new LinearLayout.LayoutParams(-1, -2));
		}
	}

}
