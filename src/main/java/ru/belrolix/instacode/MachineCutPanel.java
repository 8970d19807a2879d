/*
 * Builds a panel that carries an InstaCode cutting job to an Xhorse machine. The user picks a card
 * file from a bundled offline catalog or through the system document picker, has the machine check
 * it, then confirms the cut. File reads run on a single-thread worker, and their results are
 * posted back to the main thread, where the closed and reading flags decide whether they still
 * apply. update() turns session state, the loaded bytes and the side order into button states and
 * the status line, using problem() for the blocking reason. stop() drops late callbacks once the
 * panel goes away.
 */
package ru.belrolix.instacode;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.belrolix.xhorse.XhorseCard;
import ru.belrolix.xhorse.XhorseFrameCodec;
import ru.belrolix.xhorse.XhorseModel;

final class MachineCutPanel {
    /**
     * Request code for the document picker launched by the load button.
     */
    static final int IMPORT_REQUEST = 0x2E0;

    private final MainActivity activity;
    private final MachineSession session;
    private final MachineCutJob job;
    private final Button databaseButton;
    private final Button load;
    private final Button prepare;
    private final Button start;
    private final RadioGroup order;
    private final TextView status;
    /**
     * A single thread, so catalog and file reads run one at a time; the reading flag also keeps a
     * second read from being queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Raw bytes of the chosen Xhorse card file, or null when none is loaded. The prepare button
     * sends them to the machine, and read() limits them to 16 to 16000 bytes.
     */
    private byte[] file;
    /**
     * Set only by stop(). Posted callbacks and dialog handlers check it so they do not touch the
     * views after the panel is closed.
     */
    private boolean closed;
    /**
     * True from lockWhileReading() until the posted result arrives. update() returns early
     * meanwhile, so the disabled buttons stay disabled.
     */
    private boolean reading;
    private AlertDialog dialog;
    /**
     * The catalog entry, machine model and firmware captured when a card came from the built-in
     * base. update() drops the selection once the machine no longer matches them.
     */
    private MachineOfflineCatalog.Entry selectedEntry;
    private XhorseModel selectedModel;
    private String selectedFirmware = "";
    // Keeps update() from re-entering through the order listener while the hint is applied.
    private boolean applyingOrderHint;

    /**
     * Lays the panel out top to bottom into parent, using text and muted as text colors. It then
     * restores a cached file for the job's series and runs update() once to set the first button
     * states.
     */
    MachineCutPanel(MainActivity activity, LinearLayout parent, MachineSession session, MachineCutJob job, int text, int muted) {
        this.activity = activity;
        this.session = session;
        this.job = job;
        activity.heading(parent, "Нарезка из «Ключографа»");
        parent.addView(activity.label("Карточка InstaCode " + job.cardNumber + " - серия " + job.series
                + "\nНарезка: " + job.pattern, 16, text, true));
        activity.space(parent, 8);
        parent.addView(activity.label("Выберите карточку из встроенной базы Xhorse. Интернет не нужен. "
                + "Станок расшифрует файл; размеры и выбранные глубины будут сверены с InstaCode.", 14, muted, false));
        activity.space(parent, 8);
        databaseButton = button("Выбрать из базы Xhorse", this::chooseFromDatabase);
        parent.addView(databaseButton);
        activity.space(parent, 8);
        load = button("Выбрать файл Xhorse", () -> activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT_REQUEST));
        parent.addView(load);
        // The group is created for every job, but it gets radio buttons and is shown only for
        // two-axis jobs. With no children nothing can be checked, so swap() returns false.
        order = new RadioGroup(activity);
        order.setOrientation(RadioGroup.VERTICAL);
        if (job.axes.size() == 2) {
            activity.space(parent, 8);
            parent.addView(activity.label("Порядок сторон InstaCode в задании станка", 14, text, true));
            String[] labels = {"A → B", "B → A"};
            for (int i = 0; i < labels.length; i++) {
                RadioButton radio = new RadioButton(activity);
                radio.setId(View.generateViewId());
                radio.setText(labels[i]);
                radio.setTextColor(text);
                radio.setTextSize(16);
                radio.setMinimumHeight(activity.dp(48));
                order.addView(radio, new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Any change of side order reruns the matching, because job.match depends on swap().
            order.setOnCheckedChangeListener((group, checked) -> update());
            parent.addView(order);
        }
        activity.space(parent, 8);
        status = activity.label("Файл Xhorse ещё не выбран", 14, muted, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        parent.addView(status);
        activity.space(parent, 8);
        // Does nothing without a loaded file. Until session.card is set, problem() keeps asking
        // for this check.
        prepare = button("Проверить карточку на станке", () -> { if (file != null) session.prepareCard(file); });
        parent.addView(prepare);
        activity.space(parent, 8);
        start = button("Нарезать лезвие", this::confirmCut);
        parent.addView(start);
        activity.space(parent, 8);
        parent.addView(activity.label("Закрытие приложения или потеря Bluetooth не останавливает резание. "
                + "Следите за станком; пауза и отмена доступны в разделе текущего задания.", 14, muted, false));
        // Uses the same size bounds as read(), so a cache file that read() would reject is
        // skipped. A read failure just leaves file null.
        File cached = cache();
        if (cached.isFile() && cached.length() >= 16 && cached.length() <= 16000) {
            try { file = read(new FileInputStream(cached)); } catch (IOException ignored) {}
        }
        update();
    }

    private Button button(String text, Runnable action) {
        Button result = activity.button(text, false, action);
        result.setMinimumHeight(activity.dp(48)); result.setMinHeight(activity.dp(48));
        result.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return result;
    }

    /**
     * Refuses to start while a read is running, or while the machine is disconnected, unread,
     * busy, cutting or running a job. Model and firmware are captured before the worker starts, so
     * the list is built for that machine state and later checked against it.
     */
    private void chooseFromDatabase() {
        if (closed || reading || !session.connected || session.state == null || session.busy || session.cutting
                || session.state.jobActive()) return;
        XhorseModel model = session.state.model; String firmware = session.state.firmware;
        lockWhileReading("Читаем встроенную базу Xhorse…");
        worker.execute(() -> {
            List<MachineOfflineCatalog.Entry> result = Collections.emptyList();
            String problem = "";
            try { result = new MachineOfflineCatalog(activity.getAssets().open("xhorse-offline.zip")).candidates(job, model, firmware); }
            catch (IOException e) { problem = e.getMessage(); }
            List<MachineOfflineCatalog.Entry> found = result; String message = problem;
            main.post(() -> {
                // reading is cleared and update() is run first so the buttons come back; the
                // status line is then overwritten with the outcome.
                if (closed) return; reading = false; update();
                if (!message.isEmpty()) { status.setText(message); return; }
                if (found.isEmpty()) { status.setText("В базе нет карточки для этой серии и модели. Можно выбрать оригинальный файл Xhorse вручную"); return; }
                String[] names = new String[found.size()];
                for (int i = 0; i < names.length; i++) names[i] = found.get(i).name;
                dialog = new AlertDialog.Builder(activity).setTitle("Карточка и зажим Xhorse").setItems(names, (d, which) -> {
                    // The dialog can stay open while the machine changes, so the captured model
                    // and firmware are compared again before an entry is accepted.
                    if (closed || !session.connected || session.state == null || session.state.model != model
                            || !firmware.equals(session.state.firmware)
                            || session.busy || session.cutting || session.state.jobActive()) {
                        status.setText("Состояние станка изменилось. Повторите выбор из базы");
                        return;
                    }
                    try {
                        file = found.get(which).data(); selectedEntry = found.get(which);
                        selectedModel = model; selectedFirmware = firmware;
                        // Clearing the checked card forces a new machine check of the new file
                        // before cutting can be enabled.
                        session.card = null; update();
                    }
                    catch (IOException e) { status.setText(e.getMessage()); }
                }).setNegativeButton("Отмена", null).create();
                dialog.show();
            });
        });
    }

    /**
     * Disables all four buttons and shows text. update() re-enables them only after reading is
     * cleared.
     */
    private void lockWhileReading(String text) { reading = true; status.setText(text); databaseButton.setEnabled(false); load.setEnabled(false); prepare.setEnabled(false); start.setEnabled(false); }
    /**
     * Keeps one cache file per series; for example, series 12 gives xhorse-original-12.bin in the
     * app cache directory.
     */
    private File cache() { return new File(activity.getCacheDir(), "xhorse-original-" + job.series + ".bin"); }

    /**
     * Reads the picked document on the worker and keeps a copy in the cache for later. The posted
     * result replaces file even when reading failed, so a failed import leaves no file loaded. It
     * also clears the catalog selection and the checked card.
     */
    void importFile(Uri uri) {
        if (closed || uri == null || reading) return;
        lockWhileReading("Читаем выбранный файл…");
        worker.execute(() -> {
            byte[] value = null; String problem = "";
            try { value = read(activity.getContentResolver().openInputStream(uri)); try (FileOutputStream out = new FileOutputStream(cache())) { out.write(value); } }
            // A file that was read stays loaded when only its cache copy fails; the partial copy is removed.
            catch (IOException | SecurityException e) { if (value == null) problem = "Не удалось прочитать файл. Выберите оригинальный файл Xhorse размером до 16 КБ"; else cache().delete(); }
            byte[] loaded = value; String error = problem;
            main.post(() -> { if (closed) return; reading = false; file = loaded; selectedEntry = null; session.card = null; update(); if (!error.isEmpty()) status.setText(error); });
        });
    }

    /**
     * Copies the whole stream in 2048-byte chunks and closes it afterwards. The size check runs
     * before each write, so exactly 16000 bytes pass, while a stream that reaches 16384 after
     * eight full chunks fails. Fewer than 16 bytes also fail. A null stream becomes an
     * IOException, so callers handle it like any other read error.
     */
    private static byte[] read(InputStream in) throws IOException {
        if (in == null) throw new IOException("file unavailable");
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048]; int n;
            while ((n = input.read(buffer)) != -1) {
                if (out.size() + n > 16000) throw new IOException("file too large");
                out.write(buffer, 0, n);
            }
            if (out.size() < 16) throw new IOException("file too small");
            return out.toByteArray();
        }
    }

    /**
     * True only when the second button ("B → A") is checked. View.NO_ID means nothing is
     * checked, which counts as A → B.
     */
    private boolean swap() { return order.getCheckedRadioButtonId() != View.NO_ID && order.indexOfChild(order.findViewById(order.getCheckedRadioButtonId())) == 1; }

    /**
     * Returns the first reason cutting cannot start, or an empty string when every check passes.
     * The checks run in this order: connection and state, busy, unsupported model, checked card,
     * and side order for two-axis jobs. Next, the catalog entry and the job are matched against
     * the card, and any IllegalArgumentException message becomes the reason. The machine's own
     * operation check comes last.
     */
    private String problem() {
        if (!session.connected || session.state == null) return "Подключите станок и прочитайте его состояние";
        if (session.busy) return "Дождитесь ответа станка";
        // XC_TWINS_KM15 machines are refused outright, before any card check.
        if (session.state.model == XhorseModel.XC_TWINS_KM15)
            return "Для XC-TWINS ещё не проверен выбор рабочего инструмента для нарезки";
        if (session.card == null) return file == null ? "Файл Xhorse ещё не выбран" : "Файл выбран. Нажмите «Проверить карточку на станке»";
        if (job.axes.size() == 2 && order.getCheckedRadioButtonId() == View.NO_ID) return "Выберите порядок независимых сторон";
        try {
            if (selectedEntry != null) selectedEntry.verify(session.card);
            job.match(session.card, swap());
        }
        catch (IllegalArgumentException e) { return e.getMessage(); }
        return session.state.operationProblem();
    }

    void update() {
        if (closed || reading || applyingOrderHint) return;
        // A catalog choice is only valid for the model and firmware it was read for, and losing
        // the connection or the state also clears it. The busy case is excluded, so a pending
        // answer does not drop the choice.
        if (selectedEntry != null && !session.busy && (!session.connected || session.state == null
                || session.state.model != selectedModel || !selectedFirmware.equals(session.state.firmware))) {
            file = null; selectedEntry = null; session.card = null;
        }
        // When no order is picked and the job's hint for this model is "BA", the second radio
        // button is checked automatically. Any other hint leaves the choice open.
        if (job.axes.size() == 2 && session.state != null && order.getCheckedRadioButtonId() == View.NO_ID
                && job.orderHint(session.state.model).equals("BA")) {
            applyingOrderHint = true; order.check(order.getChildAt(1).getId()); applyingOrderHint = false;
        }
        String problem = problem();
        databaseButton.setEnabled(session.connected && session.state != null && !session.state.firmware.isEmpty()
                && !session.busy && !session.cutting && !session.state.jobActive());
        load.setEnabled(!session.busy && !session.cutting && (session.state == null || !session.state.jobActive()));
        prepare.setEnabled(file != null && session.connected && !session.busy && !session.cutting);
        // An empty problem implies session.state is non-null, so reading session.state.settings
        // here cannot hit a null state.
        start.setEnabled(problem.isEmpty() && !session.cutting && session.state.settings != null);
        status.setText((selectedEntry == null ? "" : selectedEntry.name + "\n")
                + (problem.isEmpty() ? "Размеры и глубины совпали. Проверьте установку заготовки перед запуском" : problem));
    }

    /**
     * Runs problem() again because the state may have changed since the button was enabled. The
     * card, side order and settings payload are captured now, so the dialog shows the same values
     * the cut will use.
     */
    private void confirmCut() {
        String problem = problem();
        if (!problem.isEmpty() || session.card == null || session.state.settings == null) return;
        XhorseCard card = session.card; boolean swap = swap();
        byte[] settings = session.state.settings.payload();
        // The cutter line reads an unsigned 32-bit value at offset 12 of the settings payload.
        // Like the blade sizes, it is shown as hundredths of a millimetre.
        String text = "InstaCode " + job.cardNumber + ", серия " + job.series
                + "\nНарезка: " + job.pattern
                + "\nКарточка Xhorse: " + card.keyId
                + "\nПорядок сторон: " + (job.axes.size() == 1 ? "A" : swap ? "B → A" : "A → B")
                + "\nЗажим Xhorse: " + card.vice + ", сторона " + card.viceSide + ", упор " + card.anchor
                + "\nЛезвие: " + mm(card.length) + " × " + mm(card.width) + " × " + mm(card.thickness) + " мм"
                + "\nФреза: " + mm((int) XhorseFrameCodec.u32(settings, 12)) + " мм"
                + "\nШпиндель: " + session.state.settings.spindleRaw()+" об/мин - подача "
                +session.state.settings.feedRaw()+" - проходов "
                +session.state.settings.passesRaw()
                + "\n\nПодтвердите зажим, сторону и упор по карточке Xhorse,"
                + " установку фрезы и калибровку станка.";
        CheckBox confirmed = new CheckBox(activity); confirmed.setText("Заготовка, зажим и инструмент проверены");
        confirmed.setTextSize(16); confirmed.setMinimumHeight(activity.dp(48));
        confirmed.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), activity.dp(8));
        dialog = new AlertDialog.Builder(activity).setTitle("Запустить нарезку?").setMessage(text)
                .setView(confirmed)
                .setNegativeButton("Отмена", null).setPositiveButton("Начать нарезку", (d, w) -> {
                    // Checks identity: if session.card was cleared or replaced while the dialog
                    // was open, the positive button does nothing.
                    if (!closed && session.card == card) session.startCut(job, swap, settings);
                }).create();
        // AlertDialog creates its buttons only when shown, so the positive button is disabled and
        // tied to the checkbox here; cutting cannot start until the box is ticked.
        dialog.setOnShowListener(d -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            confirmed.setOnCheckedChangeListener((b, on) -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(on)); });
        dialog.show();
    }

    /**
     * Treats the value as hundredths of a millimetre and formats it with two decimals in the
     * Russian locale, so 1250 becomes "12,50".
     */
    private static String mm(int hundredths) { return String.format(new Locale("ru","RU"), "%.2f", hundredths / 100.0); }
    /**
     * Dismisses only the most recently created dialog.
     */
    void pause() { if (dialog != null) dialog.dismiss(); }
    /**
     * Sets closed first so callbacks already running bail out. It then interrupts pending work and
     * removes any queued main-thread posts.
     */
    void stop() { closed = true; pause(); worker.shutdownNow(); main.removeCallbacksAndMessages(null); }
}
