/*
 * Static layout metrics and drawing helpers for a menu-style interface: bevelled boxes, raised
 * panels, label rows, tab strips, progress bars, arrow shapes and corner icons, plus a small
 * fixed-size slot allocator. initLayout must run before any drawing helper, because it fills the
 * shared static size fields (titleHeight, barThickness, cursorRow, gridWidth, lineHeightPx,
 * innerWidth, panelX, panelHeight2, footerHeight) that the helpers read on every call. Most
 * helpers pick colors through blendColor, mixing a palette entry with a fixed second color by a
 * caller-given amount, then draw through fillRectColor, drawLineColor and drawSpriteCell. The row
 * helpers take their x and width from panelX and panelHeight2 and their height from lineHeightPx.
 */
package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    private static String[] labels2 = null;
    private static final byte[] packedData;
    private static final byte[][] blockTable;
    private static int buildTrackCars;
    public static int elapsedTime;
    private static int frameCounter;
    private static boolean running;
    public static int score2;
    public static int[] allocResource;
    public static int menuHeight;
    public static int bonus;
    public static int currentSide;
    public static int bonus2;
    public static boolean growCapacity;
    private static final byte[][] altTables;
    public static int bonusCount;
    public static int[] colors3;
    public static int contentWidth;
    public static int colorR;
    public static int colorG;
    /**
     * Random source that initLayout draws the gradientA and gradientB values from.
     */
    public static Random effectRandom;
    public static int[] commands;
    /**
     * Cell width of sprite 15; the tab-strip helpers reserve this many pixels at each end for the
     * corner sprites.
     */
    public static int cursorRow;
    /**
     * Cell height of sprite 15, the tab-strip corner sprite; set by initLayout and used as the
     * strip thickness.
     */
    public static int barThickness;
    public static int titleHeight;
    public static int footerHeight;
    public static int extraSpace;
    public static int rightInset;
    public static int gridWidth;
    public static int panelHeight;
    public static int panelTop;
    public static int panelHeight2;
    public static int panelX;
    /**
     * Height of one label or centered row; initLayout makes it at least font height + 6 and at
     * least 3 + 2 * barThickness.
     */
    public static int lineHeightPx;
    /**
     * Height of the lower fill band in drawRaisedPanel, derived from lineHeightPx in initLayout.
     */
    public static int innerWidth;
    public static int arrowInset;
    public static int arrowSize;
    public static final int[] lightColors;
    public static final int[] midColors;
    public static final int[] darkColors;
    public static final int[] edgeColors;
    public static final int[] frameColors;
    public static final int[] insetColors;
    public static final int[] gradientColors;
    /**
     * Each array holds 320 random values, filled by initLayout.
     */
    public static int[] gradientA;
    public static int[] gradientB;
    /**
     * allocSlot scans indices 11 down to 0 and treats a zero entry as a free slot.
     */
    private static final int[] slotStates;
    /**
     * Set to -1 for a slot at the moment allocSlot claims it.
     */
    public static final int[] buttonSlots;
    /**
     * Subtracted from the button width when drawButtonFrame computes a centered tab inset.
     */
    public static int minGap;
    private static int cycleQueue;
    private static int flagH;

    private static void processQueue() {
        resetFrames();
        int count = 1;
        // count starts at 1, so the body runs exactly once; updateSlot is skipped when commands[0]
        // holds -1.
        while (--count >= 0) {
            if (commands[0] != -1) {
                updateSlot(commands[0]);
            }
        }
    }

    private static void refreshRow(int row, int value) {
        handleCommand2(row, value);
    }

    private static void initLayout() {
        gradientA = new int[320];
        gradientB = new int[320];
        int fontHeight;
        // titleHeight is also the height barWidth pads by 3 pixels on each side.
        titleHeight = fontHeight = getFontHeight(ensureFont(63));
        barThickness = getSpriteCellHeight(ensureSpriteIndex(15));
        cursorRow = getSpriteCellWidth(ensureSpriteIndex(15));
        // gridWidth is the sprite 14 cell width plus 8; drawHeader, computeContentWidth and
        // computeContentLeft all subtract it from 320.
        gridWidth = 8 + getSpriteCellWidth(ensureSpriteIndex(14));
        panelHeight = 317 - gridWidth;
        lineHeightPx = fontHeight + 6;
        // Example: font height 14 gives 20, but barThickness 10 needs 3 + 20 = 23, so rows are 23
        // pixels high.
        lineHeightPx = maxInt(lineHeightPx, 3 + 2 * barThickness);
        // With lineHeightPx 23 this gives (23 - 6) / 2 = 8 pixels for the lower band of every
        // raised panel.
        innerWidth = (lineHeightPx - 6) / 2;
        // Example with cursorRow 10: panelTop = 35, panelHeight2 = 240 - 70 - 8 = 162 (passed to
        // the row helpers as width), panelX = 39.
        panelTop = 30 + cursorRow / 2;
        panelHeight2 = 240 - 2 * panelTop - 8;
        panelX = panelTop + 4;
        arrowInset = cursorRow;
        arrowSize = lineHeightPx / 3;
        for (int i = 0; i < 320; i++) {
            gradientA[i] = randomRange(effectRandom, 0, 13107);
            gradientB[i] = randomRange(effectRandom, 81920, 196608);
        }
        // extraSpace is read here, so it has to be assigned before initLayout runs for the footer
        // height to include it.
        footerHeight = 2 + getImageHeight2(ensureImageLoaded(9)) + extraSpace;
    }

    /**
     * Draws sprite 14 frame mapButtonToSlot(index) beside baseY: with flag 8 the cell sits before
     * baseY (y = baseY - 6 - cellWidth), otherwise after it (y = baseY + 6). When highlight is set
     * and colorAt(-1) is non-zero, offsetX is interpolated from 0 toward centerOffset and moves
     * the icon back toward baseY. Example: cellWidth 16, cellHeight 12 gives centerOffset = 12 +
     * 16 + 10 = 38, so with flag 8 and no offset y = baseY - 22. Flag 0x20 moves x 4 pixels lower
     * before cellHeight is subtracted. The computed y goes as the fourth drawSpriteCell argument
     * and x - cellHeight as the fifth.
     */
    private static final void drawStatusIcon(Graphics graphics, int index, int baseY, int x, int flags, boolean highlight) {
        int spriteIndex;
        int cellWidth = getSpriteCellWidth(spriteIndex = ensureSpriteIndex(14));
        int cellHeight = getSpriteCellHeight(spriteIndex);
        int colorIdx = colorAt(-1);
        int offsetX = 0;
        int centerOffset = 12 + cellWidth + (8 + cellHeight) / 2;
        if (highlight && colorIdx != 0) {
            offsetX = lerpFixed(0, centerOffset, colorIdx);
        }
        int y;
        if ((flags & 8) != 0) {
            y = baseY - (6 + cellWidth - offsetX);
        } else {
            y = baseY + (6 - offsetX);
        }
        if ((flags & 0x20) != 0) {
            x -= 4;
        }
        drawSpriteCell(spriteIndex, graphics, mapButtonToSlot(index), y, x - cellHeight);
    }

    private static void drawHeader(Graphics graphics, int index, int align) {
        int spriteIndex;
        int cellWidth = getSpriteCellWidth(spriteIndex = ensureSpriteIndex(14));
        int y;
        // Centers the cell in a 30-pixel band that ends at 236 for align 8, or starts at 4
        // otherwise. Example: cellWidth 16 gives 236 - 23 = 213, or 4 + 7 = 11.
        if (align == 8) {
            y = 236 - (cellWidth + 30) / 2;
        } else {
            y = 4 + (30 - cellWidth) / 2;
        }
        // rightInset shifts the icon right of the gridWidth column; gridWidth already holds the
        // cell width plus 8.
        int x = 320 - gridWidth + rightInset;
        drawSpriteCell(spriteIndex, graphics, mapButtonToSlot(index), y, x);
    }

    private static void drawFooter(Graphics graphics, int index, int align) {
        // 40 is flags 0x20 | 8 (icon before baseY 240); 36 is 0x20 | 4 (bit 8 clear, icon after
        // baseY 0). Any other align draws nothing.
        if (align == 8) {
            drawStatusIcon(graphics, index, 240, 320, 40, true);
            return;
        }
        if (align == 4) {
            drawStatusIcon(graphics, index, 0, 320, 36, true);
        }
    }

    /**
     * Draws a two-pixel outline above and at the left, one outline row below and one column at the
     * right, then a shadow along the bottom row y + h and column x + w + 1. The interior is split
     * at splitX: the left fill covers splitX + 1 columns and the right fill the remaining w -
     * splitX, so together they span w + 1 columns.
     */
    private static void drawBevelBox(Graphics graphics, int x, int y, int w, int h, int splitX, int outlineColor, int shadowColor, int leftColor, int rightColor) {
        graphics.setColor(outlineColor);
        graphics.drawLine(x - 1, y - 2, x + w + 1, y - 2);
        graphics.drawLine(x - 1, y + h + 1, x + w + 1, y + h + 1);
        graphics.drawLine(x - 2, y, x - 2, y + h);
        graphics.drawLine(x + w + 2, y, x + w + 2, y + h);
        graphics.drawLine(x - 1, y - 1, x + w + 1, y - 1);
        graphics.drawLine(x - 1, y - 1, x - 1, y + h);
        graphics.setColor(shadowColor);
        graphics.drawLine(x, y + h, x + w, y + h);
        graphics.drawLine(x + w + 1, y, x + w + 1, y + h);
        graphics.setColor(leftColor);
        graphics.fillRect(x, y, splitX + 1, h);
        graphics.setColor(rightColor);
        graphics.fillRect(x + splitX + 1, y, w - splitX, h);
    }

    /**
     * Outlines the box with insetColors 0 to 3, fills the left part splitX + 1 wide and one row
     * short with insetColors 4 and the rest with insetColors 8. The left part gets its own top
     * highlight and two shaded halves only when splitX is at least 3, leaving a column each side.
     * Example h = 20: halfH = 8, so bands cover rows y+2..y+9 and y+10..y+17.
     */
    private static void drawInsetFrame(Graphics graphics, int x, int y, int w, int h, int splitX) {
        drawLineColor(graphics, x, y - 1, x + w - 1, y - 1, insetColors[0]);
        drawLineColor(graphics, x - 1, y, x - 1, y + h - 1, insetColors[1]);
        drawLineColor(graphics, x + w, y, x + w, y + h - 1, insetColors[1]);
        drawLineColor(graphics, x, y + h, x + w - 1, y + h, insetColors[2]);
        drawLineColor(graphics, x, y + h - 1, x + w - 1, y + h - 1, insetColors[3]);
        fillRectColor(graphics, x, y, splitX + 1, h - 1, insetColors[4]);
        fillRectColor(graphics, x + splitX + 1, y, w - splitX - 1, h, insetColors[8]);
        if (splitX >= 3) {
            drawLineColor(graphics, x + 1, y + 1, x + splitX - 1, y + 1, insetColors[5]);
            int halfH = (h - 4) / 2;
            fillRectColor(graphics, x + 1, y + 2, splitX - 1, halfH, insetColors[6]);
            fillRectColor(graphics, x + 1, y + 2 + halfH, splitX - 1, h - 4 - halfH, insetColors[7]);
        }
    }

    private static void drawBackground(Graphics graphics) {
        tileImage(ensureImageLoaded(2), graphics, 0, 0, 240, 320);
    }

    // progress and max are 16.16 fixed-point fractions of the inner bar height
    private static void drawProgressBar(Graphics graphics, int x, int y, int w, int h, int progress, int max) {
        // Every color here is blended with the same amount, colorAt(8), so the whole bar changes
        // tint together.
        int borderColor = blendColor(edgeColors[1], 16253699, colorAt(8));
        int topLineColor = blendColor(gradientColors[1], 16253699, colorAt(8));
        int leftLineColor = blendColor(gradientColors[2], 16253699, colorAt(8));
        int bottomLineColor = blendColor(gradientColors[3], 16253699, colorAt(8));
        int fillColor = blendColor(gradientColors[4], 16253699, colorAt(8));
        int pixelColor = blendColor(gradientColors[5], 16253699, colorAt(8));
        int backColor = blendColor(gradientColors[0], 16253699, colorAt(8));
        fillRectColor(graphics, x, y, w, h, borderColor);
        drawLineColor(graphics, x, y - 1, x + w - 2, y - 1, topLineColor);
        drawLineColor(graphics, x - 1, y, x - 1, y + h - 1, leftLineColor);
        drawLineColor(graphics, x, y + h, x + w - 2, y + h, bottomLineColor);
        fillRectColor(graphics, x + 1, y + 1, w - 2, h - 2, backColor);
        int innerH = h - 2;
        // Example: h = 22 gives innerH = 20; progress 16384 gives fillOffset 5, max 49152 gives
        // maxOffset 15, so the fill spans rows y+6 to y+15, 10 rows.
        int fillOffset = progress * innerH / 65536;
        int maxOffset = max * innerH / 65536;
        fillRectColor(graphics, x + 1, y + 1 + fillOffset, w - 2, maxOffset - fillOffset, fillColor);
        // Single pixels at both columns and both ends of the fill, so those corners stand out
        // against the fill color.
        drawLineColor(graphics, x + 1, y + 1 + fillOffset, x + 1, y + 1 + fillOffset, pixelColor);
        drawLineColor(graphics, x + 1, y + maxOffset, x + 1, y + maxOffset, pixelColor);
        drawLineColor(graphics, x + w - 2, y + 1 + fillOffset, x + w - 2, y + 1 + fillOffset, pixelColor);
        drawLineColor(graphics, x + w - 2, y + maxOffset, x + w - 2, y + maxOffset, pixelColor);
    }

    /**
     * The line spans x+1 to x+w-2; a non-zero depth adds single pixels at x and x+w-1 on row y +
     * depth. Depth 1 sets them one row below the line, and -1 one row above.
     */
    private static void drawTopEdge(Graphics graphics, int x, int y, int w, int depth, int color) {
        drawLineColor(graphics, x + 1, y, x + w - 2, y, color);
        if (depth != 0) {
            drawLineColor(graphics, x, y + depth, x, y + depth, color);
            drawLineColor(graphics, x + w - 1, y + depth, x + w - 1, y + depth, color);
        }
    }

    /**
     * Vertical counterpart of drawTopEdge: the line spans y+1 to y+h-2, and a non-zero depth adds
     * end pixels in column x + depth.
     */
    private static void drawSideEdge(Graphics graphics, int x, int y, int h, int depth, int color) {
        drawLineColor(graphics, x, y + 1, x, y + h - 2, color);
        if (depth != 0) {
            drawLineColor(graphics, x + depth, y, x + depth, y, color);
            drawLineColor(graphics, x + depth, y + h - 1, x + depth, y + h - 1, color);
        }
    }

    /**
     * Rows stack exactly to h: four top edge rows, a main band of h - 7 - innerWidth rows, an
     * innerWidth band, then three bottom edge rows at y+h-3 to y+h-1. Depth 1 on the upper rows
     * and -1 on the lower rows place the corner pixels so the corners look rounded. Example: h =
     * 23, innerWidth 8 gives a main band of 8 rows from y+4.
     */
    private static void drawRaisedPanel(Graphics graphics, int x, int y, int w, int h, int baseColor) {
        drawTopEdge(graphics, x, y, w, 1, blendColor(frameColors[0], 16253699, baseColor));
        drawTopEdge(graphics, x, y + 1, w, 1, blendColor(frameColors[1], 16253699, baseColor));
        drawTopEdge(graphics, x, y + 2, w, 1, blendColor(frameColors[2], 16253699, baseColor));
        drawTopEdge(graphics, x, y + 3, w, 0, blendColor(frameColors[3], 16253699, baseColor));
        int innerW = innerWidth;
        int h1 = h - 7 - innerW;
        fillRectColor(graphics, x, y + 4, w, h1, blendColor(frameColors[4], 16253699, baseColor));
        fillRectColor(graphics, x, y + h1 + 4, w, innerW, blendColor(frameColors[5], 16253699, baseColor));
        drawTopEdge(graphics, x, y + h - 3, w, 0, blendColor(frameColors[6], 16253699, baseColor));
        drawTopEdge(graphics, x, y + h - 2, w, -1, blendColor(frameColors[7], 16253699, baseColor));
        drawTopEdge(graphics, x, y + h - 1, w, -1, blendColor(frameColors[8], 16253699, baseColor));
    }

    private static void drawFramedPanel(Graphics graphics, int x, int y, int w, int h, int baseColor) {
        drawRaisedPanel(graphics, x, y, w, h, baseColor);
        int frameLine = blendColor(frameColors[9], 16253699, baseColor);
        // Side lines from y+2 to y+h-4 close the left and right of the raised panel.
        drawLineColor(graphics, x, y + 2, x, y + h - 4, frameLine);
        drawLineColor(graphics, x + w - 1, y + 2, x + w - 1, y + h - 4, frameLine);
    }

    private static void drawLabelPair(Graphics graphics, int x, int y, int h, String label, String value, int color, int iconIndex, int font) {
        drawLabelPairMode(graphics, x, y, h, label, value, color, iconIndex, font, 4);
    }

    /**
     * totalWidth is both label widths plus the sprite 17 cell and two 2-pixel gaps. Example: label
     * 30, value 20, cell 10 give 64, with the icon at x+32 and the value at x+44. Mode 1 shifts x
     * left by half of it to center the group on x; any other mode keeps x as the left edge. The
     * icon is vertically centered in h and the text anchored at y + h/2.
     */
    private static int drawLabelPairMode(Graphics graphics, int x, int y, int h, String label, String value, int color, int iconIndex, int font, int mode) {
        graphics.setColor(color);
        int spriteIndex;
        int cellWidth = getSpriteCellWidth(spriteIndex = ensureSpriteIndex(17));
        int iconY = y + (h - getSpriteCellHeight(spriteIndex)) / 2;
        int totalWidth = stringWidth2(font, label) + stringWidth2(font, value) + cellWidth + 4;
        if (mode == 1) {
            x -= totalWidth / 2;
        }
        drawString(font, graphics, label, x, y + h / 2, 6);
        int iconX = x + (stringWidth2(font, label) + 2);
        drawSpriteCell(spriteIndex, graphics, iconIndex, iconX, iconY);
        drawString(font, graphics, value, iconX + (cellWidth + 2), y + h / 2, 6);
        return totalWidth;
    }

    private static void drawTwoLabelRow(Graphics graphics, int x, int y, int w, int h, String label, String value, int panelColor, int color, int iconIndex) {
        drawRaisedPanel(graphics, x, y, w, h, panelColor);
        // Text starts 3 pixels in from the panel edge and uses the bonusCount font.
        drawLabelPair(graphics, x + 3, y, h, label, value, color, iconIndex, bonusCount);
    }

    private static void drawTwoLabelCell(Graphics graphics, int x, int y, int w, int h, String label, String value, int baseColor, int iconIndex) {
        drawTwoLabelRow(graphics, x, y, w, h, label, value, baseColor, blendColor(0, 16253699, baseColor), iconIndex);
    }

    private static void drawLabelCell(Graphics graphics, int y, String label, String value, int color, int iconIndex) {
        // Like the other row helpers, draws nothing when color is 65536 or more.
        if (color < 65536) {
            drawTwoLabelCell(graphics, panelX, y, panelHeight2, lineHeightPx, label, value, color, iconIndex);
        }
    }

    private static void drawLabelRowBlended(Graphics graphics, int y, String label, String value, int color, int iconIndex) {
        if (color < 65536) {
            int blended = blendColor(9901847, 16253699, color);
            drawTwoLabelRow(graphics, panelX, y, panelHeight2, lineHeightPx, label, value, color, blended, iconIndex);
        }
    }

    private static void drawLabelPairTinted(Graphics graphics, int x, int y, int h, String label, String value, int color, int iconIndex) {
        drawLabelPair(graphics, x + 3, y, h, label, value, blendColor(16777215, 2302755, color), iconIndex, bonusCount);
    }

    private static void drawLabelLine(Graphics graphics, int y, String label, String value, int color, int iconIndex) {
        if (color < 65536) {
            drawLabelPairTinted(graphics, panelX, y, lineHeightPx, label, value, color, iconIndex);
        }
    }

    private static void drawCenteredLabel(Graphics graphics, int x, int y, int w, int h, String label, int panelColor, int textColor) {
        drawRaisedPanel(graphics, x, y, w, h, panelColor);
        graphics.setColor(textColor);
        drawString(bonusCount, graphics, label, x + w / 2, y + h / 2, 3);
    }

    private static void drawCenteredLabelColor(Graphics graphics, int x, int y, int w, int h, String label, int color) {
        drawCenteredLabel(graphics, x, y, w, h, label, color, blendColor(0, 16253699, color));
    }

    private static void drawCenteredRow(Graphics graphics, int y, String label, int color) {
        if (color < 65536) {
            drawCenteredLabelColor(graphics, panelX, y, panelHeight2, lineHeightPx, label, color);
        }
    }

    private static void drawCenteredRowBlended(Graphics graphics, int y, String label, int color) {
        if (color < 65536) {
            int blended = blendColor(9901847, 16253699, color);
            drawCenteredLabel(graphics, panelX, y, panelHeight2, lineHeightPx, label, color, blended);
        }
    }

    private static void drawCenteredLabelTinted(Graphics graphics, int x, int y, int w, int h, String label, int color) {
        graphics.setColor(blendColor(16777215, 2302755, color));
        drawString(bonusCount, graphics, label, x + w / 2, y + h / 2, 3);
    }

    private static void drawCenteredRowTinted(Graphics graphics, int y, String label, int color) {
        if (color < 65536) {
            drawCenteredLabelTinted(graphics, panelX, y, panelHeight2, lineHeightPx, label, color);
        }
    }

    private static void drawTabStrip(int spriteIndex, Graphics graphics, int x, int y, int w, boolean active) {
        drawTabStripSized(spriteIndex, graphics, x, y, w, active, 30);
    }

    private static void drawTabStripSized(int spriteIndex, Graphics graphics, int x, int y, int w, boolean active, int inset) {
        // Fills the span between the two corner sprites, which sit inset pixels in from each end.
        // Example: w 200, inset 30, cursorRow 10 gives a fill from x+40 that is 120 wide.
        fillRectColor(graphics, x + inset + cursorRow, y, w - 2 * inset - 2 * cursorRow, barThickness, 16253699);
        // The active style lights the top row and uses corner frames 1 (left) and 0 (right); the
        // inactive style shades the bottom two rows and uses frames 3 and 2.
        if (active) {
            drawLineColor(graphics, x + inset + cursorRow, y, x + w - inset - cursorRow - 1, y, edgeColors[0]);
            drawSpriteCell(spriteIndex, graphics, 1, x + inset, y);
            drawSpriteCell(spriteIndex, graphics, 0, x + w - inset - cursorRow, y);
            return;
        }
        drawLineColor(graphics, x + inset + cursorRow, y + barThickness - 1, x + w - inset - cursorRow - 1, y + barThickness - 1, edgeColors[2]);
        drawLineColor(graphics, x + inset + cursorRow, y + barThickness, x + w - inset - cursorRow - 1, y + barThickness, edgeColors[3]);
        drawSpriteCell(spriteIndex, graphics, 3, x + inset, y);
        drawSpriteCell(spriteIndex, graphics, 2, x + w - inset - cursorRow, y);
    }

    private static void drawBottomTabStrip(int spriteIndex, Graphics graphics, int x, int y, int w, boolean active) {
        drawBottomTabStripSized(spriteIndex, graphics, x, y, w, active, 30);
    }

    /**
     * Unlike drawTabStripSized, fills the two outer flanks (inset - 1 wide) and places the corner
     * sprites at the inner ends of those flanks. Active uses frames 0 and 1, inactive frames 2 and
     * 3.
     */
    private static void drawBottomTabStripSized(int spriteIndex, Graphics graphics, int x, int y, int w, boolean active, int inset) {
        fillRectColor(graphics, x + 1, y, inset - 1, barThickness, 16253699);
        fillRectColor(graphics, x + w - inset, y, inset - 1, barThickness, 16253699);
        if (active) {
            drawLineColor(graphics, x, y + 1, x, y + barThickness, edgeColors[1]);
            drawLineColor(graphics, x + w - 1, y + 1, x + w - 1, y + barThickness, edgeColors[1]);
            drawLineColor(graphics, x + 1, y, x + inset - 1, y, edgeColors[0]);
            drawLineColor(graphics, x + w - inset, y, x + w - 2, y, edgeColors[0]);
            drawSpriteCell(spriteIndex, graphics, 0, x + inset, y);
            drawSpriteCell(spriteIndex, graphics, 1, x + w - inset - cursorRow, y);
            return;
        }
        drawLineColor(graphics, x, y, x, y + barThickness - 2, edgeColors[1]);
        drawLineColor(graphics, x + w - 1, y, x + w - 1, y + barThickness - 2, edgeColors[1]);
        drawLineColor(graphics, x + 1, y + barThickness - 1, x + inset - 1, y + barThickness - 1, edgeColors[2]);
        drawLineColor(graphics, x + 2, y + barThickness, x + inset - 1, y + barThickness, edgeColors[3]);
        drawLineColor(graphics, x + w - inset, y + barThickness - 1, x + w - 2, y + barThickness - 1, edgeColors[2]);
        drawLineColor(graphics, x + w - inset, y + barThickness, x + w - 3, y + barThickness, edgeColors[3]);
        drawSpriteCell(spriteIndex, graphics, 2, x + inset, y);
        drawSpriteCell(spriteIndex, graphics, 3, x + w - inset - cursorRow, y);
    }

    private static void drawFrameButton(Graphics graphics, int x, int y, int w, int h, int flags) {
        drawButtonFrame(graphics, x, y, w, h, flags, false);
    }

    private static void drawButtonFrame(Graphics graphics, int x, int y, int w, int h, int flags, boolean centered) {
        int spriteIndex = ensureSpriteIndex(15);
        // The body is drawn only for positive h, so a call with h <= 0 draws only the tab strips.
        if (h > 0) {
            fillRectColor(graphics, x + 1, y + 1, w - 2, h - 3, 16253699);
            drawLineColor(graphics, x + 1, y, x + w - 2, y, edgeColors[0]);
            drawLineColor(graphics, x + w - 1, y + 1, x + w - 1, y + h - 3, edgeColors[1]);
            drawLineColor(graphics, x, y + 1, x, y + h - 3, edgeColors[1]);
            drawLineColor(graphics, x + 1, y + h - 2, x + w - 2, y + h - 2, edgeColors[2]);
            drawLineColor(graphics, x + 2, y + h - 1, x + w - 3, y + h - 1, edgeColors[3]);
        }
        int textOffset = 30;
        if (centered) {
            // Centered buttons shrink the tab inset to fit, clamped to 0..30. Example:
            // barThickness 10, minGap 20: w 100 gives 30, w 60 gives 10.
            textOffset = minInt(maxInt(0, (w - 2 * barThickness - minGap) / 2), 30);
        }
        // Flag 4 wins over flag 2, and flag 0x10 over 8; top strips start barThickness - 1 above y
        // so they overlap the top edge row.
        if ((flags & 4) != 0) {
            drawBottomTabStripSized(spriteIndex, graphics, x, y - barThickness + 1, w, true, textOffset);
        } else if ((flags & 2) != 0) {
            drawTabStripSized(spriteIndex, graphics, x, y - barThickness + 1, w, true, textOffset);
        }
        if ((flags & 0x10) != 0) {
            drawBottomTabStrip(spriteIndex, graphics, x, y + h - 2, w, false);
            return;
        }
        if ((flags & 8) != 0) {
            drawTabStrip(spriteIndex, graphics, x, y + h - 2, w, false);
        }
    }

    /**
     * Draws a triangle one column per step: column k spans centerY - k to centerY + k, and x moves
     * by stepX each time, so a negative stepX points it the other way. Filled uses one color for
     * both passes; unfilled inner spans get a second color and a cap line is drawn in the column
     * after the last step. Example: height 6 draws columns for k = 0..3, the widest spanning 7
     * pixels.
     */
    private static void drawScrollBarFill(Graphics graphics, int x, int stepX, int centerY, int height, boolean filled, int baseColor) {
        int color;
        int edgeFill;
        if (filled) {
            edgeFill = color = blendColor(lightColors[0], 0, baseColor);
        } else {
            color = blendColor(lightColors[1], 16253699, baseColor);
            edgeFill = blendColor(lightColors[2], 16253699, baseColor);
        }
        for (int step = 0; step <= height / 2; step++) {
            drawLineColor(graphics, x, centerY - step, x, centerY + step, color);
            if (step > 0) {
                drawLineColor(graphics, x, centerY - step + 1, x, centerY + step - 1, edgeFill);
            }
            x += stepX;
        }
        if (!filled) {
            drawLineColor(graphics, x, centerY - height / 2, x, centerY + height / 2, blendColor(lightColors[3], 16253699, baseColor));
        }
    }

    private static void drawPanelFrame(Graphics graphics, int x, int y, int w, int h, int footerH, int baseColor) {
        // The body is split at centerX into two fill colors, with three shaded columns at each
        // side and a fourth at the left drawn with depth 0.
        int centerX = x + w / 2;
        drawSideEdge(graphics, x, y, h, 1, blendColor(midColors[0], 16253699, baseColor));
        drawSideEdge(graphics, x + 1, y, h, 1, blendColor(midColors[1], 16253699, baseColor));
        drawSideEdge(graphics, x + 2, y, h, 1, blendColor(midColors[2], 16253699, baseColor));
        drawSideEdge(graphics, x + 3, y, h, 0, blendColor(midColors[3], 16253699, baseColor));
        fillRectColor(graphics, x + 4, y, centerX - x - 4, h, blendColor(midColors[4], 16253699, baseColor));
        fillRectColor(graphics, centerX, y, x + w - 3 - centerX, h, blendColor(midColors[5], 16253699, baseColor));
        drawSideEdge(graphics, x + w - 3, y, h, 0, blendColor(midColors[6], 16253699, baseColor));
        drawSideEdge(graphics, x + w - 2, y, h, -1, blendColor(midColors[7], 16253699, baseColor));
        drawSideEdge(graphics, x + w - 1, y, h, -1, blendColor(midColors[8], 16253699, baseColor));
        // A footer band of footerH rows is drawn over the bottom of the panel, starting at y + h -
        // footerH - 1, with its own darkColors shading.
        if (footerH > 0) {
            int topY = y + h - footerH - 1;
            int bottomY = y + h - 2;
            drawLineColor(graphics, x + 1, topY, x + 1, bottomY, blendColor(darkColors[0], 16253699, baseColor));
            drawLineColor(graphics, x + 2, topY, x + 2, bottomY, blendColor(darkColors[1], 16253699, baseColor));
            drawLineColor(graphics, x + 3, topY, x + 3, bottomY, blendColor(darkColors[2], 16253699, baseColor));
            fillRectColor(graphics, x + 4, topY, centerX - x - 4, footerH, blendColor(darkColors[3], 16253699, baseColor));
            fillRectColor(graphics, centerX, topY, x + w - 3 - centerX, footerH, blendColor(darkColors[4], 16253699, baseColor));
            drawLineColor(graphics, x + w - 3, topY, x + w - 3, bottomY, blendColor(darkColors[5], 16253699, baseColor));
            drawLineColor(graphics, x + w - 2, topY, x + w - 2, bottomY, blendColor(darkColors[6], 16253699, baseColor));
        }
    }

    private static int barWidth() {
        // titleHeight plus 3 pixels padding on each side.
        return 3 + titleHeight + 3;
    }

    private static int computeContentWidth(int index) {
        // index is not read; the width is the same for every index.
        return 320 - gridWidth - barWidth();
    }

    private static int getFooterHeight() {
        return footerHeight;
    }

    private static int computeContentLeft(int index) {
        // index is not read; the footerHeight computed by initLayout is the only variable part.
        return 320 - gridWidth - getFooterHeight();
    }

    // Claims the highest free slot for the given state; returns -1 when every slot is taken.
    private static int allocSlot(int state) {
        // Starts at 12 so the pre-decrement checks index 11 first. If no entry is zero, the loop
        // ends with slot at -1, which is returned. Passing state 0 leaves the claimed slot looking
        // free to the next call.
        int slot = 12;
        while (--slot >= 0) {
            if (slotStates[slot] == 0) {
                slotStates[slot] = state;
                buttonSlots[slot] = -1;
                break;
            }
        }
        return slot;
    }
}
