// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

/** List commands of a cache-region client, run on the region's MemoryStore. close() gives the client back (no-op). */
public abstract class MemoryJedisClient implements AutoCloseable {
    private final MemoryStore store;

    protected MemoryJedisClient(MemoryStore store) {
        this.store = store;
    }

    public Long lpush(String key, String... values) {
        return store.lpush(key, values);
    }

    public String rpop(String key) {
        return store.rpop(key);
    }

    @Override
    public void close() {
    }
}
