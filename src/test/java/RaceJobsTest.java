/*
 * JUnit tests that drive a phone-game session through the Phone helper: the tutorial, qualifying,
 * the race, the pause menu, quitting, vibration, the pit position and the rear-end collision rule.
 * Each test first reaches a starting state through one of the shared start helpers. It then
 * presses keys, polls named game fields through phone.get, phone.car and phone.at, or reads and
 * writes fields by reflection, and asserts on what it sees. The stop method runs after every test
 * and shuts down whatever phone that test created.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Tutorial, checkpoint retry, qualifying, race, pause, quit and vibration. */
public class RaceJobsTest {
    /**
     * Holds the session for the current test; each start helper replaces it with a fresh one from
     * Phone.toMainMenu.
     */
    private Phone phone;

    @After
    public void stop() {
        // The field is still null when a test fails before any start helper has assigned it, so
        // the check keeps a null pointer error from hiding that failure.
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Presses FIRE on the main menu, waits for screen 3, then presses FIRE again to begin the
     * tutorial, and returns once a race is running.
     */
    private void startTutorial() {
        phone = Phone.toMainMenu();
        phone.press(Phone.FIRE);
        phone.waitForScreen(3, 5000);
        phone.press(Phone.FIRE);
        waitForRace();
    }

    private void waitForRace() {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 seconds until the slot type reads 1, which every test
        // here treats as a running race.
        while (phone.slotType() != 1) {
            assertTrue("no race started", System.currentTimeMillis() < end);
            Phone.sleep(50);
        }
    }

    /** Single race on track 1 (team 2): qualifying started from the setup screen. */
    private void startQualifying() {
        phone = Phone.toMainMenu();
        phone.toSingleRaceSetup(2, 1);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForStart();
        // A game mode of 2 marks qualifying; startRace checks for 0 once the race proper has
        // begun.
        assertEquals(2, phone.get("gameMode"));
    }

    /** Qualifying ended with FINISH, then the race started from the setup screen. */
    private void startRace() {
        startQualifying();
        // Qualifying has to be finished first, because the race can only be started from the
        // screens that follow it.
        phone.type("346474"); // FINISH
        phone.waitForScreen(9, 20000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(8, 5000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForStart();
        assertEquals(0, phone.get("gameMode"));
    }

    @Test
    public void tutorialCountsDownShowsItsStepsInOrderAndUnlocksTheChampionship() {
        startTutorial();
        List<Integer> lights = new ArrayList<Integer>();
        // While raceState is 1 the start lights count down; each distinct litLights value is
        // recorded once, so at least four different light counts must appear before the state
        // changes to 2.
        while ((Integer) phone.get("raceState") == 1) {
            int light = (Integer) phone.get("litLights");
            if (!lights.contains(light)) {
                lights.add(light);
            }
            Phone.sleep(50);
        }
        assertEquals(2, phone.get("raceState"));
        assertTrue(lights.toString(), lights.size() >= 4);
        final List<String> shown = new ArrayList<String>();
        phone.drive(90000, true, new Phone.Stop() {
            public boolean now() {
                String m = phone.message();
                // Records a message only when it differs from the last one recorded, so a message
                // that stays up over many polls counts once.
                if (m != null && (shown.isEmpty() || !m.equals(shown.get(shown.size() - 1)))) {
                    shown.add(m);
                }
                return (Integer) phone.get("tutorialStep") >= 6;
            }
        });
        // Text 139 is left out of the expected sequence: it is the message for a failed step,
        // checked in the next test.
        assertEquals(phone.text(136), shown.get(0));
        assertEquals(phone.text(137), shown.get(1));
        assertEquals(phone.text(138), shown.get(2));
        assertEquals(phone.text(140), shown.get(3));
        phone.press(Phone.FIRE);
        phone.type("346474"); // FINISH
        phone.waitForScreen(3, 20000);
        // Finishing the tutorial sets unlock flag 17, and the menu then enables the first two
        // items, with the cursor on row 1.
        assertEquals(1, phone.at("unlockFlags", 17));
        assertArrayEquals(new boolean[] {true, true, false}, (boolean[]) phone.get("enabledItems"));
        assertEquals("the championship row is selected", 1, phone.get("cursor"));
        assertNotNull(phone.record("CareerStore"));
    }

    @Test
    public void aFailedTutorialStepRestartsFromTheLastCheckpoint() {
        startTutorial();
        // no steering: the first curve puts the car into the barrier
        long end = System.currentTimeMillis() + 60000;
        // Loops until text 139 is shown or 60 seconds pass. Any other message is dismissed after
        // 300 ms with a short FIRE so the car keeps driving toward the barrier.
        while (!phone.text(139).equals(phone.message()) && System.currentTimeMillis() < end) {
            if (phone.message() != null) {
                Phone.sleep(300);
                phone.hold(Phone.FIRE, 100);
            }
            Phone.sleep(50);
        }
        assertEquals(phone.text(139), phone.message());
        assertEquals(2, phone.get("tutorialStep"));
        // The crash has cost energy, so the current energy is below the checkpoint's saved value.
        assertTrue(phone.car("energy") < (Integer) phone.get("savedEnergy"));
        phone.hold(Phone.FIRE, 100);
        phone.idle();
        assertEquals(phone.get("savedEnergy"), phone.car("energy"));
        // Fuel is on the scale where 65536 is one unit, so the restart may use up to just under
        // one unit of fuel, and the track position may differ by less than three units.
        int fuel = (Integer) phone.get("savedFuel") - phone.car("fuelLevel");
        assertTrue("fuel is back to the checkpoint's, less what the restart used", fuel >= 0 && fuel < 65536);
        assertEquals(phone.get("savedStep"), phone.get("tutorialStep"));
        assertTrue(Math.abs(phone.car("trackPos") - (Integer) phone.get("savedTrackPos")) < 3 * 65536);
        assertEquals(1, phone.slotType());
    }

    @Test
    public void qualifyingIsOneSoloLapAndSortsTheGridByTime() {
        startQualifying();
        assertEquals(1, phone.get("totalLaps"));
        assertEquals(22, ((Object[]) phone.get("actors")).length);
        // Drives for three seconds so that the field is moving before FINISH is typed.
        phone.drive(3000, true, stopNever());
        phone.type("346474"); // FINISH
        phone.waitForScreen(9, 20000);
        int[] order = (int[]) phone.get("order");
        Object[] cars = (Object[]) phone.get("actors");
        for (int i = 1; i < order.length; i++) {
            // Finish times must not decrease along the result order, so the grid ends up sorted
            // from fastest to slowest.
            assertTrue(finish(cars[order[i - 1]]) <= finish(cars[order[i]]));
        }
    }

    @Test
    public void raceRunsWithTwentyTwoCarsThreeLapsAndAwardsPoints() {
        startRace();
        assertEquals(3, phone.get("totalLaps"));
        Object[] cars = (Object[]) phone.get("actors");
        assertEquals(22, cars.length);
        // FIRE outside the pit does nothing
        phone.press(Phone.FIRE);
        // The player's driver, reached through cars[0], stays in aiState 1 after the FIRE press.
        assertEquals(1, field(parent(cars[0]), "aiState"));
        int fuel = phone.car("fuelLevel");
        phone.drive(6000, true, stopNever());
        assertTrue("distance costs fuel", phone.car("fuelLevel") < fuel);
        int moved = 0;
        for (Object car : cars) {
            // A car counts as moved once its track position passes one unit (65536). More than 15
            // of the 22 cars must have moved.
            if (field(car, "trackPos") > 65536) {
                moved++;
            }
        }
        assertTrue("the computer cars drive", moved > 15);
        phone.type("346474"); // FINISH
        phone.waitForScreen(10, 30000);
        int[] order = (int[]) phone.get("order");
        // The first eight places score 10, 8, 6, 5, 4, 3, 2 and 1 points; ninth place, checked
        // below, scores 0.
        int[] points = {10, 8, 6, 5, 4, 3, 2, 1};
        for (int place = 0; place < points.length; place++) {
            Object driver = parent(cars[order[place]]);
            assertEquals(points[place], field(driver, "champPoints"));
        }
        assertEquals(0, field(parent(cars[order[8]]), "champPoints"));
        assertEquals(1, phone.at("unlockFlags", 1));
        assertTrue(phone.at("bestTimes", 1) > 0);
    }

    @Test
    public void pauseMenuResumesOpensSettingsAndHelpAndQuitAsksFirst() {
        startRace();
        // SOFT_RIGHT opens pause screen 20 and FIRE resumes the race. SOFT_LEFT also opens screen
        // 20, which shows that either soft key pauses.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(20, 5000);
        phone.press(Phone.FIRE);
        phone.idle();
        assertEquals("resume returns to the race", 1, phone.slotType());
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(20, 5000);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(16, 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(20, 5000);
        // the pause menu comes back on the row it was left from
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(22, 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(20, 5000);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(21, 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(20, 5000);
    }

    @Test
    public void quittingARaceReturnsToTheMainMenuWithItsMusic() {
        startRace();
        phone.interrupt();
        phone.quitFromPauseMenu(20000);
        assertEquals(0, phone.get("raceState"));
        // Quitting resets raceState to 0, switches the music to track 61 and loads image slot 1
        // again.
        assertEquals(61, phone.get("currentMusic"));
        assertNotNull(((Object[]) phone.get("images"))[1]);
    }

    @Test
    public void impactsVibrateAtMostEveryTwoHundredMillisAndShakeTheView() {
        startTutorial();
        phone.waitForStart();
        List<Long> pulses = new ArrayList<Long>();
        boolean shook = false;
        long end = System.currentTimeMillis() + 30000;
        // Samples every 20 ms for up to 30 seconds and records each new nonzero lastVibrateTime.
        // Tutorial messages are dismissed so that driving goes on.
        while (System.currentTimeMillis() < end && pulses.size() < 4) {
            long last = (Long) phone.get("lastVibrateTime");
            if (last != 0 && (pulses.isEmpty() || pulses.get(pulses.size() - 1) != last)) {
                pulses.add(last);
            }
            shook |= (Integer) phone.get("shakeTime") > 0;
            if (phone.message() != null) {
                phone.hold(Phone.FIRE, 100);
            }
            Phone.sleep(20);
        }
        assertTrue(pulses.toString(), pulses.size() >= 2);
        for (int i = 1; i < pulses.size(); i++) {
            // Each gap between recorded pulses must exceed 200 ms. For example, pulses at 1000 and
            // 1150 would fail.
            assertTrue(pulses.toString(), pulses.get(i) - pulses.get(i - 1) > 200);
        }
        assertTrue(shook);
        assertEquals("the race goes on", 1, phone.slotType());
    }

    @Test
    public void raceDrawsTheSkyGradientAndStopsCarsInTheMiddleOfThePitSection() {
        startQualifying();
        int[] starts = (int[]) phone.get("sectionStarts");
        int[][] entries = (int[][]) phone.get("sectionElements");
        int[] flags = (int[]) phone.get("elementFlags");
        int pit = -1;
        // The last section is skipped because its end is read from the next entry in starts. A
        // section holding any element with flag bit 1 sets pit to the midpoint of that section;
        // for starts 100 and 300 this gives 200. A later matching section overwrites an earlier
        // one.
        for (int section = 0; section < entries.length - 1; section++) {
            for (int element : entries[section]) {
                if ((flags[element] & 1) != 0) {
                    pit = (starts[section] + starts[section + 1]) / 2;
                }
            }
        }
        assertTrue(pit > 0);
        assertEquals(pit, phone.get("pitPosition"));

        // beside the HUD panel, through the rain streaks: the row's most common colour
        int[] rgb = MenuJobsTest.pixels(phone);
        // Compares the most common colour of row 2 at x 0 and at x 150: they must match across the
        // width of the screen and differ from row 45.
        assertEquals("a sky row spans the screen", common(rgb, 2, 0), common(rgb, 2, 150));
        assertNotEquals("the sky is a gradient", common(rgb, 2, 0), common(rgb, 45, 0));
    }

    @Test
    public void aRearEndContactCostsTheRearCarHalfTheSpeedDifferenceFromEitherSide() throws Exception {
        startQualifying();
        Object[] cars = (Object[]) phone.get("allCars");
        Object front = cars[0], rear = cars[1];
        java.lang.reflect.Method collide = front.getClass().getMethod("collide", front.getClass(), int.class);
        synchronized (phone.get("gameCanvas")) {
            // Type 3 calls collide on the rear car and type 4 on the front one, so both sides are
            // covered. With speeds of 30 and 20 shifted by 16 bits, half the difference of 10 is
            // 5, so the rear car loses 5 << 16 energy from full.
            for (int type = 3; type <= 4; type++) {
                setField(front, "speed", 20 << 16);
                setField(rear, "speed", 30 << 16);
                setField(rear, "energy", field(rear, "maxEnergy"));
                collide.invoke(type == 3 ? rear : front, type == 3 ? front : rear, type);
                assertEquals("type " + type, field(rear, "maxEnergy") - (5 << 16), field(rear, "energy"));
            }
        }
    }

    /**
     * Returns the colour seen most often in 26 pixels starting at column x of the given row,
     * reading the pixel array as rows 176 wide. Because the count must be strictly greater to
     * replace best, a tie keeps the colour that reached that count first.
     */
    private static int common(int[] rgb, int row, int x) {
        java.util.Map<Integer, Integer> counts = new java.util.HashMap<Integer, Integer>();
        int best = 0;
        for (int i = x; i < x + 26; i++) {
            int p = rgb[row * 176 + i];
            Integer n = counts.get(p);
            counts.put(p, n = n == null ? 1 : n + 1);
            if (!counts.containsKey(best) || n > counts.get(best)) {
                best = p;
            }
        }
        return best;
    }

    /**
     * Returns a Stop that never ends the drive, so drive runs for its full time.
     */
    private static Phone.Stop stopNever() {
        return new Phone.Stop() {
            public boolean now() {
                return false;
            }
        };
    }

    private static int finish(Object car) {
        return field(car, "finishTime");
    }

    /**
     * Reads the car's declared parent field, which the race test uses as the car's driver. Any
     * reflection error is rethrown unchecked.
     */
    private static Object parent(Object car) {
        try {
            java.lang.reflect.Field f = car.getClass().getDeclaredField("parent");
            return f.get(car);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void setField(Object o, String name, int value) throws Exception {
        declared(o, name).setInt(o, value);
    }

    /**
     * Package-visible int field reader; reflection errors become a RuntimeException so callers
     * need no throws clause.
     */
    static int field(Object o, String name) {
        try {
            return declared(o, name).getInt(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks only at fields declared on the object's own class, not inherited ones, and makes the
     * field accessible so private fields can be read and written.
     */
    private static java.lang.reflect.Field declared(Object o, String name) throws NoSuchFieldException {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
