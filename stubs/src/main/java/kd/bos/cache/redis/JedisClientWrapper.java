// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.cache.redis;

/** Holds the client of a cache region in its field "jedis" (read by reflection in the project). */
public class JedisClientWrapper {
    private final Object jedis;

    public JedisClientWrapper(Object jedis) {
        this.jedis = jedis;
    }

    @Override
    public String toString() {
        return "JedisClientWrapper[" + jedis + "]";
    }
}
