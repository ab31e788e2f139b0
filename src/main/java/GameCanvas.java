/*
 * Runs a two-fighter game's screens from one thread. run plays the intro and then repaints about
 * every 80 ms. Each paint takes one buffered key state and runs the branch for currentScene, which
 * draws that screen and may move on through setScreen or requestScene. setScreen copies the
 * screen's layout row from Tools.layouts and starts the slide-in that updateFade plays;
 * requestScene starts the slide-out that ends in setScreen. Fights use a pool of 50 Sprite actors
 * kept in linked free and active lists and fed by level triggers and scripted sequences, which
 * updateLoading reads from resource files over many frames. Music goes through a single MIDI
 * Player that playTrack replaces and stopMusic closes, and keyPhase holds the volume step.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Main game canvas: key-state tracking, level and string table loading, text drawing helpers
 * and scene control. Its paint runs one frame of a state machine keyed by currentScene. The screen
 * is 176x208 with its centre at 88,104. Key bits are read as new presses. 0x100000, 0x10000 and
 * 0x200 confirm, 0x20000 goes back, and 0x10000 and 0x20000 are the left and right soft keys.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Wrapper around the Graphics passed to the current paint, fetched again at the start of every
     * paint. drawTransformed uses it for flipped and rotated blits, so those only work after a
     * paint has begun.
     */
    private static DirectGraphics dg;

    /**
     * Lines of the credits screen 6. drawWrappedText starts each entry on a new line, so long
     * values are split across two entries to fit the text box.
     */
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
    /**
     * Resource names indexed by image slot. images has one entry per name, and loadLevelImage
     * fills images[i] from imageNames[i]. heroImageIndexes, Sprite.isPreloaded and the fixed slot
     * numbers used in paint and updateLoading all refer to these positions.
     */
    private static String[] imageNames;
    private static String[] heroImageNames;
    /**
     * For each hero id, the extra image slots that hero needs. matchesStage reads only the rows of
     * leftHero and rightHero.
     */
    private static byte[][] heroImageIndexes;
    static final int imageCount;
    public static Image[] images;
    /**
     * Loaded only when leftHero equals rightHero, from heroImageNames[leftHero]. resetLevel drops
     * it again.
     */
    public static Image mirrorHeroImage;
    /**
     * One Sprite2 per entry of /a.bin, filled by loadSpriteData. An entry whose flag byte has the
     * high bit set holds the same object as an earlier entry, so setting image on one of them
     * changes both.
     */
    static Sprite2[] animations;
    /**
     * Level block 0 of /c.bin, read at loading step 71 and parsed by loadLevelTables at step 99.
     */
    static byte[] byteData;
    /**
     * Byte offset in byteData where each trigger's record begins, one entry per trigger.
     */
    static int[] intData;
    /**
     * Four shorts per trigger, stored from index trigger << 2. updateActors copies them into
     * Sprite.tempRect and tests them against viewRect to decide whether the trigger is in view.
     */
    static short[] triggerRects;
    private static int spriteEntryCount;
    /**
     * Fixed pool of 50 sprites created once by initActorPool. A slot number is the array index,
     * and it is also the link value stored in actorNext, actorPrev and drawNext.
     */
    static Sprite[] actors;
    /**
     * Forward links of two lists that share these arrays: the free list from freeHead and the
     * active list from activeHead. resetPool, allocActor and freeActor only move slots between
     * them, so each slot is on one list, and -1 ends a list.
     */
    static short[] actorNext;
    /**
     * Backward links of the same two lists, which let freeActor unlink any slot without walking
     * the list.
     */
    private static short[] actorPrev;
    static int activeHead;
    private static int freeHead;
    /**
     * Separate next links used only by paintScene to chain active actors by layer, so building the
     * draw order leaves the update order in actorNext unchanged.
     */
    private static short[] drawNext;
    /**
     * Next slot to visit. It is saved before each actor runs, so an actor that frees itself does
     * not break the walk. updateActors and paintScene both use it.
     */
    private static int cursor;
    /**
     * Per-slot id given to actors allocated without a trigger. Values start at -slot - 64, and
     * freeActor lowers them by 64 on each release, so an id kept from an earlier occupant no
     * longer matches in findActor.
     */
    private static int[] actorIds;
    private static int actorCount;
    static int roundCount;
    private static int entryCount;
    /**
     * Per sequence, from loadLevelTables: sequenceLengths is how many ticks it lasts,
     * sequenceSizes how many actors take part, sequenceActors their ids, and entryFrames eight
     * bytes per frame for each actor.
     */
    private static short[] sequenceLengths;
    private static byte[] sequenceSizes;
    private static short[][] sequenceActors;
    static byte[][][] entryFrames;
    /**
     * Index of the running scripted sequence, or -1 when there is none. sequenceStep -1 with a
     * valid sequence means the next updateActors still has to set the sequence up.
     */
    static int currentSequence;
    static int sequenceStep;
    static int sequenceTime;
    private static int sequenceTrigger;
    private static Sprite currentActor;
    private static boolean sequenceActive;
    static int cameraX;
    static int cameraY;
    /**
     * Rectangle that trigger rectangles are tested against in updateActors. resetGame and
     * resetLevel set all four values to 0.
     */
    private static short[] viewRect;
    private static int triggerCount;
    /**
     * Per-trigger bit flags read from the level. 0x10 spawns without the view test, 4 and 0x400
     * stop the in-view spawn, 0x400 also blocks the forced spawn, and endSequence adds 0x40.
     */
    static int[] triggerFlags;
    private static int difficulty;
    /**
     * Pool slot holding each trigger's actor, or -1 when the trigger has none. allocActor sets it
     * and freeActor clears it.
     */
    private static short[] triggerSlots;
    private static int updateCount;
    /**
     * Trigger spawned even while out of view, unless its 0x400 flag is set; -1 when none.
     */
    private static int forcedTrigger;
    static int leftStartX;
    private int leftStartY;
    static int rightStartX;
    private int rightStartY;
    static Sprite leftBadge;
    static Sprite rightBadge;
    private Image sceneBackground;
    /**
     * Width of the whole fight map, twice the background image, because paintScene draws the image
     * and then a mirrored copy beside it.
     */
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
    private int rowBarWidth;
    private Image gaugeImage;
    private int gaugeWidth;
    private static Image digitImage;
    private Image num03Image;
    private static Image cornerImage;
    private Image killImage;
    private int killHalfWidth;
    private int killHeight;
    private Image backgroundBuffer;
    /**
     * Trailing widths of the two gauge overlays. drawHud grows each one pixel per draw until it
     * reaches the gauge's current width.
     */
    static int gaugeLeft;
    static int gaugeMax;
    static boolean drawingHud;
    static int leftHero;
    static int rightHero;
    /**
     * Trailing edges of the two health bars: [0] is the left edge of the left bar's background and
     * [1] is the width of the right bar's background. drawHud moves them one pixel per frame
     * toward the fill, so lost health stays visible for a moment.
     */
    private static short[] barPositions;
    private static int leftDrainDelay;
    private static int rightDrainDelay;
    private int[] menuOffsets;
    static boolean[] flags;
    static int attackCooldown;
    /**
     * Screen positions of the win markers, two per side: indexes 0 and 1 for the left fighter, 2
     * and 3 for the right.
     */
    private static short[] slotY;
    private static short[] slotX;
    private static int comboState;
    /**
     * Frame of animations[15] drawn after the combo count. drawHud switches it between 4 and 3, so
     * a new hit shows frame 4 for one draw.
     */
    private static int timerIcon;
    private static int lastComboCount;
    static int bestCombo;
    private static int bonusTotal;
    private static int comboBonus;
    private static int timeBonus;
    private static int hpBonus;
    static int attackDelay;
    static boolean attackLocked;
    /**
     * Round outcome read by playResultAnimation. updateTimer sets 0 when the left fighter leads at
     * time-out, 1 when the right leads and 2 on equal health.
     */
    static int roundResult;
    /**
     * When both entries are true and no script is running, updateRound ends the round and moves to
     * screen 65.
     */
    static boolean[] buttonDown;
    /**
     * Colour that paintScene fills below the layer 11 actors while flashPending is set.
     * updateRound copies it from enemyWaveData on each frame of a script.
     */
    static int bgRed;
    static int bgGreen;
    static int bgBlue;
    static boolean flashPending;
    static boolean waveActive;
    /**
     * Script steps as {ticks to wait, repetitions}. enemyWaveData holds one {red, green, blue} row
     * per step. Both start empty.
     */
    static short[][] enemyWaves;
    static short[][] enemyWaveData;
    private static int waveIndex;
    private static int waveStep;
    private static int waveRepeat;
    private static boolean waveReady;
    private static int lastDigitX;
    /**
     * Height of each black bar, one from the top and one from the bottom of the 208-pixel screen.
     * 104 covers the screen and 0 leaves it open.
     */
    static int curtainHeight;
    static boolean hasPendingSound;
    /**
     * Replaced by a fresh two-entry array in initCurtain. Screen 62 waits until both entries are
     * true before it shows the round word.
     */
    static boolean[] curtainFlags;
    /**
     * Zero-based stage of the stage run in mode 4, from 0 to 5. It indexes levelScores to find the
     * next opponent.
     */
    static int stageScreen;
    /**
     * Opponent hero ids for the six stages, filled by drawSlots when the opponent roll ends. Entry
     * 0 is the rolled opponent, and entries 1 to 5 are distinct random others.
     */
    static int[] levelScores;
    /**
     * Set once the tutorial has counted hintStride steps; updateActors then stops checking steps.
     */
    static boolean busy;
    static int hintIndex;
    private static Sprite hintActor;
    private static int modeFlags;
    /**
     * Tutorial rows, hintStride rows per hero, read by loadItems. A row starting with 0 names a
     * key to press; other rows name the action to perform and the action hintActor shows.
     */
    static short[][] hintSteps;
    static int hintStride;
    private static int loadStep;
    /**
     * Screen number that selects paint's branch. Change it through setScreen so the per-screen
     * setup runs, or through requestScene to slide out first.
     */
    static int currentScene;
    /**
     * Paints since the last setScreen, used for blinking and for the curtain's speed.
     */
    static int frameCounter;
    static Graphics screenGraphics;
    /**
     * Screen seen by the previous paint. It starts at -99, which no screen uses, so the first
     * paint counts as a screen change.
     */
    private int cursorOffset;
    /**
     * Set by hideNotify. While it is set, paint draws only a prompt and keyPressed ignores every
     * key except pound, which clears it and restarts the music.
     */
    boolean debugLog;
    /**
     * Paints spent on screen 65; after 60 the game moves on.
     */
    private static int elapsed;
    /**
     * Screen to return to from the pause menu 11 and from screens 77 and 78.
     */
    private static int mainMenuState;
    private static int menuCursor;
    private static Image[] introFrames;
    private int introTick;
    private static Font font;
    private static boolean musicEnabled;
    /**
     * Keys posted for the computer-controlled fighter, read by isTapped, isPressed and isDown for
     * any sprite other than playerA.
     */
    private static int aiPressedKeys;
    private static int aiTappedKeys;
    private static int aiDownKeys;
    /**
     * Key mask applied on the previous paint. newKeys holds only the bits that were not set then.
     */
    private static int lastKeys;
    private static int newKeys;
    private static int pressTimer;
    /**
     * Keys that completed a double tap, set only on the paint where the second press lands.
     */
    private static int tappedKeys;
    /**
     * Keys of the last fresh press, waiting for the same keys to come again within four paints.
     */
    private static int pendingKeys;
    private static int pressCounter;
    /**
     * Live key mask updated by keyPressed and keyReleased. Each change is also queued, so a press
     * shorter than one frame is still seen by paint.
     */
    private static int currentKeys;
    private static int[] keyQueue;
    private static int queueTail;
    private static int queueHead;
    /**
     * End offsets of the blocks in /c.bin, four bytes each, read by updateLoading.
     */
    private static byte[] compressedData;
    private static int offsetCount;
    /**
     * All strings from /s.bin by index. loadTextStrings and loadHudStrings move entries 2010 to
     * 2061 and 2062 to 2101 into their own arrays and null them here, so those indexes must be
     * read through drawTextString and drawHudText.
     */
    public static String[] stringTable;
    private static byte[] spriteFlags;
    private static String[] hudStrings;
    private static String[] messageStrings;
    private static DataInputStream dataStream;
    /**
     * Menu sprite of type 19, spawned at loader step 62. Most menu screens reuse it for the frame,
     * the selection grid and the icon reveal.
     */
    private static Sprite firstEntry;
    private Image background;
    private Image menuBackground;
    private byte frameIndex;
    private byte frameTick;
    /**
     * Only its length is read: drawMeter cycles frameIndex over it.
     */
    private short[] frameDelays;
    private Image bar;
    private Sprite currentState;
    /**
     * Sprite for the final screen 91. Step 6 of screen 101 spawns it, and step 21 of the loaders
     * frees it.
     */
    private static Sprite currentEntry;
    private static int[] itemWidths;
    private static int[] scrollOffsets;
    private static boolean[] itemChecked;
    /**
     * Transition state driven by updateFade: sceneChangePending is the slide-in, sceneChangeDone
     * the panel expansion that follows, and fadingOut the slide-out toward pendingScene. Input is
     * read only when all three are false.
     */
    private static boolean sceneChangePending;
    private static boolean sceneChangeDone;
    private static boolean fadingOut;
    private static int pendingScene;
    /**
     * Selected row of the pause menu 11, from 0 to 3.
     */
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
    private static Image smallDigitImage;
    private static Image numberImage;
    private Image dotImage;
    private byte dotSpacing;
    private byte dotSize;
    static byte resetFlag;
    private Image frameImage;
    private Image highlight;
    private int highlightW;
    private int highlightH;
    private Image itemsImage;
    /**
     * Per selection cell, six cells. cellTypes ramps between 0 and 20 for picked cells,
     * cellVisible and cellActive blink the two picks, and cellLocked and cellFlagged record
     * confirmed picks. resetSlots clears them all.
     */
    private static byte[] cellTypes;
    private static boolean[] cellVisible;
    private static boolean[] cellActive;
    private static boolean[] cellLocked;
    private static boolean[] cellFlagged;
    /**
     * Paints left in the player's confirm blink; it starts at 8.
     */
    private static byte pickBlinkTimer;
    /**
     * Paints left in the opponent's blink after the roll; it starts at 8.
     */
    private static byte flashState;
    /**
     * Paints left in the random opponent roll; drawSlots sets it to 20.
     */
    private static byte rollTimer;
    /**
     * Index into Tools.heroIds of the player's cell. The hero-select branches treat -1 as no pick.
     */
    private static byte heroPick;
    /**
     * Index into Tools.heroIds of the opponent's cell, or -1 when none is shown.
     */
    private static byte opponentPick;
    /**
     * Set from the confirm until the pick finishes; hero-select input is ignored in between.
     */
    private static boolean pickConfirmed;
    static int choice;
    private static int pulseCount;
    /**
     * True when the text of screen 6, 22 or 89 must be measured again. The next paint lays it out
     * off screen to get listHeight instead of drawing it.
     */
    private static boolean needsRelayout;
    private static int listHeight;
    private static int selectedEntry;
    private static int listPage;
    private static int itemIndex;
    private static int menuIndex;
    /**
     * Holds whether the confirmation box on screen 7 or 11 is open.
     */
    private static boolean roundDone;
    /**
     * On screens 22 and 89, scoreLeft is the page from 0 to 2 and scoreRight is the text's scroll
     * offset in pixels. Screen 6 uses scoreRight the same way.
     */
    private static int scoreLeft;
    private static int scoreRight;
    static boolean showingPurchase;
    /**
     * Step counter of the loaders on screens 81, 90, 92, 93, 96 and 101, advanced once per idle
     * paint. The meter shows it out of 100.
     */
    private static int initStep;
    /**
     * Number of loading tips, read from stringTable[184]. loadingText picks one of them.
     */
    private static int loadedValue;
    private static int loadingText;
    /**
     * Counts down once per paint and is reset to endTick on some selection changes.
     */
    private static int fadeTimer;
    private static int endTick;
    /**
     * Scrollbar position of the text screens, one unit per 19-pixel scroll step.
     */
    private static byte scrollPosition;
    private static Image loadingImage;
    private Image logo;
    private static int effectTimer;
    private static Image popupImage;
    private static byte promptBlinkFrame;
    private Image loginImage;
    private boolean touched;
    private boolean wasTouched;
    /**
     * Visible widths of the icon text as it is revealed, indexed by iconRevealStep. The last entry
     * is the full width.
     */
    private byte[] rowOffsets;
    private static byte iconRevealStep;
    private byte panelTitle;
    /**
     * Slide state of the current screen's content. Items are drawn remainingScroll pixels low and
     * rise as scrollY moves toward maxScroll.
     */
    private static int maxScroll;
    private static int maxPanelX;
    /**
     * Slide of the title panel and soft-key labels, which updateFade moves from 0 to maxPanelX.
     */
    private static int panelX;
    private static int scrollY;
    /**
     * First step added to scrollY during the slide-in. Each later step doubles the scroll and adds
     * this again.
     */
    private static int accel;
    /**
     * Twelve values copied from one Tools.layouts row by setScreen. Indexes 0 to 3 and 6 to 7 go
     * to the layoutParam fields, 4 and 5 to centerX and centerY, and 8 to 11 to the text box.
     */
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
    /**
     * Paints left for which drawSlider shows the left or right end cap in its pressed row. A page
     * change sets it to 2.
     */
    private byte leftAnimFrames;
    private byte rightAnimFrames;
    /**
     * Centres of the seven volume dots. dotCount is their number and also the highest volume step.
     */
    private final int[][] dotPositions;
    private final int dotCount;
    /**
     * Track the player holds, or -1 after stopMusic, so the next playTrack loads again.
     */
    private static int currentTrack;
    static Player player;
    /**
     * MIDI resource stems by track. Track 0 plays on screen 52, track 1 on the menus, tracks 2 and
     * 3 from playResultAnimation, and 4 + hero id during fights.
     */
    private static String[] bgmNames;
    /**
     * Volume step. 0 mutes and blocks playTrack, each step adds 14 to the player level, and the
     * volume screen keeps it between 0 and dotCount.
     */
    static int keyPhase;
    /**
     * Last track and loop count given to playTrack, kept so setVolume can restart that track when
     * the volume leaves 0.
     */
    private static int trackIndex;
    private static int loopCount;
    private int screenWidth;
    private int screenHeight;
    /**
     * Intro state shared by keyPressed and run. musicActive is the sound answer, actionPending
     * keeps the intro animation going, introPending marks the splash still to show, and
     * awaitingKey holds run until a soft key comes.
     */
    private static boolean musicActive;
    private static boolean actionPending;
    private static boolean introPending;
    private static boolean awaitingKey;
    private Image backgroundImage;
    /**
     * Intro drawing state for screen 111. States 0 and 1 draw the logo, 1 also asks about sound,
     * and 2 draws the animation frames.
     */
    private static int introState;
    private String resourceDir;
    private static boolean soundAsked;
    private Image logoImage;
    private Image backImage;
    private Image buttonImage;
    /**
     * Raw key codes compared in keyPressed on the intro screen. The left one turns sound on and
     * the right one turns it off.
     */
    private int leftSoftKey;
    private int rightSoftKey;
    /**
     * Time of the previous intro animation frame, or 0 before the first.
     */
    private long lastAnimTime;
    /**
     * Least length in ms of an intro animation frame, and also the delay of most animTable rows.
     */
    private static int frameDelay;
    private Image listImage;
    private Image listBackImage;
    private Image bgImage;
    private Image[] logoFrames;
    /**
     * Row of animTable being shown. run advances it and paintMenu reads it.
     */
    private static int animFrame;
    /**
     * Option x positions for screens narrower than 240 and for wider ones.
     */
    private int[] narrowOptionXs;
    private int[] wideOptionXs;
    /**
     * Values placed into animTable: speedTable for rows whose option code is 2 to 4, and
     * offsetTable for the code 5 rows, which paintMenu tells apart by offset.
     */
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
        // images gets one slot per name, and imageCount is set in the same expression, so both
        // follow imageNames.
        images = new Image[imageCount = imageNames.length];
        roundCount = 0;
        viewRect = new short[4];
        // -1 means that no trigger is forced.
        forcedTrigger = -1;
        digitImage = null;
        // The two sides start on different heroes.
        leftHero = 0;
        rightHero = 1;
        barPositions = new short[2];
        leftDrainDelay = 0;
        rightDrainDelay = 0;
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
        // One entry per stage, 0 to 5.
        levelScores = new int[6];
        short[] menuRowY = {20, 74, 166, 222};
        short[] menuColumnX = {60, 180};
        loadStep = 0;
        frameCounter = 0;
        introFrames = new Image[3];
        // Small system font that paint sets on each frame's Graphics.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(0, 1, 16);
        musicEnabled = true;
        String[] promptTexts = {"连接中，请稍后", "连接成功",
                "连接失败", "输入信息有误",
                "确定退出游戏？", " 是否开启声音？",
                "返回主菜单？"};
        // Ring of queued key masks. One cell always stays empty to tell full from empty, so it
        // holds at most five.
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
        pickBlinkTimer = 0;
        flashState = 0;
        rollTimer = 0;
        heroPick = 0;
        // -1 hides the opponent highlight until a roll or a screen default sets it.
        opponentPick = -1;
        pickConfirmed = false;
        choice = 0;
        pulseCount = 0;
        needsRelayout = true;
        listHeight = 0;
        selectedEntry = 0;
        listPage = 0;
        itemIndex = 0;
        menuIndex = 0;
        roundDone = false;
        scoreLeft = 0;
        scoreRight = 0;
        initStep = 0;
        loadedValue = 0;
        loadingText = 0;
        fadeTimer = 0;
        // Value that fadeTimer restarts from in resetSlots and on menu moves.
        endTick = 5;
        scrollPosition = 0;
        effectTimer = 0;
        promptBlinkFrame = 0;
        iconRevealStep = 0;
        // -1 matches no track, so the first playTrack always loads.
        currentTrack = -1;
        player = null;
        bgmNames = new String[]{"/game_cg", "/game_menu", "/game_win", "/game_lost", "/game_01", "/game_01", "/game_01",
                "/game_01", "/game_01", "/game_01"};
        // Default volume step, the same step the music question sets for yes.
        keyPhase = 2;
        String[] audioTypes = {"audio/x-wav", "audio/mpeg"};
        String[] soundPaths = {"/atk.wav", "/ding.wav", "/Subatk.wav", "/MenuChoose.wav", "/OKChoose.wav"};
        musicActive = false;
        actionPending = true;
        introPending = true;
        awaitingKey = false;
        // Starting true lets screen 111 go on to the sound question instead of jumping to state 2.
        soundAsked = true;
        frameDelay = 40;
        animFrame = 0;
    }

    // True when the image index belongs to one of the two selected heroes.
    private static boolean matchesStage(int value) {
        for (int i = 0; i < heroImageIndexes.length; i++) {
            // Only the rows of the two picked heroes are searched. With leftHero 0 and rightHero
            // 1, the indexes 6, 7 and 14 match.
            if (leftHero == i || rightHero == i)
                for (int j = 0; j < heroImageIndexes[i].length; j++) {
                    if (heroImageIndexes[i][j] == value) return true;
                }
        }
        return false;
    }

    private static void initActorPool() {
        // All 50 sprites and their link arrays are created once here. Later resets reuse them
        // through resetPool, so this must run before the first allocActor; the shown code calls it
        // at step 8 of screen 96.
        actors = new Sprite[50];
        actorNext = new short[50];
        actorPrev = new short[50];
        drawNext = new short[50];
        actorIds = new int[50];
        for (int i = 0; i < 50; i++)
            actors[i] = new Sprite();
        resetPool();
    }

    // Puts every slot on the free list; unnamed actors get negative ids whose low 6 bits give the slot.
    private static void resetPool() {
        actorCount = 0;
        for (int i = 0; i < 50; i++) {
            // Each slot points to its neighbours, then the two ends are closed below, giving one
            // free list 0, 1, ..., 49.
            actorNext[i] = (short) (i + 1);
            actorPrev[i] = (short) (i - 1);
            actors[i].poolIndex = -1;
            actors[i].resetState();
            // For example slot 5 gets -69; findActor computes 69 & 63 = 5 to find the slot again.
            actorIds[i] = -i - 64;
        }
        actorPrev[0] = -1;
        actorNext[49] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    static Sprite allocActor(int id, boolean force) {
        short slot;
        // An empty free list means the pool is full, and the call fails with null.
        if ((slot = (short) freeHead) < 0)
            return null;
        // A trigger id (id >= 0) is refused when the trigger already holds an actor, unless force
        // is set. Because of short-circuiting, triggerSlots is only read for trigger ids. activate
        // must also accept the slot, or nothing is linked.
        if ((id < 0 || force || triggerSlots[id] < 0) && actors[slot].activate(slot, id)) {
            if (id >= 0)
                triggerSlots[id] = slot;
            else
                id = actors[slot].id = actorIds[slot];
            // The slot leaves the head of the free list.
            if ((freeHead = actorNext[slot]) >= 0)
                actorPrev[freeHead] = -1;
            // The slot goes to the front of the active list, so the newest actor is updated first.
            actorNext[slot] = (short) activeHead;
            if (activeHead >= 0)
                actorPrev[activeHead] = slot;
            activeHead = slot;
            actorCount++;
            // Trigger actors read their data from the level only after they are linked.
            if (id >= 0)
                actors[slot].loadFromLevel();
            return actors[slot];
        }
        return null;
    }

    static Sprite freeActor(int slot) {
        try {
            // release can refuse, and then the slot stays active and null is returned.
            if (!actors[slot].release())
                return null;
            int id;
            // Trigger actors clear their trigger's slot so updateActors may spawn them again.
            // Unnamed actors instead move their slot's id 64 further down, so old ids stop
            // matching.
            if ((id = actors[slot].id) >= 0)
                triggerSlots[id] = -1;
            else
                actorIds[slot] -= 64;
            // Unlink from the active list, moving activeHead when the slot was first.
            if (actorPrev[slot] >= 0)
                actorNext[actorPrev[slot]] = actorNext[slot];
            else
                activeHead = actorNext[slot];
            if (actorNext[slot] >= 0)
                actorPrev[actorNext[slot]] = actorPrev[slot];
            actorPrev[slot] = -1;
            // The slot goes to the front of the free list and is the next one handed out.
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

    private static Sprite findActor(int id) {
        int slot;
        // A trigger id looks up its trigger's slot. A negative id decodes the slot from its low
        // six bits and counts only while that slot still carries the same id.
        if (id >= 0) {
            slot = triggerSlots[id];
        } else {
            int candidate = -id & 0x3f;
            slot = id == actorIds[candidate] ? candidate : -1;
        }
        if (slot < 0) {
            // A trigger with no actor gets one allocated on demand, with force set. An unnamed id
            // that no longer matches gives null.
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
        // If the sequence's trigger still holds an actor, bit 0x40 is set on that trigger and its
        // actor is freed.
        if ((slot = triggerSlots[sequenceTrigger]) >= 0) {
            triggerFlags[sequenceTrigger] |= 0x40;
            freeActor(actors[slot].poolIndex);
        }
        sequenceTrigger = -1;
        currentActor = null;
        sequenceActive = false;
        debugFlag = false;
        // The forced spawn ends with the sequence.
        forcedTrigger = -1;
    }

    private static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
    }

    private static void resetGame() {
        // Every actor returns to the free list first. The loop below then clears every trigger's
        // slot, so triggerSlots must hold at least triggerCount entries.
        resetPool();
        updateCount = 0;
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

    // Next round of the same match: no script and no flash. The clock, result and ready flags
    // restart with initLevel (Sprite.prepareScene), which follows. The win counts and the draw
    // flag stay, as the round words read them.
    private static void resetRoundState() {
        waveActive = false;
        flashPending = false;
        elapsed = 0;
    }

    private static void updateActors() {
        int slot = activeHead;
        // Tutorial checking runs only in mode 1 until busy is set. The row is hintIndex + leftHero
        // * hintStride, so leftHero 2, hintStride 3 and hintIndex 1 read row 7.
        if (hasFlag(1) && !busy) {
            short[] step = hintSteps[hintIndex + leftHero * hintStride];
            if (hintActor.action != Sprite.HINT_DONE) {
                // Rows starting with 0 wait for a key while playerA is not stunned. Values other
                // than 30 and 40 pick bit 4 + step[1], so 2 asks for 0x40, which keyCodeToMask
                // gives the 2 key.
                if (step[0] == 0) {
                    if (Sprite.playerA.stunTime == 0) {
                        if (step[1] == 30) {
                            if (isPressed(Sprite.playerA, Sprite.KEY_SPECIAL_C))
                                collectItem();
                        } else if (step[1] == 40) {
                            if (isPressed(Sprite.playerA, Sprite.KEY_SUPER))
                                collectItem();
                        } else if (isPressed(Sprite.playerA, 1 << (4 + step[1])))
                            collectItem();
                    }
                } else if (Sprite.playerA.posX < Sprite.playerB.posX) {
                    hintActor.setAction(step[2], false);
                    if (Sprite.playerA.action == step[1])
                        collectItem();
                } else if (step.length > 3) {
                    hintActor.setAction(step[4], false);
                    if (Sprite.playerA.action == step[3])
                        collectItem();
                } else if (Sprite.playerA.action == step[1])
                    collectItem();
            }
        }
        // The next slot is saved first, as an actor may free itself while updating.
        for (; slot >= 0; slot = cursor) {
            cursor = actorNext[slot];
            actors[slot].update();
        }
        if (currentSequence >= 0) {
            // First tick of a sequence: every active actor is marked as outside it, then each
            // listed actor gets its order and is started. findActor may allocate trigger actors
            // that were not yet live.
            if (sequenceStep < 0) {
                for (int i = activeHead; i >= 0; i = actorNext[i])
                    actors[i].sequenceOrder = -1;
                sequenceStep = 0;
                sequenceTime = 0;
                for (int i = 0; i < sequenceSizes[currentSequence]; i++) {
                    Sprite actor = findActor(sequenceActors[currentSequence][i]);
                    actor.sequenceOrder = i;
                    actor.stepTimer = 0;
                    actor.stepIndex = 0;
                    actor.startSequence();
                }
                // Setup counts as the first step, so the next tick starts from step 2.
                sequenceStep = 1;
                sequenceTime = 3;
                sequenceActive = true;
            } else {
                // The sequence ends on the tick where sequenceStep reaches its length. A length of
                // 10 ends nine ticks after setup. sequenceTime grows by 3 per tick.
                sequenceTime += 3;
                if (++sequenceStep >= sequenceLengths[currentSequence])
                    endSequence();
            }
        }
        // Spawn level triggers that are in view, or the forced one.
        for (int i = 0; i < triggerCount; i++) {
            int flagsOfTrigger = triggerFlags[i];
            // Only triggers without an actor are looked at.
            if (triggerSlots[i] < 0) {
                boolean inView = true;
                // Triggers with bit 0x10 skip the view test and count as in view.
                if ((flagsOfTrigger & 0x10) == 0) {
                    short[] rect = Sprite.tempRect;
                    rect[0] = triggerRects[i << 2];
                    rect[1] = triggerRects[(i << 2) + 1];
                    rect[2] = triggerRects[(i << 2) + 2];
                    rect[3] = triggerRects[(i << 2) + 3];
                    inView = DataLoader.intersects(viewRect, rect);
                }
                // Spawning needs the trigger in view with bits 4 and 0x400 clear. Failing that,
                // only the forced trigger spawns, and bit 0x400 blocks it too.
                if (!(inView && (flagsOfTrigger & 4) == 0 && (flagsOfTrigger & 0x400) == 0)) {
                    if (forcedTrigger != i || (flagsOfTrigger & 0x400) != 0)
                        continue;
                }
                allocActor(i, false);
            }
        }
        // Ticks since the last resetGame or resetLevel.
        updateCount++;
    }

    private void initLevel() {
        // Subtraction binds before the shift, so the camera centres the 176-pixel view on the map.
        // A 352-wide map gives cameraX 88, so the fighters start at x 132 and 220, 44 pixels in
        // from each edge.
        cameraX = backgroundWidth - 176 >> 1;
        cameraY = 0;
        leftStartY = 178;
        rightStartY = 178;
        leftStartX = cameraX + 44;
        rightStartX = cameraX + 176 - 44;
        // Sprite.prepareScene must run before any spawn here.
        Sprite.prepareScene();
        // Positions go to spawn scaled by 256.
        Sprite actor0 = Sprite.spawn(leftHero, 0, leftStartX << 8, leftStartY << 8, false);
        Sprite actor1;
        // Modes 8 and 32 have no right fighter and no badges.
        if (!hasFlag(8) && !hasFlag(32)) {
            actor1 = Sprite.spawn(rightHero, 0, rightStartX << 8, rightStartY << 8, true);
            if (!hasFlag(16)) {
                // The badges go at x 2 and 174 (512 and 44544 are those values times 256) and y 16
                // (4096). Layer 11 draws them after paintScene's colour flash.
                leftBadge = Sprite.spawn(17, leftHero, 512, 4096, true);
                leftBadge.layer = 11;
                rightBadge = Sprite.spawn(17, rightHero, 44544, 4096, false);
                rightBadge.layer = 11;
            }
        } else {
            actor1 = null;
        }
        // Placement waits until both fighters exist, and mode 16 skips it.
        if (!hasFlag(16)) {
            actor0.placeLeft();
            if (!hasFlag(8) && !hasFlag(32)) {
                actor1.placeRight();
            }
        }
        // The scene is marked ready only after every spawn and placement.
        Sprite.sceneReady = true;
    }

    private void paintScene(Graphics graphics) {
        // The full-screen clip is set first because drawTransformed and the actors change it.
        screenGraphics.setClip(0, 0, 176, 208);
        screenGraphics.drawImage(this.sceneBackground, -cameraX, 0, 0);
        // The mirrored copy starts where the image ends, at half the map width, so the two halves
        // form one map of backgroundWidth pixels.
        drawTransformed(this.sceneBackground, 0, 0, backgroundWidth >> 1, backgroundHeight, 2, -cameraX + (backgroundWidth >> 1), 0, 0);
        // Build the draw list, sorted by ascending layer.
        int first = -1;
        // Insertion into the drawNext chain by layer. A new slot goes before the first one whose
        // layer is not lower. Since the active list runs newest first, older actors of equal layer
        // end up first and newer ones draw on top. Actors with a negative layer are left out.
        for (int slot = activeHead; slot >= 0; slot = actorNext[slot]) {
            int layer;
            if ((layer = actors[slot].layer) >= 0) {
                int next = first;
                int prev = -1;
                for (; next >= 0 && actors[next].layer < layer; next = drawNext[next])
                    prev = next;
                if (prev < 0)
                    first = slot;
                else
                    drawNext[prev] = (short) slot;
                drawNext[slot] = (short) next;
            }
        }
        cursor = first;
        boolean flashDone = false;
        boolean hintDrawn = false;
        while (cursor >= 0) {
            screenGraphics.setClip(0, 0, 176, 208);
            // The flash fill is drawn once, just before the first actor above layer 10, so it
            // covers the background and lower layers while higher ones stay visible.
            if (!flashDone && actors[cursor].layer > 10) {
                flashDone = true;
                if (Sprite.typeSlots[19] != -1 && flashPending) {
                    screenGraphics.setColor(bgRed, bgGreen, bgBlue);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    flashPending = false;
                }
            }
            // Type 19 actors are never painted here, and on screens 11, 77 and 78 no actor is
            // painted.
            if (actors[cursor].type != 19 && currentScene != 11 && currentScene != 78 && currentScene != 77) {
                // The tutorial text is drawn once per paint, just before the first hero actor, 5
                // pixels below the hint actor.
                if ((actors[cursor].type == leftHero || actors[cursor].type == rightHero) && !hintDrawn && hasFlag(1)) {
                    if (hintActor.action != Sprite.HINT_DONE) {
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


   public GameCanvas() {
      int[] flags = new int[]{32, 128, 2048, 8192};
      this.firstRun = true;
      this.menuOffsets = new int[]{19, 157};
      this.cursorOffset = -99;
      this.debugLog = false;
      this.introTick = 0;
      short[] frames = new short[]{1, 33, 80, 146, 224, 245, 247};
      short[] sizes = new short[]{1, 7, 18, 33, 42, 79, 136};
      short[] times = new short[]{30, 45, 62, 73, 75, 67, 42};
      this.frameDelays = new short[]{75, 69, 58, 44, 30, 52, 72};
      this.loginImage = null;
      this.rowOffsets = new byte[]{0, 17, 47, 71};
      this.panelTitle = 0;
      int[][] pairs = new int[][]{{32, 63}, {170, 63}, {37, 103}, {165, 103}};
      this.dotPositions = new int[][]{{78, 192}, {33, 165}, {44, 126}, {59, 95}, {104, 97}, {125, 60}, {86, 36}};
      this.dotCount = this.dotPositions.length;
      this.screenWidth = 176;
      this.screenHeight = 208;
      this.backgroundImage = null;
      this.resourceDir = "/logo";
      this.logoImage = null;
      this.backImage = null;
      this.buttonImage = null;
      this.leftSoftKey = -6;
      this.rightSoftKey = -7;
      this.lastAnimTime = 0L;
      this.listImage = null;
      this.listBackImage = null;
      this.bgImage = null;
      this.narrowOptionXs = new int[]{35, 88, 140};
      this.wideOptionXs = new int[]{48, 119, 191};
      this.speedTable = new int[]{16, 14, 5, 1, -3, -2, 2};
      int[] offsets2 = new int[]{16, 12, 2, -8, -12};
      this.offsetTable = new int[]{18, 15, -2, 0};
      // Each row is one frame of the intro animation: three (code, offset) pairs and then, at
      // index 6, the delay in ms that run sleeps. The first row waits 500 ms, the last 1000 ms,
      // and the rest frameDelay.
      this.animTable = new int[][]{{2, this.speedTable[6], 0, this.speedTable[6], 1, this.speedTable[6], 500}, {2, this.speedTable[2], 0, this.speedTable[2], 1, this.speedTable[2], frameDelay}, {2, this.speedTable[1], 0, this.speedTable[1], 1, this.speedTable[1], frameDelay}, {2, this.speedTable[0], 0, this.speedTable[0], 1, this.speedTable[0], frameDelay, 2}, {-1, this.offsetTable[0], -1, this.offsetTable[0], -1, this.offsetTable[0], frameDelay}, {-1, this.offsetTable[0], 5, this.offsetTable[0], -1, this.offsetTable[0], frameDelay}, {-1, this.offsetTable[0], 5, this.offsetTable[1], -1, this.offsetTable[0], frameDelay}, {-1, this.offsetTable[0], 5, this.offsetTable[2], -1, this.offsetTable[0], frameDelay}, {-1, this.offsetTable[0], 5, this.offsetTable[3], -1, this.offsetTable[0], frameDelay}, {-1, this.offsetTable[0], 5, this.offsetTable[0], -1, this.offsetTable[0], frameDelay}, {-1, this.offsetTable[0], 5, this.offsetTable[1], 5, this.offsetTable[0], frameDelay, 1}, {-1, this.offsetTable[0], 5, this.offsetTable[2], 5, this.offsetTable[1], frameDelay}, {5, this.offsetTable[0], 5, this.offsetTable[3], 5, this.offsetTable[2], frameDelay}, {5, this.offsetTable[1], 5, this.offsetTable[0], 5, this.offsetTable[3], frameDelay}, {5, this.offsetTable[2], 5, this.offsetTable[1], 5, this.offsetTable[0], frameDelay}, {5, this.offsetTable[3], 5, this.offsetTable[2], 5, this.offsetTable[1], frameDelay}, {5, this.offsetTable[0], 5, this.offsetTable[3], 5, this.offsetTable[2], frameDelay}, {5, this.offsetTable[1], 5, this.offsetTable[0], 5, this.offsetTable[3], frameDelay}, {5, this.offsetTable[2], 2, this.speedTable[0], 5, this.offsetTable[0], frameDelay}, {5, this.offsetTable[3], 2, this.speedTable[1], 5, this.offsetTable[1], frameDelay}, {5, this.offsetTable[0], 2, this.speedTable[2], 5, this.offsetTable[2], frameDelay}, {5, this.offsetTable[1], 2, this.speedTable[3], 5, this.offsetTable[3], frameDelay}, {5, this.offsetTable[2], 2, this.speedTable[4], 5, this.offsetTable[0], frameDelay}, {5, this.offsetTable[3], 2, this.speedTable[5], 5, this.offsetTable[1], frameDelay}, {3, this.speedTable[0], 2, this.speedTable[6], 5, this.offsetTable[2], frameDelay}, {3, this.speedTable[1], 2, this.speedTable[6], 5, this.offsetTable[3], frameDelay}, {3, this.speedTable[2], 2, this.speedTable[6], 5, this.offsetTable[0], frameDelay}, {3, this.speedTable[3], 2, this.speedTable[6], 5, this.offsetTable[1], frameDelay}, {3, this.speedTable[4], 2, this.speedTable[6], 5, this.offsetTable[2], frameDelay}, {3, this.speedTable[5], 2, this.speedTable[6], 5, this.offsetTable[3], frameDelay}, {4, this.speedTable[0], 2, this.speedTable[6], 3, this.speedTable[6], frameDelay}, {4, this.speedTable[1], 2, this.speedTable[6], 3, this.speedTable[6], frameDelay}, {4, this.speedTable[2], 2, this.speedTable[6], 3, this.speedTable[6], frameDelay}, {4, this.speedTable[6], 2, this.speedTable[6], 3, this.speedTable[6], 1000}};
      // The string table has to load first, because loadTextStrings and loadHudStrings copy
      // entries out of it.
      loadStringTable();
      this.loginImage = loadImage("/logo/last.png");
      loadTextStrings();
      loadHudStrings();
      // loadImage returns null on failure, and the sizes read from these images below would then
      // throw.
      this.menuBackground = loadImage("/menubackground.img");
      this.bar = loadImage("/Loginbar.img");
      this.panel = loadImage("/BackgTOP.img");
      this.panelWidth = this.panel.getWidth();
      this.panelHeight = this.panel.getHeight();
      loadImage("/BackgHeadStr.img");
      this.commandStrImage = loadImage("/CommdStr.img");
      this.commandBackImage = loadImage("/CommdBack.img");
      this.commandX = 68;
      this.commandY = 32;
      leftFillImage = loadImage("/PropsCommd.img");
      if (this.dotImage == null) {
         this.dotImage = loadImage("/optionvoice.img");
      }

      // The dot image holds eight equal cells side by side, so each cell is one eighth of its
      // width.
      this.dotSpacing = (byte)(this.dotImage.getWidth() / 8);
      this.dotSize = (byte)this.dotImage.getHeight();
      if (this.frameLeft == null) {
         this.frameLeft = loadImage("/BOX_Gold_brink.img");
      }

      this.frameLeft.getWidth();
      this.frameLeft.getHeight();
      if (this.grayBoxImage == null) {
         this.grayBoxImage = loadImage("/MenuGrayBox.img");
      }

      this.grayBoxWidth = this.grayBoxImage.getWidth();
      this.grayBoxHeight = this.grayBoxImage.getHeight();
      smallDigitImage = loadImage("/Smallnumber.img");
      // The canvas starts on the intro screen 111, which run handles before its main loop.
      currentScene = 111;

      // The intro sound is set up here and started or closed by run. Any failure is ignored.
      try {
         player = Manager.createPlayer(getClass().getResourceAsStream(resourceDir + "/sound1.mid"), "audio/midi");
         player.realize();
         player.setLoopCount(1);
      } catch (Exception e) {
      }

      this.setFullScreenMode(true);
   }

   final void startLoop() {
      // Each call resets the loading step and starts another thread running run().
      loadStep = 0;
      new Thread(this).start();
   }

   private static void exitApp() {
      Main.m_midlet.destroyApp(true);
   }

   public final void run() {
      if (currentScene == 111) {
         // intro: splash, wait for a key, then the logo animation frames
         try {
            if (introPending) {
               this.repaint();
               this.serviceRepaints();
               // The splash stays up for two seconds before the intro moves to the sound question,
               // state 1.
               Thread.sleep(2000L);
               setMenuState(1);
               introPending = false;
               awaitingKey = true;
            }

            // run polls every 200 ms until keyPressed clears awaitingKey on a soft key.
            for (; awaitingKey; Thread.sleep(200L)) {
               this.repaint();
               this.serviceRepaints();
            }

            while (actionPending) {
               // On the first animation frame the intro sound is started or dropped, following the
               // sound answer.
               if (animFrame == 0) {
                  try {
                     if (musicActive) {
                        if (player != null) {
                           player.start();
                        }
                     } else {
                        player.close();
                        player = null;
                     }
                  } catch (Exception e) {
                  }
               }

               this.repaint();
               this.serviceRepaints();
               // Each frame sleeps its row's delay, then tops up to frameDelay since the previous
               // frame. With the usual 40 ms delay the top-up rarely sleeps.
               Thread.sleep(animTable[animFrame][6]);
               ++animFrame;
               if (lastAnimTime != 0L) {
                  long elapsed = System.currentTimeMillis() - lastAnimTime;
                  if (elapsed < frameDelay) {
                     Thread.sleep(frameDelay - elapsed);
                  }
               }

               lastAnimTime = System.currentTimeMillis();
               if (animFrame >= animTable.length) {
                  actionPending = false;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
            System.out.println("~~~~~~");
         } finally {
            // Whatever happens in the intro, its images are dropped and the loader screen 96
            // starts.
            releaseImages();
            releaseMenuResources();
            setScreen(96);
         }
      }

      // Each frame records its start, requests a repaint and yields until 80 ms have passed, about
      // 12 frames per second. The second test ends the wait if the clock goes backwards.
      while (!paused) {
         lastFrameTime = System.currentTimeMillis();
         this.repaint();

         do {
            Thread.yield();
         } while (System.currentTimeMillis() < lastFrameTime + 80L && System.currentTimeMillis() >= lastFrameTime);
      }

      // Leaving the loop, which only paused does, ends the MIDlet.
      Main.m_midlet.destroyApp(true);
   }

   protected final void hideNotify() {
      // The intro screen ignores interruptions. For the listed screens outside mode 16, the game
      // switches to screen 11 and keeps the old screen in mainMenuState. In every other case only
      // the music stops.
      if (currentScene != 111) {
         this.debugLog = true;
         if ((currentScene == 10 || currentScene == 62 || currentScene == 63 || currentScene == 64 || currentScene == 65 || currentScene == 66 || currentScene == 82) && !hasFlag(16)) {
            stopMusic();
            // remember where to return after the interruption
            mainMenuState = currentScene;
            setScreen(11);
         } else {
            stopMusic();
         }

      }
   }

   protected final void showNotify() {
      // Music resumes only while the MIDlet's running flag is set. Screens 10 and 11 stay silent,
      // and other screens pick their track by mode.
      if (Main.running) {
         if (currentScene == 52) {
            playTrack(0, -1);
         } else if (currentScene == 7) {
            playTrack(1, -1);
         } else if (currentScene != 10 && currentScene != 11) {
            if (hasFlag(4)) {
               // Mode tracks start at index 4; for example, rightHero 2 plays track 6.
               // Mode 4 uses the client id, while modes 1, 32 and 8 use the server id.
               playTrack(4 + rightHero, -1);
            } else if (hasFlag(1) || hasFlag(32) || hasFlag(8)) {
               playTrack(4 + leftHero, -1);
            }
         }
      }

   }

   static void setScreen(int screen) {
      // Every screen change restarts the frame count and the icon reveal. Most cases then copy one
      // Tools.layouts row, set the slide limits and call beginSceneChange and resetSlots.
      currentScene = screen;
      frameCounter = 0;
      iconRevealStep = 0;
      screenSwitch:
      switch(currentScene) {
      case 0:
         // Loads logo0 to logo2 into introFrames. A failed image is printed and left null.
         int logoIndex = 0;

         while(true) {
            if (logoIndex < 3) {
               try {
                  introFrames[logoIndex] = Image.createImage("/logo" + logoIndex + ".png");
               } catch (IOException e) {
                  e.printStackTrace();
               }

               ++logoIndex;
               continue;
            }
            break screenSwitch;
         }
      case 6:
      case 22:
      case 89:
         layoutParam0 = Tools.layouts[8][0];
         layoutParam1 = Tools.layouts[8][1];
         layoutParam2 = Tools.layouts[8][2];
         layoutParam3 = Tools.layouts[8][3];
         centerX = Tools.layouts[8][4];
         centerY = Tools.layouts[8][5];
         layoutParam6 = Tools.layouts[8][6];
         layoutParam7 = Tools.layouts[8][7];
         boxX = Tools.layouts[8][8];
         boxY = Tools.layouts[8][9];
         boxW = Tools.layouts[8][10];
         boxH = Tools.layouts[8][11];
         // maxScroll is how far the content slides in, and accel the first slide step.
         maxScroll = 290;
         scrollY = 0;
         accel = 5;
         maxPanelX = 43;
         panelX = 0;
         beginSceneChange();
         resetSlots();
         break;
      case 7:
         playTrack(1, -1);
         layoutParam0 = Tools.layouts[6][0];
         layoutParam1 = Tools.layouts[6][1];
         layoutParam2 = Tools.layouts[6][2];
         layoutParam3 = Tools.layouts[6][3];
         centerX = Tools.layouts[6][4];
         centerY = Tools.layouts[6][5];
         layoutParam6 = Tools.layouts[6][6];
         layoutParam7 = Tools.layouts[6][7];
         boxX = Tools.layouts[6][8];
         boxY = Tools.layouts[6][9];
         boxW = Tools.layouts[6][10];
         boxH = Tools.layouts[6][11];
         maxScroll = 267;
         scrollY = 0;
         accel = 15;
         maxPanelX = 0;
         panelX = 0;
         beginSceneChange();
         resetSlots();
         firstEntry.setAnimation(3);
         break;
      case 59:
         itemWidths = new int[((Vector)null).size()];
         scrollOffsets = new int[((Vector)null).size()];
         System.out.println("\u83b7\u53d6\u670d\u52a1\u5668\u7aef\u4e2a\u6570:" + ((Vector)null).size());

         for(int i = 0; i < ((Vector)null).size(); ++i) {
            String name = (String)((Vector)null).elementAt(i);
            int width = 0;

            for(int j = 0; j < name.length(); ++j) {
               width += Font.getDefaultFont().charWidth(name.charAt(j));
            }

            itemWidths[i] = width + 5;
         }

         selectedEntry = 0;
         listPage = 0;
         itemIndex = 0;
      // Screen 59 falls through and uses this layout as well.
      case 8:
         layoutParam0 = Tools.layouts[4][0];
         layoutParam1 = Tools.layouts[4][1];
         layoutParam2 = Tools.layouts[4][2];
         layoutParam3 = Tools.layouts[4][3];
         centerX = Tools.layouts[4][4];
         centerY = Tools.layouts[4][5];
         layoutParam6 = Tools.layouts[4][6];
         layoutParam7 = Tools.layouts[4][7];
         boxX = Tools.layouts[4][8];
         boxY = Tools.layouts[4][9];
         boxW = Tools.layouts[4][10];
         boxH = Tools.layouts[4][11];
         maxScroll = 275;
         scrollY = 0;
         accel = 8;
         maxPanelX = 43;
         panelX = 0;
         beginSceneChange();
         resetSlots();
         break;
      case 9:
         // Restarting loadStep makes the next paints run updateLoading from the first step.
         loadStep = 0;
         System.out.println("server_animation_id=" + leftHero);
         System.out.println("cleni_animation_id=" + rightHero);
         // A new tip is drawn only when there are at least two; otherwise loadingText keeps its
         // value.
         if (loadedValue - 1 > 0) {
            loadingText = Tools.random(0, loadedValue - 1);
         }

         System.out.println("LODING_STR=" + loadingText);
         break;
      case 11:
         // The pause menu opens on its first row.
         loadingProgress = 0;
         layoutParam0 = Tools.layouts[15][0];
         layoutParam1 = Tools.layouts[15][1];
         layoutParam2 = Tools.layouts[15][2];
         layoutParam3 = Tools.layouts[15][3];
         centerX = Tools.layouts[15][4];
         centerY = Tools.layouts[15][5];
         layoutParam6 = Tools.layouts[15][6];
         layoutParam7 = Tools.layouts[15][7];
         boxX = Tools.layouts[15][8];
         boxY = Tools.layouts[15][9];
         boxW = Tools.layouts[15][10];
         boxH = Tools.layouts[15][11];
         // Default pick cells for the screens that show them.
         opponentPick = 0;
         heroPick = 5;
         maxScroll = 261;
         scrollY = 0;
         maxPanelX = 43;
         panelX = 0;
         accel = 1;
         beginSceneChange();
         resetSlots();
         selectedEntry = 0;
         listPage = 0;
         itemIndex = 0;
         iconRevealStep = 0;
         break;
      case 13:
      case 71:
         layoutParam0 = Tools.layouts[7][0];
         layoutParam1 = Tools.layouts[7][1];
         layoutParam2 = Tools.layouts[7][2];
         layoutParam3 = Tools.layouts[7][3];
         centerX = Tools.layouts[7][4];
         centerY = Tools.layouts[7][5];
         layoutParam6 = Tools.layouts[7][6];
         layoutParam7 = Tools.layouts[7][7];
         boxX = Tools.layouts[7][8];
         boxY = Tools.layouts[7][9];
         boxW = Tools.layouts[7][10];
         boxH = Tools.layouts[7][11];
         maxScroll = 285;
         scrollY = 0;
         accel = 5;
         maxPanelX = 43;
         panelX = 0;
         beginSceneChange();
         firstEntry.setAnimation(3);
         resetSlots();
         break;
      case 18:
      case 88:
         layoutParam0 = Tools.layouts[2][0];
         layoutParam1 = Tools.layouts[2][1];
         layoutParam2 = Tools.layouts[2][2];
         layoutParam3 = Tools.layouts[2][3];
         centerX = Tools.layouts[2][4];
         centerY = Tools.layouts[2][5];
         layoutParam6 = Tools.layouts[2][6];
         layoutParam7 = Tools.layouts[2][7];
         boxX = Tools.layouts[2][8];
         boxY = Tools.layouts[2][9];
         boxW = Tools.layouts[2][10];
         boxH = Tools.layouts[2][11];
         maxScroll = 0;
         scrollY = 0;
         maxPanelX = 43;
         accel = 4;
         panelX = 0;
         beginSceneChange();
         resetSlots();
         break;
      case 54:
      case 55:
      case 56:
      case 57:
      case 60:
      case 79:
         // These screens apply a layout but skip beginSceneChange, so they keep the scroll and panel
         // values left by the previous screen.
         layoutParam0 = Tools.layouts[9][0];
         layoutParam1 = Tools.layouts[9][1];
         layoutParam2 = Tools.layouts[9][2];
         layoutParam3 = Tools.layouts[9][3];
         centerX = Tools.layouts[9][4];
         centerY = Tools.layouts[9][5];
         layoutParam6 = Tools.layouts[9][6];
         layoutParam7 = Tools.layouts[9][7];
         boxX = Tools.layouts[9][8];
         boxY = Tools.layouts[9][9];
         boxW = Tools.layouts[9][10];
         boxH = Tools.layouts[9][11];
         resetSlots();
         break;
      case 66:
         showingPurchase = false;
         break;
      case 67:
         layoutParam0 = Tools.layouts[10][0];
         layoutParam1 = Tools.layouts[10][1];
         layoutParam2 = Tools.layouts[10][2];
         layoutParam3 = Tools.layouts[10][3];
         centerX = Tools.layouts[10][4];
         centerY = Tools.layouts[10][5];
         layoutParam6 = Tools.layouts[10][6];
         layoutParam7 = Tools.layouts[10][7];
         boxX = Tools.layouts[10][8];
         boxY = Tools.layouts[10][9];
         boxW = Tools.layouts[10][10];
         boxH = Tools.layouts[10][11];
         opponentPick = 0;
         heroPick = 5;
         maxScroll = 267;
         scrollY = 0;
         maxPanelX = 43;
         panelX = 0;
         accel = 1;
         beginSceneChange();
         resetSlots();
         selectedEntry = 0;
         listPage = 0;
         itemIndex = 0;
         firstEntry.setAnimation(3);
         resetFlag = 0;
         break;
      case 68:
         layoutParam0 = Tools.layouts[5][0];
         layoutParam1 = Tools.layouts[5][1];
         layoutParam2 = Tools.layouts[5][2];
         layoutParam3 = Tools.layouts[5][3];
         centerX = Tools.layouts[5][4];
         centerY = Tools.layouts[5][5];
         layoutParam6 = Tools.layouts[5][6];
         layoutParam7 = Tools.layouts[5][7];
         boxX = Tools.layouts[5][8];
         boxY = Tools.layouts[5][9];
         boxW = Tools.layouts[5][10];
         boxH = Tools.layouts[5][11];
         maxScroll = 280;
         scrollY = 0;
         accel = 4;
         maxPanelX = 43;
         panelX = 0;
         beginSceneChange();
         resetSlots();
         break;
      case 70:
         opponentPick = -1;
      // Screen 70 only adds the cleared opponent pick, then shares this setup.
      case 69:
      case 80:
      case 84:
      case 85:
         maxScroll = 200;
         scrollY = 0;
         accel = 4;
         maxPanelX = 43;
         panelX = 0;
         // These screens use the screen centre instead of a layout row.
         centerY = 104;
         centerX = 88;
         beginSceneChange();
         firstEntry.setAnimation(1);
         resetSlots();
         resetFlag = 0;
         break;
      case 73:
      case 86:
         layoutParam0 = Tools.layouts[3][0];
         layoutParam1 = Tools.layouts[3][1];
         layoutParam2 = Tools.layouts[3][2];
         layoutParam3 = Tools.layouts[3][3];
         centerX = Tools.layouts[3][4];
         centerY = Tools.layouts[3][5];
         layoutParam6 = Tools.layouts[3][6];
         layoutParam7 = Tools.layouts[3][7];
         boxX = Tools.layouts[3][8];
         boxY = Tools.layouts[3][9];
         boxW = Tools.layouts[3][10];
         boxH = Tools.layouts[3][11];
         maxScroll = 260;
         scrollY = 0;
         maxPanelX = 43;
         accel = 1;
         panelX = 0;

         // itemChecked must be allocated before screen 73 or 86 is entered; every flag is
         // cleared here.
         for(byte i = 0; i < itemChecked.length; ++i) {
            itemChecked[i] = false;
         }

         beginSceneChange();
         resetSlots();
         break;
      case 74:
         layoutParam0 = Tools.layouts[0][0];
         layoutParam1 = Tools.layouts[0][1];
         layoutParam2 = Tools.layouts[0][2];
         layoutParam3 = Tools.layouts[0][3];
         centerX = Tools.layouts[0][4];
         centerY = Tools.layouts[0][5];
         layoutParam6 = Tools.layouts[0][6];
         layoutParam7 = Tools.layouts[0][7];
         boxX = Tools.layouts[0][8];
         boxY = Tools.layouts[0][9];
         boxW = Tools.layouts[0][10];
         boxH = Tools.layouts[0][11];
         System.gc();
         maxScroll = 285;
         scrollY = 0;
         maxPanelX = 43;
         accel = 4;
         panelX = 0;
         beginSceneChange();
         resetSlots();
         break;
      case 75:
         layoutParam0 = Tools.layouts[1][0];
         layoutParam1 = Tools.layouts[1][1];
         layoutParam2 = Tools.layouts[1][2];
         layoutParam3 = Tools.layouts[1][3];
         centerX = Tools.layouts[1][4];
         centerY = Tools.layouts[1][5];
         layoutParam6 = Tools.layouts[1][6];
         layoutParam7 = Tools.layouts[1][7];
         boxX = Tools.layouts[1][8];
         boxY = Tools.layouts[1][9];
         boxW = Tools.layouts[1][10];
         boxH = Tools.layouts[1][11];
         maxScroll = 285;
         scrollY = 0;
         maxPanelX = 43;
         accel = 4;
         panelX = 0;
         beginSceneChange();
         resetSlots();
         break;
      case 77:
      case 78:
         // Screens 77 and 78 share layout row 10 with 67 and stop the music.
         loadingProgress = 0;
         layoutParam0 = Tools.layouts[10][0];
         layoutParam1 = Tools.layouts[10][1];
         layoutParam2 = Tools.layouts[10][2];
         layoutParam3 = Tools.layouts[10][3];
         centerX = Tools.layouts[10][4];
         centerY = Tools.layouts[10][5];
         layoutParam6 = Tools.layouts[10][6];
         layoutParam7 = Tools.layouts[10][7];
         boxX = Tools.layouts[10][8];
         boxY = Tools.layouts[10][9];
         boxW = Tools.layouts[10][10];
         boxH = Tools.layouts[10][11];
         maxScroll = 267;
         stopMusic();
         scrollY = 0;
         maxPanelX = 43;
         panelX = 0;
         accel = 1;
         beginSceneChange();
         resetSlots();
         selectedEntry = 0;
         listPage = 0;
         itemIndex = 0;
         break;
      case 96:
         // Screen 96 stops the music and then shares the loader setup.
         stopMusic();
      case 81:
      case 90:
      case 92:
      case 93:
         // Screen 81 drops the title prompt image; loader step 15 of screen 96 can load it again.
         if (currentScene == 81) {
            popupImage = null;
         }

         // The loader restarts from step 0 and slides in with the meter.
         initStep = 0;
         maxScroll = 43;
         scrollY = 0;
         maxPanelX = 43;
         panelX = 0;
         accel = 1;
         if (loadedValue - 1 > 0) {
            loadingText = Tools.random(0, loadedValue - 1);
         }

         beginSceneChange();
         resetSlots();
         break;
      case 83:
         layoutParam0 = Tools.layouts[11][0];
         layoutParam1 = Tools.layouts[11][1];
         layoutParam2 = Tools.layouts[11][2];
         layoutParam3 = Tools.layouts[11][3];
         centerX = Tools.layouts[11][4];
         centerY = Tools.layouts[11][5];
         layoutParam6 = Tools.layouts[11][6];
         layoutParam7 = Tools.layouts[11][7];
         boxX = Tools.layouts[11][8];
         boxY = Tools.layouts[11][9];
         boxW = Tools.layouts[11][10];
         boxH = Tools.layouts[11][11];
         maxScroll = 280;
         scrollY = 0;
         maxPanelX = 43;
         panelX = 0;
         accel = 5;
         beginSceneChange();
         resetSlots();
         break;
      case 91:
         loadingImage = null;
         layoutParam0 = Tools.layouts[13][0];
         layoutParam1 = Tools.layouts[13][1];
         layoutParam2 = Tools.layouts[13][2];
         layoutParam3 = Tools.layouts[13][3];
         centerX = Tools.layouts[13][4];
         centerY = Tools.layouts[13][5];
         layoutParam6 = Tools.layouts[13][6];
         layoutParam7 = Tools.layouts[13][7];
         boxX = Tools.layouts[13][8];
         boxY = Tools.layouts[13][9];
         boxW = Tools.layouts[13][10];
         boxH = Tools.layouts[13][11];
         resetSlots();
         break;
      case 94:
         layoutParam0 = Tools.layouts[12][0];
         layoutParam1 = Tools.layouts[12][1];
         layoutParam2 = Tools.layouts[12][2];
         layoutParam3 = Tools.layouts[12][3];
         centerX = Tools.layouts[12][4];
         centerY = Tools.layouts[12][5];
         layoutParam6 = Tools.layouts[12][6];
         layoutParam7 = Tools.layouts[12][7];
         boxX = Tools.layouts[12][8];
         boxY = Tools.layouts[12][9];
         boxW = Tools.layouts[12][10];
         boxH = Tools.layouts[12][11];
         playTrack(1, -1);
         resetSlots();
         break;
      case 95:
         playTrack(1, -1);
         break;
      case 97:
         layoutParam0 = Tools.layouts[14][0];
         layoutParam1 = Tools.layouts[14][1];
         layoutParam2 = Tools.layouts[14][2];
         layoutParam3 = Tools.layouts[14][3];
         centerX = Tools.layouts[14][4];
         centerY = Tools.layouts[14][5];
         layoutParam6 = Tools.layouts[14][6];
         layoutParam7 = Tools.layouts[14][7];
         boxX = Tools.layouts[14][8];
         boxY = Tools.layouts[14][9];
         boxW = Tools.layouts[14][10];
         boxH = Tools.layouts[14][11];
         maxScroll = 280;
         scrollY = 0;
         maxPanelX = 43;
         panelX = 0;
         accel = 5;
         beginSceneChange();
         resetSlots();
         break;
      case 98:
         // Restarts the title's key delay.
         effectTimer = 0;
         break;
      case 99:
         maxPanelX = 24;
         maxScroll = 280;
         scrollY = 0;
         panelX = 0;
         accel = 5;
         beginSceneChange();
         resetSlots();
         break;
      case 101:
         initStep = 0;
         if (loadedValue - 1 > 0) {
            loadingText = Tools.random(0, loadedValue - 1);
         }

         resetSlots();
         // The image is loaded after resetSlots and replaces any earlier loadingImage.
         loadingImage = loadImage("/overwin.img");
         break;
      default:
         break;
      }

      System.gc();
   }


    private static void resetSlots() {
        // Every selection and slide field returns to its start so the next screen begins clean.
        pulseCount = 0;
        fadingOut = false;
        needsRelayout = true;
        listHeight = 0;
        // All five slot arrays are walked using cellTypes' length, so each must be at least that
        // long.
        for (byte slot = 0; slot < cellTypes.length; slot++) {
            cellTypes[slot] = 0;
            cellVisible[slot] = true;
            cellActive[slot] = true;
            cellLocked[slot] = false;
            cellFlagged[slot] = false;
        }
        // Stops any running roll, blink or confirmed pick.
        rollTimer = 0;
        pickBlinkTimer = 0;
        flashState = 0;
        pickConfirmed = false;
        scoreLeft = 0;
        scoreRight = 0;
        roundDone = false;
        // endTick must be set before this runs, because the countdown restarts from it.
        fadeTimer = endTick;
        scrollPosition = 0;
    }

    private void drawCharacterSelect() {
        // Screen -1000 is a plain picker. Up and down choose the side, left and right change that
        // side's id within 0 to 5, and confirm sets mode 4 and goes to screen 53.
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 208);
        screenGraphics.setColor(16777215);
        screenGraphics.drawString("\u9009\u62e9\u4eba\u7269", 0, 0, 0);
        screenGraphics.drawString("server: " + leftHero, 20, 100, 0);
        screenGraphics.drawString("client: " + rightHero, 20, 140, 0);
        if (firstRun) {
            screenGraphics.drawString("*", 0, 100, 0);
        } else {
            screenGraphics.drawString("*", 0, 140, 0);
        }
        if (isNewKey(1)) {
            firstRun = true;
            return;
        }
        if (isNewKey(2)) {
            firstRun = false;
            return;
        }
        if (isNewKey(4)) {
            if (firstRun) {
                // The id is clamped at 0 instead of wrapping.
                if (--leftHero < 0) {
                    leftHero = 0;
                    return;
                }
            } else if (--rightHero < 0) {
                rightHero = 0;
                return;
            }
        } else if (isNewKey(8)) {
            if (firstRun) {
                // The id is clamped at 5.
                if (++leftHero >= 5) {
                    leftHero = 5;
                    return;
                }
            } else if (++rightHero >= 5) {
                rightHero = 5;
                return;
            }
        } else if (isNewKey(1048576)) {
            setFlags(4);
            setScreen(53);
        }
    }

    private void releaseHudImages() {
        // The static digitImage and cornerImage are cleared too, so drawHud and
        // drawNextIndicator need reloaded images before they run again.
        resetLevel(true);
        barFillImage = null;
        barBackImage = null;
        barEdgeImage = null;
        rowBarImage = null;
        gaugeImage = null;
        digitImage = null;
        num03Image = null;
        cornerImage = null;
        killImage = null;
        backgroundBuffer = null;
        sceneBackground = null;
    }

    private static void drawNextIndicator() {
        int bounce;
        // The indicator bounces one pixel by frame parity.
        if (frameCounter % 2 == 0) {
            bounce = 1;
        } else {
            bounce = 2;
        }
        // Drawn one pixel in from the bottom-right corner of the screen.
        screenGraphics.drawImage(cornerImage, 176 - cornerImage.getWidth() - 1, 208 - cornerImage.getHeight() - 1 - bounce, 0);
    }

    private void initHud() {
        // The HUD sprite uses image slot 15 from this point on.
        animations[15].image = images[15];
        // Both trailing edges start at a full bar: the left one at its left edge 30, the right one
        // at full width.
        barPositions[0] = 30;
        barPositions[1] = (short) barWidth;
    }

    private void drawHud() {
        // drawingHud is set while the HUD draws and cleared at the end.
        drawingHud = true;
        // Modes 8 and 32 have no bars, only the clock and gauges.
        if (!hasFlag(8) && !hasFlag(32)) {
            animations[15].drawFrame(0, 88, 53, false, false);
            // The background is clipped from the trailing edge, so the part lost since then still
            // shows until barPositions[0] catches up.
            screenGraphics.setClip(barPositions[0], 22, barWidth, barBackImage.getHeight());
            screenGraphics.drawImage(barBackImage, 30, 22, 0);
            // The left bar empties toward the right. With barWidth 60 and half health, leftFill is
            // 30 and the fill starts at 30 + 30 = 60.
            int leftFill = Sprite.stats[0] * barWidth / Sprite.maxHp;
            int leftStart = 30 + (barWidth - leftFill);
            screenGraphics.setClip(leftStart, 22, leftFill, barFillImage.getHeight());
            if (leftFill < barEdgeImage.getWidth()) {
                // low health blinks
                if (frameCounter % 2 == 0) {
                    screenGraphics.drawImage(barEdgeImage, leftStart, 22, 0);
                } else {
                    screenGraphics.drawImage(barFillImage, 30, 22, 0);
                }
            } else {
                screenGraphics.drawImage(barFillImage, 30, 22, 0);
            }
            // The trailing edge moves one pixel right per frame toward the fill. leftDrainDelay
            // goes from 0 to 1 and passes the test at once, so there is no extra wait. A rise in
            // health snaps the edge to the fill.
            if (barPositions[0] < leftStart) {
                if (++leftDrainDelay > 0) {
                    barPositions[0]++;
                    leftDrainDelay = 0;
                }
            } else {
                barPositions[0] = (short) leftStart;
                leftDrainDelay = 0;
            }
            // The right bar is the left bar mirrored: it starts at x 104 and grows to the right.
            screenGraphics.setClip(104, 22, barPositions[1], barBackImage.getHeight());
            drawTransformed(barBackImage, 0, 0, barBackImage.getWidth(), barBackImage.getHeight(), 2, 104, 22, 0);
            int rightFill = Sprite.stats[1] * barWidth / Sprite.maxHp;
            screenGraphics.setClip(104, 22, rightFill, barFillImage.getHeight());
            if (rightFill < barEdgeImage.getWidth()) {
                if (frameCounter % 2 == 0) {
                    drawTransformed(barEdgeImage, 0, 0, barEdgeImage.getWidth(), barEdgeImage.getHeight(), 2, 104, 22, 0);
                } else {
                    drawTransformed(barFillImage, 0, 0, barFillImage.getWidth(), barFillImage.getHeight(), 2, 104, 22, 0);
                }
            } else {
                drawTransformed(barFillImage, 0, 0, barFillImage.getWidth(), barFillImage.getHeight(), 2, 104, 22, 0);
            }
            // The right trailing width shrinks one pixel per frame toward the fill and snaps up
            // when health rises.
            if (barPositions[1] > rightFill) {
                if (++rightDrainDelay > 0) {
                    barPositions[1]--;
                    rightDrainDelay = 0;
                }
            } else {
                barPositions[1] = (short) rightFill;
            }
            // Power bars use the same layout one row lower at y 30, without a trailing edge.
            int leftPower = Sprite.stats[13] * rowBarWidth / Sprite.maxPower;
            screenGraphics.setClip(30 + (rowBarWidth - leftPower), 30, leftPower, rowBarImage.getHeight());
            screenGraphics.drawImage(rowBarImage, 30, 30, 0);
            int rightPower = Sprite.stats[14] * rowBarWidth / Sprite.maxPower;
            screenGraphics.setClip(104, 30, rightPower, rowBarImage.getHeight());
            drawTransformed(rowBarImage, 0, 0, rowBarImage.getWidth(), rowBarImage.getHeight(), 2, 104, 30, 0);
        }
        // The clock shows stats[8] / 12, centred at x 90.
        drawNumber(num03Image, Sprite.stats[8] / 12, 90, 11, -4, 17);
        if (Sprite.gaugeEnabled) {
            animations[15].drawFrame(2, 88, 206, false, false);
            int leftGauge = Sprite.stats[6] * gaugeWidth / (Sprite.maxGauge - 1);
            screenGraphics.setClip(34, 196, leftGauge, gaugeImage.getHeight());
            screenGraphics.drawImage(gaugeImage, 34, 196, 0);
            int rightGauge = Sprite.stats[7] * gaugeWidth / (Sprite.maxGauge - 2);
            screenGraphics.setClip(96 + gaugeWidth - rightGauge, 196, rightGauge, gaugeImage.getHeight());
            drawTransformed(gaugeImage, 0, 0, gaugeImage.getWidth(), gaugeImage.getHeight(), 2, 96, 196, 0);
            screenGraphics.setClip(0, 0, 176, 208);
            // The overlays only grow, one pixel per draw, and nothing here shrinks them.
            if (gaugeLeft < leftGauge) {
                gaugeLeft++;
            }
            screenGraphics.setClip(34, 196, gaugeLeft, backgroundBuffer.getHeight());
            screenGraphics.drawImage(backgroundBuffer, 34, 196, 0);
            if (gaugeMax < rightGauge) {
                gaugeMax++;
            }
            screenGraphics.setClip(96 + gaugeWidth - gaugeMax, 196, gaugeMax, backgroundBuffer.getHeight());
            drawTransformed(backgroundBuffer, 0, 0, backgroundBuffer.getWidth(), backgroundBuffer.getHeight(), 2, 96, 196, 0);
            screenGraphics.setClip(0, 0, 176, 208);
            // Both kill icons are drawn from the left half of the image, centred above y 202 at x
            // 19 and 157.
            drawTransformed(killImage, 0, 0, killHalfWidth, killHeight, 0, menuOffsets[0], 202, 33);
            drawTransformed(killImage, 0, 0, killHalfWidth, killHeight, 0, menuOffsets[1], 202, 33);
            if (Sprite.stats[4] <= 0) {
                // The second icon frame covers only the top killHeight - coveredHeight rows. For
                // example, gauge 50 of 100 on a 20 px icon gives 10 - 1 = 9, so 11 rows change.
                // The - 1 is applied after the division.
                int coveredHeight = Sprite.stats[6] * killHeight / Sprite.maxGauge - 1;
                screenGraphics.setClip(menuOffsets[0] - (killHalfWidth >> 1), 202 - killHeight, killHalfWidth, killHeight - coveredHeight);
                drawTransformed(killImage, killHalfWidth, 0, killHalfWidth, killHeight, 0, menuOffsets[0], 202, 33);
                screenGraphics.setClip(0, 0, 176, 208);
            }
            if (Sprite.stats[5] <= 0) {
                int coveredHeight = Sprite.stats[7] * killHeight / Sprite.maxGauge - 2;
                screenGraphics.setClip(menuOffsets[1] - (killHalfWidth >> 1), 202 - killHeight, killHalfWidth, killHeight - coveredHeight);
                drawTransformed(killImage, killHalfWidth, 0, killHalfWidth, killHeight, 0, menuOffsets[1], 202, 33);
                screenGraphics.setClip(0, 0, 176, 208);
            }
            // Mode 512 also prints the left health as a number next to the bar.
            if (hasFlag(512)) {
                drawNumber(smallDigitImage, Sprite.stats[0], smallDigitImage.getHeight() / 2, smallDigitImage.getHeight() / 2, 66, 37, 1, 24, screenGraphics);
                drawTransformed(leftFillImage, 19, 2, 5, 5, 0, 67, 37, 0);
                drawNumber(smallDigitImage, Sprite.maxHp, smallDigitImage.getHeight() / 2, smallDigitImage.getHeight() / 2, 74, 37, 1, 20, screenGraphics);
            }
            // Left wins use slotX[0..1] and right wins use [2..3]. closeCurtain ends the
            // match at two wins, so two markers per side are used.
            for (int win = 0; win < Sprite.stats[15]; win++) {
                animations[15].drawFrame(1, slotX[win], slotY[win], false, false);
            }
            for (int win = 0; win < Sprite.stats[16]; win++) {
                animations[15].drawFrame(1, slotX[win + 2], slotY[win + 2], false, false);
            }
            // Digits right-aligned at x 37 and 133.
            drawNumber(digitImage, Sprite.stats[4], 37, 183, 0, 20);
            drawNumber(digitImage, Sprite.stats[5], 133, 183, 0, 20);
        }
        // The combo counter appears from 2 hits up. drawNumber must run first, because it leaves
        // lastDigitX just right of the last digit, where the label frame is drawn.
        if (Sprite.stats[22] > 1) {
            // The count is drawn left-aligned from x 8.
            drawNumber(num03Image, Sprite.stats[22], 8, 58, 0, 20);
            animations[15].drawFrame(timerIcon, lastDigitX, 53, false, false);
            // A count that changed since the last draw shows frame 4 once; otherwise frame 3.
            if (lastComboCount != Sprite.stats[22] && timerIcon != 4) {
                timerIcon = 4;
            } else {
                timerIcon = 3;
            }
            lastComboCount = Sprite.stats[22];
        }
        drawingHud = false;
    }

    static void resetCombo() {
        Sprite.stats[22] = 0;
        timerIcon = 4;
        if (comboState == 2) {
            // The bonus is the triangular number of the last combo drawn, e.g. a 4-hit combo adds
            // 4 * 5 / 2 = 10. It only counts when comboState is 2. lastComboCount is only updated
            // by drawHud while the combo exceeds 1, so the HUD must have shown the combo before
            // this runs.
            comboBonus += (lastComboCount + 1) * lastComboCount / 2;
        }
        lastComboCount = 0;
        comboState = 0;
    }

    static void registerHit(Sprite sprite) {
        // comboState 0 means no combo, 1 means playerA's, and 2 means any other sprite's.
        if (comboState == 0) {
            Sprite.stats[22]++;
            if (sprite == Sprite.playerA) {
                comboState = 1;
            } else {
                comboState = 2;
            }
        } else if (comboState == 1 && sprite == Sprite.playerA || comboState == 2 && sprite == Sprite.playerB) {
            Sprite.stats[22]++;
        } else if (sprite == Sprite.playerA) {
            comboState = 1;
        } else {
            comboState = 2;
        }
        // bestCombo only follows combos by playerB.
        if (sprite == Sprite.playerB && Sprite.stats[22] > bestCombo) {
            bestCombo = Sprite.stats[22];
        }
    }

    static void resetBonuses() {
        comboBonus = 0;
        timeBonus = 0;
        hpBonus = 0;
    }

    private void drawRoundResult() {
        // Screen 76 draws the frozen fight under the result panel.
        paintScene(screenGraphics);
        drawHud();
        animations[16].image = images[16];
        animations[16].drawFrame(3, 88, 166, false, false);
        // The four values are right-aligned at x 125, 24 pixels apart.
        drawNumber(digitImage, bestCombo, 125, 82, 1, 24);
        drawNumber(digitImage, timeBonus, 125, 106, 1, 24);
        drawNumber(digitImage, hpBonus, 125, 130, 1, 24);
        drawNumber(digitImage, bonusTotal, 125, 154, 1, 24);
        drawMenuItems(screenGraphics, (byte) 0, (byte) -1, 0);
        // Any of the three confirm keys leaves the results.
        if (isNewKey(65536) || isNewKey(1048576) || isNewKey(512)) {
            // Stage 5 is the last. For the other stages, levelScores needs an entry at
            // stageScreen + 1, up to index 5. HUD images are released before screen 9 starts the
            // next stage.
            if (stageScreen == 5) {
                setScreen(101);
                System.out.println("\u901a\u5173");
                return;
            }
            stageScreen++;
            releaseHudImages();
            rightHero = levelScores[stageScreen];
            setScreen(9);
            System.out.println("\u8fdb\u5165\u4e0b\u4e00\u5173");
        }
    }

    private void updateRound() {
        updateTimer();
        // Both buttons held with no script ends the round at once and clears the combo.
        if (buttonDown[0] && buttonDown[1] && !waveActive) {
            resetCombo();
            setScreen(65);
            elapsed = 0;
        }
        if (waveActive) {
            // With timing {3, 2}, waveReady is true on every fourth update, twice, and the
            // update after that moves to the next step, so that step lasts 9 updates.
            if (waveIndex < enemyWaves.length) {
                // each step waits enemyWaves[step][0] ticks, enemyWaves[step][1] times
                if (waveRepeat < enemyWaves[waveIndex][1]) {
                    // A step with timing {ticks, repeats} waits ticks updates, then sets waveReady
                    // on the next one. It does this repeats times before moving on.
                    if (waveStep < enemyWaves[waveIndex][0]) {
                        waveStep++;
                        waveReady = false;
                    } else {
                        waveReady = true;
                        waveStep = 0;
                        waveRepeat++;
                    }
                } else {
                    waveIndex++;
                    waveStep = 0;
                    waveRepeat = 0;
                    if (waveIndex >= enemyWaves.length) {
                        waveActive = false;
                        waveReady = true;
                    }
                }
            }
            // This is checked again because the step above may have just ended the script. While
            // the script runs, waveIndex stays below enemyWaves.length, so enemyWaveData needs at
            // least as many rows as enemyWaves.
            if (waveActive) {
                flashPending = true;
                bgRed = enemyWaveData[waveIndex][0];
                bgGreen = enemyWaveData[waveIndex][1];
                bgBlue = enemyWaveData[waveIndex][2];
            }
        }
    }

    private static void playResultAnimation() {
        switch (roundResult) {
            case 0:
                // The result word appears only once the winner is active and ready. Controls are
                // then turned off so the fighters stop acting.
                if (Sprite.isActive(Sprite.playerA) && Sprite.playerA.ready) {
                    Sprite.spawn(13, 7, 88 + cameraX << 8, 20992, false);
                    Sprite.controlsEnabled = false;
                    // Time bonus: 500 minus 5 for each 12 clock units used. With maxTime 1188 and
                    // 948 left, 240 / 12 = 20 and the bonus is 500 - 100 = 400.
                    timeBonus += 500 - (Sprite.maxTime - Sprite.stats[8]) / 12 * 5;
                    hpBonus += Sprite.stats[0];
                    // The result tracks play with a loop count of 1.
                    playTrack(2, 1);
                    return;
                }
                break;
            case 1:
                if (Sprite.isActive(Sprite.playerB) && Sprite.playerB.ready) {
                    Sprite.spawn(13, 9, 88 + cameraX << 8, 20992, false);
                    Sprite.controlsEnabled = false;
                    playTrack(3, 1);
                    return;
                }
                break;
            case 2:
                // A draw waits until both fighters are on the ground and ready.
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
            // Modes 8 and 32 keep the clock full on every frame, so it never runs out.
            attackCooldown = attackDelay * 12;
            return;
        }
        if (hasFlag(32)) {
            attackCooldown = attackDelay * 12;
            return;
        }
        // The clock runs only on screen 10, outside modes 2 and 64, and while attackLocked is
        // clear.
        if (!hasFlag(2) && !attackLocked && !hasFlag(64) && currentScene == 10) {
            if (--attackCooldown <= 0) {
                attackCooldown = 0;
                // time up: the fighter with more health wins the round
                if (Sprite.stats[0] == Sprite.stats[1]) {
                    hasPendingSound = true;
                    roundResult = 2;
                } else if (Sprite.stats[0] >= Sprite.stats[1]) {
                    roundResult = 0;
                    Sprite.stats[15]++;
                } else if (Sprite.stats[0] < Sprite.stats[1]) {
                    roundResult = 1;
                    Sprite.stats[16]++;
                }
                waveActive = false;
                // Locking stops the clock and blocks every key check until something clears it.
                attackLocked = true;
            }
            return;
        }
    }

    static void startScript() {
        // Setting attackLocked also stops updateTimer counting down while the script runs.
        attackLocked = true;
        waveActive = true;
        waveIndex = 0;
        waveStep = 0;
        waveRepeat = 0;
        waveReady = true;
    }

    static boolean isScriptReady() {
        // While a script runs, screen 10 updates actors only on ticks where waveReady is set;
        // without a script they update every frame.
        if (waveActive) {
            return waveReady;
        }
        return true;
    }

    // anchor 20 draws from the left, 24 from the right, 17 centred
    private static void drawNumber(Image image, int value, int x, int y, int spacing, int anchor) {
        // The sheet holds ten equal cells for the digits 0 to 9, left to right.
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        String text = Integer.toString(value);
        if (anchor == 20) {
            for (int index = 0; index < text.length(); index++) {
                int digit = text.charAt(index) - 48;
                screenGraphics.setClip(x, y, digitWidth, height);
                // Clipped to one cell and shifted left by digit cells, only that digit shows.
                screenGraphics.drawImage(image, x - digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        } else if (anchor == 24) {
            // Right alignment draws from the last digit leftward, and x ends just left of the
            // first digit, less spacing.
            for (int index = text.length() - 1; index >= 0; index--) {
                int left = x - digitWidth;
                int digit = text.charAt(index) - 48;
                screenGraphics.setClip(left, y, digitWidth, height);
                screenGraphics.drawImage(image, left - digit * digitWidth, y, 0);
                x = left - spacing;
            }
        } else if (anchor == 17) {
            // Centring moves back by half the digit width; spacing is not part of that width. For
            // "42" with 6-pixel cells centred at 90, drawing starts at 84.
            x -= text.length() * digitWidth / 2;
            for (int index = 0; index < text.length(); index++) {
                int digit = text.charAt(index) - 48;
                screenGraphics.setClip(x, y, digitWidth, height);
                screenGraphics.drawImage(image, x - digit * digitWidth, y, 0);
                x += digitWidth + spacing;
            }
        }
        // drawHud reads lastDigitX to place the combo label after the digits.
        lastDigitX = x;
        screenGraphics.setClip(0, 0, 176, 208);
    }

    private static void initCurtain() {
        // 104 from the top plus 104 from the bottom closes the whole 208-pixel screen.
        curtainHeight = 104;
        curtainFlags = new boolean[2];
    }

    private static void openCurtain() {
        // Once the bars are gone the round moves to screen 62.
        if (curtainHeight <= 0) {
            setScreen(62);
            return;
        }
        // The bars shrink faster each frame, by 15 + 2 * frameCounter. From 104 that gives 89, 72,
        // 53, 32, 9 and then -16, and the next call changes the screen.
        curtainHeight -= 15 + (frameCounter << 1);
    }

    private static void drawCurtain() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, curtainHeight);
        screenGraphics.fillRect(0, 208 - curtainHeight, 176, curtainHeight);
    }

    private static boolean canContinueRound() {
        // The two win tests reduce to the right side having two wins, so this is false only then
        // and outside modes 8, 32 and 16. Screen 66 then offers the continue box.
        if (!hasFlag(8) && !hasFlag(32) && (Sprite.stats[15] >= 2 || Sprite.stats[16] >= 2) && !hasFlag(16) && Sprite.stats[16] >= 2) {
            return false;
        }
        return true;
    }

    private void closeCurtain() {
        // The bars grow 15 pixels per frame and must reach 208, so from 0 they take 14 frames.
        if (curtainHeight >= 208) {
            // In modes 8 and 32 the match ends after one round: roundResult 3 goes to 92 and
            // anything else to 93.
            if (hasFlag(8) || hasFlag(32)) {
                if (roundResult == 3) {
                    setScreen(92);
                } else {
                    setScreen(93);
                }
                endBattle();
                return;
            }
            // A drawn round does not advance the round count that picks the next round word.
            if (!hasPendingSound) {
                Sprite.stats[10]++;
            }
            // With no side at two wins the match goes on: outside mode 512 the next round is set
            // up and opened from screen 61.
            if (Sprite.stats[15] < 2 && Sprite.stats[16] < 2) {
                System.out.println("time_bonus=" + Sprite.stats[8] / 12);
                System.out.println("hp_bonus=" + Sprite.stats[0]);
                short hpValue = Sprite.stats[0] < 0 ? (short) 0 : Sprite.stats[0];
                System.out.println("lianji_bonus=" + bestCombo);
                int[] bonuses = {99 - Sprite.stats[8] / 12, hpValue, bestCombo, 0};
                if (!hasFlag(512)) {
                    resetGame();
                    resetRoundState();
                    initLevel();
                    initHud();
                    initCurtain();
                    setScreen(61);
                    return;
                }
                // Mode 512 plays a single round, so the left fighter's win goes to 92 and anything
                // else to 93.
                if (roundResult == 0) {
                    setScreen(92);
                } else {
                    setScreen(93);
                }
                endBattle();
            } else {
                endBattle();
                if (hasFlag(16)) {
                    if (Sprite.stats[15] < 2 && Sprite.stats[16] >= 2) {
                        return;
                    }
                } else {
                    // Two left wins move the stage run on, to the final screen 101 after stage 5
                    // or to the next stage's loader 9 otherwise.
                    if (Sprite.stats[15] >= 2) {
                        if (stageScreen == 5) {
                            setScreen(101);
                            System.out.println("\u901a\u5173");
                        } else {
                            stageScreen++;
                            releaseHudImages();
                            rightHero = levelScores[stageScreen];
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
            // Still closing, 15 pixels per frame.
            curtainHeight += 15;
        }
    }

    // The match is over: nobody fights on behind the next screen.
    private static void endBattle() {
        clearKeyMasks();
        Sprite.controlsEnabled = false;
    }

    // Screen 64: the fight starts once the round word has played and freed itself.
    private static void updateStage() {
        if (Sprite.typeSlots[13] == -1)
            setScreen(10);
    }

    // Screen 66: the CPU posts no keys while the dialog waits for an answer.
    private static void updateEnemies() {
        clearKeyMasks();
    }

    private static void drawClosingCurtain() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, curtainHeight);
        screenGraphics.fillRect(0, 208 - curtainHeight, 176, curtainHeight);
    }

    static void placePlayerA() {
        // ENTRANCE is set before applyAction so that it takes effect.
        Sprite.playerA.action = Sprite.ENTRANCE;
        switch (Sprite.playerA.type) {
            case 0:
                // Addition binds before the shift, so type 0 enters from 110 pixels past the right
                // screen edge. With cameraX 88 that is x 374.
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
        Sprite.playerB.action = Sprite.ENTRANCE;
        switch (Sprite.playerB.type) {
            case 0:
                // Type 0 enters from 110 pixels left of the screen.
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
        // Replaces every mode bit with the given ones; orFlag adds bits. The tutorial sets 1 here
        // and updateLoading later adds 2.
        modeFlags = 0;
        orFlag(flags);
    }

    private static void orFlag(int flag) {
        modeFlags |= flag;
    }

    static boolean hasFlag(int flag) {
        if ((modeFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    static void loadItems() {
        // Integer.parseInt throws NumberFormatException if this string is not a number. The table
        // holds hintStride rows of Sprite.tableWidth shorts.
        hintStride = Integer.parseInt(stringTable[185]);
        hintSteps = DataLoader.loadShortTable(186, hintStride * Sprite.tableWidth);
    }

    private static void collectItem() {
        // The count of steps done selects the next tutorial row, and the hint actor plays its done
        // action.
        hintIndex++;
        hintActor.setAction(Sprite.HINT_DONE, true);
        // This latches once the count reaches hintStride; later pickups keep counting.
        if (hintIndex >= hintStride) {
            busy = true;
        }
    }


    protected final void paint(Graphics screen)
    {
        // While debugLog is set, paint only asks for pound and fills 240 by 320, which covers the
        // whole screen.
        if (debugLog) {
            System.out.println("=============" + debugLog);
            screen.setColor(0);
            screen.fillRect(0, 0, 240, 320);
            screen.setColor(0xffffff);
            screen.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            screen.drawString("\u6309#\u952E\u8FD4\u56DE", 88, 104, 17);
            return;
        }
        
        // The Graphics and its DirectGraphics wrapper are only valid during this call, so both are
        // taken again each frame.
        screenGraphics = screen;
        dg = DirectUtils.getDirectGraphics(screen);
        screenGraphics.setFont(font);
        
        try {
            if (fadeTimer > 0) fadeTimer--;
            
            // Exactly one queued key state is applied per paint, and every isNewKey below refers
            // to it.
            updateKeyState();
            
            // React once to a change of the game status
            if (cursorOffset != currentScene) {
                // Leaving status 77, 78 or the in-game menu 11 restarts track 4 +
                // rightHero, unless the new status is 88, 89 or 81.
                if (cursorOffset == 78 || cursorOffset == 77 || cursorOffset == 11) {
                    if (currentScene != 88 && 
                        currentScene != 89 && 
                        currentScene != 81) {
                        playTrack(4 + rightHero, -1);
                    }
                    if (cursorOffset == 88 || currentScene == 89) {
                        stopMusic();
                    }
                }
                System.out.println("s_gameStatus========" + currentScene);
            }
            
            // Stored after the check so the music rule above runs once per screen change.
            cursorOffset = currentScene;
            
            // State machine
            switch (currentScene)
            {
            case -1000:
                drawCharacterSelect();
                break;
                
            case 0: // Intro
                {
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.fillRect(0, 0, 176, 208);
                    // Each logo shows for 30 paints, about 2.4 s at 80 ms a frame. After 90 the
                    // music question 100 opens and the intro frames are dropped.
                    introTick++;
                    
                    if (introTick < 30) {
                        screenGraphics.drawImage(introFrames[0], 88, 104, 3);
                    } else if (introTick < 60) {
                        screenGraphics.drawImage(introFrames[1], 88, 104, 3);
                    } else if (introTick < 90) {
                        screenGraphics.drawImage(introFrames[2], 88, 104, 3);
                    } else {
                        setScreen(100);
                        releaseOverlayImages();
                        introTick = 0;
                    }
                }
                break;
                
            case 1: // Wait for key
                screenGraphics.setColor(0xffffff);
                screenGraphics.fillRect(0, 0, 176, 208);
                screenGraphics.setColor(0);
                screenGraphics.drawString("\u4EFB\u610F\u952E\u5F00\u59CB", 88, 104, 17);
                // Any fresh key leaves screen 1 for the main menu.
                if (hasNewKeys()) {
                    setScreen(7);
                }
                break;
                
            case 5:
                if (isNewKey(0x100000)) {
                    stopMusic();
                    exitApp();
                }
                break;
                
            case 6:
                {
                    drawLogo();
                    drawBackdrop(screenGraphics, 208);
                    
                    screenGraphics.setClip(boxX - 8, boxY - maxScroll + scrollY - 8, 
                        boxW + 12, boxH);
                    
                    // The first paint lays the credits out 300 pixels to the right, outside the
                    // clip, only to measure their end y. Later paints draw them shifted up by
                    // scoreRight and by the slide still remaining.
                    if (needsRelayout) {
                        // Lay the text out off screen to measure its height
                        int y = boxY - scoreRight;
                        int j = 0;
                        while (j < credits.length) {
                            y = drawWrappedText(credits[j], screenGraphics, boxX + 55 + 300, y, boxW, 17, 0xffffff);
                            j++;
                        }
                        y += 12;
                        listHeight = y;
                        needsRelayout = false;
                    } else {
                        int y = boxY - scoreRight - maxScroll + scrollY;
                        int j = 0;
                        while (j < credits.length) {
                            y = drawWrappedText(credits[j], screenGraphics, boxX + 55, y, boxW, 17, 0xffffff);
                            j++;
                        }
                    }
                    screenGraphics.setClip(0, 0, 176, 208);
                    
                    int maxPage = 0;
                    if (listHeight - boxY - boxH > 0) {
                        // Pages are 19 pixels each. Overflow beyond the box of 40 pixels gives 40
                        // / 19 + 1 = 3.
                        maxPage = (listHeight - boxY - boxH) / 19 + 1;
                        drawScrollbar(boxX + boxW - 8, boxY - maxScroll + scrollY, 
                            boxH - 14, scrollPosition, maxPage + 1);
                    }
                    
                    // The panel and labels slide in with panelX.
                    drawPanel(screenGraphics, (byte) 5, -maxPanelX + panelX);
                    drawMenuItems(screenGraphics, (byte) -1, (byte) 2, maxPanelX - panelX);
                    updateFade(pendingScene);
                    
                    if (isSceneIdle()) {
                        if (isNewKey(0x20000)) {
                            requestScene(7);
                        } else if (isNewKey(1) || isNewKey(0x40)) {
                            // Up scrolls 19 pixels back, clamped at the top.
                            scoreRight -= 19;
                            scrollPosition--;
                            if (scoreRight < 0) scoreRight = 0;
                            if (scrollPosition < 0) scrollPosition = 0;
                        } else if (isNewKey(2) || isNewKey(0x1000)) {
                            // Down scrolls 19 pixels, clamped so the text's end stays at the box
                            // bottom. When the text fits, it stays at 0.
                            scoreRight += 19;
                            scrollPosition++;
                            
                            if (listHeight - boxY - boxH > 0) {
                                if (scoreRight > listHeight - boxY - boxH) {
                                    scoreRight = listHeight - boxY - boxH;
                                }
                            } else {
                                scoreRight = 0;
                            }
                            
                            if (scrollPosition > maxPage + 1) {
                                scrollPosition = (byte)(maxPage + 1);
                            }
                        }
                    }
                }
                break;
                
            case 7: // Main menu
                {
                    drawLogo();
                    
                    // menuIcons is indexed by menuIndex, which runs over Tools.menuTargets, so
                    // that array must have no more than six entries.
                    byte[] menuIcons = {9, 10, 11, 12, 13, 14};
                    drawPlayer(screenGraphics, centerX, centerY - 11, menuIcons[menuIndex]);
                    
                    // While the exit box is open, it takes the keys: back closes it and confirm
                    // stops the music and goes to the quit screen 113.
                    if (roundDone) {
                        drawFrame(screenGraphics, Tools.layouts[9][4], Tools.layouts[9][5], 
                            Tools.layouts[9][6], Tools.layouts[9][7]);
                        drawTextString(2055, screenGraphics, 88, 
                            Tools.layouts[9][5] + 19, Tools.layouts[9][6], 17, 0xffffff);
                        drawMenuItems(screenGraphics, (byte) 0, (byte) 2, 0);
                        
                        if (isNewKey(0x20000)) {
                            roundDone = false;
                        } else if (isNewKey(0x100000) || isNewKey(0x200) || isNewKey(0x10000)) {
                            stopMusic();
                            currentScene = 113;
                        }
                        // Clearing the key state here means the menu handling below sees no key on
                        // this frame.
                        resetKeyState();
                    } else {
                        drawMenuItems(screenGraphics, (byte) 0, (byte) 3, 0);
                    }
                    
                    updateFade(pendingScene);
                    
                    if (isSceneIdle()) {
                        if (isNewKey(8) || isNewKey(0x400)) {
                            // The selection wraps in both directions over Tools.menuTargets.
                            menuIndex++;
                            if (menuIndex > Tools.menuTargets.length - 1) {
                                menuIndex = 0;
                            }
                            resetMenu(true);
                        } else if (isNewKey(4) || isNewKey(0x100)) {
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = Tools.menuTargets.length - 1;
                            }
                            resetMenu(false);
                        } else if (isNewKey(0x100000) || isNewKey(0x10000) || isNewKey(0x200)) {
                            // A menu target of 800 opens the exit box instead of a screen.
                            if (Tools.menuTargets[menuIndex] != 800) {
                                requestScene(Tools.menuTargets[menuIndex]);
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
                    // The first loading frame, when loadStep is 0, releases resources and
                    // stops the music.
                    if (loadStep == 0) {
                        releaseResources();
                        stopMusic();
                    }
                    // updateLoading advances one step per paint, and the meter shows loadStep out
                    // of 100.
                    updateLoading();
                    drawTiledBackground();
                    drawMeter(screenGraphics, loadStep, true);
                    
                    if (hasFlag(4)) {
                        // stageScreen is 0-based, and the label shows stageScreen + 1.
                        Tools.drawText(screen, "\u7B2C" + (stageScreen + 1) + "\u5173", 0xffffff, 0xff0000, 
                            88, 34, 17);
                    }
                    drawScore();
                }
                break;
                
            case 10:
                // Order matters: input can leave for the pause menu first, actors update when the
                // script allows, then the scene, the round logic, the curtain and the HUD on top.
                handleSceneInput();
                if (isOkHeld()) {
                    if (isScriptReady()) {
                        updateActors();
                    }
                    Sprite.tick();
                }
                paintScene(screen);
                updateRound();
                drawClosingCurtain();
                drawHud();
                break;
                
            case 11: // In-game menu
                {
                    drawBackground(screenGraphics);
                    // Row 0 returns to the interrupted screen, 88 and 89 are the in-game versions
                    // of screens 18 and 22, and 800 opens the quit box.
                    int[] ids = {mainMenuState, 88, 89, 800};
                    byte[] icons = {8, 4, 5, 3};
                    
                    drawFrame(screenGraphics, centerX - (layoutParam6 >> 1), 
                        centerY - remainingScroll(), layoutParam6, layoutParam7);
                    
                    for (byte row = 0; row < icons.length; row++) {
                        if (loadingProgress == row) {
                            // The highlight bar sits behind the selected row. Rows are 24 pixels
                            // apart from y 63 and slide up with the content.
                            screenGraphics.drawImage(bar, 63, 63 + row * 24 - remainingScroll(), 24);
                            Tools.drawText(screen, Tools.menuIcons[icons[row]], 0, 0xff0000, 
                                centerX, 63 + row * 24 - remainingScroll(), 17);
                        } else {
                            Tools.drawText(screen, Tools.menuIcons[icons[row]], 0, 0x14ffff, 
                                centerX, 63 + row * 24 - remainingScroll(), 17);
                        }
                    }
                    
                    drawPanel(screenGraphics, (byte) 17, -maxPanelX + panelX);
                    drawMenuItems(screenGraphics, (byte) 0, (byte) 2, maxPanelX - panelX);
                    
                    if (roundDone) {
                        drawFrame(screenGraphics, Tools.layouts[9][4], Tools.layouts[9][5], 
                            Tools.layouts[9][6], Tools.layouts[9][7]);
                        drawTextString(2056, screenGraphics, 88, 
                            Tools.layouts[9][5] + 19, Tools.layouts[9][6], 17, 0xffffff);
                        
                        if (isNewKey(0x20000)) {
                            roundDone = false;
                        } else if (isNewKey(0x100000) || isNewKey(0x200) || isNewKey(0x10000)) {
                            stopMusic();
                            roundDone = false;
                            // Confirming the quit box loads through screen 81, whose loader ends
                            // at the main menu 7.
                            requestScene(81);
                        }
                        resetKeyState();
                    }
                    
                    updateFade(pendingScene);
                    
                    if (isSceneIdle()) {
                        // Going back resumes music according to the flags, then returns to
                        // mainMenuState. Flag 4 restarts track 4 + rightHero. Flags 1, 32
                        // or 8 restart track 4 + leftHero.
                        if (isNewKey(0x20000)) {
                            if (hasFlag(4)) {
                                playTrack(4 + rightHero, -1);
                            } else if (hasFlag(1) || hasFlag(32) || hasFlag(8)) {
                                playTrack(4 + leftHero, -1);
                            }
                            setScreen(mainMenuState);
                        } else if (isNewKey(1) || isNewKey(0x40)) {
                            // The row wraps at both ends.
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
                                // Picking row 0 restarts the fight music just like back does.
                                if (ids[loadingProgress] == mainMenuState) {
                                    if (hasFlag(4)) {
                                        playTrack(4 + rightHero, -1);
                                    } else if (hasFlag(1) || hasFlag(32) || hasFlag(8)) {
                                        playTrack(4 + leftHero, -1);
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
                    // The two options lead to screens 9 and 74, and resetFlag is the selected
                    // option.
                    int[] targets = {9, 74};
                    byte[] indexMap = {6, 7};
                    
                    drawPlayer(screenGraphics, centerX, centerY - remainingScroll(), 
                        indexMap[resetFlag]);
                    drawPanel(screenGraphics, (byte) 2, -maxPanelX + panelX);
                    drawMenuItems(screenGraphics, (byte) 0, (byte) 2, maxPanelX - panelX);
                    
                    updateFade(pendingScene);
                    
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
                    if (currentScene == 88) {
                        drawBackground(screenGraphics);
                    } else {
                        drawTiledBackground();
                    }
                    // drawDots lights the first keyPhase dots.
                    drawDots(keyPhase);
                    drawPanel(screenGraphics, (byte) 7, -maxPanelX + panelX);
                    drawMenuItems(screenGraphics, (byte) -1, (byte) 2, maxPanelX - panelX);
                    
                    updateFade(pendingScene);
                    
                    if (isSceneIdle()) {
                        if (isNewKey(0x20000)) {
                            if (currentScene == 88) {
                                requestScene(11);
                                resetKeyState();
                            } else {
                                requestScene(7);
                            }
                        } else if (isNewKey(2) || isNewKey(0x1000)) {
                            // Down lowers the volume by one step and up raises it, within 0 and
                            // dotCount. Screen 18 applies the change at once; screen 88 only
                            // stores the step.
                            if (--keyPhase < 0) {
                                keyPhase = 0;
                            }
                            if (currentScene != 88) {
                                setVolume(keyPhase);
                            }
                        } else if (isNewKey(1) || isNewKey(0x40)) {
                            if (++keyPhase > dotCount) {
                                keyPhase = dotCount;
                            }
                            if (currentScene != 88) {
                                setVolume(keyPhase);
                            }
                        }
                    }
                }
                break;
                
            case 22:
            case 89: // Paged text list
                {
                    if (currentScene == 89) {
                        drawBackground(screenGraphics);
                    } else {
                        drawLogo();
                    }
                    drawBackdrop(screenGraphics, 208);
                    // The page title is string 2028 + page.
                    drawTextString(2028 + scoreLeft, screenGraphics, 
                        boxX + (boxW >> 1), centerY + 9 - maxScroll + scrollY, boxW, 17, 0xff0000);
                    
                    screenGraphics.setClip(boxX - 6, boxY - maxScroll + scrollY, boxW + 10, boxH);
                    
                    // As on the credits screen, the first paint lays the page out 176 pixels to
                    // the right to measure it; later paints draw it scrolled.
                    if (needsRelayout) {
                        listHeight = drawList(boxX - 5 + 176, boxY + 2 - scoreRight, 
                            scoreLeft, boxW);
                        needsRelayout = false;
                    } else {
                        drawList(boxX - 5, boxY + 6 - scoreRight - maxScroll + scrollY, 
                            scoreLeft, boxW);
                    }
                    screenGraphics.setClip(0, 0, 176, 208);
                    
                    int maxPage = 0;
                    if (listHeight - boxY - boxH > 0) {
                        maxPage = (listHeight - boxY - boxH) / 19 + 1;
                        if (scoreLeft == 0) {
                            drawScrollbar(boxX + boxW - 4, boxY - maxScroll + scrollY, 
                                boxH - 10, scrollPosition, maxPage - 1);
                        } else if (scoreLeft == 1) {
                            drawScrollbar(boxX + boxW - 4, boxY - maxScroll + scrollY, 
                                boxH - 7, scrollPosition, maxPage + 1);
                        } else {
                            drawScrollbar(boxX + boxW, boxY - maxScroll + scrollY, 
                                boxH + 2, scrollPosition, maxPage + 1);
                        }
                    }
                    
                    drawSlider(screenGraphics, boxX - 12 + (boxW >> 1) - (boxW - 30 >> 1), 
                        boxY + boxH + 5 - maxScroll + scrollY, boxW - 30, 
                        scoreLeft, 3, false);
                    drawPanel(screenGraphics, (byte) 6, -maxPanelX + panelX);
                    drawMenuItems(screenGraphics, (byte) -1, (byte) 2, maxPanelX - panelX);
                    updateFade(pendingScene);
                    
                    if (isSceneIdle()) {
                        if (isNewKey(0x20000)) {
                            if (currentScene == 89) {
                                requestScene(11);
                                resetKeyState();
                            } else {
                                requestScene(7);
                            }
                        } else if (isNewKey(1) || isNewKey(0x40)) {
                            scoreRight -= 19;
                            scrollPosition--;
                            if (scoreRight < 0) scoreRight = 0;
                            if (scrollPosition < 0) scrollPosition = 0;
                        } else if (isNewKey(2) || isNewKey(0x1000)) {
                            scoreRight += 19;
                            scrollPosition++;
                            if (listHeight - boxY - boxH > 0) {
                                if (scoreRight > listHeight - boxY - boxH) {
                                    scoreRight = listHeight - boxY - boxH;
                                }
                            } else {
                                scoreRight = 0;
                            }
                            
                            // Page 0 allows one scroll step fewer than the other pages.
                            if (scoreLeft == 0) {
                                if (scrollPosition > maxPage) {
                                    scrollPosition = (byte)maxPage;
                                }
                            } else if (scrollPosition > maxPage + 1) {
                                scrollPosition = (byte)(maxPage + 1);
                            }
                        } else if (isNewKey(4) || isNewKey(0x100)) {
                            // Left and right change the page within 0 to 2, reset the scroll, and
                            // press the slider's end cap for two paints.
                            scoreLeft--;
                            if (scoreLeft < 0) {
                                scoreLeft = 0;
                            } else {
                                needsRelayout = true;
                                scoreRight = 0;
                                scrollPosition = 0;
                                leftAnimFrames = 2;
                            }
                        } else if (isNewKey(8) || isNewKey(0x400)) {
                            scoreLeft++;
                            if (scoreLeft > 2) {
                                scoreLeft = 2;
                            } else {
                                needsRelayout = true;
                                scoreRight = 0;
                                scrollPosition = 0;
                                rightAnimFrames = 2;
                            }
                        }
                    }
                    break;
                }
                
            case 52:
                // Returning here skips frameCounter and the soft-key forwarding at the end of
                // paint.
                return;
                
            case 53:
                return;
                
            case 58:
                {
                    drawLogo();
                    drawFrameSprites(screenGraphics, Tools.layouts[9][4], Tools.layouts[9][5], 
                        Tools.layouts[9][6], Tools.layouts[9][7]);
                    drawTextString(2026, screenGraphics, 88, 
                        Tools.layouts[9][5] + 14, Tools.layouts[9][6], 17, 0xffffff);
                    drawPanel(screenGraphics, (byte) 15, 0);
                    drawMenuItems(screenGraphics, (byte) 0, (byte) 0, 0);
                    // Any fresh key goes on to screen 73.
                    if (hasNewKeys()) {
                        setScreen(73);
                    }
                    break;
                    
                }
                
            case 59:
                {
                    drawLogo();
                    drawFrameSprites(screenGraphics, centerX, 
                        centerY - maxScroll + scrollY, layoutParam6, layoutParam7);
                    drawBorder(screenGraphics, boxX, boxY - maxScroll + scrollY, boxW, boxH);
                    
                    Vector v = null;
                    int totalPages = v.size() / 4;
                    if (v.size() % 4 != 0) {
                        totalPages++;
                        v.size();
                    }
                    
                    // Four entries per page, so page 2, row 1 is entry 9.
                    selectedEntry = itemIndex + (listPage << 2);
                    int lineSpace = Font.getDefaultFont().getHeight() + 2;
                    
                    for (int i = 0; i < 4; i++) {
                        if (i == itemIndex) {
                            drawTiledRect(screenGraphics, boxX + 4, 
                                boxY + 19 + i * lineSpace - maxScroll + scrollY, 
                                boxW - 8, lineSpace);
                            
                            // Scroll entries that are wider than the box
                            if (itemWidths[i] > boxW - 8 - 4) {
                                scrollOffsets[i] += 3;
                                if (scrollOffsets[i] > itemWidths[i]) {
                                    // A wide entry scrolls 3 pixels per paint and restarts from
                                    // boxW + 12 pixels to the right once fully past.
                                    scrollOffsets[i] = -boxW - 8 - 4;
                                }
                            }
                        }
                        
                        screenGraphics.setColor(0xbfd600);
                        if (i + (listPage << 2) < v.size()) {
                            screenGraphics.setClip(boxX + 4 + 2, 
                                boxY + 2 + 19 + i * lineSpace - maxScroll + scrollY, 
                                boxW - 8 - 4, lineSpace - 4);
                            screenGraphics.drawString((String)v.elementAt(i + (listPage << 2)), 
                                boxX + 3 + 4 - scrollOffsets[i], 
                                boxY + 3 + 19 + i * lineSpace - maxScroll + scrollY, 0);
                            screenGraphics.setClip(0, 0, 176, 208);
                        }
                    }
                    
                    drawSlider(screenGraphics, boxX - 2, boxY + boxH + 9 - maxScroll + scrollY, 
                        158, listPage, totalPages, true);
                    drawPanel(screenGraphics, (byte) 16, 0);
                    drawMenuItems(screenGraphics, (byte) 0, (byte) 2, 0);
                    updateFade(pendingScene);
                    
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
                            selectedEntry = itemIndex + (listPage << 2);
                            if (itemWidths[selectedEntry] > boxW - 8 - 4) {
                                scrollOffsets[selectedEntry] = -boxW - 8 - 4;
                            }
                        } else if (isNewKey(2) || isNewKey(0x1000)) {
                            itemIndex++;
                            if (itemIndex > v.size() - 1) {
                                itemIndex = (byte)(v.size() - 1);
                            }
                            for (int i = 0; i < itemWidths.length; i++) {
                                scrollOffsets[i] = 0;
                            }
                            selectedEntry = itemIndex + (listPage << 2);
                            if (itemWidths[selectedEntry] > boxW - 8 - 4) {
                                scrollOffsets[selectedEntry] = -boxW - 8 - 4;
                            }
                        } else if (isNewKey(0x4000)) {
                            // 0x4000 and 0x8000 are the star and pound keys in keyCodeToMask, and
                            // they flip pages.
                            listPage--;
                            if (listPage < 0) {
                                listPage = 0;
                            } else {
                                leftAnimFrames = 2;
                            }
                            for (int i = 0; i < itemWidths.length; i++) {
                                scrollOffsets[i] = 0;
                            }
                            selectedEntry = itemIndex + (listPage << 2);
                            if (itemWidths[selectedEntry] > boxW - 8 - 4) {
                                scrollOffsets[selectedEntry] = -boxW - 8 - 4;
                            }
                        } else if (isNewKey(0x8000)) {
                            listPage++;
                            if (listPage == totalPages - 1) {
                                itemIndex = 0;
                            }
                            if (listPage > totalPages - 1) {
                                listPage = totalPages - 1;
                            } else {
                                rightAnimFrames = 2;
                            }
                            for (int i = 0; i < itemWidths.length; i++) {
                                scrollOffsets[i] = 0;
                            }
                            selectedEntry = itemIndex + (listPage << 2);
                            if (itemWidths[selectedEntry] > boxW - 8 - 4) {
                                scrollOffsets[selectedEntry] = -boxW - 8 - 4;
                            }
                        }
                    }
                }
                break;
                
            case 61:
                // While the curtain opens, fighters are only ticked, not updated, and the stage
                // track for rightHero is requested every frame.
                handleSceneInput();
                playTrack(4 + rightHero, -1);
                paintScene(screen);
                drawClosingCurtain();
                
                if (isOkHeld()) {
                    openCurtain();
                }
                drawCurtain();
                Sprite.tick();
                break;
                
            case 62:
                handleSceneInput();
                paintScene(screen);
                if (isOkHeld()) {
                    updateActors();
                }
                drawClosingCurtain();
                drawHud();
                
                if (curtainFlags[0] && curtainFlags[1]) {
                    if (hasFlag(4) && Sprite.stats[10] == 0 && !hasPendingSound) {
                        // Positions are passed scaled by 256. Since + binds tighter than <<, this
                        // is (88 + cameraX) << 8, which is 22528 when cameraX is 0.
                        // 20992 is 82 << 8.
                        Sprite.spawn(16, 0, 88 + cameraX << 8, 20992, false);
                        setScreen(63);
                    } else {
                        // The round word's variant is twice the round count, plus 1 when the last
                        // round was drawn. Round count 1 after a draw gives variant 3.
                        int variant = Sprite.stats[10] << 1;
                        if (hasPendingSound) {
                            hasPendingSound = false;
                            variant++;
                        }
                        Sprite.spawn(13, variant, 88 + cameraX << 8, 20992, false);
                        setScreen(64);
                    }
                }
                Sprite.tick();
                break;
                
            case 63:
                paintScene(screen);
                updateActors();
                drawClosingCurtain();
                
                // The opening dialog plays until Sprite.dialogDone, then the first round word
                // follows.
                if (Sprite.dialogDone) {
                    Sprite.spawn(13, Sprite.stats[10] << 1, 88 + cameraX << 8, 20992, false);
                    setScreen(64);
                }
                break;
                
            case 64:
                handleSceneInput();
                paintScene(screen);
                if (isOkHeld()) {
                    updateActors();
                }
                drawClosingCurtain();
                // updateStage moves on to the fight 10 once the round word has freed itself.
                updateStage();
                drawHud();
                Sprite.tick();
                break;
                
            case 65:
                handleSceneInput();
                if (isOkHeld()) {
                    updateActors();
                }
                paintScene(screen);
                drawClosingCurtain();
                
                if (isOkHeld()) {
                    elapsed++;
                    if (Sprite.done) {
                        playResultAnimation();
                    }
                    
                    // After 60 paints the curtain restarts from 0. Mode 4 with two left wins goes
                    // to the results 76 and adds this round's bonuses to bonusTotal; everything
                    // else goes to 66, where the curtain closes.
                    if (elapsed / 60 > 0) {
                        curtainHeight = 0;
                        if (hasFlag(4)) {
                            if (Sprite.stats[15] >= 2) {
                                bonusTotal += comboBonus + timeBonus + hpBonus;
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
                drawClosingCurtain();
                
                if (isOkHeld()) {
                    // The curtain closes unless the right side has won the match, in which case
                    // the continue box is shown.
                    if (canContinueRound()) {
                        closeCurtain();
                    } else {
                        showingPurchase = true;
                    }
                }
                
                if (showingPurchase) {
                    drawFrameSprites(screenGraphics, Tools.layouts[9][4], Tools.layouts[9][5], 
                        Tools.layouts[9][6], Tools.layouts[9][7] + 19);
                    drawHudText(2075, screenGraphics, 88, 
                        Tools.layouts[9][5] + 14, Tools.layouts[9][6], 17, 0xffffff);
                    drawHudText(2076, screenGraphics, 88, 
                        Tools.layouts[9][5] + 14 + 19, Tools.layouts[9][6], 17, 0xffffff);
                    drawMenuItems(screenGraphics, (byte) 0, (byte) 2, 0);
                    
                    // Confirming restarts the whole match: pool, sprites, level, HUD and curtain,
                    // with bonusTotal back at 0.
                    if (isNewKey(0x10000) || isNewKey(0x100000) || isNewKey(0x200)) {
                        resetGame();
                        Sprite.reset();
                        initLevel();
                        initHud();
                        initCurtain();
                        bonusTotal = 0;
                        setScreen(61);
                    } else if (isNewKey(0x20000)) {
                        setScreen(81);
                    }
                }
                
                updateEnemies();
                Sprite.tick();
                break;
                
            case 67:
                {
                    drawLogo();
                    byte[] options = {0, 1};
                    drawPlayer(screenGraphics, centerX, centerY - remainingScroll(), 
                        options[resetFlag]);
                    drawPanel(screenGraphics, (byte) 0, -maxPanelX + panelX);
                    drawMenuItems(screenGraphics, (byte) 0, (byte) 2, maxPanelX - panelX);
                    
                    updateFade(pendingScene);
                    
                    if (isSceneIdle()) {
                        // Option 0 leads to screen 80 and option 1 to 70.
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
                opponentPick = -1;
                // A heroPick of -1 means nothing is picked. leftHero changes only when something
                // is.
                if (heroPick != -1) {
                    leftHero = Tools.heroIds[heroPick];
                }
                
                // Screen 80 sets tutorial mode 1 and uses the same hero on both sides.
                if (currentScene == 80) {
                    setFlags(1);
                    rightHero = leftHero;
                    drawSlots(screenGraphics, centerX, centerY - remainingScroll(), 
                        heroPick, opponentPick, 9);
                } else if (currentScene == 84) {
                    drawSlots(screenGraphics, centerX, centerY - remainingScroll(), 
                        heroPick, opponentPick, 86);
                } else if (currentScene == 85) {
                    // Screen 85 gives the player's pick to both sides.
                    rightHero = Tools.heroIds[heroPick];
                    drawSlots(screenGraphics, centerX, centerY - remainingScroll(), 
                        heroPick, opponentPick, 87);
                } else {
                    if (hasFlag(512)) {
                        // With flag 512, statuses 68 and 69 pick a new random rightHero
                        // from 0 to 5 every frame.
                        rightHero = Tools.random(0, 5);
                    }
                    drawSlots(screenGraphics, centerX, centerY - remainingScroll(), 
                        heroPick, opponentPick, 13);
                }
                
                // The picked hero's name shows under the grid.
                drawTarget(Tools.heroIds[heroPick]);
                drawPanel(screenGraphics, (byte) 1, -maxPanelX + panelX);
                drawMenuItems(screenGraphics, (byte) 0, (byte) 2, maxPanelX - panelX);
                
                // Shuffle the opponent's pick while the roll is running
                if (pickConfirmed && rollTimer > 0) {
                    if (rollTimer % 2 == 0) {
                        opponentPick = (byte)Tools.random(0, 5);
                    }
                    if (--rollTimer == 0) {
                        flashState = 8;
                    }
                }
                
                updateFade(pendingScene);
                
                // Input is ignored until the roll clears pickConfirmed.
                if (isSceneIdle() && !pickConfirmed) {
                    if (isNewKey(0x100000) || isNewKey(0x10000) || isNewKey(0x200)) {
                        // Confirming starts an eight-paint blink. drawSlots then either moves to
                        // the next screen or starts the opponent roll.
                        pickBlinkTimer = 8;
                        pickConfirmed = true;
                    } else if (isNewKey(1) || isNewKey(0x40) || isNewKey(4) || isNewKey(0x100)) {
                        // Up and left step the cursor forward, and down and right step it back,
                        // wrapping over six cells.
                        heroPick++;
                        if (heroPick > 5) {
                            heroPick = 0;
                        }
                    } else if (isNewKey(2) || isNewKey(0x1000) || isNewKey(8) || isNewKey(0x400)) {
                        heroPick--;
                        if (heroPick < 0) {
                            heroPick = 5;
                        }
                    } else if (isNewKey(0x20000)) {
                        if (currentScene == 80) {
                            requestScene(67);
                        } else if (currentScene == 84) {
                            requestScene(73);
                        } else if (currentScene == 85) {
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
                drawSlots(screenGraphics, centerX, centerY - remainingScroll(), 
                    heroPick, opponentPick, 71);
                
                if (heroPick != -1) {
                    leftHero = Tools.heroIds[heroPick];
                }
                // In 70, the opponent id comes from opponentPick.
                if (opponentPick != -1) {
                    // On screen 70 the rolled cell becomes the opponent.
                    rightHero = Tools.heroIds[opponentPick];
                }
                
                drawTarget(Tools.heroIds[heroPick]);
                drawPanel(screenGraphics, (byte) 1, -maxPanelX + panelX);
                drawMenuItems(screenGraphics, (byte) 0, (byte) 2, maxPanelX - panelX);
                
                if (pickConfirmed && rollTimer > 0) {
                    if (rollTimer % 2 == 0) {
                        opponentPick = (byte)Tools.random(0, 5);
                    }
                    if (--rollTimer == 0) {
                        flashState = 8;
                    }
                }
                
                updateFade(pendingScene);
                
                if (isSceneIdle() && !pickConfirmed) {
                    if (isNewKey(0x10000) || isNewKey(0x100000) || isNewKey(0x200)) {
                        pickBlinkTimer = 8;
                        pickConfirmed = true;
                    } else if (isNewKey(1) || isNewKey(0x40) || isNewKey(4) || isNewKey(0x100)) {
                        heroPick++;
                        if (heroPick > 5) {
                            heroPick = 0;
                        }
                    } else if (isNewKey(2) || isNewKey(0x1000) || isNewKey(8) || isNewKey(0x400)) {
                        heroPick--;
                        if (heroPick < 0) {
                            heroPick = 5;
                        }
                    } else if (isNewKey(0x20000)) {
                        requestScene(67);
                    }
                }
                break;
                
            case 71:
                // Stage mode 4 then loads the first stage.
                setFlags(4);
                setScreen(9);
                break;
                
            case 74:
                drawLogo();
                break;
                
            case 76:
                drawRoundResult();
                break;
                
            case 77:
                drawLogo();
                drawFrameSprites(screenGraphics, Tools.layouts[9][4], Tools.layouts[9][5], 
                    Tools.layouts[9][6], Tools.layouts[9][7]);
                drawTextString(2024, screenGraphics, 88, 
                    Tools.layouts[9][5] + 19, Tools.layouts[9][6], 17, 0xffffff);
                break;
                
            case 78:
                drawLogo();
                drawFrameSprites(screenGraphics, Tools.layouts[9][4], Tools.layouts[9][5], 
                    Tools.layouts[9][6], Tools.layouts[9][7]);
                drawTextString(2024, screenGraphics, 88, 
                    Tools.layouts[9][5] + 19, Tools.layouts[9][6], 17, 0xffffff);
                
                // This uses isPressed on Sprite.keys rather than isNewKey, so a key held from the
                // previous screen also leaves.
                if (isPressed(Sprite.playerB, 0x20000)) {
                    setScreen(mainMenuState);
                }
                break;
                
            case 81:
            case 92:
            case 93:
            case 96: // Step-wise resource loading
                {
                    drawTiledBackground();
                    drawMeter(screenGraphics, initStep, true);
                    drawScore();
                    updateFade(pendingScene);
                    
                    if (isSceneIdle()) {
                        // initStep advances once per idle paint. Numbered steps do work, the
                        // others only move the meter, and step 100 chooses the next screen.
                        switch (++initStep) {
                        case 20:
                            // Step 20 frees the menu sprite and restarts the stage run and its
                            // bonus.
                            if (firstEntry != null) {
                                freeActor(firstEntry.poolIndex);
                            }
                            stageScreen = 0;
                            bonusTotal = 0;
                            break;
                            
                        case 21:
                            if (currentScene != 96) {
                                // Screen 96 skips the HUD release.
                                releaseHudImages();
                            }
                            if (currentEntry != null && currentEntry.poolIndex != -1) {
                                freeActor(currentEntry.poolIndex);
                            }
                            currentEntry = null;
                            break;
                            
                        case 23:
                            if (logo == null) {
                                logo = loadImage("/titlemenu.img");
                            }
                            logo.getWidth();
                            logo.getHeight();
                            break;
                            
                        case 26:
                            if (smallDigitImage == null) {
                                smallDigitImage = loadImage("/Smallnumber.img");
                            }
                            if (numberImage == null) {
                                numberImage = loadImage("/Num01.img");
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
                                // Image slots 19 and 17 are needed by the menu sprites spawned at
                                // the next step.
                                loadLevelImage(19, true);
                                loadLevelImage(17, true);
                            }
                            catch (Exception exception)
                            {
                                exception.printStackTrace();
                            }
                            break;
                            
                        case 62:
                            animations[19].image = images[19];
                            animations[17].image = images[17];
                            // The menu sprite and the selection sprite are created here and reused
                            // until step 20 of the next loader frees them.
                            firstEntry = Sprite.spawn(19, 0, 0, 0, false);
                            currentState = Sprite.spawn(17, 2, 0, 0, false);
                            break;
                            
                        case 100:
                            // Screens 92 and 93 go on to 94 and 95, screen 96 goes to the title
                            // 98, and screen 81 goes to the main menu.
                            if (currentScene == 92) {
                                requestScene(94);
                            } else if (currentScene == 93) {
                                requestScene(95);
                            } else if (currentScene == 96) {
                                requestScene(98);
                            } else {
                                requestScene(7);
                            }
                            break;
                            
                        default:
                            break;
                        }
                        
                        if (currentScene == 96) {
                            // Only screen 96 builds the actor pool, at step 8, before the step 62
                            // spawns. At step 15 it loads the title prompt and the tip count.
                            if (initStep == 8) {
                                initActorPool();
                            } else if (initStep == 15) {
                                if (popupImage == null) {
                                    popupImage = loadImage("/renyijian.img");
                                }
                                loadedValue = Integer.parseInt(stringTable[184]);
                            }
                            // loadSpriteData reads /a.bin only when initStep is 1, so the later
                            // calls change nothing.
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
                drawClosingCurtain();
                
                screenGraphics.setColor(0);
                drawFrameSprites(screenGraphics, Tools.layouts[9][4], Tools.layouts[9][5], 
                    Tools.layouts[9][6], Tools.layouts[9][7]);
                drawHudText(2078, screenGraphics, 88, 
                    Tools.layouts[9][5] + 16, Tools.layouts[9][6], 17, 0xffffff);
                drawMenuItems(screenGraphics, (byte) 0, (byte) 2, 0);
                
                // Confirming restarts the match from screen 61, and back goes to the loader 81.
                if (isNewKey(0x10000) || isNewKey(0x100000) || isNewKey(0x200)) {
                    resetGame();
                    Sprite.reset();
                    initLevel();
                    initHud();
                    initCurtain();
                    setScreen(61);
                } else if (isNewKey(0x20000)) {
                    setScreen(81);
                }
                Sprite.tick();
                break;
                
            case 87:
                // Mode 16 then continues at screen 56.
                setFlags(16);
                setScreen(56);
                break;
                
            case 90:
                drawTiledBackground();
                drawMeter(screenGraphics, initStep, true);
                updateFade(pendingScene);
                
                if (isSceneIdle()) {
                    switch (++initStep)
                    {
                    // This loader jumps from step 90 straight to 99 and reads the tip count at
                    // 100.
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
                scrollY = 200;
                drawTiledBackground();
                screenGraphics.setClip(43, 56, 56, 200);
                screenGraphics.setClip(0, 0, 176, 208);
                
                // The sprite is placed at (68, 112), the values times 256.
                currentEntry.posX = 17408;
                currentEntry.posY = 28672;
                currentEntry.paint(screenGraphics);
                currentEntry.flags |= 0x10;
                drawMenuItems(screenGraphics, (byte) 0, (byte) -1, 0);
                
                if (isNewKey(0x10000) || isNewKey(0x100000) || isNewKey(0x200)) {
                    setScreen(81);
                }
                break;
                
            case 97:
                {
                    drawLogo();
                    drawFrameSprites(screenGraphics, centerX, centerY - maxScroll + scrollY, 
                        layoutParam6, layoutParam7);
                    for (byte row = 0; row < 10; row++)
                    {
                        // Ten rows numbered 1 to 10, 18 pixels apart.
                        drawNumber(smallDigitImage, row + 1, smallDigitImage.getHeight() / 2, 
                            smallDigitImage.getHeight() / 2, centerX + 10, 
                            centerY + 24 + 2 + row * 18 - maxScroll + scrollY, 
                            1, 20, screen);
                    }
                    
                    drawPanel(screenGraphics, (byte) 8, -maxPanelX + panelX);
                    drawMenuItems(screenGraphics, (byte) -1, (byte) 2, maxPanelX - panelX);
                    updateFade(pendingScene);
                    
                    if (isSceneIdle() && isNewKey(0x20000)) {
                        requestScene(7);
                    }
                    break;
                }
                
            case 98: // Title, waiting for any key
                screenGraphics.drawImage(logo, 88, 104, 3);
                // Keys count only after five paints on the title, and effectTimer stops growing at
                // 100.
                if (effectTimer > 5) {
                    // Blink cycle of 7 frames: promptBlinkFrame values 1 to 3 are hidden and 4 to 7
                    // are shown, then it resets.
                    if (++promptBlinkFrame > 3) {
                        drawTransformed(popupImage, 0, 0, popupImage.getWidth(), 
                            popupImage.getHeight(), 0, 88, 168, 17);
                    }
                    if (promptBlinkFrame > 6) {
                        promptBlinkFrame = 0;
                    }
                    if (hasNewKeys()) {
                        popupImage = null;
                        setScreen(7);
                    }
                }
                effectTimer++;
                if (effectTimer > 100) {
                    effectTimer = 100;
                }
                break;
                
            case 100: // Ask whether to enable music
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 208);
                Tools.drawText(screenGraphics, "\u662F\u5426\u5F00\u542F\u97F3\u4E50", 9056770, 0xffffff, 
                    88, Tools.layouts[9][5], 17);
                screenGraphics.drawString("\u662F", 1, 207, 36);
                screenGraphics.drawString("\u5426", 175, 207, 40);
                
                // Yes sets volume step 2 and no sets 0, which blocks playTrack; both go to the
                // loader 96.
                if (isNewKey(0x10000)) {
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
                    drawMeter(screenGraphics, initStep, true);
                    screenGraphics.drawImage(loadingImage, 88, 104, 3);
                    switch (++initStep)
                    {
                    case 2:
                        releaseHudImages();
                        System.gc();
                        break;
                        
                    case 3:
                        num03Image = loadImage("/Num03.img");
                        break;
                        
                    case 6:
                        loadLevelImage(18, true);
                        animations[18].image = images[18];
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
                screen.fillRect(0, 0, screenWidth, screenHeight);
                System.out.println(">>>>>>>>>>>>>>>>>>>..." + introState);
                
                switch (introState)
                {
                case 0:
                case 1:
                    // The logo draws while its images load. If they fail, the state drops back to
                    // 1.
                    if (loadLogoImages())
                    {
                        screen.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2, 
                            screenHeight / 2 - logoImage.getHeight() - 5, 0);
                        logoImage.getWidth();
                        if (screenHeight > 128 && screenHeight <= 176) {
                            buttonImage.getHeight();
                        }
                    }
                    else
                    {
                        setMenuState(1);
                    }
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
                            screen.drawImage(backgroundImage, 0, screenHeight, 36);
                        }
                        else
                        {
                            screen.setColor(255, 255, 255);
                            screen.drawString("\u662F\u5426\u5F00\u542F\u97F3\u4E50", screenWidth / 2, 
                                screenHeight - 25, 33);
                            screen.drawString("\u662F", 1, screenHeight - 1, 36);
                            screen.drawString("\u5426", screenWidth - 1, screenHeight - 1, 40);
                        }
                    }
                    break;
                    
                case 2:
                    // If the animation images fail, the intro animation ends and run moves on.
                    if (!loadBackgroundImages())
                    {
                        actionPending = false;
                        return;
                    }
                    // paintMenu draws the animTable row that run has just set.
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
                        // Both paths end with the music stopped and the MIDlet ended.
                        Main.m_midlet.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                    }
                    catch (ConnectionNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        stopMusic();
                        exitApp();
                    }
                    break;
                }
                
            case 113: // Quit confirmation
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 208);
                screenGraphics.drawImage(loginImage, (176 - loginImage.getWidth()) / 2, 
                    (208 - loginImage.getHeight()) / 2, 0);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawString("\u786E\u8BA4", 0, 207, 36);
                screenGraphics.drawString("\u9000\u51FA", 176, 207, 40);
                
                // Either soft key leaves the game; the left one first asks the platform to open a
                // page.
                if (isNewKey(0x10000)) {
                    try
                    {
                        Main.m_midlet.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                    }
                    catch (ConnectionNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    catch (Throwable throwable)
                    {
                        // Any other failure still ends in quitting
                    }
                    stopMusic();
                    exitApp();
                    return;
                }
                if (isNewKey(0x20000)) {
                    stopMusic();
                    exitApp();
                    return;
                }
                break;
                
            default:
                break;
            }
            
            // Counts only paints that reach the end of their branch.
            frameCounter++;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        
        // Forward newly pressed soft keys as key releases
        if (isNewKey(0x10000)) {
            // keyPressed put the soft key into currentKeys. Releasing it here queues a state
            // without it, so each soft key press counts once, even if the device sends no release.
            keyReleased(-6);
        } else if (isNewKey(0x20000)) {
            keyReleased(-7);
        }
        
        screenGraphics.setColor(0xffffff);
        screenGraphics.setColor(0xff0000);
    }



    private static boolean isOkHeld() {
        if (!hasFlag(16) && hasFlag(16)) {
            return false;
        }
        return true;
    }

    private static void handleSceneInput() {
        // The right soft key opens the pause menu 11 outside mode 16 and remembers the screen to
        // return to.
        if (isNewKey(131072) && !hasFlag(16)) {
            stopMusic();
            mainMenuState = currentScene;
            setScreen(11);
        }
        // With flag 16, a fresh press goes to screen 77 and returns. Otherwise, the same key held
        // through Sprite.playerB goes to 78.
        if (hasFlag(16)) {
            if (isNewKey(131072)) {
                stopMusic();
                mainMenuState = currentScene;
                setScreen(77);
                return;
            }
            if (isPressed(Sprite.playerB, 131072)) {
                stopMusic();
                mainMenuState = currentScene;
                setScreen(78);
            }
        }
    }

    private static void loadSpriteData() {
        try {
            // /a.bin starts with a count, then a flag byte and an eight-byte mask per entry, then
            // each entry's data.
            if (initStep == 1) {
                dataStream = new DataInputStream("/a.bin".getClass().getResourceAsStream("/a.bin"));

                int count = dataStream.readUnsignedShort();
                spriteEntryCount = count;

                spriteFlags = new byte[count];
                Sprite2.masks = new long[count];
                for (int i = 0; i < count; ++i) {
                    spriteFlags[i] = dataStream.readByte();
                    Sprite2.masks[i] = dataStream.readLong();
                }

                animations = new Sprite2[count];
                Sprite2.values = new int[count];

                for (int i = 0; i < count; ++i) {
                    // A set high bit marks an entry that shares the sprite of an earlier one
                    if ((spriteFlags[i] & 128) != 0) {
                        // The low seven bits name the earlier entry whose Sprite2 is reused; flag
                        // 0x83 reuses entry 3. The entry's own value follows as an int.
                        int index = spriteFlags[i] & 127;
                        animations[i] = animations[index];
                        Sprite2.values[i] = dataStream.readInt();
                    } else {
                        // An entry with its own sprite has two bytes that are read and discarded,
                        // then the Sprite2 data.
                        dataStream.readUnsignedShort();
                        Sprite2 sp = new Sprite2();
                        animations[i] = sp;
                        sp.load(dataStream);
                        Sprite2.values[i] = sp.valueOffset;
                    }
                }

                dataStream.close();
                dataStream = null;
            }

            System.gc();
        } catch (Exception e) {
            // Failures are drawn on screen and printed.
            logException("CGame LoadingLogoRes", e);
        }
    }

    private static void releaseOverlayImages() {
        if (introFrames != null) {
            // Only the first two cells are cleared, then the whole array is dropped and
            // introFrames is null afterwards.
            for (int i = 0; i < 2; ++i) {
                introFrames[i] = null;
            }
            introFrames = null;
        }
    }

    static void clearKeyMasks() {
        aiTappedKeys = 0;
        aiPressedKeys = 0;
        aiDownKeys = 0;
    }

    static void addAiTappedKeys(int keyMask) {
        // Posted keys add up until clearKeyMasks.
        aiTappedKeys |= keyMask;
    }

    static void addAiPressedKeys(int keyMask) {
        aiPressedKeys |= keyMask;
    }

    static void addAiDownKeys(int keyMask) {
        aiDownKeys |= keyMask;
    }

    /**
     * All three checks return false while attackLocked is set. Sprite.playerA reads the buffered
     * state from updateKeyState. Any other sprite reads the masks gathered by addAiTappedKeys,
     * addAiPressedKeys and addAiDownKeys, which persist until clearKeyMasks.
     */
    static boolean isTapped(Sprite sp, int keyMask) {
        if (attackLocked) {
            return false;
        } else if (sp == Sprite.playerA) {
            return (tappedKeys & keyMask) != 0;
        } else {
            return (aiTappedKeys & keyMask) != 0;
        }
    }

    static boolean isPressed(Sprite sp, int keyMask) {
        if (attackLocked) {
            return false;
        } else if (sp == Sprite.playerA) {
            // For playerA this tests keys newly pressed this frame.
            return (newKeys & keyMask) != 0;
        } else {
            return (aiPressedKeys & keyMask) != 0;
        }
    }

    static boolean isDown(Sprite sp, int keyMask) {
        if (attackLocked) {
            return false;
        } else if (sp == Sprite.playerA) {
            // For playerA this tests keys down in the latest state.
            return (lastKeys & keyMask) != 0;
        } else {
            return (aiDownKeys & keyMask) != 0;
        }
    }

    private static void resetKeyState() {
        // Everything is cleared, including the queue, so a key still held counts as new only after
        // it is released and pressed again.
        newKeys = 0;
        lastKeys = 0;
        tappedKeys = 0;
        pendingKeys = 0;
        pressCounter = 0;

        currentKeys = 0;

        for (int i = 0; i < 6; ++i) {
            keyQueue[i] = 0;
        }

        queueHead = 0;
        queueTail = 0;
    }

    // Key states are buffered in a ring of six entries; a full ring drops the new state
    private static boolean enqueueKey(int k) {
        // The ring is full when the cell after tail is head, for example tail 5 and head 0.
        if ((queueTail + 1) % 6 == queueHead) {
            return false;
        }
        keyQueue[queueTail] = k;
        queueTail = (queueTail + 1) % 6;
        return true;
    }

    private static void updateKeyState() {
        int cur;
        // With nothing queued, the live mask is used again, so held keys stay down from frame to
        // frame.
        if (queueTail == queueHead) {
            cur = currentKeys;
        } else {
            cur = keyQueue[queueHead];
            queueHead = (queueHead + 1) % 6;
        }

        // newKeys keeps only the bits that were up on the previous paint.
        newKeys = cur & ~lastKeys;
        lastKeys = cur;

        pressCounter++;
        if (newKeys != 0) {
            // The same keys pressed again within four frames count as a double tap
            if (pendingKeys != 0 && pressCounter < 4 && pendingKeys == newKeys) {
                tappedKeys = newKeys;
                pendingKeys = 0;
            } else {
                pressCounter = 0;
                tappedKeys = 0;
                pendingKeys = newKeys;
            }
        } else {
            // A tap lasts only the paint it happens on.
            if (tappedKeys != 0) {
                tappedKeys = 0;
            }
        }
    }

    private static boolean hasNewKeys() {
        return newKeys != 0;
    }

    private static boolean isNewKey(int k) {
        return (newKeys & k) != 0;
    }

    protected final void keyPressed(int keyCode) {
        if (this.debugLog) {
            // In the interrupted state only pound works. It restarts the music the current screen
            // uses and clears debugLog, and every other key is ignored.
            if (keyCode == KEY_POUND) {
                if (currentScene == 52) {
                    playTrack(0, -1);
                } else if (currentScene == 7 || currentScene == 6 || currentScene == 18 || currentScene == 22
                        || currentScene == 67 || currentScene == 6 || currentScene == 97 || currentScene == 80
                        || currentScene == 70 || currentScene == 71 || currentScene == 74 || currentScene == 75
                        || currentScene == 8 || currentScene == 68 || currentScene == 69 || currentScene == 13
                        || currentScene == 73 || currentScene == 84 || currentScene == 86 || currentScene == 54
                        || currentScene == 55 || currentScene == 85 || currentScene == 87 || currentScene == 56
                        || currentScene == 59 || currentScene == 57 || currentScene == 79 || currentScene == 83) {
                    playTrack(1, -1);
                } else if (currentScene != 10 && currentScene != 11) {
                    if (hasFlag(4)) {
                        playTrack(4 + rightHero, -1);
                    } else if (hasFlag(1) || hasFlag(32) || hasFlag(8)) {
                        playTrack(4 + leftHero, -1);
                    }
                }
                this.debugLog = false;
                return;
            }
            return;
        }

        // The new bit goes into currentKeys even when the queue is full, so a full ring delays the
        // press until the queue drains.
        enqueueKey(currentKeys |= keyCodeToMask(keyCode));
        if (currentScene == 111) {
            // leftSoftKey and rightSoftKey are compared with raw key codes here. Either match moves
            // to menu state 2 and drops the four prompt images; other keys leave awaitingKey set.
            if (awaitingKey) {
                if (keyCode == leftSoftKey) {
                    musicActive = true;
                    actionPending = true;
                    awaitingKey = false;
                    // Yes sets volume step 5, and no sets 0.
                    keyPhase = 5;
                } else if (keyCode == rightSoftKey) {
                    musicActive = false;
                    actionPending = true;
                    awaitingKey = false;
                    keyPhase = 0;
                }
                if (keyCode == leftSoftKey || keyCode == rightSoftKey) {
                    setMenuState(2);
                    this.logoImage = null;
                    this.backImage = null;
                    this.buttonImage = null;
                    this.backgroundImage = null;
                }
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        // The cleared state is queued as well, so a release shorter than a frame is still seen.
        enqueueKey(currentKeys &= ~keyCodeToMask(keyCode));
    }

    public final void pointerPressed(int x, int y) {
        // A touch first clears the key state. On screens 1 and 9 any touch acts as the right soft
        // key, and elsewhere only the two 40 by 20 corners at the bottom act as soft keys.
        resetKeyState();
        if (currentScene == 1 || currentScene == 9) {
            keyPressed(-7);
        } else if (x > 0 && x < 40 && y > 188 && y < 208) {
            keyPressed(-6);
        } else if (x > 136 && x < 176 && y > 188 && y < 208) {
            keyPressed(-7);
        }
    }

    public final void pointerReleased(int x, int y) {
        // Code 0 maps to mask 0, so this only queues the current state again; a soft key from a
        // touch is released by paint's forwarding.
        keyReleased(0);
    }

    private static int keyCodeToMask(int keyCode) {
        int k = 0;
        // Game-action codes and key codes map to one bit each, and several codes can share a bit.
        // Unknown codes give 0.
        switch (keyCode) {
            case -1:
            case 1:
                k = 1;
                break;
            case -22:
            case -7:
            case 22:
                k = 131072;
                break;
            case KEY_POUND:
                k = 32768;
                break;
            case KEY_STAR:
                k = 16384;
                break;
            case -5:
            case 20:
                k = 1048576;
                break;
            case -4:
            case 5:
                k = 8;
                break;
            case -3:
            case 2:
                k = 4;
                break;
            case KEY_NUM0:
                k = 16;
                break;
            case KEY_NUM1:
                k = 32;
                break;
            case -21:
            case -6:
            case 21:
                k = 65536;
                break;
            case 6:
            case -2:
                k = 2;
                break;
            case KEY_NUM2:
                k = 64;
                break;
            case KEY_NUM3:
                k = 128;
                break;
            case KEY_NUM4:
                k = 256;
                break;
            case KEY_NUM5:
                k = 512;
                break;
            case KEY_NUM6:
                k = 1024;
                break;
            case KEY_NUM7:
                k = 2048;
                break;
            case KEY_NUM8:
                k = 4096;
                break;
            case KEY_NUM9:
                k = 8192;
        }
        return k;
    }

    private static void loadLevelTables() {
        // The level block starts with a two-byte trigger count, then one record per trigger.
        intData = new int[triggerCount = readBigEndian(byteData, 0, 2)];
        int pos = 2;
        triggerRects = new short[triggerCount << 2];
        triggerFlags = new int[triggerCount];
        for (int point = 0; point < triggerCount; ++point) {
            intData[point] = pos;
            // The four-byte flag word is cut to its low 16 bits and sign-extended.
            triggerFlags[point] = (short) readBigEndian(byteData, pos + 4, 4);
            // The rectangle is four shorts at record offsets 14, 16, 18 and 20.
            triggerRects[point << 2] = (short) readBigEndian(byteData, pos + 10 + 4, 2);
            triggerRects[(point << 2) + 1] = (short) readBigEndian(byteData, pos + 12 + 4, 2);
            triggerRects[(point << 2) + 2] = (short) readBigEndian(byteData, pos + 14 + 4, 2);
            triggerRects[(point << 2) + 3] = (short) readBigEndian(byteData, pos + 16 + 4, 2);
            // A record is its two-byte length plus 6 bytes, so a length of 20 moves 26 bytes on.
            pos += 6 + readBigEndian(byteData, pos, 2);
        }

        // The sequence count is one signed byte. A count of 0 leaves the sequence arrays as they
        // were.
        if ((entryCount = byteData[pos]) != 0) {
            pos++;
            sequenceLengths = new short[entryCount];
            sequenceSizes = new byte[entryCount];
            sequenceActors = new short[entryCount][];
            entryFrames = new byte[entryCount][][];

            for (int entry = 0; entry < entryCount; ++entry) {
                sequenceLengths[entry] = readShort(byteData, pos);
                pos += 2;
                byte kindCount = byteData[pos++];
                sequenceSizes[entry] = kindCount;
                sequenceActors[entry] = new short[kindCount];
                entryFrames[entry] = new byte[kindCount][];

                for (int kind = 0; kind < kindCount; ++kind) {
                    sequenceActors[entry][kind] = readShort(byteData, pos);
                    pos += 2;
                    byte frameCount = byteData[pos++];
                    // Eight bytes per frame for each actor in the sequence.
                    entryFrames[entry][kind] = new byte[frameCount << 3];
                    byte[] frames = entryFrames[entry][kind];
                    System.arraycopy(byteData, pos, frames, 0, frames.length);
                    pos += entryFrames[entry][kind].length;
                }
            }
        }

    }

    private static short readShort(byte[] b, int pos) {
        // The high byte keeps its sign, so 0xFF 0xFE reads as -2.
        return (short) ((b[pos] << 8) + (b[pos + 1] & 255));
    }

    private static void loadStringTable() {
        try {
            // /s.bin is a two-byte count followed by that many UTF strings. A failure is printed
            // and leaves the table partly filled or null.
            DataInputStream dis = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
            int count = dis.readUnsignedShort();
            stringTable = new String[count];

            for (int i = 0; i < count; ++i) {
                stringTable[i] = dis.readUTF();
            }

            dis.close();
            Sprite.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int updateLoading() {
        try {
            // The opponent's hero id is the difficulty, whose bit in Sprite2.masks selects
            // optional images. In modes 8 and 32 the left hero is used.
            if (loadStep <= 0) {
                if (!hasFlag(8) && !hasFlag(32)) {
                    difficulty = rightHero;
                } else {
                    difficulty = leftHero;
                }

                loadStep = 1;
            } else if (loadStep < 2) {
                resetLevel(true);
                loadStep = 2;
            } else if (loadStep < 3) {
                try {
                    this.sceneBackground = Image.createImage("/bg_1.img");
                } catch (IOException e) {
                }

                // If the image failed to load, the exception here is caught below, loadStep
                // stays 2 and the step runs again. The map width is twice the image width; 176
                // pixels give 352.
                backgroundWidth = this.sceneBackground.getWidth() << 1;
                System.out.println("MAP_WIDTH=" + backgroundWidth);
                backgroundHeight = this.sceneBackground.getHeight();
                loadStep = 3;
            } else if (loadStep < images.length + 3) {
                int index = loadStep - 3;
                // Preloaded slots, the two heroes' slots, and slots 13, 15, 16 and 17 load with
                // always set; slot 12 does too in mode 1. The rest load only when their mask has
                // the difficulty bit.
                if (Sprite.isPreloaded(index)) {
                    loadLevelImage(index, true);
                } else if (matchesStage(index)) {
                    loadLevelImage(index, true);
                } else if (index != 15 && index != 13 && index != 16 && index != 17) {
                    if (index == 12 && hasFlag(1)) {
                        loadLevelImage(index, true);
                    } else if (!hasFlag(8) && !hasFlag(32)) {
                        loadLevelImage(index, false);
                    } else {
                        loadLevelImage(index, false);
                    }
                } else {
                    loadLevelImage(index, true);
                }

                ++loadStep;
            } else if (loadStep < 68) {
                // Same hero on both sides needs the second image before the HUD images.
                if (leftHero == rightHero) {
                    mirrorHeroImage = Image.createImage("/" + heroImageNames[leftHero]);
                }

                loadStep = 68;
            } else if (loadStep == 68) {
                try {
                    // Failures here are ignored, and the images left null make drawHud throw
                    // later.
                    this.barFillImage = Image.createImage("/Hp01.img");
                    this.barBackImage = Image.createImage("/Hp02.img");
                    this.barEdgeImage = Image.createImage("/Hp03.img");
                    this.barWidth = this.barBackImage.getWidth();
                    this.rowBarImage = Image.createImage("/Sp.img");
                    this.rowBarWidth = this.rowBarImage.getWidth();
                    this.gaugeImage = Image.createImage("/Tp.img");
                    this.gaugeWidth = this.gaugeImage.getWidth();
                    this.backgroundBuffer = Image.createImage("/Tp1.img");
                    digitImage = Image.createImage("/Num01.img");
                    this.num03Image = Image.createImage("/Num03.img");
                    cornerImage = Image.createImage("/menu.img");
                    this.killImage = Image.createImage("/Killimg.img");
                    this.killHalfWidth = this.killImage.getWidth() >> 1;
                    this.killHeight = this.killImage.getHeight();
                } catch (IOException e) {
                }

                loadStep = 69;
            } else if (loadStep == 69) {
                loadStep = 70;
            } else if (loadStep == 70) {
                loadStep = 71;
            } else if (loadStep == 71) {
                String bossBinPath = "/c.bin";
                DataInputStream dis = new DataInputStream(bossBinPath.getClass().getResourceAsStream(bossBinPath));

                // The file starts with a table of end offsets, one 4-byte entry per block
                offsetCount = dis.readUnsignedShort();
                compressedData = new byte[offsetCount << 2];
                dis.readFully(compressedData, 0, offsetCount << 2);

                int skipIndex = 0;
                int skipLength = 0;
                // Block 0 is read, so nothing is skipped and its start position is 0.
                if (skipIndex > 0) {
                    skipLength = readBigEndian(compressedData, skipIndex - 1 << 2, 4);
                }

                dis.skip(skipLength);

                int blockIndex = 0;
                int position = 0;
                if (blockIndex > 0) {
                    position = readBigEndian(compressedData, blockIndex - 1 << 2, 4);
                }

                // Block 0 starts right after the offset table, so its length is just its end
                // offset. For example, an end offset of 500 reads 500 bytes into byteData.
                int readLength = readBigEndian(compressedData, blockIndex << 2, 4) - position;
                byteData = new byte[readLength];
                dis.readFully(byteData, 0, readLength);
                dis.close();
                System.gc();

                loadStep = 72;
            } else if (loadStep == 72) {
                loadStep = 73;
            } else if (loadStep == 73) {
                loadStep = 80;
            } else if (loadStep == 80) {
                loadStep = 90;
            } else if (loadStep == 90) {
                ++loadStep;
            } else if (loadStep < 99) {
                ++loadStep;
            } else if (loadStep == 99) {
                // The trigger slots are sized after the tables give triggerCount, then marked
                // empty.
                loadLevelTables();
                triggerSlots = new short[triggerCount];
                initLevelPoints();
                ++loadStep;
            } else if (loadStep == 100) {
                // Sprite.init must run before initLevel spawns anything.
                Sprite.init();
                initLevel();
                initHud();
                initCurtain();
                if (hasFlag(1)) {
                    // The tutorial reads its rows, marks mode 2, and spawns the hint actor at y 60
                    // (15360 / 256) showing the first row's demo action.
                    animations[12].image = images[12];
                    loadItems();
                    hintIndex = 0;
                    orFlag(2);
                    busy = false;
                    // hintIndex was just set to 0, so the row is leftHero * hintStride; leftHero 2
                    // with hintStride 3 selects row 6.
                    short[] row = hintSteps[hintIndex + leftHero * hintStride];
                    hintActor = Sprite.spawn(12, row[2], 0, 15360, false);
                    Sprite.slots[4] = (short) Sprite.playerSlot;
                    Sprite.slots[5] = (short) Sprite.playerSlot;
                }

                if (hasFlag(4)) {
                    // Stages 0 and 1 run Sprite.mode 2, stages 2 and 3 mode 1, and stages 4 and 5
                    // mode 0.
                    switch (stageScreen) {
                        case 0:
                        case 1:
                            Sprite.mode = 2;
                            break;
                        case 2:
                        case 3:
                            Sprite.mode = 1;
                            break;
                        case 4:
                        case 5:
                            Sprite.mode = 0;
                            break;
                        default:
                            break;
                    }
                } else if (hasFlag(512)) {
                    Sprite.mode = 0;
                }

                if (hasFlag(128)) {
                    Sprite.slots[4] = (short) Sprite.playerSlot;
                    Sprite.slots[5] = (short) Sprite.playerSlot;
                }

                // One update right away spawns the triggers in view before the first frame is
                // drawn.
                updateActors();

                if (hasFlag(1)) {
                    // The tutorial skips the intro (61) that opens the curtain.
                    curtainHeight = 0;
                    playTrack(4 + leftHero, -1);
                    setScreen(10);
                } else if (hasFlag(8)) {
                    // Addition binds tighter than the shift, so this passes (88 + cameraX) << 8;
                    // cameraX 2 gives 23040.
                    Sprite.spawn(13, 6, 88 + cameraX << 8, 20992, false);
                    Sprite.spawn(20, 0, 0, 0, false);
                    playTrack(4 + leftHero, -1);
                    setScreen(64);
                } else if (hasFlag(32)) {
                    Sprite.spawn(13, 6, 88 + cameraX << 8, 20992, false);
                    Sprite.spawn(20, 1, 0, 0, false);
                    playTrack(4 + leftHero, -1);
                    setScreen(64);
                } else {
                    setScreen(61);
                }
            }

            System.gc();
        } catch (Exception e) {
            logException("CGame LoadLevel", e);
        }

        return loadStep;
    }

    private static void loadTextStrings() {
        try {
            messageStrings = null;
            // Moves 52 entries, 2010 to 2061, out of stringTable and nulls them there, so
            // drawTextString reads index - 2010. A failure part way is ignored.
            messageStrings = new String[52];

            for (short i = 0; i < messageStrings.length; ++i) {
                messageStrings[i] = stringTable[i + 2010];
                stringTable[i + 2010] = null;
            }
        } catch (Exception e) {
        }

        System.gc();
    }

    private static void loadHudStrings() {
        try {
            hudStrings = null;
            // Moves 40 entries, 2062 to 2101; drawHudText reads index - 2062.
            hudStrings = new String[40];

            for (short i = 0; i < hudStrings.length; ++i) {
                hudStrings[i] = stringTable[i + 2062];
                stringTable[i + 2062] = null;
            }
        } catch (Exception e) {
        }

        System.gc();
    }

    // Draws text wrapped at maxWidth or at line breaks, 20 pixels per line; returns the y below the last line
    private static int drawWrappedText(String text, Graphics gfx, int x, int lineY, int maxWidth, int anchor, int color) {
        gfx.setColor(color);
        String rest = text;

        while (true) {
            Font font = gfx.getFont();
            int lineWidth = 0;
            int pos = 0;
            int breakAt;

            while (true) {
                if (pos >= rest.length()) {
                    // Reaching the end means the rest fits and is drawn as the last line.
                    breakAt = 0;
                    break;
                }

                char ch;
                if ((ch = rest.charAt(pos)) == '\n') {
                    // A newline ends the line, and the newline itself is dropped from what is
                    // drawn.
                    breakAt = pos + 1;
                    break;
                }

                // Overflow breaks before the character that overflowed. If even the first
                // character is too wide, breakAt is 0 and the whole rest is drawn on one line.
                if ((lineWidth += font.charWidth(ch)) > maxWidth) {
                    breakAt = pos;
                    break;
                }

                pos++;
            }

            if (breakAt == 0) {
                gfx.drawString(rest, x, lineY, anchor);
                return lineY + 20;
            }

            String line;
            if (rest.charAt(breakAt - 1) == '\n') {
                line = rest.substring(0, breakAt - 1);
            } else {
                line = rest.substring(0, breakAt);
            }

            gfx.drawString(line, x, lineY, anchor);
            rest = rest.substring(breakAt);
            // Each line moves 20 pixels down, whatever the font height.
            lineY += 20;
        }
    }

    private static int drawTextString(int index, Graphics gfx, int x, int lineY, int maxWidth, int anchor,
                                      int color) {
        return drawWrappedText(messageStrings[index - 2010], gfx, x, lineY, maxWidth, anchor, color);
    }

    private static int drawHudText(int index, Graphics gfx, int x, int lineY, int maxWidth, int anchor,
                                   int color) {
        // The x and anchor arguments are not used: the text is always centred at x 88.
        return drawWrappedText(hudStrings[index - 2062], gfx, 88, lineY, maxWidth, 17, color);
    }

    private static void resetLevel(boolean full) {
        // Drops every level table, both fighters, all key state and the pool. Images and animation
        // images go after, so the next stage loads what it needs.
        triggerFlags = null;
        triggerSlots = null;
        sequenceLengths = null;
        sequenceSizes = null;
        sequenceActors = null;
        entryFrames = null;
        currentSequence = -1;
        sequenceStep = -1;
        sequenceTrigger = -1;
        sequenceActive = false;
        Sprite.playerA = null;
        Sprite.playerB = null;
        resetKeyState();
        clearKeyMasks();
        resetPool();
        updateCount = 0;
        currentSequence = -1;
        sequenceStep = -1;
        sequenceTrigger = -1;
        currentActor = null;
        sequenceActive = false;
        resetGame();
        viewRect[0] = 0;
        viewRect[1] = 0;
        viewRect[2] = 0;
        viewRect[3] = 0;
        System.gc();
        // animations must already be filled by loadSpriteData; shared entries are simply cleared
        // twice.
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        for (int i = 0; i < animations.length; i++) {
            animations[i].image = null;
        }
        mirrorHeroImage = null;
        byteData = null;
        System.gc();
    }

    private static void loadLevelImage(int index, boolean always) throws IOException {
        if (always) {
            // Preloaded images are skipped unless the index is leftHero or rightHero.
            if (Sprite.isPreloaded(index) && leftHero != index && rightHero != index) {
                return;
            }
            if (images[index] == null) {
                images[index] = Image.createImage("/" + imageNames[index]);
            }
        } else if ((Sprite2.masks[index] & 1L << difficulty) != 0L && images[index] == null) {
            images[index] = Image.createImage(imageNames[index]);
        }
    }

    static int readBigEndian(byte[] buf, int pos, int length) {
        // Bytes are read high first: 0x01 0x2C gives 300.
        int num = 0;
        for (int i = 0; i < length; i++) {
            num <<= 8;
            num = num | (buf[pos + i] & 255);
        }
        return num;
    }

    static short combineShort(byte hi, byte lo) {
        // The low byte is masked so its sign does not spread into the high byte.
        return (short) ((hi << 8) | (lo & 255));
    }

    // No trigger holds an actor yet.
    private static void initLevelPoints() {
        for (int i = 0; i < triggerCount; i++)
            triggerSlots[i] = -1;
    }

    private static void releaseSprite(Sprite2 sprite) {
        // Only the image is dropped, and the Sprite2 itself stays shared.
        if (sprite != null)
            sprite.image = null;
    }

    private void releaseResources() {
        // Menu images are dropped before a stage loads. Loader steps 23, 26 and 41 load them again
        // when needed.
        this.highlight = null;
        this.itemsImage = null;
        if (firstEntry != null) {
            releaseSprite(firstEntry.child);
        }

        if (this.currentState != null) {
            releaseSprite(this.currentState.child);
        }

        this.logo = null;
        numberImage = null;
        System.gc();
        System.out.println("\u91ca\u653e\u8d44\u6e90");
    }

    private static void beginSceneChange() {
        // The slide-in starts. updateFade then plays the scroll and panel phases, and input waits
        // until they end.
        sceneChangePending = true;
        sceneChangeDone = false;
    }

    private static void requestScene(int scene) {
        // The slide-out starts. updateFade calls setScreen with this scene once it is done.
        pendingScene = scene;
        fadingOut = true;
    }

    private static boolean isSceneIdle() {
        // Input is read only when no slide phase is running.
        return !sceneChangePending && !sceneChangeDone && !fadingOut;
    }























    // Steps the slide-in / expand / fade-out transition; switches to the given screen once faded out.
    private static void updateFade(int scene) {
        if (pulseCount > 0) {
            // This alternates +1 and -1 on each remaining pulse, so an even pulseCount leaves
            // scrollY where it started.
            scrollY += pulseCount % 2 == 0 ? 1 : -1;
            pulseCount--;
        }

        if (sceneChangeDone) {
            // This sets panelX to 2 * panelX + 2, so the panel grows 0, 2, 6, 14, 30 and so on
            // until it is clamped at maxPanelX, which ends the whole transition.
            if ((panelX += panelX + 2) > maxPanelX) {
                panelX = maxPanelX;
                sceneChangePending = false;
                sceneChangeDone = false;
                fadingOut = false;
            }
        } else if (sceneChangePending) {
            // The scroll speeds up the same way, to 2 * scrollY + accel. On reaching maxScroll
            // it hands over to the expand phase, which is tested first on the next call.
            if ((scrollY += scrollY + accel) > maxScroll) {
                scrollY = maxScroll;
                sceneChangePending = false;
                sceneChangeDone = true;
            }
        } else if (fadingOut) {
            // The panel retracts 20 pixels per call, then the content drops 40 per call until -20,
            // when the new screen is set. From scrollY 285 that takes 8 calls after the panel is
            // gone.
            if ((panelX -= 20) <= 0)
                panelX = 0;
            if (panelX == 0 && (scrollY -= 40) <= -20) {
                scrollY = -20;
                System.out.println("gotomode=" + scene);
                setScreen(scene);
            }
        }
    }

    private static int remainingScroll() {
        // Distance still to slide. Items drawn at y - remainingScroll rise into place as it
        // reaches 0.
        return maxScroll - scrollY;
    }

    /**
     * iconRevealStep goes back to 0 so the icon reveal restarts from the narrowest width.
     */
    private static void resetMenu(boolean reverse) {
        iconRevealStep = 0;
        firstEntry.resetState();
        // reverse picks animation 0, otherwise 4.
        firstEntry.setAnimation(reverse ? 0 : 4);
    }

    private void drawPlayer(Graphics g, int x, int y, byte icon) {
        if (isSceneIdle()) {
            // The first idle paint after a slide restarts the sprite's animation 0. touched and
            // wasTouched detect that edge.
            touched  = true;
            if (wasTouched != touched)
                firstEntry.setAnimation(0);
            wasTouched = touched;
            // sprite positions are 24.8 fixed point
            firstEntry.posX = x << 8;
            firstEntry.posY = y << 8;
            firstEntry.paint(g);
            // The sprite advances only while idle.
            firstEntry.update();

            int clipY = 146,
                clipH = 20;

            // The clip is centred on the full width. With rowOffsets {0, 17, 47, 71}, step 1 gives
            // x 48 + 35 - 8 = 75 and width 17, and step 3 gives x 48 and width 71. rowOffsets has
            // four entries, so iconRevealStep is valid only up to 3.
            int clipX = 48 + (rowOffsets[rowOffsets.length - 1] >> 1) - (rowOffsets[iconRevealStep] >> 1);
            GameCanvas.screenGraphics.setClip(clipX, clipY, rowOffsets[iconRevealStep], clipH);

            // Outside the main menu, the icon follows resetFlag instead of the icon argument.
            if (currentScene != 7)
                drawTransformed(background, Tools.iconFrames[resetFlag][0], Tools.iconFrames[resetFlag][1], Tools.iconFrames[resetFlag][2], Tools.iconFrames[resetFlag][3], 0, 61, 154, 0);
            else
                drawTransformed(background, Tools.iconFrames[icon][0], Tools.iconFrames[icon][1], Tools.iconFrames[icon][2], Tools.iconFrames[icon][3], 0, 61, 154 - 2, 0);

            GameCanvas.screenGraphics.setClip(0, 0, 176, 208);
            // Each time the sprite passes frame 3, the reveal widens one step.
            if (firstEntry.isAtFrame(3)) iconRevealStep++;

            if (currentScene != 71 && currentScene != 13 && currentScene != 11 && currentScene != 7)
                return;
        } else {
            // During a slide the sprite is drawn but not advanced, and the edge flags are cleared
            // so the next idle paint restarts it.
            firstEntry.posX = x << 8;
            firstEntry.posY = y << 8;
            firstEntry.paint(g);
            touched = false;
            wasTouched = false;
        }
    }

    private void drawBackdrop(Graphics g, int height) {
        // The height argument is not used; the frame covers the screen, 6 pixels up, plus the
        // slide still remaining.
        drawFrameSprites(g, 0, -6 - remainingScroll(), 176, 208);
    }

    private void drawSelector(Graphics g, int item, int selectedA, int selectedB) {
        // Addition binds before the shift: the sprite sits 5 pixels right of the slot and 22 up,
        // times 256.
        currentState.posX = Tools.slotPositions[item][0] + 5 << 8;
        currentState.posY = Tools.slotPositions[item][1] - remainingScroll() - 22 << 8;
        currentState.setAnimation(Tools.heroIds[item]);
        currentState.paint(g);

        // The player's pick uses the highlight's left half and the opponent's uses the right half.
        if (selectedA == item)
            drawTransformed(highlight, 0, 0, highlightW, highlightH, 0, Tools.slotPositions[item][0] - 6, Tools.slotPositions[item][1] - remainingScroll() - 10, 3);
        if (selectedB == item)
            drawTransformed(highlight, highlightW, 0, highlightW, highlightH, 0, Tools.slotPositions[item][0] - 6, Tools.slotPositions[item][1] - remainingScroll() - 10, 3);
    }

    private void drawTarget(int item) {
        int top = 165 - remainingScroll();

        drawTransformed(itemsImage, Tools.targetFrames[item][0], Tools.targetFrames[item][1], Tools.targetFrames[item][2], Tools.targetFrames[item][3], 0, 88, top, 3);
    }

    private void drawSlots(Graphics g, int x, int y, int selectedA, int selectedB, final int scene) {
        for (byte slot = 0; slot < cellTypes.length; slot++) {
            if (selectedA == slot || selectedB == slot) {
                // Picked cells ramp up by 6 per paint to 20 and the others down to 0, so the steps
                // are 0, 6, 12, 18, 20.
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

        if (pickBlinkTimer > 0) {
            // blink the chosen cell while the timer runs down
            cellVisible[selectedA] = pickBlinkTimer % 2 != 0;
            if (--pickBlinkTimer == 0) {
                cellLocked[selectedA] = true;
                // When the blink ends, screens 13, 9, 86 and 87 move on at once; other targets
                // start a 20-paint opponent roll.
                if (scene == 13 || scene == 9 || scene == 86 || scene == 87) {
                    requestScene(scene);
                    pickConfirmed = false;
                } else
                    rollTimer = 20;
            }
        }

        if (flashState > 0) {
            cellActive[selectedB] = flashState % 2 != 0;
            if (--flashState == 0) {
                byte slotCount = 6;
                // The rolled hero is stage 0's opponent. The Vector holds the index of every other
                // hero, and stages 1 to 5 each take one at random and remove it, so the Vector
                // needs at least five entries.
                levelScores[0] = Tools.heroIds[selectedB];
                byte[] heroIds = Tools.heroIds;
                final Vector others = new Vector();
                for (int i = 0; i < heroIds.length; i++)
                    if (heroIds[i] != heroIds[levelScores[0]]) others.addElement(i + "");

                // fill the remaining entries with distinct random picks
                for (int entry = 1; entry < slotCount; entry++) {
                    byte pick = (byte) Tools.random(0, others.size() - 1);
                    levelScores[entry] = Integer.parseInt((String) others.elementAt(pick));
                    others.removeElementAt(pick);
                }

                requestScene(scene);
                pickConfirmed = false;
                cellFlagged[selectedB] = true;
            }
        }

        // The menu sprite is drawn twice, animation 1 and then 2, as two layers behind the cells.
        firstEntry.setAnimation(1);
        firstEntry.posX = x << 8;
        firstEntry.posY = y << 8;
        firstEntry.paint(g);

        firstEntry.setAnimation(2);
        firstEntry.posX = x << 8;
        firstEntry.posY = y << 8;
        firstEntry.paint(g);

        // Each cell draws only while both of its blink flags are on.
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

    private void drawMeter(Graphics g, int progress, boolean updateAnim) {
        final int tickLimit = 2;
        if (frameTick < tickLimit)
            frameTick++;
        else {
            frameIndex++;
            if (frameIndex >= frameDelays.length)
                frameIndex = 0;
            frameTick = 0;
        }

        int barWidth = 100,
            barY = 150;
        // One segment per 2.941 progress units, so progress 100 gives 34 segments, 3 pixels apart
        // from x 38, filling the 100-pixel bar.
        int segments = (progress == 0) ? 0 : ((progress * 1000) / 2941);
        for (byte segment = 0; segment < segments; segment++) {
            int segmentX = 38 + segment * 3;
            int segmentY = 157;
            GameCanvas.screenGraphics.setColor(11009792);
            GameCanvas.screenGraphics.fillRect(segmentX, segmentY, 2, 4);
            GameCanvas.screenGraphics.setColor(8570624);
            GameCanvas.screenGraphics.fillRect(segmentX, segmentY + 3, 2, 1);
        }

        GameCanvas.screenGraphics.setColor(2105376);
        GameCanvas.screenGraphics.fillRect(38, 38 + 110 + 6, barWidth, 1);
        GameCanvas.screenGraphics.fillRect(38, barY + 13, barWidth, 1);
        GameCanvas.screenGraphics.setColor(1186112);
        GameCanvas.screenGraphics.fillRect(38, 38 + 110 + 7, barWidth, 1);
        GameCanvas.screenGraphics.fillRect(38, barY + 12, barWidth, 1);
        GameCanvas.screenGraphics.setColor(5921370);
        GameCanvas.screenGraphics.fillRect(38, 38 + 110 + 8, barWidth, 1);
        GameCanvas.screenGraphics.fillRect(38, barY + 11, barWidth, 1);
        GameCanvas.screenGraphics.drawImage(bar, 38 + 1, 38 + 110 + 2, 24);
        drawTransformed(bar, 0, 0, bar.getWidth(), bar.getHeight(), 2, 38 + 110 - 11, 38 + 110 + 2, 20);

        // The caption joins string 13, the progress, string 12 and string 13 again.
        drawWrappedText(messageStrings[13] + progress + messageStrings[12] + messageStrings[13], GameCanvas.screenGraphics, 88, 177, 176, 17, 11403008);
    }

    private void drawLogo() {
        GameCanvas.screenGraphics.drawImage(logo, 88, 104, 3);
    }

    private void drawBackground(final Graphics graphics) {
        drawTiledBackground();
    }

    private void drawTiledBackground() {
        // One extra tile in each direction covers the remainder when the image size does not
        // divide the screen.
        for (byte col = 0; col < 176 / menuBackground.getWidth() + 1; col++) {
            for (byte row = 0; row < 208 / menuBackground.getHeight() + 1; row++) {
                GameCanvas.screenGraphics.drawImage(menuBackground, col * menuBackground.getWidth(), row * menuBackground.getHeight(), 0);
            }
        }
    }

    private static void drawScore() {
        // The tip is string 2057 + loadingText, which is messageStrings[47 + loadingText]. With 52
        // entries, loadingText must stay below 5.
        drawTextString(2057 + loadingText, GameCanvas.screenGraphics, 10, 58, 160, 0, 16763904);
    }

    private void drawPanel(Graphics g, byte option, int y) {
        // -1 draws no panel.
        if (option == -1)
            return;

        this.panelTitle = option;
        final byte innerWidth = 74;
        int top = y + 10;
        // The panel image ends at x 51, a 74-pixel band fills to 125, and the mirrored image
        // starts there, so the panel is symmetric about 88.
        GameCanvas.screenGraphics.drawImage(panel, 51, top, 24);
        GameCanvas.screenGraphics.setColor(4342338);
        GameCanvas.screenGraphics.fillRect(51, top, innerWidth, panelHeight);
        GameCanvas.screenGraphics.setColor(1315860);
        GameCanvas.screenGraphics.fillRect(51, 1 + top, innerWidth, panelHeight - 2);

        drawTransformed(panel, 0, 0, panelWidth, panelHeight, 2, 125, top, 20);
        byte shown = this.panelTitle;
        drawTransformed(background, Tools.optionFrames[shown][0], Tools.optionFrames[shown][1], Tools.optionFrames[shown][2], Tools.optionFrames[shown][3], 0, 88, top + 2, 17);
    }

    private void drawMenuItems(Graphics g, byte first, byte second, int y) {
        // -1 on either side hides that soft-key label.
        drawFrame(first, true, y, 0);
        drawFrame(second, false, y, 0);
    }

    private static int drawList(int x, int y, int page, int maxWidth) {
        int nY = y;
        if (page == 0) {
            // Page 0 is the twelve strings 2032 to 2043. Every entry adds 19 pixels after its
            // wrapped lines.
            for (byte line = 0; line < 12; line++) {
                nY = drawTextString(2000 + 32 + line, GameCanvas.screenGraphics, x, nY, maxWidth, 0, 16777215);
                nY += 19;
            }
        } else if (page == 1) {
            nY = drawTextString(2045, GameCanvas.screenGraphics, x, nY, maxWidth, 0, 65535);
            nY += 19;
            nY = drawTextString(2046, GameCanvas.screenGraphics, x, nY, maxWidth, 0, 16777215);
            nY += 19;
            nY = drawTextString(2047, GameCanvas.screenGraphics, x, nY, maxWidth, 0, 65535);
            nY += 19;
            nY = drawTextString(2048, GameCanvas.screenGraphics, x, nY, maxWidth, 0, 16777215);
            nY += 19;
            nY = drawTextString(2049, GameCanvas.screenGraphics, x, nY, maxWidth, 0, 65535);
            nY += 19;
            nY = drawTextString(2050, GameCanvas.screenGraphics, x, nY, maxWidth, 0, 16777215);
            nY += 19;
        } else if (page == 100) {
            nY = drawTextString(2044, GameCanvas.screenGraphics, x, nY, maxWidth, 0, 16777215);
            nY += 19;
        } else if (page == 2) {
            nY = drawTextString(2051, GameCanvas.screenGraphics, x, nY, maxWidth, 0, 65535);
            nY += 19;
            nY = drawTextString(2052, GameCanvas.screenGraphics, x, nY, maxWidth, 0, 16777215);
            nY += 19;
            nY = drawTextString(2053, GameCanvas.screenGraphics, x, nY, maxWidth, 0, 65535);
            nY += 19;
            nY = drawTextString(2054, GameCanvas.screenGraphics, x, nY, maxWidth, 0, 16777215);
            nY += 19;
            nY += 12;
        }
        return nY;
    }

    private static void drawScrollbar(int x, int y, int height, int position, int count) {
        GameCanvas.screenGraphics.setColor(6842472);
        GameCanvas.screenGraphics.drawLine(x, y, x, y + height);
        GameCanvas.screenGraphics.setColor(7171704);
        GameCanvas.screenGraphics.drawLine(x + 1, y, x + 1, y + height);
        GameCanvas.screenGraphics.setColor(2404619);
        // The thumb is height / count pixels long and sits position thumbs down. Height 100 with
        // count 5 gives a 20-pixel thumb, drawn at y + 40 for position 2. count must be positive.
        GameCanvas.screenGraphics.drawLine(x, y + (position * (height / count)), x, y + (position * (height / count)) + height / count);
        GameCanvas.screenGraphics.setColor(2396177);
        GameCanvas.screenGraphics.drawLine(x + 1, y + (position * (height / count)), x + 1, y + (position * (height / count)) + height / count);
    }

    private void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        GameCanvas.screenGraphics.setColor(1644825);
        // The body starts 11 pixels down. Bevel lines run at y + 5 to y + 8 on top, and the same
        // lines mirrored run below h, shifted 6 left.
        graphics.fillRect(x, y + 11, w, h - 11);
        GameCanvas.screenGraphics.setColor(3289650);
        GameCanvas.screenGraphics.fillRect(x, y + 5, w, 1);
        GameCanvas.screenGraphics.setColor(9211020);
        GameCanvas.screenGraphics.fillRect(x, y + 6, w, 1);
        GameCanvas.screenGraphics.setColor(3092271);
        GameCanvas.screenGraphics.fillRect(x, y + 7, w, 1);
        GameCanvas.screenGraphics.setColor(5592405);
        GameCanvas.screenGraphics.fillRect(x, y + 8, w, 1);
        GameCanvas.screenGraphics.setColor(1644825);
        GameCanvas.screenGraphics.fillRect(x, y + 9, w, 2);
        GameCanvas.screenGraphics.setColor(1644825);
        GameCanvas.screenGraphics.fillRect(x - 6, y + h, w, 2);
        GameCanvas.screenGraphics.setColor(5592405);
        GameCanvas.screenGraphics.fillRect(x - 6, y + h + 2, w, 1);
        GameCanvas.screenGraphics.setColor(3092271);
        GameCanvas.screenGraphics.fillRect(x - 6, y + h + 3, w, 1);
        GameCanvas.screenGraphics.setColor(9211020);
        GameCanvas.screenGraphics.fillRect(x - 6, y + h + 4, w, 1);
        GameCanvas.screenGraphics.setColor(3289650);
        GameCanvas.screenGraphics.fillRect(x - 6, y + h + 5, w, 1);
        GameCanvas.screenGraphics.setColor(3289650);
        // The side bevels are one-pixel columns: five at x - 14 to x - 10 on the left and five at
        // x + w + 3 to x + w + 7 on the right.
        GameCanvas.screenGraphics.fillRect(x - 14, y + 11, 1, h - 11);
        GameCanvas.screenGraphics.setColor(9211020);
        GameCanvas.screenGraphics.fillRect(x - 13, y + 11, 1, h - 11);
        GameCanvas.screenGraphics.setColor(3092271);
        GameCanvas.screenGraphics.fillRect(x - 12, y + 11, 1, h - 11);
        GameCanvas.screenGraphics.setColor(5592405);
        GameCanvas.screenGraphics.fillRect(x - 11, y + 11, 1, h - 11);
        GameCanvas.screenGraphics.setColor(2039583);
        GameCanvas.screenGraphics.fillRect(x - 10, y + 11, 1, h - 11);
        GameCanvas.screenGraphics.setColor(1644825);
        GameCanvas.screenGraphics.fillRect(x - 9, y + 11, 9, h - 11);
        GameCanvas.screenGraphics.setColor(1644825);
        GameCanvas.screenGraphics.fillRect(x + w, y + 11, 3, h - 11);
        GameCanvas.screenGraphics.setColor(1776411);
        GameCanvas.screenGraphics.fillRect(x + w + 3, y + 11, 1, h - 11);
        GameCanvas.screenGraphics.setColor(5592405);
        GameCanvas.screenGraphics.fillRect(x + w + 4, y + 11, 1, h - 11);
        GameCanvas.screenGraphics.setColor(3092271);
        GameCanvas.screenGraphics.fillRect(x + w + 5, y + 11, 1, h - 11);
        GameCanvas.screenGraphics.setColor(9211020);
        GameCanvas.screenGraphics.fillRect(x + w + 6, y + 11, 1, h - 11);
        GameCanvas.screenGraphics.setColor(3289650);
        GameCanvas.screenGraphics.fillRect(x + w + 7, y + 11, 1, h - 11);
        // The corners come from frameImage. Transform 3 (180 degrees) reuses the top pieces for
        // the bottom corners.
        drawTransformed(frameImage, 0, 0, 14, 11, 0, x, y, 24);
        drawTransformed(frameImage, 14, 0, 8, 8, 0, x + w, y + 5, 20);
        drawTransformed(frameImage, 0, 0, 14, 11, 3, x + w - 6, y + h, 20);
        drawTransformed(frameImage, 14, 0, 8, 8, 3, x - 6, y + h - 2, 24);
    }

    private void drawFrameSprites(Graphics g, int x, int y, int w, int h) {
        final byte inset = 10;
        // The box is moved 14 pixels right and narrowed by 22, so callers pass its outer size.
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

        // Corners come from frameLeft, rotated for the bottom as in drawFrame.
        drawTransformed(frameLeft, 0, 0, 14, 11, 0, x, y, 24);
        drawTransformed(frameLeft, 14, 0, 8, 8, 0, x + w, y + 5, 20);
        drawTransformed(frameLeft, 0, 0, 14, 11, 3, x + w - 6, y + h, 20);
        drawTransformed(frameLeft, 14, 0, 8, 8, 3, x - 6, y + h - 2, 24);
    }

    // Fills the rectangle by tiling the gray box image, then draws its border.
    private void drawTiledRect(Graphics g, int x, int y, int w, int h) {
        // A rectangle no larger than one tile is a single crop of it.
        if (w <= grayBoxWidth && h <= grayBoxHeight)
            drawTransformed(grayBoxImage, 0, 0, w, h, 0, x, y, 0);

        else if (w <= grayBoxWidth && h > grayBoxHeight) {
            byte row;
            // After the loop, row holds h / grayBoxHeight, which is where the partial strip below
            // is placed.
            for (row = 0; row < h / grayBoxHeight; row++)
                drawTransformed(grayBoxImage, 0, 0, w, grayBoxHeight, 0, x, y + row * grayBoxHeight, 0);

            if (h % grayBoxHeight > 0) {
                drawTransformed(grayBoxImage, 0, 0, w, h % grayBoxHeight, 0, x, y + row * grayBoxHeight, 0);
            }
        } else if (w > grayBoxWidth && h <= grayBoxHeight) {
            byte col;
            for (col = 0; col < w / grayBoxWidth; col++)
                drawTransformed(grayBoxImage, 0, 0, grayBoxWidth, h, 0, x + col * grayBoxWidth, y, 0);

            // This is the leftover column narrower than one tile. With w = 50 and a tile width of
            // 16, three full tiles are drawn and then a 2-pixel strip at x + 48.
            if (w % grayBoxWidth > 0) {
                drawTransformed(grayBoxImage, 0, 0, w % grayBoxWidth, h, 0, x + col * grayBoxWidth, y, 0);
            }
        } else if (w > grayBoxWidth && h > grayBoxHeight) {
            byte row = 0;
            byte col;

            // Full tiles first, then the right strip, then the bottom strip. After the loops row
            // and lastCol point at the partial row and column, which is where the corner piece
            // goes.
            for (col = 0; col < w / grayBoxWidth; col++) {
                for (row = 0; row < h / grayBoxHeight; row++)
                    drawTransformed(grayBoxImage, 0, 0, grayBoxWidth, grayBoxHeight, 0, x + col * grayBoxWidth, y + row * grayBoxHeight, 0);

            }

            if (w % grayBoxWidth > 0) {
                for (row = 0; row < h / grayBoxHeight; row++) {
                    drawTransformed(grayBoxImage, 0, 0, w % grayBoxWidth, grayBoxHeight, 0, x + col * grayBoxWidth, y + row * grayBoxHeight, 0);
                }

                drawTransformed(grayBoxImage, 0, 0, w % grayBoxWidth, h % grayBoxHeight, 0, x + col * grayBoxWidth, y + row * grayBoxHeight, 0);
            }
            if (h % grayBoxHeight > 0) {
                byte lastCol;
                for (lastCol = 0; lastCol < w / grayBoxWidth; lastCol++) {
                    drawTransformed(grayBoxImage, 0, 0, grayBoxWidth, h % grayBoxHeight, 0, x + lastCol * grayBoxWidth, y + row * grayBoxHeight, 0);
                }

                drawTransformed(grayBoxImage, 0, 0, w % grayBoxWidth, h % grayBoxHeight, 0, x + lastCol * grayBoxWidth, y + row * grayBoxHeight, 0);
            }
        }

        drawBorder(g, x, y, w, h);
    }

    private static void drawBorder(Graphics g, int x, int y, int w, int h) {
        g.setColor(1776411);
        // drawRect spans w + 1 by h + 1 pixels, and the inner outline sits one pixel inside it.
        g.drawRect(x, y, w, h);

        g.setColor(9868694);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
    }



/**
 * Draws a bar showing "page+1 / pageCount". The left number is right-aligned just before the
 * separator drawn at the centre, and pageCount is left-aligned after it. leftAnimFrames and
 * rightAnimFrames count down the paints for which each end cap shows its pressed row (24) rather
 * than its normal row (9).
 */
private void drawSlider(Graphics graphics, int startX, int startY, int width,
		int page, int pageCount, boolean animate) {
	graphics.setColor(0x3B3A37);
    // The track fills between the two 30-pixel end caps.
    graphics.fillRect(startX + 30 - 1, startY, width - 60 + 1, 15);

    graphics.setColor(0x474747);
    graphics.fillRect(startX + 30, startY + 1, width - 60, 13);

    if (leftAnimFrames > 0) {
            drawTransformed(leftFillImage, 0, 24, 30, 15, 0, startX, startY, 0);
            leftAnimFrames--;
    } else {
            drawTransformed(leftFillImage, 0, 9, 30, 15, 0, startX, startY, 0);
    }
    if (rightAnimFrames > 0) {
            // The right cap is the left cap mirrored (transform 2), anchored by its right edge.
            drawTransformed(leftFillImage, 0, 24, 30, 15, 2, startX + width, startY, 24);
            rightAnimFrames--;
    } else {
            drawTransformed(leftFillImage, 0, 9, 30, 15, 2, startX + width, startY, 24);
    }
    if (animate) {
            // The animate flag adds the two arrow icons inside the caps.
            drawTransformed(leftFillImage, 0, 0, 10, 9, 0, startX + 15, startY + 3, 0);
            drawTransformed(leftFillImage, 10, 0, 9, 9, 0, startX + width - 15, startY + 3, 24);
    }
    drawNumber(smallDigitImage, page + 1, smallDigitImage.getHeight() / 2,
                    smallDigitImage.getHeight() / 2, startX + (width >> 1) - 3, startY + 5, 1, 24, graphics);

    drawTransformed(leftFillImage, 19, 2, 5, 5, 0, startX + (width >> 1) - 2, startY + 5, 0);
    drawNumber(smallDigitImage, pageCount, smallDigitImage.getHeight() / 2, smallDigitImage.getHeight() / 2, startX + (width >> 1) + 5, startY + 5, 1, Graphics.TOP | Graphics.LEFT, graphics);
}

/**
 * Draws num from a sheet of ten equal digit cells, 0 to 9 left to right. Each digit shows the
 * sheet shifted left by digit * digitWidth under a one-cell clip. srcY picks the row within the
 * sheet. Returns the x after the last digit and also stores it in lastDigitX. For example, with a
 * 60-wide sheet (cell 6) and 42 left-aligned at x 10, digits go at 10 and 17 and the method
 * returns 24.
 */
private static int drawNumber(Image sheet, int num, int srcY, int height, int startX, int startY, int spacing, int align, Graphics g) {
    int digitWidth = sheet.getWidth() / 10;
    String s = Integer.toString(num);
    int x = startX;
    // The spacing argument is not used here; digits are always one pixel apart.
    if (align == (Graphics.TOP | Graphics.LEFT)) {
        x = startX;
        for (int i = 0; i < s.length(); i++) {
                int digit = s.charAt(i) - '0';
                g.setClip(x, startY, digitWidth, height);
                g.drawImage(sheet, x - digit * digitWidth, startY - srcY, 0);
                x += digitWidth + 1;
        }
    } else if (align == (Graphics.TOP | Graphics.RIGHT)) {
        x = startX;
        for (int i = s.length() - 1; i >= 0; i--) {
                x -= digitWidth;
                int digit = s.charAt(i) - '0';
                g.setClip(x, startY, digitWidth, height);
                g.drawImage(sheet, x - digit * digitWidth, startY - srcY, 0);
                x -= 1;
        }
    } else if (align == (Graphics.TOP | Graphics.HCENTER)) {
        x = startX;
        x -= ((s.length() * digitWidth) / 2);
        for (int i = 0; i < s.length(); i++) {
                int digit = s.charAt(i) - '0';
                g.setClip(x, startY, digitWidth, height);
                g.drawImage(sheet, x - digit * digitWidth, startY - srcY, 0);
                x += digitWidth + 1;
        }
    }
    lastDigitX = x;
    g.setClip(0, 0, 176, 208);
    return x;
}

private void drawFrame(int frameIndex, boolean isLeft, int yOffset, int xOffset) {
    if (frameIndex != -1) {
        // The button image holds two halves, left and right, each half of commandX wide and
        // commandY high.
        byte buttonWidth = (byte) (commandX >> 1);
        byte buttonHeight = (byte) (commandY >> 1);

        if (isLeft) {
                // The left button sits at the bottom-left corner with its label centred on it. The
                // right one mirrors it from x 175.
                drawTransformed(commandBackImage, 0, 0, buttonWidth, buttonHeight, 0,
                                xOffset + 1, 207 - buttonHeight + yOffset, 0);
                drawTransformed(commandStrImage, Tools.regions[frameIndex][0], Tools.regions[frameIndex][1],
                                Tools.regions[frameIndex][2], Tools.regions[frameIndex][3], 0,
                                xOffset + 1 + (buttonWidth >> 1),
                                207 - (buttonHeight >> 1) + yOffset, 3);
        } else {
                drawTransformed(commandBackImage, buttonWidth, 0, buttonWidth, buttonHeight, 0,
                        175 - buttonWidth - xOffset,
                        207 - buttonHeight + yOffset, 0);
                drawTransformed(commandStrImage, Tools.regions[frameIndex][0], Tools.regions[frameIndex][1],
                                Tools.regions[frameIndex][2], Tools.regions[frameIndex][3], 0,
                                175 - (buttonWidth >> 1) - xOffset,
                                207 - (buttonHeight >> 1) + yOffset, 3);
        }
    }
}

private void drawDots(int activeCount) {
    for (byte i = 0; i < dotCount; i++) {
            // Every dot is first drawn with the last cell, number 7.
            drawTransformed(dotImage, dotSpacing * dotPositions.length, 0, dotSpacing, dotSize, 0,
            dotPositions[i][0], dotPositions[i][1], 3);
    }
    // Then the first activeCount dots are lit with cells counting down from 6, so with two active
    // dots, dot 0 uses cell 6 and dot 1 cell 5.
    for (byte i = 0; i < activeCount; i++) {
            drawTransformed(dotImage, dotSpacing * (dotPositions.length - 1 - i), 0,
            dotSpacing, dotSize, 0,
            dotPositions[i][0], dotPositions[i][1], 3);
    }
}

private static void setVolume(int vol) {
    // A volume above 0 with no player restarts the last requested track. The level is vol * 14, so
    // step 7 gives 98.
    if (player == null && vol != 0) {
        playTrack(trackIndex,loopCount);
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        vc.setLevel(vol * 14);
    } else {
    // Volume 0 closes the player altogether.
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
 * track and loops are stored before the early returns so setVolume can restart the same track
 * later. keyPhase is the current volume step, and it is reset to 0 when playback fails, which
 * disables music.
 */
static void playTrack(int track, int loops) {
    // The request is recorded before the checks, so a track asked for while muted can start later.
    trackIndex = track;
    loopCount = loops;
    if (keyPhase <= 0) {
            return;
    }
    if (!musicEnabled) {
            return;
    }
    try {
    if (track >= 0) {

            // The same track already playing is left alone and not restarted.
            if (currentTrack != track) {
            GameCanvas.stopMusic();
            currentTrack = track;

            InputStream is = (new String()).getClass().getResourceAsStream(bgmNames[track] + ".mid");

    player = Manager.createPlayer(is,"audio/midi"); //创建MIDI播放器

    player.realize();
    currentTrack = track;
    // The volume is set before start, so playback begins at the chosen level.
    setVolume(keyPhase);
    player.setLoopCount(loops);
    player.start();
            }
    }
    } catch (Exception e) {
            keyPhase = 0;
    }
}

public static void stopMusic() {
    // currentTrack is cleared first, so even the same track reloads on the next playTrack.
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
    // These readers turn IO failures into unchecked throws through rethrow, so callers need no
    // throws clause.
    return dis.readByte();
    } catch (Throwable e) {
    throw rethrow(e);
    }
}

static int readUnsignedByte(DataInputStream dis) {
    try {
    return dis.readByte() & 0xFF;
    } catch (Throwable e) {
    throw rethrow(e);
    }
}

static int readUnsignedShort(DataInputStream dis) {
    try {
    // High byte first: 0x01 0x02 gives 258.
    return ((dis.readByte() & 0xFF) << 8) |
                    (dis.readByte() & 0xFF);
    } catch (Throwable e) {
    throw rethrow(e);
    }
}

static short readShort(DataInputStream dis) {
    try {
    // The high byte keeps its sign, so 0xFF 0xFE gives -2.
    return (short) ((dis.readByte() << 8) |
                    (dis.readByte() & 0xFF));
    } catch (Throwable e) {
    throw rethrow(e);
    }
}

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
    // Returns -1 for a null or too-small buffer or for any failed read, and what was read before a
    // failure is not reported.
    if (buffer == null) {
            return -1;
    }
    if (length > buffer.length) {
            return -1;
    }
    int i = 0;
    while (i < length) {
        try {
            buffer[i] = dis.readByte();
            i++;
        } catch (Exception e) {
            return -1;
        }
    }
    return i;
}

public static void drawTransformed(Image source, int srcX, int srcY, int width, int height,
			int transform, int dstX, int dstY, int anchor) {
    try {
        // clipRect intersects the caller's clip, so a clip set just before, as drawHud does, still
        // limits the draw. On return the clip is back at full screen.
        Graphics g = screenGraphics;

    // Transforms 4 to 7 turn the region a quarter, so width and height swap when the anchor is
    // applied and the clip is set.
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
            // Anchor bits follow Graphics: 0x20 bottom, 8 right, 1 horizontal centre and 2
            // vertical centre.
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
    // The whole image is drawn offset so that the chosen region lands on the clip. realX and realY
    // are where that region lies in the transformed image.
    int manipulation = 0;
    int realX = 0;
    int realY = 0;
    // map the transform code to a Nokia DirectGraphics manipulation
    switch (transform) {
    case 0:
            realX = srcX;
            realY = srcY;
            // With no transform, the plain Graphics draw is enough.
            g.drawImage(source, dstX - realX, dstY - realY, 0);
            g.setClip(0, 0, 176, 208);
            return;
    case 1:
            // FLIP_HORIZONTAL plus 180 degrees gives a vertical mirror, and plus 90 or 270 the
            // flipped quarter turns.
            manipulation = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_180;
            realX = srcX;
            realY = source.getHeight() - (srcY + height);
            break;
    case 2:
            manipulation = DirectGraphics.FLIP_HORIZONTAL;
            // Flipping moves the region: in a 100-wide image, srcX 10 with width 30 ends up at 100
            // - 40 = 60.
            realX = source.getWidth() - (srcX + width);
            realY = srcY;
            break;
    case 3:
            manipulation = DirectGraphics.ROTATE_180;
            realX = source.getWidth() - (srcX + width);
            realY = source.getHeight() - (srcY + height);
            break;
    case 4:
            manipulation = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_270;
            realX = srcY;
            realY = srcX;
            break;
    case 5:
            manipulation = DirectGraphics.ROTATE_270;
            realX = source.getHeight() - (srcY + height);
            realY = srcX;
            break;
    case 6:
            manipulation = DirectGraphics.ROTATE_90;
            realX = srcY;
            realY = source.getWidth() - (srcX + width);
            break;
    case 7:
            manipulation = DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90;
            realX = source.getHeight() - (srcY + height);
            realY = source.getWidth() - (srcX + width);
            break;
    }

    dg.drawImage(source, dstX - realX, dstY - realY, 0, manipulation);
    g.setClip(0, 0, 176, 208);
        } catch (Exception e) {
            // Any failure is dropped and only the clip is restored.
            screenGraphics.setClip(0, 0, 176, 208);
    }
}

private static void logException(String msg, Exception e) {
    // The error is drawn on the current frame as well as printed.
    screenGraphics.setColor(0xFF0000);
    screenGraphics.drawString(msg, 10, 10, Graphics.TOP | Graphics.LEFT);
    screenGraphics.drawString(e.toString(), 0, 50, Graphics.TOP | Graphics.LEFT);
    System.out.println("Catch Exception in: " + msg);
    e.printStackTrace();
}

private static Image loadImage(String path) {
    Image image = null;
    try {
        // A missing image gives null instead of an exception.
        image = Image.createImage(path);
    } catch (Exception ex) {
    }
    return image;
}

private static void setMenuState(int newState) {
    // Setting the same state again does nothing.
    if (introState == newState) {
            return;
    }
    introState = newState;
}

private boolean loadLogoImages() {
    try {
            // Each image loads once, and a failure clears all three so the next call tries again.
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

private void releaseImages() {
    backgroundImage = null;
    // resourceDir is cleared with the intro images, so the intro loaders cannot run again.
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
                    // The six animation frames load once; any failure makes the intro end its
                    // animation.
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
    // The intro's player is closed here, after the intro animation.
    if (player != null) {
            player.close();
    }
    player = null;
}

/**
 * Each animTable row holds a (code, y offset) pair for each of three options. -1 skips the option.
 * Codes 3 and 4 borrow the x of option 0 or 2. Code 5 chooses between listImage, a frame and
 * listBackImage by matching the offset against offsetTable. screenWidth below 240 selects
 * narrowOptionXs, otherwise wideOptionXs.
 */
private void paintMenu(Graphics g) {
    g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
    g.setColor(0x00FFFFFF);
    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    g.drawImage(bgImage, 0, 0, 0);
    for (int i = 0; i < 3; i++) {
            // -1 leaves that option out of this frame.
            if (animTable[animFrame][i << 1] == -1) {
                    continue;
            }
            // Codes 3 and 4 draw at the x of option 0 and option 2.
            int x = (screenWidth < 240) ? narrowOptionXs[i] : wideOptionXs[i];
            if (animTable[animFrame][i << 1] == 3) {
                    x = (screenWidth < 240) ? narrowOptionXs[0] : wideOptionXs[0];
            } else if (animTable[animFrame][i << 1] == 4) {
                    x = (screenWidth < 240) ? narrowOptionXs[2] : wideOptionXs[2];
            }

            if (animTable[animFrame][i << 1] == 5) {
                    int[] adjustX = {0, -1, -1};
                    // Code 5 with offsetTable[0] draws listImage, with [1] draws logoFrames[5],
                    // and with [2] draws listBackImage. The offset [3], which is 0, draws nothing.
                    if (animTable[animFrame][(i << 1) + 1] == offsetTable[0]) {
                            g.drawImage(listImage, x + adjustX[i], 77, 17);
                    } else if (animTable[animFrame][(i << 1) + 1] == offsetTable[1]) {
                            g.drawImage(logoFrames[animTable[animFrame][i << 1]], x, 104, 3);
                    } else if (animTable[animFrame][(i << 1) + 1] == offsetTable[2]) {
                            g.drawImage(listBackImage, x + adjustX[i], 76, 17);
                    }
            } else {
                    // Other codes draw that logo frame centred at the row offset plus 104.
                    g.drawImage(
                        logoFrames[animTable[animFrame][i << 1]], x,
                        animTable[animFrame][(i << 1) + 1] + 100 + 4, 3);
            }
    }
}

// Rethrows a checked exception without declaring it.
private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
}
}
