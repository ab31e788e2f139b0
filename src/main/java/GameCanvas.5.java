import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: key-state tracking, level and string table loading, text drawing helpers
// and scene control.
public final class GameCanvas extends FullCanvas implements Runnable {
    private static DirectGraphics directGraphics;
    private static boolean LOGIC_TEST;
    private static String[] heroImageNames;
    private static String[] texts;
    private static byte[][] byteTables;
    public static Image[] images;
    public static Image backgroundImage2;
    static Sprite2[] actors2;
    static byte[] effectData;
    static int[] effectOffsets;
    static short[] levelParams;
    private static int spriteCount;
    private static short[] actorPrev;
    private static short[] drawNext;
    private static int[] actorIds;
    private static int entryCount;
    private static short[] entryIds;
    private static byte[] entryKinds;
    private static short[][] entryIndexes;
    static byte[][][] entryFrames;
    static int currentIndex;
    static int counter;
    static int bonusTotal2;
    private static int selectedIndex;
    private static Sprite currentActor;
    private static boolean active;
    static int levelId;
    private static short[] offsets;
    private static int pointCount;
    static int[] itemHeights;
    private static int difficulty;
    private static short[] pointIndexes;
    private static int animPhase;
    private static int lastLevel;
    private int scrollX2;
    private int scrollY;
    private Image backgroundImage3;
    public static int mapWidth;
    private static int mapHeight;
    private Image barFillImage;
    private Image barBackImage;
    private Image barEdgeImage;
    private int barWidth;
    private Image rowBarImage;
    private int rowBarWidth;
    private Image gaugeImage;
    private int cursorY;
    private static Image digitImage;
    private Image num03Image;
    private static Image cornerImage;
    private Image killImage;
    private int killHalfWidth;
    private int killHeight;
    private Image backgroundBuffer;
    static int gaugeMax;
    static int lastMenu;
    static int clientAnimationId;
    static int attackCooldown;
    static boolean attackLocked;
    static int roundResult;
    static int enemyPower;
    static int drawStageScreen;
    static boolean busy;
    static int cursor3;
    private static Sprite battlefield;
    static short[][] mapData;
    static int judgeRound;
    private static int frameCounter2;
    static int currentScene;
    static int nextScene;
    private boolean debugLog;
    private static int mainMenuState;
    private static Image[] introFrames;
    private static int pressedKeys2;
    private static int pressedKeys1;
    private static int pressedKeys3;
    private static int lastKeys;
    private static int newKeys;
    private static int tappedKeys;
    private static int pendingKeys;
    private static int pressCounter;
    private static int currentKeys;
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
    private static Sprite firstEntry;
    private Sprite currentState;
    private static boolean sceneChangePending;
    private static boolean sceneChangeDone;
    private static boolean fadingOut;
    private static int inputMask;
    private static Image numbers;
    private Image highlight;
    private Image itemsImage;
    private static int initStep;
    private Image logo;
    private static int keyPhase;
    private int logoY;
    private static boolean musicActive;
    private static boolean actionPending;
    private static boolean awaitingKey;
    private Image backgroundImage;
    private Image logoImage;
    private Image backImage;
    private Image buttonImage;
    private int cursorMinY;
    private int cursorDelta;

    private static boolean isOkHeld() {
        if (!hasFlag(16) && hasFlag(16)) {
            return false;
        }
        return true;
    }

    private static void handleSceneInput() {
        // 131072 is the bit keyCodeToMask gives key codes -7, -22 and 22. The scene is saved in
        // mainMenuState before leaving.
        if (isNewKey(131072) && !hasFlag(16)) {
            stopMusic();
            mainMenuState = currentScene;
            setScreen(11);
        }
        // With flag 16, a fresh press goes to screen 77 and returns. Otherwise, the same key held
        // through Sprite.confirmKey goes to 78.
        if (hasFlag(16)) {
            if (isNewKey(131072)) {
                stopMusic();
                mainMenuState = currentScene;
                setScreen(77);
                return;
            }
            if (isHeld(Sprite.confirmKey, 131072)) {
                stopMusic();
                mainMenuState = currentScene;
                setScreen(78);
            }
        }
    }

    /**
     * Reads a.bin only when initStep is 1. The file holds a count, then a flag byte and a 64-bit
     * mask per entry, then each entry's sprite data. A read error is logged and may leave the
     * arrays part-filled.
     */
    private static void loadSpriteData() {
        try {
            if (initStep == 1) {
                dataStream = new DataInputStream("/a.bin".getClass().getResourceAsStream("/a.bin"));

                int maxFlag = dataStream.readUnsignedShort();
                spriteCount = maxFlag;

                spriteFlags = new byte[maxFlag];
                Sprite2.masks = new long[maxFlag];
                for (int i = 0; i < maxFlag; ++i) {
                    spriteFlags[i] = dataStream.readByte();
                    Sprite2.masks[i] = dataStream.readLong();
                }

                actors2 = new Sprite2[maxFlag];
                Sprite2.values = new int[maxFlag];

                for (int i = 0; i < maxFlag; ++i) {
                    // A set high bit marks an entry that shares the sprite of an earlier one
                    if ((spriteFlags[i] & 128) != 0) {
                        // Only seven bits index the shared entry, so it must be an earlier index
                        // below 128 that this loop has already filled.
                        int index = spriteFlags[i] & 127;
                        actors2[i] = actors2[index];
                        // Shared entries carry their own value. Other entries skip a 2-byte field
                        // and take the value from the loaded sprite.
                        Sprite2.values[i] = dataStream.readInt();
                    } else {
                        dataStream.readUnsignedShort();
                        Sprite2 sp = new Sprite2();
                        actors2[i] = sp;
                        sp.load(dataStream);
                        Sprite2.values[i] = sp.valueOffset;
                    }
                }

                dataStream.close();
                dataStream = null;
            }

            System.gc();
        } catch (Exception e) {
            logException("CGame LoadingLogoRes", e);
        }
    }

    private static void releaseOverlayImages() {
        if (introFrames != null) {
            // Assumes introFrames has at least two entries.
            for (int i = 0; i < 2; ++i) {
                introFrames[i] = null;
            }
            introFrames = null;
        }
    }

    static void clearKeyMasks() {
        pressedKeys1 = 0;
        pressedKeys2 = 0;
        pressedKeys3 = 0;
    }

    static void addPressedKeys1(int keyMask) {
        pressedKeys1 |= keyMask;
    }

    static void addPressedKeys2(int keyMask) {
        pressedKeys2 |= keyMask;
    }

    static void addPressedKeys3(int keyMask) {
        pressedKeys3 |= keyMask;
    }

    /**
     * All three checks return false while attackLocked is set. Sprite.touchKey reads the buffered
     * state from updateKeyState. Any other sprite reads the masks gathered by addPressedKeys1–3,
     * which persist until clearKeyMasks.
     */
    static boolean isTapped(Sprite sp, int keyMask) {
        if (attackLocked) {
            return false;
        } else if (sp == Sprite.touchKey) {
            return (tappedKeys & keyMask) != 0;
        } else {
            return (pressedKeys1 & keyMask) != 0;
        }
    }

    static boolean isHeld(Sprite sp, int keyMask) {
        if (attackLocked) {
            return false;
        } else if (sp == Sprite.touchKey) {
            // For touchKey this tests keys newly pressed this frame.
            return (newKeys & keyMask) != 0;
        } else {
            return (pressedKeys2 & keyMask) != 0;
        }
    }

    static boolean isReleased(Sprite sp, int keyMask) {
        if (attackLocked) {
            return false;
        } else if (sp == Sprite.touchKey) {
            // For touchKey this tests keys down in the latest state.
            return (lastKeys & keyMask) != 0;
        } else {
            return (pressedKeys3 & keyMask) != 0;
        }
    }

    private static void resetKeyState() {
        newKeys = 0;
        lastKeys = 0;
        tappedKeys = 0;
        pendingKeys = 0;
        pressCounter = 0;

        currentKeys = 0;

        // keyQueue must hold at least six entries before this runs.
        for (int i = 0; i < 6; ++i) {
            keyQueue[i] = 0;
        }

        queueHead = 0;
        queueTail = 0;
    }

    // Key states are buffered in a ring of six entries; a full ring drops the new state
    private static boolean enqueueKey(int k) {
        // One slot always stays empty to tell full from empty, so the ring holds at most five
        // states.
        if ((queueTail + 1) % 6 == queueHead) {
            return false;
        }
        keyQueue[queueTail] = k;
        queueTail = (queueTail + 1) % 6;
        return true;
    }

    private static void updateKeyState() {
        int cur;
        // An empty queue repeats the live key state, so a held key stays in lastKeys and raises no
        // new edge.
        if (queueTail == queueHead) {
            cur = currentKeys;
        } else {
            cur = keyQueue[queueHead];
            queueHead = (queueHead + 1) % 6;
        }

        // newKeys holds only keys that went down since the previous call.
        newKeys = cur & (~lastKeys);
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
            // tappedKeys lasts only until the next call with no new press.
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
        // While debugLog is set, only '#' is handled: it restarts the track for the current scene
        // and clears debugLog. Every other key is dropped, and scenes 10 and 11 play nothing.
        if (this.debugLog) {
            if (keyCode == 35) { // '#'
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
                        playTrack(4 + clientAnimationId, -1);
                    } else if (hasFlag(1) || hasFlag(32) || hasFlag(8)) {
                        playTrack(4 + lastMenu, -1);
                    }
                }
                this.debugLog = false;
                return;
            }
            return;
        }

        int k = keyCodeToMask(keyCode);
        // The whole current key state is queued, not just this key, so each dequeued entry is a
        // complete snapshot.
        enqueueKey(currentKeys |= k);
        if (currentScene == 111) {
            // cursorMinY and cursorDelta are compared with raw key codes here. Either match moves
            // to menu state 2 and drops the four prompt images; other keys leave awaitingKey set.
            if (awaitingKey) {
                if (keyCode == cursorMinY) {
                    musicActive = true;
                    actionPending = true;
                    awaitingKey = false;
                    keyPhase = 5;
                } else if (keyCode == cursorDelta) {
                    musicActive = false;
                    actionPending = true;
                    awaitingKey = false;
                    keyPhase = 0;
                }
                if (keyCode == cursorMinY || keyCode == cursorDelta) {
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
        // An unmapped key code gives mask 0, which leaves the state unchanged but still queues it.
        enqueueKey(currentKeys &= (~keyCodeToMask(keyCode)));
    }

    public final void pointerPressed(int _pointer_x, int _pointer_y) {
        // Queued states are discarded first, so a touch starts from a clean key state.
        resetKeyState();
        // In these scenes any touch acts as key code -7.
        if (currentScene == 1 || currentScene == 9) {
            keyPressed(-7);
        } else if (_pointer_x > 0 && _pointer_x < 40 && _pointer_y > 188 && _pointer_y < 208) {
            keyPressed(-6);
        } else if (_pointer_x > 136 && _pointer_x < 176 && _pointer_y > 188 && _pointer_y < 208) {
            keyPressed(-7);
        }
    }

    public final void pointerReleased(int x, int y) {
        keyReleased(0);
    }

    /**
     * Maps a key code to one bit; unmapped codes return 0. Codes 1, 2, 5 and 6 equal Canvas.UP,
     * LEFT, RIGHT and DOWN. Codes 48–57, 42 and 35 are KEY_NUM0–KEY_NUM9, KEY_STAR and KEY_POUND,
     * and the digits take bits 16 to 8192 in order.
     */
    private static int keyCodeToMask(int keyCode) {
        int k = 0;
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
            case 35:
                k = 32768;
                break;
            case 42:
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
            case 48:
                k = 16;
                break;
            case 49:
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
            case 50:
                k = 64;
                break;
            case 51:
                k = 128;
                break;
            case 52:
                k = 256;
                break;
            case 53:
                k = 512;
                break;
            case 54:
                k = 1024;
                break;
            case 55:
                k = 2048;
                break;
            case 56:
                k = 4096;
                break;
            case 57:
                k = 8192;
        }
        return k;
    }

    private static void loadLevelTables() {
        effectOffsets = new int[pointCount = readBigEndian(effectData, 0, 2)];
        int pos = 2;
        levelParams = new short[pointCount << 2];
        itemHeights = new int[pointCount];
        for (int point = 0; point < pointCount; ++point) {
            effectOffsets[point] = pos;
            // Only the low 16 bits survive the short cast, and they are sign-extended back to int;
            // 0x00018000 becomes -32768.
            itemHeights[point] = (short) readBigEndian(effectData, pos + 4, 4);
            levelParams[point << 2] = (short) readBigEndian(effectData, pos + 10 + 4, 2);
            levelParams[(point << 2) + 1] = (short) readBigEndian(effectData, pos + 12 + 4, 2);
            levelParams[(point << 2) + 2] = (short) readBigEndian(effectData, pos + 14 + 4, 2);
            levelParams[(point << 2) + 3] = (short) readBigEndian(effectData, pos + 16 + 4, 2);
            // Each point record is a 6-byte header plus the length stored in its first two bytes.
            // A stored length of 20 puts the next record 26 bytes on.
            pos += 6 + readBigEndian(effectData, pos, 2);
        }

        // The entry count is a signed byte read right after the last point record. Zero skips the
        // block and leaves the entry arrays null, as resetLevel set them.
        if ((entryCount = effectData[pos]) != 0) {
            pos++;
            entryIds = new short[entryCount];
            entryKinds = new byte[entryCount];
            entryIndexes = new short[entryCount][];
            entryFrames = new byte[entryCount][][];

            for (int entry = 0; entry < entryCount; ++entry) {
                entryIds[entry] = readShort(effectData, pos);
                pos += 2;
                byte kindCount = effectData[pos++];
                entryKinds[entry] = (byte) kindCount;
                entryIndexes[entry] = new short[kindCount];
                entryFrames[entry] = new byte[kindCount][];

                for (int kind = 0; kind < kindCount; ++kind) {
                    entryIndexes[entry][kind] = readShort(effectData, pos);
                    pos += 2;
                    byte frameCount = effectData[pos++];
                    // Each frame takes 8 bytes, so a frame count of 3 copies 24 bytes.
                    entryFrames[entry][kind] = new byte[frameCount << 3];
                    byte[] frames = entryFrames[entry][kind];
                    System.arraycopy(effectData, pos, frames, 0, frames.length);
                    pos += entryFrames[entry][kind].length;
                }
            }
        }

    }

    private static short readShort(byte[] b, int pos) {
        // The high byte keeps its sign and the low byte is unsigned; 0xFF, 0x10 gives -240.
        return (short) ((b[pos] << 8) + (b[pos + 1] & 255));
    }

    private static void loadStringTable() {
        try {
            DataInputStream dis = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
            // The count is unsigned 16-bit and each string is read with DataInputStream.readUTF.
            // On failure the table stays part-filled and Sprite.reset is skipped.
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

    /**
     * Loads a level in small steps, one per call, and returns the step counter. An exception is
     * logged and leaves the counter unchanged, so the failed step repeats on the next call. Steps
     * 69, 70, 72, 73, 80 and 90 to 98 only advance the counter.
     */
    private int updateLoading() {
        try {
            if (frameCounter2 <= 0) {
                // difficulty selects which bit of Sprite2.masks loadLevelImage tests.
                if (!hasFlag(8) && !hasFlag(32)) {
                    difficulty = clientAnimationId;
                } else {
                    difficulty = lastMenu;
                }

                frameCounter2 = 1;
            } else if (frameCounter2 < 2) {
                resetLevel(true);
                frameCounter2 = 2;
            } else if (frameCounter2 < 3) {
                try {
                    this.backgroundImage3 = Image.createImage("/bg_1.img");
                } catch (IOException e) {
                }

                // If the image failed to load, the exception here is caught below, frameCounter2
                // stays 2 and the step runs again. The map width is twice the image width; 176
                // pixels give 352.
                mapWidth = this.backgroundImage3.getWidth() << 1;
                System.out.println("MAP_WIDTH=" + mapWidth);
                mapHeight = this.backgroundImage3.getHeight();
                frameCounter2 = 3;
            } else if (frameCounter2 < images.length + 3) {
                int index = frameCounter2 - 3;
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

                ++frameCounter2;
            } else if (frameCounter2 < 68) {
                if (lastMenu == clientAnimationId) {
                    backgroundImage2 = Image.createImage("/" + texts[lastMenu]);
                }

                frameCounter2 = 68;
            } else if (frameCounter2 == 68) {
                try {
                    this.barFillImage = Image.createImage("/Hp01.img");
                    this.barBackImage = Image.createImage("/Hp02.img");
                    this.barEdgeImage = Image.createImage("/Hp03.img");
                    this.barWidth = this.barBackImage.getWidth();
                    this.rowBarImage = Image.createImage("/Sp.img");
                    this.rowBarWidth = this.rowBarImage.getWidth();
                    this.gaugeImage = Image.createImage("/Tp.img");
                    this.cursorY = this.gaugeImage.getWidth();
                    this.backgroundBuffer = Image.createImage("/Tp1.img");
                    digitImage = Image.createImage("/Num01.img");
                    this.num03Image = Image.createImage("/Num03.img");
                    cornerImage = Image.createImage("/menu.img");
                    this.killImage = Image.createImage("/Killimg.img");
                    this.killHalfWidth = this.killImage.getWidth() >> 1;
                    this.killHeight = this.killImage.getHeight();
                } catch (IOException e) {
                }

                frameCounter2 = 69;
            } else if (frameCounter2 == 69) {
                frameCounter2 = 70;
            } else if (frameCounter2 == 70) {
                frameCounter2 = 71;
            } else if (frameCounter2 == 71) {
                String bossBinPath = "/c.bin";
                DataInputStream dis = new DataInputStream(bossBinPath.getClass().getResourceAsStream(bossBinPath));

                // The file starts with a table of end offsets, one 4-byte entry per block
                offsetCount = dis.readUnsignedShort();
                compressedData = new byte[offsetCount << 2];
                dis.readFully(compressedData, 0, offsetCount << 2);

                int skipIndex = 0;
                int skipLength = 0;
                if (skipIndex > 0) {
                    // Shift binds looser than minus, so this reads entry (skipIndex - 1) << 2.
                    // With skipIndex fixed at 0, nothing is skipped.
                    skipLength = readBigEndian(compressedData, skipIndex - 1 << 2, 4);
                }

                dis.skip(skipLength);

                int blockIndex = 0;
                int position = 0;
                if (blockIndex > 0) {
                    position = readBigEndian(compressedData, blockIndex - 1 << 2, 4);
                }

                // Block 0 starts right after the offset table, so its length is just its end
                // offset. For example, an end offset of 500 reads 500 bytes into effectData.
                int readLength = readBigEndian(compressedData, blockIndex << 2, 4) - position;
                effectData = new byte[readLength];
                dis.readFully(effectData, 0, readLength);
                dis.close();
                System.gc();

                frameCounter2 = 72;
            } else if (frameCounter2 == 72) {
                frameCounter2 = 73;
            } else if (frameCounter2 == 73) {
                frameCounter2 = 80;
            } else if (frameCounter2 == 80) {
                frameCounter2 = 90;
            } else if (frameCounter2 == 90) {
                ++frameCounter2;
            } else if (frameCounter2 < 99) {
                ++frameCounter2;
            } else if (frameCounter2 == 99) {
                loadLevelTables();
                pointIndexes = new short[pointCount];
                initLevelPoints();
                ++frameCounter2;
            } else if (frameCounter2 == 100) {
                Sprite.init();
                initLevel();
                initView();
                initStage();
                if (hasFlag(1)) {
                    actors2[12].image = images[12];
                    cursor3 = 0;
                    orFlag(2);
                    busy = false;
                    // cursor3 was just set to 0, so the row is lastMenu * judgeRound; lastMenu 2
                    // with judgeRound 3 selects row 6.
                    short[] row = mapData[cursor3 + lastMenu * judgeRound];
                    battlefield = Sprite.spawn(12, row[2], 0, 15360, false);
                    Sprite.slots[4] = (short) Sprite.playerSlot;
                    Sprite.slots[5] = (short) Sprite.playerSlot;
                }

                if (hasFlag(4)) {
                    // Pairs of stage screens share a mode: 0–1 give 2, 2–3 give 1 and 4–5 give 0.
                    // Other values keep the current mode.
                    switch (drawStageScreen) {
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

                updateActors();

                if (hasFlag(1)) {
                    playTrack(4 + lastMenu, -1);
                    setScreen(10);
                } else if (hasFlag(8)) {
                    // Addition binds tighter than the shift, so this passes (88 + levelId) << 8;
                    // levelId 2 gives 23040.
                    Sprite.spawn(13, 6, 88 + levelId << 8, 20992, false);
                    Sprite.spawn(20, 0, 0, 0, false);
                    playTrack(4 + lastMenu, -1);
                    setScreen(64);
                } else if (hasFlag(32)) {
                    Sprite.spawn(13, 6, 88 + levelId << 8, 20992, false);
                    Sprite.spawn(20, 1, 0, 0, false);
                    playTrack(4 + lastMenu, -1);
                    setScreen(64);
                } else {
                    setScreen(61);
                }
            }

            System.gc();
        } catch (Exception e) {
            logException("CGame LoadLevel", e);
        }

        return frameCounter2;
    }

    private static void loadTextStrings() {
        try {
            messageStrings = null;
            messageStrings = new String[52];

            for (short i = 0; i < messageStrings.length; ++i) {
                // Entries 2010–2061 move out of stringTable and are nulled there, so a second call
                // fills this array with nulls. drawTextString takes the same absolute index.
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
            hudStrings = new String[40];

            for (short i = 0; i < hudStrings.length; ++i) {
                // Entries 2062–2101 move out of stringTable the same way, with the same one-call
                // rule.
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

            // Width is summed per character, so breaks can fall mid-word, and the character that
            // overflows starts the next line.
            while (true) {
                if (pos >= rest.length()) {
                    breakAt = 0;
                    break;
                }

                char ch;
                if ((ch = rest.charAt(pos)) == '\n') {
                    breakAt = pos + 1;
                    break;
                }

                if ((lineWidth += font.charWidth(ch)) > maxWidth) {
                    breakAt = pos;
                    break;
                }

                pos++;
            }

            // breakAt 0 means the rest fits and is drawn whole. A first character wider than
            // maxWidth also yields 0, so that text is drawn unbroken. An empty string still
            // returns lineY + 20.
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
            rest = rest.substring(breakAt, rest.length());
            lineY += 20;
        }
    }

    private static int drawTextString(int index, Graphics gfx, int x, int lineY, int maxWidth, int anchor,
                                      int color) {
        return drawWrappedText(messageStrings[index - 2010], gfx, x, lineY, maxWidth, anchor, color);
    }

    private static int drawHudText(int index, Graphics gfx, int x, int lineY, int maxWidth, int anchor,
                                   int color) {
        // Always centred at x 88 with anchor 17 (Graphics.HCENTER | Graphics.TOP); the x and
        // anchor arguments are not used.
        return drawWrappedText(hudStrings[index - 2062], gfx, 88, lineY, maxWidth, 17, color);
    }

    /**
     * Drops level data, input state and images. The first gc runs before the images are released
     * and the second after.
     */
    private static void resetLevel(boolean full) {
        itemHeights = null;
        pointIndexes = null;
        entryIds = null;
        entryKinds = null;
        entryIndexes = null;
        entryFrames = null;
        currentIndex = -1;
        counter = -1;
        selectedIndex = -1;
        active = false;
        Sprite.touchKey = null;
        Sprite.confirmKey = null;
        resetKeyState();
        clearKeyMasks();
        resetPool();
        animPhase = 0;
        currentIndex = -1;
        counter = -1;
        selectedIndex = -1;
        currentActor = null;
        active = false;
        resetGame();
        // offsets must hold at least four entries.
        offsets[0] = 0;
        offsets[1] = 0;
        offsets[2] = 0;
        offsets[3] = 0;
        System.gc();
        // actors2 must already be filled by loadSpriteData; shared entries are simply cleared
        // twice.
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        for (int i = 0; i < actors2.length; i++) {
            actors2[i].image = null;
        }
        backgroundImage2 = null;
        effectData = null;
        System.gc();
    }

    private static void loadLevelImage(int index, boolean always) throws IOException {
        if (always) {
            // Preloaded images are skipped unless the index is lastMenu or clientAnimationId.
            if (Sprite.isPreloaded(index) && lastMenu != index && clientAnimationId != index) {
                return;
            }
            if (images[index] == null) {
                images[index] = Image.createImage("/" + heroImageNames[index]);
            }
        } else if ((Sprite2.masks[index] & 1L << difficulty) != 0L && images[index] == null) {
            images[index] = Image.createImage(heroImageNames[index]);
        }

        try {
            String path = "/" + heroImageNames[index];
            images[index] = Image.createImage(path);
        } catch (IOException e) {
        }
    }

    /**
     * Reads unsigned big-endian bytes; 0x01, 0x2C gives 300. With length 4, a set top bit yields a
     * negative int, and lengths over 4 drop the high bytes.
     */
    static int readBigEndian(byte[] buf, int pos, int length) {
        int num = 0;
        for (int i = 0; i < length; i++) {
            num <<= 8;
            num = num | (buf[pos + i] & 255);
        }
        return num;
    }

    static short combineShort(byte hi, byte lo) {
        return (short) ((hi << 8) | (lo & 255));
    }

    private void releaseResources() {
        this.highlight = null;
        this.itemsImage = null;
        if (firstEntry != null) {
            releaseSprite(firstEntry.child);
        }

        if (this.currentState != null) {
            releaseSprite(this.currentState.child);
        }

        this.logo = null;
        numbers = null;
        System.gc();
        System.out.println("\u91ca\u653e\u8d44\u6e90");
    }

    private static void beginSceneChange() {
        sceneChangePending = true;
        sceneChangeDone = false;
    }

    private static void requestScene(int mask) {
        inputMask = mask;
        fadingOut = true;
    }

    /**
     * Idle only when no change is pending, done or fading.
     */
    private static boolean isSceneIdle() {
        return !sceneChangePending && !sceneChangeDone && !fadingOut;
    }
}
