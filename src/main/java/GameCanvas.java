import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen game canvas. Runs the game loop on its own thread, forwards painting
 * and key input, and keeps a bit mask of the keys being held.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /** Target time per loop pass in milliseconds. */
    static final int FRAME_TIME_MS = 83;

    /**
     * Never read in this class.
     */
    private static boolean started = false;

    /** Milliseconds between the last two loop passes. */
    private static int frameTime;

    /** Bits of the keys currently held, see {@link #keyToBits(int)}. */
    public static int keyState;

    /** Loop thread; set to null to stop the loop (see {@link #stop()}). */
    private volatile static Thread thread;

    /** Set while the loop is paused, see {@link #pause()} and {@link #resume()}. */
    private volatile static boolean paused;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /** Starts the loop thread. */
    public synchronized void startLoop() {
        (thread = new Thread(this)).start();
    }

    /** Stops the game loop and wakes a waiting loop. */
    public synchronized void stop() {
        // The loop exits once thread no longer equals its own thread; notify wakes it if it waits
        // paused or sleeping.
        thread = null;
        this.notify();
    }

    /** Pauses the loop and clears the held keys. */
    public static synchronized void pause() {
        paused = true;
        // Held keys are cleared so keys released while hidden are not seen as still held.
        MathUtil.stopAllSounds();
        keyState = 0;
        MathUtil.autoPause();
    }

    /** Resumes the loop after {@link #pause()}. */
    public synchronized void resume() {
        paused = false;
        this.notify();
        MathUtil.restartMusic();
    }

    public synchronized void paint(Graphics graphics) {
        MathUtil.paintScreen(graphics);
    }

    /** Returns the target frame time in milliseconds. */
    public static int getFrameDelay() {
        return FRAME_TIME_MS;
    }

    /**
     * Game loop. Each pass records the time since the last pass, advances the game by one tick,
     * repaints and waits for the rest of the {@link #FRAME_TIME_MS} budget.
     */
    public void run() {
        Thread threadCurr = Thread.currentThread();
        long frameBegin = System.currentTimeMillis();

        while (threadCurr == thread) {

            // wait while paused
            while ((paused) && (threadCurr == thread)) {
                synchronized (this) {
                    try {
                        this.wait();
                    } catch (Exception e) {
                    }
                }
            }
            if (paused) {
                continue;
            }

            long now = System.currentTimeMillis();
            // The time since the last pass includes any pause, so the first tick after a pause can
            // be long.
            frameTime = (int) (now - frameBegin);
            synchronized (this) {
                // Ticks under the canvas lock so key and paint handlers, also synchronized, never
                // see a half-done tick.
                MathUtil.update();
            }
            frameBegin = now;
            // stop() may have been called during the tick; skip the repaint then.
            if (threadCurr != thread) {
                break;
            }

            repaint();
            serviceRepaints();

            // sleep until next frame
            long sleepTime = FRAME_TIME_MS - (System.currentTimeMillis() - now);
            // A late frame only yields and never sleeps, so slow ticks run back to back.
            if (sleepTime > 0L) {
                try {
                    synchronized (this) {
                        this.wait(sleepTime);
                    }
                } catch (Exception e) {
                }
            } else {
                Thread.yield();
            }
        }
    }

    /**
     * Maps the number keys 2, 4, 5, 6 and 8 to game actions, other keys as the platform does.
     * @param keyCode Platform key code.
     * @return The game action.
     */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM5:
                return FIRE;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
            default:
                return super.getGameAction(keyCode);
        }
    }

    /**
     * Maps a key code to key bits: up 1, down 2, left 4, right 8, fire 16;
     * key 1 gives left and down, key 3 right and down.
     * @param keyCode Platform key code.
     * @return Key bits, or 0.
     */
    public static int keyToBits(int keyCode) {
        int gameAction = MathUtil.gameCanvas.getGameAction(keyCode);
        if (gameAction == UP) {
            return 1;
        }
        if (gameAction == DOWN) {
            return 2;
        }
        if (gameAction == RIGHT) {
            return 8;
        }
        if (gameAction == LEFT) {
            return 4;
        }
        if (gameAction == FIRE) {
            return 16;
        }
        // Keys 1 and 3 are checked only when the platform gives them no game action; 6 is left
        // plus down, 10 right plus down.
        if (keyCode == KEY_NUM1) {
            return 6;
        }
        if (keyCode == KEY_NUM3) {
            return 10;
        }
        return 0;
    }

    /**
     * Passes the soft keys (-6 and -7) on as soft key 0 and 1; other keys set their bits
     * in {@link #keyState} and are passed on.
     * @param keyCode Platform key code.
     */
    public synchronized void keyPressed(int keyCode) {
        // Soft keys do not change keyState.
        if (keyCode == -6) {
            MathUtil.handleSoftKey(0);
        } else if (keyCode == -7) {
            MathUtil.handleSoftKey(1);
        } else {
            keyState |= keyToBits(keyCode);
            MathUtil.handleInput(keyCode);
        }
    }

    /**
     * Clears the bits of the released key.
     * @param keyCode Platform key code.
     */
    public synchronized void keyReleased(int keyCode) {
        keyState &= ~keyToBits(keyCode);
    }

    public synchronized void hideNotify() {
        pause();
    }

    public synchronized void showNotify() {
        resume();
    }
}
