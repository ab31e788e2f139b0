import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
   private static DirectGraphics directGraphics;
   private static String[] texts;
   private static byte[][] dataTable;
   public static Image[] iFonts;
   private static boolean ready;
   private int scrollX2;
   private int scrollY;
   private static int mapHeight;
   static boolean paused;
   private static long lastFrameTime;
   private boolean firstRun;
   private int viewX;
   private Image backgroundBuffer;
   static int serverAnimationId;
   static int clientAnimationId;
   private static int rangeStart;
   private static int rangeEnd;
   private int[] menuOffsets;
   static int cursorX;
   static int cursorY;
   private static int frameCounter;
   static int currentScreen;
   static int screenTimer;
   private int cursorOffset;
   private boolean debugLog;
   private static int savedScreen;
   private static Image[] intro;
   private int stepIndex;
   private static Sprite firstEntry;
   private Image menuBackground;
   private short[] frameDelays;
   private Image bar;
   private static int[] itemWidths;
   private static int[] scrollOffsets;
   private static boolean[] selectedFlags;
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
   private Image dotImage;
   private byte dotSpacing;
   private byte dotSize;
   private static byte resetFlag;
   private static byte menuLimit;
   private static byte menuDirection;
   private static int listOffset;
   private static int listTop;
   private static int itemIndex;
   private static boolean screenFlag;
   private static int loadingStep;
   private static int loadedValue;
   private static int loadingText;
   private static Image loadingImage;
   private static int waitCounter;
   private static Image loginImage;
   private Image exitImage;
   private byte[] rowOffsets;
   private static byte index;
   private byte choice;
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
   private final int[][] dotPositions;
   private final int dotCount;
   private static Player player;
   private int screenWidth;
   private int screenHeight;
   private static boolean musicActive;
   private static boolean actionPending;
   private static boolean introPending;
   private static boolean awaitingKey;
   private Image backgroundImage;
   private String resourceDir;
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
   private static int animFrame;
   private int[] optionYs;
   private int[] optionXs;
   private int[] speedTable;
   private int[] offsetTable;
   private int[][] animTable;

   public GameCanvas() {
      int[] flags = new int[]{32, 128, 2048, 8192};
      this.firstRun = true;
      this.menuOffsets = new int[]{19, 157};
      this.cursorOffset = -99;
      this.debugLog = false;
      this.stepIndex = 0;
      short[] frames = new short[]{1, 33, 80, 146, 224, 245, 247};
      short[] sizes = new short[]{1, 7, 18, 33, 42, 79, 136};
      short[] times = new short[]{30, 45, 62, 73, 75, 67, 42};
      this.frameDelays = new short[]{75, 69, 58, 44, 30, 52, 72};
      this.exitImage = null;
      this.rowOffsets = new byte[]{0, 17, 47, 71};
      this.choice = 0;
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
      this.cursorMinY = -6;
      this.cursorDelta = -7;
      this.lastAnimTime = 0L;
      this.listImage = null;
      this.listBackImage = null;
      this.bgImage = null;
      this.optionYs = new int[]{35, 88, 140};
      this.optionXs = new int[]{48, 119, 191};
      this.speedTable = new int[]{16, 14, 5, 1, -3, -2, 2};
      int[] offsets2 = new int[]{16, 12, 2, -8, -12};
      this.offsetTable = new int[]{18, 15, -2, 0};
      // Each row is one intro animation frame, and run() reads only column 6 of it, as that
      // frame's sleep in milliseconds. The frameDelay entries copy that static's value at
      // construction, so changing frameDelay later does not change the table. The 34 rows start
      // with a 500 ms frame and end with a 1000 ms frame.
      this.animTable = new int[][]{{2, this.speedTable[6], 0, this.speedTable[6], 1, this.speedTable[6], 500}, {2, this.speedTable[2], 0, this.speedTable[2], 1, this.speedTable[2], frameDelay}, {2, this.speedTable[1], 0, this.speedTable[1], 1, this.speedTable[1], frameDelay}, {2, this.speedTable[0], 0, this.speedTable[0], 1, this.speedTable[0], frameDelay, 2}, {-1, this.offsetTable[0], -1, this.offsetTable[0], -1, this.offsetTable[0], frameDelay}, {-1, this.offsetTable[0], 5, this.offsetTable[0], -1, this.offsetTable[0], frameDelay}, {-1, this.offsetTable[0], 5, this.offsetTable[1], -1, this.offsetTable[0], frameDelay}, {-1, this.offsetTable[0], 5, this.offsetTable[2], -1, this.offsetTable[0], frameDelay}, {-1, this.offsetTable[0], 5, this.offsetTable[3], -1, this.offsetTable[0], frameDelay}, {-1, this.offsetTable[0], 5, this.offsetTable[0], -1, this.offsetTable[0], frameDelay}, {-1, this.offsetTable[0], 5, this.offsetTable[1], 5, this.offsetTable[0], frameDelay, 1}, {-1, this.offsetTable[0], 5, this.offsetTable[2], 5, this.offsetTable[1], frameDelay}, {5, this.offsetTable[0], 5, this.offsetTable[3], 5, this.offsetTable[2], frameDelay}, {5, this.offsetTable[1], 5, this.offsetTable[0], 5, this.offsetTable[3], frameDelay}, {5, this.offsetTable[2], 5, this.offsetTable[1], 5, this.offsetTable[0], frameDelay}, {5, this.offsetTable[3], 5, this.offsetTable[2], 5, this.offsetTable[1], frameDelay}, {5, this.offsetTable[0], 5, this.offsetTable[3], 5, this.offsetTable[2], frameDelay}, {5, this.offsetTable[1], 5, this.offsetTable[0], 5, this.offsetTable[3], frameDelay}, {5, this.offsetTable[2], 2, this.speedTable[0], 5, this.offsetTable[0], frameDelay}, {5, this.offsetTable[3], 2, this.speedTable[1], 5, this.offsetTable[1], frameDelay}, {5, this.offsetTable[0], 2, this.speedTable[2], 5, this.offsetTable[2], frameDelay}, {5, this.offsetTable[1], 2, this.speedTable[3], 5, this.offsetTable[3], frameDelay}, {5, this.offsetTable[2], 2, this.speedTable[4], 5, this.offsetTable[0], frameDelay}, {5, this.offsetTable[3], 2, this.speedTable[5], 5, this.offsetTable[1], frameDelay}, {3, this.speedTable[0], 2, this.speedTable[6], 5, this.offsetTable[2], frameDelay}, {3, this.speedTable[1], 2, this.speedTable[6], 5, this.offsetTable[3], frameDelay}, {3, this.speedTable[2], 2, this.speedTable[6], 5, this.offsetTable[0], frameDelay}, {3, this.speedTable[3], 2, this.speedTable[6], 5, this.offsetTable[1], frameDelay}, {3, this.speedTable[4], 2, this.speedTable[6], 5, this.offsetTable[2], frameDelay}, {3, this.speedTable[5], 2, this.speedTable[6], 5, this.offsetTable[3], frameDelay}, {4, this.speedTable[0], 2, this.speedTable[6], 3, this.speedTable[6], frameDelay}, {4, this.speedTable[1], 2, this.speedTable[6], 3, this.speedTable[6], frameDelay}, {4, this.speedTable[2], 2, this.speedTable[6], 3, this.speedTable[6], frameDelay}, {4, this.speedTable[6], 2, this.speedTable[6], 3, this.speedTable[6], 1000}};
      loadFonts();
      this.exitImage = loadImage("/logo/last.png");
      loadStrings();
      loadData();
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

      // The voice image is a strip of eight equal cells, so each cell is an eighth of its width;
      // for example, 96 px gives 12. The byte cast wraps any cell width above 127.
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
      digitImage2 = loadImage("/Smallnumber.img");
      // Screen 111 makes run() play the intro before entering the frame loop.
      currentScreen = 111;
      GameCanvas self = this;

      // If the MIDI resource cannot be opened or realized, the exception is ignored and the game
      // runs on. In that case player keeps its previous value, which is null on first
      // construction.
      try {
         player = Manager.createPlayer(self.getClass().getResourceAsStream(self.resourceDir + "/sound1.mid"), "audio/midi");
         player.realize();
         // The track plays once per start call and does not loop.
         player.setLoopCount(1);
      } catch (Exception e) {
         ;
      }

      this.setFullScreenMode(true);
   }

   final void startLoop() {
      // Each call resets the frame counter and starts another thread running run().
      frameCounter = 0;
      Thread thread = new Thread(this);
      thread.start();
   }

   private static void exitApp() {
      Main.m_midlet.destroyApp(true);
   }

   public final void run() {
      // Only screen 111, which the constructor sets, plays the intro here. Every path through it,
      // including an exception, ends on screen 96 before the frame loop starts.
      if (currentScreen == 111) {
         // intro: splash, wait for a key, then the logo animation frames
         try {
            // The splash shows for 2 seconds, then the intro moves to stage 1 and waits for a key.
            if (introPending) {
               this.repaint();
               this.serviceRepaints();
               Thread.sleep(2000L);
               setIntroStage(1);
               introPending = false;
               awaitingKey = true;
            }

            // Repaints every 200 ms until awaitingKey is cleared.
            for (; awaitingKey; Thread.sleep(200L)) {
               this.repaint();
               this.serviceRepaints();
            }

            while (actionPending) {
               // Music is handled once, on the first frame. It is started when musicActive is set;
               // otherwise the player is closed and dropped. Any exception is swallowed so the
               // animation still runs.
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
                     ;
                  }
               }

               this.repaint();
               this.serviceRepaints();
               // Column 6 of the current row sets this frame's delay. For example, row 0 sleeps
               // 500 ms and the last row sleeps 1000 ms.
               Thread.sleep(animTable[animFrame][6]);
               ++animFrame;
               // From the second frame on, the wait is padded so that at least frameDelay ms pass
               // between frame ends. The first frame skips this because lastAnimTime is still 0.
               if (lastAnimTime != 0L) {
                  long elapsed = System.currentTimeMillis() - lastAnimTime;
                  if (elapsed < frameDelay) {
                     Thread.sleep((long)frameDelay - elapsed);
                  }
               }

               lastAnimTime = System.currentTimeMillis();
               // The intro ends once animFrame has passed the last row, which is 34 frames in all.
               if (animFrame >= animTable.length) {
                  actionPending = false;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
            System.out.println("~~~~~~");
         } finally {
            // This runs even when the intro throws, so the intro images are always released and
            // the menu is always reached.
            disposeIntro();
            loadMenu();
            setScreen(96);
         }
      }

      // Draws frames until paused is set, then shuts the app down from this thread.
      while (!paused) {
         lastFrameTime = System.currentTimeMillis();
         this.repaint();

         // Yields for about 80 ms per frame, roughly 12.5 frames a second. The second test ends
         // the wait early if the clock goes backwards, so a clock reset cannot stall the loop.
         do {
            Thread.yield();
         } while (System.currentTimeMillis() < lastFrameTime + 80L && System.currentTimeMillis() >= lastFrameTime);
      }

      Main.m_midlet.destroyApp(true);
   }

   protected final void hideNotify() {
      // The intro screen ignores interruptions. For the listed screens outside mode 16, the game
      // switches to screen 11 and keeps the old screen in savedScreen. In every other case only
      // the music stops.
      if (currentScreen != 111) {
         this.debugLog = true;
         if ((currentScreen == 10 || currentScreen == 62 || currentScreen == 63 || currentScreen == 64 || currentScreen == 65 || currentScreen == 66 || currentScreen == 82) && !isMode(16)) {
            stopMusic();
            // remember where to return after the interruption
            savedScreen = currentScreen;
            setScreen(11);
         } else {
            stopMusic();
         }

      }
   }

   protected final void showNotify() {
      // Music resumes only while the MIDlet's isState flag is set. Screens 10 and 11 stay silent,
      // and other screens pick their track by mode.
      if (Main.m_midlet.isState) {
         if (currentScreen == 52) {
            playTrack(0, -1);
         } else if (currentScreen == 7) {
            playTrack(1, -1);
         } else if (currentScreen != 10 && currentScreen != 11) {
            if (isMode(4)) {
               // Mode tracks start at index 4; for example, clientAnimationId 2 plays track 6.
               // Mode 4 uses the client id, while modes 1, 32 and 8 use the server id.
               playTrack(4 + clientAnimationId, -1);
            } else if (isMode(1) || isMode(32) || isMode(8)) {
               playTrack(4 + serverAnimationId, -1);
            }
         }
      }

   }

   static void setScreen(int screen) {
      // The timer and index are reset before the switch, so every screen starts from zero even
      // when its case sets neither.
      currentScreen = screen;
      screenTimer = 0;
      index = 0;
      screenSwitch:
      switch(currentScreen) {
      case 0:
         int logoIndex = 0;

         // Loads /logo0.png to /logo2.png into intro, which must already hold at least three
         // slots. A failed load leaves that slot unchanged and the loop moves on to the next one.
         while(true) {
            if (logoIndex < 3) {
               try {
                  intro[logoIndex] = Image.createImage("/logo" + logoIndex + ".png");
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
         // Each layout row supplies twelve values in a fixed order: four params, centre x and y,
         // two more params, then box x, y, width and height. The cases below use rows 8, 6, 4, 15,
         // 7, 2, 9, 10, 5, 3, 0, 1, 11, 13, 12 and 14.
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
         maxScroll = 290;
         panelFlag = 0;
         accel = 5;
         limitA = 43;
         panelX = 0;
         initPanel();
         applyLayout();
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
         panelFlag = 0;
         accel = 15;
         limitA = 0;
         panelX = 0;
         initPanel();
         applyLayout();
         firstEntry.setState(3);
         break;
      case 59:
         itemWidths = new int[((Vector)null).size()];
         scrollOffsets = new int[((Vector)null).size()];
         System.out.println("\u83b7\u53d6\u670d\u52a1\u5668\u7aef\u4e2a\u6570:" + ((Vector)null).size());

         for(int i = 0; i < ((Vector)null).size(); ++i) {
            String name = (String)((Vector)null).elementAt(i);
            int width = 0;

            for(int j = 0; j < name.length(); ++j) {
               width += Font.getDefaultFont().charWidth(name.charAt(i));
            }

            itemWidths[i] = width + 5;
         }

         listOffset = 0;
         listTop = 0;
         itemIndex = 0;
      // Screen 59 falls through here and takes the same layout and panel setup as screen 8.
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
         panelFlag = 0;
         accel = 8;
         limitA = 43;
         panelX = 0;
         initPanel();
         applyLayout();
         break;
      case 9:
         frameCounter = 0;
         System.out.println("server_animation_id=" + serverAnimationId);
         System.out.println("cleni_animation_id=" + clientAnimationId);
         // A random loading text is picked only when more than one exists; otherwise loadingText
         // keeps its previous value.
         if (loadedValue - 1 > 0) {
            loadingText = Tools.random(0, loadedValue - 1);
         }

         System.out.println("LODING_STR=" + loadingText);
         break;
      case 11:
         // This is the screen hideNotify switches to after an interruption. Progress, list
         // position and index all start from zero.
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
         menuDirection = 0;
         menuLimit = 5;
         maxScroll = 261;
         panelFlag = 0;
         limitA = 43;
         panelX = 0;
         accel = 1;
         initPanel();
         applyLayout();
         listOffset = 0;
         listTop = 0;
         itemIndex = 0;
         index = 0;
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
         panelFlag = 0;
         accel = 5;
         limitA = 43;
         panelX = 0;
         initPanel();
         firstEntry.setState(3);
         applyLayout();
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
         panelFlag = 0;
         limitA = 43;
         accel = 4;
         panelX = 0;
         initPanel();
         applyLayout();
         break;
      case 54:
      case 55:
      case 56:
      case 57:
      case 60:
      case 79:
         // These screens apply a layout but skip initPanel, so they keep the scroll and panel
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
         applyLayout();
         break;
      case 66:
         screenFlag = false;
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
         menuDirection = 0;
         menuLimit = 5;
         maxScroll = 267;
         panelFlag = 0;
         limitA = 43;
         panelX = 0;
         accel = 1;
         initPanel();
         applyLayout();
         listOffset = 0;
         listTop = 0;
         itemIndex = 0;
         firstEntry.setState(3);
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
         panelFlag = 0;
         accel = 4;
         limitA = 43;
         panelX = 0;
         initPanel();
         applyLayout();
         break;
      case 70:
         // Screen 70 differs from 69, 80, 84 and 85 only in this direction value, then falls
         // through to their shared setup.
         menuDirection = (byte)-1;
      case 69:
      case 80:
      case 84:
      case 85:
         // These screens load no layout row, so the params and box from the previous screen
         // remain. Only the centre is fixed, at 88, 104, which is half of the 176 by 208 screen.
         maxScroll = 200;
         panelFlag = 0;
         accel = 4;
         limitA = 43;
         panelX = 0;
         centerY = 104;
         centerX = 88;
         initPanel();
         firstEntry.setState(1);
         applyLayout();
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
         panelFlag = 0;
         limitA = 43;
         accel = 1;
         panelX = 0;

         // selectedFlags must be allocated before screen 73 or 86 is entered; every flag is
         // cleared here.
         for(byte i = 0; i < selectedFlags.length; ++i) {
            selectedFlags[i] = false;
         }

         initPanel();
         applyLayout();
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
         // Memory is collected before this screen's panel is built, in addition to the collection
         // at the end.
         System.gc();
         maxScroll = 285;
         panelFlag = 0;
         limitA = 43;
         accel = 4;
         panelX = 0;
         initPanel();
         applyLayout();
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
         panelFlag = 0;
         limitA = 43;
         accel = 4;
         panelX = 0;
         initPanel();
         applyLayout();
         break;
      case 77:
      case 78:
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
         panelFlag = 0;
         limitA = 43;
         panelX = 0;
         accel = 1;
         initPanel();
         applyLayout();
         listOffset = 0;
         listTop = 0;
         itemIndex = 0;
         break;
      case 96:
         stopMusic();
      case 81:
      case 90:
      case 92:
      case 93:
         // Screen 96 stops the music and falls through to this shared setup; the login image is
         // cleared only for screen 81.
         if (currentScreen == 81) {
            loginImage = null;
         }

         loadingStep = 0;
         maxScroll = 43;
         panelFlag = 0;
         limitA = 43;
         panelX = 0;
         accel = 1;
         // As with screen 9, a new loading text is drawn only when more than one exists.
         if (loadedValue - 1 > 0) {
            loadingText = Tools.random(0, loadedValue - 1);
         }

         initPanel();
         applyLayout();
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
         panelFlag = 0;
         limitA = 43;
         panelX = 0;
         accel = 5;
         initPanel();
         applyLayout();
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
         applyLayout();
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
         applyLayout();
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
         panelFlag = 0;
         limitA = 43;
         panelX = 0;
         accel = 5;
         initPanel();
         applyLayout();
         break;
      case 98:
         waitCounter = 0;
         break;
      case 99:
         limitA = 24;
         maxScroll = 280;
         panelFlag = 0;
         panelX = 0;
         accel = 5;
         initPanel();
         applyLayout();
         break;
      case 101:
         loadingStep = 0;
         if (loadedValue - 1 > 0) {
            loadingText = Tools.random(0, loadedValue - 1);
         }

         applyLayout();
         // The image is loaded after applyLayout and replaces any earlier loadingImage.
         loadingImage = loadImage("/overwin.img");
         break;
      default:
         break;
      }

      // Every screen change ends with a collection, after the previous screen's references have
      // been replaced.
      System.gc();
   }
}
