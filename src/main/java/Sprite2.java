import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One sprite sheet of /a.bin: an image, its frames (rectangles cut from the image and placed
 * around an anchor point) and its animations (steps of a frame shown for some ticks).
 */
public class Sprite2 {
    // Per a.bin entry: bit d set = image needed for stage or opponent d.
    static long[] masks;
    // Per a.bin entry: the animation base of that entry (0 for entries with their own data).
    static int[] values;

    Image image;
    int valueOffset;

    // frames[f] holds 7 shorts per part: srcX, srcY, w, h, dx, dy, transform.
    private short[][] frames;
    // animFrames[a][s] and animTicks[a][s] are the frame and the ticks of step s.
    private short[][] animFrames;
    private short[][] animTicks;
    private boolean[] animLoops;

    public Sprite2() {
    }

    /**
     * Reads one entry: u16 frame count, each frame a u8 part count and parts of six s16
     * (srcX, srcY, w, h, dx, dy) and a u8 transform; then u16 animation count, each animation a
     * u8 step count, a u8 loop flag and steps of a u16 frame and a u8 tick count.
     */
    void load(DataInputStream in) throws IOException {
        int frameCount = GameCanvas.readUnsignedShort(in);
        frames = new short[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            int partCount = GameCanvas.readUnsignedByte(in);
            short[] parts = new short[partCount * 7];
            for (int p = 0; p < parts.length; p += 7) {
                for (int k = 0; k < 6; k++) {
                    parts[p + k] = GameCanvas.readShort(in);
                }
                parts[p + 6] = (short) GameCanvas.readUnsignedByte(in);
            }
            frames[f] = parts;
        }
        int animCount = GameCanvas.readUnsignedShort(in);
        animFrames = new short[animCount][];
        animTicks = new short[animCount][];
        animLoops = new boolean[animCount];
        for (int a = 0; a < animCount; a++) {
            int stepCount = GameCanvas.readUnsignedByte(in);
            animLoops[a] = GameCanvas.readUnsignedByte(in) != 0;
            animFrames[a] = new short[stepCount];
            animTicks[a] = new short[stepCount];
            for (int s = 0; s < stepCount; s++) {
                animFrames[a][s] = (short) GameCanvas.readUnsignedShort(in);
                animTicks[a][s] = (short) GameCanvas.readUnsignedByte(in);
            }
        }
    }

    /**
     * Draws frame n with its anchor at screen (x, y). A flip mirrors every part around the anchor
     * and turns the part's own transform (1 vertical, 2 horizontal, 3 both) the same way.
     */
    void drawFrame(int frame, int x, int y, boolean flipX, boolean flipY) {
        if (image == null || frame < 0 || frame >= frames.length) {
            return;
        }
        short[] parts = frames[frame];
        for (int p = 0; p < parts.length; p += 7) {
            int w = parts[p + 2];
            int h = parts[p + 3];
            int px = flipX ? x - parts[p + 4] - w : x + parts[p + 4];
            int py = flipY ? y - parts[p + 5] - h : y + parts[p + 5];
            int t = parts[p + 6] ^ (flipX ? 2 : 0) ^ (flipY ? 1 : 0);
            GameCanvas.drawTransformed(image, parts[p], parts[p + 1], w, h, t, px, py, 0);
        }
    }

    int animCount() {
        return animFrames.length;
    }

    int stepCount(int anim) {
        return animFrames[anim].length;
    }

    int stepFrame(int anim, int step) {
        return animFrames[anim][step];
    }

    int stepTicks(int anim, int step) {
        return animTicks[anim][step];
    }

    // True if the animation starts over after its last step; false holds the last step.
    boolean loops(int anim) {
        return animLoops[anim];
    }
}
