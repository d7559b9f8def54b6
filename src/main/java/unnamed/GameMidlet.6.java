/*
 * Loads a track from a numbered resource into parallel per-segment arrays, then answers geometry
 * queries against them: segment lookup, lateral offset, height, part edges and collisions. It also
 * holds small integer helpers, the tutorial state machine and the builders for the menu and info
 * screens. readTrack must run before any query, because every query reads colors3, stepX, stepY,
 * objectParts and trackLength. Positions are wrapped into [0, trackLength) before any segment
 * search, and the searches take a hint segment so the scan can resume near the car's last segment.
 * The tutorial keeps its progress in static fields (stage, checkpoint snapshot, deadline) that
 * updateTutorial, saveCheckpoint, restoreCheckpoint and advanceTutorialWait share. Each screen
 * builder creates a screen, attaches a menu or view, sets soft keys and then shows it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    private static final Font[] fonts = new Font[2];
    private static String[] labels2 = null;
    private static final byte[] packedData;
    private static final byte[][] blockTable;
    public static final int[][] isFlagSet;
    public static Screen connectionThread;
    public static boolean soundOn;
    public static volatile byte[] currentSideUnit;
    public static final int[] bounds;
    public static boolean acceptConnection;
    public static int difficulty2;
    public static int formatLapTime;
    public static Random random;
    private static final boolean[] flags;
    private static final int[] levelCounts;
    private static boolean running;
    private static boolean paused;
    private static final int[] rowIndexes;
    /**
     * Per-part kind. Parts of kind 0 are searched by tileHeightAt and tileFlagAt; parts of kind 1
     * are treated as barriers by collisionOffset.
     */
    public static int[] flags2;
    /**
     * Edge pairs per part: entry 2*i is the left edge of part i and entry 2*i+1 is its right edge.
     */
    public static int[] columnWidths;
    public static int[] allocResource;
    /**
     * Per-part bits. The low bit marks a part whose edges set codeCount and edgeBounds in
     * readTrack; the exact value 2 is what findNthSpecialTile counts.
     */
    public static int[] computeColor;
    private static int[] eventQueue;
    public static int idleCount;
    public static int[] durations;
    public static int pointCount;
    public static byte[] kinds;
    public static int[] extents;
    public static int[] depths;
    private static int[] buffer1;
    private static int[] buffer2;
    public static int gameType;
    public static int gameLevel;
    public static int cameraX;
    public static int currentSide;
    public static Car[] sprites;
    public static Car[] enemies;
    public static int phase;
    public static int bonus2;
    public static int mode;
    private static byte[] bufferA2;
    private static Graphics currentGraphics;
    private static int[] menuColors;
    private static int[] menuKinds;
    private static int[] menuOffsets;
    private static int[] checkPitStatus;
    public static final String[] menuLabels;
    public static final String[] labels;
    public static int limit;
    public static boolean soundOn2;
    public static boolean growCapacity;
    public static String playerName = "";
    private static final int[] laneOffsets;
    private static final byte[][] altTables;
    private static final byte[][][] layoutRuns;
    public static final byte[][] angleTable;
    public static int score;
    public static String[] messageLines;
    public static int screenCode;
    private static final short[][] spriteFrames2;
    private static final int[][] animTable;
    /**
     * Length of one lap, taken from the last segment start. It is zero until readTrack runs, and
     * every wrapping query divides by it.
     */
    public static int trackLength;
    public static int segmentCount;
    /**
     * Start position of each segment along the track. findSegment scans forward while the next
     * start is at or below the position, so these values must rise from segment to segment.
     */
    public static int[] colors3;
    /**
     * Lateral offset at each segment start. offsetAt interpolates it, and readTrack uses it to
     * accumulate stepY.
     */
    public static int[] stepX;
    /**
     * For each segment, the indexes of the parts laid across it. Each index selects an edge pair
     * in columnWidths and entries in flags2, computeColor and allocResource.
     */
    public static int[][] objectParts;
    /**
     * Accumulated height at each segment start. The last entry is the height added per whole lap
     * in heightAt.
     */
    public static int[] stepY;
    public static int contentWidth;
    public static int codeCount;
    public static int[] edgeBounds;
    public static int getSlotDelay;
    public static int randomOutcome;
    public static boolean highlight;
    /**
     * Current tutorial stage, from 0 up to 18. updateTutorial and advanceTutorialWait advance it;
     * restoreCheckpoint rewinds it to checkpointStep.
     */
    private static int tutorialStep;
    /**
     * cameraX value that stages 10 and 13 wait for before moving on.
     */
    private static int tutorialDeadline;
    /**
     * Lane saved by saveCheckpoint. Stages 2, 4 and 7 compare the lane at their target against it,
     * and stage 12 waits for the lane to drop below it.
     */
    private static int checkpointLane;
    private static int checkpointFuel;
    private static int checkpointDistance;
    private static int checkpointStep;
    /**
     * Set by updateTutorial when a stage is missed. tickTutorial consumes it and clears it, so
     * each failure raises only one popup.
     */
    private static boolean tutorialFailed;
    private static final int[] defaultIds;
    private static final int[] choiceIds;
    private static final int[] choiceCodes;
    private static int mainMenuId;
    public static int mainMenuSelection;
    private static int optionsMenuId;
    public static int optionsSelection;
    private static int pauseMenuId;
    private static int pauseSelection;
    public static String errorText;
    public static int cursorRow;
    public static final int[] gradientColors;
    public static int[] gradientA;
    public static int[] gradientB;
    private static final int[][][] levelData;
    private static String[] itemNames;
    private static int pageSize;
    public static String hintText;
    public static String subtitleText;
    private static int[][] gridCells;
    private static final int buttonWidth;
    private static final int buttonHeight;
    private static final int buttonGap;
    private static String[][] cells;
    private static int bufferSize3;
    private static int hudX;
    private static int hudY;
    private static int hudFlag;
    private static int hudCount;
    private static int hudOffset;
    private static int hudLimit;
    private static int hudWidth;
    private static int hudHeight;
    private boolean dirty;

    /**
     * Reads track number index from resource 71 + index. On IOException it returns without
     * rethrowing, so the track fields keep whatever the read had reached.
     */
    private static void loadTrack(int index) {
        try {
            DataInputStream stream = new DataInputStream(openResource(71 + index));
            readTrack(stream);
            stream.close();
            return;
        } catch (IOException ex) {
            return;
        }
    }

    /**
     * Reads fields in a fixed order: width, blocks, settings, segment count, then each segment's
     * start, offset and part list, then level data. DataInputStream has no framing, so this order
     * must match the resource layout byte for byte.
     */
    private static void readTrack(DataInputStream stream) throws IOException {
        contentWidth = stream.readInt();

        readBlocks(stream);
        readSettings(stream);

        segmentCount = stream.readInt();

        colors3 = new int[segmentCount];
        stepX = new int[segmentCount];
        objectParts = new int[segmentCount][];
        stepY = new int[segmentCount];

        // Carries the fact that a part with the low computeColor bit was seen into the next
        // segment's iteration, where getSlotDelay is computed.
        boolean flag = false;
        edgeBounds = new int[2];
        for (int seg = 0; seg < segmentCount; seg++) {
            colors3[seg] = stream.readInt();
            if (flag) {
                getSlotDelay = (colors3[seg - 1] + colors3[seg]) / 2;
                flag = false;
            }

            stepX[seg] = stream.readInt();
            objectParts[seg] = new int[stream.readUnsignedByte()];

            for (int k = 0; k < objectParts[seg].length; k++) {
                int partIndex = stream.readUnsignedByte();
                objectParts[seg][k] = partIndex;
                // Every marked part overwrites codeCount and edgeBounds, so only the last marked
                // part read determines them.
                if ((computeColor[objectParts[seg][k]] & 1) != 0) {
                    // codeCount is the midpoint of the part's edges, e.g. edges 100000 and 300000
                    // give 200000. edgeBounds holds the same edges moved 65536 inward on each
                    // side.
                    codeCount = (columnWidths[2 * partIndex] + columnWidths[2 * partIndex + 1]) / 2;
                    edgeBounds[0] = columnWidths[2 * partIndex] + 65536;
                    edgeBounds[1] = columnWidths[2 * partIndex + 1] - 65536;
                    flag = true;
                }
            }

            // The first segment starts at height 0. Each later segment subtracts, from the
            // previous height, the segment length scaled by 6553 and multiplied by the sum of the
            // two end offsets.
            if (seg == 0) {
                stepY[0] = 0;
            } else {
                stepY[seg] = stepY[seg - 1]
                        - multiplyFixed(multiplyFixed(6553, colors3[seg] - colors3[seg - 1]),
                        stepX[seg] + stepX[seg - 1]);
            }
        }

        // The last segment start is the lap length. Wrapped positions are always below it, so
        // findSegment stops before the final index and segment + 1 stays in bounds.
        trackLength = colors3[segmentCount - 1];

        readLevelData(stream);

        selectOutcome(randomOutcome);
    }

    // Number of whole laps contained in a track position, rounding negative values down.
    private static int trackLap(int value) {
        if (value >= 0) {
            return value / trackLength;
        }
        // Integer division truncates toward zero, so negative values are rounded down. For example,
        // with trackLength 1000, -1500 gives -1 - 1 = -2 and -1000 gives 0 - 1 = -1.
        return (value + 1) / trackLength - 1;
    }

    /**
     * Height at a distance that may span several laps. The wrapped position is resolved within one
     * lap, then each whole lap adds stepY of the last segment; for example, lap 2 adds twice that
     * per-lap height.
     */
    private static int heightAt(int distance) {
        int lap = trackLap(distance);
        int wrapped;
        // The current car's segment is passed as the search hint.
        int segment = findSegment(wrapped = wrapPosition(distance, 0, trackLength), currentCar().segment);

        int height;
        // With equal offsets at both ends, the height is a straight interpolation between the
        // stored segment heights. Otherwise it repeats readTrack's formula over the partial
        // distance, using the offset interpolated at this point plus the segment's start offset.
        if (stepX[segment] == stepX[segment + 1]) {
            height = interpolate(colors3[segment], colors3[segment + 1], stepY[segment], stepY[segment + 1],
                    wrapped);
        } else {
            int a1 = multiplyFixed(multiplyFixed(6553, wrapped - colors3[segment]),
                    interpolate(colors3[segment], colors3[segment + 1], stepX[segment], stepX[segment + 1], wrapped)
                            + stepX[segment]);
            height = stepY[segment] - a1;
        }

        return height + lap * stepY[segmentCount - 1];
    }

    /**
     * Linear scan for the segment whose start is at or below the wrapped position while the next
     * start is above it. It resumes at hint when the position is not behind the hint's start and
     * restarts at 0 otherwise, so passing the previous segment keeps the scan short as a car
     * advances. The hint must be a valid segment index.
     */
    public static final int findSegment(int position, int hint) {
        int wrapped;
        int segment;
        for (segment = (wrapped = wrapPosition(position, 0, trackLength)) >= colors3[hint] ? hint : 0;
             colors3[segment + 1] <= wrapped; segment++) {
        }
        return segment;
    }

    /**
     * Lateral offset at a position, interpolated between this segment's stepX and the next one's.
     * The modulo makes the last segment interpolate toward segment 0.
     */
    public static final int offsetAt(int position, int hint) {
        int wrapped;
        int seg = findSegment(wrapped = wrapPosition(position, 0, trackLength), hint);
        int next = (seg + 1) % segmentCount;
        return interpolate(colors3[seg], colors3[next], stepX[seg], stepX[next], wrapped);
    }

    /**
     * Computes value / 12 times the square of index. The division drops the remainder first, so
     * any value below 12 gives 0.
     */
    private static int scaleRate(int index, int value) {
        return multiplyFixed(value / 12, squareFixed(index));
    }

    /**
     * Left edge of the row-th part of a segment. When the next segment has the same number of
     * parts but a different part in that row, the edge is interpolated along the segment so the
     * boundary slides; otherwise the current part's edge is used as is. Requires segment + 1 to
     * exist.
     */
    private static int leftEdgeAt(int segment, int position, int row) {
        int[] cols = objectParts[segment];
        int[] nextCols = objectParts[segment + 1];
        if (cols.length == nextCols.length && cols[row] != nextCols[row]) {
            return interpolate(colors3[segment], colors3[segment + 1], columnWidths[2 * cols[row]],
                    columnWidths[2 * nextCols[row]], wrapPosition(position, 0, trackLength));
        }
        return columnWidths[2 * cols[row]];
    }

    /**
     * Mirrors leftEdgeAt but reads the odd, right-edge entry of the part's pair in columnWidths.
     */
    private static int rightEdgeAt(int segment, int position, int row) {
        int[] cols = objectParts[segment];
        int[] nextCols = objectParts[segment + 1];
        if (cols.length == nextCols.length && cols[row] != nextCols[row]) {
            return interpolate(colors3[segment], colors3[segment + 1], columnWidths[2 * cols[row] + 1],
                    columnWidths[2 * nextCols[row] + 1], wrapPosition(position, 0, trackLength));
        }
        return columnWidths[2 * cols[row] + 1];
    }

    /**
     * Returns allocResource of the kind-0 part whose edges contain y, scanning rows from last to
     * first so later rows win. Returns 0 when no such part covers y.
     */
    public static final int tileHeightAt(int segment, int y, int position) {
        int[] cols;
        for (int row = (cols = objectParts[segment]).length - 1; row >= 0; row--) {
            if (flags2[cols[row]] == 0) {
                int left = leftEdgeAt(segment, position, row);
                int right = rightEdgeAt(segment, position, row);
                if (left <= y && right >= y) {
                    return allocResource[cols[row]];
                }
            }
        }

        return 0;
    }

    /**
     * Same search as tileHeightAt, but returns the matching part's computeColor bits, or 0 when
     * nothing covers y.
     */
    public static final int tileFlagAt(int segment, int y, int position) {
        int[] cols;
        int length = (cols = objectParts[segment]).length;
        while (--length >= 0) {
            if (flags2[cols[length]] == 0) {
                int left = leftEdgeAt(segment, position, length);
                int right = rightEdgeAt(segment, position, length);
                if (left <= y && right >= y) {
                    return computeColor[cols[length]];
                }
            }
        }
        return 0;
    }

    /**
     * For each kind-1 part, compares the span [low, high] with the part's left edge evaluated at
     * y. If the edge at position lies beyond limit, a span reaching past it is pushed back by a
     * negative amount; otherwise a span reaching below it is pushed up by a positive amount. The
     * first barrier that overlaps decides the result, and 0 means no contact.
     */
    private static final int collisionOffset(int y, int low, int high, int limit, int position, int segment) {
        int[] cols = objectParts[segment];
        for (int row = 0; row < cols.length; row++) {
            if (flags2[cols[row]] == 1) {
                int edge = leftEdgeAt(segment, y, row);
                if (leftEdgeAt(segment, position, row) > limit) {
                    if (high > edge) {
                        return edge - high;
                    }
                } else if (low < edge) {
                    return edge - low;
                }
            }
        }

        return 0;
    }

    /**
     * Tests the span against barriers at two positions and returns the correction with the larger
     * magnitude, preferring offsetB on a tie. For example, -3 and 5 give 5.
     */
    public static final int sideCollision(int low, int high, int yA, int yB, int limit, int position,
                                          int segment) {
        int offsetA = collisionOffset(yB, low, high, limit, position, segment);
        int offsetB = collisionOffset(yA, low, high, limit, position, segment);
        if (abs(offsetA) > abs(offsetB)) {
            return offsetA;
        }
        return offsetB;
    }

    /**
     * Correction that keeps [left, right] inside part row 1, since defaultStep always returns 1,
     * so the segment needs at least two parts. The result is positive when the left end crosses
     * the left edge and negative when the right end crosses the right edge; the left side is
     * checked first.
     */
    public static final int edgeDistance(int left, int right, int position, int segment) {
        int row = defaultStep();
        int leftEdge = leftEdgeAt(segment, position, row);
        int rightEdge = rightEdgeAt(segment, position, row);
        if (left < leftEdge) {
            return leftEdge - left;
        }
        if (right > rightEdge) {
            return rightEdge - right;
        }
        return 0;
    }

    private static final int defaultStep() {
        return 1;
    }

    /**
     * Scans points from the segment start near pos up to pos2 for one whose bounds overlap [lo,
     * hi]. That span is the two inputs widened by half of size on each side. It returns {shift,
     * distance, startIndex}. For example, with size 20 and lo0 = hi0 = 100 the span is [90, 110];
     * bounds [105, 200] give d1 = -5 and d2 = 110, so the result is {-5, 0, startIndex}. A shift
     * larger than half instead yields {size, distance to the point}.
     */
    public static final int[] probeTrack(int pos, int pos2, int lo0, int hi0, int size, int hint) {
        int wrapped = wrapPosition(pos, 0, trackLength);
        int wrapped2 = wrapPosition(pos2, 0, trackLength);
        int half = size / 2;
        int lo = minInt(lo0 - half, hi0 - half);
        int hi = maxInt(lo0 + half, hi0 + half);
        int index;
        // The index from findSegmentStart is kept as startIndex; scanning starts at the point
        // after it.
        int startIndex = (index = findSegmentStart(wrapped, hint) + 1) - 1;
        while (index < pointCount && depths[index] <= wrapped2) {
            // Kind-1 points with a positive first extent are skipped without a bounds test.
            if (kinds[index] == 1 && extents[2 * index] > 0) {
                index++;
                continue;
            }
            int[] bounds;
            if ((bounds = segmentBounds(index))[0] <= hi && bounds[1] >= lo) {
                int d1 = bounds[0] - hi;
                int d2 = bounds[1] - lo;
                // Takes the smaller escape direction: moving left by d1 or right by d2.
                if (-d1 < d2) {
                    if (-d1 > half) {
                        return new int[]{size, depths[index] - wrapped2, startIndex};
                    }
                    return new int[]{d1, 0, startIndex};
                }
                if (d2 > half) {
                    return new int[]{size, depths[index] - wrapped2, startIndex};
                }
                return new int[]{d2, 0, startIndex};
            }
            index++;
        }

        // No overlap found, so the shift and distance are both 0.
        return new int[]{0, 0, startIndex};
    }

    /**
     * Returns the part index of the n-th part, counting from 1, whose computeColor equals 2, or -1
     * if there is none. An n of 0 or less never matches, because the pre-decrement never reaches
     * 0.
     */
    public static final int findNthSpecialTile(int segment, int n) {
        for (int k = 0; k < objectParts[segment].length; k++) {
            if (computeColor[objectParts[segment][k]] == 2 && --n == 0) {
                return objectParts[segment][k];
            }
        }
        return -1;
    }

    public static final int abs(int value) {
        // Integer.MIN_VALUE stays negative, because its negation overflows back to itself.
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static final int minInt(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    public static final int maxInt(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    // Wraps value into the range [min, max).
    public static final int wrapPosition(int value, int min, int max) {
        int r;
        // The % operator keeps the sign of the dividend, so a result below min is shifted up by
        // one range. For example, value -5 with range [0, 100) gives -5, then 95. max must differ
        // from min, or % divides by zero.
        if ((r = min + (value - min) % (max - min)) >= min) {
            return r;
        }
        return r + (max - min);
    }

    public static final int clampRange(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Both ends are inclusive.
     */
    public static final boolean inRange(int value, int min, int max) {
        if (value >= min && value <= max) {
            return true;
        }
        return false;
    }

    public static final int randomRange(Random rng, int min, int max) {
        // nextInt may be negative, hence abs. The remainder is smaller than max - min, so the
        // result lies in [min, max); max must exceed min.
        return min + abs(rng.nextInt() % (max - min));
    }

    private static String replaceMarkers(String s) {
        // Replaces the markers with strings 153 to 158. %LB and %RB are replaced before %L, %R and
        // %B, which are their prefixes; otherwise %LB would become string 155 followed by a
        // literal B.
        return replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(s, "%LB", getString(153)), "%RB",
                getString(154)), "%L", getString(155)), "%R", getString(156)), "%B", getString(157)), "%P", getString(158));
    }

    private static void tickRace() {
        // Race logic runs before effects in every tick.
        updateRaceLogic();
        updateRaceEffects();
    }

    private static void tickIdle() {
        updateIdle();
    }

    private static Car playerCar() {
        return currentCar();
    }

    private static void drawRace(Graphics graphics) {
        Car car = playerCar();
        // The shared bounds array is filled from the player car before the camera update and any
        // drawing.
        bounds[0] = car.posX;
        bounds[1] = car.posY + 98304;
        bounds[2] = car.distance - 65536;
        updateCamera(car);
        // Draws in this order: track, sprites, effects, HUD, and then the damage overlay on top,
        // only when damage is positive.
        drawTrack(graphics);
        drawSprites();
        drawEffects();
        drawHud(graphics);
        int damage;
        if ((damage = playerCar().damage()) > 0) {
            drawDamage(graphics, damage);
        }
    }

    private static void startTutorial() {
        // Resets the stage and the failure flag, then schedules event 212.
        tutorialStep = 0;
        tutorialFailed = false;
        scheduleEvent(212, 2);
    }

    private static final void showTutorialHint(String s) {
        showHint(s);
    }

    /**
     * Snapshots lane, fuel, stage and a distance 655360 behind the car, so a restore puts the car
     * that far back from where the checkpoint was taken.
     */
    private static final void saveCheckpoint() {
        Car car;
        checkpointLane = (car = currentCar()).lane;
        checkpointFuel = car.fuel;
        checkpointDistance = car.distance - 655360;
        checkpointStep = tutorialStep;
    }

    /**
     * Reapplies the snapshot: lane and fuel, the car placed at the saved distance with zero speed
     * and driver state 1, and the saved stage. It also clears acceptConnection and shows the race
     * screen again.
     */
    private static void restoreCheckpoint() {
        Car car;
        (car = currentCar()).lane = checkpointLane;
        car.fuel = checkpointFuel;
        car.place(0, 0, checkpointDistance);
        car.speed = 0;
        car.driver.state = 1;
        tutorialStep = checkpointStep;
        acceptConnection = false;
        showScreen(raceScreen(), 1);
    }

    // Advances the tutorial through its steps as the player reaches each checkpoint.
    private static void updateTutorial() {
        // Each call checks only the current stage and returns after any change, so at most one
        // stage advances per call. Distance thresholds rise with the stage.
        if (tutorialStep == 0) {
            if (phase == 2 && cameraX >= 800) {
                showTutorialHint(getString(159));
                tutorialStep = 1;
                return;
            }
        } else if (tutorialStep == 1) {
            if (currentCar().distance >= 1966080) {
                showTutorialHint(getString(160));
                saveCheckpoint();
                tutorialStep = 2;
                return;
            }
        } else if (tutorialStep == 2) {
            if (currentCar().distance >= 9502720) {
                // Reaching the target in the checkpoint lane passes the stage. Any other lane sets
                // tutorialFailed and leaves the stage unchanged, so a restored checkpoint retries
                // it.
                if (currentCar().lane == checkpointLane) {
                    showTutorialHint(getString(161));
                    tutorialStep = 3;
                    return;
                }
                showTutorialHint(getString(162));
                tutorialFailed = true;
                return;
            }
        } else if (tutorialStep == 3) {
            if (currentCar().distance >= 11141120) {
                showTutorialHint(getString(163));
                saveCheckpoint();
                tutorialStep = 4;
                return;
            }
        } else if (tutorialStep == 4) {
            if (currentCar().distance >= 15400960) {
                if (currentCar().lane == checkpointLane) {
                    showTutorialHint(getString(161));
                    tutorialStep = 5;
                    return;
                }
                showTutorialHint(getString(162));
                tutorialFailed = true;
                return;
            }
        } else if (tutorialStep == 5) {
            if (currentCar().distance >= 16384000) {
                showTutorialHint(getString(164));
                tutorialStep = 6;
                return;
            }
        } else if (tutorialStep == 6) {
            if (currentCar().distance >= 17039360) {
                showTutorialHint(getString(165));
                saveCheckpoint();
                tutorialStep = 7;
                return;
            }
        } else if (tutorialStep == 7) {
            if (currentCar().distance >= 21954560) {
                if (currentCar().lane == checkpointLane) {
                    showTutorialHint(getString(161));
                    tutorialStep = 8;
                    return;
                }
                showTutorialHint(getString(162));
                tutorialFailed = true;
                return;
            }
        } else if (tutorialStep == 8) {
            if (currentCar().distance >= 23592960) {
                showTutorialHint(getString(166));
                // Puts rival sprites[1] 655360 ahead of the player at half the player's speed and
                // deactivates it before the checkpoint is saved.
                Car rival = sprites[1];
                Car player = currentCar();
                rival.distance = player.distance + 655360;
                rival.speed = player.speed / 2;
                rival.setActive(false, false);
                saveCheckpoint();
                tutorialStep = 9;
                return;
            }
        } else if (tutorialStep == 9) {
            // Stage 9 can only fail here; it moves on only through advanceTutorialWait.
            if (currentCar().distance >= 30146560) {
                showTutorialHint(getString(162));
                tutorialFailed = true;
                return;
            }
        } else if (tutorialStep == 10) {
            if (cameraX >= tutorialDeadline) {
                showTutorialHint(getString(161));
                // Reactivates the rival that stage 8 deactivated.
                sprites[1].setActive(true, true);
                tutorialStep = 11;
                return;
            }
        } else if (tutorialStep == 11) {
            if (currentCar().distance >= 30146560) {
                showTutorialHint(getString(167));
                saveCheckpoint();
                tutorialStep = 12;
                return;
            }
        } else if (tutorialStep == 12) {
            // Dropping below the checkpoint lane passes the stage and starts a wait of 2000
            // cameraX units in stage 13.
            if (currentCar().lane < checkpointLane) {
                tutorialStep = 13;
                tutorialDeadline = cameraX + 2000;
                return;
            }
            if (currentCar().distance >= 36044800) {
                showTutorialHint(getString(162));
                tutorialFailed = true;
                return;
            }
        } else if (tutorialStep == 13) {
            if (cameraX >= tutorialDeadline) {
                showTutorialHint(getString(161));
                tutorialStep = 14;
                return;
            }
        } else if (tutorialStep == 14) {
            if (currentCar().distance >= 36044800) {
                showTutorialHint(getString(168));
                saveCheckpoint();
                tutorialStep = 15;
                return;
            }
        } else if (tutorialStep == 15) {
            // Stages 15 to 17 wait for driver state 3, then a return to state 1, then gear 3.
            // Stage 18 has no branch and ends the sequence.
            if (currentCar().driver.state == 3) {
                showTutorialHint(getString(169));
                tutorialStep = 16;
                return;
            }
            if (currentCar().distance >= 41943040) {
                showTutorialHint(getString(162));
                tutorialFailed = true;
                return;
            }
        } else if (tutorialStep == 16) {
            if (currentCar().driver.state == 1) {
                showTutorialHint(getString(170));
                tutorialStep = 17;
                return;
            }
        } else if (tutorialStep == 17 && currentCar().gear() == 3) {
            showTutorialHint(getString(171));
            tutorialStep = 18;
        }
    }

    private static void tickTutorial() {
        // Runs the race tick, then turns a pending failure into popup 24/23; the flag is cleared
        // first so the popup fires once.
        updateRaceTick();
        if (tutorialFailed) {
            tutorialFailed = false;
            showPopup(24, 23, 1);
        }
    }

    /**
     * Moves from stage 9 to 10 and sets the deadline 400 cameraX units ahead. It has no effect in
     * any other stage.
     */
    public static final void advanceTutorialWait() {
        if (tutorialStep == 9) {
            tutorialStep = 10;
            tutorialDeadline = cameraX + 400;
        }
    }

    private static void showRaceScreen(int transition) {
        playMusic(musicForLevel(gameLevel));
        // bonus2 is set to 7 only for game type 3, after the level's music starts.
        if (gameType == 3) {
            bonus2 = 7;
        }
        showScreen(raceScreen(), transition);
    }

    private static void showPauseMenu(int transition) {
        // Builds four pause items with choiceCodes, restores the last pause selection and sets
        // soft key 1 to code 1.
        String[] items = {getString(32), getString(33), getString(34), getString(35)};
        int screen = createScreen(20);
        pauseMenuId = createMenu(20);
        setMenuItems(pauseMenuId, items, choiceCodes);
        selectMenuItem(pauseMenuId, pauseSelection);
        setScreenContent(screen, pauseMenuId);
        setSoftKey(screen, 1, 1);
        showScreen(screen, transition);
    }

    private static void showListMenu(int id, int transition) {
        int screen = createTitledScreen(id, getString(36));
        int menu = createMenu(id);
        int[] itemIds = new int[5];
        // Generates ids 51 to 55 for the five items; labels supplies their text and limit the
        // initial selection.
        for (int k = 0; k < 5; k++) {
            itemIds[k] = 51 + k;
        }
        setMenuItems(menu, labels, itemIds);
        selectMenuItem(menu, limit);
        setScreenContent(screen, menu);
        showScreen(screen, transition);
    }

    private static final void fillMainMenu() {
        String[] names = {getString(37), getString(38), getString(33), getString(34), getString(39), getString(40)};
        int length;
        // Arrays are sized by defaultIds, which must hold at least six ids, one per name in order;
        // any extra slots stay null and 0.
        String[] items = new String[length = defaultIds.length];
        int[] ids = new int[length];
        int count = 0;
        for (int k = 0; k < names.length; k++) {
            items[count] = names[k];
            ids[count] = defaultIds[k];
            count++;
        }
        setMenuItems(mainMenuId, items, ids);
    }

    private static void showMainMenu(int transition) {
        playMusic(65);
        int screen = createScreen(2);
        // mainMenuId must be created before fillMainMenu runs, because fillMainMenu writes into
        // it.
        mainMenuId = createMenu(2);
        setMenuWrap(true);
        fillMainMenu();
        selectMenuItem(mainMenuId, mainMenuSelection);
        setScreenContent(screen, mainMenuId);
        setSoftKey(screen, 1, 15);
        showScreen(screen, transition);
    }

    private static void showOptionsMenu(int transition) {
        int screen = createScreen(3);
        String[] items = {getString(41), getString(42), getString(43)};
        // Check states are taken from options 0, 2 and 1 in that order, matching the three labels.
        boolean[] checked = {isOptionEnabled(0), isOptionEnabled(2), isOptionEnabled(1)};
        optionsMenuId = createMenu(3);
        setMenuWrap(true);
        setMenuItems(optionsMenuId, items, choiceIds, checked);
        selectMenuItem(optionsMenuId, optionsSelection);
        setScreenContent(screen, optionsMenuId);
        setSoftKey(screen, 1, 1);
        showScreen(screen, transition);
    }

    private static void showNameScreen(int transition) {
        int screen = createTitledScreen(4, getString(44));
        // Prefills the text field with the stored player name when one exists.
        if (playerName != null) {
            setScreenContent(screen, createTextField(playerName, 4, getString(45)));
        } else {
            setScreenContent(screen, createTextField(4, getString(45)));
        }
        showScreen(screen, transition);
    }

    private static void showHelpMenu(int transition) {
        int screen = createTitledScreen(5, getString(46));
        int menu = createMenu(5);
        String[] items = new String[11];
        int[] ids = new int[11];
        int k = 11;
        // Fills eleven help topics, with ids 150 to 160, from the last index down.
        while (--k >= 0) {
            items[k] = helpTitle(k);
            ids[k] = 150 + k;
        }
        setMenuItems(menu, items, ids);
        setScreenContent(screen, menu);
        setSoftKey(screen, 1, 6);
        showScreen(screen, transition);
    }

    private static void showLevelSelect(int transition) {
        int screen = createTitledScreen(6, getString(47));
        int menu = createMenu(6);
        String[] names = new String[17];
        String[] numbers = new String[17];
        int[] ids = new int[17];
        int[] icons = new int[17];
        boolean[] unlocked = new boolean[17];
        int k = 17;
        // Seventeen levels get ids 100 to 116, shown numbers 1 to 17, an icon equal to their index
        // and an unlocked state each.
        while (--k >= 0) {
            names[k] = levelName(k);
            numbers[k] = Integer.toString(k + 1);
            icons[k] = k;
            ids[k] = 100 + k;
            unlocked[k] = isLevelUnlocked(k);
        }
        setMenuItems(menu, names, ids, unlocked, numbers, icons);
        setScreenContent(screen, menu);
        setSoftKey(screen, 1, 1);
        showScreen(screen, transition);
    }

    private static void showLevelInfo(int transition) {
        int level = selectedLevel();
        int screen = createLevelScreen(7, levelName(level), Integer.toString(level + 1), level);
        // The view text is the level description, a markup tag, two blank lines, then the
        // best-time label and value.
        setScreenContent(screen, createTextView(new StringBuffer().append(levelDescription(level)).append("<c000000>\n\n")
                .append(getString(48)).append(" ").append(bestTimeText(level)).toString(), randomOutcome, highlight));
        setSoftKey(screen, 0, 0);
        // Soft key 1 gets code 1 when difficulty2 is 1 and code 6 otherwise.
        if (difficulty2 == 1) {
            setSoftKey(screen, 1, 1);
        } else {
            setSoftKey(screen, 1, 6);
        }
        showScreen(screen, transition);
    }

    private static void showResultScreen(int transition) {
        String title;
        // Title string 49 is used only when formatLapTime equals 5; every other value gets string
        // 50.
        if (formatLapTime == 5) {
            title = getString(49);
        } else {
            title = getString(50);
        }
        int screen;
        setScreenContent(screen = createTitledScreen(8, title), resultView());
        setSoftKey(screen, 0, 0);
        setSoftKey(screen, 1, 1);
        showScreen(screen, transition);
    }
}
