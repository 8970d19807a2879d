/*
 * Parses and checks a binary key card image and builds the machine's cut command from it. The
 * constructor reads fixed offsets in a private copy of the bytes and rejects any card whose axis,
 * cut and depth counts or card type it cannot handle. The per-axis accessors find their entries in
 * shared tables that hold all axes back to back. decodeReply rebuilds a card from a run-length
 * reply, which may be 3DES-encrypted. cutCommand reverses that step: it run-length encodes the
 * stored bytes, encrypts them if asked, and puts the 32 bitting symbols in front.
 */
package ru.belrolix.xhorse;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class XhorseCard {
  // Two-key 3DES card key (K1, K2); crypt() reuses K1 as K3.
  private static final byte[] KEY16 = {
    0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0
  };

  public final int keyId;
  public final int axisCount;
  public final int axisOrder;
  public final int vice;
  public final int viceSide;
  public final int alignment;
  public final int anchor;
  public final int width;
  public final int cutter;
  public final int type;
  public final int length, thickness;
  private final byte[] data;

  public XhorseCard(byte[] raw) {
    // The 928-byte minimum covers the highest fixed field read here, the four bytes at 664. The
    // 16384-byte cap matches the limit decodeReply puts on expanded output.
    if (raw.length < 928 || raw.length > 16384) throw new IllegalArgumentException("Неверная длина технологической карточки");
    // The cloned copy stays private, so changes to the caller's array cannot change the parsed
    // fields or later cut commands.
    data = raw.clone();
    keyId = i32(0);
    axisCount = u8(80);
    axisOrder = u8(81);
    vice = u8(82);
    viceSide = u8(83);
    alignment = u8(88);
    anchor = i32(92);
    width = i32(108);
    cutter = i32(624);
    type = i32(656);
    length = i32(660);
    thickness = i32(664);
    if (axisCount < 1 || axisCount > 2 || axisOrder > 1 || alignment > 1 || keyId <= 0 || vice <= 0
        || width <= 0 || length <= 0 || thickness <= 0) throw new IllegalArgumentException("Неполные параметры технологической карточки");
    // Each axis must have 1 to 32 cuts and depths, and the totals over both axes must also stay
    // within 32. For example, 20 cuts on axis 0 plus 14 on axis 1 passes the per-axis check but
    // fails here at 34.
    int cuts = 0, depths = 0;
    for (int i = 0; i < axisCount; i++) {
      int c = cuts(i), d = depths(i);
      if (c < 1 || d < 1 || c > 32 || d > 32) throw new IllegalArgumentException("Неверные позиции или глубины карточки");
      cuts += c;
      depths += d;
    }
    if (cuts > 32 || depths > 32) throw new IllegalArgumentException("Карточка превышает 32 позиции / глубины");
    // The count tables have eight slots each, at 632 and 648. Slots past axisCount must be zero,
    // so a card cannot carry data for axes this class ignores.
    for (int i = axisCount; i < 8; i++) if (u8(632 + i) != 0 || u8(648 + i) != 0)
      throw new IllegalArgumentException("Дополнительные оси пока не поддерживаются");
    if (type != 1 && type != 2 && type != 3 && type != 4 && type != 5 && type != 9)
      throw new IllegalArgumentException("Тип технологической карточки пока не поддерживается");
  }

  public int cuts(int axis) { return u8(632 + axis); }
  public int depths(int axis) { return u8(648 + axis); }
  /**
   * An axis's entries start after all the entries of earlier axes. If axis 0 has 10 cuts, space(1,
   * 2) reads the four bytes at 368 + (10 + 2) * 4 = 416.
   */
  private int cutOffset(int axis) { int s = 0; for (int i = 0; i < axis; i++) s += cuts(i); return s; }
  private int depthOffset(int axis) { int s = 0; for (int i = 0; i < axis; i++) s += depths(i); return s; }
  public int space(int axis, int index) { return i32(368 + (cutOffset(axis) + index) * 4); }
  public int flat(int axis, int index) { return u8(16 + cutOffset(axis) + index); }
  public int depth(int axis, int index) { return i32(112 + (depthOffset(axis) + index) * 4); }
  public char symbol(int axis, int index) { return (char) u8(240 + depthOffset(axis) + index); }
  public byte[] original() { return data.clone(); }
  /**
   * The unsigned 32-bit value is read through XhorseFrameCodec.u32. Anything above
   * Integer.MAX_VALUE is rejected, so every int field is non-negative.
   */
  private int i32(int offset) {
    long value = XhorseFrameCodec.u32(data, offset);
    if (value > Integer.MAX_VALUE) throw new IllegalArgumentException("Неверное числовое поле карточки");
    return (int) value;
  }
  private int u8(int offset) { return data[offset] & 255; }

  /**
   * The two-byte count gives the byte length of the (repeat, value) pairs that follow it. The
   * count must be even and fit after the header. Bytes past it, such as cipher padding, are
   * ignored. For example, count 4 with bytes 3,7,2,0 expands to 7,7,7,0,0.
   */
  public static XhorseCard decodeReply(byte[] payload, boolean encrypted) {
    byte[] store = encrypted ? crypt(payload, false) : payload.clone();
    if (store.length < 4) throw new IllegalArgumentException("Станок не расшифровал файл карточки");
    int count = XhorseFrameCodec.u16(store, 0);
    if (count < 2 || count > store.length - 2 || (count & 1) != 0)
      throw new IllegalArgumentException("Неверная длина ответа расшифровки");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 2; i < 2 + count; i += 2) {
      int repeat = store[i] & 255;
      if (repeat == 0 || out.size() + repeat > 16384)
        throw new IllegalArgumentException("Повреждённые данные карточки");
      for (int j = 0; j < repeat; j++) out.write(store[i + 1] & 255);
    }
    return new XhorseCard(out.toByteArray());
  }

  /**
   * NoPadding means the input must be a non-zero multiple of 8 bytes. The IV is all zeros, so the
   * same input always gives the same output.
   */
  public static byte[] crypt(byte[] data, boolean encrypt) {
    if (data.length == 0 || (data.length & 7) != 0)
      throw new IllegalArgumentException("Неверный блок шифрования карточки");
    byte[] key24 = new byte[24];
    System.arraycopy(KEY16, 0, key24, 0, 16);
    System.arraycopy(KEY16, 0, key24, 16, 8);
    try {
      Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
      cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
          new SecretKeySpec(key24, "DESede"), new IvParameterSpec(new byte[8]));
      return cipher.doFinal(data);
    } catch (Exception error) {
      throw new IllegalArgumentException("Не удалось обработать шифрование карточки", error);
    }
  }

  public XhorseFrameCodec.Block cutCommand(byte[] symbols32, boolean encrypt) {
    if (symbols32.length != 32) throw new IllegalArgumentException("bitting32");
    byte[] store = XhorseCommands.rle(data);
    // The encoded bytes are padded with zero bytes to the next multiple of 8 before encryption, so
    // 13 bytes become 16.
    if (encrypt) store = crypt(Arrays.copyOf(store, (store.length + 7) / 8 * 8), true);
    // The first four payload bytes stay zero. The symbols take bytes 4 to 35, and the stored card
    // starts at byte 36.
    byte[] payload = new byte[36 + store.length];
    System.arraycopy(symbols32, 0, payload, 4, 32);
    System.arraycopy(store, 0, payload, 36, store.length);
    return new XhorseFrameCodec.Block(XhorseCommands.Job.CUT.cluster, XhorseCommands.CONTROL, payload);
  }

}
