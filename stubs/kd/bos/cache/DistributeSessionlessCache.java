/*
 * Stand-in for the platform's distributed cache: in memory, an entry gone once its seconds have
 * passed.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    /**
     * Held in this JVM only, so other nodes never see these entries, unlike the platform's
     * distributed cache.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    public Object get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() >= entry.expiresAt) {
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public void put(String key, Object value, int seconds) {
        entries.put(key, new Entry(value, System.currentTimeMillis() + seconds * 1000L));
    }

    public void remove(String key) {
        entries.remove(key);
    }

    private static final class Entry {
        private final Object value;
        private final long expiresAt;

        private Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
