/*
 * Caches FieldFormat objects by format record id. Each object is built by its own constructor from
 * the id. One shared instance holds up to 10000 entries, each expiring 1200 seconds after it was
 * written. Entries can also be reached through a short name, which CacheManager resolves to the id
 * first. Entity change hooks react only to FIELDFORMAT records.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

public class FieldFormatCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(FieldFormatCache.class.getName());
    private final static FieldFormatCache instance = new FieldFormatCache(10000L, 1200L);

    LoadingCache<Integer, FieldFormat> cache;

    CacheLoader<Integer, FieldFormat> loader = new CacheLoader<Integer, FieldFormat>() {
        @Override
        public FieldFormat load(@Nonnull Integer formatId) {
            return new FieldFormat(formatId);
        }
    };

    public static FieldFormatCache getInstance() {
        return instance;
    }

    private FieldFormatCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    /**
     * A load failure is logged and rethrown as NotFoundException; the message includes the cause's
     * text, taken from ExceptionUtils.getCauseMessage.
     */
    public FieldFormat get(Integer key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load FieldFormat with ID=" + key + " from cache.", e);
            throw new NotFoundException("Failed to load FieldFormat with ID=" + key + " from cache: " + ExceptionUtils.getCauseMessage(e));
        }
    }

    public FieldFormat get(String shortName) {
        // The short name is first turned into a record id through CacheManager's FIELDFORMAT
        // lookup, and the result is then read by id, so both overloads share one entry.
        return get(CacheManager.getInstance().getEntityIdByShortName(EntityNameConstants.FIELDFORMAT, shortName));
    }

    @Override
    public void refresh(Integer recordId) {
        // The null check is needed because Guava's refresh does not accept a null key.
        if (recordId == null) {
            return;
        }
        cache.refresh(recordId);
    }

    @Override
    public void remove(Integer recordId) {
        cache.invalidate(recordId);
    }

    @Override
    public void put(Integer id) {
        // Builds the FieldFormat directly rather than through the loader, so a constructor
        // exception reaches the caller unwrapped.
        cache.put(id, new FieldFormat(id));
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Records of any other entity type are ignored. The record's key value is the format id
        // used as the cache key.
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.FIELDFORMAT)) {
            refresh(entityDTO.getKeyValue());
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.FIELDFORMAT)) {
            remove(entityDTO.getKeyValue());
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
