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
Each file's head comment says its format. Chunk i of the game is the file
src/main/resources/<Assets.assetNames[i]>; the names are read from Assets.java.
"""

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
    """GameApp/ScreenManager2.readVarInt: 7 bits a byte, low group first; -1 = ff ff ff ff 0f."""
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
            for m in re.finditer(r'(?:codeTable|descTextIds|areaNames|areaDescs|levelBossDescs|itemNamesTexts|'
                                 r'itemDescriptionTexts|boss4|easy4)\s*=\s*\{([^}]*)\}', src):
                ids.update(int(x) for x in re.findall(r'\d+', m.group(1)))
            for m in re.finditer(r'new\s+Step\s*\(([^)]*)\)', src):
                args = [a.strip() for a in m.group(1).split(',')]
                a = args[0] if len(args) == 2 else args[1]
                if a.isdigit():
                    ids.add(int(a))
    return ids


# ---------------------------------------------------------------- font (/font.dat)

def read_psf(path):
    """Returns (width, height, {char: rows}) from a PSF1/PSF2 console font with a unicode table.
    rows[y] is an int whose bit (width-1-x) is pixel x."""
    with gzip.open(path, 'rb') as f:
        data = f.read()
    if data[:2] == b'\x36\x04':
        mode, height = data[2], data[3]
        n = 512 if mode & 1 else 256
        width, rowbytes, off = 8, 1, 4
        glyph_bytes = height
        table = data[off + n * glyph_bytes:]
        has_table = mode & 6
        entries = []
        if has_table:
            i = 0
            for g in range(n):
                chars, seq = [], False
                while True:
                    v = table[i] | (table[i + 1] << 8)
                    i += 2
                    if v == 0xFFFF:
                        break
                    if v == 0xFFFE:
                        seq = True
                    elif not seq:
                        chars.append(chr(v))
                entries.append(chars)
    elif data[:4] == b'\x72\xb5\x4a\x86':
        _, hsize, flags, n, glyph_bytes, height, width = struct.unpack('<7I', data[4:32])
        rowbytes, off = (width + 7) // 8, hsize
        table = data[off + n * glyph_bytes:]
        has_table = flags & 1
        entries = []
        if has_table:
            i = 0
            for g in range(n):
                j = table.index(b'\xff', i)
                part = table[i:j].split(b'\xfe')[0]
                entries.append(list(part.decode('utf-8')))
                i = j + 1
    else:
        fail('%s is not a PSF font' % path)
    if not has_table:
        entries = [[chr(g)] for g in range(n)]
    glyphs = {}
    for g in range(n):
        base = off + g * glyph_bytes
        rows = []
        for y in range(height):
            v = int.from_bytes(data[base + y * rowbytes:base + (y + 1) * rowbytes], 'big')
            rows.append(v >> (rowbytes * 8 - width))
        for c in entries[g]:
            glyphs.setdefault(c, rows)
    return width, height, glyphs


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


def read_art(path):
    """art.txt lines (size in pixels, colours RRGGBB or clear):
      png   <file> <w> <h> <colour>
      sheet <stem> <frame w> <frame h> <cols> <rows> <colour> [colour...]
            -> <stem>.png (cols x rows frames) + <stem>.pck; one colour for all frames,
               one per row (state), or one per frame
      rff   <file> <cell w> <cell h> <first char> <char count> <png> [variant png...]
            -> the .rff metrics and blank (clear) sheets of cols 16 x the rows needed"""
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
                    out(p, png(w, h, [(0, 0, w, h, colour('clear'))]))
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
    """Reads header.bin as ScreenManager2.loadFieldDefs does."""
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
    """Reads a screen .bin as ScreenManager2.loadScreen/readWidget do; returns the widgets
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


REGISTRY_IMAGES = {'bg_intro_tr', 'bg_intro_bl', 'bg_intro_br'}   # made by SplashScreen in code


def check_layouts(screens, fields, strings, names):
    for name, requires in screens.items():
        size, roots = read_screen(written[name], fields)
        ws = list(walk(roots))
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
