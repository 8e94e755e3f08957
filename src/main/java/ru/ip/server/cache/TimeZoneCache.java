/*
 * Caches TimeZone objects under a string key that is either a numeric ID or a name. The loader
 * builds the zone from the parsed integer when the key is numeric and from the string otherwise.
 * The package-private singleton holds up to 600 entries, each expiring two hours after it was
 * written. Changes to records of the TimeZone type refresh or drop the entry keyed by the record's
 * short name.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import ru.ip.server.calendar.TimeZone;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

class TimeZoneCache
    implements EntityCacheInterface, StringKeyCacheInterface
{
    private static final Log log = Log.getLogger(TimeZoneCache.class.getName());
    /**
     * 10 * 60L = 600 is the size limit here, not a time; 2L * 60 * 60 = 7200 seconds is the
     * expiry.
     */
    private final static TimeZoneCache instance = new TimeZoneCache(10 * 60L, 2L * 60 * 60);
    LoadingCache<String, TimeZone> cache;

    public static TimeZoneCache getInstance()
    {
        return instance;
    }

    private TimeZoneCache(Long size, Long seconds)
    {
        cache = CacheBuilder.newBuilder()
            .maximumSize(size)
            .expireAfterWrite(seconds, TimeUnit.SECONDS)
            .build(loader);
    }

    private TimeZoneCache(Long size)
    {
        cache = CacheBuilder.newBuilder()
            .maximumSize(size)
            .build(loader);
    }

    /**
     * A field initializer, set before the constructor body passes it to build.
     */
    CacheLoader<String, TimeZone> loader = new CacheLoader<String, TimeZone>()
    {
        @Override
        public TimeZone load(String key)
        {
            // Example: "12" builds TimeZone(12) and a name builds TimeZone(name), so the two key
            // forms make separate entries.
            if (CastUtils.isNumberContent(key))
            {
                return new TimeZone(CastUtils.getIntegerValue(key));
            }
            else
            {
                return new TimeZone(key);
            }
        }
    };

    public TimeZone get(String key)
    {
        try
        {
            return cache.get(key);
        }
        catch (Exception e)
        {
            log.error("Failed to load TimeZoneCache with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load TimeZoneCache with ID=" + key + " from cache.");
        }
    }

    @Override
    public void refresh(String recordId)
    {
        cache.refresh(recordId);
    }

    @Override
    public void remove(String recordId)
    {
        cache.invalidate(recordId);
    }

    @Override
    public void put(String id)
    {
        try
        {
            // Loads directly and replaces any entry; loader failures are wrapped in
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
        // The short name is the key used here, so it reaches entries stored by name.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), "TimeZone"))
            refresh(entityDTO.getShortName());
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO)
    {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), "TimeZone"))
            remove(entityDTO.getShortName());
    }

    @Override
    public void invalidateAll()
    {
        cache.invalidateAll();
    }
}
