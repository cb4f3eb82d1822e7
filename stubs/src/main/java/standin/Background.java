// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the background work of the stand-in thread pools (kd.bos.threads.ThreadPools), so that the
 * host can let it finish before it prints and saves the changes: a server keeps running after a
 * request, this host's process ends with its job. The once-tasks a thread submits in one request run in the
 * order it submitted them.
 */
public final class Background {
    private static final AtomicInteger RUNNING = new AtomicInteger();
    /** The once-task this thread submitted last in the request it serves. */
    private static final ThreadLocal<CompletableFuture<Void>> LAST_ONCE = new ThreadLocal<>();

    private Background() {
    }

    /** Records task as this thread's last once-task and returns the one before it (or null): task runs after it. */
    public static CompletableFuture<Void> after(CompletableFuture<Void> task) {
        CompletableFuture<Void> before = LAST_ONCE.get();
        LAST_ONCE.set(task);
        return before;
    }

    /** The request this thread served (a user action, a pool task) ended: its next once-task waits for none. */
    public static void requestEnded() {
        LAST_ONCE.remove();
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
