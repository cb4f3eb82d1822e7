// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.cache;

/** Front of a distributed cache region; chooseCache(key) picks the cache that serves a key (here always the one region cache). */
public class XCacheWhiteListCacheWrapper implements DistributeSessionlessCache {
    private final DistributeSessionlessCache cache;

    public XCacheWhiteListCacheWrapper(DistributeSessionlessCache cache) {
        this.cache = cache;
    }

    private DistributeSessionlessCache chooseCache(String key) {
        return cache;
    }

    @Override
    public void put(String key, String value) {
        chooseCache(key).put(key, value);
    }

    @Override
    public void put(String key, String value, int timeoutSeconds) {
        chooseCache(key).put(key, value, timeoutSeconds);
    }

    @Override
    public Object get(String key) {
        return chooseCache(key).get(key);
    }

    @Override
    public void remove(String key) {
        chooseCache(key).remove(key);
    }

    @Override
    public int addToSet(String key, String[] values) {
        return chooseCache(key).addToSet(key, values);
    }

    @Override
    public int addToSet(String key, String[] values, int timeoutSeconds) {
        return chooseCache(key).addToSet(key, values, timeoutSeconds);
    }

    @Override
    public String[] getSetValues(String key) {
        return chooseCache(key).getSetValues(key);
    }

    @Override
    public void removeSetValues(String key, String[] values) {
        chooseCache(key).removeSetValues(key, values);
    }

    @Override
    public long inc(String key, int timeoutSeconds) {
        return chooseCache(key).inc(key, timeoutSeconds);
    }

    @Override
    public long decr(String key, int timeoutSeconds) {
        return chooseCache(key).decr(key, timeoutSeconds);
    }
}
