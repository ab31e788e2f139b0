#!/usr/bin/env python3
"""Writes the placeholder resources of the game into src/main/resources (Python 3 stdlib only).

- every image the game loads: one flat-colour PNG each (".img" files are PNGs too), table IMAGES;
- /s.bin, the string table, from tools/strings.txt (u16 count, then count readUTF strings);
- /a.bin, the sprite table: frames and animations per entry, tables SHEETS below;
- /c.bin, the level data: one block with no triggers and no sequences;
- the MIDI tracks: tiny Standard MIDI Files (format 0, one track), table TRACKS.

Run from anywhere: python3 tools/gen.py
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")

# ---------------------------------------------------------------------------------------------
# Images: path, width, height, colour. Sizes keep every region the code and a.bin cut inside.
IMAGES = [
    # intro (/logo)
    ("logo/logo.png", 100, 40, 0x3070C0),
    ("logo/r_xin.png", 4, 4, 0xC03030),
    ("logo/b.png", 4, 4, 0x808080),
    ("logo/soundAsk.png", 176, 16, 0x305070),   # a strip at the bottom of the sound question
    ("logo/bg.png", 176, 208, 0x204060),
    ("logo/logo0.png", 40, 40, 0xE05050),
    ("logo/logo1.png", 40, 40, 0xE0A050),
    ("logo/logo2.png", 40, 40, 0xE0E050),
    ("logo/logo3.png", 40, 40, 0x50E050),
    ("logo/logo4.png", 40, 40, 0x50E0E0),
    ("logo/logo5.png", 40, 40, 0x5050E0),
    ("logo/logo51.png", 40, 40, 0xA050E0),
    ("logo/logo52.png", 40, 40, 0xE050A0),
    ("logo/last.png", 120, 80, 0x406080),
    ("logo0.png", 64, 64, 0x604020),              # screen 0 only (never entered)
    ("logo1.png", 64, 64, 0x206040),
    ("logo2.png", 64, 64, 0x402060),
    # menus and UI
    ("menubackground.img", 16, 16, 0x283848),
    ("Loginbar.img", 8, 14, 0xC0A040),
    ("BackgTOP.img", 51, 20, 0x705030),
    ("BackgHeadStr.img", 40, 12, 0x806040),
    ("CommdStr.img", 34, 64, 0xE0D0A0),           # soft-key labels: 4 cells of 34x16 stacked
    ("CommdBack.img", 68, 16, 0x504030),
    ("PropsCommd.img", 30, 39, 0xD0B060),
    ("optionvoice.img", 128, 16, 0x60C060),       # 8 dots of 16x16
    ("BOX_Gold_brink.img", 22, 11, 0xD0A030),
    ("MenuGrayBox.img", 8, 8, 0x909090),
    ("Smallnumber.img", 50, 14, 0xF0F0A0),        # 2 rows of 10 digits 5x7
    ("titlemenu.img", 176, 208, 0x183050),
    ("Num01.img", 70, 10, 0xF0E060),              # 10 digits 7x10
    ("soft_Gold_brink.img", 22, 11, 0xC09020),
    ("chooseusericon.img", 32, 16, 0xF04040),     # two markers 16x16
    ("chooseplayname.img", 64, 96, 0xD0D0F0),     # 6 names of 64x16 stacked
    ("LowerMenuStr.img", 144, 256, 0xE0C080),     # titles x 0..99 (18 x 14 high), labels x 100..143
    ("renyijian.img", 100, 16, 0xE0E0E0),
    ("overwin.img", 120, 60, 0xC08040),
    ("Num03.img", 100, 12, 0xF0A030),             # 10 digits 10x12
    # fight
    ("bg_1.img", 176, 208, 0x507040),
    ("Hp01.img", 42, 6, 0xE0D020),
    ("Hp02.img", 42, 6, 0xC03020),
    ("Hp03.img", 10, 6, 0xF0F0E0),
    ("Sp.img", 42, 4, 0x30A0E0),
    ("Tp.img", 46, 8, 0x3060C0),
    ("Tp1.img", 46, 8, 0x60C0F0),
    ("menu.img", 8, 8, 0xF0F060),
    ("Killimg.img", 48, 20, 0xE06020),            # two icons 24x20
    # image table (imageNames 0..19) and the mirror-match sheets
    ("anniu.img", 24, 24, 0xF0C000),
    ("word.img", 128, 24, 0xF07000),
    ("light.img", 24, 24, 0xF0F0A0),
    ("Ui01.img", 64, 32, 0x405080),
    ("duihua.img", 144, 96, 0x806850),
    ("lian.img", 20, 20, 0xE0B090),
    ("win_hero01.img", 96, 120, 0xB04060),
    ("lowermenu.img", 152, 96, 0x604878),
]
HERO_COLOURS = [0xD04040, 0x4060D0, 0x40A040, 0xC0A030, 0x9040B0, 0x40A0A0]
for n, c in enumerate(HERO_COLOURS, 1):
    IMAGES.append(("hero0%d.img" % n, 96, 64, c))
    IMAGES.append(("hero0%d_01.img" % n, 96, 64, c ^ 0x606060))   # second palette
    IMAGES.append(("hero0%d_skill.img" % n, 64, 24, (c + 0x303030) & 0xFFFFFF))


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes([rgb >> 16, (rgb >> 8) & 255, rgb & 255]) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------------------------------------
# a.bin: u16 N; N x {s8 flag 0, s64 mask 0}; N x {u16 0, payload}. Payload (Sprite2.load):
# u16 frameCount, frames {u8 partCount, parts {s16 srcX, srcY, w, h, dx, dy; u8 transform}},
# u16 animCount, anims {u8 stepCount, u8 loop, steps {u16 frame, u8 ticks}}; all big-endian.
# A part is (srcX, srcY, w, h, dx, dy, transform): a rectangle of the sheet, drawn with
# its top-left at anchor + (dx, dy); transform 0 none, 1 flip-V, 2 flip-H, 3 both.
# A frame is a list of parts. An animation is (loop, [(frame, ticks), ...]); loop 0 holds the
# last step. Entry t serves actor type t and image t.

def box(w, h, dx, dy, sx=0, sy=0, t=0):
    return (sx, sy, w, h, dx, dy, t)


def single(*boxes):
    # One-part frames, one per box.
    return [[b] for b in boxes]


def once(*steps):
    return (0, list(steps))


def loop(*steps):
    return (1, list(steps))


# Fighters (entries 0-5, sheet 96x64): anchor at the feet, facing right; flipX faces left.
HERO_FRAMES = [
    [box(32, 56, -16, -56)],                                   # 0 stand
    [box(32, 54, -16, -54)],                                   # 1 step
    [box(32, 36, -16, -36)],                                   # 2 crouch
    [box(32, 44, -16, -52)],                                   # 3 in the air
    [box(32, 56, -16, -56), box(24, 8, 16, -46, 32, 0)],       # 4 punch
    [box(32, 56, -16, -56), box(28, 10, 16, -26, 32, 8)],      # 5 kick
    [box(28, 52, -14, -52)],                                   # 6 guard
    [box(32, 52, -20, -52)],                                   # 7 hit
    [box(56, 16, -28, -16)],                                   # 8 lying
    [box(32, 56, -16, -56), box(40, 20, 16, -50, 32, 20)],     # 9 special
    [box(32, 64, -16, -64)],                                   # 10 win pose
    [box(32, 36, -16, -36), box(28, 8, 16, -10, 32, 8)],       # 11 crouch kick
    [box(32, 44, -16, -52), box(28, 10, 16, -30, 32, 8)],      # 12 air kick
    [box(32, 36, -16, -36), box(24, 8, 16, -30, 32, 0)],       # 13 crouch punch
    [box(32, 44, -16, -52), box(24, 8, 16, -44, 32, 0)],       # 14 air punch
]
IDLE = loop((0, 8), (1, 8))
# Animation index = Sprite action id (the action list at the top of Sprite.java); Sprite times
# every action itself, so the lengths only change the look. 23 and 27..38 are unused and show idle.
HERO_ANIMS = [
    IDLE,                                 # 0 idle
    loop((1, 3), (0, 3)),                 # 1 walk forward
    loop((1, 4), (0, 4)),                 # 2 walk back
    once((3, 1)),                         # 3 jump up
    once((3, 1)),                         # 4 jump forward
    once((3, 1)),                         # 5 jump back
    loop((2, 8)),                         # 6 crouch
    once((6, 1)),                         # 7 guard
    once((2, 1)),                         # 8 guard crouching
    once((1, 5)),                         # 9 dash
    once((0, 2), (4, 2), (0, 3)),         # 10 punch
    once((0, 3), (5, 2), (0, 5)),         # 11 kick
    once((2, 2), (13, 2), (2, 3)),        # 12 crouch punch
    once((2, 3), (11, 2), (2, 7)),        # 13 sweep
    once((3, 2), (14, 1)),                # 14 jump punch
    once((3, 2), (12, 1)),                # 15 jump kick
    once((0, 3), (9, 4), (0, 8)),         # 16 special A
    once((0, 2), (9, 4), (3, 9)),         # 17 special B
    once((0, 5), (9, 3), (0, 8)),         # 18 special C
    once((10, 6), (9, 6), (0, 10)),       # 19 super
    once((7, 1)),                         # 20 hit
    once((7, 3), (8, 1)),                 # 21 knocked down
    once((8, 6), (2, 4)),                 # 22 lying / getting up
    IDLE,                                 # 23 unused
    once((7, 2), (8, 1)),                 # 24 KO
    once((0, 4), (10, 1)),                # 25 win pose
    once((2, 1)),                         # 26 lose or draw
] + [IDLE] * 12 + [
    once((1, 3), (0, 3), (1, 3), (0, 3), (0, 1)),   # 39 entrance
]

# Skill effects (entries 6-11, sheet 64x24): 0 special A, 1 special B, 2 special C (the wave),
# 3 super; each plays once (Sprite frees it at the end).
SKILL = (single(box(24, 16, -12, -8), box(32, 24, -16, -12), box(64, 16, 0, -8)),
         [once((1, 2), (0, 4)), once((1, 2), (2, 4)), once((0, 2), (1, 2), (0, 2), (1, 2)),
          once((1, 2), (2, 6))])

# Hint icons (entry 12, sheet 24x24), spawned at screen (0, 60): icon above the hint text.
# Numbers of the hint table (tools/strings.txt 186..): 1 right arrow, 2 left arrow, 3 key 2/up,
# 4 key 8/down, 5 key 5, 6 key 0, 7 key 7, 8 key 9, 9 '*', 10 '#'; 0 and 11-16 spare;
# 17 done, played once (Sprite goes back to the step's icon after it).
KEY_ICON = loop((0, 6), (1, 6))
MOVE_ICON = loop((2, 6), (0, 6))
ANNIU = (single(box(20, 20, 78, -26), box(18, 18, 79, -25), box(24, 12, 76, -22),
                box(24, 24, 76, -28)),
         [KEY_ICON] + [MOVE_ICON] * 4 + [KEY_ICON] * 6 + [KEY_ICON] * 6
         + [once((3, 4), (1, 4), (3, 8))])

# Words (entry 13, sheet 128x24), centred at the anchor: 0-5 round start, 6 start, 7 WIN,
# 8 DRAW, 9 LOSE; frame 10 is the small flash each word opens with. Each plays once.
WORD_W = [72, 72, 80, 80, 88, 88, 64, 56, 72, 64]
WORD = ([[box(w, 20, -w // 2, -10)] for w in WORD_W] + [[box(32, 10, -16, -5)]],
        [once((10, 2), (k, 20)) for k in range(10)])

# Light (entry 14, sheet 24x24): 0 hit spark, 1 guard spark, 2 dust. Each plays once.
LIGHT = (single(box(8, 8, -4, -4), box(16, 16, -8, -8), box(24, 24, -12, -12)),
         [once((0, 1), (2, 2), (1, 2)), once((1, 2), (0, 2)), once((0, 2), (1, 2))])

# HUD (entry 15, sheet 64x32), drawn by the canvas: 0 top panel at (88,53) behind the bars,
# (x 26..149, y 18..33, and the clock box x 74..101, y 0..25),
# 1 win marker, 2 gauge panel at (88,206), 3 combo label at (numberEndX,53), 4 its flash.
UI = ([[box(50, 16, -62, -35), box(50, 16, 12, -35, t=2), box(28, 26, -14, -53)],
       [box(6, 6, -3, -3, 0, 16)],
       [box(50, 14, -58, -16), box(50, 14, 8, -16, t=2)],
       [box(28, 10, 2, 5, 0, 16)],
       [box(32, 12, 2, 4, 0, 16)]],
      [once((0, 1))])

# Dialogue (entry 16, sheet 144x96): animation 0 = a speech box, once; frame 3 = result panel
# drawn at (88,166), covering x 40..135, y 74..169.
DUIHUA = ([[box(136, 40, -68, -20)], [box(140, 42, -70, -21)], [box(144, 44, -72, -22)],
           [box(96, 96, -48, -92)]],
          [once((0, 12), (1, 12), (2, 12))])

# Faces (entry 17, sheet 20x20): animation n = hero n. The face sits left of the anchor, so the
# right badge (174,16) ends at the edge and the mirrored left one (2,16) starts there.
LIAN = ([[box(20, 20, -20, 0)]], [once((0, 1))] * 6)

# Ending picture (entry 18, sheet 96x120), centred.
WIN = ([[box(96, 120, -48, -60)]], [once((0, 1))])

# Menu sprite (entry 19, sheet 152x96). 0 and 4: the item bar opens and holds; step 3 lasts
# exactly 3 ticks and the last step (index 4) holds (the isAtFrame(3) rule). 1, 2: the two
# layers of the hero grid. 3: the bar while a screen changes.
LOWERMENU = ([[box(w, 20, -w // 2, -10)] for w in (24, 48, 72, 96, 100)]
             + [[box(150, 90, -75, -45)], [box(140, 80, -70, -40)]],
             [once((0, 1), (1, 1), (2, 1), (3, 3), (4, 1)),
              once((5, 1)),
              once((6, 1)),
              once((4, 1)),
              once((4, 1), (2, 1), (1, 1), (3, 3), (4, 1))])

# Entry 20: no image; the mode-8/32 controller only needs animations 0 and 1.
NONE = ([[box(1, 1, 0, 0)]], [once((0, 1)), once((0, 1))])

SHEETS = ([(HERO_FRAMES, HERO_ANIMS)] * 6 + [SKILL] * 6
          + [ANNIU, WORD, LIGHT, UI, DUIHUA, LIAN, WIN, LOWERMENU, NONE])


def sheet_bytes(frames, anims):
    out = struct.pack(">H", len(frames))
    for parts in frames:
        out += struct.pack(">B", len(parts))
        for p in parts:
            out += struct.pack(">6hB", *p)
    out += struct.pack(">H", len(anims))
    for looped, steps in anims:
        out += struct.pack(">BB", len(steps), looped)
        for frame, ticks in steps:
            out += struct.pack(">HB", frame, ticks)
    return out


def a_bin():
    # Header: count, then per entry flag 0 (own data) and mask 0; then per entry u16 0 + data.
    out = struct.pack(">H", len(SHEETS)) + struct.pack(">bq", 0, 0) * len(SHEETS)
    for frames, anims in SHEETS:
        out += struct.pack(">H", 0) + sheet_bytes(frames, anims)
    return out


# ---------------------------------------------------------------------------------------------
def s_bin():
    table = [""] * 2102
    for line in open(os.path.join(HERE, "strings.txt"), encoding="utf-8"):
        line = line.rstrip("\n")
        if not line.strip() or line.startswith("#"):
            continue
        index, _, text = line.partition(" ")
        text = text.replace("\\\\", "\0").replace("\\n", "\n").replace("\\s", " ").replace("\0", "\\")
        table[int(index)] = text
    out = struct.pack(">H", len(table))
    for text in table:
        data = text.encode("utf-8")
        out += struct.pack(">H", len(data)) + data
    return out


# c.bin: 1 block ending 3 bytes after the offset table; the block is 0 triggers, 0 sequences.
C_BIN = struct.pack(">HI", 1, 3) + struct.pack(">HB", 0, 0)

# ---------------------------------------------------------------------------------------------
# MIDI: file, notes (one beat each).
TRACKS = [
    ("game_cg.mid", [60, 64, 67, 72]),
    ("game_menu.mid", [60, 62, 64, 65, 67]),
    ("game_win.mid", [67, 72, 76, 79]),
    ("game_lost.mid", [67, 63, 60, 55]),
    ("game_01.mid", [57, 60, 64, 69]),
    ("logo/sound1.mid", [67, 72]),
]


def midi(notes):
    track = b""
    for n in notes:
        track += bytes([0, 0x90, n, 96, 96, 0x80, n, 64])   # delta 0 note on, delta 96 note off
    track += b"\0\xff\x2f\0"                                # end of track
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def main():
    for name, w, h, rgb in IMAGES:
        write(name, png(w, h, rgb))
    write("a.bin", a_bin())
    write("s.bin", s_bin())
    write("c.bin", C_BIN)
    for name, notes in TRACKS:
        write(name, midi(notes))


if __name__ == "__main__":
    main()
