/*
 * Interface for receiving a successful result as a string-to-string map.
 */
package app.callback;

import java.util.Map;

public interface ResultCallback extends BaseCallback {
    void onSuccess(Map<String, String> result);
}
