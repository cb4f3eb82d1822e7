/*
 * Wraps the platform's distributed "imc" cache with keys scoped to the current tenant and account,
 * and mirrors plain string values into a process-local memory cache. Every public method first
 * builds the scoped key. put and remove then write both layers, while get either reads the
 * distributed cache directly or, when asked, checks the local layer first and records misses there
 * with EMPTY_STR. Set and counter operations use only the distributed side. lpush and rpop reach
 * the underlying Redis client through reflection on the cache's private members.
 */
package kd.imc.rim.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.redis.JedisClientWrapper;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.redis.RedisTracker;
import kd.bos.redis.wrapper.ClusterJedisClient;
import kd.bos.redis.wrapper.CommonJedisClient;
import kd.bos.redis.wrapper.ShardedJedisClient;

public class CacheHelper {
	
	private static Log logger = LogFactory.getLog(CacheHelper.class);
	/**
	 * One distributed cache handle is created when the class loads and is shared by all methods;
	 * the local layer is created later, on first use.
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("imc");

	private static LocalMemoryCache localcache = null;

	/**
	 * Returns the single local cache and creates it on the first call. The check outside the lock
	 * skips locking once the cache exists, and the second check inside stops two threads that both
	 * saw null from each building one.
	 */
	private static LocalMemoryCache getLocalMemoryCache() {
		if (localcache != null) {
			return localcache;
		}
		synchronized (CacheHelper.class) {// 防止并发
			if (localcache == null) {
				CacheConfigInfo localConfig = new CacheConfigInfo();
				// Holds at most 5000 entries; values written by put(key, content, timeOut) get
				// this local timeout of 180 in the local layer, not the caller's timeOut.
				localConfig.setMaxItemSize(5000);
				localConfig.setTimeout(180);
				localConfig.setTimeToLive(true); // 如果为false，取缓存时刷新过期时间
				localcache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("imc_region", "rim",
						localConfig);
			}
		}

		return localcache;
	}

	@Deprecated
	public static String getCachePrefix() {
		// lpush and rpop build their keys from this prefix followed by the raw key.
		return RequestContext.get().getTenantId() + '_' + RequestContext.get().getAccountId() + '_';
	}

	/**
	 * 获取租户和账套隔离的缓存key
	 * @param cacheKey
	 * @return
	 */
	private static String getFullCacheKey(String cacheKey) {
		RequestContext request = RequestContext.get();
		// For tenant t1, account a1 and key k the result is t1_a1_k, which keeps the same key
		// apart between tenants and accounts.
		return String.format("%s_%s_%s", request.getTenantId(), request.getAccountId(), cacheKey);
	}

	/**
	 * 以key-value的形式保存到缓存
	 * 
	 * @param key
	 * @param content
	 * @param timeOut
	 *            ：以秒为单位
	 */
	public static void put(String key, String content, int timeOut) {
		String fullCacheKey = getFullCacheKey(key);
		// Written to both layers so a later get(key, true) in this process finds the value
		// locally; the distributed entry expires after timeOut seconds, while the local copy
		// follows the local cache's own timeout.
		cache.put(fullCacheKey, content, timeOut);
		getLocalMemoryCache().put(fullCacheKey, content);

	}

	/**
	 * 以key-value的形式保存到缓存
	 * 
	 * @param key
	 * @param content
	 */
	public static void put(String key, String content) {
		String fullCacheKey = getFullCacheKey(key);
		cache.put(getFullCacheKey(key), content);
		getLocalMemoryCache().put(fullCacheKey, content);
	}

	/**
	 * 根据key获取对应的值
	 * 
	 * @param key
	 * @return
	 */
	public static String get(String key) {
		return get(key, false);
	}

	/**
	 * 根据key获取对应的值
	 * 
	 * @param key
	 * @param loadLocal
	 *            是否优先读取本地缓存
	 * @return
	 */
	public static String get(String key, boolean loadLocal) {
		String fullCacheKey = getFullCacheKey(key);
		// Without loadLocal the local layer is neither read nor filled.
		if (!loadLocal) {
			return (String) cache.get(fullCacheKey);
		}

		String val = (String) getLocalMemoryCache().get(fullCacheKey);
		// The marker means the key was already found absent, so this is a miss, as on the first read.
		if (EMPTY_STR.equals(val)) {
			return null;
		}

		if (StringUtils.isNotBlank(val)) {
			return val;
		}

		// On a local miss, fall back to the distributed cache and store the outcome locally either
		// way, so repeated reads of an absent key skip the distributed lookup until the marker
		// expires or put or remove replaces it.
		val = (String) cache.get(fullCacheKey);

		// 不存在时在本地缓存写入空标记
		if (StringUtils.isBlank(val)) {
			getLocalMemoryCache().put(fullCacheKey, EMPTY_STR);
			// Returns null or a blank string exactly as the distributed cache gave it.
			return val;
		}

		getLocalMemoryCache().put(fullCacheKey, val);
		return val;
	}

	/**
	 * 从缓存中删除
	 * 
	 * @param key
	 */
	public static void remove(String key) {
		String fullCacheKey = getFullCacheKey(key);
		// Clearing both layers also drops any EMPTY_STR marker left for the key.
		cache.remove(fullCacheKey);
		getLocalMemoryCache().remove(fullCacheKey);
	}

	/**
	 * 向集合中添加元素
	 *
	 * @param key
	 * @param arr
	 */
	public static int addToSet(String key, String[] arr) {
		// Set and counter methods bypass the local layer and pass only the scoped key through.
		return cache.addToSet(getFullCacheKey(key), arr);
	}


	/**
	 * 计数加一
	 *
	 * @param key
	 * @param timeoutSeconds 有效时间 秒
	 * @return
	 */
	public static long inc(String key, int timeoutSeconds) {
		return cache.inc(getFullCacheKey(key), timeoutSeconds);
	}

	/**
	 * 计数减一
	 *
	 * @param key
	 * @param timeoutSeconds 有效时间 秒
	 * @return
	 */
	public static long decr(String key, int timeoutSeconds) {
		return cache.decr(getFullCacheKey(key), timeoutSeconds);
	}

	/**
	 * 向集合中添加元素
	 *
	 * @param key
	 * @param arr
	 * @param timeOut
	 *            ：以秒为单位
	 */
	public static int addToSet(String key, String[] arr, int timeOut) {
		return cache.addToSet(getFullCacheKey(key), arr, timeOut);
	}

	/**
	 * 获取集合中的全部元素
	 *
	 * @param key
	 * @return
	 */
	public static String[] getSetValues(String key) {
		return cache.getSetValues(getFullCacheKey(key));
	}
	
	public static void removeAllSetValues(String key) {
		// Like the other set methods, this uses the tenant/account prefixed key.
		String fullCacheKey = getFullCacheKey(key);
		// On a null or empty result no removal call is made.
		String[] setValues = cache.getSetValues(fullCacheKey);
		if (setValues != null && setValues.length != 0) {
			 cache.removeSetValues(fullCacheKey, setValues);
		}
	}

	/** 获取底层的Redis客户端 **/
	private static AutoCloseable getJedisClient(String cacheKey) {
		// The distributed cache may be a wrapper that picks a delegate per key, so its private
		// chooseCache method is invoked with the given key to find the delegate holding the
		// client. Any reflection failure is logged and yields null.
		String className = null;
		try {
			Class<?> classType = cache.getClass();
			className = classType.getName();
			if(isXCacheWhiteListCacheWrapper(className)) {
				Method chooseCache = classType.getDeclaredMethod("chooseCache", String.class);
				ReflectionUtils.makeAccessible(chooseCache);
				DistributeSessionlessCache distributeSessionlessCache = (DistributeSessionlessCache)chooseCache.invoke(cache, cacheKey);
				return getJedisClient(distributeSessionlessCache);
			}else {
				return getJedisClient(cache);
			}
		} catch (Exception e) {
			logger.info("客户端获取失败{},{}", className, e);
		}
		return null;
	}

	private static boolean isXCacheWhiteListCacheWrapper(String className) {
		return "kd.bos.cache.XCacheWhiteListCacheWrapper".equals(className);
	}

	private static AutoCloseable getJedisClient(DistributeSessionlessCache distributeSessionlessCache) {
		String className = null;
		try {
			Class<?> classType = distributeSessionlessCache.getClass();
			className = classType.getName();

			// getJedis is looked up on the direct superclass of the runtime class, so this
			// succeeds only when the concrete cache class extends the class declaring it;
			// otherwise the lookup throws and null is returned.
			Class<?> superclassType = classType.getSuperclass();
			Method method = superclassType.getDeclaredMethod("getJedis");
			ReflectionUtils.makeAccessible(method);
			Object client = method.invoke(distributeSessionlessCache);
			if(!(client instanceof JedisClientWrapper)) {
				return null;
			}

			JedisClientWrapper jedisClientWrapper = (JedisClientWrapper)client;
			Class<?> jedisClientWrapperClass = JedisClientWrapper.class;
			// The wrapper's private jedis field holds the client, which RedisTracker may have
			// wrapped; getOriginalObject unwraps it before the type checks.
			Field field = jedisClientWrapperClass.getDeclaredField("jedis");
			ReflectionUtils.makeAccessible(field);
			Object jedis = field.get(jedisClientWrapper);
			Object originalObject = RedisTracker.getOriginalObject(jedis);
			// Only the three known client types are returned; anything else is logged and null is
			// returned.
			if(originalObject instanceof CommonJedisClient) {
				return (CommonJedisClient) originalObject;
			}else if(originalObject instanceof  ShardedJedisClient) {
				return (ShardedJedisClient) originalObject;
			}else if(originalObject instanceof  ClusterJedisClient) {
				return (ClusterJedisClient) originalObject;
			}else {
				logger.info("客户端类型错误{}", originalObject);
			}

		} catch (Exception e) {
			logger.info("客户端获取失败{},{}", className, e);
		}
		return null;
	}
	
	public static Long lpush(String cachekey, String... string) {
		// try-with-resources closes the returned client when the block exits, including on the
		// early returns. The prefix is added after the lookup, so chooseCache sees the unprefixed
		// key.
		try(AutoCloseable jedisClient = getJedisClient(cachekey)){
			if(jedisClient != null) {
				cachekey = getCachePrefix()+cachekey;
				if(jedisClient instanceof CommonJedisClient) {
					return ((CommonJedisClient)jedisClient).lpush(cachekey, string);
				}else if(jedisClient instanceof  ShardedJedisClient) {
					return ((ShardedJedisClient)jedisClient).lpush(cachekey, string);
				}else if(jedisClient instanceof  ClusterJedisClient) {
					return ((ClusterJedisClient)jedisClient).lpush(cachekey, string);
				}else {
					logger.info("客户端获取失败{}",jedisClient.getClass().getName());
				}
			}else {
				logger.info("客户端获取为空");
			}
		} catch (Exception e) {
			logger.info("客户端获取失败"+e);
		}
		// -1 stands for no client, an unknown client type or an exception; a successful push
		// returns the client's own result.
		return -1L;
	}
	
	public static String rpop(String cachekey) {
		// Same lookup, closing and key prefixing as lpush. Null covers both a failed lookup and a
		// null result from the client, so callers can't tell them apart.
		try(AutoCloseable jedisClient = getJedisClient(cachekey)){
			if(jedisClient != null) {
				cachekey = getCachePrefix()+cachekey;
				if(jedisClient instanceof CommonJedisClient) {
					return ((CommonJedisClient)jedisClient).rpop(cachekey);
				}else if(jedisClient instanceof  ShardedJedisClient) {
					return ((ShardedJedisClient)jedisClient).rpop(cachekey);
				}else if(jedisClient instanceof  ClusterJedisClient) {
					return ((ClusterJedisClient)jedisClient).rpop(cachekey);
				}
			}
		} catch (Exception e) {
			logger.info("客户端获取失败"+e);
		}
		return null;
	}
	
	
	
	/**
	 * Sentinel for "known absent" in the local cache; a real value equal to it would read back as
	 * a miss.
	 */
	public final static String EMPTY_STR = "●◆■";
	
	
}
