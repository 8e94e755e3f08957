/*
 * Singleton Guava loading cache of LocalizedName records keyed by short name. Misses are loaded
 * from the database through LocalizedName's lookup. Load failures are logged and answered with
 * EMPTY. remove and invalidateAll drop entries so that later calls reload them.
 */
package ru.ip.server.localization;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.logging.Log;
import ru.ip.server.logic.system.LocalizedNameSystemLogic;

public class LocalizedNamesCache {
    private static final Log log = Log.getLogger(LocalizedNamesCache.class.getName());

    /**
     * Holds at most 100 000 entries, each kept for 300 seconds after it is written, so an edited
     * translation can show the old text for up to five minutes unless its entry is removed.
     */
    private static final LocalizedNamesCache instance = new LocalizedNamesCache(100_000L, 300L);
    LoadingCache<String,LocalizedName> cache;

    /**
     * Instance field initializers run before the constructor body, so loader is already set when
     * build(loader) uses it.
     */
    CacheLoader<String, LocalizedName> loader = new CacheLoader<String, LocalizedName>() {
        @Override
        public LocalizedName load(@Nonnull String shortName) {
            // Never returns null, which Guava would reject. A key without a record yields EMPTY,
            // and that result is cached too, so absent translations do not query the database on
            // every call.
            return LocalizedName.getLocalizedNameByShortName(shortName);
        }
    };

    public static LocalizedNamesCache getInstance() {
        return instance;
    }

    private LocalizedNamesCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    public LocalizedName get(String localizedShortName) {
        try {
             // Exceptions thrown while loading are caught here, so callers always receive a
             // LocalizedName.
             return cache.get(localizedShortName);
        } catch (Exception e) {
            log.error("Failed to load localizedShortName="+localizedShortName, e);
            return LocalizedName.EMPTY;
        }
    }

    public LocalizedName get(String localization, LocalizedTableName tableName, String internalName) {
       return get(LocalizedNameSystemLogic.generateShortName(localization, tableName, internalName));
    }

    public void remove(String localizedShortName) {
        log.info("remove LocalizedNamesCache for localizedShortName="+localizedShortName);
        // Only this key is dropped; entries for other keys and languages stay in the cache.
        cache.invalidate(localizedShortName);
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
