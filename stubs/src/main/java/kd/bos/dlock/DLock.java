// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lock named by a key, shared by every DLock created with that key in this process. Re-entrant for the
 * thread that holds it. Each instance counts its own holds: unlock() gives back one of them (nothing if it
 * has none) and close() gives back all of them.
 */
public final class DLock implements AutoCloseable {
    /**
     * Locks are shared only within this JVM, while the platform's DLock is a distributed lock held
     * across processes.
     */
    private static final Map<String, KeyState> KEYS = new ConcurrentHashMap<>();

    private final String key;
    private final String description;
    private final KeyState state;
    private int holds;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
        this.state = KEYS.computeIfAbsent(key, k -> new KeyState());
    }

    public static DLock create(String key, String description) {
        if (key == null) {
            throw new IllegalArgumentException("lock key is null");
        }
        return new DLock(key, description);
    }

    /** Takes the lock if free (or held by this thread); never waits. */
    public boolean tryLock() {
        synchronized (state) {
            return acquire();
        }
    }

    /** Takes the lock, waiting up to millis milliseconds for it. */
    public boolean tryLock(long millis) {
        long deadline = System.currentTimeMillis() + Math.max(0L, millis);
        synchronized (state) {
            while (!acquire()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    state.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    public void unlock() {
        synchronized (state) {
            if (holds > 0) {
                holds--;
                release(1);
            }
        }
    }

    @Override
    public void close() {
        synchronized (state) {
            if (holds > 0) {
                int n = holds;
                holds = 0;
                release(n);
            }
        }
    }

    @Override
    public String toString() {
        return "DLock[" + key + ", " + description + "]";
    }

    private boolean acquire() {
        Thread me = Thread.currentThread();
        if (state.owner == null || state.owner == me) {
            state.owner = me;
            state.count++;
            holds++;
            return true;
        }
        return false;
    }

    private void release(int n) {
        state.count -= n;
        if (state.count <= 0) {
            state.count = 0;
            state.owner = null;
            state.notifyAll();
        }
    }

    private static final class KeyState {
        Thread owner;
        int count;
    }
}
