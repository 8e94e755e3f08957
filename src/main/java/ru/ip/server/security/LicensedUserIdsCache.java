/*
 * Tracks, per licence name, the set of user ids holding it, in one shared Guava LoadingCache
 * capped at 1000 entries. consumeLicense adds an id, and releaseLicense removes it from every name
 * present in the cache. Sets are changed in place, so results of get and asMap reflect later
 * calls.
 */
package ru.ip.server.security;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.validation.constraints.NotNull;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class LicensedUserIdsCache {

    public static final String LOGIN = "LOGIN";

    private static final Log log = Log.getLogger(LicensedUserIdsCache.class);

    private static final LicensedUserIdsCache instance = new LicensedUserIdsCache(1000L);

    LoadingCache<LicenseName, Set<Integer>> cache;
    /**
     * A missing key loads as a new empty set, so get never returns null and the first
     * consumeLicense for a name creates its set.
     */
    CacheLoader<LicenseName, Set<Integer>> loader = new CacheLoader<LicenseName, Set<Integer>>() {
        @Override
        public Set<Integer> load(@Nonnull LicenseName moduleName) {
            return new HashSet<>();
        }
    };

    public static synchronized LicensedUserIdsCache getInstance() {
        return instance;
    }

    private LicensedUserIdsCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    public Set<Integer> get(LicenseName moduleName) {
        try {
            return cache.get(moduleName);

        } catch (ExecutionException e) {
            log.error("Failed to get LicenseCache for " + moduleName, e);
            throw new ServerException("Failed to get LicenseCache for " + moduleName);
        }
    }

    /**
     * Reloads through the loader, which replaces the key's set with a new empty one.
     */
    public void refresh(LicenseName moduleName) {
        cache.refresh(moduleName);
    }

    public void remove(LicenseName moduleName) {
        cache.invalidate(moduleName);
    }

    /**
     * The cache reports a long size; toIntExact throws instead of truncating if it passes int
     * range.
     */
    public int getSize() {
        return Math.toIntExact(cache.size());
    }

    public void consumeLicense(@NotNull LicenseName licenseModule, @NotNull Integer userId) {
        Objects.requireNonNull(licenseModule, "Module Name can't be null");
        Objects.requireNonNull(userId, "userId can't be null");

        get(licenseModule).add(userId);
    }

    public void releaseLicense(@NotNull Integer userId) {
        Objects.requireNonNull(userId, "userId can't be null");
        // Only names already in the cache are visited, so releasing creates no new sets.
        final Collection<LicenseName> licenseNames = cache.asMap().keySet();

        licenseNames.forEach(licenseName -> releaseLicense(licenseName, userId));
    }

    private void releaseLicense(@NotNull LicenseName name, @NotNull Integer userId) {
        Objects.requireNonNull(name, "LicenseName can't be null");
        Objects.requireNonNull(userId, "userId can't be null");
        get(name).remove(userId);
    }

    public Map<LicenseName, Set<Integer>> asMap() {
        return cache.asMap();
    }

}
