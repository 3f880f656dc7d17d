package com.drarenex.photorecovery.callback;

/**
 * Notifies about the start and the finish of an effect.
 */
public interface Callback {
    /**
     * Called when the effect begins; onFinish is its pair for the end.
     */
    void onStart();

    void onFinish();
}
