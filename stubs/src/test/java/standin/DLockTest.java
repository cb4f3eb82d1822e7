// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.dlock.DLock;

class DLockTest {

    private static boolean tryInOtherThread(String key, long millis) throws Exception {
        return CompletableFuture.supplyAsync(() -> {
            try (DLock other = DLock.create(key, "other")) {
                return millis < 0 ? other.tryLock() : other.tryLock(millis);
            }
        }).get(10, TimeUnit.SECONDS);
    }

    @Test
    void sameKeyExcludesOtherThreadsUntilClosed() throws Exception {
        String key = "dlock-test-exclusion";
        try (DLock lock = DLock.create(key, "test")) {
            assertTrue(lock.tryLock());
            assertFalse(tryInOtherThread(key, -1));
            assertFalse(tryInOtherThread(key, 100));
            assertTrue(tryInOtherThread("dlock-test-other-key", -1));
        }
        assertTrue(tryInOtherThread(key, -1));
    }

    @Test
    void unlockThenCloseIsHarmlessAndReleases() throws Exception {
        String key = "dlock-test-unlock";
        DLock lock = DLock.create(key, "test");
        assertTrue(lock.tryLock());
        lock.unlock();
        lock.unlock();
        lock.close();
        assertTrue(tryInOtherThread(key, -1));
    }

    @Test
    void reentrantForTheHoldingThread() throws Exception {
        String key = "dlock-test-reentrant";
        try (DLock a = DLock.create(key, "a"); DLock b = DLock.create(key, "b")) {
            assertTrue(a.tryLock());
            assertTrue(b.tryLock());
            b.close();
            assertFalse(tryInOtherThread(key, -1));
        }
        assertTrue(tryInOtherThread(key, -1));
    }

    @Test
    void timedTryLockWaitsForRelease() throws Exception {
        String key = "dlock-test-wait";
        CountDownLatch held = new CountDownLatch(1);
        Thread holder = new Thread(() -> {
            try (DLock lock = DLock.create(key, "holder")) {
                lock.tryLock();
                held.countDown();
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        holder.start();
        assertTrue(held.await(5, TimeUnit.SECONDS));
        assertTrue(tryInOtherThread(key, 5000));
        holder.join();
    }
}
