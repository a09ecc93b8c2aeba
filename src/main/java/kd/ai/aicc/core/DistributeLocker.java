/*
 * A lock is an entry in the platform's distributed cache, region ai-aicc: held while the key is
 * there, free once it is removed or its lifetime has passed.
 */
package kd.ai.aicc.core;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class DistributeLocker {
    /**
     * Seconds a lock is held when nobody releases it.
     */
    private static final int LOCK_SECONDS = 600;
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("ai-aicc");

    /**
     * Returns false while the key is held.
     */
    public static synchronized boolean lock(String key) {
        if (cache.get(key) != null) {
            return false;
        }
        cache.put(key, Boolean.TRUE, LOCK_SECONDS);
        return true;
    }

    public static void releaseLock(String key) {
        cache.remove(key);
    }
}
