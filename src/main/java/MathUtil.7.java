/*
 * A MIDlet subclass that keeps one set of static state for several kinds of screen slot and routes
 * key presses, confirm or back actions, and per-frame updates to the handler for each slot's kind
 * in commandTypes. One kind runs the race: it turns key bits into actor flags, advances the
 * countdown and race clocks, moves and collides actors, steps a scripted tutorial and detects the
 * end of a round. Other kinds drive a scrolling list, a dialog with buttons, multi-tap text entry,
 * a timed event queue and a two-row option screen whose choices add up to four stat bars. The
 * option screen's update keeps animTimer, entryIndex, ballSpeeds and ballTrail in step with what
 * paintHud draws. At most one message slot is open at a time, and its handle sits in activeDialog.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MathUtil extends MIDlet {

    private static String[] texts = null;

    private static boolean busy;

    private static int mode;

    private static int bonusLevel;

    private static int level;

    private static int menuSelected;

    /**
     * Ring buffer of 64 pending event codes; goalCount is the read index and foulCount the write
     * index, so equal indices mean the queue is empty.
     */
    private static int[] eventQueue;

    private static int goalCount;

    private static int foulCount;

    private static int eventsProcessed;

    private static int x;

    private static int y;

    public static int gameMode;

    public static int cupLevel;

    /**
     * Accumulated timeFactor() ticks; during the countdown it sets how many phases have elapsed
     * (one per 800) and ends the countdown past 4000.
     */
    private static int cupPhase;

    private static int matchPhase;

    public static Racer[] actors;

    private static Racer[] effects;

    private static int currentCue;

    private static boolean finished;

    private static int choice;

    private static boolean hasSound;

    /**
     * Tutorial step; each step waits for its condition, shows a message and moves to the next
     * step.
     */
    private static int cursorRow;

    /**
     * Target race time (cupLevel units) that tutorial steps 10 and 13 wait for.
     */
    private static int cursorCol;

    /**
     * Reference value compared with the lead actor's energy at tutorial checkpoints; equality
     * counts as passing.
     */
    private static int carX;

    private static boolean dragging;

    private static int fieldHeight;

    private static int bottomPad;

    private static int bottomMargin;

    private static int boxY;

    private static int boxWidth;

    private static int arrowInset;

    private static int arrowY;

    private static int[] colorsB;

    private static int[] colorsC;

    /**
     * Kind of each slot, which picks the branch taken in onCommandPress, onCommandAction and
     * updateCommand.
     */
    private static final int[] commandTypes;

    /**
     * Per-slot argument passed back through invokeCommand; openScreen stores it.
     */
    private static int[] commandArgs;

    /**
     * Handle of the open message slot, or -1 when none is open.
     */
    private static int activeDialog;

    private static final int fontHeight;

    /**
     * Countdown in milliseconds for the option screen; 300 after each input, and inputs are
     * ignored until it reaches 0.
     */
    private static int animTimer;

    /**
     * Option value of the edited row before the last change, shown during the first half of the
     * fade.
     */
    private static int entryIndex;

    private static int animActive;

    private static final int[][] baseValues;

    private static final int[][][] passPatterns;

    private static final int[] scaleTable;

    /**
     * Chosen option (0 to 2) for each of the two option rows.
     */
    private static int[] pixelDeltas;

    private static int inputX;

    /**
     * Stat totals from before the last change; bars animate from these toward ballSpeeds.
     */
    private static int[] ballTrail;

    private static int[] ballSpeeds;

    private static int elapsedMs;

    private static boolean hasTitle;

    private static String[] itemLabels;

    private static boolean[] enabledItems;

    private static int[] itemCodes;

    private static int cursor;

    /**
     * Scroll position of the list in 16.16 fixed point, eased toward the cursor row each frame.
     */
    private static int lineOffset;

    /**
     * How many list rows fit in the content area, set by layoutRows.
     */
    private static int lineCount;

    /**
     * Slot forwarded to by a container slot, or -1 when it has none.
     */
    private static int[] childIndex;

    /**
     * Milliseconds left in the current scroll step of the timed list.
     */
    private static int menuIndex;

    private static int menuTop;

    /**
     * Animated top position of the timed list in 16.16 fixed point.
     */
    private static int levelPosition;

    private static int lockedCount;

    private static int menuPage;

    private static String[] dialogLines;

    private static String[] dialogButtons;

    private static int dialogChoice;

    private static final String[] keyChars;

    /**
     * Maximum length of the entered text; characters are appended only while the text is shorter.
     */
    private static int keyPressIndex;

    private static StringBuffer textBuffer;

    private static int caretPos;

    /**
     * Milliseconds since the last digit key, used to commit the pending character after one
     * second.
     */
    private static int idleMs;

    private static int blinkTimer;

    /**
     * Target scroll of the info text in 16.16 fixed point; defaultIndex trails it.
     */
    private static int infoX;

    private static int defaultIndex;

    private static boolean caretVisible;

    private static void onCommandPress(int index, int key) {
        // Only kinds 1, 2, 3, 4 and 6 react to raw key presses; other kinds ignore them.
        switch (commandTypes[index]) {
            case 2: {
                int action;
                // Action 16 on a list confirms the current row through handleSelectKey.
                if ((action = GameView.keyToAction(key)) == 16) {
                    handleSelectKey(index, 0);
                    return;
                }
                if (action == 1) {
                    // Loops forever if no item is enabled
                    int i1 = 0;
                    int next;
                    do {
                        i1++;
                        next = modPositive(cursor - i1, 0, itemCodes.length);
                    }
                    while (!enabledItems[next]);

                    // Walking the full length means the search came back to the current row, so
                    // the cursor stays put.
                    if (i1 != itemCodes.length) {
                        int tmp;
                        cursor = tmp = cursor - i1;
                        // Skipping over disabled rows snaps the scroll to the new row; a single
                        // step is left to the smooth easing in updateCommand.
                        if (i1 > 1) {
                            lineOffset = tmp << 16;
                            return;
                        }
                    }
                } else if (action == 2) {
                    int i1 = 0;
                    int next;
                    do {
                        i1++;
                        next = modPositive(cursor + i1, 0, itemCodes.length);
                    }
                    while (!enabledItems[next]);

                    if (i1 != itemCodes.length) {
                        int tmp;
                        cursor = tmp = cursor + i1;
                        if (i1 > 1) {
                            lineOffset = tmp << 16;
                        }
                    }
                }
                return;
            }
            case 1: {
                int action;
                // A select press is only recorded in menuSelected here; the race update reads it
                // as flag 8 on its next frame and then clears it.
                if (((action = GameView.keyToAction(key)) & 0x10) != 0) {
                    // While a message is up, select goes to the message instead of the race.
                    if (activeDialog != -1) {
                        updateFrame();
                        return;
                    }
                    menuSelected |= action;
                }
                return;
            }
            case 3: {
                // Nothing is forwarded while isFlagActive(-1) holds.
                if (!isFlagActive(-1)) {
                    if (GameView.keyToAction(key) == 16) {
                        // Select closes a container whose child is missing or of kind 6 or higher;
                        // other keys go to the child.
                        if (childIndex[index] == -1) {
                            stopSlot(index, 0);
                            return;
                        }
                        if (commandTypes[childIndex[index]] >= 6) {
                            stopSlot(index, 0);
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
                int action = GameView.keyToAction(key);
                // Button navigation only applies when the dialog has more than one line;
                // modPositive wraps the choice, so from the first button a step back lands on the
                // last.
                if (dialogLines != null && dialogLines.length > 1) {
                    if (action == 4) {
                        setMenuIndex(modPositive(dialogChoice - 1, 0, dialogButtons.length));
                        return;
                    }
                    if (action == 8 || action == 16) {
                        setMenuIndex(modPositive(dialogChoice + 1, 0, dialogButtons.length));
                    }
                }
                return;
            }
            case 4: {
                // digit keys cycle through the letters printed on them
                if (key >= 48 && key <= 57) {
                    // Key code 48 is '0', so key_index is the digit pressed.
                    int key_index = key - 48;
                    if (caretPos < textBuffer.length()) {
                        int k = 0;
                        while (true) {
                            // If the key's string were "abc" and the caret sat on 'b', the loop
                            // would find k = 1 and write 'c'; on 'c' it wraps back to 'a'.
                            if (k >= keyChars[key_index].length()) {
                                // the character under the caret belongs to another key: start a new one
                                if (textBuffer.length() < keyPressIndex) {
                                    textBuffer.append(keyChars[key_index].charAt(0));
                                }
                                advanceText();
                                break;
                            }
                            if (keyChars[key_index].charAt(k) == textBuffer.charAt(caretPos)) {
                                textBuffer.setCharAt(caretPos, keyChars[key_index].charAt(
                                        modPositive(k + 1, 0, keyChars[key_index].length())));
                                break;
                            }
                            k++;
                        }
                    } else if (textBuffer.length() < keyPressIndex) {
                        textBuffer.append(keyChars[key_index].charAt(0));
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
                    updateFrame();
                } else {
                    performAction(false);
                    startTransition(24, 257, 1);
                }
                return true;
            case 6:
                if (action == 0 && dialogLines != null && dialogLines.length > 1) {
                    setMenuIndex(modPositive(dialogChoice + 1, 0, dialogButtons.length));
                    return true;
                }
                return false;
            case 3:
                return stopSlot(index, action);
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
     * Per-frame update for a slot, driven by GameView.getFrameDelay() milliseconds since the last
     * frame.
     */
    private static void updateCommand(int index) {
        switch(commandTypes[index]) {
            case 5: {
                elapsedMs += GameView.getFrameDelay();

                // At most one queued event is handled per frame, and none while the flag is
                // active.
                if (isFlagActive(-1) || goalCount == foulCount) {
                    break;
                }

                handleCommand(eventQueue[goalCount]);
                eventsProcessed++;
                goalCount = (goalCount + 1) % 64;
                break;
            }
            case 1: {
                // An open message pauses the race: only the message scrolls.
                if (isMessageShown()) {
                    updateMenuScroll();
                    break;
                }
                if (!busy && !isFlagActive(-1)) {
                    int flags = 0;
                    // Left and right are exclusive (bit 4 wins over bit 8), while bit 2 and a
                    // pending select add their own flags.
                    if ((GameView.keyState & 4) != 0) {
                        flags = 1;
                    } else if ((GameView.keyState & 8) != 0) {
                        flags = 2;
                    }

                    if ((GameView.keyState & 2) != 0) {
                        flags |= 4;
                    }

                    if ((menuSelected & 0x10) != 0) {
                        flags |= 8;
                    }

                    // Clearing here makes one select press count for a single frame.
                    menuSelected = 0;

                    actors[0].parent.aiFlags = flags;
                    if (gameMode > 2) {
                        effects[0].aiFlags = 0;
                        effects[1].aiFlags = 0;
                    }
                    cupPhase += timeFactor();
                    if (currentCue == 1) {
                        // matchPhase catches up by at most one step per frame; at cupPhase 1700
                        // the target is 2.
                        if (matchPhase < cupPhase / 800) {
                            matchPhase++;
                        }
                        if (cupPhase > 4000) {
                            setMode(2);
                        }
                    } else if (currentCue == 2) {
                        // cupLevel is the race clock the tutorial compares against.
                        cupLevel += timeFactor();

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
                                        int order = actors[i].compareOrder(actors[j]);
                                        actors[i].collide(actors[j], order);
                                    }
                                }
                            }
                        }
                    }

                    // tutorial steps
                    String s;
                    // Track thresholds are whole units in 16.16 fixed point, so 30 * 65536 is 30
                    // units along the track.
                    if (gameMode == 1) {
                        if (cursorRow == 0) {
                            if (currentCue == 2) {
                                if (cupLevel >= 800) {
                                    showMessage(s = texts[136]);
                                    cursorRow = 1;
                                }
                            }
                        } else if (cursorRow == 1) {
                            if (actors[0].trackPos >= 30 * 65536) {
                                showMessage(s = texts[137]);
                                loadPlayerState();
                                cursorRow = 2;
                            }
                        } else if (cursorRow == 2) {
                            if (actors[0].trackPos >= 145 * 65536) {
                                // At a checkpoint, energy equal to carX advances the step;
                                // otherwise a message is shown, dragging is set and the step is
                                // kept.
                                if (actors[0].energy == carX) {
                                    showMessage(s = texts[138]);
                                    cursorRow = 3;
                                } else {
                                    showMessage(s = texts[139]);
                                    dragging = true;
                                }
                            }
                        } else if (cursorRow == 3) {
                            if (actors[0].trackPos >= 170 * 65536) {
                                showMessage(s = texts[140]);
                                loadPlayerState();
                                cursorRow = 4;
                            }
                        } else if (cursorRow == 4) {
                            if (actors[0].trackPos >= 235 * 65536) {
                                if (actors[0].energy == carX) {
                                    showMessage(s = texts[138]);
                                    cursorRow = 5;
                                } else {
                                    showMessage(s = texts[139]);
                                    dragging = true;
                                }
                            }
                        } else if (cursorRow == 5) {
                            if (actors[0].trackPos >= 250 * 65536) {
                                showMessage(s = texts[141]);
                                cursorRow = 6;
                            }
                        } else if (cursorRow == 6) {
                            if (actors[0].trackPos >= 260 * 65536) {
                                showMessage(s = texts[142]);
                                loadPlayerState();
                                cursorRow = 7;
                            }
                        } else if (cursorRow == 7) {
                            if (actors[0].trackPos >= 335 * 65536) {
                                if (actors[0].energy == carX) {
                                    showMessage(s = texts[138]);
                                    cursorRow = 8;
                                } else {
                                    showMessage(s = texts[139]);
                                    dragging = true;
                                }
                            }
                        } else if (cursorRow == 8) {
                            if (actors[0].trackPos >= 360 * 65536) {
                                showMessage(s = texts[143]);
                                actors[1].trackPos = actors[0].trackPos + 10 * 65536;
                                actors[1].speed = actors[0].speed / 2;
                                actors[1].setFlags(false, false);
                                loadPlayerState();
                                cursorRow = 9;
                            }
                        } else if (cursorRow == 9) {
                            if (actors[0].trackPos >= 460 * 65536) {
                                showMessage(s = texts[139]);
                                dragging = true;
                            }
                        } else if (cursorRow == 10) {
                            if (cupLevel >= cursorCol) {
                                showMessage(s = texts[138]);
                                actors[1].setFlags(true, true);
                                cursorRow = 11;
                            }
                        } else if (cursorRow == 11) {
                            if (actors[0].trackPos >= 460 * 65536) {
                                showMessage(s = texts[144]);
                                loadPlayerState();
                                cursorRow = 12;
                            }
                        } else if (cursorRow == 12) {
                            // Once energy falls below carX the step waits 2000 more clock units
                            // before the success message of step 13.
                            if (actors[0].energy < carX) {
                                cursorRow = 13;
                                cursorCol = cupLevel + 2000;
                            } else {
                                if (actors[0].trackPos >= (550 * 65536)) {
                                    showMessage(s = texts[139]);
                                    dragging = true;
                                }
                            }
                        } else if (cursorRow == 13) {
                            if (cupLevel >= cursorCol) {
                                showMessage(s = texts[138]);
                                cursorRow = 14;
                            }
                        } else if (cursorRow == 14) {
                            if (actors[0].trackPos >= (550 * 65536)) {
                                showMessage(s = texts[145]);
                                loadPlayerState();
                                cursorRow = 15;
                            }
                        } else if (cursorRow == 15) {
                            if (actors[0].parent.aiState == 3) {
                                showMessage(s = texts[146]);
                                cursorRow = 16;
                            } else if (actors[0].trackPos >= (640 * 65536)) {
                                showMessage(s = texts[139]);
                                dragging = true;
                            }
                        } else if (cursorRow == 16) {
                            if (actors[0].parent.aiState == 1) {
                                showMessage(s = texts[147]);
                                cursorRow = 17;
                            }
                        } else if (cursorRow == 17) {
                            if (actors[0].status() == 3) {
                                showMessage(s = texts[148]);
                                cursorRow = 18;
                            }
                        }
                    }

                    // Running out of energy ends the run; so does having neither boost nor speed
                    // left.
                    if (actors[0].energy <= 0) {
                        finished = true;
                        showMessage(texts[82]);
                    } else {
                        if (actors[0].boost <= 0 && actors[0].speed <= 0) {
                            finished = true;
                            showMessage(texts[83]);
                        }
                    }

                    if (isRoundOver()) {
                        if (mode == 2 || mode == 1) {
                            if (bonusLevel == 8) {
                                // In modes 1 and 2 with bonusLevel 8, a positive section bonus is
                                // shown as a time put in place of "%1" in the message text.
                                int r = getSectionBonus(level, actors[0].finishFrame);
                                if (r > 0) {
                                    s = formatTime(r);

                                    String s2 = replaceAll(texts[84], "%1", s);

                                    finished = true;

                                    showMessage(s2);
                                }
                            }
                        }

                        // The round is only resolved on a frame with no message open.
                        if (!isMessageShown()) {
                            resolveRound();
                        }
                    }
                }

                break;
            }
            case 6: {
                updateMenuScroll();
                break;
            }
            case 10: {
                // Input is taken only once the scroll has settled on its target.
                if (caretVisible && defaultIndex == infoX) {
                    int max = maxScroll() - visibleScroll();
                    if (GameView.keyState == 1) {
                        infoX = clamp(infoX - (1 << 16), 0, max);
                    } else if (GameView.keyState == 2) {
                        infoX = clamp(infoX + (1 << 16), 0, max);
                    }
                }

                // Scrolls three units per second; at a 50 ms frame, (3 << 16) * 50 / 1000 = 9830.
                int scrollMove = (3 << 16) * GameView.getFrameDelay() / 1000;
                if (defaultIndex < infoX) {
                    defaultIndex = min(defaultIndex + scrollMove, infoX);
                } else {
                    if (defaultIndex > infoX) {
                        defaultIndex = max(defaultIndex - scrollMove, infoX);
                    }
                }
                break;
            }
            case 7: {
                if (menuIndex > 0) {
                    int d = GameView.getFrameDelay();
                    menuIndex -= d;

                    // During a step the position moves one unit per 300 ms; at d = 50 that is (50
                    // << 16) / 300 = 10922.
                    if (levelPosition < menuTop << 16) {
                        levelPosition += (d << 16) / 300;
                    } else {
                        if (levelPosition > menuTop << 16) {
                            levelPosition -= (d << 16) / 300;
                        }
                    }
                }

                if (menuIndex <= 0) { // scroll the list
                    // When the step ends the position snaps to the row, so rounding never leaves
                    // it slightly off.
                    levelPosition = menuTop << 16;

                    int i2 = 0;
                    if (GameView.keyState == 1) {
                        i2 = -1;
                        menuIndex = 300;
                    } else {
                        if (GameView.keyState == 2) {
                            i2 = 1;
                            menuIndex = 300;
                        }
                    }
                    // The top row stays between 0 and menuPage - lockedCount, and never goes below
                    // 0.
                    menuTop = clamp(menuTop + i2, 0, Math.max(menuPage - lockedCount, 0));
                }
                break;
            }
            case 8: {
                if (animTimer > 0) {
                    animTimer -= GameView.getFrameDelay();
                }
                if (animTimer <= 0) {
                    // Kept before updateColorSums swaps in a fresh array, so ballTrail still holds
                    // the previous totals for the bar animation.
                    ballTrail = ballSpeeds;
                    animActive = 0;
                    if (GameView.keyState == 1) {
                        // Two rows, so moving up from row 0 wraps to row 1.
                        inputX = modPositive(inputX - 1, 0, 2);
                        animTimer = 300;
                    } else {
                        if (GameView.keyState == 2) {
                            inputX = modPositive(inputX + 1, 0, 2);
                            animTimer = 300;
                        } else {
                            if (GameView.keyState == 4) {
                                int pixel;
                                // The old option is saved in entryIndex before the row steps
                                // through options 0 to 2 with wraparound.
                                entryIndex = pixel = pixelDeltas[inputX];
                                pixelDeltas[inputX] = modPositive(pixel - 1, 0, 3);
                                updateColorSums();
                                animActive = 1;
                                animTimer = 300;
                            } else {
                                if (GameView.keyState == 8) {
                                    int pixel;
                                    entryIndex = pixel = pixelDeltas[inputX];
                                    pixelDeltas[inputX] = modPositive(pixel + 1, 0, 3);
                                    updateColorSums();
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
                    int j1 = cursor - 1 << 16;
                    if (lineOffset < j1) {
                        // (4 << 15) is two units, so the list moves two rows per second; at 50 ms
                        // that is 6553.
                        lineOffset += ((4 << 15) * GameView.getFrameDelay()) / 1000;
                        lineOffset = min(lineOffset, j1);
                    } else {
                        if (lineOffset > j1) {
                            lineOffset -= ((4 << 15) * GameView.getFrameDelay()) / 1000;
                            lineOffset = max(lineOffset, j1);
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
                blinkTimer += GameView.getFrameDelay();
                idleMs += GameView.getFrameDelay();
                if (idleMs > 1000) {
                    advanceText();
                }

                break;
            }
            default:
                break;
        }
    }

    private static void invokeCommand(int index, int action) {
        // Sends the slot's stored argument together with the action code.
        sendCommand(commandArgs[index], action);
    }

    private static void showMessage(String message) {
        // Closing the previous message first keeps at most one message slot open.
        dismissMessage();
        activeDialog = openMenuWith(null, new String[] { message }, 4, 2);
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
    private static int newPanel() {
        int index = allocSlot(1);
        activeDialog = -1;
        return index;
    }

    private static void resetSelection() {
        // Both option rows start on the middle option of 0 to 2.
        pixelDeltas[0] = 1;
        pixelDeltas[1] = 1;
    }

    /**
     * Returns a 16.16 factor: 1.0 plus (base + stat total) times the per-stat step; a sum of 2 and
     * a step of 1000 give 65536 + 2000 = 67536.
     */
    private static int computeScale(int index) {
        int ind2;
        if (hasSound) {
            ind2 = baseValues[3][index];
        } else {
            ind2 = baseValues[choice][index];
        }
        return 0x10000 + (ind2 + ballSpeeds[index]) * scaleTable[index];
    }

    private static void updateColorSums() {
        // A new array each time, so a reference held in ballTrail keeps the old totals.
        ballSpeeds = new int[4];
        int i2 = 4;
        do {
            if (--i2 < 0) {
                break;
            }
            ballSpeeds[i2] = 0;
        } while (true);

        // Each total is the sum over both rows of passPatterns[row][option][stat]; patterns
        // {1,0,-1,0} and {0,1,0,-1} give {1,1,-1,-1}.
        for (i2 = 2; --i2 >= 0; ) {
            int k2 = pixelDeltas[i2];
            int i3 = 4;
            while (--i3 >= 0) {
                ballSpeeds[i3] += passPatterns[i2][k2][i3];
            }
        }
    }

    private static void paintHud(Graphics g) {
        int hud_top = 3 + bottomPad + 3;
        int hud_h = getContentHeight();
        // Centers a boxY-wide box on a 176-pixel-wide screen.
        int margin = (176 - MathUtil.boxY) / 2;
        int spin_size = 2 * (boxWidth - 3);
        // progr reaches full once progressFor(8) is half done, and spinning_support only starts
        // rising after progressFor(4) passes half.
        int progr = min(2 * progressFor(8), 65536);
        int spinning_support = max(2 * progressFor(4) - 65536, 0);
        int hud_culled_y = scaledOffset(hud_top + hud_h, progressFor(2));
        int hud_menu = hud_top + hud_culled_y;
        int buttons_y = hud_menu + 8 + 5;
        int selected_y = buttons_y + inputX * (spin_size + 2);

        int tophat_menu = scaledOffset(selected_y + fieldHeight, spinning_support);
        int monocle_menu = scaledOffset(selected_y + spin_size - hud_menu, spinning_support);

        drawTabPanel(g, 3, hud_menu + tophat_menu, 170, selected_y - hud_menu + 2, 20, true);

        drawWidePanel(g, 3, selected_y + spin_size + monocle_menu - 1, 170,
                hud_menu + hud_h - (selected_y + spin_size + monocle_menu) + 1, 12);

        int row_y = buttons_y;
        // The rows and bars are drawn only until progr is full.
        if (progr < 65536) {
            // two option rows, each with a label and the chosen value
            for (int row = 0; row < 2; row++) {
                boolean selected;
                int option;
                // During the first 150 ms after a change the edited row still shows its old
                // option.
                if ((selected = inputX == row) && animActive != 0 && animTimer > 150) {
                    option = entryIndex;
                } else {
                    option = pixelDeltas[row];
                }

                String label = (new String[] { texts[149], texts[150] })[row];
                String value = (new String[][] { { texts[151], texts[152], texts[153] },
                        { texts[154], texts[155], texts[156] } })[row][option];
                int arrow_y = row_y + spin_size / 2;
                int font_h = getFontHeight(fontHeight);
                int label_color;
                int value_color;
                if (!selected) {
                    drawPanelFrame(g, margin, row_y, MathUtil.boxY, spin_size, progressFor(8));
                    value_color = label_color = blendColor(0, 0xF80303, progressFor(8));
                } else {
                    label_color = blendColor(0xFFFFFF, 0, progressFor(8));
                    if (animActive != 0) {
                        if (animTimer > 150) {
                            // The value's blend factor rises from 0 to 1 over the first 150 ms,
                            // then falls back to 0 over the last 150 ms while the new option is
                            // shown.
                            value_color = blendColor(0xFFFFFF, 0, (300 - animTimer << 16) / 150);
                        } else {
                            value_color = blendColor(0xFFFFFF, 0, (animTimer << 16) / 150);
                        }
                    } else {
                        value_color = label_color;
                    }
                }
                int text_y = row_y + 3;
                g.setColor(label_color);
                drawString(fontHeight, g, label, 88, text_y, 17);

                g.setColor(value_color);
                drawString(fontHeight, g, value, 88, text_y + font_h, 17);

                drawArrow(g, margin + arrowInset, 1, arrow_y, arrowY, selected, progr);
                drawArrow(g, margin + MathUtil.boxY - arrowInset, -1,
                        arrow_y, arrowY, selected, progr);
                row_y += spin_size + 2;
            }
            row_y += 6;
            int buttons_sprite = ensureSheet(24);
            int carousel_menu = getSheetCellHeight(buttons_sprite);
            int carousel_btn = getSheetCellWidth(buttons_sprite);
            // Spreads four icons over 154 pixels with three equal gaps; 30-pixel icons give (154 -
            // 120) / 3 = 11.
            int gap = (154 - carousel_btn * 4) / 3;
            int icon_y = 206 - bottomMargin - 8 - carousel_menu + hud_culled_y;
            int bar_h = icon_y - row_y - 2;
            int bar_w = carousel_btn * 2 / 3;
            int bar_inset = (carousel_btn - bar_w) / 2;
            int icon_x = 11;

            // four stat bars with their icons below
            for (int stat = 0; stat < 4; stat++) {
                drawSheetCell(buttons_sprite, g, stat, icon_x, icon_y);
                int level_value;
                if (animTimer > 0) {
                    // Blends the new and previous totals by the fraction of the 300 ms timer still
                    // left.
                    level_value = lerpFixed(ballSpeeds[stat] << 16, ballTrail[stat] << 16, (animTimer << 16) / 300);
                } else {
                    level_value = ballTrail[stat] << 16;
                }
                // Maps totals from -3 to +3 onto 0 to 1 of the inner bar height; a total of 0
                // fills half the bar and -3 fills none.
                int fill_h = (bar_h - 2) * divideFixed(level_value + 196608, 393216) >> 16;
                int left = icon_x + bar_inset;
                int mid = left + bar_w / 2;
                drawVerticalFrame(g, left, row_y, bar_h, 1, blendColor(colorsB[0], 0xF80303, progr));
                drawVerticalFrame(g, left + 1, row_y, bar_h, 1, blendColor(colorsB[1], 0xF80303, progr));
                drawVerticalFrame(g, left + 2, row_y, bar_h, 1, blendColor(colorsB[2], 0xF80303, progr));
                drawVerticalFrame(g, left + 3, row_y, bar_h, 0, blendColor(colorsB[3], 0xF80303, progr));
                fillRectColor(g, left + 4, row_y, mid - left - 4, bar_h, blendColor(colorsB[4], 0xF80303, progr));
                fillRectColor(g, mid, row_y, left + bar_w - 3 - mid, bar_h, blendColor(colorsB[5], 0xF80303, progr));
                drawVerticalFrame(g, left + bar_w - 3, row_y, bar_h, 0, blendColor(colorsB[6], 0xF80303, progr));
                drawVerticalFrame(g, left + bar_w - 2, row_y, bar_h, -1, blendColor(colorsB[7], 0xF80303, progr));
                drawVerticalFrame(g, left + bar_w - 1, row_y, bar_h, -1, blendColor(colorsB[8], 0xF80303, progr));
                // An empty fill draws no lines, so a zero-height bar shows only its frame.
                if (fill_h > 0) {
                    int fill_top = row_y + bar_h - fill_h - 1;
                    int fill_bottom = row_y + bar_h - 2;
                    drawLineColor(g, left + 1, fill_top, left + 1, fill_bottom, blendColor(colorsC[0], 0xF80303, progr));
                    drawLineColor(g, left + 2, fill_top, left + 2, fill_bottom, blendColor(colorsC[1], 0xF80303, progr));
                    drawLineColor(g, left + 3, fill_top, left + 3, fill_bottom, blendColor(colorsC[2], 0xF80303, progr));
                    fillRectColor(g, left + 4, fill_top, mid - left - 4, fill_h, blendColor(colorsC[3], 0xF80303, progr));
                    fillRectColor(g, mid, fill_top, left + bar_w - 3 - mid, fill_h, blendColor(colorsC[4], 0xF80303, progr));
                    drawLineColor(g, left + bar_w - 3, fill_top, left + bar_w - 3, fill_bottom, blendColor(colorsC[5], 0xF80303, progr));
                    drawLineColor(g, left + bar_w - 2, fill_top, left + bar_w - 2, fill_bottom, blendColor(colorsC[6], 0xF80303, progr));
                }
                icon_x += gap + carousel_btn;
            }
        }
    }

    /**
     * Allocates a kind 2 list slot with no items yet; the caller must supply items before
     * visibleCount runs, as it reads itemCodes.length.
     */
    private static int openScreen(int param) {
        int handle = allocSlot(2);
        itemLabels = null;
        itemCodes = null;
        layoutRows(false);
        cursor = 0;
        lineOffset = 0;
        commandArgs[handle] = param;
        return handle;
    }

    private static void layoutRows(boolean lockMenu) {
        hasTitle = lockMenu;
        // Content height less 5 pixels of padding top and bottom, and also the title image and its
        // gap when a title is shown.
        int menu_h = getContentHeight() - 5 - 5;
        if (hasTitle) {
            menu_h -= getImageHeight(loadImage(1)) + 5;
        }
        // Each row is boxWidth high with a 2-pixel gap, and the last row needs no gap; 100 pixels
        // with boxWidth 18 fit 102 / 20 = 5 rows.
        lineCount = (menu_h + 2) / (boxWidth + 2);
    }

    private static int visibleCount() {
        return min(itemCodes.length, lineCount);
    }

    /**
     * Same as setItems but with every row enabled, so cursor searches over the rows always stop.
     */
    private static void showOptions(int handle, String[] labels, int[] ids) {
        boolean[] enabled = new boolean[labels.length];
        for (int i1 = labels.length; --i1 >= 0; ) {
            enabled[i1] = true;
        }
        setItems(handle, labels, ids, enabled);
    }
}
