/*
 * Wraps an Android Handler that keeps only weak references to the message callback and to
 * runnables given to post. Their owners can then be garbage collected while work is still queued.
 * post wraps each runnable in a WeakRunnableTask, records it in pending and queues the wrapper,
 * and removeCallbacks finds those wrappers through pending to take them off the queue. Messages
 * reach the callback only while it is reachable and is not a finishing Activity or a Fragment
 * being removed.
 */
package com.drarenex.photorecovery.util;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeakHandler {

    private final Handler handler;
    /**
     * Holds each wrapper queued by post. The synchronized list, plus explicit locks around
     * iteration, lets post, run and removal happen on different threads.
     */
    private List<WeakRunnableTask> pending = Collections.synchronizedList(new ArrayList<WeakRunnableTask>());


    private class WeakCallbackHandler extends Handler{
        /**
         * Stays null when the handler is built without a callback, and then every message is
         * dropped.
         */
        private WeakReference<Callback> callbackRef;

        WeakCallbackHandler() {

        }

        WeakCallbackHandler(Looper looper) {
            super(looper);
        }

        WeakCallbackHandler(Callback callback) {
            callbackRef = new WeakReference<>(callback);
        }

        WeakCallbackHandler(Looper looper, Callback callback) {
            super(looper);
            callbackRef = new WeakReference<>(callback);
        }

        @Override
        public void handleMessage(Message msg) {
            if (callbackRef==null) {
                return;
            }

            Callback callback = callbackRef.get();
            if (callback==null) {
                return;
            }

            // These checks use android.app.Activity and android.app.Fragment, so a callback of any
            // other type goes straight to handleMessage.
            if (callback instanceof Activity) {
                Activity activity = (Activity) callback;
                if (activity.isFinishing()) {
                    return;
                }
            }

            if (callback instanceof Fragment) {
                Fragment fragment = (Fragment) callback;
                if (fragment.isRemoving()) {
                    return;
                }
            }

            callback.handleMessage(msg);
        }
    }

    private class WeakRunnableTask implements Runnable {
        private WeakReference<Runnable> runnableRef;
        WeakRunnableTask(Runnable runnable) {
            runnableRef = new WeakReference<>(runnable);
        }

        @Override
        public void run() {
            Runnable runnable = runnableRef.get();
            // The entry is removed before running so that pending does not keep it. If the
            // runnable was already collected, removeWrapper returns at once and the stale entry
            // waits for a later sweep.
            removeWrapper(runnable);

            // Once the runnable has been collected, the queued wrapper does nothing.
            if (runnable!=null) {
                runnable.run();
            }
        }
    }

    public WeakHandler() {
        handler = new WeakCallbackHandler();
    }

    public WeakHandler(Looper looper) {
        handler = new WeakCallbackHandler(looper);
    }

    public WeakHandler(Handler.Callback callback) {
        handler = new WeakCallbackHandler(callback);
    }

    public WeakHandler(Looper looper, Handler.Callback callback) {
        handler = new WeakCallbackHandler(looper, callback);
    }

    private void removeWrapper(Runnable wrapper) {
        if (wrapper == null) {
            return;
        }
        // Walks backward so removals do not shift entries not yet visited; the lock keeps other
        // threads from removing entries between the size and the get.
        synchronized (pending) {
            for (int i = pending.size() - 1; i >= 0; i--) {
                WeakRunnableTask task = pending.get(i);

                // Each call also sweeps out entries whose runnable was collected.
                if (task.runnableRef.get()==null) {
                    pending.remove(task);
                    continue;
                }

                // Every entry that wraps this same runnable instance is dropped, not only the
                // first.
                if (wrapper == task.runnableRef.get()) {
                    pending.remove(task);
                }
            }
        }
    }

    private Runnable wrapRunnable(Runnable runnable) {
        if (runnable==null) {
            throw new RuntimeException("Runnable cannot be null...");
        }

        WeakRunnableTask wrapper = new WeakRunnableTask(runnable);
        // Because the entry is added before the handler receives the wrapper, a run on the looper
        // thread cannot look for the entry before it exists.
        pending.add(wrapper);

        return wrapper;
    }

    /**
     * Only the weak wrapper sits in the message queue, so the caller must keep a strong reference
     * to the runnable or it may be collected and skipped.
     */
    public boolean post(Runnable runnable) {
        return handler.post(wrapRunnable(runnable));
    }

    /**
     * This method and the other post variants below pass the runnable itself to the handler, so
     * the queue holds it strongly and pending gets no entry for it.
     */
    public boolean postAtFrontOfQueue(Runnable runnable) {
        return handler.postAtFrontOfQueue(runnable);
    }

    public boolean postAtTime(Runnable runnable, long uptimeMillis) {
        return handler.postAtTime(runnable, uptimeMillis);
    }

    public boolean postAtTimeWithToken(Runnable runnable, Object token, long uptimeMillis) {
        return handler.postAtTime(runnable, token, uptimeMillis);
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return handler.postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        // post queues a wrapper, so the wrappers of this runnable are what is removed.
        synchronized (pending) {
            for (WeakRunnableTask task : pending) {
                if (task.runnableRef.get() == runnable) {
                    handler.removeCallbacks(task);
                }
            }
        }
        removeWrapper(runnable);
        handler.removeCallbacks(runnable);
    }

    public void removeCallbacksWithToken(Runnable runnable, Object token) {
        // Drops the pending entries for the runnable, then removes only queue items that are the
        // runnable itself with that token.
        removeWrapper(runnable);
        handler.removeCallbacks(runnable, token);
    }

    /**
     * Message methods forward unchanged to the wrapped handler, whose handleMessage applies the
     * weak-callback checks.
     */
    public void removeMessages(int what) {
        handler.removeMessages(what);
    }

    public void removeMessagesWithToken(int what, Object token) {
        handler.removeMessages(what, token);
    }

    public boolean sendEmptyMessage(int what) {
        return handler.sendEmptyMessage(what);
    }

    public boolean sendEmptyMessageAtTime(int what, long uptimeMillis) {
        return handler.sendEmptyMessageAtTime(what, uptimeMillis);
    }

    public boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        return handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public boolean sendMessage(Message message) {
        return handler.sendMessage(message);
    }

    final public boolean sendMessageAtFrontOfQueue(Message message) {
        return handler.sendMessageAtFrontOfQueue(message);
    }

    public boolean sendMessageAtTime(Message message, long uptimeMillis) {
        return handler.sendMessageAtTime(message, uptimeMillis);
    }

    public boolean sendMessageDelayed(Message message, long delayMillis) {
        return handler.sendMessageDelayed(message, delayMillis);
    }
}
