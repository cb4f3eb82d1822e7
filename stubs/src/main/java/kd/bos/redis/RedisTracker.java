// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.redis;

/** Clients are never wrapped in a tracking proxy here, so the original object is the object itself. */
public class RedisTracker {

    public static Object getOriginalObject(Object obj) {
        return obj;
    }
}
