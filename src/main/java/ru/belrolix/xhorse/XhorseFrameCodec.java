/*
 * Builds and parses byte-stuffed frames: encode writes a little-endian length, three header octets
 * and the blocks, adds an 8-bit additive checksum, escapes everything and wraps it in 0x7e flags.
 * Decoder reverses this on input split at any point, cutting the stream at each 0x7e and passing
 * each unescaped body to parse, which checks length and checksum before rebuilding the blocks.
 * u16, u32 and putU32 read and write the same little-endian integers for other classes.
 */
package ru.belrolix.xhorse;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class XhorseFrameCodec {
    private XhorseFrameCodec() {}

    public static byte[] encode(int deviceId, int sequence, int flags, Block... blocks) {
        octet(deviceId); octet(sequence); octet(flags);
        if (blocks == null || blocks.length == 0) throw new IllegalArgumentException("no blocks");
        // The length field counts itself, the three header octets and the checksum (6), plus 4
        // header bytes per block; one block with a 2-byte payload gives 6 + 4 + 2 = 12, and the
        // flags and escape bytes are not counted.
        long total = 6;
        for (Block b : blocks) total += 4 + b.payload.length;
        if (total > 0xffff) throw new IllegalArgumentException("frame too large");
        ByteArrayOutputStream raw = new ByteArrayOutputStream((int) total);
        raw.write((int) total & 0xff); raw.write((int) total >>> 8);
        raw.write(deviceId); raw.write(sequence); raw.write(flags);
        for (Block b : blocks) {
            raw.write(b.cluster); raw.write(b.operation);
            raw.write(b.payload.length & 0xff); raw.write(b.payload.length >>> 8);
            raw.write(b.payload, 0, b.payload.length);
        }
        byte[] body = raw.toByteArray();
        int checksum = 0;
        ByteArrayOutputStream wire = new ByteArrayOutputStream(body.length * 2 + 4);
        wire.write(0x7e);
        // The checksum covers the unescaped bytes, so the decoder can check it after unescaping.
        for (byte value : body) { int x = value & 0xff; checksum = (checksum + x) & 0xff; escape(wire, x); }
        escape(wire, checksum); wire.write(0x7e);
        return wire.toByteArray();
    }

    private static void escape(ByteArrayOutputStream out, int value) {
        // 0x7e and 0x7d are sent as 0x7d followed by the value XOR 0x20 (7d 5e and 7d 5d), so no
        // raw flag byte appears inside a frame.
        if (value == 0x7e || value == 0x7d) { out.write(0x7d); out.write(value ^ 0x20); }
        else out.write(value);
    }

    public static final class Block {
        public final int cluster;
        public final int operation;
        private final byte[] payload;

        public Block(int cluster, int operation, byte[] payload) {
            octet(cluster); octet(operation);
            // 65525 is 65535 - 6 - 4, the largest payload a single-block frame can carry within
            // its 16-bit length.
            if (payload == null || payload.length > 65525) throw new IllegalArgumentException("payload length");
            this.cluster = cluster; this.operation = operation; this.payload = payload.clone();
        }

        public byte[] payload() { return payload.clone(); }
    }

    public static final class Frame {
        public final int deviceId;
        public final int sequence;
        public final int flags;
        public final List<Block> blocks;
        private Frame(int deviceId, int sequence, int flags, List<Block> blocks) {
            this.deviceId = deviceId; this.sequence = sequence; this.flags = flags;
            this.blocks = Collections.unmodifiableList(blocks);
        }
    }

    /**
     * State survives between accept calls: escaped means the previous byte was 0x7d, bad marks the
     * current frame to be dropped, and started means a flag has been seen.
     */
    public static final class Decoder {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private boolean bad;
        private boolean escaped;
        private boolean started;
        private long rejected;

        public long rejectedFrames() { return rejected; }

        public void reset() {
            pending.reset(); bad = escaped = started = false;
        }

        /**
         * Returns only the frames closed by a 0x7e inside this fragment; an unfinished frame waits
         * in pending, so fragments must be given in stream order.
         */
        public List<Frame> accept(byte[] fragment) {
            if (fragment == null) throw new IllegalArgumentException("fragment");
            List<Frame> result = new ArrayList<>();
            for (byte item : fragment) {
                int value = item & 0xff;
                if (value == 0x7e) {
                    // Adjacent flags with nothing between them are separators and count as
                    // nothing, while a body that ends mid-escape or was marked bad counts as
                    // rejected.
                    if (started && (pending.size() > 0 || bad || escaped)) {
                        if (bad || escaped) rejected++;
                        else {
                            Frame frame = parse(pending.toByteArray());
                            if (frame == null) rejected++; else result.add(frame);
                        }
                    }
                    // Each flag also opens the next frame, so one 0x7e can close one frame and
                    // start another.
                    pending.reset(); started = true; bad = escaped = false;
                } else if (started && !bad) {
                    if (escaped) {
                        escaped = false;
                        // Only 5d and 5e may follow 0x7d.
                        if (value != 0x5d && value != 0x5e) { bad = true; continue; }
                        value ^= 0x20;
                    } else if (value == 0x7d) { escaped = true; continue; }
                    // Past 65535 bytes the frame is marked bad and the buffer freed; further bytes
                    // are ignored until the next flag.
                    if (pending.size() >= 65535) { bad = true; pending.reset(); }
                    else pending.write(value);
                }
            }
            return result;
        }
    }

    private static Frame parse(byte[] raw) {
        // A 6-byte body has no blocks and still parses, giving a frame with an empty block list.
        if (raw.length < 6 || u16(raw, 0) != raw.length) return null;
        int checksum = 0;
        for (int i = 0; i < raw.length - 1; i++) checksum = (checksum + (raw[i] & 0xff)) & 0xff;
        if (checksum != (raw[raw.length - 1] & 0xff)) return null;
        List<Block> blocks = new ArrayList<>(); int position = 5; int end = raw.length - 1;
        while (position < end) {
            // A partial block header, or a block length that runs into the checksum byte, rejects
            // the whole frame.
            if (end - position < 4) return null;
            int length = u16(raw, position + 2);
            if (length > end - position - 4) return null;
            blocks.add(new Block(raw[position] & 0xff, raw[position + 1] & 0xff,
                    Arrays.copyOfRange(raw, position + 4, position + 4 + length)));
            position += 4 + length;
        }
        return new Frame(raw[2] & 0xff, raw[3] & 0xff, raw[4] & 0xff, blocks);
    }

    /**
     * Little-endian: bytes 34 12 read as 0x1234.
     */
    public static int u16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    public static long u32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xffL) | ((bytes[offset + 1] & 0xffL) << 8)
                | ((bytes[offset + 2] & 0xffL) << 16) | ((bytes[offset + 3] & 0xffL) << 24);
    }

    public static void putU32(byte[] bytes, int offset, long value) {
        if (value < 0 || value > 0xffff_ffffL) throw new IllegalArgumentException("uint32");
        for (int i = 0; i < 4; i++) bytes[offset + i] = (byte) (value >>> (i * 8));
    }

    private static void octet(int n) { if (n < 0 || n > 255) throw new IllegalArgumentException("uint8"); }
}
