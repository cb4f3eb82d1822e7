// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the background work of the stand-in thread pools (kd.bos.threads.ThreadPools), so that the
 * host can let it finish before it prints and saves the changes: a server keeps running after a
 * request, this host's process ends with its job.
 */
public final class Background {
    private static final AtomicInteger RUNNING = new AtomicInteger();

    private Background() {
    }

    public static void started() {
        RUNNING.incrementAndGet();
    }

    public static synchronized void ended() {
        RUNNING.decrementAndGet();
        Background.class.notifyAll();
    }

    /** Waits until no background work runs, at most millis; true when none runs. */
    public static synchronized boolean await(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (RUNNING.get() > 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                Background.class.wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
