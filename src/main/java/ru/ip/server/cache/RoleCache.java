/*
 * Caches Role objects by role ID in one shared Guava cache. It holds up to 10000 entries, each
 * expiring two hours after it was written. A miss builds the Role from its ID, and lookups by
 * short name resolve the ID first through CacheManager. Changes to records of the ROLE entity type
 * refresh or drop the matching entry, and other records are ignored.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.security.Role;
import ru.ip.server.utils.CommonUtils;

public class RoleCache
    implements EntityCacheInterface, IntegerKeyCacheInterface
{
    private static final Log log = Log.getLogger(RoleCache.class.getName());
    /**
     * 2L * 60 * 60 = 7200 seconds of lifetime per entry.
     */
    private final static RoleCache instance = new RoleCache(10000L, 2L * 60 * 60);
    LoadingCache<Integer, Role> cache;

    public static RoleCache getInstance()
    {
        return instance;
    }

    private RoleCache(Long size, Long seconds)
    {
        cache = CacheBuilder.newBuilder()
            .maximumSize(size)
            .expireAfterWrite(seconds, TimeUnit.SECONDS)
            .build(loader);
    }

    /**
     * A field initializer, run before the constructor body, so build receives a non-null loader.
     */
    CacheLoader<Integer, Role> loader = new CacheLoader<Integer, Role>()
    {
        @Override
        public Role load(@Nonnull Integer key)
        {
            return new Role(key);
        }
    };

    public Role get(Integer key)
    {
        try
        {
            return cache.get(key);
        }
        catch (Exception e)
        {
            log.error("Failed to load Role with ID=" + key + " from cache.", e);
            // The thrown exception carries only the message; the cause is in the log above.
            throw new ServerException("Failed to load Role with ID=" + key + " from cache.");
        }
    }

    public Role get(String shortName)
    {
        return get(CacheManager.getInstance().getEntityIdByShortName("role", shortName));
    }

    @Override
    public void refresh(Integer recordId)
    {
        // Guava reloads the entry, or loads it if absent; a failed reload keeps the previous
        // value.
        cache.refresh(recordId);
    }

    @Override
    public void remove(Integer recordId)
    {
        cache.invalidate(recordId);
    }

    @Override
    public void put(Integer id)
    {
        try
        {
            // Builds the Role directly and overwrites any cached entry; failures are wrapped in
            // ServerException.
            cache.put(id, loader.load(id));
        } catch (Exception ex)
        {
            throw new ServerException(ex);
        }
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO)
    {
        // The record's key value is the role ID, which is the cache key.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ROLE))
            refresh(entityDTO.getKeyValue());
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO)
    {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ROLE))
            remove(entityDTO.getKeyValue());
    }

    @Override
    public void invalidateAll()
    {
        cache.invalidateAll();
    }
}
