/*
 * Caches each role's license module list by role ID in a Guava loading cache of up to 10000
 * entries, each expiring 120 seconds after it was written. Misses load through RoleModuleLoader.
 * get logs any loading failure and throws ServerException. refresh, remove, put and invalidateAll
 * let callers such as SecurityCacheUpdater bring entries up to date.
 */
package ru.ip.server.security;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;

public class RoleModulesCache {

    private final static Log log = Log.getLogger(RoleModulesCache.class.getName());
    private final static RoleModulesCache instance = new RoleModulesCache(10000L, 120L);

    public static RoleModulesCache getInstance() {
        return instance;
    }
    LoadingCache<Integer, List< LicenseModule>> cache;
    CacheLoader<Integer, List<LicenseModule>> loader;

    private RoleModulesCache(Long maxSize, Long expirationInterval) {

        loader = new CacheLoader<Integer, List<LicenseModule>>() {
            @Override
            public List<LicenseModule> load(@Nonnull Integer roleId) {
                return RoleModuleLoader.getRoleModules(roleId);
            }
        };

        cache = CacheBuilder.newBuilder().maximumSize(maxSize).expireAfterWrite(expirationInterval, TimeUnit.SECONDS).build(loader);

    }

    public List<LicenseModule> get(Integer roleId) {
        try {
            return cache.get(roleId);
        } catch (Exception e) {
            log.error("Failed to load Role with ID=" + roleId + " from cache.", e);
            throw new ServerException("Failed to load Role with ID=" + roleId + " from cache.");
        }
    }

    public void refresh(Integer roleId) {
        cache.refresh(roleId);
    }

    public void remove(Integer roleId) {
        cache.invalidate(roleId);
    }

    public void put(Integer roleId) {
        try {
            // Loads on the caller's thread and replaces the entry, which restarts its expiry.
            // Unlike refresh, a loader failure here is thrown as ServerException.
            cache.put(roleId, loader.load(roleId));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }

}
