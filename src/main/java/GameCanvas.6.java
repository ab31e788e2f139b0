import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is a full-screen canvas. The drawing code assumes a 176x208 screen, as the full-screen clip
 * and the centre x of 88 show.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static DirectGraphics directGraphics;

    private static boolean debugFlag;

    private static String[]       textTable;
    private static byte[][]    dataTable;

    static final int           bufferSize;
    static int                 counter;

    private static boolean  stateFlag;

    static int                 sceneCounter;

    private static short[]      shortTable;

    static int[] itemHeights;

    private int y2;
    private int halfWidthForKill;
    private int heightForKill;

    private static int[] levelScores;

    static int                 currentScene;
    static Graphics            graphics;

    private static String[] messageStrings;
    private static Sprite firstEntry;
    private Image              background;
    private Image menuBackground;
    private byte               frameIndex;
    private byte               frameTick;
    private short[]            frameDelays;
    private Image              bar;
    private Sprite currentState;

    private static boolean     scrollingIn;
    private static boolean     expanding;
    private static boolean     fadingOut;

    private Image              panel;
    private int                panelWidth;
    private int                panelHeight;

    private Image              frameLeft;

    private Image              grayBoxImage;
    private int                grayBoxWidth;
    private int                grayBoxHeight;

    private static byte resetFlag;

    private Image              frameImage;

    private Image              markerImage;
    private int                markerWidth;
    private int                markerHeight;
    private Image              itemsImage;
    private static byte[] cellTypes;
    private static boolean[]   cellVisible;
    private static boolean[]   cellActive;
    private static boolean[]   cellLocked;
    private static boolean[] cellChosen;
    private static byte effectTimer2;
    private static byte flashState;
    private static byte delay;
    private static boolean choiceActive;
    private static int pulseCount;
    private static int         loadingText;
    private Image logo;

    private boolean            idleNow;
    private boolean            wasIdle;

    private byte[] rowOffsets;
    private static byte        index;

    private byte               selectedOption;
    private static int         maxScroll;
    private static int         limitA;
    private static int         panelX;
    private static int         panelFlag;
    private static int         accel;

    // Steps the slide-in / expand / fade-out transition; switches to the given screen once faded out.
    private static void updateFade(int scene) {
        if (pulseCount > 0) {
            // This alternates +1 and -1 on each remaining pulse, so an even pulseCount leaves
            // panelFlag where it started.
            panelFlag += pulseCount % 2 == 0 ? 1 : -1;
            pulseCount--;
        }

        if (expanding) {
            // This sets panelX to 2 * panelX + 2, so the panel grows 0, 2, 6, 14, 30 and so on
            // until it is clamped at limitA, which ends the whole transition.
            if ((panelX += panelX + 2) > limitA) {
                panelX = limitA;
                scrollingIn = false;
                expanding = false;
                fadingOut = false;
            }
        } else if (scrollingIn) {
            // The scroll speeds up the same way, to 2 * panelFlag + accel. On reaching maxScroll
            // it hands over to the expand phase, which is tested first on the next call.
            if ((panelFlag += panelFlag + accel) > maxScroll) {
                panelFlag = maxScroll;
                scrollingIn = false;
                expanding = true;
            }
        } else if (fadingOut) {
            if ((panelX -= 20) <= 0)
                panelX = 0;
            // Because of the short-circuit, the panel only starts sliding away by 40 per call once
            // panelX has shrunk to 0; the screen switch fires once the value reaches -20 or below.
            if (panelX == 0 && (panelFlag -= 40) <= -20) {
                panelFlag = -20;
                System.out.println(new StringBuffer().append("gotomode=").append(scene).toString());
                setScreen(scene);
            }
        }
    }

    private static int remainingScroll() {
        // This is 0 once the scroll-in has finished. Until then, callers shift content up by this
        // amount so it slides in.
        return maxScroll - panelFlag;
    }

    /**
     * The index goes back to 0 so the icon reveal restarts from the narrowest width.
     */
    private static void resetMenu(boolean reverse) {
        index = 0;
        firstEntry.reset();
        firstEntry.setAnimation(reverse ? 0 : 4);
    }

    private void drawPlayer(Graphics g, int x, int y, byte direction) {
        if (isSceneIdle()) {
            idleNow  = true;
            // The idle animation restarts only on the frame where the sprite becomes idle, not on
            // every idle frame.
            if (wasIdle != idleNow)
                firstEntry.setAnimation(0);
            wasIdle = idleNow;
            // sprite positions are 24.8 fixed point
            firstEntry.counter = x << 8;
            firstEntry.offsets = y << 8;
            firstEntry.paint(g);
            firstEntry.update();

            int clipY = 146,
                clipH = 20;

            // The clip keeps its centre at 48 + last/2 whatever the current width, so the icon is
            // revealed outward from the middle; with a last width of 80 and a current width of 40,
            // clipX is 48 + 40 - 20 = 68 and the centre stays at 88.
            int clipX = 48 + (rowOffsets[rowOffsets.length - 1] >> 1) - (rowOffsets[index] >> 1);
            GameCanvas canvas = this;
            GameCanvas.graphics.setClip(clipX, clipY, canvas.rowOffsets[index], clipH);

            if (currentScene != 7)
                drawTransformed(canvas.background, GameData.iconFrames[resetFlag][0], GameData.iconFrames[resetFlag][1], GameData.iconFrames[resetFlag][2], GameData.iconFrames[resetFlag][3], 0, 61, 154, 0);
            else
                drawTransformed(canvas.background, GameData.iconFrames[direction][0], GameData.iconFrames[direction][1], GameData.iconFrames[direction][2], GameData.iconFrames[direction][3], 0, 61, 154 - 2, 0);

            // This restores the full 176x208 screen clip after the narrow icon clip above.
            GameCanvas.graphics.setClip(0, 0, 176, 208);
            if (firstEntry.isAtFrame(3)) index++;

            if (currentScene != 71 && currentScene != 13 && currentScene != 11 && currentScene != 7)
                return;
        } else {
            firstEntry.counter = x << 8;
            firstEntry.offsets = y << 8;
            firstEntry.paint(g);
            // Clearing both flags here makes the next idle entry count as a transition again.
            idleNow = false;
            wasIdle = false;
        }
    }

    private void drawBackdrop(Graphics g, int ignored) {
        // The frame starts 6 pixels above the screen and moves with the remaining scroll. The
        // second argument is not used.
        drawFrameSprites(g, 0, -6 - remainingScroll(), 176, 208);
    }

    private void drawSelector(Graphics g, int item, int selectedA, int selectedB) {
        // Addition binds tighter than shift, so this is (x + 5) << 8, a whole-pixel offset
        // converted to fixed point, and the same holds for the y below.
        currentState.counter = GameData.slotPositions[item][0] + 5 << 8;
        currentState.offsets = GameData.slotPositions[item][1] - remainingScroll() - 22 << 8;
        currentState.setAnimation(GameData.slotValues[0 + item]);
        currentState.paint(g);

        // selectedA takes the left half of the marker image and selectedB the right half. The same
        // slot can show both.
        if (selectedA == item)
            drawTransformed(markerImage, 0, 0, markerWidth, markerHeight, 0, GameData.slotPositions[item][0] - 6, GameData.slotPositions[item][1] - remainingScroll() - 10, 3);
        if (selectedB == item)
            drawTransformed(markerImage, markerWidth, 0, markerWidth, markerHeight, 0, GameData.slotPositions[item][0] - 6, GameData.slotPositions[item][1] - remainingScroll() - 10, 3);
    }

    private void drawTarget(int item) {
        int centerX = 88;
        int top = 165 - remainingScroll();

        // The target is centred at x 88, half the 176-pixel width, and at 165 minus the remaining
        // scroll.
        drawTransformed(itemsImage, GameData.targetFrames[item][0], GameData.targetFrames[item][1], GameData.targetFrames[item][2], GameData.targetFrames[item][3], 0, centerX, top, 3);
    }

    private void drawSlots(Graphics g, int x, int y, int selectedA, int selectedB, final int scene) {
        for (byte slot = 0; slot < cellTypes.length; slot++) {
            if (selectedA == slot || selectedB == slot) {
                // The slot highlight eases by 6 per frame, clamped to 0..20, so it takes 4 frames
                // to reach full and 4 to fade.
                cellTypes[slot] += 6;
                if (cellTypes[slot] >= 20) {
                    cellTypes[slot] = 20;
                }
            } else {
                cellTypes[slot] -= 6;
                if (cellTypes[slot] <= 0) {
                    cellTypes[slot] = 0;
                }
            }

        }

        if (effectTimer2 > 0) {
            // blink the chosen cell while the timer runs down
            cellVisible[selectedA] = effectTimer2 % 2 != 0;
            if (--effectTimer2 == 0) {
                cellLocked[selectedA] = true;
                // These scenes switch at once. Every other scene waits out the 20-tick delay set
                // below.
                if (scene == 13 || scene == 9 || scene == 86 || scene == 87) {
                    requestScene(scene);
                    choiceActive = false;
                } else
                    delay = 20;
            }
        }

        if (flashState > 0) {
            cellActive[selectedB] = flashState % 2 != 0;
            if (--flashState == 0) {
                byte slotCount = 6;
                levelScores[0] = GameData.slotValues[selectedB];
                byte[] array = GameData.slotValues;
                final Vector vector = new Vector();
                for (int i = 0; i < array.length; i++)
                    if (array[i] != array[levelScores[0]]) vector.addElement(i + "");

                // fill the remaining entries with distinct random picks
                for (int entry = 1; entry < slotCount; entry++) {
                    byte pick = (byte) GameData.random(0, vector.size() - 1);
                    int i = Integer.parseInt((String) vector.elementAt(pick));
                    levelScores[entry] = i;
                    vector.removeElementAt(pick);
                }

                requestScene(scene);
                choiceActive = false;
                cellChosen[selectedB] = true;
            }
        }

        // Both layers are painted at the same position. They go before the selectors so the
        // selectors land on top.
        firstEntry.setAnimation(1);
        firstEntry.counter = x << 8;
        firstEntry.offsets = y << 8;
        firstEntry.paint(g);

        Graphics target = g;
        int spriteY = y;
        int spriteX = x;
        firstEntry.setAnimation(2);
        firstEntry.counter = spriteX << 8;
        firstEntry.offsets = spriteY << 8;
        firstEntry.paint(target);

        // A selector is drawn only when both blink flags are on, so either the chosen-cell blink
        // or the flash blink can hide it.
        if (cellVisible[0] && cellActive[0])
            drawSelector(g, 0, selectedA, selectedB);
        if (cellVisible[1] && cellActive[1])
            drawSelector(g, 1, selectedA, selectedB);
        if (cellVisible[2] && cellActive[2])
            drawSelector(g, 2, selectedA, selectedB);
        if (cellVisible[3] && cellActive[3])
            drawSelector(g, 3, selectedA, selectedB);
        if (cellVisible[4] && cellActive[4])
            drawSelector(g, 4, selectedA, selectedB);
        if (cellVisible[5] && cellActive[5])
            drawSelector(g, 5, selectedA, selectedB);
    }

    private void drawMeter(Graphics graphics2, int offsetPixels, boolean updateAnim) {
        final int tickLimit = 2;
        // The animation frame advances on every third call and wraps to 0 at the end of
        // frameDelays.
        if (frameTick < tickLimit)
            frameTick++;
        else {
            frameIndex++;
            if (frameIndex >= frameDelays.length)
                frameIndex = 0;
            frameTick = 0;
        }

        int value = offsetPixels,
            barWidth = 100,
            barY = 150;
        GameCanvas canvas = this;
        // This maps a value of 0..100 to about 0..34 segments at a 3-pixel pitch; 100 * 1000 /
        // 2941 = 34 segments, ending at x 38 + 33 * 3 + 2 = 139, just past the 100-pixel bar that
        // starts at 38.
        int segments = (value == 0) ? 0 : ((value * 1000) / 2941);
        for (byte segment = 0; segment < segments; segment++) {
            int segmentX;
            int shadeX = segmentX = 38 + segment * 3;
            int segmentY = 157;
            GameCanvas.graphics.setColor(11009792);
            GameCanvas.graphics.fillRect(segmentX, segmentY, 2, 4);
            GameCanvas.graphics.setColor(8570624);
            GameCanvas.graphics.fillRect(shadeX, segmentY + 3, 2, 1);
        }

        GameCanvas.graphics.setColor(2105376);
        GameCanvas.graphics.fillRect(38, 38 + 110 + 6, barWidth, 1);
        GameCanvas.graphics.fillRect(38, barY + 13, barWidth, 1);
        GameCanvas.graphics.setColor(1186112);
        GameCanvas.graphics.fillRect(38, 38 + 110 + 7, barWidth, 1);
        GameCanvas.graphics.fillRect(38, barY + 12, barWidth, 1);
        GameCanvas.graphics.setColor(5921370);
        GameCanvas.graphics.fillRect(38, 38 + 110 + 8, barWidth, 1);
        GameCanvas.graphics.fillRect(38, barY + 11, barWidth, 1);
        // Anchor 24 is RIGHT|TOP, so the bar cap ends at x 39. The transformed copy at 137, with
        // anchor 20 (LEFT|TOP), closes the other end.
        GameCanvas.graphics.drawImage(canvas.bar, 38 + 1, 38 + 110 + 2, 24);
        drawTransformed(canvas.bar, 0, 0, canvas.bar.getWidth(), canvas.bar.getHeight(), 2, 38 + 110 - 11, 38 + 110 + 2, 20);

        // The value is printed between the message strings, with index 13 on both sides.
        drawWrappedText(new StringBuffer().append(messageStrings[13]).append(value).append(messageStrings[12]).append(messageStrings[13]).toString(), GameCanvas.graphics, 88, 177, 176, 17, 11403008);
    }

    private void drawLogo() {
        GameCanvas.graphics.drawImage(logo, 88, 104, 3);
    }

    private void drawBackground(final Graphics graphics) {
        drawTiledBackground();
    }

    private void drawTiledBackground() {
        // The + 1 covers the part left when the screen size is not a multiple of the tile; a
        // 50-pixel tile needs 176 / 50 + 1 = 4 columns.
        for (byte col = 0; col < 176 / menuBackground.getWidth() + 1; col++) {
            for (byte row = 0; row < 208 / menuBackground.getHeight() + 1; row++) {
                GameCanvas.graphics.drawImage(menuBackground, 0 + col * menuBackground.getWidth(), 0 + row * menuBackground.getHeight(), 0);
            }
        }
    }

    private static void drawScore() {
        // The text id is offset by loadingText from 2057.
        drawTextString(2057 + loadingText, GameCanvas.graphics, 10, 58, 160, 0, 16763904);
    }

    private void drawPanel(Graphics g2, byte option, int y) {
        // An option of -1 means nothing is selected, and no panel is drawn.
        if (option == -1)
            return;

        this.selectedOption = option;
        final byte innerWidth = (byte) 74;
        int top = y + 10;
        GameCanvas canvas = this;
        GameCanvas.graphics.drawImage(canvas.panel, 51, top, 24);
        GameCanvas.graphics.setColor(4342338);
        // The 74-pixel fill spans from the left cap at 51 to the mirrored right cap at 125. The
        // second fill leaves a 1-pixel edge at the top and bottom.
        GameCanvas.graphics.fillRect(51, top, innerWidth, canvas.panelHeight);
        GameCanvas.graphics.setColor(1315860);
        GameCanvas.graphics.fillRect(51, 1 + top, innerWidth, canvas.panelHeight - 2);

        drawTransformed(canvas.panel, 0, 0, canvas.panelWidth, canvas.panelHeight, 2, 125, top, 20);
        byte shown = this.selectedOption;
        drawTransformed(background, GameData.optionFrames[shown][0], GameData.optionFrames[shown][1], GameData.optionFrames[shown][2], GameData.optionFrames[shown][3], 0, 88, top + 2, 17);
    }

    private void drawMenuItems(Graphics g2, byte first, byte second, int y) {
        byte flag = 0;

        final int rowY = y;
        GameCanvas canvas = this;
        drawMenuOption(first, true, rowY, flag);
        canvas.drawMenuOption(second, false, rowY, flag);
    }

    /**
     * This returns the y below the last line, with 19 pixels between lines and an extra 12 after
     * type 2. An unknown type returns y unchanged.
     */
    private static int drawList(int x, int y, int type, int rightMargin) {
        int nY = y;
        if (type == 0) {
            for (byte line = 0; line < 12; line++) {
                nY = drawTextString(2000 + 32 + line, GameCanvas.graphics, x, nY, rightMargin, 0, 16777215);
                nY += 19;
            }
        } else if (type == 1) {
            nY = drawTextString(2045, GameCanvas.graphics, x, nY, rightMargin, 0, 65535);
            nY += 19;
            nY = drawTextString(2046, GameCanvas.graphics, x, nY, rightMargin, 0, 16777215);
            nY += 19;
            nY = drawTextString(2047, GameCanvas.graphics, x, nY, rightMargin, 0, 65535);
            nY += 19;
            nY = drawTextString(2048, GameCanvas.graphics, x, nY, rightMargin, 0, 16777215);
            nY += 19;
            nY = drawTextString(2049, GameCanvas.graphics, x, nY, rightMargin, 0, 65535);
            nY += 19;
            nY = drawTextString(2050, GameCanvas.graphics, x, nY, rightMargin, 0, 16777215);
            nY += 19;
        } else if (type == 100) {
            nY = drawTextString(2044, GameCanvas.graphics, x, nY, rightMargin, 0, 16777215);
            nY += 19;
        } else if (type == 2) {
            nY = drawTextString(2051, GameCanvas.graphics, x, nY, rightMargin, 0, 65535);
            nY += 19;
            nY = drawTextString(2052, GameCanvas.graphics, x, nY, rightMargin, 0, 16777215);
            nY += 19;
            nY = drawTextString(2053, GameCanvas.graphics, x, nY, rightMargin, 0, 65535);
            nY += 19;
            nY = drawTextString(2054, GameCanvas.graphics, x, nY, rightMargin, 0, 16777215);
            nY += 19;
            nY += 12;
        }
        return nY;
    }

    private static void drawScrollbar(int x, int y, int height, int position, int count) {
        GameCanvas.graphics.setColor(6842472);
        GameCanvas.graphics.drawLine(x, y, x, y + height);
        GameCanvas.graphics.setColor(7171704);
        GameCanvas.graphics.drawLine(x + 1, y, x + 1, y + height);
        GameCanvas.graphics.setColor(2404619);
        // The thumb length is height / count in integer division, and a count of 0 throws. With
        // height 100, count 3 and position 2, the thumb covers y + 66 to y + 99.
        GameCanvas.graphics.drawLine(x, y + (position * (height / count)), x, y + (position * (height / count)) + height / count);
        GameCanvas.graphics.setColor(2396177);
        GameCanvas.graphics.drawLine(x + 1, y + (position * (height / count)), x + 1, y + (position * (height / count)) + height / count);
    }

    private void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        GameCanvas.graphics.setColor(1644825);
        graphics.fillRect(x, y + 11, w, h - 11);
        GameCanvas.graphics.setColor(3289650);
        GameCanvas.graphics.fillRect(x, y + 5, w, 1);
        GameCanvas.graphics.setColor(9211020);
        GameCanvas.graphics.fillRect(x, y + 6, w, 1);
        GameCanvas.graphics.setColor(3092271);
        GameCanvas.graphics.fillRect(x, y + 7, w, 1);
        GameCanvas.graphics.setColor(5592405);
        GameCanvas.graphics.fillRect(x, y + 8, w, 1);
        GameCanvas.graphics.setColor(1644825);
        GameCanvas.graphics.fillRect(x, y + 9, w, 2);
        GameCanvas.graphics.setColor(1644825);
        // The bottom bevel is shifted 6 pixels left of the top one, and the corner images below
        // match that offset.
        GameCanvas.graphics.fillRect(x - 6, y + h, w, 2);
        GameCanvas.graphics.setColor(5592405);
        GameCanvas.graphics.fillRect(x - 6, y + h + 2, w, 1);
        GameCanvas.graphics.setColor(3092271);
        GameCanvas.graphics.fillRect(x - 6, y + h + 3, w, 1);
        GameCanvas.graphics.setColor(9211020);
        GameCanvas.graphics.fillRect(x - 6, y + h + 4, w, 1);
        GameCanvas.graphics.setColor(3289650);
        GameCanvas.graphics.fillRect(x - 6, y + h + 5, w, 1);
        GameCanvas.graphics.setColor(3289650);
        GameCanvas.graphics.fillRect(x - 14, y + 11, 1, h - 11);
        GameCanvas.graphics.setColor(9211020);
        GameCanvas.graphics.fillRect(x - 13, y + 11, 1, h - 11);
        GameCanvas.graphics.setColor(3092271);
        GameCanvas.graphics.fillRect(x - 12, y + 11, 1, h - 11);
        GameCanvas.graphics.setColor(5592405);
        GameCanvas.graphics.fillRect(x - 11, y + 11, 1, h - 11);
        GameCanvas.graphics.setColor(2039583);
        GameCanvas.graphics.fillRect(x - 10, y + 11, 1, h - 11);
        GameCanvas.graphics.setColor(1644825);
        GameCanvas.graphics.fillRect(x - 9, y + 11, 9, h - 11);
        GameCanvas.graphics.setColor(1644825);
        GameCanvas.graphics.fillRect(x + w, y + 11, 3, h - 11);
        GameCanvas.graphics.setColor(1776411);
        GameCanvas.graphics.fillRect(x + w + 3, y + 11, 1, h - 11);
        GameCanvas.graphics.setColor(5592405);
        GameCanvas.graphics.fillRect(x + w + 4, y + 11, 1, h - 11);
        GameCanvas.graphics.setColor(3092271);
        GameCanvas.graphics.fillRect(x + w + 5, y + 11, 1, h - 11);
        GameCanvas.graphics.setColor(9211020);
        GameCanvas.graphics.fillRect(x + w + 6, y + 11, 1, h - 11);
        GameCanvas.graphics.setColor(3289650);
        GameCanvas.graphics.fillRect(x + w + 7, y + 11, 1, h - 11);
        drawTransformed(frameImage, 0, 0, 14, 11, 0, x, y, 24);
        drawTransformed(frameImage, 14, 0, 8, 8, 0, x + w, y + 5, 20);
        drawTransformed(frameImage, 0, 0, 14, 11, 3, x + w - 6, y + h, 20);
        drawTransformed(frameImage, 14, 0, 8, 8, 3, x - 6, y + h - 2, 24);
    }

    private void drawFrameSprites(Graphics g, int x, int y, int w, int h) {
        // The origin moves right by 14 and the width shrinks by 22, so the left edge strips at x -
        // 14 start at the caller's x. Called with 0 and 176, the right strip at x + w + 7 lands on
        // column 175, the screen's last one.
        final byte inset = 10;
        x += 10 + 4;
        w = w - inset - 12;

        g.setColor(7697781);
        g.fillRect(x, y + 11, w, h - 11);
        g.setColor(3289650);
        g.fillRect(x, y + 5, w, 1);
        g.setColor(9211020);
        g.fillRect(x, y + 6, w, 1);
        g.setColor(3092271);
        g.fillRect(x, y + 7, w, 1);
        g.setColor(5592405);
        g.fillRect(x, y + 8, w, 1);
        g.setColor(7697781);
        g.fillRect(x, y + 9, w, 2);
        g.setColor(7697781);
        g.fillRect(x - 6, y + h, w, 2);
        g.setColor(5592405);
        g.fillRect(x - 6, y + h + 2, w, 1);
        g.setColor(3092271);
        g.fillRect(x - 6, y + h + 3, w, 1);
        g.setColor(9211020);
        g.fillRect(x - 6, y + h + 4, w, 1);
        g.setColor(3289650);
        g.fillRect(x - 6, y + h + 5, w, 1);
        g.setColor(3289650);
        g.fillRect(x - 14, y + 11, 1, h - 11);
        g.setColor(9211020);
        g.fillRect(x - 13, y + 11, 1, h - 11);
        g.setColor(3092271);
        g.fillRect(x - 12, y + 11, 1, h - 11);
        g.setColor(5592405);
        g.fillRect(x - 11, y + 11, 1, h - 11);
        g.setColor(7697781);
        g.fillRect(x - 10, y + 11, 1, h - 11);
        g.setColor(7697781);
        g.fillRect(x - 9, y + 11, 9, h - 11);
        g.setColor(7697781);
        g.fillRect(x + w, y + 11, 3, h - 11);
        g.setColor(7697781);
        g.fillRect(x + w + 3, y + 11, 1, h - 11);
        g.setColor(5592405);
        g.fillRect(x + w + 4, y + 11, 1, h - 11);
        g.setColor(3092271);
        g.fillRect(x + w + 5, y + 11, 1, h - 11);
        g.setColor(9211020);
        g.fillRect(x + w + 6, y + 11, 1, h - 11);
        g.setColor(3289650);
        g.fillRect(x + w + 7, y + 11, 1, h - 11);

        drawTransformed(frameLeft, 0, 0, 14, 11, 0, x, y, 24);
        drawTransformed(frameLeft, 14, 0, 8, 8, 0, x + w, y + 5, 20);
        drawTransformed(frameLeft, 0, 0, 14, 11, 3, x + w - 6, y + h, 20);
        drawTransformed(frameLeft, 14, 0, 8, 8, 3, x - 6, y + h - 2, 24);
    }

    // Fills the rectangle by tiling the gray box image, then draws its border.
    private void drawTiledRect(Graphics g, int x2, int y1, int x, int y) {
        GameCanvas canvas = this;
        if (x <= canvas.grayBoxWidth && y <= canvas.grayBoxHeight)
            drawTransformed(canvas.grayBoxImage, 0, 0, x, y, 0, x2, y1, 0);

        else if (x <= canvas.grayBoxWidth && y > canvas.grayBoxHeight) {
            byte row;
            // After the loop, row holds y / grayBoxHeight, which is where the partial strip below
            // is placed.
            for (row = 0; row < y / canvas.grayBoxHeight; row++)
                drawTransformed(canvas.grayBoxImage, 0, 0, x, canvas.grayBoxHeight, 0, x2, y1 + row * canvas.grayBoxHeight, 0);

            if (y % canvas.grayBoxHeight > 0) {
                drawTransformed(canvas.grayBoxImage, 0, 0, x, y % canvas.grayBoxHeight, 0, x2, y1 + row * canvas.grayBoxHeight, 0);
            }
        } else if (x > canvas.grayBoxWidth && y <= canvas.grayBoxHeight) {
            byte col;
            for (col = 0; col < x / canvas.grayBoxWidth; col++)
                drawTransformed(canvas.grayBoxImage, 0, 0, canvas.grayBoxWidth, y, 0, x2 + col * canvas.grayBoxWidth, y1, 0);

            // This is the leftover column narrower than one tile. With x = 50 and a tile width of
            // 16, three full tiles are drawn and then a 2-pixel strip at x2 + 48.
            if (x % canvas.grayBoxWidth > 0) {
                drawTransformed(canvas.grayBoxImage, 0, 0, x % canvas.grayBoxWidth, y, 0, x2 + col * canvas.grayBoxWidth, y1, 0);
            }
        } else if (x > canvas.grayBoxWidth && y > canvas.grayBoxHeight) {
            byte row = 0;
            byte col;

            // col and row keep their final values after these loops, and the remainder strips and
            // corner piece below depend on that. The byte counters limit each direction to 127
            // tiles.
            for (col = 0; col < x / canvas.grayBoxWidth; col++) {
                for (row = 0; row < y / canvas.grayBoxHeight; row++)
                    drawTransformed(canvas.grayBoxImage, 0, 0, canvas.grayBoxWidth, canvas.grayBoxHeight, 0, x2 + col * canvas.grayBoxWidth, y1 + row * canvas.grayBoxHeight, 0);

            }

            if (x % canvas.grayBoxWidth > 0) {
                for (row = 0; row < y / canvas.grayBoxHeight; row++) {
                    drawTransformed(canvas.grayBoxImage, 0, 0, x % canvas.grayBoxWidth, canvas.grayBoxHeight, 0, x2 + col * canvas.grayBoxWidth, y1 + row * canvas.grayBoxHeight, 0);
                }

                drawTransformed(canvas.grayBoxImage, 0, 0, x % canvas.grayBoxWidth, y % canvas.grayBoxHeight, 0, x2 + col * canvas.grayBoxWidth, y1 + row * canvas.grayBoxHeight, 0);
            }
            if (y % canvas.grayBoxHeight > 0) {
                byte lastCol;
                for (lastCol = 0; lastCol < x / canvas.grayBoxWidth; lastCol++) {
                    drawTransformed(canvas.grayBoxImage, 0, 0, canvas.grayBoxWidth, y % canvas.grayBoxHeight, 0, x2 + lastCol * canvas.grayBoxWidth, y1 + row * canvas.grayBoxHeight, 0);
                }

                drawTransformed(canvas.grayBoxImage, 0, 0, x % canvas.grayBoxWidth, y % canvas.grayBoxHeight, 0, x2 + lastCol * canvas.grayBoxWidth, y1 + row * canvas.grayBoxHeight, 0);
            }
        }

        drawBorder(g, x2, y1, x, y);
    }

    private static void drawBorder(Graphics g, int x, int y, int w, int h) {
        g.setColor(1776411);
        // drawRect spans w + 1 by h + 1 pixels, so the inner rectangle inset by 1 on every side
        // sits exactly one pixel inside.
        g.drawRect(x, y, w, h);

        g.setColor(9868694);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
    }
}
