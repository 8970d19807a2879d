package ru.belrolix.instacode;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    /**
     * Single thread, so tasks run in submission order; onDestroy relies on this to run
     * database.close only after every task queued before it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ReferenceDb database = new ReferenceDb();
    private final ArrayDeque<Screen> back = new ArrayDeque<>();
    /**
     * Four slots, matching the four wafer filter arrays that openWaferLocations compares against
     * vehicleSelection.
     */
    private final String[] vehicleDrafts = {"", "", "", ""};
    private final int[] vehicleSelection = new int[4];
    private DiagramView viewer;
    private String viewerAsset = "";
    private String viewerBitting = "";
    private int viewerCard;
    private int viewerSeries;
    private float[] viewerViewport;
    private Bundle pendingPhoto;
    private MachinePanel machinePanel;
    private Dialog viewerDialog;
    private Screen screen = new Screen(0, "", 0, "");
    private String savedCode = "";
    private ArrayList<Bundle> codeMatches;
    private String codeMatchStatus = "";
    private volatile int generation;
    private final Map<Integer, String[]> reversePatterns = new HashMap<>();
    private final Set<Integer> reverseRequested = new HashSet<>();
    private int text;
    private boolean ready = false;

    void blankScreen(int id) {
        LinearLayout c = document();
        if (!database.visibleBlank(id)) { paragraph(c, UiTranslations.t("Заготовка недоступна.")); return; }
        Map<String, String> g = database.one("SELECT * FROM ICKgr WHERE KeyBlankGroupID=?", String.valueOf(id));
        if (g.isEmpty()) { paragraph(c, UiTranslations.t("Заготовка не найдена")); return; }
        List<BlankCatalog.Group> groups = database.blankGroup(id);
        List<BlankCatalog.Variant> variants = new ArrayList<>();
        for (BlankCatalog.Group group : groups) variants.addAll(group.variants);
        BlankCatalog.Variant primary = null;
        // Choosing the primary variant: first try an exact source match. An empty blankArticle
        // accepts any article from that source.
        for (BlankCatalog.Variant v : variants) {
            if (v.source == screen.blankSource
                    && (screen.blankArticle.isEmpty() || screen.blankArticle.equals(v.article))) {
                primary = v; break;
            }
        }
        // Then the first non-OEM Silca variant, then the first variant of any kind. primary stays
        // null only when the group has no variants.
        if (primary == null) {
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
        // image() returns without adding a view when the data is null or cannot be decoded, so a
        // missing picture leaves no gap.
        image(c,database.image(ReferenceDb.num(g,"BlankPictureNo")),
                UiTranslations.t("Изображение исходной каталожной группы"),250);
        // The profile section appears only for a positive picture number.
        if (ReferenceDb.num(g,"ProfilePictureNo")>0) {
            heading(c,UiTranslations.t("Профиль"));
            image(c,database.image(ReferenceDb.num(g,"ProfilePictureNo")),
                    UiTranslations.t("Сечение профиля заготовки"),110);
        }
        space(c,12);
        // Stored widths and lengths are in hundredths of a millimetre, so "1234" shows as "12.34".
        // Non-numeric text shows "-".
        paragraph(c,UiTranslations.t("Ширина: ")+measure(ReferenceDb.str(g,"BladeWidth"))
                +UiTranslations.t(" мм - Длина: ")+measure(ReferenceDb.str(g,"BladeLength"))+UiTranslations.t(" мм"));
        heading(c,UiTranslations.t("Подходящие серии"));
        // DISTINCT lists each series once. The list is capped at 80 rows, and series whose entry
        // lookup returns null are skipped.
        for (Map<String,String> r : database.rows(
                "SELECT DISTINCT s.SeriesID FROM ICSkb b JOIN ICSer s USING(SeriesID) WHERE b.KeyBlankGroupID=? AND "
                        + database.seriesScopeSql() + " ORDER BY s.SeriesID LIMIT 80",
                String.valueOf(id))) {
            ReferenceDb.Entry e = database.entry(ReferenceDb.num(r,"SeriesID"));
            if (e==null) continue;
            c.addView(button(e.description+" - "+e.brands,false,()->navigate("series",e.s.id,"")),
                    new LinearLayout.LayoutParams(-1,-2));
            space(c,8);
        }
    }

    void openBlank(BlankCatalog.Variant variant) {
        openBlank(variant, 0, false);
    }

    void openBlank(BlankCatalog.Variant variant, int seriesId, boolean fallback) {
        // Inputs are stored into the current screen before it is pushed, so going back restores
        // what was typed.
        rememberInputs();
        back.push(screen);
        screen = new Screen(screen.tab, "blank", variant.group, "");
        screen.blankSource = variant.source;
        screen.blankArticle = variant.article;
        screen.blankSeries = seriesId;
        screen.blankSeriesFallback = fallback;
        render();
    }

    void renderBlankGroups(LinearLayout parent, List<BlankCatalog.Group> groups,
                           int seriesId, boolean fallback) {
        // The first displayed variant is always shown. The rest sit behind a toggle, and the
        // toggle exists only when there are two or more.
        List<BlankCatalog.Variant> variants = database.displayedBlanks(groups);
        if (variants.isEmpty()) return;
        renderBlankLink(parent, variants.get(0), seriesId, fallback);
        if (variants.size() == 1) return;
        Button toggle = button(UiTranslations.t("Другие варианты заготовок"), false, null);
        toggle.setTag("blankVariantsToggle");
        toggle.setMinHeight(dp(48)); toggle.setMinimumHeight(dp(48));
        parent.addView(toggle, new LinearLayout.LayoutParams(-1,-2));
        LinearLayout body=column(); body.setTag("blankVariantsBody");
        parent.addView(body, new LinearLayout.LayoutParams(-1,-2));
        // The expanded flag lives on the Screen, so it survives re-render and state saving. The
        // body is filled on first expansion only and never cleared; later toggles just show or
        // hide it.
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
        parent.addView(button, new LinearLayout.LayoutParams(-1,-2)); space(parent,6);
    }

    void renderNotes(LinearLayout parent, List<ReferenceNotes.Item> notes) {
        if (notes.isEmpty()) return;
        space(parent,12);
        Button toggle=button(UiTranslations.t("Заметки - ")+notes.size(),false,null);
        parent.addView(toggle,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout body=column();
        parent.addView(body,new LinearLayout.LayoutParams(-1,-2));
        // Unlike blank variants, the notes body is cleared and rebuilt on every toggle. A
        // collapsed list therefore holds no views.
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

    void image(LinearLayout parent, byte[] data, String description, int height) {
        if (data == null) return;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) return;
        ImageView v = new ImageView(this);
        v.setImageBitmap(bitmap);
        v.setContentDescription(description);
        v.setBackground(shape(0xffffffff,0,12));
        v.setPadding(dp(10), dp(10), dp(10), dp(10));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        parent.addView(v, new LinearLayout.LayoutParams(-1, dp(height)));
        // The enlarged dialog reuses the already decoded bitmap rather than decoding again.
        v.setOnClickListener(x -> {
            Dialog d = new Dialog(this);
            ImageView large = new ImageView(this);
            large.setImageBitmap(bitmap);
            large.setBackgroundColor(0xffffffff);
            large.setScaleType(ImageView.ScaleType.FIT_CENTER);
            large.setContentDescription(description);
            d.setContentView(large);
            if (d.getWindow()!=null) d.getWindow().setLayout(-1,-1);
            large.setOnClickListener(y->d.dismiss());
            d.show();
            // The full-screen size is set again after show() so it also holds once the window is
            // displayed.
            if (d.getWindow()!=null) d.getWindow().setLayout(-1,-1);
        });
    }

    /**
     * An empty string gives a zero-length array; String.split would give one empty element.
     */
    static String[] split(String s) { return s.isEmpty()?new String[0]:s.split(";"); }

    static String measure(String value) {
        // Locale.ROOT keeps the decimal point a dot whatever the device locale is.
        try { return String.format(Locale.ROOT,"%.2f",Double.parseDouble(value)/100); }
        catch (NumberFormatException e) { return "-"; }
    }

    void openWaferLocations() {
        // Wafer locations open only from a root screen (empty type).
        if (!screen.type.isEmpty()) return;
        rememberInputs();
        Screen previous=screen;
        back.push(previous);
        screen=new Screen(0,"wafers",0,"");
        // The previous wafer choice is carried over only when filters were set for the same
        // vehicle selection and pendingVehicleInput() is negative.
        if(previous.waferFiltersSet&&Arrays.equals(previous.waferRootFilters,vehicleSelection)
                &&pendingVehicleInput()<0) screen.copyWaferChoice(previous);
        render();
    }

    void goBack() {
        rememberInputs();
        Screen leaving=screen;
        // An empty back stack falls back to a fresh root screen on the same tab.
        screen = back.isEmpty() ? new Screen(screen.tab,"",0,"") : back.pop();
        // Leaving the wafer screen for the root hands its choice back to the root.
        if(leaving.type.equals("wafers")&&screen.type.isEmpty())
            screen.copyWaferChoice(leaving);
        // The hu162 draft is passed down only to a screen with the same id. It is copied, so the
        // two screens never share one Bundle.
        if(leaving.type.equals("hu162")&&screen.id==leaving.id)
            screen.hu162Draft=new Bundle(leaving.hu162Draft);
        render();
    }

    @Override public void onBackPressed() {
        // The system back action is taken over only once ready and off the root screen.
        if (ready && !screen.type.isEmpty()) goBack();
        else super.onBackPressed();
    }

    /**
     * rememberInputs runs before the drafts and the screen are written, so the bundle holds the
     * latest typed text.
     */
    @Override public void onSaveInstanceState(Bundle out) {
        out.putBundle("pendingPhoto",pendingPhoto);
        out.putInt("searchScopeVersion",2);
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
        // A live viewer gives its current viewport; otherwise the last stored one is saved.
        out.putFloatArray("viewerViewport",viewer!=null?viewer.saveViewport():viewerViewport);
        out.putInt("tab", screen.tab); out.putString("type", screen.type);
        out.putInt("id", screen.id); out.putString("code", screen.code);
        screen.saveWorkspace(out);
        out.putString("query", savedCode);
        out.putParcelableArrayList("codeMatches",codeMatches);
        out.putString("codeMatchStatus",codeMatchStatus);
        // The back stack is written as back0..backN-1 in ArrayDeque iteration order, which starts
        // at the most recently pushed screen. back0 is the screen goBack would return to first.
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

    @Override public void onDestroy() {
        if(machinePanel!=null) machinePanel.stop();
        if(viewerDialog!=null) viewerDialog.dismiss();
        // Bumped before the close is queued. Volatile, so a read on the worker thread sees the new
        // value.
        generation++;
        // shutdown() still runs tasks already queued, so the close submitted here is not dropped.
        worker.execute(database::close);
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Per-screen navigation and input state. saveWorkspace and restoreWorkspace must use the same
     * keys, or a field comes back as its default after recreation.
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

        Screen(int tab,String type,int id,String code) {
            this.tab=tab; this.type=type; this.id=id; this.code=code;
            // The editable draft starts as the code, and code mode is on only when a code was
            // given.
            draft=code; codeMode=!code.isEmpty();
        }
        void restoreWorkspace(Bundle b){
            Bundle h=b.getBundle("hu162Draft");
            hu162Draft=h==null?new Bundle():new Bundle(h);
            blankVariantsExpanded=b.getBoolean("blankVariantsExpanded");
            blankSeries=b.getInt("blankSeries");
            blankSeriesFallback=b.getBoolean("blankSeriesFallback");
            notesExpanded=b.getBoolean("notesExpanded");
            blankSource=b.getInt("blankSource");
            blankArticle=b.getString("blankArticle","");
            // Without a stored draft the screen's code is used; without a stored mode, code mode
            // follows whether the code is empty.
            pattern=b.getString("cutPattern",""); draft=b.getString("seriesCodeDraft",code);
            axis=b.getInt("cutAxis"); position=b.getInt("cutPosition");
            codeMode=b.getBoolean("seriesCodeMode",!code.isEmpty());
            waferApplication=b.getInt("waferApplication");
            waferFiltersSet=b.getBoolean("waferFiltersSet");
            waferUnavailableChoice=b.getBoolean("waferUnavailableChoice");
            int[] filters=b.getIntArray("waferFilters");
            int[] roots=b.getIntArray("waferRootFilters");
            String[] drafts=b.getStringArray("waferFilterDrafts");
            // Arrays are accepted only with exactly four elements; otherwise the defaults stay.
            // They are cloned so the screen does not share arrays with the Bundle.
            if(filters!=null&&filters.length==4)waferFilters=filters.clone();
            if(roots!=null&&roots.length==4)waferRootFilters=roots.clone();
            if(drafts!=null&&drafts.length==4)waferFilterDrafts=drafts.clone();
        }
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
         * Arrays are cloned so the two screens can change their filters independently.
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

    static class Row {
        String title; String subtitle; String detail; Runnable action;
        Row(String t,String s,String d,Runnable a){title=t;subtitle=s;detail=d;action=a;}
    }

    static class ReverseSession {
        final String pattern;
        final ReverseSearch.Result result;
        final CuttingTree.Plan plan;
        ReverseSession(String p,ReverseSearch.Result r,CuttingTree.Plan pl){
            pattern=p; result=r; plan=pl;
        }
    }
}
