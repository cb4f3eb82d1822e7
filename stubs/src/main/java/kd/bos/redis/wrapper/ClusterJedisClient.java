// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.redis.wrapper;

import standin.MemoryJedisClient;
import standin.MemoryStore;

/** Cache-region client over an in-memory store (lpush/rpop inherited). */
public class ClusterJedisClient extends MemoryJedisClient {

    public ClusterJedisClient(MemoryStore store) {
        super(store);
    }
}
