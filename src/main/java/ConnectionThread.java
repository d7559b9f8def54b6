/*
 * Closes an HTTP connection and its output and input streams on a separate thread; set the three
 * fields before starting it.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

final class ConnectionThread extends Thread {
    HttpConnection connection;
    OutputStream output;
    InputStream input;

    private ConnectionThread(byte b) {
    }

    public final void run() {
        Screen.closeConnection(this.connection);
        Screen.closeOutput(this.output);
        Screen.closeInput(this.input);
    }

    ConnectionThread() {
        this((byte) 0);
    }
}
