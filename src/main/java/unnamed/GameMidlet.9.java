/*
 * Runs the game as a MIDlet and holds, in static fields, the state of several modal screens: a
 * scrollable multi-column table, a tabbed text viewer, a multi-tap text entry field, a message
 * panel with a label and icons, and a screen with a sprite and text. Each screen has a create
 * method that calls allocSlot and fills its fields, a draw method that reads them, and tick or key
 * methods that change them each frame. All state is static, so only one screen of each kind can be
 * live, and creating another overwrites it. Scroll positions are 16.16 fixed point and move toward
 * a target at a fixed rate per millisecond of Ticker.frameDelta.
 */
package unnamed;

import core.Engine;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    public static Ticker keys;
    private static final Font[] fonts = new Font[2];
    private static String[] labels2 = null;
    private static final byte[] packedData;
    private static final int[] layerIds;
    private static final byte[][] blockTable;
    public static final int[] colorTable;
    public static int elapsedTime;
    private static int rowCount;
    private static int topRow;
    private static int columnCount;
    private static int cursorX;
    private static int cursorY;
    private static boolean running;
    public static int score2;
    public static int[] colors2;
    public static int[] columnWidths;
    public static int[] allocResource;
    public static int[] computeColor;
    public static int[] durations;
    public static int[] cellOffsets;
    public static int currentSide;
    public static int checksum2;
    public static int closeConnection;
    public static int channel;
    public static boolean growCapacity;
    private static final byte[][] altTables;
    public static int addCommand;
    public static int cursorCol;
    public static int[] colors3;
    public static int contentWidth;
    public static int colorR;
    public static int colorG;
    public static int barThickness;
    public static int lastWidth;
    public static int gridWidth;
    public static int panelHeight;
    public static int lineHeightPx;
    public static final int[] buttonSlots;
    private static final int buttonWidth;
    private static final int buttonHeight;
    private static final int gridW;
    private static final int buttonGap;
    private static final int[] rowColors;
    /**
     * Milliseconds left in the current one-row table scroll step; zero or less means the table is
     * idle and reads keys again.
     */
    private static int bufferTop;
    /**
     * Target top row of the table, in whole rows, clamped to [0, max(bufferCount - colStart, 0)].
     */
    private static int fxPhase;
    /**
     * Animated table scroll that updateScroll moves toward fxPhase << 16.
     */
    private static int flagO;
    /**
     * Number of table rows that fully fit in the list area, computed in layoutMenuItems.
     */
    private static int colStart;
    private static int bufferSize2;
    private static int bufferCount;
    /**
     * bufferA holds per-column align flags, bufferB column x offsets and bufferC column widths,
     * all indexed by column.
     */
    private static int[] bufferA;
    private static int[] bufferB;
    private static int[] bufferC;
    private static String[] bufferText;
    private static String[][] cells;
    private static int[] rowIdx;
    private static int[][] cellFlags;
    /**
     * Set whenever a cell changes; drawMenu and scrollToRow then rerun layoutMenuItems before
     * using widths.
     */
    private static boolean bufferReady;
    private static int bufferSize3;
    private static int hudX;
    private static int hudY;
    private static int hudTimer;
    /**
     * True when column 1 had to be narrowed to fit, which makes drawMenuItem strip "n. " prefixes.
     */
    private static boolean helpShown;
    private static String[] hintText2;
    private static String[] optionLabels;
    private static int flagW;
    private static int hudFlag;
    /**
     * hudCount is the shown scroll of the option text and hudFlag its target; both are in the
     * units of getScrollRangeY.
     */
    private static int hudCount;
    private static int hudOffset;
    private static boolean hasScroll;
    private static int flagA;
    private static int flagB;
    private static final String[] charSets;
    private static int flagC;
    private static StringBuffer inputBuffer;
    /**
     * Index into inputBuffer; equal to the length when no character is pending, otherwise it
     * points at the character still being cycled.
     */
    private static int cursorPos;
    private static int blinkTicks;
    private static int animTicks;
    private static String inputPrompt;
    private static String optionPrompt;
    private static int cycleQueue;
    private static int flagH;
    private static int hudLimit;
    private static boolean gameOver;
    private static int layoutB;
    private static int layoutC;
    private static boolean initialized;
    private static int layoutD;
    private static final int layoutLimit;
    private static final int[] sizeWidths;
    private static final int[] sizeHeights;
    private static String promptText;
    private static int layoutMenu;
    private static int advanceScroll;
    private static int layoutF;

    /**
     * Discards any previous cells and allocates rows × bufferSize2 slots, so bufferSize2 and the
     * column arrays must already be sized for the same column count.
     */
    private static void initTable(int rows) {
        GameMidlet.bufferCount = rows;
        cells = new String[rows][bufferSize2];
        cellFlags = new int[rows][bufferSize2];
        rowIdx = new int[rows];
    }

    /**
     * The flags value is the icon index, where -1 means no icon; any other value makes layout
     * reserve gridW + 2 px for the icon.
     */
    private static void setCellText(int row, int col, String text, int flags) {
        cells[row][col] = text;
        cellFlags[row][col] = flags;
        bufferReady = true;
    }

    private static void setRowIdx(int row, int idx) {
        // The stored index selects the rowColors entry that tints every cell of this row in
        // drawRows.
        rowIdx[row] = idx;
    }

    /**
     * The value put into bufferA reaches drawMenuItem as its align argument, where bit value 8
     * right-aligns the column. This does not set bufferReady, so a label changed after the last
     * layout is only measured after the next setCellText.
     */
    private static void setColumnLabel(int col, String label, int width) {
        bufferA[col] = width;
        bufferText[col] = label;
    }

    private static final int lineSpacing() {
        // Rows are as tall as the larger of the font height and the icon height buttonGap; callers
        // add 1 px between rows.
        return maxInt(getFontHeight(buttonWidth), buttonGap);
    }

    private static final int visibleLines() {
        // Inner table width is 220 px, 5 px less when rows outnumber colStart so the scrollbar
        // fits, then 6 px of padding; e.g. 12 rows with colStart 8 gives 215 - 6 = 209. colStart
        // must be current before this is called.
        int height = bufferCount > colStart ? 215 : 220;
        height -= 6;
        return height;
    }

    private static final void layoutMenuItems() {
        int lh = lineSpacing() + 1;
        int pad = lineHeightPx + 2;
        // Rows that fit are the content height less 10 px of frame, the bar thickness and the
        // header row, divided by the row pitch.
        colStart = (computeContentWidth(bufferSize3) - 10 - barThickness - pad) / lh;
        int lines = visibleLines();
        for (int col = 0; col < bufferSize2; col++) {
            // Each column starts at its header width plus 4 px, then widens to its widest cell,
            // plus the icon width and 2 px when the cell has an icon.
            bufferC[col] = 4 + stringWidth2(buttonWidth, bufferText[col]);
            for (int row = 0; row < bufferCount; row++) {
                if (cells[row][col] != null) {
                    if (cellFlags[row][col] == -1) {
                        bufferC[col] = Math.max(bufferC[col], 4 + stringWidth2(buttonWidth, cells[row][col]));
                    } else {
                        bufferC[col] = Math.max(bufferC[col], 4 + stringWidth2(buttonWidth, cells[row][col]) + gridW + 2);
                    }
                }
            }
        }
        hudX = 0;
        int count = bufferSize2;
        // hudX first becomes the natural total width of all columns.
        while (--count >= 0) {
            hudX += bufferC[count];
        }
        helpShown = false;
        // With more than one column, all slack or overflow goes to column 1 so the total matches
        // visibleLines; e.g. widths 40, 120, 60 with 209 available make column 1 109 px, set
        // helpShown and make hudX 209.
        if (bufferSize2 > 1) {
            int prev = bufferC[1];
            bufferC[1] += lines - hudX;
            if (prev > bufferC[1]) {
                helpShown = true;
            }
            hudX = lines;
        }
        bufferB[0] = 0;
        // Column x offsets are running sums of the widths before each column.
        for (int col = 1; col < bufferSize2; col++) {
            bufferB[col] = bufferB[col - 1] + bufferC[col - 1];
        }
        bufferReady = false;
    }

    private static final void drawMenuItem(Graphics graphics, String text, int x, int y, int w, int h, int align,
            int fontIndex, int color, int icon, boolean clip) {
        int rowY = y;
        int textX;
        // With bit value 8 the text ends 2 px inside the right edge, and any icon sits just left
        // of the text; otherwise text starts 2 px in, after the icon.
        if ((align & 8) != 0) {
            textX = x + w - 2 - stringWidth2(buttonWidth, text);
            if (icon != -1) {
                textX -= gridW + 2;
            }
        } else {
            textX = x + 2;
        }
        if (icon != -1) {
            // The icon is centred vertically by the difference between the row height h and the
            // icon height buttonGap.
            drawSpriteCell(buttonHeight, graphics, icon, textX, y + (h - buttonGap) / 2);
            textX += gridW + 2;
        }
        graphics.setColor(blendColor(color, 16253699, getColor(8)));
        if (clip) {
            // Clipping uses the list top and height that drawMenu stores in hudY and hudTimer, so
            // clip must only be true after drawMenu has set them.
            graphics.setClip(x, hudY, w, hudTimer);
        }
        // When the column had to shrink, drop a leading "n. " numbering prefix
        if (helpShown && text.length() > 3 && text.charAt(1) == '.') {
            text = text.substring(3, text.length());
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        drawString(fontIndex, graphics, text, textX, rowY, 20);
    }

    private static final void drawRows(Graphics graphics, int x, int y) {
        int lh = lineSpacing();
        // flagO is the scroll position in 16.16 fixed point rows
        int firstRow = flagO >> 16;
        // One row past the visible count is drawn so that a partly scrolled-in row at the bottom
        // is covered.
        int end = Math.min(bufferCount, firstRow + colStart + 1);
        // The fraction of flagO shifts all rows up; e.g. flagO 0x28000 with a 15 px row gives
        // firstRow 2 and a 0x8000 × 16 >> 16 = 8 px shift.
        int rowY = y - ((flagO & 0xffff) * (lh + 1) >> 16);
        for (int row = firstRow; row < end; row++) {
            int colorIdx = rowColors[rowIdx[row]];
            for (int col = 0; col < bufferSize2; col++) {
                int cellX = x + bufferB[col];
                int cellW = bufferC[col];
                if (cells[row][col] != null) {
                    drawMenuItem(graphics, cells[row][col], cellX, rowY, cellW, lh, bufferA[col], buttonWidth,
                            colorIdx, cellFlags[row][col], true);
                }
            }
            rowY += lh + 1;
        }
    }

    /**
     * Draws the frame, the header row of column labels and the clipped list of rows, then restores
     * the full 240×320 clip and adds a scrollbar when rows exceed colStart.
     */
    private static void drawMenu(int index, Graphics graphics) {
        if (bufferReady) {
            layoutMenuItems();
        }
        int barH = barWidth();
        int width = computeContentWidth(bufferSize3);
        int y = barH + computeGap(barH + width + barThickness, getColor(2));
        drawButtonFrame(graphics, 4, y, 232, width, bufferSize3, true);
        y += 5;
        int rowY = y + 3;
        int lh = lineSpacing();
        // Header and list panels are 6 px wider than the columns, which start 3 px inside the
        // panel at x 13.
        int headerY = hudX + 6;
        drawRaisedPanel(graphics, 10, y, headerY, lineHeightPx, getColor(8));
        int bg = blendColor(rowColors[0], 16253699, getColor(8));
        for (int i = 0; i < bufferSize2; i++) {
            int cellX = 13 + bufferB[i];
            drawMenuItem(graphics, bufferText[i], cellX, rowY, bufferC[i], lh, bufferA[i], buttonWidth, bg, -1, false);
        }
        int listTop;
        int listY = (listTop = y + (lineHeightPx + 2)) + 3;
        int clipH = (lh + 1) * Math.min(bufferCount, colStart) + 6;
        drawFramedPanel(graphics, 10, listTop, headerY, clipH, getColor(8));
        int clipRowsH = colStart * (lineSpacing() + 1);
        graphics.setClip(13, listY, visibleLines(), clipRowsH);
        hudY = listY;
        hudTimer = clipRowsH;
        drawRows(graphics, 13, listY);
        graphics.setClip(0, 0, 240, 320);
        if (bufferCount > colStart) {
            // Thumb ends are 16.16 fractions of all rows; e.g. 20 rows, colStart 8 and flagO 5 <<
            // 16 give 0.25 to 0.65.
            drawProgressBar(graphics, 231, listTop, 5, clipH, flagO / bufferCount,
                    (flagO + colStart * 65536) / bufferCount);
        }
    }

    private static void scrollToRow(int row) {
        if (bufferReady) {
            layoutMenuItems();
        }
        // Centres the row in view and snaps at once; e.g. row 10, colStart 8 and 20 rows give top
        // row 6.
        fxPhase = clampRange(row - colStart / 2, 0, Math.max(bufferCount - colStart, 0));
        flagO = fxPhase << 16;
    }

    /**
     * While bufferTop is positive, flagO moves toward the target at one row per 300 ms; e.g. a 50
     * ms frame moves (50 << 16) / 300 = 10922, about a sixth of a row.
     */
    private static void updateScroll() {
        if (bufferTop > 0) {
            int elapsedMs = Ticker.frameDelta();
            bufferTop -= elapsedMs;
            if (flagO < fxPhase << 16) {
                flagO += (elapsedMs << 16) / 300;
            } else if (flagO > fxPhase << 16) {
                flagO -= (elapsedMs << 16) / 300;
            }
        }
        // Once the step ends, flagO snaps exactly to the target, then a held key 1 (up) or 2
        // (down) starts another 300 ms step, so holding a key scrolls one row per 300 ms.
        if (bufferTop <= 0) {
            flagO = fxPhase << 16;
            int dir = Ticker.heldKey;
            int step = 0;
            if (dir == 1) {
                step = -1;
                bufferTop = 300;
            } else if (dir == 2) {
                step = 1;
                bufferTop = 300;
            }
            fxPhase = clampRange(fxPhase + step, 0, Math.max(bufferCount - colStart, 0));
        }
    }

    private static int textWidth(String s) {
        // Opens a one-page text screen for s with no tab titles, offset 4 and mode 0, and returns
        // the allocated slot.
        return initOptions(null, new String[]{s});
    }

    private static int initOptions(String[] labels, String[] values) {
        return initOptionsSized(labels, values, 4);
    }

    private static int initOptionsSized(String[] labels, String[] values, int width) {
        return initOptionsFull(labels, values, width, 0);
    }

    /**
     * Stores tab titles, pages, text offset and mode, lays out page 0 and picks the frame style
     * flagA: 44 for mode 0, 8 for modes 1 and 2, unchanged for other modes.
     */
    private static int initOptionsFull(String[] hints, String[] labels, int offset, int mode) {
        int slot = allocSlot(6);
        GameMidlet.hintText2 = hints;
        GameMidlet.optionLabels = labels;
        GameMidlet.hudOffset = offset;
        GameMidlet.flagB = mode;
        selectOption(0);
        switch (GameMidlet.flagB) {
            case 0:
                flagA = 44;
                break;
            case 1:
            case 2:
                flagA = 8;
                break;
            default:
                break;
        }
        return slot;
    }

    private static void selectOption(int index) {
        // Tab titles are only drawn when there are at least two, and then a title row of
        // lineHeightPx + 2 px is taken from the text height.
        int hasHints = hintText2 != null && hintText2.length > 1 ? 1 : 0;
        GameMidlet.flagW = index;
        hudCount = 0;
        hudFlag = 0;
        int width;
        if (flagB == 2) {
            width = computeContentLeft(flagA);
        } else {
            width = computeContentWidth(flagA);
        }
        int y = width - 10 - (hasHints != 0 ? lineHeightPx + 2 : 0);
        // The page is laid out 220 px wide; if it overflows the visible height it is laid out
        // again 215 px wide to leave room for the scrollbar.
        loadTextPage(optionLabels[index], 220, y, hudOffset);
        hasScroll = visibleHeight() < getScrollRangeY();
        if (hasScroll) {
            loadTextPage(optionLabels[index], 215, y, hudOffset);
        }
    }

    /**
     * Mode 1 draws a box sized to the text height cursorCol with no tabs or scrollbar. Mode 0
     * places the box below the top bar. Any other mode anchors it above the bottom edge of the 320
     * px screen and fills a dark backing first.
     */
    private static void drawOptions(Graphics graphics) {
        if (flagB == 1) {
            int h = cursorCol + 10;
            int top = 3 + (panelHeight - h) / 2;
            int y = top + computeGap(top + h + barThickness, getColor(2));
            drawButtonFrame(graphics, 4, y, 232, h, flagA, true);
            setScroll(hudCount);
            setTextColor(16777215);
            setHighlightColor(16253699);
            drawTextPage(graphics, 10, y + 5, false, getColor(8));
            return;
        }
        int barH;
        int h;
        if (flagB == 0) {
            barH = barWidth();
            h = computeContentWidth(flagA);
        } else {
            h = cursorCol + 10 + barThickness;
            barH = 320 - gridWidth - h;
            fillRectColor(graphics, 4, barH + 1, 232, h + gridWidth - lastWidth - 1, 1776411);
        }
        int top = barH + computeGap(barH + h + barThickness, getColor(2));
        drawFrameButton(graphics, 4, top, 232, h, flagA);
        int y = top + 5;
        int innerH = h - 10;
        if (hasScroll) {
            drawProgressBar(graphics, 231, y, 5, innerH, divideFixed(hudFlag, getScrollRangeY()),
                    divideFixed(hudFlag + visibleHeight(), getScrollRangeY()));
        }
        if (hintText2 != null && hintText2.length > 1) {
            // Builds the tab row, e.g. the second of three titles shows as "< title 2/3 >".
            drawLabelText(graphics, y,
                    new StringBuffer().append("< ").append(hintText2[flagW]).append(" ").append(flagW + 1).append("/")
                    .append(hintText2.length).append(" >").toString(), getColor(8));
            int step = lineHeightPx + 2;
            y += step;
            innerH -= step;
            drawFooter(graphics, 0, 4);
        }
        setScroll(hudCount);
        setTextColor(16777215);
        setHighlightColor(16253699);
        // Text is centred vertically in the height left after the tab row.
        drawTextPage(graphics, 10, y + (innerH - cursorCol) / 2, true, getColor(8));
    }

    private static void tickOptionScroll() {
        // A held key moves the target by 65536 only once the shown scroll has caught up, so
        // holding a key scrolls in steps.
        if (hasScroll && hudCount == hudFlag) {
            int range = getScrollRangeY() - visibleHeight();
            if (Ticker.heldKey == 1) {
                hudFlag = clampRange(hudFlag - 65536, 0, range);
            } else if (Ticker.heldKey == 2) {
                hudFlag = clampRange(hudFlag + 65536, 0, range);
            }
        }
        // The shown scroll approaches the target at 196608 (3 × 65536) per second; e.g. a 50 ms
        // frame moves 9830.
        int step = 196608 * Ticker.frameDelta() / 1000;
        if (hudCount < hudFlag) {
            hudCount = minInt(hudCount + step, hudFlag);
            return;
        }
        if (hudCount > hudFlag) {
            hudCount = maxInt(hudCount - step, hudFlag);
        }
    }

    private static void handleKey(int unused, int key) {
        // With two or more tabs, action 4 goes to the previous page and 8 or 16 to the next,
        // wrapping at both ends; changing page resets its scroll.
        int action = Ticker.keyAction(key);
        if (hintText2 != null && hintText2.length > 1) {
            if (action == 4) {
                selectOption(wrapPosition(flagW - 1, 0, optionLabels.length));
                return;
            }
            if (action == 8 || action == 16) {
                selectOption(wrapPosition(flagW + 1, 0, optionLabels.length));
            }
        }
    }

    private static boolean handleSoftKey(int i, int key) {
        // Soft key 0 advances to the next tab and is consumed; any other key returns false and is
        // left to the caller.
        if (key == 0 && hintText2 != null && hintText2.length > 1) {
            selectOption(wrapPosition(flagW + 1, 0, optionLabels.length));
            return true;
        }
        return false;
    }

    private static int createInput(int slotValue, String prompt) {
        // Input fields made here accept at most 7 characters.
        return createInputField(7, "", slotValue, prompt);
    }

    private static int createInputWithText(String text, int slotValue, String prompt) {
        return createInputField(7, text, slotValue, prompt);
    }

    private static int createInputField(int type, String text, int slotValue, String prompt) {
        // flagC is the maximum text length; the cursor starts after any initial text, and
        // slotValue is kept in buttonSlots for the new slot.
        int slot = allocSlot(4);
        GameMidlet.flagC = type;
        inputBuffer = new StringBuffer(text);
        cursorPos = inputBuffer.length();
        blinkTicks = 0;
        buttonSlots[slot] = slotValue;
        GameMidlet.inputPrompt = prompt;
        return slot;
    }

    private static void drawInputPrompt(Graphics graphics) {
        int textColor = getColor(8);
        int barH = barWidth();
        int h = computeContentWidth(44);
        int y = barH + computeGap(barH + h + barThickness, getColor(2));
        drawButtonFrame(graphics, 4, y, 232, h, 44, true);
        int innerY = y + 5;
        int innerH = h - 10;
        int fontIdx;
        // The prompt is centred one line above the input text, and both use the font from
        // ensureFont(63).
        int fh = getFontHeight(fontIdx = ensureFont(63));
        int titleY;
        int textY = (titleY = innerY + (innerH - fh) / 2) - 2 - fh;
        int titleX = (240 - stringWidth2(fontIdx, inputPrompt)) / 2;
        graphics.setColor(blendColor(16777215, 16253699, textColor));
        drawString(fontIdx, graphics, inputPrompt, titleX, textY, 20);
        String s = getInputText();
        int textX = (240 - stringWidth2(fontIdx, s)) / 2;
        drawLabelText(graphics, titleY, s, textColor);
        titleY += 3;
        int pos = GameMidlet.cursorPos;
        // The caret is a block as wide as the character under it plus 1 px, or as wide as a space
        // when the cursor is at the end.
        int caretW = charWidth2(fontIdx, pos < s.length() ? s.charAt(pos) : ' ') + 1;
        int caretX = textX + stringWidth2(fontIdx, s.substring(0, pos));
        if (promptVisible()) {
            fillRectColor(graphics, caretX, titleY, caretW, getFontHeight(fontIdx), blendColor(0, 16253699, textColor));
        }
        // The two footers only appear when there is text, matching handleCommand, which only
        // confirms non-empty input.
        if (getInputText().length() > 0) {
            drawFooter(graphics, 7, 4);
            drawFooter(graphics, 8, 8);
        }
    }

    private static String getInputText() {
        return inputBuffer.toString();
    }

    // Multi-tap entry: repeated presses of a digit key cycle through its characters
    private static final void inputDigit(int key) {
        // idx picks the character set for digit key '0' to '9'. At the end of the buffer a press
        // appends the set's first character and leaves the cursor on it, so further presses of
        // that key cycle it until tickCursor moves on after 1000 ms idle.
        int idx = key - 48;
        if (cursorPos >= inputBuffer.length()) {
            if (inputBuffer.length() < flagC) {
                inputBuffer.append(charSets[idx].charAt(0));
                return;
            }
        } else {
            // Cycling wraps; e.g. with a set "xyz" a cursor on 'z' becomes 'x'.
            for (int i = 0; i < charSets[idx].length(); i++) {
                if (charSets[idx].charAt(i) == inputBuffer.charAt(cursorPos)) {
                    inputBuffer.setCharAt(cursorPos, charSets[idx].charAt(wrapPosition(i + 1, 0, charSets[idx].length())));
                    return;
                }
            }
            if (inputBuffer.length() < flagC) {
                inputBuffer.append(charSets[idx].charAt(0));
            }
            moveCursorRight();
        }
    }

    private static void handleInputKey(int key) {
        // Key codes 48 to 57 are '0' to '9'; a digit resets the idle timer so the pending
        // character stays under the cursor.
        if (key >= 48 && key <= 57) {
            inputDigit(key);
            blinkTicks = 0;
            return;
        }
        if (key == -8) {
            deleteChar();
        }
    }

    private static boolean handleCommand(int i, int i1) {
        // Command 0 confirms through dispatchAction(i, 7) only when text was entered, command 1
        // deletes, and every command is reported as handled.
        if (i1 == 0) {
            if (getInputText().length() > 0) {
                dispatchAction(i, 7);
            }
        } else if (i1 == 1) {
            deleteChar();
        }
        return true;
    }

    private static void tickCursor() {
        animTicks += Ticker.frameDelta();
        // blinkTicks is not reset after moving, so each later frame keeps trying to advance until
        // a key resets it; the move stops at the end of the buffer.
        if ((blinkTicks += Ticker.frameDelta()) > 1000) {
            moveCursorRight();
        }
    }

    private static final void deleteChar() {
        // With no pending character, the cursor first steps back; e.g. "ABC" with cursor 3 becomes
        // "AB" with cursor 2, while a cursor on the pending 'C' removes just that character.
        if (cursorPos >= inputBuffer.length()) {
            cursorPos = Math.max(cursorPos - 1, 0);
        }
        inputBuffer.setLength(cursorPos);
    }

    private static final void moveCursorRight() {
        if (cursorPos < inputBuffer.length()) {
            cursorPos++;
        }
    }

    private static final boolean promptVisible() {
        // True during alternate 200 ms windows of animTicks, so the caret blinks with a 400 ms
        // period.
        if ((animTicks / 200 & 1) != 0) {
            return true;
        }
        return false;
    }

    private static int createPanel(String text, int lineLimit, boolean initialFlag) {
        return createPanelFull(text, lineLimit, initialFlag, 4);
    }

    /**
     * Allocates a slot, keeps the text, the icon frame layoutC and whether a second icon is shown,
     * then fits the text above a label row. Text height is the content height less 10 px of frame,
     * 6 px of padding and 8 px plus the taller of icon and font; e.g. 200, 16 and 14 give 160.
     * gameOver records whether the text overflows and is laid out again 209 px wide.
     */
    private static int createPanelFull(String text, int lineLimit, boolean initialFlag, int limit) {
        int slot = allocSlot(10);
        GameMidlet.optionPrompt = text;
        GameMidlet.layoutC = lineLimit;
        GameMidlet.initialized = initialFlag;
        GameMidlet.hudLimit = limit;
        layoutB = 44;
        flagH = 0;
        cycleQueue = 0;
        int barH = computeContentWidth(layoutB);
        int r = getSpriteCellHeight(ensureSpriteIndex(21));
        int fh = getFontHeight(layoutLimit);
        layoutD = barH - 10 - 6;
        layoutD -= 8 + maxInt(r, fh);
        loadTextPage(optionPrompt, 214, layoutD, hudLimit);
        gameOver = visibleHeight() < getScrollRangeY();
        if (gameOver) {
            loadTextPage(optionPrompt, 209, layoutD, hudLimit);
        }
        return slot;
    }

    private static void drawOptionsScreen(Graphics graphics) {
        int barH = barWidth();
        int h = computeContentWidth(layoutB);
        int y = barH + computeGap(barH + h + barThickness, getColor(2));
        drawFrameButton(graphics, 4, y, 232, h, layoutB);
        int innerY = y + 5;
        int rowH = 6 + layoutD;
        if (gameOver) {
            drawProgressBar(graphics, 231, innerY, 5, rowH, divideFixed(cycleQueue, getScrollRangeY()),
                    divideFixed(cycleQueue + visibleHeight(), getScrollRangeY()));
        }
        // Panel width is 215 px when the text overflows, so the scrollbar fits, else 220 px.
        int btnY = gameOver ? 215 : 220;
        drawRaisedPanel(graphics, 10, innerY, btnY, rowH, getColor(8));
        setScroll(flagH);
        setTextColor(16777215);
        setHighlightColor(16253699);
        drawTextPage(graphics, 13, innerY + (layoutD - cursorCol) / 2 + 3, true, getColor(8));
        int rowY = innerY + (rowH + 2);
        int s;
        int r = getSpriteCellHeight(s = ensureSpriteIndex(21));
        int q = getSpriteCellWidth(s);
        int fh = getFontHeight(layoutLimit);
        int g = maxInt(r, fh);
        drawRaisedPanel(graphics, 10, rowY, btnY, 6 + g, getColor(8));
        rowY += 3;
        String label = getString(180);
        int labelW = stringWidth2(layoutLimit, label);
        int spaceW = stringWidth2(layoutLimit, " ");
        // The label row is label, a space, icon frame layoutC and, when initialized is set,
        // character spacing plus icon frame 3, centred as one group.
        int totalW = labelW + spaceW + q + (initialized ? getCharSpacing(layoutLimit) + q : 0);
        int labelY = rowY + (g - fh) / 2;
        int iconY = rowY + (g - r) / 2;
        int x = 4 + (btnY - totalW) / 2;
        graphics.setColor(blendColor(16777215, 16253699, getColor(8)));
        drawString(layoutLimit, graphics, label, x, labelY, 20);
        int iconX = x + (labelW + spaceW);
        drawSpriteCell(s, graphics, layoutC, iconX, iconY);
        if (initialized) {
            drawSpriteCell(s, graphics, 3, iconX + (q + getCharSpacing(layoutLimit)), iconY);
        }
    }

    /**
     * Uses the same stepped target and 3 × 65536 per second approach as tickOptionScroll, with
     * cycleQueue as target and flagH as the shown scroll.
     */
    private static void tickOptionScrollLayout() {
        if (gameOver && flagH == cycleQueue) {
            int range = getScrollRangeY() - visibleHeight();
            if (Ticker.heldKey == 1) {
                cycleQueue = clampRange(cycleQueue - 65536, 0, range);
            } else if (Ticker.heldKey == 2) {
                cycleQueue = clampRange(cycleQueue + 65536, 0, range);
            }
        }
        int step = 196608 * Ticker.frameDelta() / 1000;
        if (flagH < cycleQueue) {
            flagH = minInt(flagH + step, cycleQueue);
            return;
        }
        if (flagH > cycleQueue) {
            flagH = maxInt(flagH - step, cycleQueue);
        }
    }

    private static int createSizedPanel(String text, int size) {
        int w;
        int h;
        // Sizes 1 to 3 use entries 0 to 2 and anything larger uses entry 3; a size of 0 or less
        // indexes below zero and throws ArrayIndexOutOfBoundsException.
        if (size <= 3) {
            w = sizeWidths[size - 1];
            h = sizeHeights[size - 1];
        } else {
            w = sizeWidths[3];
            h = sizeHeights[3];
        }
        return createSizedPanelFull(text, w, h);
    }

    /**
     * sizeW is used as a sprite index and sizeH as its frame; text gets half of the content height
     * left after the frame and sprite, laid out 220 px wide with mode 1.
     */
    private static int createSizedPanelFull(String text, int sizeW, int sizeH) {
        int slot = allocSlot(9);
        GameMidlet.promptText = text;
        GameMidlet.layoutMenu = sizeW;
        GameMidlet.advanceScroll = sizeH;
        layoutF = 44;
        int r = getSpriteCellHeight(ensureSpriteIndex(GameMidlet.layoutMenu));
        int y = (computeContentWidth(layoutF) - 10 - r) / 2;
        loadTextPage(GameMidlet.promptText, 220, y, 1);
        return slot;
    }

    private static void drawInfoScreen(Graphics graphics) {
        int barH = barWidth();
        int w = computeContentWidth(layoutF);
        drawFrameButton(graphics, 4, barH + computeGap(barH + w + barThickness, getColor(2)), 232, w, layoutF);
        int s;
        int q = getSpriteCellWidth(s = ensureSpriteIndex(layoutMenu));
        int r = getSpriteCellHeight(s);
        int x = (240 - q) / 2;
        // The sprite is centred on the 240×320 screen and the text starts 2 px below it.
        int y = (320 - r) / 2;
        drawSpriteCell(s, graphics, advanceScroll, x, y);
        int textY = y + r + 2;
        setTextColor(16777215);
        setHighlightColor(16253699);
        drawTextPage(graphics, 10, textY, true, getColor(8));
    }

    public void startApp() {
        // Each start or resume by the platform is passed to Engine.current.
        Engine.current.start();
    }

    public GameMidlet() {
        // Publishes the instance to Engine before the platform calls startApp.
        Engine.midlet = this;
    }
}
