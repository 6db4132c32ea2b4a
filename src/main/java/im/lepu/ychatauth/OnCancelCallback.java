/*
 * Notified when a getAuth or refreshAccessToken request comes back cancelled.
 */
package im.lepu.ychatauth;

@FunctionalInterface
public interface OnCancelCallback {

    /**
     * Runs from onResult when the auth request (0x1221) returns RESULT_CANCELED.
     */
    void invoke();
}
