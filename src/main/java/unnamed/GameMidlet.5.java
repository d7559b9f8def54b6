/*
 * Runs a racing game's asset loading and race logic inside a MIDlet, with all state held in static
 * fields. Asset loads and state changes are packed into int events, with the type in the high half
 * and the argument in the low half, and pushed into a 64-entry ring queue that is drained one
 * event per call. The queue* methods therefore run their queued entries in enqueue order, while
 * their release calls take effect at once. Level streams fill parallel per-point arrays kept
 * sorted by depth, and track positions are wrapped by cols. Races move from a countdown phase to a
 * driving phase, and linked races exchange 9-byte packets from two alternating buffers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    private static Image[] images = new Image[22];
    private static int[] fontData = new int[8];
    private static final Font[] fonts = new Font[2];
    private static String[] labels2 = null;
    private static final byte[][] blockTable;
    public static final int[] colorTable;
    public static final int[][] isFlagSet;
    public static Screen connectionThread;
    public static boolean soundOn;
    public static volatile byte[] currentSideUnit;
    private static L2CAPConnectionNotifier bluetoothNotifier;
    public static int[] getSlotTimes;
    private static final int[] fieldSizes;
    public static boolean acceptConnection;
    public static int difficulty2;
    public static int formatLapTime;
    public static int score;
    public static int command;
    public static int hasLives;
    public static byte checksum;
    private static final String[] labels3;
    private static final int[] levelCounts;
    private static int cursorX;
    private static int cursorY;
    private static int pressTime;
    private static int frameCount;
    private static int runCount;
    private static int queueStartup;
    private static boolean running;
    private static boolean paused;
    private static final int[] trackOffsets;
    public static int score2;
    public static int[] sizes;
    public static int[] frameIds;
    public static int[] positions;
    /**
     * Ring buffer of 64 pending events. queueHead is the read index and queueGameStart is the
     * write index, and the queue is empty when the two are equal.
     */
    private static int[] eventQueue;
    private static int queueHead;
    private static int queueGameStart;
    /**
     * Number of events run since the last enqueue, because enqueueEvent sets it back to zero.
     */
    public static int idleCount;
    /**
     * The write index minus the read index, wrapped over 0..64, recomputed on every enqueue.
     */
    public static int progressMax;
    public static int gameState2;
    public static int[] durations;
    public static int[][] patterns;
    public static Random altRandom;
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
    private static final int[][] countLeaders;
    /**
     * Slots of int arrays handed out by index. A null slot is free, and the table doubles when no
     * slot is free.
     */
    public static int[][] resourceTable;
    public static int gameType;
    public static int gameLevel;
    /**
     * Race clock, advanced only while phase is 2 and added to estimated finish times.
     */
    public static int cameraX;
    /**
     * Time spent in the current phase. setPhase clears it, and stepRace uses it to time the
     * countdown.
     */
    public static int cameraY;
    /**
     * Lap limit for the race: a car whose getLap() exceeds it has run past the last lap.
     */
    public static int menuHeight;
    public static int bonus;
    public static int currentSide;
    public static Car[] sprites;
    public static Car[] enemies;
    public static int phase;
    public static boolean effectsEnabled;
    /**
     * Set when a race-ending message is shown, so continueAfterMessage hides it and finishes the
     * race instead of going idle.
     */
    private static boolean pendingEvent;
    /**
     * Link state: 0 makes pollLink return 0, and 1, 3 and 5 choose what preparePacket writes.
     */
    public static int bonus2;
    public static int coins;
    public static int checksum2;
    public static int closeConnection;
    public static byte[] currentUnit;
    public static int channel;
    public static boolean otherSideUnit;
    /**
     * Parity picks which of bufferA2 and bufferB2 preparePacket fills next.
     */
    private static int bufferToggle;
    private static byte[] bufferA2;
    private static byte[] bufferB2;
    public static int[] lineCounts;
    public static boolean canContinue;
    public static int checkConnectionResult;
    public static int closeBluetooth;
    public static boolean growCapacity;
    public static String playerName = "";
    private static final int[] advanceRace;
    private static final byte[][] altTables;
    private static final byte[][] helpTable;
    public static final byte[][] angleTable;
    public static int bonusCount;
    public static int addCommand;
    public static int cursorCol;
    public static int initMenu;
    public static int centerX;
    public static int centerY;
    public static int cols;
    public static int[] stepX;
    public static int[] stepY;
    public static int contentWidth;
    public static int colorR;
    public static int colorG;
    public static int colorB;
    public static int codeCount;
    public static int[] edgeBounds;
    public static int randomOutcome;
    public static boolean highlight;
    public static final int[] bitmask;
    private static int queueLevelInit;
    private static int menuIndex;
    private static int menuOffset;
    private static int menuCount;
    private static int scrollPos;
    private static int scrollMax;
    private static boolean menuLocked;
    private static int menuTimer;
    public static int difficulty;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static int messageTimer;
    private static int messageLines;
    public static final int[] lapRecords;
    public static final int[] bestTimes;
    public static final int[] trackRecords;
    private static int recordIndex;
    private static final int recordCount;
    private static int recordOffset;
    private static boolean recordsDirty;
    private static int inputState;
    private static boolean inputLocked;
    private static int keyRepeat;
    private static int keyDelay;
    private static int lastKey;
    private static int keyHoldTime;
    private static int keyMask;

    private static void enqueueEvent(int event) {
        // Writes at the tail and then advances it modulo 64, so index 63 is followed by 0.
        GameMidlet.eventQueue[GameMidlet.queueGameStart] = event;
        GameMidlet.queueGameStart = (GameMidlet.queueGameStart + 1) % 64;
        GameMidlet.idleCount = 0;
        // With head 60 and tail 2 after the write, 2 - 60 = -58 is wrapped by 64 to give 6 pending
        // entries.
        GameMidlet.progressMax = wrapPosition(GameMidlet.queueGameStart - GameMidlet.queueHead, 0, 64);
    }

    private static void processFrame() {
        // Each frame runs at most one queued event, which spreads a batch of loads over many
        // frames.
        GameMidlet.runQueued();
    }

    private static void scheduleOpen(int panel, int value) {
        // openPanel's result becomes the target passed to scheduleTransition along with value.
        GameMidlet.scheduleTransition(GameMidlet.openPanel(panel), value);
    }

    private static final void runQueued() {
        // An equal head and tail means nothing is pending, so the call does nothing.
        if (GameMidlet.queueHead != GameMidlet.queueGameStart) {
            GameMidlet.executeEvent(GameMidlet.eventQueue[GameMidlet.queueHead]);
            GameMidlet.idleCount++;
            // The head moves only after the event has run, so any events it enqueues land behind
            // the remaining ones.
            GameMidlet.queueHead = (GameMidlet.queueHead + 1) % 64;
        }
    }

    // The high 16 bits select the action, the low 16 bits carry its argument.
    private static final void executeEvent(int event) {
        int type = event & -65536;
        int arg = event & 65535;
        // Event 0 carries no work and only sleeps 100 ms.
        if (event == 0) {
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }
        } else {
            if (type == 65536) {
                GameMidlet.ensureImageLoaded(arg);
                return;
            }
            if (type == 131072) {
                GameMidlet.getLaneValue(arg);
                return;
            }
            if (type == 196608) {
                GameMidlet.ensureTileData(arg);
                return;
            }
            if (type == 262144) {
                GameMidlet.ensureFont(arg);
                return;
            }
            if (type == 458752) {
                return;
            }
            if (type == 524288) {
                return;
            }
            if (type == 327680) {
                GameMidlet.ensureSpriteIndex(arg);
                return;
            }
            if (type == 393216) {
                GameMidlet.ensureSprite(arg);
                return;
            }
            // Type 0xA0000 gives getSpriteSlot its argument, for example 655422 gives 62.
            if (type == 655360) {
                GameMidlet.getSpriteSlot(arg);
                return;
            }
            // Type 0x90000 loads a sprite only when needed: arguments of 28 and above always load,
            // and lower ones load only if some point uses shape arg - 22.
            if (type == 589824) {
                if (arg >= 28) {
                    GameMidlet.ensureSprite(arg);
                    return;
                }
                // For example, argument 25 gives shape 3, which loads sprite 25 only if some
                // fillRed entry equals 3. If the point arrays are empty, nothing loads.
                int slot = arg - 22;
                int remaining = GameMidlet.pointCount;
                while (--remaining >= 0) {
                    if (GameMidlet.fillRed[remaining] == slot) {
                        GameMidlet.ensureSprite(arg);
                        return;
                    }
                }
                return;
            }
            // Events whose high half is zero are single commands numbered 1 to 10.
            if (event == 1) {
                GameMidlet.loadSettings();
                GameMidlet.resetCursor();
            } else if (event == 2) {
                GameMidlet.showScreen(263, 1);
            } else if (event == 5) {
                GameMidlet.loadTrack(GameMidlet.gameLevel);
                GameMidlet.resetRaceState();
            } else if (event == 3) {
                GameMidlet.initRace(1);
            } else if (event == 4) {
                GameMidlet.difficulty = 0;
                GameMidlet.buildSoundMenu(1);
            } else if (event == 6) {
                GameMidlet.playTransition(24, 279, 2);
            } else if (event == 7) {
                GameMidlet.stopRace();
            } else if (event == 8) {
                GameMidlet.resetScores();
            } else if (event == 9) {
                GameMidlet.resetInput();
            } else if (event == 10) {
                // Each triple in the palette row's companion entry names an image as its first
                // value plus 3, so a value of 15 loads image 12.
                int contentIndex = GameMidlet.contentWidth;
                int[] values = GameMidlet.isFlagSet[2 * contentIndex + 1];
                for (int entry = 0; entry < values.length / 3; entry++) {
                    GameMidlet.ensureImage(values[3 * entry + 0] - 3, 1);
                }
            }
        }
    }

    private static final void queueStartupEvents() {
        // The args loaded here are images 0, 2 and 1, then sprite indices 14 and 17 to 21, for
        // example 327697 = 0x50011 gives 17.
        GameMidlet.enqueueEvent(65536);
        GameMidlet.enqueueEvent(65538);
        GameMidlet.enqueueEvent(65537);
        GameMidlet.enqueueEvent(327694);
        GameMidlet.enqueueEvent(327697);
        GameMidlet.enqueueEvent(327698);
        GameMidlet.enqueueEvent(327699);
        GameMidlet.enqueueEvent(327700);
        GameMidlet.enqueueEvent(327701);
    }

    private static final void queueGameStartEvents() {
        // Queues 40 shape-filtered sprite events for arguments 61 down to 22. The + binds tighter
        // than |, so each argument is 22 + index.
        int index = 40;
        while (--index >= 0) {
            GameMidlet.enqueueEvent(0x90000 | 22 + index);
        }
        // The rest of the batch covers slot 62, font 64, sprite index 16 and images 12, 9, 10 and
        // 11. queueGameEvents releases this same set.
        GameMidlet.enqueueEvent(655422);
        GameMidlet.enqueueEvent(262208);
        GameMidlet.enqueueEvent(327696);
        GameMidlet.enqueueEvent(65548);
        GameMidlet.enqueueEvent(65545);
        GameMidlet.enqueueEvent(65546);
        GameMidlet.enqueueEvent(65547);
    }

    private static final void queueMenuEvents() {
        // Despite the name, nothing here is queued: the Bluetooth state and the assets loaded by
        // the startup batch are released immediately.
        GameMidlet.setBluetoothState(-1);
        GameMidlet.releaseSoundIndex(65);
        GameMidlet.releaseImage(0);
        GameMidlet.releaseImage(2);
        GameMidlet.releaseImage(1);
        GameMidlet.releaseSpriteIndex(17);
        GameMidlet.releaseSpriteIndex(18);
        GameMidlet.releaseSpriteIndex(19);
        GameMidlet.releaseSpriteIndex(20);
        GameMidlet.releaseSpriteIndex(21);
    }

    private static final void queueGameEvents() {
        GameMidlet.setBluetoothState(-1);
        // Releases the sound index for the current level's pattern count, the same value that
        // queueRaceStartEvents passes to a 0x20000 event.
        GameMidlet.releaseSoundIndex(GameMidlet.getPatternCount(GameMidlet.gameLevel));
        GameMidlet.initTitle();
        // Releases sprites 22 to 61, matching the 40 sprite events queued by queueGameStartEvents.
        int index = 40;
        while (--index >= 0) {
            GameMidlet.releaseSprite(22 + index);
        }
        GameMidlet.unloadSlot(62);
        GameMidlet.releaseFontIndex(64);
        GameMidlet.releaseSpriteIndex(16);
        GameMidlet.releaseImage(12);
        GameMidlet.releaseImage(9);
        GameMidlet.releaseImage(10);
        GameMidlet.releaseImage(11);
    }

    private static void queueTitleEvents() {
        // Settings load first, so later screen setup in the queue runs after them. initSprites
        // runs at once, before any of the queued loads.
        GameMidlet.enqueueEvent(1);
        GameMidlet.queueStartupEvents();
        GameMidlet.initSprites(10);
        GameMidlet.enqueueEvent(2);
        GameMidlet.scheduleOpen(0, 0);
    }

    private static void queueRaceStartEvents() {
        // Menu assets are released and the heap collected before the race assets are queued, so
        // both sets are never loaded together.
        GameMidlet.queueMenuEvents();
        System.gc();
        GameMidlet.initState();
        // Event order matters: the lane value, then event 5 (track load and race reset), then
        // event 10 (palette images), then the sprite events that test fillRed, then event 3
        // (initRace).
        GameMidlet.enqueueEvent(0x20000 | GameMidlet.getPatternCount(GameMidlet.gameLevel));
        GameMidlet.enqueueEvent(5);
        GameMidlet.enqueueEvent(10);
        GameMidlet.queueGameStartEvents();
        GameMidlet.enqueueEvent(3);
        // The transition is scheduled after the queue is filled, so it is requested before any of
        // these events has run.
        GameMidlet.scheduleOpen(1, 2);
    }

    private static void queueTrackAEvents() {
        // Race assets are released at once. The menu batch is queued again, along with lane value
        // 65, which queueMenuEvents released through releaseSoundIndex(65).
        GameMidlet.queueGameEvents();
        System.gc();
        GameMidlet.queueStartupEvents();
        GameMidlet.initSprites(10);
        GameMidlet.enqueueEvent(131137);
        // Event 4 sets difficulty to 0 and builds the sound menu. The B, C and D variants differ
        // only in this final command.
        GameMidlet.enqueueEvent(4);
        GameMidlet.scheduleOpen(1, 2);
    }

    private static void queueTrackBEvents() {
        GameMidlet.queueGameEvents();
        System.gc();
        GameMidlet.queueStartupEvents();
        GameMidlet.initSprites(10);
        GameMidlet.enqueueEvent(131137);
        GameMidlet.enqueueEvent(6);
        GameMidlet.scheduleOpen(1, 2);
    }

    private static void queueTrackCEvents() {
        GameMidlet.queueGameEvents();
        System.gc();
        GameMidlet.queueStartupEvents();
        GameMidlet.initSprites(10);
        GameMidlet.enqueueEvent(131137);
        GameMidlet.enqueueEvent(7);
        GameMidlet.scheduleOpen(1, 2);
    }

    private static void queueTrackDEvents() {
        GameMidlet.queueGameEvents();
        System.gc();
        GameMidlet.queueStartupEvents();
        GameMidlet.initSprites(10);
        // Event 9 (resetInput) is queued ahead of the lane value and event 8 (resetScores), so
        // input is cleared first.
        GameMidlet.enqueueEvent(9);
        GameMidlet.enqueueEvent(131137);
        GameMidlet.enqueueEvent(8);
        GameMidlet.scheduleOpen(1, 2);
    }

    private static void readLevelData(DataInputStream stream) throws IOException {
        // Stream layout: pattern count, then for each pattern a duration, a color count and that
        // many colors. A negative count throws NegativeArraySizeException.
        GameMidlet.gameState2 = stream.readInt();
        GameMidlet.durations = new int[GameMidlet.gameState2];
        GameMidlet.patterns = new int[GameMidlet.gameState2][];
        for (int index = 0; index < GameMidlet.gameState2; index++) {
            GameMidlet.durations[index] = stream.readInt();
            GameMidlet.patterns[index] = new int[stream.readInt()];
            for (int column = 0; column < GameMidlet.patterns[index].length; column++) {
                // Every stored color is forced to full alpha by setting the top byte.
                GameMidlet.patterns[index][column] = stream.readInt() | 0xff000000;
            }
        }
    }

    private static int scaleColor(int color, int percent) {
        // Each channel is multiplied by percent/100 and passed through clampRange with bounds 0
        // and 255. For example, 0x808080 at 120 gives 128*120/100 = 153 per channel, or 0x999999.
        // The result carries no alpha byte.
        return clampRange(((color & 0xff0000) >> 16) * percent / 100, 0, 255) << 16
                | clampRange(((color & 0xff00) >> 8) * percent / 100, 0, 255) << 8
                | clampRange((color & 255) * percent / 100, 0, 255);
    }

    private static void applyPalette(int mode) {
        // The palette row is picked by contentWidth: row 2*contentWidth holds the three base
        // colors.
        int[] values = GameMidlet.isFlagSet[2 * GameMidlet.contentWidth];
        if (mode == 1) {
            GameMidlet.colorR = values[0];
            GameMidlet.colorG = values[1];
            GameMidlet.colorB = values[2];
        } else {
            // Mode 2 darkens to 80% and every mode other than 1 and 2 brightens to 120%. Patterns
            // are rescaled in place, so two calls in mode 2 leave them at 80% of 80%, or 64%.
            int percent = mode == 2 ? 80 : 120;
            int count = GameMidlet.gameState2;
            while (--count >= 0) {
                int length = GameMidlet.patterns[count].length;
                while (--length >= 0) {
                    GameMidlet.patterns[count][length] = GameMidlet.scaleColor(GameMidlet.patterns[count][length], percent);
                }
            }
            GameMidlet.colorR = GameMidlet.scaleColor(values[0], percent);
            GameMidlet.colorG = GameMidlet.scaleColor(values[1], percent);
            GameMidlet.colorB = GameMidlet.scaleColor(values[2], percent);
        }
    }

    private static int shapeWidth(int shape) {
        // Row shape of countLeaders holds the width at index 0 and the height at index 1.
        return GameMidlet.countLeaders[shape][0];
    }

    private static int shapeHeight(int shape) {
        return GameMidlet.countLeaders[shape][1];
    }

    // Bubble sort of all point arrays by ascending depth.
    private static final void sortPointsByDepth() {
        for (int pass = 1; pass < GameMidlet.pointCount; pass++) {
            // The flag stays 1 only when a pass made no swap, which ends the sort early. Strict >
            // keeps points of equal depth in their read order.
            int sorted = 1;
            for (int k = 0; k < GameMidlet.pointCount - pass; k++) {
                if (GameMidlet.depths[k] > GameMidlet.depths[k + 1]) {
                    sorted = 0;
                    int tmpDepth = GameMidlet.depths[k];
                    GameMidlet.depths[k] = GameMidlet.depths[k + 1];
                    GameMidlet.depths[k + 1] = tmpDepth;
                    // Each point has two entries in cellOffsets and extents, so both halves are
                    // swapped. Any new per-point array must be swapped here too, or it falls out
                    // of step with depths.
                    int tmpOffset0 = GameMidlet.cellOffsets[2 * k];
                    GameMidlet.cellOffsets[2 * k] = GameMidlet.cellOffsets[2 * k + 2];
                    GameMidlet.cellOffsets[2 * k + 2] = tmpOffset0;
                    int tmpOffset1 = GameMidlet.cellOffsets[2 * k + 1];
                    GameMidlet.cellOffsets[2 * k + 1] = GameMidlet.cellOffsets[2 * k + 3];
                    GameMidlet.cellOffsets[2 * k + 3] = tmpOffset1;
                    int tmpExtent0 = GameMidlet.extents[2 * k];
                    GameMidlet.extents[2 * k] = GameMidlet.extents[2 * k + 2];
                    GameMidlet.extents[2 * k + 2] = tmpExtent0;
                    int tmpExtent1 = GameMidlet.extents[2 * k + 1];
                    GameMidlet.extents[2 * k + 1] = GameMidlet.extents[2 * k + 3];
                    GameMidlet.extents[2 * k + 3] = tmpExtent1;
                    byte tmpKind = GameMidlet.kinds[k];
                    GameMidlet.kinds[k] = GameMidlet.kinds[k + 1];
                    GameMidlet.kinds[k + 1] = tmpKind;
                    byte tmpRed = GameMidlet.fillRed[k];
                    GameMidlet.fillRed[k] = GameMidlet.fillRed[k + 1];
                    GameMidlet.fillRed[k + 1] = tmpRed;
                    byte tmpGreen = GameMidlet.fillGreen[k];
                    GameMidlet.fillGreen[k] = GameMidlet.fillGreen[k + 1];
                    GameMidlet.fillGreen[k + 1] = tmpGreen;
                    int tmpColor = GameMidlet.pointColors[k];
                    GameMidlet.pointColors[k] = GameMidlet.pointColors[k + 1];
                    GameMidlet.pointColors[k + 1] = tmpColor;
                }
            }
            if (sorted != 0) {
                break;
            }
        }
    }

    private static void readPoints(DataInputStream stream) throws IOException {
        // The fixed seed makes generated groups come out the same on every load of the same data.
        GameMidlet.altRandom.setSeed(1138L);
        // The count covers every point slot, including those produced by expanding kind-0 groups,
        // and all parallel arrays are sized from it.
        GameMidlet.pointCount = stream.readInt();
        GameMidlet.kinds = new byte[GameMidlet.pointCount];
        GameMidlet.cellOffsets = new int[2 * GameMidlet.pointCount];
        GameMidlet.extents = new int[2 * GameMidlet.pointCount];
        GameMidlet.depths = new int[GameMidlet.pointCount];
        GameMidlet.fillRed = new byte[GameMidlet.pointCount];
        GameMidlet.fillGreen = new byte[GameMidlet.pointCount];
        GameMidlet.pointColors = new int[GameMidlet.pointCount];
        for (int index = 0; index < GameMidlet.pointCount; index++) {
            GameMidlet.kinds[index] = stream.readByte();
            if (GameMidlet.kinds[index] == 0) {
                // A generated group: several points spread over a depth range.
                int minDepth = stream.readInt();
                int maxDepth = stream.readInt();
                byte randomDepth = stream.readByte();
                byte count = stream.readByte();
                int center = stream.readInt();
                int spread = stream.readInt();
                byte shape = stream.readByte();
                byte variant = stream.readByte();
                // Fills count consecutive slots starting at index, so the outer loop's index moves
                // inside this block.
                byte remaining = count;
                while (--remaining >= 0) {
                    if (randomDepth == 1) {
                        // Random depth is taken between minDepth and maxDepth + 1 from the seeded
                        // generator.
                        GameMidlet.depths[index] = randomRange(GameMidlet.altRandom, minDepth, maxDepth + 1);
                    } else if (count > 1) {
                        // Evenly spaced depths counting down from the top: min 0, max 300 and
                        // count 4 give 300, 200, 100 and 0.
                        GameMidlet.depths[index] = minDepth + remaining * (maxDepth - minDepth) / (count - 1);
                    } else {
                        GameMidlet.depths[index] = minDepth;
                    }
                    // Only the first offset is set for generated points. Their second offset,
                    // extents and color stay 0, and getPointExtent derives their width from the
                    // shape instead.
                    GameMidlet.cellOffsets[2 * index] = randomRange(GameMidlet.altRandom, center - spread, center + spread + 1);
                    GameMidlet.fillRed[index] = shape;
                    GameMidlet.fillGreen[index] = variant;
                    index++;
                }
                // Steps back one because the for loop adds one again, so the next record starts at
                // the first slot after the group.
                index--;
            } else {
                GameMidlet.depths[index] = stream.readInt();
                GameMidlet.cellOffsets[2 * index] = stream.readInt();
                GameMidlet.cellOffsets[2 * index + 1] = stream.readInt();
                GameMidlet.extents[2 * index] = stream.readInt();
                GameMidlet.extents[2 * index + 1] = stream.readInt();
                GameMidlet.pointColors[index] = stream.readInt() | 0xff000000;
            }
        }
        GameMidlet.sortPointsByDepth();
    }

    // Index of the last point whose depth does not exceed the wrapped position.
    private static int findPointIndex(int position, int start) {
        // The position is wrapped into the track length cols before it is compared with depths.
        int wrapped = wrapPosition(position, 0, GameMidlet.cols);
        // The scan starts from start only when the position is past that point. Otherwise it
        // starts from -1 and rescans from the beginning.
        int index = wrapped > GameMidlet.depths[start] ? start : -1;
        while (index < GameMidlet.pointCount - 1 && GameMidlet.depths[index + 1] <= wrapped) {
            index++;
        }
        // When no point is at or before the position, the last point is returned, so the lookup
        // wraps to the end of the track. With depths 50, 100 and 200, position 20 gives index 2.
        if (index == -1) {
            return GameMidlet.pointCount - 1;
        }
        return index;
    }

    private static int[] getPointExtent(int index) {
        int[] extent = new int[2];
        // Kind 1 stores its left and right edges directly. Kind 0 centres the shape's width on its
        // offset, so width 40 at centre 100 spans 80 to 120. Any other kind returns 0 and 0.
        if (GameMidlet.kinds[index] == 1) {
            extent[0] = GameMidlet.cellOffsets[2 * index];
            extent[1] = GameMidlet.cellOffsets[2 * index + 1];
        } else if (GameMidlet.kinds[index] == 0) {
            int halfWidth = GameMidlet.shapeWidth(GameMidlet.fillRed[index]) / 2;
            int center = GameMidlet.cellOffsets[2 * index];
            extent[0] = center - halfWidth;
            extent[1] = center + halfWidth;
        }
        return extent;
    }

    private static final void sortSpritesByDistance(int position) {
        // New arrays are made on every call. buffer1 ends up holding sprite indices ordered by the
        // distance values in buffer2.
        GameMidlet.buffer1 = new int[GameMidlet.sprites.length];
        GameMidlet.buffer2 = new int[GameMidlet.sprites.length];
        for (int index = 0; index < GameMidlet.sprites.length; index++) {
            // Distance is how far the given position is ahead of each sprite, wrapped over the
            // track length, so a sprite just ahead wraps to nearly cols.
            GameMidlet.buffer2[index] = wrapPosition(position - GameMidlet.sprites[index].position, 0, GameMidlet.cols);
            GameMidlet.buffer1[index] = index;
        }
        sortIndicesByValue(GameMidlet.buffer1, GameMidlet.buffer2);
    }

    private static int nearestSprite(int position) {
        GameMidlet.sortSpritesByDistance(wrapPosition(position, 0, GameMidlet.cols));
        // Also leaves buffer1 sorted for later nextSprite calls.
        return GameMidlet.buffer1[0];
    }

    private static int nextSprite(int sprite) {
        int index;
        // Needs buffer1 filled by an earlier sort that contains sprite. Returns the next index in
        // that order, or -1 when sprite comes last.
        for (index = 0; GameMidlet.buffer1[index] != sprite; index++) {
        }
        if (index == GameMidlet.sprites.length - 1) {
            return -1;
        }
        return GameMidlet.buffer1[index + 1];
    }

    private static void readResource(int slot, DataInputStream stream) throws IOException {
        int[] data = readIntArray(stream);
        GameMidlet.resourceTable[slot] = data;
    }

    private static void readResourceSafely(int slot, DataInputStream stream) {
        try {
            // Any exception from the read is discarded, so the slot can stay null.
            GameMidlet.readResource(slot, stream);
        } catch (Exception ignored) {
        }
    }

    private static final int findFreeResourceSlot() {
        int slot;
        for (slot = 0; slot < GameMidlet.resourceTable.length && GameMidlet.resourceTable[slot] != null; slot++) {
        }
        if (slot < GameMidlet.resourceTable.length) {
            return slot;
        }
        // A full table doubles in size, with at least 1 slot, and the first new slot is the old
        // length. A table of 4 becomes 8 and returns 4, and an empty table becomes 1 and returns
        // 0.
        GameMidlet.resourceTable = resizeTable(GameMidlet.resourceTable, maxValue(GameMidlet.resourceTable.length << 1, 1));
        return GameMidlet.resourceTable.length / 2;
    }

    private static int addResource(int[] data) {
        int slot = GameMidlet.findFreeResourceSlot();
        GameMidlet.resourceTable[slot] = data;
        return slot;
    }

    private static int loadResource(InputStream stream) {
        // The slot is returned even when reading fails. It then stays null and is handed out again
        // by the next free-slot search.
        int slot = GameMidlet.findFreeResourceSlot();
        GameMidlet.readResourceSafely(slot, new DataInputStream(stream));
        return slot;
    }

    private static int[] getResource(int slot) {
        return GameMidlet.resourceTable[slot];
    }

    private static void freeResource(int slot) {
        // Nulling the entry makes the slot free for findFreeResourceSlot to reuse.
        GameMidlet.resourceTable[slot] = null;
    }

    private static void startRace(int gameType, int gameLevel, Car[] sprites, Car[] enemies, int[] order) {
        GameMidlet.gameType = gameType;
        GameMidlet.gameLevel = gameLevel;
        GameMidlet.sprites = sprites;
        GameMidlet.enemies = enemies;
        // The effects flag is fixed from highlight at race start.
        GameMidlet.effectsEnabled = GameMidlet.highlight;
        // Sets the lap limit per game type: 2 for type 1, 1 for type 2, and 3 otherwise. In type 3
        // the side follows soundOn, the same flag pollLink uses to choose host polling.
        switch (GameMidlet.gameType) {
            case 1:
                GameMidlet.menuHeight = 2;
                GameMidlet.currentSide = 0;
                break;
            case 2:
                GameMidlet.menuHeight = 1;
                GameMidlet.currentSide = 0;
                break;
            case 3:
                GameMidlet.menuHeight = 3;
                GameMidlet.currentSide = GameMidlet.soundOn ? 0 : 1;
                break;
            default:
                GameMidlet.menuHeight = 3;
                GameMidlet.currentSide = 0;
                break;
        }
        GameMidlet.setPhase(0);
        for (int index = 0; index < sprites.length; index++) {
            // order maps each grid position to a car, and each car is set up with its grid
            // position.
            int carIndex = order[index];
            sprites[carIndex].setup(GameMidlet.gameType, index);
            // Every car except car 0 drives itself, except in types 0 and 3, where all cars take
            // input.
            if (carIndex != 0 && GameMidlet.gameType != 0 && GameMidlet.gameType != 3) {
                sprites[carIndex].setAutoControl(true, true);
            } else {
                sprites[carIndex].setAutoControl(false, false);
            }
            sprites[carIndex].reset();
        }
        // Only queues the loading. Race state is reset later, when event 5 runs.
        GameMidlet.queueRaceStartEvents();
    }

    private static void resetRaceState() {
        GameMidlet.pendingEvent = false;
        GameMidlet.cameraX = 0;
        GameMidlet.resetRaceTimer();
        // Phase 1 is the countdown, and bonus counts its steps from 0.
        GameMidlet.setPhase(1);
        GameMidlet.bonus = 0;
    }

    private static void setPhase(int phase) {
        GameMidlet.phase = phase;
        // Every phase change restarts the phase timer, which stepRace reads for the countdown.
        GameMidlet.cameraY = 0;
    }

    public static final Car playerCar() {
        return GameMidlet.sprites[GameMidlet.currentSide];
    }

    private static Car opponentCar() {
        // Assumes exactly two sides, 0 and 1, and at least two cars.
        return GameMidlet.sprites[1 - GameMidlet.currentSide];
    }

    private static Car playerPartner() {
        return GameMidlet.playerCar().partner;
    }

    private static void continueAfterMessage() {
        // A pending race-ending message is dismissed first. The race then finishes only if
        // isRaceOver still holds.
        if (GameMidlet.pendingEvent) {
            GameMidlet.pendingEvent = false;
            GameMidlet.hideMessage();
            if (GameMidlet.isRaceOver()) {
                GameMidlet.finishRace();
            }
        } else {
            GameMidlet.onIdle();
        }
    }

    public static final int frameDuration() {
        // Types above 2 advance by a fixed 83 ms. Other types use the measured frame time, capped
        // at 200 ms so a long stall cannot move the race too far in one step.
        if (GameMidlet.gameType > 2) {
            return 83;
        }
        return minValue(FrameClock.frameTime(), 200);
    }

    private static void updateRace() {
        // No step runs while acceptConnection is set or isBusy(-1) reports busy.
        if (!GameMidlet.acceptConnection && !GameMidlet.isBusy(-1)) {
            boolean ready = true;
            if (GameMidlet.gameType == 3) {
                // In type 3 the step waits until otherSideUnit is set. Other types feed local
                // input to the player's partner and step every frame.
                ready = GameMidlet.otherSideUnit;
            } else {
                int input = GameMidlet.readInput();
                GameMidlet.playerPartner().input = input;
            }
            if (ready) {
                if (GameMidlet.gameType > 2) {
                    // Linked types take inputs from link values: checksum2 for the local side and
                    // coins for the other side.
                    GameMidlet.enemies[GameMidlet.currentSide].input = GameMidlet.checksum2;
                    GameMidlet.enemies[1 - GameMidlet.currentSide].input = GameMidlet.coins;
                }
                GameMidlet.stepRace();
            }
        }
    }

    // Estimates finish times for cars still racing, then shows the results.
    private static void finishRace() {
        GameMidlet.setPhase(0);
        int latest = 0;
        int index = GameMidlet.sprites.length;
        while (--index >= 0) {
            Car car = GameMidlet.sprites[index];
            if (car.finishTime == 0) {
                // Remaining distance is the full race length, cols times the lap limit, minus the
                // car's position. The result is 1000 times the fixedDivide quotient of distance by
                // speed, shifted right 16 bits, added to the race clock.
                long time = 1000L * fixedDivide(GameMidlet.cols * GameMidlet.menuHeight - car.position, car.speed) >> 16;
                car.finishTime = GameMidlet.cameraX + (int) time;
            }
            // The latest time is taken only over cars for which isFinished() is false.
            if (!car.isFinished() && car.finishTime > latest) {
                latest = car.finishTime;
            }
        }
        int remaining = GameMidlet.sprites.length;
        while (--remaining >= 0) {
            Car car = GameMidlet.sprites[remaining];
            if (car.isFinished()) {
                // Adding that latest time puts every car with isFinished() true behind all the
                // others.
                car.finishTime += latest;
            }
        }
        GameMidlet.showResults();
    }

    private static void stepRace() {
        GameMidlet.cameraY += GameMidlet.frameDuration();
        if (GameMidlet.phase == 1) {
            // bonus rises by at most one per step toward cameraY/800, so at 1700 ms it reaches 2.
            // After 4000 ms the driving phase begins and the timer restarts.
            if (GameMidlet.bonus < GameMidlet.cameraY / 800) {
                GameMidlet.bonus++;
            }
            if (GameMidlet.cameraY > 4000) {
                GameMidlet.setPhase(2);
            }
        } else if (GameMidlet.phase == 2) {
            GameMidlet.cameraX += GameMidlet.frameDuration();
            for (int index = 0; index < GameMidlet.sprites.length; index++) {
                GameMidlet.sprites[index].update();
            }
            GameMidlet.resolveCollisions();
        }
        if (GameMidlet.gameType == 1) {
            GameMidlet.updateTimeTrial();
        }
        // Zero health, or both fuel and boost used up, shows a message and marks it pending. This
        // check runs on every step.
        if (GameMidlet.playerCar().health <= 0) {
            GameMidlet.pendingEvent = true;
            GameMidlet.showMessage(getText(103));
        } else if (GameMidlet.playerCar().fuel <= 0 && GameMidlet.playerCar().boost <= 0) {
            GameMidlet.pendingEvent = true;
            GameMidlet.showMessage(getText(104));
        }
        if (GameMidlet.gameType == 3) {
            if (GameMidlet.opponentCar().health <= 0) {
                GameMidlet.pendingEvent = true;
                GameMidlet.showMessage(getText(105));
            } else if (GameMidlet.opponentCar().fuel <= 0 && GameMidlet.opponentCar().boost <= 0) {
                GameMidlet.pendingEvent = true;
                GameMidlet.showMessage(getText(106));
            }
            // In type 3, a side past the lap limit has its partner stopped, while the race waits
            // for the other side.
            if (GameMidlet.opponentCar().getLap() > GameMidlet.menuHeight) {
                GameMidlet.opponentCar().partner.stop();
            }
            if (GameMidlet.playerCar().getLap() > GameMidlet.menuHeight) {
                GameMidlet.playerCar().partner.stop();
            }
        }
        if (GameMidlet.isRaceOver()) {
            if (GameMidlet.gameType == 3) {
                // Ending a linked race puts the link state back to 0, so pollLink stops polling.
                GameMidlet.bonus2 = 0;
            }
            int rank;
            // A record message is shown only when difficulty2 is 1 or 2, formatLapTime is 8 and
            // recordRank returns a positive rank. Its %1 is replaced by the rank name.
            if ((GameMidlet.difficulty2 == 2 || GameMidlet.difficulty2 == 1) && GameMidlet.formatLapTime == 8
                    && (rank = recordRank(GameMidlet.score, GameMidlet.playerCar().finishTime)) > 0) {
                String rankText = rankName(rank);
                String message = replace(getText(107), "%1", rankText);
                GameMidlet.pendingEvent = true;
                GameMidlet.showMessage(message);
            }
            // While isSubmitting reports true, results wait and finishRace is not called this
            // step.
            if (!GameMidlet.isSubmitting()) {
                GameMidlet.finishRace();
            }
        }
    }

    private static boolean isRaceOver() {
        Car player = GameMidlet.playerCar();
        if (GameMidlet.gameType == 3) {
            Car opponent = GameMidlet.opponentCar();
            // A linked race ends when both sides pass the lap limit or either side reports
            // isFinished.
            if (player.getLap() > GameMidlet.menuHeight && opponent.getLap() > GameMidlet.menuHeight
                    || player.isFinished() || opponent.isFinished()) {
                return true;
            }
            return false;
        }
        // A solo race ends once the player passes the lap limit or reports isFinished.
        if (player.getLap() <= GameMidlet.menuHeight && !player.isFinished()) {
            return false;
        }
        return true;
    }

    private static final void resolveCollisions() {
        // Each unordered pair of active cars is tested once.
        for (int index = 0; index < GameMidlet.sprites.length - 1; index++) {
            if (!GameMidlet.sprites[index].inactive) {
                for (int other = index + 1; other < GameMidlet.sprites.length; other++) {
                    // Cars count as touching only when both their position gap and their lane gap
                    // are below the fixed limits.
                    if (!GameMidlet.sprites[other].inactive
                            && absValue(GameMidlet.sprites[index].position - GameMidlet.sprites[other].position) < 21845
                            && absValue(GameMidlet.sprites[index].lane - GameMidlet.sprites[other].lane) < 65536) {
                        // The force is computed from the first car of the pair and applied through
                        // its collide call.
                        int force = GameMidlet.sprites[index].collisionForce(GameMidlet.sprites[other]);
                        GameMidlet.sprites[index].collide(GameMidlet.sprites[other], force);
                    }
                }
            }
        }
    }

    private static boolean hasPending() {
        if (GameMidlet.pendingCount() != 0) {
            return true;
        }
        return false;
    }

    private static void restartRace() {
        GameMidlet.initRace(1);
    }

    private static void resetLink() {
        GameMidlet.bonus2 = 0;
        GameMidlet.closeConnection = 0;
        GameMidlet.channel = 0;
        // All packet buffers are 9 bytes: a type byte, a byte 1 not written here, then up to 7
        // payload bytes.
        GameMidlet.currentUnit = new byte[9];
        GameMidlet.bufferToggle = 0;
        GameMidlet.bufferA2 = new byte[9];
        GameMidlet.bufferB2 = new byte[9];
        // -1 reads back as 255 through the &0xff test in preparePacket, so a fresh buffer matches
        // no type below 255.
        GameMidlet.bufferA2[0] = -1;
        GameMidlet.bufferB2[0] = -1;
    }

    private static void nextSequence() {
        // The sequence wraps within one byte, so 255 becomes 0.
        GameMidlet.closeConnection = GameMidlet.closeConnection + 1 & 0xff;
    }

    private static int pollLink() {
        if (GameMidlet.bonus2 == 0) {
            return 0;
        }
        if (GameMidlet.soundOn) {
            return GameMidlet.pollAsHost();
        }
        return GameMidlet.pollAsClient();
    }

    // Reuses a buffer already holding this packet type, otherwise fills the next of the two buffers.
    private static final byte[] preparePacket(int type) {
        if ((GameMidlet.bufferA2[0] & 0xff) == type) {
            return GameMidlet.bufferA2;
        }
        if ((GameMidlet.bufferB2[0] & 0xff) == type) {
            return GameMidlet.bufferB2;
        }
        // Buffers alternate by parity, so the packet filled before the previous one is
        // overwritten. A buffer returned early keeps the payload it was first filled with.
        byte[] packet = GameMidlet.bufferToggle % 2 == 0 ? GameMidlet.bufferA2 : GameMidlet.bufferB2;
        GameMidlet.bufferToggle++;
        if (GameMidlet.bonus2 == 1) {
            // State 1 sends command, score and checksum in bytes 2 to 4.
            packet[2] = (byte) GameMidlet.command;
            packet[3] = (byte) GameMidlet.score;
            packet[4] = GameMidlet.checksum;
        } else if (GameMidlet.bonus2 == 3) {
            byte[] nameBytes = GameMidlet.playerName.getBytes();
            // State 3 sends up to 7 bytes of the name, using the platform default encoding. A
            // shorter name is ended with a 0 byte, and a 7-byte name fills bytes 2 to 8 with no
            // terminator.
            System.arraycopy(nameBytes, 0, packet, 2, minValue(7, nameBytes.length));
            if (nameBytes.length < 7) {
                packet[2 + nameBytes.length] = 0;
            }
        } else if (GameMidlet.bonus2 == 5) {
            int index = 4;
            while (--index >= 0) {
                // State 5 sends the four code values in bytes 2 to 5.
                packet[index + 2] = (byte) GameMidlet.codeAt(index);
            }
        } else {
            // Any other state reads the local input, keeps it in checksum2, which updateRace uses
            // for the local side, and writes it at offset 2.
            GameMidlet.checksum2 = GameMidlet.readInput();
            writeInt(GameMidlet.checksum2, packet, 2);
        }
        // The type byte is written last, after the payload.
        packet[0] = (byte) type;
        return packet;
    }
}
