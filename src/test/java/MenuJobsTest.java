/*
 * Checks the menu side of the game through the emulated phone: boot and language choice, the sound
 * prompt, the main and mode menus, settings and their saving, help and about pages, the exit
 * dialog, system pause and resume, and menu music. Most tests start with memory record stores. The
 * restart test clears the emulator's file stores, runs the MIDlet twice and compares what comes
 * back. deleteRecordStores is also used by CareerJobsTest.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** Boot, language, sound prompt, main and mode menus, settings, help, about, exit, pause and music. */
public class MenuJobsTest {
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void bootLoadsStringsAndSettingsThenShowsTheLanguageMenu() {
        // After boot, state 1 holds 158 texts, vibration on and sound off.
        phone = Phone.start("memory");
        assertEquals(1, phone.get("state"));
        assertEquals(158, ((String[]) phone.get("texts")).length);
        assertEquals(Boolean.TRUE, phone.get("vibrationOn"));
        assertEquals(Boolean.FALSE, phone.get("soundOn"));
        // the loading steps all ran: the menu art is loaded
        assertNotNull(((Object[]) phone.get("images"))[1]);
        int[] frame = pixels(phone);
        // More than two distinct colours shows that something beyond a plain background was
        // painted.
        assertTrue("the language menu is drawn", distinctColours(frame) > 2);
    }

    @Test
    public void eachLanguagePickedLoadsItsTableAndIsSaved() {
        String[] titles = new String[5];
        for (int language = 0; language < 5; language++) {
            phone = Phone.start("memory");
            // The language menu starts on row 0, so pressing DOWN language times selects that
            // index. Each start uses a new class loader, so no earlier choice leaks in.
            for (int i = 0; i < language; i++) {
                phone.press(Phone.DOWN);
            }
            phone.press(Phone.FIRE);
            phone.waitForScreen(1, 5000);
            assertEquals(language, phone.get("languageIndex"));
            titles[language] = phone.text(35);
            for (int other = 0; other < language; other++) {
                // Text 35 differs from the one in every earlier language, so each pick loaded its
                // own table.
                assertNotEquals(titles[other], titles[language]);
            }
            phone.stop();
            // The field is cleared so the After hook does not stop this MIDlet a second time.
            phone = null;
        }
    }

    @Test
    public void soundPromptYesTurnsSoundOnAndNoLeavesItOff() {
        phone = Phone.start("memory");
        phone.press(Phone.FIRE);
        phone.waitForScreen(1, 5000);
        // SOFT_LEFT answers yes. toMainMenu answers with SOFT_RIGHT, which leaves the sound off.
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(2, 5000);
        assertEquals(Boolean.TRUE, phone.get("soundOn"));
        phone.stop();
        phone = Phone.toMainMenu();
        assertEquals(Boolean.FALSE, phone.get("soundOn"));
    }

    @Test
    public void mainMenuItemsLeadToTheirScreensAndTheCursorIsKept() {
        phone = Phone.toMainMenu();
        // Main menu rows 0 to 4 open screens 3, 16, 17, 18 and 23; row 2, for example, opens help.
        // SOFT_RIGHT returns with the row kept, and DOWN then moves to the next row.
        int[] screens = {3, 16, 17, 18, 23};
        for (int row = 0; row < screens.length; row++) {
            phone.press(Phone.FIRE);
            phone.waitForScreen(screens[row], 5000);
            phone.press(Phone.SOFT_RIGHT);
            phone.waitForScreen(2, 5000);
            assertEquals(row, phone.get("mainMenuRow"));
            phone.press(Phone.DOWN);
        }
    }

    @Test
    public void modeMenuOffersOnlyUnlockedModes() {
        phone = Phone.toMainMenu();
        phone.press(Phone.FIRE);
        phone.waitForScreen(3, 5000);
        boolean[] enabled = (boolean[]) phone.get("enabledItems");
        assertArrayEquals(new boolean[] {true, false, false}, enabled);
        // the disabled rows are skipped: the cursor stays on the tutorial
        phone.press(Phone.DOWN);
        assertEquals(0, phone.get("cursor"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(2, 5000);
        // code words are typed where the keys do no harm: on the about pages
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitForScreen(18, 5000);
        phone.type("865625255"); // UNLOCKALL
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(2, 5000);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.UP);
        }
        phone.press(Phone.FIRE);
        phone.waitForScreen(3, 5000);
        assertArrayEquals(new boolean[] {true, true, true}, (boolean[]) phone.get("enabledItems"));
    }

    @Test
    public void settingsToggleSoundAndVibrationCycleLanguageAndSaveOnLeaving() {
        phone = Phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(16, 5000);
        String[] before = ((String[]) phone.get("itemLabels")).clone();
        // Settings row 0 toggles sound, row 1 toggles vibration and row 2 cycles the language.
        phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, phone.get("soundOn"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, phone.get("vibrationOn"));
        phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, phone.get("vibrationOn"));
        assertTrue("turning vibration on vibrates", (Long) phone.get("lastVibrateTime") > 0);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // The language goes from 0 to 1 and the first three labels are redrawn in it, while the
        // cursor stays on row 2.
        assertEquals(1, phone.get("languageIndex"));
        String[] after = (String[]) phone.get("itemLabels");
        for (int i = 0; i < 3; i++) {
            assertNotEquals(before[i], after[i]);
        }
        assertEquals(2, phone.get("cursor"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(2, 5000);
        // Leaving the settings saves them; byte 3 of the record holds the language, 1.
        assertEquals(1, settingsRecord()[3]);
    }

    @Test
    public void languageVibrationAndNameAreBackAfterARestart() {
        deleteRecordStores();
        phone = Phone.start("file");
        // Two DOWN presses pick language 2. The name is then set directly, so it gets saved with
        // the settings.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(1, 5000);
        phone.set("playerName", "ANNA");
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(2, 5000);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(16, 5000);
        // Row 1 turns vibration off, and leaving the settings saves everything.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(2, 5000);
        String title = phone.text(28);
        phone.stop();

        phone = Phone.start("file");
        assertEquals(2, phone.get("languageIndex"));
        assertEquals("the language menu is in the saved language", title, phone.text(28));
        assertEquals(Boolean.FALSE, phone.get("vibrationOn"));
        assertEquals("ANNA", phone.get("playerName"));
        // After the restart, the language menu shows the saved language and its cursor starts on
        // that row.
        assertEquals("the language menu starts on the saved language", 2, phone.get("cursor"));
    }

    @Test
    public void helpPagesTurnAndScrollWithTheKeyNamesFilledIn() {
        phone = Phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(17, 5000);
        String page = ((String[]) phone.get("pageTexts"))[0];
        // The key names are filled in: no %LB placeholder is left, and text 130 appears in the
        // page.
        assertFalse(page.contains("%LB"));
        assertTrue(page.contains(phone.text(130)));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.get("currentPage"));
        phone.press(Phone.LEFT);
        // RIGHT turns from page 0 to 1. Two LEFT presses go to 0 and then wrap to page 3.
        phone.press(Phone.LEFT);
        assertEquals(3, phone.get("currentPage"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(2, 5000);
    }

    @Test
    public void aboutOpensAndReturns() {
        phone = Phone.toMainMenu();
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitForScreen(18, 5000);
        // The first about page is text 71, and FIRE turns to page 1.
        assertEquals(phone.text(71), ((String[]) phone.get("pageTexts"))[0]);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.get("currentPage"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(2, 5000);
    }

    @Test
    public void exitDialogNoReturnsAndYesEndsTheMidlet() {
        phone = Phone.toMainMenu();
        // SOFT_RIGHT on the main menu opens the exit dialog (23). There, SOFT_RIGHT means no and
        // SOFT_LEFT means yes.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(23, 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(2, 5000);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(23, 5000);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.destroyed());
        phone = null;
    }

    @Test
    public void systemPauseStopsLoopAndMusicAndResumeRestartsThem() throws Exception {
        phone = Phone.toMainMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(16, 5000);
        // Sound is turned on so that music is playing before the pause.
        phone.press(Phone.FIRE);
        // DOWN is pressed without a release; the loop waits until the canvas has registered it as
        // held.
        phone.display().keyPressed(Phone.DOWN);
        while ((Integer) phone.canvas("keyState") == 0) {
            Phone.sleep(10);
        }
        // The host's pauseApp and startApp are called directly, as the phone would call them.
        org.microemu.MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertEquals(Boolean.TRUE, phone.canvas("paused"));
        assertEquals("held keys are cleared", 0, phone.canvas("keyState"));
        assertFalse(playing(phone));
        assertEquals("outside a race the screen stays", 16, phone.screen());
        org.microemu.MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        // the display runs its queued events first; then the menu still answers its keys
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(2, 5000);
        assertEquals(Boolean.FALSE, phone.canvas("paused"));
        assertTrue(playing(phone));
    }

    @Test
    public void menuMusicPlaysOnlyWhileSoundIsOn() {
        phone = Phone.toMainMenu();
        // Resource 61 is chosen on the main menu, but it does not play while sound is off. Turning
        // sound on starts it, and turning it off stops it.
        assertEquals(61, phone.get("currentMusic"));
        assertFalse(playing(phone));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(16, 5000);
        phone.press(Phone.FIRE);
        assertTrue(playing(phone));
        phone.press(Phone.FIRE);
        assertFalse(playing(phone));
    }

    /** Whether the menu music player (resource 61, sound slot 0) has been made and started. */
    static boolean playing(Phone phone) {
        Player music = (Player) ((Object[]) phone.get("soundPlayers"))[0];
        return music != null && music.getState() == Player.STARTED;
    }

    static int[] pixels(Phone phone) {
        // The phone screen is 176 by 206 pixels, read row by row with a scan length of 176.
        int[] rgb = new int[176 * 206];
        phone.shot().getRGB(rgb, 0, 176, 0, 0, 176, 206);
        return rgb;
    }

    static int distinctColours(int[] rgb) {
        java.util.HashSet<Integer> set = new java.util.HashSet<Integer>();
        for (int p : rgb) {
            set.add(p);
        }
        return set.size();
    }

    private byte[] settingsRecord() {
        return phone.record("SettingsStore");
    }

    static void deleteRecordStores() {
        // The emulator's file record stores live under the user's home directory and are removed
        // as a whole tree.
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void deleteAll(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children are deleted first, because File.delete fails on a directory that is not empty.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }
}
