package ru.belrolix.instacode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.belrolix.xhorse.XhorseCommands;
import ru.belrolix.xhorse.XhorseFrameCodec;
import ru.belrolix.xhorse.XhorseModel;
import ru.belrolix.xhorse.XhorseSettings;

public class MachineSessionTest {
    private final List<XhorseFrameCodec.Block[]> sent = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private final MachineSession session = new MachineSession((blocks, encrypted) -> sent.add(blocks), statuses::add, () -> {});

    /** The machine's reply goes through the codec both ways, as it would over the wire. */
    private void reply(XhorseFrameCodec.Block... blocks) {
        List<XhorseFrameCodec.Frame> frames = new XhorseFrameCodec.Decoder().accept(XhorseFrameCodec.encode(0, 0, 0, blocks));
        assertEquals(1, frames.size());
        session.accept(frames.get(0));
    }

    private static XhorseFrameCodec.Block block(int cluster, byte[] payload) { return new XhorseFrameCodec.Block(cluster, XhorseCommands.QUERY, payload); }

    private static String targets(XhorseFrameCodec.Block[] frame) {
        StringBuilder out = new StringBuilder();
        for (XhorseFrameCodec.Block b : frame) out.append(b.cluster).append('/').append(b.operation).append(' ');
        return out.toString().trim();
    }

    /** Connects a DOLPHIN II and answers its passport, settings and an idle status. */
    private void connectIdle() {
        session.connected(XhorseModel.DOLPHIN_II_KM10);
        assertEquals(1, sent.size());
        assertEquals("1/4 4/4 3/4", targets(sent.get(0)));
        assertTrue(session.busy);
        session.wireWritten();
        byte[] passport = new byte[40];
        System.arraycopy("1.5.0".getBytes(StandardCharsets.US_ASCII), 0, passport, 0, 5);
        System.arraycopy("KM10A123".getBytes(StandardCharsets.US_ASCII), 0, passport, 20, 8);
        byte[] settings = new byte[20];
        settings[0] = 0x40; settings[1] = 0x1f; settings[4] = 100; settings[8] = 2;
        reply(block(1, passport), block(4, settings), block(3, new byte[5]));
    }

    @Test public void connectQueriesAndRepliesFillTheState() {
        connectIdle();
        assertFalse(session.busy);
        assertEquals("KM10A123", session.state.serial);
        assertEquals(8000, session.state.settings.spindleRaw());
        assertEquals("", session.state.operationProblem());
        assertEquals(UiTranslations.t("Станок подключён"), statuses.get(statuses.size() - 1));
        // A status reply reporting a running cut makes the job active.
        reply(block(3, new byte[]{0x22, 0, 1, 0, 0}));
        assertTrue(session.state.jobActive());
        assertEquals("Нарезка ключа - этап 1", session.state.statusText());
    }

    @Test public void settingsAreWrittenOnlyWhileTheyEqualWhatWasShown() {
        connectIdle();
        byte[] shown = session.state.settings.payload();
        XhorseSettings next = session.state.settings.withFeedRaw(140);
        // The machine reports other settings before the user confirms.
        byte[] changed = shown.clone(); changed[4] = (byte) 180;
        reply(block(4, changed));
        session.saveSettings(shown, next);
        assertEquals(1, sent.size());
        assertEquals(UiTranslations.t("Данные станка изменились. Проверьте их и повторите"), statuses.get(statuses.size() - 1));
        // With the shown settings still current, the write goes out, then they are read back.
        session.saveSettings(changed, session.state.settings.withFeedRaw(140));
        assertEquals(2, sent.size());
        assertEquals("4/3", targets(sent.get(1)));
        assertEquals(140, XhorseFrameCodec.u32(sent.get(1)[0].payload(), 4));
        assertTrue(session.busy);
        session.wireWritten();
        assertEquals("4/4 3/4", targets(sent.get(2)));
    }

    @Test public void jobControlGoesToTheRunningJobsCluster() {
        connectIdle();
        reply(block(3, new byte[]{0x31, 0, 2, 0, 0}));
        session.jobAction(XhorseCommands.CANCEL);
        assertEquals("33/18", targets(sent.get(1)));
    }

    @Test public void aFailedSendClosesTheLink() {
        boolean[] closed = {false};
        MachineSession failing = new MachineSession((blocks, encrypted) -> { throw new IllegalStateException("off"); }, statuses::add, () -> closed[0] = true);
        failing.connected(XhorseModel.DOLPHIN_II_KM10);
        assertTrue(closed[0]);
        assertFalse(failing.connected);
        assertFalse(failing.busy);
        assertArrayEquals(new String[]{UiTranslations.t("Ошибка связи. Проверьте Bluetooth, питание станка и повторите подключение")}, statuses.toArray());
    }
}
