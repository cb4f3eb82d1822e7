// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.LocalMemoryCache;

/**
 * Local memory cache: an entry lives config.timeout seconds from its write (0 = forever); with timeToLive
 * false a read restarts that time. Beyond maxItemSize entries the oldest written is dropped.
 */
public class MemoryLocalCache implements LocalMemoryCache {
    private static final class Entry {
        final String value;
        long expiresAt;

        Entry(String value) {
            this.value = value;
        }
    }

    private final int maxItems;
    private final long timeoutMillis;
    private final boolean timeToLive;
    private final LinkedHashMap<String, Entry> map = new LinkedHashMap<>();

    public MemoryLocalCache(CacheConfigInfo config) {
        CacheConfigInfo c = config == null ? new CacheConfigInfo() : config;
        this.maxItems = c.getMaxItemSize();
        this.timeoutMillis = Math.max(0, c.getTimeout()) * 1000L;
        this.timeToLive = c.isTimeToLive();
    }

    @Override
    public synchronized void put(String key, String value) {
        map.remove(key);
        if (value == null) {
            return;
        }
        Entry e = new Entry(value);
        e.expiresAt = timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : 0L;
        map.put(key, e);
        if (maxItems > 0) {
            for (Iterator<String> it = map.keySet().iterator(); map.size() > maxItems && it.hasNext();) {
                it.next();
                it.remove();
            }
        }
    }

    @Override
    public synchronized Object get(String key) {
        Entry e = map.get(key);
        if (e == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (e.expiresAt > 0 && now >= e.expiresAt) {
            map.remove(key);
            return null;
        }
        if (!timeToLive && timeoutMillis > 0) {
            e.expiresAt = now + timeoutMillis;
        }
        return e.value;
    }

    @Override
    public synchronized void remove(String key) {
        map.remove(key);
    }
}
