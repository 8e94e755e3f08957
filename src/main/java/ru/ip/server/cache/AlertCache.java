/*
 * Keeps Alert objects in a shared singleton Guava loading cache of at most 1000 entries keyed by
 * alert id, with no time-based expiry, so an entry stays until size eviction, invalidation or
 * refresh. A missing id is built by passing the id to the Alert constructor, and a short name is
 * first turned into an id through CacheManager. Change callbacks react only to records of the
 * ALERT entity type.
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
import ru.ip.server.logic.alert.Alert;
import ru.ip.server.utils.CommonUtils;

/**
 * Кэш объектов типа Alert
 *
 */
public class AlertCache implements EntityCacheInterface,
    IntegerKeyCacheInterface {

  private static final Log log = Log.getLogger(AlertCache.class);
  private static final AlertCache instance = new AlertCache(1000L);


  LoadingCache<Integer, Alert> cache;

  CacheLoader<Integer, Alert> loader =
      new CacheLoader<>() {
        @Override
        public Alert load(@Nonnull final Integer arg0) {
          return new Alert(arg0);
        }
      };

  public static AlertCache getInstance() {
    return instance;
  }

  private AlertCache(Long maxSize) {
    // This builder sets no expireAfterWrite, so a stale alert is replaced only through refresh,
    // remove, put or invalidateAll.
    cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
  }

  public Alert get(final Integer key) {
    try {
      return cache.get(key);
    } catch (Exception e) {
      log.error("Failed to load Alert with ID=" + key + " from cache.", e);
      throw new ServerException("Failed to load Alert with ID=" + key + " from cache.");
    }
  }

  public Alert get(String shortName) {
    // If the short-name lookup yields null, cache.get rejects the null key and the caller receives
    // the ServerException thrown by get.
    return get(CacheManager.getInstance().getEntityIdByShortName("alert", shortName));
  }


  @Override
  public void refresh(final Integer recordId) {
    cache.refresh(recordId);
  }

  @Override
  public void remove(final Integer recordId) {
    cache.invalidate(recordId);
  }

  @Override
  public void put(final Integer id) {
    try {
      // Stores a freshly built Alert, overwriting any cached one for the same id.
      cache.put(id, loader.load(id));
    } catch (Exception e) {
      throw new ServerException(e);
    }
  }

  @Override
  public void refreshByEntity(final EntityDTO entityDTO) {
    if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ALERT)) {
      refresh(entityDTO.getKeyValue());
    }
  }

  @Override
  public void removeByEntity(final EntityDTO entityDTO) {
    if (CommonUtils.isSame(entityDTO.getEntityTypeId(), EntityNameConstants.ALERT)) {
      remove(entityDTO.getKeyValue());
    }
  }

  @Override
  public void invalidateAll() {
    cache.invalidateAll();
  }
}
