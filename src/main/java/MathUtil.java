/*
 * Acts as the MIDlet entry point and holds the game's shared state in static fields. startApp
 * builds the GameCanvas once, measures a font and sprite sheets to lay out boxes and margins,
 * fills two random noise tables, queues the first events, and only then sets state to 1.
 * paintScreen, handleInput, update and handleTap are public entry points that do nothing until
 * that state is set; after that they forward to whatever command id sits in activeSlot.
 * handleInput also checks every key against nine typed code words that unlock entries, clear or
 * save career data, or end a round. The remaining helpers sort, blend colours, draw, and load
 * images from resources.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and helper is static. The instance is only reached through app, which bindInstance
 * sets, and through the MIDlet lifecycle callbacks.
 */
public class MathUtil extends MIDlet {
   /**
    * Written only by bindInstance, which must run before anything reads it.
    */
   private static MathUtil app;
   /**
    * Created once on the first startApp. A non-null value is also how startApp tells a resume
    * apart from a first launch.
    */
   public static GameCanvas gameCanvas;
   /**
    * Zero until startApp has finished setting up, then 1. Every per-frame and input entry point
    * checks it, so calls that arrive during setup are ignored.
    */
   private static int state;
   /**
    * Three banks of 59 entries, one per images slot: slot holds the leading int read from the
    * resource, slot + 59 the decoded width, and slot + 118 the height. For example, slot 2 uses
    * entries 2, 61 and 120.
    */
   private static int[] imageInfo = new int[177];
   private static Image[] images = new Image[59];
   private static int[] fontInfo = new int[8];
   private static final byte[][] byteTablesA = new byte[2][];
   private static final byte[][] byteTablesB = new byte[2][];
   private static final Font[] fonts = new Font[2];
   private static String[] texts;
   private static final byte[] byteBuffer = new byte[6];
   private static final Object[] objectBuffer = new Object[6];
   private static int currentPlayer;
   private static final short[][] shortTables = new short[0][];
   private static final byte[][] byteRows = new byte[0][];
   private static int[] frameCounts = new int[]{
      12, 1, 2, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
   };
   private static int[] frameDelays = new int[]{
      1,
      5,
      2,
      1,
      17,
      4,
      3,
      1,
      4,
      1,
      1,
      1,
      1,
      1,
      6,
      6,
      6,
      6,
      6,
      1,
      1,
      1,
      1,
      1,
      4,
      4,
      4,
      4,
      4,
      1,
      1,
      1,
      1,
      1,
      1,
      1,
      1,
      1,
      1,
      9
   };
   private static final int[] pixelBuffer = new int[240];
   /**
    * Rows come in pairs: each even row holds three values and the odd row after it holds six.
    */
   private static int[][] colorSchemes = new int[][]{
      {3910612, 14412756, 5592405},
      {4, -28, 32768, 3, 0, 45875},
      {5410281, 16777215, 5592405},
      {5, -24, 32768, 3, 0, 45875},
      {3889540, 8301800, 5592405},
      {6, -14, 32768, 3, 0, 45875},
      {5410281, 16777215, 7112719},
      {5, -24, 32768, 7, 0, 45875},
      {3910612, 14412756, 7112719},
      {4, -28, 32768, 7, 0, 45875},
      {3889540, 8301800, 7112719},
      {6, -14, 32768, 7, 0, 45875},
      {3889540, 8301800, 4742711},
      {6, -14, 32768, 8, 0, 45875},
      {3910612, 14412756, 4742711},
      {4, -28, 32768, 8, 0, 45875},
      {5410281, 16777215, 4742711},
      {5, -24, 32768, 8, 0, 45875}
   };
   private static int[] cameraPos = new int[3];
   private static int cameraX;
   private static int cameraY;
   private static int cursorX;
   private static int cursorY;
   /**
    * Each index from 0 to 21 appears exactly once, so this is a reordering of 22 entries.
    */
   private static final int[] navOrder = new int[]{5, 4, 3, 2, 16, 1, 17, 0, 20, 7, 21, 8, 10, 9, 6, 12, 19, 14, 18, 15, 13, 11};
   private static int[] unlockFlags;
   private static int[] bestTimes;
   /**
    * Eight values that drop from 10 down to 1.
    */
   private static final int[] bonuses = new int[]{10, 8, 6, 5, 4, 3, 2, 1};
   private static boolean busy;
   private static int mode;
   private static int bonusLevel;
   private static int level;
   private static int bonusY;
   private static int bonusCount;
   private static Racer[] nodes;
   private static Racer[] childNodes;
   private static int[] order;
   private static int index;
   public static Random random = new Random();
   /**
    * Code words matched key by key in handleInput. The position in this array is the code number
    * that decides what a completed word does.
    */
   private static final String[] unlockNames = new String[]{
      "FINISH", "UNLOCKNONE", "UNLOCKWARMUP", "UNLOCKALL", "UNLOCKFIRST", "UNLOCKSECOND", "UNLOCKTHIRD", "UNLOCKLAST", "ENDSEASON"
   };
   private static final boolean[] unlockedFlags = new boolean[0];
   /**
    * One progress counter per code word, running parallel to unlockNames: how many letters of that
    * word have been matched so far.
    */
   private static final int[] nameIndices = new int[9];
   /**
    * Minus one means no code has been recorded. handleInput is the only place in this class that
    * assigns it.
    */
   private static int lastUnlockIndex = -1;
   /**
    * handleInput sets it to 1000, and update lowers it by the frame delay each frame.
    */
   private static int displayTimer;
   private static int baseColor;
   private static int brightness;
   private static int currentColor;
   private static int menuSelected = 0;
   private static int pageIndex;
   private static int transitionDuration;
   /**
    * Together with pendingArg, the command that update passes to handleCommand once pendingTimer
    * runs out, but only when pendingState is 2.
    */
   private static int pendingAction;
   private static int pendingArg;
   private static int pendingState;
   private static int pendingTimer;
   /**
    * Minus one means no focus. update plays a queued sound only when this is -1 or active is
    * false.
    */
   private static int focusIndex = -1;
   /**
    * Minus one means nothing is queued. update consumes at most one value per frame and always
    * resets it to -1 afterwards.
    */
   private static int queuedEvent = -1;
   private static boolean drawingEnabled;
   private static boolean active;
   /**
    * Holds the class-load time until something overwrites it.
    */
   private static long lastVibrateTime = System.currentTimeMillis();
   private static long frameInterval = 200L;
   private static final int[] bevelColors = new int[]{
      16252928, 12911106, 16671073, 16532548, 7931141
   };
   private static int cursorMode;
   private static int[] nodeTypes;
   private static int[] nodeFlags;
   public static int[] highlightTiles;
   private static int[] nodeValues;
   private static int[] nodeIds;
   private static int[] ballPositions;
   private static int[] eventQueue = new int[64];
   private static int queueHead;
   private static int queueTail;
   private static int eventsProcessed;
   private static int x;
   private static int y;
   private static int[] groupIds;
   private static int[][] gridCells;
   private static Random random2 = new Random();
   private static int columnCount;
   private static byte[] saveBuffer;
   private static int[] segmentPoints;
   private static int[] segmentEnds;
   private static int[] segmentOffsets;
   private static byte[] inputBuffer;
   private static byte[] outputBuffer;
   private static int[] segmentColors;
   private static int[] laneOrder;
   private static int[] laneOffsets;
   /**
    * Six rows of two values each.
    */
   private static final int[][] shapeTable = new int[][]{
      {85286, 125685},
      {59251, 62842},
      {105037, 143640},
      {170573, 71820},
      {59251, 76309},
      {55660, 58353}
   };
   public static int gameMode;
   private static int levelIndex;
   public static int cupLevel;
   private static int cupPhase;
   public static int killCount;
   private static int matchPhase;
   private static int matchIndex;
   public static Racer[] actors;
   private static Racer[] effects;
   private static int currentCue;
   private static boolean isHosting;
   private static boolean finished;
   private static Graphics canvas;
   private static int[] redBuffer = new int[320];
   private static int[] greenBuffer = new int[320];
   private static int[] channelA = new int[8];
   private static int[] channelB = new int[8];
   private static boolean hasMarkers = true;
   private static int frameTick;
   private static String[] resourcePaths = new String[]{
      "/a:3",
      "/a:5",
      "/a:6",
      "/b:0",
      "/b:1",
      "/b:2",
      "/b:3",
      "/b:4",
      "/b:5",
      "/c:5",
      "/c:4",
      "/c:0",
      "/c:7",
      "/d",
      "/e",
      "/f",
      "/g",
      "/h",
      "/i",
      "/c:2",
      "/a:0",
      "/a:1",
      "/c:6",
      "/a:2",
      "/a:4",
      "/j",
      "/k",
      "/l",
      "/m:10",
      "/m:11",
      "/m:12",
      "/m:13",
      "/m:14",
      "/n",
      "/o",
      "/p",
      "/q",
      "/r",
      "/m:20",
      "/m:21",
      "/m:22",
      "/m:23",
      "/m:24",
      "/m:0",
      "/m:1",
      "/m:2",
      "/m:3",
      "/m:4",
      "/m:15",
      "/m:16",
      "/m:17",
      "/m:18",
      "/m:19",
      "/m:5",
      "/m:6",
      "/m:7",
      "/m:8",
      "/m:9",
      "/s",
      "",
      "",
      "/t:1",
      "/u:0",
      "/u:1",
      "/u:2",
      "/v",
      "/t:0",
      "/w:0",
      "/w:1",
      "/w:2",
      "/w:3",
      "/w:4",
      "/w:5",
      "/w:6",
      "/w:7",
      "/w:8",
      "/w:9",
      "/w:10",
      "/w:11",
      "/w:12",
      "/x",
      "/y:0",
      "/y:1",
      "/y:2",
      "/y:3",
      "/c:3",
      "/c:1",
      "/z",
      "/0",
      "/1",
      "/2",
      "/3"
   };
   private static String[] languageNames = new String[]{"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"};
   private static int languageIndex;
   private static boolean musicOn;
   private static boolean musicOn2;
   private static String playerName = "";
   private static int baseSize;
   private static int tempoA;
   private static int headerHeight;
   private static String[] lines;
   private static int scrollOffset;
   private static int alignMode;
   private static int animFrame;
   public static int trackLength;
   private static int rowCount;
   private static int[] keyTimes;
   private static int[] keyValuesA;
   private static int[][] adjacency;
   private static int[] fixtureRounds;
   private static int currentTrack;
   private static int colorFrom;
   private static int colorTo;
   private static int bronzeTime;
   public static int finishLine;
   public static int leagueRank;
   private static int choice;
   private static boolean hasSound;
   /**
    * This table, chanceB, formationWeights, kitColors and kitAccents all have 18 entries. They
    * line up with the 18 unlockFlags positions that handleInput's all-unlock code sets.
    */
   private static int[] attackRatings = new int[]{25, 85, 0, 28, 0, 0, 35, 27, 20, 23, 20, 14, 28, 24, 68, 25, 55, 0};
   private static int[] chanceB = new int[]{50, 50, 50, 40, 50, 50, 50, 80, 50, 55, 75, 70, 55, 80, 40, 50, 75, 50};
   /**
    * Each row is a pair. The last row puts the whole 100 in its second value.
    */
   private static int[][] formationWeights = new int[][]{
      {60, 20},
      {70, 15},
      {90, 5},
      {50, 20},
      {40, 30},
      {40, 30},
      {80, 10},
      {75, 20},
      {50, 25},
      {55, 25},
      {60, 30},
      {70, 20},
      {55, 25},
      {75, 20},
      {50, 20},
      {50, 25},
      {65, 25},
      {0, 100}
   };
   private static final int[] kitColors = new int[]{62, 63, 64, 65, 66, 62, 63, 64, 65, 66, 62, 63, 64, 65, 66, 62, 63, 64};
   private static int[] kitAccents = new int[]{
      63569, 62914, 63569, 62914, 62914, 64225, 64225, 63569, 64225, 62914, 63569, 61603, 65536, 62914, 62914, 62914, 63569, 58982
   };
   private static Random random3 = new Random();
   private static int cursorRow;
   private static int cursorCol;
   private static int carX;
   private static int carY;
   private static int carZ;
   private static int dragIndex;
   private static boolean dragging;
   private static final int[] menuValues = new int[]{10, 12, 13, 14, 15};
   private static final int[] menuOptions = new int[]{20, 22, 21};
   private static final int[] menuActions = new int[]{5, 12, 13, 40};
   private static final int[] menuRows = new int[]{30, 33, 34};
   private static int idleTimer;
   private static int lastKey;
   private static int keyHold;
   private static int scoreA;
   private static int outcome;
   private static int clockTicks;
   private static int halfTime;
   private static int menuId;
   /**
    * One slot holding a command id, or -1 for empty. The paint, key, tap and update loops all walk
    * it from the top index down.
    */
   private static int[] activeSlot = new int[1];
   private static int fieldWidth;
   private static int fieldHeight;
   private static int bottomPad;
   private static int centerLine;
   private static int slotCount = 3;
   private static int columnCount2 = 4;
   private static int footerOffset = 2;
   private static int bottomMargin;
   private static int contentWidth;
   private static int marginLeft;
   private static int boxY;
   private static int boxX;
   private static int boxWidth;
   private static int fieldHalfHeight;
   private static int arrowInset;
   private static int arrowY;
   private static int[] colorsA = new int[]{16777215, 16661050, 15007744, 12189696};
   private static int[] colorsB = new int[]{
      12189696, 16459302, 16531263, 16463414, 16459302, 14680064, 13762817, 14417920, 16661050
   };
   private static int[] colorsC = new int[]{
      12895428, 15658734, 16777215, 16185078, 14474460, 8882055, 12895428
   };
   private static int[] borderColors = new int[]{
      16726586, 11344153, 8586501, 657930
   };
   private static int[] colorsE = new int[]{
      12189696, 16459302, 16531263, 16463414, 16459302, 15532032, 13762817, 14417920, 16661050, 15271944
   };
   private static int[] barColors = new int[]{
      7931141, 10753558, 16150641, 8882055, 12895428, 15658734, 16777215, 14474460, 0
   };
   private static int[] barColors2 = new int[]{
      12653074, 13173250, 16594229, 16663877, 16777215, 14060684
   };
   private static int[] noiseX;
   private static int[] noiseY;
   private static final int[] commandTypes = new int[11];
   private static int[] commandArgs = new int[11];
   private static int activeDialog;
   /**
    * A final copy of baseSize taken during class initialization. Nothing before this line assigns
    * baseSize, so the copy is zero, and later writes to baseSize never reach it.
    */
   private static final int fontHeight = baseSize;
   private static int animTimer;
   private static int entryIndex;
   private static int animActive;
   private static final int[][] baseValues = new int[][]{{-1, -1, 2, 2}, {0, 1, 1, 1}, {1, 1, 0, 0}, {-1, -1, -2, 1}};
   private static final int[][][] passPatterns = new int[][][]{
      {{-2, 1, 2, -1}, {0, 0, 0, 0}, {2, -2, -1, 1}}, {{1, -1, -1, 0}, {0, 0, 0, 0}, {-1, -1, 1, 1}}
   };
   private static final int[] scaleTable = new int[]{1310, 4587, 3932, 4587};
   private static int[] pixelDeltas = new int[2];
   private static int inputX;
   private static int inputY;
   private static int[] ballTrail;
   private static int[] ballSpeeds;
   private static int ballCount;
   private static int elapsedMs;
   private static boolean hasTitle;
   private static String[] itemLabels;
   private static String[] hintLines;
   private static boolean[] enabledItems;
   private static int[] itemCodes;
   private static int[] itemExtras;
   private static int cursor;
   private static int lineOffset;
   private static int lineCount;
   private static String statusText;
   private static String subtitleText;
   private static int textCount;
   private static int[][] shapeData = new int[11][2];
   private static int[] childIndex = new int[11];
   private static int scoreIndex;
   private static final int fontFace = baseSize;
   /**
    * Calls ensureSheet while the class is still initializing, so sheet 23 is prepared before
    * startApp runs. charWidth and fontBaseline must stay textually after this line; a static read
    * placed earlier would see the default zero instead.
    */
   private static final int fontSizeLarge = ensureSheet(23);
   private static final int charWidth = getSheetCellWidth(fontSizeLarge);
   private static final int fontBaseline = getSheetCellHeight(MathUtil.fontSizeLarge);
   private static final int[] gradientColors = new int[]{0, 16777215};
   private static int menuIndex;
   private static int menuTop;
   private static int levelPosition;
   private static int lockedCount;
   private static int columnCount3;
   private static int menuPage;
   private static int[] columnAlign;
   private static int[] columnX;
   private static int[] columnWidths;
   private static String[] columnTitles;
   private static String[][] cellText;
   private static int[] menuFlags;
   private static int[][] cellStyle;
   private static boolean layoutDirty;
   private static int dialogX;
   private static int dialogY;
   private static int clipTop;
   private static int clipHeight;
   private static boolean dialogVisible;
   private static String[] dialogLines;
   private static String[] dialogButtons;
   private static int dialogChoice;
   private static int dialogDefault;
   private static int entryPosition;
   private static int entryLength;
   private static boolean menuScrollable;
   private static int menuSpacing;
   private static int menuKind;
   /**
    * Multi-tap letters for the phone keypad, indexed by digit. Entry 2 holds the letters on key 2,
    * followed by the digit itself.
    */
   private static final String[] keyChars = new String[]{" 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
   private static int keyPressIndex;
   private static StringBuffer textBuffer;
   private static int caretPos;
   private static int idleMs;
   private static int blinkTimer;
   private static String inputText;
   private static String nameText;
   private static int infoX;
   private static int defaultIndex;
   private static int caretPos2;
   private static boolean caretVisible;
   private static int blinkTimer2;
   private static int blinkPhase;
   private static boolean hasBadge;
   private static int boxY2;
   /**
    * Like fontHeight, a snapshot of baseSize taken at this point in class initialization.
    */
   private static final int maxBoxHeight = baseSize;
   private static final int[] iconStepsA = new int[]{25, 25, 25, 26};
   private static final int[] iconStepsB = new int[]{0, 1, 2, 0};
   private static String title;
   private static int titleColor;
   private static int iconId;
   private static int panelIcon;

   static {
      // Lookup tables built by the class initializer but never used
      int[] sineTable = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078,
            23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806,
            44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797,
            58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043,
            65220, 65358, 65457, 65516, 65536};
      int[] unusedColors = {1664717, 1729735, 1794754, 1859774};
   }

   public final void bindInstance() {
      // Stores this instance in the static field so static code can reach the MIDlet.
      app = this;
   }

   public void startApp() {
      // First launch builds everything. A later call only reattaches the existing canvas and
      // resumes it, keeping all state.
      if (gameCanvas == null) {
         gameCanvas = new GameCanvas();
         int slot = 1;

         // Pre-decrementing from the array length visits every activeSlot index down to 0 and
         // marks each one empty.
         while(--slot >= 0) {
            activeSlot[slot] = -1;
         }

         // Sized 206, the same height passed to the full-screen fill in paintScreen.
         noiseX = new int[206];
         noiseY = new int[206];
         int fontPixels;
         // The local fontPixels keeps the height of font 59 for the box maths below, while
         // bottomPad keeps the same value for later use.
         bottomPad = fontPixels = getFontHeight(loadFont(59));
         fieldHeight = getSheetCellHeight(ensureSheet(21));
         fieldWidth = getSheetCellWidth(ensureSheet(21));
         bottomMargin = getSheetCellWidth(ensureSheet(20)) + 8;
         contentWidth = 203 - bottomMargin;
         // The inner assignment is overwritten at once. The box ends up as the larger of the font
         // height plus 6 and twice the sheet-21 cell height plus 3. For example, a font height of
         // 14 gives 20 and a cell height of 10 gives 23, so boxWidth is 23 and fieldHalfHeight
         // becomes (23 - 6) / 2 = 8.
         boxWidth = max(boxWidth = fontPixels + 6, 3 + 2 * fieldHeight);
         fieldHalfHeight = (boxWidth - 6) / 2;
         // With a sheet-21 cell width of 12, marginLeft is 36, boxY is 176 - 72 - 6 = 98 and boxX
         // is 39.
         marginLeft = 30 + fieldWidth / 2;
         boxY = 176 - 2 * marginLeft - 6;
         boxX = marginLeft + 3;
         arrowInset = fieldWidth;
         arrowY = boxWidth / 3;

         // Each entry is drawn from random3 with its own bounds, one range for noiseX and a much
         // larger one for noiseY.
         for(int i = 0; i < 206; ++i) {
            noiseX[i] = randomRange(random3, 0, 13107);
            noiseY[i] = randomRange(random3, 81920, 196608);
         }

         // centerLine must be computed after image 9 is ensured, and it uses the current
         // slotCount.
         centerLine = getImageHeight(ensureImage(9)) + 2 + slotCount;
         // The setup events are queued before the display shows the canvas, so they are already
         // waiting when the canvas starts.
         enqueue(1);
         loadDefaults();
         pushSilence(10);
         enqueue(2);
         startEvent(0, 0);
         Display.getDisplay(this).setCurrent(gameCanvas);
         gameCanvas.start2();
         // Set last so that none of the public entry points acts on half-built state.
         state = 1;
      } else {
         Display.getDisplay(this).setCurrent(gameCanvas);
         gameCanvas.resume();
      }

   }

   public void pauseApp() {
      // Before the first startApp there is no canvas, so there is nothing to pause.
      if (gameCanvas != null) {
         GameCanvas.pause();
      }

   }

   public void destroyApp(boolean unconditional) {
      // Same guard as pauseApp: there is nothing to stop if startApp never ran.
      if (gameCanvas != null) {
         gameCanvas.stop();
      }

   }

   public static void paintScreen(Graphics graphics) {
      if (state == 1) {
         int slot = 1;

         while(--slot >= 0) {
            if (activeSlot[slot] != -1) {
               paintCommand(activeSlot[slot], graphics);
            }
         }

         // Transition waves are drawn over the slot output.
         if (isFlagActive(1)) {
            drawWaves(graphics, transitionValue());
         }

         if (hasPendingCount()) {
            // Blanks the whole 176 by 206 area before the message is drawn, hiding everything
            // painted above.
            fillRectColor(graphics, 0, 0, 176, 206, 0);
            int unlockIndex = lastUnlockIndex;
            // Builds the message from a fresh array holding the same nine names as unlockNames,
            // indexed by lastUnlockIndex.
            StringBuffer message = new StringBuffer(new String[]{"FINISH", "UNLOCKNONE", "UNLOCKWARMUP", "UNLOCKALL", "UNLOCKFIRST", "UNLOCKSECOND", "UNLOCKTHIRD", "UNLOCKLAST", "ENDSEASON"}[unlockIndex]);
            if (lastUnlockIndex < 0) {
               message.append(' ').append(unlockedFlags[lastUnlockIndex] ? texts[0] : texts[1]);
            }

            graphics.setColor(16777215);
            // Position 88,103 is the middle of the 176 by 206 area filled above.
            drawString(loadFont(59), graphics, message.toString(), 88, 103, 65);
         }
      }

   }

   public static void handleInput(int keyCode) {
      if (state == 1) {
         // Counts down over all nine words, checking each one on its own. A single key can
         // therefore advance several words at once.
         int code = 9;

         while(--code >= 0) {
            // each code word is typed on the keypad; its letters map to the key codes of '2'..'9'
            char expected = unlockNames[code].charAt(nameIndices[code]);
            // Capital letters are grouped three per key from A, four per key from P, and W and
            // later all go to key 9. For example, F is 50 + 5 / 3 = 51, the code for '3'. S is 55
            // + 3 / 4 = 55, the code for '7'. T is 55 + 4 / 4 = 56, the code for '8'.
            int expectedKey = expected >= 'W' ? 57 : (expected >= 'P' ? 55 + (expected - 80) / 4 : 50 + (expected - 65) / 3);
            if (expectedKey == keyCode) {
               // Once the last letter matches, the counter goes back to 0 so the same word can be
               // typed again.
               if (++nameIndices[code] == unlockNames[code].length()) {
                  nameIndices[code] = 0;
                  if (code < 0) {
                     unlockedFlags[code] = !unlockedFlags[code];
                     lastUnlockIndex = code;
                     displayTimer = 1000;
                  } else {
                     // Code 0 resolves the round only when bonusLevel is 8, 9 or 10 and gameMode
                     // is at most 2.
                     if ((bonusLevel == 8 || bonusLevel == 9 || bonusLevel == 10) && gameMode <= 2 && code == 0) {
                        resolveRound();
                     }

                     if (bonusLevel == 8 && gameMode <= 2 && code == 8 && mode == 2) {
                        // Code 8 sets both level and bonusY to 16 before resolving, and only when
                        // bonusLevel is 8 and mode is 2.
                        bonusY = level = 16;
                        resolveRound();
                     }

                     // Code 1 clears career data. Codes 2 to 7 each set one or more unlockFlags
                     // entries and save at once, so every unlock is stored as soon as its word is
                     // completed.
                     if (code == 1) {
                        clearCareerData();
                     } else {
                        if (code == 2) {
                           unlockFlags[17] = 1;
                           saveCareer();
                        }

                        if (code == 3) {
                           // Pre-decrementing from 18 sets entries 17 down to 0.
                           int track = 18;

                           while(--track >= 0) {
                              unlockFlags[track] = 1;
                           }

                           saveCareer();
                        }

                        if (code == 4) {
                           unlockFlags[0] = 1;
                           saveCareer();
                        }

                        if (code == 5) {
                           unlockFlags[1] = 1;
                           saveCareer();
                        }

                        if (code == 6) {
                           unlockFlags[2] = 1;
                           saveCareer();
                        }

                        if (code == 7) {
                           unlockFlags[16] = 1;
                           saveCareer();
                        }
                     }
                  }
               }
            } else {
               // A wrong key resets progress to 0 without testing that key against the word's
               // first letter. For a word starting with A, typing A and then a wrong '2' leaves
               // the counter at 0, not 1.
               nameIndices[code] = 0;
            }
         }

         // Code-word matching above runs even when this flag blocks commands from receiving the
         // key.
         if (!isFlagActive(-1)) {
            int slot = 1;

            while(--slot >= 0) {
               if (activeSlot[slot] != -1) {
                  onCommandPress(activeSlot[slot], keyCode);
               }
            }
         }
      }

   }

   public static void update() {
      if (hasPendingCount()) {
         // Counts displayTimer down by the real frame delay, so its 1000 is spent according to
         // elapsed time rather than frame count.
         displayTimer -= GameCanvas.getFrameDelay();
      }

      if (state == 1) {
         if (pendingState != 0) {
            // Clamping at zero stops a long frame from pushing the timer negative. For example, a
            // timer of 30 with a 50 ms delay becomes 0 and fires this frame.
            pendingTimer = max(pendingTimer - GameCanvas.getFrameDelay(), 0);
            if (pendingTimer == 0) {
               if (pendingState == 2) {
                  // The state is cleared before handleCommand runs, so a command that schedules a
                  // new pending action is not wiped out. Any nonzero state other than 2 simply
                  // expires with no action.
                  pendingState = 0;
                  handleCommand(pendingAction, pendingArg);
               } else {
                  pendingState = 0;
               }
            }
         }

         int slot = 1;

         while(--slot >= 0) {
            if (activeSlot[slot] != -1) {
               updateCommand(activeSlot[slot]);
            }
         }

         // At most one queued sound per frame. It is cleared whether or not it played, so a sound
         // that is skipped is dropped, not retried.
         if (queuedEvent != -1) {
            if (focusIndex == -1 || !active) {
               if (drawingEnabled) {
                  int sound = loadSound(queuedEvent);
                  playSound(sound, 1);
               }
            }

            queuedEvent = -1;
         }
      }

   }

   /**
    * Goes through the same isFlagActive(-1) gate as handleInput, but hands the key to slots only
    * until one of them accepts it.
    */
   public static void handleTap(int keyCode) {
      if (state == 1) {
         if (!isFlagActive(-1)) {
            int slot = 1;

            // stops at the first active handler that takes the key
            while(--slot >= 0 && (activeSlot[slot] == -1 || !onCommandAction(activeSlot[slot], keyCode))) {
            }
         }
      }

   }

   /**
    * Sorts indices in place so that their values run from smallest to largest, leaving values
    * untouched. For indices {0,1,2} and values {5,1,3}: the pass at position 0 swaps with position
    * 2, giving {2,1,0}, then with position 1, giving {1,2,0}, which reads values 1, 3, 5. An empty
    * array returns at once.
    */
   private static void sortIndicesByValue(int[] indices, int[] values) {
      int outer = indices.length;

      while(--outer >= 0) {
         int inner = indices.length;

         while(--inner > outer) {
            // A strict greater-than leaves equal values where they are at each comparison. The
            // whole pass is quadratic in the array length.
            if (values[indices[outer]] > values[indices[inner]]) {
               int swap = indices[outer];
               indices[outer] = indices[inner];
               indices[inner] = swap;
            }
         }
      }
   }

   /**
    * Interpolates red, green and blue separately with lerpFixed, using the same amount for each
    * channel.
    */
   private static int blendColor(int from, int to, int amount) {
      int fromRed = from >> 16 & 255;
      int fromGreen = from >> 8 & 255;
      int fromBlue = from & 255;
      int toRed = to >> 16 & 255;
      int toGreen = to >> 8 & 255;
      int toBlue = to & 255;
      int red = lerpFixed(fromRed, toRed, amount);
      int green = lerpFixed(fromGreen, toGreen, amount);
      int blue = lerpFixed(fromBlue, toBlue, amount);
      // The top byte comes from the source colour only, so the alpha of from passes through
      // unchanged whatever to holds.
      return from & -16777216 | red << 16 | green << 8 | blue;
   }

   private static void fillRectColor(Graphics graphics, int left, int top, int width, int height, int color) {
      // The colour stays set on the Graphics after the call, so later drawing inherits it.
      // drawLineColor below behaves the same way.
      graphics.setColor(color);
      graphics.fillRect(left, top, width, height);
   }

   private static void drawLineColor(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
      graphics.setColor(color);
      graphics.drawLine(x1, y1, x2, y2);
   }

   private static void loadImage(int slot, int resource) {
      try {
         InputStream stream = openResource(resource);
         // The first int of the stream is stored in the slot's first bank before the rest is read.
         imageInfo[0 + slot] = readInt2(stream);
         byte[] body = readAllBytes(stream);
         // The body is copied four bytes in so that the stored int can be written back in front of
         // it as the image's first bytes.
         byte[] data = new byte[4 + body.length];
         System.arraycopy(body, 0, data, 4, body.length);
         // the leading four bytes of the image are stored as a separate int
         data[0] = (byte)(imageInfo[0 + slot] >> 24);
         data[1] = (byte)(imageInfo[0 + slot] >> 16 & 255);
         data[2] = (byte)(imageInfo[0 + slot] >> 8 & 255);
         data[3] = (byte)(imageInfo[0 + slot] & 255);
         // Image.createImage decodes the rebuilt array, which must then hold a complete image in a
         // format the platform supports.
         images[slot] = Image.createImage(data, 0, data.length);
         // Width and height are cached in the second and third banks so that readers do not need
         // the Image object.
         imageInfo[slot + 59] = images[slot].getWidth();
         imageInfo[slot + 118] = images[slot].getHeight();
         stream.close();
      } catch (Exception e) {
      }

   }

}
