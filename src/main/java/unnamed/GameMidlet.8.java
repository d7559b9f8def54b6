/*
 * Runs a slot-based screen system where each slot holds a state number from 1 to 10 choosing how
 * it is painted, updated, given keys and activated. popSlot, paintSlot, handleSlotKey,
 * trySlotAction and updateSlot switch on that number and send each call to the matching screen: a
 * message screen, a scrolling list, a titled panel that can hold one child slot, an input prompt,
 * a loading bar, a dialog, a menu, and a two-row option selector with animated level bars. Panels
 * forward paint, update, key and fire calls to their child, and the child gets the first chance to
 * act. List, panel-title, selector and buffer data live in static fields, so each kind of screen
 * holds only one set of contents at a time. A chosen entry reaches game code through
 * dispatchAction, which looks up the callback id stored in buttonSlots for the slot.
 */
package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public static Keys keys;
    private static final Font[] fonts = new Font[2];
    private static String[] strings = null;
    private static final byte[] packedData;
    private static int currentState;
    private static final byte[][] blockTable;
    public static final int[] colorTable;
    public static DataLoader connectionThread;
    private static int previousState;
    private static int stateTime;
    private static int nextState;
    private static int transitionTime;
    private static int pendingAction;
    private static int pendingArgument;
    public static int command;
    private static int repeatKey;
    private static int repeatTime;
    private static int loadStep;
    private static boolean initialized;
    private static boolean quitRequested;
    public static int difficulty;
    public static int[] scoreTable;
    public static int[] highScores;
    public static int[] levelData;
    public static int progressValue;
    public static int progressMax;
    public static int[] stats;
    public static int[] bonusTable;
    public static int level;
    public static int score;
    public static int lives;
    public static int round;
    public static int timeLeft;
    public static int coins;
    public static int bonus;
    public static int combo;
    public static int streak;
    public static final String[] labels;
    public static int gameMode;
    public static boolean gameOver;
    private static final byte[][] altTables;
    private static final byte[][] helpTable;
    public static int stage;
    public static int turn;
    public static int[] fadeLevels;
    public static int screenTop;
    public static int screenBottom;
    public static int playerIndex;
    public static int opponentIndex;
    public static int roundCount;
    public static int randomOutcome;
    public static boolean highlight;
    public static Random random;
    public static int seed;
    public static int tick;
    private static int messageTimer;
    private static int messageState;
    public static int viewX;
    public static int headerOffset;
    public static int footerHeight;
    public static int panelHeight;
    public static int rowWidth;
    public static int lineHeightPx;
    public static int arrowInset;
    public static int arrowSize;
    /**
     * Screen kind per slot: 0 free, 1 message, 2 list, 3 panel, 4 input, 5 progress, 6 dialog, 7
     * menu, 8 selector, 9 info, 10 options.
     */
    private static final int[] slotStates;
    /**
     * Callback id per slot, read by dispatchAction when an item or soft key fires.
     */
    public static final int[] buttonSlots;
    /**
     * Slot of the dialog opened by showMessage, or -1 when no message is shown; hasMessage and
     * hideMessage test only this value.
     */
    private static int messageSlot;
    private static final int rowFont;
    /**
     * Counts down from 300 by frame time; while positive the selector ignores keys and draws its
     * fade and bar transitions.
     */
    private static int animTimer;
    /**
     * Option shown for the selected row during the first half of a change, before the label
     * switches to the new one.
     */
    private static int previousOption;
    /**
     * Nonzero only while an option change is animating; a row move sets animTimer but leaves this
     * at 0, so it only delays input.
     */
    private static int animating;
    private static final int[][] categoryFrames;
    /**
     * Indexed as [category][option][lane]: the amount each option adds to each of the four lane
     * levels.
     */
    private static final int[][][] levelsPerCategory;
    private static final int[] laneGaps;
    /**
     * Chosen option (0..2) for each of the two selector rows.
     */
    private static int[] categoryTargets;
    private static int selectedRow;
    private static int selectionHeight;
    /**
     * Totals the bars animate away from; it keeps the old array because recomputeTotals always
     * allocates a new one.
     */
    private static int[] displayedLevels;
    private static int[] currentLevels;
    private static int progressMode;
    private static int progressTime;
    private static boolean listHasImage;
    private static String[] itemNames;
    private static String[] itemSubtexts;
    private static boolean[] itemEnabled;
    /**
     * Value passed to the callback for each list item; its length is the list length used by every
     * wrap and count.
     */
    private static int[] itemValues;
    private static int[] itemExtras;
    /**
     * May run below zero or past the list length after key moves; readers normalise it through
     * wrapPosition.
     */
    private static int selectedIndex;
    /**
     * Scroll position in 16.16 fixed point: the high half is the first drawn row, the low half a
     * fraction of one row pitch.
     */
    private static int scrollPos;
    private static int visibleRows;
    public static String titleText;
    public static String subtitleText;
    public static int titleIcon;
    /**
     * Two soft-key action values per slot; -1 means the key has no footer and does nothing.
     */
    private static int[][] softKeyActions;
    /**
     * Child slot shown inside a panel, or -1; at most one child per panel.
     */
    private static int[] slotChildSlot;
    public static int titleWidth;
    private static int bufferTop;
    private static int bufferCapacity;
    private static int bufferCount;
    private static int[] bufferA;
    private static int[] bufferB;
    private static int[] bufferC;
    private static String[] bufferText;
    private static boolean bufferReady;
    private static int bufferHeight;
    private static String[] messageLines;
    private static StringBuffer inputBuffer;
    private static int inputCursor;
    private static int inputLength;
    private static int inputMax;
    private static int inputTimer;
    private static final int maxInputLength;
    private static int blinkTimer;
    private static int blinkState;

    private static void popSlot(int slot) {
        // A panel frees its child first, so closing a panel also closes what it contains,
        // recursively through nested panels.
        if (slotStates[slot] == 3)
            unlink(slot);

        // State 0 marks the slot free; the dispatch switches then ignore it, since no case matches
        // 0.
        slotStates[slot] = 0;
    }

    private static void paintSlot(int slot, Graphics g) {
        switch (slotStates[slot]) {
            case 1:
                paintMessage(slot, g);
                break;

            case 2:
                drawList(slot, g);
                break;

            case 3:
                drawPanel(slot, g);
                break;

            case 4:
                drawInputPrompt(g);
                break;

            case 5:
                drawProgressPanel(g);
                break;

            case 6:
                drawDialog(g);
                break;

            case 7:
                drawMenu(slot, g);
                break;

            case 8:
                drawSelectionScreen(g);
                break;

            case 9:
                drawInfoScreen(g);
                break;

            case 10:
                drawOptionsScreen(g);
                break;
        }
    }

    private static void handleSlotKey(int slot, int keyCode) {
        // Kinds 5 and 7 to 10 take no keys here; a panel also sends the fire key to its own soft
        // key when its child has kind 6 or higher.
        switch (slotStates[slot]) {
            case 1:
                handleMenuKey(keyCode);
                break;

            case 2:
                handleListKey(slot, keyCode);
                break;

            case 3:
                handlePanelKey(slot, keyCode);
                break;

            case 4:
                handleInputKey(keyCode);
                break;

            case 6:
                handleKey(slot, keyCode);
                break;
        }
    }

    private static boolean trySlotAction(int slot, int data) {
        // The return value tells activatePanelItem whether the child used the soft key; false lets
        // the panel's own soft-key action run instead.
        switch (slotStates[slot]) {
            case 1:
                return confirmMessage();
            case 2:
                return activateItem(slot, data);
            case 3:
                return activatePanelItem(slot, data);
            case 4:
                return handleCommand(slot, data);
            case 6:
                return handleSoftKey(slot, data);
        }
        return false;
    }

    private static void updateSlot(int slot) {
        switch (slotStates[slot]) {
            case 1:
                updateMessage(slot);
                break;

            case 2:
                animateScroll(slot);
                break;

            case 3:
                updatePanel(slot);
                break;

            case 4:
                tickCursor();
                break;

            case 5:
                updateProgress();
                break;

            case 6:
                updateDialog();
                break;

            case 7:
                tickScroll();
                break;

            case 8:
                updateSelection();
                break;

            case 10:
                updateOptionScroll();
                break;
        }
    }

    private static void dispatchAction(int handle, int data) {
        handleAction(buttonSlots[handle], data);
    }

    private static int getSlotState(int slot) {
        return slotStates[slot];
    }

    private static void showMessage(String text) {
        // Closes any current message first, so at most one message dialog slot is ever open.
        hideMessage();
        messageSlot = openDialog(null, new String[]{text}, 4, 2);
    }

    private static boolean hasMessage() {
        if (messageSlot != -1) {
            return true;
        }
        return false;
    }

    private static void hideMessage() {
        if (messageSlot != -1) {
            popSlot(messageSlot);
            messageSlot = -1;
        }
    }

    private static int createMessageScreen() {
        // The new screen starts with no message; messageSlot is reset after allocSlot so a stale
        // slot id is not reused.
        int slot = allocSlot(1);
        messageSlot = -1;
        return slot;
    }

    private static void paintMessage(int slot, Graphics g) {
        drawScreenBackground(g);
        if (hasMessage()) {
            drawDialog(g);
            drawSoftKey(g, 2, 4);
        }
    }

    private static void updateMessage(int slot) {
        if (hasMessage()) {
            updateDialog();
            return;
        }
        // The screen's own update runs only while no dialog is up, which pauses it behind a
        // message.
        updateScreen();
    }

    private static void handleMenuKey(int keyCode) {
        int localKey;
        // Tests bit 0x10 of the mapped key state; the fire key first closes any open message and
        // only otherwise reaches applyKeyCode.
        if (((localKey = Keys.getKeyState(keyCode)) & 0x10) != 0) {
            if (messageSlot != -1) {
                dismissMessage();
                return;
            }
            applyKeyCode(localKey);
        }
    }

    private static boolean confirmMessage() {
        if (hasMessage()) {
            dismissMessage();
        } else {
            // With no message, hides the panel and sends a fixed packet; it always returns true,
            // so the soft key counts as handled either way.
            setPanelVisible(false);
            sendPacket(24, 257, 1);
        }
        return true;
    }

    private static int createSelectionScreen() {
        selectedRow = 0;
        selectionHeight = 44;
        // Builds currentLevels from the current categoryTargets before the bars are first drawn,
        // so both bar arrays start equal and nothing animates.
        recomputeTotals();
        displayedLevels = currentLevels;
        animating = 0;
        return allocSlot(8);
    }

    private static final String getCategory(int index) {
        // Builds a fresh two-entry array on each call; index must be 0 or 1, the two selector
        // rows.
        return (new String[]{getString(172), getString(173)})[index];
    }

    private static final String getOptionLabel(int category, int index) {
        // Rows are categories 0..1 and columns the three options, matching getOptionCount.
        return (new String[][]{
                {getString(174), getString(175), getString(176)},
                {getString(177), getString(178), getString(179)}
        })[category][index];
    }

    private static final int getOptionCount() {
        return 3;
    }

    private static void resetSelections() {
        // Both rows go back to option 1, the middle of the three.
        categoryTargets[0] = 1;
        categoryTargets[1] = 1;
    }

    private static int getLevel(int lane) {
        return currentLevels[lane];
    }

    private static int computeFrameX(int lane, byte delta) {
        int base;
        if (highlight) {
            // Frame row 3 is used while highlight is set; otherwise the row chosen by
            // randomOutcome.
            base = categoryFrames[3][lane];
        } else {
            base = categoryFrames[randomOutcome][lane];
        }
        // The offset is (base + delta) lane gaps, added to 65536; computeFrameY below is the same
        // with the lane's current level in place of delta.
        return 65536 + (base + delta) * laneGaps[lane];
    }

    private static int computeFrameY(int lane) {
        int base;
        if (highlight) {
            base = categoryFrames[3][lane];
        } else {
            base = categoryFrames[randomOutcome][lane];
        }
        return 65536 + (base + getLevel(lane)) * laneGaps[lane];
    }

    // Sums the level contributions of both selected options per lane.
    private static final void recomputeTotals() {
        // A new array is allocated every time rather than refilled, which is what lets
        // displayedLevels keep the old totals during an animation.
        currentLevels = new int[4];
        int lane = 4;
        while (--lane >= 0) {
            currentLevels[lane] = 0;
        }
        int category = 2;
        // Each lane total is the sum of the chosen option's entry in both categories, read from
        // levelsPerCategory.
        while (--category >= 0) {
            int option = categoryTargets[category];
            int x = 4;
            while (--x >= 0) {
                currentLevels[x] += levelsPerCategory[category][option][x];
            }
        }
    }

    private static void drawOptionRow(Graphics g, int x, int y, int rowW, int rowH, String title, String value, boolean highlighted) {
        int lineStep = getFontHeight(rowFont);
        int titleColor;
        int valueColor;
        if (!highlighted) {
            drawRaisedPanel(g, x, y, rowW, rowH, colorAt(8));
            // Unselected rows are drawn on a raised panel, with title and value both blended
            // between the two colours by colorAt(8).
            valueColor = titleColor = blendColor(0, 16253699, colorAt(8));
        } else {
            titleColor = blendColor(16777215, 0, colorAt(8));
            if (animating != 0) {
                // the changed value fades out and back in again
                if (animTimer > 150) {
                    // Blend weight is (300 - animTimer) / 150 in 16.16, so at animTimer 225 it is
                    // (75 << 16) / 150 = 32768, halfway; it reaches 65536 at 150, where the label
                    // switches.
                    valueColor = blendColor(16777215, 0, (300 - animTimer << 16) / 150);
                } else {
                    // Mirrors the line above: at animTimer 75 the weight is 32768 and at 0 it is
                    // back to 0.
                    valueColor = blendColor(16777215, 0, (animTimer << 16) / 150);
                }
            } else {
                valueColor = titleColor;
            }
        }
        // Title and value are stacked one font line apart and centred on x 120, half of the
        // 240-pixel width.
        y += 3;
        g.setColor(titleColor);
        drawString(rowFont, g, title, 120, y, 17);
        int valueY = y + lineStep;
        g.setColor(valueColor);
        drawString(rowFont, g, value, 120, valueY, 17);
    }

    private static void drawSelectionScreen(Graphics g) {
        int top = getContentTop();
        int height = getContentHeight(selectionHeight);
        int rowX = (240 - rowWidth) / 2;
        // Each row is tall enough for the title and value lines, and rows are stacked 2 pixels
        // apart.
        int rowH = 2 * (lineHeightPx - 3);
        // Rows and bars are drawn only while this blend stays below 65536; once colorAt(8) reaches
        // half, the contents vanish.
        int fade = minInt(2 * colorAt(8), 65536);
        int slide = maxInt(2 * colorAt(4) - 65536, 0);
        int offset = clampOffset(top + height, colorAt(2));
        int panelY = top + offset;
        int rowsY = panelY + 8 + 5;
        int selectedY = rowsY + selectedRow * (rowH + 2);
        int upperSlide = clampOffset(selectedY + headerOffset, slide);
        int lowerSlide = clampOffset(selectedY + rowH - panelY, slide);
        // The upper frame runs from the panel top down to the selected row and the lower frame
        // from below that row to the panel bottom, so the selected row shows as the gap between
        // them.
        drawButtonFrame(g, 4, panelY + upperSlide, 232, selectedY - panelY + 2, 20, true);
        drawFrameButton(g, 4, selectedY + rowH + lowerSlide - 1, 232, panelY + height - (selectedY + rowH + lowerSlide) + 1, 12);
        int y = rowsY;
        if (fade < 65536) {
            for (int row = 0; row < 2; row++) {
                boolean selected;
                int option;
                // During the first 150 of the 300-unit change the selected row still shows the old
                // option; after that the new label fades in.
                if ((selected = selectedRow == row) && animating != 0 && animTimer > 150) {
                    option = previousOption;
                } else {
                    option = categoryTargets[row];
                }
                String title = getCategory(row);
                String value = getOptionLabel(row, option);
                int midY = y + rowH / 2;
                drawOptionRow(g, rowX, y, rowWidth, rowH, title, value, selected);
                drawArrow(g, rowX + arrowInset, 1, midY, arrowSize, selected, fade);
                drawArrow(g, rowX + rowWidth - arrowInset, -1, midY, arrowSize, selected, fade);
                y += 2 + rowH;
            }
            y += 6;
            int sprite;
            int cellHeight = getSpriteCellHeight(sprite = loadSprite(18));
            int cellWidth = getSpriteCellWidth(sprite);
            // Four sprite cells fill 216 pixels starting at x 12; with 48-pixel cells the gap is
            // (216 - 192) / 3 = 8, placing cells at 12, 68, 124 and 180 and ending at 228.
            int spacing = (216 - 4 * cellWidth) / 3;
            int baseY;
            // The bars fill the space between the last option row and the sprite row above the
            // footer, shifted by the same slide offset as the panel.
            int barHeight = (baseY = 320 - footerHeight - 8 - cellHeight + offset) - y - 2;
            // Each bar is two-thirds of a cell wide and centred on it; a 48-pixel cell gives a
            // 32-pixel bar inset by 8.
            int barWidth = 2 * cellWidth / 3;
            int barInset = (cellWidth - barWidth) / 2;
            int x = 12;
            for (int lane = 0; lane < 4; lane++) {
                drawSpriteCell(sprite, g, lane, x, baseY);
                int levelFixed;
                if (animTimer > 0) {
                    // The fraction animTimer / 300 mixes the new totals with the old ones held in
                    // displayedLevels, in 16.16.
                    levelFixed = lerp(currentLevels[lane] << 16, displayedLevels[lane] << 16, (animTimer << 16) / 300);
                } else {
                    levelFixed = displayedLevels[lane] << 16;
                }
                // levels range from -3 to 3, mapped onto the bar height
                drawBar(g, x + barInset, y, barWidth, barHeight, (barHeight - 2) * divFixed(levelFixed + 196608, 393216) >> 16, fade);
                x += spacing + cellWidth;
            }
        }
    }

    private static void updateSelection() {
        if (animTimer > 0) {
            animTimer -= Keys.getFrameTime();
        }
        if (animTimer <= 0) {
            // Once the timer runs out, the old totals are replaced by the new ones; the next key
            // press is handled only from this point.
            displayedLevels = currentLevels;
            animating = 0;
            int key;
            if ((key = Keys.pressedKey) == 1) {
                // Key 1 and key 2 move between the two rows through wrapPosition with range 0..2,
                // and start a 300-unit input pause with no fade.
                selectedRow = wrapPosition(selectedRow - 1, 0, 2);
                animTimer = 300;
                return;
            }
            if (key == 2) {
                selectedRow = wrapPosition(selectedRow + 1, 0, 2);
                animTimer = 300;
                return;
            }
            if (key == 4) {
                int option;
                // Remembers the old option so the first half of the animation can keep showing its
                // label.
                previousOption = option = categoryTargets[selectedRow];
                int count = getOptionCount();
                categoryTargets[selectedRow] = wrapPosition(option - 1, 0, count);
                // The new totals go into a fresh currentLevels, while displayedLevels still holds
                // the old ones for the bar transition.
                recomputeTotals();
                animating = 1;
                animTimer = 300;
                return;
            }
            if (key == 8) {
                int option;
                previousOption = option = categoryTargets[selectedRow];
                int count = getOptionCount();
                categoryTargets[selectedRow] = wrapPosition(option + 1, 0, count);
                recomputeTotals();
                animating = 1;
                animTimer = 300;
            }
        }
    }

    private static int createProgressScreen(int mode) {
        int slot = allocSlot(5);
        progressMode = mode;
        progressTime = 0;
        return slot;
    }

    private static void drawProgressPanel(Graphics g) {
        if (progressMode == 0) {
            // The bar is scaled to 210 pixels, so 5 of 10 draws 105; a zero progressMax draws an
            // empty bar instead of dividing by zero.
            int value = progressMax > 0 ? progressValue * 210 / progressMax : 0;
            fillRectColor(g, 0, 0, 240, 320, 16777215);
            drawImage(ensureImageLoaded(0), g, 120, 160, 3);
            // Mode 0 paints a full white 240x320 screen with image 0 centred and the bar at y 299.
            drawBevelBox(g, 15, 299, 210, 6, value, 491968, 7785976, 173033, 16777215);
            return;
        }
        if (progressMode == 1) {
            drawBackground(g);
            // Mode 1 scales to 218 pixels inside a 220-wide inset frame drawn over the normal
            // background.
            int value = progressMax > 0 ? progressValue * 218 / progressMax : 0;
            int pad = 3 + (panelHeight - 18) / 2;
            int boxY = pad + clampOffset(pad + 18 + headerOffset, colorAt(2));
            drawFrameButton(g, 4, boxY, 232, 18, 8);
            drawInsetFrame(g, 9, boxY + 5, 220, 8, value);
        }
    }

    private static void updateProgress() {
        progressTime += Keys.getFrameTime();
        // Each frame in which nothing is busy, the next loading step is started, so loading moves
        // on one step per idle frame.
        if (!isBusy(-1)) {
            continueLoading();
        }
    }

    private static int createListScreen(int callbackId) {
        int slot = allocSlot(2);
        // Clears the item arrays; initList or initListFull must run before the slot is drawn or
        // updated, as those read itemValues.length.
        itemNames = null;
        itemValues = null;
        setListHasImage(false);
        selectedIndex = 0;
        scrollPos = 0;
        buttonSlots[slot] = callbackId;
        return slot;
    }

    private static void setLabels(String[] names) {
        itemNames = names;
    }

    private static void setListHasImage(boolean hasImage) {
        listHasImage = hasImage;
        // The image, when present, takes its height plus 5 pixels off the list area.
        int height = getContentHeight(12) - 10;
        int listHeight;
        if (listHasImage) {
            listHeight = height - getImageHeight(ensureImageLoaded(1)) - 5;
        } else {
            listHeight = height;
        }
        // Rows are lineHeightPx tall with 2-pixel gaps and no gap after the last; 100 pixels at
        // line height 18 gives (100 + 2) / 20 = 5 rows.
        visibleRows = (listHeight + 2) / (lineHeightPx + 2);
    }

    private static int getVisibleCount() {
        return minInt(itemValues.length, visibleRows);
    }

    private static void initList(int slot, String[] names, int[] values) {
        // Every item starts enabled; initListWithFlags can be used instead to disable some.
        boolean[] enabled = new boolean[names.length];
        int i = names.length;
        while (--i >= 0)
            enabled[i] = true;
        initListWithFlags(slot, names, values, enabled);
    }

    private static void initListWithFlags(int slot, String[] names, int[] values, boolean[] enabled) {
        initListFull(slot, names, values, enabled, null, null);
    }

    private static void initListFull(int slot, String[] names, int[] values, boolean[] enabled, String[] subtexts, int[] extras) {
        itemNames = names;
        itemValues = values;
        itemEnabled = enabled;
        itemSubtexts = subtexts;
        itemExtras = extras;
        selectedIndex = 0;
        // Selection resets to the first item and the scroll jumps straight to place without
        // animating.
        scrollPos = computeScroll(slot);
    }

    private static void selectIndex(int slot, int index) {
        selectedIndex = index;
        scrollPos = computeScroll(slot);
    }

    private static int getSelectedIndex() {
        // Returns the stored index mapped into 0..length through wrapPosition, since the stored
        // value can leave that range.
        return wrapPosition(selectedIndex, 0, itemValues.length);
    }

    private static void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    private static void selectByValue(int slot, int value) {
        int i = itemValues.length;
        // Searches from the end; if no item has the value, the selection and scroll stay as they
        // were.
        while (--i >= 0) {
            if (itemValues[i] == value) {
                selectIndex(slot, i);
                break;
            }
        }
    }

    private static void drawList(int slot, Graphics g) {
        int scroll;
        int firstRow = (scroll = scrollPos) >> 16;
        // Keeps the drawn highlight inside the visible window: between firstRow + 1 and firstRow +
        // 2 when at least three rows fit, otherwise from firstRow, while scrolling catches up.
        int index = clampRange(selectedIndex, getVisibleCount() < 3 ? firstRow : firstRow + 1, firstRow + 2);
        int image = ensureImageLoaded(1);
        int top = getContentTop();
        int height = getContentHeight(12);
        int panelY = top + clampOffset(top + height, colorAt(2));
        // Same fade weight as the selector: item text is blended by min(2 * colorAt(8), 65536).
        int color = minInt(2 * colorAt(8), 65536);
        int innerY = panelY + 5;
        int innerHeight = height - 10;
        int listY;
        int listHeight;
        if (listHasImage) {
            listY = innerY + getImageHeight(image) + 5;
            listHeight = innerHeight - getImageHeight(image) - 5;
        } else {
            listY = innerY;
            listHeight = innerHeight;
        }
        int rowHeight = lineHeightPx;
        int rowsTop = listY;
        int rows;
        // Only as many rows as there are items are drawn, and the block is centred vertically in
        // the list area.
        int rowsHeight = (rows = minInt(itemValues.length, visibleRows)) * (rowHeight + 2) - 2;
        int rowsY = rowsTop + (listHeight - rowsHeight) / 2;
        // The fractional part of the scroll becomes a pixel offset: 1.5 rows (98304) with a
        // 20-pixel pitch gives firstRow 1 and scrollPx 10.
        int scrollPx = wrapPosition(scroll, 0, 65536) * (rowHeight + 2) >> 16;
        int slide = maxInt(2 * colorAt(4) - 65536, 0);
        int selectedY;
        int upperSlide = clampOffset((selectedY = rowsY - scrollPx + (index - firstRow) * (rowHeight + 2)) + headerOffset, slide);
        int lowerSlide = clampOffset(selectedY + rowHeight - panelY, slide);
        drawButtonFrame(g, 4, panelY + upperSlide, 232, selectedY - panelY + 2, 20, true);
        drawFrameButton(g, 4, selectedY + rowHeight + lowerSlide - 1, 232, panelY + height - (selectedY + rowHeight + lowerSlide) + 1, 12);
        // Clips the image to the panel's inner area, moved by the same slide as the upper frame.
        g.setClip(0, panelY + 5 + upperSlide, 240, innerHeight);
        if (listHasImage) {
            drawImage(image, g, 120, innerY + upperSlide, 17);
        }
        // Clips item drawing to the row block, so the extra row drawn below is cut off until
        // scrolling brings it into view.
        g.setClip(0, rowsY, 240, rowsHeight);
        int shift = rowsY - scrollPx;
        // Draws one row beyond the visible count so a partly scrolled row fills the bottom;
        // firstRow can be -1 because item 0 sits at scroll -1 row, and each index is mapped
        // through wrapPosition.
        for (int i = firstRow; i < firstRow + rows + 1; i++) {
            int m = wrapPosition(i, 0, itemValues.length);
            // Without an extras array only names are drawn; with one, subtexts and extras are read
            // too, so both must be given to initListFull together.
            if (itemExtras == null) {
                if (i == index) {
                    drawSelectedItem(g, shift, itemNames[m], color);
                } else if (itemEnabled[m]) {
                    drawItem(g, shift, itemNames[m], color);
                } else {
                    drawDimItem(g, shift, itemNames[m], color);
                }
            } else if (i == index) {
                drawSelectedItemPair(g, shift, itemSubtexts[m], itemNames[m], color, itemExtras[m]);
            } else if (itemEnabled[m]) {
                drawItemPair(g, shift, itemSubtexts[m], itemNames[m], color, itemExtras[m]);
            } else {
                drawDimItemPair(g, shift, itemSubtexts[m], itemNames[m], color, itemExtras[m]);
            }
            shift += rowHeight + 2;
        }
        // Restores the full-screen clip before the footer so later drawing is not cut off.
        g.setClip(0, 0, 240, 320);
        drawFooter(g, itemValues[wrapPosition(index, 0, itemValues.length)], 4);
    }

    // Moves to the previous or next enabled item, skipping disabled ones.
    private static void handleListKey(int slot, int keyCode) {
        int lk;
        // State 16 fires the selected item; 1 and 2 step back and forward.
        if ((lk = Keys.getKeyState(keyCode)) == 16) {
            activateItem(slot, 0);
            return;
        }
        if (lk == 1) {
            int step = 0;
            int m;
            do {
                step++;
                m = wrapPosition(selectedIndex - step, 0, itemValues.length);
            } while (!itemEnabled[m]);
            // If the search goes all the way round to the starting item, no other item is enabled
            // and the selection does not move.
            if (step != itemValues.length) {
                setSelectedIndex(selectedIndex - step);
                if (step > 1) {
                    // When disabled items were skipped, the scroll snaps to the new item instead
                    // of animating past the gap.
                    scrollPos = selectedIndex << 16;
                    return;
                }
            }
        } else if (lk == 2) {
            int step = 0;
            int m;
            do {
                step++;
                m = wrapPosition(selectedIndex + step, 0, itemValues.length);
            } while (!itemEnabled[m]);
            if (step != itemValues.length) {
                setSelectedIndex(selectedIndex + step);
                if (step > 1) {
                    scrollPos = selectedIndex << 16;
                }
            }
        }
    }

    private static boolean activateItem(int handle, int softKey) {
        if (softKey == 0) {
            // Only soft key 0 fires; the value is read at the normalised index, and the callback
            // is found through buttonSlots.
            dispatchAction(handle, itemValues[wrapPosition(selectedIndex, 0, itemValues.length)]);
            return true;
        }
        return false;
    }

    private static int computeScroll(int slot) {
        if (getVisibleCount() < 3) {
            // With at least three visible rows the target keeps one row above the selection, so
            // the highlight sits on the second row.
            return selectedIndex << 16;
        }
        return selectedIndex - 1 << 16;
    }

    private static void animateScroll(int slot) {
        if (getVisibleCount() < 3) {
            scrollPos = selectedIndex << 16;
            return;
        }
        int target = selectedIndex - 1 << 16;
        if (scrollPos < target) {
            // Moves 131072, two rows in 16.16, per 1000 units of frame time, clamped so it never
            // passes the target; a frame time of 50 moves 6553, about a tenth of a row.
            scrollPos += 131072 * Keys.getFrameTime() / 1000;
            scrollPos = minInt(scrollPos, target);
            return;
        }
        if (scrollPos > target) {
            scrollPos -= 131072 * Keys.getFrameTime() / 1000;
            scrollPos = maxInt(scrollPos, target);
        }
    }

    private static int createTextPanel(int callbackId) {
        return createLabeledPanel(callbackId, (String) null);
    }

    private static int createLabeledPanel(int callbackId, String label) {
        return createPanelFull(callbackId, label, null, -1);
    }

    private static int createPanelFull(int callbackId, String title, String subtitle, int icon) {
        int handle = allocSlot(3);
        int[] actions = softKeyActions[handle];
        // Both soft keys start with no action and the panel with no child; setItemValue and
        // attachChild fill them in later.
        softKeyActions[handle][1] = -1;
        actions[0] = -1;
        slotChildSlot[handle] = -1;
        // Title, subtitle and icon are static, so opening a new panel changes the heading drawn by
        // any panel already open.
        titleText = title;
        subtitleText = subtitle;
        titleIcon = icon;
        buttonSlots[handle] = callbackId;
        return handle;
    }

    private static void unlink(int slot) {
        if (slotChildSlot[slot] != -1) {
            popSlot(slotChildSlot[slot]);
            slotChildSlot[slot] = -1;
        }
    }

    private static void drawPanel(int slot, Graphics g) {
        drawBackground(g);
        if (titleText != null) {
            int color = blendColor(16777215, 2302755, colorAt(8));
            int font = ensureFont(63);
            if (titleIcon != -1) {
                // With an icon, the subtitle, title and icon are drawn together; without one only
                // the title text is drawn; titleWidth records the heading width either way.
                titleWidth = drawIconLabel(g, 120, 3, getFontHeight(font), subtitleText, titleText, color, titleIcon, font, 1);
            } else {
                g.setColor(color);
                drawString(font, g, titleText, 120, 3, 17);
                titleWidth = getStringWidth(font, titleText);
            }
        } else {
            titleWidth = 0;
        }

        if (slotChildSlot[slot] != -1) {
            // The child is painted after the heading, so it draws over the panel background.
            paintSlot(slotChildSlot[slot], g);
        }

        // Soft key 0's footer is drawn at position 4 and soft key 1's at position 8, and only when
        // an action is set.
        if (softKeyActions[slot][0] != -1) {
            drawFooter(g, softKeyActions[slot][0], 4);
        }

        if (softKeyActions[slot][1] != -1) {
            drawFooter(g, softKeyActions[slot][1], 8);
        }
    }

    private static void handlePanelKey(int slot, int keyCode) {
        if (!isBusy(-1)) {
            // The panel takes the fire key itself when it has no child or the child's kind is 6 or
            // higher; other children get the key first, and nothing reacts while a load is busy.
            if (Keys.getKeyState(keyCode) == 16 && (slotChildSlot[slot] == -1 || getSlotState(slotChildSlot[slot]) >= 6)) {
                activatePanelItem(slot, 0);
                return;
            }
            if (slotChildSlot[slot] != -1) {
                handleSlotKey(slotChildSlot[slot], keyCode);
            }
        }
    }

    private static void updatePanel(int slot) {
        if (slotChildSlot[slot] != -1) {
            updateSlot(slotChildSlot[slot]);
        }
    }

    private static boolean activatePanelItem(int slot, int index) {
        if (!isBusy(-1)) {
            // The child may claim the soft key; if it returns false, the panel's own action for
            // that index runs.
            if (slotChildSlot[slot] != -1 && trySlotAction(slotChildSlot[slot], index))
                return true;
            if (softKeyActions[slot][index] != -1) {
                dispatchAction(slot, softKeyActions[slot][index]);
            }
        }
        // Returns true even while busy or with no action set, so the key is always treated as
        // used.
        return true;
    }

    private static void setItemValue(int slot, int index, int value) {
        softKeyActions[slot][index] = value;
    }

    private static void attachChild(int slot, int child) {
        // Any old child is freed before replacing it, which also frees that child's own child when
        // it is a panel.
        if (slotChildSlot[slot] != -1) {
            popSlot(slotChildSlot[slot]);
            slotChildSlot[slot] = -1;
        }
        slotChildSlot[slot] = child;
    }

    /**
     * Gives four parallel arrays the same capacity, so an entry index is valid for all four.
     */
    private static int initBuffers(int capacity) {
        bufferCapacity = capacity;
        bufferCount = 0;
        bufferB = new int[bufferCapacity];
        bufferC = new int[bufferCapacity];
        bufferA = new int[bufferCapacity];
        bufferText = new String[bufferCapacity];
        bufferReady = true;
        bufferTop = 0;
        bufferHeight = 44;
        // The slot has kind 7, painted by drawMenu and updated by tickScroll.
        return allocSlot(7);
    }
}
