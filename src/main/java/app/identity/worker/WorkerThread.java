package app.identity.worker;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * One background thread that runs posted runnables in the order they were posted.
 */
public class WorkerThread extends Thread implements ReferrerHelper {
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public WorkerThread(String name) {
        super(name);
        // A daemon thread, so pending tasks never keep the process alive.
        setDaemon(true);
    }

    @Override
    public void post(Runnable runnable) {
        tasks.add(runnable);
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Blocks while the queue is empty. An exception thrown by a task ends the thread,
                // and any later tasks never run.
                tasks.take().run();
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }
}
