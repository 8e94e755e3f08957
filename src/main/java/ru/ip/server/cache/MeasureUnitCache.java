/*
 * Caches MeasureUnit objects by unit id, each built from the id by the MeasureUnit constructor.
 * The shared instance holds up to 10000 entries and uses the two-argument constructor, so entries
 * expire 7200 seconds after they were written. Entity change hooks identify relevant records by
 * the table name r_unitofmeasure, not by entity type id. They use the record's key value as the
 * unit id.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.measureunit.MeasureUnit;

class MeasureUnitCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(MeasureUnitCache.class.getName());
    private final static MeasureUnitCache instance = new MeasureUnitCache(10000L, 7200L);

    LoadingCache<Integer, MeasureUnit> cache;

    CacheLoader<Integer, MeasureUnit> loader = new CacheLoader<Integer, MeasureUnit>() {
        @Override
        public MeasureUnit load(Integer unitId) throws Exception {
            return new MeasureUnit(unitId);
        }
    };

    public static MeasureUnitCache getInstance() {
        return instance;
    }

    private MeasureUnitCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    private MeasureUnitCache(Long maxSize) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    /**
     * A load failure is logged with its cause and rethrown as a ServerException without the cause
     * attached.
     */
    public MeasureUnit get(Integer key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load MeasureUnit with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load MeasureUnit with ID=" + key + " from cache.");
        }
    }

    @Override
    public void refresh(Integer recordId) {
        cache.refresh(recordId);
    }

    @Override
    public void remove(Integer recordId) {
        cache.invalidate(recordId);
    }

    @Override
    public void put(Integer id) {
        try {
            // Loads through the same loader as a cache miss and replaces any existing entry. A
            // failure is wrapped in a ServerException.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // The table name is compared ignoring case, so R_UNITOFMEASURE also matches; changes to
        // any other table are ignored.
        if ("r_unitofmeasure".equalsIgnoreCase(entityDTO.getTableName())) {
            refresh(entityDTO.getKeyValue());
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        if ("r_unitofmeasure".equalsIgnoreCase(entityDTO.getTableName())) {
            // Only records from the unit table are invalidated. The next get builds the unit again
            // from the database.
            remove(entityDTO.getKeyValue());
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
