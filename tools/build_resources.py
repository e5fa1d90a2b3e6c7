#!/usr/bin/env python3
"""Builds the binary files in src/main/resources from plain-text sources.

Run from the repo root: python3 tools/build_resources.py
  language.<code>          from src/main/lang/<code>.txt  (read by GameCanvas.lookupWord)
  font.cm/.off/.png        from tools/font.txt            (read by Font.loadHeader/loadResources)
  placeholder images and silent sounds, so every resource the code opens exists.
Each part re-reads what it wrote the way the Java code does and stops on any mismatch.
"""
import re, struct, unicodedata, zlib

OUT = 'src/main/resources/'
LANGS = ['en-GB', 'fr-FR', 'de-DE', 'it-IT', 'es-ES']  # GameCanvas.langCodes
FIRST, LAST = 3, 163  # words 0-2 are built into GameCanvas
ASCII, EXT = 96, 'acute grave circ uml tilde cedil ring copy'.split()
ACCENTS = {'acute': 'ÁÉÍÓÚ', 'grave': 'ÀÈÌÒÙ', 'circ': 'ÂÊÎÔÛ', 'uml': 'ÄËÏÖÜ', 'tilde': 'Ñ', 'cedil': 'Ç'}
IMG_W = 128  # glyph x offsets are stored as unsigned bytes, so they must stay below 256


def write(name, data):
    with open(OUT + name, 'wb') as f:
        f.write(data)


# ---- language files ----

def build_language(code):
    words = {}
    for line in open('src/main/lang/%s.txt' % code, encoding='utf-8'):
        if line.strip():
            w, _, text = line.rstrip('\n').partition(' ')
            words[int(w)] = text.replace('\\n', '\n')
    index, body, where = b'', b'', {}
    n = LAST - FIRST + 1
    for w in range(FIRST, LAST + 1):
        t = words.get(w, '')
        if t not in where:  # equal texts, all missing words among them, share one record
            s = t.encode('utf-8')  # = Java modified UTF-8, as texts are BMP without NUL
            assert '\0' not in t and len(s) < 65536
            where[t] = 4 * n + len(body)
            body += b'\0\0' + struct.pack('>H', len(s)) + s  # 2 bytes lookupWord skips, then writeUTF
    for i, w in enumerate(range(FIRST, LAST + 1)):
        index += struct.pack('>i', where[words.get(w, '')] - (4 * i + 4))  # counted from the entry's end
    data = index + body
    write('language.' + code, struct.pack('>i', len(data)) + data)
    return words


def lookup_word(path, w):
    """GameCanvas.lookupWord in Python."""
    f = open(path, 'rb').read()
    size, = struct.unpack('>i', f[:4])
    d = f[4:]
    assert len(d) == size
    p = 4 * (w - FIRST)
    p += 4 + struct.unpack('>i', d[p:p + 4])[0] + 2
    n, = struct.unpack('>H', d[p:p + 2])
    return d[p + 2:p + 2 + n].decode('utf-8')


# ---- PNG ----

def png(w, h, rows, ctype, extra=b''):
    """rows: raw pixel bytes per row; ctype 3 = indexed (extra carries PLTE/tRNS), 6 = RGBA."""
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + r for r in rows)  # filter 0 on every row
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, ctype, 0, 0, 0))
            + extra + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')), chunk


def flat(w, h, rgba):
    return png(w, h, [bytes(rgba) * w] * h, 6)[0]


# ---- font ----

def read_font():
    glyphs, lines = {}, open('tools/font.txt').read().split('\n')
    for i, line in enumerate(lines):
        if line.startswith('>'):
            names = line[1:].split()
            rows = [lines[i + 1 + r].split() for r in range(8)]
            assert all(re.fullmatch('[.# ]+', lines[i + 1 + r]) and len(rows[r]) == len(names) for r in range(8)), line
            for k, name in enumerate(names):
                glyphs[name] = [rows[r][k] for r in range(8)]
                assert len({len(r) for r in glyphs[name]}) == 1, name
    return glyphs


def build_font():
    src = read_font()
    # glyph order: ASCII 32..127 (glyph c-32), then the extended glyphs (code 128+k = glyph 96+k)
    names = [chr(c) for c in range(32, 127)] + ['DEL'] + EXT
    glyphs = [['..'] * 8] + [src[n.upper() if len(n) == 1 else n] for n in names[1:]]  # space: 2 wide
    widths = [len(g[0]) for g in glyphs]

    # Font.loadResources packing: x before adding the width is the glyph's offset (glyph 0 adds
    # nothing); a glyph ending past IMG_W (j1 > width) is redone at x 0 of the next image row.
    xs, rows, ends, x, i = [0] * len(glyphs), [0] * len(glyphs), [], 0, 0
    while i < len(glyphs):
        xs[i] = x
        x += widths[i] if i else 0
        if x > IMG_W:
            ends.append(i - 1)
            x = 0
            continue
        rows[i] = len(ends)
        i += 1
    ends.append(255)  # lineEndIndex: last row marked 0xff
    nrows = len(ends)
    assert max(xs) < 256

    pix = [bytearray(IMG_W) for _ in range(8 * nrows)]
    for i, g in enumerate(glyphs[1:], 1):  # glyph 0 (space) is never drawn, takes no pixels
        for r, line in enumerate(g):
            for c, ch in enumerate(line):
                if ch == '#':
                    pix[8 * rows[i] + r][xs[i] + c] = 1
    _, chunk = png(0, 0, [], 0)
    # palette of exactly 2: 0 = magenta made transparent by tRNS, 1 = white, the base colour that
    # Font.setRGBColor patches in place to make each coloured copy
    extra = chunk(b'PLTE', b'\xff\x00\xff\xff\xff\xff') + chunk(b'tRNS', b'\x00')
    write('font.png', png(IMG_W, 8 * nrows, [bytes(r) for r in pix], 3, extra)[0])
    write('font.off', bytes([nrows] + [8] * nrows + widths))

    # mappings: 2 UTF-8 bytes of the character, then base and accent glyph codes (ASCII code,
    # 128+k for extended glyph k; a code below 32 is not drawn)
    maps = [(ch, ord(unicodedata.normalize('NFD', ch)[0]), 128 + EXT.index(a))
            for a, chars in ACCENTS.items() for ch in chars] + [('©', 128 + EXT.index('copy'), 0)]
    cm = bytes([ASCII, len(EXT), len(maps), 0])
    for ch, hi, lo in maps:
        cm += ch.encode('utf-8') + bytes([hi, lo])
    write('font.cm', cm)
    return glyphs, widths, xs, rows, ends, maps


def check_font(glyphs, widths, xs, rows, ends, maps):
    """Re-reads the files and measures text the way Font does (widthBias 1, letterSpacing 0)."""
    cm, off = open(OUT + 'font.cm', 'rb').read(), open(OUT + 'font.off', 'rb').read()
    asc, ext, nmap = cm[0], cm[1], cm[2]
    count = asc + ext
    assert len(cm) == 4 + 4 * nmap and off[0] == len(ends) and len(off) == 1 + off[0] + count
    w = list(off[1 + off[0]:])
    keys = {(cm[4 + 4 * m] << 8 | cm[5 + 4 * m]): m for m in range(nmap)}
    for m in range(nmap):  # combined width = max of the two parts (code < 32 counts 0)
        parts = [c for c in cm[6 + 4 * m:8 + 4 * m] if c >= 32]
        w.append(max(w[c - 32 if c < 128 else c - 128 + asc] for c in parts))
    for g in range(1, count):  # drawGlyph's row search over lineEndIndex
        assert next(r for r, e in enumerate(ends) if e >= g) == rows[g] and xs[g] + w[g] <= IMG_W

    def code(ch):
        if ord(ch) < 128:
            return ord(ch)
        u = ch.encode('utf-8')
        return 128 + ext + keys[u[0] << 8 | u[1]]  # KeyError = character the font cannot draw

    def width(s):  # Font.measureWidth: (raw width + widthBias) per char, less one widthBias
        return sum(w[c - 32 if c < 128 else c - 128 + asc] + 1 for c in map(code, s.upper())) - 1
    return width


def build_sounds():
    pcm = b'\x80' * 800  # 0.1 s at 8000 Hz, 8-bit unsigned: 128 is silence
    wav = (b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt '
           + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(pcm)) + pcm)
    for n in 'title flop turn river'.split():
        write(n + '.wav', wav)
    # Standard MIDI File, format 0, 1 track, 96 ticks per quarter; the track holds only an
    # end-of-track meta event after a delta time of 96 ticks
    mid = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x60\xff\x2f\x00'
    for n in 'popup call bet raise allin fold chat select'.split():
        write(n + '.mid', mid)


def main():
    width = check_font(*build_font())
    ok = set('ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .,:;!?\'"-+/()$%&*#\nÀÂÄÁÇÉÈÊËÍÌÎÏÑÓÒÔÖÚÙÛÜ')
    for code in LANGS:
        words = build_language(code)
        for w in range(FIRST, LAST + 1):
            t = words.get(w, '')
            assert lookup_word(OUT + 'language.' + code, w) == t, (code, w)
            assert set(t) <= ok, (code, w, set(t) - ok)
            for line in t.split('\n'):
                width(line)  # every character must be drawable
        print(code, 'widest short item:', max((width(words[w]), words[w]) for w in (3, 4, 5, 15, 48, 79, 157)),
              'widest button:', max((width(words[w]), words[w]) for w in (14, 49, 163)))
    # Placeholders for missing art: one flat colour or fully transparent, no drawing.
    write('dealer2.png', flat(10, 13, (0x80, 0, 0, 255)))
    write('cardback.png', flat(22, 31, (0x99, 0, 0, 255)))
    write('ranks.png', flat(78, 14, (0, 0, 0, 0)))
    write('suits.png', flat(32, 14, (0, 0, 0, 0)))
    write('chips.png', flat(21, 20, (0xC0, 0xC0, 0xC0, 255)))
    build_sounds()
    for s in ('HELLO WORLD', '2.ALL IN', 'ÉÑ©'):
        print('width of %r: %d' % (s, width(s)))


if __name__ == '__main__':
    main()
