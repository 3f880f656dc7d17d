/*
 * Runs the wrapped Runnable only if it has not yet been garbage collected. The wrapper holds no
 * strong reference, so the caller has to keep one.
 */
package com.drarenex.photorecovery.util;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public class WeakRunnable implements Runnable {
    private final WeakReference<Runnable> runnableRef;

    public WeakRunnable(@NonNull Runnable runnable) {
        runnableRef = new WeakReference<>(runnable);
    }

    public void run() {
        Runnable runnable = runnableRef.get();
        if (runnable != null) {
            runnable.run();
        }
    }

}
