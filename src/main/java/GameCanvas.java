import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static DirectGraphics dg;

    private static String[] credits = {
            "发行商：",
            "蓝星互娱网络",
            "工作室",
            "开发商：",
            "青木游戏制作",
            "工作室",
            "客服电话：",
            "000-00000000",
            "客服邮箱：",
            "support@", "studio.example",
            "更多精彩请访问",
            "http://www.", "studio.example",
            "非常感谢您的使用！"};

    private static boolean debugFlag;
    private static String[] imageNames;
    private static String[] heroImageNames;
    private static byte[][] heroImageIndexes;
    static final int imageCount;
    public static Image[] images;
    public static Image backgroundImage2;
    static Sprite2[] actors2;
    static byte[] byteData;
    static int[] intData;
    static short[] triggerRects;
    private static int drawCurtain;
    static Actor[] actors;
    static short[] actorNext;
    private static short[] actorPrev;
    static int activeHead;
    private static int freeHead;
    private static short[] drawNext;
    private static int cursor;
    private static int[] actorIds;
    private static int actorCount;
    static int roundCount;
    private static int entryCount;
    private static short[] sequenceLengths;
    private static byte[] sequenceSizes;
    private static short[][] sequenceActors;
    static byte[][][] entryFrames;
    static int currentSequence;
    static int sequenceStep;
    static int sequenceTime;
    private static int sequenceTrigger;
    private static Actor currentActor;
    private static boolean sequenceActive;
    static int cameraX;
    static int cameraY;
    private static short[] viewRect;
    private static int triggerCount;
    static int[] triggerFlags;
    private static int difficulty;
    private static short[] triggerSlots;
    private static int updateCount;
    private static int forcedTrigger;
    static int leftStartX;
    private int leftStartY;
    static int rightStartX;
    private int rightStartY;
    static Actor leftBadge;
    static Actor rightBadge;
    private Image sceneBackground;
    public static int backgroundWidth;
    private static int backgroundHeight;
    static boolean paused;
    private static long lastFrameTime;
    private boolean firstRun;
    private Image barFillImage;
    private Image barBackImage;
    private Image barEdgeImage;
    private int barWidth;
    private Image rowBarImage;
    private int rowHeight;
    private Image gaugeImage;
    private int cursorY;
    private static Image digitImage;
    private Image num03Image;
    private static Image cornerImage;
    private Image killImage;
    private int killHalfWidth;
    private int killHeight;
    private Image backgroundBuffer;
    static int gaugeLeft;
    static int gaugeMax;
    static boolean drawingHud;
    static int leftHero;
    static int rightHero;
    private static short[] barPositions;
    private static int barJitterA;
    private static int barJitterB;
    private int[] menuOffsets;
    static boolean[] flags;
    static int attackCooldown;
    private static short[] slotY;
    private static short[] slotX;
    private static int comboState;
    private static int timerIcon;
    private static int lastComboCount;
    static int bestCombo;
    private static int bonusTotal;
    private static int bonusB;
    private static int bonusC;
    private static int bonusD;
    static int attackDelay;
    static boolean attackLocked;
    static int roundResult;
    static boolean[] buttonDown;
    static int bgRed;
    static int bgGreen;
    static int bgBlue;
    static boolean flashPending;
    static boolean waveActive;
    static short[][] enemyWaves;
    static short[][] enemyWaveData;
    private static int waveIndex;
    private static int waveStep;
    private static int waveRepeat;
    private static boolean waveReady;
    private static int tutorialStep;
    static int curtainHeight;
    static boolean hasPendingSound;
    static boolean[] curtainFlags;
    static int stageScreen;
    private static int[] levelScores;
    static boolean busy;
    static int hintIndex;
    private static Actor hintActor;
    private static int flags2;
    static short[][] hintSteps;
    static int hintStride;
    private static int frameCounter2;
    static int currentScene;
    static int frameCounter;
    static Graphics screenGraphics;
    private int cursorOffset;
    private boolean debugLog;
    private static int mainMenuState;
    private static int menuCursor;
    private static Image[] introFrames;
    private int introTick;
    private static Font font;
    private static boolean musicEnabled;
    private static int pressedKeys2;
    private static int pressedKeys1;
    private static int pressedKeys3;
    private static int lastKeys;
    private static int newKeys;
    private static int pressTimer;
    private static int tappedKeys;
    private static int pendingKeys;
    private static int pressCounter;
    private static int[] keyQueue;
    private static int queueTail;
    private static int queueHead;
    private static byte[] compressedData;
    private static int offsetCount;
    public static String[] stringTable;
    private static byte[] spriteFlags;
    private static String[] hudStrings;
    private static String[] messageStrings;
    private static DataInputStream dataStream;
    private static Actor firstEntry;
    private Image background;
    private Image menuBackground;
    private byte frameIndex;
    private byte frameTick;
    private short[] frameDelays;
    private Image bar;
    private Actor currentState;
    private static Actor currentEntry;
    private static int[] itemWidths;
    private static int[] scrollOffsets;
    private static boolean[] itemChecked;
    private static boolean sceneChangePending;
    private static boolean sceneChangeDone;
    private static boolean fadingOut;
    private static int inputMask;
    private static int loadingProgress;
    private Image panel;
    private int panelWidth;
    private int panelHeight;
    private Image commandStrImage;
    private Image commandBackImage;
    private byte commandX;
    private byte commandY;
    private Image frameLeft;
    private Image grayBoxImage;
    private int grayBoxWidth;
    private int grayBoxHeight;
    private static Image leftFillImage;
    private static Image digitImage2;
    private static Image numberImage;
    private Image dotImage;
    private byte dotSpacing;
    private byte dotSize;
    private static byte resetFlag;
    private Image frameImage;
    private Image highlight;
    private int highlightW;
    private int highlightH;
    private Image itemsImage;
    private static byte[] cellTypes;
    private static boolean[] cellVisible;
    private static boolean[] cellActive;
    private static boolean[] cellLocked;
    private static boolean[] cellFlagged;
    private static byte effectTimer2;
    private static byte flashState;
    private static byte delay;
    private static byte menuLimit;
    private static byte menuDirection;
    private static boolean busy2;
    static int choice;
    private static int pulseCount;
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
    private static int loadingText;
    private static int fadeTimer;
    private static int endTick;
    private static byte cursor2;
    private static Image loadingImage;
    private Image logo;
    private static int effectTimer;
    private static Image popupImage;
    private static byte animFrame2;
    private Image loginImage;
    private boolean touched;
    private boolean wasTouched;
    private byte[] rowOffsets;
    private static byte index;
    private byte choice2;
    private static int maxScroll;
    private static int limitA;
    private static int panelX;
    private static int panelFlag;
    private static int accel;
    private static int layoutParam0;
    private static int layoutParam1;
    private static int layoutParam2;
    private static int layoutParam3;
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
    private final int[][] dotPositions;
    private final int dotCount;
    private static int currentTrack;
    private static Player player;
    private static String[] bgmNames;
    private static int keyPhase;
    private static int trackIndex;
    private static int loopCount;
    private int logoY;
    private int boxY2;
    private static boolean musicActive;
    private static boolean actionPending;
    private static boolean introPending;
    private static boolean awaitingKey;
    private Image backgroundImage;
    private static int introState;
    private String resourceDir;
    private static boolean soundAsked;
    private Image logoImage;
    private Image backImage;
    private Image buttonImage;
    private int cursorMinY;
    private int cursorDelta;
    private long lastAnimTime;
    private static int frameDelay;
    private Image listImage;
    private Image listBackImage;
    private Image bgImage;
    private Image[] logoFrames;
    private static int animFrame;
    private int[] optionYs;
    private int[] optionXs;
    private int[] speedTable;
    private int[] offsetTable;
    private int[][] animTable;

    static {
        String[] backgroundPaths = {"/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b3_2", "/b3_1", "/b3_2", "/b3_1", "/b3_2", "/b3_1",
                "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2", "/b1_1", "/b1_2"};
        byte[] backgroundKinds = {0, 0, 0, 2, 1, 1, 1, 2, 0, 2};
        imageNames = new String[]{"hero01.img", "hero02.img", "hero03.img", "hero04.img", "hero05.img", "hero06.img",
                "hero01_skill.img", "hero02_skill.img", "hero03_skill.img", "hero04_skill.img", "hero05_skill.img",
                "hero06_skill.img", "anniu.img", "word.img", "light.img", "Ui01.img", "duihua.img", "lian.img",
                "win_hero01.img", "lowermenu.img"};
        heroImageNames = new String[]{"hero01_01.img", "hero02_01.img", "hero03_01.img", "hero04_01.img", "hero05_01.img",
                "hero06_01.img"};
        heroImageIndexes = new byte[][]{{6, 14}, {7, 14}, {8, 14}, {9, 14}, {10, 14}, {11, 14}};
        // imageCount is fixed here from the number of image names, and the images array is sized
        // to match.
        images = new Image[imageCount = imageNames.length];
        roundCount = 0;
        viewRect = new short[4];
        forcedTrigger = -1;
        digitImage = null;
        leftHero = 0;
        rightHero = 1;
        barPositions = new short[2];
        barJitterA = 0;
        barJitterB = 0;
        flags = new boolean[2];
        slotY = new short[]{8, 3, 8, 3};
        slotX = new short[]{25, 30, 150, 145};
        buttonDown = new boolean[2];
        waveActive = false;
        enemyWaves = new short[0][];
        enemyWaveData = new short[0][];
        waveReady = false;
        hasPendingSound = false;
        curtainFlags = new boolean[2];
        stageScreen = 0;
        levelScores = new int[6];
        short[] menuRowY = {20, 74, 166, 222};
        short[] menuColumnX = {60, 180};
        frameCounter2 = 0;
        frameCounter = 0;
        introFrames = new Image[3];
        font = Font.getFont(0, 0, 8);
        Font.getFont(0, 1, 16);
        musicEnabled = true;
        String[] promptTexts = {"连接中，请稍后", "连接成功",
                "连接失败", "输入信息有误",
                "确定退出游戏？", " 是否开启声音？",
                "返回主菜单？"};
        keyQueue = new int[6];
        byte[] stepCounts = {4, 3, 4, 8, 4, 4, 4, 4, 3, 3};
        itemChecked = new boolean[3];
        sceneChangePending = false;
        sceneChangeDone = false;
        fadingOut = false;
        loadingProgress = 0;
        resetFlag = 0;
        cellTypes = new byte[6];
        cellVisible = new boolean[6];
        cellActive = new boolean[6];
        cellLocked = new boolean[6];
        cellFlagged = new boolean[6];
        effectTimer2 = 0;
        flashState = 0;
        delay = 0;
        menuLimit = 0;
        menuDirection = -1;
        busy2 = false;
        choice = 0;
        pulseCount = 0;
        needsRelayout = true;
        listHeight = 0;
        loadCounterA = 0;
        loadCounterB = 0;
        itemIndex = 0;
        costumeIndex = 0;
        roundDone = false;
        scoreLeft = 0;
        scoreRight = 0;
        initStep = 0;
        loadedValue = 0;
        loadingText = 0;
        fadeTimer = 0;
        endTick = 5;
        cursor2 = 0;
        effectTimer = 0;
        animFrame2 = 0;
        index = 0;
        currentTrack = -1;
        player = null;
        bgmNames = new String[]{"/game_cg", "/game_menu", "/game_win", "/game_lost", "/game_01", "/game_01", "/game_01",
                "/game_01", "/game_01", "/game_01"};
        keyPhase = 2;
        String[] audioTypes = {"audio/x-wav", "audio/mpeg"};
        String[] soundPaths = {"/atk.wav", "/ding.wav", "/Subatk.wav", "/MenuChoose.wav", "/OKChoose.wav"};
        musicActive = false;
        actionPending = true;
        introPending = true;
        awaitingKey = false;
        soundAsked = true;
        frameDelay = 40;
        animFrame = 0;
    }

    // True when the image index belongs to one of the two selected heroes.
    private static boolean matchesStage(int value) {
        // Row i lists the image indexes hero i needs: its skill sheet at 6 + i and index 14, which
        // every hero shares.
        for (int i = 0; i < heroImageIndexes.length; i++) {
            if (leftHero == i || rightHero == i)
                for (int j = 0; j < heroImageIndexes[i].length; j++) {
                    if (heroImageIndexes[i][j] == value) return true;
                }
        }
        return false;
    }

    private static void initActorPool() {
        actors = new Actor[50];
        actorNext = new short[50];
        actorPrev = new short[50];
        drawNext = new short[50];
        actorIds = new int[50];
        for (int i = 0; i < 50; i++)
            actors[i] = new Actor();
        resetPool();
    }

    // Puts every slot on the free list; unnamed actors get negative ids whose low 6 bits give the slot.
    private static void resetPool() {
        actorCount = 0;
        for (int i = 0; i < 50; i++) {
            actorNext[i] = (short) (i + 1);
            actorPrev[i] = (short) (i - 1);
            actors[i].poolIndex = -1;
            actors[i].reset();
            // Each id starts as -slot - 64, so slot 5 gets -69 and -(-69) & 0x3f gives 5 back. The
            // pool size of 50 must stay at or below 64, or two slots would share the same low 6
            // bits.
            actorIds[i] = -i - 64;
        }
        actorPrev[0] = -1;
        actorNext[49] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    static Actor allocActor(int id, boolean force) {
        short slot;
        if ((slot = (short) freeHead) < 0)
            return null;
        // A level id (>= 0) only spawns while its trigger holds no slot, unless force is set.
        // Negative ids always take a new generated id. triggerSlots must be allocated before the
        // first call.
        if ((id < 0 || force || triggerSlots[id] < 0) && actors[slot].activate(slot, id)) {
            if (id >= 0)
                triggerSlots[id] = slot;
            else
                id = actors[slot].id = actorIds[slot];
            // Unlink the slot from the head of the free list, then push it onto the head of the
            // active list. Newest actors are therefore updated first.
            if ((freeHead = actorNext[slot]) >= 0)
                actorPrev[freeHead] = -1;
            actorNext[slot] = (short) activeHead;
            if (activeHead >= 0)
                actorPrev[activeHead] = slot;
            activeHead = slot;
            actorCount++;
            // Only level-placed actors pull their data from the level tables.
            if (id >= 0)
                actors[slot].loadFromLevel();
            return actors[slot];
        }
        return null;
    }

    static Actor freeActor(int slot) {
        try {
            // An actor that refuses release stays linked and active.
            if (!actors[slot].release())
                return null;
            int id;
            if ((id = actors[slot].id) >= 0)
                triggerSlots[id] = -1;
            else
                actorIds[slot] -= 64;
            // Standard doubly linked removal. With no previous slot, the freed slot was the active
            // head.
            if (actorPrev[slot] >= 0)
                actorNext[actorPrev[slot]] = actorNext[slot];
            else
                activeHead = actorNext[slot];
            if (actorNext[slot] >= 0)
                actorPrev[actorNext[slot]] = actorPrev[slot];
            actorPrev[slot] = -1;
            // The freed slot goes back to the head of the free list, so it is the next one
            // allocated.
            actorNext[slot] = (short) freeHead;
            if (freeHead >= 0)
                actorPrev[freeHead] = (short) slot;
            freeHead = slot;
            actorCount--;
            return actors[slot];
        } catch (Exception exception) {
            return null;
        }
    }

    private static Actor findActor(int id) {
        int slot;
        if (id >= 0) {
            slot = triggerSlots[id];
        } else {
            // Only ids that exactly equal the slot's current id resolve. Stale negative ids give
            // null.
            int candidate = -id & 0x3f;
            slot = id == actorIds[candidate] ? candidate : -1;
        }
        if (slot < 0) {
            // A level id with no live actor is spawned on demand with force set, so sequence
            // lookups can create actors. This still returns null if the pool is full or activate
            // refuses.
            if (id >= 0)
                return allocActor(id, true);
            return null;
        }
        return actors[slot];
    }

    private static void endSequence() {
        currentSequence = -1;
        sequenceStep = -1;
        short slot;
        // Flag 0x40 is set on the trigger that ran the sequence, and that trigger's actor is
        // freed.
        if ((slot = triggerSlots[sequenceTrigger]) >= 0) {
            triggerFlags[sequenceTrigger] |= 0x40;
            freeActor(actors[slot].poolIndex);
        }
        sequenceTrigger = -1;
        currentActor = null;
        sequenceActive = false;
        debugFlag = false;
        forcedTrigger = -1;
    }

    private static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
    }

    private static void resetGame() {
        resetPool();
        updateCount = 0;
        // The pool reset drops every actor, so all trigger slots are cleared too. Every level
        // trigger becomes eligible to spawn again on the next update.
        for (int i = 0; i < triggerCount; i++)
            triggerSlots[i] = -1;
        currentSequence = -1;
        sequenceStep = -1;
        sequenceTrigger = -1;
        currentActor = null;
        sequenceActive = false;
        resetCamera();
        viewRect[0] = 0;
        viewRect[1] = 0;
        viewRect[2] = 0;
        viewRect[3] = 0;
        System.gc();
    }

    private static void updateActors() {
        int slot = activeHead;
        if (hasFlag(1) && !busy) {
            short[] step = hintSteps[hintIndex + leftHero * hintStride];
            if (hintActor.action != 17) {
                if (step[0] == 0) {
                    if (Actor.player.stunTime == 0) {
                        // Step values 30 and 40 stand for the 16384 and 32768 key bits. Any other
                        // value n tests bit 4 + n, so n = 2 checks 64.
                        if (step[1] == 30) {
                            if (isHeld(Actor.player, 16384))
                                confirmAction();
                        } else if (step[1] == 40) {
                            if (isHeld(Actor.player, 32768))
                                confirmAction();
                        } else if (isHeld(Actor.player, 1 << (4 + step[1])))
                            confirmAction();
                    }
                } else if (Actor.player.posX < Actor.opponent.posX) {
                    hintActor.setAction(step[2], false);
                    if (Actor.player.action == step[1])
                        confirmAction();
                } else if (step.length > 3) {
                    hintActor.setAction(step[4], false);
                    if (Actor.player.action == step[3])
                        confirmAction();
                } else if (Actor.player.action == step[1])
                    confirmAction();
            }
        }
        // The next slot is saved first, as an actor may free itself while updating.
        for (; slot >= 0; slot = cursor) {
            // The next slot must be read before update(), because the actor may free itself and
            // relink its slot into the free list.
            cursor = actorNext[slot];
            actors[slot].update();
        }
        if (currentSequence >= 0) {
            // Setup runs on the first update of a sequence. It clears every actor's order and then
            // numbers the participants in list order. A sequence of length 4 ends on its fourth
            // update, by which point sequenceTime has reached 9.
            if (sequenceStep < 0) {
                for (int i = activeHead; i >= 0; i = actorNext[i])
                    actors[i].sequenceOrder = -1;
                sequenceStep = 0;
                sequenceTime = 0;
                for (int i = 0; i < sequenceSizes[currentSequence]; i++) {
                    Actor actor = findActor(sequenceActors[currentSequence][i]);
                    actor.sequenceOrder = i;
                    actor.stepTimer = 0;
                    actor.stepIndex = 0;
                    actor.startSequence();
                }
                sequenceStep = 1;
                sequenceTime = 3;
                sequenceActive = true;
                sequenceActive = true;
            } else {
                sequenceTime += 3;
                if (++sequenceStep >= sequenceLengths[currentSequence])
                    endSequence();
            }
        }
        // Spawn level triggers that are in view, or the forced one.
        for (int i = 0; i < triggerCount; i++) {
            int flagsOfTrigger = triggerFlags[i];
            if (triggerSlots[i] < 0) {
                boolean inView = true;
                // Flag 0x10 treats the trigger as always in view and skips the rectangle test.
                // triggerRects holds four shorts per trigger, starting at i * 4.
                if ((flagsOfTrigger & 0x10) == 0) {
                    short[] rect = Actor.tempRect;
                    rect[0] = triggerRects[i << 2];
                    rect[1] = triggerRects[(i << 2) + 1];
                    rect[2] = triggerRects[(i << 2) + 2];
                    rect[3] = triggerRects[(i << 2) + 3];
                    inView = DataLoader.intersects(viewRect, rect);
                }
                // A trigger spawns when it is in view and flags 4 and 0x400 are both clear.
                // Otherwise it spawns only if it is the forced trigger, and never while 0x400 is
                // set.
                if (!(inView && (flagsOfTrigger & 4) == 0 && (flagsOfTrigger & 0x400) == 0)) {
                    if (forcedTrigger != i || (flagsOfTrigger & 0x400) != 0)
                        continue;
                }
                // If the pool is full this fails silently. The trigger's slot stays negative, so
                // the spawn is retried on the next update.
                allocActor(i, false);
            }
        }
        updateCount++;
    }

    private void initLevel() {
        // This centres the background on the 176-pixel screen. A 352-pixel background gives
        // cameraX 88. Because of precedence the shift applies to the difference.
        cameraX = backgroundWidth - 176 >> 1;
        cameraY = 0;
        leftStartY = 178;
        rightStartY = 178;
        leftStartX = cameraX + 44;
        rightStartX = cameraX + 176 - 44;
        Actor.prepareScene();
        // Positions are 8.8 fixed point, hence << 8. Heroes start 44 px in from each screen edge.
        Actor actor0 = Actor.spawn(0 + leftHero, 0, leftStartX << 8, leftStartY << 8, false);
        Actor actor1;
        // Flags 8 and 32 leave only one hero, so actor1 stays null. Every use of actor1 below
        // repeats the same check.
        if (!hasFlag(8) && !hasFlag(32)) {
            actor1 = Actor.spawn(0 + rightHero, 0, rightStartX << 8, rightStartY << 8, true);
            if (!hasFlag(16)) {
                // 512, 4096 and 44544 are 2, 16 and 174 pixels in 8.8 fixed point, placing the
                // badges near the two top corners.
                leftBadge = Actor.spawn(17, leftHero, 512, 4096, true);
                leftBadge.layer = 11;
                rightBadge = Actor.spawn(17, rightHero, 44544, 4096, false);
                rightBadge.layer = 11;
            }
        } else {
            actor1 = null;
        }
        // Flag 16 skips both the badges and the side placement of the heroes.
        if (!hasFlag(16)) {
            actor0.placeLeft();
            if (!hasFlag(8) && !hasFlag(32)) {
                actor1.placeRight();
            }
        }
        Actor.sceneReady = true;
    }

    private void paintScene(Graphics graphics) {
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.drawImage(this.sceneBackground, -cameraX, 0, 0);
        // The left half of the background is drawn a second time, starting halfway across the
        // first copy.
        drawRegion(this.sceneBackground, 0, 0, backgroundWidth >> 1, backgroundHeight, 2, -cameraX + (backgroundWidth >> 1), 0, 0);
        // Build the draw list, sorted by ascending layer.
        int first = -1;
        for (int slot = activeHead; slot >= 0; slot = actorNext[slot]) {
            int layer;
            // Actors with a negative layer stay active but are never drawn.
            if ((layer = actors[slot].layer) >= 0) {
                int next = first;
                int prev = -1;
                // Insertion stops before the first entry whose layer is equal or higher. The
                // active list runs newest to oldest, so among equal layers older actors end up
                // drawn first, underneath.
                for (; next >= 0 && actors[next].layer < layer; next = drawNext[next])
                    prev = next;
                if (prev < 0)
                    first = slot;
                else
                    drawNext[prev] = (short) slot;
                drawNext[slot] = (short) next;
            }
        }
        // This reuses the same cursor field as the update loop. That works only because painting
        // and updating never overlap.
        cursor = first;
        boolean flashDone = false;
        boolean hintDrawn = false;
        while (cursor >= 0) {
            screenGraphics.setClip(0, 0, 176, 208);
            // The flash fill happens at most once per frame, just before the first actor above
            // layer 10. Badges use layer 11, so they are drawn over it. If no actor is above layer
            // 10, flashPending is not consumed.
            if (!flashDone && actors[cursor].layer > 10) {
                flashDone = true;
                if (Actor.typeSlots[19] != -1 && flashPending) {
                    screenGraphics.setColor(bgRed, bgGreen, bgBlue);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    flashPending = false;
                }
            }
            // Type 19 actors are never painted here, and scenes 11, 77 and 78 paint no actors at
            // all.
            if (actors[cursor].type != 19 && currentScene != 11 && currentScene != 78 && currentScene != 77) {
                // The hint text is drawn once per frame, just before the first of the two selected
                // heroes.
                if ((actors[cursor].type == leftHero || actors[cursor].type == rightHero) && !hintDrawn && hasFlag(1)) {
                    if (hintActor.action != 17) {
                        if (!busy) {
                            drawHudText(2062 + hintIndex, screenGraphics, 88, (hintActor.posY >> 8) + 5, 166, 17, 16776960);
                        } else {
                            drawHudText(2062 + hintIndex, screenGraphics, 88, (hintActor.posY >> 8) + 5, 166, 17, 16776960);
                        }
                    }
                    hintDrawn = true;
                }
                actors[cursor].paint(graphics);
            }
            cursor = drawNext[cursor];
        }
        screenGraphics.setClip(0, 0, 176, 208);
    }
}
