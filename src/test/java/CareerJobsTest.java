/*
 * Drives the game through the emulated phone, one key at a time, over the career flows: single
 * race, the championship and its saved continuation, name entry, team and track choice, track
 * info, car setup, result tables, code words and the saved career record. Each test starts a fresh
 * MIDlet through Phone and waits for a screen id after each step. It then reads the game's static
 * fields back to check state. The helpers chain these waits into reusable paths, and most of them
 * must be entered from one particular screen.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Test;

/** Single race and championship flows, name, team, track, setup, result tables, code words, career store. */
public class CareerJobsTest {
    /**
     * Digits typed once a race is running. Every use is followed by a wait for a results screen,
     * so the tests rely on it to bring the running session to its results.
     */
    private static final String FINISH = "346474";
    /**
     * Assigned by each test through Phone.start or toMainMenu so the After hook can stop whatever
     * MIDlet is still running.
     */
    private Phone phone;

    @After
    public void stop() {
        // A test that fails before it starts a MIDlet leaves the field null.
        if (phone != null) {
            phone.stop();
        }
    }

    /** From car setup: qualifying, its results, setup again, the race and its results. */
    private void qualifyAndRace() {
        // Entered from car setup (screen 8). Qualifying results are screen 9 and race results are
        // screen 10; the race gets the longer time limit.
        phone.press(Phone.SOFT_LEFT);
        phone.waitForStart();
        phone.type(FINISH);
        phone.waitForScreen(9, 20000);
        // Leaving the qualifying results returns to car setup (screen 8) before the race, so each
        // race starts from setup again.
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(8, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForStart();
        phone.type(FINISH);
        phone.waitForScreen(10, 30000);
    }

    @Test
    public void singleRaceRunsFromNameToResultsAndBackToTheMainMenu() {
        phone = Phone.toMainMenu();
        // Team 0 and track row 2 give level 2: UNLOCKALL enables every track, so no row is skipped
        // on the way down.
        phone.toSingleRaceSetup(0, 2);
        assertEquals(2, phone.get("level"));
        qualifyAndRace();
        // A single race leaves mode 1; the championship test below checks mode 2.
        assertEquals(1, phone.get("mode"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(2, 5000);
        // Back on the main menu, the flow stage is reset to 0.
        assertEquals(0, phone.get("flowStage"));
    }

    @Test
    public void championshipGoesRaceByRaceAndContinuesAtTheSavedTrack() {
        toChampionshipTrackInfo("2");
        // The championship goes from the team screen straight to track info (5 to 7) with no track
        // select, and it starts at level 0.
        assertEquals(0, phone.get("level"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(8, 5000);
        qualifyAndRace();
        // After the race results come screens 11 and 12, and then the next track's info. Here
        // level and nextLevel have both moved from 0 to 1.
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(11, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(12, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(7, 5000);
        assertEquals(1, phone.get("level"));
        assertEquals(1, phone.get("nextLevel"));

        // quit to the main menu and pick the championship again: the saved career goes on
        reopenChampionship();
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(7, 5000);
        assertEquals(1, phone.get("level"));
        assertEquals(2, phone.get("mode"));

        // or it is dropped for a new one, after a second question that can go back
        reopenChampionship();
        // On the continue question (14), SOFT_RIGHT leads to the second question (15). SOFT_RIGHT
        // there backs out to the mode menu, and SOFT_LEFT there drops the career and reopens the
        // name entry at level 0.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(15, 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(3, 5000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(14, 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(15, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(4, 5000);
        assertEquals(0, phone.get("level"));
    }

    /** From track info: pause menu, quit, then the championship again, which asks to continue. */
    private void reopenChampionship() {
        // SOFT_RIGHT on track info opens the pause menu, screen 20, which quitFromPauseMenu waits
        // for.
        phone.press(Phone.SOFT_RIGHT);
        phone.quitFromPauseMenu(5000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(3, 5000);
        // FIRE right away relies on the mode menu keeping its cursor on the championship row from
        // the earlier pick.
        phone.press(Phone.FIRE);
        phone.waitForScreen(14, 5000);
    }

    /** Main menu, UNLOCKWARMUP, championship, the team typed in the name entry: the first track's info. */
    private void toChampionshipTrackInfo(String team) {
        phone = Phone.toMainMenu();
        // The mode menu starts with only its first row enabled. After this code word, DOWN and
        // FIRE reach the championship's name entry.
        phone.code("865625927687"); // UNLOCKWARMUP
        phone.press(Phone.FIRE);
        phone.waitForScreen(3, 5000);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 5000);
        // The argument is typed as keypad digits into the name entry. The team screen is then
        // confirmed on its first row.
        phone.type(team);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(5, 5000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(7, 5000);
    }

    /** Main menu, code words, mode menu, single race: the name entry. */
    private void toNameEntry(String... codeWords) {
        phone = Phone.toMainMenu();
        for (String word : codeWords) {
            phone.code(word);
        }
        phone.press(Phone.FIRE);
        phone.waitForScreen(3, 5000);
        // UP from the mode menu's starting row lands on single race. The code words passed in must
        // have enabled that row.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 5000);
    }

    @Test
    public void nameEntryTakesMultiTapLettersUpToSevenDeletesAndRefusesAnEmptyName() {
        toNameEntry("865625255");
        // Pressed before any letter is typed, so the name is empty and the screen must stay on 4.
        phone.press(Phone.SOFT_LEFT);
        assertEquals("an empty name is refused", 4, phone.screen());
        // Two taps of one key step to its next letter. In the next line, alternating keys each
        // commit a letter, which gives seven letters.
        phone.type("77");
        assertEquals("Q", phone.get("textBuffer").toString());
        phone.type("9797979");
        assertEquals("QWPWPWP", phone.get("textBuffer").toString());
        // SOFT_RIGHT deletes the last letter.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("QWPWPW", phone.get("textBuffer").toString());
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(5, 5000);
        assertEquals("QWPWPW", phone.get("playerName"));
        assertTrue(new String(phone.record("SettingsStore")).endsWith("QWPWPW"));
    }

    @Test
    public void teamChoiceBuildsTheTwentyTwoDriversWithTheirNames() {
        toNameEntry("865625255");
        phone.type("9");
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(5, 5000);
        // The team menu has 11 rows. Three DOWN presses choose team 3.
        assertEquals(11, ((String[]) phone.get("itemLabels")).length);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitForScreen(6, 5000);
        assertEquals(3, phone.get("playerTeam"));
        Object[] drivers = (Object[]) phone.get("allDrivers");
        assertEquals(22, drivers.length);
        // The player's car carries the typed name, and the other 21 cars all have different names.
        assertEquals("W", label(drivers[0]));
        java.util.Set<String> names = new java.util.HashSet<String>();
        for (int i = 1; i < 22; i++) {
            names.add(label(drivers[i]));
        }
        assertEquals(21, names.size());
        // The 22 driver names are texts 2 to 23. Team 3's second driver is slot 3*2+1 = 7, so text
        // 9 is the only name absent from the grid.
        for (int i = 2; i <= 23; i++) {
            // the player takes the name slot of team 3's second driver
            assertEquals(i - 2 != 7, names.contains(phone.text(i)));
        }
    }

    @Test
    public void trackSelectOffersOnlyUnlockedTracks() {
        toNameEntry("86562534778", "86562584473"); // UNLOCKFIRST, UNLOCKTHIRD
        phone.type("9");
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(5, 5000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(6, 5000);
        boolean[] enabled = (boolean[]) phone.get("enabledItems");
        // There are 17 track rows. After UNLOCKFIRST and UNLOCKTHIRD, rows 0 and 2 are enabled and
        // rows 1 and 3 are not.
        assertEquals(17, enabled.length);
        assertTrue(enabled[0] && !enabled[1] && enabled[2] && !enabled[3]);
        phone.press(Phone.DOWN);
        assertEquals("the locked track is skipped", 2, phone.get("cursor"));
        phone.press(Phone.FIRE);
        phone.waitForScreen(7, 5000);
        assertEquals(2, phone.get("level"));
    }

    @Test
    public void trackInfoShowsTheDescriptionAndTheBestTimeOnceThereIsOne() {
        phone = Phone.toMainMenu();
        phone.toSingleRaceSetup(1, 0);
        // SOFT_RIGHT on car setup goes back to track info.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(7, 5000);
        String info = (String) phone.get("infoText");
        // Track 0's info starts with text 96. Until a best time exists, it ends with the
        // placeholder time.
        assertTrue(info.startsWith(phone.text(96)));
        assertTrue(info.endsWith("--:--.--"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(8, 5000);
        qualifyAndRace();
        int best = phone.at("bestTimes", 0);
        assertTrue(best > 0);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(2, 5000);
        // The mode menu cursor and the name typed earlier are still in place, so each key here
        // simply moves on to the next screen.
        phone.press(Phone.FIRE);
        phone.waitForScreen(3, 5000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(4, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(5, 5000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(6, 5000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(7, 5000);
        assertTrue(((String) phone.get("infoText")).endsWith((String) phone.call("formatTime", best)));
    }

    @Test
    public void carSetupRowsAndOptionsMoveTheStatBarsAndReachThePlayersCar() {
        phone = Phone.toMainMenu();
        phone.toSingleRaceSetup(0, 0);
        // A copy is taken, so the comparison below sees the values from before the key press.
        int[] stats = ((int[]) phone.get("statTotals")).clone();
        int first = phone.at("setupChoices", 0);
        int second = phone.at("setupChoices", 1);
        // each change animates the bars for 300 ms, and keys wait for it
        phone.press(Phone.RIGHT);
        // RIGHT steps row 0's option forward modulo 3, so 2 becomes 0. LEFT on row 1 steps back,
        // which is the same as +2 modulo 3, so 0 becomes 2.
        assertEquals((first + 1) % 3, phone.at("setupChoices", 0));
        assertFalse(java.util.Arrays.equals(stats, (int[]) phone.get("statTotals")));
        Phone.sleep(300);
        phone.press(Phone.DOWN);
        Phone.sleep(300);
        phone.press(Phone.LEFT);
        assertEquals((second + 2) % 3, phone.at("setupChoices", 1));
        // Read before the race starts, while the setup choices are final.
        int speed = (Integer) phone.call("computeScale", 0);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForStart();
        Object player = ((Object[]) phone.get("allCars"))[0];
        // 983040 is 15 in 16.16 fixed point, so topSpeed is 15 times the scale; a scale of 100
        // gives 1500. The long cast keeps the product from overflowing an int.
        assertEquals((int) ((long) speed * 983040 >> 16), RaceJobsTest.field(player, "topSpeed"));
    }

    @Test
    public void resultTablesMarkThePlayerAndGoBackOneTableAtATime() {
        toChampionshipTrackInfo("9");
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(8, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForStart();
        phone.type(FINISH);
        phone.waitForScreen(9, 20000);
        assertPlayerRowMarked();
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(8, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForStart();
        // Typed in the race instead of FINISH, this jumps to the season's last track, level 16 of
        // 0 to 16.
        phone.type("363732766"); // ENDSEASON
        phone.waitForScreen(10, 30000);
        assertEquals(16, phone.get("level"));
        assertPlayerRowMarked();
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(11, 5000);
        assertPlayerRowMarked();
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(12, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(13, 5000);
        // Screen 13's banner is text 52 with its %1 filled in. The test checks the part before %1
        // and that no %1 is left.
        String banner = (String) phone.get("title");
        assertFalse(banner.contains("%1"));
        assertTrue(banner.startsWith(phone.text(52).substring(0, phone.text(52).indexOf("%1"))));
        // SOFT_RIGHT steps back one table at a time, from 13 down to 10. SOFT_LEFT then steps
        // forward again, and after the last table it returns to the main menu.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(12, 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(11, 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(10, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(11, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(12, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(13, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(2, 5000);
    }

    private void assertPlayerRowMarked() {
        int[] marked = (int[]) phone.get("rowHighlight");
        int row = -1;
        // A value of 1 marks the player's row; if more than one row is marked, the last one is
        // kept.
        for (int i = 0; i < marked.length; i++) {
            if (marked[i] == 1) {
                row = i;
            }
        }
        assertTrue("the player's row is marked", row >= 0);
        int top = (Integer) phone.get("tableTop");
        // The marked row must lie in the visible window, from tableTop to tableTop plus
        // tableVisibleRows minus 1.
        assertTrue("and scrolled to", row >= top && row < top + (Integer) phone.get("tableVisibleRows"));
    }

    @Test
    public void codeWordsUnlockClearAndAWrongKeyResetsTheWord() {
        phone = Phone.toMainMenu();
        // The wrong key resets the word, so flag 0 stays 0, while the next full word works at
        // once.
        phone.code("86562" + "9" + "534778"); // UNLOCKFIRST broken by a wrong key
        assertEquals(0, phone.at("unlockFlags", 0));
        phone.code("86562534778"); // UNLOCKFIRST
        phone.code("865625732663"); // UNLOCKSECOND
        phone.code("86562584473"); // UNLOCKTHIRD
        phone.code("8656255278"); // UNLOCKLAST
        phone.code("865625927687"); // UNLOCKWARMUP
        int[] flags = (int[]) phone.get("unlockFlags");
        // After these five words, flags 0 to 2 and 16 to 17 are set and flags 3 to 15 are clear.
        for (int i = 0; i < 18; i++) {
            assertEquals("flag " + i, i <= 2 || i >= 16 ? 1 : 0, flags[i]);
        }
        // The record's first int is the flag count, 18.
        assertEquals(18, career(phone.record("CareerStore"))[0]);
        phone.code("8656256663"); // UNLOCKNONE
        for (int flag : (int[]) phone.get("unlockFlags")) {
            assertEquals(0, flag);
        }
        phone.code("865625255"); // UNLOCKALL
        for (int flag : (int[]) phone.get("unlockFlags")) {
            assertEquals(1, flag);
        }
    }

    @Test
    public void careerIsSavedAfterARaceAndIsBackAfterARestart() {
        // The file record stores are cleared first, so nothing saved by an earlier run is read
        // back.
        MenuJobsTest.deleteRecordStores();
        phone = Phone.start("file");
        // FIRE picks the first language, and SOFT_RIGHT answers the sound prompt.
        phone.press(Phone.FIRE);
        phone.waitForScreen(1, 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(2, 5000);
        phone.toSingleRaceSetup(0, 4);
        qualifyAndRace();
        int best = phone.at("bestTimes", 4);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(2, 5000);
        phone.stop();

        phone = Phone.start("file");
        assertEquals(best, phone.at("bestTimes", 4));
        // Flag 16 was set by the UNLOCKALL inside toSingleRaceSetup and is read back from the
        // saved career.
        assertEquals(1, phone.at("unlockFlags", 16));
    }

    /** The CareerStore record as ints: the count n, n unlock flags, 18 best times. */
    private static int[] career(byte[] record) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            // Each int takes 4 bytes; a trailing remainder of fewer than 4 bytes is not read. With
            // 18 flags the record holds 1 + 18 + 18 ints.
            int[] ints = new int[record.length / 4];
            for (int i = 0; i < ints.length; i++) {
                ints[i] = in.readInt();
            }
            return ints;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static String label(Object driver) {
        try {
            // Read by reflection, since the driver's class is loaded by the MIDlet's own class
            // loader.
            return (String) driver.getClass().getDeclaredField("label").get(driver);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
