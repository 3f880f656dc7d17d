package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Stand-in for Google's ad servers (not part of the Mobile Ads SDK): every load answers later on
 * the main looper, with an ad unless a test has set failLoads.
 */
public final class StubAdServer {
    public static volatile boolean failLoads = false;

    public static void answer(Runnable onLoaded, Consumer<LoadAdError> onFailed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failLoads) {
                onFailed.accept(new LoadAdError(3, "No fill (stand-in)"));
            } else {
                onLoaded.run();
            }
        });
    }
}
