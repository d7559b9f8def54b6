/*
 * Acts as the MIDlet entry point and holds the game's shared state in static fields. startApp
 * builds the GameCanvas once, measures a font and sprite sheets to lay out boxes and margins,
 * fills two random noise tables, queues the first events, and only then sets state to 1.
 * paintScreen, handleInput, update and handleSoftKey are public entry points that do nothing until
 * that state is set; after that they forward to whatever command id sits in activeSlot.
 * handleInput also checks every key against nine typed code words that unlock entries, clear or
 * save career data, or end a round. The remaining helpers sort, blend colours, draw, and load
 * images from resources.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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
   private static final byte[][] glyphWidths = new byte[2][];
   private static final byte[][] glyphMaps = new byte[2][];
   private static final Font[] fonts = new Font[2];
   private static String[] texts;
   private static final byte[] soundLoaded = new byte[6];
   private static final Object[] soundPlayers = new Object[6];
   private static int playingSound;
   private static final short[][] shortTables = new short[0][];
   private static final byte[][] byteRows = new byte[0][];
   private static int[] sheetRows = new int[]{
      12, 1, 2, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
   };
   private static int[] sheetColumns = new int[]{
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
   private static final int[] sheetInfo = new int[240];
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
   private static int originY;
   private static int originX;
   
   /**
    * Remaining shake time: startShake sets it to 100 and updateCamera subtracts the frame delay
    * until it reaches zero or below.
    */
   private static int shakeTime;
   /**
    * Shake amplitude; each frame's jitter is drawn from the range -shakeAmount to shakeAmount.
    */
   private static int shakeAmount;
   /**
    * Each index from 0 to 21 appears exactly once, so this is a reordering of 22 entries.
    */
   private static final int[] startGrid = new int[]{5, 4, 3, 2, 16, 1, 17, 0, 20, 7, 21, 8, 10, 9, 6, 12, 19, 14, 18, 15, 13, 11};
   private static int[] unlockFlags;
   private static int[] bestTimes;
   /**
    * Eight values that drop from 10 down to 1.
    */
   private static final int[] placePoints = new int[]{10, 8, 6, 5, 4, 3, 2, 1};
   private static boolean racePaused;
   private static int mode;
   private static int flowStage;
   private static int level;
   private static int nextLevel;
   private static int playerTeam;
   private static Racer[] allCars;
   private static Racer[] allDrivers;
   private static int[] order;
   private static int resultsMask;
   public static Random random = new Random();
   /**
    * Code words matched key by key in handleInput. The position in this array is the code number
    * that decides what a completed word does.
    */
   private static final String[] cheatCodes = new String[]{
      "FINISH", "UNLOCKNONE", "UNLOCKWARMUP", "UNLOCKALL", "UNLOCKFIRST", "UNLOCKSECOND", "UNLOCKTHIRD", "UNLOCKLAST", "ENDSEASON"
   };
   private static final boolean[] cheatToggles = new boolean[0];
   /**
    * One progress counter per code word, running parallel to cheatCodes: how many letters of that
    * word have been matched so far.
    */
   private static final int[] cheatProgress = new int[9];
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
   private static int fadeColor;
   private static int currentColor;
   private static int selectPress = 0;
   private static int transitionEffects;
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
    * Minus one means no focus. update plays a queued sound only when this is -1 or soundActive
    * is false.
    */
   private static int currentMusic = -1;
   /**
    * Minus one means nothing is queued. update consumes at most one value per frame and always
    * resets it to -1 afterwards.
    */
   private static int queuedSound = -1;
   private static boolean effectsOn;
   private static boolean soundActive;
   /**
    * Holds the class-load time until something overwrites it.
    */
   private static long lastVibrateTime = System.currentTimeMillis();
   private static long vibrateInterval = 200L;
   private static final int[] bevelColors = new int[]{
      16252928, 12911106, 16671073, 16532548, 7931141
   };
   private static int elementCount;
   private static int[] elementKinds;
   private static int[] elementTextures;
   public static int[] elementBounds;
   private static int[] elementHeights;
   private static int[] elementRoughness;
   private static int[] elementFlags;
   private static int[] eventQueue = new int[64];
   private static int queueHead;
   private static int queueTail;
   private static int eventsProcessed;
   private static int queueSize;
   private static int textureCount;
   private static int[] stripeLengths;
   private static int[][] stripeColors;
   private static Random trackRandom = new Random();
   private static int markerCount;
   private static byte[] markerTypes;
   private static int[] markerX;
   private static int[] markerY;
   private static int[] markerPos;
   private static byte[] markerShapes;
   private static byte[] markerFrames;
   private static int[] markerColors;
   private static int[] drawOrder;
   private static int[] drawDistances;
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
   public static int raceTime;
   private static int raceStateTime;
   public static int totalLaps;
   private static int litLights;
   private static int matchIndex;
   public static Racer[] actors;
   private static Racer[] raceDrivers;
   private static int raceState;
   private static boolean rainOn;
   private static boolean finished;
   private static Graphics canvas;
   private static int[] rainX = new int[320];
   private static int[] rainY = new int[320];
   private static int[] rainSpeeds = new int[8];
   private static int[] rainColors = new int[8];
   private static boolean hasMarkers = true;
   private static int markerHint;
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
   private static boolean vibrationOn;
   private static boolean soundOn;
   private static String playerName = "";
   private static int textFont;
   private static int textWidth;
   private static int textViewHeight;
   private static String[] lines;
   private static int scrollOffset;
   private static int alignMode;
   private static int fullTextHeight;
   public static int trackLength;
   private static int sectionCount;
   private static int[] sectionStarts;
   private static int[] sectionCurves;
   private static int[][] sectionElements;
   private static int[] sectionHeadings;
   private static int paletteIndex;
   private static int skyTopColor;
   private static int skyHorizonColor;
   private static int fogColor;
   public static int pitLane;
   public static int pitPosition;
   private static int weather;
   private static boolean raining;
   /**
    * This table, rainBrightChance, weatherWeights, raceMusic and aiSpeeds all have 18 entries. They
    * line up with the 18 unlockFlags positions that handleInput's all-unlock code sets.
    */
   private static int[] rainChances = new int[]{25, 85, 0, 28, 0, 0, 35, 27, 20, 23, 20, 14, 28, 24, 68, 25, 55, 0};
   private static int[] rainBrightChance = new int[]{50, 50, 50, 40, 50, 50, 50, 80, 50, 55, 75, 70, 55, 80, 40, 50, 75, 50};
   /**
    * Each row is a pair. The last row puts the whole 100 in its second value.
    */
   private static int[][] weatherWeights = new int[][]{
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
   private static final int[] raceMusic = new int[]{62, 63, 64, 65, 66, 62, 63, 64, 65, 66, 62, 63, 64, 65, 66, 62, 63, 64};
   private static int[] aiSpeeds = new int[]{
      63569, 62914, 63569, 62914, 62914, 64225, 64225, 63569, 64225, 62914, 63569, 61603, 65536, 62914, 62914, 62914, 63569, 58982
   };
   private static Random effectRandom = new Random();
   private static int tutorialStep;
   private static int stepDeadline;
   private static int savedEnergy;
   private static int savedFuel;
   private static int savedTrackPos;
   private static int savedStep;
   private static boolean retryPending;
   private static final int[] mainMenuCodes = new int[]{10, 12, 13, 14, 15};
   private static final int[] modeMenuCodes = new int[]{20, 22, 21};
   private static final int[] pauseMenuCodes = new int[]{5, 12, 13, 40};
   private static final int[] settingsMenuCodes = new int[]{30, 33, 34};
   private static int idleTimer;
   private static int mainMenuList;
   private static int mainMenuRow;
   private static int modeMenuList;
   private static int modeMenuRow;
   private static int pauseMenuList;
   private static int pauseMenuRow;
   private static int settingsMenuList;
    /**
     * Reset to 0 when the settings menu is closed with command 1.
     */
    private static int counter;
   /**
    * One slot holding a command id, or -1 for empty. The paint, key, tap and update loops all walk
    * it from the top index down.
    */
   private static int[] activeSlot = new int[1];
   private static int tabWidth;
   private static int tabHeight;
   private static int titleHeight;
   private static int hudBottom;
   private static int hudGap = 3;
   private static int backdropGap = 4;
   private static int footerOffset = 2;
   private static int bottomMargin;
   private static int bodyHeight;
   private static int marginLeft;
   private static int itemWidth;
   private static int boxX;
   private static int itemHeight;
   private static int bandHeight;
   private static int arrowInset;
   private static int arrowSize;
   private static int[] arrowColors = new int[]{16777215, 16661050, 15007744, 12189696};
   private static int[] statFrameColors = new int[]{
      12189696, 16459302, 16531263, 16463414, 16459302, 14680064, 13762817, 14417920, 16661050
   };
   private static int[] statFillColors = new int[]{
      12895428, 15658734, 16777215, 16185078, 14474460, 8882055, 12895428
   };
   private static int[] borderColors = new int[]{
      16726586, 11344153, 8586501, 657930
   };
   private static int[] frameColors = new int[]{
      12189696, 16459302, 16531263, 16463414, 16459302, 15532032, 13762817, 14417920, 16661050, 15271944
   };
   private static int[] loadBarColors = new int[]{
      7931141, 10753558, 16150641, 8882055, 12895428, 15658734, 16777215, 14474460, 0
   };
   private static int[] meterColors = new int[]{
      12653074, 13173250, 16594229, 16663877, 16777215, 14060684
   };
   private static int[] wipeStarts;
   private static int[] wipeSpeeds;
   private static final int[] commandTypes = new int[11];
   private static int[] commandArgs = new int[11];
   private static int activeDialog;
   /**
    * A final copy of textFont taken during class initialization. Nothing before this line assigns
    * textFont, so the copy is zero, and later writes to textFont never reach it.
    */
   private static final int setupFont = textFont;
   private static int animTimer;
   private static int oldChoice;
   private static int animActive;
   private static final int[][] weatherStats = new int[][]{{-1, -1, 2, 2}, {0, 1, 1, 1}, {1, 1, 0, 0}, {-1, -1, -2, 1}};
   private static final int[][][] optionStats = new int[][][]{
      {{-2, 1, 2, -1}, {0, 0, 0, 0}, {2, -2, -1, 1}}, {{1, -1, -1, 0}, {0, 0, 0, 0}, {-1, -1, 1, 1}}
   };
   private static final int[] scaleTable = new int[]{1310, 4587, 3932, 4587};
   private static int[] setupChoices = new int[2];
   private static int setupRow;
   private static int inputY;
   private static int[] oldStatTotals;
   private static int[] statTotals;
   private static int loadingStyle;
   private static int elapsedMs;

	private static String messageText;
   private static boolean hasTitle;
   private static String[] itemLabels;
   private static String[] itemPrefixes;
   private static boolean[] enabledItems;
   private static int[] itemCodes;
   private static int[] itemIcons;
   private static int cursor;
   private static int lineOffset;
   private static int lineCount;
   private static String captionText;
   private static String subtitleText;
   private static int captionIcon;
   private static int[][] shapeData = new int[11][2];
   private static int[] childIndex = new int[11];
   private static int captionWidth;
   private static final int tableFont = textFont;
   /**
    * Calls ensureSheet while the class is still initializing, so sheet 23 is prepared before
    * startApp runs. glyphWidth and glyphHeight must stay textually after this line; a static read
    * placed earlier would see the default zero instead.
    */
   private static final int glyphSheet = ensureSheet(23);
   private static final int glyphWidth = getSheetCellWidth(glyphSheet);
   private static final int glyphHeight = getSheetCellHeight(MathUtil.glyphSheet);
   private static final int[] rowColors = new int[]{0, 16777215};
   private static int tableStepTimer;
   private static int tableTop;
   private static int tableScroll;
   private static int tableVisibleRows;
   private static int tableColumns;
   private static int tableRows;
   private static int[] columnAlign;
   private static int[] columnX;
   private static int[] columnWidths;
   private static String[] columnTitles;
   private static String[][] cellText;
   private static int[] rowHighlight;
   private static int[][] cellStyle;
   private static boolean layoutDirty;
   private static int tablePanelFlags;
   private static int tableWidth;
   private static int clipTop;
   private static int clipHeight;
   private static boolean tableShrunk;
   private static String[] pageTitles;
   private static String[] pageTexts;
   private static int currentPage;
   private static int pageScrollTarget;
   private static int pageScroll;
   private static int pageAlign;
   private static boolean menuScrollable;
   private static int menuPanelFlags;
   private static int menuKind;
   /**
    * Multi-tap letters for the phone keypad, indexed by digit. Entry 2 holds the letters on key 2,
    * followed by the digit itself.
    */
   private static final String[] keyChars = new String[]{" 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
   private static int maxTextLength;
   private static StringBuffer textBuffer;
   private static int caretPos;
   private static int idleMs;
   private static int blinkTimer;
   private static String promptText;
   private static String infoText;
   private static int infoScrollTarget;
   private static int infoScroll;
   private static int infoAlign;
   private static boolean infoScrollable;
   private static int infoPanelFlags;
   private static int weatherIcon;
   private static boolean showRain;
   private static int infoTextHeight;
   /**
    * Like setupFont, a snapshot of textFont taken at this point in class initialization.
    */
   private static final int infoFont = textFont;
   private static final int[] placeSheets = new int[]{25, 25, 25, 26};
   private static final int[] placeIcons = new int[]{0, 1, 2, 0};
   private static String title;
   private static int bannerSheet;
   private static int bannerIcon;
   private static int bannerPanelFlags;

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
      bindInstance();
      // First launch builds everything. A later call only resumes the canvas, which is still
      // current, keeping all state.
      if (gameCanvas == null) {
         gameCanvas = new GameCanvas();
         int slot = 1;

         // Pre-decrementing from the array length visits every activeSlot index down to 0 and
         // marks each one empty.
         while(--slot >= 0) {
            activeSlot[slot] = -1;
         }

         // Sized 206, the same height passed to the full-screen fill in paintScreen.
         wipeStarts = new int[206];
         wipeSpeeds = new int[206];
         int fontPixels;
         // The local fontPixels keeps the height of font 59 for the box maths below, while
         // titleHeight keeps the same value for later use.
         titleHeight = fontPixels = getFontHeight(loadFont(59));
         tabHeight = getSheetCellHeight(ensureSheet(21));
         tabWidth = getSheetCellWidth(ensureSheet(21));
         bottomMargin = getSheetCellWidth(ensureSheet(20)) + 8;
         bodyHeight = 203 - bottomMargin;
         // The inner assignment is overwritten at once. The box ends up as the larger of the font
         // height plus 6 and twice the sheet-21 cell height plus 3. For example, a font height of
         // 14 gives 20 and a cell height of 10 gives 23, so itemHeight is 23 and bandHeight
         // becomes (23 - 6) / 2 = 8.
         itemHeight = max(itemHeight = fontPixels + 6, 3 + 2 * tabHeight);
         bandHeight = (itemHeight - 6) / 2;
         // With a sheet-21 cell width of 12, marginLeft is 36, itemWidth is 176 - 72 - 6 = 98 and
         // boxX is 39.
         marginLeft = 30 + tabWidth / 2;
         itemWidth = 176 - 2 * marginLeft - 6;
         boxX = marginLeft + 3;
         arrowInset = tabWidth;
         arrowSize = itemHeight / 3;

         // Each entry is drawn from effectRandom with its own bounds, one range for wipeStarts and
         // a much larger one for wipeSpeeds.
         for(int i = 0; i < 206; ++i) {
            wipeStarts[i] = randomRange(effectRandom, 0, 13107);
            wipeSpeeds[i] = randomRange(effectRandom, 81920, 196608);
         }

         // hudBottom must be computed after image 9 is ensured, and it uses the current
         // hudGap.
         hudBottom = getImageHeight(loadImage(9)) + 2 + hudGap;
         // The setup events are queued before the display shows the canvas, so they are already
         // waiting when the canvas starts.
         enqueue(1);
         queueMenuLoads();
         queueDelay(10);
         enqueue(2);
         openLoadingScreen(0, 0);
         Display.getDisplay(this).setCurrent(gameCanvas);
         gameCanvas.startLoop();
         // Set last so that none of the public entry points acts on half-built state.
         state = 1;
      } else {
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
         if (isTransitionActive(1)) {
            drawSideShade(graphics, transitionProgress());
         }

         if (isCodeMessageShown()) {
            // Blanks the whole 176 by 206 area before the message is drawn, hiding everything
            // painted above.
            fillRectColor(graphics, 0, 0, 176, 206, 0);
            // Builds the message from a fresh array holding the same nine names as cheatCodes,
            // indexed by lastUnlockIndex.
            StringBuffer message = new StringBuffer(new String[]{"FINISH", "UNLOCKNONE", "UNLOCKWARMUP", "UNLOCKALL", "UNLOCKFIRST", "UNLOCKSECOND", "UNLOCKTHIRD", "UNLOCKLAST", "ENDSEASON"}[lastUnlockIndex]);
            if (lastUnlockIndex < 0) {
               message.append(' ').append(cheatToggles[lastUnlockIndex] ? texts[0] : texts[1]);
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
            char expected = cheatCodes[code].charAt(cheatProgress[code]);
            // Capital letters are grouped three per key from A, four per key from P, and W and
            // later all go to key 9. For example, F is 50 + 5 / 3 = 51, the code for '3'. S is 55
            // + 3 / 4 = 55, the code for '7'. T is 55 + 4 / 4 = 56, the code for '8'.
            int expectedKey = expected >= 'W' ? 57 : (expected >= 'P' ? 55 + (expected - 80) / 4 : 50 + (expected - 65) / 3);
            if (expectedKey == keyCode) {
               // Once the last letter matches, the counter goes back to 0 so the same word can be
               // typed again.
               if (++cheatProgress[code] == cheatCodes[code].length()) {
                  cheatProgress[code] = 0;
                  if (code < 0) {
                     cheatToggles[code] = !cheatToggles[code];
                     lastUnlockIndex = code;
                     displayTimer = 1000;
                  } else {
                     // Code 0 resolves the round only when flowStage is 8, 9 or 10 and gameMode
                     // is at most 2.
                     if ((flowStage == 8 || flowStage == 9 || flowStage == 10) && gameMode <= 2 && code == 0) {
                        finishRound();
                     }

                     if (flowStage == 8 && gameMode <= 2 && code == 8 && mode == 2) {
                        // Code 8 sets both level and nextLevel to 16 before resolving, and only
                        // when flowStage is 8 and mode is 2.
                        nextLevel = level = 16;
                        finishRound();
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
               cheatProgress[code] = 0;
            }
         }

         // Code-word matching above runs even when this flag blocks commands from receiving the
         // key.
         if (!isTransitionActive(-1)) {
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
      if (isCodeMessageShown()) {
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
         if (queuedSound != -1) {
            if (currentMusic == -1 || !soundActive) {
               if (effectsOn) {
                  playSound(loadSound(queuedSound), 1);
               }
            }

            queuedSound = -1;
         }
      }

   }

   /**
    * Goes through the same isTransitionActive(-1) gate as handleInput, but hands the key to slots only
    * until one of them accepts it.
    */
   public static void handleSoftKey(int keyCode) {
      if (state == 1) {
         if (!isTransitionActive(-1)) {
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
         imageInfo[0 + slot] = readBigEndianInt(stream);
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

/*
 * Collects a game's static helpers: slot-indexed pools for images, fonts, sprite sheets, sounds
 * and binary tables, each keyed by a resource id minus a fixed base; 16.16 fixed-point arithmetic
 * and a perspective projection that places the camera on a racer; text measuring, tag stripping,
 * word wrap and substitution; and career state kept in a RecordStore. Each pool packs several
 * fields into one int array at fixed strides, and a zero header marks an empty slot. Loading
 * depends on order: a bitmap font fills sheetRows before loadSheet reads it, and loadSheet fills
 * an image slot through loadImage. Careers are reset and saved by startCareer, cleared then
 * read by loadCareer, and rewritten from scratch by saveCareer.
 */
   
   /** Frees a loaded image resource. */
   private static void unloadImage(int slot) {
      // -1 marks no image, so it is ignored rather than used as an index.
      if (slot != -1) {
         // Clearing the header type makes loadImage reload this slot on its next call.
         imageInfo[slot] = 0;
         images[slot] = null;
      }
   }
   
   /** Returns the width of an image resource. */
   private static int getImageWidth(int slot) {
      // Widths start 59 entries after the headers, one per image slot.
      return imageInfo[slot + 59];
   }
   
   /** Returns the height of an image resource. */
   private static int getImageHeight(int slot) {
      return imageInfo[slot + 118];
   }
   
   /** Draws an image resource. */
   private static void drawImage(int slot, Graphics gc, int x, int y, int anchor) {
      final int type;
      // Images with a PNG or JPEG header type, or -1, are drawn whole.
      if ((type = imageInfo[slot]) == 0x89504E47 || type == 0xFFD8FFE0 || type == -1)
         gc.drawImage(images[slot], x, y, anchor);
      else
         drawImageRegion(slot, gc, 0, 0,
            imageInfo[slot + 59],
            imageInfo[slot + 118],
            x, y, anchor);
   }
   
   /** Draws a portion of an image resource. */
   private static void drawImageRegion(int slot, Graphics gc, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY, int anchor) {
      // Transform 0 draws the region without rotation or mirroring.
      gc.drawRegion(images[slot], srcX, srcY, srcW, srcH,
         0, dstX, dstY, anchor);
   }
   
   /** Loads a read-only image that can be accessed by slot. */
   private static int loadImage(int resourceId) {
      // Image slots equal resource ids, so a zero header means this id was never loaded; ids must
      // stay below 59.
      if (imageInfo[resourceId] == 0)
         loadImage(resourceId, resourceId);
      return resourceId;
   }
   
   /** Returns the cell width of a sheet font, or 0 for other fonts. */
   private static int getFixedCharWidth(int slot) {
      // -2 marks a sheet-based bitmap font whose glyphs are one cell wide; system fonts and empty
      // slots give 0.
      if (fontInfo[slot] == -2)
         return getSheetCellWidth(fontInfo[slot + 6]);
      return 0;
   }
   
   /** Returns the display width for a string of renderable characters. */
   private static int getStringWidth(int font, String s) {
      // -1 marks a system font, which measures itself.
      if (fontInfo[font] == -1)
         return fonts[font].stringWidth(s);
      // Fixed-width fonts have no per-glyph widths or spacing: 5 characters in 6-pixel cells
      // measure 30.
      if (glyphWidths[font] == null)
         return s.length() * getFixedCharWidth(font);
      // Variable-width bitmap fonts.
      int ret = (s.length() - 1) * fontInfo[font + 2];
      for (int i = s.length(); --i >= 0; )
         ret += getCharWidth(font, s.charAt(i));
      return ret;
   }
   
   /** Returns the display width for a single renderable character. */
   private static int getCharWidth(int slot, char ch) {
      if (fontInfo[slot] == -1)
         return fonts[slot].charWidth(ch);
      if (glyphWidths[slot] == null)
         return getFixedCharWidth(slot);
      // Variable-width bitmap fonts.
      int cidx;
      // Unmapped characters add no width.
      if ((cidx = getCharIndex(slot, ch)) != -1)
         return glyphWidths[slot][cidx];
      return 0;
   }
   
   /** Returns the display height for a font.*/
   private static int getFontHeight(int slot) {
      if (fontInfo[slot] == -1)
         return fonts[slot].getHeight();
      // Sheet fonts are as tall as one sheet cell; other types give 0.
      if (fontInfo[slot] == -2)
         return getSheetCellHeight(fontInfo[slot + 6]);
      return 0;
   }
   
   /** Returns the mapped character index of a renderable character. */
   private static int getCharIndex(int slot, char ch) {
      final int i;
      // With a map table, the offset from space indexes the table; offsets past its end give -1.
      if (glyphMaps[slot] != null) {
         if ((i = (ch - ' ')) >= 0 && i < glyphMaps[slot].length)
            return glyphMaps[slot][i];
      } else {
         // Without a map, the index is the code minus space: 'A' (65) gives 33, and anything below
         // space gives -1.
         if ((i = (ch - ' ')) >= 0)
            return i;
      }
      return -1;
   }
   
   /** Draws a string that only contains characters that can be mapped to glyphs, using a specific font. */
   private static void drawString(int slot, Graphics gc, String str, int x, int y, int anchor) {
      if (fontInfo[slot] == -1) {
         // A vertically centered system-font string is drawn top-anchored instead.
         if ((anchor & Graphics.VCENTER) != 0) {
            // Moving up by half the height and anchoring at TOP gives the same placement, since
            // MIDP text drawing does not accept VCENTER.
            y -= getFontHeight(slot) >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
         }
         gc.setFont(fonts[slot]);
         gc.drawString(str, x, y, anchor);
      } else {
         // Calculate an anchor offset in terms of the width of the string.
         {
            // Bitmap glyphs are drawn from their left edge, so the anchor is applied by hand:
            // HCENTER with width 40 at x 120 starts at 100.
            if ((anchor & Graphics.RIGHT) != 0)
               x -= getStringWidth(slot, str);
            else if ((anchor & Graphics.HCENTER) != 0)
               x -= getStringWidth(slot, str) >> 1;
            if ((anchor & Graphics.BOTTOM) != 0)
               y -= getFontHeight(slot);
            else if ((anchor & Graphics.BASELINE) != 0)
               y -= fontInfo[slot + 4];
            else if ((anchor & Graphics.VCENTER) != 0)
               y -= getFontHeight(slot) >> 1;
         }
         // Render the string one character at a time, skipping unmapped characters.
         {
            int cidx;
            char ch;
            for (int i = 0, end = str.length(); i < end; i++)
               if ((cidx = getCharIndex(slot, ch = str.charAt(i))) != -1) {
                  // Only sheet fonts draw glyphs; other bitmap font types just advance x.
                  if (fontInfo[slot] == -2) {
                     drawSheetCell(fontInfo[slot + 6], gc, cidx, x, y);
                     // For a sheet font without a width table the advance is the cell width plus
                     // spacing.
                     x += getCharWidth(slot, ch) + fontInfo[slot + 2];
                  } else {
                     x += fontInfo[slot + 2] + (glyphWidths[slot] == null
                        ? getFixedCharWidth(slot)
                        : glyphWidths[slot][cidx]);
                  }
               }
         }
      }
   }
   
   /** Loads a font resource that can be accessed by slot. */
   private static int loadFont(int resourceId) {
      // Font slots start at resource 59, and fontInfo has a stride of 2, so only ids 59 and 60
      // fit.
      final int slot = resourceId - 59;
      if (fontInfo[slot] == 0) {
         try {
            final InputStream in;
            // When the resource opens, the stream is only closed and neither branch below runs, so
            // fontInfo stays 0.
            if ((in = openResource(resourceId)) != null)
               in.close();
            else if (resourceId == 59) {
               fonts[slot] = Font.getFont(
                  Font.FACE_PROPORTIONAL,
                  Font.STYLE_PLAIN,
                  Font.SIZE_SMALL);
               // The gap between two spaces beyond their own widths is the spacing the system font
               // adds between characters, usually 0.
               fontInfo[slot + 2] = fonts[slot].stringWidth("  ")
                  - 2 * fonts[slot].charWidth(' ');
               fontInfo[slot] = -1;
               fontInfo[slot + 4] = fonts[slot].getBaselinePosition();
            } else {
               // Bitmap font drawn from sheet slot 0.
               final byte[] map = loadResourceBytes(85);
               final byte[] metrics = loadResourceBytes(86);
               // A spacing of -1 overlaps neighbouring glyphs by one pixel.
               fontInfo[slot + 2] = -1;
               fontInfo[slot + 4] = 0;
               glyphWidths[slot] = metrics;
               glyphMaps[slot] = map;
               // Must come before loadSheet, which divides the image height by this row count.
               sheetRows[0] = metrics.length;
               loadSheet(0, 19);
               fontInfo[slot + 6] = 0;
               // The type is set last, so a failure above leaves the slot marked empty.
               fontInfo[slot] = -2;
            }
         } catch (Exception e) {
            
         }
      }
      return slot;
   }
   
   /** Reads a big-endian integer from the InputStream. */
   private static int readBigEndianInt(InputStream in) throws IOException {
      // read returns -1 at end of stream, which the mask turns into 0xFF, so a short stream gives
      // set bits rather than an error. Bytes 12 34 56 78 give 0x12345678.
      return (in.read() & 0xFF) << 24
         | (in.read() & 0xFF) << 16
         | (in.read() & 0xFF) << 8
         | (in.read() & 0xFF);
   }
   
   /** Returns the contents of a String resource. */
   public static String getString(int resourceId) {
      // Throws NullPointerException while texts is null.
      return texts[resourceId];
   }
   
   /** Multiplies two fixed-16 integers. */
   public static int multiplyFixed(int a, int b) {
      // The product is widened to long so it cannot overflow before the shift: 1.5 (98304) times
      // 2.0 (131072) gives 196608, which is 3.0.
      return (int) (a * (long) b >> 16);
   }
   
   /** Squares a 16-bit fixed-point real. */
   private static int squareFixed(int a) {
      return (int) (a * (long) a >> 16);
   }
   
   /** Divides two fixed-16 integers. */
   public static int divideFixed(int a, int b) {
      // Shifting in long keeps the fraction: 3.0 divided by 2.0 gives 98304 (1.5). A zero divisor
      // throws ArithmeticException.
      return (int) (((long) a << 16) / b);
   }
   
   /** Linearly interpolates between two 16-bit fixed-point values. */
   public static int lerpFixed(int a, int b, int t) {
      // t of 0 gives a, 65536 gives b, and 32768 gives the midpoint.
      return a + multiplyFixed(b - a, t);
   }
   
   /** Plays a loaded sound. */
   private static void playSound(int slot, int loopCount) {
      try {
         // Another sound still playing is stopped first. If start below throws, playingSound
         // stays -1 rather than naming the previous sound.
         if (playingSound >= 0 && soundPlayers[playingSound] != null)
            if (slot != playingSound)
               stopSound(playingSound);
         // The player is stopped first because MIDP rejects setLoopCount on a started player.
         try {
            ((Player) soundPlayers[slot]).stop();
         } catch (Exception e) {
         }
         try {
            ((Player) soundPlayers[slot]).setLoopCount(loopCount);
         } catch (Exception e) {
         }
         ((Player) soundPlayers[slot]).start();
         playingSound = slot;
      } catch (Exception e) {
      }
   }
   
   /** Pauses a loaded sound. */
   private static void stopSound(int slot) {
      if (soundPlayers[slot] != null)
         try {
            ((Player) soundPlayers[slot]).stop();
         } catch (Exception e) {
         }
      // Forgets the current sound only when it is the one stopped.
      if (playingSound == slot)
         playingSound = -1;
   }
   
   /** Pauses all loaded sounds. */
   public static void stopAllSounds() {
      // Six sound slots, resources 61 to 66.
      for (int i = 6; --i >= 0; )
         stopSound(i);
   }
   
   /** Loads an audio resource that can be played by slot. */
   private static int loadSound(int resourceId) {
      // Sound slots start at resource 61.
      final int slot = resourceId - 61;
      if (soundLoaded[slot] == 0) {
         boolean isMidi = false;
         try {
            // MIDI files start with the "MThd" header.
            DataInputStream header = new DataInputStream(openResource(resourceId));
            if (header.readInt() == 0x4D546864)
               isMidi = true;
            header.close();
            if (isMidi)
               try {
                  // The resource is opened again because the first stream has already consumed the
                  // header.
                  soundPlayers[slot] = Manager.createPlayer(
                     openResource(resourceId),
                     "audio/midi");
               } catch (Exception e) {
               }
            soundLoaded[slot] = (byte) (isMidi ? 1 : 0);
         } catch (Exception e) {
            
         }
      }
      return slot;
   }
   
   /** Frees a loaded audio resource. */
   private static void unloadSound(int slot) {
      // Takes a resource id, unlike stopSound, which takes a slot.
      slot -= 61;
      if (soundPlayers[slot] != null)
         try {
            final Player player;
            (player = (Player) soundPlayers[slot]).stop();
            player.deallocate();
            player.close();
         } catch (Exception e) {
            
         }
      soundPlayers[slot] = null;
      soundLoaded[slot] = 0;
   }
   
   /** Loads a binary resource that can be accessed by slot. */
   private static int loadTable(int resourceId) {
      final int slot = resourceId - 59;
      if (shortTables[slot] == null) {
         try {
            final DataInputStream in = new DataInputStream(openResource(resourceId));
            // The first count gives pairs of shorts, so a count of 3 allocates 6.
            shortTables[slot] = new short[in.readUnsignedShort() << 1];
            byteRows[slot] = new byte[in.readUnsignedShort()];
            for (int i = 0; i < shortTables[slot].length; i++)
               shortTables[slot][i] = (short) in.readUnsignedShort();
            // The byte block follows directly after the shorts.
            in.readFully(byteRows[slot]);
            in.close();
         } catch (Exception e) {
            
         }
      }
      return slot;
   }
   
   /** Splits a String over newlines. */
   private static String[] splitLines(String s, char quoteChar) {
      // "a\nb" has one newline and gives ["a", "b"]; with a trailing newline, as in "a\n", the
      // loop ends before filling the last entry, which stays null.
      int count = 1;
      // A string has one more line than it has newlines.
      for (int i = s.length(); --i >= 0; )
         if (s.charAt(i) == '\n')
            count++;
      final String[] ret = new String[count];
      for (int i = 0, k = 0, line = 0; i < s.length(); line++) {
         if ((k = s.indexOf('\n', i)) == -1) {
            ret[line] = s.substring(i);
            break;
         }
         ret[line] = s.substring(i, k);
         i = k + 1;
      }
      return ret;
   }
   
   /** Returns the earliest index of any character in a sub-string. */
   private static int indexOfAny(String s, String needles, int start) {
      // s.length() stands for no match until some needle is found.
      int ret = s.length();
      for (int i = needles.length(); --i >= 0; ) {
         final int pos;
         if ((pos = s.indexOf(needles.charAt(i), start)) > 0)
            ret = Math.min(pos, ret);
      }
      return ret < s.length()
         ? ret
         : -1;
   }
   
   /** Replaces all occurrences of a sub-string with another sub-string. */
   private static String replaceAll(String a, String b, String c) {
      final int i;
      // Each call replaces the first match and recurses on the rest: replaceAll("a%1b", "%1", "x")
      // gives "axb".
      if ((i = a.indexOf(b)) < 0)
         return a;
      return new StringBuffer().append(a.substring(0, i))
         .append(c)
         .append(replaceAll(a.substring(i + b.length()), b, c))
         .toString();
   }
   
   /** Left-pads a string with zeros to two characters. */
   private static String padTwoDigits(String s, int len, char c) {
      // "7" gives "07"; strings of two or more characters come back unchanged.
      final StringBuffer ret = new StringBuffer(2);
      for (int i = 2 - s.length(); --i >= 0; )
         ret.append('0');
      ret.append(s);
      return ret.toString();
   }
   
   /** Renders a String with substitutions. */
   private static String formatText(String s, String t) {
      // "%%" is replaced first: "Lap %1" with "3" gives "Lap 3".
      return replaceAll(replaceAll(s, "%%", "%"), "%1", t);
   }
   
   /** Loads an image resource as a sheet that can be accessed by slot. */
   private static void loadSheet(int slot, int resourceId) {
      try {
         final InputStream in;
         // The file's first four bytes become the sheet header, and a nonzero header marks the
         // slot loaded.
         sheetInfo[slot] = readBigEndianInt(in = openResource(resourceId));
         in.close();
         loadImage(resourceId, resourceId);
         // Column and row counts must already be set for this slot, since the cell size is divided
         // by them.
         final int col = sheetColumns[slot];
         final int row = sheetRows[slot];
         final int index = resourceId;
         // The image slot equals the resource id, as in loadImage.
         sheetInfo[slot + 200] = index;
         sheetInfo[slot + 40] = col;
         sheetInfo[slot + 80] = row;
         // A 96-pixel-wide image with 4 columns gives 24-pixel cells.
         sheetInfo[slot + 120] = getImageWidth(index) / col;
         sheetInfo[slot + 160] = getImageHeight(index) / row;
      } catch (Exception e) {
         
      }
   }
   
   /** Frees an image resource that can be accessed by slot. */
   private static void unloadSheet(int slot) {
      // A zero header makes ensureSheet reload this slot.
      sheetInfo[slot] = 0;
      unloadImage(sheetInfo[slot + 200]);
   }
   
   /** Returns the cell width of a sheet resource. */
   private static int getSheetCellWidth(int slot) {
      return sheetInfo[slot + 120];
   }
   
   /** Returns the cell height of a sheet resource. */
   private static int getSheetCellHeight(int slot) {
      return sheetInfo[slot + 160];
   }
   
   /** Draws an image cell resource. */
   private static void drawSheetCell(int slot, Graphics gc, int cellIdx, int x, int y) {
      // Cells are numbered row by row: cell 5 in 4 columns is drawn from column 1, row 1.
      drawImageRegion(
         sheetInfo[slot + 200],
         gc,
         cellIdx % sheetInfo[slot + 40] * sheetInfo[slot + 120],
         cellIdx / sheetInfo[slot + 40] * sheetInfo[slot + 160],
         sheetInfo[slot + 120],
         sheetInfo[slot + 160],
         x,
         y,
         Graphics.TOP | Graphics.LEFT);
   }
   
   /** Ensures that a sheet is loaded and returns its slot. */
   private static int ensureSheet(int resourceId) {
      // Sheet slots start at resource 19, and the 40-entry stride allows 40 sheets.
      final int slot = resourceId - 19;
      if (sheetInfo[slot] == 0)
         loadSheet(slot, resourceId);
      return slot;
   }
   
   /** Plays an oscillatory shake effect. */
   public static void startShake(int time, int amount) {
      // A weaker shake does not replace one in progress.
      if (amount > 0 && (shakeTime <= 0 || amount > shakeAmount)) {
         // Each shake lasts 100 units of the frame delay subtracted in updateCamera.
         shakeTime = 100;
         shakeAmount = amount;
      }
   }
   
   /** Performs a perspective-projection to a 2D vector from a 3D vector. */
   private static void projectPoint(int[] ret, int[] from) {
      // Depth is the divisor below, so points nearer the camera move further from the screen
      // origin.
      final int depth = from[2] - cameraPos[2];
      // The offset divided by depth is scaled in 16.16, then shifted down to whole pixels and
      // added to the horizontal origin.
      ret[0] = originX + (multiplyFixed(4784128, divideFixed(from[0] - cameraPos[0], depth)) >> 16);
      ret[1] = originY - (multiplyFixed(4784128, divideFixed(from[1] - cameraPos[1], depth)) >> 16);
   }
   
   /** Projects a point to a screen x coordinate. */
   private static int projectX(int a, int b) {
      return originX + ((multiplyFixed(4784128, divideFixed(a - cameraPos[0], b - cameraPos[2]))) >> 16);
   }
   
   /** Projects a point to a screen y coordinate. */
   private static int projectY(int a, int b) {
      return originY - ((multiplyFixed(4784128, divideFixed(a - cameraPos[1], b - cameraPos[2]))) >> 16);
   }
   
   private static void updateCamera(Racer n) {
      // Origins are reset each frame so jitter from earlier frames does not accumulate.
      originY = 103;
      originX = 88;
      int[] a;
      // The racer's lanePos, heightPos and trackPos serve as x, y and z.
      projectPoint(a = new int[2], new int[] {
         n.lanePos,
         n.heightPos,
         n.trackPos});
      // Jitter the camera while a shake is running.
      if (shakeTime > 0) {
         shakeTime -= GameCanvas.getFrameDelay();
         originY += randomRange(effectRandom, -shakeAmount, shakeAmount);
         originX += randomRange(effectRandom, -shakeAmount, shakeAmount);
      }
      // With a[1] = 103 - p, originY becomes 200 + p + jitter, so the racer itself projects at row
      // 200 plus jitter.
      originY += (200 - a[1]);
   }
   
   /**
    * Slot 0 is always open, slot 1 needs any of flags 0 to 16, and every other slot needs flag 17.
    */
   private static boolean isUnlocked(int slot) {
      if (slot == 0)
         return true;
      if (slot == 1) {
         for (int i = 17; --i >= 0; )
            if (unlockFlags[i] == 1)
               return true;
         return false;
      }
      if (unlockFlags[17] == 1)
         return true;
      return false;
   }
   
   /** Returns the team of the first node's parent. */
   private static int getPlayerTeam() {
      return allCars[0].parent.teamIndex;
   }
   
   private static int getBestTimeMargin(int track, int time) {
      // No record gives 0, a value at or above the record gives -1, and otherwise the margin:
      // record 5000 and 4200 gives 800.
      if (bestTimes[track] == 0)
         return 0;
      if (bestTimes[track] <= time)
         return -1;
      return bestTimes[track] - time;
   }
   
   /** Initializes a fresh career. */
   private static void startCareer() {
      // rollWeather runs before resetSetup, and the career is saved before the first screen is
      // shown.
      mode = 2;
      level = nextLevel = 0;
      racePaused = false;
      rollWeather(level);
      resetSetup();
      saveCareer();
      showNameEntry();
   }
   
   private static void showNameEntry() {
      flowStage = 1;
      startTransition(24, 265, 12);
   }
   
   private static void showTeamSelect() {
      flowStage = 2;
      startTransition(24, 269, 12);
   }
   
   private static void showTrackSelect() {
      flowStage = 3;
      startTransition(24, 266, 12);
   }
   
   private static void showTrackInfo() {
      flowStage = 4;
      startTransition(24, 267, 12);
   }
   
   private static void showQualifyingResults() {
      // Coming from screen 9, slot 61 is stopped and the transition gets 2 instead of 12.
      if (flowStage == 9) {
         playMusic(61);
         startTransition(24, 272, 2);
         resultsMask = 2;
      } else {
         startTransition(24, 272, 12);
         resultsMask = 12;
      }
      flowStage = 11;
   }
   
   private static void showRaceResults() {
      // Coming from screen 8, slot 61 is stopped and the transition gets 2 instead of 12.
      if (flowStage == 8) {
         playMusic(61);
         startTransition(24, 273, 2);
         resultsMask = 2;
      } else {
         startTransition(24, 273, 12);
         resultsMask = 12;
      }
      flowStage = 12;
   }
   
   private static void showDriverStandings() {
      flowStage = 13;
      startTransition(24, 274, 12);
   }
   
   private static void showTeamStandings() {
      flowStage = 14;
      startTransition(24, 275, 12);
   }
   
   private static void initRacers() {
      allCars = new Racer[22];
      allDrivers = new Racer[22];
      order = new int[22];
      for (int i = 0; i < 22; i++) {
         allCars[i] = new Racer();
         // The first value falls from (111 << 16) / 100 = 72744 (about 1.11) for racer 0 to 58982
         // (0.90) for racer 21.
         allCars[i].init((111 - i << 16) / 100, 65536, 65536, 65536);
         allDrivers[i] = new Racer();
         if (i == 0) {
            // Racer 0 is the player, attached with kind 0 and the player's name.
            allDrivers[i].attach(0, allCars[i], playerName, playerTeam);
            order[i] = startGrid[2 * playerTeam + 1];
         } else {
            // Name slots skip the player's: with playerTeam 2, racers 1 to 5 take slots 0 to 4 and
            // racer 6 takes slot 6, leaving slot 5, whose startGrid entry the player uses.
            final int slot = i / 2 <= playerTeam
               ? i - 1
               : i;
            allDrivers[i].attach(1, allCars[i], Racer.nameOf(slot), slot / 2);
            order[i] = startGrid[slot];
         }
      }
   }
   
   private static void clearCareerData() {
      int i;
      unlockFlags = new int[i = 18];
      bestTimes = new int[18];
      while (--i >= 0)
         unlockFlags[i] = bestTimes[i] = 0;
   }
   
   private static void loadCareer() {
      clearCareerData();
      RecordStore recs = null;
      try {
         final DataInputStream in;
         // false means the store is not created, so with no saved career the defaults set above
         // stay.
         recs = RecordStore.openRecordStore("CareerStore", false);
         readCareer(in = new DataInputStream(new ByteArrayInputStream(recs.getRecord(1))));
         in.close();
         recs.closeRecordStore();
      } catch (Exception e) {
         try {
            // recs may still be null here; the resulting exception is swallowed.
            recs.closeRecordStore();
         } catch (Exception e2) {
            
         }
      }
   }
   
   /** Replaces the stored career with the current one. */
   private static void saveCareer() {
      RecordStore recs = null;
      try {
         try {
            recs = RecordStore.openRecordStore("CareerStore", false);
            // The whole store is deleted too, so the fresh store's first addRecord gets id 1,
            // which loadCareer reads.
            recs.deleteRecord(1);
            recs.closeRecordStore();
         } catch (Exception e) {
            try {
               recs.closeRecordStore();
            } catch (Exception e2) {
               
            }
         }
         RecordStore.deleteRecordStore("CareerStore");
      } catch (Exception e) {
         
      }
      recs = null;
      try {
         final ByteArrayOutputStream out;
         final DataOutputStream serial = new DataOutputStream(out = new ByteArrayOutputStream());
         writeCareer(serial);
         serial.close();
         final byte[] bytes;
         recs = RecordStore.openRecordStore("CareerStore", true);
         recs.addRecord((bytes = out.toByteArray()), 0, bytes.length);
         recs.closeRecordStore();
      } catch (Exception e) {
         try {
            recs.closeRecordStore();
         } catch (Exception e2) {
            
         }
      }
   }
   
   private static void readCareer(DataInputStream in) throws IOException {
      final int i;
      // A negative length stands for a null flag array, matching writeCareer.
      if ((i = in.readInt()) < 0)
         unlockFlags = null;
      else {
         int[] unlockFlags;
         for (int j = (unlockFlags = new int[i]).length; --j >= 0; )
            unlockFlags[j] = in.readInt();
         // The array is filled completely before it replaces the shared field.
         MathUtil.unlockFlags = unlockFlags;
      }
      for (int track = 18; --track >= 0; )
         bestTimes[track] = in.readInt();
      // One byte sets both level and nextLevel.
      level = nextLevel = in.readByte();
      rollWeather(level);
      // Filled from the value writeCareer takes from getPlayerTeam.
      playerTeam = in.readByte();
      // Racers are rebuilt only for levels 1 to 16, after playerTeam is read, since initRacers
      // depends on it.
      if (level < 17 && level > 0) {
         initRacers();
         for (int driver = 0; driver < allDrivers.length; driver++)
            allDrivers[driver].champPoints = in.readInt();
         resetSetup();
      }
   }
   
   private static void writeCareer(DataOutputStream out) throws IOException {
      final int[] unlockFlags = MathUtil.unlockFlags;
      if (unlockFlags == null)
         out.writeInt(-1);
      else {
         // Entries are written from the last index down; readCareer fills them in the same order.
         out.writeInt(unlockFlags.length);
         int i = unlockFlags.length;
         while (--i >= 0)
            out.writeInt(unlockFlags[i]);
      }
      for (int i = 18; --i >= 0; )
         out.writeInt(bestTimes[i]);
      // Level, position and lap counts are written only once racers exist.
      if (allDrivers != null) {
         out.writeByte((byte) nextLevel);
         out.writeByte((byte) getPlayerTeam());
         for (int i = 0; i < allDrivers.length; i++)
            out.writeInt(allDrivers[i].champPoints);
      }
   }
   
   public static void autoPause() {
      pauseRace(true);
   }
   
   /**
    * The secondary action also needs a nonzero raceState and a top command whose type is not 5.
    */
   private static void pauseRace(boolean useSecondary) {
      boolean canPause;
      if (useSecondary)
         canPause = !racePaused
            && raceState != 0
            && !(activeSlot[0] != -1 && commandTypes[activeSlot[0]] == 5);
      else
         canPause = !racePaused;
      if (canPause) {
         // Set before either branch, so both actions block repeats.
         racePaused = true;
         if (useSecondary) {
            buildPauseMenu(0);
            return;
         }
         startTransition(24, 257, 1);
      }
   }
   
   private static boolean isCodeMessageShown() {
      return displayTimer > 0;
   }
   
   /** Performs a word wrap for a String. */
   private static String wrapText(String text, int font, int maxWidth) {
      final StringBuffer ret = new StringBuffer(text.length());
      final int spacing = fontInfo[font + 2];
      int lineWidth = 0;
      for (int point = 0; point < text.length(); ) {
         // Advance to the next word.
         while (point < text.length() && " \t\n\r".indexOf(text.charAt(point)) != -1)
            point++;
         int next;
         if ((next = indexOfAny(text, " \t\n\r", point)) == -1)
            next = text.length();
         // Shorten the word until it fits on a line.
         String atom;
         int atomWidth;
         // Tags are left out of the width, and an overlong word loses characters from its end
         // until it fits.
         while ((atomWidth = getTaggedWidth(font, atom = text.substring(point, next))) > maxWidth)
            next--;
         // Width of the space before the word.
         final int space;
         // The gap before a word is the space glyph plus spacing on both sides, matching the width
         // of the ' ' appended below.
         final int leader = spacing + spacing
            + getCharWidth(font, ' ');
         space = lineWidth > 0 ? leader : 0;
         // Add a line-break if the word does not fit with the leading space.
         if (lineWidth + space + atomWidth > maxWidth) {
            ret.append('\n');
            lineWidth = 0;
         }
         if (lineWidth > 0) {
            ret.append(' ');
            lineWidth += space;
         }
         ret.append(atom);
         lineWidth += atomWidth;
         point = next;
      }
      return ret.toString();
   }
   
   /** Returns the width of a string with its "<...>" tags removed. */
   private static int getTaggedWidth(int font, String str) {
      // Removes each '<' to '>' span: "<b>Go" measures as "Go". It stops when no '<' remains or no
      // '>' follows it.
      int i = str.indexOf("<");
      int j = str.indexOf(">", i);
      String flat = str;
      while (i < j && i != -1) {
         flat = new StringBuffer().append(flat.substring(0, i))
            .append(flat.substring(j + 1, flat.length()))
            .toString();
         i = flat.indexOf("<");
         j = flat.indexOf(">", i);
      }
      return getStringWidth(font, flat);
   }

/*
 * A MIDlet that keeps all of its game state in static fields and ties it together. It loads
 * strings, packed resources and settings from the record store, and it feeds a 64-slot ring of
 * command words to runQueuedEvent. That handler either loads an asset or runs a whole step.
 * startRace configures the racers and then queues the race's loads in the order they must run; at
 * race end, confirmMessage leads to finishRound, which ranks the racers and calls startTransition.
 * The class also lays out and scrolls wrapped text with inline colour tags, and drives the looping
 * music and vibration.
 */

	/**
	 * Anchors use the MIDP Graphics bits: RIGHT (8) and HCENTER (1) are first turned into a
	 * LEFT-anchored x from the full markup width, because the pieces are drawn left to right.
	 * currentColor carries over between calls, so a caller wanting the base colour must reset it,
	 * as drawText does.
	 */
	private static void drawMarkup(int font, Graphics graphics, String text,
			int x, int y, int anchor, int fade) {
		graphics.setColor(blendColor(currentColor, fadeColor, fade));
		int pos = 0;
		if ((anchor & 8) != 0) {
			x -= getTaggedWidth(font, text);
			anchor = anchor & ~8 | 4;
		} else if ((anchor & 1) != 0) {
			x -= getTaggedWidth(font, text) >> 1;
			anchor = anchor & ~1 | 4;
		}
		int tag;
		// "<c>" restores the base colour, any other tag carries a hex colour
		while ((tag = text.indexOf("<", pos)) != -1) {
			String part = text.substring(pos, tag);
			drawString(font, graphics, part, x, y, anchor);
			x += getStringWidth(font, part);
			if (text.indexOf("<c>", pos) == tag) {
				currentColor = baseColor;
			} else {
				// The six hex digits start two characters after '<'. For "ab<x00ff00>cd" the tag
				// is at 2 and the substring from 4 to 10 is "00ff00".
				currentColor = Integer.parseInt(text.substring(tag + 2, tag + 8), 16);
			}
			// Resumes just past the '>' closing this tag, so the tag text itself is never drawn.
			pos = text.indexOf(">", tag) + 1;
			graphics.setColor(blendColor(currentColor, fadeColor, fade));
		}
		drawString(font, graphics, text.substring(pos, text.length()), x, y, anchor);
	}

	/**
	 * The screen is opened at once only when mask is zero. Any nonzero mask instead arms phase 2
	 * with 500 ms on the clock, and handleCommand is not called here.
	 */
	private static void startTransition(int type, int target, int mask) {
		if (mask != 0) {
			transitionEffects = mask;
			pendingAction = 24;
			pendingArg = target;
			transitionDuration = 500;
			pendingTimer = 500;
			pendingState = 2;
			return;
		}
		transitionEffects = mask;
		pendingAction = 24;
		pendingArg = target;
		transitionDuration = 0;
		pendingTimer = 0;
		pendingState = 0;
		handleCommand(pendingAction, pendingArg);
	}

	private static boolean isTransitionActive(int mask) {
		if (pendingTimer > 0 && (transitionEffects & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a 16.16 fraction. Phase 1 falls from 1.0 as pendingTimer runs down, and phase 2
	 * rises toward 1.0. Example: duration 500, time 125, phase 2 gives (375<<16)/500 = 49152,
	 * which is 0.75. Phase 0 returns 0, so a zero duration is never divided by.
	 */
	private static int transitionProgress() {
		if (pendingState == 1) {
			return (pendingTimer << 16) / transitionDuration;
		}
		if (pendingState == 2) {
			return (transitionDuration - pendingTimer << 16) / transitionDuration;
		}
		return 0;
	}

	private static int transitionProgressFor(int mask) {
		if (isTransitionActive(mask)) {
			return transitionProgress();
		}
		return 0;
	}

	/**
	 * Each of the 206 rows draws from the right edge leftward. The row's length comes from its own
	 * start and speed, so rows slide in at different times.
	 */
	private static void drawSideShade(Graphics graphics, int time) {
		graphics.setColor(2302755);
		for (int row = 0; row < 206; row++) {
			graphics.drawLine(176 - lerpFixed(0, 176, multiplyFixed(time - wipeStarts[row], wipeSpeeds[row])), row, 176, row);
		}
	}

	private static int easeOffset(int distance, int progress) {
		return lerpFixed(0, -distance, ease(progress));
	}

	/** Eases a 16.16 progress by squaring it, so a sliding panel settles slowly. */
	private static int ease(int progress) {
		return squareFixed(progress);
	}

	/**
	 * Does nothing when no track is selected (-1). Otherwise it plays the current track looping
	 * (-1) if sound is active, and stops it if not.
	 */
	public static void restartMusic() {
		if (currentMusic != -1 && soundActive) {
			playSound(loadSound(currentMusic), -1);
			return;
		}
		if (currentMusic != -1) {
			stopSound(loadSound(currentMusic));
		}
	}

	public static void vibrate() {
		long now;
		// Rate-limited: a 100 ms pulse fires only when more than vibrateInterval ms have passed
		// since the last one, and only when vibration is enabled.
		if (vibrationOn && (now = System.currentTimeMillis()) - lastVibrateTime > vibrateInterval) {
			lastVibrateTime = now;
			Display.getDisplay(app).vibrate(100);
		}
	}

	/**
	 * -1 means silence. Asking for the track already selected neither stops nor restarts it.
	 */
	private static void playMusic(int music) {
		if (currentMusic != -1 && music != currentMusic) {
			stopSound(loadSound(currentMusic));
		}
		if (currentMusic != music) {
			currentMusic = music;
			if (music != -1 && soundActive) {
				playSound(loadSound(currentMusic), -1);
			}
		}
	}

	/**
	 * The outline lines start one pixel in from each corner, so the corners are left undrawn.
	 * bevelColors indices are used as follows: 0 is the body fill, 1 the outline, 2 the top
	 * highlight line, 3 a two-row band below it, and 4 the bottom line.
	 */
	private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
		fillRectColor(graphics, x + 1, y + 4, width - 2, height - 6, bevelColors[0]);
		drawLineColor(graphics, x + 1, y, x + width - 2, y, bevelColors[1]);
		drawLineColor(graphics, x + 1, y + height - 2, x + width - 2, y + height - 2, bevelColors[1]);
		drawLineColor(graphics, x, y + 1, x, y + height - 2, bevelColors[1]);
		drawLineColor(graphics, x + width - 1, y + 1, x + width - 1, y + height - 2, bevelColors[1]);
		drawLineColor(graphics, x + 1, y + 1, x + width - 2, y + 1, bevelColors[2]);
		fillRectColor(graphics, x + 1, y + 2, width - 2, 2, bevelColors[3]);
		drawLineColor(graphics, x + 1, y + height - 1, x + width - 2, y + height - 1, bevelColors[4]);
	}

	// mm:ss.hh
	private static String formatTime(int millis) {
		// Example: 83456 ms gives 83 s, so minutes 1 and seconds 23, and 456/10 gives 45
		// hundredths, for "01:23.45".
		return new StringBuffer().append(padTwoDigits(Integer.toString(millis / 1000 / 60), 2, '0')).append(":")
				.append(padTwoDigits(Integer.toString(millis / 1000 % 60), 2, '0')).append(".")
				.append(padTwoDigits(Integer.toString(millis % 1000 / 10), 2, '0')).toString();
	}

	/**
	 * Each zero command makes runQueuedEvent sleep 100 ms, so items commands add a pause of items ×
	 * 100 ms.
	 */
	private static final void queueDelay(int items) {
		while (--items >= 0) {
			enqueue(0);
		}
	}

	private static final void enqueue(int e) {
		eventQueue[queueTail] = e;
		queueTail = (queueTail + 1) % 64;
		eventsProcessed = 0;
		// The size is the wrapped distance from head to tail in [0, 64). For example, head 60 and
		// tail 3 give 7.
		queueSize = modPositive(queueTail - queueHead, 0, 64);
	}

	private static final void openLoadingScreen(int arg, int type) {
		int slot = allocSlot(5);
		loadingStyle = arg;
		elapsedMs = 0;
		activateSlot(slot, type);
	}

	/**
	 * A command word uses its high 16 bits to pick a load kind (image, sound, table, font, sheet)
	 * and its low 16 bits as the id. Small values 1 to 10 are whole steps, and 0 is a 100 ms
	 * sleep. The zero test must come first, because the step numbers also have zero high bits.
	 */
	private static final void runQueuedEvent(int i) {
		int printme = i & (0xFFFF0000);
		int value = i & 0xFFFF;
		if (i == 0) {
			try {
				Thread.sleep(100);
				return;
			} catch (Exception e) {
				return;
			}
		}
		if (printme == 0x10000) {
			loadImage(value);
			return;
		}
		if (printme == 0x20000) {
			loadSound(value);
			return;
		}
		if (printme == 0x30000) {
			loadTable(value);
			return;
		}
		if (printme == 0x40000) {
			loadFont(value);
			return;
		}
		if (printme == 0x70000) {
			return;
		}
		if (printme == 0x80000) {
			// load the sheet only when its group is used on this track
			int index = (value - 28) / 5;
			for (int k = markerCount; --k >= 0;) {
				if (markerShapes[k] == index) {
					ensureSheet(value);
					return;
				}
			}
			return;
		}
		if (printme == 0x50000) {
			ensureSheet(value);
			return;
		}
		if (printme == 0x60000 | printme == 0xA0000 | printme == 0x90000) {
			return;
		}
		if (i == 1) {
			// Language 0 strings are loaded before the record is read, and sound off with
			// vibration on are the defaults, so these remain if the record is missing or
			// unreadable.
			loadStrings(0);
			soundOn = false;
			vibrationOn = true;
			RecordStore settings = null;
			try {
				settings = RecordStore.openRecordStore("SettingsStore", false);
				ByteArrayInputStream byteIn = new ByteArrayInputStream(
						settings.getRecord(1));
				// The record bytes are already copied out, so the store is closed before parsing.
				// The field order (int, boolean, UTF) must match saveSettings.
				settings.closeRecordStore();
				DataInputStream dataIn = new DataInputStream(byteIn);

				loadStrings(dataIn.readInt());
				vibrationOn = dataIn.readBoolean();
				playerName = dataIn.readUTF();
			} catch (Exception e) {
				try {
					settings.closeRecordStore();
				} catch (Exception f) {
				}
			}
			loadCareer();
			return;
		}
		if (i == 2) {
			startTransition(24, 263, 1);
			return;
		}
		if (i == 5) {
			try {
				// Track resources sit at index levelIndex + 67. A failed read is ignored, and the
				// race fields below are reset anyway.
				DataInputStream dataIn = new DataInputStream(
						openResource(levelIndex + 67));
				loadTrack(dataIn);
				dataIn.close();
			} catch (IOException e) {
			}
			finished = false;
			raceTime = 0;
			selectPress = 0;
			setRaceState(1);
			litLights = 0;
			return;
		}
		if (i == 3) {
			openRaceScreen(1);
			return;
		}
		if (i == 4) {
			mainMenuRow = 0;
			buildMainMenu(1);
			return;
		}
		if (i == 6) {
			startTransition(24, 279, 2);
			return;
		}
		if (i == 7) {
			showQualifyingResults();
			return;
		}
		if (i == 8) {
			showRaceResults();
			return;
		}
		if (i == 9) {
			saveCareer();
			return;
		}
		if (i == 10) {
			// Row 2*track+1 holds triples, and only the first value of each triple is loaded as an
			// image.
			int[] tracks = colorSchemes[paletteIndex * 2 + 1];
			for (int triple = 0; triple < tracks.length / 3; triple++) {
				loadImage(tracks[triple * 3]);
			}
		}
	}

	private static final void queueMenuLoads() {
		enqueue(0x10000);
		enqueue(0x10002);
		enqueue(0x10001);
		enqueue(0x50014);
		enqueue(0x50017);
		enqueue(0x50018);
		enqueue(0x50019);
		enqueue(0x5001A);
		enqueue(0x5001B);
	}

	/**
	 * Releases what startRace loaded: its music, images 9 to 18 and font slot 1. The ids passed to
	 * unloadSheet are 19 lower than the matching ensureSheet ids, so 58 - 19 pairs with the
	 * 0x5003A load and (i+28) - 19 pairs with the grouped loads.
	 */
	private static final void unloadRace() {
		playMusic(-1);
		unloadSound(raceMusic[levelIndex]);
		for (int i = 30; --i >= 0;) {
			unloadSheet((i + 28) - 19);
		}
		unloadSheet(58 - 19);
		unloadImage(13);
		unloadImage(14);
		unloadImage(15);
		unloadImage(16);
		unloadImage(17);
		unloadImage(18);
		int fontIndexX = 1;
		int fontType = fontInfo[fontIndexX + 0];
		fontInfo[fontIndexX + 0] = 0;
		fonts[fontIndexX] = null;
		if (fontType == -2) {
			unloadSheet(fontInfo[fontIndexX + 6]);
		}
		unloadSheet(22 - 19);
		unloadImage(12);
		unloadImage(9);
		unloadImage(10);
		unloadImage(11);
	}

	// scales each RGB channel by a percentage
	private static int scaleColor(int color, int percent) {
		// Example: 0x804020 at 150 percent gives 0xC06030. At 300 percent, red would be 384, which
		// is clamped to 255.
		return clamp((color >> 16 & 0xff) * percent / 100, 0, 255) << 16
				| clamp((color >> 8 & 0xff) * percent / 100, 0, 255) << 8
				| clamp((color & 0xff) * percent / 100, 0, 255);
	}

	/**
	 * Wraps position into the track, then scans forward from the hint start, or from -1 when the
	 * wrapped position is not past that segment's start. A result of -1 means the position lies
	 * before the first start, which on a looped track belongs to the last segment. Example: starts
	 * {0,100,250}, length 400, position 420, hint 1: wrapped 20, the scan starts at -1, steps to 0
	 * and stops there.
	 */
	private static int findSegment(int position, int start) {
		int wrapped;
		int segment;
		for (segment = (wrapped = modPositive(position, 0, trackLength)) > markerPos[start] ? start : -1; segment < markerCount - 1
				&& markerPos[segment + 1] <= wrapped; segment++) {
		}
		if (segment == -1) {
			return markerCount - 1;
		}
		return segment;
	}

	private static void startRace(int type, int levelIndex, Racer[] racers,
			Racer[] drivers, int[] startOrder) {
		MathUtil.gameMode = type;
		MathUtil.levelIndex = levelIndex;
		MathUtil.actors = racers;
		MathUtil.raceDrivers = drivers;
		rainOn = raining;
		// Laps by type: 1 gives 2 laps, 2 gives 1 lap, and any other type gives 3.
		switch (MathUtil.gameMode) {
			case 1:
				totalLaps = 2;
				matchIndex = 0;
				break;
			case 2:
				totalLaps = 1;
				matchIndex = 0;
				break;
			default:
				totalLaps = 3;
				matchIndex = 0;
				break;
		}
		setRaceState(0);
		// startOrder[i] picks the racer slot that gets grid position i. Slot 0 is always manual,
		// and in game type 0 every racer is manual.
		for (int i = 0; i < racers.length; i++) {
			int slot = startOrder[i];
			racers[slot].placeOnGrid(MathUtil.gameMode, i);
			if (slot != 0 && MathUtil.gameMode != 0) {
				racers[slot].setFlags(true, true);
			} else {
				racers[slot].setFlags(false, false);
			}
			racers[slot].resetState();
		}
		playMusic(-1);
		unloadSound(61);
		unloadImage(0);
		unloadImage(2);
		unloadImage(1);
		unloadSheet(23 - 19);
		unloadSheet(24 - 19);
		unloadSheet(25 - 19);
		unloadSheet(26 - 19);
		unloadSheet(27 - 19);
		System.gc();
		shakeTime = 0;
		shakeAmount = 0;
		cameraPos[2] = 98304;
		updateCamera(allCars[0]);
		for (int band = 8; --band >= 0;) {
			// The fade runs from 0 for band 0 to 65536 for band 7, and rainSpeeds falls from 720 to
			// 90.
			int fade = (band << 16) / 7;
			rainColors[band] = -16777216 + blendColor(4617590, 11587557, fade);
			rainSpeeds[band] = (8 - band) * 90;
		}
		for (int star = 320; --star >= 0;) {
			rainX[star] = randomRange(effectRandom, 0, 176);
			rainY[star] = randomRange(effectRandom, 0, 206);
		}
		markerHint = 0;
		// Commands run in queue order, so the track load (step 5) and the track images (step 10)
		// are handled before the grouped sheet commands that read markerCount and markerShapes.
		enqueue(0x20000 | raceMusic[MathUtil.levelIndex]);
		enqueue(5);
		enqueue(10);
		for (int i = 30; --i >= 0;) {
			enqueue(0x80000 | i + 28);
		}
		enqueue(0x5003A);
		enqueue(0x1000D);
		enqueue(0x1000E);
		enqueue(0x1000F);
		enqueue(0x10010);
		enqueue(0x10011);
		enqueue(0x10012);
		enqueue(0x4003C);
		enqueue(0x50016);
		enqueue(0x1000C);
		enqueue(0x10009);
		enqueue(0x1000A);
		enqueue(0x1000B);
		enqueue(3);
		openLoadingScreen(1, 2);
	}

	private static final void setRaceState(int state) {
		raceState = state;
		raceStateTime = 0;
	}

	public static final Racer getPlayer() {
		return actors[0];
	}

	/**
	 * A set finished flag is consumed once: the grid is resolved only if isRoundOver also holds.
	 * Without it, a pending drag starts the transition to 23 exactly once.
	 */
	private static final void confirmMessage() {
		if (finished) {
			finished = false;
			dismissMessage();
			if (isRoundOver()) {
				finishRound();
				return;
			}
		} else {
			dismissMessage();
			if (retryPending) {
				retryPending = false;
				startTransition(24, 23, 1);
			}
		}
	}

	public static final int tickMillis() {
		if (gameMode > 2) {
			return GameCanvas.FRAME_TIME_MS;
		}
		return min(GameCanvas.getFrameDelay(), 200);
	}

	private static final void finishRound() {
		setRaceState(0);

		int time = 0;
		for (int i = actors.length; --i >= 0;) {
			Racer car;
			if ((car = actors[i]).finishTime == 0) {
				// estimate the finish time from the distance still to go
				car.finishTime = raceTime + (int) (1000L * divideFixed(trackLength * totalLaps - car.trackPos, car.topSpeed) >> 16);
			}
			if (!car.isOut() && car.finishTime > time) {
				time = car.finishTime;
			}
		}
		// Every racer that is out has the latest finish of the others added, so all racers that
		// are out rank after all others.
		for (int i = actors.length; --i >= 0;) {
			Racer car;
			if ((car = actors[i]).isOut()) {
				car.finishTime += time;
			}
		}

		if (mode == 0) {
			if (actors[0].isOut()) {
				modeMenuRow = 0;
			} else {
				modeMenuRow = 1;
				if (unlockFlags[17] == 0) {
					unlockFlags[17] = 1;
					saveCareer();
				}
			}
			startTransition(24, 215, 1);
			return;
		}
		if (flowStage == 9) {
			// Sorts into the existing order array in place, so that array must hold at least
			// actors.length entries.
			int[] race = order;
			int[] l = new int[actors.length];
			for (int i = actors.length; --i >= 0;) {
				l[i] = actors[i].finishTime;
				race[i] = i;
			}
			sortIndicesByValue(race, l);
			order = race;
			startTransition(24, 216, 1);
			return;
		}
		int[] race = new int[actors.length];
		int[] l = new int[actors.length];
		for (int i = actors.length; --i >= 0;) {
			l[i] = actors[i].finishTime;
			race[i] = i;
		}
		sortIndicesByValue(race, l);
		order = race;
		// Place i adds placePoints[i] to the parent's champPoints; places beyond the table get nothing.
		for (int i = actors.length; --i >= 0;) {
			Racer racer = actors[race[i]].parent;
			if (i < placePoints.length) {
				racer.champPoints += placePoints[i];
			}
			if (racer.vehicle == actors[0] && unlockFlags[level] == 0
					&& !racer.vehicle.isOut()) {
				unlockFlags[level] = 1;
			}
		}
		if ((mode == 2 || mode == 1)
				&& getBestTimeMargin(level, actors[0].finishTime) >= 0) {
			bestTimes[level] = actors[0].finishTime;
		}
		if (mode == 2) {
			nextLevel++;
		}
		startTransition(24, 217, 1);
	}

	private static final boolean isRoundOver() {
		Racer player;
		// The round continues only while the player's lap is at most totalLaps and the player is
		// not out.
		if ((player = actors[0]).currentLap() <= totalLaps && !player.isOut()) {
			return false;
		}
		return true;
	}

	private static final int interpolate(int a, int b, int c, int d, int e) {
		// Maps e linearly from [a,b] onto [c,d], using a long product so large spans do not
		// overflow int. Example: 0, 10, 100, 200 and 5 give 150.
		return (int) (c + (long) (e - a) * (d - c) / (b - a));
	}

	private static int applyFog(int color, int depth) {
		// A depth of 32768 gives no fog, and the blend toward fogColor grows with depth beyond
		// that.
		int amount = divideFixed(depth - 32768, 950272);
		return blendColor(color, fogColor, amount);
	}

	private static final void drawHLine(int x, int x2, int y, int color) {
		canvas.setColor(color);
		canvas.drawLine(x, y, x2, y);
	}

	private static final byte[] readAllBytes(InputStream inputStream)
			throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] data = new byte[256];
		int length;
		// Reads in 256-byte chunks until read returns 0 or -1. The caller closes the stream.
		while ((length = inputStream.read(data, 0, data.length)) > 0) {
			byteArrayOutputStream.write(data, 0, length);
		}
		return byteArrayOutputStream.toByteArray();
	}

	private static final InputStream openResource(int index) {
		String resourceName;
		if ((resourceName = resourcePaths[index]).indexOf(':') != -1) {
			return new ByteArrayInputStream(loadResourceBytes(index));
		}
		// Names without ':' are plain class resources; getResourceAsStream returns null if the
		// resource is absent.
		return resourcePaths.getClass().getResourceAsStream(resourceName);
	}

	private static final byte[] loadResourceBytes(int index) {
		return loadBytesFromPath(resourcePaths[index]);
	}

	private static final byte[] loadBytesFromPath(String resourceName) {
		try {
			// "pack:n" names entry n of a packed file with an offset table
			if (resourceName.indexOf(':') != -1) {
				String jarName = resourceName.substring(0,
						resourceName.indexOf(':'));
				int index = Integer.parseInt(resourceName
						.substring(resourceName.indexOf(':') + 1));
				DataInputStream dataInputStream = new DataInputStream(
						resourcePaths.getClass()
								.getResourceAsStream(jarName));
				dataInputStream.skip(index << 2);
				int resourceOffset = dataInputStream.readUnsignedShort();
				int resourceSize = dataInputStream.readUnsignedShort();
				// The table holds 4-byte entries, and offsets are counted from the start of the
				// file. For index 2 with offset 100, it skips 8, reads 4 to reach 12, then skips
				// 88 to land at 100. Offsets and sizes are each limited to 65535.
				dataInputStream.skip(resourceOffset - (index << 2) - 4);
				byte[] resourceData = new byte[resourceSize];
				dataInputStream.readFully(resourceData);
				dataInputStream.close();
				return resourceData;
			}
			InputStream info = (resourceName.indexOf(':') != -1) ? new ByteArrayInputStream(
					loadBytesFromPath(resourceName))
					: resourcePaths.getClass().getResourceAsStream(
							resourceName);
			byte[] bytes = readAllBytes(info);
			info.close();
			return bytes;
		} catch (Exception exception) {
			return null;
		}
	}

	private static final void toggleSound() {
		soundOn = !soundOn;
		stopAllSounds();
		effectsOn = false;
		// restartMusic then either resumes the current track looping or stops it, depending on the
		// new flag.
		soundActive = soundOn;
		restartMusic();
	}

	private static final void loadStrings(int language) {
		languageIndex = language;
		try {
			DataInputStream dataInputStream = new DataInputStream(
					openResource(language + 87));
			// The count is one unsigned byte, so a table holds at most 255 strings. If reading
			// fails partway, texts is already the new array with trailing nulls.
			int stringCount = dataInputStream.readUnsignedByte();
			texts = new String[stringCount];
			for (int i = 0; i < texts.length; i++) {
				texts[i] = dataInputStream.readUTF();
			}
			dataInputStream.close();
			System.gc();
		} catch (Exception exception) {
		}
	}

	private static final void saveSettings() {
		RecordStore save = null;
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(
					byteArrayOutputStream);
			dataOutputStream.writeInt(languageIndex);
			dataOutputStream.writeBoolean(vibrationOn);
			dataOutputStream.writeUTF(playerName);
			dataOutputStream.close();
			byte[] data = byteArrayOutputStream.toByteArray();

			save = RecordStore.openRecordStore("SettingsStore", true);
			// The first save creates record 1, and later saves overwrite it.
			if (save.getNumRecords() < 1) {
				save.addRecord(data, 0, data.length);
			} else {
				save.setRecord(1, data, 0, data.length);
			}

			save.closeRecordStore();
		} catch (Exception exception) {
			try {
				save.closeRecordStore();
			} catch (Exception exception2) {
			}
		}
	}

	private static String getTeamName(int index) {
		// Indices 0 to 10 map to texts 85 to 95.
		return (new String[] { texts[85], texts[86], texts[87], texts[88],
				texts[89], texts[90], texts[91], texts[92], texts[93],
				texts[94], texts[95] })[index];
	}

	private static final void layoutText(String text, int width, int height,
			int alignment) {
		textWidth = width;
		textFont = loadFont(59);
		StringBuffer wrapped = new StringBuffer(text.length());
		// Each newline-separated paragraph is wrapped on its own and its newline is kept. Running
		// while start equals the length also keeps a trailing empty paragraph.
		for (int end, start = 0; start <= text.length(); start = end + 1) {
			if ((end = text.indexOf('\n', start)) == -1) {
				end = text.length();
			}

			wrapped.append(wrapText(text.substring(start, end), textFont,
					width));
			if (end < text.length())
				wrapped.append(text.charAt(end));
		}
		text = wrapped.toString();
		lines = splitLines(text, '\n');
		// The visible height is capped at the height of the wrapped content.
		textViewHeight = min(height, fullTextHeight = measureText());
		scrollOffset = 0;
		alignMode = alignment;
	}

	private static final int measureText() {
		int textHeight = 0;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i] == null) {
				continue;
			}
			textHeight += getFontHeight(textFont);
		}
		return textHeight;
	}

	private static final void drawText(Graphics graphics, int x, int y,
			boolean clip, int fade) {
		if (clip) {
			graphics.setClip(x, y, textWidth, textViewHeight);
		}
		int lineHeight = getFontHeight(textFont);
		int startLine = scrollOffset >> 16;
		int endLine = min(lines.length, startLine + 2
				+ textViewHeight / lineHeight);
		int currentY = y
				- ((scrollOffset - (startLine << 16)) * lineHeight / 65536);
		currentColor = baseColor;
		for (int i = startLine; i < endLine; i++) {
			String line;
			if ((line = lines[i]) == null) {
				continue;
			}
			if (alignMode == 4) {
				drawMarkup(textFont, graphics, line, x, currentY,
						0x4 | 0x10, fade);
			} else {
				drawMarkup(textFont, graphics, line, x + textWidth / 2,
						currentY, 0x1 | 0x10, fade);
			}
			currentY += lineHeight;
		}
		if (clip) {
			graphics.setClip(0, 0, 176, 206);
		}
	}

	private static final int maxScroll() {
		// Both results are in 16.16 lines. For example, 120 pixels of content at 12 pixels per
		// line gives 10<<16.
		return (fullTextHeight << 16) / getFontHeight(textFont);
	}

	private static final int visibleScroll() {
		return (textViewHeight << 16) / getFontHeight(textFont);
	}

	private static final void rollWeather(int track) {
		// As a side effect, raining records whether the rain roll hit, and startRace later
		// copies it into rainOn. A hit picks 1 or 2 by the rainBrightChance percentage.
		if (raining = randomRange(random, 0, 100) < rainChances[track]) {
			if (randomRange(random, 0, 100) < rainBrightChance[track]) {
				weather = 1;
				return;
			}
			weather = 2;
			return;
		}
		int roll = randomRange(random, 0, 100);
		int i = 0;
		// A miss walks the weights: for example, with weights {30,50,…} a roll of 65 subtracts 30
		// to leave 35, which is below 50, so weather is 1. The walk never goes past 2.
		for (; i != 2 && roll >= weatherWeights[track][i]; roll -= weatherWeights[track][i], i++) {
		}
		weather = i;
	}

/*
 * Reads a binary track description into parallel static arrays, answers geometry queries against
 * them, and builds the menu and result screens from the shared strings table. loadTrack reads
 * groups of values, then elements with two bounds each, then sections that list element indices,
 * then positioned slots. It then sorts the slots by position and adjusts the colour values. The
 * section and slot queries index those arrays directly, so loadTrack must complete before any of
 * them runs. Each screen builder follows one sequence: allocate a text box, open or create a
 * panel, fill it, link box and panel with setBoxChild, set slot values, then activate.
 */

    /**
     * Builds a 17-entry array from strings 113 to 129 on every call and returns entry track, so a
     * track outside 0 to 16 throws ArrayIndexOutOfBoundsException.
     */
    private static String getTrackName(int track)
    {
        return (new String[] {
            texts[113], texts[114], texts[115], texts[116], texts[117], texts[118], texts[119], texts[120], texts[121], texts[122],
            texts[123], texts[124], texts[125], texts[126], texts[127], texts[128], texts[129]
        })[track];
    }

    /**
     * The reads below define the stream layout and must stay in this exact order: track index,
     * colour groups, elements, sections, then slots; any misalignment corrupts every later field.
     */
    private static void loadTrack(DataInputStream inputstream)
        throws IOException
    {
        paletteIndex = inputstream.readInt();
        stripeLengths = new int[textureCount = inputstream.readInt()];
        stripeColors = new int[textureCount][];
        for(int i = 0; i < stripeLengths.length; i++)
        {
            stripeLengths[i] = inputstream.readInt();
            stripeColors[i] = new int[inputstream.readInt()];
            // Each value has its top byte forced to 0xff as it is stored.
            for(int j = 0; j < stripeColors[i].length; j++)
                stripeColors[i][j] = inputstream.readInt() | 0xff000000;

        }

        // Element tables are sized from one count, so elementKinds, elementTextures,
        // elementHeights, elementRoughness and elementFlags share an index; elementBounds holds two
        // bounds per element at 2k and 2k+1.
        elementKinds = new int[elementCount = inputstream.readInt()];
        elementTextures = new int[elementCount];
        elementBounds = new int[2 * elementCount];
        elementHeights = new int[elementCount];
        elementRoughness = new int[elementCount];
        elementFlags = new int[elementCount];
        for(int k = 0; k < elementCount; k++)
        {
            elementKinds[k] = inputstream.readUnsignedByte();
            elementTextures[k] = inputstream.readUnsignedByte();
            // Kind-0 elements carry separate lower and upper bounds plus a value kept in
            // elementRoughness. Other kinds read a single value into both bounds and leave
            // elementRoughness at 0.
            if(elementKinds[k] == 0)
            {
                elementBounds[k * 2] = inputstream.readInt();
                elementBounds[k * 2 + 1] = inputstream.readInt();
                elementRoughness[k] = inputstream.readInt();
            } else
            {
                elementBounds[k * 2] = elementBounds[k * 2 + 1] = inputstream.readInt();
            }
            elementHeights[k] = inputstream.readInt();
            elementFlags[k] = inputstream.readUnsignedByte();
        }

        // Sections must come after elements, because each section's entries index elementFlags and
        // elementBounds while they are being read.
        sectionStarts = new int[sectionCount = inputstream.readInt()];
        sectionCurves = new int[sectionCount];
        sectionElements = new int[sectionCount][];
        sectionHeadings = new int[sectionCount];
        boolean markerPending = false;
        for(int section = 0; section < sectionCount; section++)
        {
            sectionStarts[section] = inputstream.readInt();
            // The flag raised in the entry loop is handled only when the next section starts, so a
            // flagged element in the last section never updates pitPosition.
            if(markerPending)
            {
                pitPosition = (sectionStarts[section - 1] + sectionStarts[section]) / 2;
                markerPending = false;
            }
            sectionCurves[section] = inputstream.readInt();
            sectionElements[section] = new int[inputstream.readUnsignedByte()];
            for(int entry = 0; entry < sectionElements[section].length; entry++)
            {
                int element = inputstream.readUnsignedByte();
                sectionElements[section][entry] = element;
                // Bit 0 of the element's flag sets pitLane to the midpoint of its bounds.
                // For example, bounds 100 and 300 give 200, and the last flagged element read
                // wins.
                if((elementFlags[sectionElements[section][entry]] & 1) != 0)
                {
                    pitLane = (elementBounds[element * 2] + elementBounds[element * 2 + 1]) / 2;
                    markerPending = true;
                }
            }

            // sectionHeadings is a running total: section 0 starts at 0, and each later section
            // subtracts a product of its distance from the previous start and the sum of both
            // sections' sectionCurves values.
            if(section == 0)
                sectionHeadings[0] = 0;
            else
                sectionHeadings[section] = sectionHeadings[section - 1] - multiplyFixed(multiplyFixed(6553, sectionStarts[section] - sectionStarts[section - 1]), sectionCurves[section] + sectionCurves[section - 1]);
        }

        // The last section start becomes the wrap length, so every wrapped position is below it
        // and findSection's forward scan always stops. With zero sections this line throws.
        trackLength = sectionStarts[sectionCount - 1];
        // The fixed seed makes the random placement of generated slots identical on every load of
        // the same data.
        trackRandom.setSeed(1138L);
        markerTypes = new byte[markerCount = inputstream.readInt()];
        markerX = new int[2 * markerCount];
        markerY = new int[2 * markerCount];
        markerPos = new int[markerCount];
        markerShapes = new byte[markerCount];
        markerFrames = new byte[markerCount];
        markerColors = new int[markerCount];
        for(int slot = 0; slot < markerCount; slot++)
        {
            markerTypes[slot] = inputstream.readByte();
            // A type-0 record expands into count slots at consecutive indices. Only the first gets
            // a type byte read, and the rest keep 0 from the new array, so all of them are type 0.
            if(markerTypes[slot] == 0)
            {
                // a type-0 entry expands into a group of consecutive generated slots
                int from = inputstream.readInt();
                int to = inputstream.readInt();
                int placement = inputstream.readByte();
                byte count = inputstream.readByte();
                int lane = inputstream.readInt();
                int laneJitter = inputstream.readInt();
                byte shape = inputstream.readByte();
                byte frame = inputstream.readByte();
                // remaining runs from count-1 down to 0. With mode 1 each position is random in
                // from..to.
                // Otherwise positions are evenly spaced: from=0, to=90, count=4 gives 90, 60, 30,
                // 0. A count of 1 places the slot at from.
                for(int remaining = count; --remaining >= 0;)
                {
                    if(placement == 1)
                        markerPos[slot] = randomRange(trackRandom, from, to + 1);
                    else
                    if(count > 1)
                        markerPos[slot] = from + (remaining * (to - from)) / (count - 1);
                    else
                        markerPos[slot] = from;
                    // Only the first value of the pair is set, randomly in
                    // lane-laneJitter..lane+laneJitter inclusive.
                    // Generated slots leave the second value and markerY at 0.
                    markerX[slot * 2] = randomRange(trackRandom, lane - laneJitter, lane + laneJitter + 1);
                    markerShapes[slot] = shape;
                    markerFrames[slot] = frame;
                    slot++;
                }

                // Cancels the last slot++ because the outer loop increments again. With a zero
                // count nothing is filled and the next record reuses this index.
                slot--;
            } else
            {
                // Explicit slots read their position, both pair values, both markerY values,
                // and one value with its top byte forced to 0xff.
                markerPos[slot] = inputstream.readInt();
                markerX[slot * 2] = inputstream.readInt();
                markerX[slot * 2 + 1] = inputstream.readInt();
                markerY[slot * 2] = inputstream.readInt();
                markerY[slot * 2 + 1] = inputstream.readInt();
                markerColors[slot] = inputstream.readInt() | 0xff000000;
            }
        }

        // bubble sort of all slots by position
        for(int pass = 1; pass < markerCount; pass++)
        {
            // sorted stays true only when a pass makes no swap, which ends the sort early. Every
            // parallel array is swapped together, moving pair arrays by two, so each slot's fields
            // stay aligned. findNearbySegments relies on this order.
            boolean sorted = true;
            for(int marker = 0; marker < markerCount - pass; marker++)
            {
                // The strict comparison leaves equal positions in their read order.
                if(markerPos[marker] > markerPos[marker + 1])
                {
                    sorted = false;
                    int swap = markerPos[marker];
                    markerPos[marker] = markerPos[marker + 1];
                    markerPos[marker + 1] = swap;
                    swap = markerX[marker * 2];
                    markerX[marker * 2] = markerX[marker * 2 + 2];
                    markerX[marker * 2 + 2] = swap;
                    swap = markerX[marker * 2 + 1];
                    markerX[marker * 2 + 1] = markerX[marker * 2 + 3];
                    markerX[marker * 2 + 3] = swap;
                    swap = markerY[marker * 2];
                    markerY[marker * 2] = markerY[marker * 2 + 2];
                    markerY[marker * 2 + 2] = swap;
                    swap = markerY[marker * 2 + 1];
                    markerY[marker * 2 + 1] = markerY[marker * 2 + 3];
                    markerY[marker * 2 + 3] = swap;
                    byte swapByte = markerTypes[marker];
                    markerTypes[marker] = markerTypes[marker + 1];
                    markerTypes[marker + 1] = swapByte;
                    swapByte = markerShapes[marker];
                    markerShapes[marker] = markerShapes[marker + 1];
                    markerShapes[marker + 1] = swapByte;
                    swapByte = markerFrames[marker];
                    markerFrames[marker] = markerFrames[marker + 1];
                    markerFrames[marker + 1] = swapByte;
                    swap = markerColors[marker];
                    markerColors[marker] = markerColors[marker + 1];
                    markerColors[marker + 1] = swap;
                }
            }

            if(sorted)
                break;
        }

        // Each track uses row paletteIndex*2 of colorSchemes, and the first three values of that
        // row are used.
        int schemeRow = paletteIndex * 2;
        // Mode 1 uses the palette values unchanged. Otherwise every group value and the three
        // palette values pass through scaleColor with 80 for mode 2 and 120 for any other mode. The
        // group values are overwritten in place.
        if(weather == 1)
        {
            skyTopColor = colorSchemes[schemeRow][0];
            skyHorizonColor = colorSchemes[schemeRow][1];
            fogColor = colorSchemes[schemeRow][2];
        } else
        {
            int percent = weather == 2 ? 80 : 120;
            for(int texture = textureCount; --texture >= 0;)
            {
                for(int stripe = stripeColors[texture].length; --stripe >= 0; stripeColors[texture][stripe] = scaleColor(stripeColors[texture][stripe], percent));
            }

            skyTopColor = scaleColor(colorSchemes[schemeRow][0], percent);
            skyHorizonColor = scaleColor(colorSchemes[schemeRow][1], percent);
            fogColor = scaleColor(colorSchemes[schemeRow][2], percent);
        }
    }

    /**
     * Java division truncates toward zero, so negative positions are rounded down. With
     * trackLength 1000, -1 and -1000 give -1 and -1500 gives -2.
     */
    private static int getLapIndex(int position)
    {
        if(position >= 0)
            return position / trackLength;
        else
            return (position + 1) / trackLength - 1;
    }

    /**
     * The hint skips the scan from 0 when the wrapped position is at or past that section's
     * start. With starts {0,100,250,400}, position=260 and hint=1, the scan moves to 2 and stops
     * because 400 > 260.
     */
    public static int findSection(int position, int hint)
    {
        position = modPositive(position, 0, trackLength);
        int section = position >= sectionStarts[hint] ? hint : 0;
        for(; sectionStarts[section + 1] <= position; section++);
        return section;
    }

    /**
     * findSection never returns the last index, so the modulo only guards the wrap. interpolate
     * receives both section starts, their sectionCurves values and the position.
     */
    public static int curvatureAt(int position, int hint)
    {
        position = modPositive(position, 0, trackLength);
        int section = findSection(position, hint);
        int next = (section + 1) % sectionCount;
        return interpolate(sectionStarts[section], sectionStarts[next], sectionCurves[section], sectionCurves[next], position);
    }

    /**
     * curvature is divided by 12 with truncation before the fixed multiply, so curvature below 12
     * contributes 0.
     */
    private static int curveOffset(int distance, int curvature)
    {
        return multiplyFixed(curvature / 12, squareFixed(distance));
    }

    /**
     * When the next section has the same number of entries and the entry refers to a different
     * element, the lower bound is blended between the two sections by position. Otherwise the
     * element's own bound is returned. section must not be the last section, because
     * section+1 is read.
     */
    private static int getLeftEdge(int section, int position, int entry)
    {
        int entries[] = sectionElements[section];
        int nextEntries[] = sectionElements[section + 1];
        if(entries.length == nextEntries.length && entries[entry] != nextEntries[entry])
            return interpolate(sectionStarts[section], sectionStarts[section + 1], elementBounds[entries[entry] * 2], elementBounds[nextEntries[entry] * 2], modPositive(position, 0, trackLength));
        else
            return elementBounds[entries[entry] * 2];
    }

    /**
     * Mirrors getLeftEdge for the upper bound stored at index 2k+1.
     */
    private static int getRightEdge(int section, int position, int entry)
    {
        int entries[] = sectionElements[section];
        int nextEntries[] = sectionElements[section + 1];
        if(entries.length == nextEntries.length && entries[entry] != nextEntries[entry])
            return interpolate(sectionStarts[section], sectionStarts[section + 1], elementBounds[entries[entry] * 2 + 1], elementBounds[nextEntries[entry] * 2 + 1], modPositive(position, 0, trackLength));
        else
            return elementBounds[entries[entry] * 2 + 1];
    }

    /**
     * Scans the section's entries from last to first, considers only kind-0 elements, and returns
     * elementRoughness of the first whose blended bounds contain lane inclusively. Later entries
     * therefore take priority, and the result is 0 when none match.
     */
    public static int getRoughness(int section, int lane, int position)
    {
        int entries[] = sectionElements[section];
        for(int entry = entries.length - 1; entry >= 0; entry--)
            if(elementKinds[entries[entry]] == 0)
            {
                int left = getLeftEdge(section, position, entry);
                int right = getRightEdge(section, position, entry);
                if(left <= lane && right >= lane)
                    return elementRoughness[entries[entry]];
            }

        return 0;
    }

    /**
     * Same scan as getRoughness, but it returns the element's whole elementFlags byte.
     */
    public static int getSectionFlag(int section, int lane, int position)
    {
        int entries[] = sectionElements[section];
        for(int entry = entries.length; --entry >= 0;)
            if(elementKinds[entries[entry]] == 0)
            {
                int left = getLeftEdge(section, position, entry);
                int right = getRightEdge(section, position, entry);
                if(left <= lane && right >= lane)
                    return elementFlags[entries[entry]];
            }

        return 0;
    }

    /**
     * Checks kind-1 elements in forward order and returns on the first hit. If the edge at
     * prevPosition is beyond prevLane, it returns wallX-right when right passes the edge at
     * position. For example, edge 70 and right=90 give -20. Otherwise it returns the positive push
     * wallX-left when left is below that edge.
     */
    private static int getCollisionOffset(int position, int left, int right, int prevLane, int prevPosition, int section)
    {
        int entries[] = sectionElements[section];
        for(int entry = 0; entry < entries.length; entry++)
            if(elementKinds[entries[entry]] == 1)
            {
                int wallX = getLeftEdge(section, position, entry);
                int prevWallX = getLeftEdge(section, prevPosition, entry);
                if(prevWallX > prevLane)
                {
                    if(right > wallX)
                        return wallX - right;
                } else
                if(left < wallX)
                    return wallX - left;
            }

        return 0;
    }

    /**
     * Evaluates both positions frontPos and rearPos and keeps the offset with the larger magnitude.
     * Ties return the value computed for rearPos.
     */
    public static int getMaxOffset(int left, int right, int rearPos, int frontPos, int prevLane, int prevPosition, int section)
    {
        int frontOffset = getCollisionOffset(frontPos, left, right, prevLane, prevPosition, section);
        int rearOffset = getCollisionOffset(rearPos, left, right, prevLane, prevPosition, section);
        if(abs(frontOffset) > abs(rearOffset))
            return frontOffset;
        else
            return rearOffset;
    }

    /**
     * Uses entry 1 of the section, so every section queried needs at least two entries. With bounds
     * 10 and 200, a span starting at 5 returns 5, and a span ending at 210 returns -10.
     */
    public static int getBoundaryOffset(int left, int right, int position, int section)
    {
        int roadLeft = getLeftEdge(section, position, 1);
        int roadRight = getRightEdge(section, position, 1);
        if(left < roadLeft)
            return roadLeft - left;
        if(right > roadRight)
            return roadRight - right;
        else
            return 0;
    }

    /**
     * halfWidth is half of width, and the band runs from the smaller of fromLane and toLane minus
     * halfWidth to the larger plus halfWidth. The scan starts after the index findSegment returns
     * and stops at the first sorted slot positioned beyond toPos.
     */
    public static int[] findNearbySegments(int fromPos, int toPos, int fromLane, int toLane, int width, int hint)
    {
        fromPos = modPositive(fromPos, 0, trackLength);
        toPos = modPositive(toPos, 0, trackLength);
        int halfWidth = width / 2;
        int bandLeft = min(fromLane - halfWidth, toLane - halfWidth);
        int bandRight = max(fromLane + halfWidth, toLane + halfWidth);
        int startSlot = findSegment(fromPos, hint);
        for(int slot = startSlot + 1; slot < markerCount && markerPos[slot] <= toPos; slot++)
        {
            if(markerTypes[slot] == 1 && markerY[slot * 2] > 0)
                continue;
            int extent[] = new int[2];
            // Type-1 extents come from the stored pair; type-0 extents are centred on the first
            // pair value. Any other type leaves {0,0}, which overlaps only a band that contains 0.
            if(markerTypes[slot] == 1)
            {
                extent[0] = markerX[slot * 2];
                extent[1] = markerX[slot * 2 + 1];
            } else
            if(markerTypes[slot] == 0)
            {
                byte shape = markerShapes[slot];
                int halfShapeWidth = shapeTable[shape][0] / 2;
                extent[0] = markerX[slot * 2] - halfShapeWidth;
                extent[1] = markerX[slot * 2] + halfShapeWidth;
            }
            if(extent[0] <= bandRight && extent[1] >= bandLeft)
            {
                // pushLeft is how far the slot's start lies inside the band's end, and pushRight is
                // how far its end lies past the band's start. For band 40..100 and slot 90..150,
                // pushLeft=-10 and pushRight=110, so the shallower side wins and {-10,0,startSlot}
                // is returned.
                int pushLeft = extent[0] - bandRight;
                int pushRight = extent[1] - bandLeft;
                if(-pushLeft < pushRight)
                {
                    // An overlap deeper than half the width returns the full width and the slot's
                    // distance from toPos, which is zero or negative because only slots up to toPos
                    // are scanned.
                    if(-pushLeft > halfWidth)
                        return (new int[] {
                            width, markerPos[slot] - toPos, startSlot
                        });
                    else
                        return (new int[] {
                            pushLeft, 0, startSlot
                        });
                }
                if(pushRight > halfWidth)
                    return (new int[] {
                        width, markerPos[slot] - toPos, startSlot
                    });
                else
                    return (new int[] {
                        pushRight, 0, startSlot
                    });
            }
        }

        // With no overlap only the start index is meaningful, so the caller can reuse it as the
        // next hint.
        return (new int[] {
            0, 0, startSlot
        });
    }

    /**
     * Requires the flag to equal 2 exactly, unlike the bit-0 test in loadTrack, and returns the
     * element index itself, not the entry position.
     */
    public static int findRoadElement(int section, int j)
    {
        for(int entry = 0; entry < sectionElements[section].length; entry++)
            if(elementFlags[sectionElements[section][entry]] == 2)
                return sectionElements[section][entry];

        return -1;
    }

    public static int abs(int value)
    {
        if(value < 0)
            return -value;
        else
            return value;
    }

    public static int min(int a, int b)
    {
        return a >= b ? b : a;
    }

    public static int max(int a, int b)
    {
        return a <= b ? b : a;
    }

    /**
     * For positive modulus the result lies in 0..modulus-1. For example, -50 with modulus 400 gives
     * 350. A modulus of 0 throws
     * ArithmeticException.
     */
    public static int modPositive(int value, int unused, int modulus)
    {
        if((value %= modulus) >= 0)
            return value;
        else
            return value + modulus;
    }

    /**
     * Expects low <= high; otherwise any value below low returns low even though it exceeds high.
     */
    public static int clamp(int value, int low, int high)
    {
        if(value < low)
            return low;
        if(value > high)
            return high;
        else
            return value;
    }

    public static boolean isInRange(int value, int low, int high)
    {
        return value >= low && value <= high;
    }

    /**
     * Returns low up to high-1: low=10, high=15 gives 10 to 14. nextInt() % (high-low) lies
     * strictly between -(high-low) and high-low, and abs folds it into range. high equal to low
     * throws ArithmeticException.
     */
    public static int randomRange(Random rng, int low, int high)
    {
        return low + abs(rng.nextInt() % (high - low));
    }

    /**
     * Snapshots racer 0's fields and the current tutorialStep into separate statics, so later
     * changes to the racer do not affect these copies.
     */
    private static void saveCheckpoint()
    {
        Racer racer = actors[0];
        savedEnergy = racer.energy;
        savedFuel = racer.fuelLevel;
        savedTrackPos = racer.trackPos - 655360;
        savedStep = tutorialStep;
    }

    /**
     * Acts only in state 9, so repeated calls after the switch to 10 do not reset stepDeadline.
     */
    public static void onTutorialContact()
    {
        if(tutorialStep == 9)
        {
            tutorialStep = 10;
            stepDeadline = raceTime + 400;
        }
    }

    /**
     * Plays the race music of levelIndex, then activates a newly created race slot.
     */
    private static void openRaceScreen(int i)
    {
        playMusic(raceMusic[levelIndex]);
        activateSlot(newRaceSlot(), 1);
    }

    /**
     * Restores the last selection from pauseMenuRow, so that value must stay below the four options
     * shown.
     */
    private static void buildPauseMenu(int transitionMask)
    {
        String labels[] = {
            texts[24], texts[25], texts[26], texts[27]
        };
        int box = allocTextBox(20, null, null, -1);
        pauseMenuList = openList(20);
        showOptions(box, labels, pauseMenuCodes);
        setSelected(pauseMenuList, pauseMenuRow);
        setBoxChild(box, pauseMenuList);
        setSoftKey(box, 1, 1);
        activateSlot(box, transitionMask);
    }

    /**
     * Panel 61 is deactivated first. Five labels are copied with the first five ids of
     * mainMenuCodes into arrays sized by that constant, so it needs at least five entries,
     * and any extra slots stay null or 0.
     */
    private static void buildMainMenu(int transitionMask)
    {
        playMusic(61);
        String labels[] = {
            texts[29], texts[25], texts[26], texts[30], texts[31]
        };
        int box = allocTextBox(2, null, null, -1);
        mainMenuList = openList(2);
        layoutRows(true);
        String rowLabels[] = new String[mainMenuCodes.length];
        int rowIds[] = new int[mainMenuCodes.length];
        int k = 0;
        for(int l = 0; l < labels.length; l++)
        {
            rowLabels[k] = labels[l];
            rowIds[k] = mainMenuCodes[l];
            k++;
        }

        showOptions(mainMenuList, rowLabels, rowIds);
        setSelected(mainMenuList, mainMenuRow);
        setBoxChild(box, mainMenuList);
        setSoftKey(box, 1, 15);
        activateSlot(box, transitionMask);
    }

    private static void buildModeMenu(int transitionMask)
    {
        int box = allocTextBox(3, null, null, -1);
        String labels[] = {
            texts[32], texts[33], texts[34]
        };
        // Availability flags are listed in label order, which is why the isUnlocked arguments run
        // 0, 2, 1.
        boolean enabled[] = {
            isUnlocked(0), isUnlocked(2), isUnlocked(1)
        };
        modeMenuList = openList(3);
        layoutRows(true);
        setItems(modeMenuList, labels, modeMenuCodes, enabled);
        setSelected(modeMenuList, modeMenuRow);
        setBoxChild(box, modeMenuList);
        setSoftKey(box, 1, 1);
        activateSlot(box, transitionMask);
    }

    /**
     * The dialog is prefilled with the stored name, or with an empty string when none is set.
     */
    private static void buildNameMenu(int transitionMask)
    {
        int box = allocTextBox(4, texts[35], null, -1);
        if(playerName != null)
        {
            setBoxChild(box, openTextEntry(7, playerName, 4, texts[36]));
        } else
        {
            setBoxChild(box, openTextEntry(7, "", 4, texts[36]));
        }
        activateSlot(box, transitionMask);
    }

    /**
     * Eleven options use ids 150 to 160, one per index given to getTeamName.
     */
    private static void buildTeamMenu(int transitionMask)
    {
        int box = allocTextBox(5, texts[37], null, -1);
        int list = openList(5);
        String labels[] = new String[11];
        int ids[] = new int[11];
        for(int team = 11; --team >= 0;)
        {
            labels[team] = getTeamName(team);
            ids[team] = team + 150;
        }

        showOptions(list, labels, ids);
        setBoxChild(box, list);
        setSoftKey(box, 1, 6);
        activateSlot(box, transitionMask);
    }

    /**
     * Seventeen rows show numbers "1" to "17", use ids 100 to 116, and are flagged when unlockFlags
     * for that index equals 1.
     */
    private static void buildTrackMenu(int transitionMask)
    {
        int box = allocTextBox(6, texts[38], null, -1);
        int list = openList(6);
        String names[] = new String[17];
        String numbers[] = new String[17];
        int ids[] = new int[17];
        int extras[] = new int[17];
        boolean enabled[] = new boolean[17];
        for(int track = 17; --track >= 0;)
        {
            names[track] = getTrackName(track);
            numbers[track] = Integer.toString(track + 1);
            extras[track] = track;
            ids[track] = track + 100;
            enabled[track] = unlockFlags[track] == 1;
        }

        setItemData(list, names, ids, enabled, numbers, extras);
        setBoxChild(box, list);
        setSoftKey(box, 1, 1);
        activateSlot(box, transitionMask);
    }

    /**
     * level selects both the title and the description, so it must be 0 to 16. A best
     * time of 0 is shown as "--:--.--".
     */
    private static void buildTrackInfo(int transitionMask)
    {
        int track = level;
        int box = allocTextBox(7, getTrackName(track), Integer.toString(track + 1), track);
        String info = new StringBuffer().append((new String[] {
            texts[96], texts[97], texts[98], texts[99], texts[100], texts[101], texts[102], texts[103], texts[104],
            texts[105], texts[106], texts[107], texts[108], texts[109], texts[110], texts[111], texts[112]
        })[track]).append("<c000000>\n\n").append(texts[39]).append(" ").append(bestTimes[track] != 0 ? formatTime(bestTimes[track]) : "--:--.--").toString();
        int panel = allocSlot(10);
        infoText = info;
        weatherIcon = weather;
        showRain = raining;
        infoAlign = 4;
        infoPanelFlags = 44;
        infoScroll = 0;
        infoScrollTarget = 0;
        // The text area height is reduced by 10, then 6, then 8 plus the larger of the sheet cell
        // height and the font height.
        infoTextHeight = getContentHeight();
        int iconHeight = getSheetCellHeight(ensureSheet(27));
        int textHeight = getFontHeight(infoFont);
        int rowHeight = max(iconHeight, textHeight);
        infoTextHeight -= 10;
        infoTextHeight -= 6;
        infoTextHeight -= 8 + rowHeight;
        layoutText(infoText, 152, infoTextHeight, infoAlign);
        // When laid-out text exceeds the visible area it is laid out again at width 147, so the
        // scrolling layout is 5 narrower than 152.
        infoScrollable = visibleScroll() < maxScroll();
        if(infoScrollable)
            layoutText(infoText, 147, infoTextHeight, infoAlign);
        setBoxChild(box, panel);
        setSoftKey(box, 0, 0);
        // Slot 1 gets value 1 when mode is 1, and 6 otherwise.
        if(mode == 1)
            setSoftKey(box, 1, 1);
        else
            setSoftKey(box, 1, 6);
        activateSlot(box, transitionMask);
    }

    private static void buildSetupScreen(int transitionMask)
    {
        String caption;
        // The title depends only on whether flowStage equals 5.
        if(flowStage == 5)
            caption = texts[40];
        else
            caption = texts[41];
        int box = allocTextBox(8, caption, null, -1);
        setupRow = 0;
        inputY = 44;
        updateStatTotals();
        // Assigning the array shares updateStatTotals' result with oldStatTotals, so later writes
        // to either are seen through both.
        oldStatTotals = statTotals;
        animTimer = 0;
        setBoxChild(box, allocSlot(8));
        setSoftKey(box, 0, 0);
        setSoftKey(box, 1, 1);
        activateSlot(box, transitionMask);
    }

    private static void buildQualifyingResults(int transitionMask)
    {
        int box = allocTextBox(9, texts[42], null, -1);
        int table = initTable(3);
        setBoxChild(box, table);
        setColumnTitle(0, "", 8);
        setColumnTitle(1, texts[44], 4);
        setColumnTitle(2, texts[45], 8);
        // Rows follow the order in order, and every gap is measured from the first
        // row'caption finishTime.
        int ranking[] = order;
        setRowCount(ranking.length);
        int playerRow = 0;
        int prevWhole = -1;
        int prevCents = -1;
        for(int row = 0; row < ranking.length; row++)
        {
            Racer racer = actors[ranking[row]].parent;
            setCell(row, 0, Integer.toString(row + 1), -1);
            setCell(row, 1, racer.label, -1);
            int gap = (racer.vehicle.finishTime - actors[ranking[0]].finishTime) / 5;
            // After dividing by 5, the value splits into a whole part and two digits: 1235 gives 1
            // and 23, shown as "+1.23".
            int gapWhole = gap / 1000;
            int gapCents = gap % 1000 / 10;
            // keep the displayed gaps strictly increasing
            if(gapWhole < prevWhole || gapWhole == prevWhole && gapCents <= prevCents)
            {
                // After "+1.23", an equal or smaller gap becomes "+1.24", and after "+1.99" it
                // rolls over to "+2.00". The first row starts from -1, so it is never bumped.
                gapCents = (prevCents + 1) % 100;
                if(gapCents == 0)
                    gapWhole = prevWhole + 1;
                else
                    gapWhole = prevWhole;
            }
            // Digits below 10 get a leading zero, so 5 is shown as "05".
            String gapText = new StringBuffer().append("+").append(Integer.toString(gapWhole)).append(".").append(gapCents >= 10 ? "" : "0").append(Integer.toString(gapCents)).toString();
            prevWhole = gapWhole;
            prevCents = gapCents;
            setCell(row, 2, gapText, -1);
            // Rows whose racer kind is 0 are flagged in rowHighlight. The table scrolls to the last
            // such row, or to row 0 when none exists.
            if(racer.kind != 0)
            {
                rowHighlight[row] = 0;
            } else
            {
                rowHighlight[row] = 1;
                playerRow = row;
            }
        }

        scrollTableTo(playerRow);
        setSoftKey(box, 0, 0);
        setSoftKey(box, 1, 6);
        activateSlot(box, transitionMask);
    }

/*
 * Static drawing helpers for a fixed 176 by 206 screen, plus a small table of command slots. The
 * panel, tab, meter and ruler routines share the palette arrays (borderColors, meterColors,
 * frameColors, arrowColors) and the metric fields tabWidth, tabHeight and bandHeight, so these
 * must be filled before any drawing call. Most colors are passed to blendColor together with
 * 0xF80303 and a state amount, so one state value restyles a whole panel. Higher routines build on
 * lower ones: framed and captioned boxes call drawPanelFrame and then draw text, and drawTabPanel
 * picks drawTabSides or drawTabMiddle from flag bits. allocSlot and freeSlot manage
 * commandTypes, commandArgs and childIndex, where type 0 marks a free slot.
 */

    // Draws an item at the bottom-right (type 8) or bottom-left (type 4) corner of the screen.
    private static void drawSoftKey(Graphics graphics, int category, int side) {
        // Only 8 and 4 are handled, and any other value draws nothing; category is forwarded
        // unchanged as the first argument, 176 and 0 are the right and left screen edges, and 206
        // is the bottom.
        if(side == 8) {
            drawSoftKeyAt(graphics, category, 176, 206, 40, true);
        } else if(side == 4) {
            drawSoftKeyAt(graphics, category, 0, 206, 36, true);
        }
    }

    // Fills the screen tile by tile using a tiled image resource.
    private static void drawTiledBackground(Graphics graphics) {
        // Image 2 is loaded and its cell size is read from imageInfo; anchor 20 is TOP|LEFT in
        // MIDP, so tiles start at the top-left corner.
        int image = loadImage(2);
        int y = 0;
        int x = 0;
        int k = 206;
        // Save the caller's clip, so that clipping to the screen lasts only for this call; it is
        // restored on the last line.
        int cx = graphics.getClipX();
        int cy = graphics.getClipY();
        int cw = graphics.getClipWidth();
        int ch = graphics.getClipHeight();
        Graphics graphics1 = graphics;
        graphics1.clipRect(0, 0, 176, 206);
        // k and add count the height and width still to cover; the last row and column may
        // overhang and are cut by the clip. Example: with 50-pixel tiles, add goes 176, 126, 76,
        // 26, so four columns are drawn and the fourth overhangs by 24.
        while (k > 0) {
            x = 0;
            int add = 176;
            while (add > 0) {
                drawImage(image, graphics1, x, y, 20);
                add -= imageInfo[image + 59];
                x += imageInfo[image + 59];
            }
            k -= imageInfo[image + 118];
            y += imageInfo[image + 118];
        }
        graphics1.setClip(cx, cy, cw, ch);
    }

    // Draws a vertical scroll bar whose thumb spans the given 16.16 fractions of the track.
    private static void drawScrollBar(Graphics graphics, int x, int top, int width, int height, int startFraction, int endFraction) {
        // Every color is blended with the same transitionProgressFor(8) value; the bar is always drawn at
        // columns 167 to 172, near the right screen edge.
        int border = blendColor(borderColors[1], 0xF80303, transitionProgressFor(8));
        int c1 = blendColor(meterColors[1], 0xF80303, transitionProgressFor(8));
        int c2 = blendColor(meterColors[2], 0xF80303, transitionProgressFor(8));
        int c3 = blendColor(meterColors[3], 0xF80303, transitionProgressFor(8));
        int c4 = blendColor(meterColors[4], 0xF80303, transitionProgressFor(8));
        int c5 = blendColor(meterColors[5], 0xF80303, transitionProgressFor(8));
        int c0 = blendColor(meterColors[0], 0xF80303, transitionProgressFor(8));
        fillRectColor(graphics, 168, top, 5, height, border);
        drawLineColor(graphics, 168, top - 1, 171, top - 1, c1);
        drawLineColor(graphics, 167, top, 167, top + height - 1, c2);
        drawLineColor(graphics, 168, top + height, 171, top + height, c3);
        fillRectColor(graphics, 169, top + 1, 3, height - 2, c0);
        // Fractions are 16.16 fixed point, with 65536 as the full track. Example: height 42 gives
        // a 40-pixel track, and start 16384 with end 49152 map to offsets 10 and 30, which is a
        // 20-pixel thumb.
        int trackHeight = height - 2;
        int startOffset = startFraction * trackHeight / 65536;
        int endOffset = endFraction * trackHeight / 65536;
        fillRectColor(graphics, 169, top + 1 + startOffset, 3, endOffset - startOffset, c4);
        // Single pixels in c5 mark the thumb's four corners, on columns 169 and 171.
        drawLineColor(graphics, 169, top + 1 + startOffset, 169, top + 1 + startOffset, c5);
        drawLineColor(graphics, 169, top + endOffset, 169, top + endOffset, c5);
        drawLineColor(graphics, 171, top + 1 + startOffset, 171, top + 1 + startOffset, c5);
        drawLineColor(graphics, 171, top + endOffset, 171, top + endOffset, c5);
    }

    // Draws a horizontal span with optional corner pixels offset vertically by depth.
    private static void drawHorizontalFrame(Graphics graphics, int x, int y, int width, int depth, int color) {
        // The span runs from x+1 to x+width-2, leaving the end columns for corner pixels placed
        // depth rows away; depth 0 omits them, and a negative depth puts them above.
        drawLineColor(graphics, x + 1, y, x + width - 2, y, color);
        if (depth != 0) {
            drawLineColor(graphics, x, y + depth, x, y + depth, color);
            drawLineColor(graphics, x + width - 1, y + depth, x + width - 1, y + depth, color);
        }
    }

    // Draws a vertical span with optional corner pixels offset horizontally by depth.
    private static void drawVerticalFrame(Graphics graphics, int x, int y, int height, int depth, int color) {
        // Same as drawHorizontalFrame with axes swapped: the span skips its end rows, and depth
        // shifts the end pixels sideways.
        drawLineColor(graphics, x, y + 1, x, y + height - 2, color);
        if (depth != 0) {
            drawLineColor(graphics, x + depth, y, x + depth, y, color);
            drawLineColor(graphics, x + depth, y + height - 1, x + depth, y + height - 1, color);
        }
    }

    // Builds a framed panel by drawing a multi-layer border and solid fill.
    private static void drawPanelFrame(Graphics graphics, int x, int y, int width, int height, int state) {
        // Four top rows, then the body, then three bottom rows use frameColors[0] to [8] from top
        // to bottom; depth 1 on top and -1 on the bottom puts corner pixels inward, which rounds
        // the corners.
        drawHorizontalFrame(graphics, x, y, width, 1, blendColor(frameColors[0], 0xF80303, state));
        drawHorizontalFrame(graphics, x, y + 1, width, 1, blendColor(frameColors[1], 0xF80303, state));
        drawHorizontalFrame(graphics, x, y + 2, width, 1, blendColor(frameColors[2], 0xF80303, state));
        drawHorizontalFrame(graphics, x, y + 3, width, 0, blendColor(frameColors[3], 0xF80303, state));
        int v1 = y + 4;
        // The body height is height minus 7 border rows minus the bandHeight band. Example:
        // height 30 and bandHeight 6 give body rows y+4 to y+20, the band y+21 to y+26, and
        // the bottom rows y+27 to y+29.
        int v2 = height - 7 - bandHeight;
        fillRectColor(graphics, x, v1, width, v2, blendColor(frameColors[4], 0xF80303, state));
        fillRectColor(graphics, x, v1 + v2, width, bandHeight, blendColor(frameColors[5], 0xF80303, state));
        drawHorizontalFrame(graphics, x, y + height - 3, width, 0, blendColor(frameColors[6], 0xF80303, state));
        drawHorizontalFrame(graphics, x, y + height - 2, width, -1, blendColor(frameColors[7], 0xF80303, state));
        drawHorizontalFrame(graphics, x, y + height - 1, width, -1, blendColor(frameColors[8], 0xF80303, state));
    }

    // Draws a label-value pair with centered vertical alignment.
    private static void drawLabelPair(Graphics graphics, int x, int y, int height, String label, String value, int color, int imgRegion, int font) {
        // Align 4 keeps x as the left edge; only align 1 in drawLabelRow centers the row.
        drawLabelRow(graphics, x, y, height, label, value, color, imgRegion, font, 4);
    }

    // Draws label text, a small bullet image, and value text in a row.
    private static int drawLabelRow(Graphics graphics, int x, int y, int height, String label, String value, int color, int imgRegion, int font, int align) {
        int bulletY = 0;
        graphics.setColor(color);
        // Sheet 23 supplies the bullet image, whose cell is centered vertically in the row while
        // both strings sit at the row's vertical midpoint.
        int img = ensureSheet(23);
        int w = getSheetCellWidth(img);
        bulletY = y + (height - getSheetCellHeight(img)) / 2;
        // Label, a 2-pixel gap, bullet, a 2-pixel gap and value make up the returned width.
        // Example: label 30, value 20 and bullet 8 give 62, and with align 1 x moves left by 31.
        int totalWidth = getStringWidth(font, label) + getStringWidth(font, value) + w + 4;
        if (align == 1) {
            x -= totalWidth / 2;
        }
        drawString(font, graphics, label, x, y + height / 2, 6);
        int ix = x + (getStringWidth(font, label) + 2);
        drawSheetCell(img, graphics, imgRegion, ix, bulletY);
        drawString(font, graphics, value, ix + (w + 2), y + height / 2, 6);

        return totalWidth;
    }

    // Draws a framed panel and renders a label-value pair inside.
    private static void drawFramedLabelPair(Graphics graphics, int x, int y, int width, int height, String label, String value, int state, int color, int imgRegion) {
        drawPanelFrame(graphics, x, y, width, height, state);
        // Text starts 3 pixels inside the frame's left edge and is centered on the panel height,
        // using font textFont.
        drawLabelPair(graphics, x + 3, y, height, label, value, color, imgRegion, textFont);
    }

    // Draws a captioned box with centered label text.
    private static void drawCaptionedBox(Graphics graphics, int x, int y, int width, int height, String label, int state, int textColor) {
        drawPanelFrame(graphics, x, y, width, height, state);
        graphics.setColor(textColor);
        // Anchor 3 is HCENTER|VCENTER in MIDP, which centers the label on the box midpoint.
        drawString(textFont, graphics, label, x + width / 2, y + height / 2, 3);
    }

    // Draws text in a bordered box unless the fade state has reached 65536.
    private static void drawBoxedText(Graphics graphics, int y, String text, int state) {
        // States at or above 65536 draw nothing. itemWidth goes in the width position and
        // itemHeight in the height position, with y as the top.
        if (state < 65536) {
            drawCaptionedBox(graphics, boxX, y, itemWidth, itemHeight, text, state, blendColor(0, 0xF80303, state));
        }
    }

    // Draws the middle span of a tab edge with its corner cells.
    private static void drawTabMiddle(int region, Graphics graphics, int x, int y, int width, boolean onTop, int margin) {
        // The fill runs between the two corner cells. Example: width 170, margin 30 and tabWidth
        // 8 give a fill from x+38 spanning 94 pixels, with corner cells at x+30 and x+132.
        fillRectColor(graphics, x + margin + tabWidth, y, width - margin * 2 - tabWidth * 2, tabHeight, 0xF80303);
        // Top edges use cells 1 then 0 and one border line on the first row; bottom edges use
        // cells 3 then 2 and two border rows at the bottom.
        if (onTop) {
            drawLineColor(graphics, x + margin + tabWidth, y, x + width - margin - tabWidth - 1, y, borderColors[0]);
            drawSheetCell(region, graphics, 1, x + margin, y);
            drawSheetCell(region, graphics, 0, x + width - margin - tabWidth, y);
        } else {
            drawLineColor(graphics, x + margin + tabWidth, y + tabHeight - 1, x + width - margin - tabWidth - 1, y + tabHeight - 1, borderColors[2]);
            drawLineColor(graphics, x + margin + tabWidth, y + tabHeight, x + width - margin - tabWidth - 1, y + tabHeight, borderColors[3]);
            drawSheetCell(region, graphics, 3, x + margin, y);
            drawSheetCell(region, graphics, 2, x + width - margin - tabWidth, y);
        }
    }

    // Draws the two end pieces of a tab edge with their corner cells.
    private static void drawTabSides(int region, Graphics graphics, int x, int y, int width, boolean onTop, int margin) {
        // Only the outer margins on both sides are filled; corner cells run the opposite way from
        // drawTabMiddle, 0 then 1 on top and 2 then 3 on the bottom.
        fillRectColor(graphics, x + 1, y, margin - 1, tabHeight, 0xF80303);
        fillRectColor(graphics, x + width - margin, y, margin - 1, tabHeight, 0xF80303);
        if (onTop) {
            drawLineColor(graphics, x, y + 1, x, y + tabHeight, borderColors[1]);
            drawLineColor(graphics, x + width - 1, y + 1, x + width - 1, y + tabHeight, borderColors[1]);
            drawLineColor(graphics, x + 1, y, x + margin - 1, y, borderColors[0]);
            drawLineColor(graphics, x + width - margin, y, x + width - 2, y, borderColors[0]);
            drawSheetCell(region, graphics, 0, x + margin, y);
            drawSheetCell(region, graphics, 1, x + width - margin - tabWidth, y);
        } else {
            // The lower bottom row is inset one more pixel (x+2, and width-3 on the right), which
            // matches the rounded bottom of drawTabPanel.
            drawLineColor(graphics, x, y, x, y + tabHeight - 2, borderColors[1]);
            drawLineColor(graphics, x + width - 1, y, x + width - 1, y + tabHeight - 2, borderColors[1]);
            drawLineColor(graphics, x + 1, y + tabHeight - 1, x + margin - 1, y + tabHeight - 1, borderColors[2]);
            drawLineColor(graphics, x + 2, y + tabHeight, x + margin - 1, y + tabHeight, borderColors[3]);
            drawLineColor(graphics, x + width - margin, y + tabHeight - 1, x + width - 2, y + tabHeight - 1, borderColors[2]);
            drawLineColor(graphics, x + width - margin, y + tabHeight, x + width - 3, y + tabHeight, borderColors[3]);
            drawSheetCell(region, graphics, 2, x + margin, y);
            drawSheetCell(region, graphics, 3, x + width - margin - tabWidth, y);
        }
    }

    // Draws a wide panel by reusing the tab panel layout with fixed x and width.
    private static void drawWidePanel(Graphics graphics, int x, int y, int width, int height, int flags) {
        // Only y, height and flags are forwarded; x is fixed at 3 and width at 170, covering
        // columns 3 to 172, and the margin is never centered.
        drawTabPanel(graphics, 3, y, 170, height, flags, false);
    }

    // Draws a tabbed panel with top/bottom controls and a fixed border style.
    private static void drawTabPanel(Graphics graphics, int x, int y, int width, int height, int flags, boolean centered) {
        // Sheet 21 holds the corner cells shared by both edge helpers.
        int img = ensureSheet(21);
        // A height of 0 or less skips the body and draws only the edge pieces; the second bottom
        // row is inset by 2, which rounds the lower corners.
        if (height > 0) {
            fillRectColor(graphics, x + 1, y + 1, width - 2, height - 3, 0xF80303);
            drawLineColor(graphics, x + 1, y, x + width - 2, y, borderColors[0]);
            drawLineColor(graphics, x + width - 1, y + 1, x + width - 1, y + height - 3, borderColors[1]);
            drawLineColor(graphics, x, y + 1, x, y + height - 3, borderColors[1]);
            drawLineColor(graphics, x + 1, y + height - 2, x + width - 2, y + height - 2, borderColors[2]);
            drawLineColor(graphics, x + 2, y + height - 1, x + width - 3, y + height - 1, borderColors[3]);
        }
        // Centering shrinks the top margin to (width - 2*tabHeight - captionWidth)/2, clamped to
        // 0..30. Example: width 170 and tabHeight 10 give 30 when captionWidth is 90 and 20 when
        // it is 110; the bottom edge always uses 30.
        int margin = 30;
        if (centered) {
            margin = min(max(0, (width - 2 * tabHeight - captionWidth) / 2), 30);
        }
        // Bit 4 wins over bit 2 on the top, and 0x10 over 8 on the bottom. Top pieces start
        // tabHeight-1 rows above y, so they overlap the body's top row; bottom pieces overlap
        // its last two rows.
        if ((flags & 4) != 0) {
            drawTabSides(img, graphics, x, y - tabHeight + 1, width, true, margin);
        } else if ((flags & 2) != 0) {
            drawTabMiddle(img, graphics, x, y - tabHeight + 1, width, true, margin);
        }
        if ((flags & 0x10) != 0) {
            drawTabSides(img, graphics, x, y + height - 2, width, false, 30);
        } else if ((flags & 8) != 0) {
            drawTabMiddle(img, graphics, x, y + height - 2, width, false, 30);
        }
    }

    // Draws a triangle growing one pixel per column, with an end cap unless it is solid.
    private static void drawArrow(Graphics graphics, int x, int step, int centerY, int length, boolean useLight, int stateColor) {
        // Light mode uses one color, blended with 0, for both outline and interior. Otherwise
        // arrowColors[1] outlines, arrowColors[2] fills and arrowColors[3] caps.
        int c1 = 0;
        int c2 = 0;
        if (useLight) {
            int color = blendColor(arrowColors[0], 0, stateColor);
            c2 = color;
            c1 = color;
        } else {
            c1 = blendColor(arrowColors[1], 0xF80303, stateColor);
            c2 = blendColor(arrowColors[2], 0xF80303, stateColor);
        }
        // Column i spans centerY-i to centerY+i, so there are length/2+1 columns, and a negative
        // step draws leftward. Example: length 6 gives columns 1, 3, 5 and 7 tall, then a 7-pixel
        // cap at the next x.
        for (int i = 0; i <= length / 2; ++i) {
            drawLineColor(graphics, x, centerY - i, x, centerY + i, c1);
            if (i > 0) {
                drawLineColor(graphics, x, centerY - i + 1, x, centerY + i - 1, c2);
            }
            x += step;
        }
        if (!useLight) {
            drawLineColor(graphics, x, centerY - length / 2, x, centerY + length / 2, blendColor(arrowColors[3], 0xF80303, stateColor));
        }
    }

    // Screen height left between the bottom bar and the padded top area.
    private static int getContentHeight() {
        // 206 minus bottomMargin, titleHeight and two 3-pixel gaps. Example: bottomMargin 20 and
        // titleHeight 14 give 206-20-20 = 166.
        return 206 - bottomMargin - (3 + titleHeight + 3);
    }

    // Takes the highest free slot for the given type; returns -1 if none is free.
    private static int allocSlot(int type) {
        // The pre-decrement scans 10 down to 0, so the highest free slot wins; when none is free,
        // the loop ends with i at -1, which is returned. childIndex is not reset here.
        int i = 11;
        while (--i >= 0) {
            if (commandTypes[i] != 0) {
                continue;
            }
            commandTypes[i] = type;
            commandArgs[i] = -1;
            break;
        }
        return i;
    }

    // Releases a slot, first releasing the child slot of a type 3 entry.
    private static void freeSlot(int slot) {
        // Type 3 children are freed first and recursively, so a chain goes down together;
        // commandArgs is left as is, because allocSlot overwrites it on reuse.
        if (commandTypes[slot] == 3 && childIndex[slot] != -1) {
            freeSlot(childIndex[slot]);
            childIndex[slot] = -1;
        }
        commandTypes[slot] = 0;
    }

/*
 * Renders one frame of whichever screen commandTypes selects for the given index, drawing straight
 * onto the MIDlet's Graphics. The in-race screen builds a camera from the first racer and paints a
 * sky gradient and a scrolling backdrop. It then walks the track from 15 units ahead back toward
 * the camera, drawing walls, ground, trackside markers and racers slice by slice, and finally
 * overlays speed, rank, lap, timer, gauges and start lights. Other screens draw menus, a text
 * entry box, loading bars and lists, and one screen type paints a background and then recursively
 * paints a child screen. All state lives in static fields shared with the rest of the class, so
 * the world tables, actors and timers must be filled before the first paint.
 */

    /**
     * Dispatches on commandTypes[index]; a type with no case draws nothing. Type 3 calls itself
     * with childIndex[index], so the index tables must not form a cycle or the recursion never
     * ends.
     */
    private static void paintCommand(int index, Graphics graphics) {
        switch (commandTypes[index]) {
            case 1:
                {
                    // The camera follows the player: 1.5 units (98304) above its heightPos value
                    // and one unit (65536) behind its trackPos.
                    Racer player = actors[0];
                    cameraPos[0] = player.lanePos;
                    cameraPos[1] = player.heightPos + 98304;
                    cameraPos[2] = player.trackPos - 65536;
                    updateCamera(player);
                    // Set before any world drawing and cleared again once the world is done; the
                    // HUD that follows is drawn through graphics instead.
                    canvas = graphics;
                    // Backdrop layers for the current track as triples of image id, vertical
                    // offset below the horizon, and a 16.16 scroll factor.
                    int[] layers = colorSchemes[paletteIndex * 2 + 1];
                    int[] horizon;
                    // The horizon row is where a point 15 units (983040) ahead of the camera
                    // projects, and the gradient fills every row above it.
                    projectPoint(horizon = new int[2], new int[]{0, 0, cameraPos[2] + 983040});
                    int horizonY = horizon[1];
                    int skyFrom = skyTopColor;
                    int skyTo = skyHorizonColor;
                    // sky gradient above the horizon, channels kept in 16.16 fixed point
                    int red = skyFrom & 0xff0000;
                    // Each channel sits in bits 16 to 23 so the per-row steps keep a fraction:
                    // with red going from 0x20 to 0xA0 over 64 rows, the step is 0x800000 / 64 =
                    // 0x20000, two levels per row. The divisions need horizonY to be nonzero.
                    int green = (skyFrom & 0xff00) << 8;
                    int blue = (skyFrom & 0xff) << 16;
                    int redEnd = skyTo & 0xff0000;
                    int greenEnd = (skyTo & 0xff00) << 8;
                    int blueEnd = (skyTo & 0xff) << 16;
                    int redStep = (redEnd - red) / horizonY;
                    int greenStep = (greenEnd - green) / horizonY;
                    int blueStep = (blueEnd - blue) / horizonY;
                    for (int row = 0; row < horizonY; row++) {
                        // Shifting right then left by 16 drops each channel's fraction before the
                        // three are packed back into one RGB value.
                        drawHLine(0, 175, row, red >> 16 << 16 | green >> 16 << 8 | blue >> 16);
                        red += redStep;
                        green += greenStep;
                        blue += blueStep;
                    }
                    int cameraZ;
                    // The camera z is unwrapped: lap counts whole track lengths and wrappedZ is
                    // the position within the current lap.
                    int lap = getLapIndex(cameraZ = cameraPos[2]);
                    int wrappedZ;
                    // The player's lastSection is passed as the search hint for the section
                    // holding wrappedZ.
                    int section = findSection(wrappedZ = modPositive(cameraZ, 0, trackLength), actors[0].lastSection);
                    int scroll;
                    // With equal key values at both ends, the scroll is interpolated straight from
                    // sectionHeadings. Otherwise the distance into the section is multiplied by the
                    // sum of the start value and the value interpolated at wrappedZ, a
                    // trapezoid-style accumulation subtracted from the section's starting scroll.
                    if (sectionCurves[section] == sectionCurves[section + 1]) {
                        scroll = interpolate(sectionStarts[section], sectionStarts[section + 1], sectionHeadings[section], sectionHeadings[section + 1], wrappedZ);
                    } else {
                        int drop = multiplyFixed(multiplyFixed(6553, wrappedZ - sectionStarts[section]),
                                interpolate(sectionStarts[section], sectionStarts[section + 1], sectionCurves[section], sectionCurves[section + 1], wrappedZ) + sectionCurves[section]);
                        scroll = sectionHeadings[section] - drop;
                    }
                    // background layers scroll horizontally with the track position
                    int parallax = 73 * (scroll + lap * sectionHeadings[sectionCount - 1]);
                    // Adding lap times the last sectionHeadings entry makes the scroll keep growing
                    // across laps instead of jumping back at the start line.
                    for (int layer = 0; layer < layers.length / 3; layer++) {
                        int layerY = 176 * layers[layer * 3 + 1] / 176;
                        int shift = multiplyFixed(parallax, layers[layer * 3 + 2]) >> 16;
                        int image;
                        int width = getImageWidth(image = loadImage(layers[layer * 3]));
                        // Tiles repeat across the width, and starting at shift % width - width
                        // puts the first tile at or left of column 0. For width 64 and shift 100,
                        // tiles start at -28, 36, 100 and 164.
                        for (int x = shift % width - width; x < 176; x += width) {
                            drawImage(image, canvas, x, horizonY + layerY, 36);
                        }
                    }
                    // Curvature is read once at the camera and reused for every slice, so the
                    // whole visible road bends by one shared offset per depth.
                    int curvature = curvatureAt(cameraPos[2], actors[0].lastSection);
                    // farZ is the moving far edge of the remaining road, while drawZ stays at the
                    // starting far point for the marker and actor lookups.
                    int farZ = cameraPos[2] + 983040;
                    int drawZ = cameraPos[2] + 983040;
                    // lapOffset is the unwrapped start of the lap holding farZ; every per-lap z
                    // (key times, markers, actors) gets it added before being compared with slice
                    // depths.
                    int lapOffset = getLapIndex(farZ) * trackLength;
                    int drawSection = findSection(farZ, actors[0].lastSection);
                    int marker;
                    // Without markers the index is forced to 0, and the marker branches below stay
                    // off through hasMarkers.
                    markerHint = marker = hasMarkers ? findSegment(drawZ, markerHint) : 0;
                    int wrappedFar = modPositive(drawZ, 0, trackLength);
                    drawOrder = new int[actors.length];
                    drawDistances = new int[actors.length];
                    for (int k = 0; k < actors.length; k++) {
                        // Distance from the far point back to each actor, wrapped into one lap, so
                        // the actor furthest ahead of the camera has the smallest key.
                        drawDistances[k] = modPositive(wrappedFar - actors[k].trackPos, 0, trackLength);
                        drawOrder[k] = k;
                    }
                    sortIndicesByValue(drawOrder, drawDistances);
                    // The first actor to meet the slices; the walk sets actorIndex to -1 once
                    // every actor has been visited.
                    int actorIndex = drawOrder[0];
                    // offsetX is the lateral road shift at the near edge of the current slice;
                    // computing it first at farZ gives the first slice a matching far shift.
                    int offsetX = curveOffset(farZ - cameraPos[2], curvature);
                    // the road is drawn back to front, one slice per step
                    while (farZ > cameraPos[2] + 32768) {
                        // Slices stop half a unit (32768) before the camera, which keeps every
                        // depth difference at least 32768 and the reciprocal divisions away from
                        // zero. Each outer pass covers one section, from farZ back to its start
                        // key time or to that near limit if it comes first.
                        int sectionEnd = max(sectionStarts[drawSection] + lapOffset, cameraPos[2] + 32768);
                        int actorZ = 0;
                        int nearZ;
                        // Slices end on whole-unit boundaries: from z = 3.5 units (229376) the
                        // mask gives 3.0, and from an exact 3.0 the next step goes to 2.0.
                        for (int z = farZ; z > sectionEnd; z = nearZ) {
                            if ((z & 0xffff) == 0) {
                                nearZ = max(z - 65536, sectionEnd);
                            } else {
                                nearZ = max(z & ~0xffff, sectionEnd);
                            }
                            // A marker lying inside the slice shortens it to end exactly at the
                            // marker's depth, so the equality test in the marker loop below
                            // matches it.
                            if (hasMarkers && marker >= 0 && z > markerPos[marker] + lapOffset) {
                                nearZ = max(nearZ, markerPos[marker] + lapOffset);
                            }
                            // The next actor's depth also ends a slice, and actorZ is kept for the
                            // actor loop that runs after the geometry.
                            if (actorIndex >= 0 && (actorZ = modPositive(actors[actorIndex].trackPos, 0, trackLength) + lapOffset) <= z) {
                                nearZ = max(nearZ, actorZ);
                            }
                            int farOffset = offsetX;
                            // Each slice reuses the previous near shift as its far shift, so
                            // adjacent slices share their edges exactly.
                            offsetX = curveOffset(nearZ - cameraPos[2], curvature);
                            int[] entries = sectionElements[drawSection];
                            for (int entry = 0; entry < entries.length; entry++) {
                                // Node position 1 is never drawn by this loop.
                                if (entry != 1) {
                                    if (elementKinds[entries[entry]] == 1) {
                                        // vertical wall, filled column by column
                                        int nearX = getLeftEdge(drawSection, nearZ, entry) + offsetX;
                                        // Wall x at each depth is the entry's left edge there plus
                                        // the curve shift for that depth.
                                        int farX = getLeftEdge(drawSection, z, entry) + farOffset;
                                        int height = elementHeights[entries[entry]];
                                        int texture = elementTextures[entries[entry]];
                                        int nearBottom = projectY(0, nearZ);
                                        // Wall tops are raised two pixels above the projected
                                        // height.
                                        int nearTop = projectY(height, nearZ) - 2;
                                        int farBottom = projectY(0, z);
                                        int farTop = projectY(height, z) - 2;
                                        int nearScreenX = projectX(nearX, nearZ);
                                        int farScreenX;
                                        // A wall seen edge-on projects to a single column and is
                                        // skipped, which also keeps the per-column step divisors
                                        // nonzero.
                                        if ((farScreenX = projectX(farX, z)) != nearScreenX) {
                                            int left = clamp(min(nearScreenX, farScreenX), 0, 176);
                                            int right = clamp(max(nearScreenX, farScreenX), 0, 176);
                                            // 1073741824 / (dz >> 2) equals 2^32 / dz, the
                                            // reciprocal depth in 16.16: one unit ahead (65536)
                                            // gives 65536, and four units gives 16384. Reciprocal
                                            // depth is linear across the screen, so it is stepped
                                            // per column and inverted again for shading.
                                            int nearDepth = 1073741824 / (nearZ - cameraPos[2] >> 2);
                                            int farDepth = 1073741824 / (z - cameraPos[2] >> 2);
                                            int depth = interpolate(farScreenX, nearScreenX, farDepth, nearDepth, left);
                                            int depthStep = (farDepth - nearDepth) / (farScreenX - nearScreenX);
                                            int bottom = interpolate(farScreenX, nearScreenX, farBottom << 16, nearBottom << 16, left);
                                            int bottomStep = (farBottom - nearBottom << 16) / (farScreenX - nearScreenX);
                                            int top = interpolate(farScreenX, nearScreenX, farTop << 16, nearTop << 16, left);
                                            int topStep = (farTop - nearTop << 16) / (farScreenX - nearScreenX);
                                            // The stripe index is the floor of nearZ over the
                                            // stripe length. For negative z the (nearZ + 1) / len
                                            // - 1 form rounds down where Java division would round
                                            // toward zero: nearZ = -1 with length 65536 gives -1,
                                            // not 0.
                                            int stripe = modPositive(nearZ >= 0 ? nearZ / stripeLengths[texture] : (nearZ + 1) / stripeLengths[texture] - 1, 0,
                                                    stripeColors[texture].length);
                                            for (int column = left; column < right; column++) {
                                                // Inverting the stepped reciprocal recovers the
                                                // depth at this column, and applyFog uses it to shade
                                                // the stripe's base colour.
                                                int distance = 1073741824 / (depth >> 2);
                                                int color = applyFog(stripeColors[texture][stripe], distance);
                                                canvas.setColor(color);
                                                depth += depthStep;
                                                // Top and bottom advance in 16.16 and are truncated
                                                // to pixels only when drawn.
                                                canvas.drawLine(column, top >> 16, column, bottom >> 16);
                                                bottom += bottomStep;
                                                top += topStep;
                                            }
                                        }
                                    } else {
                                        int left = getLeftEdge(drawSection, nearZ, entry);
                                        int right = getRightEdge(drawSection, nearZ, entry);
                                        // Edges of exactly plus and minus 100 units (6553600) mark
                                        // a band that fills the whole width, so whole rows are
                                        // drawn without the curve shift or any edge interpolation.
                                        if (left == -6553600 && right == 6553600) {
                                            // full-width ground band
                                            int texture = elementTextures[entries[entry]];
                                            int nearY = projectY(0, nearZ);
                                            int farY;
                                            // Only the rows between the two projected depths are
                                            // filled; a band that projects to a single row is
                                            // skipped, keeping the depth step divisor nonzero.
                                            if ((farY = projectY(0, z)) != nearY) {
                                                int top = clamp(min(nearY, farY), 0, 206);
                                                int bottom = clamp(max(nearY, farY), 0, 206);
                                                int stripe = modPositive(nearZ >= 0 ? nearZ / stripeLengths[texture] : (nearZ + 1) / stripeLengths[texture] - 1, 0, stripeColors[texture].length);
                                                int nearDepth = 1073741824 / (nearZ - cameraPos[2] >> 2);
                                                int farDepth = 1073741824 / (z - cameraPos[2] >> 2);
                                                int depth = interpolate(farY, nearY, farDepth, nearDepth, top);
                                                int depthStep = (farDepth - nearDepth) / (farY - nearY);
                                                for (int row = top; row < bottom; row++) {
                                                    int distance = 1073741824 / (depth >> 2);
                                                    int color = applyFog(stripeColors[texture][stripe], distance);
                                                    depth += depthStep;
                                                    drawHLine(0, 175, row, color);
                                                }
                                            }
                                        } else {
                                            // flat surface between two edges, filled row by row
                                            int nearLeft = left + offsetX;
                                            // The near edges reuse the values already read above
                                            // plus this slice's shift, while the far edges are
                                            // read again at z with the previous shift.
                                            int nearHeight = elementHeights[entries[entry]];
                                            int farLeft = getLeftEdge(drawSection, z, entry) + farOffset;
                                            int farRight = getRightEdge(drawSection, z, entry) + farOffset;
                                            int farHeight = elementHeights[entries[entry]];
                                            int texture = elementTextures[entries[entry]];
                                            int nearRight = right + offsetX;
                                            int nearLeftX = projectX(nearLeft, nearZ);
                                            int nearRightX = projectX(nearRight, nearZ);
                                            int farLeftX = projectX(farLeft, z);
                                            int farRightX = projectX(farRight, z);
                                            int nearY = projectY(nearHeight, nearZ);
                                            int farY;
                                            // Rows run from the upper projected edge to the lower
                                            // one, and left and right x each move by their own
                                            // 16.16 step per row, giving a trapezoid.
                                            if ((farY = projectY(farHeight, z)) != nearY) {
                                                int nearDepth = 1073741824 / (nearZ - cameraPos[2] >> 2);
                                                int farDepth = 1073741824 / (z - cameraPos[2] >> 2);
                                                int top = clamp(min(nearY, farY), 0, 206);
                                                int bottom = clamp(max(nearY, farY), 0, 206);
                                                int depth = interpolate(farY, nearY, farDepth, nearDepth, top);
                                                int depthStep = (farDepth - nearDepth) / (farY - nearY);
                                                int leftEdge = interpolate(farY, nearY, farLeftX << 16, nearLeftX << 16, top);
                                                int leftStep = (farLeftX - nearLeftX << 16) / (farY - nearY);
                                                int rightEdge = interpolate(farY, nearY, farRightX << 16, nearRightX << 16, top);
                                                int rightStep = (farRightX - nearRightX << 16) / (farY - nearY);
                                                int stripe = modPositive(nearZ >= 0 ? nearZ / stripeLengths[texture] : (nearZ + 1) / stripeLengths[texture] - 1, 0,
                                                        stripeColors[texture].length);
                                                for (int row = top; row < bottom; row++) {
                                                    int distance = 1073741824 / (depth >> 2);
                                                    int color = applyFog(stripeColors[texture][stripe], distance);
                                                    canvas.setColor(color);
                                                    depth += depthStep;
                                                    // The right edge is exclusive, so one pixel is taken
                                                    // off before drawing.
                                                    canvas.drawLine(leftEdge >> 16, row, (rightEdge >> 16) - 1, row);
                                                    leftEdge += leftStep;
                                                    rightEdge += rightStep;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (hasMarkers) {
                                // Every marker whose depth equals the slice's near edge is drawn,
                                // stepping backward through the markers cyclically so that several
                                // markers at one depth are all caught.
                                for (; markerPos[marker] + lapOffset == nearZ; marker = modPositive(marker - 1, 0, markerCount)) {
                                    if (markerTypes[marker] == 1) {
                                        int left = markerX[marker * 2] + offsetX;
                                        int right = markerX[marker * 2 + 1] + offsetX;
                                        int top = markerY[marker * 2 + 1];
                                        int bottom = markerY[marker * 2];
                                        int markerZ = markerPos[marker] + lapOffset;
                                        int color = markerColors[marker];
                                        int[] topLeft = new int[2];
                                        int[] bottomRight = new int[2];
                                        // The rectangle is drawn between the projections of its
                                        // top-left and bottom-right corners at the marker's depth.
                                        projectPoint(topLeft, new int[]{left, top, markerZ});
                                        projectPoint(bottomRight, new int[]{right, bottom, markerZ});
                                        fillRectColor(canvas, topLeft[0], topLeft[1], bottomRight[0] - topLeft[0], bottomRight[1] - topLeft[1], color);
                                    } else if (markerTypes[marker] == 0) {
                                        int spriteX = markerX[marker * 2] + offsetX;
                                        int markerZ = markerPos[marker] + lapOffset;
                                        byte shape = markerShapes[marker];
                                        byte frame = markerFrames[marker];
                                        int shapeHeight = shapeTable[shape][1];
                                        int[] screen;
                                        // The sprite is anchored at half the shape's height and
                                        // then centred on that projected point.
                                        projectPoint(screen = new int[2], new int[]{spriteX, shapeHeight / 2, markerZ});
                                        // pick a sprite size by distance
                                        int scale;
                                        int level;
                                        // Scale is the 16.16 reciprocal depth, so nearer markers
                                        // get lower levels. At 10 units ahead the scale is 6553,
                                        // giving level 4; at 2 units it is 32768, giving level 0.
                                        if ((scale = 1073741824 / (markerZ - cameraPos[2] >> 2)) < 7864) {
                                            level = 4;
                                        } else if (scale < 11141) {
                                            level = 3;
                                        } else if (scale < 17694) {
                                            level = 2;
                                        } else if (scale < 31457) {
                                            level = 1;
                                        } else {
                                            level = 0;
                                        }
                                        int sheet;
                                        // Each shape owns five consecutive sheets starting at 28,
                                        // one per size level.
                                        int width = getSheetCellWidth(sheet = ensureSheet(28 + shape * 5 + level));
                                        int height = getSheetCellHeight(sheet);
                                        int spriteLeft = screen[0] - width / 2;
                                        int spriteTop = screen[1] - height / 2;
                                        drawSheetCell(sheet, canvas, frame, spriteLeft, spriteTop);
                                    }
                                }
                            }
                            // All actors whose unwrapped depth equals this slice's near edge are
                            // drawn here, in drawOrder.
                            while (actorIndex >= 0 && actorZ == nearZ) {
                                Racer racer = actors[actorIndex];
                                // An actor with invisible set is not drawn, but the walk still
                                // advances past it.
                                if (!racer.invisible) {
                                    int racerX = racer.lanePos + offsetX;
                                    int racerY = racer.heightPos;
                                    int racerZ = racer.trackPos;
                                    int sheet;
                                    int width = getSheetCellWidth(sheet = ensureSheet(58));
                                    int height = getSheetCellHeight(sheet);
                                    // The player uses sheet 58, framed by steerFrame and anchored
                                    // bottom-centre at its projected position.
                                    if (racer == actors[0]) {
                                        int[] screen;
                                        projectPoint(screen = new int[2], new int[]{racerX, racerY, racerZ});
                                        int frame = racer.steerFrame();
                                        drawSheetCell(sheet, canvas, frame, screen[0] - width / 2, screen[1] - height);
                                    } else {
                                        int scale;
                                        // Other racers beyond the 5242 scale cutoff are not drawn.
                                        // Closer ones pick one of six images starting at 13, with
                                        // level 0 the nearest.
                                        if ((scale = 1073741824 / (racerZ - cameraPos[2] >> 2)) >= 5242) {
                                            int level;
                                            if (scale < 10485) {
                                                level = 5;
                                            } else if (scale < 15728) {
                                                level = 4;
                                            } else if (scale < 22282) {
                                                level = 3;
                                            } else if (scale < 35389) {
                                                level = 2;
                                            } else if (scale < 48496) {
                                                level = 1;
                                            } else {
                                                level = 0;
                                            }
                                            // The height of sheet 58 is converted to world units
                                            // with the divisor 73, and half of it lifts the
                                            // projected point, so the image is centred on the
                                            // racer's middle rather than its base.
                                            int lift = (height << 16) / 73;
                                            int[] screen;
                                            projectPoint(screen = new int[2], new int[]{racerX, racerY + lift / 2, racerZ});
                                            int image;
                                            int imageWidth = getImageWidth(image = loadImage(level + 13));
                                            int imageHeight = getImageHeight(image);
                                            drawImage(image, canvas, screen[0] - imageWidth / 2, screen[1] - imageHeight / 2, 20);
                                        }
                                    }
                                }
                                int current = actorIndex;
                                int position;
                                // Finds the current actor's position in drawOrder and moves to the
                                // next entry. After the last entry actorIndex becomes -1 and
                                // actorZ is left unchanged.
                                for (position = 0; drawOrder[position] != current; position++) {}
                                if ((actorIndex = position == actors.length - 1 ? -1 : drawOrder[position + 1]) >= 0) {
                                    actorZ = modPositive(actors[actorIndex].trackPos, 0, trackLength) + lapOffset;
                                }
                            }
                        }
                        // The next section starts where this one ended. Stepping back past section
                        // 0 moves back one lap, so lapOffset drops by trackLength before the
                        // section index wraps to the last of the sectionCount - 1 sections.
                        farZ = sectionEnd;
                        if (drawSection == 0) {
                            lapOffset -= trackLength;
                        }
                        drawSection = modPositive(drawSection - 1, 0, sectionCount - 1);
                    }
                    if (rainOn) {
                        // falling streaks, drawn in groups of 40 with growing length
                        int length = 1;
                        // 320 streaks are drawn in eight groups of 40, from index 319 down. The
                        // first group has length 1 and colour rainColors[7]; each later group adds
                        // one to the length and reads rainColors and rainSpeeds one index lower,
                        // ending at length 8 with index 0.
                        int color = rainColors[7];
                        int remaining = 40;
                        // Fall speed is rainSpeeds scaled by tickMillis over 1000, and never below
                        // 1, so streaks always move.
                        int fallSpeed = max(1, rainSpeeds[7] * tickMillis() / 1000);
                        int drop = 320;
                        while (--drop >= 0) {
                            int dropX = rainX[drop];
                            int dropY = rainY[drop];
                            int dropEnd = rainY[drop] + length;
                            canvas.setColor(color);
                            canvas.drawLine(dropX, dropY, dropX, dropEnd);
                            rainY[drop] += fallSpeed;
                            // A streak that passes row 206 restarts at a random column, with its
                            // new y drawn from 0 up to the group's fall speed.
                            if (rainY[drop] > 206) {
                                rainY[drop] = randomRange(effectRandom, 0, fallSpeed);
                                rainX[drop] = randomRange(effectRandom, 0, 176);
                            }
                            // The length != 8 check stops the growth, so the index 8 - length
                            // never goes below 0.
                            if (--remaining == 0 && length != 8) {
                                length++;
                                color = rainColors[8 - length];
                                remaining = 40;
                                fallSpeed = max(1, rainSpeeds[8 - length] * tickMillis() / 1000);
                            }
                        }
                    }
                    canvas = null;
                    int font = loadFont(60);
                    int hud;
                    int hudWidth = getImageWidth(hud = loadImage(9));
                    int hudHeight = getImageHeight(hud);
                    int hudX = (176 - hudWidth) / 2;
                    drawImage(hud, graphics, hudX, 2, 20);
                    // Speed is multiplied by 20 (1310720 in 16.16) and its fraction dropped before
                    // display.
                    int speed = multiplyFixed((player = actors[0]).speed, 1310720) >> 16;
                    drawString(font, graphics, new StringBuffer().append("").append(speed).toString(), hudX + hudWidth - 14, 25, 24);
                    int rank = player.rank();
                    drawString(font, graphics, new StringBuffer().append("").append(rank).toString(), hudX + 32, 9, 24);
                    drawString(font, graphics, new StringBuffer().append("").append(totalLaps).toString(), hudX + hudWidth - 15, 9, 20);
                    // The lap figure is capped at totalLaps, the value drawn just before it.
                    int shownLap = min(player.currentLap(), totalLaps);
                    drawString(font, graphics, new StringBuffer().append("").append(shownLap).toString(), hudX + hudWidth - 31, 9, 20);
                    drawString(font, graphics, formatTime(raceTime), hudX + 46, 8, 20);
                    // divideFixed gives a 16.16 ratio, and the drawn width is the image width
                    // times that ratio, shifted right by 16: half fuel on a 40-pixel bar shows 20
                    // pixels.
                    int boostRatio = divideFixed(player.fuelLevel, player.maxFuel);
                    int boostX = hudX + 13;
                    int boostBar;
                    int boostHeight = getImageHeight(boostBar = loadImage(10));
                    drawImageRegion(boostBar, graphics, 0, 0, getImageWidth(boostBar) * boostRatio >> 16, boostHeight, boostX, 25, 20);
                    // The energy gauge is also measured against maxFuel.
                    int energyRatio = divideFixed(player.energy, player.maxFuel);
                    int energyX = hudX + 26;
                    int energyBar;
                    int energyHeight = getImageHeight(energyBar = loadImage(11));
                    drawImageRegion(energyBar, graphics, 0, 0, getImageWidth(energyBar) * energyRatio >> 16, energyHeight, energyX, 34, 20);
                    // Start lights show during cue 1 and while raceTime is below 800. During the
                    // cue, light i is lit while i < raceStateTime / 800, so raceStateTime 2000
                    // lights the first two; otherwise every light uses frame 2.
                    if (raceState == 1 || raceTime < 800) {
                        int lights;
                        int lightWidth = getSheetCellWidth(lights = ensureSheet(22));
                        int lightHeight = getSheetCellHeight(lights);
                        int lightX = (176 - lightWidth * 4) / 2;
                        int lightY = hudHeight + 2;
                        for (int light = 0; light < 4; light++) {
                            int state;
                            if (raceState == 1) {
                                state = light < raceStateTime / 800 ? 1 : 0;
                            } else {
                                state = 2;
                            }
                            drawSheetCell(lights, graphics, state, lightX, lightY);
                            // Each light is drawn twice, the second copy one cell height lower.
                            drawSheetCell(lights, graphics, state, lightX, lightY + lightHeight);
                            lightX += lightWidth;
                        }
                    }
                    // The drift badge and its timer are hidden while a message panel is shown,
                    // since that panel is drawn further down.
                    if (player.refueling && !isMessageShown()) {
                        int badge;
                        int badgeWidth = getImageWidth(badge = loadImage(12));
                        int badgeHeight = getImageHeight(badge);
                        int frameWidth = badgeWidth + 8;
                        int frameHeight = badgeHeight + 5 + 3;
                        int frameX = (176 - frameWidth) / 2;
                        int frameY = hudHeight + 2 - 1;
                        drawPanel(graphics, frameX, frameY, frameWidth, frameHeight);
                        drawImage(badge, graphics, frameX + 4, frameY + 5, 20);
                        int fontHeight = getFontHeight(font);
                        String time = formatTime(player.refuelTime);
                        int timeWidth = getStringWidth(font, time) + 16;
                        int timeHeight = fontHeight + 4;
                        int timeX = (176 - timeWidth) / 2;
                        int timeY = frameY + frameHeight + 1;
                        drawPanel(graphics, timeX, timeY, timeWidth, timeHeight);
                        drawString(font, graphics, time, timeX + 8, timeY + 2, 20);
                    }
                    int bonus;
                    // drawSideShade is called only when the bonus is positive.
                    if ((bonus = actors[0].crashShade()) > 0) {
                        drawSideShade(graphics, bonus);
                    }
                    if (isMessageShown()) {
                        paintPages(graphics);
                        int icon;
                        int iconX = 3 + (30 - getSheetCellWidth(icon = ensureSheet(20))) / 2;
                        // The message icon sits in the footer, centred in a 30-pixel slot that
                        // starts at x = 3.
                        int iconY = 206 - bottomMargin + footerOffset;
                        drawSheetCell(icon, graphics, softKeyCell(2), iconX, iconY);
                    }
                    return;
                }
            case 2:
                paintList(graphics);
                return;
            case 3:
                {
                    drawTiledBackground(graphics);
                    // The title pulses between two colours through transitionProgressFor(8). With
                    // captionIcon set it scrolls; otherwise it is centred at x 88. captionWidth
                    // gets the value drawLabelRow returns or the title's width, and 0 when there is
                    // no title.
                    if (captionText != null) {
                        int color = blendColor(16777215, 2302755, transitionProgressFor(8));
                        int font = loadFont(59);
                        if (captionIcon != -1) {
                            captionWidth = drawLabelRow(graphics, 88, 3, getFontHeight(font), subtitleText, captionText, color, captionIcon, font, 1);
                        } else {
                            graphics.setColor(color);
                            drawString(font, graphics, captionText, 88, 3, 17);
                            captionWidth = getStringWidth(font, captionText);
                        }
                    } else {
                        captionWidth = 0;
                    }
                    if (childIndex[index] != -1) {
                        // The child screen is painted over this background before the soft keys,
                        // so the keys stay on top.
                        paintCommand(childIndex[index], graphics);
                    }
                    if (shapeData[index][0] != -1) {
                        drawSoftKey(graphics, shapeData[index][0], 4);
                    }
                    if (shapeData[index][1] != -1) {
                        drawSoftKey(graphics, shapeData[index][1], 8);
                    }
                    return;
                }
            case 4:
                {
                    int pulse = transitionProgressFor(8);
                    int top = 3 + titleHeight + 3;
                    int height = getContentHeight();
                    // The panel's y is its top plus easeOffset of its full extent and
                    // transitionProgressFor(2), the same placement cases 9 and 10 use.
                    int panelY = top + easeOffset(top + height + tabHeight, transitionProgressFor(2));
                    drawTabPanel(graphics, 3, panelY, 170, height, 44, true);
                    int innerY = panelY + 5;
                    int innerHeight = height - 10;
                    int font;
                    int fontHeight = getFontHeight(font = loadFont(59));
                    int inputY;
                    // The input line is centred in the panel's inner area, and the prompt sits one
                    // font height plus two pixels above it.
                    int titleY = (inputY = innerY + (innerHeight - fontHeight) / 2) - 2 - fontHeight;
                    int titleX = (176 - getStringWidth(font, promptText)) / 2;
                    graphics.setColor(blendColor(16777215, 16253699, pulse));
                    drawString(font, graphics, promptText, titleX, titleY, 20);
                    String text = textBuffer.toString();
                    int textX = (176 - getStringWidth(font, text)) / 2;
                    drawBoxedText(graphics, inputY, text, pulse);
                    inputY += 3;
                    int caret = caretPos;
                    // The caret covers the character at caretPos, or a space when the caret is
                    // past the end, plus one pixel. Its x adds the width of the text before the
                    // caret to the centred start textX.
                    int caretWidth = getCharWidth(font, caret < text.length() ? text.charAt(caret) : ' ') + 1;
                    int caretX = textX + getStringWidth(font, text.substring(0, caret));
                    // blinking caret
                    if ((blinkTimer / 200 & 1) != 0) {
                        // blinkTimer / 200 changes parity every 200: 250 gives 1 and shows the
                        // caret, while 450 gives 2 and hides it.
                        fillRectColor(graphics, caretX, inputY, caretWidth, getFontHeight(font), blendColor(0, 16253699, pulse));
                    }
                    // Soft keys appear only once some text has been typed.
                    if (textBuffer.toString().length() > 0) {
                        drawSoftKey(graphics, 7, 4);
                        drawSoftKey(graphics, 8, 8);
                    }
                    return;
                }
            case 5:
                {
                    if (loadingStyle == 0) {
                        // Progress spans 146 pixels, and a x of 0 gives an empty bar
                        // instead of a division by zero. With 30 of 60 done the bar is 73 pixels.
                        int progress = queueSize > 0 ? eventsProcessed * 146 / queueSize : 0;
                        fillRectColor(graphics, 0, 0, 176, 206, 16777215);
                        drawImage(loadImage(0), graphics, 88, 103, 3);
                        graphics.setColor(491968);
                        graphics.drawLine(14, 183, 162, 183);
                        graphics.drawLine(14, 192, 162, 192);
                        graphics.drawLine(13, 185, 13, 191);
                        graphics.drawLine(163, 185, 163, 191);
                        graphics.drawLine(14, 184, 162, 184);
                        graphics.drawLine(14, 184, 14, 191);
                        graphics.setColor(7785976);
                        graphics.drawLine(15, 191, 161, 191);
                        graphics.drawLine(162, 185, 162, 191);
                        graphics.setColor(173033);
                        // The filled part starts at x 15 and is progress + 1 wide; the rest of the
                        // track is filled from the next pixel with the remaining width.
                        graphics.fillRect(15, 185, progress + 1, 6);
                        graphics.setColor(16777215);
                        graphics.fillRect(progress + 15 + 1, 185, 146 - progress, 6);
                        return;
                    }
                    if (loadingStyle == 1) {
                        drawTiledBackground(graphics);
                        // The same progress rule as above, on a 156-pixel scale for the framed
                        // bar.
                        int progress = queueSize > 0 ? eventsProcessed * 156 / queueSize : 0;
                        int top = 3 + (bodyHeight - 18) / 2;
                        int frameY = top + easeOffset(top + 18 + tabHeight, transitionProgressFor(2));
                        drawWidePanel(graphics, 3, frameY, 170, 18, 8);
                        int barY = frameY + 5;
                        drawLineColor(graphics, 8, barY - 1, 165, barY - 1, loadBarColors[0]);
                        drawLineColor(graphics, 7, barY, 7, barY + 8 - 1, loadBarColors[1]);
                        drawLineColor(graphics, 166, barY, 166, barY + 8 - 1, loadBarColors[1]);
                        drawLineColor(graphics, 8, barY + 8, 165, barY + 8, loadBarColors[2]);
                        drawLineColor(graphics, 8, barY + 8 - 1, 165, barY + 8 - 1, loadBarColors[3]);
                        fillRectColor(graphics, 8, barY, progress + 1, 7, loadBarColors[4]);
                        fillRectColor(graphics, progress + 8 + 1, barY, 158 - progress - 1, 8, loadBarColors[8]);
                        // The highlight lines need at least 3 pixels of fill, since their widths
                        // are progress - 1 starting at x 9.
                        if (progress >= 3) {
                            drawLineColor(graphics, 9, barY + 1, progress + 8 - 1, barY + 1, loadBarColors[5]);
                            fillRectColor(graphics, 9, barY + 2, progress - 1, 2, loadBarColors[6]);
                            fillRectColor(graphics, 9, barY + 2 + 2, progress - 1, 2, loadBarColors[7]);
                        }
                    }
                    return;
                }
            case 6:
                paintPages(graphics);
                return;
            case 7:
                paintTable(graphics);
                return;
            case 8:
                paintSetup(graphics);
                return;
            case 9:
                {
                    int top = 3 + titleHeight + 3;
                    int height = getContentHeight();
                    // The picture is centred on the whole screen rather than on the panel, and the
                    // menu starts two pixels below it.
                    drawWidePanel(graphics, 3, top + easeOffset(top + height + tabHeight, transitionProgressFor(2)), 170, height, bannerPanelFlags);
                    int sheet;
                    int sheetWidth = getSheetCellWidth(sheet = ensureSheet(bannerSheet));
                    int sheetHeight = getSheetCellHeight(sheet);
                    int imageX = (176 - sheetWidth) / 2;
                    int imageY = (206 - sheetHeight) / 2;
                    drawSheetCell(sheet, graphics, bannerIcon, imageX, imageY);
                    int menuY = imageY + sheetHeight + 2;
                    // baseColor and fadeColor are set to the same pair before every menu draw in
                    // this method, in both cases 9 and 10.
                    baseColor = 16777215;
                    fadeColor = 16253699;
                    drawText(graphics, 9, menuY, true, transitionProgressFor(8));
                    return;
                }
            case 10:
                {
                    int top = 3 + titleHeight + 3;
                    int height = getContentHeight();
                    int panelY = top + easeOffset(top + height + tabHeight, transitionProgressFor(2));
                    drawWidePanel(graphics, 3, panelY, 170, height, infoPanelFlags);
                    int listY = panelY + 5;
                    int listHeight = 6 + infoTextHeight;
                    if (infoScrollable) {
                        // The scroll bar takes 16.16 fractions of maxScroll for the first visible
                        // row and the row after the last. When it shows, the list narrows from 158
                        // to 153 pixels to leave room for it at x 168.
                        drawScrollBar(graphics, 168, listY, 5, listHeight, divideFixed(infoScrollTarget, maxScroll()), divideFixed(infoScrollTarget + visibleScroll(), maxScroll()));
                    }
                    int listWidth = infoScrollable ? 153 : 158;
                    drawPanelFrame(graphics, 9, listY, listWidth, listHeight, transitionProgressFor(8));
                    // scrollOffset is copied from infoScroll on every paint.
                    scrollOffset = infoScroll;
                    baseColor = 16777215;
                    fadeColor = 16253699;
                    drawText(graphics, 12, listY + (infoTextHeight - textViewHeight) / 2 + 3, true, transitionProgressFor(8));
                    int rowY = listY + (listHeight + 2);
                    int sheet;
                    int cellHeight = getSheetCellHeight(sheet = ensureSheet(27));
                    int cellWidth = getSheetCellWidth(sheet);
                    // infoFont is passed where the font handle goes for this row's text.
                    int fontHeight = getFontHeight(infoFont);
                    int rowHeight = max(cellHeight, fontHeight);
                    drawPanelFrame(graphics, 9, rowY, listWidth, rowHeight + 6, transitionProgressFor(8));
                    rowY += 3;
                    String label = texts[157];
                    int labelWidth = getStringWidth(infoFont, label);
                    int spaceWidth = getStringWidth(infoFont, " ");
                    // The row is the label, a space and a sheet cell, plus, with showRain, a
                    // further gap taken from fontInfo and a second cell. The whole width is
                    // centred inside the list starting from x 3.
                    int rowWidth = labelWidth + spaceWidth + cellWidth;
                    int badgeWidth;
                    if (showRain) {
                        badgeWidth = fontInfo[infoFont + 2] + cellWidth;
                    } else {
                        badgeWidth = 0;
                    }
                    int totalWidth = rowWidth + badgeWidth;
                    int textY = rowY + (rowHeight - fontHeight) / 2;
                    int cellY = rowY + (rowHeight - cellHeight) / 2;
                    int labelX = 3 + (listWidth - totalWidth) / 2;
                    graphics.setColor(blendColor(16777215, 16253699, transitionProgressFor(8)));
                    drawString(infoFont, graphics, label, labelX, textY, 20);
                    int cellX = labelX + (labelWidth + spaceWidth);
                    // weatherIcon picks the first cell's frame, while the badge always uses frame
                    // 3.
                    drawSheetCell(sheet, graphics, weatherIcon, cellX, cellY);
                    if (showRain) {
                        drawSheetCell(sheet, graphics, 3, cellX + (cellWidth + spaceWidth), cellY);
                    }
                    // This break has the same effect as the return in the other cases.
                    break;
                }
            default:
                break;
        }
    }

/*
 * A MIDlet subclass that keeps one set of static state for several kinds of screen slot and routes
 * key presses, confirm or back actions, and per-frame updates to the handler for each slot's kind
 * in commandTypes. One kind runs the race: it turns key bits into actor flags, advances the
 * countdown and race clocks, moves and collides actors, steps a scripted tutorial and detects the
 * end of a round. Other kinds drive a scrolling list, a dialog with buttons, multi-tap text entry,
 * a timed event queue and a two-row option screen whose choices add up to four stat bars. The
 * option screen's update keeps animTimer, oldChoice, statTotals and oldStatTotals in step with what
 * paintSetup draws. At most one message slot is open at a time, and its handle sits in
 * activeDialog.
 */

    private static void onCommandPress(int index, int key) {
        // Only kinds 1, 2, 3, 4 and 6 react to raw key presses; other kinds ignore them.
        switch (commandTypes[index]) {
            case 2: {
                int action;
                // Action 16 on a list confirms the current row through handleSelectKey.
                if ((action = GameCanvas.keyToBits(key)) == 16) {
                    handleSelectKey(index, 0);
                    return;
                }
                if (action == 1) {
                    // Loops forever if no item is enabled
                    int steps = 0;
                    int next;
                    do {
                        steps++;
                        next = modPositive(cursor - steps, 0, itemCodes.length);
                    }
                    while (!enabledItems[next]);

                    // Walking the full length means the search came back to the current row, so
                    // the cursor stays put.
                    if (steps != itemCodes.length) {
                        int tmp;
                        cursor = tmp = cursor - steps;
                        // Skipping over disabled rows snaps the scroll to the new row; a single
                        // step is left to the smooth easing in updateCommand.
                        if (steps > 1) {
                            lineOffset = tmp << 16;
                            return;
                        }
                    }
                } else if (action == 2) {
                    int steps = 0;
                    int next;
                    do {
                        steps++;
                        next = modPositive(cursor + steps, 0, itemCodes.length);
                    }
                    while (!enabledItems[next]);

                    if (steps != itemCodes.length) {
                        int tmp;
                        cursor = tmp = cursor + steps;
                        if (steps > 1) {
                            lineOffset = tmp << 16;
                        }
                    }
                }
                return;
            }
            case 1: {
                int action;
                // A select press is only recorded in selectPress here; the race update reads it
                // as flag 8 on its next frame and then clears it.
                if (((action = GameCanvas.keyToBits(key)) & 0x10) != 0) {
                    // While a message is up, select goes to the message instead of the race.
                    if (activeDialog != -1) {
                        confirmMessage();
                        return;
                    }
                    selectPress |= action;
                }
                return;
            }
            case 3: {
                // Nothing is forwarded while isTransitionActive(-1) holds.
                if (!isTransitionActive(-1)) {
                    if (GameCanvas.keyToBits(key) == 16) {
                        // Select closes a container whose child is missing or of kind 6 or higher;
                        // other keys go to the child.
                        if (childIndex[index] == -1) {
                            handleBoxAction(index, 0);
                            return;
                        }
                        if (commandTypes[childIndex[index]] >= 6) {
                            handleBoxAction(index, 0);
                            return;
                        }
                    }
                    if (childIndex[index] != -1) {
                        onCommandPress(childIndex[index], key);
                    }
                }
                return;
            }
            case 6: {
                int action = GameCanvas.keyToBits(key);
                // Button navigation only applies when the dialog has more than one line;
                // modPositive wraps the choice, so from the first button a step back lands on the
                // last.
                if (pageTitles != null && pageTitles.length > 1) {
                    if (action == 4) {
                        showPage(modPositive(currentPage - 1, 0, pageTexts.length));
                        return;
                    }
                    if (action == 8 || action == 16) {
                        showPage(modPositive(currentPage + 1, 0, pageTexts.length));
                    }
                }
                return;
            }
            case 4: {
                // digit keys cycle through the letters printed on them
                if (key >= 48 && key <= 57) {
                    // Key code 48 is '0', so digit is the digit pressed.
                    int digit = key - 48;
                    if (caretPos < textBuffer.length()) {
                        int k = 0;
                        while (true) {
                            // If the key's string were "abc" and the caret sat on 'b', the loop
                            // would find k = 1 and write 'c'; on 'c' it wraps back to 'a'.
                            if (k >= keyChars[digit].length()) {
                                // the character under the caret belongs to another key: start a new one
                                if (textBuffer.length() < maxTextLength) {
                                    textBuffer.append(keyChars[digit].charAt(0));
                                }
                                advanceCaret();
                                break;
                            }
                            if (keyChars[digit].charAt(k) == textBuffer.charAt(caretPos)) {
                                textBuffer.setCharAt(caretPos, keyChars[digit].charAt(
                                        modPositive(k + 1, 0, keyChars[digit].length())));
                                break;
                            }
                            k++;
                        }
                    } else if (textBuffer.length() < maxTextLength) {
                        textBuffer.append(keyChars[digit].charAt(0));
                    }

                    // Restarting the idle clock keeps the character under the caret open for
                    // further presses of the same key.
                    idleMs = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles confirm (action 0) and back (action 1) style actions; returns whether the slot used
     * the action.
     */
    private static boolean onCommandAction(int index, int action) {
        switch(commandTypes[index]) {
            case 2:
                return handleSelectKey(index, action);
            case 1:
                // With a message open the action goes to it; otherwise the race screen starts its
                // transition out.
                if (isMessageShown()) {
                    confirmMessage();
                } else {
                    pauseRace(false);
                    startTransition(24, 257, 1);
                }
                return true;
            case 6:
                if (action == 0 && pageTitles != null && pageTitles.length > 1) {
                    showPage(modPositive(currentPage + 1, 0, pageTexts.length));
                    return true;
                }
                return false;
            case 3:
                return handleBoxAction(index, action);
            case 4:
                if (action == 0) {
                    // Empty text is never submitted; non-empty text is passed on as action 7 with
                    // the slot's stored argument.
                    if (textBuffer.toString().length() > 0) {
                        invokeCommand(index, 7);
                    }
                } else if (action == 1) {
                    // Back deletes from the caret to the end; with "abc" and the caret at 3 the
                    // caret moves to 2 and the text becomes "ab", while a caret at 1 leaves "a".
                    if (caretPos >= textBuffer.length()) {
                        caretPos = Math.max(caretPos - 1, 0);
                    }
                    textBuffer.setLength(caretPos);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Per-frame update for a slot, driven by GameCanvas.getFrameDelay() milliseconds since the last
     * frame.
     */
    private static void updateCommand(int index) {
        switch(commandTypes[index]) {
            case 5: {
                elapsedMs += GameCanvas.getFrameDelay();

                // At most one queued event is handled per frame, and none while the flag is
                // active.
                if (isTransitionActive(-1) || queueHead == queueTail) {
                    break;
                }

                runQueuedEvent(eventQueue[queueHead]);
                eventsProcessed++;
                queueHead = (queueHead + 1) % 64;
                break;
            }
            case 1: {
                // An open message pauses the race: only the message scrolls.
                if (isMessageShown()) {
                    scrollPages();
                    break;
                }
                if (!racePaused && !isTransitionActive(-1)) {
                    int flags = 0;
                    // Left and right are exclusive (bit 4 wins over bit 8), while bit 2 and a
                    // pending select add their own flags.
                    if ((GameCanvas.keyState & 4) != 0) {
                        flags = 1;
                    } else if ((GameCanvas.keyState & 8) != 0) {
                        flags = 2;
                    }

                    if ((GameCanvas.keyState & 2) != 0) {
                        flags |= 4;
                    }

                    if ((selectPress & 0x10) != 0) {
                        flags |= 8;
                    }

                    // Clearing here makes one select press count for a single frame.
                    selectPress = 0;

                    actors[0].parent.inputBits = flags;
                    if (gameMode > 2) {
                        raceDrivers[0].inputBits = 0;
                        raceDrivers[1].inputBits = 0;
                    }
                    raceStateTime += tickMillis();
                    if (raceState == 1) {
                        // litLights catches up by at most one step per frame; at raceStateTime 1700
                        // the target is 2.
                        if (litLights < raceStateTime / 800) {
                            litLights++;
                        }
                        if (raceStateTime > 4000) {
                            setRaceState(2);
                        }
                    } else if (raceState == 2) {
                        // raceTime is the race clock the tutorial compares against.
                        raceTime += tickMillis();

                        for (int i = 0; i < actors.length; i++) {
                            actors[i].update();
                        }

                        // Each unordered pair is tested once, and ghost actors never collide.
                        for (int i = 0; i < actors.length - 1; i++) {
                            if (actors[i].ghost) {
                                continue;
                            }
                            for (int j = i + 1; j < actors.length; j++) {
                                if (actors[j].ghost) {
                                    continue;
                                }
                                // Track distance under a third of a unit (21845 in 16.16) and lane
                                // distance under one unit count as contact.
                                if (abs(actors[i].trackPos - actors[j].trackPos) < (1 << 16) / 3) {
                                    if (abs(actors[i].lanePos - actors[j].lanePos) < (1 << 16)) {
                                        actors[i].collide(actors[j], actors[i].compareOrder(actors[j]));
                                    }
                                }
                            }
                        }
                    }

                    // tutorial steps
                    // Track thresholds are whole units in 16.16 fixed point, so 30 * 65536 is 30
                    // units along the track.
                    if (gameMode == 1) {
                        if (tutorialStep == 0) {
                            if (raceState == 2) {
                                if (raceTime >= 800) {
                                    showMessage(texts[136]);
                                    tutorialStep = 1;
                                }
                            }
                        } else if (tutorialStep == 1) {
                            if (actors[0].trackPos >= 30 * 65536) {
                                showMessage(texts[137]);
                                saveCheckpoint();
                                tutorialStep = 2;
                            }
                        } else if (tutorialStep == 2) {
                            if (actors[0].trackPos >= 145 * 65536) {
                                // At a checkpoint, energy equal to savedEnergy advances the step;
                                // otherwise a message is shown, retryPending is set and the step is
                                // kept.
                                if (actors[0].energy == savedEnergy) {
                                    showMessage(texts[138]);
                                    tutorialStep = 3;
                                } else {
                                    showMessage(texts[139]);
                                    retryPending = true;
                                }
                            }
                        } else if (tutorialStep == 3) {
                            if (actors[0].trackPos >= 170 * 65536) {
                                showMessage(texts[140]);
                                saveCheckpoint();
                                tutorialStep = 4;
                            }
                        } else if (tutorialStep == 4) {
                            if (actors[0].trackPos >= 235 * 65536) {
                                if (actors[0].energy == savedEnergy) {
                                    showMessage(texts[138]);
                                    tutorialStep = 5;
                                } else {
                                    showMessage(texts[139]);
                                    retryPending = true;
                                }
                            }
                        } else if (tutorialStep == 5) {
                            if (actors[0].trackPos >= 250 * 65536) {
                                showMessage(texts[141]);
                                tutorialStep = 6;
                            }
                        } else if (tutorialStep == 6) {
                            if (actors[0].trackPos >= 260 * 65536) {
                                showMessage(texts[142]);
                                saveCheckpoint();
                                tutorialStep = 7;
                            }
                        } else if (tutorialStep == 7) {
                            if (actors[0].trackPos >= 335 * 65536) {
                                if (actors[0].energy == savedEnergy) {
                                    showMessage(texts[138]);
                                    tutorialStep = 8;
                                } else {
                                    showMessage(texts[139]);
                                    retryPending = true;
                                }
                            }
                        } else if (tutorialStep == 8) {
                            if (actors[0].trackPos >= 360 * 65536) {
                                showMessage(texts[143]);
                                actors[1].trackPos = actors[0].trackPos + 10 * 65536;
                                actors[1].speed = actors[0].speed / 2;
                                actors[1].setFlags(false, false);
                                saveCheckpoint();
                                tutorialStep = 9;
                            }
                        } else if (tutorialStep == 9) {
                            if (actors[0].trackPos >= 460 * 65536) {
                                showMessage(texts[139]);
                                retryPending = true;
                            }
                        } else if (tutorialStep == 10) {
                            if (raceTime >= stepDeadline) {
                                showMessage(texts[138]);
                                actors[1].setFlags(true, true);
                                tutorialStep = 11;
                            }
                        } else if (tutorialStep == 11) {
                            if (actors[0].trackPos >= 460 * 65536) {
                                showMessage(texts[144]);
                                saveCheckpoint();
                                tutorialStep = 12;
                            }
                        } else if (tutorialStep == 12) {
                            // Once energy falls below savedEnergy the step waits 2000 more clock
                            // units before the success message of step 13.
                            if (actors[0].energy < savedEnergy) {
                                tutorialStep = 13;
                                stepDeadline = raceTime + 2000;
                            } else {
                                if (actors[0].trackPos >= (550 * 65536)) {
                                    showMessage(texts[139]);
                                    retryPending = true;
                                }
                            }
                        } else if (tutorialStep == 13) {
                            if (raceTime >= stepDeadline) {
                                showMessage(texts[138]);
                                tutorialStep = 14;
                            }
                        } else if (tutorialStep == 14) {
                            if (actors[0].trackPos >= (550 * 65536)) {
                                showMessage(texts[145]);
                                saveCheckpoint();
                                tutorialStep = 15;
                            }
                        } else if (tutorialStep == 15) {
                            if (actors[0].parent.aiState == 3) {
                                showMessage(texts[146]);
                                tutorialStep = 16;
                            } else if (actors[0].trackPos >= (640 * 65536)) {
                                showMessage(texts[139]);
                                retryPending = true;
                            }
                        } else if (tutorialStep == 16) {
                            if (actors[0].parent.aiState == 1) {
                                showMessage(texts[147]);
                                tutorialStep = 17;
                            }
                        } else if (tutorialStep == 17) {
                            if (actors[0].currentLap() == 3) {
                                showMessage(texts[148]);
                                tutorialStep = 18;
                            }
                        }
                    }

                    // Running out of energy ends the run; so does having neither fuel nor speed
                    // left.
                    if (actors[0].energy <= 0) {
                        finished = true;
                        showMessage(texts[82]);
                    } else {
                        if (actors[0].fuelLevel <= 0 && actors[0].speed <= 0) {
                            finished = true;
                            showMessage(texts[83]);
                        }
                    }

                    if (isRoundOver()) {
                        if (mode == 2 || mode == 1) {
                            if (flowStage == 8) {
                                // In modes 1 and 2 with flowStage 8, a positive margin under the
                                // best time is shown as a time put in place of "%1" in the message
                                // text.
                                int r = getBestTimeMargin(level, actors[0].finishTime);
                                if (r > 0) {

                                    String message = replaceAll(texts[84], "%1", formatTime(r));

                                    finished = true;

                                    showMessage(message);
                                }
                            }
                        }

                        // The round is only resolved on a frame with no message open.
                        if (!isMessageShown()) {
                            finishRound();
                        }
                    }
                }

                break;
            }
            case 6: {
                scrollPages();
                break;
            }
            case 10: {
                // Input is taken only once the scroll has settled on its target.
                if (infoScrollable && infoScroll == infoScrollTarget) {
                    int max = maxScroll() - visibleScroll();
                    if (GameCanvas.keyState == 1) {
                        infoScrollTarget = clamp(infoScrollTarget - (1 << 16), 0, max);
                    } else if (GameCanvas.keyState == 2) {
                        infoScrollTarget = clamp(infoScrollTarget + (1 << 16), 0, max);
                    }
                }

                // Scrolls three units per second; at a 50 ms frame, (3 << 16) * 50 / 1000 = 9830.
                int scrollMove = (3 << 16) * GameCanvas.getFrameDelay() / 1000;
                if (infoScroll < infoScrollTarget) {
                    infoScroll = min(infoScroll + scrollMove, infoScrollTarget);
                } else {
                    if (infoScroll > infoScrollTarget) {
                        infoScroll = max(infoScroll - scrollMove, infoScrollTarget);
                    }
                }
                break;
            }
            case 7: {
                if (tableStepTimer > 0) {
                    int d = GameCanvas.getFrameDelay();
                    tableStepTimer -= d;

                    // During a step the position moves one unit per 300 ms; at d = 50 that is (50
                    // << 16) / 300 = 10922.
                    if (tableScroll < tableTop << 16) {
                        tableScroll += (d << 16) / 300;
                    } else {
                        if (tableScroll > tableTop << 16) {
                            tableScroll -= (d << 16) / 300;
                        }
                    }
                }

                if (tableStepTimer <= 0) { // scroll the list
                    // When the step ends the position snaps to the row, so rounding never leaves
                    // it slightly off.
                    tableScroll = tableTop << 16;

                    int delta = 0;
                    if (GameCanvas.keyState == 1) {
                        delta = -1;
                        tableStepTimer = 300;
                    } else {
                        if (GameCanvas.keyState == 2) {
                            delta = 1;
                            tableStepTimer = 300;
                        }
                    }
                    // The top row stays between 0 and tableRows - tableVisibleRows, and never goes
                    // below 0.
                    tableTop = clamp(tableTop + delta, 0, Math.max(tableRows - tableVisibleRows, 0));
                }
                break;
            }
            case 8: {
                if (animTimer > 0) {
                    animTimer -= GameCanvas.getFrameDelay();
                }
                if (animTimer <= 0) {
                    // Kept before updateStatTotals swaps in a fresh array, so oldStatTotals still
                    // holds the previous totals for the bar animation.
                    oldStatTotals = statTotals;
                    animActive = 0;
                    if (GameCanvas.keyState == 1) {
                        // Two rows, so moving up from row 0 wraps to row 1.
                        setupRow = modPositive(setupRow - 1, 0, 2);
                        animTimer = 300;
                    } else {
                        if (GameCanvas.keyState == 2) {
                            setupRow = modPositive(setupRow + 1, 0, 2);
                            animTimer = 300;
                        } else {
                            if (GameCanvas.keyState == 4) {
                                int pixel;
                                // The old option is saved in oldChoice before the row steps
                                // through options 0 to 2 with wraparound.
                                oldChoice = pixel = setupChoices[setupRow];
                                setupChoices[setupRow] = modPositive(pixel - 1, 0, 3);
                                updateStatTotals();
                                animActive = 1;
                                animTimer = 300;
                            } else {
                                if (GameCanvas.keyState == 8) {
                                    int pixel;
                                    oldChoice = pixel = setupChoices[setupRow];
                                    setupChoices[setupRow] = modPositive(pixel + 1, 0, 3);
                                    updateStatTotals();
                                    animActive = 1;
                                    animTimer = 300;
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                // With fewer than three visible rows the list jumps to the cursor; otherwise it
                // eases so the row above the cursor is at the top.
                if (visibleCount() < 3) {
                    lineOffset = cursor << 16;
                } else {
                    int target = cursor - 1 << 16;
                    if (lineOffset < target) {
                        // (4 << 15) is two units, so the list moves two rows per second; at 50 ms
                        // that is 6553.
                        lineOffset += ((4 << 15) * GameCanvas.getFrameDelay()) / 1000;
                        lineOffset = min(lineOffset, target);
                    } else {
                        if (lineOffset > target) {
                            lineOffset -= ((4 << 15) * GameCanvas.getFrameDelay()) / 1000;
                            lineOffset = max(lineOffset, target);
                        }
                    }
                }

                break;
            }
            case 3: {
                if (childIndex[index] != -1) {
                    updateCommand(childIndex[index]);
                }
                break;
            }
            case 4: {
                // The idle clock is not reset here, so the pending character is committed after a
                // second without digit keys.
                blinkTimer += GameCanvas.getFrameDelay();
                idleMs += GameCanvas.getFrameDelay();
                if (idleMs > 1000) {
                    advanceCaret();
                }

                break;
            }
            default:
                break;
        }
    }

    private static void invokeCommand(int index, int action) {
        // Sends the slot's stored argument together with the action code.
        handleCommand(commandArgs[index], action);
    }

    private static void showMessage(String message) {
        // Closing the previous message first keeps at most one message slot open.
        dismissMessage();
        activeDialog = openPagesWith(null, new String[] { message }, 4, 2);
    }

    private static boolean isMessageShown() {
        if (activeDialog != -1) {
            return true;
        }
        return false;
    }

    private static void dismissMessage() {
        if (activeDialog != -1) {
            freeSlot(activeDialog);
            activeDialog = -1;
        }
    }

    /**
     * Allocates a kind 1 slot and clears activeDialog, since no message belongs to the new slot
     * yet.
     */
    private static int newRaceSlot() {
        int index = allocSlot(1);
        activeDialog = -1;
        return index;
    }

    private static void resetSetup() {
        // Both option rows start on the middle option of 0 to 2.
        setupChoices[0] = 1;
        setupChoices[1] = 1;
    }

    /**
     * Returns a 16.16 factor: 1.0 plus (base + stat total) times the per-stat step; a sum of 2 and
     * a step of 1000 give 65536 + 2000 = 67536.
     */
    private static int computeScale(int index) {
        int ind2;
        if (raining) {
            ind2 = weatherStats[3][index];
        } else {
            ind2 = weatherStats[weather][index];
        }
        return 0x10000 + (ind2 + statTotals[index]) * scaleTable[index];
    }

    private static void updateStatTotals() {
        // A new array each time, so a reference held in oldStatTotals keeps the old totals.
        statTotals = new int[4];
        int i = 4;
        do {
            if (--i < 0) {
                break;
            }
            statTotals[i] = 0;
        } while (true);

        // Each total is the sum over both rows of optionStats[row][option][stat]; patterns
        // {1,0,-1,0} and {0,1,0,-1} give {1,1,-1,-1}.
        for (i = 2; --i >= 0; ) {
            int choice = setupChoices[i];
            int stat = 4;
            while (--stat >= 0) {
                statTotals[stat] += optionStats[i][choice][stat];
            }
        }
    }

    private static void paintSetup(Graphics g) {
        int panelTop = 3 + titleHeight + 3;
        int panelHeight = getContentHeight();
        // Centers an itemWidth-wide box on a 176-pixel-wide screen.
        int margin = (176 - MathUtil.itemWidth) / 2;
        int rowHeight = 2 * (itemHeight - 3);
        // fade reaches full once transitionProgressFor(8) is half done, and rowsProgress only
        // starts rising after transitionProgressFor(4) passes half.
        int fade = min(2 * transitionProgressFor(8), 65536);
        int rowsProgress = max(2 * transitionProgressFor(4) - 65536, 0);
        int slideOffset = easeOffset(panelTop + panelHeight, transitionProgressFor(2));
        int panelY = panelTop + slideOffset;
        int rowsTop = panelY + 8 + 5;
        int selectedY = rowsTop + setupRow * (rowHeight + 2);

        int topSlide = easeOffset(selectedY + tabHeight, rowsProgress);
        int bottomSlide = easeOffset(selectedY + rowHeight - panelY, rowsProgress);

        drawTabPanel(g, 3, panelY + topSlide, 170, selectedY - panelY + 2, 20, true);

        drawWidePanel(g, 3, selectedY + rowHeight + bottomSlide - 1, 170,
                panelY + panelHeight - (selectedY + rowHeight + bottomSlide) + 1, 12);

        int rowY = rowsTop;
        // The rows and bars are drawn only until fade is full.
        if (fade < 65536) {
            // two option rows, each with a label and the chosen value
            for (int row = 0; row < 2; row++) {
                boolean selected;
                int option;
                // During the first 150 ms after a change the edited row still shows its old
                // option.
                if ((selected = setupRow == row) && animActive != 0 && animTimer > 150) {
                    option = oldChoice;
                } else {
                    option = setupChoices[row];
                }

                String label = (new String[] { texts[149], texts[150] })[row];
                String value = (new String[][] { { texts[151], texts[152], texts[153] },
                        { texts[154], texts[155], texts[156] } })[row][option];
                int arrowY = rowY + rowHeight / 2;
                int fontHeight = getFontHeight(setupFont);
                int labelColor;
                int valueColor;
                if (!selected) {
                    drawPanelFrame(g, margin, rowY, MathUtil.itemWidth, rowHeight, transitionProgressFor(8));
                    valueColor = labelColor = blendColor(0, 0xF80303, transitionProgressFor(8));
                } else {
                    labelColor = blendColor(0xFFFFFF, 0, transitionProgressFor(8));
                    if (animActive != 0) {
                        if (animTimer > 150) {
                            // The value's blend factor rises from 0 to 1 over the first 150 ms,
                            // then falls back to 0 over the last 150 ms while the new option is
                            // shown.
                            valueColor = blendColor(0xFFFFFF, 0, (300 - animTimer << 16) / 150);
                        } else {
                            valueColor = blendColor(0xFFFFFF, 0, (animTimer << 16) / 150);
                        }
                    } else {
                        valueColor = labelColor;
                    }
                }
                int textY = rowY + 3;
                g.setColor(labelColor);
                drawString(setupFont, g, label, 88, textY, 17);

                g.setColor(valueColor);
                drawString(setupFont, g, value, 88, textY + fontHeight, 17);

                drawArrow(g, margin + arrowInset, 1, arrowY, arrowSize, selected, fade);
                drawArrow(g, margin + MathUtil.itemWidth - arrowInset, -1,
                        arrowY, arrowSize, selected, fade);
                rowY += rowHeight + 2;
            }
            rowY += 6;
            int iconSheet = ensureSheet(24);
            int iconHeight = getSheetCellHeight(iconSheet);
            int iconWidth = getSheetCellWidth(iconSheet);
            // Spreads four icons over 154 pixels with three equal gaps; 30-pixel icons give (154 -
            // 120) / 3 = 11.
            int gap = (154 - iconWidth * 4) / 3;
            int iconY = 206 - bottomMargin - 8 - iconHeight + slideOffset;
            int barHeight = iconY - rowY - 2;
            int barWidth = iconWidth * 2 / 3;
            int barInset = (iconWidth - barWidth) / 2;
            int iconX = 11;

            // four stat bars with their icons below
            for (int stat = 0; stat < 4; stat++) {
                drawSheetCell(iconSheet, g, stat, iconX, iconY);
                int barValue;
                if (animTimer > 0) {
                    // Blends the new and previous totals by the fraction of the 300 ms timer still
                    // left.
                    barValue = lerpFixed(statTotals[stat] << 16, oldStatTotals[stat] << 16, (animTimer << 16) / 300);
                } else {
                    barValue = oldStatTotals[stat] << 16;
                }
                // Maps totals from -3 to +3 onto 0 to 1 of the inner bar height; a total of 0
                // fills half the bar and -3 fills none.
                int fillHeight = (barHeight - 2) * divideFixed(barValue + 196608, 393216) >> 16;
                int left = iconX + barInset;
                int mid = left + barWidth / 2;
                drawVerticalFrame(g, left, rowY, barHeight, 1, blendColor(statFrameColors[0], 0xF80303, fade));
                drawVerticalFrame(g, left + 1, rowY, barHeight, 1, blendColor(statFrameColors[1], 0xF80303, fade));
                drawVerticalFrame(g, left + 2, rowY, barHeight, 1, blendColor(statFrameColors[2], 0xF80303, fade));
                drawVerticalFrame(g, left + 3, rowY, barHeight, 0, blendColor(statFrameColors[3], 0xF80303, fade));
                fillRectColor(g, left + 4, rowY, mid - left - 4, barHeight, blendColor(statFrameColors[4], 0xF80303, fade));
                fillRectColor(g, mid, rowY, left + barWidth - 3 - mid, barHeight, blendColor(statFrameColors[5], 0xF80303, fade));
                drawVerticalFrame(g, left + barWidth - 3, rowY, barHeight, 0, blendColor(statFrameColors[6], 0xF80303, fade));
                drawVerticalFrame(g, left + barWidth - 2, rowY, barHeight, -1, blendColor(statFrameColors[7], 0xF80303, fade));
                drawVerticalFrame(g, left + barWidth - 1, rowY, barHeight, -1, blendColor(statFrameColors[8], 0xF80303, fade));
                // An empty fill draws no lines, so a zero-height bar shows only its frame.
                if (fillHeight > 0) {
                    int fillTop = rowY + barHeight - fillHeight - 1;
                    int fillBottom = rowY + barHeight - 2;
                    drawLineColor(g, left + 1, fillTop, left + 1, fillBottom, blendColor(statFillColors[0], 0xF80303, fade));
                    drawLineColor(g, left + 2, fillTop, left + 2, fillBottom, blendColor(statFillColors[1], 0xF80303, fade));
                    drawLineColor(g, left + 3, fillTop, left + 3, fillBottom, blendColor(statFillColors[2], 0xF80303, fade));
                    fillRectColor(g, left + 4, fillTop, mid - left - 4, fillHeight, blendColor(statFillColors[3], 0xF80303, fade));
                    fillRectColor(g, mid, fillTop, left + barWidth - 3 - mid, fillHeight, blendColor(statFillColors[4], 0xF80303, fade));
                    drawLineColor(g, left + barWidth - 3, fillTop, left + barWidth - 3, fillBottom, blendColor(statFillColors[5], 0xF80303, fade));
                    drawLineColor(g, left + barWidth - 2, fillTop, left + barWidth - 2, fillBottom, blendColor(statFillColors[6], 0xF80303, fade));
                }
                iconX += gap + iconWidth;
            }
        }
    }

    /**
     * Allocates a kind 2 list slot with no items yet; the caller must supply items before
     * visibleCount runs, as it reads itemCodes.length.
     */
    private static int openList(int param) {
        int handle = allocSlot(2);
        itemLabels = null;
        itemCodes = null;
        layoutRows(false);
        cursor = 0;
        lineOffset = 0;
        commandArgs[handle] = param;
        return handle;
    }

    private static void layoutRows(boolean withTitle) {
        hasTitle = withTitle;
        // Content height less 5 pixels of padding top and bottom, and also the title image and its
        // gap when a title is shown.
        int listHeight = getContentHeight() - 5 - 5;
        if (hasTitle) {
            listHeight -= getImageHeight(loadImage(1)) + 5;
        }
        // Each row is itemHeight high with a 2-pixel gap, and the last row needs no gap; 100 pixels
        // with itemHeight 18 fit 102 / 20 = 5 rows.
        lineCount = (listHeight + 2) / (itemHeight + 2);
    }

    private static int visibleCount() {
        return min(itemCodes.length, lineCount);
    }

    /**
     * Same as setItems but with every row enabled, so cursor searches over the rows always stop.
     */
    private static void showOptions(int handle, String[] labels, int[] ids) {
        boolean[] enabled = new boolean[labels.length];
        for (int i = labels.length; --i >= 0; ) {
            enabled[i] = true;
        }
        setItems(handle, labels, ids, enabled);
    }

/*
 * A MIDlet that keeps all UI state in static fields and draws, on a 176x206 screen, a scrolling
 * item list, a three-column table, a paged scrolling text menu, and keeps the state for a text
 * entry. Setup methods store caller arrays and strings in those fields and reset scroll positions,
 * and the paint methods read them every frame, fading colors and sliding panels by the progress
 * values from transitionProgressFor. Scroll positions use 16.16 fixed point, so the integer part is a row or
 * line and the low 16 bits are a fraction of one. Calls must come in order: setItems or
 * setItemData before paintList; initTable, then setRowCount, then setCell and setColumnTitle
 * before paintTable; openPagesWith before paintPages and scrollPages. Because every field is
 * static, only one of each widget exists at a time, and a new setup call replaces the last one.
 */

    private static final void setItems(int i, String[] strings, int[] is,
            boolean[] bools) {
        setItemData(i, strings, is, bools, null, null);
    }

    /**
     * The arrays are kept by reference and must be the same length, because rows index into all of
     * them with one index. The cursor goes back to the first item and the scroll offset is
     * computed again from it.
     */
    private static final void setItemData(int i, String[] strings, int[] is,
            boolean[] bools, String[] strings2, int[] is2) {
        itemLabels = strings;
        itemCodes = is;
        enabledItems = bools;
        itemPrefixes = strings2;
        itemIcons = is2;
        cursor = 0;
        lineOffset = computeScrollOffset();
    }

    /**
     * The scroll offset is recomputed, so after a jump the new cursor sits in the second row
     * whenever three or more rows are visible.
     */
    private static final void setSelected(int i, int row) {
        cursor = row;
        lineOffset = computeScrollOffset();
    }

    /**
     * The raw cursor is passed through modPositive with the range 0 to the item count before it is
     * used as an item index.
     */
    private static final int getSelectedIndex() {
        return modPositive(cursor, 0, itemCodes.length);
    }

    private static final void paintList(Graphics gc) {
        int lineOffset;
        // The integer part of the 16.16 offset is the first row drawn.
        int top = (lineOffset = MathUtil.lineOffset) >> 16;
        // The highlighted row is kept between top and top+2, and starts one row lower when three
        // or more rows are visible, matching computeScrollOffset.
        int selRow = clamp(cursor, visibleCount() < 3 ? top : top + 1, top + 2);
        int iconId = loadImage(1);
        // Top of the list box, under the header area with 3 px of margin on each side of
        // titleHeight.
        int topPad = 3 + titleHeight + 3;
        int contentH = getContentHeight();
        int listTop = topPad + easeOffset(topPad + contentH, transitionProgressFor(2));
        // The fade runs twice as fast as transitionProgressFor(8) and stops at 65536; once it reaches 1.0,
        // every text branch below skips drawing.
        int scale = min(transitionProgressFor(8) * 2, 65536);
        int innerTop = listTop + 5;
        int innerH = contentH - 10;
        int textTop;
        int textH;
        // With a title, the icon height plus 5 px is taken from the text area.
        if (hasTitle) {
            textTop = innerTop + getImageHeight(iconId) + 5;
            textH = innerH - getImageHeight(iconId) - 5;
        } else {
            textTop = innerTop;
            textH = innerH;
        }
        int boxW = itemHeight;
        int visibleRows;
        // Rows are boxW tall with a 2 px gap, so the gap after the last row is not counted; for
        // example, 4 rows at boxW 16 give 4*18-2 = 70 px.
        int blockH = (visibleRows = min(itemCodes.length, lineCount))
                * (boxW + 2) - 2;
        // The row block is centered vertically in the text area.
        int startY = textTop + (textH - blockH) / 2;
        // The fractional part of the offset is turned into pixels of one row pitch; a fraction of
        // 0x8000 with a pitch of 18 gives 9 px.
        int scrollPx = modPositive(lineOffset, 0, 65536)
                * (boxW + 2) >> 16;
        // The panel split starts only in the second half of transitionProgressFor(4), because values below
        // 0.5 give 0.
        int maxT = max(transitionProgressFor(4) * 2 - 65536, 0);
        int offset;
        // offset is the top y of the highlighted row; the upper panel ends at it and the lower
        // panel starts at its bottom, so the row sits in the gap between them.
        int dyA = easeOffset((offset = startY - scrollPx
                + (selRow - top) * (boxW + 2))
                + tabHeight, maxT);
        int dyB = easeOffset(offset + boxW - listTop, maxT);

        // Box (the two panels above and below the selected row).
        drawTabPanel(gc, 3, listTop + dyA, 170, offset - listTop + 2, 20, true);
        drawWidePanel(gc, 3, offset + boxW + dyB - 1,
                170, listTop + contentH - (offset + boxW + dyB) + 1, 12);

        // Icon.
        gc.setClip(0, listTop + 5 + dyA, 176, innerH);
        if (hasTitle) {
            drawImage(iconId, gc, 88, innerTop + dyA,
                    Graphics.HCENTER | Graphics.TOP);
        }
        // Texts.
        gc.setClip(0, startY, 176, blockH);
        int yCursor = startY - scrollPx;
        // One row more than visibleRows is drawn, so a row scrolled partly into view at the bottom
        // is still filled in.
        for (int row = top; row < top + visibleRows + 1; row++) {
            int index = modPositive(row, 0, itemCodes.length);
            // With no itemIcons each row is one label; otherwise each row draws a hint and label
            // pair together with its extra value.
            if (itemIcons == null) {
                if (row == selRow) {
                    String label = itemLabels[index];
                    if (scale < 65536) {
                        gc.setColor(blendColor(0xffffff, 0x232323, scale));
                        drawString(textFont, gc, label, boxX + itemWidth / 2, yCursor
                                + itemHeight / 2,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else if (enabledItems[index]) {
                    drawBoxedText(gc, yCursor, itemLabels[index], scale);
                } else {
                    String label = itemLabels[index];
                    if (scale < 65536) {
                        int color = blendColor(0x971717, 0xf80303, scale);
                        drawCaptionedBox(gc, boxX, yCursor, itemWidth, itemHeight,
                                label, scale, color);
                    }
                }
            } else if (row == selRow) {
                String hint = itemPrefixes[index];
                String label = itemLabels[index];
                int extra = itemIcons[index];
                if (scale < 65536) {
                    drawLabelPair(gc, boxX + 3, yCursor, itemHeight,
                            hint, label, blendColor(0xffffff, 0x232323, scale),
                            extra, textFont);
                }
            } else if (enabledItems[index]) {
                String hint = itemPrefixes[index];
                String label = itemLabels[index];
                int extra = itemIcons[index];
                if (scale < 65536) {
                    drawFramedLabelPair(gc, boxX, yCursor, itemWidth, itemHeight, hint,
                            label, scale, blendColor(0x000000, 0xf80303, scale),
                            extra);
                }
            } else {
                String hint = itemPrefixes[index];
                String label = itemLabels[index];
                int extra = itemIcons[index];
                if (scale < 65536) {
                    int color = blendColor(0x971717, 0xf80303, scale);
                    drawFramedLabelPair(gc, boxX, yCursor, itemWidth, itemHeight, hint,
                            label, scale, color, extra);
                }
            }
            // Each row moves down one pitch of boxW plus the 2 px gap.
            yCursor += boxW + 2;
        }
        // The full-screen clip is restored before the icon is drawn under the list.
        gc.setClip(0, 0, 176, 206);
        drawSoftKey(gc,
                itemCodes[modPositive(selRow, 0, itemCodes.length)],
                4);
    }

    /**
     * Only action 0 runs the code of the item under the cursor, and that returns true to mark the
     * key as handled; other actions fall through as not handled.
     */
    private static final boolean handleSelectKey(int key, int action) {
        if (action == 0) {
            // Enter the selected menu entry.
            invokeCommand(key, itemCodes[modPositive(cursor, 0,
                    itemCodes.length)]);
            return true;
        }
        return false;
    }

    // Scroll position (16.16) that leaves one row above the cursor once the
    // list shows three or more rows.
    private static final int computeScrollOffset() {
        if (visibleCount() < 3) {
            return cursor << 16;
        }
        // Shift binds looser than minus, so this is (cursor - 1) << 16; cursor 5 gives 0x40000,
        // which is row 4 at the top.
        return cursor - 1 << 16;
    }

    /**
     * Both command entries and the child link are cleared, so the slot does nothing until
     * setSoftKey or setBoxChild sets them. The texts and count go into shared fields, so only
     * the latest text box keeps its text, while cmd is stored per slot.
     */
    private static final int allocTextBox(int cmd, String text, String subtitle,
            int count) {
        int slot = allocSlot(3);
        shapeData[slot][1] = -1;
        shapeData[slot][0] = -1;
        childIndex[slot] = -1;
        captionText = text;
        subtitleText = subtitle;
        captionIcon = count;
        commandArgs[slot] = cmd;
        return slot;
    }

    /**
     * When isTransitionActive(-1) is false, the child slot handles the action first; if it does not, the
     * command stored at index kcode runs, if one is set. kcode is used directly as an index into
     * shapeData[i]. The method returns true on every path.
     */
    private static final boolean handleBoxAction(int i, int kcode) {
        if (!isTransitionActive(-1)) {
            if (childIndex[i] != -1
                    && onCommandAction(childIndex[i], kcode)) {
                return true;
            }
            if (shapeData[i][kcode] != -1) {
                invokeCommand(i, shapeData[i][kcode]);
            }
        }
        return true;
    }

    /**
     * Stores a command id for handleBoxAction to run for that action index; -1 turns it off.
     */
    private static final void setSoftKey(int i, int index, int value) {
        shapeData[i][index] = value;
    }

    /**
     * Any child already linked is freed before the new one is stored, so the slot never leaves an
     * old child allocated.
     */
    private static final void setBoxChild(int i, int timer) {
        if (childIndex[i] != -1) {
            freeSlot(childIndex[i]);
            childIndex[i] = -1;
        }
        childIndex[i] = timer;
    }

    /**
     * The table always has three columns and no rows until setRowCount; layoutDirty makes the
     * first paint measure the columns.
     */
    private static final int initTable(int rowcount) {
        tableColumns = 3;
        tableRows = 0;
        columnX = new int[3];
        columnWidths = new int[3];
        columnAlign = new int[3];
        columnTitles = new String[3];
        layoutDirty = true;
        tableStepTimer = 0;
        tablePanelFlags = 44;
        return allocSlot(7);
    }

    /**
     * New arrays replace all earlier cells, and it uses tableColumns, so it must follow initTable.
     * rowHighlight starts at zero, so every row takes rowColors[0] until changed.
     */
    private static final void setRowCount(int rows) {
        tableRows = rows;
        cellText = new String[rows][tableColumns];
        cellStyle = new int[rows][tableColumns];
        rowHighlight = new int[rows];
    }

    private static final void setCell(int row, int col, String text, int style) {
        cellText[row][col] = text;
        cellStyle[row][col] = style;
        layoutDirty = true;
    }

    /**
     * A title must be set for each column before layout, because layoutTable measures every title.
     */
    private static final void setColumnTitle(int col, String title, int align) {
        columnAlign[col] = align;
        columnTitles[col] = title;
    }

    private static final int getRowHeight() {
        return max(getFontHeight(tableFont),
                glyphHeight);
    }

    // Table width available, narrower when a scroll bar is shown.
    private static final int getColumnWidthAvail() {
        // When there are more rows than fit, 5 px are left for the scroll meter, and then 6 px of
        // padding are taken off; this gives 147 or 152.
        int w = tableRows > tableVisibleRows ? 153 : 158;
        w -= 6;
        return w;
    }

    /**
     * tableVisibleRows must be found before getColumnWidthAvail, which compares row count with it.
     * Each column is 4 px wider than its widest text, plus glyphWidth+2 for a style glyph. The
     * middle column then takes up the rest of the width: with avail 152 and widths 30, 100 and 40
     * (sum 170), the middle drops to 82 and tableShrunk is set; with a sum of 120 it grows by 32.
     */
    private static final void layoutTable() {
        int rowH = getRowHeight() + 1;
        int cellPad = itemHeight + 2;
        // The visible rows are the content height less 10 px of padding, tabHeight and one
        // header row, divided by the row height plus 1 px.
        tableVisibleRows = (getContentHeight() - 10 - tabHeight - cellPad)
                / rowH;
        int avail = getColumnWidthAvail();
        for (int c = 0; c < tableColumns; c++) {
            columnWidths[c] = 4
                    + getStringWidth(tableFont, columnTitles[c]);
            for (int r = 0; r < tableRows; r++) {
                if (cellText[r][c] != null) {
                    if (cellStyle[r][c] == -1) {
                        columnWidths[c] = Math.max(
                                columnWidths[c],
                                4 + getStringWidth(tableFont,
                                        cellText[r][c]));
                    } else {
                        columnWidths[c] = Math.max(
                                columnWidths[c],
                                4 + getStringWidth(tableFont,
                                        cellText[r][c]) + glyphWidth
                                        + 2);
                    }
                }
            }
        }
        // Total width of all columns.
        tableWidth = 0;
        int c = tableColumns;
        while (--c >= 0) {
            tableWidth += columnWidths[c];
        }
        // The second column takes up or gives back the remaining width.
        tableShrunk = false;
        if (tableColumns > 1) {
            int before = columnWidths[1];
            columnWidths[1] += avail - tableWidth;
            if (before > columnWidths[1]) {
                tableShrunk = true;
            }
            tableWidth = avail;
        }
        columnX[0] = 0;
        for (c = 1; c < tableColumns; c++) {
            // Column x positions are running sums of the widths before them, from 0.
            columnX[c] = columnX[c - 1] + columnWidths[c - 1];
        }
        layoutDirty = false;
    }

    /**
     * Right-aligned text ends 2 px in from the right edge of the cell, and the glyph width is
     * taken off first so the glyph and text fit together. Left-aligned text starts 2 px in, and a
     * glyph moves it right by glyphWidth+2.
     */
    private static final void paintCell(Graphics gc, String s, int x, int y,
            int w, int h, int align, int fnt, int color, int style, boolean clip) {
        int tx;
        if ((align & Graphics.RIGHT) != 0) {
            tx = x + w - 2
                    - getStringWidth(tableFont, s);
            if (style != -1) {
                tx -= glyphWidth + 2;
            }
        } else {
            tx = x + 2;
        }
        if (style != -1) {
            // The style glyph is centered vertically in the row height.
            drawSheetCell(glyphSheet, gc, style, tx, y
                    + (h - glyphHeight) / 2);
            tx += glyphWidth + 2;
        }
        gc.setColor(blendColor(color, 0xf80303, transitionProgressFor(8)));
        // Body cells are clipped to their column width within the saved body clip; header cells
        // are not clipped.
        if (clip) {
            gc.setClip(x, clipTop, w, clipHeight);
        }
        // Drop a "n. " prefix when the columns had to be shrunk.
        if (tableShrunk
                && s.length() > 3
                && s.charAt(1) == '.') {
            s = s.substring(3, s.length());
        }
        drawString(fnt, gc, s, tx, y, Graphics.TOP
                | Graphics.LEFT);
    }

    /**
     * Layout runs first if anything changed, then the panel slides in with transitionProgressFor(2), the
     * header and body frames are drawn, and the visible rows are painted inside a clip.
     */
    private static final void paintTable(Graphics gc) {
        if (layoutDirty) {
            layoutTable();
        }
        int top = 3 + titleHeight + 3;
        int contentH = getContentHeight();
        int y = top + easeOffset(top + contentH + tabHeight,
                transitionProgressFor(2));

        // Box.
        drawTabPanel(gc, 3, y, 170, contentH, tablePanelFlags, true);
        y += 5;

        final int top2 = y + 3;
        final int height = getRowHeight();
        // The frame width is the fitted table width plus 6 px of padding.
        final int xx = tableWidth + 6;
        // Paint table header.
        drawPanelFrame(gc, 9, y, xx, itemHeight, transitionProgressFor(8));

        final int headColor = blendColor(rowColors[0],
                0xf80303, transitionProgressFor(8));
        for (int c = 0; c < tableColumns; c++) {
            final int cx = 12 + columnX[c];
            paintCell(gc, columnTitles[c], cx, top2, columnWidths[c],
                    height, columnAlign[c], tableFont, headColor, -1,
                    false);
        }
        // Draw rows.
        final int bodyY;
        final int bodyTop = (bodyY = y + (itemHeight + 2)) + 3;
        // The body is tall enough for the visible rows (or fewer if the table is short), plus 6 px
        // of padding.
        final int bodyH = (height + 1) * Math.min(tableRows, tableVisibleRows) + 6;
        final int br3 = transitionProgressFor(8);
        // Draw background.
        drawPanelFrame(gc, 9, bodyY, xx, bodyH, br3);
        final int edge = blendColor(frameColors[9], 0xf80303, br3);
        drawLineColor(gc, 9, bodyY + 2, 9, bodyY + bodyH - 4, edge);
        drawLineColor(gc, xx + 9 - 1, bodyY + 2, xx + 9 - 1,
                bodyY + bodyH - 4, edge);
        // The body clip is saved so paintCell can clip each cell to it.
        final int clipH = tableVisibleRows * (getRowHeight() + 1);
        gc.setClip(12, bodyTop, getColumnWidthAvail(), clipH);
        clipTop = bodyTop;
        clipHeight = clipH;
        int rh = getRowHeight();
        // tableScroll is the scroll position in 16.16 fixed point.
        int firstRow = tableScroll >> 16;
        // One row past the visible count is drawn to cover a partly scrolled row, but never past
        // the last row.
        int lastRow = Math.min(tableRows, firstRow + tableVisibleRows + 1);
        final int fraction = tableScroll & 0xffff;
        // The fraction moves every row up; 0x4000 with rh 11 gives (16384*12)>>16 = 3 px.
        int py = bodyTop - (fraction * (rh + 1) >> 16);
        for (int r = firstRow; r < lastRow; r++) {
            final int rowColor = rowColors[rowHighlight[r]];
            for (int c = 0; c < tableColumns; c++) {
                final int cx = 12 + columnX[c];
                final int cw = columnWidths[c];
                if (cellText[r][c] != null) {
                    paintCell(gc, cellText[r][c], cx, py, cw, rh,
                            columnAlign[c], tableFont, rowColor,
                            cellStyle[r][c], true);
                }
            }
            py += rh + 1;
        }
        gc.setClip(0, 0, 176, 206);
        // The meter ends are 16.16 fractions of all rows; with 20 rows, 10 visible and the
        // position at row 5, it runs from 0x4000 to 0xC000.
        if (tableRows > tableVisibleRows) {
            drawScrollBar(gc, 168, bodyY, 5, bodyH, tableScroll / tableRows,
                    (tableScroll + (tableVisibleRows << 16)) / tableRows);
        }
    }

    /**
     * Adjusts scrolling offset, so that item is displayed in the center of the
     * list.
     **/
    private static final void scrollTableTo(int item) {
        if (layoutDirty) {
            layoutTable();
        }
        // For example, item 12 with 8 visible rows of 20 gives clamp(8, 0, 12) = 8, so rows 8 to
        // 15 show with the item near the middle; the value is stored in tableTop and, shifted, in
        // tableScroll.
        tableScroll = (tableTop = clamp(item - tableVisibleRows
                / 2, 0, Math.max(tableRows - tableVisibleRows, 0))) << 16;
    }

    /**
     * The default menu uses layout argument 4 and kind 0, the full content area.
     */
    private static final int openPages(String[] titles, String[] options) {
        return openPagesWith(titles, options, 4, 0);
    }

    /**
     * titles name the pages shown in the tab row; options holds the text of each page, read at
     * currentPage. Kinds 1 and 2 use the narrow spacing value, and any other kind keeps the
     * spacing left from before.
     */
    private static final int openPagesWith(String[] titles, String[] options,
            int kcode, int kind) {
        int slot = allocSlot(6);
        pageTitles = titles;
        pageTexts = options;
        pageAlign = kcode;
        menuKind = kind;
        showPage(0);
        switch (menuKind) {
        case 0:
            menuPanelFlags = 44;
            break;
        case 1:
        case 2:
            menuPanelFlags = 8;
            break;
        default:
            break;
        }
        return slot;
    }

    /**
     * iOption must be a valid index into pageTexts. The scroll is reset to the top, and the
     * height comes from the bottom area for kind 2 and from the content area otherwise, less a tab
     * row when there are several pages.
     */
    private static final void showPage(int iOption) {
        final int hasTabs = pageTitles != null
                && pageTitles.length > 1 ? 1 : 0;
        currentPage = iOption;
        pageScroll = 0;
        pageScrollTarget = 0;
        int h;
        if (menuKind == 2) {
            h = 206 - bottomMargin - hudBottom;
        } else {
            h = getContentHeight();
        }
        int textY = h - 10 - (hasTabs != 0 ? itemHeight + 2 : 0);
        layoutText(pageTexts[currentPage], 158, textY, pageAlign);
        // Re-layout narrower to leave room for the scroll bar.
        if (menuScrollable = visibleScroll() < maxScroll()) {
            // The text is laid out again 5 px narrower so the lines stay clear of the scroll
            // meter.
            layoutText(pageTexts[currentPage], 153, textY, pageAlign);
        }
    }

    private static final void paintPages(Graphics g) {
        int componentHeight;
        int componentY;
        // Kind 1 is a box centered on bodyHeight with no tabs or meter; its text starts at the
        // top, not centered.
        if (menuKind == 1) {
            componentHeight = textViewHeight + 10;
            componentY = 3 + (bodyHeight - componentHeight) / 2;
            componentY += easeOffset(componentY + componentHeight
                    + tabHeight, transitionProgressFor(2));
            drawTabPanel(g, 3, componentY, 170, componentHeight, menuPanelFlags,
                    true);
            scrollOffset = pageScroll;
            baseColor = 0xffffff;
            fadeColor = 0xf80303;
            drawText(g, 9, componentY + 5, false, transitionProgressFor(8));
            return;
        }
        if (menuKind == 0) {
            componentY = 3 + titleHeight + 3;
            componentHeight = getContentHeight();
        } else {
            componentHeight = textViewHeight + 10 + tabHeight;
            componentY = 206 - bottomMargin - componentHeight;
            fillRectColor(g, 3, componentY + 1, 170, componentHeight + bottomMargin
                    - backdropGap - 1, 0x1b1b1b);
        }
        componentY += easeOffset(componentY + componentHeight
                + tabHeight, transitionProgressFor(2));
        drawWidePanel(g, 3, componentY, 170, componentHeight, menuPanelFlags);
        componentY += 5;
        int textH = componentHeight - 10;
        if (menuScrollable) {
            // The meter ends are the target scroll and the target plus the visible height, each as
            // a fraction of the total height.
            drawScrollBar(g, 168, componentY, 5, textH,
                    divideFixed(pageScrollTarget, maxScroll()),
                    divideFixed(pageScrollTarget + visibleScroll(), maxScroll()));
        }
        if (pageTitles != null && pageTitles.length > 1) {
            // Drawn for example as "< Title 2/5 >", with the page number counted from 1.
            drawBoxedText(
                    g,
                    componentY,
                    "< " + pageTitles[currentPage] + " " + (currentPage + 1)
                            + "/" + pageTitles.length + " >",
                    transitionProgressFor(8));
            int tabH = itemHeight + 2;
            componentY += tabH;
            textH -= tabH;
            drawSoftKey(g, 0, 4);
        }
        scrollOffset = pageScroll;
        baseColor = 0xffffff;
        fadeColor = 0xf80303;
        // The text block is centered vertically in what is left of the area after the tab row.
        drawText(g, 9, componentY + (textH - textViewHeight) / 2, true,
                transitionProgressFor(8));
    }

    private static final void scrollPages() {
        // Keys move the target only once the animation has reached it, so each press moves at most
        // one line at a time, kept between 0 and the last full view.
        if (menuScrollable && pageScroll == pageScrollTarget) {
            final int maxOffset = maxScroll() - visibleScroll();
            if (GameCanvas.keyState == 1) {
                pageScrollTarget = clamp(pageScrollTarget - 0x10000, 0, maxOffset);
            } else if (GameCanvas.keyState == 2) {
                pageScrollTarget = clamp(pageScrollTarget + 0x10000, 0, maxOffset);
            }
        }
        // Scroll speed: three lines per second.
        final int i = (3 << 16) * GameCanvas.getFrameDelay()
                / 1000;
        // The shown scroll moves toward the target without passing it.
        if (pageScroll < pageScrollTarget) {
            pageScroll = min(pageScroll + i, pageScrollTarget);
        } else if (pageScroll > pageScrollTarget) {
            pageScroll = max(pageScroll - i, pageScrollTarget);
        }
    }

    /**
     * The starting message is copied into a new buffer with the caret at its end and the idle time
     * at zero; the slot keeps the label id.
     */
    private static final int openTextEntry(int counter, String currentMessage,
            int labelId, String formattedMessage) {
        int slot = allocSlot(4);

        maxTextLength = 7;
        commandArgs[slot] = labelId;
        textBuffer = new StringBuffer(currentMessage);
        caretPos = textBuffer.length();
        idleMs = 0;
        promptText = formattedMessage;
        return slot;
    }

    /**
     * The caret moves one character forward but never past the end of the buffer.
     */
    private static final void advanceCaret() {
        if (caretPos < textBuffer.length()) {
            caretPos += 1;
        }
    }

/*
 * Runs the game's menus, result tables and race setup from static state, driven by handleCommand.
 * handleCommand takes a screen id and a command id, and either builds the next screen directly or
 * queues a command for screen 24, whose branch is the dispatcher for those queued commands. Each
 * screen builder follows the same steps: allocate a text box, attach a menu or table to it with
 * setBoxChild, set its slot values, then install it with activateSlot, which frees the slot
 * shown before it. The ranking screens read racers from actors, allCars and allDrivers, and flag
 * the player's row so the table scrolls to it. Race setup places each racer whose parent kind is 1
 * on a start grid from aiSpeeds before startRace.
 */

    /**
     * Shows the finishing order with each racer's gap to the winner.
     */
    private static void showTimeRanking(int screen) {
        int box;
        // Box id 10 with caption texts[46], holding a three-column table: position, name, gap.
        setBoxChild(box = allocTextBox(10, texts[46], null, -1), initTable(3));
        setColumnTitle(0, "", 8);
        setColumnTitle(1, texts[44], 4);
        setColumnTitle(2, texts[45], 8);
        int[] finishOrder = order;
        setRowCount(finishOrder.length);
        int playerRow = 0;
        int lastSeconds = -1;
        int lastHundredths = -1;
        for (int row = 0; row < finishOrder.length; row++) {
            // Rows follow the finishing order, and each row shows the parent entity of its racer.
            Racer driver = actors[finishOrder[row]].parent;
            setCell(row, 0, Integer.toString(row + 1), -1);
            setCell(row, 1, driver.label, -1);
            String gap;
            // A car that is out shows "--.--" and leaves lastSeconds and lastHundredths alone, so
            // the next timed row is still checked against the last shown gap.
            if (driver.vehicle.isOut()) {
                gap = "--.--";
            } else {
                // The gap is in thousandths of a second: the finishTime difference from the
                // winner, divided by 5 in modes 0-2 and by 1 above them. For example, a difference
                // of 61725 in mode 1 gives 12345, which shows as +12.34.
                int delta = (driver.vehicle.finishTime - actors[finishOrder[0]].finishTime) / (mode > 2 ? 1 : 5);
                int seconds = delta / 1000;
                int hundredths = delta % 1000 / 10;
                // keep the shown gaps strictly increasing down the table
                if (seconds < lastSeconds || seconds == lastSeconds && hundredths <= lastHundredths) {
                    // Example: after +3.99, a computed +3.50 becomes hundredths (99+1)%100 = 0,
                    // which moves on to the next second, so +4.00. After +3.20, an equal +3.20
                    // becomes +3.21.
                    seconds = (hundredths = (lastHundredths + 1) % 100) == 0 ? lastSeconds + 1 : lastSeconds;
                }
                // Hundredths below 10 get a leading zero, so 5 shows as "05".
                gap = new StringBuffer().append("+").append(Integer.toString(seconds)).append(".")
                        .append(hundredths < 10 ? "0" : "").append(Integer.toString(hundredths)).toString();
                lastSeconds = seconds;
                lastHundredths = hundredths;
            }
            setCell(row, 2, gap, -1);
            // Parent kind 0 marks the player; that row gets flag 1 for highlighting. Because this
            // loop goes forward, playerRow ends on the last such row.
            if (driver.kind != 0) {
                rowHighlight[row] = 0;
            } else {
                rowHighlight[row] = 1;
                playerRow = row;
            }
        }
        // Scrolls so the player's row is visible when the screen opens.
        scrollTableTo(playerRow);
        setSoftKey(box, 0, 0);
        setSoftKey(box, 1, 6);
        // A non-zero screen gives the 500-tick animated switch.
        activateSlot(box, screen);
    }

    /**
     * Shows the racers ranked by their score.
     */
    private static void showScoreRanking(int screen) {
        int box = allocTextBox(11, texts[47], null, -1);
        int[] indices = new int[actors.length];
        int[] scores = new int[actors.length];
        // A racer's score is its parent's champPoints, kept next to the actor index so the indices
        // can be sorted by it.
        int i = actors.length;
        while (--i >= 0) {
            scores[i] = actors[i].parent.champPoints;
            indices[i] = i;
        }
        // sortIndicesByValue reorders indices by the matching scores, and the rows below take the
        // entries in reverse, so the entry sorted last fills row 0.
        sortIndicesByValue(indices, scores);
        setBoxChild(box, initTable(3));
        setColumnTitle(0, texts[43], 8);
        setColumnTitle(1, texts[44], 4);
        setColumnTitle(2, texts[48], 8);
        setRowCount(indices.length);
        int playerRow = 0;
        int row = indices.length;
        // Rows are filled from the bottom up, so playerRow ends on the smallest row of any player
        // entry.
        while (--row >= 0) {
            Racer driver = actors[indices[indices.length - row - 1]].parent;
            setCell(row, 0, Integer.toString(row + 1), -1);
            setCell(row, 1, driver.label, -1);
            setCell(row, 2, Integer.toString(driver.champPoints), -1);
            if (driver.kind != 0) {
                rowHighlight[row] = 0;
                continue;
            }
            rowHighlight[row] = 1;
            playerRow = row;
        }
        scrollTableTo(playerRow);
        setSoftKey(box, 0, 0);
        setSoftKey(box, 1, 1);
        activateSlot(box, screen);
    }

    /**
     * Shows the score totals summed per team.
     */
    private static void showTeamTotals(int screen) {
        int box = allocTextBox(12, texts[49], null, -1);
        // Eleven fixed slots; every allDrivers team must be 0-10, or the totals array index goes
        // out of range.
        int[] slots = new int[11];
        int[] totals = new int[11];
        for (int i = 0; i < allDrivers.length; i++) {
            // Example: two children in team 4 with champPoints 10 and 7 give totals[4] = 17.
            totals[allDrivers[i].teamIndex] += allDrivers[i].champPoints;
        }
        int s = 11;
        while (--s >= 0) {
            slots[s] = s;
        }
        // Slot ids are sorted by their totals, and then shown in reverse order, as in the score
        // ranking.
        sortIndicesByValue(slots, totals);
        setBoxChild(box, initTable(3));
        setColumnTitle(0, texts[43], 8);
        setColumnTitle(1, texts[50], 4);
        setColumnTitle(2, texts[48], 8);
        setRowCount(slots.length);
        int playerRow = 0;
        int row = slots.length;
        while (--row >= 0) {
            setCell(row, 0, Integer.toString(row + 1), -1);
            setCell(row, 1, getTeamName(slots[slots.length - row - 1]), -1);
            setCell(row, 2, Integer.toString(totals[slots[slots.length - row - 1]]), -1);
            // Highlights the row whose team equals getPlayerTeam().
            if (slots[slots.length - row - 1] != getPlayerTeam()) {
                rowHighlight[row] = 0;
                continue;
            }
            rowHighlight[row] = 1;
            playerRow = row;
        }
        scrollTableTo(playerRow);
        setSoftKey(box, 0, 0);
        setSoftKey(box, 1, 1);
        activateSlot(box, screen);
    }

    /**
     * Shows the player's final place with its banner.
     */
    private static void showFinalPlace(int screen) {
        int box = allocTextBox(13, texts[51], null, -1);
        // Place is 1 plus the number of children with a strictly higher champPoints, so ties share
        // a place. For example, with scores 30, 25 and 25 and a player score of 25, the place is 2.
        int place = 1;
        int playerScore = allCars[0].parent.champPoints;
        int i = allDrivers.length;
        while (--i >= 0) {
            if (allDrivers[i].champPoints > playerScore) {
                place++;
            }
        }
        // Puts the place number into the "%1" marker of the banner text.
        String text = replaceAll(texts[52], "%1", Integer.toString(place));
        int color;
        int icon;
        if (place <= 3) {
            color = placeSheets[place - 1];
            icon = placeIcons[place - 1];
        } else {
            color = placeSheets[3];
            icon = placeIcons[3];
        }
        // Opens screen 9 first, then stores the banner fields. The sheet lookup below reads
        // bannerSheet, so it must already be set.
        int screenId = allocSlot(9);
        title = text;
        bannerSheet = color;
        bannerIcon = icon;
        bannerPanelFlags = 44;
        int sheetHeight = getSheetCellHeight(ensureSheet(bannerSheet));
        // Centers the text vertically. For example, a content height of 200 and a sheet cell
        // height of 40 give a top of (200 - 10 - 40) / 2 = 75.
        int top = (getContentHeight() - 10 - sheetHeight) / 2;
        layoutText(title, 158, top, 1);
        setBoxChild(box, screenId);
        setSoftKey(box, 0, 0);
        setSoftKey(box, 1, 1);
        activateSlot(box, screen);
    }

    /**
     * Builds the settings menu entries from the current setting values.
     * @param rebuild if true, only the stored labels are replaced; otherwise the open menu is updated
     */
    private static void refreshMenuItems(boolean rebuild) {
        // Each label joins a setting caption with texts[54] or texts[55] for the on/off state, or
        // with the current language name.
        String[] items = {
            formatText(texts[53], soundOn ? texts[54] : texts[55]),
            formatText(texts[56], vibrationOn ? texts[54] : texts[55]),
            formatText(texts[57], languageNames[languageIndex])
        };

        // The toggles on screen 16 pass true, so only itemLabels changes there; command 252 passes
        // false, which fills the newly created menu with these labels and the settingsMenuCodes
        // ids.
        if (rebuild) {
            itemLabels = items;
        } else {
            showOptions(settingsMenuList, items, settingsMenuCodes);
        }
    }

    /**
     * Shows a dialog with a caption and a single text block.
     */
    private static void showSimpleDialog(int id, String caption, String message, int duration) {
        int box = allocTextBox(id, caption, null, -1);
        // A menu with no headers and a single text block, attached to the box.
        setBoxChild(box, openPages(null, new String[]{message}));
        setSoftKey(box, 0, 2);
        setSoftKey(box, 1, 3);
        activateSlot(box, duration);
    }

    /**
     * Builds a four-page help screen, with headers texts[60]-[63] and pages texts[64]-[67], in a
     * text box with the given id and caption texts[59]. It always switches with duration 8.
     */
    private static void showHelpScreen(int style, int id) {
        int box = allocTextBox(id, texts[59], null, -1);

        String[] headers = new String[4];
        headers[0] = texts[60];
        headers[1] = texts[61];
        headers[2] = texts[62];
        headers[3] = texts[63];

        String[] pages = new String[4];
        String controls = texts[64];
        // The two-letter markers %LB and %RB are replaced before %L, %R and %B. Replacing %L first
        // would break "%LB" into the left-key text followed by a stray "B".
        controls = replaceAll(controls, "%LB", texts[130]);
        controls = replaceAll(controls, "%RB", texts[131]);
        controls = replaceAll(controls, "%L", texts[132]);
        controls = replaceAll(controls, "%R", texts[133]);
        controls = replaceAll(controls, "%B", texts[134]);
        controls = replaceAll(controls, "%P", texts[135]);
        pages[0] = controls;
        pages[1] = texts[65];
        pages[2] = texts[66];
        pages[3] = texts[67];

        setBoxChild(box, openPages(headers, pages));
        setSoftKey(box, 1, 1);
        activateSlot(box, 8);
    }

    /**
     * Maps a category to one of the five sheet cells, 0-4. Categories 3, 4, 8 and 15 share cell 2,
     * and every unlisted category, such as 2, 5 or 7, uses cell 3.
     */
    private static int softKeyCell(int category) {
        switch (category) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 3:
            case 4:
            case 8:
            case 15:
                return 2;
            case 6:
                return 4;
            default:
                return 3;
        }
    }

    /**
     * Installs the given slot as the active one and starts the transition state;
     * a non-zero target gets a 500 tick transition.
     */
    private static void activateSlot(int slotIndex, int duration) {
        // Any non-zero duration gives a 500-tick transition; the duration value itself is stored
        // only in transitionEffects.
        short ticks;
        if (duration != 0)
            ticks = 500;
        else
            ticks = 0;

        // -1 means no slot is active; otherwise the previous slot is freed before it is replaced.
        if (activeSlot[0] != -1) {
            freeSlot(activeSlot[0]);
        }

        activeSlot[0] = slotIndex;

        // Non-zero: pendingState 1 with both timers at 500 starts an animated switch. Zero: every
        // timer and the state are cleared, so the switch is immediate.
        if (duration != 0) {
            transitionEffects = duration;
            transitionDuration = ticks;
            pendingTimer = ticks;
            pendingState = 1;
        } else {
            transitionEffects = duration;
            transitionDuration = 0;
            pendingTimer = 0;
            pendingState = 0;
        }
    }

    /**
     * Central command handler for menu actions, keyed by screen and command id.
     */
    private static void handleCommand(int screen, int commandId) {
        // Each branch handles one screen id. startTransition(24, id, n) posts the id to the screen 24
        // branch below, which builds the matching screen.
        if (screen == 2) {
            mainMenuRow = getSelectedIndex();
            if (commandId != 10) {
                if (commandId == 12) {
                    startTransition(24, 252, 12);
                    return;
                }
                if (commandId == 13) {
                    startTransition(24, 250, 12);
                    return;
                }
                if (commandId == 14) {
                    startTransition(24, 251, 12);
                    return;
                }
                // Any command not listed goes to 253, which opens the dialog with id 23; on screen
                // 23, command 2 exits the app.
                startTransition(24, 253, 12);
            } else {
                startTransition(24, 264, 12);
            }
        } else if (screen == 23) {
            if (commandId == 2) {
                // Sounds are stopped before the app is destroyed and the host is told it is gone.
                stopAllSounds();
                app.destroyApp(false);
                app.notifyDestroyed();
            } else {
                startTransition(24, 255, 12);
            }
        } else if (screen == 3) {
            modeMenuRow = getSelectedIndex();
            // Quick race: mode 0 at stage 17 with two fresh nodes, two attached children in slots
            // 0 and 1, and a fixed order. Queued command 212 then takes its default branch,
            // startRace(1, ...).
            if (commandId == 20) {
                mode = 0;
                flowStage = 10;
                racePaused = false;
                level = 17;
                rollWeather(17);
                allCars = new Racer[2];
                allCars[0] = new Racer();
                allCars[1] = new Racer();
                allCars[0].reset();
                allCars[1].reset();
                allDrivers = new Racer[2];
                allDrivers[0] = new Racer();
                allDrivers[1] = new Racer();
                allDrivers[0].attach(0, allCars[0], "", 0);
                allDrivers[1].attach(1, allCars[1], "", 1);
                order = new int[2];
                order[0] = 0;
                order[1] = 1;
                tutorialStep = 0;
                retryPending = false;
                startTransition(24, 212, 2);
            } else if (commandId == 21) {
                mode = 1;
                racePaused = false;
                resetSetup();
                showNameEntry();
            } else if (commandId == 22) {
                loadCareer();
                boolean midSeason;
                // A saved level strictly between 0 and 17 counts as mid-season, and shows the
                // dialog with id 14 (command 277). Level 0, or 17 and above, starts a new game
                // directly.
                if (level < 17 && level > 0) {
                    midSeason = true;
                } else {
                    midSeason = false;
                }

                if (midSeason) {
                    startTransition(24, 277, 12);
                } else {
                    startCareer();
                }
            } else if (commandId == 1) {
                startTransition(24, 255, 12);
            }
        } else if (screen == 4) {
            if (commandId == 7) {
                String name = textBuffer.toString();
                if (playerName != name) {
                    playerName = name;
                    saveSettings();
                }
                showTeamSelect();
            }
        } else if (screen == 5) {
            if (commandId == 6) {
                startTransition(24, 257, 2);
            } else {
                // Choice commands start at 150; for example, command 153 sets playerTeam to 3.
                // Mode 2 skips screen 3 and goes straight to screen 4.
                commandId -= 150;
                playerTeam = commandId;
                initRacers();
                if (mode != 2) {
                    showTrackSelect();
                } else {
                    showTrackInfo();
                }
            }
        } else if (screen == 6) {
            if (commandId == 1) {
                if (flowStage == 3) {
                    showTeamSelect();
                }
            } else {
                // Stage commands start at 100; for example, command 105 selects stage 5 and rolls
                // its weather.
                commandId -= 100;
                level = commandId;
                rollWeather(commandId);
                showTrackInfo();
            }
        } else if (screen == 7) {
            if (commandId == 0) {
                // Value 6 marks this path. Screen 8 later checks it to choose grid command 213,
                // which orders the start grid by score, instead of 212.
                flowStage = 6;
                startTransition(24, 268, 12);
            } else if (commandId == 6) {
                startTransition(24, 257, 2);
            } else if (commandId == 1) {
                showTrackSelect();
            }
        } else if (screen == 8) {
            if (commandId == 0) {
                // Applies the four computeScale values to the player's node before the race is
                // queued.
                allCars[0].init(computeScale(0), computeScale(1), computeScale(2), computeScale(3));
                if (flowStage != 6) {
                    flowStage = 8;
                    startTransition(24, 212, 2);
                } else {
                    flowStage = 9;
                    startTransition(24, 213, 2);
                }
            } else if (commandId == 1) {
                if (flowStage != 6) {
                    showQualifyingResults();
                } else {
                    showTrackInfo();
                }
            }
        } else if (screen == 9) {
            if (commandId == 0) {
                flowStage = 5;
                startTransition(24, 268, 12);
            } else if (commandId == 6) {
                startTransition(24, 257, 2);
            }
        } else if (screen == 10) {
            if (commandId == 0) {
                if (mode != 2) {
                    flowStage = 0;
                    startTransition(24, 255, 12);
                } else {
                    showDriverStandings();
                }
            } else if (commandId == 6) {
                startTransition(24, 257, 2);
            }
        } else if (screen == 11) {
            if (commandId == 0) {
                showTeamStandings();
            } else if (commandId == 1) {
                showRaceResults();
            }
        } else if (screen == 12) {
            if (commandId == 0) {
                // Stage 16 is the last one: after it, flowStage 15 and command 276 show the final
                // place banner; any earlier stage moves on to the next.
                if (level != 16) {
                    level++;
                    rollWeather(level);
                    showTrackInfo();
                } else {
                    flowStage = 15;
                    startTransition(24, 276, 12);
                }
            } else if (commandId == 1) {
                showDriverStandings();
            }
        } else if (screen == 13) {
            if (commandId == 0) {
                flowStage = 0;
                startTransition(24, 255, 12);
            } else if (commandId == 1) {
                showTeamStandings();
            }
        } else if (screen == 16) {
            if (commandId == 1) {
                saveSettings();
                counter = 0;
                // Leaving settings returns to the level menu when a flow stage is set, and to the
                // main menu otherwise.
                if (flowStage != 0) {
                    startTransition(24, 258, 12);
                } else {
                    startTransition(24, 255, 12);
                }
            } else if (commandId == 30) {
                toggleSound();
                refreshMenuItems(true);
            } else if (commandId == 33) {
                vibrationOn = !vibrationOn;
                refreshMenuItems(true);
                vibrate();
            } else if (commandId == 34) {
                // Cycles through the five languages, so index 4 wraps to 0.
                loadStrings((languageIndex + 1) % 5);
                refreshMenuItems(true);
                // Searches itemCodes from the end for command 34, so the language row keeps the
                // selection after the menu is rebuilt.
                int row = itemCodes.length - 1;

                // keep the language item selected after the labels change
                while (row >= 0) {
                    if (itemCodes[row] == 34) {
                        setSelected(settingsMenuList, row);
                        break;
                    }
                    --row;
                }
            }
        } else if (screen == 17) {
            startTransition(24, 255, 8);
        } else if (screen == 18) {
            startTransition(24, 255, 8);
        } else if (screen == 0) {
            // Language commands are 51-55, from the menu built by command 263; for example, 53
            // selects language 2.
            commandId -= 51;
            loadStrings(commandId);
            saveSettings();
            startTransition(24, 249, 12);
        } else if (screen == 20) {
            pauseMenuRow = getSelectedIndex();
            // Commands 1 and 5 resume. Above mode 2 they return without queueing anything;
            // otherwise command 200 rebuilds the screen for the current flow stage.
            if (commandId != 1 && commandId != 5) {
                if (commandId == 12) {
                    startTransition(24, 252, 12);
                } else if (commandId == 13) {
                    startTransition(24, 259, 12);
                } else if (commandId == 40) {
                    pauseMenuRow = 0;
                    startTransition(24, 260, 2);
                }
            } else {
                pauseMenuRow = 0;
                if (mode > 2) {
                    return;
                }
                startTransition(24, 200, 2);
            }
        } else if (screen == 22) {
            startTransition(24, 258, 12);
        } else if (screen == 1) {
            if (commandId == 2) {
                toggleSound();
            }
            startTransition(24, 255, 12);
        } else if (screen == 21) {
            if (commandId == 2) {
                flowStage = 0;
                if (raceState != 0) {
                    startTransition(24, 214, 1);
                } else {
                    startTransition(24, 255, 8);
                }
            } else {
                startTransition(24, 257, 2);
            }
        } else if (screen == 14) {
            if (commandId == 2) {
                loadCareer();
                flowStage = 4;
                mode = 2;
                startTransition(24, 200, 2);
            } else if (commandId == 3) {
                startTransition(24, 278, 12);
            }
        } else if (screen == 15) {
            if (commandId == 2) {
                startCareer();
            } else if (commandId == 3) {
                startTransition(24, 264, 12);
            }
        } else if (screen == 24) {
            // Dispatcher for commands queued with startTransition(24, ...).
            if (commandId == 255) {
                buildMainMenu(12);
            } else if (commandId == 264) {
                buildModeMenu(12);
            } else if (commandId == 279) {
                playMusic(61);
                buildModeMenu(2);
            } else if (commandId == 265) {
                buildNameMenu(12);
            } else if (commandId == 269) {
                buildTeamMenu(12);
            } else if (commandId == 266) {
                buildTrackMenu(12);
            } else if (commandId == 267) {
                buildTrackInfo(12);
            } else if (commandId == 268) {
                buildSetupScreen(12);
            } else if (commandId == 272) {
                buildQualifyingResults(resultsMask);
            } else if (commandId == 273) {
                showTimeRanking(resultsMask);
            } else if (commandId == 274) {
                showScoreRanking(12);
            } else if (commandId == 275) {
                showTeamTotals(12);
            } else if (commandId == 276) {
                showFinalPlace(12);
            } else if (commandId == 257) {
                buildPauseMenu(2);
            } else if (commandId == 258) {
                buildPauseMenu(12);
            } else if (commandId == 212) {
                switch (mode) {
                    case 1:
                    case 2: {
                        int placed = 0;
                        // Each node whose parent has kind 1 starts 491 units behind the one before
                        // it, in order: start, start - 491, start - 982, and so on.
                        int start = aiSpeeds[level];

                        int i = 0;
                        while (i < allCars.length) {
                            if (allCars[order[i]].parent.kind == 1) {
                                allCars[order[i]].init(start - placed * 491, 65536, 69468, 65536);
                                ++placed;
                            }
                            ++i;
                        }
                        startRace(0, level, allCars, allDrivers, order);
                        return;
                    }
                    default:
                        startRace(1, level, allCars, allDrivers, order);
                        break;
                }
            } else if (commandId == 213) {
                // The grid starts as a copy of order. Each key is the node's champPoints negated,
                // which reverses the score order that sortIndicesByValue sees.
                int[] grid = new int[allCars.length];
                System.arraycopy(order, 0, grid, 0, grid.length);
                int[] keys = new int[allCars.length];
                int i = allCars.length;
                while (--i >= 0) {
                    keys[i] = -allCars[i].parent.champPoints;
                }

                sortIndicesByValue(grid, keys);
                int swaps = 15;

                // shuffle the grid a little with neighbour swaps, then place the cars
                while (true) {
                    --swaps;
                    if (swaps < 0) {
                        int placed = 0;
                        int start = aiSpeeds[level];
                        for (int k = 0; k < allCars.length; ++k) {
                            if (allCars[grid[k]].parent.kind == 1) {
                                allCars[grid[k]].init(start - placed * 491, 65536, 69468, 65536);
                                ++placed;
                            }
                        }
                        // startRace receives the original order; the shuffled grid only decides
                        // the start positions.
                        startRace(2, level, allCars, allDrivers, order);
                        break;
                    }
                    int pick = randomRange(random, 0, allCars.length - 1);
                    int swapped = grid[pick];
                    int next = pick + 1;
                    int other = grid[next];
                    grid[pick] = other;
                    grid[next] = swapped;
                }
            } else if (commandId == 277) {
                showSimpleDialog(14, texts[73], texts[74], 12);
            } else if (commandId == 278) {
                showSimpleDialog(15, texts[75], texts[76], 12);
            } else if (commandId == 214) {
                // Commands 214-217 all clear and reset the slots, with a garbage collection in
                // between, queue silence and their events, then call openLoadingScreen(1, 2). Only
                // 214 also sets mode 0, and only 217 queues 9 before 131133.
                setRaceState(0);
                unloadRace();
                System.gc();
                queueMenuLoads();
                queueDelay(10);
                enqueue(131133);
                enqueue(4);
                openLoadingScreen(1, 2);
            } else if (commandId == 215) {
                unloadRace();
                System.gc();
                queueMenuLoads();
                queueDelay(10);
                enqueue(131133);
                enqueue(6);
                openLoadingScreen(1, 2);
            } else if (commandId == 216) {
                unloadRace();
                System.gc();
                queueMenuLoads();
                queueDelay(10);
                enqueue(131133);
                enqueue(7);
                openLoadingScreen(1, 2);
            } else if (commandId == 217) {
                unloadRace();
                System.gc();
                queueMenuLoads();
                queueDelay(10);
                enqueue(9);
                enqueue(131133);
                enqueue(8);
                openLoadingScreen(1, 2);
            } else if (commandId == 249) {
                showSimpleDialog(1, texts[77], texts[78], 12);
            } else if (commandId == 263) {
                int box = allocTextBox(0, texts[28], null, -1);
                int menu = openList(0);

                // Language menu codes 51-55 are mapped back to language indices on screen 0.
                int[] codes = new int[5];
                for (int i = 0; i < 5; ++i) {
                    codes[i] = i + 51;
                }

                showOptions(menu, languageNames, codes);
                setSelected(menu, languageIndex);
                setBoxChild(box, menu);
                activateSlot(box, 2);
            } else if (commandId == 250) {
                showHelpScreen(8, 17);
            } else if (commandId == 259) {
                showHelpScreen(8, 22);
            } else if (commandId == 260) {
                showSimpleDialog(21, texts[79], texts[80], 2);
            } else if (commandId == 251) {
                int box = allocTextBox(18, texts[68], null, -1);
                setBoxChild(box, openPages(new String[]{texts[69], texts[70]}, new String[]{texts[71], texts[72]}));
                setSoftKey(box, 1, 1);
                activateSlot(box, 8);
            } else if (commandId == 252) {
                int box = allocTextBox(16, texts[58], null, -1);
                // Stored so that refreshMenuItems(false) fills this menu and later setting changes
                // address it.
                settingsMenuList = openList(16);
                refreshMenuItems(false);
                setSelected(settingsMenuList, 0);
                setBoxChild(box, settingsMenuList);
                setSoftKey(box, 1, 1);
                activateSlot(box, 12);
            } else if (commandId == 253) {
                showSimpleDialog(23, null, texts[81], 12);
            } else if (commandId == 23) {
                Racer car;
                car = actors[0];
                // Restores the saved car state into actors[0], marks its parent with aiState 1,
                // and shows a new panel with duration 1.
                car.energy = savedEnergy;
                car.fuelLevel = savedFuel;
                car.setPosition(0, 0, savedTrackPos);
                car.speed = 0;
                car.parent.aiState = 1;
                tutorialStep = savedStep;
                racePaused = false;
                activateSlot(newRaceSlot(), 1);
            } else if (commandId == 200) {
                racePaused = false;
                // Rebuilds a screen according to the flow stage: 8, 9 and 10 return to the race
                // screen, and 13 shows the score ranking. Any value not listed builds nothing.
                if (flowStage != 13) {
                    if (flowStage == 5) {
                        buildSetupScreen(2);
                    } else if (flowStage == 6) {
                        buildSetupScreen(2);
                    } else if (flowStage == 12) {
                        showTimeRanking(2);
                    } else if (flowStage == 1) {
                        buildNameMenu(2);
                    } else if (flowStage == 11) {
                        buildQualifyingResults(2);
                    } else if (flowStage == 8) {
                        openRaceScreen(1);
                    } else if (flowStage == 9) {
                        openRaceScreen(1);
                    } else if (flowStage == 10) {
                        openRaceScreen(1);
                    } else if (flowStage == 2) {
                        buildTeamMenu(2);
                    } else if (flowStage == 14) {
                        showTeamTotals(2);
                    } else if (flowStage == 4) {
                        buildTrackInfo(2);
                    } else if (flowStage == 3) {
                        buildTrackMenu(2);
                    } else if (flowStage == 15) {
                        showFinalPlace(2);
                    }
                } else {
                    showScoreRanking(2);
                }
            }
        }
    }

    /**
     * Draws a sheet cell beside the given anchor, sliding with the current animation progress.
     */
    private static void drawSoftKeyAt(Graphics g, int category, int x, int y, int align, boolean state) {
        // Uses cell size from sheet 20, but draws the cell from softKeyCell.
        int sheet = ensureSheet(20);
        int width = getSheetCellWidth(sheet);
        int height = getSheetCellHeight(sheet);
        int progress = transitionProgressFor(-1);
        int offset = 0;
        // Full slide distance; for example, width 30 and height 20 give 30 + 12 + 14 = 56.
        int travel = width + 12 + (height + 8) / 2;

        // With progress 0 the offset stays 0, so the cell sits at its resting place.
        if (progress != 0)
            offset = lerpFixed(0, travel, progress);

        int left;
        // Align bit 8 puts the cell to the left of x, and any other value to the right. Either way
        // the offset moves it left as progress grows.
        if ((align & 8) != 0)
            left = x - (width + 6 - offset);
        else
            left = x + (6 - offset);

        // Align bit 0x20 raises the cell by 4 pixels.
        if ((align & 0x20) != 0)
            y -= 4;

        // The cell's bottom edge is placed at y.
        drawSheetCell(sheet, g, softKeyCell(category), left, y - height);
    }}
