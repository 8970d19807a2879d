/*
 * Builds and drives an Android screen section for finding, connecting to and operating an Xhorse
 * key machine over Bluetooth LE. The constructor adds labels and buttons to the given root and
 * creates a MachineSession whose send and close callbacks go through the XhorseBleClient. It then
 * wires the client's listener so scan results, frames and disconnects reach the session. Session
 * status comes back through changed(), which updates the buttons, rebuilds the details column and
 * refreshes the optional cut panel. The flags scanning, connecting and closed, together with
 * session.connected, decide which actions run; pause() drops any live link, and stop() leaves the
 * panel inert for good.
 */
package ru.belrolix.instacode;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongFunction;

import ru.belrolix.xhorse.XhorseBleClient;
import ru.belrolix.xhorse.XhorseCommands;
import ru.belrolix.xhorse.XhorseFrameCodec;
import ru.belrolix.xhorse.XhorseModel;
import ru.belrolix.xhorse.XhorseSettings;

final class MachinePanel {
    /**
     * Request code passed to requestPermissions; permissionResult takes the grant array for that
     * request.
     */
    static final int PERMISSION_REQUEST = 735;
    private final MainActivity activity; private final int text, muted;
    private final TextView message, searchHint; private final LinearLayout devices, details;
    private final Button scan, refresh, disconnect;
    /**
     * Device addresses seen in the current scan; onFound uses the result of add to skip repeated
     * advertisements, and the set size feeds the "found" hint.
     */
    private final Set<String> addresses = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel exactly the timeout that search
     * posted.
     */
    private final Runnable scanEnded = this::finishScan;
    private XhorseBleClient client; final MachineSession session;
    private final MachineCutPanel cutPanel; private AlertDialog dialog;
    /**
     * closed is set only in stop and never cleared; once it is true, listener callbacks and button
     * actions are ignored.
     */
    private boolean scanning, connecting, closed;

    MachinePanel(MainActivity activity, LinearLayout root, int text, int muted) { this(activity, root, text, muted, null); }

    MachinePanel(MainActivity activity, LinearLayout root, int text, int muted, MachineCutJob job) {
        this.activity=activity; this.text=text; this.muted=muted;
        root.addView(activity.label("Подключение",20,text,true)); activity.space(root,8);
        root.addView(activity.label("Включите станок и освободите его Bluetooth-соединение в приложении Xhorse.",14,muted,false));
        activity.space(root,8);
        message=activity.label("Станок не подключён",14,text,false); message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(message); activity.space(root,8);
        scan=action("Найти станки",true,this::search); root.addView(scan); activity.space(root,8);
        searchHint=activity.label("Поддерживаются XC-MINI, MINI PLUS, DOLPHIN, PANDA, MINI PLUS II / PRO и XC-TWINS.",14,muted,false); root.addView(searchHint);
        devices=activity.column(); root.addView(devices); activity.space(root,12);
        refresh=action("Обновить данные станка",false,this::sessionRefresh); root.addView(refresh); activity.space(root,8);
        disconnect=action("Отключиться",false,()->closeConnection("Соединение закрыто")); root.addView(disconnect);
        details=activity.column(); root.addView(details);
        activity.heading(root,"Возможности этой версии");
        root.addView(activity.label("Подключение, паспорт и состояние станка, параметры обработки, одиночные перемещения и управление уже запущенным заданием. Доступные действия зависят от модели, прошивки и статуса устройства.",14,muted,false));
        activity.space(root,8);
        root.addView(activity.label("Для нарезки откройте серию, укажите все глубины и нажмите «Нарезать на Xhorse». Нужен оригинальный технологический файл Xhorse. Калибровки выполняются в приложении Xhorse.",14,muted,false));
        // Encrypted chunks are sent with flag value 128 and plain ones with 0. The close callback
        // reads the client field when it runs, hence the null check, and also clears connecting.
        session=new MachineSession(
                (chunks,encrypted)->client.sendWithFlags(encrypted?128:0,chunks),
                this::changed,
                ()->{ if(client!=null) client.close(); connecting=false; });
        // A cut panel exists only when a job is given; the shorter constructor passes null.
        cutPanel=job==null ? null : new MachineCutPanel(activity,root,session,job,text,muted);
        client=new XhorseBleClient(activity,new XhorseBleClient.Listener() {
            public void onFound(BluetoothDevice device,String name,XhorseModel model,int rssi) {
                // Drops results that arrive after stop, outside the scan window, or from an
                // address already listed.
                if(closed||!scanning||!addresses.add(device.getAddress())) return;
                activity.space(devices,8);
                devices.addView(action(MachineState.name(model)+" - "+name+"\n"+device.getAddress(),false,()->connect(device,model)));
                searchHint.setText("Найдено станков: "+addresses.size()+". Выберите свой станок");
            }
            public void onReady(XhorseModel model){if(!closed){connecting=false;session.connected(model);} }
            public void onFrame(XhorseFrameCodec.Frame frame){if(!closed)session.accept(frame);}
            public void onWireWritten(int sequence){if(!closed)session.wireWritten();}
            public void onDisconnected(){if(!closed){connecting=false;session.disconnected("Связь со станком потеряна. Подключитесь заново");}}
            public void onError(String detail){
                Log.w("XhorseBLE",detail);
                // Clears both in-progress flags and cancels the pending timeout, so finishScan
                // cannot later overwrite the error shown by the session.
                if(!closed){scanning=false;connecting=false;handler.removeCallbacks(scanEnded);session.disconnected("Ошибка связи. Проверьте Bluetooth, питание станка и повторите подключение");}
            }});
        updateButtons();
    }
    /**
     * Runs when the 10-second timeout fires. scanning is cleared even after stop; the UI text is
     * restored only while the panel is open, and it depends on whether anything was found.
     */
    private void finishScan(){scanning=false;if(closed)return;message.setText("Станок не подключён");searchHint.setText(addresses.isEmpty()?"Станки не найдены. Включите станок, закройте его соединение в Xhorse и повторите поиск":"Выберите свой станок из списка");updateButtons();}
    /**
     * Builds a full-width button with a 48dp minimum height. The height is set through both
     * TextView.setMinHeight and View.setMinimumHeight, because these are separate minimums.
     */
    private Button action(String title,boolean primary,Runnable r){Button b=activity.button(title,primary,r);b.setMinHeight(activity.dp(48));b.setMinimumHeight(activity.dp(48));b.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));return b;}
    private void search(){
        if(closed||session.connected||connecting) return;
        // Checks every runtime permission the client reports. If any are missing, it requests them
        // and returns; the scan restarts from permissionResult once all are granted.
        List<String> missing=new ArrayList<>(); for(String p:XhorseBleClient.runtimePermissions()) if(activity.checkSelfPermission(p)!=PackageManager.PERMISSION_GRANTED)missing.add(p);
        if(!missing.isEmpty()){activity.requestPermissions(missing.toArray(new String[0]),PERMISSION_REQUEST);return;}
        // The previous list and address set are cleared so a new scan starts empty.
        devices.removeAllViews();addresses.clear();scanning=true;message.setText("Поиск станков…");searchHint.setText("Поиск занимает до 10 секунд");updateButtons();
        // The timeout is posted only if scanning is still true, because an error reported during
        // scanFor10Seconds through onError would already have reset it.
        try{client.scanFor10Seconds();if(scanning)handler.postDelayed(scanEnded,10000);}
        catch(SecurityException|IllegalStateException error){scanning=false;message.setText("Не удалось начать поиск. Проверьте разрешения Bluetooth и геолокации");updateButtons();}
    }
    /**
     * ok starts false for an empty grant array and is ANDed with each result. For example,
     * {GRANTED, DENIED} gives false, which shows a hint and a dialog whose Settings button opens
     * the app's details page.
     */
    void permissionResult(int[] grants){boolean ok=grants.length>0;for(int g:grants)ok&=g==PackageManager.PERMISSION_GRANTED;if(ok)search();else{message.setText("Для поиска станков разрешите доступ к устройствам поблизости. На Android 11 и старше нужен доступ к геолокации");new AlertDialog.Builder(activity).setTitle("Разрешение Bluetooth").setMessage("Разрешения можно изменить в настройках приложения.").setNegativeButton("Закрыть",null).setPositiveButton("Настройки",(d,w)->activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+activity.getPackageName())))).show();}}
    /**
     * Stops the scan and cancels its timeout so finishScan cannot reset the message while the
     * connection is being made; the device list is cleared.
     */
    private void connect(BluetoothDevice device,XhorseModel model){if(closed||connecting||session.connected)return;handler.removeCallbacks(scanEnded);client.stopScan();scanning=false;connecting=true;devices.removeAllViews();message.setText("Подключаемся к "+MachineState.name(model)+"…");searchHint.setText("");updateButtons();
        // If connecting throws, the client is closed and the panel returns to idle.
        try{client.connect(device,model);}catch(SecurityException|IllegalStateException error){connecting=false;client.close();message.setText("Подключение не удалось. Проверьте Bluetooth и разрешения приложения");updateButtons();}}
    private void sessionRefresh(){if(!closed)session.refresh();}
    /**
     * Scan is enabled only when nothing is running. Refresh is shown while connected but disabled
     * while the session is busy. Disconnect is also shown during connecting, so an attempt can be
     * aborted.
     */
    private void updateButtons(){scan.setEnabled(!closed&&!scanning&&!connecting&&!session.connected);refresh.setVisibility(session.connected?View.VISIBLE:View.GONE);refresh.setEnabled(session.connected&&!session.busy);disconnect.setVisibility(session.connected||connecting?View.VISIBLE:View.GONE);}
    /**
     * Status callback given to the session; ignored after stop.
     */
    private void changed(String status){if(closed)return;message.setText(status);updateButtons();renderDetails();if(cutPanel!=null)cutPanel.update();}
    void importCardResult(Uri uri){if(cutPanel!=null&&!closed)cutPanel.importFile(uri);}
    private void renderDetails(){
        // The details column is rebuilt from scratch on every change and stays empty until
        // connected with a known state.
        details.removeAllViews();MachineState s=session.state;if(!session.connected||s==null)return;
        activity.heading(details,"Станок");
        add(MachineState.name(s.model)+" - "+s.model.prefix,16,text,true);
        add("Серийный номер: "+(s.serial.isEmpty()?"ожидаем ответ":s.serial),14,muted,false);
        add("Прошивка: "+(s.firmware.isEmpty()?"ожидаем ответ":s.firmware),14,muted,false);
        add(s.statusText(),16,text,true);
        // A non-empty operationProblem blocks all setting and movement buttons through idle, just
        // as a busy session does.
        String lock=s.operationProblem();if(!lock.isEmpty())add(lock,14,muted,false);
        boolean idle=!session.busy&&lock.isEmpty();
        if(s.settings!=null){
            activity.heading(details,"Параметры обработки");
            add("Шпиндель: "+s.settings.spindleRaw()+" об/мин\nПодача: "+s.settings.feedRaw()+"\nПроходы: "+s.settings.passesRaw(),16,text,false);
            // Spindle choices depend on the model: XC_TWINS_KM15 gets 6000/8200/9000, others get
            // 6000/8000/10000, and PANDA_KM08 gets no spindle option.
            if(s.model!=XhorseModel.PANDA_KM08)setting("Обороты шпинделя",s.model==XhorseModel.XC_TWINS_KM15?new long[]{6000,8200,9000}:new long[]{6000,8000,10000},s.settings::withSpindleRaw,idle);
            setting("Подача",s.model==XhorseModel.XC_TWINS_KM15?new long[]{100,140,170}:new long[]{100,140,180},s.settings::withFeedRaw,idle);
            setting("Число проходов",new long[]{2,3},s.settings::withPassesRaw,idle);
            // The buzzer option needs a payload longer than 16 bytes on a non-legacyFfe1 model;
            // the light option needs at least 20 bytes and a model other than PANDA_KM08.
            if(s.settings.payload().length>16&&!s.model.legacyFfe1)toggleSetting("Звуковой сигнал",s.settings::withBuzzer,idle);
            if(s.settings.payload().length>=20&&s.model!=XhorseModel.PANDA_KM08)setting("Подсветка",new long[]{0,1,2},n->s.settings.withLight((int)n),idle);
        } else if(!session.busy){activity.heading(details,"Параметры обработки");add(s.settingsProblem,14,muted,false);}
        activity.heading(details,"Перемещение");
        if(!s.manualSupported()) add("Ручное перемещение недоступно для этой модели или версии прошивки.",14,muted,false);
        else{add("Каждое нажатие выполняет один шаг. Размер шага определяет станок.",14,muted,false);pair("Влево",()->move(XhorseCommands.Direction.LEFT),"Вправо",()->move(XhorseCommands.Direction.RIGHT),idle);pair("Вверх",()->move(XhorseCommands.Direction.UP),"Вниз",()->move(XhorseCommands.Direction.DOWN),idle);pair("Z вверх",()->move(XhorseCommands.Direction.Z_UP),"Z вниз",()->move(XhorseCommands.Direction.Z_DOWN),idle);}
        // Job controls are gated by accessProblem rather than operationProblem. Cancel asks for
        // confirmation first; pause and continue act at once.
        if(s.jobActive()){activity.heading(details,"Текущее задание");boolean run=!session.busy&&s.accessProblem().isEmpty();pair("Пауза",()->session.jobAction(XhorseCommands.PAUSE),"Продолжить",()->session.jobAction(XhorseCommands.CONTINUE),run);activity.space(details,8);Button cancel=action("Отменить задание",false,()->confirm("Отменить задание?","Станок получит команду отмены текущей операции.",()->session.jobAction(XhorseCommands.CANCEL)));cancel.setEnabled(run);details.addView(cancel);}
    }
    private void add(String text,int size,int color,boolean bold){activity.space(details,6);details.addView(activity.label(text,size,color,bold));}
    /**
     * Buttons sit side by side with equal weights when the screen is at least 360dp wide and the
     * font scale is below 1.3. For example, 411dp at 1.0 gives a row, while 1.3 stacks them
     * vertically.
     */
    private void pair(String t1,Runnable a,String t2,Runnable b,boolean enabled){activity.space(details,8);Button bt1=action(t1,false,a),bt2=action(t2,false,b);bt1.setEnabled(enabled);bt2.setEnabled(enabled);if(activity.getResources().getConfiguration().screenWidthDp>=360&&!(activity.getResources().getConfiguration().fontScale>=1.3f)){LinearLayout row=activity.row();LinearLayout.LayoutParams p1=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);p1.rightMargin=activity.dp(8);row.addView(bt1,p1);row.addView(bt2,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));details.addView(row);}else{details.addView(bt1);activity.space(details,8);details.addView(bt2);}}
    /**
     * Every manual step goes through a confirmation dialog before session.move runs.
     */
    private void move(XhorseCommands.Direction direction){confirm("Выполнить перемещение?","Проверьте положение инструмента и свободный ход механизма. Будет выполнен один шаг.",()->session.move(direction));}
    private interface Toggle{XhorseSettings apply(boolean value);}
    /**
     * The labels are the raw numbers. The payload captured at tap time goes to saveSettings as the
     * expected value. For example, choosing index 1 of Feed on XC_TWINS_KM15 yields the summary
     * "Подача: 140" and withFeedRaw(140).
     */
    private void setting(String title,long[] rawValues,LongFunction<XhorseSettings> apply,boolean enabled){activity.space(details,8);Button button=action(title,false,()->{byte[] current=session.state.settings.payload();String[] labels=new String[rawValues.length];for(int i=0;i<labels.length;i++)labels[i]=Long.toString(rawValues[i]);dialog=new AlertDialog.Builder(activity).setTitle(title).setItems(labels,(d,which)->save(current,title+": "+labels[which],apply.apply(rawValues[which]))).setNegativeButton("Отмена",null).show();});button.setEnabled(enabled);details.addView(button);}
    /**
     * Item 0 maps to true (enable), and item 1 maps to false.
     */
    private void toggleSetting(String title,Toggle apply,boolean enabled){activity.space(details,8);Button button=action(title,false,()->{byte[] current=session.state.settings.payload();dialog=new AlertDialog.Builder(activity).setTitle(title).setItems(new String[]{"Включить","Выключить"},(d,which)->save(current,title+(which==0?": включить":": выключить"),apply.apply(which==0))).setNegativeButton("Отмена",null).show();});button.setEnabled(enabled);details.addView(button);}
    /**
     * Returns without asking if the state or settings disappeared between the tap and the choice,
     * for example after a disconnect.
     */
    private void save(byte[] expected,String summary,XhorseSettings next){if(session.state==null||session.state.settings==null)return;confirm("Сохранить на станке?",summary,()->session.saveSettings(expected,next));}
    /**
     * The latest dialog is kept so pause and stop can dismiss it; the confirmed action checks
     * closed again before it runs.
     */
    private void confirm(String title,String text,Runnable action){dialog=new AlertDialog.Builder(activity).setTitle(title).setMessage(text).setNegativeButton("Отмена",null).setPositiveButton("Выполнить",(d,w)->{if(!closed)action.run();}).show();}
    /**
     * Shared by the Disconnect button and pause. It cancels the scan timeout and resets both flags
     * before closing the client and reporting the status.
     */
    private void closeConnection(String status){handler.removeCallbacks(scanEnded);connecting=false;scanning=false;if(client!=null)client.close();session.disconnected(status);}
    /**
     * Runs when the screen is left: it dismisses any open dialog, pauses the cut panel and drops
     * any scan, attempt or link.
     */
    void pause(){
        if(closed)return;
        if(dialog!=null)dialog.dismiss();
        if(cutPanel!=null)cutPanel.pause();
        // После возврата BLE и активное состояние не resume-ится автоматически:
        // соединение всегда должно быть установлено пользователем заново.
        if(scanning||connecting||session.connected)
            closeConnection("Соединение закрыто при выходе с экрана. Подключитесь заново");
    }
    /**
     * closed is set first, so callbacks caused by closing, and any status reported through
     * changed, are dropped. removeCallbacksAndMessages(null) clears every pending post, including
     * the scan timeout.
     */
    void stop(){if(closed)return;closed=true;handler.removeCallbacksAndMessages(null);if(dialog!=null)dialog.dismiss();if(cutPanel!=null)cutPanel.stop();client.close();session.disconnected("");}
}
