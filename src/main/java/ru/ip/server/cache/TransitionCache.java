/*
 * Caches workflow Transition objects by transition ID in a shared Guava cache of up to 10000
 * entries with no expiry. A miss builds the Transition from its ID. The change hooks handle
 * transition records by their own key. They handle transition access records through their
 * transitionId field, so a change to an access record reloads the transition it points to.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.workflow.Transition;
import ru.ip.server.utils.CommonUtils;

public class TransitionCache
    implements EntityCacheInterface, IntegerKeyCacheInterface
{
    private static final Log log = Log.getLogger(TransitionCache.class.getName());
    private final static TransitionCache instance = new TransitionCache(10000L);
    LoadingCache<Integer, Transition> cache;

    public static TransitionCache getInstance()
    {
        return instance;
    }

    private TransitionCache(Long size)
    {
        cache = CacheBuilder.newBuilder()
            .maximumSize(size)
            .build(loader);
    }

    /**
     * A field initializer, assigned before the constructor body passes it to build.
     */
    CacheLoader<Integer, Transition> loader = new CacheLoader<Integer, Transition>()
    {
        @Override
        public Transition load(@Nonnull Integer key)
        {
            return new Transition(key);
        }
    };

    public Transition get(Integer key)
    {
        try
        {
            return cache.get(key);
        }
        catch (Exception e)
        {
            log.error("Failed to load Transition with ID=" + key + " from cache.", e);
            // Only the message is rethrown; the cause from Guava's wrapper is in the log.
            throw new ServerException("Failed to load Transition with ID=" + key + " from cache.");
        }
    }

    @Override
    public void refresh(Integer recordId)
    {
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
            // Builds the transition directly and overwrites any entry; failures become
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
        // Example: an edited access record with transitionId 7 reloads entry 7; the access
        // record's own key is never a cache key here.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.WORKFLOWTRANSITION))
            refresh(entityDTO.getKeyValue());
        else if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.WORKFLOWTRANSITIONACCESS))
            refresh(entityDTO.getAsInteger("transitionId"));
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO)
    {
        // Deleting a transition drops its entry, while deleting an access record reloads the
        // transition it points to rather than dropping it.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.WORKFLOWTRANSITION))
            remove(entityDTO.getKeyValue());
        else if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.WORKFLOWTRANSITIONACCESS))
            refresh(entityDTO.getAsInteger("transitionId"));
    }

    @Override
    public void invalidateAll()
    {
        cache.invalidateAll();
    }
}
