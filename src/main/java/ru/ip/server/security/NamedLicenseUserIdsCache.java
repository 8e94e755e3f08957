/*
 * Keeps, per license name, the list of user IDs returned by the named-license service, held in a
 * Guava loading cache of at most 100 entries, each dropped 120 seconds after it was written. On a
 * miss the loader asks LicenseHolder for the licensed count of that name and passes it to the
 * service as the limit. Callers read through get, which turns loader failures into an
 * AccessException. Entries can be reloaded or dropped by enum value, or by a name string resolved
 * to the enum first.
 */
package ru.ip.server.security;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.exception.AccessException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

/**
 * User IDs for NAMED license are stored here
 */
class NamedLicenseUserIdsCache { // do not make this class public!

    private static final Log log = Log.getLogger(NamedLicenseUserIdsCache.class);
    /**
     * Built eagerly when the class initialises, so every caller of getInstance shares one cache
     * with a size of 100 and an expiry of 120 seconds.
     */
    private static final NamedLicenseUserIdsCache instance = new NamedLicenseUserIdsCache(100L, 120L);

    public static synchronized NamedLicenseUserIdsCache getInstance() {
        return instance;
    }

    private final UserNamedLicenseService userNamedLicenseService = new UserNamedLicenseService();
    LoadingCache<LicenseName, List< Integer>> cache;
    CacheLoader<LicenseName, List<Integer>> loader;

    private NamedLicenseUserIdsCache(Long maxSize, Long expirationInterval) {
        loader = new CacheLoader< LicenseName, List< Integer>>() {
            @Override
            public List<Integer> load(@Nonnull LicenseName licenseModule) {
                // The license count for this name becomes the limit passed to the service.
                Integer limit = LicenseHolder.getInstance().getLicenseCount(licenseModule);
                return userNamedLicenseService.getNamedUserIds(licenseModule, limit);
            }
        };

        cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);
    }

    public List<Integer> get(LicenseName name) {
        try {
            // A miss runs the loader on the calling thread; checked loader failures arrive wrapped
            // in ExecutionException and are logged, then rethrown as AccessException.
            return cache.get(name);
        } catch (ExecutionException e) {
            log.error("Failed to get NamedLicenseUserIdsCache for " + name, e);
            throw new AccessException("Failed to get NamedLicenseUserIdsCache for " + name);
        }
    }
    
    public void refresh(LicenseName name) {
        // Guava reloads the entry through the loader; if the reload fails, the old value is kept
        // and the error is logged instead of thrown.
        cache.refresh(name);
    }
    
    public void refresh(String name) {
        // The string is turned into a LicenseName by searchEnumItemByName before the refresh.
        cache.refresh((LicenseName)CommonUtils.searchEnumItemByName(LicenseName.class, name));
    }
    
    public void remove(LicenseName token) {
        // Drops the entry so the next get loads a fresh list.
        cache.invalidate(token);
    }
    
    public void remove(String licenseName) {
        cache.invalidate((LicenseName)CommonUtils.searchEnumItemByName(LicenseName.class, licenseName));
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }
}
