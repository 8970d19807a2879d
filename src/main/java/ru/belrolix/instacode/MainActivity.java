package ru.belrolix.instacode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    static final boolean SCHEME_ZOOM_ENABLED = false;

    static class ReverseSession {
        final String pattern;
        final ReverseSearch.Result result;
        final CuttingTree.Plan plan;

        ReverseSession(String p, ReverseSearch.Result r, CuttingTree.Plan t) {
            pattern = p;
            result = r;
            plan = t;
        }
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ReferenceDb database = new ReferenceDb();
    private final ArrayDeque<Screen> back = new ArrayDeque<>();
    private final VehicleSearchField[] vehiclePickers = new VehicleSearchField[4];
    private final String[] vehicleDrafts = {"", "", "", ""};
    private final int[] vehicleSelection = new int[4];
    private Hu162Panel hu162Panel;
    private boolean hu162Updating;
    private AccountPanel accountPanel;
    private MachinePanel machinePanel;
    private Bundle pendingPhoto;
    private String viewerAsset = "", viewerBitting = "";
    private int viewerCard, viewerSeries;
    private float[] viewerViewport;
    private Screen screen = new Screen(0, "", 0, "");
    private EditText query, workspaceCode;
    private TextView status, workspaceCodeStatus, reverseStatus, loadingPercent;
    private ProgressBar loadingProgress;
    private int lastLoadingPercent = -1;
    private boolean ready = false;
    private final Handler accessHandler = new Handler(Looper.getMainLooper());
    private long lastAccessCheck;
    private boolean accessChecking;
    private boolean accessResumed;
    /**
     * Runs on the main looper every second while resumed. It checks the local access flag on each
     * tick, and asks the server through me() at most once every 60 s.
     */
    private final Runnable accessTick = new Runnable() {
        @Override public void run() {
            if (!accessResumed || isFinishing() || isDestroyed() || !authenticationRequired()) return;
            if (!checkAccess()) return;
            long now = SystemClock.elapsedRealtime();
            // A zero lastAccessCheck makes the first tick after start query the server at once.
            // accessChecking keeps a slow request from overlapping the next one.
            if (!accessChecking && (lastAccessCheck == 0 || now - lastAccessCheck >= 60_000)) {
                accessChecking = true;
                lastAccessCheck = now;
                worker.execute(() -> {
                    try { createApiClient().me(); }
                    catch (ApiClient.ApiException ex) {
                        // Only 401 and 403 clear the stored credentials, so the next checkAccess
                        // sends the user to AuthActivity. Network and other failures leave access
                        // as it was.
                        if (ex.status == 401 || ex.status == 403) createApiClient().store.clear();
                    } catch (Exception ignored) {}
                    // accessChecking and the access check are touched only on the main thread. The
                    // activity may have paused or finished while the request ran.
                    runOnUiThread(() -> {
                        accessChecking = false;
                        if (accessResumed && !isFinishing() && !isDestroyed()) checkAccess();
                    });
                });
            }
            // The tick reschedules itself even while a request is in flight. It stops when onPause
            // removes it or an early return skips this line.
            accessHandler.postDelayed(this, 1_000L);
        }
    };
    private String savedCode = "";
    private ArrayList<Bundle> codeMatches;
    private String codeMatchStatus = "";
    private volatile int generation = 0;
    private boolean dark;
    private int surface, panel, text, muted, primary, onPrimary, outline, error;
    private final Map<Integer, String[]> reversePatterns = new HashMap<>();
    private final Set<Integer> reverseRequested = new HashSet<>();
    private final Map<Integer, ReverseSession> reverseSessions = new HashMap<>();
    private final List<DiagramView> reverseDiagrams = new ArrayList<>();
    private final List<TextView> reverseDiagramNotes = new ArrayList<>();
    private List<Map<String, String>> reverseAxes = new ArrayList<>();
    private LinearLayout body, searchForm, searchResults, reverseActions, referenceActions, cutControls, codeControls, bar, root, reverseResults;
    private BittingEditor reverseEditor;
    private Button byCuts, byCode, reverseRun, reverseCancel;
    private Dialog viewerDialog;
    private DiagramView viewer;
    private boolean workspaceReference;

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppAppearance.themed(base));
    }

    @Override public void onCreate(Bundle state) {
        // dark must be known before setTheme, and the theme must be set before super.onCreate
        // inflates anything.
        dark = AppAppearance.dark(this);
        setTheme(dark ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(state);
        // With no stored access, no UI is built and the activity is replaced by AuthActivity.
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
        getWindow().setStatusBarColor(surface);
        getWindow().setNavigationBarColor(surface);
        // Иконки панелей остаются читаемыми на обеих темах.
        getWindow().getDecorView().setSystemUiVisibility(dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // This ORs into the flags set on the line above so the light status bar flag is kept. The
        // light navigation bar flag exists only from API 26.
        if (Build.VERSION.SDK_INT >= 26 && !dark) getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        database.fullDatabase = CatalogSettings.fullDatabase(this);
        database.allCardBlanks = CatalogSettings.allCardBlanks(this);
        database.chineseAutos = CatalogSettings.chineseAutos(this);
        if (state != null) {
            pendingPhoto = state.getBundle("pendingPhoto");
            // Only state saved with searchScopeVersion 2 carries code matches. Older state is
            // reset below.
            if (state.getInt("searchScopeVersion", 0) == 2) {
                codeMatches = state.getParcelableArrayList("codeMatches");
                codeMatchStatus = state.getString("codeMatchStatus", "");
            }
            Bundle patterns = state.getBundle("reversePatterns");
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
            // Drafts and selections are restored only when all four picker slots are present, else
            // they stay empty or zero.
            if (drafts != null && drafts.length == 4) System.arraycopy(drafts, 0, vehicleDrafts, 0, 4);
            int[] chosen = state.getIntArray("vehicleSelection");
            if (chosen != null && chosen.length == 4) System.arraycopy(chosen, 0, vehicleSelection, 0, 4);
            savedCode = state.getString("query", "");
            screen = new Screen(state.getInt("tab"), state.getString("type", ""),
                    state.getInt("id"), state.getString("code", ""));
            screen.restoreWorkspace(state);
            // addLast keeps the saved order, so "back0" ends up at the head of the stack.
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
        // State without searchScopeVersion 2 is dropped wholesale, apart from the pending photo
        // and the saved query.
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
        // A changed full-database setting invalidates matches, vehicle choices and wafer filters
        // computed against the other data set.
        if (state != null && state.getBoolean("fullDatabase", false) != database.fullDatabase) {
            codeMatches = null; codeMatchStatus = "";
            Arrays.fill(vehicleSelection, 0);
            Arrays.fill(vehicleDrafts, "");
            for (Screen previous : back) previous.waferFiltersSet = false;
            screen.waferFiltersSet = false;
        }
        // Only tab 0 survives recreation. Any other tab resets to the home screen, and back
        // entries from other tabs are removed.
        if (screen.tab != 0) { screen = new Screen(0, "", 0, ""); back.clear(); viewerAsset = ""; codeMatches = null; }
        back.removeIf(previous -> previous.tab != 0);
        viewerAsset = ""; viewerBitting = ""; viewerViewport = null;
        showLoading();
        worker.execute(() -> {
            try {
                openReference(percent -> {
                    // Runs on the worker thread and posts only when the whole percent changes, so
                    // the main queue is not flooded.
                    if (percent != lastLoadingPercent) {
                        lastLoadingPercent = percent;
                        runOnUiThread(() -> {
                            // Once ready, render has replaced the loading views, so late progress
                            // posts are ignored.
                            if (isDestroyed() || ready) return;
                            loadingProgress.setProgress(percent);
                            loadingPercent.setText(percent + " %");
                        });
                    }
                });
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    ready = true;
                    render();
                    consumePhotoResult();
                    // Снова открываем схему, которая была открыта до пересоздания.
                    if (!viewerAsset.isEmpty()) openDiagram(viewerAsset, viewerCard, viewerBitting, viewerSeries, viewerViewport);
                });
            } catch (Exception ex) {
                Log.e("InstaCodePocket", "Reference initialization failed", ex);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    loading(UiTranslations.t("База не открылась"), UiTranslations.t("Проверьте свободное место и перезапустите приложение. Если ошибка повторится, переустановите APK."));
                });
            }
        });
    }

    /**
     * Package-private hooks so a subclass in this package can load a different reference or skip
     * authentication.
     */
    void openReference(ReferenceDb.Progress progress) throws IOException { database.open(this, progress); }
    boolean authenticationRequired() { return true; }

    private boolean checkAccess() {
        if (createApiClient().store.accessAllowed()) return true;
        startActivity(new Intent(this, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return false;
    }

    @Override protected void onResume() {
        super.onResume();
        accessResumed = true;
        // checkAccess may finish the activity. The tick and update check start only when access is
        // allowed.
        if (!isFinishing() && authenticationRequired() && checkAccess()) {
            accessHandler.post(accessTick);
            UpdateManager.onLaunch(this);
        }
        if (!isFinishing() && screen.type.equals("settings") && accountPanel != null) accountPanel.refresh();
    }

    @Override protected void onPause() {
        // Clearing accessResumed also turns an already posted tick into a no-op.
        UpdateManager.pauseLaunch(this);
        if (machinePanel != null) machinePanel.pause();
        accessResumed = false;
        accessHandler.removeCallbacks(accessTick);
        super.onPause();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        // 735 is the permission request code handled by the machine panel.
        if (request == 735 && machinePanel != null) machinePanel.permissionResult(grants);
    }

    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // 736 returns a card picked for import, and 480 returns the PhotoDecodeActivity result
        // started by openPhoto.
        if (request == 736 && result == RESULT_OK && data != null && machinePanel != null) machinePanel.importCardResult(data.getData());
        if (request == 480 && result == RESULT_OK && data != null) {
            pendingPhoto = new Bundle();
            pendingPhoto.putInt("photoSeries", data.getIntExtra("photoSeries", 0));
            pendingPhoto.putString("photoPattern", data.getStringExtra("photoPattern"));
            // Before the reference is open the result is only stored. onCreate consumes it after
            // the first render.
            if (ready) consumePhotoResult();
        }
    }

    void openPhoto(ReferenceDb.Entry entry) {
        rememberReverseInputs();
        ArrayList<Bundle> axes = new ArrayList<>();
        for (Map<String, String> row : reverseAxes) {
            Bundle b = new Bundle();
            for (Map.Entry<String, String> value : row.entrySet()) b.putString(value.getKey(), value.getValue());
            axes.add(b);
        }
        // GUIExternalID is read for the entry's series and passed on with the current axes, so the
        // photo screen decodes against the same profile.
        int external = ReferenceDb.num(database.one(
                "SELECT GUIExternalID FROM ICSer WHERE SeriesID=?",
                String.valueOf(entry.s.id)), "GUIExternalID");
        Intent intent = new Intent(this, PhotoDecodeActivity.class)
                .putExtra("photoSeries", entry.s.id)
                .putExtra("photoCard", entry.s.card)
                .putExtra("photoExternal", external)
                .putExtra("photoTitle", entry.description + UiTranslations.t(" - карточка ") + entry.cardNumber)
                .putParcelableArrayListExtra("photoAxes", axes);
        startActivityForResult(intent, 480);
    }

    void consumePhotoResult() {
        if (pendingPhoto == null) return;
        Bundle result = pendingPhoto;
        // The pending result is cleared before any check, so a result that does not apply is
        // discarded, not retried.
        pendingPhoto = null;
        // It applies only to the workspace of the same series that started the photo, with an
        // editor present.
        if (!workspace() || screen.id != result.getInt("photoSeries") || reverseEditor == null) return;
        String pattern = result.getString("photoPattern");
        // Patterns that do not fit the current axes, or for which known returns 0, are ignored.
        if (!new PhotoProfile(reverseAxes).valid(pattern) || PhotoProfile.known(pattern) == 0) return;
        reverseEditor.replacePattern(pattern);
        // Switches the workspace to cut entry so the imported pattern is visible.
        screen.codeMode = false;
        applyWorkspaceMode();
        if (reverseStatus != null) reverseStatus.setText(UiTranslations.t(
                "Нарезка перенесена из фото. Нажмите «Найти подходящие коды»."));
    }

    /**
     * Rounded density scaling, e.g. 16 dp at density 2.75 gives 44 px.
     */
    int dp(float value) { return Math.round(getResources().getDisplayMetrics().density * value); }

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

    GradientDrawable shape(int color, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius));
        // A stroke of 0 means no border, so fully transparent black cannot be used as a border
        // colour.
        if (stroke != 0) d.setStroke(dp(1), stroke); return d;
    }

    void space(LinearLayout parent, int height) { View v = new View(this); parent.addView(v, new LinearLayout.LayoutParams(1, dp(height))); }

    void divider(LinearLayout parent) { View v = new View(this); v.setBackgroundColor(outline); parent.addView(v, new LinearLayout.LayoutParams(-1, dp(1))); }

    Button button(String title, boolean filled, Runnable action) {
        Button b = new Button(this);
        b.setText(UiText.hyphens(title)); b.setTextSize(14); b.setAllCaps(false);
        b.setMinHeight(dp(40));
        b.setMinimumHeight(dp(40));
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setTextColor(filled ? onPrimary : primary);
        // The shape is the visible background and also bounds the ripple.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(dark ? 0x446FA4EA : 0x33245BB5),
                shape(filled ? primary : panel, filled ? 0 : outline, 6), null));
        b.setPadding(dp(12), dp(6), dp(12), dp(6));
        b.setOnClickListener(v -> action.run()); return b;
    }

    ImageButton toolbarAction(int drawable, int description, Runnable action) {
        ImageButton b = new ImageButton(this);
        b.setImageResource(drawable);
        b.setImageTintList(ColorStateList.valueOf(primary));
        b.setScaleType(ImageView.ScaleType.CENTER);
        b.setContentDescription(getString(description));
        if (Build.VERSION.SDK_INT >= 26) b.setTooltipText(getString(description));
        b.setMinimumWidth(dp(48));
        b.setMinimumHeight(dp(48));
        b.setPadding(dp(12), dp(12), dp(12), dp(12));
        // With no content layer the button has no fill at rest. The 24 dp rounded mask only limits
        // the ripple, so its colour is irrelevant.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(dark ? 0x446FA4EA : 0x33245BB5),
                null, shape(Color.WHITE, 0, 24)));
        b.setOnClickListener(v -> action.run());
        return b;
    }

    void loading(String title, String note) {
        LinearLayout v = column(); v.setPadding(dp(24), dp(48), dp(24), dp(24));
        v.setBackgroundColor(surface); v.addView(label(title, 24, text, true));
        space(v, 18); v.addView(label(note, 16, muted, false)); setContentView(v);
    }

    void showLoading() {
        LinearLayout outer = column(); outer.setGravity(Gravity.CENTER);
        outer.setPadding(dp(32), dp(24), dp(32), dp(24)); outer.setBackgroundColor(surface);
        LinearLayout content = column();
        // 64 dp matches the outer side padding of 32 + 32. E.g. 800 px wide at density 2 gives
        // min(720, 672) = 672 px.
        int width = Math.min(dp(360), getResources().getDisplayMetrics().widthPixels - dp(64));
        outer.addView(content, new LinearLayout.LayoutParams(width, -2));
        TextView title = label(UiTranslations.t("Загрузка"), 26, text, true); title.setGravity(Gravity.CENTER);
        content.addView(title); space(content, 24);
        loadingProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        loadingProgress.setIndeterminate(false); loadingProgress.setMax(100);
        loadingProgress.setProgressTintList(ColorStateList.valueOf(primary));
        loadingProgress.setProgressBackgroundTintList(ColorStateList.valueOf(outline));
        loadingProgress.setContentDescription(UiTranslations.t("Загрузка справочника"));
        content.addView(loadingProgress, new LinearLayout.LayoutParams(-1, dp(8)));
        space(content, 12);
        loadingPercent = label("0 %", 16, muted, false); loadingPercent.setGravity(Gravity.CENTER);
        loadingPercent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        content.addView(loadingPercent); setContentView(outer);
    }

    void rememberInputs() {
        rememberReverseInputs();
        // The typed code is kept only while the search screen, with an empty type, is shown.
        if (query != null && screen.type.isEmpty()) savedCode = query.getText().toString();
    }

    void navigate(String type, int id, String code) {
        // The current screen goes onto the back stack first. The new screen keeps the current tab.
        rememberInputs(); back.push(screen); screen = new Screen(screen.tab, type, id, code); render();
    }

    /**
     * Always returns to the home screen on tab 0, dropping history and any code matches.
     */
    void tab(int n) { rememberInputs(); codeMatches = null; codeMatchStatus = ""; back.clear(); screen = new Screen(0, "", 0, ""); render(); }

}
