#!/usr/bin/env python3
"""Writes the game's jar resources into src/main/resources/ (python3 stdlib only).

Run from anywhere: python3 tools/make_resources.py
Images are plain placeholder PNGs, music is a few notes of MIDI, tracks are built from the
table TRACKS below and texts come from tools/texts/<lang>.txt (line N = string N, "\\n" = newline).
"""
import math
import os
import re
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
U = 65536  # one world unit in 16.16 fixed point

# resourcePaths 0..58 (images and sheets) and 61..91, as in MathUtil.resourcePaths
NAMES = ('a:3 a:5 a:6 b:0 b:1 b:2 b:3 b:4 b:5 c:5 c:4 c:0 c:7 d e f g h i c:2 a:0 a:1 c:6 a:2 a:4 '
         'j k l m:10 m:11 m:12 m:13 m:14 n o p q r m:20 m:21 m:22 m:23 m:24 m:0 m:1 m:2 m:3 m:4 '
         'm:15 m:16 m:17 m:18 m:19 m:5 m:6 m:7 m:8 m:9 s').split()
NAMES += ['', ''] + ('t:1 u:0 u:1 u:2 v t:0 w:0 w:1 w:2 w:3 w:4 w:5 w:6 w:7 w:8 w:9 w:10 w:11 '
                     'w:12 x y:0 y:1 y:2 y:3 c:3 c:1 z 0 1 2 3').split()
# sheets 19..58: columns (sheetColumns) and rows (sheetRows; row 0 = glyph count of font 60)
COLS = [1, 5, 2, 1, 17, 4, 3, 1, 4] + [1] * 5 + [6] * 5 + [1] * 5 + [4] * 5 + [1] * 10 + [9]
ROWS = [95, 1, 2, 3] + [1] * 36
# sprite shapes (shapeTable / 65536: width, height in world units) and size-level depths
SHAPES = [(1.30, 1.92), (0.90, 0.96), (1.60, 2.19), (2.60, 1.10), (0.90, 1.16), (0.85, 0.89)]
SHAPE_RGB = [0x2e7d32, 0xd08020, 0x1b5e20, 0x8d6e63, 0xc62828, 0x9e9e9e]
DEPTHS = [2, 3, 5, 7, 10]


def png(w, h, px):
    """RGBA PNG; px(x, y) -> (r, g, b, a)."""
    raw = b''.join(b'\0' + bytes(c for x in range(w) for c in px(x, y)) for y in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def rgb(c, a=255, k=1.0):
    return (min(255, int((c >> 16 & 255) * k)), min(255, int((c >> 8 & 255) * k)),
            min(255, int((c & 255) * k)), a)


def sheet(cols, rows, cw, ch, colours, ball=False):
    """cols x rows cells of cw x ch; each cell a bordered box (or a ball) of the next colour."""
    def px(x, y):
        c = colours[((y // ch) * cols + x // cw) % len(colours)]
        u, v = x % cw, y % ch
        if ball:
            d = ((u + .5) / cw * 2 - 1) ** 2 + ((v + .5) / ch * 2 - 1) ** 2
            return rgb(c, k=1.2 - .4 * v / ch) if d <= 1 else (0, 0, 0, 0)
        edge = u in (0, cw - 1) or v in (0, ch - 1)
        return rgb(c, k=.6 if edge else 1)
    return png(cols * cw, rows * ch, px)


def hills(c, base, amp, waves):
    """64x24 backdrop layer: a wavy silhouette, transparent above it (tiles seamlessly)."""
    def px(x, y):
        top = 23 - base - amp * (.5 + .5 * math.sin(2 * math.pi * waves * x / 64))
        return rgb(c, k=1.1 - .3 * y / 24) if y >= top else (0, 0, 0, 0)
    return png(64, 24, px)


GLYPHS = {'0': '75557', '1': '26227', '2': '71747', '3': '71317', '4': '55711', '5': '74717',
          '6': '74757', '7': '71122', '8': '75757', '9': '75717', ':': '02020', '.': '00002',
          '-': '00700', '+': '02720', '/': '11244', '%': '51245', ' ': '00000'}


def font_sheet():
    """Font 60: 95 glyphs (ASCII 32..126) of 4x7 cells, 1 column; digits and signs drawn 3x5."""
    def px(x, y):
        rows = GLYPHS.get(chr(32 + y // 7), '07770')
        v = y % 7 - 1
        on = 0 <= v < 5 and x < 3 and int(rows[v], 8) >> (2 - x) & 1
        return (255, 255, 255, 255) if on else (0, 0, 0, 0)
    return png(4, 95 * 7, px)


def image(i):
    """Resource i (0..58) as PNG bytes."""
    if 3 <= i <= 8:
        return hills(*[(0x7a7e72, 4, 10, 3), (0x8a9ab8, 6, 14, 2), (0xc8d4e4, 8, 12, 1),
                       (0x52607e, 5, 16, 2), (0x4c8c3c, 3, 9, 4), (0x2c5428, 4, 7, 6)][i - 3])
    if i == 19:
        return font_sheet()
    if 28 <= i <= 57:
        s, lv = divmod(i - 28, 5)
        w, h = (max(2, round(d * 73 / DEPTHS[lv])) for d in SHAPES[s])
        return sheet(COLS[i - 19], 1, w, h, [SHAPE_RGB[s], 0xe0c040, 0x4060c0], ball=True)
    if 19 <= i <= 58:
        cw, ch, col = {20: (16, 12, [0x3060c0, 0xc03030, 0x30a040, 0xc0a030, 0x808080]),
                       21: (8, 8, [0xf80303]), 22: (12, 12, [0x303030, 0xe02020, 0x20d040]),
                       23: (8, 8, [0x2080e0, 0xe08020, 0x40b040, 0xc04080]),
                       24: (24, 16, [0xd04040, 0xd0a040, 0x40a0d0, 0x60c060]),
                       25: (24, 24, [0xe8c040, 0xc0c8d0, 0xc08050]), 26: (24, 24, [0x7080a0]),
                       27: (12, 12, [0xf0d040, 0xa0b0c0, 0x606870, 0x4070e0]),
                       58: (24, 16, [0x2050d0])}[i]
        return sheet(COLS[i - 19], ROWS[i - 19], cw, ch, col, ball=i in (22, 25))
    w, h, c = {0: (100, 60, 0x304878), 1: (120, 20, 0xc03030), 2: (16, 16, 0),
               9: (120, 40, 0x202830), 10: (40, 4, 0xf0a020), 11: (40, 4, 0x40d040),
               12: (30, 16, 0x3070d0)}.get(i, (0, 0, 0xb02020))
    if i == 2:  # background tile, two-tone checker
        return png(16, 16, lambda x, y: rgb(0x283848 if (x // 8 + y // 8) % 2 else 0x303f50))
    if not w:  # other cars 13..18, near to far
        w, h = [(32, 20), (24, 15), (18, 11), (13, 8), (9, 6), (6, 4)][i - 13]
    return sheet(1, 1, w, h, [c])


def midi(prog, notes):
    """Format-0 MIDI: one track, one instrument, eighth notes at 120 bpm."""
    ev = bytes([0, 0xc0, prog])
    for n in notes.split():
        ev += bytes([0, 0x90, int(n), 96, 48, 0x80, int(n), 0])
    ev += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


MUSIC = {61: (80, '60 64 67 72 67 64 65 69 72 69 65 62 67 71 74 71'),
         62: (81, '57 60 64 69 64 60 55 59 62 67 62 59 53 57 60 65'),
         63: (80, '62 62 69 69 67 65 64 62 60 60 67 67 65 64 62 60'),
         64: (81, '64 67 71 76 74 71 67 64 62 65 69 74 72 69 65 62'),
         65: (80, '55 62 67 62 57 64 69 64 59 66 71 66 60 67 72 79'),
         66: (81, '60 67 72 67 58 65 70 65 56 63 68 63 55 62 67 74')}

GROUND = {'sand': (0xd2b878, 0xc4a868), 'rock': (0x9a8468, 0x8c7660), 'grass': (0x48a030, 0x3c9028),
          'snow': (0xeef2f6, 0xdce2ea), 'dark': (0x2f6e26, 0x285f20), 'grey': (0x8c8c84, 0x7e7e76)}

# level: palette, road half-width (tenths of a unit), walls (0 none, 1 barriers 0.3 outside the road,
# 2 at its edge), ground, left and right roadside sprites (shape, frame), board colour, sections
# "length curvature/100" (curvature at the section start, blended to the next; "Pnn" = straight pit section)
TRACKS = [
    (0, 32, 0, 'sand', (1, 0), (5, 0), 0x2080e0,
     '60 0,50 30,50 30,40 0,60 0,50 -40,50 -40,40 0,P50,40 0,50 35,40 0'),
    (1, 30, 0, 'rock', (3, 1), (3, 2), 0xe0e0e0,
     '50 0,40 60,60 60,30 0,50 -50,60 -50,40 0,70 0,P60,40 0,40 70,40 0,50 -30,40 0'),
    (4, 28, 1, 'grass', (0, 0), (0, 0), 0xe0c020,
     '40 0,30 -60,40 -60,30 0,30 70,40 70,30 0,50 -40,40 50,30 0,60 0,P50,40 0,40 -60,30 -60,40 0'),
    (2, 34, 0, 'sand', (5, 0), (3, 0), 0xc03030,
     '80 0,60 25,60 25,50 0,70 -30,60 -30,50 0,90 0,P60,50 0,60 40,60 40,50 0,60 0'),
    (3, 30, 1, 'grey', (4, 0), (1, 3), 0x20a0a0,
     '40 0,40 90,30 90,30 0,40 -90,30 -90,30 0,60 0,40 50,40 50,30 0,P50,40 0,50 -50,40 0'),
    (8, 30, 1, 'snow', (2, 0), (2, 0), 0x3050c0,
     '60 0,50 -50,50 -100,40 0,50 60,50 60,40 0,70 -30,40 0,P60,40 0,60 90,50 0,40 0'),
    (4, 32, 0, 'grass', (1, 4), (4, 0), 0xf08020,
     '70 0,60 40,60 -40,60 40,60 0,P60,50 0,70 -50,70 -50,60 0,50 30,40 0'),
    (5, 28, 1, 'rock', (3, 3), (5, 0), 0xa0a0a0,
     '40 0,30 80,30 80,30 -80,30 -80,30 0,40 0,30 90,30 0,40 -70,40 0,P50,40 0,30 60,30 -60,30 0'),
    (7, 32, 0, 'grass', (0, 0), (1, 1), 0x40c0e0,
     '60 0,60 -40,60 -40,50 0,50 50,70 50,50 0,P60,50 0,60 -60,50 0,60 30,50 0'),
    (6, 30, 1, 'dark', (2, 0), (4, 0), 0xe0e040,
     '80 0,70 45,70 45,60 0,70 -45,70 -45,60 0,P60,60 0,70 35,70 -35,60 0'),
    (3, 30, 0, 'grass', (4, 0), (5, 0), 0x8040a0,
     '50 0,40 60,40 -60,40 60,40 -60,40 0,50 0,P50,40 0,40 50,40 -50,40 50,40 0,60 0'),
    (1, 28, 1, 'rock', (3, 0), (3, 2), 0xe06020,
     '40 0,30 100,30 100,30 0,40 -90,30 -110,30 0,50 0,40 80,30 0,P50,40 0,30 -100,30 -100,40 0,'
     '40 60,40 0'),
    (6, 30, 0, 'dark', (0, 0), (2, 0), 0xd0d0d0,
     '90 0,70 30,70 30,60 0,80 -40,70 -40,60 0,90 0,P60,60 0,70 50,70 50,60 0,60 -30,60 0'),
    (0, 30, 1, 'grey', (5, 0), (1, 5), 0xc0a020,
     '50 0,30 110,30 110,40 0,60 0,30 -110,30 -110,40 0,50 0,P50,40 0,40 70,40 0'),
    (7, 28, 1, 'dark', (0, 0), (2, 0), 0x60a0e0,
     '40 0,30 -70,40 -70,30 60,40 60,30 0,40 -80,30 0,40 0,P50,40 0,30 70,30 -70,30 70,40 0'),
    (2, 32, 1, 'rock', (1, 2), (4, 0), 0xe02060,
     '80 0,60 35,60 35,60 0,80 0,60 -60,50 -60,50 0,P60,50 0,70 40,60 0,60 -30,50 0'),
    (8, 32, 1, 'grass', (4, 0), (1, 0), 0xf0c000,
     '70 0,50 70,50 70,40 0,60 -40,60 -80,40 0,70 0,50 50,50 -50,40 0,80 0,P60,50 0,60 90,50 90,'
     '40 0,60 -30,50 0'),
    # 17 = tutorial: its script tests absolute positions 30..640 units, all on lap 1 here
    (4, 30, 2, 'grass', (0, 0), (4, 0), 0xf0d020,
     '30 0,15 0,25 60,15 60,25 -60,15 -60,25 0,25 0,35 120,15 120,40 0,10 0,15 -100,12 -100,'
     '16 100,12 100,50 0,60 30,30 0,90 0,P60,20 0,40 40,20 0'),
]


def track(pal, half, walls, ground, left, right, board, spec, level):
    """One track in the format MathUtil.loadTrack reads."""
    secs, pos, pit = [], 0, None
    for tok in spec.split(','):
        n, c = (tok[1:], '0') if tok[0] == 'P' else tok.split()
        if tok[0] == 'P':
            pit = (pos, int(n))
        secs.append((pos, int(c) * U // 100, tok[0] == 'P'))
        pos += int(n)
    length = pos
    secs.append((length, secs[0][1], False))  # closing section = start of the next lap
    w, rr = half * U // 10, (half + 8) * U // 10   # main lane -w..w, pit strip w..rr
    off = U // 20 if walls == 2 else 3 * U // 10   # tutorial barriers hug the road
    groups = [(3, GROUND[ground]), (3, (0x6a6a6a, 0x606060)), (3, (0x9a9a9a, 0xb8b8b8)),
              (1, (0xc82828, 0xf0f0f0)), (2, (0xf0f0f0, 0xc83030))]
    d = struct.pack('>ii', pal, len(groups))
    for stripe, cs in groups:
        d += struct.pack('>ii', stripe * U, len(cs)) + b''.join(struct.pack('>i', c) for c in cs)
    d += struct.pack('>i', 6)
    for tex, a, b, flags in [(0, -100 * U, 100 * U, 0), (1, -w, rr, 2), (2, w, rr, 0), (3, w, rr, 1)]:
        d += struct.pack('>BBiiiiB', 0, tex, a, b, 0, 0, flags)  # surfaces: 1 = road, 3 = pit
    d += struct.pack('>BBiiB', 1, 4, -w - off, 26214, 0) + struct.pack('>BBiiB', 1, 4, rr + off, 26214, 0)
    d += struct.pack('>i', len(secs))
    for start, curve, is_pit in secs:
        ents = [0, 1, 1, 3 if is_pit else 2] + ([4, 5] if walls else [])
        d += struct.pack('>iiB', start * U, curve, len(ents)) + bytes(ents)
    rects = [(1, -w - U // 2, rr + U // 2, 3 * U // 2, 9 * U // 5, 0xf0f0f0),  # start gantry
             (pit[0] + pit[1] // 2, rr + 7 * U // 10, rr + 27 * U // 10, 0, 6 * U // 5, 0x7888a0)]
    marks = [length // 3, 2 * length // 3] + ([30, 170, 260, 360, 460, 550] if level == 17 else [])
    rects += [(p, -w - 22 * U // 10, -w - 9 * U // 10, U // 5, 9 * U // 10, board) for p in marks]
    sprites = [(10, length - 10, level % 2, length // 40, -w - 3 * U, 6 * U // 10) + left,
               (15, length - 15, 0, length // 60, rr + 32 * U // 10, 4 * U // 10) + right]
    d += struct.pack('>i', len(rects) + sum(s[3] for s in sprites))
    for p, a, b, lo, hi, c in rects:
        d += struct.pack('>biiiiii', 1, p * U, a, b, lo, hi, c)
    for a, b, mode, count, lane, jit, shape, frame in sprites:
        assert frame < COLS[9 + 5 * shape] and (count - 1) * (b - a) * U < 2 ** 31
        d += struct.pack('>biibbiibb', 0, a * U, b * U, mode, count, lane, jit, shape, frame)
    return d


def texts(lang):
    """u8 count + writeUTF strings (modified UTF-8 = UTF-8 for BMP chars other than U+0000)."""
    with open(os.path.join(HERE, 'texts', lang + '.txt'), encoding='utf-8') as f:
        lines = [s.replace('\\n', '\n') for s in f.read().split('\n')[:158]]
    assert len(lines) == 158 and all(lines), lang
    for i, s in enumerate(lines):
        # %1 only where the code substitutes; colour tags only of the forms drawMarkup parses
        assert ('%1' in s) == (i in (52, 53, 56, 57, 84)), (lang, i)
        assert '<' not in re.sub('<(c|.[0-9A-Fa-f]{6})>', '', s), (lang, i)
        assert all(0 < ord(c) < 0xd800 or 0xe000 <= ord(c) < 0x10000 for c in s), (lang, i)
    return bytes([158]) + b''.join(struct.pack('>H', len(b)) + b for b in (s.encode() for s in lines))


def main():
    res = {i: image(i) for i in range(59)}
    res.update({i: midi(*MUSIC[i]) for i in MUSIC})
    res.update({67 + lv: track(*t, level=lv) for lv, t in enumerate(TRACKS)})
    res[85] = bytes(range(95))  # char map: char 32+i -> glyph i
    res[86] = bytes([5] * 95)   # glyph widths (drawn with spacing -1)
    res.update({87 + k: texts(lang) for k, lang in enumerate(['en', 'de', 'fr', 'it', 'es'])})
    files = {}
    for i, data in res.items():
        name, _, n = NAMES[i].partition(':')
        files.setdefault(name, {})[int(n) if n else None] = data
    os.makedirs(OUT, exist_ok=True)
    for name, parts in sorted(files.items()):
        if None in parts:
            out = parts[None]
        else:  # packed: table of (u16 offset, u16 size) per entry, data after it
            head, body = b'', b''
            for n in range(max(parts) + 1):
                off = 4 * (max(parts) + 1) + len(body)
                assert off < 65536 and len(parts[n]) < 65536
                head += struct.pack('>HH', off, len(parts[n]))
                body += parts[n]
            out = head + body
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(out)
        print('%-2s %6d bytes' % (name, len(out)))


if __name__ == '__main__':
    main()
