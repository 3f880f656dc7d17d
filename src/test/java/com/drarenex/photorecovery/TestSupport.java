/*
 * Helpers shared by the Robolectric tests. One TrackingServer per JVM is created lazily, on a port
 * parsed from an environment variable, and reused by every test. idleUntil advances the main
 * looper in 10 ms steps while background threads run in real time. reset and resetTracker clear
 * static singletons by reflection so each test's App starts from scratch. awaitAppTracker lets the
 * previous tracker finish its connect before those fields are cleared.
 */
package com.drarenex.photorecovery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.StubAdServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.callback.Tracker;
import trackingservice.TrackingServer;

/**
 * Shared by the tests: the tracking stand-in on the port the build points the SDK at, the
 * main-looper wait, and the reset of the process-wide singletons between tests.
 */
public final class TestSupport {
    private static TrackingServer tracking;

    /**
     * synchronized so the lazy start runs only once. The port is the text after the last colon of
     * the environment value; if the variable is unset, the call throws.
     */
    public static synchronized TrackingServer tracking() throws Exception {
        if (tracking == null) {
            String host = System.getenv("__tjn_config_base_host");
            tracking = new TrackingServer(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)), System.out);
        }
        return tracking;
    }

    /**
     * Wraps the checked exception so the list can be read inside lambdas and streams.
     */
    public static java.util.List<TrackingServer.Request> received() {
        try {
            return tracking().getRequests();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds; background work goes on meanwhile.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The condition is checked first, so a condition that already holds returns without
        // idling. Otherwise each round sleeps 10 ms of real time and runs the main-looper tasks
        // due within the next 10 ms of looper time. The wait fails once the real-time deadline has
        // passed.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    public static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The extra second keeps the inner timeout from firing before the wait itself ends.
        idleUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    /**
     * Each test starts a new App: the singletons that keep the previous one are dropped.
     */
    public static void reset() throws Exception {
        resetTracker();
        setStatic(AdManager.class, "instance", null);
        StubAdServer.failLoads = false;
        Glide.tearDown();
    }

    /**
     * Waits until the tracker of the app's start has fetched the device ids and finished its connect.
     */
    public static void awaitAppTracker() throws Exception {
        // No tracker instance means none was started, so there is nothing to wait for.
        Tracker started = (Tracker) getStatic(Tracker.class, "instance");
        if (started != null) {
            idleUntil(() -> field(started, "connectTask") == null
                    && ((app.identity.AdIdFetcher) field(started, "adIdFetcher")).isFinished().get(), 20000);
        }
    }

    public static Object field(Object owner, String name) {
        try {
            // Only fields declared by the owner's runtime class are found, not inherited ones, and
            // any reflection failure becomes an IllegalStateException.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setField(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    public static void resetTracker() throws Exception {
        setStatic(Tracker.class, "instance", null);
        setStatic(Tracker.class, "store", null);
        Tracker.customSource = "";
        // The three flags are AtomicBooleans that are cleared in place rather than replaced.
        for (String flag : new String[]{"connected", "attributionInFlight", "deeplinkRequested"}) {
            ((AtomicBoolean) getStatic(Tracker.class, flag)).set(false);
        }
    }

    public static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
