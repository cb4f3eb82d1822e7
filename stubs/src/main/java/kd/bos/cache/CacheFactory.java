// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.cache;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.LocalFiles;
import standin.MemoryDistributeCache;
import standin.MemoryLocalCache;

/** Cache regions of this process: distributed regions and local regions are in memory; temp files go to the file folder. */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> localRegions = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache() {
        @Override
        public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
            return LocalFiles.saveTemp(fileName, in, timeoutSeconds);
        }
    };

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new XCacheWhiteListCacheWrapper(new MemoryDistributeCache(r)));
    }

    /** The local region named region/type, created with config on first use (later configs are ignored). */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo config) {
        return localRegions.computeIfAbsent(region + '/' + type, k -> new MemoryLocalCache(config));
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
