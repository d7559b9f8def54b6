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
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MathUtil extends MIDlet {
    private static int[] fontInfo = new int[8];
    private static String[] texts = null;
    private static int[][] colorSchemes;
    /**
     * Camera position as x, y, z in 16.16 fixed point, where 65536 is one world unit; rebuilt from
     * actors[0] at the start of every race paint and read by every depth calculation.
     */
    private static int[] cameraPos;
    private static int baseColor;
    private static int brightness;
    /**
     * Per-node tables reached through adjacency: type 1 makes a wall, nodeFlags picks the texture,
     * and nodeValues gives the wall height or the surface height.
     */
    private static int[] nodeTypes;
    private static int[] nodeFlags;
    private static int[] nodeValues;
    private static int eventsProcessed;
    private static int cursorX2;
    private static int cursorY2;
    /**
     * Texture tables indexed by nodeFlags: groupIds gives the world length of one stripe and
     * gridCells the cycle of base colours the stripes repeat through.
     */
    private static int[] groupIds;
    private static int[][] gridCells;
    private static int columnCount;
    /**
     * Per-marker kind: 1 draws a projected filled rectangle, 0 a distance-scaled sprite, and any
     * other value draws nothing.
     */
    private static byte[] saveBuffer;
    /**
     * Marker geometry, two entries per marker: segmentPoints holds left and right x, segmentEnds
     * bottom and top y, both before the curve shift is added.
     */
    private static int[] segmentPoints;
    private static int[] segmentEnds;
    /**
     * Track z of each marker within one lap; the drawing loop adds lapOffset before comparing it
     * with slice depths.
     */
    private static int[] segmentOffsets;
    /**
     * For sprite markers, inputBuffer gives the shapeTable row and sheet group, and outputBuffer
     * gives the sheet frame.
     */
    private static byte[] inputBuffer;
    private static byte[] outputBuffer;
    private static int[] segmentColors;
    /**
     * Rebuilt on every race paint: actor indices and their wrapped distance behind the far end of
     * the drawn range, used to visit actors in the same back-to-front order as the road slices.
     */
    private static int[] laneOrder;
    private static int[] laneOffsets;
    private static final int[][] shapeTable;
    public static int cupLevel;
    private static int cupPhase;
    public static int killCount;
    public static Racer[] actors;
    private static int currentCue;
    private static boolean isHosting;
    private static Graphics canvas;
    /**
     * Position of each of the 320 streaks: redBuffer holds x and greenBuffer holds y.
     */
    private static int[] redBuffer;
    private static int[] greenBuffer;
    /**
     * Per-length-group fall speed (channelA) and colour (channelB), read at indices 7 down to 0.
     */
    private static int[] channelA;
    private static int[] channelB;
    private static boolean hasMarkers;
    /**
     * Marker index found on the previous race paint, passed back to findSegment as its starting
     * hint.
     */
    private static int frameTick;
    private static int headerHeight;
    private static int scrollOffset;
    public static int trackLength;
    private static int rowCount;
    /**
     * Per-section tables with rowCount entries; section s spans keyTimes[s] to keyTimes[s + 1], so
     * the last entry only closes the final section and only rowCount - 1 sections are visited.
     */
    private static int[] keyTimes;
    private static int[] keyValuesA;
    /**
     * Node indices drawn for each section; the entry at position 1 is always skipped by the slice
     * loop.
     */
    private static int[][] adjacency;
    private static int[] fixtureRounds;
    private static int currentTrack;
    private static int colorFrom;
    private static int colorTo;
    private static Random random3;
    private static int fieldHeight;
    private static int bottomPad;
    private static int footerOffset;
    private static int bottomMargin;
    private static int contentWidth;
    private static int[] barColors;
    private static final int[] commandTypes;
    private static int ballCount;
    private static String statusText;
    private static String subtitleText;
    private static int textCount;
    private static int[][] iconIds;
    private static int[] childIndex;
    private static int scoreIndex;
    private static StringBuffer textBuffer;
    private static int caretPos;
    private static int blinkTimer;
    private static String inputText;
    private static int infoX;
    private static int defaultIndex;
    private static boolean caretVisible;
    private static int blinkTimer2;
    private static int blinkPhase;
    private static boolean hasBadge;
    private static int boxY2;
    private static final int maxBoxHeight;
    private static int titleColor;
    private static int iconId;
    private static int panelIcon;

    /**
     * Dispatches on commandTypes[index]; a type with no case draws nothing. Type 3 calls itself
     * with childIndex[index], so the index tables must not form a cycle or the recursion never
     * ends.
     */
    private static void paintScreen(int index, Graphics graphics) {
        switch (commandTypes[index]) {
            case 1:
                {
                    // The camera follows the player: 1.5 units (98304) above its lanePosFrac value
                    // and one unit (65536) behind its trackPos.
                    Racer player = actors[0];
                    cameraPos[0] = player.lanePos;
                    cameraPos[1] = player.lanePosFrac + 98304;
                    cameraPos[2] = player.trackPos - 65536;
                    updateCamera(player);
                    // Set before any world drawing and cleared again once the world is done; the
                    // HUD that follows is drawn through graphics instead.
                    canvas = graphics;
                    // Backdrop layers for the current track as triples of image id, vertical
                    // offset below the horizon, and a 16.16 scroll factor.
                    int[] layers = colorSchemes[currentTrack * 2 + 1];
                    int[] horizon;
                    // The horizon row is where a point 15 units (983040) ahead of the camera
                    // projects, and the gradient fills every row above it.
                    projectPoint(horizon = new int[2], new int[]{0, 0, cameraPos[2] + 983040});
                    int horizonY = horizon[1];
                    int skyFrom = colorFrom;
                    int skyTo = colorTo;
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
                    // The player's sectionIndex is passed as the search hint for the section
                    // holding wrappedZ.
                    int section = findSection(wrappedZ = modPositive(cameraZ, 0, trackLength), actors[0].sectionIndex);
                    int scroll;
                    // With equal key values at both ends, the scroll is interpolated straight from
                    // fixtureRounds. Otherwise the distance into the section is multiplied by the
                    // sum of the start value and the value interpolated at wrappedZ, a
                    // trapezoid-style accumulation subtracted from the section's starting scroll.
                    if (keyValuesA[section] == keyValuesA[section + 1]) {
                        scroll = interpolate(keyTimes[section], keyTimes[section + 1], fixtureRounds[section], fixtureRounds[section + 1], wrappedZ);
                    } else {
                        int drop = multiplyFixed(multiplyFixed(6553, wrappedZ - keyTimes[section]),
                                interpolate(keyTimes[section], keyTimes[section + 1], keyValuesA[section], keyValuesA[section + 1], wrappedZ) + keyValuesA[section]);
                        scroll = fixtureRounds[section] - drop;
                    }
                    // background layers scroll horizontally with the track position
                    int parallax = 73 * (scroll + lap * fixtureRounds[rowCount - 1]);
                    // Adding lap times the last fixtureRounds entry makes the scroll keep growing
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
                    int curvature = curvatureAt(cameraPos[2], actors[0].sectionIndex);
                    // farZ is the moving far edge of the remaining road, while drawZ stays at the
                    // starting far point for the marker and actor lookups.
                    int farZ = cameraPos[2] + 983040;
                    int drawZ = cameraPos[2] + 983040;
                    // lapOffset is the unwrapped start of the lap holding farZ; every per-lap z
                    // (key times, markers, actors) gets it added before being compared with slice
                    // depths.
                    int lapOffset = getLapIndex(farZ) * trackLength;
                    int drawSection = findSection(farZ, actors[0].sectionIndex);
                    int marker;
                    // Without markers the index is forced to 0, and the marker branches below stay
                    // off through hasMarkers.
                    frameTick = marker = hasMarkers ? findSegment(drawZ, frameTick) : 0;
                    int wrappedFar = modPositive(drawZ, 0, trackLength);
                    laneOrder = new int[actors.length];
                    laneOffsets = new int[actors.length];
                    for (int k = 0; k < actors.length; k++) {
                        // Distance from the far point back to each actor, wrapped into one lap, so
                        // the actor furthest ahead of the camera has the smallest key.
                        laneOffsets[k] = modPositive(wrappedFar - actors[k].trackPos, 0, trackLength);
                        laneOrder[k] = k;
                    }
                    sortByKey(laneOrder, laneOffsets);
                    // The first actor to meet the slices; the walk sets actorIndex to -1 once
                    // every actor has been visited.
                    int actorIndex = laneOrder[0];
                    // offsetX is the lateral road shift at the near edge of the current slice;
                    // computing it first at farZ gives the first slice a matching far shift.
                    int offsetX = adjustBrightness(farZ - cameraPos[2], curvature);
                    // the road is drawn back to front, one slice per step
                    while (farZ > cameraPos[2] + 32768) {
                        // Slices stop half a unit (32768) before the camera, which keeps every
                        // depth difference at least 32768 and the reciprocal divisions away from
                        // zero. Each outer pass covers one section, from farZ back to its start
                        // key time or to that near limit if it comes first.
                        int sectionEnd = max(keyTimes[drawSection] + lapOffset, cameraPos[2] + 32768);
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
                            if (hasMarkers && marker >= 0 && z > segmentOffsets[marker] + lapOffset) {
                                nearZ = max(nearZ, segmentOffsets[marker] + lapOffset);
                            }
                            // The next actor's depth also ends a slice, and actorZ is kept for the
                            // actor loop that runs after the geometry.
                            if (actorIndex >= 0 && (actorZ = modPositive(actors[actorIndex].trackPos, 0, trackLength) + lapOffset) <= z) {
                                nearZ = max(nearZ, actorZ);
                            }
                            int farOffset = offsetX;
                            // Each slice reuses the previous near shift as its far shift, so
                            // adjacent slices share their edges exactly.
                            offsetX = adjustBrightness(nearZ - cameraPos[2], curvature);
                            int[] nodes = adjacency[drawSection];
                            for (int node = 0; node < nodes.length; node++) {
                                // Node position 1 is never drawn by this loop.
                                if (node != 1) {
                                    if (nodeTypes[nodes[node]] == 1) {
                                        // vertical wall, filled column by column
                                        int nearX = getLeftEdge(drawSection, nearZ, node) + offsetX;
                                        // Wall x at each depth is the node's left edge there plus
                                        // the curve shift for that depth.
                                        int farX = getLeftEdge(drawSection, z, node) + farOffset;
                                        int height = nodeValues[nodes[node]];
                                        int texture = nodeFlags[nodes[node]];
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
                                            int stripe = modPositive(nearZ >= 0 ? nearZ / groupIds[texture] : (nearZ + 1) / groupIds[texture] - 1, 0,
                                                    gridCells[texture].length);
                                            for (int column = left; column < right; column++) {
                                                // Inverting the stepped reciprocal recovers the
                                                // depth at this column, and scaleAt uses it to shade
                                                // the stripe's base colour.
                                                int distance = 1073741824 / (depth >> 2);
                                                int color = scaleAt(gridCells[texture][stripe], distance);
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
                                        int left = getLeftEdge(drawSection, nearZ, node);
                                        int right = getRightEdge(drawSection, nearZ, node);
                                        // Edges of exactly plus and minus 100 units (6553600) mark
                                        // a band that fills the whole width, so whole rows are
                                        // drawn without the curve shift or any edge interpolation.
                                        if (left == -6553600 && right == 6553600) {
                                            // full-width ground band
                                            int texture = nodeFlags[nodes[node]];
                                            int nearY = projectY(0, nearZ);
                                            int farY;
                                            // Only the rows between the two projected depths are
                                            // filled; a band that projects to a single row is
                                            // skipped, keeping the depth step divisor nonzero.
                                            if ((farY = projectY(0, z)) != nearY) {
                                                int top = clamp(min(nearY, farY), 0, 206);
                                                int bottom = clamp(max(nearY, farY), 0, 206);
                                                int stripe = modPositive(nearZ / groupIds[texture], 0, gridCells[texture].length);
                                                int nearDepth = 1073741824 / (nearZ - cameraPos[2] >> 2);
                                                int farDepth = 1073741824 / (z - cameraPos[2] >> 2);
                                                int depth = interpolate(farY, nearY, farDepth, nearDepth, top);
                                                int depthStep = (farDepth - nearDepth) / (farY - nearY);
                                                for (int row = top; row < bottom; row++) {
                                                    int distance = 1073741824 / (depth >> 2);
                                                    int color = scaleAt(gridCells[texture][stripe], distance);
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
                                            int nearHeight = nodeValues[nodes[node]];
                                            int farLeft = getLeftEdge(drawSection, z, node) + farOffset;
                                            int farRight = getRightEdge(drawSection, z, node) + farOffset;
                                            int farHeight = nodeValues[nodes[node]];
                                            int texture = nodeFlags[nodes[node]];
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
                                                int stripe = modPositive(nearZ >= 0 ? nearZ / groupIds[texture] : (nearZ + 1) / groupIds[texture] - 1, 0,
                                                        gridCells[texture].length);
                                                for (int row = top; row < bottom; row++) {
                                                    int distance = 1073741824 / (depth >> 2);
                                                    int color = scaleAt(gridCells[texture][stripe], distance);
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
                                for (; segmentOffsets[marker] + lapOffset == nearZ; marker = modPositive(marker - 1, 0, columnCount)) {
                                    if (saveBuffer[marker] == 1) {
                                        int left = segmentPoints[marker * 2] + offsetX;
                                        int right = segmentPoints[marker * 2 + 1] + offsetX;
                                        int top = segmentEnds[marker * 2 + 1];
                                        int bottom = segmentEnds[marker * 2];
                                        int markerZ = segmentOffsets[marker] + lapOffset;
                                        int color = segmentColors[marker];
                                        int[] topLeft = new int[2];
                                        int[] bottomRight = new int[2];
                                        // The rectangle is drawn between the projections of its
                                        // top-left and bottom-right corners at the marker's depth.
                                        projectPoint(topLeft, new int[]{left, top, markerZ});
                                        projectPoint(bottomRight, new int[]{right, bottom, markerZ});
                                        fillRectColor(canvas, topLeft[0], topLeft[1], bottomRight[0] - topLeft[0], bottomRight[1] - topLeft[1], color);
                                    } else if (saveBuffer[marker] == 0) {
                                        int spriteX = segmentPoints[marker * 2] + offsetX;
                                        int markerZ = segmentOffsets[marker] + lapOffset;
                                        byte shape = inputBuffer[marker];
                                        byte frame = outputBuffer[marker];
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
                            // drawn here, in laneOrder.
                            while (actorIndex >= 0 && actorZ == nearZ) {
                                Racer racer = actors[actorIndex];
                                // An actor with accelerating set is not drawn, but the walk still
                                // advances past it.
                                if (!racer.accelerating) {
                                    int racerX = racer.lanePos + offsetX;
                                    int racerY = racer.lanePosFrac;
                                    int racerZ = racer.trackPos;
                                    int sheet;
                                    int width = getSheetCellWidth(sheet = ensureSheet(58));
                                    int height = getSheetCellHeight(sheet);
                                    // The player uses sheet 58, framed by laneIndex and anchored
                                    // bottom-centre at its projected position.
                                    if (racer == actors[0]) {
                                        int[] screen;
                                        projectPoint(screen = new int[2], new int[]{racerX, racerY, racerZ});
                                        int frame = racer.laneIndex();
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
                                // Finds the current actor's position in laneOrder and moves to the
                                // next entry. After the last entry actorIndex becomes -1 and
                                // actorZ is left unchanged.
                                for (position = 0; laneOrder[position] != current; position++) {}
                                if ((actorIndex = position == actors.length - 1 ? -1 : laneOrder[position + 1]) >= 0) {
                                    actorZ = modPositive(actors[actorIndex].trackPos, 0, trackLength) + lapOffset;
                                }
                            }
                        }
                        // The next section starts where this one ended. Stepping back past section
                        // 0 moves back one lap, so lapOffset drops by trackLength before the
                        // section index wraps to the last of the rowCount - 1 sections.
                        farZ = sectionEnd;
                        if (drawSection == 0) {
                            lapOffset -= trackLength;
                        }
                        drawSection = modPositive(drawSection - 1, 0, rowCount - 1);
                    }
                    if (isHosting) {
                        // falling streaks, drawn in groups of 40 with growing length
                        int length = 1;
                        // 320 streaks are drawn in eight groups of 40, from index 319 down. The
                        // first group has length 1 and colour channelB[7]; each later group adds
                        // one to the length and reads channelB and channelA one index lower,
                        // ending at length 8 with index 0.
                        int color = channelB[7];
                        int remaining = 40;
                        // Fall speed is channelA scaled by computeRank over 1000, and never below
                        // 1, so streaks always move.
                        int fallSpeed = max(1, channelA[7] * computeRank() / 1000);
                        int drop = 320;
                        while (--drop >= 0) {
                            int dropX = redBuffer[drop];
                            int dropY = greenBuffer[drop];
                            int dropEnd = greenBuffer[drop] + length;
                            canvas.setColor(color);
                            canvas.drawLine(dropX, dropY, dropX, dropEnd);
                            greenBuffer[drop] += fallSpeed;
                            // A streak that passes row 206 restarts at a random column, with its
                            // new y drawn from 0 up to the group's fall speed.
                            if (greenBuffer[drop] > 206) {
                                greenBuffer[drop] = randomRange(random3, 0, fallSpeed);
                                redBuffer[drop] = randomRange(random3, 0, 176);
                            }
                            // The length != 8 check stops the growth, so the index 8 - length
                            // never goes below 0.
                            if (--remaining == 0 && length != 8) {
                                length++;
                                color = channelB[8 - length];
                                remaining = 40;
                                fallSpeed = max(1, channelA[8 - length] * computeRank() / 1000);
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
                    drawString(font, graphics, new StringBuffer().append("").append(killCount).toString(), hudX + hudWidth - 15, 9, 20);
                    // The lap figure is capped at killCount, the value drawn just before it.
                    int shownLap = min(player.currentLap(), killCount);
                    drawString(font, graphics, new StringBuffer().append("").append(shownLap).toString(), hudX + hudWidth - 31, 9, 20);
                    drawString(font, graphics, formatTime(cupLevel), hudX + 46, 8, 20);
                    // divideFixed gives a 16.16 ratio, and the drawn width is the image width
                    // times that ratio, shifted right by 16: half boost on a 40-pixel bar shows 20
                    // pixels.
                    int boostRatio = divideFixed(player.boost, player.maxBoost);
                    int boostX = hudX + 13;
                    int boostBar;
                    int boostHeight = getImageHeight(boostBar = loadImage(10));
                    drawImageRegion(boostBar, graphics, 0, 0, getImageWidth(boostBar) * boostRatio >> 16, boostHeight, boostX, 25, 20);
                    // The energy gauge is also measured against maxBoost.
                    int energyRatio = divideFixed(player.energy, player.maxBoost);
                    int energyX = hudX + 26;
                    int energyBar;
                    int energyHeight = getImageHeight(energyBar = loadImage(11));
                    drawImageRegion(energyBar, graphics, 0, 0, getImageWidth(energyBar) * energyRatio >> 16, energyHeight, energyX, 34, 20);
                    // Start lights show during cue 1 and while cupLevel is below 800. During the
                    // cue, light i is lit while i < cupPhase / 800, so cupPhase 2000 lights the
                    // first two; otherwise every light uses frame 2.
                    if (currentCue == 1 || cupLevel < 800) {
                        int lights;
                        int lightWidth = getSheetCellWidth(lights = ensureSheet(22));
                        int lightHeight = getSheetCellHeight(lights);
                        int lightX = (176 - lightWidth * 4) / 2;
                        int lightY = hudHeight + 2;
                        for (int light = 0; light < 4; light++) {
                            int state;
                            if (currentCue == 1) {
                                state = light < cupPhase / 800 ? 1 : 0;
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
                    if (player.driftOn && !isMessageShown()) {
                        int badge;
                        int badgeWidth = getImageWidth(badge = loadImage(12));
                        int badgeHeight = getImageHeight(badge);
                        int frameWidth = badgeWidth + 8;
                        int frameHeight = badgeHeight + 5 + 3;
                        int frameX = (176 - frameWidth) / 2;
                        int frameY = hudHeight + 2 - 1;
                        drawFrame(graphics, frameX, frameY, frameWidth, frameHeight);
                        drawImage(badge, graphics, frameX + 4, frameY + 5, 20);
                        int fontHeight = getFontHeight(font);
                        String time = formatTime(player.driftTime);
                        int timeWidth = getStringWidth(font, time) + 16;
                        int timeHeight = fontHeight + 4;
                        int timeX = (176 - timeWidth) / 2;
                        int timeY = frameY + frameHeight + 1;
                        drawFrame(graphics, timeX, timeY, timeWidth, timeHeight);
                        drawString(font, graphics, time, timeX + 8, timeY + 2, 20);
                    }
                    int bonus;
                    // drawWaves is called only when the bonus is positive.
                    if ((bonus = actors[0].driftBonus()) > 0) {
                        drawWaves(graphics, bonus);
                    }
                    if (isMessageShown()) {
                        drawPanelFrame(graphics);
                        int icon;
                        int iconX = 3 + (30 - getSheetCellWidth(icon = ensureSheet(20))) / 2;
                        // The message icon sits in the footer, centred in a 30-pixel slot that
                        // starts at x = 3.
                        int iconY = 206 - bottomMargin + footerOffset;
                        drawSheetCell(icon, graphics, mapCategory(2), iconX, iconY);
                    }
                    return;
                }
            case 2:
                paintMenu(graphics);
                return;
            case 3:
                {
                    drawBackground(graphics);
                    // The title pulses between two colours through oscillate(8). With textCount
                    // set it scrolls; otherwise it is centred at x 88. scoreIndex gets the value
                    // drawScrollingText returns or the title's width, and 0 when there is no
                    // title.
                    if (statusText != null) {
                        int color = blendColor(16777215, 2302755, oscillate(8));
                        int font = loadFont(59);
                        if (textCount != -1) {
                            scoreIndex = drawScrollingText(graphics, 88, 3, getFontHeight(font), subtitleText, statusText, color, textCount, font, 1);
                        } else {
                            graphics.setColor(color);
                            drawString(font, graphics, statusText, 88, 3, 17);
                            scoreIndex = getStringWidth(font, statusText);
                        }
                    } else {
                        scoreIndex = 0;
                    }
                    if (childIndex[index] != -1) {
                        // The child screen is painted over this background before the soft keys,
                        // so the keys stay on top.
                        paintScreen(childIndex[index], graphics);
                    }
                    if (iconIds[index][0] != -1) {
                        drawSoftKey(graphics, iconIds[index][0], 4);
                    }
                    if (iconIds[index][1] != -1) {
                        drawSoftKey(graphics, iconIds[index][1], 8);
                    }
                    return;
                }
            case 4:
                {
                    int pulse = oscillate(8);
                    int top = 3 + bottomPad + 3;
                    int height = panelHeight();
                    // The panel's y is its top plus scaledOffset of its full extent and
                    // oscillate(2), the same placement cases 9 and 10 use.
                    int panelY = top + scaledOffset(top + height + fieldHeight, oscillate(2));
                    drawPanel(graphics, 3, panelY, 170, height, 44, true);
                    int innerY = panelY + 5;
                    int innerHeight = height - 10;
                    int font;
                    int fontHeight = getFontHeight(font = loadFont(59));
                    int inputY;
                    // The input line is centred in the panel's inner area, and the prompt sits one
                    // font height plus two pixels above it.
                    int titleY = (inputY = innerY + (innerHeight - fontHeight) / 2) - 2 - fontHeight;
                    int titleX = (176 - getStringWidth(font, inputText)) / 2;
                    graphics.setColor(blendColor(16777215, 16253699, pulse));
                    drawString(font, graphics, inputText, titleX, titleY, 20);
                    String text = textBuffer.toString();
                    int textX = (176 - getStringWidth(font, text)) / 2;
                    drawCenteredInput(graphics, inputY, text, pulse);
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
                    if (ballCount == 0) {
                        // Progress spans 146 pixels, and a cursorX2 of 0 gives an empty bar
                        // instead of a division by zero. With 30 of 60 done the bar is 73 pixels.
                        int progress = cursorX2 > 0 ? eventsProcessed * 146 / cursorX2 : 0;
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
                    if (ballCount == 1) {
                        drawBackground(graphics);
                        // The same progress rule as above, on a 156-pixel scale for the framed
                        // bar.
                        int progress = cursorX2 > 0 ? eventsProcessed * 156 / cursorX2 : 0;
                        int top = 3 + (contentWidth - 18) / 2;
                        int frameY = top + scaledOffset(top + 18 + fieldHeight, oscillate(2));
                        drawFrameWithBg(graphics, 3, frameY, 170, 18, 8);
                        int barY = frameY + 5;
                        drawLineColor(graphics, 8, barY - 1, 165, barY - 1, barColors[0]);
                        drawLineColor(graphics, 7, barY, 7, barY + 8 - 1, barColors[1]);
                        drawLineColor(graphics, 166, barY, 166, barY + 8 - 1, barColors[1]);
                        drawLineColor(graphics, 8, barY + 8, 165, barY + 8, barColors[2]);
                        drawLineColor(graphics, 8, barY + 8 - 1, 165, barY + 8 - 1, barColors[3]);
                        fillRectColor(graphics, 8, barY, progress + 1, 7, barColors[4]);
                        fillRectColor(graphics, progress + 8 + 1, barY, 158 - progress - 1, 8, barColors[8]);
                        // The highlight lines need at least 3 pixels of fill, since their widths
                        // are progress - 1 starting at x 9.
                        if (progress >= 3) {
                            drawLineColor(graphics, 9, barY + 1, progress + 8 - 1, barY + 1, barColors[5]);
                            fillRectColor(graphics, 9, barY + 2, progress - 1, 2, barColors[6]);
                            fillRectColor(graphics, 9, barY + 2 + 2, progress - 1, 2, barColors[7]);
                        }
                    }
                    return;
                }
            case 6:
                drawPanelFrame(graphics);
                return;
            case 7:
                paintList(graphics);
                return;
            case 8:
                paintResults(graphics);
                return;
            case 9:
                {
                    int top = 3 + bottomPad + 3;
                    int height = panelHeight();
                    // The picture is centred on the whole screen rather than on the panel, and the
                    // menu starts two pixels below it.
                    drawFrameWithBg(graphics, 3, top + scaledOffset(top + height + fieldHeight, oscillate(2)), 170, height, panelIcon);
                    int sheet;
                    int sheetWidth = getSheetCellWidth(sheet = ensureSheet(titleColor));
                    int sheetHeight = getSheetCellHeight(sheet);
                    int imageX = (176 - sheetWidth) / 2;
                    int imageY = (206 - sheetHeight) / 2;
                    drawSheetCell(sheet, graphics, iconId, imageX, imageY);
                    int menuY = imageY + sheetHeight + 2;
                    // baseColor and brightness are set to the same pair before every menu draw in
                    // this method, in both cases 9 and 10.
                    baseColor = 16777215;
                    brightness = 16253699;
                    drawMenuItems(graphics, 9, menuY, true, oscillate(8));
                    return;
                }
            case 10:
                {
                    int top = 3 + bottomPad + 3;
                    int height = panelHeight();
                    int panelY = top + scaledOffset(top + height + fieldHeight, oscillate(2));
                    drawFrameWithBg(graphics, 3, panelY, 170, height, blinkTimer2);
                    int listY = panelY + 5;
                    int listHeight = 6 + boxY2;
                    if (caretVisible) {
                        // The scroll bar takes 16.16 fractions of listLength for the first visible
                        // row and the row after the last. When it shows, the list narrows from 158
                        // to 153 pixels to leave room for it at x 168.
                        drawScrollBar(graphics, 168, listY, 5, listHeight, divideFixed(infoX, listLength()), divideFixed(infoX + visibleRows(), listLength()));
                    }
                    int listWidth = caretVisible ? 153 : 158;
                    drawHighlightBox(graphics, 9, listY, listWidth, listHeight, oscillate(8));
                    // scrollOffset is copied from defaultIndex on every paint.
                    scrollOffset = defaultIndex;
                    baseColor = 16777215;
                    brightness = 16253699;
                    drawMenuItems(graphics, 12, listY + (boxY2 - headerHeight) / 2 + 3, true, oscillate(8));
                    int rowY = listY + (listHeight + 2);
                    int sheet;
                    int cellHeight = getSheetCellHeight(sheet = ensureSheet(27));
                    int cellWidth = getSheetCellWidth(sheet);
                    // maxBoxHeight is passed where the font handle goes for this row's text.
                    int fontHeight = getFontHeight(maxBoxHeight);
                    int rowHeight = max(cellHeight, fontHeight);
                    drawHighlightBox(graphics, 9, rowY, listWidth, rowHeight + 6, oscillate(8));
                    rowY += 3;
                    String label = texts[157];
                    int labelWidth = getStringWidth(maxBoxHeight, label);
                    int spaceWidth = getStringWidth(maxBoxHeight, " ");
                    // The row is the label, a space and a sheet cell, plus, with hasBadge, a
                    // further gap taken from fontInfo and a second cell. The whole width is
                    // centred inside the list starting from x 3.
                    int rowWidth = labelWidth + spaceWidth + cellWidth;
                    int badgeWidth;
                    if (hasBadge) {
                        badgeWidth = fontInfo[maxBoxHeight + 2] + cellWidth;
                    } else {
                        badgeWidth = 0;
                    }
                    int totalWidth = rowWidth + badgeWidth;
                    int textY = rowY + (rowHeight - fontHeight) / 2;
                    int cellY = rowY + (rowHeight - cellHeight) / 2;
                    int labelX = 3 + (listWidth - totalWidth) / 2;
                    graphics.setColor(blendColor(16777215, 16253699, oscillate(8)));
                    drawString(maxBoxHeight, graphics, label, labelX, textY, 20);
                    int cellX = labelX + (labelWidth + spaceWidth);
                    // blinkPhase picks the first cell's frame, while the badge always uses frame
                    // 3.
                    drawSheetCell(sheet, graphics, blinkPhase, cellX, cellY);
                    if (hasBadge) {
                        drawSheetCell(sheet, graphics, 3, cellX + (cellWidth + spaceWidth), cellY);
                    }
                    // This break has the same effect as the return in the other cases.
                    break;
                }
            default:
                break;
        }
    }
}
