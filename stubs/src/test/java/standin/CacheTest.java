// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.redis.JedisClientWrapper;
import kd.bos.redis.RedisTracker;
import kd.bos.redis.wrapper.CommonJedisClient;

class CacheTest {
    private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("cache-test");

    @Test
    void putExpiresAfterTimeout() throws Exception {
        cache.put("k1", "v1", 1);
        cache.put("k2", "v2");
        assertEquals("v1", cache.get("k1"));
        Thread.sleep(1100);
        assertNull(cache.get("k1"));
        assertEquals("v2", cache.get("k2"));
        cache.remove("k2");
        assertNull(cache.get("k2"));
    }

    @Test
    void setsAddListAndRemove() {
        assertEquals(2, cache.addToSet("s", new String[] { "a", "b" }));
        assertEquals(1, cache.addToSet("s", new String[] { "b", "c" }, 60));
        String[] values = cache.getSetValues("s");
        Arrays.sort(values);
        assertArrayEquals(new String[] { "a", "b", "c" }, values);
        cache.removeSetValues("s", new String[] { "a", "b", "c" });
        assertEquals(0, cache.getSetValues("s").length);
    }

    @Test
    void countersIncDecrAndExpire() throws Exception {
        assertEquals(1L, cache.inc("n", 1));
        assertEquals(2L, cache.inc("n", 1));
        assertEquals(1L, cache.decr("n", 1));
        Thread.sleep(1100);
        assertEquals(1L, cache.inc("n", 1));
    }

    @Test
    void localCacheExpiresFromWriteWithTimeToLive() throws Exception {
        CacheConfigInfo config = new CacheConfigInfo();
        config.setMaxItemSize(2);
        config.setTimeout(1);
        config.setTimeToLive(true);
        LocalMemoryCache local = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("cache-test", "t", config);
        local.put("a", "1");
        local.put("b", "2");
        local.put("c", "3");
        assertNull(local.get("a"));
        assertEquals("3", local.get("c"));
        Thread.sleep(1100);
        assertNull(local.get("c"));
    }

    /** The reflective route the project's list helper takes to reach lpush/rpop. */
    @Test
    void listClientReachableByReflection() throws Exception {
        Class<?> type = cache.getClass();
        assertEquals("kd.bos.cache.XCacheWhiteListCacheWrapper", type.getName());
        Method choose = type.getDeclaredMethod("chooseCache", String.class);
        choose.setAccessible(true);
        Object chosen = choose.invoke(cache, "list");
        Method getJedis = chosen.getClass().getSuperclass().getDeclaredMethod("getJedis");
        getJedis.setAccessible(true);
        Object wrapper = getJedis.invoke(chosen);
        assertTrue(wrapper instanceof JedisClientWrapper);
        Field field = JedisClientWrapper.class.getDeclaredField("jedis");
        field.setAccessible(true);
        Object client = RedisTracker.getOriginalObject(field.get(wrapper));
        assertTrue(client instanceof CommonJedisClient);
        try (CommonJedisClient jedis = (CommonJedisClient) client) {
            assertEquals(2L, jedis.lpush("l", "x", "y"));
            assertEquals("x", jedis.rpop("l"));
            assertEquals("y", jedis.rpop("l"));
            assertNull(jedis.rpop("l"));
        }
    }
}
