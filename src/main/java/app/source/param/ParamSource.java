package app.source.param;

import java.util.Map;

/**
 * Adds its own fields to the params of every request.
 */
public interface ParamSource {
    /**
     * Writes into the caller's map; a key that is already present is overwritten.
     */
    void addParams(Map<String, String> params);
}
