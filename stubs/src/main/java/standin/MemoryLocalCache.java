// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import java.util.Iterator;
import java.util.LinkedHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.LocalMemoryCache;

/**
 * Local memory cache: an entry lives config.timeout seconds from its write (0 = forever). Beyond
 * maxItemSize entries the oldest written is dropped.
 */
public class MemoryLocalCache implements LocalMemoryCache {
    private static final class Entry {
        final String value;
        final long expiresAt;

        Entry(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    private final int maxItems;
    private final long timeoutMillis;
    private final LinkedHashMap<String, Entry> map = new LinkedHashMap<>();

    public MemoryLocalCache(CacheConfigInfo config) {
        this.maxItems = config.getMaxItemSize();
        this.timeoutMillis = Math.max(0, config.getTimeout()) * 1000L;
    }

    @Override
    public synchronized void put(String key, String value) {
        map.remove(key);
        if (value == null) {
            return;
        }
        map.put(key, new Entry(value, timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : 0L));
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
        if (e != null && e.expiresAt > 0 && System.currentTimeMillis() >= e.expiresAt) {
            map.remove(key);
            return null;
        }
        return e == null ? null : e.value;
    }

    @Override
    public synchronized void remove(String key) {
        map.remove(key);
    }
}
