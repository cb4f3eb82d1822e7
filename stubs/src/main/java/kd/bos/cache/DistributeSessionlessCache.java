// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.cache;

/** Cluster-wide cache region (in memory in this stand-in). Timeouts are in seconds. */
public interface DistributeSessionlessCache {

    void put(String key, String value);

    void put(String key, String value, int timeoutSeconds);

    /** The String stored under key, or null. */
    Object get(String key);

    void remove(String key);

    int addToSet(String key, String[] values);

    int addToSet(String key, String[] values, int timeoutSeconds);

    String[] getSetValues(String key);

    void removeSetValues(String key, String[] values);

    long inc(String key, int timeoutSeconds);

    long decr(String key, int timeoutSeconds);
}
