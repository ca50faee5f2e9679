// Replaces the EBG framework's CosmicCache (kd.ebg.egf.common.cache): a process-wide string cache with expiry.
package kd.ebg.egf.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class CosmicCache {

    /**
     * An expired entry stays in this map until get, putWithExpire or putIfAbsentWithExpire meets
     * its key; the platform's shared cache drops it on expiry by itself.
     */
    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private record Entry(String value, long expiresAt) {
        boolean alive(long now) {
            return expiresAt > now;
        }
    }

    private CosmicCache() {
    }

    public static String get(String key) {
        Entry e = CACHE.get(key);
        if (e == null) {
            return null;
        }
        if (!e.alive(System.currentTimeMillis())) {
            CACHE.remove(key, e);
            return null;
        }
        return e.value();
    }

    public static void delete(String key) {
        CACHE.remove(key);
    }

    public static void putWithExpire(String key, String value, int ttl, TimeUnit unit) {
        CACHE.put(key, new Entry(value, System.currentTimeMillis() + unit.toMillis(ttl)));
    }

    /** Stores the value only when the key is absent or expired; true when it was stored. */
    public static boolean putIfAbsentWithExpire(String key, String value, int ttl, TimeUnit unit) {
        long now = System.currentTimeMillis();
        Entry fresh = new Entry(value, now + unit.toMillis(ttl));
        boolean[] stored = {false};
        CACHE.compute(key, (k, old) -> {
            if (old != null && old.alive(now)) {
                return old;
            }
            stored[0] = true;
            return fresh;
        });
        return stored[0];
    }
}
