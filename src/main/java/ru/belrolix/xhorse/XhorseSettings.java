/*
 * Wraps the payload of a settings QUERY response as raw little-endian fields, first checking its
 * length for the model, and lets callers change single fields. Every with method clones the bytes
 * and returns a new instance, so the original stays unchanged and usable. modifyCommand packs the
 * current bytes into a MODIFY block for sending back.
 */
package ru.belrolix.xhorse;

import java.util.Arrays;

/** Immutable typed snapshot; unchanged blocks are written back byte-for-byte. */
public final class XhorseSettings {
    private final XhorseModel model;
    private final byte[] data;

    private XhorseSettings(XhorseModel model, byte[] data) { this.model = model; this.data = data; }

    public static XhorseSettings fromQuery(XhorseModel model, XhorseFrameCodec.Block response) {
        if (response.cluster != 4 || response.operation != XhorseCommands.QUERY)
            throw new IllegalArgumentException("cluster 04 QUERY response required");
        // payload() already returns a copy, so this instance owns its array.
        byte[] data = response.payload();
        if (model.plusSettings()) {
            if (data.length != 28) throw new IllegalArgumentException("only the extended 28-byte Plus/Twins layout is implemented");
        } else if (model == XhorseModel.PANDA_KM08) {
            if (data.length != 16 && data.length != 18 && data.length != 20)
                throw new IllegalArgumentException("unknown PANDA settings layout");
            // A 20-byte Panda reply is cut to 18, and below a 26-byte reply from these four
            // Dolphin models is cut to 20; the dropped bytes are neither readable nor sent back by
            // modifyCommand.
            if (data.length == 20) data = Arrays.copyOf(data, 18);
        } else {
            if (data.length == 26 && (model == XhorseModel.DOLPHIN_KM12 || model == XhorseModel.DOLPHIN_II_KM10
                    || model == XhorseModel.DOLPHIN_II_KM11 || model == XhorseModel.DOLPHIN_II_KM17))
                data = Arrays.copyOf(data, 20);
            else if (data.length != 16 && data.length != 20)
                throw new IllegalArgumentException("unknown normal settings layout");
        }
        return new XhorseSettings(model, data);
    }

    /**
     * Offsets 0, 4 and 8 hold uint32 values read little-endian.
     */
    public long spindleRaw() { return u32(0); }
    public long feedRaw() { return u32(4); }
    public long passesRaw() { return u32(8); }

    public XhorseSettings withSpindleRaw(long n) { return change(0, n); }
    public XhorseSettings withFeedRaw(long n) { return change(4, n); }
    public XhorseSettings withPassesRaw(long n) { return change(8, n); }
    public XhorseSettings withCutterRaw(long n) {
        if (model == XhorseModel.XC_TWINS_KM15) throw new IllegalStateException("Twins has two uint16 cutter fields");
        return change(12, n);
    }

    public XhorseSettings withTwinCuttersRaw(int left, int right) {
        if (model != XhorseModel.XC_TWINS_KM15) throw new IllegalStateException("Twins only");
        if (left < 0 || left > 0xffff || right < 0 || right > 0xffff) throw new IllegalArgumentException("uint16");
        // Left fills the low half and right the high half: left 0x0102 and right 0x0304 store
        // bytes 02 01 04 03 at offset 12.
        return change(12, (left & 0xffffL) | ((right & 0xffffL) << 16));
    }

    public XhorseSettings withProbeRaw(int n) {
        // The probe is stored as a uint32, so 100 becomes bytes 64 00 00 00 at offset 16.
        if (!model.plusSettings() || (n != 50 && n != 100)) throw new IllegalArgumentException("Plus/Twins probe: 50 or 100");
        return change(16, n);
    }

    public XhorseSettings withReturnFlag(boolean enabled) {
        if (!model.plusSettings()) throw new IllegalStateException("Plus/Twins only");
        return change(20, enabled ? 1 : 0);
    }

    public XhorseSettings withBuzzer(boolean enabled) { return flag(0, enabled ? 1 : 0); }
    public XhorseSettings withLight(int code) {
        if (model == XhorseModel.PANDA_KM08 || code < 0 || code > 2) throw new IllegalArgumentException("light code 0..2; no Panda field");
        return flag(1, code);
    }
    public XhorseSettings withFixtureRaw(int code) {
        if (model == XhorseModel.PANDA_KM08 || (code != 1 && code != 2)) throw new IllegalArgumentException("fixture code 1/2; no Panda field");
        return flag(2, code);
    }
    public XhorseSettings withDynamic(boolean enabled) {
        // Panda keeps its dynamic flag at index 1 because it has no light or fixture flags;
        // enabling stores 102.
        return flag(model == XhorseModel.PANDA_KM08 ? 1 : 3, enabled ? 102 : 0);
    }

    private XhorseSettings flag(int index, int value) {
        // One-byte flags follow the uint32 fields, from offset 24 in the 28-byte layout and from
        // 16 otherwise, so an 18-byte Panda reply holds its dynamic flag at 17.
        int offset = (model.plusSettings() ? 24 : 16) + index;
        // 16-byte replies carry no flags, so every flag setter throws for them.
        if (offset >= data.length) throw new IllegalStateException("this firmware response has no optional flags");
        byte[] next = data.clone(); next[offset] = (byte) value;
        return new XhorseSettings(model, next);
    }

    private long u32(int offset) { return XhorseFrameCodec.u32(data, offset); }
    private XhorseSettings change(int offset, long value) {
        byte[] next = data.clone(); XhorseFrameCodec.putU32(next, offset, value);
        return new XhorseSettings(model, next);
    }

    public byte[] payload() { return data.clone(); }
    /**
     * The Block constructor copies data, so later changes cannot alter a command already built.
     */
    public XhorseFrameCodec.Block modifyCommand() { return new XhorseFrameCodec.Block(4, XhorseCommands.MODIFY, data); }
}
