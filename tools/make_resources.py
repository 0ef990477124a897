#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources/res/ (run by hand: python3 tools/make_resources.py).

Art is placeholder: every image and sprite-sheet frame is a plain block of its frame's size in a flat
colour of its own. Sprite sheets use the layout SpriteSheet reads; maps m0-m10 the layout that
RpgGame.loadMap and TileMap.load read.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def shades(rgb, count):
    """count distinct flat colours around one hue, from light to dark."""
    return [tuple(min(255, int(c * (1.25 - 0.5 * i / max(count - 1, 1)))) for c in rgb) for i in range(count)]


def flat_pixels(width, height, index):
    return zlib.compress(b''.join(b'\0' + bytes([index]) * width for _ in range(height)), 9)


def plain_png(width, height, rgb):
    """An ordinary 8-bit palette PNG, read with Image.createImage."""
    ihdr = struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + chunk(b'PLTE', bytes(rgb))
            + chunk(b'IDAT', flat_pixels(width, height, 0)) + chunk(b'IEND', b''))


def sheet(frames, palette):
    """frames: (width, height, x offset, y offset) each. Byte 0 the frame count; 12 bytes a frame (width
    and height low bytes, absolute offset and length of its pixel chunk, draw offsets, IHDR CRC); the
    shared palette chunk with its two-byte length; then the pixel chunks."""
    assert len(palette) == len(frames)
    palette = chunk(b'PLTE', b''.join(bytes(c) for c in palette))
    pixels = [chunk(b'IDAT', flat_pixels(w, h, i)) for i, (w, h, dx, dy) in enumerate(frames)]
    offset = 1 + 12 * len(frames) + 2 + len(palette)
    head = bytes([len(frames)])
    for (w, h, dx, dy), data in zip(frames, pixels):
        crc = zlib.crc32(b'IHDR' + struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)) & 0xffffffff
        head += struct.pack('>BBHHbbI', w, h, offset, len(data), dx, dy, crc)
        offset += len(data)
    assert offset < 32768
    return head + struct.pack('>H', len(palette)) + palette + b''.join(pixels)


TILES = [(32, 16, 0, 0)] * 7          # tile frames 0-6; tile values 8-14 block and draw frame value - 8
# the maps walk on frames 0-3 (greens) and are blocked by values 12-14 (frames 4-6, browns)
TILE_COLOURS = shades((110, 170, 80), 4) + shades((150, 110, 70), 3)
FIGURE = (22, 30, 4, -18)             # a person standing on a tile
ENEMY = (40, 40, 0, 0)                # idle, attack, skill; drawn at (10, 30)
BACKGROUND = (132, 176, 0, 0)

# Condition kinds: (1,) first pass after arriving; (2, x1, y1, x2, y2) hero in a rectangle;
# (3, x, y) action on a tile; (4, flag, set) a flag; (5, stage) that stage just won.
# Command kinds, as (kind, arg, text, param, param2); missing fields are 0.


def condition(c):
    kind = c[0]
    if kind == 2:
        return (2, c[1], c[2], c[3], c[4])    # param x1, anim y1, sprite x2, state y2
    return tuple(c) + (0,) * (5 - len(c))


def scene(grid, events, triggers, strings, background, encounters):
    """grid: rows (y) of hex tile values, one per x. triggers: (flag, conditions, commands): flag 0
    runs once, 1 every time. encounters: (stage, enemy's first frame in b{n}.png)."""
    width, height = len(grid[0]), len(grid)
    values = [int(ch, 16) for row in grid for ch in row]
    values += [0] * (len(values) % 2)
    out = bytes([width, height]) + bytes(values[i] * 16 + values[i + 1] for i in range(0, len(values), 2))
    out += bytes([len(events)]) + b''.join(bytes(e) for e in events)
    conds, cmds, records = [], [], []
    for flag, cs, ms in triggers:
        links = list(range(len(conds), len(conds) + len(cs)))
        steps = list(range(len(cmds), len(cmds) + len(ms)))
        conds += [condition(c) for c in cs]
        cmds += [tuple(m) + (0,) * (5 - len(m)) for m in ms]
        records.append(bytes([flag, len(links)] + links + [len(steps)] + steps))
    # command 11 looks at the next entity, so one must follow it
    assert all(kind != 11 for kind, *rest in cmds[-1:])
    out += bytes([len(conds)] + [len(conds)] * 3)
    for kind, param, anim, sprite, state in conds:
        out += bytes([kind] + ([] if kind == 1 else [param]) + [anim, sprite, state])
    out += bytes([len(cmds)] + [len(cmds)] * 3)
    for kind, arg, text, param, param2 in cmds:
        out += struct.pack('b', kind) + (b'' if kind in (1, 16) else struct.pack('b', arg))
        out += struct.pack('bbb', text, param, param2)
    out += bytes([len(records)]) + b''.join(records)
    text = '|'.join(strings).encode('utf-16-be')
    out += bytes([len(strings)]) + struct.pack('>H', len(text)) + text
    out += bytes([background * 10 + len(encounters)] + [s for s, f in encounters] + [f for s, f in encounters])
    return out


def game_map(scenes, start):
    return bytes([0, 0, len(scenes)]) + b''.join(scenes) + bytes(start)


# Map 0, scene 0: the village, 8 wide and 6 high. C/D/E block (frames 4-6), 7 and F are empty.
# Events: 0 elder, 1 chest, 2 soldier (hidden until the elder speaks; speak to him again after a
# lost or fled battle), 3 herbalist, 4 pawnbroker, 5 smith (weapons, then clothes, then shoes).
VILLAGE = scene(
    ['1000C0C7',
     '000100C7',
     '000000D0',
     '00E000C0',
     '200030CF',
     'EEE030C0'],
    [(2, 3, 7, 1), (4, 0, 8, 1), (5, 2, 10, 0), (0, 5, 11, 1), (1, 5, 12, 1), (2, 5, 14, 1)],
    [(0, [(1,)], [(8, 0), (21, 1), (19, 1), (6, 1, 2), (7, 3), (18, 4)]),
     (0, [(3, 2, 3), (4, 10, 0)], [(6, 0, 4), (11, 2, 0, 1), (2, 10, 0, 1), (4, 4, 0, 2), (18, 4),
                                   (7, 5), (13, 5, 0, 8)]),
     (0, [(5, 5), (4, 10, 1)], [(11, 2, 0, 0), (6, 2, 6), (21, 2), (17, 99), (17, 5, 0, 3), (20, 5),
                                (9, 6, 0, 2, 2), (2, 11, 0, 1), (19, 7), (7, 8)]),
     (0, [(3, 4, 0)], [(12, 20), (12, 45), (10, 1, 0, 9), (7, 9)]),
     (1, [(3, 5, 2), (4, 10, 1), (4, 11, 0)], [(6, 0, 12), (13, 5, 0, 8)]),
     (1, [(3, 0, 5)], [(6, 0, 10), (14, 3), (7, 11)]),
     (1, [(3, 1, 5)], [(14, 4), (7, 11)]),
     (1, [(3, 2, 5)], [(6, 0, 13), (14, 0), (14, 1), (14, 2), (7, 11)]),
     (1, [(2, 7, 2, 7, 5)], [(3, 1, 4, 1, 2)])],
    ['第一章　临安', '拜见村中长老',
     '又是一年春天，临安城外的村子却不太平。听说城东官兵横行，我且去问问长老。',
     '按５键与人交谈', '长老：城东有官兵作乱，抓走了一位姑娘，少侠务必小心！', '官兵来袭！',
     '多谢少侠相救！我叫宗瑛，愿与你同行。', '出城东门', '城门已开', '得到月见草和五十文',
     '药铺：客官要买些什么？', '欢迎再来', '官兵：还敢来送死？',
     '铁匠：兵器、衣服、鞋子，都在这里。'],
    0, [(1, 2), (3, 5)])

# Map 0, scene 1: the road east of the gate, 5 by 5. Event 0 is a guard on the way on.
ROAD = scene(
    ['C000C',
     '0010C',
     '0000E',
     '0100C',
     'C0007'],
    [(4, 2, 13, 1)],
    [(0, [(1,)], [(8, 0)]),
     (1, [(3, 4, 2), (4, 11, 1)], [(6, 1, 1), (1,)]),
     (1, [(2, 0, 1, 0, 3)], [(3, 0, 0, 6, 2)])],
    ['城东古道', '前路漫漫，走吧！'],
    1, [(2, 5), (4, 2)])


def chapter(number):
    """Maps 1-10 (chapters 2-11): one small scene, an arrival caption, a chapter end on the marked
    corner tile."""
    return game_map([scene(
        ['000C',
         '0100',
         '0000',
         'C002'],
        [(3, 3, 7, 1)],
        [(0, [(1,)], [(8, 0)]),
         (1, [(2, 3, 3, 3, 3)], [(1,)])],
        ['第%s章' % ['二', '三', '四', '五', '六', '七', '八', '九', '十', '十一'][number - 1]],
        0, [(min(2 * number + 1, 30), 1), (min(2 * number + 2, 30), 4)])], (0, 0))


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        'm.png': plain_png(132, 176, (40, 56, 96)),
        't.png': plain_png(42, 120, (214, 168, 40)),
        'l0.png': plain_png(100, 40, (200, 40, 40)),
        'l1.png': plain_png(100, 40, (40, 120, 200)),
        # 0-7 the hero on the map by facing (4 is also the first portrait), 8 the second portrait,
        # 9-11 and 12-14 the heroes in battle (idle, attack, skill), 15-19 skill effects
        'man.png': sheet([FIGURE] * 9 + [(24, 32, -4, -24)] * 6 + [ENEMY] * 5,
                         shades((230, 60, 40), 8) + [(240, 200, 60)] + shades((230, 60, 40), 3)
                         + shades((240, 200, 60), 3) + shades((250, 250, 150), 5)),
        # 0 money, 1-4 item kinds, 5-8 actions, 9 target cursor, 10-11 markers, 12-15 actions
        # highlighted, 16 action centre, 17 status panel
        'ui.png': sheet([(12, 12, 0, 0)] * 5 + [(22, 22, 0, 0)] * 4 + [(8, 8, 0, 0)] * 3
                        + [(22, 22, 0, 0)] * 5 + [(180, 51, 0, 0)],
                        [(240, 200, 60)] + shades((120, 160, 220), 4) + shades((150, 100, 60), 4)
                        + [(255, 255, 255), (60, 60, 60), (200, 40, 40)] + shades((240, 140, 60), 4)
                        + [(120, 80, 50), (255, 232, 176)]),
        # 0-6 tiles, 7 elder, 8 chest, 9 opened chest, 10 soldier, 11 herbalist, 12 pawnbroker, 13 guard, 14 smith
        'p0.png': sheet(TILES + [FIGURE] * 8, TILE_COLOURS + shades((80, 110, 230), 8)),
        # backgrounds 0-1, then three frames an enemy from 2, 5 and 8
        'b0.png': sheet([BACKGROUND] * 2 + [ENEMY] * 9, [(60, 100, 60), (90, 80, 60)] + shades((150, 70, 190), 9)),
        'm0.png': game_map([VILLAGE, ROAD], (1, 2)),
    }
    for n in range(1, 11):
        files['m%d.png' % n] = chapter(n)
        files['p%d.png' % n] = sheet(TILES + [FIGURE], TILE_COLOURS + [(80, 110, 230)])
        files['b%d.png' % n] = sheet([BACKGROUND] + [ENEMY] * 6, [(60, 100, 60)] + shades((150, 70, 190), 6))
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
