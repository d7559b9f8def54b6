/*
 * Holds the game's global state in static fields and drives screen resumption, career saving,
 * cheat entry, text layout, screen transitions, sound and the race HUD. Career progress (unlock
 * flags, best times, stage, round and racer points) goes from loadCareer through readCareer, and
 * from writeCareer through saveCareer, into record 1 of the "CareerStore" record store. Screen
 * changes go through startTransition, which either switches at once or arms a timed transition
 * that updateTransition runs down by the frame time and ends by calling setScreen, while
 * drawTransition paints the wipe only when flag 1 is set. Keypad digits feed handleCheatKey, which
 * matches typed letter codes and applies their effects. The text helpers share the static
 * textColor, so drawMarkupString depends on resetTextColor and on colours left by earlier tags.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends MIDlet {
    private static Image[] images = new Image[22];
    private static final Font[] fonts = new Font[2];
    private static String[] texts = null;
    private static final byte[] byteData;
    private static final short[][] shortData;
    public static final int[] intData;
    public static int gameState;
    public static String statusText;
    public static Object lockObject;
    public static Controller controller;
    /**
     * Per-code count of letters matched so far, one entry for each of the nine cheat codes.
     */
    private static int currentIndex;
    public static final int[] roundData;
    public static int[] unlockFlags;
    public static int[] bestTimes;
    public static boolean paused;
    public static int gameType;
    public static int currentScreen;
    public static int careerStage;
    private static int savedStage;
    public static int careerRound;
    private static Racer[] racers;
    private static int[] stageValues;
    private static final String[] cheatCodes;
    private static final boolean[] cheatToggles;
    /**
     * Per-code count of letters matched so far, one entry for each of the nine cheat codes; a
     * wrong key sets the entry back to 0.
     */
    private static final int[] cheatProgress;
    private static int activeCheat;
    /**
     * Remaining display time of the cheat banner in milliseconds; the banner shows while it is
     * above 0.
     */
    private static int cheatMessageTime;
    private static int baseTextColor;
    private static int textTint;
    private static int textColor;
    /**
     * Bits latched by addPendingKey and consumed, then cleared, by the next readInput call.
     */
    private static int pendingKeys;
    private static int transitionFlags;
    private static int transitionDuration;
    private static int nextScreen;
    private static int nextScreenArg;
    /**
     * 0 idle, 1 fade that only counts down, 2 timed transition that switches to nextScreen when it
     * ends.
     */
    private static int transitionMode;
    private static int transitionTime;
    /**
     * -1 means no music track is selected.
     */
    private static int currentMusic;
    /**
     * -1 means no sound effect is waiting.
     */
    private static int queuedSound;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static long lastPulseTime;
    private static long pulseInterval;
    private static final int[] panelColors;
    public static int nodeCount;
    public static int[] nodeTypes;
    public static int[] nodeFlags;
    /**
     * Interleaved per node: x at 2*i and y at 2*i+1.
     */
    public static int[] nodePositions;
    public static int[] nodeValues;
    public static int[] nodeExtras;
    public static int[] nodeKinds;
    private static int[] tempValues;
    public static int offsetX;
    public static int offsetY;
    public static int[][] grid;
    public static int lapCount;
    public static int[] splitTimes;
    public static int[] positions;
    public static byte[] tileData;
    public static byte[] tileFlags;
    public static int[][] tileMap;
    public static int raceState;
    public static int lap;
    public static int raceTime;
    public static int countdownTime;
    public static int racerCount;
    public static int lapTotal;
    public static int steering;
    public static int raceStage;
    public static int targetScreen;
    public static int viewWidth;
    public static int viewX;
    public static int viewY;
    private static int[] lapRecords;
    private static int[] checkpointTimes;
    private static int[] carOrder;
    private static int[] carProgress;
    public static int viewZ;
    public static int viewAngle;
    public static boolean pulseEnabled;
    public static boolean musicOption;
    private static final int[] screenTable;
    private static final byte[][] textLines;
    private static int[] menuItems;
    public static int frameCount;
    public static int frameStep;
    public static int frameLimit;
    private static int[] menuX;
    private static int[] menuY;
    private static int[] menuWidths;
    private static byte[][] mapLayers;
    private static int[] menuHeights;
    public static final int[] soundLengths;
    public static int[] soundPriorities;
    public static int playerCount;
    private static int[][] soundData;
    private static int finishTime;
    public static int[] racerSlots;
    public static int[] wipeDelays;
    public static int[] wipeSpeeds;
    private static int raceTimer;
    private static final int[][] colorTable;
    private static String[] racerNames;
    private static int bestScore;
    private static int racerIndex;

    private static void resumeScreen() {
        // Every screen gets argument 2 on resume; screens 5 and 6, 2 and 16, and 4 and 17 share a
        // handler, screens 8 to 10 all resume the race, and any screen not listed is only
        // unpaused.
        paused = false;
        if (currentScreen == 13) {
            aboutScreen(2);
            return;
        }
        if (currentScreen == 5) {
            raceSetupScreen(2);
            return;
        }
        if (currentScreen == 6) {
            raceSetupScreen(2);
            return;
        }
        if (currentScreen == 12) {
            settingsScreen(2);
            return;
        }
        if (currentScreen == 1) {
            mainScreen(2);
            return;
        }
        if (currentScreen == 11) {
            recordsScreen(2);
            return;
        }
        if (currentScreen == 8) {
            raceScreen();
            return;
        }
        if (currentScreen == 9) {
            raceScreen();
            return;
        }
        if (currentScreen == 10) {
            raceScreen();
            return;
        }
        if (currentScreen == 2) {
            optionsScreen(2);
            return;
        }
        if (currentScreen == 16) {
            optionsScreen(2);
            return;
        }
        if (currentScreen == 17) {
            careerScreen(2);
            return;
        }
        if (currentScreen == 14) {
            extrasScreen(2);
            return;
        }
        if (currentScreen == 4) {
            careerScreen(2);
            return;
        }
        if (currentScreen == 3) {
            helpScreen(2);
            return;
        }
        if (currentScreen == 15) {
            confirmScreen(2);
        }
    }

    private static void resetCareer() {
        // Both tables hold one entry per unlockable slot, 18 in all, and are rebuilt from zero so
        // a failed load leaves a blank career.
        unlockFlags = new int[18];
        bestTimes = new int[18];
        int i = 18;
        while (--i >= 0) {
            unlockFlags[i] = 0;
            bestTimes[i] = 0;
        }
    }

    private static boolean hasCareer() {
        loadCareer();
        // Only stages 1 to 16 count as a career in progress; 0 and 17 or more mean none to
        // continue.
        if (careerStage < 17 && careerStage > 0) {
            return true;
        }
        return false;
    }

    private static void continueCareer() {
        // Only loads the data and sets the screen and game type; it does not change screens
        // itself.
        loadCareer();
        currentScreen = 4;
        gameType = 2;
    }

    private static void loadCareer() {
        // Defaults are set first, so a missing store or any read error leaves the reset values, or
        // whatever part was read before the error.
        resetCareer();
        RecordStore store = null;
        try {
            // Record 1 is the only record saveCareer ever writes, since it recreates the store
            // empty and adds a single record.
            byte[] record = (store = RecordStore.openRecordStore("CareerStore", false)).getRecord(1);
            DataInputStream stream;
            readCareer(stream = new DataInputStream(new ByteArrayInputStream(record)));
            stream.close();
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    private static void saveCareer() {
        try {
            RecordStore store = null;
            try {
                (store = RecordStore.openRecordStore("CareerStore", false)).deleteRecord(1);
                store.closeRecordStore();
            } catch (Exception e) {
                try {
                    store.closeRecordStore();
                } catch (Exception e1) {}
            }
            RecordStore.deleteRecordStore("CareerStore");
        } catch (Exception e) {}
        RecordStore store = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataStream;
            writeCareer(dataStream = new DataOutputStream(stream));
            dataStream.close();
            byte[] bs = stream.toByteArray();
            (store = RecordStore.openRecordStore("CareerStore", true)).addRecord(bs, 0, bs.length);
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            try {
                store.closeRecordStore();
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    private static void readCareer(DataInputStream stream) throws IOException {
        // Field order must mirror writeCareer exactly: unlock flags, 18 best times from index 17
        // down to 0, stage byte, round byte, then one int of points per racer.
        unlockFlags = readIntArray(stream);
        int i = 18;
        while (--i >= 0) {
            bestTimes[i] = stream.readInt();
        }
        // savedStage keeps the loaded stage so writeCareer can save it back even if careerStage
        // changes later.
        savedStage = careerStage = stream.readByte();
        loadStage(careerStage);
        careerRound = stream.readByte();
        // Racer points are read only for an in-progress stage (1 to 16), and the racers are
        // created first so there is an object to receive each value.
        if (careerStage < 17 && careerStage > 0) {
            createRacers();
            for (int index = 0; index < racers.length; index++) {
                int points = stream.readInt();
                racers[index].points = points;
            }
            restoreRacers();
        }
    }

    private static void writeCareer(DataOutputStream stream) throws IOException {
        writeIntArray(stream, unlockFlags);
        int i = 18;
        while (--i >= 0) {
            // Written from index 17 down to 0, the same order readCareer reads them.
            stream.writeInt(bestTimes[i]);
        }
        // Without racers the record ends after the best times; readCareer then hits end of data on
        // the stage byte and loadCareer catches it, keeping flags and times but leaving
        // careerStage unchanged.
        if (racers != null) {
            stream.writeByte((byte) savedStage);
            // The round comes from currentRound rather than careerRound, so the saved value is the
            // round in play at save time.
            stream.writeByte((byte) currentRound());
            for (int index = 0; index < racers.length; index++) {
                stream.writeInt(racers[index].points);
            }
        }
    }

    private static boolean canPause() {
        if (!paused && gameState == 5) {
            return true;
        }
        return false;
    }

    private static boolean canPauseRace() {
        int slot;
        // racerSlots[0] is the player's slot; -1 means no player racer, which counts as not
        // finished.
        int finished = (slot = racerSlots[0]) != -1 && racerState(slot) == 5 ? 1 : 0;
        // Pausing is refused while already paused, while raceStage is 0, or once the player's
        // racer is in state 5.
        if (!paused && raceStage != 0 && finished == 0) {
            return true;
        }
        return false;
    }

    public static final void pauseGame() {
        // Always takes the race path, so only the race pause conditions apply here.
        requestPause(true);
    }

    private static void requestPause(boolean inRace) {
        if (inRace ? canPauseRace() : canPause()) {
            paused = true;
            if (inRace) {
                // In a race the pause menu opens directly instead of changing screens.
                openPauseMenu(0);
                return;
            }
            // Flag 2 alone arms only the timed switch to screen 24, while flag 1 also makes
            // drawTransition paint the wipe, so this case leaves without the wipe.
            if (currentScreen != 8 && gameType == 3) {
                startTransition(24, 257, 2);
                return;
            }
            startTransition(24, 257, 1);
        }
    }

    // Maps a letter to the key code of the phone keypad key that carries it.
    private static final int letterKey(char letter) {
        // Uses the standard keypad letter layout, with key codes 50 to 57 being the ASCII digits
        // '2' to '9': 'A' gives 50, 'D' 51, 'O' gives 50 + 14/3 = 54, 'P' and 'S' give 55, 'T' and
        // 'V' give 56, and 'W' onwards 57.
        if (letter >= 'W') {
            return 57;
        }
        if (letter >= 'P') {
            return 55 + (letter - 80) / 4;
        }
        return 50 + (letter - 65) / 3;
    }

    private static void handleCheatKey(int key) {
        int index = 9;
        while (--index >= 0) {
            // Every code is checked against the same key, so one key press can advance several
            // codes at once.
            if (letterKey(cheatCodes[index].charAt(cheatProgress[index])) == key) {
                // On the last letter the counter restarts, so the same code can be typed again.
                if (++cheatProgress[index] == cheatCodes[index].length()) {
                    cheatProgress[index] = 0;
                    if (index < 0 ? toggleCheat(index) : applyCheat(index)) {
                        activeCheat = index;
                        cheatMessageTime = 1000;
                    }
                }
                continue;
            }
            // A mismatch drops progress to 0 without rechecking the key against the code's first
            // letter.
            cheatProgress[index] = 0;
        }
    }

    private static boolean isCheatMessageShown() {
        if (cheatMessageTime > 0) {
            return true;
        }
        return false;
    }

    private static String cheatName(int index) {
        return (new String[]{"FINISH", "UNLOCKNONE", "UNLOCKWARMUP", "UNLOCKALL", "UNLOCKFIRST", "UNLOCKSECOND",
                "UNLOCKTHIRD", "UNLOCKLAST", "ENDSEASON"})[index];
    }

    private static void drawCheatMessage(Graphics graphics) {
        if (isCheatMessageShown()) {
            // Clears the whole 240 by 320 screen before drawing the code name centred at (120,
            // 160) in white.
            fillRect(graphics, 0, 0, 240, 320, 0);
            StringBuffer buffer = new StringBuffer(cheatName(activeCheat));
            if (activeCheat < 0) {
                buffer.append(' ').append(cheatToggles[activeCheat] ? getText(8) : getText(9));
            }
            graphics.setColor(16777215);
            drawString(font(63), graphics, buffer.toString(), 120, 160, 65);
        }
    }

    private static void updateCheatMessage() {
        if (isCheatMessageShown()) {
            // Counts down by the frame time in milliseconds, so a value of 1000 shows the banner
            // for about one second.
            cheatMessageTime -= GameCanvas.frameTime();
        }
    }

    private static final boolean applyCheat(int cheat) {
        // Code 0 only finishes a race in race modes 8 to 10 before raceState passes 2.
        if ((gameMode() == 8 || gameMode() == 9 || gameMode() == 10) && raceState <= 2 && cheat == 0) {
            finishRace();
        }
        // Code 8 only ends the season in mode 8 during a career (gameType 2) before raceState
        // passes 2.
        if (gameMode() == 8 && raceState <= 2 && cheat == 8 && gameType == 2) {
            endSeason();
        }
        if (cheat == 1) {
            // Clears flags and times in memory only; unlike the other unlock codes it does not
            // save.
            resetCareer();
        } else if (cheat == 2) {
            // Codes 2, 4, 5, 6 and 7 each set one unlock slot (17, 0, 1, 2 and 16) and save at
            // once, so the unlock survives a restart.
            unlockFlags[17] = 1;
            saveCareer();
        } else if (cheat == 3) {
            int i = 18;
            while (--i >= 0) {
                unlockFlags[i] = 1;
            }
            saveCareer();
        } else if (cheat == 4) {
            unlockFlags[0] = 1;
            saveCareer();
        } else if (cheat == 5) {
            unlockFlags[1] = 1;
            saveCareer();
        } else if (cheat == 6) {
            unlockFlags[2] = 1;
            saveCareer();
        } else if (cheat == 7) {
            unlockFlags[16] = 1;
            saveCareer();
        }
        return false;
    }

    private static final boolean toggleCheat(int cheat) {
        cheatToggles[cheat] = !cheatToggles[cheat];
        return true;
    }

    private static final String wrapLine(String text, int font, int maxWidth) {
        // Splits on spaces, tabs and line breaks and rejoins words with single spaces, adding '\n'
        // where the next word would pass maxWidth.
        StringBuffer buffer = new StringBuffer(text.length());
        int spacing = fontSpacing(font);
        int lineWidth = 0;
        int end;
        for (int start = 0; start < text.length(); start = end) {
            // Skips leading whitespace so runs of blanks collapse to one gap.
            for (; start < text.length() && " \t\n\r".indexOf(text.charAt(start)) != -1; start++) {}
            if ((end = indexOfAny(text, " \t\n\r", start)) == -1) {
                end = text.length();
            }
            String word;
            int wordWidth;
            while (true) {
                word = text.substring(start, end);
                // A word wider than maxWidth is cut one character at a time until it fits; the
                // rest becomes the next word because the following pass starts at end.
                if ((wordWidth = markupWidth(font, word)) <= maxWidth) {
                    break;
                }
                end--;
            }
            // The gap before a word is a space plus twice the font spacing; the first word on a
            // line has none.
            int gap = lineWidth > 0 ? charWidth(font, ' ') + 2 * spacing : 0;
            // For example with maxWidth 50 and two words of width 30, the second gives 30 + gap +
            // 30 > 50, so it starts a new line at width 30.
            if (lineWidth + gap + wordWidth > maxWidth) {
                buffer.append('\n');
                lineWidth = 0;
            }
            if (lineWidth > 0) {
                buffer.append(' ');
                lineWidth += gap;
            }
            buffer.append(word);
            lineWidth += wordWidth;
        }
        return buffer.toString();
    }

    private static String wrapText(String text, int font, int maxWidth) {
        StringBuffer buffer = new StringBuffer(text.length());
        int lineEnd;
        // Using <= runs one more pass after a trailing '\n', which adds an empty paragraph so the
        // break is kept.
        for (int start = 0; start <= text.length(); start = lineEnd + 1) {
            if ((lineEnd = text.indexOf(10, start)) == -1) {
                lineEnd = text.length();
            }
            // Each paragraph is wrapped on its own, so the text's own line breaks always stay.
            buffer.append(wrapLine(text.substring(start, lineEnd), font, maxWidth));
            if (lineEnd < text.length()) {
                buffer.append(text.charAt(lineEnd));
            }
        }
        return buffer.toString();
    }

    // Width of the text once the <...> colour tags are removed.
    private static int markupWidth(int font, String text) {
        int tagStart = text.indexOf("<");
        int tagEnd = text.indexOf(">", tagStart);
        String plain = text;
        // Removes the first '<' to the next '>' span over and over; it stops when no '<' is left or
        // when no '>' follows it.
        for (; tagStart < tagEnd && tagStart != -1; tagStart = (plain = new StringBuffer().append(plain.substring(0, tagStart))
                .append(plain.substring(tagEnd + 1, plain.length())).toString()).indexOf("<"), tagEnd = plain.indexOf(">", tagStart)) {}
        return stringWidth(font, plain);
    }

    private static void setBaseTextColor(int color) {
        GameMidlet.baseTextColor = color;
    }

    private static void setTextTint(int tint) {
        GameMidlet.textTint = tint;
    }

    private static void resetTextColor() {
        textColor = baseTextColor;
    }

    // Draws text in which "<c>" restores the base colour and "<#rrggbb>" switches to the given colour.
    private static void drawMarkupString(int font, Graphics graphics, String text, int x, int y, int anchor, int fade) {
        // The colour is blended with textTint by fade again after every tag so each piece gets the
        // same fade.
        graphics.setColor(blendColor(textColor, textTint, fade));
        int start = 0;
        // Right and centre anchors are turned into a left anchor by shifting x by the tag-free
        // width, so pieces can then be drawn left to right from x.
        if ((anchor & 8) != 0) {
            x -= markupWidth(font, text);
            anchor = anchor & ~8 | 4;
        } else if ((anchor & 1) != 0) {
            x -= markupWidth(font, text) >> 1;
            anchor = anchor & ~1 | 4;
        }
        int tagStart;
        while ((tagStart = text.indexOf("<", start)) != -1) {
            String part = text.substring(start, tagStart);
            drawString(font, graphics, part, x, y, anchor);
            x += stringWidth(font, part);
            if (text.indexOf("<c>", start) == tagStart) {
                resetTextColor();
            } else {
                // Takes the six hex digits after "<#", so "<#ff0000>" sets 0xFF0000; the colour
                // stays in textColor after the call until resetTextColor or another tag.
                textColor = Integer.parseInt(text.substring(tagStart + 2, tagStart + 8), 16);
            }
            // Continues after the '>' that closes this tag.
            start = text.indexOf(">", tagStart) + 1;
            graphics.setColor(blendColor(textColor, textTint, fade));
        }
        drawString(font, graphics, text.substring(start, text.length()), x, y, anchor);
    }

    private static void clearPendingKeys() {
        pendingKeys = 0;
    }

    private static int readInput() {
        int keys = GameCanvas.keyStates;
        int input = 0;
        // Bit 4 wins over bit 8, so input holds 1 or 2 but never both; bit 2 adds 4 on its own.
        if ((keys & 4) != 0) {
            input = 1;
        } else if ((keys & 8) != 0) {
            input = 2;
        }
        if ((keys & 2) != 0) {
            input |= 4;
        }
        // The latched 0x10 key adds 8, and clearing pendingKeys below reports each latched press
        // only once.
        if ((pendingKeys & 0x10) != 0) {
            input |= 8;
        }
        pendingKeys = 0;
        return input;
    }

    private static void addPendingKey(int key) {
        pendingKeys |= key;
    }

    private static void transitionTo(int argument, int flags) {
        startTransition(24, argument, flags);
    }

    // With flags set the screen changes once the 500 ms transition has run out, else at once.
    private static void startTransition(int screen, int argument, int flags) {
        // With flags set only the target is stored; updateTransition calls setScreen when the 500
        // ms run out.
        if (flags != 0) {
            GameMidlet.transitionFlags = flags;
            GameMidlet.nextScreen = screen;
            GameMidlet.nextScreenArg = argument;
            transitionDuration = 500;
            transitionTime = 500;
            transitionMode = 2;
            return;
        }
        GameMidlet.transitionFlags = flags;
        GameMidlet.nextScreen = screen;
        GameMidlet.nextScreenArg = argument;
        transitionDuration = 0;
        transitionTime = 0;
        transitionMode = 0;
        // With no flags the target is still stored and the screen changes during this call.
        setScreen(GameMidlet.nextScreen, GameMidlet.nextScreenArg);
    }

    private static void startFade(int flags, int duration) {
        // A fade only counts down and never changes the screen.
        if (flags != 0) {
            GameMidlet.transitionFlags = flags;
            GameMidlet.transitionDuration = duration;
            transitionTime = duration;
            transitionMode = 1;
            return;
        }
        GameMidlet.transitionFlags = flags;
        GameMidlet.transitionDuration = 0;
        transitionTime = 0;
        transitionMode = 0;
    }

    private static boolean isTransitionActive(int flag) {
        if (transitionTime > 0 && (transitionFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    // Progress of the running transition as a 16.16 fixed-point fraction.
    private static final int transitionProgress() {
        if (transitionMode == 1) {
            // Mode 1 falls from 65536 to 0: with duration 500 and 125 ms left it gives 16384.
            return transitionTime * 65536 / transitionDuration;
        }
        if (transitionMode == 2) {
            // Mode 2 rises from 0 to 65536: with duration 500 and 125 ms left it gives 375 * 65536
            // / 500 = 49152.
            return (transitionDuration - transitionTime) * 65536 / transitionDuration;
        }
        return 0;
    }

    private static int transitionAmount(int flag) {
        if (isTransitionActive(flag)) {
            return transitionProgress();
        }
        return 0;
    }

    private static void updateTransition() {
        if (transitionMode != 0) {
            // Must run once per frame; the time is clamped at 0 so the end test below fires
            // exactly once.
            transitionTime = max(transitionTime - GameCanvas.frameTime(), 0);
            if (transitionTime == 0) {
                if (transitionMode == 2) {
                    transitionMode = 0;
                    // The mode is cleared before setScreen so a transition started by the new
                    // screen is not overwritten.
                    setScreen(nextScreen, nextScreenArg);
                    return;
                }
                transitionMode = 0;
            }
        }
    }

    private static void drawTransition(Graphics graphics) {
        if (isTransitionActive(1)) {
            drawWipe(graphics, transitionProgress());
        }
    }

    private static void drawWipe(Graphics graphics, int progress) {
        graphics.setColor(2302755);
        // Each of the 320 rows is filled from its own left edge to x = 240, and per-row delays and
        // speeds stagger the edges as progress grows.
        for (int line = 0; line < 320; line++) {
            graphics.drawLine(240 - lerp(0, 240, fixMul(progress - wipeDelays[line], wipeSpeeds[line])), line, 240, line);
        }
    }

    private static int slideOffset(int distance, int time) {
        return lerp(0, -distance, easing(time));
    }

    private static void restartSound(boolean restart) {
        // Both branches stop every sound and restart with effects off and music as set by
        // musicOption.
        if (restart) {
            stopAllSounds();
            setSoundOptions(false, musicOption);
            return;
        }
        stopAllSounds();
        setSoundOptions(false, musicOption);
    }

    private static final void setSoundOptions(boolean sound, boolean music) {
        GameMidlet.soundEnabled = sound;
        GameMidlet.musicEnabled = music;
        startMusic();
    }

    private static void playQueuedSound() {
        if (queuedSound != -1) {
            // A queued effect is dropped while music is selected and enabled; in every case the
            // queue is cleared, so each effect is tried once.
            if (currentMusic != -1 && musicEnabled) {
                queuedSound = -1;
                return;
            }
            if (soundEnabled) {
                playSound(soundIndex(queuedSound));
            }
            queuedSound = -1;
        }
    }

    public static final void startMusic() {
        if (currentMusic != -1 && musicEnabled) {
            // The -1 passed with the track makes the music repeat.
            startSound(soundIndex(currentMusic), -1);
            return;
        }
        if (currentMusic != -1) {
            stopSound(soundIndex(currentMusic));
        }
    }

    public static final void updatePulse() {
        long now;
        // Pulses at most once per pulseInterval milliseconds, and only while pulseEnabled is set.
        if (pulseEnabled && (now = System.currentTimeMillis()) - lastPulseTime > pulseInterval) {
            lastPulseTime = now;
            pulse(100);
        }
    }

    private static void setMusic(int music) {
        // Asking for the track already selected neither stops nor restarts it.
        if (GameMidlet.currentMusic != -1 && music != GameMidlet.currentMusic) {
            stopSound(soundIndex(GameMidlet.currentMusic));
        }
        if (GameMidlet.currentMusic != music) {
            GameMidlet.currentMusic = music;
            if (GameMidlet.currentMusic != -1 && musicEnabled) {
                startSound(soundIndex(GameMidlet.currentMusic), -1);
            }
        }
    }

    private static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        // Side and edge lines stop one pixel short of each corner so the corner pixels stay
        // unpainted; the five panelColors entries are body, border, top line, top band and bottom
        // line.
        fillRect(graphics, x + 1, y + 4, width - 2, height - 6, panelColors[0]);
        drawLine(graphics, x + 1, y, x + width - 2, y, panelColors[1]);
        drawLine(graphics, x + 1, y + height - 2, x + width - 2, y + height - 2, panelColors[1]);
        drawLine(graphics, x, y + 1, x, y + height - 2, panelColors[1]);
        drawLine(graphics, x + width - 1, y + 1, x + width - 1, y + height - 2, panelColors[1]);
        drawLine(graphics, x + 1, y + 1, x + width - 2, y + 1, panelColors[2]);
        fillRect(graphics, x + 1, y + 2, width - 2, 2, panelColors[3]);
        drawLine(graphics, x + 1, y + height - 1, x + width - 2, y + height - 1, panelColors[4]);
    }

    // Formats milliseconds as mm:ss.hh.
    private static String formatTime(int millis) {
        // 83456 ms gives 83 s, so "01" minutes, "23" seconds and 456 / 10 = "45" hundredths:
        // "01:23.45".
        return new StringBuffer().append(padLeft(Integer.toString(millis / 1000 / 60), 2, '0')).append(":")
                .append(padLeft(Integer.toString(millis / 1000 % 60), 2, '0')).append(".")
                .append(padLeft(Integer.toString(millis % 1000 / 10), 2, '0')).toString();
    }

    private static void drawHud(Graphics graphics) {
        int hudFont = font(64);
        int panelImage;
        int panelWidth = imageWidth(panelImage = image(9));
        int panelHeight = imageHeight(panelImage);
        int panelX = (240 - panelWidth) / 2;
        drawImage(panelImage, graphics, panelX, 2, 20);
        Racer player;
        // 1310720 is 20 << 16, so the shown figure is the fixed-point speed times 20 with the
        // fraction dropped by the shift.
        int speed = fixMul((player = playerRacer()).speed, 1310720) >> 16;
        drawString(hudFont, graphics, new StringBuffer().append("").append(speed).toString(), panelX + panelWidth - 14, 33, 24);
        int lapNumber = player.lapNumber();
        drawString(hudFont, graphics, new StringBuffer().append("").append(lapNumber).toString(), panelX + 43, 9, 24);
        drawString(hudFont, graphics, new StringBuffer().append("").append(GameMidlet.racerCount).toString(), panelX + panelWidth - 21, 9, 20);
        // Place is worked out from the player's rank and the racer count, and drawn beside the
        // count.
        int place = placeOf(player.rank(), GameMidlet.racerCount);
        drawString(hudFont, graphics, new StringBuffer().append("").append(place).toString(), panelX + panelWidth - 45, 9, 20);
        drawString(hudFont, graphics, formatTime(raceTime), panelX + 62, 9, 20);
        int energyRatio = ratio(player.energy, player.maxEnergy);
        int energyX = panelX + 17;
        int energyImage;
        int energyHeight = imageHeight(energyImage = image(10));
        // The bar is cut to the fraction given by ratio; for example 32768 over a 60 pixel image
        // draws 30 pixels.
        drawImageRegion(energyImage, graphics, 0, 0, imageWidth(energyImage) * energyRatio >> 16, energyHeight, energyX, 33, 20);
        int chargeRatio = ratio(player.charge, player.maxEnergy);
        int chargeX = panelX + 34;
        int chargeImage;
        int chargeHeight = imageHeight(chargeImage = image(11));
        drawImageRegion(chargeImage, graphics, 0, 0, imageWidth(chargeImage) * chargeRatio >> 16, chargeHeight, chargeX, 46, 20);
        // Lights show during the countdown and for the first 800 ms of race time.
        if (raceStage == 1 || raceTime < 800) {
            int light;
            int lightWidth = spriteWidth(light = sprite(16));
            int lightHeight = spriteHeight(light);
            int lightX = (240 - 4 * lightWidth) / 2;
            int lightY = 2 + panelHeight;
            for (int index = 0; index < 4; index++) {
                int frame;
                if (raceStage == 1) {
                    // One light comes on per 800 ms of countdownTime: with 2000 ms the first two
                    // of four use frame 1; after the countdown all show frame 2.
                    frame = index < countdownTime / 800 ? 1 : 0;
                } else {
                    frame = 2;
                }
                drawSprite(light, graphics, frame, lightX, lightY);
                drawSprite(light, graphics, frame, lightX, lightY + lightHeight);
                lightX += lightWidth;
            }
        }
        // The record box shows the player's lap time below the HUD panel, and never during a
        // replay.
        if (player.newRecord && !isReplay()) {
            int recordImage;
            int recordWidth = imageWidth(recordImage = image(12));
            int recordHeight = imageHeight(recordImage);
            int boxWidth = recordWidth + 8;
            int boxHeight = recordHeight + 5 + 3;
            int boxX = (240 - boxWidth) / 2;
            int boxY = 2 + panelHeight - 1;
            drawPanel(graphics, boxX, boxY, boxWidth, boxHeight);
            drawImage(recordImage, graphics, boxX + 4, boxY + 5, 20);
            int textHeight = fontHeight(hudFont);
            String time = formatTime(player.lapTime);
            int timeWidth = stringWidth(hudFont, time) + 16;
            int timeHeight = textHeight + 4;
            int timeX = (240 - timeWidth) / 2;
            int timeY = boxY + boxHeight + 1;
            drawPanel(graphics, timeX, timeY, timeWidth, timeHeight);
            drawString(hudFont, graphics, time, timeX + 8, timeY + 2, 20);
        }
    }

    private static void readTrack(DataInputStream stream) throws IOException {
        // The count must match the number of node entries that follow, since every table is sized
        // from it.
        nodeCount = stream.readInt();
        nodeTypes = new int[nodeCount];
        nodeFlags = new int[nodeCount];
        GameMidlet.nodePositions = new int[2 * nodeCount];
        nodeValues = new int[nodeCount];
        nodeExtras = new int[nodeCount];
        nodeKinds = new int[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            nodeTypes[i] = stream.readUnsignedByte();
            nodeFlags[i] = stream.readUnsignedByte();
            // Type 0 nodes carry x, y and an extra int; any other type carries one int stored in
            // both position slots.
            if (nodeTypes[i] == 0) {
                GameMidlet.nodePositions[2 * i] = stream.readInt();
                GameMidlet.nodePositions[2 * i + 1] = stream.readInt();
                nodeExtras[i] = stream.readInt();
            } else {
                int value = stream.readInt();
                GameMidlet.nodePositions[2 * i + 1] = value;
                GameMidlet.nodePositions[2 * i] = value;
            }
            // Every node, whatever its type, ends with a value int and a kind byte.
            nodeValues[i] = stream.readInt();
            nodeKinds[i] = stream.readUnsignedByte();
        }
    }

    private static void runSteps(int count) {
        // Runs step(0) count times; zero or a negative count does nothing.
        while (--count >= 0) {
            step(0);
        }
    }
}
