import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends FullCanvas implements Runnable {

private static DirectGraphics directGraphics;
private static String[] texts;
static int[] effectOffsets;
static short[] levelParams;
private static boolean active;
static int counter2;
private static short[] offsets;
private static short[] pointIndexes;
static int killCount;
static Sprite currentSprite;
public static int health;
private int killHalfWidth;
private Image backgroundBuffer;
private static int barJitterA;
private static int barJitterB;
private static int numberX;
static Graphics graphics;
private static boolean musicEnabled;
private Image commandStrImage;
private Image commandBackImage;
private byte commandX;
private byte commandY;
private static Image leftFillImage;
private static Image digitImage2;
private Image dotImage;
private byte dotSpacing;
private byte dotSize;
private byte leftAnimFrames;
private byte moveDirB;
private final int[][] dotPositions;
private final int dotCount;
private static int currentTrack;
private static Player player;
private static String[] bgmNames;
private static int keyPhase;
private static int trackIndex;
private static int loopCount;
private int logoY;
private Image backgroundImage;
private static int introState;
private String resourceDir;
private Image logoImage;
private Image backImage;
private Image buttonImage;
private Image listImage;
private Image listBackImage;
private Image bgImage;
private Image[] logoFrames;
private static int animFrame;
private int[] optionYs;
private int[] optionXs;
private int[] offsetTable;
private int[][] animTable;

/**
 * Draws a bar showing "a1+1 / a2". The left number is right-aligned just before the separator
 * drawn at the centre, and a2 is left-aligned after it. leftAnimFrames and moveDirB count down the
 * paints for which each end cap shows its pressed row (24) rather than its normal row (9).
 */
private void drawSlider(Graphics graphics, int startX, int startY, int width,
		int a1, int a2, boolean animate) {
	graphics.setColor(0x3B3A37);
    graphics.fillRect(startX + 30 - 1, startY, width - 60 + 1, 15);

    graphics.setColor(0x474747);
    graphics.fillRect(startX + 30, startY + 1, width - 60, 13);

    if (leftAnimFrames > 0) {
            drawTransformed(leftFillImage, 0, 24, 30, 15, 0, startX, startY, 0);
            leftAnimFrames--;
    } else {
            drawTransformed(leftFillImage, 0, 9, 30, 15, 0, startX, startY, 0);
    }
    if (moveDirB > 0) {
            // Transform 2 mirrors the left cap to make the right one, and anchor 24 (TOP|RIGHT)
            // puts it flush with the bar's right edge.
            drawTransformed(leftFillImage, 0, 24, 30, 15, 2, startX + width, startY, 24);
            moveDirB--;
    } else {
            drawTransformed(leftFillImage, 0, 9, 30, 15, 2, startX + width, startY, 24);
    }
    if (animate) {
            drawTransformed(leftFillImage, 0, 0, 10, 9, 0, startX + 15, startY + 3, 0);
            drawTransformed(leftFillImage, 10, 0, 9, 9, 0, startX + width - 15, startY + 3, 24);
    }
    drawNumber(digitImage2, a1 + 1, digitImage2.getHeight() / 2,
                    digitImage2.getHeight() / 2, startX + (width >> 1) - 3, startY + 5, 1, 24, graphics);

    drawTransformed(leftFillImage, 19, 2, 5, 5, 0, startX + (width >> 1) - 2, startY + 5, 0);
    drawNumber(digitImage2, a2, digitImage2.getHeight() / 2, digitImage2.getHeight() / 2, startX + (width >> 1) + 5, startY + 5, 1, Graphics.TOP | Graphics.LEFT, graphics);
}

/**
 * Draws num from a sheet of ten equal digit cells, 0 to 9 left to right. Each digit shows the
 * sheet shifted left by digit * digitWidth under a one-cell clip. anchorY picks the row within the
 * sheet. Returns the x after the last digit and also stores it in numberX. For example, with a
 * 60-wide sheet (cell 6) and 42 left-aligned at x 10, digits go at 10 and 17 and the method
 * returns 24.
 */
private static int drawNumber(Image sheet, int num, int anchorY, int height, int startX, int startY, int spacing, int align, Graphics g) {
    int digitWidth = sheet.getWidth() / 10;
    String s = Integer.toString(num);
    int x = startX;
    if (align == (Graphics.TOP | Graphics.LEFT)) {
        x = startX;
        for (int i = 0; i < s.length(); i++) {
                int digit = s.charAt(i) - '0';
                g.setClip(x, startY, digitWidth, height);
                g.drawImage(sheet, x + (-digit * digitWidth), startY - anchorY, 0);
                x += digitWidth + 1;
        }
    } else if (align == (Graphics.TOP | Graphics.RIGHT)) {
        x = startX;
        for (int i = s.length() - 1; i >= 0; i--) {
                x -= digitWidth;
                int digit = s.charAt(i) - '0';
                g.setClip(x, startY, digitWidth, height);
                g.drawImage(sheet, x + (-digit * digitWidth), startY - anchorY, 0);
                x -= 1;
        }
    } else if (align == (Graphics.TOP | Graphics.HCENTER)) {
        x = startX;
        // Centring subtracts only the digit widths and not the 1-pixel gaps, so numbers of several
        // digits sit slightly right of centre.
        x -= ((s.length() * digitWidth) / 2);
        for (int i = 0; i < s.length(); i++) {
                int digit = s.charAt(i) - '0';
                g.setClip(x, startY, digitWidth, height);
                g.drawImage(sheet, x + (-digit * digitWidth), startY - anchorY, 0);
                x += digitWidth + 1;
        }
    }
    numberX = x;
    g.setClip(0, 0, 176, 208);
    return x;
}

/**
 * commandBackImage holds the left and right button backgrounds side by side, so each is half of
 * commandX by half of commandY. A frameIndex of -1 draws nothing. 207 and 175 are the last row and
 * column of the 176x208 screen.
 */
private void drawFrame(int frameIndex, boolean isLeft, int yOffset, int xOffset) {
    if (frameIndex != -1) {
        byte buttonWidth = (byte) (commandX >> 1);
        byte buttonHeight = (byte) (commandY >> 1);

        if (isLeft) {
                drawTransformed(commandBackImage, 0, 0, buttonWidth, buttonHeight, 0,
                                xOffset + 1, 207 - buttonHeight + yOffset, 0);
                drawTransformed(commandStrImage, Constant.regions[frameIndex][0], Constant.regions[frameIndex][1],
                                Constant.regions[frameIndex][2], Constant.regions[frameIndex][3], 0,
                                xOffset + 1 + (buttonWidth >> 1),
                                207 - (buttonHeight >> 1) + yOffset, 3);
        } else {
                drawTransformed(commandBackImage, buttonWidth, 0, buttonWidth, buttonHeight, 0,
                        175 - buttonWidth - xOffset,
                        207 - buttonHeight + yOffset, 0);
                drawTransformed(commandStrImage, Constant.regions[frameIndex][0], Constant.regions[frameIndex][1],
                                Constant.regions[frameIndex][2], Constant.regions[frameIndex][3], 0,
                                175 - (buttonWidth >> 1) - xOffset,
                                207 - (buttonHeight >> 1) + yOffset, 3);
        }
    }
}

/**
 * Cell dotPositions.length of the dot sheet is the inactive dot. Every dot is drawn inactive
 * first, then the first activeCount are overdrawn, dot i using cell length-1-i. activeCount must
 * not exceed dotCount.
 */
private void drawDots(int activeCount) {
    for (byte i = 0; i < dotCount; i++) {
            drawTransformed(dotImage, dotSpacing * dotPositions.length, 0, dotSpacing, dotSize, 0,
            dotPositions[i][0], dotPositions[i][1], 3);
    }
    for (byte i = 0; i < activeCount; i++) {
            drawTransformed(dotImage, dotSpacing * (dotPositions.length - 1 - i), 0,
            dotSpacing, dotSize, 0,
            dotPositions[i][0], dotPositions[i][1], 3);
    }
}

/**
 * vol is a 0-7 step. vol * 14 maps 7 to a level of 98, inside VolumeControl's 0-100. Zero stops
 * the music.
 */
private static void setVolume(int vol) {
    if (player == null && vol != 0) {
        playTrack(trackIndex,loopCount);
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        vc.setLevel(vol * 14);
    } else {
    if ((vol == 0) && (player != null)) {
            GameCanvas.stopMusic();
    } else {
    if ((vol != 0) && (player != null)) {
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            vc.setLevel(vol * 14);
    }
    }
    }
}

/**
 * index and flag are stored before the early returns so setVolume can restart the same track
 * later. keyPhase is the current volume step, and it is reset to 0 when playback fails, which
 * disables music.
 */
static void playTrack(int index, int flag) {
    trackIndex = index;
    loopCount = flag;
    if (keyPhase <= 0) {
            return;
    }
    if (!musicEnabled) {
            return;
    }
    try {
    if (index >= 0) {

            if (currentTrack != index) {
            GameCanvas.stopMusic();
            currentTrack = index;

            InputStream is = (new String()).getClass().getResourceAsStream(bgmNames[index] + ".mid");

    // player has to be assigned before setVolume runs below. With player still null, setVolume
    // would call playTrack again.
    player = Manager.createPlayer(is,"audio/midi"); //创建MIDI播放器

    player.realize();
    currentTrack = index;
    setVolume(keyPhase);
    player.setLoopCount(flag);
    player.start();
            }
    }
    } catch (Exception e) {
            keyPhase = 0;
    }
}

public static void stopMusic() {
    // Clearing currentTrack first means the next playTrack reloads even the track that was just
    // playing.
    currentTrack = -1;

    try {
    if (player != null) {
            player.stop();
            player.close();
            player = null;
            System.gc();
    }
    } catch (Exception e) {
            logException("PlayerEXception=" + currentTrack,e);
    }
}

static byte readByte(DataInputStream dis) {
    try {
    return dis.readByte();
    } catch (Throwable e) {
    throw rethrow(e);
    }
}

static byte readUnsignedByte(DataInputStream dis) {
    try {
    return (byte) (dis.readByte() & 0xFF);
    } catch (Throwable e) {
    throw rethrow(e);
    }
}

/**
 * Big-endian and unsigned. For example, the bytes 0x01 0x02 give 258.
 */
static int readUnsignedShort2(DataInputStream dis) {
    try {
    return ((dis.readByte() & 0xFF) << 8) |
                    (dis.readByte() & 0xFF);
    } catch (Throwable e) {
    throw rethrow(e);
    }
}

/**
 * Big-endian and signed. For example, the bytes 0xFF 0xFE give -2.
 */
static short readShort(DataInputStream dis) {
    try {
    return (short) ((dis.readByte() << 8) |
                    (dis.readByte() & 0xFF));
    } catch (Throwable e) {
    throw rethrow(e);
    }
}

/**
 * Big-endian, the same byte order as DataInputStream.readInt.
 */
static int readInt(DataInputStream dis) {
    try {
    return ((dis.readByte() & 0xFF) << 24) |
                    ((dis.readByte() & 0xFF) << 16) |
                    ((dis.readByte() & 0xFF) << 8) |
                    (dis.readByte() & 0xFF);
    } catch (Throwable e) {
    throw rethrow(e);
    }
}

// The offset argument is ignored; bytes are always stored from index 0.
static int readBytes(DataInputStream dis, byte[] buffer, int offset, int length) {
    if (buffer == null) {
            return -1;
    }
    if (length > buffer.length) {
            return -1;
    }
    int i = 0;
    while (i < length) {
        try {
            buffer[i] = (byte) dis.readByte();
            i++;
        } catch (Exception e) {
            return -1;
        }
    }
    return i;
}

/**
 * Copies a width×height cell at (srcX, srcY) of a sheet to (dstX, dstY). The whole sheet is drawn
 * shifted so the cell lands on the destination, and a clip cuts away everything else. Anchor bits
 * follow Graphics: 0x20 BOTTOM, 0x8 RIGHT, 0x1 HCENTER, 0x2 VCENTER.
 */
public static void drawTransformed(Image source, int srcX, int srcY, int width, int height,
			int transform, int dstX, int dstY, int anchor) {
    try {
        Graphics g = graphics;

    // Transforms 4-7 turn the cell a quarter turn, so width and height swap for anchoring and for
    // the clip.
    if ((transform & 4) != 0) {
            if (anchor != 0) {
            if ((anchor & 0x20) != 0) {
                    dstY -= width;
            }
            if ((anchor & 0x8) != 0) {
                    dstX -= height;
            }
            if ((anchor & 0x1) != 0) {
                    dstX -= (height >> 1);
            }
            if ((anchor & 0x2) != 0) {
                    dstY -= (width >> 1);
            }
            }
            g.clipRect(dstX, dstY, height, width);
    } else {
            if (anchor != 0) {
            if ((anchor & 0x20) != 0) {
                    dstY -= height;
            }
            if ((anchor & 0x8) != 0) {
                    dstX -= width;
            }
            if ((anchor & 0x1) != 0) {
                    dstX -= (width >> 1);
            }
            if ((anchor & 0x2) != 0) {
                    dstY -= (height >> 1);
            }
            }
            g.clipRect(dstX, dstY, width, height);
    }
    int mNacgle = 0;
    int realX = 0;
    int realY = 0;
    // map the transform code to a Nokia DirectGraphics manipulation
    switch (transform) {
    case 0:
            realX = srcX;
            realY = srcY;
            g.drawImage(source, dstX - realX, dstY - realY, 0);
            // The clip goes back to the full 176x208 screen, because every draw narrows it with
            // clipRect.
            g.setClip(0, 0, 176, 208);
            return;
    case 1:
            // 8192 is DirectGraphics FLIP_HORIZONTAL. Adding 180 degrees gives a vertical mirror,
            // and adding 90 or 270 gives the flipped quarter turns.
            mNacgle = 8372;
            realX = srcX;
            // The sheet is transformed as a whole, so the cell's corner has to be found in the
            // transformed sheet. For example, a vertical flip of a 40-high sheet moves a cell at
            // srcY 10 with height 8 to row 40 - 18 = 22.
            realY = source.getHeight() - (srcY + height);
            break;
    case 2:
            mNacgle = 8192;
            realX = source.getWidth() - (srcX + (width));
            realY = srcY;
            break;
    case 3:
            mNacgle = 180;
            realX = source.getWidth() - (srcX + (width));
            realY = source.getHeight() - (srcY + (height));
            break;
    case 4:
            mNacgle = 8462;
            realX = srcY;
            realY = srcX;
            break;
    case 5:
            mNacgle = 270;
            realX = source.getHeight() - (srcY + height);
            realY = srcX;
            break;
    case 6:
            mNacgle = 90;
            realX = srcY;
            realY = source.getWidth() - (srcX + width);
            break;
    case 7:
            mNacgle = 8282;
            realX = source.getHeight() - (srcY + height);
            realY = source.getWidth() - (srcX + width);
            break;
    }

    directGraphics.drawImage(source, dstX - realX, dstY - realY, 0, mNacgle);
    g.setClip(0, 0, 176, 208);
        } catch (Exception e) {
    }
}

private static void logException(String msg, Exception e) {
    graphics.setColor(0xFF0000);
    graphics.drawString(msg, 10, 10, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(e.toString(), 0, 50, Graphics.TOP | Graphics.LEFT);
    System.out.println("Catch Exception in: " + msg);
    e.printStackTrace();
}

private static Image loadImage(String arg) {
    Image image = null;
    try {
        image = Image.createImage(arg);
    } catch (Exception ex) {
    }
    return image;
}

private static void setMenuState(int newState) {
    if (introState == newState) {
            return;
    }
    introState = newState;
}

private boolean loadLogoImages() {
    try {
            // Each image loads only while null, so repeated calls are cheap. On failure all three
            // are cleared and the next call reloads them together.
            if (logoImage == null) {
                    logoImage = Image.createImage(resourceDir + "/logo.png");
            }
            if (backImage == null) {
                    backImage = Image.createImage(resourceDir + "/r_xin.png");
            }
            if (buttonImage == null) {
                    buttonImage = Image.createImage(resourceDir + "/b.png");
            }
    } catch (IOException e) {
            logoImage = null;
            backImage = null;
            buttonImage = null;
            System.out.println("asd" + e);
            return false;
    }
    return true;
}

private boolean loadSoundAskImage() {
    try {
            if (backgroundImage == null) {
                    backgroundImage = Image.createImage(resourceDir + "/soundAsk.png");
            }
    } catch (IOException e) {
            backgroundImage = null;
            return false;
    }
    return true;
}

/**
 * logoFrames must already exist, so loadBackgroundImages has to have run first.
 */
private void releaseImages() {
    backgroundImage = null;
    resourceDir = null;
    logoImage = null;
    backImage = null;
    buttonImage = null;
    bgImage = null;
    for (byte i = 0; i < logoFrames.length; i++) {
            logoFrames[i] = null;
    }
    listImage = null;
    listBackImage = null;
}

private boolean loadBackgroundImages() {
    try {
            if (bgImage == null) {
                    bgImage = Image.createImage(resourceDir + "/bg.png");
            }
            if (logoFrames == null) {
                    logoFrames = new Image[6];
                    for (int i = 0; i < 6; i++) {
                            logoFrames[i] = Image.createImage(resourceDir + "/logo" + i + ".png");
                    }
            }
            if (listImage == null) {
                    listImage = Image.createImage(resourceDir + "/logo51.png");
            }
            if (listBackImage == null) {
                listBackImage = Image.createImage(resourceDir + "/logo52.png");
            }
    } catch (Exception e) {
            return false;
    }
    return true;
}

private void releaseMenuResources() {
    backgroundImage = null;
    bgImage = null;
    listImage = null;
    listBackImage = null;
    if (player != null) {
            player.close();
    }
    player = null;
}

/**
 * Each animTable row holds a (code, y offset) pair for each of three options. -1 skips the option.
 * Codes 3 and 4 borrow the x of option 0 or 2. Code 5 chooses between listImage, a frame and
 * listBackImage by matching the offset against offsetTable. logoY below 240 selects optionYs,
 * otherwise optionXs.
 */
private void paintMenu(Graphics g) {
    g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
    g.setColor(0x00FFFFFF);
    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    g.drawImage(bgImage, 0, 0, 0);
    for (int i = 0; i < 3; i++) {
            if (animTable[animFrame][i << 1] == -1) {
                    continue;
            }
            int baseY = (logoY < 240) ? optionYs[i] : optionXs[i];
            if (animTable[animFrame][i << 1] == 3) {
                    baseY = (logoY < 240) ? optionYs[0] : optionXs[0];
            } else if (animTable[animFrame][i << 1] == 4) {
                    baseY = (logoY < 240) ? optionYs[2] : optionXs[2];
            }

            if (animTable[animFrame][i << 1] == 5) {
                    int[] adjustX = {0, -1, -1};
                    if (animTable[animFrame][(i << 1) + 1] == offsetTable[0]) {
                            g.drawImage(listImage, baseY + adjustX[i], 77, 17);
                    } else if (animTable[animFrame][(i << 1) + 1] == offsetTable[1]) {
                            g.drawImage(logoFrames[animTable[animFrame][i << 1]], baseY, 104, 3);
                    } else if (animTable[animFrame][(i << 1) + 1] == offsetTable[2]) {
                            g.drawImage(listBackImage, baseY + adjustX[i], 76, 17);
                    }
            } else {
                    g.drawImage(
                        logoFrames[animTable[animFrame][i << 1]], baseY,
                        animTable[animFrame][(i << 1) + 1] + 100 + 4, 3);
            }
    }
}

// Rethrows a checked exception without declaring it.
private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // The declared return type is never reached. It lets callers write "throw rethrow(e)" so
        // the compiler sees their method end.
        throw (T) e;
}
}
