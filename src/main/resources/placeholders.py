#!/usr/bin/env python3
"""Writes the blank placeholder sprite sets: set k is resources 11 + 2k (layout) and 12 + 2k
(palette and pixels), in SpriteTile's format 1. Each tile is one flat colour; group g is one piece
showing a tile, animation a is one entry showing group a mod G. Run from this folder."""
import struct

def sprite_set(k, tiles, groups, anims, colors, delay=4):
    """tiles: (width, height, colour index) per tile; groups: list of pieces (tile, x, y)."""
    p = struct.pack('>BH', 1, len(tiles))
    p += bytes(t[0] for t in tiles) + bytes(t[1] for t in tiles)
    p += struct.pack('>H', len(groups)) + bytes(len(g) for g in groups)
    pieces = [piece for g in groups for piece in g]
    p += struct.pack('>H', len(pieces))
    p += b''.join(struct.pack('>h', x) for _, x, _ in pieces)
    p += b''.join(struct.pack('>h', y) for _, _, y in pieces)
    p += bytes(t for t, _, _ in pieces) + bytes(len(pieces))
    p += struct.pack('>H', anims) + bytes([1] * anims)
    p += struct.pack('>H', anims) + bytes(anims) + bytes(anims)
    p += bytes(a % len(groups) for a in range(anims)) + bytes([delay] * anims) + bytes(anims)
    s = struct.pack('>BBBB', 24, 129, 1, len(colors))
    s += b''.join(struct.pack('>I', 0xff000000 | c) for c in colors)
    s += b''.join(struct.pack('>H', w * h) for w, h, _ in tiles)
    s += b''.join(bytes([c]) * (w * h) for w, h, c in tiles)
    open(str(11 + 2 * k), 'wb').write(p)
    open(str(12 + 2 * k), 'wb').write(s)

def simple(k, w, h, color, groups=256, anims=100, bottom=True, tiles=4):
    shades = [color, color ^ 0x101010, color ^ 0x202020, color ^ 0x303030]
    t = [(w, h, i % 4) for i in range(tiles)]
    y = -h if bottom else -h // 2
    sprite_set(k, t, [[(g % tiles, -w // 2, y)] for g in range(groups)], anims, shades)

for k in range(51):
    simple(k, 8, 8, 0x808080)
# units: body tile 15; tile 11 is the team band drawn from set 4, tile 0 the held item from set 2
body = [(2, 2, 0)] * 15 + [(10, 18, 1)]
sprite_set(1, body, [[(15, -5, -18), (11, -4, -21), (0, 3, -11)] for g in range(256)], 100, [0x606060, 0xe0c090])
simple(2, 6, 6, 0x303030, groups=210, bottom=False)
simple(3, 16, 16, 0xff8000, bottom=False)
team = [0xff4040, 0x4060ff, 0x40ff40, 0xffff40, 0xff40ff, 0x40ffff, 0xffffff, 0xff8040, 0x8040ff, 0x808080, 0x000000]
sprite_set(4, [(8, 3, c) for c in range(11)], [[(g // 4, 0, 0)] for g in range(48)], 4, team)
simple(5, 8, 8, 0xffe060, bottom=False)
simple(6, 10, 10, 0xff2020, bottom=False)
simple(7, 10, 14, 0x909090)
simple(8, 10, 10, 0xffffff, bottom=False)
simple(9, 6, 6, 0xa0d0ff, bottom=False)
simple(10, 12, 12, 0xd0d0d0, bottom=False)
simple(11, 12, 6, 0x40a0a0, bottom=False)
simple(12, 12, 12, 0xa06020)
simple(14, 10, 18, 0xc0a080)
simple(15, 2, 2, 0xffffff, bottom=False)
simple(16, 16, 8, 0x404040, bottom=False)
for k in list(range(18, 25)) + list(range(26, 35)):
    simple(k, 24, 16, 0x508040, groups=1, anims=1, tiles=1)
for i, k in enumerate(range(42, 48)):
    base = [0x8a6a40, 0x7a6a50, 0x6a7040][i // 2]
    sprite_set(k, [(64, 64, t) for t in range(4)], [[(t, 0, 0)] for t in range(4)], 1,
               [base, base ^ 0x080808, base ^ 0x101010, base ^ 0x181818])
for i, k in enumerate(range(48, 51)):
    sky = [0x6090d0, 0x80a0c0, 0x404070][i]
    sprite_set(k, [(186, 160, 0)], [[(0, 0, 0), (0, 186, 0), (0, 0, 160), (0, 186, 160)]], 1, [sky])
