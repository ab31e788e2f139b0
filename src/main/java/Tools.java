import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Constant tables and small helpers of the canvas: screen layouts, menu entries, hero slots and
 * the source rectangles cut from the menu images. The screen is 176x208.
 */
public class Tools {
    private static Random rnd = new Random();

    /**
     * One row per screen layout, read by setScreen into its layout fields. Columns:
     * 0..3 copied into layoutParam0..3, which no paint code reads (kept 0);
     * 4, 5 centerX, centerY; 6, 7 layoutParam6, layoutParam7 (frame width and height);
     * 8..11 boxX, boxY, boxW, boxH (text or list box).
     * Row 9 is also read directly as a dialog frame: x, y, w, h in columns 4..7, text at y + 19.
     * Rows no paint case reads use the same centred panel (rows 0, 1, 2, 3, 11, 12, 13).
     */
    static int[][] layouts = {
        // 0: screen 74 (draws the logo only)
        {0, 0, 0, 0, 88, 104, 140, 120, 18, 44, 140, 120},
        // 1: screen 75 (no paint case)
        {0, 0, 0, 0, 88, 104, 140, 120, 18, 44, 140, 120},
        // 2: volume 18, 88 (the dots have their own positions)
        {0, 0, 0, 0, 88, 104, 140, 120, 18, 44, 140, 120},
        // 3: screens 73, 86 (no paint case)
        {0, 0, 0, 0, 88, 104, 140, 120, 18, 44, 140, 120},
        // 4: server list 59 and 8: frame from the left edge at (0, 28), list box inside it,
        // the 158-wide page slider at boxX - 2, boxY + boxH + 9
        {0, 0, 0, 0, 0, 28, 176, 140, 10, 34, 156, 104},
        // 5: hero pick 68, hero grid centre (the other pick screens set 88, 104 themselves)
        {0, 0, 0, 0, 88, 104, 140, 120, 18, 44, 140, 120},
        // 6: main menu 7, menu bar at (centerX, centerY - 11), over the label clip y 146..165
        {0, 0, 0, 0, 88, 167, 140, 120, 18, 44, 140, 120},
        // 7: two-choice menu 13 and 71, menu bar at (centerX, centerY)
        {0, 0, 0, 0, 88, 156, 140, 120, 18, 44, 140, 120},
        // 8: about 6, help 22 and 89: help title at centerY + 9, text box 110 wide centred at
        // x 88 (about centres at boxX + 55), page slider below the box at boxY + boxH + 5
        {0, 0, 0, 0, 88, 25, 140, 120, 33, 56, 110, 108},
        // 9: dialogs: frame x, y, w, h; text centred at 88, y + 19, at most w wide
        {0, 0, 0, 0, 19, 70, 140, 60, 18, 44, 140, 120},
        // 10: game type 67 (menu bar at centerX, centerY), continue 66, network pause 77, 78
        {0, 0, 0, 0, 88, 156, 140, 120, 18, 44, 140, 120},
        // 11: screen 83 (no paint case)
        {0, 0, 0, 0, 88, 104, 140, 120, 18, 44, 140, 120},
        // 12: screen 94 (no paint case)
        {0, 0, 0, 0, 88, 104, 140, 120, 18, 44, 140, 120},
        // 13: ending 91 (fixed positions)
        {0, 0, 0, 0, 88, 104, 140, 120, 18, 44, 140, 120},
        // 14: records 97 and 95: frame from the top-left corner, ranks 1..10 at
        // (centerX + 10, centerY + 26 + 18 * row)
        {0, 0, 0, 0, 0, 0, 176, 185, 18, 44, 140, 120},
        // 15: pause menu 11 (and stage loading 9): frame centred on centerX from y centerY, the
        // four rows at y 63 + 24 * row
        {0, 0, 0, 0, 88, 46, 120, 112, 28, 46, 120, 112},
    };

    // Main menu entries in order: game type, records, volume, help, about, 800 = quit dialog.
    static int[] menuTargets = {67, 97, 18, 22, 6, 800};

    // Hero slot 0..5 -> hero id; the slots show the heroes in order.
    static byte[] heroIds = {0, 1, 2, 3, 4, 5};

    // Pause menu row labels: 3 quit to the main menu, 4 volume, 5 help, 8 continue.
    // The other entries are not drawn.
    static String[] menuIcons = {
        "", "", "", "\u8FD4\u56DE\u83DC\u5355", "\u58F0\u97F3\u8BBE\u7F6E",
        "\u6E38\u620F\u5E2E\u52A9", "", "", "\u7EE7\u7EED\u6E38\u620F"
    };

    // Menu item labels in LowerMenuStr.img (x, y, w, h): the 44x12 cells of column x 100,
    // drawn at (61, 152..154) inside the reveal clip x 48..118, y 146..165.
    // 0, 1 game type options; 9..14 the main menu entries in menuTargets order.
    static short[][] iconFrames = {
        {100, 0, 44, 12}, {100, 12, 44, 12}, {100, 24, 44, 12}, {100, 36, 44, 12},
        {100, 48, 44, 12}, {100, 60, 44, 12}, {100, 72, 44, 12}, {100, 84, 44, 12},
        {100, 96, 44, 12}, {100, 108, 44, 12}, {100, 120, 44, 12}, {100, 132, 44, 12},
        {100, 144, 44, 12}, {100, 156, 44, 12}, {100, 168, 44, 12},
    };

    // Panel titles in LowerMenuStr.img (x, y, w, h): 100x14 cells of column x 0, drawn centred
    // at (88, top + 2). Used: 0 game type, 1 hero pick, 2 two-choice, 5 about, 6 help,
    // 7 volume, 8 records, 15, 16 network, 17 pause.
    static short[][] optionFrames = {
        {0, 0, 100, 14}, {0, 14, 100, 14}, {0, 28, 100, 14}, {0, 42, 100, 14},
        {0, 56, 100, 14}, {0, 70, 100, 14}, {0, 84, 100, 14}, {0, 98, 100, 14},
        {0, 112, 100, 14}, {0, 126, 100, 14}, {0, 140, 100, 14}, {0, 154, 100, 14},
        {0, 168, 100, 14}, {0, 182, 100, 14}, {0, 196, 100, 14}, {0, 210, 100, 14},
        {0, 224, 100, 14}, {0, 238, 100, 14},
    };

    // Hero slots on the grid centred at (88, 104), three columns and two rows. The face is
    // drawn at (x + 5, y - 22), the marker centred at (x - 6, y - 10).
    static short[][] slotPositions = {
        {48, 93}, {93, 93}, {138, 93},
        {48, 138}, {93, 138}, {138, 138},
    };

    // Hero names in chooseplayname.img (x, y, w, h), one 64x16 cell per hero, drawn centred
    // at (88, 165).
    static short[][] targetFrames = {
        {0, 0, 64, 16}, {0, 16, 64, 16}, {0, 32, 64, 16},
        {0, 48, 64, 16}, {0, 64, 64, 16}, {0, 80, 64, 16},
    };

    // Soft-key labels in CommdStr.img (x, y, w, h), one 34x16 cell each, drawn centred on the
    // 34x16 key: 0 OK, 1 (unused), 2 back, 3 exit.
    static short[][] regions = {
        {0, 0, 34, 16}, {0, 16, 34, 16}, {0, 32, 34, 16}, {0, 48, 34, 16},
    };

    /**
     * Returns a random number from min to max, both included.
     */
    static int random(int min, int max) {
        return min + (rnd.nextInt() >>> 1) % (max - min + 1);
    }

    /**
     * Draws s with a one-pixel outline: first in outline colour at the four neighbours, then in
     * colour on top. anchor is a Graphics anchor, as for drawString.
     */
    static void drawText(Graphics g, String s, int outline, int color, int x, int y, int anchor) {
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
