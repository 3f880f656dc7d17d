package app.callback;

/**
 * Common supertype of the request callbacks, so a queued request can hold either kind.
 */
public interface BaseCallback {
}
