/*
 * Callback that onResult gives the string extras of a successful refresh.
 */
package im.lepu.ychatauth;

import java.util.Map;

@FunctionalInterface
public interface OnRefreshSuccessCallback {

    void invoke(Map<String, String> info);
}
