package ru.belrolix.instacode;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import ru.belrolix.xhorse.XhorseCard;
import ru.belrolix.xhorse.XhorseCommands;
import ru.belrolix.xhorse.XhorseFrameCodec;
import ru.belrolix.xhorse.XhorseModel;
import ru.belrolix.xhorse.XhorseSettings;

/**
 * One machine link as the panels see it. Frames go out one at a time: the next is handed to the
 * sender only after wireWritten. Every command is followed by a query, and busy stays true until
 * the machine has answered each queried cluster and operation.
 */
final class MachineSession {
    private final BiConsumer<XhorseFrameCodec.Block[], Boolean> sender;
    private final Consumer<String> changed;
    private final Runnable closer;
    private final ArrayDeque<XhorseFrameCodec.Block[]> frames = new ArrayDeque<>();
    /** cluster << 8 | operation of every query still waiting for its reply. */
    private final Set<Integer> awaited = new HashSet<>();
    private boolean writing, cutSeen;
    private String message = "";
    boolean connected, busy, cutting;
    MachineState state;
    XhorseCard card;

    MachineSession(BiConsumer<XhorseFrameCodec.Block[], Boolean> sender, Consumer<String> changed, Runnable closer) {
        this.sender = sender; this.changed = changed; this.closer = closer;
    }

    void connected(XhorseModel model) {
        frames.clear(); awaited.clear();
        state = new MachineState(model); card = null;
        connected = true; writing = cutting = cutSeen = false;
        queue(true, XhorseCommands.initialQueries(model));
        report(UiTranslations.t("Читаем данные станка…"));
    }

    void accept(XhorseFrameCodec.Frame frame) {
        if (!connected || state == null) return;
        for (XhorseFrameCodec.Block block : frame.blocks) {
            state.accept(block);
            awaited.remove(block.cluster << 8 | block.operation);
        }
        // A sent cut ends once a status reply no longer shows the job that was seen running.
        if (state.jobActive()) cutSeen = cutting;
        else if (cutSeen) cutting = cutSeen = false;
        next();
        report(busy ? message : UiTranslations.t("Станок подключён"));
    }

    void wireWritten() {
        if (!connected) return;
        writing = false;
        next();
        report(busy ? message : UiTranslations.t("Станок подключён"));
    }

    void disconnected(String status) {
        frames.clear(); awaited.clear();
        connected = busy = cutting = writing = cutSeen = false;
        state = null; card = null;
        message = status;
        changed.accept(status);
    }

    void refresh() {
        if (!connected || state == null || busy) return;
        queue(true, XhorseCommands.initialQueries(state.model));
        report(UiTranslations.t("Читаем данные станка…"));
    }

    /**
     * 16, 17 and 18 pause, resume and cancel. Status 0x21/0x31 is a learning job and 0x22/0x32 a
     * cutting job, so the command goes to cluster 33 or 34.
     */
    void jobAction(int action) {
        String problem = problem(state == null ? "" : state.accessProblem());
        if (problem.isEmpty() && !state.jobActive()) problem = UiTranslations.t("Данные станка изменились. Проверьте их и повторите");
        if (!problem.isEmpty()) { report(problem); return; }
        XhorseCommands.Job job = (state.status[0] & 0x0F) == 1 ? XhorseCommands.Job.LEARN : XhorseCommands.Job.CUT;
        XhorseFrameCodec.Block command = action == XhorseCommands.PAUSE ? XhorseCommands.pause(job)
                : action == XhorseCommands.CONTINUE ? XhorseCommands.resume(job)
                : action == XhorseCommands.CANCEL ? XhorseCommands.cancel(job) : null;
        if (command == null) return;
        command(command);
    }

    /**
     * One step, not the held (infinite) move, so no release is needed afterwards.
     */
    void move(XhorseCommands.Direction direction) {
        String problem = problem(state == null ? "" : state.operationProblem());
        if (problem.isEmpty() && !state.manualSupported())
            problem = UiTranslations.t("Ручное перемещение недоступно для этой модели или версии прошивки.");
        if (!problem.isEmpty()) { report(problem); return; }
        command(XhorseCommands.move(direction, false));
    }

    /**
     * Writes next only while the settings last read from the machine still equal expected, the
     * payload the user saw. Settings are queried again afterwards.
     */
    void saveSettings(byte[] expected, XhorseSettings next) {
        String problem = problem(state == null ? "" : state.operationProblem());
        if (problem.isEmpty() && (state.settings == null || !Arrays.equals(state.settings.payload(), expected)))
            problem = UiTranslations.t("Данные станка изменились. Проверьте их и повторите");
        if (!problem.isEmpty()) { report(problem); return; }
        queue(false, next.modifyCommand());
        queue(true, XhorseCommands.query(4), XhorseCommands.query(3));
        report(UiTranslations.t("Команда отправлена станку"));
    }

    /**
     * The card comes from the machine decrypting the file, but no request for that exists here.
     * Nothing is sent and card is left as it is.
     */
    void prepareCard(byte[] file) {
        report(UiTranslations.t("Проверка карточки на станке недоступна в этой версии"));
    }

    /**
     * Sends the cut built from the checked card only while the settings still equal the confirmed
     * payload. The store is sent unencrypted, the layout XhorseCommands.standardCutPlain also builds.
     */
    void startCut(MachineCutJob job, boolean swap, byte[] settingsPayload) {
        String problem = problem(state == null ? "" : state.operationProblem());
        if (problem.isEmpty() && (cutting || card == null || state.settings == null
                || !Arrays.equals(state.settings.payload(), settingsPayload)))
            problem = UiTranslations.t("Данные станка изменились. Проверьте их и повторите");
        byte[] symbols = null;
        if (problem.isEmpty()) try { symbols = job.match(card, swap); } catch (IllegalArgumentException e) { problem = e.getMessage(); }
        if (!problem.isEmpty()) { report(problem); return; }
        cutting = true; cutSeen = false;
        queue(false, card.cutCommand(symbols, false));
        queue(true, XhorseCommands.query(3));
        report(UiTranslations.t("Задание нарезки отправлено. Следите за станком"));
    }

    private String problem(String machine) {
        if (!connected || state == null) return UiTranslations.t("Подключите станок и прочитайте его состояние");
        if (busy) return UiTranslations.t("Дождитесь ответа станка");
        return machine.isEmpty() ? "" : UiTranslations.t(machine);
    }

    /** A command is followed by a status query, which shows what the machine made of it. */
    private void command(XhorseFrameCodec.Block command) {
        queue(false, command);
        queue(true, XhorseCommands.query(3));
        report(UiTranslations.t("Команда отправлена станку"));
    }

    private void queue(boolean query, XhorseFrameCodec.Block... blocks) {
        if (!connected) return;
        if (query) for (XhorseFrameCodec.Block b : blocks) awaited.add(b.cluster << 8 | b.operation);
        frames.add(blocks);
        next();
    }

    /**
     * A failed send closes the transport: the frame may be partly written, so it is not retried.
     */
    private void next() {
        if (!writing && !frames.isEmpty()) {
            writing = true;
            try { sender.accept(frames.poll(), false); }
            catch (RuntimeException error) {
                closer.run();
                disconnected(UiTranslations.t("Ошибка связи. Проверьте Bluetooth, питание станка и повторите подключение"));
                return;
            }
        }
        busy = writing || !frames.isEmpty() || !awaited.isEmpty();
    }

    private void report(String text) { message = text; if (connected) changed.accept(text); }
}
