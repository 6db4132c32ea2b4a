/*
 * No-argument callback that onResult runs when a refresh is canceled.
 */
package im.lepu.ychatauth;

@FunctionalInterface
public interface OnRefreshCancelCallback {

    void invoke();
}
