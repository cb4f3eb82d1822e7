// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.cache;

/** Per-node memory cache; entries expire after the region's CacheConfigInfo timeout. */
public interface LocalMemoryCache {

    void put(String key, String value);

    Object get(String key);

    void remove(String key);
}
