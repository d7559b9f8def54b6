/*
 * Game MIDlet whose state lives almost entirely in static fields, so the static entry points can
 * reach it without a reference to the MIDlet object. startGame builds a Keys object on first
 * launch: it resets commands, loads defaults, shows the Keys object through Platform, initialises
 * it and switches to state 1. Later calls only show it again. paint, handleKey, pauseGame and
 * update dispatch on gameState, and only state 1 does any work. Helpers at the end write and read
 * length-prefixed int arrays, resize arrays, sort an index array by key, blend ARGB colours and
 * wrap Graphics drawing calls.
 */
package unnamed;

import device.Platform;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    /**
     * Set by setInstance the first time startGame runs on an object; quitGame dereferences it, so
     * quitGame must not run before startGame.
     */
    public static GameMidlet instance;
    /**
     * Stays null until the first startGame; that null test is how startGame tells a first launch
     * from a resume, and pauseApp and destroyApp skip Keys calls while it is null.
     */
    public static Keys keys;
    /**
     * Selects the branch taken in paint, handleKey, pauseGame and update; only value 1 is handled,
     * and it starts at 0, so before startGame finishes those methods do nothing except the
     * clearScreen in pauseGame.
     */
    private static int gameState;
    /**
     * Three blocks of 22 matching the 22 image slots: loadImage writes image i's width at index 22
     * + i and its height at 44 + i.
     */
    private static int[] imageData = new int[66];
    private static Image[] images = new Image[22];
    private static int[] fontData = new int[8];
    private static final byte[][] fontWidths = new byte[2][];
    private static final byte[][] fontCharMaps = new byte[2][];
    private static final Font[] fonts = new Font[2];
    public static int[] pixelBuffer;
    private static String[] labels2 = null;
    private static final byte[] packedData = new byte[6];
    private static final Object[] openLocalBluetooth = new Object[6];
    private static int currentSound;
    /**
     * This and the following zero-length tables hold no entries, so any index into them throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final short[][] recordBestLap = new short[0][];
    private static final byte[][] tileBytes = new byte[0][];
    private static final int[] layerIds = new int[0];
    private static final short[][] spriteFrames = new short[0][];
    private static final byte[][] blockTable = new byte[0][];
    private static final int[][] showDistanceMenu = new int[0][];
    private static final int[][] frameColors2 = new int[0][];
    public static final int[] colorTable = {12, 1, 2, 3, 1, 1, 1, 1, 1};
    public static final int[] spriteColumns = {1, 5, 2, 1, 17, 4, 3, 1, 4};
    private static final int[] menuIds = new int[54];
    /**
     * Rows alternate in shape: even rows hold three ints and odd rows hold six, giving nine pairs
     * in all.
     */
    public static final int[][] isFlagSet = {{3910612, 14412756, 5592405}, {4, -28, 32768, 3, 0, 45875}, {5410281, 16777215, 5592405},
            {5, -24, 32768, 3, 0, 45875}, {3889540, 8301800, 5592405}, {6, -14, 32768, 3, 0, 45875},
            {5410281, 16777215, 7112719}, {5, -24, 32768, 7, 0, 45875}, {3910612, 14412756, 7112719},
            {4, -28, 32768, 7, 0, 45875}, {3889540, 8301800, 7112719}, {6, -14, 32768, 7, 0, 45875},
            {3889540, 8301800, 4742711}, {6, -14, 32768, 8, 0, 45875}, {3910612, 14412756, 4742711},
            {4, -28, 32768, 8, 0, 45875}, {5410281, 16777215, 4742711}, {5, -24, 32768, 8, 0, 45875}};
    public static int difficulty2;
    public static String connectionName;
    public static Object sendLock = new Object();
    public static Object receiveLock = new Object();
    public static Link link;
    public static boolean linkActive = false;
    /**
     * Declared volatile so a new array reference stored by one thread is seen by other threads
     * without taking a lock; the bytes inside the array get no such guarantee.
     */
    public static volatile byte[] receivedData;
    private static L2CAPConnectionNotifier notifier;
    private static int linkState;
    public static final int[] bounds = new int[3];
    private static int buildTrackCars;
    private static int buildDefaultCars;
    private static int buildTwoCarRace;
    private static int drawRace;
    /**
     * Holds every value from 0 to 21 exactly once, so it is a permutation of 22 positions.
     */
    private static final int[] showPitMenu = {5, 4, 3, 2, 16, 1, 17, 0, 20, 7, 21, 8, 10, 9, 6, 12, 19, 14, 18, 15, 13, 11};
    public static int[] sortedIndices;
    public static int[] sortValues;
    /**
     * Eight sizes in strictly descending order, from 10 down to 1.
     */
    private static final int[] fieldSizes = {10, 8, 6, 5, 4, 3, 2, 1};
    public static boolean settingEnabled;
    public static int stateTimer;
    public static int stateStep;
    public static int stateValue;
    private static int stateCounter;
    public static int offsetX;
    public static int offsetY;
    public static String currentText;
    private static ScoreRecord[] recordList;
    private static ScoreRecord[] recordBackup;
    private static int[] recordOrder;
    public static int selection;
    public static Random random = new Random();
    public static byte currentMode;
    private static final String[] labels3 = {"FINISH", "UNLOCKNONE", "UNLOCKWARMUP", "UNLOCKALL", "UNLOCKFIRST", "UNLOCKSECOND", "UNLOCKTHIRD", "UNLOCKLAST", "ENDSEASON"};
    private static final boolean[] flags = new boolean[0];
    private static final int[] levelCounts = new int[9];
    private static int parseReceivedPacket = -1;
    private static int rowCount;
    private static int topRow;
    private static int columnCount;
    private static int cursorX;
    private static int cursorY = 0;
    private static int scrollSpeed;
    private static int clipStep;
    private static int pressTime;
    private static int frameCounter;
    private static int frameTicks;
    private static int frameCount;
    private static int runQueued = -1;
    private static int queueStartup = -1;
    private static boolean running;
    private static boolean paused;
    private static long lastTime = System.currentTimeMillis();
    private static long startTime = 200L;
    private static final int[] levelColors = {16252928, 12911106, 16671073, 16532548, 7931141};
    public static int score2;
    public static int[] flags2;
    public static int[] colors2;
    public static int[] columnWidths;
    public static int[] sizes;
    public static int[] cellX;
    public static int[] cellY;
    private static int[] eventQueue = new int[64];
    private static int queueHead;
    private static int queueGameStart;
    public static int allocResource;
    public static int computeColor;
    public static int idleCount;
    public static int[] durations;
    public static int[][] patterns;
    public static Random altRandom = new Random();
    public static int pointCount;
    public static byte[] kinds;
    public static int[] cellOffsets;
    public static int[] extents;
    public static int[] depths;
    public static byte[] fillRed;
    public static byte[] fillGreen;
    public static int[] pointColors;
    private static int[] buffer1;
    private static int[] buffer2;
    private static final int[][] countLeaders = {{85286, 125685}, {59251, 62842}, {105037, 143640}, {170573, 71820}, {59251, 76309}, {55660, 58353}};
    public static int[][] resourceTable = new int[0][];
    public static int gameType;
    public static int gameLevel;
    public static int cameraX;
    public static int cameraY;
    public static int menuHeight;
    public static int bonus;
    public static int currentSide;
    public static ScoreRecord[] sprites;
    public static ScoreRecord[] enemies;
    public static int phase;
    public static boolean effectsEnabled;
    private static boolean pendingEvent;
    public static int bonus2;
    public static int coins;
    public static int checksum2;
    public static int scoreDelta;
    public static byte[] currentUnit;
    public static int channel;
    public static boolean otherSideUnit;
    private static int bufferToggle;
    private static byte[] bufferA2;
    private static byte[] bufferB2;
    public static int[] lineCounts;
    private static Graphics currentGraphics;
    private static int[] menuColors = new int[320];
    private static int[] menuKinds = new int[320];
    private static int[] menuOffsets = new int[8];
    private static int[] checkPitStatus = new int[8];
    public static boolean canContinue = true;
    public static int lapIndex;
    public static final String[] menuLabels = {"/a:3", "/a:5", "/a:6", "/b:0", "/b:1", "/b:2", "/b:3", "/c", "/d", "/e:5", "/e:4", "/e:0", "/e:7", "/e:2", "/a:0", "/a:1", "/e:6", "/a:2", "/a:4", "/f", "/g", "/h", "/i:1", "/j", "/k", "/l", "/i:2", "/i:0", "/m:0", "/m:4", "/m:6", "/m:11", "/n", "/o:0", "/o:4", "/p", "/o:6", "/q", "/m:1", "/m:2", "/m:3", "/m:5", "/m:7", "/m:8", "/m:9", "/m:10", "/m:12", "/m:13", "/m:14", "/m:15", "/m:16", "/m:17", "/m:18", "/o:1", "/o:2", "/o:3", "/o:5", "/o:7", "/o:8", "/o:9", "/o:10", "/r", "/s", "", "", "/t:1", "/u:0", "/u:1", "/u:2", "/v", "/t:0", "/w:0", "/w:1", "/w:2", "/w:3", "/w:4", "/w:5", "/w:6", "/w:7", "/w:8", "/w:9", "/w:10", "/w:11", "/w:12", "/x", "/y:0", "/y:1", "/y:2", "/y:3", "/e:3", "/e:1", "/z", "/0", "/1", "/2", "/3"};
    public static final String[] labels = {"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"};
    public static int menuCount;
    public static boolean soundOn2;
    public static boolean growCapacity;
    public static String playerName = "";
    private static final int[] raceResults = new int[3];
    private static final byte[][] altTables = new byte[1][];
    private static final byte[][][] layoutRuns = new byte[1][][];
    private static final byte[][] helpTable = new byte[1][];
    private static int[] pixelBuffer2;
    /**
     * Eleven rows of ten bytes; positions 1, 4, 6, 7 and 9 hold their own index in every row, and
     * only the other positions differ from row to row.
     */
    public static final byte[][] angleTable = {{13, 1, 15, 22, 4, 28, 6, 7, 30, 9}, {12, 1, 16, 20, 4, 27, 6, 7, 32, 9}, {12, 1, 16, 18, 4, 27, 6, 7, 32, 9}, {12, 1, 17, 21, 4, 27, 6, 7, 33, 9}, {11, 1, 14, 20, 4, 25, 6, 7, 30, 9}, {12, 1, 17, 21, 4, 27, 6, 7, 32, 9}, {0, 1, 15, 19, 4, 26, 6, 7, 31, 9}, {11, 1, 14, 20, 4, 25, 6, 7, 30, 9}, {10, 1, 17, 22, 4, 5, 6, 7, 33, 9}, {10, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {11, 1, 14, 23, 4, 25, 6, 7, 30, 9}};
    public static int bonusCount;
    public static int cellCount;
    public static int cursorCol;
    public static String[] messageLines;
    public static int menuDepth;
    public static int centerX;
    public static int centerY;
    private static int[] gridA = new int[6];
    private static int[] gridB = new int[6];
    private static int[] gridC = new int[6];
    private static byte[][] imagePixels = new byte[6][];
    private static int[] gridD = new int[6];
    private static final int[] pointValues = new int[160];
    private static final short[][] spriteFrames2 = new short[40][];
    private static final int[][] animTable = new int[40][];
    public static final int[] colorTable2 = new int[40];
    public static int rangeStart;
    public static int rangeEnd;
    public static int[] startPositions;
    public static int[] endPositions;
    public static int[][] positionTable;
    public static int[] positionOrder;
    public static int stepCount;
    public static int stepLimit;
    public static int stepSize;
    public static int stepDelay;
    public static int stepTime;
    public static int[] stepTable;
    public static int markerX;
    public static int markerY;
    public static boolean markerVisible;
    /**
     * chanceBase, chanceLimit, chanceTables, colors and bitmask all have 18 entries, so a single
     * index from 0 to 17 is valid in each of them.
     */
    private static int[] chanceBase = {25, 85, 0, 28, 0, 0, 35, 27, 20, 23, 20, 14, 28, 24, 68, 25, 55, 0};
    private static int[] chanceLimit = {50, 50, 50, 40, 50, 50, 50, 80, 50, 55, 75, 70, 55, 80, 40, 50, 75, 50};
    /**
     * Each entry is a pair of ints; the last entry is {0, 100}.
     */
    private static int[][] chanceTables = {{60, 20}, {70, 15}, {90, 5}, {50, 20}, {40, 30}, {40, 30}, {80, 10}, {75, 20}, {50, 25}, {55, 25}, {60, 30}, {70, 20}, {55, 25}, {75, 20}, {50, 20}, {50, 25}, {65, 25}, {0, 100}};
    /**
     * Cycles through 66 to 70 and then starts again, so entry k equals 66 + k % 5.
     */
    private static final int[] colors = {66, 67, 68, 69, 70, 66, 67, 68, 69, 70, 66, 67, 68, 69, 70, 66, 67, 68};
    public static final int[] bitmask = {63569, 62914, 63569, 62914, 62914, 64225, 64225, 63569, 64225, 62914, 63569, 61603, 65536, 62914, 62914, 62914, 63569, 58982};
    public static Random effectRandom = new Random();
    private static int queueLevelInit;
    private static int hitCount;
    private static int missCount;
    private static int comboCount;
    private static int retryCount;
    private static int streakCount;
    private static boolean chooseDataState;
    private static final int[] defaultIds = {10, 11, 12, 13, 14, 15};
    private static final int[] choiceIds = {20, 22, 21};
    private static final int[] choiceCodes = {5, 12, 13, 40};
    private static final int[] menuItemsA = {30, 33, 34};
    private static final int[] menuItemsB = {302, 303};
    private static int menuOpen;
    public static int difficulty;
    private static int listMenu;
    public static int anchor;
    private static int checkEvents;
    private static int flashTime;
    private static int blinkTime;
    private static int optionCount;
    public static String errorText;
    private static int menuSelection;
    public static int[] commands = new int[1];
    public static int barThickness;
    public static int titleHeight;
    public static int footerHeight;
    public static int headerGap;
    public static int extraSpace = 3;
    public static int lastWidth = 5;
    public static int rightInset = 3;
    public static int gridWidth;
    public static int panelHeight;
    public static int panelTop;
    public static int panelHeight2;
    public static int panelX;
    public static int lineHeightPx;
    public static int innerWidth;
    public static int arrowInset;
    public static int arrowSize;
    public static final int[] lightColors = {16777215, 16661050, 15007744, 12189696};
    public static final int[] midColors = {12189696, 16459302, 16531263, 16463414, 16459302, 14680064, 13762817, 14417920, 16661050};
    public static final int[] darkColors = {12895428, 15658734, 16777215, 16185078, 14474460, 8882055, 12895428};
    public static final int[] edgeColors = {16726586, 11344153, 8586501, 657930};
    public static final int[] frameColors = {12189696, 16459302, 16531263, 16463414, 16459302, 15532032, 13762817, 14417920, 16661050, 15271944};
    public static final int[] insetColors = {7931141, 10753558, 16150641, 8882055, 12895428, 15658734, 16777215, 14474460, 0};
    public static final int[] gradientColors = {12653074, 13173250, 16594229, 16663877, 16777215, 14060684};
    public static int[] gradientA;
    public static int[] gradientB;
    private static final int[] slotStates = new int[12];
    public static final int[] buttonSlots = new int[12];
    private static int layoutMode;
    /**
     * Static fields initialise in textual order, and bonusCount has no initializer, so it still
     * holds 0 here; baseValue, buttonWidth and layoutLimit are therefore constant 0.
     */
    private static final int baseValue = bonusCount;
    private static int advanceKey;
    private static int pendingValue;
    private static int layoutMenu;
    private static final int[][] commandTable = {{-1, -1, 2, 2}, {0, 1, 1, 1}, {1, 1, 0, 0}, {-1, -1, -2, 1}};
    private static final int[][][] levelData = {{{-2, 1, 2, -1}, {0, 0, 0, 0}, {2, -2, -1, 1}}, {{1, -1, -1, 0}, {0, 0, 0, 0}, {-1, -1, 1, 1}}};
    private static final int[] scaleTable = {1310, 4587, 3932, 4587};
    private static int[] optionValues = new int[2];
    private static int bufferSize;
    private static int hudX;
    private static int[] hudValues;
    private static int[] hudLimits;
    private static int hudY;
    private static int hudTimer;
    private static boolean helpShown;
    private static String[] hintLines;
    private static String[] optionLabels;
    private static boolean[] optionEnabled;
    private static int[] optionX;
    private static int[] optionY;
    private static int hintIndex;
    private static int hudMode;
    private static int hudCount;
    public static String titleText;
    public static String subtitleText;
    public static int hudOffset;
    private static int[][] gridCells = new int[12][2];
    private static int[] slotChildSlot = new int[12];
    public static int gridSelection;
    private static final int buttonWidth = bonusCount;
    /**
     * ensureSpriteIndex runs during class initialisation, so any static field it reads that is
     * declared below this line still holds its default; gridW and buttonGap come next because they
     * depend on buttonHeight.
     */
    private static final int buttonHeight = ensureSpriteIndex(17);
    private static final int gridW = getSpriteCellWidth(buttonHeight);
    private static final int buttonGap = getSpriteCellHeight(buttonHeight);
    private static final int[] pairColors = {0, 16777215};
    private static int scrollX;
    private static int scrollY;
    private static int scrollMax;
    private static int scrollStep;
    private static int scrollTimer;
    private static int scrollDir;
    private static int[] entryIds;
    private static int[] entryValues;
    private static int[] entryFlags;
    private static String[] entryNames;
    private static String[][] entryTexts;
    private static int[] entryOrder;
    private static int[][] entryData;
    private static boolean hasScroll;
    private static int pageIndex;
    private static int pageCount;
    private static int pageTop;
    private static int pageSize;
    private static boolean pageChanged;
    private static String[] pageLines;
    private static String[] pageTitles;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static boolean textWrapped;
    private static int keyRepeat;
    private static int keyDelay;
    /**
     * Entry k lists the characters for keypad digit k, always ending with the digit itself; for
     * example entry 7 is "PQRS7" with five characters and entry 0 is a space followed by 0.
     */
    private static final String[] charSets = {" 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    private static int charSetIndex;
    private static StringBuffer inputBuffer;
    private static int cursorPos;
    private static int blinkTicks;
    private static int animTicks;
    private static String inputPrompt;
    private static String optionPrompt;
    private static int cycleQueue;
    private static int inputMaxLength;
    private static int inputMode;
    private static boolean inputActive;
    private static int lastKeyCode;
    private static int keyCount;
    private static boolean gameOver;
    private static int hudLimit;
    private static final int layoutLimit = bonusCount;
    private static final int[] sizeWidths2 = {19, 19, 19, 20};
    private static final int[] sizeHeights2 = {0, 1, 2, 0};
    private static String pendingText;
    private static int exitDelay;
    private static int exitTimer;
    private static int exitState;
    /**
     * Instance flag that makes setInstance run only once per MIDlet object, even when startGame is
     * called again on resume.
     */
    private boolean dirty;

    static {
        // quarter-wave sine table in 16.16 fixed point; not referenced
        int[] sineTable = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078,
                23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806,
                44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797,
                58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043,
                65220, 65358, 65457, 65516, 65536};
        int[] spareColors = {1664717, 1729735, 1794754, 1859774};
    }

    public void setInstance() {
        instance = this;
    }

    /**
     * Two paths: on first launch it creates and prepares Keys before displaying it; on later calls
     * it re-displays the existing Keys and calls show.
     */
    public void startGame() {
        if (!dirty) { dirty = true; setInstance(); }
        if (keys == null) {
            keys = new Keys();
            // Commands are reset and defaults loaded before the screen is shown, so the first
            // repaint already sees initialised tables.
            resetCommands();
            initDefaults();
            Display d = Display.getDisplay(this);
            Platform.show(d, keys);
            keys.init();
            // The state is set last, so paint, handleKey and update stay no-ops until Keys has
            // been initialised.
            setState(1);
        } else {
            // Resume path: nothing is rebuilt, and the existing Keys object and all static state
            // carry over.
            Platform.show(Display.getDisplay(this), keys);
            keys.show();
        }
    }

    /**
     * Forwards to the static Keys.pause only after Keys exists, so a pause that arrives before the
     * first startGame is ignored.
     */
    public final void pauseApp() {
        if (keys != null) {
            Keys.pause();
        }
    }

    /**
     * Sounds are stopped before teardown; it then calls destroyApp(false), which itself calls
     * Platform.release, and afterwards calls Platform.release directly.
     */
    private static void quitGame() {
        stopAllSounds();
        instance.destroyApp(false);
        GameMidlet self = instance;
        Platform.release();
    }

    /**
     * The unconditional flag is ignored; Keys is destroyed if it exists, and Platform.release runs
     * whether or not Keys was ever created.
     */
    public final void destroyApp(boolean unconditional) {
        if (keys != null) {
            keys.destroy();
        }
        Platform.release();
    }

    private static void setState(int i) {
        gameState = i;
    }

    /**
     * In state 1 the overlay is drawn after the commands, so it appears on top; every other state
     * leaves the frame untouched.
     */
    public static final void paint(Graphics g) {
        switch (gameState) {
            case 1:
                paintCommands(g);
                drawOverlay(g);
                break;
            default:
                break;
        }
    }

    /**
     * The same key code goes first to applyState and then to sendCommand, so sendCommand sees
     * whatever state applyState left behind.
     */
    public static final void handleKey(int i) {
        switch (gameState) {
            case 1:
                applyState(i);
                sendCommand(i);
                break;
            default:
                break;
        }
    }

    /**
     * clearScreen runs for every state; in state 1, slots are reset before the queue is processed
     * and timers are released last.
     */
    public static final void pauseGame() {
        clearScreen();
        switch (gameState) {
            case 1:
                resetSlots();
                processQueue();
                releaseTimers();
                break;
        }
    }

    /**
     * The argument is passed straight to pollCommand, and only in state 1.
     */
    public static final void update(int i) {
        switch (gameState) {
            case 1:
                pollCommand(i);
                break;
        }
    }

    /**
     * Stream format: an int length, or -1 for a null array, followed by the elements from the last
     * to the first; {7, 8} is written as 2, 8, 7.
     */
    private static void writeIntArray(DataOutputStream out, int[] arr) throws IOException {
        if (arr == null) { out.writeInt(-1); return; }
        out.writeInt(arr.length);
        for (int j = arr.length; --j >= 0; ) out.writeInt(arr[j]);
    }

    /**
     * Mirrors writeIntArray by filling from the highest index down, so the reversed order
     * round-trips: reading 2, 8, 7 gives arr[1] = 8 and arr[0] = 7, which is {7, 8}. Any negative
     * length, not only -1, yields null.
     */
    private static int[] readIntArray(DataInputStream in) throws IOException {
        int len;
        if ((len = in.readInt()) < 0) return null;
        int[] arr = new int[len];
        for (int j = arr.length; --j >= 0; ) arr[j] = in.readInt();
        return arr;
    }

    /**
     * Copies min(old, new) elements and zero-fills the rest: {1, 2, 3} resized to 5 gives {1, 2,
     * 3, 0, 0}, and resized to 2 gives {1, 2}. src must be non-null.
     */
    private static int[] resizeIntArray(int[] src, int newLen) {
        int[] arr = new int[newLen];
        System.arraycopy(src, 0, arr, 0, Math.min(src.length, newLen));
        return arr;
    }

    /**
     * Only row references are copied, so the new array shares its rows with src, and extra slots
     * are null rather than empty rows.
     */
    private static int[][] resizeIntRows(int[][] src, int newLen) {
        int[][] arr = new int[newLen][];
        System.arraycopy(src, 0, arr, 0, Math.min(src.length, newLen));
        return arr;
    }

    /**
     * Same as resizeIntRows for byte rows: rows are shared with src, and added slots are null.
     */
    private static byte[][] resizeByteRows(byte[][] src, int newLen) {
        byte[][] arr = new byte[newLen][];
        System.arraycopy(src, 0, arr, 0, Math.min(src.length, newLen));
        return arr;
    }

    /**
     * Reorders indices so that values[indices[...]] ascends, leaving values unchanged. For each k
     * from the end down, it swaps whenever the entry at k is larger than a later one. Example:
     * values {30, 10, 20} with indices {0, 1, 2}: k = 1 makes no swap; k = 0 swaps with m = 2 to
     * give {2, 1, 0}, then with m = 1 to give {1, 2, 0}, which orders the values 10, 20, 30. It
     * takes quadratic time, and entries with equal keys may change order.
     */
    private static void sortIndicesByValue(int[] indices, int[] values) {
        for (int k = indices.length; --k >= 0; ) {
            for (int m = indices.length; --m > k; ) {
                if (values[indices[k]] > values[indices[m]]) {
                    int tmp = indices[k]; indices[k] = indices[m]; indices[m] = tmp;
                }
            }
        }
    }

    /**
     * Keeps c1's alpha byte unchanged and blends red, green and blue separately: each channel is
     * masked and shifted down to 0–255, passed to lerpFixed with t, and shifted back into place.
     */
    private static int blendColor(int c1, int c2, int t) {
        return c1 & 0xff000000 | lerpFixed((c1 & 0xff0000) >> 16, (c2 & 0xff0000) >> 16, t) << 16 | lerpFixed((c1 & 0xff00) >> 8, (c2 & 0xff00) >> 8, t) << 8 | lerpFixed(c1 & 0xff, c2 & 0xff, t);
    }

    private static void drawImageRegion(Graphics gfx, Image img, int srcX, int srcY, int w, int h, int srcTrans, int dstX, int dstY, int anchor) {
        gfx.drawRegion(img, srcX, srcY, w, h, srcTrans, dstX, dstY, anchor);
    }

    /**
     * Leaves the Graphics colour set to col, so later drawing on gfx uses that colour unless it is
     * changed.
     */
    private static void fillRectColor(Graphics gfx, int x, int y, int w, int h, int col) {
        gfx.setColor(col);
        gfx.fillRect(x, y, w, h);
    }

    /**
     * Like fillRectColor, this leaves col as the current colour of gfx.
     */
    private static void drawLineColor(Graphics gfx, int x1, int y1, int x2, int y2, int col) {
        gfx.setColor(col);
        gfx.drawLine(x1, y1, x2, y2);
    }

    /**
     * The slot index must be between 0 and 21, because images has 22 slots and the cached width
     * and height go to imageData[22 + i] and imageData[44 + i].
     */
    private static final void loadImage(int i, byte[] data, int off, int len) {
        images[i] = decodeImage(data, off, len);
        imageData[22 + i] = images[i].getWidth();
        imageData[44 + i] = images[i].getHeight();
    }

}
