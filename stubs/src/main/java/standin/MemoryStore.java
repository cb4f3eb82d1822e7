// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * In-memory key space of one distributed cache region: strings (counters are numeric strings), sets and
 * lists, each key with an optional expiry. Timeouts are in seconds; a timeout of 0 or less means none.
 */
public final class MemoryStore {
    private static final class Entry {
        Object value;
        long expiresAt;
    }

    private final Map<String, Entry> map = new HashMap<>();

    private Entry live(String key) {
        Entry e = map.get(key);
        if (e != null && e.expiresAt > 0 && System.currentTimeMillis() >= e.expiresAt) {
            map.remove(key);
            return null;
        }
        return e;
    }

    private static long expiry(int timeoutSeconds) {
        return timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L;
    }

    private Entry entry(String key, Class<?> type, Object empty) {
        Entry e = live(key);
        // Unlike Redis, which answers a key of another type with a WRONGTYPE error, this replaces
        // it with an empty value.
        if (e == null || !type.isInstance(e.value)) {
            e = new Entry();
            e.value = empty;
            map.put(key, e);
        }
        return e;
    }

    public synchronized void put(String key, String value, int timeoutSeconds) {
        Entry e = new Entry();
        e.value = value;
        e.expiresAt = expiry(timeoutSeconds);
        map.put(key, e);
    }

    /** The string (or counter) under key, or null when absent, expired or not a string. */
    public synchronized String get(String key) {
        Entry e = live(key);
        return e != null && e.value instanceof String ? (String) e.value : null;
    }

    /** The live string values by key (for the host's report of a task). */
    public synchronized Map<String, String> strings() {
        Map<String, String> m = new java.util.TreeMap<>();
        for (String key : new java.util.ArrayList<>(map.keySet())) {
            Entry e = live(key);
            if (e != null && e.value instanceof String) {
                m.put(key, (String) e.value);
            }
        }
        return m;
    }

    public synchronized void remove(String key) {
        map.remove(key);
    }

    /** Adds the values; returns how many were new. A timeout > 0 (re)sets the key's expiry. */
    @SuppressWarnings("unchecked")
    public synchronized int addToSet(String key, String[] values, int timeoutSeconds) {
        Entry e = entry(key, Set.class, new LinkedHashSet<String>());
        int added = 0;
        if (values != null) {
            for (String v : values) {
                if (((Set<String>) e.value).add(v)) {
                    added++;
                }
            }
        }
        if (timeoutSeconds > 0) {
            e.expiresAt = expiry(timeoutSeconds);
        }
        return added;
    }

    /** The members of the set under key; empty when absent. */
    @SuppressWarnings("unchecked")
    public synchronized String[] getSetValues(String key) {
        Entry e = live(key);
        if (e == null || !(e.value instanceof Set)) {
            return new String[0];
        }
        return ((Set<String>) e.value).toArray(new String[0]);
    }

    @SuppressWarnings("unchecked")
    public synchronized void removeSetValues(String key, String[] values) {
        Entry e = live(key);
        if (e == null || !(e.value instanceof Set) || values == null) {
            return;
        }
        Set<String> set = (Set<String>) e.value;
        for (String v : values) {
            set.remove(v);
        }
        if (set.isEmpty()) {
            map.remove(key);
        }
    }

    /** Adds delta to the counter under key (absent counts as 0) and (re)sets its expiry; returns the new value. */
    public synchronized long incrBy(String key, long delta, int timeoutSeconds) {
        Entry e = live(key);
        long current = 0L;
        // A set or list under key counts as 0 and is overwritten, where Redis gives WRONGTYPE.
        if (e != null && e.value instanceof String) {
            try {
                current = Long.parseLong((String) e.value);
            } catch (NumberFormatException ex) {
                throw new IllegalStateException("value of " + key + " is not a number");
            }
        }
        // Wraps on overflow, where Redis refuses the increment and keeps the value.
        long next = current + delta;
        Entry n = new Entry();
        n.value = Long.toString(next);
        n.expiresAt = timeoutSeconds > 0 ? expiry(timeoutSeconds) : (e == null ? 0L : e.expiresAt);
        map.put(key, n);
        return next;
    }

    /** Pushes each value at the head of the list; returns the list length. */
    @SuppressWarnings("unchecked")
    public synchronized long lpush(String key, String... values) {
        Entry e = entry(key, Deque.class, new ArrayDeque<String>());
        Deque<String> list = (Deque<String>) e.value;
        if (values != null) {
            for (String v : values) {
                if (v != null) {
                    list.addFirst(v);
                }
            }
        }
        return list.size();
    }

    /** Takes the value at the tail of the list, or null when empty. */
    @SuppressWarnings("unchecked")
    public synchronized String rpop(String key) {
        Entry e = live(key);
        if (e == null || !(e.value instanceof Deque)) {
            return null;
        }
        Deque<String> list = (Deque<String>) e.value;
        String v = list.pollLast();
        if (list.isEmpty()) {
            map.remove(key);
        }
        return v;
    }
}
