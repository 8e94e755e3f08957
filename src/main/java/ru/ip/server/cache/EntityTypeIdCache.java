/*
 * Maps a workspace id and a table name to an entity type id, falling back to the system workspace
 * when the given workspace has no matching type. Callers pass the pair, which
 * CacheUtils.getTagByKeys packs into one string tag. The loader unpacks that tag with getKeysByTag
 * and queries the EntityType DAO. The shared instance is built by the one-argument constructor, so
 * it keeps up to 10000 entries with no time expiry. Lookups that fail throw and are not cached, so
 * the next request queries again.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import ru.ip.server.Constants;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.table.single.EntityType;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

class EntityTypeIdCache implements StringKeyCacheInterface {

    private static final Log log = Log.getLogger(EntityTypeIdCache.class.getName());
    private final static EntityTypeIdCache instance = new EntityTypeIdCache(10000L);

    LoadingCache<String, Integer> cache;

    CacheLoader<String, Integer> loader = new CacheLoader<String, Integer>() {

        @Override
        public Integer load(String keysTag) {
            // keys[0] holds the workspace id and keys[1] the table name, in the order getTagByKeys
            // packed them.
            String[] keys = CacheUtils.getKeysByTag(keysTag);

            // A workspace id that does not parse to an integer is replaced by SYSTEM_WORKSPACE_ID,
            // so the tag still resolves against system records.
            Integer workspaceId = CommonUtils.nullSub(CastUtils.getIntegerValue(keys[0]), Constants.SYSTEM_WORKSPACE_ID);
            // A blank table name is rejected before any query, because the conditions below would
            // otherwise compare against an empty name.
            if (CommonUtils.isEmpty(keys[1])) {
                throw new ServerException("EntityType with keysTag: '" + keysTag + "' not found. TableName is NULL.");
            }
            // quotes are doubled so the table name stays inside the SQL string literal
            String tableName = keys[1].replace("'", "''");
            // ищем среди записей в указанном воркспейсе
            EntityType wsEntityType = DBFactory.getInstance().getEntityTypeDAO()
                    .getRecordByQuery("EntityType", "lower(tableName)=lower('" + tableName + "') and workspaceId=" + workspaceId);
            if (wsEntityType != null) {
                return wsEntityType.getEntityTypeId();
            }
            // ищем среди системных записей
            EntityType sysEntityType = DBFactory.getInstance().getEntityTypeDAO()
                    .getRecordByQuery("EntityType", "lower(tableName)=lower('" + tableName + "') and workspaceId=" + Constants.SYSTEM_WORKSPACE_ID);
            if (sysEntityType != null) {
                return sysEntityType.getEntityTypeId();
            }
            // Guava keeps no entry for a load that throws, so a table created later is found on
            // the next get.
            throw new ServerException("EntityType with keysTag: '" + keysTag + "' not found!");
        }
    };

    public static EntityTypeIdCache getInstance() {
        return instance;
    }

    private EntityTypeIdCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    private EntityTypeIdCache(Long maxSize) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .build(loader);
    }

    public Integer get(Integer workspaceId, String tableName) {
        try {
            // The table name goes through toSystemCase before the tag is built, so get,
            // getIfExists and refresh form the same key for the same name.
            return cache.get(CacheUtils.getTagByKeys(workspaceId, CommonUtils.toSystemCase(tableName)));
        } catch (Exception e) {
            log.error("Failed to load EntityTypeId for workspaceId=" + workspaceId + " and tableName='" + tableName + "' from cache.", e);
            throw new ServerException("Failed to load EntityTypeId for workspaceId=" + workspaceId + " and tableName='" + tableName + "' from cache.");
        }
    }

    public Optional<Integer> getIfExists(Integer workspaceId, String tableName) {
        try {
            // Any failure, including an unknown table or a blank name, yields an empty Optional
            // instead of an exception, and nothing is logged.
            return Optional.of(cache.get(CacheUtils.getTagByKeys(workspaceId, CommonUtils.toSystemCase(tableName))));
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    public void refresh(Integer workspaceId, String tableName) {
        cache.refresh(CacheUtils.getTagByKeys(workspaceId, CommonUtils.toSystemCase(tableName)));
    }

    public void remove(Integer tableId) {
        // Scans every cached value and drops each entry whose value equals the given id. Several
        // tags can map to one id, for example two workspaces that both fall back to the same
        // system type, and all of those entries are removed.
        cache.asMap().values().removeIf(entityTypeId -> entityTypeId.equals(tableId));
    }

    @Override
    public void put(String id) {
        try {
            // The id must be a tag in the format from getTagByKeys, because the loader splits it
            // the same way. A failed lookup becomes a ServerException.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(String id) {
        cache.refresh(id);
    }

    @Override
    public void remove(String id) {
        cache.invalidate(id);
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
