/*
 * Runs a photo-based reading screen: the user takes or picks a photo, lines a reference grid up
 * over it, then reads a depth at each position along every axis and returns them as one pattern
 * string. Slow jobs run on one background thread held in a PhotoWork object, which survives
 * configuration changes. Each job reports through PhotoWork.done, which posts to the main thread
 * and calls completeWork on whichever activity currently owns the work. References must finish
 * loading before a photo import starts. Until then, and while any job is running, imports wait in
 * a single queue slot. refresh is the one place that brings every view back in line with the
 * shared state.
 */
package ru.belrolix.instacode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.system.Os;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Hosts both the alignment screen and the reading screen in one window. reading and aligned pick
 * which of them shows; refresh toggles the views and never rebuilds the hierarchy.
 */
public class PhotoDecodeActivity extends Activity {
    /**
     * Request code for the camera capture intent; onActivityResult uses it to revoke the camera
     * URI grant and to import from camera.jpg.
     */
    static final int CAMERA = 481;
    static final int GALLERY = 482;
    /**
     * Axis maps exactly as copied from the intent extras, passed unchanged to every PhotoReference
     * built in loadPhotoReferences.
     */
    private List<Map<String, String>> sourceAxes;
    PhotoProfile profile;
    /**
     * Series number from the intent. onCreate finishes when it is zero or negative, and apply
     * returns it unchanged beside the pattern.
     */
    int series;
    /**
     * Names the per-run directory from PhotoProvider.directory that holds every photo file. A
     * fresh start makes a new random id; recreation reuses the saved one so earlier files are
     * found again.
     */
    String session;
    /**
     * One string per axis, one char per position, holding either a depth symbol or '?'. Each
     * string keeps the length of its axis's initial pattern; restore and setValue rely on this
     * when they index by position.
     */
    String[] patterns;
    /**
     * Index into profile.axes. onCreate clamps it on restore, and move, toggleReading and
     * completeWork keep it within range.
     */
    int activeAxis;
    /**
     * Position along the active axis. refresh clamps it to 0..count-1 before any use, so other
     * code may set it loosely.
     */
    int position;
    /**
     * True while the reading layout is shown; false while the photo is being aligned.
     */
    boolean reading;
    /**
     * Set together with reading when reading starts, and cleared whenever the placement changes or
     * a new photo arrives. Depth edits and apply need it to be true.
     */
    boolean aligned;
    /**
     * Saved photo placement as a float array from photo.savePlacement. It is set to null, meaning
     * the view picks its own placement, whenever PhotoPlacement.valid rejects it or the photo is
     * replaced.
     */
    float[] placement;
    private int surface;
    private int panel;
    private int text;
    private int muted;
    private int primary;
    private int onPrimary;
    private int outline;
    /**
     * Decoded photo currently shown. It is null while loading or when no photo exists, and most
     * controls stay disabled then.
     */
    private Bitmap bitmap;
    /**
     * True between beginWork and completeWork. Every button made by button() ignores clicks while
     * it is set.
     */
    boolean busy;
    /**
     * Set while refresh rebuilds the depth spinner, so the spinner's selection callback does not
     * write the depth back as a user edit.
     */
    private boolean binding;
    private TextView instructions;
    private TextView status;
    private TextView readingNotice;
    private TextView toolbarTitle;
    private TextView opacityLabel;
    PhotoGridView photo;
    private PhotoDetailView detail;
    private ScrollView alignmentScroll;
    private FrameLayout alignmentImage;
    private PhotoReadingLayout readingLayout;
    private Button changePhoto;
    private Button mode;
    private Button apply;
    private Button depthUp;
    private Button depthDown;
    private Spinner depthChoice;
    private Spinner zoomChoice;
    private LinearLayout content;
    private LinearLayout actions;
    private LinearLayout alignmentControls;
    private LinearLayout transformControls;
    private LinearLayout readingControls;
    /**
     * Overlay alpha on a 0..255 scale, held between 38 and 255 so the reference grid never
     * vanishes.
     */
    private int overlayOpacity = 185;
    /**
     * Same executor as work.executor, cached from whichever PhotoWork this instance adopted.
     */
    private ExecutorService worker;
    private PhotoWork work;

    /**
     * Applies the app's theme wrapper to the base context before any resources are resolved.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppAppearance.themed(base));
    }
    /**
     * Subclasses may return false to skip the session check made in onCreate and onResume.
     */
    boolean authenticationRequired() { return true; }

    @Override public void onCreate(Bundle saved) {
        boolean dark = AppAppearance.dark(this);
        setTheme(dark ? R.style.AppTheme_Dark : R.style.AppTheme);
        super.onCreate(saved);
        // On a configuration change the previous instance's PhotoWork is handed back here. A
        // running job, its executor and the loaded references carry over instead of being
        // restarted.
        Object retained = getLastNonConfigurationInstance();
        work = retained instanceof PhotoWork ? (PhotoWork) retained : new PhotoWork();
        worker = work.executor;
        // Points posted results at this instance; onDestroy of the old instance clears owner only
        // if it still refers to that old instance.
        work.owner = this;
        if (authenticationRequired() && !new SessionStore(this).accessAllowed()) { finish(); return; }
        ArrayList<Bundle> rows = getIntent().getParcelableArrayListExtra("photoAxes");
        // Accepts between one and eight axes; anything else closes the screen with no result.
        if (rows == null || rows.isEmpty() || rows.size() > 8) { finish(); return; }
        List<Map<String, String>> axes = new ArrayList<>();
        for (Bundle row : rows) {
            Map<String, String> value = new HashMap<>();
            // Values that are absent or null become empty strings, so PhotoProfile never sees
            // null.
            for (String key : row.keySet()) value.put(key, row.getString(key, ""));
            axes.add(value);
        }
        sourceAxes = axes;
        profile = new PhotoProfile(axes);
        series = getIntent().getIntExtra("photoSeries", 0);
        if (series <= 0) { finish(); return; }
        // A fresh start gets a new random session; recreation must keep the old one, or photo.png
        // would be looked up in an empty directory.
        session = saved == null ? UUID.randomUUID().toString() : saved.getString("session", "");
        try {
            // Creates the session directory if it is missing. If it cannot be created, or the
            // provider throws, the screen closes.
            if (!PhotoProvider.directory(this, session).isDirectory() && !PhotoProvider.directory(this, session).mkdirs()) throw new IOException();
        } catch (IOException unavailable) { finish(); return; }
        patterns = new String[profile.axes.size()];
        // Fills every axis with its initial pattern, or with all-unknown for axes the board cannot
        // read once references are loaded.
        resetPatterns();
        if (saved != null) {
            placement = saved.getFloatArray("photoPlacement");
            activeAxis = Math.max(0, Math.min(patterns.length - 1, saved.getInt("axis")));
            position = saved.getInt("position");
            reading = saved.getBoolean("reading");
            aligned = saved.getBoolean("aligned");
            for (int i = 0; i < patterns.length; i++) {
                String restored = saved.getString("pattern" + i, patterns[i]);
                // A saved pattern is taken only if its length matches the axis. A mismatched
                // string would let later charAt(position) calls run past the end.
                if (restored.length() == patterns[i].length()) patterns[i] = restored;
            }
            // Drops the saved placement and readings in three cases: the placement is invalid; an
            // import was running but the work object was lost with the process, so the photo may
            // not match; or the retained work holds a newer photo revision than the one these
            // readings came from.
            if (!PhotoPlacement.valid(placement)
                    || (saved.getBoolean("importing") && retained == null)
                    || (retained != null && saved.getLong("photoRevision") != work.revision)) {
                placement = null;
                resetPatterns();
                aligned = false;
                reading = false;
            }
            // Clamps to the same 38..255 range the seek bar enforces.
            overlayOpacity = Math.max(38, Math.min(255, saved.getInt("overlayOpacity", 185)));
            // After process death there is no retained work, so a pending import is restored from
            // the bundle and run by drainImport once references load.
            if (retained == null) {
                work.importQueued = saved.getBoolean("importQueued");
                work.queuedUri = saved.getParcelable("queuedUri");
            }
        }
        // Palette chosen once per creation from the dark flag. Changing the theme recreates the
        // activity and reruns this.
        surface = Color.parseColor(dark ? "#111923" : "#F5F7FB");
        panel = Color.parseColor(dark ? "#1B2939" : "#FFFFFF");
        text = Color.parseColor(dark ? "#E8EEF7" : "#162437");
        muted = Color.parseColor(dark ? "#B0BED1" : "#536176");
        primary = Color.parseColor(dark ? "#ABC9FF" : "#245BB5");
        onPrimary = Color.parseColor(dark ? "#102C54" : "#FFFFFF");
        outline = Color.parseColor(dark ? "#3F5066" : "#CDD6E3");
        getWindow().setStatusBarColor(surface);
        getWindow().setNavigationBarColor(surface);
        // Light status bar icons are requested only for the light theme.
        getWindow().getDecorView().setSystemUiVisibility(dark
                ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        LinearLayout root = column();
        root.setBackgroundColor(surface);
        setContentView(root);
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(8), dp(4), dp(8), dp(4));
        root.addView(toolbar);
        ImageButton back = new ImageButton(this);
        back.setImageResource(R.drawable.ic_position_previous);
        back.setImageTintList(ColorStateList.valueOf(primary));
        back.setBackgroundColor(Color.TRANSPARENT);
        back.setContentDescription(UiTranslations.t("Назад к профилю"));
        // Leaves without setting a result, so the caller gets no pattern.
        back.setOnClickListener(click -> finish());
        toolbar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        toolbarTitle = label(UiTranslations.t("По фото - Бета"), 20, text, true);
        toolbarTitle.setSingleLine(true);
        toolbarTitle.setEllipsize(TextUtils.TruncateAt.END);
        toolbar.addView(toolbarTitle, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Only visible in reading mode, so in practice this returns to alignment through
        // toggleReading.
        changePhoto = button("", false, this::toggleReading);
        changePhoto.setContentDescription(UiTranslations.t("Изменить положение фото"));
        changePhoto.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_align, 0, 0, 0);
        changePhoto.setCompoundDrawableTintList(ColorStateList.valueOf(primary));
        toolbar.addView(changePhoto, new LinearLayout.LayoutParams(dp(48), dp(48)));
        apply = button(UiTranslations.t("В профиль"), true, this::apply);
        apply.setContentDescription(UiTranslations.t("Перенести нарезку в профиль"));
        LinearLayout.LayoutParams applyParams =
                new LinearLayout.LayoutParams(dp(100), LinearLayout.LayoutParams.WRAP_CONTENT);
        applyParams.leftMargin = dp(8);
        toolbar.addView(apply, applyParams);

        FrameLayout host = new FrameLayout(this);
        root.addView(host, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        alignmentScroll = new ScrollView(this);
        alignmentScroll.setFillViewport(true);
        host.addView(alignmentScroll, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        content = column();
        content.setPadding(dp(12), dp(8), dp(12), dp(16));
        alignmentScroll.addView(content);
        content.addView(label(getIntent().getStringExtra("photoTitle"), 16, text, true));
        gap(4);
        content.addView(label(UiTranslations.t("Серия ") + series, 13, muted, false));
        gap(8);
        actions = column();
        content.addView(actions);
        // Puts the camera and gallery buttons one above the other on narrow screens (under 360dp)
        // or at font scales of 1.3 and above.
        boolean stackedActions = getResources().getConfiguration().screenWidthDp < 360
                || getResources().getConfiguration().fontScale >= 1.3;
        LinearLayout acquisitionActions = stackedActions ? column() : new LinearLayout(this);
        actions.addView(acquisitionActions);
        Button camera = button(UiTranslations.t("Сделать снимок"), false, this::camera);
        acquisitionActions.addView(camera, stackedActions
                ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT) : weighted(true));
        if (stackedActions) gap(actions, 8);
        acquisitionActions.addView(button(UiTranslations.t("Из галереи"), false, this::gallery),
                stackedActions ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                        : weighted(false));
        gap(8);

        // Callbacks from the photo view. Moving the photo invalidates every reading, because each
        // depth was measured against the old placement.
        photo = new PhotoGridView(this, new PhotoGridView.Listener() {
            @Override public void placementChanged(float[] value) {
                placement = value;
                aligned = false;
                resetPatterns();
                refresh();
            }

            // A depth picked directly on the photo goes through setValue, which applies the same
            // mode and bounds checks as the spinner and buttons.
            @Override public void measured(int axis, int point, char depth) {
                activeAxis = axis;
                position = point;
                setValue(depth);
            }

            @Override public void selected(int axis, int point) {
                activeAxis = axis;
                position = point;
                refresh();
            }
        });
        alignmentImage = new FrameLayout(this);
        // The alignment frame is 42% of the screen height, clamped to 220..440dp. For example,
        // 800dp gives 336dp and 1200dp is capped at 440dp.
        int alignmentHeight = Math.max(220,
                Math.min(440, getResources().getConfiguration().screenHeightDp * 42 / 100));
        content.addView(alignmentImage,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(alignmentHeight)));
        alignmentImage.addView(photo, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        gap(8);

        mode = button(UiTranslations.t("Читать по точкам"), true, this::toggleReading);
        content.addView(mode);
        gap(8);
        alignmentControls = column();
        content.addView(alignmentControls);
        opacityLabel = label(UiTranslations.t("Прозрачность схемы"), 14, muted, false);
        alignmentControls.addView(opacityLabel);
        SeekBar opacity = new SeekBar(this);
        // The seek bar shows transparency in percent, 0..85. Opacity is (100 - progress) * 255 /
        // 100, so the default 185 maps to progress 27 and the top end 85 gives 38.
        opacity.setMax(85);
        opacity.setProgress(100 - Math.round(overlayOpacity * 100f / 255));
        opacity.setContentDescription(UiTranslations.t("Прозрачность схемы"));
        opacity.setMinimumHeight(dp(48));
        alignmentControls.addView(opacity);
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                // The floor of 38 covers rounding at the top end: progress 85 gives 38.25, which
                // rounds down to 38.
                overlayOpacity = Math.max(38, Math.round((100 - progress) * 255f / 100));
                opacityLabel.setText(UiTranslations.t("Прозрачность схемы - ") + progress + "%");
                photo.referenceOpacity = overlayOpacity;
                photo.invalidate();
                detail.invalidate();
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        transformControls = column();
        alignmentControls.addView(transformControls);
        LinearLayout scale = new LinearLayout(this);
        // 0.98039216 is 1/1.02, so one zoom-out step exactly undoes one zoom-in step.
        scale.addView(button(UiTranslations.t("Уменьшить фото"), false,
                () -> photo.adjust(0, 0, 0.98039216f, 0)), weighted(true));
        scale.addView(button(UiTranslations.t("Увеличить фото"), false,
                () -> photo.adjust(0, 0, 1.02f, 0)), weighted(false));
        transformControls.addView(scale);
        gap(transformControls, 8);
        LinearLayout rotate = new LinearLayout(this);
        rotate.addView(button(UiTranslations.t("Повернуть влево"), false,
                () -> rotatePhoto(-1)), weighted(true));
        rotate.addView(button(UiTranslations.t("Повернуть вправо"), false,
                () -> rotatePhoto(1)), weighted(false));
        transformControls.addView(rotate);
        gap(8);

        instructions = label("", 14, muted, false);
        content.addView(instructions);
        gap(8);
        status = label("", 14, muted, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status);

        readingControls = column();
        // Announces axis and position changes, since the title shows them in reading mode.
        toolbarTitle.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout boardRow = new LinearLayout(this);
        readingControls.addView(boardRow);
        depthChoice = new Spinner(this);
        depthChoice.setContentDescription(UiTranslations.t("Глубина выбранной позиции"));
        depthChoice.setMinimumHeight(dp(48));
        boardRow.addView(depthChoice, weighted(true));
        depthChoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int which, long id) {
                // Spinner row 0 is '?'; row n holds the first char of symbols[n - 1], matching the
                // choices refresh builds.
                char depth = which == 0 ? '?'
                        : axis().symbols[which - 1].charAt(0);
                // setSelection in refresh also fires this callback. The binding flag and the
                // unchanged-value test keep that from counting as an edit, and the mode checks
                // mirror the ones in setValue.
                if (!binding && !busy && bitmap != null && reading && aligned && referenceReady()
                        && position < patterns[activeAxis].length()
                        && patterns[activeAxis].charAt(position) != depth) setValue(depth);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });

        detail = new PhotoDetailView(this, photo);
        if (saved != null) {
            float restoredZoom = saved.getFloat("detailZoom", 4f);
            // Only 2, 4 and 8 are accepted from saved state; any other value falls back to 4, the
            // middle spinner entry.
            detail.zoom = restoredZoom == 2f || restoredZoom == 8f ? restoredZoom : 4f;
        }
        zoomChoice = new Spinner(this);
        zoomChoice.setContentDescription(UiTranslations.t("Увеличение выбранной точки"));
        zoomChoice.setMinimumHeight(dp(48));
        zoomChoice.setAdapter(adapter(new String[]{"×2", "×4", "×8"}));
        zoomChoice.setSelection(detail.zoom == 2f ? 0 : detail.zoom == 8f ? 2 : 1);
        boardRow.addView(zoomChoice, new LinearLayout.LayoutParams(
                dp(80), LinearLayout.LayoutParams.WRAP_CONTENT));
        zoomChoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent,
                    View view, int which, long id) {
                // which indexes the same order as the adapter entries, so row 0 maps to 2x and row
                // 2 to 8x.
                setDetailZoom(new float[]{2f, 4f, 8f}[which]);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });

        gap(readingControls, 8);
        LinearLayout navigation = new LinearLayout(this);
        readingControls.addView(navigation);
        navigation.addView(pointButton(UiTranslations.t("Пред."),
                UiTranslations.t("Предыдущая точка"),
                R.drawable.ic_position_previous, () -> move(-1)), weighted(true));
        navigation.addView(pointButton(UiTranslations.t("След."),
                UiTranslations.t("Следующая точка"),
                R.drawable.ic_position_next, () -> move(1)), weighted(true));
        // Up passes -1 and down passes +1; stepDepth turns these screen directions into symbol
        // steps.
        depthUp = pointButton(UiTranslations.t("Вверх"), UiTranslations.t("Точку вверх"),
                R.drawable.ic_photo_up, () -> stepDepth(-1));
        depthDown = pointButton(UiTranslations.t("Вниз"), UiTranslations.t("Точку вниз"),
                R.drawable.ic_photo_down, () -> stepDepth(1));
        navigation.addView(depthUp, weighted(true));
        navigation.addView(depthDown, weighted(false));

        readingNotice = label("", 13, Color.WHITE, false);
        readingNotice.setPadding(dp(8), dp(4), dp(8), dp(4));
        readingNotice.setBackgroundColor(0xE6111923);
        readingNotice.setMaxLines(2);
        readingNotice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        readingNotice.setVisibility(View.GONE);
        // Holds the shared photo view, the zoom detail, the reading controls and the notice while
        // reading. refresh moves the photo view between this layout and alignmentImage.
        readingLayout = new PhotoReadingLayout(this, photo, detail, readingControls, readingNotice);
        host.addView(readingLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        readingLayout.setVisibility(View.GONE);
        // Picks up where the work object left off. A running job keeps the screen busy until its
        // done post arrives. A job that finished with no owner is completed now. Otherwise
        // references load on first start, or the saved photo is decoded again.
        if (work.running) {
            setBusy(true);
        } else if (work.kind != 0) {
            completeWork();
        } else if (!work.referencesLoaded) loadReferences(); else loadCurrent();
    }

    /**
     * Axis currently being read; every caller relies on activeAxis being in range.
     */
    PhotoProfile.Axis axis() { return profile.axes.get(activeAxis); }
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    /**
     * Equal-weight cell for a two-button row; only the first cell gets a right margin, so a single
     * gap sits between the pair.
     */
    LinearLayout.LayoutParams weighted(boolean start) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); if (start) p.rightMargin = dp(8); return p; }
    void gap(int value) { gap(content, value); }
    /**
     * Fixed-height spacer added as a child, so gaps take up space in the layout order they are
     * added.
     */
    void gap(LinearLayout parent, int value) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(value))); }
    TextView label(String value, int size, int color, boolean bold) { TextView view = new TextView(this); view.setText(value == null ? "" : value); view.setTextSize(size); view.setTextColor(color); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view; }
    /**
     * Builds an outlined or filled button. The click runs the action only when not busy, which
     * blocks a second job from starting mid-task.
     */
    Button button(String value, boolean filled, Runnable action) {
        Button button = new StateButton(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(12), dp(8), dp(12), dp(8));
        button.setTextColor(filled ? onPrimary : primary);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(filled ? primary : panel);
        shape.setCornerRadius(dp(6));
        if (!filled) shape.setStroke(dp(1), outline);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33245BB5), shape, null));
        button.setOnClickListener(click -> { if (!busy) action.run(); });
        return button;
    }

    /**
     * Button that halves its alpha when disabled, so the enable() calls in refresh are visible.
     */
    static final class StateButton extends Button {
        StateButton(Context base) { super(base); }
        @Override public void setEnabled(boolean value) {
            super.setEnabled(value);
            setAlpha(value ? 1f : 0.5f);
        }
    }

    Button pointButton(String text, String description, int icon, Runnable action) {
        Button button = button(text, false, action);
        button.setContentDescription(description);
        button.setPadding(dp(4), dp(6), dp(4), dp(6));
        button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        button.setCompoundDrawableTintList(ColorStateList.valueOf(primary));
        button.setCompoundDrawablePadding(dp(2));
        return button;
    }

    /**
     * Switches between alignment and reading. Reading needs a valid grid from the photo view;
     * leaving reading on an axis with no usable reference jumps to the board's base axis at
     * position 0.
     */
    void toggleReading() {
        if (bitmap == null || busy) return;
        if (!reading) {
            if (photo.grid == null || !photo.grid.valid()) {
                message(UiTranslations.t(
                        "Для чтения нужен более чёткий снимок лезвия. Уменьшите масштаб "
                                + "фото или выберите фото крупнее."));
                return;
            }
            reading = true;
            aligned = true;
        } else {
            if (!referenceReady() && work.board != null && work.board.baseAxis >= 0) {
                activeAxis = work.board.baseAxis;
                position = 0;
            }
            aligned = false;
            reading = false;
        }
        refresh();
    }
    /**
     * Spinner adapter using the platform's simple item and dropdown layouts.
     */
    ArrayAdapter<String> adapter(String[] values) { ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values); adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); return adapter; }
    /**
     * Resolves a file inside this session's directory; throws when the provider cannot give the
     * directory.
     */
    File file(String name) throws IOException { return new File(PhotoProvider.directory(this, session), name); }
    File photoFile() throws IOException { return file("photo.png"); }

    /**
     * Before references load, every axis gets its initial pattern. Afterwards, axes the board does
     * not support become all-unknown, so no depth can be entered for them.
     */
    void resetPatterns() {
        for (int i = 0; i < patterns.length; i++) {
            patterns[i] = work.referencesLoaded && work.board != null && !work.board.supported(i)
                    ? PhotoProfile.unknown(profile.axes.get(i).count)
                    : profile.axes.get(i).initialPattern();
        }
    }

    /**
     * Runs on the worker thread. It opens the reference database read-only, finds the card named
     * by the photoCard extra, and for each of its diagrams decodes the image and reads its overlay
     * geometry. It returns one slot per axis; all slots stay null when the card row is missing.
     * Database errors surface as RuntimeException and are rethrown as IOException.
     */
    PhotoReference[] loadPhotoReferences() throws IOException {
        ReferenceDb db = new ReferenceDb();
        PhotoReference[] loaded = new PhotoReference[profile.axes.size()];
        try {
            db.db = SQLiteDatabase.openDatabase(
                    new File(getFilesDir(), "reference-v2.sqlite").getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY
                            | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            Map<String, String> card = db.one("SELECT * FROM ICCrd WHERE CardID=?",
                    String.valueOf(getIntent().getIntExtra("photoCard", 0)));
            if (card.isEmpty()) return loaded;
            for (Map<String, String> diagram : db.diagrams(ReferenceDb.str(card, "ICCardNumber"),
                    getIntent().getIntExtra("photoExternal", 0))) {
                byte[] bytes = db.diagramAsset(ReferenceDb.str(diagram, "name"));
                Bitmap candidate = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Diagrams whose image is missing or cannot be decoded are skipped, leaving
                // earlier choices in place.
                if (candidate == null) continue;
                List<Map<String, String>> geometry = db.overlay(ReferenceDb.num(diagram, "ExternalID"));
                // Keep the first supported reference per axis; a later diagram
                // only replaces an axis that is still missing or unsupported.
                for (int i = 0; i < loaded.length; i++) {
                    if (loaded[i] != null && loaded[i].supported()) continue;
                    PhotoReference reference = new PhotoReference(candidate,
                            ReferenceDb.str(diagram, "name"), geometry, sourceAxes, card,
                            series, i);
                    // An unsupported reference still fills an empty slot, so every axis has some
                    // reference when any diagram decodes, but a supported one always wins.
                    if (loaded[i] == null || reference.supported()) loaded[i] = reference;
                }
            }
        } catch (RuntimeException error) {
            throw new IOException(UiTranslations.t(
                    "Рисунок InstaCode недоступен"), error);
        } finally {
            // Closes the database on every path, including the early return for a missing card.
            db.close();
        }
        return loaded;
    }

    /**
     * Job kind 4. A failure still builds a board from all-null references, so completeWork always
     * gets a board and the screen marks every axis unusable instead of stopping.
     */
    void loadReferences() {
        beginWork(4);
        message(UiTranslations.t("Загрузка рисунка InstaCode…"));
        worker.execute(() -> {
            try {
                work.references = loadPhotoReferences();
                work.board = new PhotoBoard(profile, work.references);
            } catch (IOException unavailable) {
                work.references = new PhotoReference[profile.axes.size()];
                work.board = new PhotoBoard(profile, work.references);
            }
            work.done(null, null, null);
        });
    }

    /**
     * True only when the board exists and can read the active axis.
     */
    boolean referenceReady() { return work.board != null && work.board.supported(activeAxis); }

    /** Known positions are only valid on axes the board supports. */
    boolean referencePatternsValid() {
        if (!work.referencesLoaded || work.board == null) return false;
        for (int i = 0; i < patterns.length; i++) {
            if (PhotoProfile.known(patterns[i]) > 0 && !work.board.supported(i)) return false;
        }
        return true;
    }

    /**
     * Clears the shown photo and draws the board alone, then decodes photo.png as job kind 1 if it
     * exists. With no saved photo the screen drops back to alignment and waits for camera or
     * gallery.
     */
    void loadCurrent() {
        bitmap = null;
        photo.setBoard(work.board, patterns, activeAxis, overlayOpacity);
        photo.image(null, axis(), null, patterns[activeAxis]);
        refresh();
        try {
            File current = photoFile();
            if (!current.isFile()) { aligned = false; reading = false; refresh(); return; }
            beginWork(1);
            worker.execute(() -> {
                try { work.done(decode(current), null, null); }
                catch (IOException | RuntimeException | OutOfMemoryError damaged) {
                    work.done(null, null, UiTranslations.t(
                            "Фото недоступно. Выберите снимок ещё раз."));
                }
            });
        } catch (IOException missing) {
            aligned = false; reading = false; refresh();
            message(UiTranslations.t("Фото недоступно. Выберите снимок ещё раз."));
        }
    }

    /**
     * Clears the previous job's outputs so completeWork cannot mix results from two jobs.
     */
    void beginWork(int kind) {
        work.kind = kind;
        work.running = true;
        work.image = null;
        work.error = null;
        work.result = null;
        setBusy(true);
    }

    /**
     * Runs on the main thread once a job has finished. It copies and clears the outputs before
     * acting, because drainImport below may start a new job through beginWork. Calling it again,
     * or with no finished job, does nothing.
     */
    void completeWork() {
        if (work.running || work.kind == 0) return;
        int kind = work.kind;
        Bitmap image = work.image;
        String result = work.result;
        String error = work.error;
        work.kind = 0;
        work.image = null;
        work.error = null;
        work.result = null;
        setBusy(false);
        if (error != null) {
            // A failed decode of the saved photo with nothing on screen sends the user back to
            // alignment.
            if (kind == 1 && bitmap == null) { aligned = false; reading = false; refresh(); }
            message(error);
            // A queued import takes priority over reloading the old photo.
            if (drainImport()) return;
            // After a failed import with no photo shown, the saved photo is decoded again if one
            // exists.
            if (kind != 1 && bitmap == null) loadCurrent();
            return;
        }
        if (kind == 4) {
            // Marks references ready, which lets drainImport and importPhoto proceed.
            work.referencesLoaded = true;
            // Axes without a supported reference are marked unknown.
            for (int i = 0; i < patterns.length; i++) {
                if (!work.board.supported(i))
                    patterns[i] = PhotoProfile.unknown(profile.axes.get(i).count);
            }
            // If the active axis cannot be read but the board has a base axis, reading starts
            // there.
            if (!referenceReady() && work.board.baseAxis >= 0) {
                activeAxis = work.board.baseAxis;
                position = 0;
            }
            if (drainImport()) return;
            // loadCurrent may itself start a kind 1 job; the message is set after it so it
            // replaces the loading text.
            loadCurrent();
            message(UiTranslations.t(referenceReady()
                    ? "Исходный рисунок InstaCode готов. Выберите фото и совместите лезвия."
                    : "Для этой стороны не удалось связать исходный рисунок с размерами. "
                    + "Выберите другой профиль."));
        } else if (kind == 1) {
            // Re-shows the saved photo and keeps its saved placement.
            showImage(image, false);
        } else if (kind == 2) {
            // A new photo invalidates all readings, which return to initial values or to unknown
            // on unsupported axes.
            resetPatterns();
            for (int i = 0; i < patterns.length; i++) {
                if (!work.board.supported(i))
                    patterns[i] = PhotoProfile.unknown(profile.axes.get(i).count);
            }
            showImage(image, true);
            message("");
        }
        // Starts an import that was queued while this job ran.
        drainImport();
    }

    /**
     * Runs the single queued import once nothing is running and references are loaded. It returns
     * true when an import started, so the caller skips its own follow-up.
     */
    boolean drainImport() {
        if (!work.importQueued || busy || !work.referencesLoaded) return false;
        Uri next = work.queuedUri;
        work.importQueued = false;
        work.queuedUri = null;
        importPhoto(next);
        return true;
    }

    /**
     * Puts a bitmap into the photo view. When replaced is true, or the saved placement is invalid,
     * the view picks a fresh placement and reading stops.
     */
    void showImage(Bitmap value, boolean replaced) {
        bitmap = value;
        if (replaced || !PhotoPlacement.valid(placement)) {
            placement = null;
            aligned = false;
            reading = false;
        }
        photo.setBoard(work.board, patterns, activeAxis, overlayOpacity);
        photo.image(value, axis(), placement, patterns[activeAxis]);
        // Reads the placement back from the view, so saved state matches what the view actually
        // uses, including a freshly chosen one.
        placement = photo.savePlacement();
        refresh();
    }

    /**
     * Brings every view into line with the shared state. It clamps position, moves the photo view
     * to the right container, sets titles, enabled states and spinner contents, and shows any
     * notice. Returns early if onCreate has not built the views yet.
     */
    void refresh() {
        if (photo == null || readingLayout == null) return;
        int points = axis().count;
        // Clamps position to 0..count-1; an axis with count 0 gives position 0.
        position = Math.max(0, Math.min(Math.max(0, points - 1), position));
        photo.calibrating = !reading;
        photo.selected = position;
        photo.pattern = patterns[activeAxis];
        photo.setBoard(work.board, patterns, activeAxis, overlayOpacity);
        if (reading) {
            readingLayout.attachPhoto();
        } else if (photo.getParent() != alignmentImage) {
            if (photo.getParent() instanceof ViewGroup)
                ((ViewGroup) photo.getParent()).removeView(photo);
            alignmentImage.addView(photo, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        alignmentScroll.setVisibility(reading ? View.GONE : View.VISIBLE);
        readingLayout.setVisibility(reading ? View.VISIBLE : View.GONE);
        changePhoto.setVisibility(reading ? View.VISIBLE : View.GONE);
        apply.setVisibility(reading ? View.VISIBLE : View.GONE);
        toolbarTitle.setTextSize(reading ? 16 : 20);
        // In reading mode the title shows axis letter and position, for example axis 1 at position
        // 4 of 10 gives "B - 5/10".
        toolbarTitle.setText(reading ? (char) ('A' + activeAxis)
                + " - " + (position + 1) + "/" + axis().count
                : UiTranslations.t("По фото - Бета"));
        toolbarTitle.setContentDescription(reading
                ? UiTranslations.t("Сторона ") + (char) ('A' + activeAxis)
                + UiTranslations.t(", точка ") + (position + 1)
                + UiTranslations.t(" из ") + axis().count
                : UiTranslations.t("По фото"));
        mode.setEnabled(!busy && bitmap != null && axis().supported() && referenceReady());
        changePhoto.setEnabled(!busy && bitmap != null);
        enable(alignmentControls, !busy && bitmap != null
                && axis().supported() && referenceReady());
        enable(readingControls, !busy && bitmap != null && reading && aligned);
        depthUp.setEnabled(!busy && bitmap != null && reading && aligned && referenceReady());
        depthDown.setEnabled(depthUp.isEnabled());
        instructions.setText(!axis().supported() ? axis().unavailable
                : UiTranslations.t(work.referencesLoaded && !referenceReady()
                ? "Не удалось подготовить схему для этой стороны. Выберите другой профиль."
                : "Перемещайте фото одним пальцем; двумя - поворачивайте и меняйте масштаб."));
        // Guards the setAdapter and setSelection calls below from being read as user edits.
        binding = true;
        String[] choices = new String[axis().symbols.length + 1];
        choices[0] = UiTranslations.t("? - неизвестно");
        int selected = 0;
        for (int i = 0; i < axis().symbols.length; i++) {
            choices[i + 1] = axis().symbols[i] + " - "
                    + PhotoProfile.mm(axis().depths[i]) + UiTranslations.t(" мм");
            // Selects the row for the stored symbol; '?' or an unmatched char leaves row 0
            // selected.
            if (position < patterns[activeAxis].length()
                    && patterns[activeAxis].charAt(position) == axis().symbols[i].charAt(0))
                selected = i + 1;
        }
        depthChoice.setAdapter(adapter(choices));
        depthChoice.setSelection(selected);
        depthChoice.setEnabled(!busy && bitmap != null && reading && aligned && axis().supported()
                && referenceReady());
        binding = false;
        String message = "";
        // A missing reference outranks the photo-coverage notice, so only one message shows at a
        // time.
        if (work.referencesLoaded && !referenceReady()) {
            message = UiTranslations.t("Для этой стороны глубины недоступны.");
        } else if (reading && bitmap != null && aligned && !photoCoversPattern()) {
            message = UiTranslations.t(
                    "Поместите точки на фото или задайте «?».");
        }
        readingNotice.setText(message);
        readingNotice.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        detail.invalidate();
        refreshApply();
    }

    /**
     * Uses the same conditions as apply, so the button is enabled exactly when apply would accept.
     */
    void refreshApply() {
        if (apply != null) {
            apply.setEnabled(!busy && bitmap != null && aligned && reading
                    && profile.valid(pattern()) && PhotoProfile.known(pattern()) > 0
                    && referencePatternsValid()
                    && photoCoversPattern());
        }
    }

    /**
     * Every known depth on every axis, not just the active one, must lie inside the photo; '?'
     * positions are ignored.
     */
    boolean photoCoversPattern() {
        if (bitmap == null) return false;
        for (int side = 0; side < patterns.length; side++) {
            for (int point = 0; point < patterns[side].length(); point++) {
                char depth = patterns[side].charAt(point);
                if (depth != '?' && !photo.containsDepth(side, point, depth)) return false;
            }
        }
        return true;
    }
    /**
     * Joins the per-axis strings with ';', the form apply returns as photoPattern.
     */
    String pattern() { return TextUtils.join(";", patterns); }
    /**
     * Writes one depth at the active position. A depth whose point falls outside the photo is
     * refused with a notice and the stored value stays as it was.
     */
    void setValue(char depth) {
        if (!reading || !aligned || busy || bitmap == null || !referenceReady()) return;
        if (depth != '?' && !photo.containsDepth(position, depth)) {
            refresh();
            // refresh is called before this text is set, so this notice replaces whatever refresh
            // put there.
            readingNotice.setText(UiTranslations.t(
                    "Точка вне фото. Совместите снимок или выберите другую глубину."));
            readingNotice.setVisibility(View.VISIBLE);
            return;
        }
        char[] chars = patterns[activeAxis].toCharArray();
        chars[position] = depth;
        patterns[activeAxis] = new String(chars);
        refresh();
        message(depth == '?'
                ? UiTranslations.t("Позиция ") + (position + 1)
                + UiTranslations.t(" неизвестна. Увеличьте фото или выберите глубину списком.")
                : UiTranslations.t("Позиция ") + (position + 1)
                + ": " + depth + " - " + PhotoProfile.mm(axis().depth(depth))
                + UiTranslations.t(" мм"));
    }

    /**
     * Converts a screen up or down press into a symbol step. If the locked grid's p[5] is smaller
     * than its p[1], the sign is reversed, so the buttons keep following the screen whichever way
     * the grid lies.
     */
    void stepDepth(int screenDirection) {
        if (!reading || !aligned || busy || !referenceReady()) return;
        PhotoProfile.Grid lockedGrid = photo.fixedGrid(activeAxis);
        int direction = (lockedGrid.p[5] >= lockedGrid.p[1] ? 1 : -1)
                * screenDirection;
        setValue(axis().step(patterns[activeAxis].charAt(position), direction));
    }

    void setDetailZoom(float value) {
        detail.zoom = value;
        detail.invalidate();
    }

    /**
     * Walks all positions of all axes as one ring. For example, with axis lengths 5 and 6 the
     * total is 11; from axis 1 position 5 (index 10) a step of +1 wraps to axis 0 position 0, and
     * -1 from index 0 gives index 10.
     */
    void move(int delta) {
        if (!reading || busy) return;
        int linear = 0;
        for (int i = 0; i < activeAxis; i++) linear += patterns[i].length();
        linear += position;
        int total = 0;
        for (String onePattern : patterns) total += onePattern.length();
        if (total == 0) return;
        // Adding total before the second modulo keeps the result non-negative when delta is
        // negative.
        linear = ((linear + delta) % total + total) % total;
        for (int i = 0; i < patterns.length; i++) {
            if (linear < patterns[i].length()) { activeAxis = i; position = linear; break; }
            linear -= patterns[i].length();
        }
        refresh();
    }

    /**
     * Rotation works only in alignment mode and only once the view has a placement.
     */
    void rotatePhoto(int direction) {
        if (!busy && !reading && photo.placement != null)
            photo.adjust(0, 0, 1, direction);
    }

    /**
     * Hides the status line for null or empty text, so message("") clears it.
     */
    void message(String text) {
        if (status == null) return;
        status.setText(text);
        status.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Disables the camera and gallery actions and touch on the photo, then refreshes so every
     * other control follows busy.
     */
    void setBusy(boolean value) {
        busy = value;
        enable(actions, !value);
        photo.setEnabled(!value);
        refresh();
    }

    /**
     * Sets enabled on a view and, recursively, on all of its children.
     */
    void enable(View view, boolean value) {
        view.setEnabled(value);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                enable(((ViewGroup) view).getChildAt(i), value);
        }
    }

    /**
     * Creates an empty camera.jpg first so the provider URI points at a real file. The content URI
     * names the session directory, and the read and write grant flags together with the ClipData
     * let the camera app write the capture there.
     */
    void camera() {
        try {
            File output = file("camera.jpg");
            try (FileOutputStream create = new FileOutputStream(output)) { create.flush(); }
            Uri uri = Uri.parse("content://" + getPackageName() + ".photos/"
                    + session + "/camera.jpg");
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            capture.setClipData(ClipData.newRawUri("key-photo", uri));
            startActivityForResult(capture, CAMERA);
        } catch (ActivityNotFoundException missing) {
            message(UiTranslations.t("Камера не найдена. Выберите фото из галереи."));
        } catch (IOException | SecurityException unavailable) {
            message(UiTranslations.t(
                    "Камера не открылась. Повторите или выберите фото из галереи."));
        }
    }

    /**
     * Asks for an openable image through the document picker with read permission.
     */
    void gallery() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(pick, GALLERY); }
        catch (ActivityNotFoundException missing) {
            message(UiTranslations.t(
                    "Галерея недоступна. Попробуйте сделать снимок."));
        }
    }

    /**
     * Handles only the two request codes. The camera grant is revoked on every camera result,
     * including cancel. A cancel leaves the current photo and readings untouched.
     */
    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != CAMERA && request != GALLERY) return;
        if (request == CAMERA) revokeUriPermission(Uri.parse("content://"
                + getPackageName() + ".photos/" + session + "/camera.jpg"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (result != RESULT_OK) {
            message(UiTranslations.t("Выбор фото отменён. Текущий снимок сохранён."));
            return;
        }
        if (request == GALLERY && (data == null || data.getData() == null)) {
            message(UiTranslations.t("Фото не выбрано. Повторите выбор."));
            return;
        }
        // A null source means import from camera.jpg, which the camera app has just written.
        importPhoto(request == CAMERA ? null : data.getData());
    }

    /**
     * Job kind 2. When a job is running or references are not yet loaded, the source is parked in
     * the single queue slot, so a newer pick replaces an older queued one.
     */
    void importPhoto(Uri source) {
        if (busy || !work.referencesLoaded) {
            work.importQueued = true;
            work.queuedUri = source;
            return;
        }
        beginWork(2);
        message(UiTranslations.t("Подготовка фото…"));
        worker.execute(() -> {
            File temporary = null;
            try {
                // A camera import reads camera.jpg in place; a gallery import copies into
                // import-image first.
                temporary = file(source == null ? "camera.jpg" : "import-image");
                if (source != null) {
                    try (InputStream input = getContentResolver().openInputStream(source);
                            FileOutputStream output = new FileOutputStream(temporary)) {
                        // openInputStream can return null, which is treated as a failed import.
                        if (input == null) throw new IOException();
                        byte[] buffer = new byte[32 * 1024];
                        long copied = 0;
                        for (int read; (read = input.read(buffer)) != -1;) {
                            copied += read;
                            // Stops copying past 40 MiB (41,943,040 bytes), before a too-large
                            // file fills the session directory.
                            if (copied > 40L * 1024 * 1024) throw new IOException("large");
                            output.write(buffer, 0, read);
                        }
                    }
                }
                Bitmap normalized = decode(temporary);
                // The PNG is written to a temporary file and renamed into place,
                // so a failed import leaves the previous photo untouched.
                File output = photoFile();
                File staging = file("normalized.tmp");
                try (FileOutputStream encoded = new FileOutputStream(staging)) {
                    if (!normalized.compress(Bitmap.CompressFormat.PNG, 100, encoded))
                        throw new IOException();
                }
                // Os.rename replaces photo.png in one step, so a failure before this line leaves
                // the previous photo in place.
                Os.rename(staging.getAbsolutePath(), output.getAbsolutePath());
                temporary.delete();
                work.done(normalized, null, null);
            } catch (Exception | OutOfMemoryError damaged) {
                work.done(null, null, UiTranslations.t(
                        "Не удалось открыть фото. Выберите JPEG, PNG или поддерживаемый телефоном HEIC до 40 МБ."));
            }
        });
    }

    /**
     * Decodes a photo with bounded memory. It rejects tiny or oversized images, downsamples by
     * powers of two, then applies the EXIF orientation. For example, 6000x4000 gets inSampleSize 4
     * (6000/2 is still above 2400, 6000/4 = 1500 is not) and decodes to about 1500x1000.
     */
    static Bitmap decode(File file) throws IOException {
        if (file.length() < 16) throw new IOException("truncated image");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        // Rejects images under 16 pixels on a side or above 150 million pixels before any pixels
        // are loaded.
        if (bounds.outWidth < 16 || bounds.outHeight < 16
                || (long) bounds.outWidth * bounds.outHeight > 150_000_000L)
            throw new IOException("dimensions");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2400)
            options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) throw new IOException("format");
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        // A file with no readable EXIF keeps normal orientation instead of failing.
        try { orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); }
        catch (IOException ignored) { }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
            // Transpose and transverse are a quarter turn followed by a horizontal mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            default: break;
        }
        if (!matrix.isIdentity()) {
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may return the same object; it is recycled only when a new bitmap
            // replaced it.
            if (rotated != bitmap) bitmap.recycle();
            bitmap = rotated;
        }
        return bitmap;
    }

    /**
     * Returns the series and joined pattern only when every check shown by refreshApply passes:
     * aligned reading, a pattern the profile accepts, at least one known depth, no known depth on
     * an unsupported axis, and every known depth inside the photo.
     */
    void apply() {
        if (busy || bitmap == null || !aligned || !reading || !profile.valid(pattern())
                || PhotoProfile.known(pattern()) == 0 || !referencePatternsValid()
                || !photoCoversPattern()) return;
        setResult(RESULT_OK, new Intent().putExtra("photoSeries", series).putExtra("photoPattern", pattern()));
        finish();
    }

    /**
     * Checks the session again on each resume, so an expired session closes the screen even when
     * it returns from the background.
     */
    @Override protected void onResume() {
        super.onResume();
        if (authenticationRequired() && !new SessionStore(this).accessAllowed()) finish();
    }

    /**
     * Hands the work object to the next instance, which adopts it in onCreate.
     */
    @Override public Object onRetainNonConfigurationInstance() { return work; }

    /**
     * profile is null when onCreate closed the screen early; nothing is saved then.
     */
    @Override public void onSaveInstanceState(Bundle saved) {
        if (profile != null) {
            saved.putBoolean("importQueued", work.importQueued);
            saved.putParcelable("queuedUri", work.queuedUri);
            saved.putInt("overlayOpacity", overlayOpacity);
            saved.putFloat("detailZoom", detail.zoom);
            saved.putString("session", session);
            saved.putInt("axis", activeAxis);
            saved.putInt("position", position);
            saved.putBoolean("reading", reading);
            saved.putBoolean("aligned", aligned);
            // Lets the next onCreate tell that an import was in flight, which matters if the work
            // object is lost.
            saved.putBoolean("importing", work.kind == 2);
            // Saved so onCreate can detect that a retained import finished after this state was
            // written.
            saved.putLong("photoRevision", work.revision);
            saved.putFloatArray("photoPlacement", placement);
            for (int i = 0; i < patterns.length; i++) saved.putString("pattern" + i, patterns[i]);
        }
        super.onSaveInstanceState(saved);
    }

    /**
     * On a real finish, queues removal of the session files on the worker, behind any running job.
     * The deletion runs only when the directory lies under cache/photo-decode.
     */
    @Override public void onDestroy() {
        if (isFinishing() && session != null) worker.execute(() -> {
            try {
                File directory = PhotoProvider.directory(this, session);
                File parent = new File(getCacheDir(), "photo-decode");
                if (!directory.getCanonicalPath().startsWith(parent.getCanonicalPath() + File.separator))
                    return;
                for (String name : new String[]{"camera.jpg", "import-image",
                        "normalized.tmp", "photo.png"}) new File(directory, name).delete();
                if (profile != null)
                    for (int i = 0; i < profile.axes.size(); i++)
                        new File(directory, "axis-" + i + ".png").delete();
                directory.delete();
            } catch (IOException ignored) { }
        });
        if (work.owner == this) work.owner = null;
        // shutdown lets already-queued tasks, including the cleanup above, finish; the executor
        // stays alive only across a configuration change.
        if (isFinishing() || !isChangingConfigurations()) worker.shutdown();
        super.onDestroy();
    }

    /**
     * Job state shared by successive activity instances across configuration changes. Outputs are
     * written only on the main thread inside done's post, and kind stays non-zero until
     * completeWork consumes them.
     */
    static final class PhotoWork {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        PhotoDecodeActivity owner;
        int kind;
        boolean running;
        Bitmap image;
        String result;
        String error;
        boolean importQueued;
        Uri queuedUri;
        boolean referencesLoaded;
        PhotoReference[] references;
        PhotoBoard board;
        long revision;

        /**
         * Runs on the worker and posts the outputs to the main thread. If no live owner exists,
         * the results wait here until the next onCreate calls completeWork.
         */
        void done(Bitmap decoded, String selected, String failure) {
            new Handler(Looper.getMainLooper()).post(() -> {
                running = false;
                image = decoded;
                result = selected;
                error = failure;
                // Counts successful imports, so onCreate can tell when saved readings belong to an
                // older photo.
                if (kind == 2 && failure == null) revision++;
                PhotoDecodeActivity current = owner;
                if (current == null || current.isDestroyed() || current.isFinishing()) return;
                current.completeWork();
            });
        }
    }
}
