/*
 * A MIDlet that keeps all UI state in static fields and draws, on a 176x206 screen, a scrolling
 * item list, a three-column table, a paged scrolling text menu, and keeps the state for a text
 * entry. Setup methods store caller arrays and strings in those fields and reset scroll positions,
 * and the paint methods read them every frame, fading colors and sliding panels by the progress
 * values from progressFor. Scroll positions use 16.16 fixed point, so the integer part is a row or
 * line and the low 16 bits are a fraction of one. Calls must come in order: setItems or
 * setItemData before paintList; initTable, then setRowCount, then setCell and setColumnTitle
 * before paintTable; openMenuWith before paintMenu and updateMenuScroll. Because every field is
 * static, only one of each widget exists at a time, and a new setup call replaces the last one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MathUtil extends MIDlet {
    private static int baseColor;

    private static int brightness;

    private static int cursorY2;

    private static int baseSize;

    private static int headerHeight;

    private static int scrollOffset;

    private static int fieldHeight;

    private static int bottomPad;

    private static int centerLine;

    private static int columnCount2;

    private static int bottomMargin;

    private static int contentWidth;

    private static int boxY;

    private static int boxX;

    private static int boxWidth;

    /**
     * Palette read at index 9 for the vertical edge lines of the table body.
     */
    private static int[] colorsE;

    /**
     * Indexed by slot number; allocTextBox stores its command here and openText stores its label
     * id.
     */
    private static int[] commandArgs;

    private static boolean hasTitle;

    private static String[] itemLabels;

    private static String[] hintLines;

    /**
     * Parallel to itemLabels and itemCodes; false rows are drawn in the disabled red tone.
     */
    private static boolean[] enabledItems;

    private static int[] itemCodes;

    private static int[] itemExtras;

    private static int cursor;

    // Scrolling variables:
    // - Current scroll offset (16.16 fixed point).
    private static int lineOffset;

    // - Amount of full lines for shrunken list.
    private static int lineCount;

    private static String statusText;

    private static String subtitleText;

    private static int textCount;

    /**
     * Per slot, entries 0 and 1 hold commands to invoke from stopSlot, and -1 means no command.
     */
    private static int[][] iconIds;

    /**
     * Per slot, the index of a child slot that handles actions first, or -1 for none.
     */
    private static int[] childIndex;

    private static final int fontFace;

    private static final int fontSizeLarge;

    private static final int charWidth;

    private static final int fontBaseline;

    /**
     * Row colors indexed by menuFlags; entry 0 is also the header color.
     */
    private static final int[] gradientColors;

    private static int menuIndex;

    private static int menuTop;

    /**
     * Table scroll position in 16.16 fixed point, measured in rows.
     */
    private static int levelPosition;

    /**
     * Number of table rows that fit in the body, set by layoutTable.
     */
    private static int lockedCount;

    private static int columnCount3;

    /**
     * Number of table rows, set by setRowCount.
     */
    private static int menuPage;

    private static int[] columnAlign;

    private static int[] columnX;

    private static int[] columnWidths;

    private static String[] columnTitles;

    private static String[][] cellText;

    private static int[] menuFlags;

    private static int[][] cellStyle;

    /**
     * Set whenever cell content or the column set changes, so the next paint or scroll call runs
     * layoutTable again.
     */
    private static boolean layoutDirty;

    private static int dialogX;

    /**
     * After layoutTable, this holds the total table width, which is the sum of the column widths
     * or avail once the middle column is fitted.
     */
    private static int dialogY;

    /**
     * Saved body clip of the table, so paintCell can clip each cell to its own column within it.
     */
    private static int clipTop;

    private static int clipHeight;

    /**
     * True when the middle column had to shrink below its content width.
     */
    private static boolean dialogVisible;

    private static String[] dialogLines;

    private static String[] dialogButtons;

    /**
     * Index of the menu page shown, into both dialogLines and dialogButtons.
     */
    private static int dialogChoice;

    /**
     * Target text scroll in 16.16 lines; cursorIndexA moves toward it over time.
     */
    private static int dialogDefault;

    private static int cursorIndexA;

    private static int cursorIndexB;

    /**
     * True when the laid-out text is taller than the visible area, which shows the scroll meter
     * and allows scrolling.
     */
    private static boolean menuScrollable;

    private static int menuSpacing;

    private static int menuKind;

    private static int keyPressIndex;

    private static StringBuffer textBuffer;

    private static int caretPos;

    private static int idleMs;

    private static String inputText;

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
        hintLines = strings2;
        itemExtras = is2;
        cursor = 0;
        lineOffset = computeScrollOffset();
    }

    /**
     * The scroll offset is recomputed, so after a jump the new cursor sits in the second row
     * whenever three or more rows are visible.
     */
    private static final void setSelected(int i, int new_cursor) {
        cursor = new_cursor;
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
        // bottomPad.
        int topPad = 3 + bottomPad + 3;
        int contentH = getContentHeight();
        int listTop = topPad + scaledOffset(topPad + contentH, progressFor(2));
        // The fade runs twice as fast as progressFor(8) and stops at 65536; once it reaches 1.0,
        // every text branch below skips drawing.
        int scale = min(progressFor(8) * 2, 65536);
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
        int boxW = boxWidth;
        int rowTop = textTop;
        int visibleRows;
        // Rows are boxW tall with a 2 px gap, so the gap after the last row is not counted; for
        // example, 4 rows at boxW 16 give 4*18-2 = 70 px.
        int blockH = (visibleRows = min(itemCodes.length, lineCount))
                * (boxW + 2) - 2;
        // The row block is centered vertically in the text area.
        int startY = rowTop + (textH - blockH) / 2;
        // The fractional part of the offset is turned into pixels of one row pitch; a fraction of
        // 0x8000 with a pitch of 18 gives 9 px.
        int scrollPx = modPositive(lineOffset, 0, 65536)
                * (boxW + 2) >> 16;
        // The panel split starts only in the second half of progressFor(4), because values below
        // 0.5 give 0.
        int maxT = max(progressFor(4) * 2 - 65536, 0);
        int offset;
        // offset is the top y of the highlighted row; the upper panel ends at it and the lower
        // panel starts at its bottom, so the row sits in the gap between them.
        int dyA = scaledOffset((offset = startY - scrollPx
                + (selRow - top) * (boxW + 2))
                + fieldHeight, maxT);
        int dyB = scaledOffset(offset + boxW - listTop, maxT);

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
            // With no itemExtras each row is one label; otherwise each row draws a hint and label
            // pair together with its extra value.
            if (itemExtras == null) {
                if (row == selRow) {
                    String label = itemLabels[index];
                    if (scale < 65536) {
                        int boxX = MathUtil.boxX;
                        int boxY = MathUtil.boxY;
                        int boxW2 = MathUtil.boxWidth;
                        gc.setColor(blendColor(0xffffff, 0x232323, scale));
                        drawString(baseSize, gc, label, boxX + boxY / 2, yCursor
                                + boxW2 / 2,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else if (enabledItems[index]) {
                    drawBoxedText(gc, yCursor, itemLabels[index], scale);
                } else {
                    String label = itemLabels[index];
                    if (scale < 65536) {
                        int color = blendColor(0x971717, 0xf80303, scale);
                        drawCaptionedBox(gc, boxX, yCursor, boxY, boxWidth,
                                label, scale, color);
                    }
                }
            } else if (row == selRow) {
                String hint = hintLines[index];
                String label = itemLabels[index];
                int extra = itemExtras[index];
                if (scale < 65536) {
                    drawLabelPair(gc, boxX + 3, yCursor, boxWidth,
                            hint, label, blendColor(0xffffff, 0x232323, scale),
                            extra, baseSize);
                }
            } else if (enabledItems[index]) {
                String hint = hintLines[index];
                String label = itemLabels[index];
                int extra = itemExtras[index];
                if (scale < 65536) {
                    int bx = boxX;
                    int by = boxY;
                    int bw = boxWidth;
                    drawFramedLabelPair(gc, bx, yCursor, by, bw, hint,
                            label, scale, blendColor(0x000000, 0xf80303, scale),
                            extra);
                }
            } else {
                String hint = hintLines[index];
                String label = itemLabels[index];
                int extra = itemExtras[index];
                if (scale < 65536) {
                    int color = blendColor(0x971717, 0xf80303, scale);
                    drawFramedLabelPair(gc, boxX, yCursor, boxY, boxWidth, hint,
                            label, scale, color, extra);
                }
            }
            // Each row moves down one pitch of boxW plus the 2 px gap.
            yCursor += boxW + 2;
        }
        // The full-screen clip is restored before the icon is drawn under the list.
        gc.setClip(0, 0, 176, 206);
        drawIconForType(gc,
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
     * setSlotValue or setSlotTimer sets them. The texts and count go into shared fields, so only
     * the latest text box keeps its text, while cmd is stored per slot.
     */
    private static final int allocTextBox(int cmd, String text, String subtitle,
            int count) {
        int slot = allocSlot(3);
        int[] ids = iconIds[slot];
        iconIds[slot][1] = -1;
        ids[0] = -1;
        childIndex[slot] = -1;
        statusText = text;
        subtitleText = subtitle;
        textCount = count;
        commandArgs[slot] = cmd;
        return slot;
    }

    /**
     * When isFlagActive(-1) is false, the child slot handles the action first; if it does not, the
     * command stored at index kcode runs, if one is set. kcode is used directly as an index into
     * iconIds[i]. The method returns true on every path.
     */
    private static final boolean stopSlot(int i, int kcode) {
        if (!isFlagActive(-1)) {
            if (childIndex[i] != -1
                    && onCommandAction(childIndex[i], kcode)) {
                return true;
            }
            if (iconIds[i][kcode] != -1) {
                invokeCommand(i, iconIds[i][kcode]);
            }
        }
        return true;
    }

    /**
     * Stores a command id for stopSlot to run for that action index; -1 turns it off.
     */
    private static final void setSlotValue(int i, int index, int value) {
        iconIds[i][index] = value;
    }

    /**
     * Any child already linked is freed before the new one is stored, so the slot never leaves an
     * old child allocated.
     */
    private static final void setSlotTimer(int i, int timer) {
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
        columnCount3 = 3;
        menuPage = 0;
        columnX = new int[3];
        columnWidths = new int[3];
        columnAlign = new int[3];
        columnTitles = new String[3];
        layoutDirty = true;
        menuIndex = 0;
        dialogX = 44;
        return allocSlot(7);
    }

    /**
     * New arrays replace all earlier cells, and it uses columnCount3, so it must follow initTable.
     * menuFlags starts at zero, so every row takes gradientColors[0] until changed.
     */
    private static final void setRowCount(int rows) {
        menuPage = rows;
        cellText = new String[rows][columnCount3];
        cellStyle = new int[rows][columnCount3];
        menuFlags = new int[rows];
    }

    private static final void setCell(int row, int col, String text, int style) {
        cellText[row][col] = text;
        cellStyle[row][col] = -1;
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
        return max(getFontHeight(fontFace),
                fontBaseline);
    }

    // Table width available, narrower when a scroll bar is shown.
    private static final int getColumnWidthAvail() {
        // When there are more rows than fit, 5 px are left for the scroll meter, and then 6 px of
        // padding are taken off; this gives 147 or 152.
        int w = menuPage > lockedCount ? 153 : 158;
        w -= 6;
        return w;
    }

    /**
     * lockedCount must be found before getColumnWidthAvail, which compares row count with it. Each
     * column is 4 px wider than its widest text, plus charWidth+2 for a style glyph. The middle
     * column then takes up the rest of the width: with avail 152 and widths 30, 100 and 40 (sum
     * 170), the middle drops to 82 and dialogVisible is set; with a sum of 120 it grows by 32.
     */
    private static final void layoutTable() {
        int rowH = getRowHeight() + 1;
        int cellPad = boxWidth + 2;
        // The visible rows are the content height less 10 px of padding, fieldHeight and one
        // header row, divided by the row height plus 1 px.
        lockedCount = (getContentHeight() - 10 - fieldHeight - cellPad)
                / rowH;
        int avail = getColumnWidthAvail();
        for (int c = 0; c < columnCount3; c++) {
            columnWidths[c] = 4
                    + getStringWidth(fontFace, columnTitles[c]);
            for (int r = 0; r < menuPage; r++) {
                if (cellText[r][c] != null) {
                    if (cellStyle[r][c] == -1) {
                        columnWidths[c] = Math.max(
                                columnWidths[c],
                                4 + getStringWidth(fontFace,
                                        cellText[r][c]));
                    } else {
                        columnWidths[c] = Math.max(
                                columnWidths[c],
                                4 + getStringWidth(fontFace,
                                        cellText[r][c]) + charWidth
                                        + 2);
                    }
                }
            }
        }
        // Total width of all columns.
        dialogY = 0;
        int c = columnCount3;
        while (--c >= 0) {
            dialogY += columnWidths[c];
        }
        // The second column takes up or gives back the remaining width.
        dialogVisible = false;
        if (columnCount3 > 1) {
            int before = columnWidths[1];
            columnWidths[1] += avail - dialogY;
            if (before > columnWidths[1]) {
                dialogVisible = true;
            }
            dialogY = avail;
        }
        columnX[0] = 0;
        for (c = 1; c < columnCount3; c++) {
            // Column x positions are running sums of the widths before them, from 0.
            columnX[c] = columnX[c - 1] + columnWidths[c - 1];
        }
        layoutDirty = false;
    }

    /**
     * Right-aligned text ends 2 px in from the right edge of the cell, and the glyph width is
     * taken off first so the glyph and text fit together. Left-aligned text starts 2 px in, and a
     * glyph moves it right by charWidth+2.
     */
    private static final void paintCell(Graphics gc, String s, int x, int y,
            int w, int h, int align, int fnt, int color, int style, boolean clip) {
        int textX = y;
        int tx;
        if ((align & Graphics.RIGHT) != 0) {
            tx = x + w - 2
                    - getStringWidth(fontFace, s);
            if (style != -1) {
                tx -= charWidth + 2;
            }
        } else {
            tx = x + 2;
        }
        if (style != -1) {
            // The style glyph is centered vertically in the row height.
            drawSheetCell(fontSizeLarge, gc, style, tx, y
                    + (h - fontBaseline) / 2);
            tx += charWidth + 2;
        }
        gc.setColor(blendColor(color, 0xf80303, progressFor(8)));
        // Body cells are clipped to their column width within the saved body clip; header cells
        // are not clipped.
        if (clip) {
            gc.setClip(x, clipTop, w, clipHeight);
        }
        // Drop a "n. " prefix when the columns had to be shrunk.
        if (dialogVisible
                && s.length() > 3
                && s.charAt(1) == '.') {
            s = s.substring(3, s.length());
        }
        drawString(fnt, gc, s, tx, textX, Graphics.TOP
                | Graphics.LEFT);
    }

    /**
     * Layout runs first if anything changed, then the panel slides in with progressFor(2), the
     * header and body frames are drawn, and the visible rows are painted inside a clip.
     */
    private static final void paintTable(Graphics gc) {
        if (layoutDirty) {
            layoutTable();
        }
        int top = 3 + bottomPad + 3;
        int contentH = getContentHeight();
        int y = top + scaledOffset(top + contentH + fieldHeight,
                progressFor(2));

        // Box.
        drawTabPanel(gc, 3, y, 170, contentH, dialogX, true);
        y += 5;

        final int top2 = y + 3;
        final int height = getRowHeight();
        // The frame width is the fitted table width plus 6 px of padding.
        final int xx = dialogY + 6;
        // Paint table header.
        drawPanelFrame(gc, 9, y, xx, boxWidth, progressFor(8));

        final int headColor = blendColor(gradientColors[0],
                0xf80303, progressFor(8));
        for (int c = 0; c < columnCount3; c++) {
            final int cx = 12 + columnX[c];
            paintCell(gc, columnTitles[c], cx, top2, columnWidths[c],
                    height, columnAlign[c], fontFace, headColor, -1,
                    false);
        }
        // Draw rows.
        final int bodyY;
        final int bodyTop = (bodyY = y + (boxWidth + 2)) + 3;
        // The body is tall enough for the visible rows (or fewer if the table is short), plus 6 px
        // of padding.
        final int bodyH = (height + 1) * Math.min(menuPage, lockedCount) + 6;
        final int br3 = progressFor(8);
        // Draw background.
        drawPanelFrame(gc, 9, bodyY, xx, bodyH, br3);
        final int edge = blendColor(colorsE[9], 0xf80303, br3);
        drawLineColor(gc, 9, bodyY + 2, 9, bodyY + bodyH - 4, edge);
        drawLineColor(gc, xx + 9 - 1, bodyY + 2, xx + 9 - 1,
                bodyY + bodyH - 4, edge);
        // The body clip is saved so paintCell can clip each cell to it.
        final int clipH = lockedCount * (getRowHeight() + 1);
        gc.setClip(12, bodyTop, getColumnWidthAvail(), clipH);
        clipTop = bodyTop;
        clipHeight = clipH;
        int rowStart = bodyTop;
        int rh = getRowHeight();
        // levelPosition is the scroll position in 16.16 fixed point.
        int firstRow = levelPosition >> 16;
        // One row past the visible count is drawn to cover a partly scrolled row, but never past
        // the last row.
        int lastRow = Math.min(menuPage, firstRow + lockedCount + 1);
        final int fraction = levelPosition & 0xffff;
        // The fraction moves every row up; 0x4000 with rh 11 gives (16384*12)>>16 = 3 px.
        int py = rowStart - (fraction * (rh + 1) >> 16);
        for (int r = firstRow; r < lastRow; r++) {
            final int rowColor = gradientColors[menuFlags[r]];
            for (int c = 0; c < columnCount3; c++) {
                final int cx = 12 + columnX[c];
                final int cw = columnWidths[c];
                if (cellText[r][c] != null) {
                    paintCell(gc, cellText[r][c], cx, py, cw, rh,
                            columnAlign[c], fontFace, rowColor,
                            cellStyle[r][c], true);
                }
            }
            py += rh + 1;
        }
        gc.setClip(0, 0, 176, 206);
        // The meter ends are 16.16 fractions of all rows; with 20 rows, 10 visible and the
        // position at row 5, it runs from 0x4000 to 0xC000.
        if (menuPage > lockedCount) {
            drawMeter(gc, 168, bodyY, 5, bodyH, levelPosition / menuPage,
                    (levelPosition + (lockedCount << 16)) / menuPage);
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
        // 15 show with the item near the middle; the value is stored in menuTop and, shifted, in
        // levelPosition.
        levelPosition = (menuTop = clamp(item - lockedCount
                / 2, 0, Math.max(menuPage - lockedCount, 0))) << 16;
    }

    /**
     * The default menu uses layout argument 4 and kind 0, the full content area.
     */
    private static final int openMenu(String[] titles, String[] options) {
        return openMenuWith(titles, options, 4, 0);
    }

    /**
     * titles name the pages shown in the tab row; options holds the text of each page, read at
     * dialogChoice. Kinds 1 and 2 use the narrow spacing value, and any other kind keeps the
     * spacing left from before.
     */
    private static final int openMenuWith(String[] titles, String[] options,
            int kcode, int kind) {
        int slot = allocSlot(6);
        dialogLines = titles;
        dialogButtons = options;
        cursorIndexB = kcode;
        menuKind = kind;
        setMenuIndex(0);
        switch (menuKind) {
        case 0:
            menuSpacing = 44;
            break;
        case 1:
        case 2:
            menuSpacing = 8;
            break;
        default:
            break;
        }
        return slot;
    }

    /**
     * iOption must be a valid index into dialogButtons. The scroll is reset to the top, and the
     * height comes from the bottom area for kind 2 and from the content area otherwise, less a tab
     * row when there are several pages.
     */
    private static final void setMenuIndex(int iOption) {
        final int hasTabs = dialogLines != null
                && dialogLines.length > 1 ? 1 : 0;
        dialogChoice = iOption;
        cursorIndexA = 0;
        dialogDefault = 0;
        int h;
        if (menuKind == 2) {
            h = 206 - bottomMargin - centerLine;
        } else {
            h = getContentHeight();
        }
        int textY = h - 10 - (hasTabs != 0 ? boxWidth + 2 : 0);
        layoutText(dialogButtons[dialogChoice], 158, textY, cursorIndexB);
        // Re-layout narrower to leave room for the scroll bar.
        if (menuScrollable = visibleScroll() < maxScroll()) {
            // The text is laid out again 5 px narrower so the lines stay clear of the scroll
            // meter.
            layoutText(dialogButtons[dialogChoice], 153, textY, cursorIndexB);
        }
    }

    private static final void paintMenu(Graphics g) {
        int componentHeight;
        int componentY;
        // Kind 1 is a box centered on contentWidth with no tabs or meter; its text starts at the
        // top, not centered.
        if (menuKind == 1) {
            componentHeight = headerHeight + 10;
            componentY = 3 + (contentWidth - componentHeight) / 2;
            componentY += scaledOffset(componentY + componentHeight
                    + fieldHeight, progressFor(2));
            drawTabPanel(g, 3, componentY, 170, componentHeight, menuSpacing,
                    true);
            scrollOffset = cursorIndexA;
            baseColor = 0xffffff;
            brightness = 0xf80303;
            drawText(g, 9, componentY + 5, false, progressFor(8));
            return;
        }
        if (menuKind == 0) {
            componentY = 3 + bottomPad + 3;
            componentHeight = getContentHeight();
        } else {
            componentHeight = headerHeight + 10 + fieldHeight;
            componentY = 206 - bottomMargin - componentHeight;
            fillBox(g, 3, componentY + 1, 170, componentHeight + bottomMargin
                    - columnCount2 - 1, 0x1b1b1b);
        }
        componentY += scaledOffset(componentY + componentHeight
                + fieldHeight, progressFor(2));
        drawWidePanel(g, 3, componentY, 170, componentHeight, menuSpacing);
        componentY += 5;
        int textH = componentHeight - 10;
        if (menuScrollable) {
            // The meter ends are the target scroll and the target plus the visible height, each as
            // a fraction of the total height.
            drawMeter(g, 168, componentY, 5, textH,
                    divideFixed(dialogDefault, maxScroll()),
                    divideFixed(dialogDefault + visibleScroll(), maxScroll()));
        }
        if (dialogLines != null && dialogLines.length > 1) {
            // Drawn for example as "< Title 2/5 >", with the page number counted from 1.
            drawBoxedText(
                    g,
                    componentY,
                    "< " + dialogLines[dialogChoice] + " " + (dialogChoice + 1)
                            + "/" + dialogLines.length + " >",
                    progressFor(8));
            int tabH = boxWidth + 2;
            componentY += tabH;
            textH -= tabH;
            drawIconForType(g, 0, 4);
        }
        scrollOffset = cursorIndexA;
        baseColor = 0xffffff;
        brightness = 0xf80303;
        // The text block is centered vertically in what is left of the area after the tab row.
        drawText(g, 9, componentY + (textH - headerHeight) / 2, true,
                progressFor(8));
    }

    private static final void updateMenuScroll() {
        // Keys move the target only once the animation has reached it, so each press moves at most
        // one line at a time, kept between 0 and the last full view.
        if (menuScrollable && cursorIndexA == dialogDefault) {
            final int maxOffset = maxScroll() - visibleScroll();
            if (Engine.keyState == 1) {
                dialogDefault = clamp(dialogDefault - 0x10000, 0, maxOffset);
            } else if (Engine.keyState == 2) {
                dialogDefault = clamp(dialogDefault + 0x10000, 0, maxOffset);
            }
        }
        // Scroll speed: three lines per second.
        final int i = (3 << 16) * Engine.getFrameDelay()
                / 1000;
        // The shown scroll moves toward the target without passing it.
        if (cursorIndexA < dialogDefault) {
            cursorIndexA = min(cursorIndexA + i, dialogDefault);
        } else if (cursorIndexA > dialogDefault) {
            cursorIndexA = max(cursorIndexA - i, dialogDefault);
        }
    }

    /**
     * The starting message is copied into a new buffer with the caret at its end and the idle time
     * at zero; the slot keeps the label id.
     */
    private static final int openText(int counter, String currentMessage,
            int labelId, String formattedMessage) {
        int slot = allocSlot(4);

        keyPressIndex = 7;
        commandArgs[slot] = labelId;
        textBuffer = new StringBuffer(currentMessage);
        caretPos = textBuffer.length();
        idleMs = 0;
        inputText = formattedMessage;
        return slot;
    }

    /**
     * The caret moves one character forward but never past the end of the buffer.
     */
    private static final void advanceText() {
        if (caretPos < textBuffer.length()) {
            caretPos += 1;
        }
    }

}
