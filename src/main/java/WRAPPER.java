import javax.microedition.midlet.MIDlet;

/** Ends a MIDlet that has been destroyed: tells the host it is gone. */
public final class WRAPPER {

    public static void exit(MIDlet midlet) {
        midlet.notifyDestroyed();
    }
}
