/*
 * Holds one process-wide, size-bounded Guava cache from lookup keys built by the import engine to
 * resolved lookup values. Entries have no time expiry and leave only through size eviction, remove
 * or invalidateAll.
 */
package ru.ip.server.support.transport;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

/**
 * Кэш значений связанных записей, используемых при импорте данных.
 */
class LookupValuesCache {

    private static final Log log = Log.getLogger(LookupValuesCache.class.getName());
    /**
     * At most 10000 entries; Guava evicts entries as the size nears this bound.
     */
    private static final LookupValuesCache instance = new LookupValuesCache(10000L);

    Cache<String, Object> cache;

    public static LookupValuesCache getInstance() {
        return instance;
    }

    private LookupValuesCache(Long maxSize) {
        this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).build();
    }

    public Object get(String key) {
        try {
            // Returns null on a miss.
            return cache.getIfPresent(key);
        } catch (Exception e) {
            log.error("Failed to load LookupValuesCache not found for key=" + key + ".", e);
            throw new ServerException(
                    "Failed to load LookupValuesCache not found for key=" + key + ".");
        }
    }

    public void remove(String key) {
        cache.invalidate(key);
    }

    public void put(String id, Object value) {
        try {
            // Guava rejects null keys and values with NullPointerException, which reaches the
            // caller as ServerException.
            cache.put(id, value);
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
