/*
 * Keeps AccessGroup objects in a shared singleton Guava loading cache keyed by group id, capped at
 * 10000 entries, with each entry expiring 600 seconds after it was written. A missing id is built
 * by passing the id to the AccessGroup constructor, and put, refresh and forceWarmUp rebuild
 * entries the same way. Change callbacks map a changed access group or membership record to a
 * group id and then reload or drop that entry.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

/**
 * Кэш групп доступа с ограничением по размеру и временем жизни записей
 *
 */
public class AccessGroupCache implements EntityCacheInterface,
    IntegerKeyCacheInterface,
    AutoWarmUpCache {

  private static final Log log = Log.getLogger(AccessGroupCache.class.getName());
  /**
   * Created during static initialization; the loader field initializer runs before the constructor
   * body, so build(loader) receives a non-null loader.
   */
  private static final AccessGroupCache instance = new AccessGroupCache(10000L, 600L);

  public static AccessGroupCache getInstance() {
    return instance;
  }

  LoadingCache<Integer, AccessGroup> cache;

  CacheLoader<Integer, AccessGroup> loader =
      new CacheLoader<>() {
        @Override
        public AccessGroup load(@Nonnull final Integer arg0) {
          return new AccessGroup(arg0);
        }
      };

  private AccessGroupCache(final Long maxSize, final Long expirationInterval) {
    cache = CacheBuilder.newBuilder()
        .maximumSize(maxSize)
        .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
        .build(loader);
  }

  public AccessGroup get(final Integer key) {
    try {
      // Guava wraps loader failures in its own exceptions, and it rejects a null key; all of these
      // are turned into ServerException here.
      return cache.get(key);
    } catch (Exception e) {
      log.error("Failed to load AccessGroup with ID=" + key + " from cache.");
      throw new ServerException("Failed to load AccessGroup with ID=" + key + " from cache.");
    }
  }

  @Override
  public void refresh(final Integer accessGroupId) {
    cache.refresh(accessGroupId);
  }

  @Override
  public void remove(final Integer accessGroupId) {
    cache.invalidate(accessGroupId);
  }

  @Override
  public void put(final Integer id) {
    try {
      // Builds the value outside the cache and stores it, which replaces any existing entry and
      // restarts its 600-second expiry.
      cache.put(id, loader.load(id));
    } catch (Exception e) {
      throw new ServerException(e);
    }
  }

  @Override
  public void refreshByEntity(final EntityDTO entityDTO) {
    Integer entityTypeId = entityDTO.getEntityTypeId();
    if (CommonUtils.isSame(entityTypeId, EntityNameConstants.ACCESSGROUP)) {
      refresh(entityDTO.getKeyValue());
    } else if (CommonUtils.isSame(entityTypeId, EntityNameConstants.ACCESSGROUPUSER)) {
      // A membership change is routed to its group's entry through the record's accessgroupid
      // field.
      refresh(entityDTO.getAsInteger("accessgroupid"));
    }
  }

  @Override
  public void removeByEntity(final EntityDTO entityDTO) {
    Integer entityTypeId = entityDTO.getEntityTypeId();
    if (CommonUtils.isSame(entityTypeId, EntityNameConstants.ACCESSGROUP)) {
      remove(entityDTO.getKeyValue());
    } else if (CommonUtils.isSame(entityTypeId, EntityNameConstants.ACCESSGROUPUSER)) {
      remove(entityDTO.getAsInteger("accessgroupid"));
    }
  }

  @Override
  public void invalidateAll() {
    cache.invalidateAll();
  }

  @Override
  public void warmUp() {
    // Calls get for each key now present, so entries still cached are returned unchanged; the
    // first failing load throws ServerException and ends the pass.
    cache.asMap().keySet().forEach(this::get);
  }

  @Override
  public void forceWarmUp() {
    // Reloads every present key through the loader; under Guava's refresh rules, a failed reload
    // keeps the old value instead of throwing.
    cache.asMap().keySet().forEach(this::refresh);
  }
}
