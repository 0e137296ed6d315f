package co.evrato.mercury.tools;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Class used to create threads.
 */
public class ThreadTools {

    // region Prop and Ctr
    private static final ScheduledExecutorService scheduledPool = Executors.newScheduledThreadPool(1);
    /**
     * Created lazily by getWorker() and reused until destroyWorker() clears it.
     */
    private static ScheduledExecutorService worker;
    private static final Random random = new Random();
    // endregion

    // region Private Methods
    private ThreadTools() {
    }
    // endregion

    // region Public Methods
    public static ExecutorService getWorker() {
        // return worker if already initialized
        if (worker != null) return worker;

        // create worker thread
        worker = Executors.newSingleThreadScheduledExecutor();

        return worker;
    }

    public static void destroyWorker() {
        // validate worker
        if (worker == null) return;

        // destroy worker
        worker.shutdownNow();
        // shutdownNow interrupts the running task and discards queued ones. The next getWorker()
        // builds a fresh executor.
        worker = null;
    }

    public static void runWithRandomDelay(Runnable runnable, int seconds) {
        // The delay is a whole number of seconds in [0, seconds - 1]. seconds must be positive, or
        // nextInt throws IllegalArgumentException.
        int randomDelay = random.nextInt(seconds);

        // The shared single-thread pool is never shut down, and delayed tasks run one at a time.
        scheduledPool.schedule(runnable, randomDelay, TimeUnit.SECONDS);
    }
    // endregion
}
