// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import kd.bos.cache.redis.JedisClientWrapper;
import kd.bos.redis.wrapper.CommonJedisClient;

/** Base of a distributed cache region: owns the region's store and hands out its client through getJedis(). */
public abstract class RedisCacheBase {
    protected final MemoryStore store = new MemoryStore();

    protected JedisClientWrapper getJedis() {
        return new JedisClientWrapper(new CommonJedisClient(store));
    }
}
