// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.DistributeSessionlessCache;

/** A distributed cache region kept in memory (one per region name). */
public class MemoryDistributeCache extends RedisCacheBase implements DistributeSessionlessCache {
    private static final Map<String, MemoryDistributeCache> REGIONS = new ConcurrentHashMap<>();
    private final String region;

    public MemoryDistributeCache(String region) {
        this.region = region;
        REGIONS.put(region, this);
    }

    /** The string values of every region, by "region/key" (for the host's report of a task). */
    public static Map<String, String> strings() {
        Map<String, String> m = new TreeMap<>();
        REGIONS.forEach((r, c) -> c.store.strings().forEach((k, v) -> m.put(r + "/" + k, v)));
        return m;
    }

    @Override
    public void put(String key, String value) {
        store.put(key, value, 0);
    }

    @Override
    public void put(String key, String value, int timeoutSeconds) {
        store.put(key, value, timeoutSeconds);
    }

    @Override
    public Object get(String key) {
        return store.get(key);
    }

    @Override
    public void remove(String key) {
        store.remove(key);
    }

    @Override
    public int addToSet(String key, String[] values) {
        return store.addToSet(key, values, 0);
    }

    @Override
    public int addToSet(String key, String[] values, int timeoutSeconds) {
        return store.addToSet(key, values, timeoutSeconds);
    }

    @Override
    public String[] getSetValues(String key) {
        return store.getSetValues(key);
    }

    @Override
    public void removeSetValues(String key, String[] values) {
        store.removeSetValues(key, values);
    }

    @Override
    public long inc(String key, int timeoutSeconds) {
        return store.incrBy(key, 1L, timeoutSeconds);
    }

    @Override
    public long decr(String key, int timeoutSeconds) {
        return store.incrBy(key, -1L, timeoutSeconds);
    }

    @Override
    public String toString() {
        return "MemoryDistributeCache[" + region + "]";
    }
}
