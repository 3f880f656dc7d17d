package app.identity.worker;

/**
 * Runs posted work off the caller's thread.
 */
public interface ReferrerHelper {
    /**
     * Returns without waiting; the runnable runs later on another thread.
     */
    void post(Runnable runnable);
}
