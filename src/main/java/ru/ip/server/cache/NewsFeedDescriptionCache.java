/*
 * Caches NewsFeedDescription objects by news feed ID in a single shared Guava cache. It holds up
 * to 10000 entries, each expiring ten minutes after being written. A miss builds the description
 * from the ID alone, while put with a value lets callers store one they already built. Changes to
 * a news feed or to its settings record both refresh or drop the entry named by the record's
 * newsFeedId field, so the two record types map to one key.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.report.news.NewsFeedDescription;
import ru.ip.server.utils.CommonUtils;

public class NewsFeedDescriptionCache
    implements EntityCacheInterface, IntegerKeyCacheInterface
{
    private static final Log log = Log.getLogger(NewsFeedDescriptionCache.class.getName());
    /**
     * 10*60L is the 600-second lifetime passed to the constructor that sets an expiry.
     */
    private static final NewsFeedDescriptionCache instance = new NewsFeedDescriptionCache(10000L, 10*60L);
    LoadingCache<Integer, NewsFeedDescription> cache;

    public static NewsFeedDescriptionCache getInstance()
    {
        return instance;
    }

    private NewsFeedDescriptionCache(Long size, Long seconds)
    {
        cache = CacheBuilder.newBuilder()
                .maximumSize(size)
                .expireAfterWrite(seconds, TimeUnit.SECONDS)
                .build(loader);
    }

    private NewsFeedDescriptionCache(Long size)
    {
        cache = CacheBuilder.newBuilder()
                .maximumSize(size)
                .build(loader);
    }

    /**
     * Instance field initializers run before either constructor body, so the loader is ready when
     * build receives it.
     */
    CacheLoader<Integer, NewsFeedDescription> loader = new CacheLoader<Integer, NewsFeedDescription>()
    {
        @Override
        public NewsFeedDescription load(Integer key) throws Exception
        {
            return new NewsFeedDescription(key);
        }
    };

    public NewsFeedDescription get(Integer key)
    {
        try
        {
            return cache.get(key);
        }
        catch (Exception e)
        {
            log.error("Failed to load NewsFeedDescription with ID=" + key + " from cache.", e);
            // Only the message reaches the caller; the underlying cause is in the log line above.
            throw new ServerException("Failed to load NewsFeedDescription with ID=" + key + " from cache.");
        }
    }

    @Override
    public void put(Integer key)
    {
        NewsFeedDescription description = new NewsFeedDescription(key);
        cache.put(key, description);
    }

    /**
     * Stores the given value as it is, replacing any entry, without going through the loader.
     */
    public void put(Integer key, NewsFeedDescription value)
    {
        cache.put(key, value);
    }

    @Override
    public void refresh(Integer key)
    {
        cache.refresh(key);
    }

    @Override
    public void remove(Integer key)
    {
        cache.invalidate(key);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO)
    {
        final Integer entityTypeId = entityDTO.getEntityTypeId();
        // The key comes from the newsFeedId field, not the record key, so a settings record
        // reaches its feed's entry. Guava refuses null keys, so a record without that field makes
        // refresh throw.
        if (CommonUtils.isSame(entityTypeId, EntityNameConstants.NEWSFEED) || CommonUtils.isSame(entityTypeId,
            EntityNameConstants.NEWSFEEDSETTINGS))
        { refresh(entityDTO.getAsInteger("newsFeedId")); }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO)
    {
        final Integer entityTypeId = entityDTO.getEntityTypeId();
        if (CommonUtils.isSame(entityTypeId, EntityNameConstants.NEWSFEED) || CommonUtils.isSame(entityTypeId,
            EntityNameConstants.NEWSFEEDSETTINGS))
        { remove(entityDTO.getAsInteger("newsFeedId")); }
    }

    @Override
    public void invalidateAll()
    {
        cache.invalidateAll();
    }

}
