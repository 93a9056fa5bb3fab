#!/usr/bin/env python3
"""Writes level 0: its outline (resource 136) and its objects (137), in the formats GameScene and
Unit read. Positions are level pixels, 960 x 384; the game adds the map margins. Run from this
folder."""
import struct

nodes = [(60, 383)] * 3 + [(120, 200), (300, 240), (480, 180), (660, 240), (840, 200)] + [(900, 383)] * 3
open('136', 'wb').write(struct.pack('<H', len(nodes)) + b''.join(struct.pack('<hh', x, y) for x, y in nodes))

def unit(map_id, team, x, facing):
    # visible, dropped to the ground, health, team, facing (1 right), x, y
    return struct.pack('>BhBBbbBhh', 1, map_id, 1, 1, 100, team, facing, x, 100)

def thing(kind, map_id, x):
    return struct.pack('>BhBhh', kind, map_id, 0, x, 100)

def event(kind, event_id, active, values, args=(), zone=(0, 0, 0, 0), following=-1):
    values = list(values) + [-1] * (9 - len(values))
    args = list(args) + [0] * (6 - len(args))
    return (struct.pack('>BhB', kind, event_id, active) + struct.pack('>9h', *values) + struct.pack('>6b', *args)
            + struct.pack('>4h', *zone) + struct.pack('>h', following))

objects = [
    unit(1, 0, 200, 1), unit(2, 0, 250, 1), unit(3, 1, 700, 0), unit(4, 1, 760, 0),
    thing(15, 5, 400), thing(16, 6, 560),
    struct.pack('>BhBBBhh', 0, 0, 18, 0, 1, 480, 150),  # a stamp of sprite set 18 into the ground
    # entering the strip x 300-360 enables a message and a camera move
    event(60, 100, 1, [0, 0, 0, 0, 0, -1], [0, 1, 0], (300, 0, 60, 384), 101),
    event(82, 101, 0, [0, 0, 102, 103]),
    event(81, 102, 0, [0, 0, 500], [1, 0, 0]),
    event(90, 103, 0, [0, 5, 720, 200, 40]),
]
open('137', 'wb').write(b''.join(objects))
