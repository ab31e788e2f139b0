import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static DirectGraphics directGraphics;
    private static String[] textTable;
    private static byte[][] byteData;
    static final int fixedSetting;
    public static Image[] spriteImages;
    static AnimPlayer[] animations;
    private static int auxValue;
    static int globalState;
    private static int auxTimer;
    private static int auxIndex;
    private static int[] intBuffer;
    private static int auxCount;
    private static byte[] byteBuffer;
    private static short[][] shortTables;
    static int globalIndex;
    private static boolean pendingFlag;
    static int cameraX;
    private static int auxStep;
    private Image extraImage;
    private boolean serverRowSelected;
    private Image hpBarImage;
    private Image hpBarBackImage;
    private Image hpBarFlashImage;
    private int hpBarWidth;
    private Image powerBarImage;
    private int powerBarWidth;
    private Image gaugeImage;
    private int gaugeWidth;
    private static Image digitImage;
    private Image bigDigitImage;
    private static Image nextIndicatorImage;
    private Image gaugeIconImage;
    private int iconWidth;
    private int iconHeight;
    private Image gaugeFillImage;
    static int gaugeFillLeft;
    static int gaugeFillRight;
    static boolean drawingHud;
    static int serverCharacter;
    static int clientCharacter;
    private static short[] hpDrainMarks;
    private static int leftDrainDelay;
    private static int rightDrainDelay;
    private int[] iconPositions;
    static int roundTimer;
    private static short[] winMarkerY;
    private static short[] winMarkerX;
    private static int comboSide;
    private static int comboAnimFrame;
    private static int lastComboCount;
    static int maxCombo;
    private static int scoreTotal;
    private static int comboBonus;
    private static int timeBonus;
    private static int hpBonus;
    static int roundSeconds;
    static boolean roundOver;
    static int roundResult;
    static boolean[] readyFlags;
    static int cueX;
    static int cueY;
    static int cueMode;
    static boolean cueActive;
    static boolean scriptRunning;
    static short[][] scriptTiming;
    static short[][] scriptCues;
    private static int scriptStep;
    private static int scriptTick;
    private static int scriptRepeat;
    private static boolean scriptReady;
    private static int numberEndX;
    static int curtainHeight;
    static boolean roundDraw;
    static boolean[] curtainFlags;
    static int stageIndex;
    private static int[] stageOpponents;
    static boolean collectionComplete;
    static int collectedCount;
    private static Sprite itemSprite;
    private static int _fFlag;
    static short[][] itemTable;
    static int itemCount;
    static int currentScreen;
    static int frameCounter;
    static Graphics graphics;
    private static int screenTimer;
    public static String[] resourceStrings;
    private static boolean started;
    private static Image symbolImage;
    private static Image smallDigitImage;
    private static byte[] slotValues;
    private static boolean[] slotEnabled;
    private static boolean[] slotActive;
    private static boolean[] slotMarked;
    private static boolean[] slotDone;
    private static byte cursorRow;
    private static byte cursorColumn;
    private static byte cursorPage;
    private static boolean confirmed;
    static int extraCounter;
    private static int stepCounter;
    private static boolean firstPass;
    private static int stepIndex;
    private static boolean finished;
    private static int scrollX;
    private static int scrollY;
    private static int timeLeft;
    private static int timeLimit;
    private static byte phase;

    private static void resetSlots() {
        stepCounter = 0;
        started = false;
        firstPass = true;
        stepIndex = 0;
        // All five slot arrays are walked using slotValues' length, so each must be at least that
        // long.
        for (byte slot = 0; slot < slotValues.length; slot++) {
            slotValues[slot] = 0;
            slotEnabled[slot] = true;
            slotActive[slot] = true;
            slotMarked[slot] = false;
            slotDone[slot] = false;
        }
        cursorPage = 0;
        cursorRow = 0;
        cursorColumn = 0;
        confirmed = false;
        scrollX = 0;
        scrollY = 0;
        finished = false;
        // timeLimit must be set before this runs, because the countdown restarts from it.
        timeLeft = timeLimit;
        phase = 0;
    }

    private void drawCharacterSelect() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.drawString("\u9009\u62e9\u4eba\u7269", 0, 0, 0);
        graphics.drawString(new StringBuffer().append("server: ").append(serverCharacter).toString(), 20, 100, 0);
        graphics.drawString(new StringBuffer().append("client: ").append(clientCharacter).toString(), 20, 140, 0);
        if (serverRowSelected) {
            graphics.drawString("*", 0, 100, 0);
        } else {
            graphics.drawString("*", 0, 140, 0);
        }
        if (isNewKey(1)) {
            serverRowSelected = true;
            return;
        }
        if (isNewKey(2)) {
            serverRowSelected = false;
            return;
        }
        // Choices are clamped to 0..5, the six cases that placePlayerA and placePlayerB handle.
        if (isNewKey(4)) {
            if (serverRowSelected) {
                if (--serverCharacter < 0) {
                    serverCharacter = 0;
                    return;
                }
            } else if (--clientCharacter < 0) {
                clientCharacter = 0;
                return;
            }
        } else if (isNewKey(8)) {
            if (serverRowSelected) {
                if (++serverCharacter >= 5) {
                    serverCharacter = 5;
                    return;
                }
            } else if (++clientCharacter >= 5) {
                clientCharacter = 5;
                return;
            }
        } else if (isNewKey(1048576)) {
            // setFlags replaces all mode flags with 4 before moving to screen 53.
            setFlags(4);
            setScreen(53);
        }
    }

    private void releaseHudImages() {
        // The static digitImage and nextIndicatorImage are cleared too, so drawHud and
        // drawNextIndicator need reloaded images before they run again.
        unloadStage(true);
        GameCanvas self = this;
        hpBarImage = null;
        self.hpBarBackImage = null;
        self.hpBarFlashImage = null;
        self.powerBarImage = null;
        self.gaugeImage = null;
        digitImage = null;
        self.bigDigitImage = null;
        nextIndicatorImage = null;
        self.gaugeIconImage = null;
        self.gaugeFillImage = null;
        extraImage = null;
    }

    private static void drawNextIndicator() {
        int bounce;
        // The indicator bobs 1 or 2 px above the bottom-right corner on alternate frames, with a 1
        // px side margin.
        if (frameCounter % 2 == 0) {
            bounce = 1;
        } else {
            bounce = 2;
        }
        graphics.drawImage(nextIndicatorImage, 176 - nextIndicatorImage.getWidth() - 1, 208 - nextIndicatorImage.getHeight() - 1 - bounce, 0);
    }

    private void initHud() {
        animations[15].image = spriteImages[15];
        // Both drain marks start full: the left mark at the bar's x of 30, and the right mark at
        // the full width.
        hpDrainMarks[0] = 30;
        hpDrainMarks[1] = (short) hpBarWidth;
    }

    private void drawHud() {
        // drawingHud is true only while this method runs.
        drawingHud = true;
        if (!hasFlag(8) && !hasFlag(32)) {
            animations[15].drawFrame(0, 88, 53, false, false);
            // The back image shows from the drain mark onward, so the strip between the mark and
            // the current fill is the health just lost.
            graphics.setClip(hpDrainMarks[0], 22, hpBarWidth, hpBarBackImage.getHeight());
            graphics.drawImage(hpBarBackImage, 30, 22, 0);
            // The fill width scales with health, e.g. 50 of 100 HP on a 44 px bar gives 22 px. The
            // fill sits against the bar's right end, so the left bar empties from its outer edge.
            int leftFill = Sprite.stats[0] * hpBarWidth / Sprite.maxHp;
            int leftStart = 30 + (hpBarWidth - leftFill);
            graphics.setClip(leftStart, 22, leftFill, hpBarImage.getHeight());
            // The bar starts flashing once the fill is narrower than the flash image.
            if (leftFill < hpBarFlashImage.getWidth()) {
                // low health blinks
                if (frameCounter % 2 == 0) {
                    graphics.drawImage(hpBarFlashImage, leftStart, 22, 0);
                } else {
                    graphics.drawImage(hpBarImage, 30, 22, 0);
                }
            } else {
                graphics.drawImage(hpBarImage, 30, 22, 0);
            }
            // The delay counter goes back to 0 each time it passes, so the mark moves 1 px per
            // frame toward the fill edge. If health rises past the mark, the mark snaps to the new
            // edge.
            if (hpDrainMarks[0] < leftStart) {
                if (++leftDrainDelay > 0) {
                    hpDrainMarks[0]++;
                    leftDrainDelay = 0;
                }
            } else {
                hpDrainMarks[0] = (short) leftStart;
                leftDrainDelay = 0;
            }
            // The right bar is anchored at x 104 and empties from its right end. Its drain mark is
            // a width, not an x, and shrinks 1 px per frame.
            graphics.setClip(104, 22, hpDrainMarks[1], hpBarBackImage.getHeight());
            drawRegion(hpBarBackImage, 0, 0, hpBarBackImage.getWidth(), hpBarBackImage.getHeight(), 2, 104, 22, 0);
            int rightFill = Sprite.stats[1] * hpBarWidth / Sprite.maxHp;
            graphics.setClip(104, 22, rightFill, hpBarImage.getHeight());
            if (rightFill < hpBarFlashImage.getWidth()) {
                if (frameCounter % 2 == 0) {
                    drawRegion(hpBarFlashImage, 0, 0, hpBarFlashImage.getWidth(), hpBarFlashImage.getHeight(), 2, 104, 22, 0);
                } else {
                    drawRegion(hpBarImage, 0, 0, hpBarImage.getWidth(), hpBarImage.getHeight(), 2, 104, 22, 0);
                }
            } else {
                drawRegion(hpBarImage, 0, 0, hpBarImage.getWidth(), hpBarImage.getHeight(), 2, 104, 22, 0);
            }
            if (hpDrainMarks[1] > rightFill) {
                if (++rightDrainDelay > 0) {
                    hpDrainMarks[1]--;
                    rightDrainDelay = 0;
                }
            } else {
                hpDrainMarks[1] = (short) rightFill;
            }
            int leftPower = Sprite.stats[13] * powerBarWidth / Sprite.maxPower;
            graphics.setClip(30 + (powerBarWidth - leftPower), 30, leftPower, powerBarImage.getHeight());
            graphics.drawImage(powerBarImage, 30, 30, 0);
            int rightPower = Sprite.stats[14] * powerBarWidth / Sprite.maxPower;
            graphics.setClip(104, 30, rightPower, powerBarImage.getHeight());
            drawRegion(powerBarImage, 0, 0, powerBarImage.getWidth(), powerBarImage.getHeight(), 2, 104, 30, 0);
        }
        // Time is kept in ticks of 12 per second, e.g. 720 shows as 60.
        drawNumber(bigDigitImage, Sprite.stats[8] / 12, 90, 11, -4, 17);
        if (Sprite.gaugeEnabled) {
            animations[15].drawFrame(2, 88, 206, false, false);
            int leftGauge;
            int leftTarget = leftGauge = Sprite.stats[6] * gaugeWidth / (Sprite.maxGauge - 1);
            graphics.setClip(34, 196, leftGauge, gaugeImage.getHeight());
            graphics.drawImage(gaugeImage, 34, 196, 0);
            int rightGauge;
            int rightTarget = rightGauge = Sprite.stats[7] * gaugeWidth / (Sprite.maxGauge - 2);
            graphics.setClip(96 + gaugeWidth - rightGauge, 196, rightGauge, gaugeImage.getHeight());
            drawRegion(gaugeImage, 0, 0, gaugeImage.getWidth(), gaugeImage.getHeight(), 2, 96, 196, 0);
            graphics.setClip(0, 0, 176, 208);
            // The fill creeps up 1 px per frame until it reaches the gauge level. This method
            // never lowers it.
            if (gaugeFillLeft < leftTarget) {
                gaugeFillLeft++;
            }
            graphics.setClip(34, 196, gaugeFillLeft, gaugeFillImage.getHeight());
            graphics.drawImage(gaugeFillImage, 34, 196, 0);
            if (gaugeFillRight < rightTarget) {
                gaugeFillRight++;
            }
            graphics.setClip(96 + gaugeWidth - gaugeFillRight, 196, gaugeFillRight, gaugeFillImage.getHeight());
            drawRegion(gaugeFillImage, 0, 0, gaugeFillImage.getWidth(), gaugeFillImage.getHeight(), 2, 96, 196, 0);
            graphics.setClip(0, 0, 176, 208);
            GameCanvas self = this;
            // Anchor 33 is Graphics.HCENTER | BOTTOM. That is why the clips below start half an
            // icon left of the position and one icon height above 202.
            drawRegion(gaugeIconImage, 0, 0, self.iconWidth, self.iconHeight, 0, self.iconPositions[0], 202, 33);
            drawRegion(self.gaugeIconImage, 0, 0, self.iconWidth, self.iconHeight, 0, self.iconPositions[1], 202, 33);
            if (Sprite.stats[4] <= 0) {
                // The second icon frame covers only the top iconHeight - coveredHeight rows. For
                // example, gauge 50 of 100 on a 20 px icon gives 10 - 1 = 9, so 11 rows change.
                // The - 1 is applied after the division.
                int coveredHeight = Sprite.stats[6] * self.iconHeight / Sprite.maxGauge - 1;
                graphics.setClip(self.iconPositions[0] - (self.iconWidth >> 1), 202 - self.iconHeight, self.iconWidth, self.iconHeight - coveredHeight);
                drawRegion(self.gaugeIconImage, self.iconWidth, 0, self.iconWidth, self.iconHeight, 0, self.iconPositions[0], 202, 33);
                graphics.setClip(0, 0, 176, 208);
            }
            if (Sprite.stats[5] <= 0) {
                int coveredHeight = Sprite.stats[7] * self.iconHeight / Sprite.maxGauge - 2;
                graphics.setClip(self.iconPositions[1] - (self.iconWidth >> 1), 202 - self.iconHeight, self.iconWidth, self.iconHeight - coveredHeight);
                drawRegion(self.gaugeIconImage, self.iconWidth, 0, self.iconWidth, self.iconHeight, 0, self.iconPositions[1], 202, 33);
                graphics.setClip(0, 0, 176, 208);
            }
            if (hasFlag(512)) {
                drawSmallNumber(smallDigitImage, Sprite.stats[0], smallDigitImage.getHeight() / 2, smallDigitImage.getHeight() / 2, 66, 37, 1, 24, graphics);
                drawRegion(symbolImage, 19, 2, 5, 5, 0, 67, 37, 0);
                drawSmallNumber(smallDigitImage, Sprite.maxHp, smallDigitImage.getHeight() / 2, smallDigitImage.getHeight() / 2, 74, 37, 1, 20, graphics);
            }
            // Left wins use winMarkerX[0..1] and right wins use [2..3]. closeCurtain ends the
            // match at two wins, so two markers per side are used.
            for (int win = 0; win < Sprite.stats[15]; win++) {
                animations[15].drawFrame(1, winMarkerX[win], winMarkerY[win], false, false);
            }
            for (int win = 0; win < Sprite.stats[16]; win++) {
                animations[15].drawFrame(1, winMarkerX[win + 2], winMarkerY[win + 2], false, false);
            }
            drawNumber(digitImage, Sprite.stats[4], 37, 183, 0, 20);
            drawNumber(digitImage, Sprite.stats[5], 133, 183, 0, 20);
        }
        GameCanvas self = this;
        // The combo counter appears from 2 hits up. drawNumber must run first, because it leaves
        // numberEndX just right of the last digit, where the label frame is drawn.
        if (Sprite.stats[22] > 1) {
            drawNumber(self.bigDigitImage, Sprite.stats[22], 8, 58, 0, 20);
            animations[15].drawFrame(comboAnimFrame, numberEndX, 53, false, false);
            // Frame 4 shows for one frame each time the count changes; after that frame 3 is held.
            if (lastComboCount != Sprite.stats[22] && comboAnimFrame != 4) {
                comboAnimFrame = 4;
            } else {
                comboAnimFrame = 3;
            }
            lastComboCount = Sprite.stats[22];
        }
        drawingHud = false;
    }

    static void resetCombo() {
        Sprite.stats[22] = 0;
        comboAnimFrame = 4;
        if (comboSide == 2) {
            // The bonus is the triangular number of the last combo drawn, e.g. a 4-hit combo adds
            // 4 * 5 / 2 = 10. It only counts when comboSide is 2. lastComboCount is only updated
            // by drawHud while the combo exceeds 1, so the HUD must have shown the combo before
            // this runs.
            comboBonus += (lastComboCount + 1) * lastComboCount / 2;
        }
        lastComboCount = 0;
        comboSide = 0;
    }

    static void registerHit(Sprite sprite) {
        // comboSide 0 means no combo, 1 means playerA's, and 2 means any other sprite's.
        if (comboSide == 0) {
            Sprite.stats[22]++;
            if (sprite == Sprite.playerA) {
                comboSide = 1;
            } else {
                comboSide = 2;
            }
        } else if (comboSide == 1 && sprite == Sprite.playerA || comboSide == 2 && sprite == Sprite.playerB) {
            Sprite.stats[22]++;
        } else if (sprite == Sprite.playerA) {
            comboSide = 1;
        } else {
            comboSide = 2;
        }
        // maxCombo only follows combos by playerB.
        if (sprite == Sprite.playerB && Sprite.stats[22] > maxCombo) {
            maxCombo = Sprite.stats[22];
        }
    }

    static void resetBonuses() {
        comboBonus = 0;
        timeBonus = 0;
        hpBonus = 0;
    }

    private void drawRoundResult() {
        drawScene(graphics);
        drawHud();
        animations[16].image = spriteImages[16];
        animations[16].drawFrame(3, 88, 166, false, false);
        drawNumber(digitImage, maxCombo, 125, 82, 1, 24);
        drawNumber(digitImage, timeBonus, 125, 106, 1, 24);
        drawNumber(digitImage, hpBonus, 125, 130, 1, 24);
        drawNumber(digitImage, scoreTotal, 125, 154, 1, 24);
        drawSoftKeys(graphics, (byte) 0, (byte) -1, 0);
        if (isNewKey(65536) || isNewKey(1048576) || isNewKey(512)) {
            // Stage 5 is the last. For the other stages, stageOpponents needs an entry at
            // stageIndex + 1, up to index 5. HUD images are released before screen 9 starts the
            // next stage.
            if (stageIndex == 5) {
                setScreen(101);
                System.out.println("\u901a\u5173");
                return;
            }
            stageIndex++;
            releaseHudImages();
            clientCharacter = stageOpponents[stageIndex];
            setScreen(9);
            System.out.println("\u8fdb\u5165\u4e0b\u4e00\u5173");
        }
    }

    private void updateRound() {
        updateTimer();
        // Once both fighters report ready and no script is running, the combo is closed first so
        // its bonus is counted, then the round moves to screen 65.
        if (readyFlags[0] && readyFlags[1] && !scriptRunning) {
            resetCombo();
            setScreen(65);
            screenTimer = 0;
        }
        if (scriptRunning) {
            // With timing {3, 2}, scriptReady is true on every fourth update, twice, and the
            // update after that moves to the next step, so that step lasts 9 updates.
            if (scriptStep < scriptTiming.length) {
                // each step waits scriptTiming[step][0] ticks, scriptTiming[step][1] times
                if (scriptRepeat < scriptTiming[scriptStep][1]) {
                    if (scriptTick < scriptTiming[scriptStep][0]) {
                        scriptTick++;
                        scriptReady = false;
                    } else {
                        scriptReady = true;
                        scriptTick = 0;
                        scriptRepeat++;
                    }
                } else {
                    scriptStep++;
                    scriptTick = 0;
                    scriptRepeat = 0;
                    if (scriptStep >= scriptTiming.length) {
                        scriptRunning = false;
                        scriptReady = true;
                    }
                }
            }
            // This is checked again because the step above may have just ended the script. While
            // the script runs, scriptStep stays below scriptTiming.length, so scriptCues needs at
            // least as many rows as scriptTiming.
            if (scriptRunning) {
                cueActive = true;
                cueX = scriptCues[scriptStep][0];
                cueY = scriptCues[scriptStep][1];
                cueMode = scriptCues[scriptStep][2];
            }
        }
    }

    private static void playResultAnimation() {
        switch (roundResult) {
            case 0:
                if (Sprite.isActive(Sprite.playerA) && Sprite.playerA.ready) {
                    // + binds tighter than <<, so this is (88 + cameraX) << 8, the screen centre
                    // in the same 256-scaled units that posX uses.
                    Sprite.spawn(13, 7, 88 + cameraX << 8, 20992, false);
                    Sprite.controlsEnabled = false;
                    // Whole seconds used are taken off at 5 points each, e.g. maxTime 1188 and
                    // stats[8] 948 leave 240 ticks, which is 20 s, giving 500 - 100 = 400. Because
                    // of the integer division, partial seconds don't count.
                    timeBonus += 500 - (Sprite.maxTime - Sprite.stats[8]) / 12 * 5;
                    hpBonus += Sprite.stats[0];
                    playSound(2, 1);
                    return;
                }
                break;
            case 1:
                if (Sprite.isActive(Sprite.playerB) && Sprite.playerB.ready) {
                    Sprite.spawn(13, 9, 88 + cameraX << 8, 20992, false);
                    Sprite.controlsEnabled = false;
                    playSound(3, 1);
                    return;
                }
                break;
            case 2:
                if (Sprite.isGrounded(Sprite.playerB) && Sprite.playerB.ready && Sprite.isGrounded(Sprite.playerA) && Sprite.playerA.ready) {
                    Sprite.spawn(13, 8, 88 + cameraX << 8, 20992, false);
                    Sprite.controlsEnabled = false;
                    return;
                }
                break;
            case 3:
                if (Sprite.isActive(Sprite.playerA) && Sprite.playerA.ready) {
                    Sprite.spawn(13, 7, 88 + cameraX << 8, 20992, false);
                    Sprite.controlsEnabled = false;
                    return;
                }
                break;
            case 4:
                if (Sprite.isGrounded(Sprite.playerA) && Sprite.playerA.ready) {
                    Sprite.spawn(13, 9, 88 + cameraX << 8, 20992, false);
                    Sprite.controlsEnabled = false;
                }
                break;
            default:
                break;
        }
    }

    private static void updateTimer() {
        if (hasFlag(8)) {
            // Modes with flag 8 or 32 keep the clock full. At 12 ticks per second, 99 seconds is
            // 1188 ticks.
            roundTimer = roundSeconds * 12;
            return;
        }
        if (hasFlag(32)) {
            roundTimer = roundSeconds * 12;
            return;
        }
        // The timer only counts down on screen 10 while flags 2 and 64 are clear and the round is
        // not over.
        if (!hasFlag(2) && !roundOver && !hasFlag(64) && currentScreen == 10) {
            if (--roundTimer <= 0) {
                roundTimer = 0;
                // time up: the fighter with more health wins the round
                if (Sprite.stats[0] == Sprite.stats[1]) {
                    roundDraw = true;
                    roundResult = 2;
                } else if (Sprite.stats[0] >= Sprite.stats[1]) {
                    roundResult = 0;
                    // stats[15] counts wins for the side whose health is stats[0], and stats[16]
                    // counts wins for the other side. A draw adds to neither.
                    Sprite.stats[15]++;
                } else if (Sprite.stats[0] < Sprite.stats[1]) {
                    roundResult = 1;
                    Sprite.stats[16]++;
                }
                scriptRunning = false;
                roundOver = true;
            }
            return;
        }
    }

    static void startScript() {
        // Setting roundOver also stops updateTimer counting down while the script runs.
        roundOver = true;
        scriptRunning = true;
        scriptStep = 0;
        scriptTick = 0;
        scriptRepeat = 0;
        scriptReady = true;
    }

    static boolean isScriptReady() {
        if (scriptRunning) {
            return scriptReady;
        }
        return true;
    }

    // anchor 20 draws from the left, 24 from the right, 17 centred
    private static void drawNumber(Image image, int value, int x, int y, int spacing, int anchor) {
        // The image is a strip of ten equal cells, 0 to 9. Each digit clips one cell and shifts
        // the strip left by digit * cell width, e.g. an 80 px strip has 8 px cells and digit 3 is
        // drawn 24 px left of x.
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        String text = Integer.toString(value);
        if (anchor == 20) {
            for (int index = 0; index < text.length(); index++) {
                int digit = text.charAt(index) - 48;
                graphics.setClip(x, y, digitWidth, height);
                graphics.drawImage(image, x + -digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        } else if (anchor == 24) {
            for (int index = text.length() - 1; index >= 0; index--) {
                int left = x - digitWidth;
                int digit = text.charAt(index) - 48;
                graphics.setClip(left, y, digitWidth, height);
                graphics.drawImage(image, left + -digit * digitWidth, y, 0);
                x = left - spacing;
            }
        } else if (anchor == 17) {
            // Centring ignores spacing: 3 digits of 8 px start 12 px left of x.
            x -= text.length() * digitWidth / 2;
            for (int index = 0; index < text.length(); index++) {
                int digit = text.charAt(index) - 48;
                graphics.setClip(x, y, digitWidth, height);
                graphics.drawImage(image, x + -digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        }
        // For anchors 20 and 17, this is one cell plus spacing past the last digit; for 24, it is
        // left of the first digit. The full-screen clip is restored for the caller.
        numberEndX = x;
        graphics.setClip(0, 0, 176, 208);
    }

    private static void initCurtain() {
        // 104 is half the 208 px screen height, so the top and bottom bars meet in the middle.
        curtainHeight = 104;
        curtainFlags = new boolean[2];
    }

    private static void openCurtain() {
        if (curtainHeight <= 0) {
            setScreen(62);
            return;
        }
        // Each step is 15 plus twice frameCounter. The height may end up below zero;
        // Graphics.fillRect draws nothing for a negative height, and the next call moves to screen
        // 62.
        curtainHeight -= 15 + (frameCounter << 1);
    }

    private static void drawCurtain() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, curtainHeight);
        graphics.fillRect(0, 208 - curtainHeight, 176, curtainHeight);
    }

    private static boolean canContinueRound() {
        // This returns false only outside modes 8, 32 and 16, when the right side has two wins.
        if (!hasFlag(8) && !hasFlag(32) && (Sprite.stats[15] >= 2 || Sprite.stats[16] >= 2) && !hasFlag(16) && Sprite.stats[16] >= 2) {
            return false;
        }
        return true;
    }

    private void closeCurtain() {
        if (curtainHeight >= 208) {
            if (hasFlag(8) || hasFlag(32)) {
                if (roundResult == 3) {
                    setScreen(92);
                } else {
                    setScreen(93);
                }
                endBattle();
                return;
            }
            // stats[10] advances for every round that was not a draw.
            if (!roundDraw) {
                Sprite.stats[10]++;
            }
            if (Sprite.stats[15] < 2 && Sprite.stats[16] < 2) {
                System.out.println(new StringBuffer().append("time_bonus=").append(Sprite.stats[8] / 12).toString());
                System.out.println(new StringBuffer().append("hp_bonus=").append(Sprite.stats[0]).toString());
                // Negative health is reported as 0.
                short hpValue = Sprite.stats[0] < 0 ? (short) 0 : Sprite.stats[0];
                System.out.println(new StringBuffer().append("lianji_bonus=").append(maxCombo).toString());
                int[] bonuses = {99 - Sprite.stats[8] / 12, hpValue, maxCombo, 0};
                // Without flag 512, a new round starts on screen 61. With it, the battle ends
                // after one round, on screen 92 for result 0.
                if (!hasFlag(512)) {
                    resetFighters();
                    resetRoundState();
                    loadRoundResources();
                    initHud();
                    initCurtain();
                    setScreen(61);
                    return;
                }
                if (roundResult == 0) {
                    setScreen(92);
                } else {
                    setScreen(93);
                }
                endBattle();
            } else {
                endBattle();
                // With flag 16, the battle simply ends. Otherwise a left match win advances the
                // stage, or goes to screen 101 after stage 5.
                if (hasFlag(16)) {
                    if (Sprite.stats[15] < 2 && Sprite.stats[16] >= 2) {
                        return;
                    }
                } else {
                    if (Sprite.stats[15] >= 2) {
                        if (stageIndex == 5) {
                            setScreen(101);
                            System.out.println("\u901a\u5173");
                        } else {
                            stageIndex++;
                            releaseHudImages();
                            clientCharacter = stageOpponents[stageIndex];
                            setScreen(9);
                            System.out.println("\u8fdb\u5165\u4e0b\u4e00\u5173");
                        }
                    }
                    if (Sprite.stats[16] >= 2) {
                        return;
                    }
                }
            }
        } else {
            // The curtain closes at 15 px per frame; at 208, each bar covers the whole screen.
            curtainHeight += 15;
        }
    }

    private static void drawClosingCurtain() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, curtainHeight);
        graphics.fillRect(0, 208 - curtainHeight, 176, curtainHeight);
    }

    static void placePlayerA() {
        // Action 39 is set before applyAction so that it takes effect.
        Sprite.playerA.action = 39;
        switch (Sprite.playerA.character) {
            case 0:
                // By precedence this is (cameraX + 286) << 8, so character 0 starts 110 px past
                // the right screen edge, facing left. Other characters keep their position.
                Sprite.playerA.posX = cameraX + 176 + 110 << 8;
                Sprite.playerA.facingLeft = true;
                break;
            case 1:
                Sprite.playerA.facingLeft = false;
                break;
            case 2:
                Sprite.playerA.facingLeft = false;
                break;
            case 3:
                Sprite.playerA.facingLeft = false;
                break;
            case 4:
                Sprite.playerA.facingLeft = false;
                break;
            case 5:
                Sprite.playerA.facingLeft = false;
                break;
            default:
                break;
        }
        Sprite.applyAction(Sprite.playerA);
    }

    static void placePlayerB() {
        Sprite.playerB.action = 39;
        switch (Sprite.playerB.character) {
            case 0:
                // Likewise this is (cameraX - 110) << 8, 110 px left of the view.
                Sprite.playerB.posX = cameraX - 110 << 8;
                Sprite.playerB.facingLeft = false;
                break;
            case 1:
                Sprite.playerB.facingLeft = true;
                break;
            case 2:
                Sprite.playerB.facingLeft = true;
                break;
            case 3:
                Sprite.playerB.facingLeft = true;
                break;
            case 4:
                Sprite.playerB.facingLeft = true;
                break;
            case 5:
                Sprite.playerB.facingLeft = true;
                break;
            default:
                break;
        }
        Sprite.applyAction(Sprite.playerB);
    }

    private static void setFlags(int flags) {
        // This clears every flag first; use orFlag to add one without dropping the rest.
        _fFlag = 0;
        orFlag(flags);
    }

    private static void orFlag(int parm) {
        _fFlag |= parm;
    }

    static boolean hasFlag(int flag) {
        if ((_fFlag & flag) != 0) {
            return true;
        }
        return false;
    }

    static void loadItems() {
        // Integer.parseInt throws NumberFormatException if this string is not a number. The table
        // holds itemCount rows of Sprite.tableWidth shorts.
        itemCount = Integer.parseInt(resourceStrings[185]);
        itemTable = ResourceLoader.loadShortTable(186, itemCount * Sprite.tableWidth);
    }

    private static void collectItem() {
        collectedCount++;
        itemSprite.setAnimation(17, true);
        // This latches once the count reaches itemCount; later pickups keep counting.
        if (collectedCount >= itemCount) {
            collectionComplete = true;
        }
    }
}
