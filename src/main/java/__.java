/*
 * Runs the game's menus, result tables and race setup from static state, driven by handleCommand.
 * handleCommand takes a screen id and a command id, and either builds the next screen directly or
 * queues a command for screen 24, whose branch is the dispatcher for those queued commands. Each
 * screen builder follows the same steps: allocate a text box, attach a menu or table to it with
 * setSlotTimer, set its slot values, then install it with startTransition, which frees the slot
 * shown before it. The ranking screens read racers from actors, nodes and childNodes, and flag the
 * player's row so the table scrolls to it. Race setup places each racer whose parent kind is 1 on
 * a start grid from kitAccents before loadScene.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Game MIDlet: holds the menu, screen and race flow state.
 */
public class __ extends MIDlet {
    /**
     * Instance used on exit: handleCommand calls destroyApp(false) on it and then passes it to
     * WRAPPER.exit.
     */
    private static __ app;
    /** Localized UI texts. */
    private static String[] texts = null;
    /**
     * Cleared whenever a race, a mode or a restored car state starts; the shown code only writes
     * false.
     */
    private static boolean busy;
    /** Current game mode, chosen from the start menu. */
    private static int mode;
    /**
     * Flow stage code; command 200 dispatches on it to choose which screen to rebuild, and leaving
     * the settings menu returns to the level menu when it is non-zero and to the main menu when it
     * is 0.
     */
    private static int bonusLevel;
    /** Current stage index. */
    private static int level;
    /**
     * Set on screen 5 from the command id minus 150, just before initNodes.
     */
    private static int bonusCount;
    /**
     * Racer entities; nodes[0].parent supplies the player's score in showRankTitle, and the grid
     * code visits them through order.
     */
    private static Entity[] nodes;
    /**
     * Entities attached to the nodes; each carries a slot (0-10) and a lapCount that the totals
     * and place screens read.
     */
    private static Entity[] childNodes;
    /** Finishing order, as indices into the racers. */
    private static int[] order;
    /**
     * Screen argument that commands 272 and 273 pass to their ranking builders.
     */
    private static int index;
    public static Random random;
    /**
     * Receives the duration argument of every startTransition call.
     */
    private static int pageIndex;
    /**
     * Set together with pendingTimer and pendingState: 500, 500 and 1 for an animated switch, all
     * 0 for an immediate one.
     */
    private static int transitionDuration;
    private static int pendingState;
    private static int pendingTimer;
    private static int cursorX2;
    private static int cursorY2;
    /**
     * Racers read by the rankings through their parent; actors[0] is the car whose state command
     * 23 restores.
     */
    public static Entity[] actors;
    /**
     * When non-zero, confirming on screen 21 queues command 214 instead of returning to the main
     * menu.
     */
    private static int currentCue;
    private static String[] languageNames;
    /** Currently selected language (0-4). */
    private static int languageIndex;
    private static boolean musicOn;
    private static boolean soundOn;
    /**
     * Replaced by the text typed into textBuffer on screen 4, and then written out with
     * saveSettings.
     */
    private static String playerName;
    /** Grid start value per stage. */
    private static int[] kitAccents;
    /**
     * Set to 0 when a quick race starts and restored from dragIndex by command 23.
     */
    private static int currentDragIndex;
    /**
     * carX, carY and carZ are copied back into actors[0] by command 23, as energy, boost and the
     * third control value.
     */
    private static int carX;
    private static int carY;
    private static int carZ;
    private static int dragIndex;
    private static boolean dragging;
    /**
     * Command ids paired with the three settings labels when refreshMenuItems updates the open
     * menu.
     */
    private static final int[] menuRows;
    /**
     * Selected row saved whenever screen 2 handles a command.
     */
    private static int cursorRow;
    /**
     * Selected row saved whenever screen 3 handles a command.
     */
    private static int outcome;
    /**
     * Selected row on screen 20; reset to 0 by commands 1, 5 and 40.
     */
    private static int halfTime;
    /**
     * Id of the settings menu created by command 252; refreshMenuItems and the language toggle
     * address this menu.
     */
    private static int menuId;
    /**
     * Reset to 0 when the settings menu is closed with command 1.
     */
    private static int counter;
    /**
     * Element 0 holds the slot on show, or -1 for none; startTransition frees the old slot before
     * storing the new one, so only one slot is active at a time.
     */
    private static int[] activeSlot;
    /** Labels of the settings menu. */
    private static String[] itemLabels;
    /** Command ids of the items of the active menu. */
    private static int[] itemCodes;
    /** Per-row highlight flags of the active table. */
    private static int[] menuFlags;
    /**
     * Text typed on the name screen; screen 4 reads it with command 7.
     */
    private static StringBuffer textBuffer;
    /**
     * iconStepsA gives the banner color and iconStepsB the icon; both are indexed by place - 1 for
     * places 1 to 3, and by 3 for any lower place.
     */
    private static final int[] iconStepsA;
    private static final int[] iconStepsB;
    /**
     * title, titleColor, iconId and panelIcon are written by showRankTitle for the banner screen
     * it opens.
     */
    private static String title;
    private static int titleColor;
    private static int iconId;
    private static int panelIcon;

    /**
     * Shows the finishing order with each racer's gap to the winner.
     */
    private static void showTimeRanking(int screen) {
        int box;
        // Box id 10 with caption texts[46], holding a three-column table: position, name, gap.
        setSlotTimer(box = allocTextBox(10, texts[46], null, -1), initTable(3));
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
            Entity driver = actors[finishOrder[row]].parent;
            setCell(row, 0, Integer.toString(row + 1), -1);
            setCell(row, 1, driver.label, -1);
            String gap;
            // A clear car shows "--.--" and leaves lastSeconds and lastHundredths alone, so the
            // next timed row is still checked against the last shown gap.
            if (driver.car.isClear()) {
                gap = "--.--";
            } else {
                // The gap is in thousandths of a second: the finishFrame difference from the
                // winner, divided by 5 in modes 0-2 and by 1 above them. For example, a difference
                // of 61725 in mode 1 gives 12345, which shows as +12.34.
                int delta = (driver.car.finishFrame - actors[finishOrder[0]].finishFrame) / (mode > 2 ? 1 : 5);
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
                menuFlags[row] = 0;
            } else {
                menuFlags[row] = 1;
                playerRow = row;
            }
        }
        // Scrolls so the player's row is visible when the screen opens.
        scrollTableTo(playerRow);
        setSlotValue(box, 0, 0);
        setSlotValue(box, 1, 6);
        // A non-zero screen gives the 500-tick animated switch.
        startTransition(box, screen);
    }

    /**
     * Shows the racers ranked by their score.
     */
    private static void showScoreRanking(int screen) {
        int box = allocTextBox(11, texts[47], null, -1);
        int[] indices = new int[actors.length];
        int[] scores = new int[actors.length];
        // A racer's score is its parent's lapCount, kept next to the actor index so the indices
        // can be sorted by it.
        int i = actors.length;
        while (--i >= 0) {
            scores[i] = actors[i].parent.lapCount;
            indices[i] = i;
        }
        // sortIndicesByValue reorders indices by the matching scores, and the rows below take the
        // entries in reverse, so the entry sorted last fills row 0.
        sortIndicesByValue(indices, scores);
        setSlotTimer(box, initTable(3));
        setColumnTitle(0, texts[43], 8);
        setColumnTitle(1, texts[44], 4);
        setColumnTitle(2, texts[48], 8);
        setRowCount(indices.length);
        int playerRow = 0;
        int row = indices.length;
        // Rows are filled from the bottom up, so playerRow ends on the smallest row of any player
        // entry.
        while (--row >= 0) {
            Entity driver = actors[indices[indices.length - row - 1]].parent;
            setCell(row, 0, Integer.toString(row + 1), -1);
            setCell(row, 1, driver.label, -1);
            setCell(row, 2, Integer.toString(driver.lapCount), -1);
            if (driver.kind != 0) {
                menuFlags[row] = 0;
                continue;
            }
            menuFlags[row] = 1;
            playerRow = row;
        }
        scrollTableTo(playerRow);
        setSlotValue(box, 0, 0);
        setSlotValue(box, 1, 1);
        startTransition(box, screen);
    }

    /**
     * Shows the score totals summed per slot.
     */
    private static void showCategoryTotals(int screen) {
        int box = allocTextBox(12, texts[49], null, -1);
        // Eleven fixed slots; every childNodes slot must be 0-10, or the totals array index goes
        // out of range.
        int[] slots = new int[11];
        int[] totals = new int[11];
        for (int i = 0; i < childNodes.length; i++) {
            // Example: two children in slot 4 with lapCount 10 and 7 give totals[4] = 17.
            totals[childNodes[i].slot] += childNodes[i].lapCount;
        }
        int s = 11;
        while (--s >= 0) {
            slots[s] = s;
        }
        // Slot ids are sorted by their totals, and then shown in reverse order, as in the score
        // ranking.
        sortIndicesByValue(slots, totals);
        setSlotTimer(box, initTable(3));
        setColumnTitle(0, texts[43], 8);
        setColumnTitle(1, texts[50], 4);
        setColumnTitle(2, texts[48], 8);
        setRowCount(slots.length);
        int playerRow = 0;
        int row = slots.length;
        while (--row >= 0) {
            setCell(row, 0, Integer.toString(row + 1), -1);
            setCell(row, 1, getLabel(slots[slots.length - row - 1]), -1);
            setCell(row, 2, Integer.toString(totals[slots[slots.length - row - 1]]), -1);
            // Highlights the row whose slot id equals getLevelScore().
            if (slots[slots.length - row - 1] != getLevelScore()) {
                menuFlags[row] = 0;
                continue;
            }
            menuFlags[row] = 1;
            playerRow = row;
        }
        scrollTableTo(playerRow);
        setSlotValue(box, 0, 0);
        setSlotValue(box, 1, 1);
        startTransition(box, screen);
    }

    /**
     * Shows the player's final place with its banner.
     */
    private static void showRankTitle(int screen) {
        int box = allocTextBox(13, texts[51], null, -1);
        // Place is 1 plus the number of children with a strictly higher lapCount, so ties share a
        // place. For example, with scores 30, 25 and 25 and a player score of 25, the place is 2.
        int place = 1;
        int playerScore = nodes[0].parent.lapCount;
        int i = childNodes.length;
        while (--i >= 0) {
            if (childNodes[i].lapCount > playerScore) {
                place++;
            }
        }
        // Puts the place number into the "%1" marker of the banner text.
        String text = replaceAll(texts[52], "%1", Integer.toString(place));
        int color;
        int icon;
        if (place <= 3) {
            color = iconStepsA[place - 1];
            icon = iconStepsB[place - 1];
        } else {
            color = iconStepsA[3];
            icon = iconStepsB[3];
        }
        // Opens screen 9 first, then stores the banner fields. The sheet lookup below reads
        // titleColor, so it must already be set.
        int screenId = openScreen(9);
        title = text;
        titleColor = color;
        iconId = icon;
        panelIcon = 44;
        int sheetHeight = getSheetCellHeight(ensureSheet(titleColor));
        // Centers the text vertically. For example, a content height of 200 and a sheet cell
        // height of 40 give a top of (200 - 10 - 40) / 2 = 75.
        int top = (getContentHeight() - 10 - sheetHeight) / 2;
        layoutText(title, 158, top, 1);
        setSlotTimer(box, screenId);
        setSlotValue(box, 0, 0);
        setSlotValue(box, 1, 1);
        startTransition(box, screen);
    }

    /**
     * Builds the settings menu entries from the current setting values.
     * @param rebuild if true, only the stored labels are replaced; otherwise the open menu is updated
     */
    private static void refreshMenuItems(boolean rebuild) {
        // Each label joins a setting caption with texts[54] or texts[55] for the on/off state, or
        // with the current language name.
        String[] items = {
            showDialogText(texts[53], soundOn ? texts[54] : texts[55]),
            showDialogText(texts[56], musicOn ? texts[54] : texts[55]),
            showDialogText(texts[57], languageNames[languageIndex])
        };

        // The toggles on screen 16 pass true, so only itemLabels changes there; command 252 passes
        // false, which fills the newly created menu with these labels and the menuRows ids.
        if (rebuild) {
            itemLabels = items;
        } else {
            openMenuWithLabels(menuId, items, menuRows);
        }
    }

    /**
     * Shows a dialog with a caption and a single text block.
     */
    private static void showSimpleDialog(int id, String caption, String message, int duration) {
        int box = allocTextBox(id, caption, null, -1);
        // A menu with no headers and a single text block, attached to the box.
        setSlotTimer(box, openMenu(null, new String[]{message}));
        setSlotValue(box, 0, 2);
        setSlotValue(box, 1, 3);
        startTransition(box, duration);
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

        int menu = openMenu(headers, pages);
        setSlotTimer(box, menu);
        setSlotValue(box, 1, 1);
        startTransition(box, 8);
    }

    /**
     * Maps a category to one of the five sheet cells, 0-4. Categories 3, 4, 8 and 15 share cell 2,
     * and every unlisted category, such as 2, 5 or 7, uses cell 3.
     */
    private static int mapCategory(int category) {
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
    private static void startTransition(int slotIndex, int duration) {
        // Any non-zero duration gives a 500-tick transition; the duration value itself is stored
        // only in pageIndex.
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
            pageIndex = duration;
            transitionDuration = ticks;
            pendingTimer = ticks;
            pendingState = 1;
        } else {
            pageIndex = duration;
            transitionDuration = 0;
            pendingTimer = 0;
            pendingState = 0;
        }
    }

    /**
     * Central command handler for menu actions, keyed by screen and command id.
     */
    private static void handleCommand(int screen, int commandId) {
        // Each branch handles one screen id. queueCommand(24, id, n) posts the id to the screen 24
        // branch below, which builds the matching screen.
        if (screen == 2) {
            cursorRow = getSelectedIndex();
            if (commandId != 10) {
                if (commandId == 12) {
                    queueCommand(24, 252, 12);
                    return;
                }
                if (commandId == 13) {
                    queueCommand(24, 250, 12);
                    return;
                }
                if (commandId == 14) {
                    queueCommand(24, 251, 12);
                    return;
                }
                // Any command not listed goes to 253, which opens the dialog with id 23; on screen
                // 23, command 2 exits the app.
                queueCommand(24, 253, 12);
            } else {
                queueCommand(24, 264, 12);
            }
        } else if (screen == 23) {
            if (commandId == 2) {
                // Sounds are stopped before the app is destroyed and handed to WRAPPER.exit.
                stopAllSounds();
                app.destroyApp(false);
                WRAPPER.exit(app);
            } else {
                queueCommand(24, 255, 12);
            }
        } else if (screen == 3) {
            outcome = getSelectedIndex();
            // Quick race: mode 0 at stage 17 with two fresh nodes, two attached children in slots
            // 0 and 1, and a fixed order. Queued command 212 then takes its default branch,
            // loadScene(1, ...).
            if (commandId == 20) {
                mode = 0;
                bonusLevel = 10;
                busy = false;
                level = 17;
                rollOutcome(17);
                nodes = new Entity[2];
                nodes[0] = new Entity();
                nodes[1] = new Entity();
                nodes[0].reset();
                nodes[1].reset();
                childNodes = new Entity[2];
                childNodes[0] = new Entity();
                childNodes[1] = new Entity();
                childNodes[0].attach(0, nodes[0], "", 0);
                childNodes[1].attach(1, nodes[1], "", 1);
                order = new int[2];
                order[0] = 0;
                order[1] = 1;
                currentDragIndex = 0;
                dragging = false;
                queueCommand(24, 212, 2);
            } else if (commandId == 21) {
                mode = 1;
                busy = false;
                resetSelection();
                showScreen1();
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
                    queueCommand(24, 277, 12);
                } else {
                    startGame();
                }
            } else if (commandId == 1) {
                queueCommand(24, 255, 12);
            }
        } else if (screen == 4) {
            if (commandId == 7) {
                String name = textBuffer.toString();
                if (playerName != name) {
                    playerName = name;
                    saveSettings();
                }
                showScreen2();
            }
        } else if (screen == 5) {
            if (commandId == 6) {
                queueCommand(24, 257, 2);
            } else {
                // Choice commands start at 150; for example, command 153 sets bonusCount to 3.
                // Mode 2 skips screen 3 and goes straight to screen 4.
                commandId -= 150;
                bonusCount = commandId;
                initNodes();
                if (mode != 2) {
                    showScreen3();
                } else {
                    showScreen4();
                }
            }
        } else if (screen == 6) {
            if (commandId == 1) {
                if (bonusLevel == 3) {
                    showScreen2();
                }
            } else {
                // Stage commands start at 100; for example, command 105 selects stage 5 and rolls
                // its outcome.
                commandId -= 100;
                level = commandId;
                rollOutcome(commandId);
                showScreen4();
            }
        } else if (screen == 7) {
            if (commandId == 0) {
                // Value 6 marks this path. Screen 8 later checks it to choose grid command 213,
                // which orders the start grid by score, instead of 212.
                bonusLevel = 6;
                queueCommand(24, 268, 12);
            } else if (commandId == 6) {
                queueCommand(24, 257, 2);
            } else if (commandId == 1) {
                showScreen3();
            }
        } else if (screen == 8) {
            if (commandId == 0) {
                // Applies the four computeScale values to the player's node before the race is
                // queued.
                nodes[0].init(computeScale(0), computeScale(1), computeScale(2), computeScale(3));
                if (bonusLevel != 6) {
                    bonusLevel = 8;
                    queueCommand(24, 212, 2);
                } else {
                    bonusLevel = 9;
                    queueCommand(24, 213, 2);
                }
            } else if (commandId == 1) {
                if (bonusLevel != 6) {
                    showScreen11();
                } else {
                    showScreen4();
                }
            }
        } else if (screen == 9) {
            if (commandId == 0) {
                bonusLevel = 5;
                queueCommand(24, 268, 12);
            } else if (commandId == 6) {
                queueCommand(24, 257, 2);
            }
        } else if (screen == 10) {
            if (commandId == 0) {
                if (mode != 2) {
                    bonusLevel = 0;
                    queueCommand(24, 255, 12);
                } else {
                    showScreen13();
                }
            } else if (commandId == 6) {
                queueCommand(24, 257, 2);
            }
        } else if (screen == 11) {
            if (commandId == 0) {
                showScreen14();
            } else if (commandId == 1) {
                showScreen12();
            }
        } else if (screen == 12) {
            if (commandId == 0) {
                // Stage 16 is the last one: after it, bonusLevel 15 and command 276 show the final
                // place banner; any earlier stage moves on to the next.
                if (level != 16) {
                    level++;
                    rollOutcome(level);
                    showScreen4();
                } else {
                    bonusLevel = 15;
                    queueCommand(24, 276, 12);
                }
            } else if (commandId == 1) {
                showScreen13();
            }
        } else if (screen == 13) {
            if (commandId == 0) {
                bonusLevel = 0;
                queueCommand(24, 255, 12);
            } else if (commandId == 1) {
                showScreen14();
            }
        } else if (screen == 16) {
            if (commandId == 1) {
                saveSettings();
                counter = 0;
                // Leaving settings returns to the level menu when a flow stage is set, and to the
                // main menu otherwise.
                if (bonusLevel != 0) {
                    queueCommand(24, 258, 12);
                } else {
                    queueCommand(24, 255, 12);
                }
            } else if (commandId == 30) {
                toggleSound();
                refreshMenuItems(true);
            } else if (commandId == 33) {
                musicOn = !musicOn;
                refreshMenuItems(true);
                vibrateIfDue();
            } else if (commandId == 34) {
                // Cycles through the five languages, so index 4 wraps to 0.
                loadStrings((languageIndex + 1) % 5);
                refreshMenuItems(true);
                int menu = menuId;
                // Searches itemCodes from the end for command 34, so the language row keeps the
                // selection after the menu is rebuilt.
                int row = itemCodes.length - 1;

                // keep the language item selected after the labels change
                while (row >= 0) {
                    if (itemCodes[row] == 34) {
                        setSelected(menu, row);
                        break;
                    }
                    --row;
                }
            }
        } else if (screen == 17) {
            queueCommand(24, 255, 8);
        } else if (screen == 18) {
            queueCommand(24, 255, 8);
        } else if (screen == 0) {
            // Language commands are 51-55, from the menu built by command 263; for example, 53
            // selects language 2.
            commandId -= 51;
            loadStrings(commandId);
            saveSettings();
            queueCommand(24, 249, 12);
        } else if (screen == 20) {
            halfTime = getSelectedIndex();
            // Commands 1 and 5 resume. Above mode 2 they return without queueing anything;
            // otherwise command 200 rebuilds the screen for the current flow stage.
            if (commandId != 1 && commandId != 5) {
                if (commandId == 12) {
                    queueCommand(24, 252, 12);
                } else if (commandId == 13) {
                    queueCommand(24, 259, 12);
                } else if (commandId == 40) {
                    halfTime = 0;
                    queueCommand(24, 260, 2);
                }
            } else {
                halfTime = 0;
                if (mode > 2) {
                    return;
                }
                queueCommand(24, 200, 2);
            }
        } else if (screen == 22) {
            queueCommand(24, 258, 12);
        } else if (screen == 1) {
            if (commandId == 2) {
                toggleSound();
            }
            queueCommand(24, 255, 12);
        } else if (screen == 21) {
            if (commandId == 2) {
                bonusLevel = 0;
                if (currentCue != 0) {
                    queueCommand(24, 214, 1);
                } else {
                    queueCommand(24, 255, 8);
                }
            } else {
                queueCommand(24, 257, 2);
            }
        } else if (screen == 14) {
            if (commandId == 2) {
                loadCareer();
                bonusLevel = 4;
                mode = 2;
                queueCommand(24, 200, 2);
            } else if (commandId == 3) {
                queueCommand(24, 278, 12);
            }
        } else if (screen == 15) {
            if (commandId == 2) {
                startGame();
            } else if (commandId == 3) {
                queueCommand(24, 264, 12);
            }
        } else if (screen == 24) {
            // Dispatcher for commands queued with queueCommand(24, ...).
            if (commandId == 255) {
                buildSettingsMenu(12);
            } else if (commandId == 264) {
                buildSoundMenu(12);
            } else if (commandId == 279) {
                setSelection(61);
                buildSoundMenu(2);
            } else if (commandId == 265) {
                buildNameMenu(12);
            } else if (commandId == 269) {
                buildRankMenu(12);
            } else if (commandId == 266) {
                buildFinishScreen(12);
            } else if (commandId == 267) {
                buildLapScreen(12);
            } else if (commandId == 268) {
                buildResultScreen(12);
            } else if (commandId == 272) {
                buildRankingScreen(index);
            } else if (commandId == 273) {
                showTimeRanking(index);
            } else if (commandId == 274) {
                showScoreRanking(12);
            } else if (commandId == 275) {
                showCategoryTotals(12);
            } else if (commandId == 276) {
                showRankTitle(12);
            } else if (commandId == 257) {
                buildLevelMenu(2);
            } else if (commandId == 258) {
                buildLevelMenu(12);
            } else if (commandId == 212) {
                switch (mode) {
                    case 1:
                    case 2: {
                        int placed = 0;
                        // Each node whose parent has kind 1 starts 491 units behind the one before
                        // it, in order: start, start - 491, start - 982, and so on.
                        int start = kitAccents[level];

                        int i = 0;
                        while (i < nodes.length) {
                            if (nodes[order[i]].parent.kind == 1) {
                                nodes[order[i]].init(start - placed * 491, 65536, 69468, 65536);
                                ++placed;
                            }
                            ++i;
                        }
                        loadScene(0, level, nodes, childNodes, order);
                        return;
                    }
                    default:
                        loadScene(1, level, nodes, childNodes, order);
                        break;
                }
            } else if (commandId == 213) {
                // The grid starts as a copy of order. Each key is the node's lapCount negated,
                // which reverses the score order that sortIndicesByValue sees.
                int[] grid = new int[nodes.length];
                System.arraycopy(order, 0, grid, 0, grid.length);
                int[] keys = new int[nodes.length];
                int i = nodes.length;
                while (--i >= 0) {
                    keys[i] = -nodes[i].parent.lapCount;
                }

                sortIndicesByValue(grid, keys);
                int swaps = 15;

                // shuffle the grid a little with neighbour swaps, then place the cars
                while (true) {
                    --swaps;
                    if (swaps < 0) {
                        int placed = 0;
                        int start = kitAccents[level];
                        for (int k = 0; k < nodes.length; ++k) {
                            if (nodes[grid[k]].parent.kind == 1) {
                                nodes[grid[k]].init(start - placed * 491, 65536, 69468, 65536);
                                ++placed;
                            }
                        }
                        // loadScene receives the original order; the shuffled grid only decides
                        // the start positions.
                        loadScene(2, level, nodes, childNodes, order);
                        break;
                    }
                    int pick = randomRange(random, 0, nodes.length - 1);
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
                // between, queue silence and their events, then call startEvent(1, 2). Only 214
                // also sets mode 0, and only 217 queues 9 before 131133.
                setMode(0);
                clearSlots();
                System.gc();
                resetSlots();
                pushSilence(10);
                enqueue(131133);
                enqueue(4);
                startEvent(1, 2);
            } else if (commandId == 215) {
                clearSlots();
                System.gc();
                resetSlots();
                pushSilence(10);
                enqueue(131133);
                enqueue(6);
                startEvent(1, 2);
            } else if (commandId == 216) {
                clearSlots();
                System.gc();
                resetSlots();
                pushSilence(10);
                enqueue(131133);
                enqueue(7);
                startEvent(1, 2);
            } else if (commandId == 217) {
                clearSlots();
                System.gc();
                resetSlots();
                pushSilence(10);
                enqueue(9);
                enqueue(131133);
                enqueue(8);
                startEvent(1, 2);
            } else if (commandId == 249) {
                showSimpleDialog(1, texts[77], texts[78], 12);
            } else if (commandId == 263) {
                int box = allocTextBox(0, texts[28], null, -1);
                int menu = createMenu(0);

                // Language menu codes 51-55 are mapped back to language indices on screen 0.
                int[] codes = new int[5];
                for (int i = 0; i < 5; ++i) {
                    codes[i] = i + 51;
                }

                openMenuWithLabels(menu, languageNames, codes);
                setSelected(menu, languageIndex);
                setSlotTimer(box, menu);
                startTransition(box, 2);
            } else if (commandId == 250) {
                showHelpScreen(8, 17);
            } else if (commandId == 259) {
                showHelpScreen(8, 22);
            } else if (commandId == 260) {
                showSimpleDialog(21, texts[79], texts[80], 2);
            } else if (commandId == 251) {
                int box = allocTextBox(18, texts[68], null, -1);
                setSlotTimer(box, openMenu(new String[]{texts[69], texts[70]}, new String[]{texts[71], texts[72]}));
                setSlotValue(box, 1, 1);
                startTransition(box, 8);
            } else if (commandId == 252) {
                int box = allocTextBox(16, texts[58], null, -1);
                // Stored so that refreshMenuItems(false) fills this menu and later setting changes
                // address it.
                menuId = createMenu(16);
                refreshMenuItems(false);
                setSelected(menuId, 0);
                setSlotTimer(box, menuId);
                setSlotValue(box, 1, 1);
                startTransition(box, 12);
            } else if (commandId == 253) {
                showSimpleDialog(23, null, texts[81], 12);
            } else if (commandId == 23) {
                Entity car;
                car = actors[0];
                // Restores the saved car state into actors[0], marks its parent with aiState 1,
                // and shows a new panel with duration 1.
                car.energy = carX;
                car.boost = carY;
                car.setControls(0, 0, carZ);
                car.speed = 0;
                car.parent.aiState = 1;
                currentDragIndex = dragIndex;
                busy = false;
                int panel = newPanel();
                startTransition(panel, 1);
            } else if (commandId == 200) {
                busy = false;
                // Rebuilds a screen according to the flow stage: 8, 9 and 10 return to the race
                // screen, and 13 shows the score ranking. Any value not listed builds nothing.
                if (bonusLevel != 13) {
                    if (bonusLevel == 5) {
                        buildResultScreen(2);
                    } else if (bonusLevel == 6) {
                        buildResultScreen(2);
                    } else if (bonusLevel == 12) {
                        showTimeRanking(2);
                    } else if (bonusLevel == 1) {
                        buildNameMenu(2);
                    } else if (bonusLevel == 11) {
                        buildRankingScreen(2);
                    } else if (bonusLevel == 8) {
                        buildRaceScreen(1);
                    } else if (bonusLevel == 9) {
                        buildRaceScreen(1);
                    } else if (bonusLevel == 10) {
                        buildRaceScreen(1);
                    } else if (bonusLevel == 2) {
                        buildRankMenu(2);
                    } else if (bonusLevel == 14) {
                        showCategoryTotals(2);
                    } else if (bonusLevel == 4) {
                        buildLapScreen(2);
                    } else if (bonusLevel == 3) {
                        buildFinishScreen(2);
                    } else if (bonusLevel == 15) {
                        showRankTitle(2);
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
    private static void drawLabelItem(Graphics g, int category, int x, int y, int align, boolean state) {
        // Uses cell size from sheet 20, but draws the cell from mapCategory.
        int sheet = ensureSheet(20);
        int width = getSheetCellWidth(sheet);
        int height = getSheetCellHeight(sheet);
        int progress = progressFor(-1);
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
        drawSheetCell(sheet, g, mapCategory(category), left, y - height);
    }

}
