import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as a player has it: MicroEmulator started headless inside the test JVM with the real
 * MIDlet, keys sent to its display, and the game's own state read back. Each start loads the MIDlet
 * in a new class loader, so its static state is fresh; a start with file RMS finds what an
 * earlier start saved.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final Class<?> game;
    private final DisplayAccess display;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
        this.game = midlet.getClass();
        this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the MIDlet with "memory" or "file" record stores and waits for its language menu. */
    static Phone start(String rms) {
        Headless.main(new String[] {"--rms", rms, "MathUtil"});
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        phone.waitForScreen(0, 20000);
        return phone;
    }

    /** Starts with memory record stores, picks English, answers the sound prompt and reaches the main menu. */
    static Phone toMainMenu() {
        Phone phone = start("memory");
        phone.press(FIRE);
        phone.waitForScreen(1, 5000);
        phone.press(SOFT_RIGHT);
        phone.waitForScreen(2, 5000);
        return phone;
    }

    /** Types a code word where its keys do no harm, on the about pages, and comes back. */
    void code(String digits) {
        int row = (Integer) get("cursor");
        int cursor = row;
        for (; cursor < 3; cursor++) {
            press(DOWN);
        }
        for (; cursor > 3; cursor--) {
            press(UP);
        }
        press(FIRE);
        waitForScreen(18, 5000);
        type(digits);
        press(SOFT_RIGHT);
        waitForScreen(2, 5000);
        for (; cursor > row; cursor--) {
            press(UP);
        }
    }

    /** From the main menu: single race, name, team, track, track info, up to car setup. */
    void toSingleRaceSetup(int team, int track) {
        code("865625255"); // UNLOCKALL
        press(FIRE);
        waitForScreen(3, 5000);
        press(UP);
        press(FIRE);
        waitForScreen(4, 5000);
        type("2");
        press(SOFT_LEFT);
        waitForScreen(5, 5000);
        for (int i = 0; i < team; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForScreen(6, 5000);
        for (int i = 0; i < track; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForScreen(7, 5000);
        press(SOFT_LEFT);
        waitForScreen(8, 5000);
    }

    /** On the pause menu: quit race, yes; waits up to ms for the main menu. */
    void quitFromPauseMenu(int ms) {
        waitForScreen(20, 5000);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForScreen(21, 5000);
        press(SOFT_LEFT);
        waitForScreen(2, ms);
    }

    /** Waits for the race screen and the end of its countdown. */
    void waitForStart() {
        long end = System.currentTimeMillis() + 30000;
        while (slotType() != 1 || (Integer) get("raceState") != 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no race started");
            }
            sleep(50);
        }
    }

    void stop() {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** One key press, held for two frames, then released once the game is idle again. */
    void press(int keyCode) {
        hold(keyCode, 170);
        idle();
    }

    void hold(int keyCode, int ms) {
        display.keyPressed(keyCode);
        sleep(ms);
        display.keyReleased(keyCode);
    }

    /** Types digits, e.g. a code word spelt on the keypad. */
    void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            display.keyPressed(digits.charAt(i));
            display.keyReleased(digits.charAt(i));
            sleep(30);
        }
        idle();
    }

    /** Waits until no transition runs and no screen command is pending. */
    void idle() {
        long end = System.currentTimeMillis() + 10000;
        do {
            sleep(100);
        } while (System.currentTimeMillis() < end && ((Integer) get("pendingState") != 0 || (Integer) get("pendingTimer") != 0));
    }

    /** The screen id of the active slot: the box id that handleCommand dispatches on. */
    int screen() {
        int slot = ((int[]) get("activeSlot"))[0];
        return slot < 0 ? -1 : ((int[]) get("commandArgs"))[slot];
    }

    int slotType() {
        int slot = ((int[]) get("activeSlot"))[0];
        return slot < 0 ? -1 : ((int[]) get("commandTypes"))[slot];
    }

    void waitForScreen(int screen, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (screen() != screen || (Integer) get("pendingState") != 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen + " not shown; showing " + screen() + " (type " + slotType() + ")");
            }
            sleep(50);
        }
        idle();
    }

    /** Waits until field reaches value; returns false at the time limit. */
    boolean waitFor(String field, Object value, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (!value.equals(get(field))) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(50);
        }
        return true;
    }

    Object get(String field) {
        try {
            return field(field).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    int at(String field, int index) {
        return Array.getInt(get(field), index);
    }

    void set(String field, Object value) {
        try {
            field(field).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Object call(String method, Object... args) {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(method);
    }

    String text(int index) {
        return ((String[]) get("texts"))[index];
    }

    /** What the phone screen shows now. */
    Image shot() {
        Image image = Image.createImage(176, 206);
        synchronized (get("gameCanvas")) {
            display.paint(image.getGraphics());
        }
        return image;
    }

    /** A field of the player's car, actors[0]. */
    int car(String name) {
        try {
            Object racer = Array.get(get("actors"), 0);
            Field f = racer.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(racer);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The race message on show, or null. */
    String message() {
        return (Integer) get("activeDialog") == -1 ? null : ((String[]) get("pageTexts"))[0];
    }

    /**
     * Drives like a careful player for up to ms or until stop says so: steers back toward the
     * middle of the road and, when dismiss is set, closes each race message with FIRE.
     */
    void drive(int ms, boolean dismiss, Stop stop) {
        long end = System.currentTimeMillis() + ms;
        int held = 0;
        while (System.currentTimeMillis() < end && !stop.now()) {
            if (message() != null) {
                if (!dismiss) {
                    break;
                }
                if (held != 0) {
                    display.keyReleased(held);
                    held = 0;
                }
                sleep(400);
                hold(FIRE, 100);
                continue;
            }
            int lane = car("lanePos");
            int want = lane > 16384 ? LEFT : lane < -16384 ? RIGHT : 0;
            if (want != held) {
                if (held != 0) {
                    display.keyReleased(held);
                }
                if (want != 0) {
                    display.keyPressed(want);
                }
                held = want;
            }
            sleep(40);
        }
        if (held != 0) {
            display.keyReleased(held);
        }
    }

    interface Stop {
        boolean now();
    }

    /** Another screen covers the game and goes away again: hideNotify, then showNotify. */
    void interrupt() {
        Object canvas = get("gameCanvas");
        try {
            canvas.getClass().getMethod("hideNotify").invoke(canvas);
            canvas.getClass().getMethod("showNotify").invoke(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    DisplayAccess display() {
        return display;
    }

    /** A static field of the game's canvas class. */
    Object canvas(String name) {
        try {
            Field f = game.getClassLoader().loadClass("GameCanvas").getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Record 1 of a record store the game wrote. */
    byte[] record(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** True once the game loop has stopped and the MIDlet told the host it is gone. */
    boolean destroyed() {
        sleep(300);
        return canvas("thread") == null && MIDletBridge.getMIDletContext(midlet) == null;
    }

    private Field field(String name) throws NoSuchFieldException {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
