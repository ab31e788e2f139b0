import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose paint runs one frame of a state machine keyed by gameStatus. The screen
 * is 176x208 with its centre at 88,104. Key bits are read as new presses. 0x100000, 0x10000 and
 * 0x200 confirm, 0x20000 goes back, and 0x10000 and 0x20000 are the left and right soft keys.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static DirectGraphics directGraphics;
    private static boolean pendingFlag;
    private static String[] textTable;
    private static byte[][] byteTables;
    static final int bufferSize;
    public static Image[] images;
    public static Image backgroundImage2;
    static Sprite2[] actors2;
    static byte[] levelBytes;
    private static int entryCount;
    private static short[] pointIndexes;
    static int counter;
    private static int pointCount;
    private static short[] drawNext;
    private static int keyState;
    private static int[] actorIds;
    private static int attackCooldown;
    private static byte[] entryKinds;
    private static short[][] entryIndexes;
    static int counter2;
    static int counter3;
    private static int frameCounter3;
    private static boolean hasFocus;
    static int loadLevelData;
    static int counter4;
    private static short[] actorPrev;
    private static int reloadCounter;
    static int[] itemHeights;
    private static int reloadCounter2;
    private static short[] scrollBuffer;
    private static int scrollX;
    static int totalStages;
    public static int health;
    private int menuOffsetX;
    private int menuOffsetY;
    private Image num03Image;
    private int boxHeight;
    private int logoWidth;
    private Image backdrop;
    static int lastMenu;
    static int clientAnimationId;
    static int bestCombo;
    static int roundResult;
    private static int bonusTotal;
    private static int bonusB;
    private static int bonusC;
    private static int bonusD;
    static int roundCounter;
    static int attempts;
    static int coins;
    static int bonusTotal2;
    static int curtainHeight;
    static boolean hasPendingSound;
    static boolean[] curtainFlags;
    static int stageIndex;
    static int cursor3;
    static int enemyPower;
    private static int frameCounter2;
    static int gameStatus;
    static int frameCounter;
    static Graphics graphics;
    private int cursorOffset;
    private boolean debugLog;
    private static int elapsed;
    private static int mainMenuState;
    private static Image[] introFrames;
    private int introTick;
    private static Font font;
    public static String[] stringTable;
    private static Sprite firstEntry;
    private Image background;
    private Image bar;
    private Sprite currentState;
    private static Sprite currentEntry;
    private static int[] itemWidths;
    private static int[] scrollOffsets;
    private static int inputMask;
    private static int loadingProgress;
    private static Image digitImage;
    private static Image numbers;
    private static byte resetFlag;
    private Image frameImage;
    private Image highlight;
    private int highlightW;
    private int highlightH;
    private Image itemsImage;
    private static byte effectTimer2;
    private static byte flashState;
    private static byte delay;
    private static byte menuLimit;
    private static byte menuDirection;
    private static boolean busy2;
    static int stageTimer;
    private static boolean needsRelayout;
    private static int listHeight;
    private static int loadCounterA;
    private static int loadCounterB;
    private static int itemIndex;
    private static int costumeIndex;
    private static boolean roundDone;
    private static int scoreLeft;
    private static int scoreRight;
    private static boolean showingPurchase;
    private static int initStep;
    private static int loadedValue;
    private static int fadeTimer;
    private static int endTick;
    private static byte cursor2;
    private static Image loadingImage;
    private Image logo;
    private static int effectTimer;
    private static Image loginImage;
    private static byte animFrame2;
    private Image exitImage;
    private static int maxScroll;
    private static int limitA;
    private static int panelX;
    private static int panelFlag;
    private static int centerX;
    private static int centerY;
    private static int layoutParam6;
    private static int layoutParam7;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private byte leftAnimFrames;
    private byte moveDirB;
    private final int dotCount;
    private static int keyPhase;
    private int logoY;
    private int boxY2;
    private static boolean actionPending;
    private Image backgroundImage;
    private static int introState;
    private static boolean soundAsked;
    private Image logoImage;
    private Image backImage;
    private Image buttonImage;

    protected final void paint(Graphics screen)
    {
        // The debug screen replaces the whole frame, with no input or state update.
        if (debugLog) {
            System.out.println("=============" + debugLog);
            screen.setColor(0);
            screen.fillRect(0, 0, 240, 320);
            screen.setColor(0xffffff);
            screen.setFont(Font.getFont(0, 1, 16));
            screen.drawString("\u6309#\u952E\u8FD4\u56DE", 88, 104, 17);
            return;
        }
        
        // Helpers draw through these statics, so they are refreshed from the Graphics passed in on
        // every frame.
        graphics = screen;
        directGraphics = DirectUtils.getDirectGraphics(screen);
        graphics.setFont(font);
        
        try {
            // Counts down to 0, one per frame. Menu moves reload it from endTick.
            if (fadeTimer > 0) fadeTimer--;
            
            // Updated before the switch so that isNewKey reflects this frame's presses.
            updateKeyState();
            
            // React once to a change of the game status
            if (cursorOffset != gameStatus) {
                // Leaving status 77, 78 or the in-game menu 11 restarts track 4 +
                // clientAnimationId, unless the new status is 88, 89 or 81.
                if (cursorOffset == 78 || cursorOffset == 77 || cursorOffset == 11) {
                    if (gameStatus != 88 && 
                        gameStatus != 89 && 
                        gameStatus != 81) {
                        playTrack(4 + clientAnimationId, -1);
                    }
                    // Going from these statuses to 89 stops the music.
                    if (cursorOffset == 88 || gameStatus == 89) {
                        stopMusic();
                    }
                }
                System.out.println("s_gameStatus========" + gameStatus);
            }
            
            // cursorOffset holds the status seen on the previous frame, so the block above runs
            // only on the first frame after a change. It is updated before the switch. A status
            // changed inside the switch is therefore picked up on the next frame.
            cursorOffset = gameStatus;
            
            // State machine
            switch (gameStatus)
            {
            case -1000:
                resetScreen();
                break;
                
            case 0: // Intro
                {
                    graphics.setColor(0xffffff);
                    // Anchor 3 is HCENTER | VCENTER and anchor 17 is HCENTER | TOP.
                    graphics.fillRect(0, 0, 176, 208);
                    introTick++;
                    
                    if (introTick < 30) {
                        // Each frame of the intro shows for 30 frames. At 90, play moves to the
                        // music question 100 and the intro images are released.
                        graphics.drawImage(introFrames[0], 88, 104, 3);
                    } else if (introTick < 60) {
                        graphics.drawImage(introFrames[1], 88, 104, 3);
                    } else if (introTick < 90) {
                        graphics.drawImage(introFrames[2], 88, 104, 3);
                    } else {
                        setScreen(100);
                        releaseOverlayImages();
                        introTick = 0;
                    }
                }
                break;
                
            case 1: // Wait for key
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.drawString("\u4EFB\u610F\u952E\u5F00\u59CB", 88, 104, 17);
                if (hasNewKeys()) {
                    setScreen(7);
                }
                break;
                
            case 5:
                if (isNewKey(0x100000)) {
                    stopMusic();
                    quitApp();
                }
                break;
                
            case 6:
                {
                    drawLogo();
                    drawBackdrop(graphics, 208);
                    
                    graphics.setClip(boxX - 8, boxY - maxScroll + panelFlag - 8, 
                        boxW + 12, boxH);
                    
                    // On the first frame after a relayout, the text is laid out 300 px right of
                    // its place, outside the clip, so nothing shows. Only the returned bottom y is
                    // kept, plus a 12 px margin, as listHeight. Visible drawing starts on the next
                    // frame.
                    if (needsRelayout) {
                        // Lay the text out off screen to measure its height
                        int y = boxY - scoreRight;
                        int j = 0;
                        while (j < texts.length) {
                            y = drawText(texts[j], graphics, boxX + 55 + 300, y, boxW, 17, 0xffffff);
                            j++;
                        }
                        y += 12;
                        listHeight = y;
                        needsRelayout = false;
                    } else {
                        int y = boxY - scoreRight - maxScroll + panelFlag;
                        int j = 0;
                        while (j < texts.length) {
                            y = drawText(texts[j], graphics, boxX + 55, y, boxW, 17, 0xffffff);
                            j++;
                        }
                    }
                    // Restores the full-screen clip so the panel and menu items below are not cut.
                    graphics.setClip(0, 0, 176, 208);
                    
                    // The number of 19 px scroll steps past the box. For an overflow of 40 px, 40
                    // / 19 + 1 gives 3, and the scrollbar gets 4 positions. When the text fits,
                    // maxPage stays 0 and no scrollbar is drawn.
                    int maxPage = 0;
                    if (listHeight - boxY - boxH > 0) {
                        int l1 = listHeight - boxY - boxH;
                        maxPage = l1 / 19 + 1;
                        drawScrollbar(boxX + boxW - 8, boxY - maxScroll + panelFlag, 
                            boxH - 14, cursor2, maxPage + 1);
                    }
                    
                    drawPanel(graphics, (byte) 5, -limitA + panelX);
                    drawMenuItems(graphics, (byte) -1, (byte) 2, limitA - panelX);
                    updateFade(inputMask);
                    
                    if (isSceneIdle()) {
                        if (isNewKey(0x20000)) {
                            requestScene(7);
                        } else if (isNewKey(1) || isNewKey(0x40)) {
                            // One step is 19 px, the same step used for maxPage. Both the scroll
                            // and the cursor stop at 0.
                            scoreRight -= 19;
                            cursor2--;
                            if (scoreRight < 0) scoreRight = 0;
                            if (cursor2 < 0) cursor2 = 0;
                        } else if (isNewKey(2) || isNewKey(0x1000)) {
                            scoreRight += 19;
                            cursor2++;
                            
                            // The scroll stops at the overflow. When the text fits in the box, it
                            // stays at 0.
                            if (listHeight - boxY - boxH > 0) {
                                if (scoreRight > listHeight - boxY - boxH) {
                                    scoreRight = listHeight - boxY - boxH;
                                }
                            } else {
                                scoreRight = 0;
                            }
                            
                            // The cursor limit uses maxPage from this frame's listHeight.
                            if (cursor2 > maxPage + 1) {
                                cursor2 = (byte)(maxPage + 1);
                            }
                        }
                    }
                }
                break;
                
            case 7: // Main menu
                {
                    drawLogo();
                    
                    // menuIcons is indexed by costumeIndex, which runs over Utils.costumeIds, so
                    // that array must have no more than six entries.
                    byte[] menuIcons = {9, 10, 11, 12, 13, 14};
                    drawSelector(graphics, centerX, centerY - 11, menuIcons[costumeIndex]);
                    
                    if (roundDone) {
                        drawFrame(graphics, Utils.panels[9][4], Utils.panels[9][5], 
                            Utils.panels[9][6], Utils.panels[9][7]);
                        drawTextString(2055, graphics, 88, 
                            Utils.panels[9][5] + 19, Utils.panels[9][6], 17, 0xffffff);
                        drawMenuItems(graphics, (byte) 0, (byte) 2, 0);
                        
                        if (isNewKey(0x20000)) {
                            roundDone = false;
                        } else if (isNewKey(0x100000) || isNewKey(0x200) || isNewKey(0x10000)) {
                            stopMusic();
                            gameStatus = 113;
                        }
                        // Runs on every frame the dialog is shown, after the dialog has read its
                        // keys and before the menu input below.
                        resetKeyState();
                    } else {
                        drawMenuItems(graphics, (byte) 0, (byte) 3, 0);
                    }
                    
                    updateFade(inputMask);
                    
                    if (isSceneIdle()) {
                        if (isNewKey(8) || isNewKey(0x400)) {
                            // The selection wraps in both directions over Utils.costumeIds.
                            costumeIndex++;
                            if (costumeIndex > Utils.costumeIds.length - 1) {
                                costumeIndex = 0;
                            }
                            resetMenu(true);
                        } else if (isNewKey(4) || isNewKey(0x100)) {
                            costumeIndex--;
                            if (costumeIndex < 0) {
                                costumeIndex = Utils.costumeIds.length - 1;
                            }
                            resetMenu(false);
                        } else if (isNewKey(0x100000) || isNewKey(0x10000) || isNewKey(0x200)) {
                            // An id of 800 opens the quit dialog instead of requesting a scene.
                            if (Utils.costumeIds[costumeIndex] != 800) {
                                requestScene(Utils.costumeIds[costumeIndex]);
                            } else {
                                roundDone = true;
                            }
                        } else if (isNewKey(0x20000)) {
                            roundDone = true;
                        }
                    }
                }
                break;
                
            case 9: // Stage loading
                {
                    // The first loading frame, when frameCounter2 is 0, releases resources and
                    // stops the music.
                    if (frameCounter2 == 0) {
                        releaseResources();
                        stopMusic();
                    }
                    updateLoading();
                    drawTiledBackground();
                    drawMeter(graphics, frameCounter2, true);
                    
                    if (hasFlag(4)) {
                        // stageIndex is 0-based, and the label shows stageIndex + 1.
                        Utils.drawText(screen, "\u7B2C" + (stageIndex + 1) + "\u5173", 0xffffff, 0xff0000, 
                            88, 34, 17);
                    }
                    drawScore();
                }
                break;
                
            case 10:
                handleSceneInput();
                // Game logic runs only while isOkHeld. Drawing, scene, curtain and effects update
                // on every frame.
                if (isOkHeld()) {
                    if (hasBuffer()) {
                        updateActors();
                    }
                    Sprite.tick();
                }
                paintScene(screen);
                updateScene();
                updateCurtain();
                updateEffects();
                break;
                
            case 11: // In-game menu
                {
                    drawBackground(graphics);
                    // ids and icons are parallel: rows are drawn over icons but selected through
                    // ids, so both must stay the same length. 800 again opens the quit dialog.
                    int[] ids = {mainMenuState, 88, 89, 800};
                    byte[] icons = {8, 4, 5, 3};
                    
                    drawFrame(graphics, centerX - (layoutParam6 >> 1), 
                        centerY - remainingScroll(), layoutParam6, layoutParam7);
                    
                    for (byte row = 0; row < icons.length; row++) {
                        if (loadingProgress == row) {
                            // Rows are 24 px apart. Row 2 sits at 63 + 48 = 111, minus the
                            // remaining scroll.
                            graphics.drawImage(bar, 63, 63 + row * 24 - remainingScroll(), 24);
                            Utils.drawText(screen, Utils.menuIcons[icons[row]], 0, 0xff0000, 
                                centerX, 63 + row * 24 - remainingScroll(), 17);
                        } else {
                            Utils.drawText(screen, Utils.menuIcons[icons[row]], 0, 0x14ffff, 
                                centerX, 63 + row * 24 - remainingScroll(), 17);
                        }
                    }
                    
                    drawPanel(graphics, (byte) 17, -limitA + panelX);
                    drawMenuItems(graphics, (byte) 0, (byte) 2, limitA - panelX);
                    
                    if (roundDone) {
                        drawFrame(graphics, Utils.panels[9][4], Utils.panels[9][5], 
                            Utils.panels[9][6], Utils.panels[9][7]);
                        drawTextString(2056, graphics, 88, 
                            Utils.panels[9][5] + 19, Utils.panels[9][6], 17, 0xffffff);
                        
                        if (isNewKey(0x20000)) {
                            roundDone = false;
                        } else if (isNewKey(0x100000) || isNewKey(0x200) || isNewKey(0x10000)) {
                            stopMusic();
                            roundDone = false;
                            // Confirming quits to 81. That loader resets the stage index and bonus
                            // and ends in the main menu 7.
                            requestScene(81);
                        }
                        resetKeyState();
                    }
                    
                    updateFade(inputMask);
                    
                    if (isSceneIdle()) {
                        // Going back resumes music according to the flags, then returns to
                        // mainMenuState. Flag 4 restarts track 4 + clientAnimationId. Flags 1, 32
                        // or 8 restart track 4 + lastMenu.
                        if (isNewKey(0x20000)) {
                            if (hasFlag(4)) {
                                playTrack(4 + clientAnimationId, -1);
                            } else if (hasFlag(1) || hasFlag(32) || hasFlag(8)) {
                                playTrack(4 + lastMenu, -1);
                            }
                            setScreen(mainMenuState);
                        } else if (isNewKey(1) || isNewKey(0x40)) {
                            // fadeTimer is reloaded from endTick only on a move that does not
                            // wrap.
                            loadingProgress--;
                            if (loadingProgress < 0) {
                                loadingProgress = ids.length - 1;
                            } else {
                                fadeTimer = endTick;
                            }
                        } else if (isNewKey(2) || isNewKey(0x1000)) {
                            loadingProgress++;
                            if (loadingProgress > ids.length - 1) {
                                loadingProgress = 0;
                            } else {
                                fadeTimer = endTick;
                            }
                        } else if (isNewKey(0x100000) || isNewKey(0x10000) || isNewKey(0x200)) {
                            if (ids[loadingProgress] != 800) {
                                if (ids[loadingProgress] == mainMenuState) {
                                    if (hasFlag(4)) {
                                        playTrack(4 + clientAnimationId, -1);
                                    } else if (hasFlag(1) || hasFlag(32) || hasFlag(8)) {
                                        playTrack(4 + lastMenu, -1);
                                    }
                                }
                                resetKeyState();
                                setScreen(ids[loadingProgress]);
                            } else {
                                roundDone = true;
                            }
                        }
                    }
                }
                break;
                
            case 13:
                {
                    drawLogo();
                    // targets and indexMap are parallel, with two entries each. resetFlag is
                    // shared with status 67, which also has two options, so it stays in range in
                    // both.
                    int[] targets = {9, 74};
                    byte[] indexMap = {6, 7};
                    
                    drawSelector(graphics, centerX, centerY - remainingScroll(), 
                        indexMap[resetFlag]);
                    drawPanel(graphics, (byte) 2, -limitA + panelX);
                    drawMenuItems(graphics, (byte) 0, (byte) 2, limitA - panelX);
                    
                    updateFade(inputMask);
                    
                    if (isSceneIdle()) {
                        if (isNewKey(4) || isNewKey(0x100)) {
                            resetFlag--;
                            if (resetFlag < 0) {
                                resetFlag = (byte)(targets.length - 1);
                            } else {
                                fadeTimer = endTick;
                            }
                            resetMenu(true);
                        } else if (isNewKey(8) || isNewKey(0x400)) {
                            resetFlag++;
                            if (resetFlag > targets.length - 1) {
                                resetFlag = 0;
                            } else {
                                fadeTimer = endTick;
                            }
                            resetMenu(false);
                        } else if (isNewKey(0x10000) || isNewKey(0x100000) || isNewKey(0x200)) {
                            requestScene(targets[resetFlag]);
                        } else if (isNewKey(0x20000)) {
                            requestScene(69);
                        }
                    }
                    break;
                }
                
            case 18:
            case 88: // Volume setting
                {
                    // 88 is reached from the in-game menu and 18 from the main menu. Back returns
                    // to whichever one it came from.
                    if (gameStatus == 88) {
                        drawBackground(graphics);
                    } else {
                        drawTiledBackground();
                    }
                    drawDots(keyPhase);
                    drawPanel(graphics, (byte) 7, -limitA + panelX);
                    drawMenuItems(graphics, (byte) -1, (byte) 2, limitA - panelX);
                    
                    updateFade(inputMask);
                    
                    if (isSceneIdle()) {
                        if (isNewKey(0x20000)) {
                            if (gameStatus == 88) {
                                requestScene(11);
                                resetKeyState();
                            } else {
                                requestScene(7);
                            }
                        } else if (isNewKey(2) || isNewKey(0x1000)) {
                            // Key 2 lowers and key 1 raises keyPhase, within 0 to dotCount. Only
                            // status 18 applies the value with setVolume. In 88, only keyPhase
                            // changes.
                            if (--keyPhase < 0) {
                                keyPhase = 0;
                            }
                            if (gameStatus != 88) {
                                setVolume(keyPhase);
                            }
                        } else if (isNewKey(1) || isNewKey(0x40)) {
                            if (++keyPhase > dotCount) {
                                keyPhase = dotCount;
                            }
                            if (gameStatus != 88) {
                                setVolume(keyPhase);
                            }
                        }
                    }
                }
                break;
                
            case 22:
            case 89: // Paged text list
                {
                    if (gameStatus == 89) {
                        drawBackground(graphics);
                    } else {
                        drawLogo();
                    }
                    drawBackdrop(graphics, 208);
                    // The title id follows the page, giving 2028 to 2030 for pages 0 to 2.
                    drawTextString(2028 + scoreLeft, graphics, 
                        boxX + (boxW >> 1), centerY + 9 - maxScroll + panelFlag, boxW, 17, 0xff0000);
                    
                    graphics.setClip(boxX - 6, boxY - maxScroll + panelFlag, boxW + 10, boxH);
                    
                    // Same measuring pass, shifted by 176 px, one screen width, out of the clip.
                    if (needsRelayout) {
                        listHeight = drawList(boxX - 5 + 176, boxY + 2 - scoreRight, 
                            scoreLeft, boxW);
                        needsRelayout = false;
                    } else {
                        drawList(boxX - 5, boxY + 6 - scoreRight - maxScroll + panelFlag, 
                            scoreLeft, boxW);
                    }
                    graphics.setClip(0, 0, 176, 208);
                    
                    int i1 = 0;
                    if (listHeight - boxY - boxH > 0) {
                        int l = listHeight - boxY - boxH;
                        i1 = l / 19 + 1;
                        // Each of the three pages gets its own scrollbar geometry and position
                        // count.
                        if (scoreLeft == 0) {
                            drawScrollbar(boxX + boxW - 4, boxY - maxScroll + panelFlag, 
                                boxH - 10, cursor2, i1 - 1);
                        } else if (scoreLeft == 1) {
                            drawScrollbar(boxX + boxW - 4, boxY - maxScroll + panelFlag, 
                                boxH - 7, cursor2, i1 + 1);
                        } else {
                            drawScrollbar(boxX + boxW, boxY - maxScroll + panelFlag, 
                                boxH + 2, cursor2, i1 + 1);
                        }
                    }
                    
                    // The slider shows the current page out of three.
                    drawSlider(graphics, boxX - 12 + (boxW >> 1) - (boxW - 30 >> 1), 
                        boxY + boxH + 5 - maxScroll + panelFlag, boxW - 30, 
                        scoreLeft, 3, false);
                    drawPanel(graphics, (byte) 6, -limitA + panelX);
                    drawMenuItems(graphics, (byte) -1, (byte) 2, limitA - panelX);
                    updateFade(inputMask);
                    
                    if (isSceneIdle()) {
                        if (isNewKey(0x20000)) {
                            if (gameStatus == 89) {
                                requestScene(11);
                                resetKeyState();
                            } else {
                                requestScene(7);
                            }
                        } else if (isNewKey(1) || isNewKey(0x40)) {
                            scoreRight -= 19;
                            cursor2--;
                            if (scoreRight < 0) scoreRight = 0;
                            if (cursor2 < 0) cursor2 = 0;
                        } else if (isNewKey(2) || isNewKey(0x1000)) {
                            scoreRight += 19;
                            cursor2++;
                            if (listHeight - boxY - boxH > 0) {
                                if (scoreRight > listHeight - boxY - boxH) {
                                    scoreRight = listHeight - boxY - boxH;
                                }
                            } else {
                                scoreRight = 0;
                            }
                            
                            // Page 0 caps the cursor at i1. The other pages cap it at i1 + 1.
                            if (scoreLeft == 0) {
                                if (cursor2 > i1) {
                                    cursor2 = (byte)i1;
                                }
                            } else if (cursor2 > i1 + 1) {
                                cursor2 = (byte)(i1 + 1);
                            }
                        } else if (isNewKey(4) || isNewKey(0x100)) {
                            // The page runs from 0 to 2. A real page change resets the scroll and
                            // cursor and forces a measuring pass on the next frame. At either end,
                            // only the clamp applies.
                            scoreLeft--;
                            if (scoreLeft < 0) {
                                scoreLeft = 0;
                            } else {
                                needsRelayout = true;
                                scoreRight = 0;
                                cursor2 = 0;
                                leftAnimFrames = 2;
                            }
                        } else if (isNewKey(8) || isNewKey(0x400)) {
                            scoreLeft++;
                            if (scoreLeft > 2) {
                                scoreLeft = 2;
                            } else {
                                needsRelayout = true;
                                scoreRight = 0;
                                cursor2 = 0;
                                moveDirB = 2;
                            }
                        }
                    }
                    break;
                }
                
            // 52 and 53 return at once, which skips frameCounter and soft-key forwarding.
            case 52:
                return;
                
            case 53:
                return;
                
            case 58:
                {
                    drawLogo();
                    drawFrameSprites(graphics, Utils.panels[9][4], Utils.panels[9][5], 
                        Utils.panels[9][6], Utils.panels[9][7]);
                    drawTextString(2026, graphics, 88, 
                        Utils.panels[9][5] + 14, Utils.panels[9][6], 17, 0xffffff);
                    drawPanel(graphics, (byte) 15, 0);
                    drawMenuItems(graphics, (byte) 0, (byte) 0, 0);
                    if (hasNewKeys()) {
                        setScreen(73);
                    }
                    break;
                    
                }
                
            case 59:
                {
                    drawLogo();
                    drawFrameSprites(graphics, centerX, 
                        centerY - maxScroll + panelFlag, layoutParam6, layoutParam7);
                    drawBorder(graphics, boxX, boxY - maxScroll + panelFlag, boxW, boxH);
                    
                    Vector v = null;
                    int totalPages = v.size() / 4;
                    if (v.size() % 4 != 0) {
                        totalPages++;
                        v.size();
                    }
                    
                    loadCounterA = itemIndex + (loadCounterB << 2);
                    int lineSpace = Font.getDefaultFont().getHeight() + 2;
                    
                    for (int i = 0; i < 4; i++) {
                        if (i == itemIndex) {
                            drawTiledRect(graphics, boxX + 4, 
                                boxY + 19 + i * lineSpace - maxScroll + panelFlag, 
                                boxW - 8, lineSpace);
                            
                            // Scroll entries that are wider than the box
                            if (itemWidths[i] > boxW - 8 - 4) {
                                scrollOffsets[i] += 3;
                                if (scrollOffsets[i] > itemWidths[i]) {
                                    scrollOffsets[i] = -boxW - 8 - 4;
                                }
                            }
                        }
                        
                        graphics.setColor(0xbfd600);
                        if (i + (loadCounterB << 2) < v.size()) {
                            graphics.setClip(boxX + 4 + 2, 
                                boxY + 2 + 19 + i * lineSpace - maxScroll + panelFlag, 
                                boxW - 8 - 4, lineSpace - 4);
                            graphics.drawString((String)v.elementAt(i + (loadCounterB << 2)), 
                                boxX + 3 + 4 - scrollOffsets[i], 
                                boxY + 3 + 19 + i * lineSpace - maxScroll + panelFlag, 0);
                            graphics.setClip(0, 0, 176, 208);
                        }
                    }
                    
                    drawSlider(graphics, boxX - 2, boxY + boxH + 9 - maxScroll + panelFlag, 
                        158, loadCounterB, totalPages, true);
                    drawPanel(graphics, (byte) 16, 0);
                    drawMenuItems(graphics, (byte) 0, (byte) 2, 0);
                    updateFade(inputMask);
                    
                    if (isSceneIdle()) {
                        if (isNewKey(0x20000)) {
                            setScreen(73);
                        } else if (isNewKey(0x100000) || isNewKey(0x200) || isNewKey(0x10000)) {
                            setScreen(57);
                        } else if (isNewKey(1) || isNewKey(0x40)) {
                            itemIndex--;
                            if (itemIndex < 0) {
                                itemIndex = 0;
                            }
                            for (int i = 0; i < itemWidths.length; i++) {
                                scrollOffsets[i] = 0;
                            }
                            loadCounterA = itemIndex + (loadCounterB << 2);
                            if (itemWidths[loadCounterA] > boxW - 8 - 4) {
                                scrollOffsets[loadCounterA] = -boxW - 8 - 4;
                            }
                        } else if (isNewKey(2) || isNewKey(0x1000)) {
                            itemIndex++;
                            if (itemIndex > v.size() - 1) {
                                itemIndex = (byte)(v.size() - 1);
                            }
                            for (int i = 0; i < itemWidths.length; i++) {
                                scrollOffsets[i] = 0;
                            }
                            loadCounterA = itemIndex + (loadCounterB << 2);
                            if (itemWidths[loadCounterA] > boxW - 8 - 4) {
                                scrollOffsets[loadCounterA] = -boxW - 8 - 4;
                            }
                        } else if (isNewKey(0x4000)) {
                            loadCounterB--;
                            if (loadCounterB < 0) {
                                loadCounterB = 0;
                            } else {
                                leftAnimFrames = 2;
                            }
                            for (int i = 0; i < itemWidths.length; i++) {
                                scrollOffsets[i] = 0;
                            }
                            loadCounterA = itemIndex + (loadCounterB << 2);
                            if (itemWidths[loadCounterA] > boxW - 8 - 4) {
                                scrollOffsets[loadCounterA] = -boxW - 8 - 4;
                            }
                        } else if (isNewKey(0x8000)) {
                            loadCounterB++;
                            if (loadCounterB == totalPages - 1) {
                                itemIndex = 0;
                            }
                            if (loadCounterB > totalPages - 1) {
                                loadCounterB = totalPages - 1;
                            } else {
                                moveDirB = 2;
                            }
                            for (int i = 0; i < itemWidths.length; i++) {
                                scrollOffsets[i] = 0;
                            }
                            loadCounterA = itemIndex + (loadCounterB << 2);
                            if (itemWidths[loadCounterA] > boxW - 8 - 4) {
                                scrollOffsets[loadCounterA] = -boxW - 8 - 4;
                            }
                        }
                    }
                }
                break;
                
            case 61:
                handleSceneInput();
                // The track is requested on every frame of the stage intro.
                playTrack(4 + clientAnimationId, -1);
                paintScene(screen);
                updateCurtain();
                
                // Intro logic runs only while isOkHeld. The intro is drawn on every frame.
                if (isOkHeld()) {
                    updateStageIntro();
                }
                drawStageIntro();
                Sprite.tick();
                break;
                
            case 62:
                handleSceneInput();
                paintScene(screen);
                if (isOkHeld()) {
                    updateActors();
                }
                updateCurtain();
                updateEffects();
                
                if (curtainFlags[0] && curtainFlags[1]) {
                    // The 16 sprite and status 63 are used only with flag 4, Sprite.stats[10] at 0
                    // and no pending sound. Every other case goes straight to 64.
                    if (hasFlag(4) && Sprite.stats[10] == 0 && !hasPendingSound) {
                        // Positions are passed scaled by 256. Since + binds tighter than <<, this
                        // is (88 + loadLevelData) << 8, which is 22528 when loadLevelData is 0.
                        // 20992 is 82 << 8.
                        Sprite.spawn(16, 0, 88 + loadLevelData << 8, 20992, false);
                        setScreen(63);
                    } else {
                        // The variant is twice Sprite.stats[10], plus one when a sound is pending,
                        // and that flag is consumed. With stats[10] = 1 and a pending sound the
                        // variant is 3.
                        int j2 = 0 + (Sprite.stats[10] << 1);
                        if (hasPendingSound) {
                            hasPendingSound = false;
                            j2++;
                        }
                        Sprite.spawn(13, j2, 88 + loadLevelData << 8, 20992, false);
                        setScreen(64);
                    }
                }
                Sprite.tick();
                break;
                
            case 63:
                paintScene(screen);
                updateActors();
                updateCurtain();
                
                if (Sprite.ready) {
                    // Same spawn as in 62, but without the pending-sound increment, because 63 is
                    // entered only when none was pending.
                    Sprite.spawn(13, 0 + (Sprite.stats[10] << 1), 88 + loadLevelData << 8, 20992, false);
                    setScreen(64);
                }
                break;
                
            case 64:
                handleSceneInput();
                paintScene(screen);
                if (isOkHeld()) {
                    updateActors();
                }
                updateCurtain();
                updateStage();
                updateEffects();
                Sprite.tick();
                break;
                
            case 65:
                handleSceneInput();
                if (isOkHeld()) {
                    updateActors();
                }
                paintScene(screen);
                updateCurtain();
                
                if (isOkHeld()) {
                    elapsed++;
                    if (Sprite.done) {
                        judgeRound();
                    }
                    
                    // elapsed / 60 > 0 means at least 60 counted frames. Frames are counted only
                    // while isOkHeld. elapsed is not reset here.
                    if (elapsed / 60 > 0) {
                        curtainHeight = 0;
                        if (hasFlag(4)) {
                            // With flag 4 and Sprite.stats[15] at 2 or more, the three bonuses are
                            // added and the records screen 76 follows.
                            if (Sprite.stats[15] >= 2) {
                                bonusTotal += bonusB + bonusC + bonusD;
                                setScreen(76);
                            } else {
                                setScreen(66);
                            }
                        } else {
                            setScreen(66);
                        }
                    }
                }
                Sprite.tick();
                break;
                
            case 66:
                handleSceneInput();
                if (isOkHeld()) {
                    updateActors();
                }
                paintScene(screen);
                updateCurtain();
                
                if (isOkHeld()) {
                    if (canContinueRound()) {
                        advanceLevel();
                    } else {
                        showingPurchase = true;
                    }
                }
                
                if (showingPurchase) {
                    drawFrameSprites(graphics, Utils.panels[9][4], Utils.panels[9][5], 
                        Utils.panels[9][6], Utils.panels[9][7] + 19);
                    drawHudText(2075, graphics, 88, 
                        Utils.panels[9][5] + 14, Utils.panels[9][6], 17, 0xffffff);
                    drawHudText(2076, graphics, 88, 
                        Utils.panels[9][5] + 14 + 19, Utils.panels[9][6], 17, 0xffffff);
                    drawMenuItems(graphics, (byte) 0, (byte) 2, 0);
                    
                    // Restart order: the game, then sprites, level, enemies and round. bonusTotal
                    // is cleared, and play returns to the stage intro 61.
                    if (isNewKey(0x10000) || isNewKey(0x100000) || isNewKey(0x200)) {
                        resetGame();
                        Sprite.reset();
                        initLevel();
                        resetEnemies();
                        clearRound();
                        bonusTotal = 0;
                        setScreen(61);
                    } else if (isNewKey(0x20000)) {
                        setScreen(81);
                    }
                }
                
                // Enemies keep updating while the dialog is shown.
                updateEnemies();
                Sprite.tick();
                break;
                
            case 67:
                {
                    drawLogo();
                    byte[] options = {0, 1};
                    drawSelector(graphics, centerX, centerY - remainingScroll(), 
                        options[resetFlag]);
                    drawPanel(graphics, (byte) 0, -limitA + panelX);
                    drawMenuItems(graphics, (byte) 0, (byte) 2, limitA - panelX);
                    
                    updateFade(inputMask);
                    
                    if (isSceneIdle()) {
                        if (isNewKey(0x4) || isNewKey(0x40)) {
                            resetFlag--;
                            if (resetFlag < 0) {
                                resetFlag = (byte)(options.length - 1);
                            } else {
                                fadeTimer = endTick;
                            }
                            resetMenu(true);
                        } else if (isNewKey(0x8) || isNewKey(0x1000)) {
                            resetFlag++;
                            if (resetFlag > options.length - 1) {
                                resetFlag = 0;
                            } else {
                                fadeTimer = endTick;
                            }
                            resetMenu(false);
                        } else if (isNewKey(0x100000) || isNewKey(0x10000) || isNewKey(0x200)) {
                            if (options[resetFlag] == 2) {
                                requestScene(8);
                            } else if (options[resetFlag] == 1) {
                                requestScene(70);
                            } else if (options[resetFlag] == 0) {
                                requestScene(80);
                            }
                        } else if (isNewKey(0x20000)) {
                            requestScene(7);
                        }
                    }
                }
                break;
                
            case 68:
            case 69:
            case 80:
            case 84:
            case 85:
                drawLogo();
                menuDirection = -1;
                // A menuLimit of -1 means nothing is picked. lastMenu changes only when something
                // is.
                if (menuLimit != -1) {
                    lastMenu = Utils.keyCodes[menuLimit];
                }
                
                if (gameStatus == 80) {
                    setFlags(1);
                    clientAnimationId = lastMenu;
                    drawSlots(graphics, centerX, centerY - remainingScroll(), 
                        menuLimit, menuDirection, 9);
                } else if (gameStatus == 84) {
                    drawSlots(graphics, centerX, centerY - remainingScroll(), 
                        menuLimit, menuDirection, 86);
                } else if (gameStatus == 85) {
                    clientAnimationId = Utils.keyCodes[menuLimit];
                    drawSlots(graphics, centerX, centerY - remainingScroll(), 
                        menuLimit, menuDirection, 87);
                } else {
                    if (hasFlag(512)) {
                        // With flag 512, statuses 68 and 69 pick a new random clientAnimationId
                        // from 0 to 5 every frame.
                        clientAnimationId = Utils.randomRange(0, 5);
                    }
                    drawSlots(graphics, centerX, centerY - remainingScroll(), 
                        menuLimit, menuDirection, 13);
                }
                
                drawTarget(Utils.keyCodes[menuLimit]);
                drawPanel(graphics, (byte) 1, -limitA + panelX);
                drawMenuItems(graphics, (byte) 0, (byte) 2, limitA - panelX);
                
                // Shuffle the opponent's pick while the roll is running
                if (busy2 && delay > 0) {
                    if (delay % 2 == 0) {
                        menuDirection = (byte)Utils.randomRange(0, 5);
                    }
                    if (--delay == 0) {
                        flashState = 8;
                    }
                }
                
                updateFade(inputMask);
                
                // Input is ignored until the roll clears busy2.
                if (isSceneIdle() && !busy2) {
                    if (isNewKey(0x100000) || isNewKey(0x10000) || isNewKey(0x200)) {
                        effectTimer2 = 8;
                        busy2 = true;
                    } else if (isNewKey(1) || isNewKey(0x40) || isNewKey(4) || isNewKey(0x100)) {
                        // Six slots, 0 to 5, wrapping. Keys 1 and 4 step forward, keys 2 and 8
                        // step back.
                        menuLimit++;
                        if (menuLimit > 5) {
                            menuLimit = 0;
                        }
                    } else if (isNewKey(2) || isNewKey(0x1000) || isNewKey(8) || isNewKey(0x400)) {
                        menuLimit--;
                        if (menuLimit < 0) {
                            menuLimit = 5;
                        }
                    } else if (isNewKey(0x20000)) {
                        // Where back leads depends on the status: 80 goes to 67, 84 and 85 go to
                        // 73, the rest go to 8.
                        if (gameStatus == 80) {
                            requestScene(67);
                        } else if (gameStatus == 84) {
                            requestScene(73);
                        } else if (gameStatus == 85) {
                            requestScene(73);
                        } else {
                            System.out.println();
                            requestScene(8);
                        }
                    }
                }
                break;
                
            case 70:
                drawLogo();
                drawSlots(graphics, centerX, centerY - remainingScroll(), 
                    menuLimit, menuDirection, 71);
                
                if (menuLimit != -1) {
                    lastMenu = Utils.keyCodes[menuLimit];
                }
                // In 70, the opponent id comes from menuDirection.
                if (menuDirection != -1) {
                    clientAnimationId = Utils.keyCodes[menuDirection];
                }
                
                drawTarget(Utils.keyCodes[menuLimit]);
                drawPanel(graphics, (byte) 1, -limitA + panelX);
                drawMenuItems(graphics, (byte) 0, (byte) 2, limitA - panelX);
                
                if (busy2 && delay > 0) {
                    if (delay % 2 == 0) {
                        menuDirection = (byte)Utils.randomRange(0, 5);
                    }
                    if (--delay == 0) {
                        flashState = 8;
                    }
                }
                
                updateFade(inputMask);
                
                if (isSceneIdle() && !busy2) {
                    if (isNewKey(0x10000) || isNewKey(0x100000) || isNewKey(0x200)) {
                        effectTimer2 = 8;
                        busy2 = true;
                    } else if (isNewKey(1) || isNewKey(0x40) || isNewKey(4) || isNewKey(0x100)) {
                        menuLimit++;
                        if (menuLimit > 5) {
                            menuLimit = 0;
                        }
                    } else if (isNewKey(2) || isNewKey(0x1000) || isNewKey(8) || isNewKey(0x400)) {
                        menuLimit--;
                        if (menuLimit < 0) {
                            menuLimit = 5;
                        }
                    } else if (isNewKey(0x20000)) {
                        requestScene(67);
                    }
                }
                break;
                
            case 71:
                // Flag 4 is set before stage loading. It later selects the stage-number label and
                // the stage music.
                setFlags(4);
                setScreen(9);
                break;
                
            case 74:
                drawLogo();
                break;
                
            case 76:
                showRecords();
                break;
                
            case 77:
                drawLogo();
                drawFrameSprites(graphics, Utils.panels[9][4], Utils.panels[9][5], 
                    Utils.panels[9][6], Utils.panels[9][7]);
                drawTextString(2024, graphics, 88, 
                    Utils.panels[9][5] + 19, Utils.panels[9][6], 17, 0xffffff);
                break;
                
            case 78:
                drawLogo();
                drawFrameSprites(graphics, Utils.panels[9][4], Utils.panels[9][5], 
                    Utils.panels[9][6], Utils.panels[9][7]);
                drawTextString(2024, graphics, 88, 
                    Utils.panels[9][5] + 19, Utils.panels[9][6], 17, 0xffffff);
                
                // This uses isHeld on Sprite.keys rather than isNewKey, so a key held from the
                // previous screen also leaves.
                if (isHeld(Sprite.keys, 0x20000)) {
                    setScreen(mainMenuState);
                }
                break;
                
            case 81:
            case 92:
            case 93:
            case 96: // Step-wise resource loading
                {
                    drawTiledBackground();
                    drawMeter(graphics, initStep, true);
                    drawScore();
                    updateFade(inputMask);
                    
                    if (isSceneIdle()) {
                        // One loading step per idle frame, 100 steps in all. initStep is
                        // pre-incremented, so each frame handles the next step. Steps without a
                        // case here only move the meter.
                        switch (++initStep) {
                        case 20:
                            if (firstEntry != null) {
                                freeActor(firstEntry.actorId);
                            }
                            stageIndex = 0;
                            bonusTotal = 0;
                            break;
                            
                        case 21:
                            // The startup loader 96 keeps the images loaded so far. The other
                            // loaders clear them.
                            if (gameStatus != 96) {
                                clearImages();
                            }
                            if (currentEntry != null && currentEntry.actorId != -1) {
                                freeActor(currentEntry.actorId);
                            }
                            currentEntry = null;
                            break;
                            
                        // The logo is loaded only once and kept across later loads.
                        case 23:
                            if (logo == null) {
                                logo = loadImage("/titlemenu.img");
                            }
                            logo.getWidth();
                            logo.getHeight();
                            break;
                            
                        case 26:
                            if (digitImage == null) {
                                digitImage = loadImage("/Smallnumber.img");
                            }
                            if (numbers == null) {
                                numbers = loadImage("/Num01.img");
                            }
                            break;
                            
                        case 31:
                            if (frameImage == null) {
                                frameImage = loadImage("/soft_Gold_brink.img");
                            }
                            break;
                            
                        case 41:
                            if (highlight == null) {
                                highlight = loadImage("/chooseusericon.img");
                            }
                            // Half the image width is kept.
                            highlightW = highlight.getWidth() >> 1;
                            highlightH = highlight.getHeight();
                            if (itemsImage == null) {
                                itemsImage = loadImage("/chooseplayname.img");
                            }
                            break;
                            
                        case 43:
                            if (background == null) {
                                background = loadImage("/LowerMenuStr.img");
                            }
                            break;
                            
                        case 61:
                            try
                            {
                                // Images loaded here are attached to their actors in step 62, on
                                // the next idle frame. A failure is only logged, and step 62 still
                                // runs.
                                loadLevelImage(19, true);
                                loadLevelImage(17, true);
                            }
                            catch (Exception exception)
                            {
                                exception.printStackTrace();
                            }
                            break;
                            
                        case 62:
                            // Depends on step 61 having filled images[19] and images[17].
                            actors2[19].image = images[19];
                            actors2[17].image = images[17];
                            firstEntry = Sprite.spawn(19, 0, 0, 0, false);
                            currentState = Sprite.spawn(17, 2, 0, 0, false);
                            break;
                            
                        // The last step picks the next screen from the loader status. 92, 93 and
                        // 96 go to 94, 95 and the title 98. 81 goes to the main menu 7.
                        case 100:
                            if (gameStatus == 92) {
                                requestScene(94);
                            } else if (gameStatus == 93) {
                                requestScene(95);
                            } else if (gameStatus == 96) {
                                requestScene(98);
                            } else {
                                requestScene(7);
                            }
                            break;
                            
                        default:
                            break;
                        }
                        
                        // The startup loader also does work on steps 8 and 15, which the switch
                        // above does not handle.
                        if (gameStatus == 96) {
                            if (initStep == 8) {
                                initPool();
                            } else if (initStep == 15) {
                                if (loginImage == null) {
                                    loginImage = loadImage("/renyijian.img");
                                }
                                // A non-numeric table entry throws NumberFormatException. The
                                // outer handler catches it and ends the frame before frameCounter
                                // is incremented.
                                loadedValue = Integer.parseInt(stringTable[184]);
                            }
                            // In 96, every step also calls loadSpriteData.
                            loadSpriteData();
                            System.out.println("lodingCount==" + initStep);
                        }
                    }
                    break;
                }
            
            case 82:
                if (isOkHeld()) {
                    updateActors();
                }
                paintScene(screen);
                updateCurtain();
                
                graphics.setColor(0);
                drawFrameSprites(graphics, Utils.panels[9][4], Utils.panels[9][5], 
                    Utils.panels[9][6], Utils.panels[9][7]);
                drawHudText(2078, graphics, 88, 
                    Utils.panels[9][5] + 16, Utils.panels[9][6], 17, 0xffffff);
                drawMenuItems(graphics, (byte) 0, (byte) 2, 0);
                
                if (isNewKey(0x10000) || isNewKey(0x100000) || isNewKey(0x200)) {
                    // Same restart sequence as in 66, but bonusTotal is left as it is.
                    resetGame();
                    Sprite.reset();
                    initLevel();
                    resetEnemies();
                    clearRound();
                    setScreen(61);
                } else if (isNewKey(0x20000)) {
                    setScreen(81);
                }
                Sprite.tick();
                break;
                
            case 87:
                setFlags(16);
                setScreen(56);
                break;
                
            case 90:
                drawTiledBackground();
                drawMeter(graphics, initStep, true);
                updateFade(inputMask);
                
                if (isSceneIdle()) {
                    switch (++initStep)
                    {
                    // Step 90 jumps to 99, so the next idle frame reaches 100 and parses the table
                    // entry.
                    case 90:
                        initStep = 99;
                        break;
                        
                    case 100:
                        loadedValue = Integer.parseInt(stringTable[184]);
                        break;
                        
                    default:
                        break;
                    }
                    loadSpriteData();
                }
                break;
                
            case 91:
                panelFlag = 200;
                drawTiledBackground();
                graphics.setClip(43, 56, 56, 200);
                graphics.setClip(0, 0, 176, 208);
                
                // Both values are scaled by 256: 17408 is 68 << 8 and 28672 is 112 << 8.
                currentEntry.srcX = 17408;
                currentEntry.srcY = 28672;
                currentEntry.draw(graphics);
                // The flag is set after drawing, so it only affects later frames.
                currentEntry.flags |= 0x10;
                drawMenuItems(graphics, (byte) 0, (byte) -1, 0);
                
                if (isNewKey(0x10000) || isNewKey(0x100000) || isNewKey(0x200)) {
                    setScreen(81);
                }
                break;
                
            case 97:
                {
                    drawLogo();
                    drawFrameSprites(graphics, centerX, centerY - maxScroll + panelFlag, 
                        layoutParam6, layoutParam7);
                    // Ten rows labelled 1 to 10, 18 px apart. The label 10 sits at centerY + 26 +
                    // 162.
                    for (byte row = 0; row < 10; row++)
                    {
                        drawNumber(digitImage, row + 1, digitImage.getHeight() / 2, 
                            digitImage.getHeight() / 2, centerX + 10, 
                            centerY + 24 + 2 + row * 18 - maxScroll + panelFlag, 
                            1, 20, screen);
                    }
                    
                    drawPanel(graphics, (byte) 8, -limitA + panelX);
                    drawMenuItems(graphics, (byte) -1, (byte) 2, limitA - panelX);
                    updateFade(inputMask);
                    
                    if (isSceneIdle() && isNewKey(0x20000)) {
                        requestScene(7);
                    }
                    break;
                }
                
            case 98: // Title, waiting for any key
                graphics.drawImage(logo, 88, 104, 3);
                // Keys are accepted from the seventh frame on, once effectTimer exceeds 5.
                if (effectTimer > 5) {
                    // Blink cycle of 7 frames: animFrame2 values 1 to 3 are hidden and 4 to 7 are
                    // shown, then it resets.
                    if (++animFrame2 > 3) {
                        drawTransformed(loginImage, 0, 0, loginImage.getWidth(), 
                            loginImage.getHeight(), 0, 88, 168, 17);
                    }
                    if (animFrame2 > 6) {
                        animFrame2 = 0;
                    }
                    if (hasNewKeys()) {
                        // The image is drawn only here, so it is dropped on leaving.
                        loginImage = null;
                        setScreen(7);
                    }
                }
                effectTimer++;
                // The cap stops the counter from growing and keeps the check above true.
                if (effectTimer > 100) {
                    effectTimer = 100;
                }
                break;
                
            case 100: // Ask whether to enable music
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                Utils.drawText(graphics, "\u662F\u5426\u5F00\u542F\u97F3\u4E50", 9056770, 0xffffff, 
                    88, Utils.panels[9][5], 17);
                graphics.drawString("\u662F", 1, 207, 36);
                graphics.drawString("\u5426", 175, 207, 40);
                
                if (isNewKey(0x10000)) {
                    // The left soft key sets keyPhase to 2 and the right one sets it to 0. Both
                    // continue to the startup loader 96.
                    keyPhase = 2;
                    setScreen(96);
                } else if (isNewKey(0x20000)) {
                    keyPhase = 0;
                    setScreen(96);
                }
                break;
                
            case 101:
                {
                    drawTiledBackground();
                    drawMeter(graphics, initStep, true);
                    graphics.drawImage(loadingImage, 88, 104, 3);
                    // This loader does not wait for isSceneIdle. Steps 6, 31 and 61 jump ahead to
                    // 30, 60 and 90. Counting from 0, it reaches 91 after 18 frames, and the meter
                    // leaps at each jump.
                    switch (++initStep)
                    {
                    case 2:
                        clearImages();
                        System.gc();
                        break;
                        
                    case 3:
                        num03Image = loadImage("/Num03.img");
                        break;
                        
                    case 6:
                        loadLevelImage(18, true);
                        actors2[18].image = images[18];
                        // The currentEntry made here is the one status 91 draws. Step 21 of the
                        // other loaders frees it and sets it to null, so 91 has to be entered
                        // through 101.
                        currentEntry = Sprite.spawn(18, 0, 0, 0, false);
                        initStep = 30;
                        break;
                        
                    case 31:
                        initStep = 60;
                        break;
                        
                    case 61:
                        initStep = 90;
                        break;
                        
                    case 100:
                        setScreen(91);
                        break;
                        
                    default:
                        break;
                    }
                    break;
                }
                
            case 111:
                screen.setColor(0);
                screen.fillRect(0, 0, logoY, boxY2);
                System.out.println(">>>>>>>>>>>>>>>>>>>..." + introState);
                
                switch (introState)
                {
                case 0:
                case 1:
                    if (loadLogoImages())
                    {
                        screen.drawImage(logoImage, logoY / 2 - logoImage.getWidth() / 2, 
                            boxY2 / 2 - logoImage.getHeight() - 5, 0);
                        logoImage.getWidth();
                        if (boxY2 > 128 && boxY2 <= 176) {
                            buttonImage.getHeight();
                        }
                    }
                    else
                    {
                        setMenuState(1);
                    }
                    // Without soundAsked, play goes straight to state 2 and the three logo images
                    // are dropped.
                    if (!soundAsked)
                    {
                        setMenuState(2);
                        logoImage = null;
                        backImage = null;
                        buttonImage = null;
                        break;
                    }
                    if (introState == 1)
                    {
                        if (loadSoundAskImage())
                        {
                            screen.drawImage(backgroundImage, 0, boxY2, 36);
                        }
                        else
                        {
                            screen.setColor(255, 255, 255);
                            screen.drawString("\u662F\u5426\u5F00\u542F\u97F3\u4E50", logoY / 2, 
                                boxY2 - 25, 33);
                            screen.drawString("\u662F", 1, boxY2 - 1, 36);
                            screen.drawString("\u5426", logoY - 1, boxY2 - 1, 40);
                        }
                    }
                    break;
                    
                case 2:
                    // If the background images do not load, the frame ends with actionPending
                    // cleared.
                    if (!loadBackgroundImages())
                    {
                        actionPending = false;
                        return;
                    }
                    if (actionPending)
                    {
                        paintMenu(screen);
                        return;
                    }
                    break;
                    
                default:
                    break;
                }
                break;
                
            case 112:
                {
                    try
                    {
                        Main.m_midlet.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                    }
                    catch (ConnectionNotFoundException connectionnotfoundexception)
                    {
                        connectionnotfoundexception.printStackTrace();
                    }
                    finally
                    {
                        // Music stops and the app quits whether platformRequest succeeds or
                        // throws.
                        stopMusic();
                        quitApp();
                    }
                    break;
                }
                
            case 113: // Quit confirmation
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(exitImage, (176 - exitImage.getWidth()) / 2, 
                    (208 - exitImage.getHeight()) / 2, 0);
                graphics.setColor(0xffffff);
                // Anchors 36 (BOTTOM | LEFT) and 40 (BOTTOM | RIGHT) pin the labels to the
                // soft-key corners.
                graphics.drawString("\u786E\u8BA4", 0, 207, 36);
                graphics.drawString("\u9000\u51FA", 176, 207, 40);
                
                // The left soft key opens the page and then quits. Any Throwable is swallowed, so
                // quitting always follows. The right soft key only quits.
                if (isNewKey(0x10000)) {
                    try
                    {
                        Main.m_midlet.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                    }
                    catch (ConnectionNotFoundException connectionnotfoundexception1)
                    {
                        connectionnotfoundexception1.printStackTrace();
                    }
                    catch (Throwable throwable)
                    {
                        // Any other failure still ends in quitting
                    }
                    stopMusic();
                    quitApp();
                    return;
                }
                if (isNewKey(0x20000)) {
                    stopMusic();
                    quitApp();
                    return;
                }
                break;
                
            default:
                break;
            }
            
            // Counted only when the switch finishes without an exception or an early return.
            frameCounter++;
        }
        catch (Exception exception)
        {
            // A failed frame is only logged. Soft-key forwarding below still runs.
            exception.printStackTrace();
        }
        
        // Forward newly pressed soft keys as key releases
        if (isNewKey(0x10000)) {
            keyReleased(-6);
        } else if (isNewKey(0x20000)) {
            keyReleased(-7);
        }
        
        graphics.setColor(0xffffff);
        graphics.setColor(0xff0000);
    }

}
