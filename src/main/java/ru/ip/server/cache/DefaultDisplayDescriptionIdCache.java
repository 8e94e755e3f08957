/*
 * Maps an entity type id and a view type to the id of that type's DEFAULT display settings, cached
 * in a size-bounded Guava LoadingCache behind one static instance. get checks its arguments and
 * builds a string tag from the id and the system-cased view type name. On a miss, the loader
 * parses both parts back and asks DisplayUtils for the settings. The string-keyed put, refresh and
 * remove wrap any failure in ServerException, and the entity hooks reload or drop single tags when
 * a display row changes.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.DisplayUtils;

public class DefaultDisplayDescriptionIdCache implements EntityCacheInterface, StringKeyCacheInterface {

    private static final Log log = Log.getLogger(DefaultDisplayDescriptionIdCache.class.getName());
    /**
     * The shared instance holds up to 10,000 tags with no time-based expiry.
     */
    private static final DefaultDisplayDescriptionIdCache instance = new DefaultDisplayDescriptionIdCache(10_000L);

    @SuppressWarnings("NullableProblems")
    LoadingCache<String, Integer> cache;

    CacheLoader<String, Integer> loader = new CacheLoader<String, Integer>() {
        @Override
        public Integer load(@Nonnull String keysTag) {
            // Part 0 is the entity type id and part 1 the view type name, as get builds the tag;
            // an empty part stops the load with a ServerException.
            String[] keys = CacheUtils.getKeysByTag(keysTag);
            if (CommonUtils.isEmpty(keys[0])) {
                throw new ServerException("DefaultDisplayDescriptionIdCache with keysTag: '" + keysTag + "' not found. entityTypeId is NULL.");
            } else if (CommonUtils.isEmpty(keys[1])) {
                throw new ServerException("DefaultDisplayDescriptionIdCache with keysTag: '" + keysTag + "' not found. ViewType is NULL.");
            } else {
                Integer entityTypeId = CastUtils.getIntegerValue(keys[0]);
                // The view type text is turned back into a ViewType, so the settings lookup can be
                // restricted to that view and to the DEFAULT usage.
                ViewType viewType = ViewType.fromString(keys[1]);
                EntityDTO ds = DisplayUtils.getDisplaySettings(entityTypeId, viewType, ViewUsageType.DEFAULT);
                // A missing default fails the load with a ValidationException, since Guava's
                // loading cache does not accept a null value.
                if (CommonUtils.isEmpty(ds)) {
                    throw new ValidationException("DEFAULT DisplayDescription not found" +
                        " for entityTypeId=" + entityTypeId + " and viewType=" + viewType);
                }
                return ds.getId();
            }
        }
    };


    public static DefaultDisplayDescriptionIdCache getInstance() {
        return instance;
    }

    private DefaultDisplayDescriptionIdCache(final Long maximumSize) {
        this.cache = CacheBuilder
            .newBuilder()
            .maximumSize(maximumSize)
            .build(loader);
    }

    /**
     * Null arguments are rejected with IllegalArgumentException before any tag is built; viewType
     * is dereferenced for its name. Only ExecutionException is caught below, and the
     * ServerException thrown there carries the ids in its message but not the original cause,
     * which goes only to the log.
     */
    public Integer get(Integer entityTypeId, ViewType viewType) {
        if (entityTypeId == null)
            throw new IllegalArgumentException("entityTypeId can't be null");
        if (viewType == null)
            throw new IllegalArgumentException("viewType can't be null");
        try {
            return cache.get(
                CacheUtils.getTagByKeys(
                    entityTypeId,
                    CommonUtils.toSystemCase(viewType.getName())
                )
            );
        } catch (ExecutionException e) {
            log.error("Failed to load DefaultDisplayDescription" +
                " for entityTypeId=" + entityTypeId +
                " and viewType=" + viewType +
                " from cache", e);
            throw new ServerException("Failed to load DefaultDisplayDescription" +
                " for entityTypeId=" + entityTypeId +
                " and viewType=" + viewType +
                " from cache");
        }
    }

    /**
     * Guava's refresh loads the tag even when it is absent; if the reload throws, any old id stays
     * cached and the error is logged and swallowed by the cache rather than reaching the caller.
     */
    public void refresh(Integer entityTypeId, ViewType viewType) {
        this.cache.refresh(
            CacheUtils.getTagByKeys(
                entityTypeId,
                CommonUtils.toSystemCase(viewType.getName())
            )
        );
    }


    @Override
    public void put(String id) {
        try {
            // Calls the loader directly, so the id is recomputed and stored even when the tag is
            // already cached.
            this.cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(String id) {
        try {
            this.cache.refresh(id);
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void remove(String id) {
        try {
            this.cache.invalidate(id);
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        this.refresh(
            entityDTO.getAsInteger("entityTypeId"),
            ViewType.fromString(entityDTO.getAsString("displayType"))
        );
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        // Builds the tag from the raw displayType string, whereas get uses viewType.getName(); the
        // entry is removed only when both system-case to the same text.
        this.remove(
            CacheUtils.getTagByKeys(
                entityDTO.getAsInteger("entityTypeId"),
                CommonUtils.toSystemCase(entityDTO.getAsString("displayType"))
            )
        );
    }

    @Override
    public void invalidateAll() {
        this.cache.invalidateAll();
    }
}
