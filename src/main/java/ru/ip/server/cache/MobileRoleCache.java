/*
 * Keeps MobileRole objects in one process-wide Guava cache keyed by record ID. Each entry is built
 * from its sys_mobile_role row on first access. Up to 10000 roles are held, and each is dropped
 * two hours after it was written. Entity change hooks refresh or drop one entry when a
 * sys_mobile_role record changes, and invalidateAll clears the whole cache.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.security.MobileRole;
import ru.ip.server.utils.QueryUtils;

public class MobileRoleCache
    implements EntityCacheInterface, IntegerKeyCacheInterface
{
    private static final Log log = Log.getLogger(MobileRoleCache.class.getName());
    /**
     * 2L * 60 * 60 = 7200 seconds, so every entry expires two hours after it was loaded or put.
     */
    private final static MobileRoleCache instance = new MobileRoleCache(10000L, 2L * 60 * 60);
    LoadingCache<Integer, MobileRole> cache;

    public static MobileRoleCache getInstance()
    {
        return instance;
    }

    private MobileRoleCache(Long size, Long seconds)
    {
        cache = CacheBuilder.newBuilder()
            .maximumSize(size)
            .expireAfterWrite(seconds, TimeUnit.SECONDS)
            .build(loader);
    }

    /**
     * Instance field initializers run before the constructor body, so this loader is already set
     * when the constructor passes it to build.
     */
    CacheLoader<Integer, MobileRole> loader = new CacheLoader<Integer, MobileRole>()
    {
        @Override
        public MobileRole load(@Nonnull Integer key)
        {
            return new MobileRole(QueryUtils.getRecordById("sys_mobile_role", key));
        }
    };

    public MobileRole get(Integer key)
    {
        try
        {
            return cache.get(key);
        }
        catch (Exception e)
        {
            log.error("Failed to load MobileRole with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load MobileRole with ID=" + key + " from cache.");
        }
    }

    public MobileRole get(String shortName)
    {
        // Resolves the short name to an ID through CacheManager, then uses the ID lookup, so both
        // paths share one entry.
        return get(CacheManager.getInstance().getEntityIdByShortName("role", shortName));
    }

    @Override
    public void refresh(Integer recordId)
    {
        // Guava reloads the entry here, or loads it if absent; a failed reload is logged by Guava
        // and the old value stays.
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
            // Loads synchronously through the same loader, bypassing get, and overwrites any entry
            // already present.
            cache.put(id, loader.load(id));
        } catch (Exception ex)
        {
            throw new ServerException(ex);
        }
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO)
    {
        // Table names are compared ignoring case; records from other tables are ignored.
        if ("sys_mobile_role".equalsIgnoreCase(entityDTO.getTableName()))
            refresh(entityDTO.getKeyValue());
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO)
    {
        if ("sys_mobile_role".equalsIgnoreCase(entityDTO.getTableName()))
            remove(entityDTO.getKeyValue());
    }

    @Override
    public void invalidateAll()
    {
        cache.invalidateAll();
    }
}
