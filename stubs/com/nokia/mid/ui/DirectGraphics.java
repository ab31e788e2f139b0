// Small stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves,
// written on MIDP 2.0 drawing: drawImage with flips and quarter turns done by Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    // Nokia turns counter-clockwise
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    // MIDP transform for a counter-clockwise turn of index*90 degrees, plain and then mirrored
    private static final int[] TURNS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
    private static final int[] MIRRORED_TURNS = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    // The image is turned first, then flipped. A vertical flip is a horizontal flip plus a half turn.
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int turn = ((manipulation & 0x1ff) / 90) & 3;
        boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
        if ((manipulation & FLIP_VERTICAL) != 0) {
            mirror = !mirror;
            turn = (turn + 2) & 3;
        }
        int transform = mirror ? MIRRORED_TURNS[turn] : TURNS[turn];
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
