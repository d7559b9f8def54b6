/**
 * Reports an operation's end: cancelled, succeeded, or failed with an exception.
 */
interface Callback {
    void onCancel();
    void onSuccess();
    void onError(Exception e);
}
