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
