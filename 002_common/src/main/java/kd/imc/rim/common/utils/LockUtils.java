package kd.imc.rim.common.utils;

import java.util.function.Supplier;

import kd.bos.dlock.DLock;

/**
 * Distributed-lock helpers.
 */
public class LockUtils {

    private LockUtils() {
    }

    /** A lock whose key is the MD5 of key (keys of any length and character set). */
    public static DLock createDLockByMd5(String key, String description) {
        // A null key hashes to null, giving the name "rim_null", so all null keys share one lock.
        return DLock.create("rim_" + MD5.md5Hex(key), description);
    }

    /**
     * Runs action while holding the lock of key, waiting up to timeoutSeconds for it; when the lock cannot be
     * had in time returns onTimeout's result instead.
     */
    public static <T> T lock(String key, String description, int timeoutSeconds, Supplier<T> action,
            Supplier<T> onTimeout) {
        try (DLock lock = createDLockByMd5(key, description)) {
            // A negative timeout counts as 0, a single attempt; seconds become milliseconds, e.g.
            // 5 gives 5000.
            if (!lock.tryLock(Math.max(0, timeoutSeconds) * 1000L)) {
                return onTimeout.get();
            }
            try {
                return action.get();
            } finally {
                // Unlock runs only after a successful tryLock; try-with-resources closes the lock
                // in every case.
                lock.unlock();
            }
        }
    }
}
