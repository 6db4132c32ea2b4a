/*
 * Gets a successful getAuth or refreshAccessToken result as a map; an empty result Intent gives an
 * empty map.
 */
package im.lepu.ychatauth;

import java.util.Map;

@FunctionalInterface
public interface OnSuccessCallback {

    /**
     * Runs from onResult when the auth request (0x1221) returns RESULT_OK. Holds every result
     * extra read with getString. Keys whose values are not strings map to null.
     */
    void invoke(Map<String, String> info);
}
