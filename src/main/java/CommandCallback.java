/*
 * On success adds the held command to the owning screen, on error hands the exception to the
 * screen's command error handler; cancel does nothing.
 */
import javax.microedition.lcdui.Command;

final class CommandCallback implements Callback {
    private final Screen owner;
    private final Command command;

    public CommandCallback(Screen paramScreen, Command paramCommand) {
        this.owner = paramScreen;
        this.command = paramCommand;
    }

    public final void onSuccess() {
        this.owner.addCommand(this.command);
    }

    public final void onCancel() {
    }

    public final void onError(Exception paramException) {
        this.owner.onCommandError(paramException);
    }
}
