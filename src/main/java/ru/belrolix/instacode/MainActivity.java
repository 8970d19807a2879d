/*
 * Builds the app's one activity, which looks up key cutting data from a reference database. It
 * opens the database on a background thread behind a progress screen, then builds each screen in
 * code from the current Screen record and a back stack of earlier Screens. The root screen
 * searches all series by lock code and vehicle filters. The series and reverse workspace turns a
 * code into cuts and cuts back into matching codes, draws card diagrams and leads to a cutting
 * tree. Long work runs on one single-thread executor, and the volatile generation counter lets a
 * newer request or a re-render make older results drop themselves. Navigation, typed input and
 * viewer state go into the saved Bundle and are checked against a scope version and the catalog
 * setting when restored, while a main-thread ticker rechecks account access once a second.
 */
package ru.belrolix.instacode;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * View fields below belong to the current render pass. render() nulls them before building a
 * screen, so handlers that run later test them for null to tell whether their screen is still
 * shown.
 */
public class MainActivity extends Activity {
    static final boolean SCHEME_ZOOM_ENABLED = false;

    /**
     * Keeps the pattern that the stored search result and cutting plan belong to, so stale results
     * can be told apart.
     *
     * Cached reverse-search outcome for one entry, keyed by the full pattern it was run with. The
     * plan is null when the result was truncated.
     */
    static class ReverseSession {
        final String pattern;
        final ReverseSearch.Result result;
        final CuttingTree.Plan plan;

        ReverseSession(String pattern, ReverseSearch.Result result, CuttingTree.Plan plan) {
            this.pattern = pattern;
            this.result = result;
            this.plan = plan;
        }
    }

    /**
     * A single thread runs database opening, code searches, reverse searches, account checks and
     * the final close, so these tasks never overlap and run in the order submitted. onDestroy
     * relies on that order to close the database only after work already queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Its scope flags are set from CatalogSettings in onCreate before the worker opens it.
     */
    private final ReferenceDb database = new ReferenceDb();
    /**
     * Previous screens, newest at the head: navigate, openHu162, openBlank and openWaferLocations
     * push, and goBack or applyHu162 pop. render drops any entry that visibleScreen rejects, and
     * onCreate keeps only tab 0 entries.
     */
    private final ArrayDeque<Screen> back = new ArrayDeque<>();
    /**
     * One picker per vehicle level, indexes 0 to 3, labelled brand, model, generation or body, and
     * year in vehicleFields. The pickers are rebuilt by every render of the search screen, so
     * listeners compare against this array to spot a stale picker.
     */
    private final VehicleSearchField[] vehiclePickers = new VehicleSearchField[4];
    /**
     * Typed text per vehicle level. A level with text but selection 0 counts as pending input, and
     * pendingVehicleInput reports it to block the search.
     */
    private final String[] vehicleDrafts = {"", "", "", ""};
    /**
     * Chosen option id per vehicle level, 0 meaning no choice. A lower level is only meaningful
     * when the levels above it are set, and updateVehiclePickers clears lower levels whenever a
     * higher one changes.
     */
    private final int[] vehicleSelection = new int[4];
    /**
     * Non-null only while the hu162 screen is shown. applyHu162 reads the finished pattern from
     * it.
     */
    private Hu162Panel hu162Panel;
    /**
     * Set while cutsEdited replaces the editor pattern itself, so any cutsEdited call made during
     * that replacement returns at once instead of running the completion again.
     */
    private boolean hu162Updating;
    private AccountPanel accountPanel;
    private MachinePanel machinePanel;
    /**
     * Photo result still waiting to be applied. onActivityResult stores it, and consumePhotoResult
     * applies it once the database is ready. It is also written to the saved state, so a result
     * that arrives during loading or just before recreation is not lost.
     */
    private Bundle pendingPhoto;
    /**
     * Identify the full-screen diagram that is open, so onCreate can open it again after
     * recreation. An empty viewerAsset means no viewer is open.
     */
    private String viewerAsset = "", viewerBitting = "";
    private int viewerCard, viewerSeries;
    /**
     * Zoom state to restore. onSaveInstanceState prefers the live viewer's saveViewport over this
     * stored copy.
     */
    private float[] viewerViewport;
    /**
     * Screen being shown. It is replaced, never edited in place, when navigating, and render
     * resets it to the root when visibleScreen rejects it.
     */
    private Screen screen = new Screen(0, "", 0, "");
    private EditText query, workspaceCode;
    private TextView status, workspaceCodeStatus, reverseStatus, loadingPercent;
    private ProgressBar loadingProgress;
    /**
     * Last percent posted by the loading callback, compared on the worker thread so the UI gets
     * one post per distinct value. Many callbacks reporting 37 give a single update.
     */
    private int lastLoadingPercent = -1;
    /**
     * Set on the UI thread once the database is open. Search, reverse search, filter reset, photo
     * results and the back key wait for it.
     */
    private boolean ready = false;
    private final Handler accessHandler = new Handler(Looper.getMainLooper());
    /**
     * Elapsed-realtime time of the last server access check, where 0 means none has run yet.
     * accessChecking stops a second check from starting while one is running, and accessResumed is
     * true only between onResume and onPause.
     */
    private long lastAccessCheck;
    private boolean accessChecking;
    private boolean accessResumed;
    /**
     * Reschedules itself every second while the activity is resumed. Each tick consults the local
     * credential store, and at most once a minute a server check runs on the worker.
     */
    private final Runnable accessTick = new Runnable() {
        @Override public void run() {
            // A tick that arrives after pause, finish or destroy stops here without rescheduling,
            // so the loop ends until onResume posts it again.
            if (!accessResumed || isFinishing() || isDestroyed() || !authenticationRequired()) return;
            // If access is gone, checkAccess has already opened the sign-in screen and finished
            // this one, so the tick stops rescheduling.
            if (!checkAccess()) return;
            long now = SystemClock.elapsedRealtime();
            // The server is checked on the first tick, when lastAccessCheck is 0, and then at most
            // every 60 seconds. With one tick per second, a check at 0 s is followed by the next
            // at 60 s or later.
            if (!accessChecking && (lastAccessCheck == 0 || now - lastAccessCheck >= 60_000)) {
                accessChecking = true;
                lastAccessCheck = now;
                worker.execute(() -> {
                    try { createApiClient().me(); }
                    catch (ApiClient.ApiException ex) {
                        // A 401 or 403 answer clears the stored credentials, so the following
                        // checkAccess on the UI thread finds access gone and opens the sign-in
                        // screen. Other failures are ignored and stored access stays as it was.
                        if (ex.status == 401 || ex.status == 403) createApiClient().store.clear();
                    } catch (Exception ignored) {}
                    // The flag is reset on the UI thread, where the ticker reads it, and access is
                    // checked again right after the server answers.
                    runOnUiThread(() -> {
                        accessChecking = false;
                        if (accessResumed && !isFinishing() && !isDestroyed()) checkAccess();
                    });
                });
            }
            // The next tick is posted only when the access checks above did not end the activity.
            accessHandler.postDelayed(this, 1_000L);
        }
    };
    /**
     * Text of the root search field. rememberInputs copies it out while the search screen is
     * shown, and searchScreen puts it back after each render.
     */
    private String savedCode = "";
    /**
     * Search results as Bundles holding a series id and the normalized code. Null means no result
     * list is shown, and onCreate restores them only from state written with scope version 2.
     */
    private ArrayList<Bundle> codeMatches;
    /**
     * Result summary stored in the language active when the search ran. localizedMatchStatus
     * reparses it for display.
     */
    private String codeMatchStatus = "";
    /**
     * Incremented on search cancel and on every mode switch. It is volatile, so other threads see
     * the new value.
     *
     * Bumped on each new search and on every cut edit. A running search compares its token with
     * this value to stop early and to discard its results, so only the newest request may touch
     * the UI.
     */
    private volatile int generation = 0;
    /**
     * Theme palette chosen once in onCreate from the dark flag. A theme change recreates the
     * activity instead of recolouring views.
     */
    private boolean dark;
    private int surface, panel, text, muted, primary, onPrimary, outline, error;
    /**
     * Last cut pattern per series id, one array element per axis. It outlives screens and
     * recreation, so reopening a series restores the cuts last entered for it.
     */
    private final Map<Integer, String[]> reversePatterns = new HashMap<>();
    /**
     * Series ids for which a reverse search was asked for. An entry is removed on cancel, on a
     * mode switch during a search, on any cut edit and when HU162 cuts are applied.
     */
    private final Set<Integer> reverseRequested = new HashSet<>();
    /**
     * Finished reverse searches per series id. They live only in memory and are not written to the
     * saved state, so treeScreen reruns the search after recreation.
     */
    private final Map<Integer, ReverseSession> reverseSessions = new HashMap<>();
    /**
     * Diagrams of the workspace on screen and their cut note views, kept index-aligned by
     * workspaceScreen. render clears both lists.
     */
    private final List<DiagramView> reverseDiagrams = new ArrayList<>();
    private final List<TextView> reverseDiagramNotes = new ArrayList<>();
    /**
     * Axis rows of the series being edited, loaded by workspaceScreen. render replaces the list
     * with an empty one, so a screen without a workspace never sees axes from a previous one.
     */
    private List<Map<String, String>> reverseAxes = new ArrayList<>();
    private LinearLayout body, searchForm, searchResults, reverseActions, referenceActions, cutControls, codeControls, bar, root, reverseResults;
    private BittingEditor reverseEditor;
    private Button byCuts, byCode, reverseRun, reverseCancel;
    private Dialog viewerDialog;
    private DiagramView viewer;
    /**
     * True when the card has no cuts (TotalNoOfCuts is 0). The code screen then shows a reference
     * mapping instead of cut depths.
     */
    private boolean workspaceReference;

    /**
     * Wraps the base context before resources are read, so AppAppearance.themed applies to
     * everything this activity inflates or measures.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppAppearance.themed(base));
    }

    @Override public void onCreate(Bundle state) {
        // Theme is chosen before super.onCreate, because the window theme must be in place before
        // the window is set up.
        dark = AppAppearance.dark(this);
        setTheme(dark ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(state);
        // Without stored access the sign-in activity opens and this one finishes before any state
        // restore or database work.
        if (authenticationRequired() && !createApiClient().store.accessAllowed()) {
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }
        surface = Color.parseColor(dark ? "#111923" : "#F5F7FB");
        panel = Color.parseColor(dark ? "#1B2939" : "#FFFFFF");
        text = Color.parseColor(dark ? "#E8EEF7" : "#162437");
        muted = Color.parseColor(dark ? "#B0BED1" : "#536176");
        primary = Color.parseColor(dark ? "#ABC9FF" : "#245BB5");
        onPrimary = Color.parseColor(dark ? "#102C54" : "#FFFFFF");
        outline = Color.parseColor(dark ? "#3F5066" : "#CDD6E3");
        error = Color.parseColor(dark ? "#FFB4AC" : "#A52B25");
        // Both system bars take the surface colour. Light icons are requested only for the light
        // theme, and for the navigation bar only on API 26 and later, where that flag exists.
        getWindow().setStatusBarColor(surface);
        getWindow().setNavigationBarColor(surface);
        // Иконки панелей остаются читаемыми на обеих темах.
        getWindow().getDecorView().setSystemUiVisibility(dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !dark) getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Catalog flags are read before the saved state is restored, so the full-database
        // comparison below uses the current setting.
        database.fullDatabase = CatalogSettings.fullDatabase(this);
        database.allCardBlanks = CatalogSettings.allCardBlanks(this);
        database.chineseAutos = CatalogSettings.chineseAutos(this);
        if (state != null) {
            pendingPhoto = state.getBundle("pendingPhoto");
            // Search results are trusted only from state written with scope version 2, the value
            // onSaveInstanceState writes.
            if (state.getInt("searchScopeVersion", 0) == 2) {
                codeMatches = state.getParcelableArrayList("codeMatches");
                codeMatchStatus = state.getString("codeMatchStatus", "");
            }
            Bundle patterns = state.getBundle("reversePatterns");
            // Keys are series ids written as strings by onSaveInstanceState, parsed back to int
            // here.
            if (patterns != null) for (String key : patterns.keySet())
                reversePatterns.put(Integer.parseInt(key), patterns.getStringArray(key));
            ArrayList<Integer> requested = state.getIntegerArrayList("reverseRequested");
            if (requested != null) reverseRequested.addAll(requested);
            viewerAsset = state.getString("viewerAsset", "");
            viewerBitting = state.getString("viewerBitting", "");
            viewerCard = state.getInt("viewerCard");
            viewerSeries = state.getInt("viewerSeries");
            viewerViewport = state.getFloatArray("viewerViewport");
            String[] drafts = state.getStringArray("vehicleDrafts");
            // Arrays of any length other than 4 are ignored, keeping the empty defaults.
            if (drafts != null && drafts.length == 4) System.arraycopy(drafts, 0, vehicleDrafts, 0, 4);
            int[] chosen = state.getIntArray("vehicleSelection");
            if (chosen != null && chosen.length == 4) System.arraycopy(chosen, 0, vehicleSelection, 0, 4);
            savedCode = state.getString("query", "");
            // Screen identity and its workspace state are rebuilt from the flat keys written by
            // onSaveInstanceState.
            screen = new Screen(state.getInt("tab"), state.getString("type", ""),
                    state.getInt("id"), state.getString("code", ""));
            screen.restoreWorkspace(state);
            // back0 holds the head of the saved stack, the most recent screen. Adding with addLast
            // in ascending order rebuilds the same order: saved back0=card and back1=series gives
            // card on top again.
            for (int i = 0; i < state.getInt("backCount"); i++) {
                Bundle saved = state.getBundle("back" + i);
                if (saved != null) {
                    Screen previous = new Screen(saved.getInt("tab"), saved.getString("type", ""),
                            saved.getInt("id"), saved.getString("code", ""));
                    previous.restoreWorkspace(saved);
                    back.addLast(previous);
                }
            }
        }
        // State from another scope version keeps only the pending photo and search text.
        // Navigation, viewer, typed cuts and vehicle filters go back to their defaults.
        if (state != null && state.getInt("searchScopeVersion", 0) != 2) {
            screen = new Screen(0, "", 0, "");
            back.clear();
            viewerAsset = "";
            viewerViewport = null;
            reversePatterns.clear();
            reverseRequested.clear();
            Arrays.fill(vehicleSelection, 0);
            Arrays.fill(vehicleDrafts, "");
        }
        // A changed full-database switch means stored matches, vehicle filters and wafer filters
        // refer to another scope, so they are cleared. The screens themselves are checked again
        // later by visibleScreen in render.
        if (state != null && state.getBoolean("fullDatabase", false) != database.fullDatabase) {
            codeMatches = null; codeMatchStatus = "";
            Arrays.fill(vehicleSelection, 0);
            Arrays.fill(vehicleDrafts, "");
            for (Screen previous : back) previous.waferFiltersSet = false;
            screen.waferFiltersSet = false;
        }
        // Only tab 0 is built. A restored screen on another tab becomes the root, and stack
        // entries for other tabs are dropped.
        if (screen.tab != 0) { screen = new Screen(0, "", 0, ""); back.clear(); viewerAsset = ""; codeMatches = null; }
        back.removeIf(previous -> previous.tab != 0);
        // The progress screen is shown at once, and the database opens on the worker thread.
        showLoading();
        worker.execute(() -> {
            try {
                // The callback runs on the worker thread and only posts to the UI when the percent
                // changes.
                openReference(percent -> {
                    if (percent != lastLoadingPercent) {
                        lastLoadingPercent = percent;
                        runOnUiThread(() -> {
                            // Progress posts that arrive after ready or destroy are dropped, so
                            // they cannot write into views that render has replaced.
                            if (isDestroyed() || ready) return;
                            loadingProgress.setProgress(percent);
                            loadingPercent.setText(percent + " %");
                        });
                    }
                });
                // The first render happens only after the open succeeded, so every screen builder
                // can query the database directly.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    ready = true;
                    render();
                    // The photo result is applied after render, because it needs the reverseEditor
                    // of the rebuilt workspace.
                    consumePhotoResult();
                    // Снова открываем схему, которая была открыта до пересоздания.
                    if (!viewerAsset.isEmpty()) openDiagram(viewerAsset, viewerCard, viewerBitting, viewerSeries, viewerViewport);
                });
            } catch (Exception ex) {
                // Any open failure leaves the error screen in place. ready stays false, so search
                // and back handling keep waiting.
                Log.e("InstaCodePocket", "Reference initialization failed", ex);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    loading(UiTranslations.t("База не открылась"), UiTranslations.t("Проверьте свободное место и перезапустите приложение. Если ошибка повторится, переустановите APK."));
                });
            }
        });
    }

    /**
     * Package-visible hooks. authenticationRequired returns true here, so the access checks in
     * onCreate, onResume and accessTick run.
     */
    void openReference(ReferenceDb.Progress progress) throws IOException { database.open(this, progress); }
    boolean authenticationRequired() { return true; }

    /**
     * Returns true while the local store allows access. Otherwise it opens the sign-in screen,
     * clearing activities above it, and finishes this one.
     */
    private boolean checkAccess() {
        if (createApiClient().store.accessAllowed()) return true;
        startActivity(new Intent(this, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return false;
    }

    @Override protected void onResume() {
        super.onResume();
        accessResumed = true;
        // The ticker and update check start only if access is still allowed on resume. onPause
        // removes the ticker again.
        if (!isFinishing() && authenticationRequired() && checkAccess()) {
            accessHandler.post(accessTick);
            UpdateManager.onLaunch(this);
        }
        // The account panel exists only after settingsScreen built it, so it is refreshed only on
        // that screen.
        if (!isFinishing() && screen.type.equals("settings") && accountPanel != null) accountPanel.refresh();
    }

    @Override protected void onPause() {
        // Background activity is stopped before super.onPause, and the ticker is removed so no
        // tick runs while paused.
        UpdateManager.pauseLaunch(this);
        if (machinePanel != null) machinePanel.pause();
        accessResumed = false;
        accessHandler.removeCallbacks(accessTick);
        super.onPause();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        // Permission results go to the machine panel, which made the request.
        if (request == MachinePanel.PERMISSION_REQUEST && machinePanel != null) machinePanel.permissionResult(grants);
    }

    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The machine panel's import request returns a card picked for import, and the photo
        // request returns the PhotoDecodeActivity result started by openPhoto.
        if (request == MachineCutPanel.IMPORT_REQUEST && result == RESULT_OK && data != null && machinePanel != null) machinePanel.importCardResult(data.getData());
        // Only the series id and the pattern are kept. If the database is still loading, the load
        // callback in onCreate applies the result after render.
        if (request == PhotoProfile.REQUEST && result == RESULT_OK && data != null) {
            pendingPhoto = new Bundle();
            pendingPhoto.putInt("photoSeries", data.getIntExtra("photoSeries", 0));
            pendingPhoto.putString("photoPattern", data.getStringExtra("photoPattern"));
            if (ready) consumePhotoResult();
        }
    }

    /**
     * Starts photo decoding for the series' card, passing the axes as Bundles and the series'
     * external diagram id. The result returns through onActivityResult with PhotoProfile.REQUEST.
     */
    void openPhoto(ReferenceDb.Entry entry) {
        // Current cuts are saved first, because leaving for another activity can end in
        // recreation, and unsaved editor state would be lost.
        rememberReverseInputs();
        ArrayList<Bundle> axes = new ArrayList<>();
        for (Map<String, String> row : reverseAxes) {
            Bundle b = new Bundle();
            for (Map.Entry<String, String> value : row.entrySet()) b.putString(value.getKey(), value.getValue());
            axes.add(b);
        }
        // ReferenceDb.num reads the GUIExternalID of the series row, the same lookup the workspace
        // uses for its diagrams.
        int external = ReferenceDb.num(database.one(
                "SELECT GUIExternalID FROM ICSer WHERE SeriesID=?",
                String.valueOf(entry.series.id)), "GUIExternalID");
        Intent intent = new Intent(this, PhotoDecodeActivity.class)
                .putExtra("photoSeries", entry.series.id)
                .putExtra("photoCard", entry.series.card)
                .putExtra("photoExternal", external)
                .putExtra("photoTitle", entry.description + UiTranslations.t(" - карточка ") + entry.cardNumber)
                .putParcelableArrayListExtra("photoAxes", axes);
        startActivityForResult(intent, PhotoProfile.REQUEST);
    }

    /**
     * Puts a decoded photo pattern into the cut editor, switches to cut mode and tells the user to
     * run the search.
     */
    void consumePhotoResult() {
        if (pendingPhoto == null) return;
        Bundle result = pendingPhoto;
        // The pending result is cleared before any check, so it is applied at most once even when
        // it is rejected.
        pendingPhoto = null;
        // The result applies only to the same series, opened as a workspace with an editor. A
        // result for another series is discarded.
        if (!workspace() || screen.id != result.getInt("photoSeries") || reverseEditor == null) return;
        String pattern = result.getString("photoPattern");
        // The pattern must fit the current axes and contain at least one known value. Otherwise
        // the editor keeps its cuts.
        if (!new PhotoProfile(reverseAxes).valid(pattern) || PhotoProfile.known(pattern) == 0) return;
        reverseEditor.replacePattern(pattern);
        screen.codeMode = false;
        applyWorkspaceMode();
        if (reverseStatus != null) reverseStatus.setText(UiTranslations.t(
                "Нарезка перенесена из фото. Нажмите «Найти подходящие коды»."));
    }

    /**
     * Converts density-independent units to pixels, rounded. At density 2.75, dp(16) is 44 pixels.
     */
    int dp(float value) { return Math.round(getResources().getDisplayMetrics().density * value); }

    /**
     * Standard text view, with font padding removed and 1 dp of extra line spacing, so stacked
     * labels line up.
     */
    TextView label(String value, int size, int color, boolean bold) {
        TextView v = new TextView(this);
        v.setText(UiText.hyphens(value)); v.setTextSize(size); v.setTextColor(color);
        v.setIncludeFontPadding(false);
        v.setLineSpacing(dp(1), 1);
        if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return v;
    }

    LinearLayout column() {
        LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v;
    }

    LinearLayout row() {
        LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.HORIZONTAL);
        v.setGravity(Gravity.CENTER_VERTICAL); return v;
    }

    /**
     * Rounded rectangle background. A stroke colour of 0 means no border, and any other value
     * draws a 1 dp border.
     */
    GradientDrawable shape(int color, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius));
        if (stroke != 0) d.setStroke(dp(1), stroke); return d;
    }

    void space(LinearLayout parent, int height) { View v = new View(this); parent.addView(v, new LinearLayout.LayoutParams(1, dp(height))); }

    void divider(LinearLayout parent) { View v = new View(this); v.setBackgroundColor(outline); parent.addView(v, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1))); }

    /**
     * Filled buttons use the primary colour with onPrimary text, and outlined ones use the panel
     * with primary text. The minimum width is cleared so buttons can shrink inside weighted rows.
     */
    Button button(String title, boolean filled, Runnable action) {
        Button b = new Button(this);
        b.setText(UiText.hyphens(title)); b.setTextSize(14); b.setAllCaps(false);
        b.setMinHeight(dp(40));
        b.setMinimumHeight(dp(40));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setTextColor(filled ? onPrimary : primary);
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(dark ? 0x446FA4EA : 0x33245BB5),
                shape(filled ? primary : panel, filled ? 0 : outline, 6), null));
        b.setPadding(dp(12), dp(6), dp(12), dp(6));
        b.setOnClickListener(v -> action.run()); return b;
    }

    /**
     * Icon-only button of at least 48 dp. The description resource doubles as accessibility text
     * and, on API 26 and later, as a tooltip.
     */
    ImageButton toolbarAction(int drawable, int description, Runnable action) {
        ImageButton b = new ImageButton(this);
        b.setImageResource(drawable);
        b.setImageTintList(ColorStateList.valueOf(primary));
        b.setScaleType(ImageView.ScaleType.CENTER);
        b.setContentDescription(getString(description));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setTooltipText(getString(description));
        b.setMinimumWidth(dp(48));
        b.setMinimumHeight(dp(48));
        b.setPadding(dp(12), dp(12), dp(12), dp(12));
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(dark ? 0x446FA4EA : 0x33245BB5),
                null, shape(Color.WHITE, 0, 24)));
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Replaces the whole content with a title and note. It is used for a failed database open.
     */
    void loading(String title, String note) {
        LinearLayout v = column(); v.setPadding(dp(24), dp(48), dp(24), dp(24));
        v.setBackgroundColor(surface); v.addView(label(title, 24, text, true));
        space(v, 18); v.addView(label(note, 16, muted, false)); setContentView(v);
    }

    /**
     * Progress screen for the database open. The bar width is the smaller of 360 dp and the screen
     * width minus 64 dp: on a 1080 px wide screen at density 3, that is min(1080, 888) = 888 px.
     */
    void showLoading() {
        LinearLayout outer = column(); outer.setGravity(Gravity.CENTER);
        outer.setPadding(dp(32), dp(24), dp(32), dp(24)); outer.setBackgroundColor(surface);
        LinearLayout content = column();
        int width = Math.min(dp(360), getResources().getDisplayMetrics().widthPixels - dp(64));
        outer.addView(content, new LinearLayout.LayoutParams(width, WRAP_CONTENT));
        TextView title = label(UiTranslations.t("Загрузка"), 26, text, true); title.setGravity(Gravity.CENTER);
        content.addView(title); space(content, 24);
        loadingProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loadingProgress.setIndeterminate(false); loadingProgress.setMax(100);
        loadingProgress.setProgressTintList(ColorStateList.valueOf(primary));
        loadingProgress.setProgressBackgroundTintList(ColorStateList.valueOf(outline));
        loadingProgress.setContentDescription(UiTranslations.t("Загрузка справочника"));
        content.addView(loadingProgress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(8)));
        space(content, 12);
        loadingPercent = label("0 %", 16, muted, false); loadingPercent.setGravity(Gravity.CENTER);
        loadingPercent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        content.addView(loadingPercent); setContentView(outer);
    }

    /**
     * Copies what is typed on the current screen into state before it is left. The search code is
     * copied only on the root screen, where query is that screen's field.
     */
    void rememberInputs() {
        rememberReverseInputs();
        if (query != null && screen.type.isEmpty()) savedCode = query.getText().toString();
    }

    /**
     * Saves input, pushes the current screen and shows a new one on the same tab. The new Screen
     * starts with code mode on when a code is given.
     */
    void navigate(String type, int id, String code) {
        rememberInputs(); back.push(screen); screen = new Screen(screen.tab, type, id, code); render();
    }

    /**
     * Returns to the root search screen with an empty stack and no result list. The code text and
     * vehicle filters are kept.
     */
    void tab(int n) { rememberInputs(); codeMatches = null; codeMatchStatus = ""; back.clear(); screen = new Screen(0, "", 0, ""); render(); }


    /**
     * One entry in the search result list. detail may be empty, and then no third line is drawn.
     */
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
     * Decides whether a saved or stacked screen can still be shown with the current catalog scope.
     * Only tab 0 screens of the known types pass, and any other type is rejected.
     */
    boolean visibleScreen(Screen value) {
        if (value.tab != 0) {
            return false;
        }
        if (value.type.isEmpty() || value.type.equals("instructions") || value.type.equals("settings")) {
            return true;
        }
        // Screens with id 0 do not depend on a series and are always allowed. Otherwise the series
        // must still be in scope.
        if (value.type.equals("machines")) {
            return value.id == 0 || database.entry(value.id) != null;
        }
        if (value.type.equals("wafers")) {
            return value.id == 0 || database.entry(value.id) != null;
        }
        // The null check on the entry must come first, because render() reads
        // database.entry(screen.id).series.card for this screen without checking it again.
        if (value.type.equals("hu162")) {
            ReferenceDb.Entry entry = database.entry(value.id);
            return entry != null && !entry.protectedData && Hu162Calculator.variant(entry.series.card) != null;
        }
        // Workspace and tree screens need only their series entry. Card and blank screens ask the
        // database whether the record is visible in the current scope.
        if (value.type.equals("series") || value.type.equals("reverse") || value.type.equals("tree")) {
            return database.entry(value.id) != null;
        }
        if (value.type.equals("card")) {
            return database.visibleCard(value.id);
        }
        if (value.type.equals("blank")) {
            return database.visibleBlank(value.id);
        }
        return false;
    }

    /**
     * Rebuilds the whole content view for the current screen. Panels are stopped, stale screens
     * pruned, the toolbar and heading built, and one screen builder fills the body.
     */
    void render() {
        hu162Panel = null;
        if (machinePanel != null) {
            machinePanel.stop();
            machinePanel = null;
        }
        // Stacked screens outside the current scope are dropped. A current screen outside it is
        // replaced by the root with an empty stack.
        back.removeIf(previous -> !visibleScreen(previous));
        if (!visibleScreen(screen)) {
            screen = new Screen(0, "", 0, "");
            back.clear();
        }
        // The increment makes every running search, whose token no longer matches, skip its UI
        // update.
        generation++;
        // References into the old view tree are cleared, so later callbacks see null and leave
        // views that are no longer shown alone.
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
        root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Every screen other than the root gets a back button, which runs the same goBack as the
        // system back key.
        if (!screen.type.isEmpty()) {
            bar.addView(button(UiTranslations.t("Назад"), false, this::goBack));
        }
        TextView heading = label(screen.type.isEmpty() ? getString(R.string.app_name)
                : UiTranslations.t(screen.type.equals("instructions") ? "Инструкция"
                : screen.type.equals("settings") ? "Настройки"
                : screen.type.equals("machines") ? "Станки Xhorse"
                : screen.type.equals("blank") ? "Заготовка"
                : screen.type.equals("tree") ? "Дерево нарезки"
                : screen.type.equals("wafers") ? "Расположение пластин"
                : screen.type.equals("hu162") ? "Расчёт HU162" : "Карточка"), 18, text, true);
        // The heading takes the remaining width with weight 1, so the toolbar icons keep their 48
        // dp.
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        headingParams.leftMargin = dp(screen.type.isEmpty() ? 0 : 10);
        bar.addView(heading, headingParams);
        // Help and settings actions appear only on the root screen.
        if (screen.type.isEmpty()) {
            headingParams.rightMargin = dp(8);
            LinearLayout.LayoutParams helpParams = new LinearLayout.LayoutParams(dp(48), dp(48));
            helpParams.setMarginEnd(dp(8));
            bar.addView(toolbarAction(R.drawable.ic_help, R.string.action_instructions,
                    () -> navigate("instructions", 0, "")), helpParams);
            bar.addView(toolbarAction(R.drawable.ic_settings, R.string.action_settings,
                    () -> navigate("settings", 0, "")), new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        // The body fills the height under the toolbar with weight 1, and screen builders add their
        // content to it.
        body = column();
        root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // visibleScreen has already rejected any other type, so the final branch runs only for
        // blank screens.
        if (screen.type.isEmpty()) searchScreen();
        else if (screen.type.equals("instructions")) instructionsScreen();
        else if (screen.type.equals("settings")) settingsScreen();
        else if (screen.type.equals("machines")) {
            // The machines screen shows only a fixed paragraph saying the machine connection is
            // disabled.
            paragraph(document(),
                    UiTranslations.t("Подключение к Xhorse отключено в этой сборке."));
        }
        else if (screen.type.equals("series")) seriesScreen();
        else if (screen.type.equals("reverse")) reverseScreen();
        else if (screen.type.equals("hu162")) {
            // The draft Bundle is shared with the panel, and applyHu162 runs when the user applies
            // the result.
            hu162Panel = new Hu162Panel(this, document(), database.entry(screen.id).series.card, screen.hu162Draft, text,
                    muted, error, this::applyHu162);
        }
        else if (screen.type.equals("tree")) treeScreen();
        else if (screen.type.equals("wafers")) {
            // The wafer panel gets the Screen itself, so it can store its choices there and goBack
            // can copy them to the root.
            new WaferLocationsPanel(this, document(), database, screen, vehicleChoice(), text, muted, panel,
                    outline);
        }
        else if (screen.type.equals("card")) cardScreen(screen.id);
        else blankScreen(screen.id);
    }

    /**
     * Adds a caption and a single-line, upper-case text field to the parent. Done hides the
     * keyboard and moves focus to the search form when one exists.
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
        // Linking the caption gives screen readers the field's name.
        caption.setLabelFor(input.getId());
        input.setPadding(dp(10), dp(6), dp(10), dp(6));
        input.setBackground(shape(panel, outline, 6));
        input.setSelectAllOnFocus(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Only the Done action is handled; other actions return false and go on to default
        // handling.
        input.setOnEditorActionListener((v, id, event) -> {
            if (id != EditorInfo.IME_ACTION_DONE) return false;
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
            if (searchForm != null) searchForm.requestFocus();
            return true;
        });
        parent.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        space(parent, 8);
        return input;
    }

    /**
     * Builds the root search screen: the wafer button, the code field, vehicle pickers, search and
     * reset buttons, a status line and the result list. The result list shows stored matches,
     * recent codes or nothing.
     */
    void searchScreen() {
        LinearLayout form = document();
        searchForm = form;
        // The form takes focus itself, so no text field grabs it and opens the keyboard when the
        // screen appears.
        form.setFocusableInTouchMode(true);
        form.requestFocus();
        Button wafers = button(UiTranslations.t("Расположение пластин"), false, this::openWaferLocations);
        wafers.setMinHeight(dp(48));
        wafers.setMinimumHeight(dp(48));
        form.addView(wafers, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        space(form, 12);
        form.addView(label(UiTranslations.t("Поиск"), 20, text, true));
        space(form, 10);
        query = field(form, UiTranslations.t("Код с замка"), UiTranslations.t("Например, 50000"), savedCode);
        // Saving is turned off because the text comes from savedCode. The platform restoring its
        // own copy would change the text after it is set and fire the watcher.
        query.setSaveEnabled(false);
        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Any edit of the code makes the current results stale.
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
        // Below 360 dp width or at a font scale of 1.3 and above, the buttons are stacked at full
        // width; otherwise they share a row.
        if (getResources().getConfiguration().screenWidthDp < 360
                || getResources().getConfiguration().fontScale >= 1.3f) {
            form.addView(find, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            space(form, 8);
            form.addView(reset, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        } else {
            LinearLayout actions = row();
            LinearLayout.LayoutParams first = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            first.rightMargin = dp(8);
            actions.addView(find, first);
            actions.addView(reset, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            form.addView(actions);
        }
        space(form, 8);
        status = label("", 13, muted, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        form.addView(status);
        space(form, 6);
        searchResults = column();
        form.addView(searchResults, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Stored matches take priority. Without them, the status prompts for a pending list choice
        // or for a code or brand.
        if (codeMatches != null) showCodeMatches();
        else {
            status.setText(UiTranslations.t(pendingVehicleInput() >= 0
                    ? "Выберите пункт списка." : "Введите код или выберите марку."));
            List<Row> recent = new ArrayList<>();
            // Recent codes are listed only when the form is empty: no code, no brand and no
            // pending vehicle text.
            String history = query.length() == 0 && vehicleSelection[0] == 0
                    && pendingVehicleInput() < 0
                    ? getPreferences(MODE_PRIVATE).getString("history", "") : "";
            // History is newline-separated. Empty pieces, such as the single one from an empty
            // history, are skipped.
            for (String code : history.split("\\n")) {
                if (!code.isEmpty()) {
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

    /**
     * Fixed help text. Each paragraph passes through UiTranslations.t.
     */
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


    /**
     * Builds settings: language, sharing, catalog switches, theme, diagram side in landscape,
     * account, and update channel.
     */
    void settingsScreen() {
        LinearLayout page = document();
        // A language change saves typed input and recreates the activity, so every label is built
        // again in the new language.
        AppLanguage.selector(this, page, text, primary, muted, () -> {
            rememberInputs();
            recreate();
        });
        space(page, 12);
        page.addView(button(UiTranslations.t("Поделиться"), false, () -> AppShare.open(this)),
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
        // The extra vehicle panel is shown only while the chineseAutos flag is on.
        if (database.chineseAutos) ChineseVehiclePanel.show(this, page, text, muted, primary);
        heading(page, UiTranslations.t("Тема"));
        RadioGroup theme = new RadioGroup(this);
        theme.setOrientation(LinearLayout.VERTICAL);
        page.addView(theme, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
            theme.addView(item, new RadioGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // The saved mode is checked before the listener is attached, so setting the initial
            // state does not save it again or recreate.
            if (modes[i].equals(mode)) {
                theme.check(item.getId());
            }
        }
        // Only a button found in the group is handled. setThemeMode itself ignores the mode
        // already in use.
        theme.setOnCheckedChangeListener((group, checked) -> {
            View item = group.findViewById(checked);
            if (item != null) {
                setThemeMode((String) item.getTag());
            }
        });
        heading(page, UiTranslations.t("Схема в горизонтальном режиме"));
        RadioGroup diagramSide = new RadioGroup(this);
        diagramSide.setOrientation(LinearLayout.HORIZONTAL);
        page.addView(diagramSide, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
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
            diagramSide.addView(item, new RadioGroup.LayoutParams(0, WRAP_CONTENT, 1));
            // As with the theme, the stored side is checked before the listener is attached. A
            // change is only saved, and takes effect when a landscape workspace is next built.
            if (sides[i].equals(AppAppearance.diagramSide(this))) {
                diagramSide.check(item.getId());
            }
        }
        diagramSide.setOnCheckedChangeListener((group, checked) -> {
            View item = group.findViewById(checked);
            if (item != null) {
                AppAppearance.saveDiagramSide(this, (String) item.getTag());
            }
        });
        // The panel is kept in a field so onResume can refresh it while settings is shown.
        accountPanel = new AccountPanel(this, page, createApiClient(), worker, text, muted, error);
        heading(page, UiTranslations.t("Обновления"));
        page.addView(label(UiTranslations.t("Версия ") + "0.49.25", 14, muted, false));
        space(page, 8);
        TextView channelTitle = label(UiTranslations.t("Канал обновлений"), 16, text, true);
        page.addView(channelTitle);
        RadioGroup channels = new RadioGroup(this);
        channels.setId(View.generateViewId());
        channels.setOrientation(RadioGroup.VERTICAL);
        channelTitle.setLabelFor(channels.getId());
        page.addView(channels, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Channel ids are stored as they are, and the labels show each id followed by a
        // description.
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
            channels.addView(item, new RadioGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            if (channelIds[i].equals(UpdateSettings.channel(this))) {
                channels.check(item.getId());
            }
        }
        page.addView(label(UiTranslations.t("В beta могут быть ошибки. Возврат на stable не откатывает "
                        + "установленную версию: дождитесь более новой стабильной сборки."),
                14, muted, false));
        space(page, 8);
        TextView updateStatus = label(UiTranslations.t("Выбран канал ") + UpdateSettings.channel(this) + ".", 14, muted, false);
        updateStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        page.addView(updateStatus);
        space(page, 8);
        // Changing the channel only saves it. A new check runs when the user presses the button
        // below.
        channels.setOnCheckedChangeListener((group, checked) -> {
            View item = group.findViewById(checked);
            if (item != null) {
                UpdateSettings.saveChannel(this, (String) item.getTag());
                updateStatus.setText(UiTranslations.t("Выбран канал ")
                        + UpdateSettings.channel(this)
                        + UiTranslations.t(". Нажмите «Проверить обновления»."));
            }
        });
        page.addView(button(UiTranslations.t("Проверить обновления"), false,
                () -> UpdateManager.check(this, updateStatus)),
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Adds one catalog switch with its explanation. Toggling it saves the setting and recreates
     * the activity, and onCreate then compares the full-database flag with the saved one.
     */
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
        page.addView(item, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        paragraph(page, UiTranslations.t(hint));
        item.setOnCheckedChangeListener((ignored, checked) -> {
            rememberInputs();
            CatalogSettings.save(this, key, checked);
            recreate();
        });
    }

    /**
     * A new client per call, built on this activity as its context.
     */
    ApiClient createApiClient() {
        return new ApiClient(this);
    }

    /**
     * Saves a new theme mode and recreates. The same mode returns early, so no needless recreation
     * happens.
     */
    void setThemeMode(String mode) {
        if (AppAppearance.mode(this).equals(mode)) {
            return;
        }
        rememberInputs();
        AppAppearance.save(this, mode);
        recreate();
    }

    /**
     * Drops results after any change to the code or vehicle filters. It acts only on the root
     * screen while its field exists.
     */
    void searchEdited() {
        if (!screen.type.isEmpty() || query == null) {
            return;
        }
        // A search still running has an older token and will not publish.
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
     * Turns stored matches into rows. A row opens that series with the normalized code, so the
     * workspace looks up the cuts.
     */
    void showCodeMatches() {
        List<Row> rows = new ArrayList<>();
        for (Bundle match : codeMatches) {
            ReferenceDb.Entry item = database.entry(match.getInt("series"));
            // A series that is no longer in scope, for example after a catalog change, is skipped.
            if (item == null) {
                continue;
            }
            String code = match.getString("code", "");
            rows.add(new Row(item.description,
                    item.brands.isEmpty() ? UiTranslations.t("Серия ") + item.series.id : item.brands,
                    UiTranslations.t("Карточка ") + item.cardNumber + " - " + item.series.axes.replace(';', '/') + UiTranslations.t(" позиций"),
                    () -> navigate("series", item.series.id, code)));
        }
        status.setText(localizedMatchStatus());
        setRows(rows);
    }

    /**
     * Shows the stored summary in the current language. The stored text may have been written in
     * another language before recreation.
     */
    private String localizedMatchStatus() {
        if (codeMatchStatus.isEmpty()) {
            return "";
        }
        // The total is read back from either language form. For "Found: 200", the group is 200,
        // above 150, so the "first 150" note is added.
        Matcher count = Pattern.compile("^(?:Найдено: |Found: )(\\d+)").matcher(codeMatchStatus);
        if (count.find()) {
            return UiTranslations.t("Найдено: ") + count.group(1)
                    + (Integer.parseInt(count.group(1)) > MATCH_PAGE
                    ? UiTranslations.t(" - первые 150, уточните запрос") : "");
        }
        // Any other non-empty status is treated as the no-match message.
        return UiTranslations.t("Ничего не найдено. Проверьте код или уберите уточнение.");
    }


    /**
     * Snapshot of the four selected ids, taken when it is called.
     */
    VehicleCatalog.Selection vehicleChoice() {
        return new VehicleCatalog.Selection(vehicleSelection[0], vehicleSelection[1],
                vehicleSelection[2], vehicleSelection[3]);
    }




    /**
     * Clears vehicle filters and the root wafer choice, closes drop-downs and the keyboard, and
     * refreshes the status. The code text is kept.
     */
    void resetSearchFilters() {
        if (!ready || query == null || !screen.type.isEmpty()) {
            return;
        }
        Arrays.fill(vehicleSelection, 0);
        Arrays.fill(vehicleDrafts, "");
        // Rebuilding from level 0 resets every picker's options and text.
        updateVehiclePickers(0);
        screen.waferFiltersSet = false;
        screen.waferApplication = 0;
        for (VehicleSearchField picker : vehiclePickers) {
            picker.dismissDropDown();
        }
        searchEdited();
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(query.getWindowToken(), 0);
        searchForm.requestFocus();
        if (query.length() == 0) {
            status.setText(UiTranslations.t("Введите код или выберите марку."));
        }
    }


    /**
     * Adds the four vehicle pickers to the form, two per row on wide screens and one per row
     * otherwise, then fills them from vehicleSelection.
     */
    void vehicleFields(LinearLayout card) {
        boolean wide = getResources().getConfiguration().screenWidthDp >= 360
                && getResources().getConfiguration().fontScale < 1.3f;
        LinearLayout pair = null;
        for (int i = 0; i < 4; i++) {
            LinearLayout field = column();
            if (wide) {
                // Even levels start a new row, so brand with model and generation with year share
                // rows.
                if (i % 2 == 0) {
                    pair = row();
                    pair.setGravity(Gravity.TOP);
                    card.addView(pair, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                }
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                if (i % 2 != 0) {
                    layout.leftMargin = dp(8);
                }
                pair.addView(field, layout);
            } else {
                card.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            String titleText = new String[]{
                    UiTranslations.t("Марка"), UiTranslations.t("Модель"),
                    UiTranslations.t("Поколение / кузов"), UiTranslations.t("Год")}[i];
            TextView title = label(titleText, 13, muted, true);
            field.addView(title);
            space(field, 4);
            VehicleSearchField picker = new VehicleSearchField(this, text, muted, panel);
            picker.setId(View.generateViewId());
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
            Drawable arrow = getDrawable(android.R.drawable.arrow_down_float).mutate();
            arrow.setTint(primary);
            arrow.setBounds(0, 0, dp(16), dp(16));
            picker.setCompoundDrawables(null, null, arrow, null);
            picker.setCompoundDrawablePadding(dp(6));
            // Stretch the drop-down to the full inner width of the card, aligned with its left padding.
            picker.addOnLayoutChangeListener((ignored, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) -> {
                // The drop-down offset is the card's inner left edge minus the picker's left edge,
                // in window coordinates. With the card at x=0 with 36 px padding and the picker at
                // x=400, the offset is -364, and the list lines up with the card.
                int width = card.getWidth() - card.getPaddingLeft() - card.getPaddingRight();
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
            // Without cap-characters, unlike the code field, vehicle names keep their case.
            picker.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            picker.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Done shows the matching options instead of closing the keyboard, so typed text can
            // be turned into a choice.
            picker.setOnEditorActionListener((ignored, actionValue, event) -> {
                picker.showMatches();
                return true;
            });
            vehiclePickers[i] = picker;
            field.addView(picker, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            space(field, 8);
        }
        // The initial fill reflects restored selections and drafts.
        updateVehiclePickers(0);
    }

    /**
     * Rows are added 50 at a time. At most three pages, 150 matches, are kept from a search.
     */
    private static final int SEARCH_PAGE = 50;
    private static final int MATCH_PAGE = SEARCH_PAGE * 3;

    /**
     * Clears all levels below the given one and rebuilds their pickers.
     */
    void resetVehicleAfter(int level) {
        for (int i = level + 1; i < 4; ++i) {
            vehicleSelection[i]=0;
            vehicleDrafts[i]="";
        }
        updateVehiclePickers(level + 1);
    }

    /**
     * Returns the first level with typed text but no chosen option, or -1. Brand "ABC" typed but
     * not picked gives 0.
     */
    int pendingVehicleInput() {
        for (int i = 0; i < 4; ++i) if (vehicleSelection[i] == 0 && !vehicleDrafts[i].trim().isEmpty()) return i;
        return -1;
    }

    /**
     * Rebuilds pickers from the given level down. Each level's options depend on the levels above,
     * and the current year is passed to the catalog.
     */
    void updateVehiclePickers(int from) {
        for (int i = from; i < 4; ++i) {
            int level=i;
            List<VehicleCatalog.Option> options = database.vehicles.options(i, vehicleChoice(), Calendar.getInstance().get(Calendar.YEAR));
            // The first option is the default. A stored id that is not found falls back to it.
            VehicleCatalog.Option selected = options.get(0);
            for (VehicleCatalog.Option option : options) if (option.id == vehicleSelection[i]) selected = option;
            int previous = vehicleSelection[i];
            // A stored choice that is no longer offered clears this level and the ones below it
            if (previous != 0 && selected.id == 0)
                for (int next = i; next < 4; ++next) { vehicleSelection[next]=0; vehicleDrafts[next]=""; }
            // A found option's label replaces the draft, so the field shows the catalog spelling.
            vehicleSelection[i]=selected.id;
            if (selected.id != 0) vehicleDrafts[i] = selected.label;
            String draft = selected.id == 0 ? "" : selected.label;
            VehicleSearchField picker = vehiclePickers[i];
            // Level 0 is always enabled, level 1 once a brand is chosen, and levels 2 and 3 once
            // brand and model are both chosen.
            picker.configure(options, vehicleDrafts[i], i == 0 || (vehicleSelection[0] != 0 && (i == 1 || vehicleSelection[1] != 0)), new VehicleSearchField.Listener() {
                @Override public void edited(String value) {
                    // Pickers from an earlier render, or events after leaving the root, are
                    // ignored.
                    if (vehiclePickers[level] != picker || screen.tab != 0 || !screen.type.isEmpty()) return;
                    vehicleDrafts[level] = value;
                    // Typing text that no longer equals the chosen label, trimmed and ignoring
                    // case, drops the choice and everything below it.
                    if (vehicleSelection[level] != 0 && !value.trim().equalsIgnoreCase(draft)) {
                        vehicleSelection[level] = 0;
                        resetVehicleAfter(level);
                    }
                    searchEdited();
                }
                @Override public void selected(VehicleCatalog.Option option) {
                    if (vehiclePickers[level] != picker || screen.tab != 0 || !screen.type.isEmpty()) return;
                    // Picking a different option clears lower levels. Re-picking the same one
                    // keeps them, then the pickers are refreshed from this level.
                    int previous = vehicleSelection[level];
                    vehicleSelection[level]=option.id;
                    vehicleDrafts[level] = option.id == 0 ? "" : option.label;
                    if (previous != option.id) for (int next = level + 1; next < 4; ++next) { vehicleSelection[next]=0; vehicleDrafts[next]=""; }
                    updateVehiclePickers(level);
                    searchEdited();
                }
            });
        }
    }

    /**
     * Runs a code and vehicle search on the worker over all series. Pending vehicle text blocks
     * the search, a non-empty code goes into the history, and only the newest search may publish.
     */
    void runSearch() {
        if (!ready || query == null || !screen.type.isEmpty()) return;
        rememberInputs();
        codeMatches = null;
        codeMatchStatus = "";
        int pending = pendingVehicleInput();
        // The first pending level gets an error, focus and its match list, and the generation bump
        // discards any earlier search.
        if (pending >= 0) {
            ++generation;
            status.setText(UiTranslations.t("Выберите подходящий пункт из списка."));
            setRows(new ArrayList<>());
            vehiclePickers[pending].setError(UiTranslations.t("Выберите пункт из списка"));
            vehiclePickers[pending].requestFocus();
            vehiclePickers[pending].showMatches();
            return;
        }
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(query.getWindowToken(), 0);
        for (VehicleSearchField picker : vehiclePickers) picker.dismissDropDown();
        searchForm.requestFocus();
        // The token marks this search. Any later edit, render or search bumps generation and makes
        // the worker stop and discard its result.
        final int token = ++generation;
        // Upper-casing with Locale.ROOT keeps letters stable regardless of device language.
        final String q = query.getText().toString().trim().toUpperCase(Locale.ROOT);
        final VehicleCatalog.Selection vehicle = vehicleChoice();
        // With neither code nor brand there is nothing to filter by, so no search runs.
        if (q.isEmpty() && vehicle.brand == 0) { status.setText(UiTranslations.t("Введите код или выберите марку")); setRows(new ArrayList<>()); return; }
        status.setText(UiTranslations.t("Поиск…"));
        setRows(new ArrayList<>());
        // A LinkedHashSet with the new code first keeps order and drops the older duplicate.
        // History "A\nB" plus new "B" becomes "B\nA", capped at 8 codes.
        if (!q.isEmpty()) {
            // Keep the most recent codes, newest first, without duplicates
            LinkedHashSet<String> history = new LinkedHashSet<>();
            history.add(q);
            history.addAll(Arrays.asList(getPreferences(MODE_PRIVATE).getString("history", "").split("\\n")));
            StringBuilder stored = new StringBuilder();
            int count = 0;
            for (String item : history) {
                if (item.isEmpty()) continue;
                // The check runs before each append, so at most 8 non-empty codes are written.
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
                // Without a brand, no series filter applies. With one, only series linked to the
                // chosen vehicle are tried.
                Set<Integer> allowedSeries = vehicle.brand == 0 ? null : database.vehicles.series(vehicle);
                for (ReferenceDb.Entry e : database.series) {
                    // Checked on every series, so an outdated search stops early instead of
                    // scanning the rest.
                    if (token != generation) return;
                    if (allowedSeries != null && !allowedSeries.contains(e.series.id)) continue;
                    String code = BittingEngine.normalize(q, e.series);
                    // An empty code, reached with a brand set, lists every allowed series with an
                    // empty code. A code must fit the series, and series with storage "Z" also
                    // need an explicit entry for it.
                    if (q.isEmpty() || (BittingEngine.matches(code, e.series)
                            && (!q.isEmpty() && !e.series.storage.equals("Z")
                            || database.explicit(e.series.first, code) != null))) {
                        ++total;
                        // Matches past 150 are counted but not stored, so the total can exceed the
                        // list.
                        if (matches.size() == MATCH_PAGE) continue;
                        Bundle match = new Bundle();
                        match.putInt("series", e.series.id);
                        match.putString("code", q.isEmpty() ? "" : code);
                        matches.add(match);
                    }
                }
                final int totalCount = total;
                runOnUiThread(() -> {
                    // Results from an outdated search, or after destroy, are dropped.
                    if (token != generation || isDestroyed()) return;
                    codeMatches = matches;
                    codeMatchStatus = totalCount == 0 ? UiTranslations.t("Ничего не найдено. Проверьте код или уберите уточнение.")
                            : UiTranslations.t("Найдено: ") + totalCount
                            + (totalCount > MATCH_PAGE ? UiTranslations.t(" - первые 150, уточните запрос") : "");
                    showCodeMatches();
                });
            } catch (Exception ignored) {
                // On failure the message is shown only if no newer request replaced this one.
                runOnUiThread(() -> { if (token == generation) { status.setText(UiTranslations.t("Поиск не выполнен. Повторите запрос.")); setRows(new ArrayList<>()); } });
            }
        });
    }

    /**
     * Shows "-" for an empty value.
     */
    static String dash(String value) { return value.isEmpty() ? "-" : value; }

    /**
     * Replaces the listed rows with the first page. It does nothing when the search screen is not
     * shown.
     */
    void setRows(List<Row> rows) {
        if (searchResults == null) return;
        if (searchResults.getChildCount() > 0) searchResults.removeAllViews();
        appendSearchRows(rows, 0);
    }

    /**
     * Adds up to 50 rows from start, then a button for the rest. With 120 rows, rows 0 to 49 are
     * added and the button reports 70 remaining.
     */
    void appendSearchRows(List<Row> rows, int start) {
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
            // The row is read as one item through its combined description, so the children are
            // hidden from accessibility.
            for (int child = 0; child < item.getChildCount(); ++child) item.getChildAt(child).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            searchResults.addView(item, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            divider(searchResults);
        }
        // The button removes itself before adding the next page, which brings its own button when
        // rows remain.
        if (end < rows.size()) {
            Button more = button(UiTranslations.t("Показать ещё - осталось ") + (rows.size() - end), false, () -> {});
            more.setOnClickListener(view -> { searchResults.removeView(more); appendSearchRows(rows, end); });
            searchResults.addView(more, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
    }

    /**
     * Adds a full-height scroll view to the body and returns its padded column for screen content.
     */
    LinearLayout document() {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); body.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout content = column(); content.setPadding(dp(12), dp(4), dp(12), dp(16)); scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return content;
    }

    /**
     * Section title with spacing before and after. Paragraph text is selectable, so values can be
     * copied.
     */
    void heading(LinearLayout parent, String title) { space(parent, 16); parent.addView(label(title, 18, text, true)); space(parent, 8); }
    void paragraph(LinearLayout p, String s) { TextView t=label(s,16,text,false); t.setTextIsSelectable(true); p.addView(t); space(p,6); }

    /**
     * Series and reverse screens share one workspace layout and its input handling.
     */
    boolean workspace() { return screen.type.equals("series") || screen.type.equals("reverse"); }

    void seriesScreen() { workspaceScreen(); }

    void reverseScreen() { workspaceScreen(); }

    /**
     * Saves the workspace code draft, current cuts, editor selection and per-axis patterns into
     * the Screen and reversePatterns. It does nothing outside a workspace.
     */
    void rememberReverseInputs() {
        if (!workspace()) return;
        if (workspaceCode != null) screen.draft = workspaceCode.getText().toString();
        if (reverseEditor == null) return;
        screen.pattern = reverseEditor.pattern(); screen.axis = reverseEditor.activeAxis; screen.position = reverseEditor.activePosition;
        reversePatterns.put(screen.id, reverseEditor.patterns());
    }


    /**
     * Builds the series workspace: title, card link, mode buttons, cut editor, reverse search
     * controls, code lookup, diagrams with cut notes, notes and blanks. The cuts come from, in
     * order, the Screen pattern, a code lookup, and the last typed cuts for the series.
     */
    void workspaceScreen(){
        // A series outside the current scope gets only a notice.
        ReferenceDb.Entry e=database.entry(screen.id);
        if(e==null){ paragraph(document(), UiTranslations.t("Серия недоступна.")); return; }
        // The card row and its axes are loaded once here and reused by the editor, diagrams and
        // reverse search.
        Map<String,String> card=database.one("SELECT * FROM ICCrd WHERE CardID=?",String.valueOf(e.series.card)); reverseAxes=database.cardAxes(e.series.card,e.series.id);
        LinearLayout left,right; boolean portrait=getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE;
        // Portrait stacks controls and diagrams in one scroll column. Landscape splits them into
        // two panes, with the diagram side taken from settings.
        if(portrait){left=document();right=left;} else {WorkspacePanes p=new WorkspacePanes(this,"right".equals(AppAppearance.diagramSide(this)));body.addView(p,new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));left=p.controls;right=p.diagrams;}
        // The controls column takes focus, so no field opens the keyboard on entry.
        left.setFocusableInTouchMode(true); left.requestFocus();
        TextView title=label(e.description,20,text,true); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); left.addView(title); space(left,4);
        TextView brand=label(e.brands,13,muted,false); brand.setMaxLines(1); brand.setEllipsize(TextUtils.TruncateAt.END); left.addView(brand); space(left,3);
        left.addView(button(UiTranslations.t("Карточка ")+e.cardNumber+UiTranslations.t(" - серия ")+e.series.id,false,()->navigate("card",e.series.card,"")),new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); space(left,8);

        // Series with manualOnly always open in cut mode. A card with no cuts is a reference
        // mapping, shown by the code screen.
        workspaceReference=ReferenceDb.num(card,"TotalNoOfCuts")==0; if(e.manualOnly)screen.codeMode=false; String pattern=screen.pattern, error="";
        // A code without a stored pattern is looked up, unless the data is protected. On failure
        // its message is kept for the status and the code is cleared, so the screen does not claim
        // it.
        if(pattern.isEmpty()&&!screen.code.isEmpty()&&!e.protectedData){BittingEngine.Result calculated=BittingEngine.lookup(e.series,screen.code,database);if(calculated.found())pattern=calculated.value;else{error=calculated.message;screen.code="";}}
        // Otherwise the last cuts typed for this series are reused, axes joined by ';'.
        if(pattern.isEmpty()&&error.isEmpty()&&reversePatterns.containsKey(e.series.id))pattern=TextUtils.join(";",reversePatterns.get(e.series.id));
        // Cuts can be edited only for unprotected data with axes, a card with cuts and key type
        // other than 18, and only if every axis has at least one cut.
        boolean editable=!e.protectedData&&!reverseAxes.isEmpty()&&ReferenceDb.num(card,"TotalNoOfCuts")>0&&e.series.keyType!=18; for(Map<String,String> axis:reverseAxes)if(ReferenceDb.num(axis,"NoOfCuts")<=0)editable=false;
        // The editor normalizes the pattern, and its version becomes the Screen pattern. Without
        // an editor the screen is forced into code mode.
        if(editable){reverseEditor=new BittingEditor(this,reverseAxes,pattern,text,muted,panel,outline,primary,onPrimary,this::cutsEdited,this::selectCutPosition);reverseEditor.select(screen.axis,screen.position);pattern=reverseEditor.pattern();screen.pattern=pattern;} else screen.codeMode=true;
        // Diagrams go to the diagram pane and use the series' external id to pick the matching
        // overlay.
        int external=ReferenceDb.num(database.one("SELECT GUIExternalID FROM ICSer WHERE SeriesID=?",String.valueOf(e.series.id)),"GUIExternalID"); diagrams(right,card,reverseAxes,pattern,e.series.id,external);

        // Two mode buttons share the row equally. Cut mode is disabled when cuts cannot be edited.
        LinearLayout modes=row(); byCuts=button(UiTranslations.t("Код по нарезке"),!screen.codeMode,()->setWorkspaceMode(false));byCode=button(UiTranslations.t("Нарезка по коду"),screen.codeMode,()->setWorkspaceMode(true));byCuts.setEnabled(editable);LinearLayout.LayoutParams first=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);first.rightMargin=dp(8);modes.addView(byCuts,first);modes.addView(byCode,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));left.addView(modes);space(left,10);
        // For manualOnly series the cut button is relabelled as cut entry and the code mode button
        // is hidden.
        if(e.manualOnly){byCuts.setText(UiTranslations.t("Ввод нарезки"));byCode.setVisibility(View.GONE);paragraph(left,UiTranslations.t("В разработке. Введите глубины для просмотра нарезки. Кодовая серия для этой привязки не подключена."));}
        if(editable){Button photo=button(UiTranslations.t("По фото"),false,()->openPhoto(e));photo.setMinHeight(dp(48));photo.setMinimumHeight(dp(48));left.addView(photo,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));space(left,8);}
        if(editable&&Hu162Calculator.variant(e.series.card)!=null){Button hu=button(UiTranslations.t("Расчёт HU162 по пластинам"),false,this::openHu162);hu.setMinHeight(dp(48));hu.setMinimumHeight(dp(48));left.addView(hu,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));space(left,8);}
        // In cut mode, tapping a position on a diagram selects it in the editor, and
        // selectCutPosition marks the editor's current position on the diagrams.
        cutControls=column();left.addView(cutControls,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); if(reverseEditor!=null){cutControls.addView(reverseEditor,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));for(DiagramView diagram:reverseDiagrams)diagram.editPositions((a,p)->reverseEditor.select(a,p),0xFF245BB5);selectCutPosition();}
        // Cancelling bumps generation, so the running search stops through its cancelled check,
        // and forgets the request for this series.
        reverseRun=button(UiTranslations.t("Найти подходящие коды"),true,this::runReverseSearch);if(e.manualOnly)reverseRun.setVisibility(View.GONE);cutControls.addView(reverseRun,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));space(cutControls,6);reverseCancel=button(UiTranslations.t("Отменить поиск"),false,()->{generation++;reverseRequested.remove(screen.id);setReverseBusy(false);reverseStatus.setText(UiTranslations.t("Поиск отменён."));});reverseCancel.setVisibility(View.GONE);cutControls.addView(reverseCancel,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));reverseStatus=label("",14,muted,false);reverseStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);cutControls.addView(reverseStatus);reverseActions=column();cutControls.addView(reverseActions);reverseResults=column();cutControls.addView(reverseResults);
        // The code field restores its draft, and any edit updates the draft and a prompt naming
        // the code currently shown. Protected data disables the field. A cached reverse result is
        // shown only when its pattern equals the current cuts. Cut notes, series notes and blanks
        // for the vehicle selection are added after that.
        left.addView(codeControls=column(),new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); workspaceCode=field(codeControls,UiTranslations.t("Код с замка"),UiTranslations.t("Например, ")+e.series.start,screen.draft);workspaceCode.setImeOptions(workspaceCode.getImeOptions()|EditorInfo.IME_FLAG_NO_EXTRACT_UI); workspaceCode.setSaveEnabled(false); codeControls.addView(button(UiTranslations.t(workspaceReference?"Найти соответствие":"Найти нарезку"),true,this::lookupSeriesCode),new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); space(codeControls,6);workspaceCodeStatus=label(!error.isEmpty()?error:(screen.code.isEmpty()?UiTranslations.t("Введите код и нажмите «Найти ")+(UiTranslations.t(workspaceReference?"соответствие":"нарезку"))+"».":UiTranslations.t("Код ")+screen.code+(reverseDiagrams.isEmpty()?UiTranslations.t(" - нарезка ")+spaced(pattern):"")),14,muted,false); workspaceCodeStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);codeControls.addView(workspaceCodeStatus);referenceActions=column();codeControls.addView(referenceActions,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));if(!screen.code.isEmpty()&&error.isEmpty())showSeriesCodeResult(screen.code,pattern); workspaceCode.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){screen.draft=s.toString();workspaceCodeStatus.setText((screen.code.isEmpty()?"":UiTranslations.t(workspaceReference?"Показано соответствие для кода ":"На схеме код ")+screen.code+". ")+UiTranslations.t("Нажмите «Найти ")+(UiTranslations.t(workspaceReference?"соответствие":"нарезку"))+"».");}public void afterTextChanged(Editable s){}});if(e.protectedData){workspaceCode.setEnabled(false);workspaceCodeStatus.setText(UiTranslations.t("Исходная серия требует отдельного пароля. Нарезка недоступна."));}applyWorkspaceMode(); if(e.manualOnly)reverseRun.setVisibility(View.GONE); ReverseSession saved=reverseSessions.get(e.series.id); if(saved!=null&&saved.pattern.equals(reversePattern()))showReverseResults(e,saved); space(left,10); for(DiagramView diagram:reverseDiagrams){TextView note=label("",13,muted,false);setCutNote(note,diagram);reverseDiagramNotes.add(note);left.addView(note);} renderNotes(left,ReferenceNotes.series(database,e.series.id,vehicleChoice())); heading(left,UiTranslations.t(database.allCardBlanks&&!e.manualOnly?"Все заготовки карточки":"Заготовки для серии")); ReferenceDb.BlankSelection selection=database.seriesBlankSelection(e.series.id,new VehicleCatalog.Selection(vehicleSelection[0],vehicleSelection[1],vehicleSelection[2],vehicleSelection[3])); List<BlankCatalog.Group> blanks=selection.groups; if(selection.seriesFallback)paragraph(left,UiTranslations.t("Источник подбора: серия ISN ")+e.series.id+"."); if(database.allCardBlanks&&!e.manualOnly)paragraph(left,UiTranslations.t("Источник: все заготовки этой карточки в исходном каталоге.")); if(database.displayedBlanks(blanks).isEmpty())paragraph(left,UiTranslations.t(database.allCardBlanks&&!e.manualOnly?"В исходном каталоге нет заготовок для этой карточки.":"По правилам отбора подходящих заготовок нет.")); renderBlankGroups(left,blanks,e.series.id,selection.seriesFallback);
    }

    /**
     * Opens a workspace diagram in the viewer. The view's tag holds the asset name and its bitting
     * the current cuts, with no saved zoom.
     */
    private void openWorkspaceDiagram(DiagramView v,ReferenceDb.Entry entry){openDiagram((String)v.getTag(),entry.series.card,v.bitting,entry.series.id,null);}

    // Validates the cutting job before opening the machine screen.
    private void openMachineJob(ReferenceDb.Entry entry,Map<String,String> card){String selected=reversePattern();try{new MachineCutJob(entry.series.id,card,reverseAxes,selected);navigate("machines",entry.series.id,selected);}catch(IllegalArgumentException ex){new AlertDialog.Builder(this).setTitle(UiTranslations.t("Задание нарезки")).setMessage(ex.getMessage()).setPositiveButton(UiTranslations.t("Закрыть"),null).show();}}

    /**
     * Switches between cut and code mode. Bumping generation stops a running reverse search. If it
     * was running, the request is forgotten and a stopped status shown, then the keyboard is
     * hidden and focus moved to the body.
     */
    void setWorkspaceMode(boolean code){rememberReverseInputs();screen.codeMode=code;generation++;if(reverseCancel!=null&&reverseCancel.getVisibility()==View.VISIBLE){reverseRequested.remove(screen.id);reverseStatus.setText(UiTranslations.t("Поиск остановлен. Нажмите «Найти подходящие коды» для повтора."));}setReverseBusy(false);applyWorkspaceMode();((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(body.getWindowToken(),0);body.setFocusableInTouchMode(true);body.requestFocus();}

    /**
     * Shows the controls of the active mode and styles its button as selected. Diagrams accept
     * position taps only in cut mode with an editor, and code mode passes axis -1 instead of the
     * stored axis.
     */
    void applyWorkspaceMode(){cutControls.setVisibility(screen.codeMode?View.GONE:View.VISIBLE);codeControls.setVisibility(screen.codeMode?View.VISIBLE:View.GONE);Button[]buttons={byCuts,byCode};for(int i=0;i<buttons.length;i++){boolean on=screen.codeMode==(i==1);Button b=buttons[i];b.setSelected(on);b.setTextColor(on?onPrimary:primary);b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33245BB5),shape(on?primary:panel,on?0:outline,6),null));}for(DiagramView diagram:reverseDiagrams){diagram.editPositions(!screen.codeMode&&reverseEditor!=null?(a,p)->reverseEditor.select(a,p):null,0xFF245BB5);diagram.selectPosition(screen.codeMode?-1:screen.axis,screen.position);}}


	/**
	 * Runs after each cut edit. It may complete the first axis for HU162 cards, then drops the
	 * shown code, stored and cached search results and any running search, and refreshes diagrams
	 * and status.
	 */
	void cutsEdited() {
		if (!workspace() || reverseEditor == null || hu162Updating) return;
		ReferenceDb.Entry entry = database.entry(screen.id);
		// Completion runs only for HU162 cards, only while the first axis is being edited, and not
		// during a replacement the editor itself is making.
		if (entry != null && Hu162Calculator.variant(entry.series.card) != null && !reverseEditor.replacingPattern
				&& reverseEditor.activeAxis == 0)
			try {
				String complete = Hu162Calculator.restoreKnownSides(entry.series.card, reverseEditor.patterns()[0]);
				if (!complete.equals(reverseEditor.pattern())) {
					// The flag covers the replacement, and the finally clears it even if
					// replacement throws.
					hu162Updating = true;
					try { reverseEditor.replacePattern(complete); }
					finally { hu162Updating = false; }
				}
			} catch (IllegalArgumentException ignored) { }
		// The code no longer matches the cuts, so it is cleared.
		screen.code = "";
		rememberReverseInputs();
		updateReverseDiagrams();
		reverseRequested.remove(screen.id);
		reverseSessions.remove(screen.id);
		// Any reverse search still running belongs to the old cuts and must not publish.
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
	/**
	 * Copies the editor's selected axis and position into the Screen and marks it on every
	 * diagram.
	 */
	void selectCutPosition() {
		if (reverseEditor == null) return;
		screen.axis = reverseEditor.activeAxis;
		screen.position = reverseEditor.activePosition;
		for (DiagramView v : reverseDiagrams)
			v.selectPosition(screen.axis, screen.position);
	}
	/**
	 * Opens the HU162 calculator for the current series, pushing the workspace and handing the
	 * calculator a copy of its draft.
	 */
	void openHu162() {
		ReferenceDb.Entry entry = database.entry(screen.id);
		if (!workspace() || entry == null || entry.protectedData
				|| Hu162Calculator.variant(entry.series.card) == null) return;
		rememberInputs();
		Screen previous = screen;
		back.push(previous);
		screen = new Screen(previous.tab, "hu162", entry.series.id, "");
		// A copy, so changes on the calculator screen reach the workspace only through applyHu162
		// or goBack.
		screen.hu162Draft = new Bundle(previous.hu162Draft);
		render();
	}
	/**
	 * Returns to the workspace below with the calculated cuts. Nothing happens unless that screen
	 * is the same series and the pattern fits the card and its axes.
	 */
	void applyHu162() {
		if (!screen.type.equals("hu162") || hu162Panel == null || back.isEmpty()) return;
		ReferenceDb.Entry entry = database.entry(screen.id);
		String pattern = hu162Panel.pattern();
		// The stack head is the workspace the calculator was opened from.
		Screen target = back.peek();
		if (entry == null || entry.protectedData || target.id != screen.id
				|| (!target.type.equals("series") && !target.type.equals("reverse"))
				|| !Hu162Calculator.validPattern(entry.series.card, pattern)
				|| !Hu162Calculator.validForAxes(entry.series.card, pattern,
						database.cardAxes(entry.series.card, entry.series.id))) return;
		// The draft is copied back before the pop, so reopening the calculator starts from this
		// state.
		target.hu162Draft = new Bundle(screen.hu162Draft);
		screen = back.pop();
		screen.code = ""; screen.pattern = pattern; screen.codeMode = false;
		screen.position = 0; screen.axis = 0;
		// The limit -1 keeps trailing empty axes: "12;" splits into "12" and "", not just "12".
		reversePatterns.put(screen.id, pattern.split(";", -1));
		reverseRequested.remove(screen.id);
		reverseSessions.remove(screen.id);
		// The status is set after render, because render builds a new reverseStatus view.
		render();
		if (reverseStatus != null)
			reverseStatus.setText(UiTranslations.t("Нарезка HU162 перенесена в профиль."));
	}
	/**
	 * Looks up the typed code in the series and shows its cuts on the editor or diagrams. A failed
	 * lookup keeps the previous code and cuts on screen.
	 */
	void lookupSeriesCode() {
		ReferenceDb.Entry entry = database.entry(screen.id);
		if (entry == null || entry.protectedData || workspaceCode == null) return;
		String requested = workspaceCode.getText().toString().trim().toUpperCase(Locale.ROOT);
		// Normalization follows the series' code format, and an input that normalizes to empty is
		// treated as missing.
		String code = BittingEngine.normalize(requested, entry.series);
		if (code.isEmpty()) {
			workspaceCodeStatus.setText(UiTranslations.t("Введите код с замка."));
			return;
		}
		BittingEngine.Result result = BittingEngine.lookup(entry.series, code, database);
		// The failure message also says which earlier code stays shown, if any.
		if (!result.found()) {
			workspaceCodeStatus.setText(result.message +
					(screen.code.isEmpty() ? "" : UiTranslations.t(workspaceReference
							? " Показано прежнее соответствие для кода "
							: " На схеме остаётся код ") + screen.code + "."));
			return;
		}
		// With an editor the cuts go through it, which refreshes the diagrams. Otherwise each
		// diagram is updated directly.
		if (reverseEditor != null) reverseEditor.replacePattern(result.value);
		else for (DiagramView diagram : reverseDiagrams) diagram.updateBitting(result.value);
		screen.code = code;
		screen.pattern = result.value;
		screen.draft = workspaceCode.getText().toString();
		showSeriesCodeResult(code, result.value);
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(workspaceCode.getWindowToken(), 0);
		// Keep focus in the keyboard-free main layout, not in the code field.
		body.setFocusableInTouchMode(true);
		body.requestFocus();
	}
	/**
	 * Writes the lookup result into the status. For reference cards it may add a button that
	 * searches the mapped code; otherwise it says whether the cuts appear on the diagram or lists
	 * them.
	 */
	void showSeriesCodeResult(String code, String pattern) {
		referenceActions.removeAllViews();
		if (workspaceReference) {
			workspaceCodeStatus.setText(UiTranslations.t("Код ") + code + UiTranslations.t(" - справочное соответствие: ") + pattern +
					UiTranslations.t(". Размеров нарезки у этой записи нет."));
			// A mapping equal to "BLANK" gets no button.
			if (!pattern.equals("BLANK"))
				referenceActions.addView(button(UiTranslations.t("Подставить код ") + pattern, false, () -> {
					// The mapped code becomes the root search text, and tab(0) returns to the
					// root, where searchScreen fills it in.
					savedCode = pattern; tab(0);
				}), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			return;
		}
		// If any diagram can place positions, the status points to the diagram. Otherwise cuts are
		// listed spaced, "1234" as "1 2 3 4".
		boolean hasPositions = false;
		for (DiagramView diagram : reverseDiagrams)
			hasPositions |= diagram.hasPositionCoordinates();
		workspaceCodeStatus.setText(UiTranslations.t("Код ") + code + (hasPositions ? UiTranslations.t(" - нарезка показана на схеме") :
				UiTranslations.t(" - нарезка ") + spaced(pattern)));
	}
	/**
	 * Busy disables the run button and shows cancel. Each view is skipped if the current screen
	 * lacks it.
	 */
	void setReverseBusy(boolean busy) {
		if (reverseRun != null) reverseRun.setEnabled(!busy);
		if (reverseCancel != null) reverseCancel.setVisibility(busy ? View.VISIBLE : View.GONE);
	}
	/**
	 * The editor's live pattern when there is one, otherwise the stored Screen pattern.
	 */
	String reversePattern() { return reverseEditor == null ? screen.pattern : reverseEditor.pattern(); }
	/**
	 * Redraws every workspace diagram with the current cuts and refreshes the note at the same
	 * index.
	 */
	void updateReverseDiagrams() {
		String pattern = reversePattern();
		for (int i = 0; i < reverseDiagrams.size(); i++) {
			DiagramView diagram = reverseDiagrams.get(i);
			diagram.updateBitting(pattern);
			// Notes are added after the diagrams in workspaceScreen, so an edit during building
			// may find fewer notes than diagrams.
			if (i < reverseDiagramNotes.size()) setCutNote(reverseDiagramNotes.get(i), diagram);
		}
	}
	void setCutNote(TextView note, DiagramView diagram) {
		String message = cutMessage(diagram);
		note.setText(message);
		note.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
	}
	/**
	 * Picks the note under a diagram, in order: the diagram's own cut status, a prompt when no cut
	 * is known, the outline note, and a partial-cuts note when the bitting contains '?'. Complete
	 * cuts with no note give an empty text, and the note is hidden.
	 */
	String cutMessage(DiagramView diagram) {
		if (!diagram.cutStatus().isEmpty()) return diagram.cutStatus();
		if (diagram.cutOutline == null || diagram.cutOutline.known == 0) return UiTranslations.t("Введите значения - вырезы появятся на схеме.");
		if (!diagram.cutOutline.note.isEmpty()) return diagram.cutOutline.note;
		return diagram.bitting.contains("?") ? UiTranslations.t("Показаны известные вырезы.") : "";
	}
	/**
	 * Builds the full pattern from the editor, axis by axis, needs at least one known value, then
	 * shows a cached result or starts a new search.
	 */
	void runReverseSearch() {
		if (!ready || !workspace() || reverseEditor == null) return;
		ReferenceDb.Entry entry = database.entry(screen.id);
		if (entry == null || entry.protectedData) return;
		rememberReverseInputs();
		StringBuilder fullPattern = new StringBuilder();
		boolean anyKnown = false;
		String[] partialPatterns = reverseEditor.patterns();
		for (int i = 0; i < partialPatterns.length; i++) {
			Map<String, String> axis = reverseAxes.get(i);
			try {
				// Allowed symbols are the axis symbols without ';' plus '#'. An invalid axis shows
				// the message and selects that axis.
				String axisPattern = ReverseSearch.pattern(partialPatterns[i],
						ReferenceDb.num(axis, "NoOfCuts"), ReferenceDb.str(axis, "Symbols").replace(";", "") + "#");
				if (i > 0) fullPattern.append(';');
				fullPattern.append(axisPattern);
				// An axis counts as known if anything remains after removing '?': "??3?" leaves
				// "3".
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
		reverseRequested.add(entry.series.id);
		ReverseSession cached = reverseSessions.get(entry.series.id);
		// Identical cuts reuse the last result without searching again.
		if (cached != null && cached.pattern.equals(fullPattern.toString())) {
			showReverseResults(entry, cached);
			return;
		}
		reverseActions.removeAllViews();
		reverseResults.removeAllViews();
		// A copy of the axes goes to the worker, so it keeps its own list while render replaces
		// reverseAxes.
		startReverse(entry, fullPattern.toString(), new ArrayList<>(reverseAxes),
				database.one("SELECT * FROM ICCrd WHERE CardID=?",
						String.valueOf(entry.series.card)), false);
	}
	/**
	 * Runs a reverse search on the worker, builds a cutting plan for complete results and stores
	 * the session. It then shows the results, or re-renders when the tree screen asked.
	 */
	void startReverse(ReferenceDb.Entry entry, String pattern,
			List<Map<String, String>> axes, Map<String, String> card, boolean showTree) {
		// The token makes the search stop and stay silent once cancel, a mode switch, a cut edit
		// or a render bumps generation.
		int token = ++generation;
		setReverseBusy(true);
		reverseStatus.setText(UiTranslations.t("Поиск в серии ") + entry.description + "…");
		worker.execute(() -> {
			try {
				ReverseSearch.Result result = ReverseSearch.find(entry.series, pattern,
						database, new ReverseSearch.Progress() {
					// The search polls this, so a newer generation stops the search loop.
					@Override public boolean cancelled() { return token != generation; }
					@Override public void update(long checked, long total) {
						runOnUiThread(() -> {
							if (token == generation && !isDestroyed())
								reverseStatus.setText(UiTranslations.t("Проверено кодов: ") + checked +
										(total > 0 ? " / " + total : ""));
						});
					}
				});
				// A result that arrives after the generation changed is dropped before the tree is
				// built.
				if (token != generation) return;
				// Only a complete result gets a plan, and the card's CanUseCuttingTree flag is
				// passed along. A truncated result stores a null plan.
				CuttingTree.Plan plan = result.truncated ? null : CuttingTree.build(result.hits, axes,
						entry.series.keyType,
						ReferenceDb.num(card, "CanUseCuttingTree") != 0);
				ReverseSession session = new ReverseSession(pattern, result, plan);
				runOnUiThread(() -> {
					if (token == generation && !isDestroyed()) {
						reverseSessions.put(entry.series.id, session);
						setReverseBusy(false);
						// The tree screen is rendered again and now finds the matching session.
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
						reverseStatus.setText(e instanceof IllegalArgumentException
								? e.getMessage() : UiTranslations.t("Поиск не выполнен. Повторите запрос."));
					}
				});
			}
		});
	}
	/**
	 * Shows the summary, a cutting tree button or the reason none exists, and the first page of
	 * codes. The plan is non-null whenever the result is not truncated.
	 */
	void showReverseResults(ReferenceDb.Entry entry, ReverseSession session) {
		ReverseSearch.Result result = session.result;
		reverseActions.removeAllViews();
		reverseStatus.setText(result.truncated
				? UiTranslations.t("Найдено более 500 кодов. Уточните известные позиции для полного списка и дерева.")
				: (result.hits.isEmpty()
				? UiTranslations.t("Совпадений нет. Проверьте известные значения и выбранную серию.")
				: UiTranslations.t("Найдено кодов: ") + result.hits.size() + UiTranslations.t(" - проверено: ") + result.checked));
		if (!result.truncated && !result.hits.isEmpty()) {
			// The tree screen is opened with the search pattern as its code, so treeScreen can
			// match it to the session.
			if (session.plan.supported()) {
				reverseActions.addView(button(UiTranslations.t("Дерево нарезки - заготовок: ") + session.plan.blanks.size(),
						true, () -> navigate("tree", entry.series.id, session.pattern)),
						new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			} else paragraph(reverseActions, session.plan.unavailable);
			space(reverseActions, 12);
		}
		reverseResults.removeAllViews();
		appendReverseResults(entry, result.hits, 0);
	}
	/**
	 * Adds up to 50 code buttons from start, each opening the series with that code, then a button
	 * for the rest.
	 */
	void appendReverseResults(ReferenceDb.Entry entry, List<ReverseSearch.Hit> hits, int start) {
		int stop = Math.min(start + 50, hits.size());
		for (int i = start; i < stop; i++) {
			ReverseSearch.Hit hit = hits.get(i);
			Button result = button(hit.code + "\n" + spaced(hit.bitting), false,
					() -> navigate("series", entry.series.id, hit.code));
			result.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			result.setContentDescription(UiTranslations.t("Код ") + hit.code + UiTranslations.t(", нарезка ") +
					spaced(hit.bitting) + UiTranslations.t(". Открыть схему"));
			reverseResults.addView(result, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			space(reverseResults, 8);
		}
		if (stop < hits.size()) {
			Button more = button(UiTranslations.t("Показать ещё - осталось ") + (hits.size() - stop), false, () -> {});
			more.setOnClickListener(v -> {
				reverseResults.removeView(more);
				appendReverseResults(entry, hits, stop);
			});
			reverseResults.addView(more, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		}
	}


    /**
     * Shows the cutting tree for the pattern held in screen.code. If the session is missing or
     * belongs to other cuts, it reruns the search and renders again when done.
     */
    void treeScreen() {
        ReferenceDb.Entry e = database.entry(screen.id);
        if (e == null || e.protectedData) { paragraph(document(), UiTranslations.t("Серия недоступна.")); return; }
        ReverseSession session = reverseSessions.get(e.series.id);
        // After recreation or a catalog change there is no session, so the search is rerun with
        // showTree set.
        if (session == null || !session.pattern.equals(screen.code)) {
            LinearLayout d = document();
            d.addView(label(UiTranslations.t("Дерево нарезки"), 20, text, true)); space(d, 8);
            d.addView(reverseStatus = label(UiTranslations.t("Восстановление результатов…"), 16, muted, false));
            startReverse(e, screen.code, database.cardAxes(e.series.card, e.series.id), database.one("SELECT * FROM ICCrd WHERE CardID=?", String.valueOf(e.series.card)), true);
            return;
        }
        // No tree for truncated results or unsupported plans. The reason is taken from the plan
        // when one exists.
        if (session.result.truncated || session.plan == null || !session.plan.supported()) {
            paragraph(document(), session.result.truncated ? UiTranslations.t("Уточните известные позиции: для неполного списка дерево не строится.") : session.plan != null ? session.plan.unavailable : UiTranslations.t("Дерево недоступно."));
            return;
        }
        final CuttingTree.Plan plan = session.plan;
        LinearLayout header = column(); header.setPadding(dp(12), dp(4), dp(12), dp(8));
        header.addView(label(UiTranslations.t("Заготовок: ") + plan.blanks.size(), 20, text, true)); space(header, 6);
        paragraph(header, UiTranslations.t("Карточка ") + e.cardNumber + UiTranslations.t(" - вариантов ключа: ") + plan.variants + UiTranslations.t(" - кодов: ") + session.result.hits.size());
        paragraph(header, UiTranslations.t("Если проверить все варианты. Внутри ветки режьте сверху вниз на одной заготовке: каждый следующий вариант только углубляет предыдущий. Нажмите код, чтобы открыть схему."));
        // The header scrolls with the list and cannot be selected.
        ExpandableListView tree = new ExpandableListView(this); tree.setGroupIndicator(null); tree.setBackgroundColor(panel); tree.addHeaderView(header, null, false);
        body.addView(tree, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // One group per blank; its children are the successive cuts made on that blank.
        tree.setAdapter(new BaseExpandableListAdapter() {
            public int getGroupCount() { return plan.blanks.size(); }
            public int getChildrenCount(int g) { return plan.blanks.get(g).size(); }
            public Object getGroup(int g) { return plan.blanks.get(g); }
            public Object getChild(int g, int c) { return plan.blanks.get(g).get(c); }
            // Ids are list positions, and hasStableIds is false accordingly.
            public long getGroupId(int g) { return g; }
            public long getChildId(int g, int c) { return c; }
            public boolean hasStableIds() { return false; }
            public boolean isChildSelectable(int g, int c) { return true; }
            public View getGroupView(int g, boolean open, View old, ViewGroup parent) {
                LinearLayout row = column(); row.setPadding(dp(12), dp(10), dp(12), dp(10)); row.setMinimumHeight(dp(56));
                row.addView(label(UiTranslations.t("Заготовка ") + (g + 1) + UiTranslations.t(" - нарезок: ") + getChildrenCount(g), 16, primary, true));
                space(row, 4); row.addView(label(UiTranslations.t(open ? "Свернуть ветку" : "Раскрыть ветку"), 13, muted, false)); return row;
            }
            public View getChildView(int g, int c, boolean last, View old, ViewGroup parent) {
                CuttingTree.Node node = plan.blanks.get(g).get(c); LinearLayout row = column();
                row.setPadding(dp(26), dp(8), dp(12), dp(10));
                row.addView(label((c + 1) + ". " + TextUtils.join(", ", node.codes), 16, text, true)); space(row, 4);
                TextView bittingView = label(spaced(node.bitting), 16, text, false); bittingView.setTypeface(Typeface.MONOSPACE); row.addView(bittingView); space(row, 4);
                row.addView(label(UiTranslations.t(c == 0 ? "Первая нарезка" : "Углубить предыдущую на этой же заготовке"), 13, muted, false)); return row;
            }
        });
        // A node opens the series with that node's code.
        tree.setOnChildClickListener((p, v, g, c, id) -> { navigate("series", e.series.id, plan.blanks.get(g).get(c).code()); return true; });
        // All groups start expanded, so every cut is visible at once.
        for (int i = 0; i < plan.blanks.size(); i++) tree.expandGroup(i);
    }
    /**
     * Puts a space between characters, so "1234" becomes "1 2 3 4"; an empty value stays empty.
     */
    static String spaced(String value) { StringBuilder result = new StringBuilder(); for (int i = 0; i < value.length(); i++) { if (i > 0) result.append(' '); result.append(value.charAt(i)); } return result.toString(); }

    /**
     * Shows a card's numbers, alignment, diagrams and notes, and up to 100 of its series. If it
     * was opened from a workspace of the same card, that series' overlay, code and cuts are shown
     * too.
     */
    void cardScreen(int id) {
        LinearLayout d = document(); if (!database.visibleCard(id)) { paragraph(d, UiTranslations.t("Карточка недоступна.")); return; }
        Map<String, String> card = database.one("SELECT * FROM ICCrd WHERE CardID=?", String.valueOf(id));
        if (card.isEmpty()) { paragraph(d, UiTranslations.t("Карточка не найдена")); return; }
        String number = ReferenceDb.str(card, "ICCardNumber");
        d.addView(label(UiTranslations.t("Карточка ") + number, 22, text, true)); space(d, 6);
        paragraph(d, ReferenceDb.str(card, "Description"));
        paragraph(d, "Silca " + dash(ReferenceDb.str(card, "SilcaCardNumber")) + "   -   HPC " + dash(ReferenceDb.str(card, "HPCCardNumber")));
        paragraph(d, UiTranslations.t("База отсчёта: ") + UiTranslations.t("1".equals(ReferenceDb.str(card, "KeyAlignment")) ? "торец ключа" : "плечо ключа"));
        List<Map<String, String>> axes = database.rows("SELECT * FROM ICCax WHERE CardID=? ORDER BY AxisNo", String.valueOf(id));
        String cuts = ""; int seriesId = 0, external = 0;
        // The source series comes from the screen below on the stack, and only a series or reverse
        // workspace counts.
        Screen previous = back.peek(); ReferenceDb.Entry sourceEntry = previous == null || (!previous.type.equals("series") && !previous.type.equals("reverse")) ? null : database.entry(previous.id);
        if (sourceEntry != null && sourceEntry.series.card == id) {
            seriesId = sourceEntry.series.id; external = ReferenceDb.num(database.one("SELECT GUIExternalID FROM ICSer WHERE SeriesID=?", String.valueOf(seriesId)), "GUIExternalID");
            axes = SeriesAxes.forSeries(axes, sourceEntry.series.axes);
            // Cuts come from the previous code's lookup when the data is not protected.
            if (!previous.code.isEmpty()) { paragraph(d, UiTranslations.t("Код ") + previous.code); if (!sourceEntry.protectedData) { BittingEngine.Result calculated = BittingEngine.lookup(sourceEntry.series, previous.code, database); if (calculated.found()) cuts = calculated.value; } }
            // A typed pattern on the previous screen replaces those cuts.
            if (!previous.pattern.isEmpty() && !sourceEntry.protectedData) cuts = previous.pattern;
        }
        if (sourceEntry != null && !sourceEntry.protectedData) {
            int sourceSeriesId = sourceEntry.series.id;
            d.addView(button(UiTranslations.t("Найти по известной нарезке"), true, () -> navigate("reverse", sourceSeriesId, "")), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); space(d, 12);
        }
        diagrams(d, card, axes, cuts, seriesId, external); space(d, 8); renderNotes(d, seriesId > 0 ? ReferenceNotes.series(database, seriesId, vehicleChoice()) : ReferenceNotes.card(database, id));
        heading(d, UiTranslations.t("Серии этой карточки"));
        int count = 0;
        // count counts every matching series, but only the first 100 get buttons. With 101 series,
        // 100 buttons appear and the note below is shown.
        for (ReferenceDb.Entry e : database.series) if (e.series.card == id && count++ < 100) { d.addView(button(e.description + " - " + e.brands, false, () -> navigate("series", e.series.id, "")), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); space(d, 8); }
        if (count > 100) paragraph(d, UiTranslations.t("Остальные серии доступны через поиск по марке и коду."));
    }

    /**
     * Adds one view per loadable diagram of the card, with overlay annotations for the given cuts.
     * Workspace diagrams are collected for editing; others get a cut note and open the viewer.
     * Files whose image or bitmap fails are skipped.
     */
    int diagrams(LinearLayout d, Map<String, String> card, List<Map<String, String>> axes, String cuts, int series, int external) {
        List<Map<String, String>> files = database.diagrams(ReferenceDb.str(card, "ICCardNumber"), external);
        int shown = 0, numbered = 0;
        for (Map<String, String> file : files) {
            byte[] image = database.diagramAsset(ReferenceDb.str(file, "name")); if (image == null) continue;
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length); if (bitmap == null) continue;
            // numbered counts annotations marked as cut values, across all diagrams.
            List<Map<String, String>> overlay = database.overlay(ReferenceDb.num(file, "ExternalID")); List<DiagramView.Annotation> annotations = database.annotations(overlay, axes, card, cuts, series);
            for (DiagramView.Annotation a : annotations) if (a.cutValue) numbered++;
            String description = UiTranslations.t("Схема карточки ") + ReferenceDb.str(card, "ICCardNumber") + (cuts.isEmpty() ? "" : UiTranslations.t(". Нарезка: ") + cuts.replace(';', ' '));
            if (files.size() > 1) { space(d, 8); d.addView(label(UiTranslations.t("Схема ") + (shown + 1), 16, text, true)); space(d, 8); }
            DiagramView diagramView = new DiagramView(this, bitmap, annotations); diagramView.setContentDescription(description);
            diagramView.configureCuts(overlay, axes, card, cuts, series); diagramView.setTag(ReferenceDb.str(file, "name")); d.addView(diagramView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            // Workspace diagrams go to reverseDiagrams, and workspaceScreen adds their notes
            // later.
            if (workspace()) {
                reverseDiagrams.add(diagramView); space(d, 8);
            } else {
            if (!cuts.isEmpty()) { TextView cutNote = label("", 13, muted, false); setCutNote(cutNote, diagramView); d.addView(cutNote); if (screen.type.equals("reverse")) { reverseDiagrams.add(diagramView); reverseDiagramNotes.add(cutNote); } }
            diagramView.setOnClickListener(v -> openDiagram(ReferenceDb.str(file, "name"), ReferenceDb.num(card, "CardID"), diagramView.bitting, series, null));
            space(d, 12); } shown++;
        }
        if (shown == 0) paragraph(d, UiTranslations.t("В исходной базе у этой серии нет размерной карточки. Построить вырезы без расстояний и глубин невозможно."));
        // Without cuts it returns how many diagrams were shown, otherwise how many cut-value
        // annotations were drawn.
        return cuts.isEmpty() ? shown : numbered;
    }

    /**
     * Opens the diagram full screen, zoomable, with the same overlay and cuts as the card screen.
     * The open diagram is kept in the viewer fields, so it opens again after recreation while it is
     * still visible for this card and series.
     */
    void openDiagram(String asset, int cardId, String cuts, int series, float[] viewport) {
        // Diagrams not visible for this card and series, or that fail to decode, reset the viewer
        // fields, so they are not reopened.
        byte[] image = database.visibleDiagram(asset, cardId, series) ? database.diagramAsset(asset) : null;
        Bitmap bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap == null) { viewerAsset = ""; viewerBitting = ""; viewerViewport = null; return; }
        Map<String, String> card = database.one("SELECT * FROM ICCrd WHERE CardID=?", String.valueOf(cardId));
        int external = series == 0 ? 0 : ReferenceDb.num(database.one("SELECT GUIExternalID FROM ICSer WHERE SeriesID=?", String.valueOf(series)), "GUIExternalID"), overlayId = 0;
        // The overlay id comes from the card's diagram list, matched by name ignoring case; the
        // last match wins and 0 means none.
        for (Map<String, String> file : database.diagrams(ReferenceDb.str(card, "ICCardNumber"), external)) if (asset.equalsIgnoreCase(ReferenceDb.str(file, "name"))) overlayId = ReferenceDb.num(file, "ExternalID");
        List<Map<String, String>> axes = database.cardAxes(cardId, series), overlay = database.overlay(overlayId);
        viewerAsset = asset; viewerCard = cardId; viewerBitting = cuts; viewerSeries = series; viewerViewport = viewport;
        // The zoomable viewer gets the same annotations and cut setup as the inline diagram, then
        // its saved viewport.
        viewer = new DiagramView(this, bitmap, database.annotations(overlay, axes, card, cuts, series)); viewer.configureCuts(overlay, axes, card, cuts, series); viewer.enableZoom(); viewer.restoreViewport(viewport);
        Dialog d = viewerDialog = new Dialog(this); d.setContentView(viewer);
        // Closing the viewer forgets it, so it is not reopened after recreation.
        d.setOnDismissListener(x -> { viewerDialog = null; viewer = null; viewerAsset = ""; viewerBitting = ""; viewerViewport = null; });
        d.show();
        // The size is set after show, so the dialog fills the screen.
        if (d.getWindow() != null) d.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
    }

    /**
     * Scrollable table whose first row is the header, drawn smaller, muted and bold.
     */
    void table(LinearLayout d, String[] headers, List<String[]> rows) {
        HorizontalScrollView h = new HorizontalScrollView(this); h.setFillViewport(true); d.addView(h, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TableLayout t = new TableLayout(this); t.setBackground(shape(panel, 0, 8)); h.addView(t, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        List<String[]> all = new ArrayList<>(); all.add(headers); all.addAll(rows);
        for (int r = 0; r < all.size(); r++) { TableRow row = new TableRow(this); for (String value : all.get(r)) { TextView cell = label(value, r == 0 ? 13 : 16, r == 0 ? muted : text, r == 0); cell.setPadding(dp(10), dp(7), dp(10), dp(7)); row.addView(cell); } t.addView(row); }
    }


    /**
     * Shows one blank group: a chosen variant's details, images, blade size and up to 80 series in
     * scope that use it.
     */
    void blankScreen(int id) {
        LinearLayout c = document();
        if (!database.visibleBlank(id)) { paragraph(c, UiTranslations.t("Заготовка недоступна.")); return; }
        Map<String, String> g = database.one("SELECT * FROM ICKgr WHERE KeyBlankGroupID=?", String.valueOf(id));
        if (g.isEmpty()) { paragraph(c, UiTranslations.t("Заготовка не найдена")); return; }
        List<BlankCatalog.Group> groups = database.blankGroup(id);
        List<BlankCatalog.Variant> variants = new ArrayList<>();
        for (BlankCatalog.Group group : groups) variants.addAll(group.variants);
        BlankCatalog.Variant primary = null;
        // The variant opened from a list, by source and article, comes first. An empty article
        // accepts any variant from that source.
        for (BlankCatalog.Variant v : variants) {
            if (v.source == screen.blankSource
                    && (screen.blankArticle.isEmpty() || screen.blankArticle.equals(v.article))) {
                primary = v; break;
            }
        }
        if (primary == null) {
            // Otherwise the first non-OEM variant whose manufacturer equals a fixed name, ignoring
            // case, then simply the first variant.
            for (BlankCatalog.Variant v : variants) if (!v.oem && "Silca".equalsIgnoreCase(v.manufacturer)) {
                primary = v; break;
            }
        }
        if (primary == null && !variants.isEmpty()) primary = variants.get(0);
        String title;
        if (primary == null) title = UiTranslations.t("Заготовка");
        else title = (primary.oem ? "OEM" : primary.manufacturer) + ": " + primary.article;
        c.addView(label(title,22,text,true));
        space(c,8);
        if (primary != null) {
            if (!primary.sourceSilca.isEmpty())
                paragraph(c, UiTranslations.t("Silca в исходном каталоге: ") + primary.sourceSilca);
            if (!primary.head.isEmpty())
                paragraph(c, UiTranslations.t("Головка: ") + primary.head);
            if (!primary.transponder.isEmpty())
                paragraph(c, UiTranslations.t("Транспондер: ") + primary.transponder);
            if (!primary.features.isEmpty()) paragraph(c, primary.features);
        }
        // The profile image is shown only when a profile picture number above 0 exists.
        image(c,database.image(ReferenceDb.num(g,"BlankPictureNo")),
                UiTranslations.t("Изображение исходной каталожной группы"),250);
        if (ReferenceDb.num(g,"ProfilePictureNo")>0) {
            heading(c,UiTranslations.t("Профиль"));
            image(c,database.image(ReferenceDb.num(g,"ProfilePictureNo")),
                    UiTranslations.t("Сечение профиля заготовки"),110);
        }
        space(c,12);
        paragraph(c,UiTranslations.t("Ширина: ")+measure(ReferenceDb.str(g,"BladeWidth"))
                +UiTranslations.t(" мм - Длина: ")+measure(ReferenceDb.str(g,"BladeLength"))+UiTranslations.t(" мм"));
        heading(c,UiTranslations.t("Подходящие серии"));
        // The SQL limits the list to series in the current catalog scope, 80 at most, and entries
        // missing from the database are skipped.
        for (Map<String,String> r : database.rows(
                "SELECT DISTINCT s.SeriesID FROM ICSkb b JOIN ICSer s USING(SeriesID) WHERE b.KeyBlankGroupID=? AND "
                        + database.seriesScopeSql() + " ORDER BY s.SeriesID LIMIT 80",
                String.valueOf(id))) {
            ReferenceDb.Entry e = database.entry(ReferenceDb.num(r,"SeriesID"));
            if (e==null) continue;
            c.addView(button(e.description+" - "+e.brands,false,()->navigate("series",e.series.id,"")),
                    new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
            space(c,8);
        }
    }

    /**
     * Opens a blank without series context.
     */
    void openBlank(BlankCatalog.Variant variant) {
        openBlank(variant, 0, false);
    }

    /**
     * Pushes the current screen and opens the blank group. Source and article let blankScreen pick
     * the same variant, and the series fields record where it was opened from.
     */
    void openBlank(BlankCatalog.Variant variant, int seriesId, boolean fallback) {
        rememberInputs();
        back.push(screen);
        screen = new Screen(screen.tab, "blank", variant.group, "");
        screen.blankSource = variant.source;
        screen.blankArticle = variant.article;
        screen.blankSeries = seriesId;
        screen.blankSeriesFallback = fallback;
        render();
    }

    /**
     * Shows the first displayed variant directly and the rest behind a toggle. The others are
     * built only the first time the section is opened, and the open state lives in the Screen.
     */
    void renderBlankGroups(LinearLayout parent, List<BlankCatalog.Group> groups,
                           int seriesId, boolean fallback) {
        List<BlankCatalog.Variant> variants = database.displayedBlanks(groups);
        if (variants.isEmpty()) return;
        renderBlankLink(parent, variants.get(0), seriesId, fallback);
        if (variants.size() == 1) return;
        Button toggle = button(UiTranslations.t("Другие варианты заготовок"), false, null);
        toggle.setTag("blankVariantsToggle");
        toggle.setMinHeight(dp(48)); toggle.setMinimumHeight(dp(48));
        parent.addView(toggle, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        LinearLayout body=column(); body.setTag("blankVariantsBody");
        parent.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // Applies the stored open state. A rebuilt screen opens the section again with its
        // buttons.
        Runnable update = () -> {
            body.setVisibility(screen.blankVariantsExpanded?View.VISIBLE:View.GONE);
            toggle.setContentDescription(UiTranslations.t("Другие варианты заготовок")
                    + (screen.blankVariantsExpanded
                    ? UiTranslations.t(". Развёрнуто") : UiTranslations.t(". Свёрнуто")));
            if (screen.blankVariantsExpanded && body.getChildCount()==0) {
                for (int i=1;i<variants.size();i++)
                    renderBlankLink(body,variants.get(i),seriesId,fallback);
            }
        };
        toggle.setOnClickListener(v -> { screen.blankVariantsExpanded=!screen.blankVariantsExpanded; update.run(); });
        update.run();
    }

    void renderBlankLink(LinearLayout parent, BlankCatalog.Variant variant,
                         int seriesId, boolean fallback) {
        String caption=(variant.oem?"OEM":variant.manufacturer)+": "+variant.article;
        Button button=button(caption,false,()->openBlank(variant,seriesId,fallback));
        button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48));
        parent.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); space(parent,6);
    }

    /**
     * Adds a collapsible list of notes under a toggle that shows their count. The open state is
     * stored in the Screen, and the body is rebuilt on each toggle.
     */
    void renderNotes(LinearLayout parent, List<ReferenceNotes.Item> notes) {
        if (notes.isEmpty()) return;
        space(parent,12);
        Button toggle=button(UiTranslations.t("Заметки - ")+notes.size(),false,null);
        parent.addView(toggle,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        LinearLayout body=column();
        parent.addView(body,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // Items whose text is not translated get a suffix marking the source language.
        Runnable update=()->{
            body.removeAllViews();
            body.setVisibility(screen.notesExpanded?View.VISIBLE:View.GONE);
            toggle.setText((screen.notesExpanded?UiTranslations.t("Свернуть заметки - "):UiTranslations.t("Заметки - "))+notes.size());
            toggle.setContentDescription(toggle.getText()+(screen.notesExpanded?UiTranslations.t(". Развёрнуто"):UiTranslations.t(". Свёрнуто")));
            if(screen.notesExpanded)for(ReferenceNotes.Item item:notes){
                heading(body,item.title+(item.translated?"":UiTranslations.t(" - на языке источника")));
                paragraph(body,item.text);
            }
        };
        toggle.setOnClickListener(v->{screen.notesExpanded=!screen.notesExpanded;update.run();});
        update.run(); space(parent,8);
    }

    /**
     * Adds an image that opens full screen on tap. Missing or undecodable data adds nothing.
     */
    void image(LinearLayout parent, byte[] data, String description, int height) {
        if (data == null) return;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) return;
        ImageView v = new ImageView(this);
        v.setImageBitmap(bitmap);
        v.setContentDescription(description);
        v.setBackground(shape(Color.WHITE,0,12));
        v.setPadding(dp(10), dp(10), dp(10), dp(10));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        parent.addView(v, new LinearLayout.LayoutParams(MATCH_PARENT, dp(height)));
        v.setOnClickListener(x -> {
            Dialog d = new Dialog(this);
            ImageView large = new ImageView(this);
            large.setImageBitmap(bitmap);
            large.setBackgroundColor(Color.WHITE);
            large.setScaleType(ImageView.ScaleType.FIT_CENTER);
            large.setContentDescription(description);
            d.setContentView(large);
            // The layout is set before and after show, so the window fills the screen either way.
            if (d.getWindow()!=null) d.getWindow().setLayout(MATCH_PARENT,MATCH_PARENT);
            large.setOnClickListener(y->d.dismiss());
            d.show();
            if (d.getWindow()!=null) d.getWindow().setLayout(MATCH_PARENT,MATCH_PARENT);
        });
    }

    /**
     * Splits on ';'. An empty string gives no parts instead of one empty part.
     */
    static String[] split(String s) { return s.isEmpty()?new String[0]:s.split(";"); }

    /**
     * Converts hundredths of a millimetre to millimetres with two decimals: "1950" gives "19.50".
     * Empty or non-numeric text gives "-".
     */
    static String measure(String value) {
        try { return String.format(Locale.ROOT,"%.2f",Double.parseDouble(value)/100); }
        catch (NumberFormatException e) { return "-"; }
    }

    /**
     * Opens the wafer screen from the root.
     */
    void openWaferLocations() {
        if (!screen.type.isEmpty()) return;
        rememberInputs();
        Screen previous=screen;
        back.push(previous);
        screen=new Screen(0,"wafers",0,"");
        // The previous wafer choice is carried over only if the vehicle filters are unchanged and
        // no vehicle text is pending.
        if(previous.waferFiltersSet&&Arrays.equals(previous.waferRootFilters,vehicleSelection)
                &&pendingVehicleInput()<0) screen.copyWaferChoice(previous);
        render();
    }

    /**
     * Saves input and returns to the previous screen, or to the root of the same tab when the
     * stack is empty.
     */
    void goBack() {
        rememberInputs();
        Screen leaving=screen;
        screen = back.isEmpty() ? new Screen(screen.tab,"",0,"") : back.pop();
        // Wafer choices go back to the root, so openWaferLocations can reuse them, and the HU162
        // draft goes back to the workspace of the same series.
        if(leaving.type.equals("wafers")&&screen.type.isEmpty())
            screen.copyWaferChoice(leaving);
        if(leaving.type.equals("hu162")&&screen.id==leaving.id)
            screen.hu162Draft=new Bundle(leaving.hu162Draft);
        render();
    }

    /**
     * Before the database is ready, or on the root screen, the key goes to the platform default.
     */
    @Override public void onBackPressed() {
        if (ready && !screen.type.isEmpty()) goBack();
        else super.onBackPressed();
    }

    /**
     * Writes everything needed to rebuild the activity. Typed input is copied out first, so
     * current field and editor state is included.
     */
    @Override public void onSaveInstanceState(Bundle out) {
        out.putBundle("pendingPhoto",pendingPhoto);
        // Version 2 tells onCreate that the navigation and search results are in the current form.
        out.putInt("searchScopeVersion",2);
        // Compared in onCreate with the setting at restore time, to drop filters and matches from
        // a different scope.
        out.putBoolean("fullDatabase",database.fullDatabase);
        rememberInputs();
        Bundle patterns=new Bundle();
        for(Map.Entry<Integer,String[]> e:reversePatterns.entrySet())
            patterns.putStringArray(String.valueOf(e.getKey()),e.getValue());
        out.putBundle("reversePatterns",patterns);
        out.putIntegerArrayList("reverseRequested",new ArrayList<>(reverseRequested));
        out.putIntArray("vehicleSelection",vehicleSelection);
        out.putStringArray("vehicleDrafts",vehicleDrafts);
        out.putString("viewerAsset",viewerAsset);
        out.putString("viewerBitting",viewerBitting);
        out.putInt("viewerCard",viewerCard);
        out.putInt("viewerSeries",viewerSeries);
        // An open viewer reports its live zoom. Otherwise the last known viewport is written.
        out.putFloatArray("viewerViewport",viewer!=null?viewer.saveViewport():viewerViewport);
        out.putInt("tab", screen.tab); out.putString("type", screen.type);
        out.putInt("id", screen.id); out.putString("code", screen.code);
        screen.saveWorkspace(out);
        out.putString("query", savedCode);
        out.putParcelableArrayList("codeMatches",codeMatches);
        out.putString("codeMatchStatus",codeMatchStatus);
        // Stack entries go out head first as back0, back1 and so on, the order onCreate reads them
        // back.
        out.putInt("backCount", back.size());
        int i=0;
        for (Screen s:back) {
            Bundle b=new Bundle();
            b.putInt("tab", s.tab); b.putString("type", s.type);
            b.putInt("id", s.id); b.putString("code", s.code);
            s.saveWorkspace(b); out.putBundle("back"+i++,b);
        }
        super.onSaveInstanceState(out);
    }

    /**
     * Stops the machine panel and viewer, and bumps generation so queued UI updates from searches
     * are dropped.
     */
    @Override public void onDestroy() {
        if(machinePanel!=null) machinePanel.stop();
        if(viewerDialog!=null) viewerDialog.dismiss();
        generation++;
        // Close is queued behind any work already submitted, and shutdown lets that work finish
        // before the thread ends.
        worker.execute(database::close);
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * One navigation entry with its per-screen state: workspace cuts and mode, blank choice, notes
     * and variant sections, and wafer filters. saveWorkspace and restoreWorkspace keep the same
     * keys.
     */
    static class Screen {
        int id;
        int tab;
        String type;
        String code;
        boolean codeMode;
        String pattern="";
        String draft="";
        Bundle hu162Draft=new Bundle();
        boolean blankVariantsExpanded;
        boolean notesExpanded;
        int blankSource;
        String blankArticle="";
        int blankSeries;
        boolean blankSeriesFallback;
        int axis;
        int position;
        int waferApplication;
        boolean waferFiltersSet;
        boolean waferUnavailableChoice;
        int[] waferFilters=new int[4];
        int[] waferRootFilters=new int[4];
        String[] waferFilterDrafts=new String[]{"","","",""};

        /**
         * A screen opened with a code starts in code mode with the code as its draft.
         */
        Screen(int tab,String type,int id,String code) {
            this.tab=tab; this.type=type; this.id=id; this.code=code;
            draft=code; codeMode=!code.isEmpty();
        }
        /**
         * Missing keys fall back to defaults, except the draft, which falls back to the code and
         * code mode, which follows whether a code exists. Arrays are accepted only with length 4
         * and are cloned.
         */
        void restoreWorkspace(Bundle b){
            Bundle h=b.getBundle("hu162Draft");
            hu162Draft=h==null?new Bundle():new Bundle(h);
            blankVariantsExpanded=b.getBoolean("blankVariantsExpanded");
            blankSeries=b.getInt("blankSeries");
            blankSeriesFallback=b.getBoolean("blankSeriesFallback");
            notesExpanded=b.getBoolean("notesExpanded");
            blankSource=b.getInt("blankSource");
            blankArticle=b.getString("blankArticle","");
            pattern=b.getString("cutPattern",""); draft=b.getString("seriesCodeDraft",code);
            axis=b.getInt("cutAxis"); position=b.getInt("cutPosition");
            codeMode=b.getBoolean("seriesCodeMode",!code.isEmpty());
            waferApplication=b.getInt("waferApplication");
            waferFiltersSet=b.getBoolean("waferFiltersSet");
            waferUnavailableChoice=b.getBoolean("waferUnavailableChoice");
            int[] filters=b.getIntArray("waferFilters");
            int[] roots=b.getIntArray("waferRootFilters");
            String[] drafts=b.getStringArray("waferFilterDrafts");
            if(filters!=null&&filters.length==4)waferFilters=filters.clone();
            if(roots!=null&&roots.length==4)waferRootFilters=roots.clone();
            if(drafts!=null&&drafts.length==4)waferFilterDrafts=drafts.clone();
        }
        /**
         * The HU162 draft is written as a copy. The keys must match those read by
         * restoreWorkspace.
         */
        void saveWorkspace(Bundle b){
            b.putBundle("hu162Draft",new Bundle(hu162Draft));
            b.putBoolean("blankVariantsExpanded",blankVariantsExpanded);
            b.putInt("blankSeries",blankSeries);
            b.putBoolean("blankSeriesFallback",blankSeriesFallback);
            b.putBoolean("notesExpanded",notesExpanded);
            b.putInt("blankSource",blankSource);
            b.putString("blankArticle",blankArticle);
            b.putString("cutPattern",pattern);
            b.putString("seriesCodeDraft",draft); b.putInt("cutAxis",axis);
            b.putInt("cutPosition",position); b.putBoolean("seriesCodeMode",codeMode);
            b.putInt("waferApplication",waferApplication);
            b.putBoolean("waferFiltersSet",waferFiltersSet);
            b.putBoolean("waferUnavailableChoice",waferUnavailableChoice);
            b.putIntArray("waferFilters",waferFilters);
            b.putIntArray("waferRootFilters",waferRootFilters);
            b.putStringArray("waferFilterDrafts",waferFilterDrafts);
        }
        /**
         * The arrays are cloned, so the two screens never share filters.
         */
        void copyWaferChoice(Screen other){
            waferApplication=other.waferApplication;
            waferFiltersSet=other.waferFiltersSet;
            waferUnavailableChoice=other.waferUnavailableChoice;
            waferFilters=other.waferFilters.clone();
            waferRootFilters=other.waferRootFilters.clone();
            waferFilterDrafts=other.waferFilterDrafts.clone();
        }
    }
}
