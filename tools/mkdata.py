#!/usr/bin/env python3
"""mkdata.py: writes every binary data file of the game into src/main/resources
from the plain descriptions kept beside it in tools/.

Run from anywhere:  python3 tools/mkdata.py
Python 3 standard library only. Re-runnable and deterministic (same input, same bytes).
Needs Debian's console-setup-linux (apt-get install console-setup-linux) for the PSF
console font that /font.dat is drawn from.

Descriptions (all UTF-8 text, '#' starts a comment line):
  strings.txt    every string id in the five languages -> /hdr, /pack1, /pack2
  layouts/*.txt  header.txt -> header.bin (widget attributes); <screen>.txt -> <screen>.bin;
                 files starting with '_' are only included by others
  art.txt        placeholder PNGs, .pck sheets and .rff font metrics
  sounds.txt     short MIDI files
  moregames.txt  the entries of /moregames (name|address a line)
  levels/*.txt   level data: the .ai tables, pals.bin, t3.library.lib, doll sprites and
                 paperdolls, tile maps, placements maps (see "levels" below)
Each file's head comment says its format. Chunk i of the game is the file
src/main/resources/<Assets.assetNames[i]>; the names are read from Assets.java.
"""

import functools
import gzip
import glob
import os
import re
import shlex
import struct
import sys
import zlib

TOOLS = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(TOOLS)
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
JAVA = os.path.join(ROOT, 'src', 'main', 'java')
ASSETS_JAVA = os.path.join(JAVA, 'unnamed', 'Assets.java')

LANGS = ['en', 'fr', 'it', 'de', 'es']          # pack order: 0 English .. 4 Spanish
FONT_PSF = '/usr/share/consolefonts/Lat15-Terminus14.psf.gz'
SPACE_WIDTH = 5                                # BitmapFont.spaceWidth
# Resource files read by path that are not in Assets.assetNames.
EXTRA_FILES = {'font.dat', 'moregames', 'pack1', 'pack2', 'gameLogo.png', 'last.png'}

warnings = []


def fail(msg):
    sys.exit('mkdata: error: ' + msg)


def warn(msg):
    warnings.append(msg)


# ---------------------------------------------------------------- binary helpers

def u8(v):
    return struct.pack('>B', v)


def u16(v):
    return struct.pack('>H', v)


def s16(v):
    return struct.pack('>h', v)


def s32(v):
    return struct.pack('>i', v)


def utf(s):
    """DataOutputStream.writeUTF: u16 length + modified UTF-8."""
    b = bytearray()
    units = s.encode('utf-16-be')
    for i in range(0, len(units), 2):
        c = (units[i] << 8) | units[i + 1]
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes((0xC0 | (c >> 6), 0x80 | (c & 0x3F)))
        else:
            b += bytes((0xE0 | (c >> 12), 0x80 | ((c >> 6) & 0x3F), 0x80 | (c & 0x3F)))
    if len(b) > 65535:
        fail('string too long for writeUTF: %r' % s[:40])
    return u16(len(b)) + bytes(b)


def varint(n):
    """GameApp/ScreenManager.readVarInt: 7 bits a byte, low group first; -1 = ff ff ff ff 0f."""
    n &= 0xFFFFFFFF
    b = bytearray()
    while True:
        if n < 0x80:
            b.append(n)
            return bytes(b)
        b.append(0x80 | (n & 0x7F))
        n >>= 7


class Reader:
    """DataInputStream as the Java readers use it (for the checks)."""

    def __init__(self, data):
        self.d = data
        self.p = 0

    def take(self, n):
        if self.p + n > len(self.d):
            raise EOFError('read past end')
        v = self.d[self.p:self.p + n]
        self.p += n
        return v

    def u8(self):
        return self.take(1)[0]

    def s8(self):
        return struct.unpack('>b', self.take(1))[0]

    def u16(self):
        return struct.unpack('>H', self.take(2))[0]

    def s16(self):
        return struct.unpack('>h', self.take(2))[0]

    def s32(self):
        return struct.unpack('>i', self.take(4))[0]

    def s64(self):
        return struct.unpack('>q', self.take(8))[0]

    def utf(self):
        raw = self.take(self.u16())
        units = []
        i = 0
        while i < len(raw):
            c = raw[i]
            if c < 0x80:
                units.append(c)
                i += 1
            elif c < 0xE0:
                units.append(((c & 0x1F) << 6) | (raw[i + 1] & 0x3F))
                i += 2
            else:
                units.append(((c & 0x0F) << 12) | ((raw[i + 1] & 0x3F) << 6) | (raw[i + 2] & 0x3F))
                i += 3
        return b''.join(struct.pack('>H', u) for u in units).decode('utf-16-be', 'surrogatepass')

    def varint(self):
        value = shift = 0
        while True:
            b = self.s8()
            if b & 0x80 == 0:
                return struct.unpack('>i', struct.pack('>I', (value | (b << shift)) & 0xFFFFFFFF))[0]
            value |= (b & 0x7F) << shift
            shift += 7

    def done(self):
        return self.p == len(self.d)


# ---------------------------------------------------------------- output

written = {}


def out(name, data):
    """Writes resource file `name` (a chunk name or a raw resource path without '/')."""
    if name in written:
        fail('%s written twice' % name)
    written[name] = data
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    old = None
    if os.path.exists(path):
        with open(path, 'rb') as f:
            old = f.read()
    if old != data:
        with open(path, 'wb') as f:
            f.write(data)


def asset_names():
    with open(ASSETS_JAVA, encoding='utf-8') as f:
        src = f.read()
    body = src[src.index('assetNames'):]
    body = body[body.index('{') + 1:body.index('}')]
    return re.findall(r'"([^"]*)"', body)


def read_lines(path):
    """Yields (line number, line) without comment lines; keeps indentation."""
    with open(path, encoding='utf-8') as f:
        for no, line in enumerate(f, 1):
            line = line.rstrip('\n').rstrip('\r')
            if line.strip() == '' or line.lstrip().startswith('#'):
                continue
            yield no, line


def unescape(s):
    return re.sub(r'\\u([0-9A-Fa-f]{4})', lambda m: chr(int(m.group(1), 16)), s)


# ---------------------------------------------------------------- strings

def read_strings(path):
    """strings.txt: '= <id> [wrap=N] note' starts an entry, then one '<lang> <text>' line per
    language (en fr it de es). '|' is a line break. A text in double quotes keeps its leading or
    trailing spaces. '@wrap N' sets the wrap width (pixels, 0 = none) of the entries after it."""
    table = {}
    wraps = {}
    cur = None
    default_wrap = 0
    for no, line in read_lines(path):
        where = '%s:%d' % (os.path.basename(path), no)
        if line.startswith('@wrap'):
            default_wrap = int(line.split()[1])
        elif line.startswith('='):
            parts = line[1:].split()
            cur = int(parts[0])
            if cur in table:
                fail('%s: id %d twice' % (where, cur))
            table[cur] = {}
            wraps[cur] = default_wrap
            for p in parts[1:]:
                if p.startswith('wrap='):
                    wraps[cur] = int(p[5:])
        else:
            lang, _, text = line.partition(' ')
            if cur is None or lang not in LANGS:
                fail('%s: expected "= id" or a language line' % where)
            if lang in table[cur]:
                fail('%s: %s twice for id %d' % (where, lang, cur))
            if len(text) >= 2 and text[0] == '"' and text[-1] == '"':
                text = text[1:-1]
            table[cur][lang] = unescape(text)
    for i, langs in table.items():
        missing = [l for l in LANGS if l not in langs]
        if missing:
            fail('string %d lacks %s' % (i, ' '.join(missing)))
    return table, wraps


def text_width(s, adv):
    return sum(SPACE_WIDTH if c == ' ' else adv.get(c, 2 * SPACE_WIDTH) for c in s)


def wrap(text, width, adv):
    """Puts '|' between words so that no line is wider than `width` pixels (BitmapFont
    breaks inside words otherwise). Existing '|' stay."""
    out_par = []
    for par in text.split('|'):
        words = par.split(' ')
        lines = []
        line = words[0]
        for w in words[1:]:
            cand = line + ' ' + w
            if line == '' or text_width(cand.rstrip(' '), adv) <= width:
                line = cand
            else:
                lines.append(line)
                line = w
        lines.append(line)
        out_par.append('|'.join(lines))
    return '|'.join(out_par)


def write_packs(table):
    count = max(table) + 1
    pack1 = bytearray(u16(0) + u16(count))
    for lang in LANGS:
        for i in range(count):
            pack1 += utf(table[i][lang] if i in table else '')
    out('pack1', bytes(pack1))
    out('pack2', u16(0) + u16(0))
    hdr = u8(len(LANGS)) + u8(2) + utf('/pack1') + utf('/pack2')
    if len(hdr) > 1024:
        fail('/hdr over 1 KiB')
    out('hdr', hdr)
    return count


def check_packs(table, count):
    r = Reader(written['hdr'])
    nlang, npack = r.u8(), r.u8()
    names = [r.utf() for _ in range(npack)]
    assert nlang == 5 and names == ['/pack1', '/pack2'], names
    r = Reader(written['pack1'])
    first, n = r.u16(), r.u16()
    assert first == 0 and n == count
    for lang in LANGS:
        for i in range(n):
            s = r.utf()
            assert s == (table[i][lang] if i in table else ''), (lang, i)
    assert r.done()


def java_string_ids():
    """String ids the Java code names (literal ids, the known id tables, Step texts, setText
    labels). Used only to warn about ids missing from strings.txt."""
    ids = set()
    for d, _, files in os.walk(JAVA):
        for fn in files:
            if not fn.endswith('.java'):
                continue
            with open(os.path.join(d, fn), encoding='utf-8', errors='replace') as f:
                src = f.read()
            for m in re.finditer(r'\b(?:getString|getText|k\.a)\s*\(([^,;()]*(?:\([^()]*\)[^,;()]*)*),\s*(\w*)', src):
                arg = m.group(1)
                if '[' in arg or '"' in arg or m.group(2) == 'data':
                    continue
                ids.update(int(x) for x in re.findall(r'\b\d+\b', arg) if len(arg) < 60)
            for m in re.finditer(r'\b(?:setText|setButtonLabel)\s*\(\s*"[^"]*"\s*,\s*(\d+)\s*\)', src):
                ids.add(int(m.group(1)))
            for m in re.finditer(r'(?:levelNameTexts|descTextIds|areaNameTexts|rowLabelTexts|levelBossDescs|itemNamesTexts|'
                                 r'itemDescriptionTexts|drivingTipTexts|fightingTipTexts)\s*=\s*\{([^}]*)\}', src):
                ids.update(int(x) for x in re.findall(r'\d+', m.group(1)))
            for m in re.finditer(r'new\s+Step\s*\(([^)]*)\)', src):
                args = [a.strip() for a in m.group(1).split(',')]
                a = args[0] if len(args) == 2 else args[1]
                if a.isdigit():
                    ids.add(int(a))
    return ids


# ---------------------------------------------------------------- font (/font.dat)

@functools.lru_cache(maxsize=None)
def read_psf(path):
    """Returns (width, height, {char: rows}) from a PSF1 console font with a unicode table.
    rows[y] is an int whose bit (7-x) is pixel x."""
    with gzip.open(path, 'rb') as f:
        data = f.read()
    if data[:2] != b'\x36\x04' or not data[2] & 6:
        fail('%s is not a PSF1 font with a unicode table' % path)
    mode, height = data[2], data[3]
    n = 512 if mode & 1 else 256
    table = data[4 + n * height:]
    glyphs = {}
    i = 0
    for g in range(n):
        rows = list(data[4 + g * height:4 + (g + 1) * height])
        seq = False
        while True:
            v = table[i] | (table[i + 1] << 8)
            i += 2
            if v == 0xFFFF:
                break
            if v == 0xFFFE:
                seq = True
            elif not seq:
                glyphs.setdefault(chr(v), rows)
    return 8, height, glyphs


def load_font(chars):
    """Cuts each glyph to its ink columns (+1 column of spacing) and the rows that any used
    glyph inks. Returns (advances, pixel sets, line height)."""
    if not os.path.exists(FONT_PSF):
        fail('%s missing: apt-get install console-setup-linux' % FONT_PSF)
    width, height, glyphs = read_psf(FONT_PSF)
    missing = [c for c in chars if c not in glyphs]
    if missing:
        fail('font has no glyph for %s' % ' '.join('U+%04X' % ord(c) for c in missing))
    pix = {}
    for c in chars:
        pix[c] = {(x, y) for y, row in enumerate(glyphs[c]) for x in range(width) if row >> (width - 1 - x) & 1}
    inked = [y for c in chars for (_, y) in pix[c]]
    top, bottom = min(inked), max(inked)
    adv = {}
    for c in chars:
        p = pix[c]
        if not p:
            adv[c] = SPACE_WIDTH
            pix[c] = set()
            continue
        left = min(x for x, _ in p)
        right = max(x for x, _ in p)
        pix[c] = {(x - left, y - top) for x, y in p}
        adv[c] = right - left + 2
    return adv, pix, bottom - top + 1


def strokes(p, w):
    """Horizontal or vertical runs (whichever is fewer) covering the pixel set p."""
    def runs(vertical):
        res = []
        pts = sorted(p, key=lambda q: (q[0], q[1]) if vertical else (q[1], q[0]))
        i = 0
        while i < len(pts):
            x, y = pts[i]
            n = 1
            while i + n < len(pts) and pts[i + n] == ((x, y + n) if vertical else (x + n, y)):
                n += 1
            res.append((y * w + x, (0x80 if vertical else 0) | n))
            i += n
        return res
    h, v = runs(False), runs(True)
    return h if len(h) <= len(v) else v


def make_font(chars, adv, pix, line_height):
    """BitmapFont.load, type 1."""
    chars = sorted(chars)
    data = [(adv[c], strokes(pix[c], adv[c])) for c in chars]
    wide = any(len(s) > 255 or any(st > 255 for st, _ in s) for _, s in data)
    b = bytearray(u8(1) + s16(len(chars)))
    for c in chars:
        b += u16(ord(c))
    b += s16(line_height) + s16(line_height) + s32(0xFFFFFF)
    for a, _ in data:
        b += u8(a)
    b += u8(1 if wide else 0)
    for _, s in data:
        b += s16(len(s)) if wide else u8(len(s))
        for st, run in s:
            b += (s16(st) if wide else u8(st)) + u8(run)
    out('font.dat', bytes(b))


def check_font(table, chars):
    """Reads font.dat as BitmapFont.load does and redraws every glyph from its strokes."""
    r = Reader(written['font.dat'])
    assert r.u8() == 1
    n = r.s16()
    cmap = [chr(r.u16()) for _ in range(n)]
    assert cmap == sorted(cmap)
    r.s16()
    r.s16()
    r.s32()
    widths = [r.u8() for _ in range(n)]
    wide = r.u8() != 0
    for i in range(n):
        cnt = r.s16() if wide else r.u8()
        for _ in range(cnt):
            st = r.s16() if wide else r.u8()
            run = r.u8()
            assert st % widths[i] + (1 if run & 0x80 else run & 0x7F) <= widths[i]
    assert r.done()
    used = {c for langs in table.values() for s in langs.values() for c in s} - {' '}
    assert used <= set(cmap), used - set(cmap)


# ---------------------------------------------------------------- art

def colour(spec):
    """'RRGGBB' -> (r, g, b, 255); 'clear' -> transparent."""
    if spec == 'clear':
        return (0, 0, 0, 0)
    if not re.fullmatch(r'[0-9A-Fa-f]{6}', spec):
        fail('bad colour %r' % spec)
    v = int(spec, 16)
    return (v >> 16, (v >> 8) & 255, v & 255, 255)


def chunk(kind, body):
    return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF)


def png(w, h, rects):
    """Indexed PNG (colour type 3, PLTE, tRNS where transparent) from (x, y, w, h, colour) rects
    painted in order."""
    pal = []
    pixels = bytearray(w * h)
    for (x0, y0, rw, rh, c) in rects:
        if c not in pal:
            pal.append(c)
        idx = pal.index(c)
        row = bytes([idx]) * rw
        for y in range(y0, y0 + rh):
            pixels[y * w + x0:y * w + x0 + rw] = row
    raw = b''.join(b'\0' + bytes(pixels[y * w:(y + 1) * w]) for y in range(h))
    b = b'\x89PNG\r\n\x1a\n'
    b += chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    b += chunk(b'PLTE', b''.join(bytes(c[:3]) for c in pal))
    alphas = [c[3] for c in pal]
    if min(alphas) < 255:
        last = max(i for i, a in enumerate(alphas) if a < 255)
        b += chunk(b'tRNS', bytes(alphas[:last + 1]))
    b += chunk(b'IDAT', zlib.compress(raw, 9))
    b += chunk(b'IEND', b'')
    return b


def pck_grid(fw, fh, cols, rows):
    """PackedImage .pck: one frame size, one sheet `cols` x `rows` (frames per state x states),
    frames laid row-major in the PNG."""
    b = bytearray(varint(1) + varint(fw) + varint(fh))
    b += varint(1) + utf('') + varint(cols) + varint(rows)
    b += varint(cols * rows)
    for r in range(rows):
        for c in range(cols):
            b += varint(0) + varint(0) + varint(c * fw) + varint(r * fh) + varint(fw) + varint(fh)
            b += varint(0) + varint(0)
    return bytes(b)


def check_pck(data, png_w, png_h):
    """Reads a .pck as PackedImage.loadFrames does; every frame must lie inside the PNG."""
    r = Reader(data)
    sizes = [(r.varint(), r.varint()) for _ in range(r.varint())]
    sheets = [(r.utf(), r.varint(), r.varint()) for _ in range(r.varint())]
    frames = r.varint()
    assert frames >= sum(c * rr for _, c, rr in sheets)
    for i in range(frames):
        t = r.varint()
        if t >> 7 & 1 == 0:
            si, ax, ay, tw, th = (r.varint() for _ in range(5))
            assert si < len(sizes) and ax + tw <= png_w and ay + th <= png_h
        else:
            assert r.varint() < i
        r.varint()
        r.varint()
    assert r.done()


def glyph_rects(cw, ch, first, count, col):
    """One 1x1 rect per inked pixel of the console font's glyphs, cell i = char first + i,
    16 cells a row, each glyph at its cell's top-left (cut to the cell)."""
    width, height, glyphs = read_psf(FONT_PSF)
    rects = []
    for i in range(count):
        rows = glyphs.get(chr(first + i))
        if rows is None:
            continue
        x0, y0 = (i % 16) * cw, (i // 16) * ch
        for y, row in enumerate(rows[:ch]):
            for x in range(min(width, cw)):
                if row >> (width - 1 - x) & 1:
                    rects.append((x0 + x, y0 + y, 1, 1, col))
    return rects


def read_art(path):
    """art.txt lines (size in pixels, colours RRGGBB or clear):
      png   <file> <w> <h> <colour>
      sheet <stem> <frame w> <frame h> <cols> <rows> <colour> [colour...]
            -> <stem>.png (cols x rows frames) + <stem>.pck; one colour for all frames,
               one per row (state), or one per frame
      rff   <file> <cell w> <cell h> <first char> <char count> <png>[:<colour>] [variant...]
            -> the .rff metrics and sheets of cols 16 x the rows needed: clear, or with
               the console font's glyphs in <colour> (char first + i in cell i, row by row)"""
    for no, line in read_lines(path):
        t = line.split()
        where = '%s:%d' % (os.path.basename(path), no)
        try:
            if t[0] == 'png':
                w, h = int(t[2]), int(t[3])
                out(t[1], png(w, h, [(0, 0, w, h, colour(t[4]))]))
            elif t[0] == 'sheet':
                stem, fw, fh, cols, rows = t[1], int(t[2]), int(t[3]), int(t[4]), int(t[5])
                cs = [colour(c) for c in t[6:]]
                if len(cs) not in (1, rows, rows * cols):
                    fail('%s: give 1, %d or %d colours' % (where, rows, rows * cols))
                rects = []
                for r in range(rows):
                    for c in range(cols):
                        col = cs[0] if len(cs) == 1 else cs[r] if len(cs) == rows else cs[r * cols + c]
                        rects.append((c * fw, r * fh, fw, fh, col))
                out(stem + '.png', png(cols * fw, rows * fh, rects))
                out(stem + '.pck', pck_grid(fw, fh, cols, rows))
                check_pck(written[stem + '.pck'], cols * fw, rows * fh)
            elif t[0] == 'rff':
                cw, ch, first, count = (int(v) for v in t[2:6])
                out(t[1], u8(cw) + u8(ch) + u16(first) + u16(count))
                w, h = 16 * cw, -(-count // 16) * ch
                for p in t[6:]:
                    name, _, col = p.partition(':')
                    rects = [(0, 0, w, h, colour('clear'))]
                    if col:
                        rects += glyph_rects(cw, ch, first, count, colour(col))
                    out(name, png(w, h, rects))
            else:
                fail('%s: unknown kind %s' % (where, t[0]))
        except (IndexError, ValueError):
            fail('%s: bad line' % where)


# ---------------------------------------------------------------- sounds

NOTE = {'C': 0, 'D': 2, 'E': 4, 'F': 5, 'G': 7, 'A': 9, 'B': 11}


def vlq(n):
    b = [n & 0x7F]
    n >>= 7
    while n:
        b.insert(0, 0x80 | (n & 0x7F))
        n >>= 7
    return bytes(b)


def midi(bpm, program, notes):
    """Format 0 MIDI, 96 ticks a quarter; each note an eighth unless ':n' eighths."""
    tr = bytearray(vlq(0) + b'\xff\x51\x03' + struct.pack('>I', 60000000 // bpm)[1:])
    tr += vlq(0) + bytes((0xC0, program))
    wait = 0
    for n in notes:
        name, _, length = n.partition(':')
        ticks = 48 * (int(length) if length else 1)
        if name == 'r':
            wait += ticks
            continue
        m = re.fullmatch(r'([A-G])([#b]?)(-?\d)', name)
        if not m:
            fail('bad note %r' % n)
        key = 12 * (int(m.group(3)) + 1) + NOTE[m.group(1)] + {'#': 1, 'b': -1, '': 0}[m.group(2)]
        tr += vlq(wait) + bytes((0x90, key, 100))
        tr += vlq(ticks) + bytes((0x80, key, 0))
        wait = 0
    tr += vlq(wait) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(tr)) + bytes(tr)


def read_sounds(path):
    """sounds.txt: <file.mid> <tempo bpm> <program 0-127> <notes...>; a note is C4, F#3, Bb4,
    or r (rest), with ':n' for n eighths."""
    for no, line in read_lines(path):
        t = line.split()
        out(t[0], midi(int(t[1]), int(t[2]), t[3:]))


# ---------------------------------------------------------------- more games

def read_moregames(path):
    """moregames.txt: one '<name>|<address>' a line -> /moregames (lines joined by newlines)."""
    entries = [line.strip() for _, line in read_lines(path)]
    for e in entries:
        if e.count('|') != 1:
            fail('moregames.txt: %r is not name|address' % e)
    out('moregames', '\n'.join(entries).encode('utf-8'))


# ---------------------------------------------------------------- levels (tools/levels/*.txt)
#
# Every file in tools/levels/ is a list of blocks: a line at column 0 opens a block, indented
# lines below it belong to it. Blocks of any kind may stand in any file; all files are read (in
# name order) before anything is written. The kinds (full reference: each reader's head comment):
#   table <file.ai>           rows of numbers                  -> player/enemies/weapons/armor.ai
#   palettes <file>           'palette <colour>...' lines      -> pals.bin
#   library <file>            'prop ...' and 'def ...' lines   -> t3.library.lib (blocks merge)
#   sprite <stem>             'frame ...' lines                -> <stem>.png + <stem>.pck
#   doll <file> <w> <h>       'anims', 'anim', 'poses' lines   -> <file> (.paperdoll.bin)
#   tileset <stem> <px>       'tile', 'sheet', row lines       -> <stem>.png + <stem>.pck (tile map)
#   map <file>                'place' lines                    -> <file> (.placements.map)
#   digits <stem> <w> <h> <colour> [<frames>]                  -> a grid of 7-segment digits

LEVELS_DIR = os.path.join(TOOLS, 'levels')

# The .ai tables as GameEngine reads them: rows x fields (H = u16, B = u8), read whole.
AI_TABLES = {'player.ai': (2, 'HHHHHHH'), 'enemies.ai': (15, 'HHHBHBBHBB'),
             'weapons.ai': (7, 'HHHH'), 'armor.ai': (2, 'HHHHH')}

# Dolls the code plays: (animations needed, poses needed in each) from the frame tables it
# starts them with (AnimationPlayer.advanceSeq indexes animations[i].poses without a clamp), and
# the sprite keys the code registers with addSprite (a part with another key is never drawn).
DOLLS = {
    'cannon_explosion.paperdoll.bin': (1, 1, ['cannon_explosion']),
    'opt_master.paperdoll.bin': (2, 114, ['optimus_master', 'optimus_alpha', 'optimus_cannon']),
    'fighter_ship.paperdoll.bin': (1, 22, ['ship', 'ship_shadow']),
    'sentinal_prime.paperdoll.bin': (1, 77, ['sentinel_master', 'sentinel_alpha']),
    'dreadbots_master.paperdoll.bin': (5, [39, 32, 35, 30, 40],
                                       ['dreadbots_master', 'dreadwind_shadow', 'dreadwind_alpha',
                                        'dreadwind_electricity']),
    'bumbleBee_master.paperdoll.bin': (2, 87, ['bumblebee_master', 'bumblebee_alpha']),
    'mega_master.paperdoll.bin': (1, 68, ['mega_master', 'megatron_alpha', 'mega_electricity']),
    'girder.paperdoll.bin': (1, 1, ['girder', 'girder_electricity']),
    'driller_master.paperdoll.bin': (1, 251, ['driller_master', 'driller_alpha']),
    'driller_damage.paperdoll.bin': (1, 20, ['driller_damage']),
    'shockwave_master.paperdoll.bin': (1, 54, ['shockwave_master', 'shockwave_alpha']),
    'plasmaBlast_master.paperdoll.bin': (1, 10, ['plasmaBlast']),
    'crate.paperdoll.bin': (1, 5, ['crate']),
    'fence.paperdoll.bin': (1, 4, ['electricity']),
    'melee_hit.paperdoll.bin': (1, 1, ['melee_hit']),
    'generator.paperdoll.bin': (1, 15, ['generator_paperdoll', 'generator_electricity']),
    'pickups.paperdoll.bin': (1, 54, ['powerup']),
    'optimus_topdown.paperdoll.bin': (1, 44, ['OptimusTD']),
    'bumblebee_topdown.paperdoll.bin': (1, 44, ['bumblebeeTD']),
    'explosions.paperdoll.bin': (1, 27, ['EXPLOSIONS', 'BLASTMARK']),
    'ship.paperdoll.bin': (1, 30, ['ship_topdown']),
    'enemy_SUV_davie.paperdoll.bin': (1, 37, ['SUV']),
    'enemy_suv_mines.paperdoll.bin': (1, 2, ['mine']),
    'SUV_damage.paperdoll.bin': (1, 4, ['SUV_DAMAGE']),
    'break_arrow.paperdoll.bin': (1, 11, ['arrow']),
    'arrow.paperdoll.bin': (1, 8, ['arrow_break']),
    'hud_reactions.paperdoll.bin': (1, 19, ['health_lightning']),
}

# PNGs that the code recolours with a pals.bin palette (GameApp.loadPngWithPalette): png ->
# palette indices.
RECOLOURED = {'blue_bullet.png': [3, 4, 5], 'driller_master.png': [1], 'ship_topdown.png': [2]}

PROP_TYPES = {'string': 0, 'int': 1, 'bool': 2}
PROP_SHORT = {'under': 'Under Player', 'solid': 'Collidable'}


def read_blocks():
    """[(file, line, head tokens, [(line, tokens)...])] from every tools/levels/*.txt."""
    blocks = []
    for path in sorted(glob.glob(os.path.join(LEVELS_DIR, '*.txt'))):
        fn = os.path.basename(path)
        for no, line in read_lines(path):
            try:
                t = shlex.split(line, comments=True)
            except ValueError as e:
                fail('levels/%s:%d: %s' % (fn, no, e))
            if not t:
                continue
            if line[0] not in ' \t':
                blocks.append(('levels/%s' % fn, no, t, []))
            elif not blocks or blocks[-1][0] != 'levels/%s' % fn:
                fail('levels/%s:%d: indented line outside a block' % (fn, no))
            else:
                blocks[-1][3].append((no, t))
    return blocks


def num(where, s):
    try:
        return int(s, 0)
    except ValueError:
        fail('%s: %r is not a number' % (where, s))


def level_table(fn, no, head, body):
    """table <file.ai>, then one row of numbers a line (a '#' after them is a comment).
    player.ai   2 rows (0 Optimus, 1 Bumblebee): health, melee damage for combo level 1..5,
                max speed (8.8)
    enemies.ai  15 rows (by enemyType): health, max speed, acceleration, f3 (u8), f4, f5 (u8),
                f6 (u8; row 5 = the sentinel's shot damage), attack delay, f8 (u8), f9 (u8)
    weapons.ai  7 rows (attack row 0, 1, 2 top-down, 5, 6 fighter) x 4 ability levels
    armor.ai    2 rows (0 robot, 1 vehicle) x 5 upgrade levels (column 4 = the rating)"""
    name = head[1]
    if name not in AI_TABLES:
        fail('%s:%d: no table %s (known: %s)' % (fn, no, name, ' '.join(AI_TABLES)))
    rows, fmt = AI_TABLES[name]
    data = bytearray()
    for lno, t in body:
        if len(t) != len(fmt):
            fail('%s:%d: %s rows have %d numbers' % (fn, lno, name, len(fmt)))
        for f, v in zip(fmt, t):
            v = num('%s:%d' % (fn, lno), v)
            if not 0 <= v < (65536 if f == 'H' else 256):
                fail('%s:%d: %d out of range' % (fn, lno, v))
            data += struct.pack('>' + f, v)
    if len(body) != rows:
        fail('%s:%d: %s needs %d rows, has %d' % (fn, no, name, rows, len(body)))
    out(name, bytes(data))


def level_palettes(fn, no, head, body):
    """palettes pals.bin, then 'palette <RRGGBB>...' lines: palette 0, 1, 2, ... in order
    (1 recolours driller_master.png, 2 ship_topdown.png, 3/4/5 blue_bullet.png)."""
    data = bytearray()
    pals = []
    for lno, t in body:
        if t[0] != 'palette' or not 1 <= len(t) - 1 <= 255:
            fail('%s:%d: expected palette <1..255 colours>' % (fn, lno))
        cs = [colour(c)[:3] for c in t[1:]]
        pals.append(cs)
        data += u8(len(cs)) + b''.join(bytes(c) for c in cs)
    out(head[1], bytes(data))
    return pals


class Library:
    def __init__(self):
        self.props = []          # (name, type)
        self.index = {}
        self.defs = []           # (name, [(prop, value)])
        self.def_index = {}
        self.file = None


def level_library(lib, fn, no, head, body):
    """library t3.library.lib; every library block adds to the one file. Lines:
      prop <name> string|int|bool     a property placements and defs may carry (index = order)
      def <name> [box=<x>,<y>,<w>,<h> | circle=<x>,<y>,<r>] [proxy] [image=<w>x<h>:<colour>]
          an object def a placement may use as its tile; image= also writes <name>.png (it must
          be an asset name); the collision box defaults to the image (Collision Type is always
          written: ObjectDef without one sizes the box only after its first placement)."""
    if lib.file not in (None, head[1]):
        fail('%s:%d: a second library file %s' % (fn, no, head[1]))
    lib.file = head[1]
    for lno, t in body:
        where = '%s:%d' % (fn, lno)
        if t[0] == 'prop':
            if len(t) != 3 or t[2] not in PROP_TYPES:
                fail('%s: prop <name> string|int|bool' % where)
            if t[1] in lib.index:
                if lib.props[lib.index[t[1]]][1] != t[2]:
                    fail('%s: prop %s declared twice with two types' % (where, t[1]))
                continue
            lib.index[t[1]] = len(lib.props)
            lib.props.append((t[1], t[2]))
        elif t[0] == 'def':
            name = t[1]
            if name in lib.def_index:
                fail('%s: def %s twice' % (where, name))
            box, proxy, image = None, False, None
            for a in t[2:]:
                k, _, v = a.partition('=')
                if k == 'box':
                    box = [0] + [num(where, x) for x in v.split(',')]
                    if len(box) != 5:
                        fail('%s: box=<x>,<y>,<w>,<h>' % where)
                elif k == 'circle':
                    x, y, r = (num(where, x) for x in v.split(','))
                    box = [1, x, y, r, r]
                elif k == 'proxy':
                    proxy = True
                elif k == 'image':
                    size, _, col = v.partition(':')
                    w, _, h = size.partition('x')
                    image = (num(where, w), num(where, h), colour(col))
                else:
                    fail('%s: unknown def attribute %r' % (where, a))
            if box is None:
                if image is None:
                    fail('%s: def %s needs box= or image=' % (where, name))
                box = [0, 0, 0, image[0], image[1]]
            if image and not proxy:
                out(name + '.png', png(image[0], image[1], [(0, 0, image[0], image[1], image[2])]))
            props = [('Collision Type', box[0]), ('Collision X', box[1]), ('Collision Y', box[2]),
                     ('Collision Width', box[3]), ('Collision Height', box[4])]
            if proxy:
                props.append(('Proxy', True))
            lib.def_index[name] = len(lib.defs)
            lib.defs.append((name, props, proxy, image is not None))
        else:
            fail('%s: expected prop or def' % where)


def prop_bytes(lib, where, name, value):
    if name not in lib.index:
        fail('%s: property %r is not declared in the library' % (where, name))
    typ = lib.props[lib.index[name]][1]
    b = varint(lib.index[name])
    if typ == 'string':
        return b + utf(str(value))
    if typ == 'int':
        return b + s32(int(value))
    if value not in (True, False, 0, 1):
        fail('%s: %s is a bool' % (where, name))
    return b + u8(1 if value else 0)


def write_library(lib):
    for p in ('Collision Type', 'Collision X', 'Collision Y', 'Collision Width', 'Collision Height'):
        if p not in lib.index or lib.props[lib.index[p]][1] != 'int':
            fail('library: declare prop "%s" int' % p)
    b = bytearray(varint(len(lib.props)))
    for name, typ in lib.props:
        b += utf(name) + u8(PROP_TYPES[typ])
    b += varint(len(lib.defs))
    for name, props, _, _ in lib.defs:
        b += utf(name) + utf('') + varint(len(props))
        for k, v in props:
            b += prop_bytes(lib, 'library def ' + name, k, v)
    out(lib.file, bytes(b))


def read_props(r, types):
    """PropertyValue.read: (name, value) list."""
    res = []
    for _ in range(r.varint()):
        k = r.varint()
        name, typ = types[k]
        res.append((name, r.utf() if typ == 0 else r.s32() if typ == 1 else bool(r.u8()) if typ == 2 else None))
    return res


def check_library(lib):
    """Reads the library as ResourceBank does."""
    r = Reader(written[lib.file])
    types = [(r.utf(), r.u8()) for _ in range(r.varint())]
    defs = []
    for _ in range(r.varint()):
        name = r.utf()
        r.utf()
        defs.append((name, dict(read_props(r, types))))
    assert r.done()
    return types, defs


def sprite_pck(frames):
    """A doll sprite atlas: one 1x1 sheet per frame name, frames side by side in the png."""
    sizes = sorted({(w, h) for _, w, h, _ in frames})
    b = bytearray(varint(len(sizes)))
    for w, h in sizes:
        b += varint(w) + varint(h)
    b += varint(len(frames))
    for name, _, _, _ in frames:
        b += utf(name) + varint(1) + varint(1)
    b += varint(len(frames))
    x = 0
    for _, w, h, _ in frames:
        b += varint(0) + varint(sizes.index((w, h))) + varint(x) + varint(0) + varint(w) + varint(h)
        b += varint(0) + varint(0)
        x += w
    return bytes(b)


def box_rects(x, y, w, h, fill, edge):
    """A flat box, with a 1 px edge in a second colour when given."""
    if edge is None or w < 3 or h < 3:
        return [(x, y, w, h, fill)]
    return [(x, y, w, h, edge), (x + 1, y + 1, w - 2, h - 2, fill)]


def level_sprite(fn, no, head, body):
    """sprite <stem>, then 'frame <name> <w> <h> <colour>[/<edge colour>]' lines: writes
    <stem>.png (the frames side by side) and <stem>.pck with one 1x1 sheet per frame name, which
    is what a doll part draws (PaperDoll: sheet nameIndex[frame name], cell 0, centred)."""
    stem = head[1]
    frames = []
    for lno, t in body:
        where = '%s:%d' % (fn, lno)
        if t[0] != 'frame' or len(t) != 5:
            fail('%s: frame <name> <w> <h> <colour>[/<edge>]' % where)
        fill, _, edge = t[4].partition('/')
        frames.append((t[1], num(where, t[2]), num(where, t[3]), (colour(fill), colour(edge) if edge else None)))
    if not frames:
        fail('%s:%d: sprite %s has no frames' % (fn, no, stem))
    w, h = sum(f[1] for f in frames), max(f[2] for f in frames)
    rects, x = [(0, 0, w, h, colour('clear'))], 0
    for _, fw, fh, (fill, edge) in frames:
        rects += box_rects(x, 0, fw, fh, fill, edge)
        x += fw
    out(stem + '.png', png(w, h, rects))
    out(stem + '.pck', sprite_pck(frames))
    check_pck(written[stem + '.pck'], w, h)
    return stem, {f[0] for f in frames}


def level_doll(fn, no, head, body):
    """doll <file> <width> <height>, then:
      anims <n>          the number of animations (default 1); set it before the poses
      anim <i>|all       the following poses lines fill animation i only, or all (default all)
      poses <a>[-<b>] <ms> <sprite>:<frame>@<x>,<y> ...
                         poses a..b last <ms> each and draw these parts (later lines win); a
                         part is the named frame of the sprite registered under <sprite>,
                         centred at x,y from the doll's top-left corner (PaperDoll: the doll is
                         drawn from its corner, or centred with anchor 3). An animation has
                         as many poses as its highest pose number + 1."""
    name = head[1]
    where = '%s:%d' % (fn, no)
    if len(head) != 4:
        fail('%s: doll <file> <width> <height>' % where)
    w, h = num(where, head[2]), num(where, head[3])
    anims, scope, poses = 1, None, {}
    for lno, t in body:
        lw = '%s:%d' % (fn, lno)
        if t[0] == 'anims':
            anims = num(lw, t[1])
        elif t[0] == 'anim':
            scope = None if t[1] == 'all' else num(lw, t[1])
        elif t[0] == 'poses':
            a, _, b = t[1].partition('-')
            a = num(lw, a)
            b = num(lw, b) if b else a
            ms = num(lw, t[2])
            parts = []
            for p in t[3:]:
                m = re.fullmatch(r'([^:]+):([^@]+)@(-?\d+),(-?\d+)', p)
                if not m:
                    fail('%s: part %r is not <sprite>:<frame>@<x>,<y>' % (lw, p))
                parts.append((m.group(1), m.group(2), int(m.group(3)), int(m.group(4))))
            for i in (range(anims) if scope is None else [scope]):
                for k in range(a, b + 1):
                    poses.setdefault(i, {})[k] = (ms, parts, lw)
        else:
            fail('%s: expected anims, anim or poses' % lw)
    syms = []

    def sym(s):
        if s not in syms:
            syms.append(s)
        return syms.index(s)
    body_b = bytearray()
    for i in range(anims):
        ps = poses.get(i, {})
        count = max(ps) + 1 if ps else 0
        body_b += varint(count)
        for k in range(count):
            ms, parts, _ = ps.get(k, (100, [], None))
            body_b += varint(len(parts))
            for sp, fr, x, y in parts:
                body_b += varint(sym(sp)) + varint(sym(fr)) + varint(x) + varint(y)
            body_b += varint(ms)
    b = bytearray(varint(len(syms)))
    for s in syms:
        b += utf(s)
    b += varint(w) + varint(h) + varint(anims) + body_b
    out(name, bytes(b))
    return name, poses


def check_doll(name, sprites):
    """Reads a doll as PaperDoll does; checks the pose counts and that every part's frame is in
    its sprite (an unknown frame name throws when drawn)."""
    r = Reader(written[name])
    syms = [r.utf() for _ in range(r.varint())]
    r.varint()
    r.varint()
    counts = []
    for _ in range(r.varint()):
        n = r.varint()
        counts.append(n)
        for _ in range(n):
            for _ in range(r.varint()):
                sp, fr = syms[r.varint()], syms[r.varint()]
                r.varint()
                r.varint()
                if sp not in sprites:
                    fail('%s: part sprite %s has no sprite block' % (name, sp))
                if fr not in sprites[sp]:
                    fail('%s: sprite %s has no frame %s' % (name, sp, fr))
                if name in DOLLS and sp not in DOLLS[name][2]:
                    fail('%s: the code registers no sprite %s for this doll (%s)' % (name, sp, ' '.join(DOLLS[name][2])))
            r.varint()
    assert r.done()
    if name in DOLLS:
        na, np, _ = DOLLS[name]
        if len(counts) < na:
            fail('%s: needs %d animations' % (name, na))
        for i in range(na):
            need = np[i] if isinstance(np, list) else np
            if counts[i] < need:
                fail('%s: animation %d needs %d poses, has %d' % (name, i, need, counts[i]))


def row_cells(where, t):
    """A map row: tokens of tile characters, '<chars>*<n>' repeats them."""
    s = ''
    for tok in t:
        chars, star, n = tok.partition('*')
        s += chars * (num(where, n) if star else 1)
    return s


def level_tileset(fn, no, head, body):
    """tileset <stem> <tile px>, then:
      tile <char> <colour>[/<edge colour>]   a tile (a square of the colour, edged when given)
      sheet                                  starts a map (sheet 0, then 1, ...)
      [rows <n>] <chars>[*<count>] ...       one map row (n times); '<chars>*<count>' repeats
    Writes <stem>.png (one cell per tile) and <stem>.pck: the size box is the tile size, sheet s
    is the map s (cols = tiles wide, rows = tiles high), one frame per cell (a copy of the
    tile's first frame). GameEngine.createLevel reads the tile size from the sheet's first cell."""
    stem = head[1]
    px = num('%s:%d' % (fn, no), head[2])
    tiles, sheets = {}, []
    for lno, t in body:
        where = '%s:%d' % (fn, lno)
        if t[0] == 'tile':
            fill, _, edge = t[2].partition('/')
            if len(t[1]) != 1 or t[1] in tiles:
                fail('%s: tile <one new character> <colour>' % where)
            tiles[t[1]] = (colour(fill), colour(edge) if edge else None)
        elif t[0] == 'sheet':
            sheets.append([])
        else:
            if not sheets:
                fail('%s: a map row before "sheet"' % where)
            n = 1
            if t[0] == 'rows':
                n, t = num(where, t[1]), t[2:]
            row = row_cells(where, t)
            for c in row:
                if c not in tiles:
                    fail('%s: no tile %r' % (where, c))
            sheets[-1] += [row] * n
    keys = sorted(tiles)
    rects = []
    for i, k in enumerate(keys):
        rects += box_rects(i * px, 0, px, px, *tiles[k])
    out(stem + '.png', png(px * len(keys), px, rects))
    b = bytearray(varint(1) + varint(px) + varint(px) + varint(len(sheets)))
    for s, rows in enumerate(sheets):
        if not rows or len({len(r) for r in rows}) != 1:
            fail('%s: tileset %s sheet %d: rows of unequal length' % (fn, stem, s))
        b += utf('') + varint(len(rows[0])) + varint(len(rows))
    first, frames = {}, bytearray()
    n = 0
    for rows in sheets:
        for row in rows:
            for c in row:
                if c in first:
                    frames += varint(0x80) + varint(first[c])
                else:
                    first[c] = n
                    frames += varint(0) + varint(0) + varint(keys.index(c) * px) + varint(0) + varint(px) + varint(px)
                frames += varint(0) + varint(0)
                n += 1
    if n >= 32768:
        fail('%s: tileset %s has %d cells (PackedImage keeps cell offsets in a short)' % (fn, stem, n))
    b += varint(n) + frames
    out(stem + '.pck', bytes(b))
    check_pck(written[stem + '.pck'], px * len(keys), px)
    return stem, [(len(rows[0]) * px, len(rows) * px) for rows in sheets]


def level_map(lib, fn, no, head, body):
    """map <file>, then one placement a line:
      place <type> <x> <y> <w> <h> [key=value | flag ...]
    x, y, w, h in pixels (x, y = top-left); <type> is a free name (printed by the loader).
      tile=<def>        draw that library def's image (its collision box replaces w x h)
      fill=<n>          drawRegion transform for the image (0 = as is)
      id=<label>        names this placement for prev=/anchor=
      prev=<label>, anchor=<label>   the placement's prev / anchor (waves: the enemy wall)
      <prop>=<value>    a library property (bool 0/1, int, string); a bare <prop> = true
      under             "Under Player" = true;   solid   "Collidable" = true
    Properties are written in the order given (Door.load: the last kind property wins; iscrate,
    isenergon and isspark after another kind push it into subKind)."""
    recs, ids = [], {}
    for lno, t in body:
        where = '%s:%d' % (fn, lno)
        if t[0] != 'place' or len(t) < 6:
            fail('%s: place <type> <x> <y> <w> <h> ...' % where)
        rec = {'type': t[1], 'xywh': [num(where, v) for v in t[2:6]], 'tile': -1, 'fill': 0,
               'prev': None, 'anchor': None, 'props': [], 'where': where}
        for a in t[6:]:
            k, eq, v = a.partition('=')
            if k == 'tile':
                if v not in lib.def_index:
                    fail('%s: no library def %s' % (where, v))
                rec['tile'] = lib.def_index[v]
            elif k == 'fill':
                rec['fill'] = num(where, v)
            elif k == 'id':
                if v in ids:
                    fail('%s: id %s twice' % (where, v))
                ids[v] = len(recs)
            elif k in ('prev', 'anchor'):
                rec[k] = v
            else:
                k = PROP_SHORT.get(k, k)
                if k not in lib.index:
                    fail('%s: property %r is not declared in the library' % (where, k))
                typ = lib.props[lib.index[k]][1]
                val = (True if not eq else num(where, v) != 0) if typ == 'bool' else \
                      (num(where, v) if typ == 'int' else v)
                rec['props'].append((k, val))
        recs.append(rec)
    b = bytearray(varint(len(recs)))
    for rec in recs:
        x, y, w, h = rec['xywh']
        b += utf(rec['type']) + varint(rec['tile']) + varint(x) + varint(y) + varint(0)
        b += varint(w) + varint(h) + u8(rec['fill'])
        for k in ('prev', 'anchor'):
            if rec[k] is None:
                b += u8(0)
            elif rec[k] not in ids:
                fail('%s: %s=%s names no placement' % (rec['where'], k, rec[k]))
            else:
                b += u8(1) + varint(ids[rec[k]])
        b += varint(len(rec['props']))
        for k, v in rec['props']:
            b += prop_bytes(lib, rec['where'], k, v)
    out(head[1], bytes(b))
    return head[1], recs


def check_map(name, types, lib):
    """Reads a placements map as PlacementMap / Door.load do."""
    r = Reader(written[name])
    res = []
    for _ in range(r.varint()):
        typ, tile = r.utf(), r.varint()
        x, y, _, w, h = (r.varint() for _ in range(5))
        r.u8()
        prev = r.varint() if r.u8() else -1
        anchor = r.varint() if r.u8() else -1
        props = read_props(r, types)
        if tile >= len(lib.defs):
            fail('%s: tile %d out of the library' % (name, tile))
        res.append((typ, tile, x, y, w, h, prev, anchor, dict(props)))
    assert r.done()
    return res


SEGMENTS = ['abcdef', 'bc', 'abdeg', 'abcdg', 'bcfg', 'acdfg', 'acdefg', 'abc', 'abcdefg', 'abcdfg']


def level_digits(fn, no, head, body):
    """digits <stem> <w> <h> <colour> [<frames>]: a 1-row grid <stem>.png/.pck of seven-segment
    digits 0-9 on a clear ground; frames past 9 (default 11 frames: the HUD's frame 10) show 0."""
    where = '%s:%d' % (fn, no)
    w, h = num(where, head[2]), num(where, head[3])
    c = colour(head[4])
    n = num(where, head[5]) if len(head) > 5 else 11
    t = max(1, w // 5)
    m = (h - t) // 2
    seg = {'a': (t, 0, w - 2 * t, t), 'b': (w - t, t, t, m), 'c': (w - t, m + t, t, h - m - 2 * t),
           'd': (t, h - t, w - 2 * t, t), 'e': (0, m + t, t, h - m - 2 * t), 'f': (0, t, t, m),
           'g': (t, m, w - 2 * t, t)}
    rects = [(0, 0, w * n, h, colour('clear'))]
    for i in range(n):
        for k in SEGMENTS[i if i < 10 else 0]:
            x, y, sw, sh = seg[k]
            rects.append((i * w + x, y, sw, sh, c))
    out(head[1] + '.png', png(w * n, h, rects))
    out(head[1] + '.pck', pck_grid(w, h, n, 1))
    check_pck(written[head[1] + '.pck'], w * n, h)


def write_levels(names):
    lib = Library()
    blocks = read_blocks()
    sprites, dolls, tilesets, maps = {}, [], {}, []
    pals = None
    for fn, no, head, body in blocks:
        if head[0] == 'library':
            level_library(lib, fn, no, head, body)
    for fn, no, head, body in blocks:
        kind = head[0]
        if kind == 'table':
            level_table(fn, no, head, body)
        elif kind == 'palettes':
            pals = level_palettes(fn, no, head, body)
        elif kind == 'sprite':
            stem, frames = level_sprite(fn, no, head, body)
            sprites[stem] = frames
        elif kind == 'doll':
            dolls.append(level_doll(fn, no, head, body)[0])
        elif kind == 'tileset':
            stem, sizes = level_tileset(fn, no, head, body)
            tilesets[stem] = sizes
        elif kind == 'map':
            maps.append(level_map(lib, fn, no, head, body))
        elif kind == 'digits':
            level_digits(fn, no, head, body)
        elif kind != 'library':
            fail('%s:%d: unknown block %s' % (fn, no, kind))
    if lib.file:
        write_library(lib)
        types, _ = check_library(lib)
        for name, recs in maps:
            check_map(name, types, lib)
    for name in dolls:
        check_doll(name, sprites)
    for pngname, idxs in RECOLOURED.items():
        if pngname in written and pals is not None:
            n = struct.unpack('>I', written[pngname][33:37])[0]
            if written[pngname][37:41] != b'PLTE' or n > 768:
                fail('%s: recoloured by pals.bin, needs a PLTE of at most 256 colours first' % pngname)
            for i in idxs:
                if i >= len(pals):
                    fail('pals.bin: %s uses palette %d' % (pngname, i))
    return lib, maps, tilesets


# Description files and the functions that write their data. A new kind of data (the .ai
# tables, pals.bin, paperdolls, placement maps...) gets its own description file and writer here.
WRITERS = [
    ('art.txt', read_art),
] + [(os.path.basename(f), read_art) for f in sorted(glob.glob(os.path.join(TOOLS, 'art-*.txt')))] + [
    ('sounds.txt', read_sounds),
    ('moregames.txt', read_moregames),
]


# ---------------------------------------------------------------- layouts

def read_header(path):
    """header.txt: 'types <name>...' then '<attribute> <type> <default>' lines, in table order."""
    types, fields = None, []
    for no, line in read_lines(path):
        t = shlex.split(unescape(line))
        if t[0] == 'types':
            types = t[1:]
        else:
            name, typ, default = t
            if types is None or typ not in types:
                fail('header.txt:%d: type %s not declared' % (no, typ))
            fields.append((name, typ, default))
    return types, fields


def value_bytes(typ, v):
    if typ == 'string':
        return utf(v)
    if typ in ('bool', 'boolean'):
        if v not in ('0', '1', 'true', 'false'):
            fail('bad bool %r' % v)
        return u8(1 if v in ('1', 'true') else 0)
    n = int(v, 0)
    if typ == 'byte':
        return struct.pack('>b', n)
    if typ == 'short':
        return s16(n)
    if typ == 'int':
        return s32(n)
    if typ == 'long':
        return struct.pack('>q', n)
    if typ == 'number':
        return varint(n)
    return b''


def write_header(types, fields):
    b = bytearray(varint(len(types)))
    for t in types:
        b += utf(t)
    b += varint(len(fields))
    for name, typ, default in fields:
        b += utf(name) + struct.pack('>b', types.index(typ)) + value_bytes(typ, default)
    out('header.bin', bytes(b))


def read_value(r, typ):
    return {'string': r.utf, 'byte': r.s8, 'short': r.s16, 'int': r.s32, 'long': r.s64,
            'number': r.varint, 'bool': r.u8, 'boolean': r.u8}.get(typ, lambda: '')()


def check_header(types, fields):
    """Reads header.bin as ScreenManager.loadFieldDefs does."""
    r = Reader(written['header.bin'])
    tn = [r.utf() for _ in range(r.varint())]
    got = []
    for _ in range(r.varint()):
        name = r.utf()
        typ = tn[r.s8()]
        read_value(r, typ)
        got.append((name, typ))
    assert r.done() and tn == types and got == [(n, t) for n, t, _ in fields]
    return got


def parse_layout(path, fields, depth0=0, seen=()):
    """<screen>.txt: 'size <w> <h>' (design size), 'requires <name>...' (names the screen class
    looks up; checked), 'include <file>' (lines of layouts/<file>, indented as the include line),
    and one widget a line: '<name> key=value ...' (shlex quoting; \\uXXXX escapes). Two more
    spaces of indentation than the line above make a widget that line's child."""
    attrs = {n: t for n, t, _ in fields}
    size, requires, items = None, [], []
    for no, line in read_lines(path):
        where = '%s:%d' % (os.path.relpath(path, TOOLS), no)
        indent = len(line) - len(line.lstrip(' '))
        if indent % 2:
            fail('%s: odd indentation' % where)
        depth = depth0 + indent // 2
        t = shlex.split(unescape(line.strip()))
        if t[0] == 'size':
            size = (int(t[1]), int(t[2]))
        elif t[0] == 'requires':
            requires += t[1:]
        elif t[0] == 'include':
            inc = os.path.join(os.path.dirname(path), t[1])
            if inc in seen:
                fail('%s: include loop' % where)
            items += parse_layout(inc, fields, depth, seen + (inc,))[2]
        else:
            kv = []
            for a in t[1:]:
                k, eq, v = a.partition('=')
                if not eq or k not in attrs:
                    fail('%s: unknown attribute %r' % (where, a))
                kv.append((k, v))
            items.append((depth, t[0], kv, where))
    return size, requires, items


def build_tree(items):
    roots, stack = [], []
    for depth, name, kv, where in items:
        node = {'name': name, 'kv': kv, 'children': [], 'where': where}
        while stack and stack[-1][0] >= depth:
            stack.pop()
        if depth > 0 and (not stack or stack[-1][0] != depth - 1):
            fail('%s: indented too far' % where)
        (stack[-1][1]['children'] if stack else roots).append(node)
        stack.append((depth, node))
    return roots


def widget_bytes(node, fields):
    index = {n: i for i, (n, _, _) in enumerate(fields)}
    types = {n: t for n, t, _ in fields}
    b = bytearray(varint(index['name']) + value_bytes('string', node['name']))
    for k, v in node['kv']:
        b += varint(index[k]) + value_bytes(types[k], v)
    b += varint(-1) + varint(len(node['children']))
    for c in node['children']:
        b += widget_bytes(c, fields)
    return bytes(b)


def read_screen(data, fields):
    """Reads a screen .bin as ScreenManager.loadScreen/readWidget do; returns the widgets
    as dicts of attribute values (defaults first) with their children."""
    r = Reader(data)
    defaults = {n: d for n, _, d in fields}

    def widget():
        w = dict(defaults)
        i = r.varint()
        while i != -1:
            n, t, _ = fields[i]
            w[n] = str(read_value(r, t))
            i = r.varint()
        w['children'] = [widget() for _ in range(r.varint())]
        return w
    size = (r.varint(), r.varint())
    roots = [widget() for _ in range(r.varint())]
    assert r.done()
    return size, roots


def walk(ws):
    for w in ws:
        yield w
        yield from walk(w['children'])


def compile_layouts(fields):
    ldir = os.path.join(TOOLS, 'layouts')
    screens = {}
    for fn in sorted(os.listdir(ldir)):
        if not fn.endswith('.txt') or fn.startswith('_') or fn == 'header.txt':
            continue
        path = os.path.join(ldir, fn)
        size, requires, items = parse_layout(path, fields)
        if size is None:
            fail('%s: no size line' % fn)
        roots = build_tree(items)
        b = varint(size[0]) + varint(size[1]) + varint(len(roots))
        for n in roots:
            b += widget_bytes(n, fields)
        name = fn[:-4] + '.bin'
        out(name, b)
        screens[name] = requires
    return screens


REGISTRY_IMAGES = {'bg_intro_tr', 'bg_intro_bl', 'bg_intro_br',   # made by SplashScreen in code
                   # SoftKeyScreen.loadAssets: <name>-bee.png or <name>-opti.png by level
                   'sk_l-over', 'sk_l-under', 'sk_r-over', 'sk_r-under', 'life-bits1',
                   'life-bits2', 'life-bits3', 'life-bits4', 'eng-bits1'}


def check_layouts(screens, fields, strings, names):
    for name, requires in screens.items():
        size, roots = read_screen(written[name], fields)
        ws = list(walk(roots))
        for w in ws:
            for c in w['children']:
                # Widget.measure wraps a type 4 text at its parent's width before the parent has
                # measured itself: with no width given, the wrap width is 0 and never ends.
                if int(c['type'], 0) == 4 and int(w['width'], 0) <= 0:
                    fail('%s: the parent of wrapped text %r needs a width' % (name, c['name']))
        have = {w['name'] for w in ws}
        for req in requires:
            if req not in have:
                fail('%s lacks widget %r' % (name, req))
        for w in ws:
            t, img = int(w['type'], 0), w['image']
            if img == '':
                continue
            need = {0: ['.png'], 1: ['.png', '.pck'], 5: ['.png', '.pck'],
                    2: ['.png', '.rff'], 3: ['.png', '.rff'], 4: ['.png', '.rff']}.get(t, [])
            if t == 0 and img in REGISTRY_IMAGES:
                continue
            for ext in need:
                f = img + ext
                if f not in names:
                    fail('%s: %s is not an asset name' % (name, f))
                if not os.path.exists(os.path.join(OUT, f)):
                    warn('%s: %s not made yet' % (name, f))
            tid = int(w['text_id'], 0)
            if tid not in strings:
                fail('%s: text_id %d has no string' % (name, tid))


# ---------------------------------------------------------------- main

def main():
    names = asset_names()
    if len(names) != 436:
        warn('Assets.assetNames has %d names' % len(names))

    strings, wraps = read_strings(os.path.join(TOOLS, 'strings.txt'))
    chars = {chr(c) for c in range(33, 127)}
    chars |= {c for langs in strings.values() for s in langs.values() for c in s}
    chars.discard(' ')
    adv, pix, line_height = load_font(chars)
    for i in strings:
        if wraps[i]:
            for lang in LANGS:
                strings[i][lang] = wrap(strings[i][lang], wraps[i], adv)
    count = write_packs(strings)
    check_packs(strings, count)
    make_font(chars, adv, pix, line_height)
    check_font(strings, chars)
    missing = sorted(java_string_ids() - set(strings))
    if missing:
        warn('string ids used by the Java code but not in strings.txt: %s' % missing)

    for fn, writer in WRITERS:
        writer(os.path.join(TOOLS, fn))
    write_levels(set(names))

    types, fields = read_header(os.path.join(TOOLS, 'layouts', 'header.txt'))
    write_header(types, fields)
    check_header(types, fields)
    screens = compile_layouts(fields)
    check_layouts(screens, fields, strings, set(names))

    for f in written:
        if f not in names and f not in EXTRA_FILES:
            fail('%s is neither an asset name nor a raw resource' % f)
    for f in sorted(os.listdir(OUT)):
        if f not in written:
            warn('%s is in %s but no description makes it' % (f, os.path.relpath(OUT, ROOT)))
    for w in warnings:
        print('mkdata: warning: ' + w)
    print('mkdata: %d files in %s (%d strings x %d languages, %d glyphs)'
          % (len(written), os.path.relpath(OUT, os.getcwd()), count, len(LANGS), len(chars)))


if __name__ == '__main__':
    main()
