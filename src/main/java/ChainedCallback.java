/**
 * Tells the owning screen the operation is over, through cancelOperation on cancel and
 * endOperation otherwise, then passes the outcome to the next callback when one is set.
 */
final class ChainedCallback implements Callback {
    private final Screen owner;
    private final Callback next;

    public ChainedCallback(Screen paramScreen, Callback paramCallback) {
        this.owner = paramScreen;
        this.next = paramCallback;
    }

    public final void onSuccess() {
        this.owner.endOperation();
        if (this.next != null)
            this.next.onSuccess();
    }

    public final void onError(Exception paramException) {
        this.owner.endOperation();
        if (this.next != null) {
            this.next.onError(paramException);
            return;
        }
        // With no next callback, the owning screen handles the error itself.
        this.owner.onOperationError(paramException);
    }

    public final void onCancel() {
        this.owner.cancelOperation();
        if (this.next != null)
            this.next.onCancel();
    }
}
