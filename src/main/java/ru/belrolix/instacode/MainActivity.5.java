package ru.belrolix.instacode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Screen host. Each workspace rebuild reads and writes state in `screen`, so a rebuild keeps the
 * chosen mode, cut position, code and draft.
 */
public class MainActivity extends Activity {
    private final ReferenceDb database = new ReferenceDb();
    /**
     * Four vehicle filter values, passed in this order to VehicleCatalog.Selection when blanks are
     * chosen for a series.
     */
    private final int[] vehicleSelection = new int[4];
    /**
     * Keyed by series id. The stored parts are joined with ";" and used as the pattern only when
     * no code lookup gave one.
     */
    private final Map<Integer,String[]> reversePatterns = new HashMap<>();
    private final Set<Integer> reverseRequested = new HashSet<>();
    /**
     * Keyed by series id. A saved session is shown again only if its pattern still equals the
     * current reverse pattern.
     */
    private final Map<Integer,ReverseSession> reverseSessions = new HashMap<>();
    private final List<DiagramView> reverseDiagrams = new ArrayList<>();
    private final List<TextView> reverseDiagramNotes = new ArrayList<>();
    private List<Map<String,String>> reverseAxes = new ArrayList<>();
    private Screen screen = new Screen(0, "", 0, "");
    private LinearLayout body; private EditText workspaceCode;
    private TextView workspaceCodeStatus; private boolean workspaceReference; private LinearLayout referenceActions;
    private LinearLayout reverseActions; private LinearLayout reverseResults; private BittingEditor reverseEditor; private Button reverseRun; private TextView reverseStatus; private Button reverseCancel;
    private LinearLayout cutControls; private LinearLayout codeControls; private Button byCuts; private Button byCode;
    /**
     * Incremented on search cancel and on every mode switch. It is volatile, so other threads see
     * the new value.
     */
    private volatile int generation = 0; private int primary, onPrimary, text, muted, panel, outline;

    /**
     * Keeps the pattern that the stored search result and cutting plan belong to, so stale results
     * can be told apart.
     */
    static class ReverseSession { final String pattern; final ReverseSearch.Result result; final CuttingTree.Plan plan; ReverseSession(String p,ReverseSearch.Result r,CuttingTree.Plan pl){pattern=p;result=r;plan=pl;} }

    void workspaceScreen(){
        ReferenceDb.Entry e=database.entry(screen.id);
        if(e==null){ paragraph(document(), UiTranslations.t("Серия недоступна.")); return; }
        Map<String,String> card=database.one("SELECT * FROM ICCrd WHERE CardID=?",String.valueOf(e.s.card)); reverseAxes=database.cardAxes(e.s.card,e.s.id);
        // Any orientation other than landscape, including undefined, gets the single-column layout
        // where controls and diagrams share one container.
        LinearLayout left,right; boolean portrait=getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE;
        if(portrait){left=document();right=left;} else {WorkspacePanes p=new WorkspacePanes(this,"right".equals(AppAppearance.diagramSide(this)));body.addView(p,new LinearLayout.LayoutParams(-1,-1));left=p.controls;right=p.diagrams;}
        // Gives focus to the container so the code field does not take focus, or open the
        // keyboard, when the screen is built.
        left.setFocusableInTouchMode(true); left.requestFocus();
        TextView title=label(e.description,20,text,true); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); left.addView(title); space(left,4);
        TextView brand=label(e.brands,13,muted,false); brand.setMaxLines(1); brand.setEllipsize(TextUtils.TruncateAt.END); left.addView(brand); space(left,3);
        left.addView(label(UiTranslations.t("Карточка ")+e.cardNumber+UiTranslations.t(" - серия ")+e.s.id,13,muted,false)); space(left,8);

        // A card with zero total cuts is treated as a reference card, which changes the lookup
        // button and status wording. Manual-only series always start in cut mode.
        workspaceReference=ReferenceDb.num(card,"TotalNoOfCuts")==0; if(e.manualOnly)screen.codeMode=false; String pattern=screen.pattern, error="";
        // A stored code with no pattern is looked up again. If the lookup fails, the code is
        // cleared so the status shows the error rather than a stale code.
        if(pattern.isEmpty()&&!screen.code.isEmpty()&&!e.protectedData){BittingEngine.Result calculated=BittingEngine.lookup(e.s,screen.code,database);if(calculated.found())pattern=calculated.value;else{error=calculated.message;screen.code="";}}
        if(pattern.isEmpty()&&error.isEmpty()&&reversePatterns.containsKey(e.s.id))pattern=TextUtils.join(";",reversePatterns.get(e.s.id));
        // Cut editing needs unprotected data, at least one axis, a positive cut total, and a
        // positive cut count on every axis. Otherwise the screen is forced into code mode.
        boolean editable=!e.protectedData&&!reverseAxes.isEmpty()&&ReferenceDb.num(card,"TotalNoOfCuts")>0&&e.s.keyType!=18; for(Map<String,String> axis:reverseAxes)if(ReferenceDb.num(axis,"NoOfCuts")<=0)editable=false;
        // The editor's pattern replaces the input and is saved back, so diagrams and the screen
        // state use the editor's form of it.
        if(editable){reverseEditor=new BittingEditor(this,reverseAxes,pattern,text,muted,panel,outline,primary,onPrimary,this::cutsEdited,this::selectCutPosition);reverseEditor.select(screen.axis,screen.position);pattern=reverseEditor.pattern();screen.pattern=pattern;} else screen.codeMode=true;
        int machine=ReferenceDb.num(database.one("SELECT GUIExternalID FROM ICSer WHERE SeriesID=?",String.valueOf(e.s.id)),"GUIExternalID"); diagrams(right,card,reverseAxes,pattern,e.s.id,machine);

        LinearLayout modes=row(); byCuts=button(UiTranslations.t("Код по нарезке"),!screen.codeMode,()->setWorkspaceMode(false));byCode=button(UiTranslations.t("Нарезка по коду"),screen.codeMode,()->setWorkspaceMode(true));byCuts.setEnabled(editable);LinearLayout.LayoutParams first=new LinearLayout.LayoutParams(0,-2,1);first.rightMargin=dp(8);modes.addView(byCuts,first);modes.addView(byCode,new LinearLayout.LayoutParams(0,-2,1));left.addView(modes);space(left,10);
        if(e.manualOnly){byCuts.setText(UiTranslations.t("Ввод нарезки"));byCode.setVisibility(View.GONE);paragraph(left,UiTranslations.t("В разработке. Введите глубины для просмотра нарезки. Кодовая серия для этой привязки не подключена."));}
        if(editable){Button photo=button(UiTranslations.t("По фото"),false,()->openPhoto(e));photo.setMinHeight(dp(48));photo.setMinimumHeight(dp(48));left.addView(photo,new LinearLayout.LayoutParams(-1,-2));space(left,8);}
        if(editable&&Hu162Calculator.variant(e.s.card)!=null){Button hu=button(UiTranslations.t("Расчёт HU162 по пластинам"),false,this::openHu162);hu.setMinHeight(dp(48));hu.setMinimumHeight(dp(48));left.addView(hu,new LinearLayout.LayoutParams(-1,-2));space(left,8);}
        // Taps on diagram positions select that cut in the editor.
        cutControls=column();left.addView(cutControls,new LinearLayout.LayoutParams(-1,-2)); if(reverseEditor!=null){cutControls.addView(reverseEditor,new LinearLayout.LayoutParams(-1,-2));for(DiagramView diagram:reverseDiagrams)diagram.editPositions((a,p)->reverseEditor.select(a,p),0xFF245BB5);selectCutPosition();}
        // Cancelling increments the generation and drops the pending request for this screen
        // before the status is reset.
        reverseRun=button(UiTranslations.t("Найти подходящие коды"),true,this::runReverseSearch);if(e.manualOnly)reverseRun.setVisibility(View.GONE);cutControls.addView(reverseRun,new LinearLayout.LayoutParams(-1,-2));space(cutControls,6);reverseCancel=button(UiTranslations.t("Отменить поиск"),false,()->{generation++;reverseRequested.remove(screen.id);setReverseBusy(false);reverseStatus.setText(UiTranslations.t("Поиск отменён."));});reverseCancel.setVisibility(View.GONE);cutControls.addView(reverseCancel,new LinearLayout.LayoutParams(-1,-2));reverseStatus=label("",14,muted,false);reverseStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);cutControls.addView(reverseStatus);reverseActions=column();cutControls.addView(reverseActions);reverseResults=column();cutControls.addView(reverseResults);
        // View state saving is off so restoring the view hierarchy cannot overwrite the draft
        // taken from screen.draft. Each keystroke stores the draft and tells the user to press the
        // lookup button again. A protected series disables the field and overrides the status.
        left.addView(codeControls=column(),new LinearLayout.LayoutParams(-1,-2)); workspaceCode=field(codeControls,UiTranslations.t("Код с замка"),UiTranslations.t("Например, ")+e.s.start,screen.draft);workspaceCode.setImeOptions(workspaceCode.getImeOptions()|EditorInfo.IME_FLAG_NO_EXTRACT_UI); workspaceCode.setSaveEnabled(false); codeControls.addView(button(UiTranslations.t(workspaceReference?"Найти соответствие":"Найти нарезку"),true,this::lookupSeriesCode),new LinearLayout.LayoutParams(-1,-2)); space(codeControls,6);workspaceCodeStatus=label(!error.isEmpty()?error:(screen.code.isEmpty()?UiTranslations.t("Введите код и нажмите «Найти ")+(UiTranslations.t(workspaceReference?"соответствие":"нарезку"))+"».":UiTranslations.t("Код ")+screen.code+(reverseDiagrams.isEmpty()?UiTranslations.t(" - нарезка ")+spaced(pattern):"")),14,muted,false); workspaceCodeStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);codeControls.addView(workspaceCodeStatus);referenceActions=column();codeControls.addView(referenceActions,new LinearLayout.LayoutParams(-1,-2));if(!screen.code.isEmpty()&&error.isEmpty())showSeriesCodeResult(screen.code,pattern); workspaceCode.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){screen.draft=s.toString();workspaceCodeStatus.setText((screen.code.isEmpty()?"":UiTranslations.t(workspaceReference?"Показано соответствие для кода ":"На схеме код ")+screen.code+". ")+UiTranslations.t("Нажмите «Найти ")+(UiTranslations.t(workspaceReference?"соответствие":"нарезку"))+"».");}public void afterTextChanged(Editable s){}});if(e.protectedData){workspaceCode.setEnabled(false);workspaceCodeStatus.setText(UiTranslations.t("Исходная серия требует отдельного пароля. Нарезка недоступна."));}applyWorkspaceMode(); if(e.manualOnly)reverseRun.setVisibility(View.GONE); ReverseSession saved=reverseSessions.get(e.s.id); if(saved!=null&&saved.pattern.equals(reversePattern()))showReverseResults(e,saved); space(left,10); for(DiagramView diagram:reverseDiagrams){TextView note=label("",13,muted,false);setCutNote(note,diagram);reverseDiagramNotes.add(note);left.addView(note);} renderNotes(left,ReferenceNotes.series(database,e.s.id,vehicleChoice())); heading(left,UiTranslations.t(database.allCardBlanks&&!e.manualOnly?"Все заготовки карточки":"Заготовки для серии")); ReferenceDb.BlankSelection selection=database.seriesBlankSelection(e.s.id,new VehicleCatalog.Selection(vehicleSelection[0],vehicleSelection[1],vehicleSelection[2],vehicleSelection[3])); List<BlankCatalog.Group> blanks=selection.groups; if(selection.seriesFallback)paragraph(left,UiTranslations.t("Источник подбора: серия ISN ")+e.s.id+"."); if(database.allCardBlanks&&!e.manualOnly)paragraph(left,UiTranslations.t("Источник: все заготовки этой карточки в исходном каталоге.")); if(database.displayedBlanks(blanks).isEmpty())paragraph(left,UiTranslations.t(database.allCardBlanks&&!e.manualOnly?"В исходном каталоге нет заготовок для этой карточки.":"По правилам отбора подходящих заготовок нет.")); renderBlankGroups(left,blanks,e.s.id,selection.seriesFallback);
    }

    /**
     * The diagram's tag is expected to hold a String.
     */
    private void openWorkspaceDiagram(DiagramView v,ReferenceDb.Entry entry){openDiagram((String)v.getTag(),entry.s.card,v.bitting,entry.s.id,null);}

    // Validates the cutting job before opening the machine screen.
    private void openMachineJob(ReferenceDb.Entry entry,Map<String,String> card){String selected=reversePattern();try{new MachineCutJob(entry.s.id,card,reverseAxes,selected);navigate("machines",entry.s.id,selected);}catch(IllegalArgumentException ex){new AlertDialog.Builder(this).setTitle(UiTranslations.t("Задание нарезки")).setMessage(ex.getMessage()).setPositiveButton(UiTranslations.t("Закрыть"),null).show();}}

    /**
     * Inputs are saved before the mode flips. If the cancel button is visible, a search is
     * running, so its request is dropped and the status says it stopped. The keyboard is hidden
     * and focus moves to the body so the code field lets go of input.
     */
    void setWorkspaceMode(boolean code){rememberReverseInputs();screen.codeMode=code;generation++;if(reverseCancel!=null&&reverseCancel.getVisibility()==View.VISIBLE){reverseRequested.remove(screen.id);reverseStatus.setText(UiTranslations.t("Поиск остановлен. Нажмите «Найти подходящие коды» для повтора."));}setReverseBusy(false);applyWorkspaceMode();((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(body.getWindowToken(),0);body.setFocusableInTouchMode(true);body.requestFocus();}

    /**
     * Index 1 is the code-mode button. Diagrams accept position taps only in cut mode with an
     * editor present. In code mode axis -1 is passed to clear the selection.
     */
    void applyWorkspaceMode(){cutControls.setVisibility(screen.codeMode?View.GONE:View.VISIBLE);codeControls.setVisibility(screen.codeMode?View.VISIBLE:View.GONE);Button[]buttons={byCuts,byCode};for(int i=0;i<buttons.length;i++){boolean on=screen.codeMode==(i==1);Button b=buttons[i];b.setSelected(on);b.setTextColor(on?onPrimary:primary);b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33245BB5),shape(on?primary:panel,on?0:outline,6),null));}for(DiagramView diagram:reverseDiagrams){diagram.editPositions(!screen.codeMode&&reverseEditor!=null?(a,p)->reverseEditor.select(a,p):null,0xFF245BB5);diagram.selectPosition(screen.codeMode?-1:screen.axis,screen.position);}}
}
