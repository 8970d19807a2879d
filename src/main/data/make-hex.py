# Prints the X'..' literals pasted into reference.sql (run once by hand; the build does not need it).
# PNG placeholders: white canvas with one grey rectangle; the diagram also has the green width
# line that CutProfile measures the blade by (left of the blade, crossing the width label).
# Bit table ic0001.bit: 20-byte header (packing 1 = two 4-bit fields a byte, base '0', 5 cuts,
# 3-byte rows, empty-row flag set), then one row per code ordinal; a set low bit in a row's last
# byte means "no cuts" for that code.
import struct, zlib

def png(w, h, box, line=None):
    x0, y0, x1, y1 = box
    lx0, ly0, lx1, ly1 = line or (0, 0, 0, 0)
    raw = b''.join(b'\0' + b''.join(b'\x9e\x9e\x9e' if x0 <= x < x1 and y0 <= y < y1
                                    else b'\x00\xc8\x00' if lx0 <= x < lx1 and ly0 <= y < ly1 else b'\xff\xff\xff'
                                    for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def bit_table(rows, cuts, empty):
    size = (cuts + 1) // 2 + (cuts % 2 == 0)
    head = bytes([20, cuts, ord('0'), 1] + [255] * 9 + [size]) + struct.pack('<I', rows) + bytes([1, 0])
    body, seed = b'', 7
    for n in range(rows):
        digits = []
        for _ in range(cuts):
            seed = (seed * 1103515245 + 12345) % 2 ** 31
            digits.append((seed >> 16) % 5 + 1)
        nibbles = digits + [1 if n in empty else 0] * (size * 2 - cuts)
        body += bytes(nibbles[i] << 4 | nibbles[i + 1] for i in range(0, size * 2, 2))
    return head + body

for name, data in [('diagram', png(240, 80, (20, 30, 230, 56), (12, 30, 15, 56))), ('blank', png(160, 48, (8, 14, 152, 34))),
                   ('profile', png(48, 48, (16, 4, 32, 44))), ('ic0001.bit', bit_table(200, 5, {13, 77}))]:
    print(name, "X'" + data.hex().upper() + "'")
