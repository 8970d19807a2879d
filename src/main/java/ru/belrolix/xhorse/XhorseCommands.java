/*
 * Builds protocol blocks for the machine. Each block is made of a target or cluster number, a
 * command code and a small payload. Pause, resume and cancel all address a job's cluster. Jog
 * moves all go to target 24 with CONTROL. The run-length encoder is the one the card code uses for
 * its stored image, and bitting32 packs the key symbols into the fixed 32-byte field used by the
 * cut payloads.
 */
package ru.belrolix.xhorse;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class XhorseCommands {
  /**
   * Command codes; PAUSE, CONTINUE and CANCEL are sent together with a job's cluster number.
   */
  public static final int QUERY = 4, MODIFY = 3, CONTROL = 5, REPORT = 6;
  public static final int PAUSE = 16, CONTINUE = 17, CANCEL = 18;
  private XhorseCommands() {}

  public enum Job {
    LEARN(33), CUT(34);

    final int cluster;
    Job(int cluster) {
      this.cluster = cluster;
    }
  }

  public enum Direction {
    RIGHT(3), LEFT(4), UP(5), DOWN(6), Z_UP(7), Z_DOWN(8);
    final int code;

    Direction(int code) {
      this.code = code;
    }
  }

  public static XhorseFrameCodec.Block query(int target) {
    return new XhorseFrameCodec.Block(target, QUERY, new byte[]{0});
  }

  /**
   * Queries go in a fixed order: the two optional model-dependent requests come first, then
   * targets 1, 4 and 3.
   */
  public static XhorseFrameCodec.Block[] initialQueries(XhorseModel model) {
    List<XhorseFrameCodec.Block> queries = new ArrayList<>();
    if (model.queryAppSync)
      queries.add(new XhorseFrameCodec.Block(66, 38, new byte[]{0}));
    if (model.queryInstallment) queries.add(query(8));
    queries.add(query(1));
    queries.add(query(4));
    queries.add(query(3));
    return queries.toArray(new XhorseFrameCodec.Block[0]);
  }

  public static XhorseFrameCodec.Block pause(Job job) {
    return new XhorseFrameCodec.Block(job.cluster, PAUSE, new byte[]{0});
  }

  public static XhorseFrameCodec.Block resume(Job job) {
    return new XhorseFrameCodec.Block(job.cluster, CONTINUE, new byte[]{0});
  }

  public static XhorseFrameCodec.Block cancel(Job job) {
    return new XhorseFrameCodec.Block(job.cluster, CANCEL, new byte[]{0});
  }

  /**
   * The second byte is 2 for a continuous move and 1 for a single step. The move is ended with
   * releaseMove.
   */
  public static XhorseFrameCodec.Block move(Direction direction, boolean infinite) {
    return new XhorseFrameCodec.Block(24, CONTROL, new byte[]{
      (byte) direction.code,
      (byte) (infinite ? 2 : 1)
    });
  }

  public static XhorseFrameCodec.Block releaseMove() {
    return new XhorseFrameCodec.Block(24, CONTROL, new byte[]{2, 0});
  }

  public static XhorseFrameCodec.Block exitMoveMode() {
    return new XhorseFrameCodec.Block(24, CANCEL, new byte[]{0});
  }

  /**
   * Writes (count, value) pairs, with runs capped at 255 so each count fits in one byte. For
   * example, 5,5,5,9 becomes 3,5,1,9. Output length is always even, which is what decodeReply
   * requires.
   */
  public static byte[] rle(byte[] data) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < data.length;) {
      int count = 1;
      while (count < 255 && i + count < data.length && data[i + count] == data[i]) count++;
      out.write(count);
      out.write(data[i] & 255);
      i += count;
    }
    return out.toByteArray();
  }

  /**
   * Only printable ASCII is accepted, one byte per symbol. Shorter strings are zero-filled up to
   * 32 bytes.
   */
  public static byte[] bitting32(String symbols) {
    if (symbols.length() > 32) throw new IllegalArgumentException("at most 32 symbols");
    byte[] result = new byte[32];
    for (int i = 0; i < symbols.length(); i++) {
      char c = symbols.charAt(i);
      if (c < 32 || c > 126) throw new IllegalArgumentException("ASCII symbols required");
      result[i] = (byte) c;
    }
    return result;
  }

  /**
   * Unlike XhorseCard.cutCommand, byte 1 carries the extended-width flag and the card is always
   * sent run-length encoded but unencrypted.
   */
  public static XhorseFrameCodec.Block standardCutPlain(byte[] preparedCard,
      byte[] symbols32, boolean extendedWidth) {
    if (preparedCard == null || preparedCard.length == 0 || symbols32 == null || symbols32.length != 32)
      throw new IllegalArgumentException("prepared card and 32 bitting bytes required");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0);
    out.write(extendedWidth ? 1 : 0);
    out.write(0); out.write(0);
    out.write(symbols32, 0, 32);
    byte[] numeric = rle(preparedCard);
    out.write(numeric, 0, numeric.length);
    return new XhorseFrameCodec.Block(Job.CUT.cluster, CONTROL, out.toByteArray());
  }

}
