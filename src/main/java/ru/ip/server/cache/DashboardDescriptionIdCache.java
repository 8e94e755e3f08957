/*
 * Resolves a workspace id plus a dashboard name or short name to the key value of the matching
 * dashboard row, and holds the answers in a Guava LoadingCache shared through one static instance.
 * get joins the workspace id and the system-cased name into one string tag. On a miss, the loader
 * splits the tag back apart and queries the dashboard type table. The entity hooks first drop
 * every entry that points at a changed dashboard id, then reload or remove the name tag.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class DashboardDescriptionIdCache implements EntityCacheInterface, StringKeyCacheInterface {

    private static final Log log = Log.getLogger(DashboardDescriptionIdCache.class.getName());
    /**
     * The shared instance keeps at most 10,000 tags and has no time-based expiry, so an entry
     * stays until it is evicted for size or dropped through the remove and refresh methods.
     */
    private static final DashboardDescriptionIdCache instance = new DashboardDescriptionIdCache(10_000L);

    @SuppressWarnings("NullableProblems")
    LoadingCache<String, Integer> cache;

    CacheLoader<String, Integer> loader = new CacheLoader<String, Integer>() {
        @Override
        public Integer load(String keysTag) {
            // Part 0 is the workspace id and part 1 the name, in the order that get passes them to
            // getTagByKeys; an empty part fails the load with a ServerException.
            String[] keys = CacheUtils.getKeysByTag(keysTag);
            if (CommonUtils.isEmpty(keys[0])) {
                throw new ServerException("DashboardDescription with keysTag: '" + keysTag + "' not found. WorkspaceId is NULL.");
            } else if (CommonUtils.isEmpty(keys[1])) {
                throw new ServerException("DashboardDescription with keysTag: '" + keysTag + "' not found. TableName is NULL.");
            } else {
                // The search covers both the caller's workspace and the system workspace, and both
                // sides of each name comparison are lower-cased, so the match ignores case.
                List<Integer> allowedWsIds = Arrays.asList(
                    Constants.SYSTEM_WORKSPACE_ID,
                    CastUtils.getIntegerValue(keys[0])
                );
                EntityDTO dsDTO = QueryUtils.select()
                    .from(EntityNameConstants.DASHBOARDTYPE)
                    .where("(lower(dashboardName)=lower(:dsname) or lower(shortName)=lower(:dsname)) and workspaceId in (:wsids)")
                    .bind("dsname", keys[1])
                    .bind("wsids", allowedWsIds)
                    .getRecord();
                if (dsDTO == null) {
                    throw new NotFoundException(LocalizationService.getInstance().getLocalizedSystemMessage(
                        "Dashboard.notFound", keys[1])
                    );
                }
                return dsDTO.getKeyValue();
            }
        }
    };


    public static DashboardDescriptionIdCache getInstance() {
        return instance;
    }

    /**
     * This variant also expires each entry the given number of seconds after it was written.
     */
    private DashboardDescriptionIdCache(final Long maximumSize, final Long expirationInterval) {
        this.cache = CacheBuilder
            .newBuilder()
            .maximumSize(maximumSize)
            .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
            .build(loader);
    }

    private DashboardDescriptionIdCache(final Long maximumSize) {
        this.cache = CacheBuilder
            .newBuilder()
            .maximumSize(maximumSize)
            .build(loader);
    }

    public Integer get(Integer workspaceId, String dashboardName) {
        String key = CacheUtils.getTagByKeys(workspaceId, CommonUtils.toSystemCase(dashboardName));
        try {
            return this.cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load DashboardDescriptionIdCache with ID='" + key + "' from cache.", e);
            throw ServerException.wrap2ServerException(e);
        }
    }


    /**
     * Guava's refresh loads the tag even when it is absent; if the reload throws, any old id stays
     * cached and the error is swallowed by the cache.
     */
    public void refresh(Integer workspaceId, String dashboardName) {
        this.cache.refresh(CacheUtils.getTagByKeys(workspaceId, CommonUtils.toSystemCase(dashboardName)));
    }

    /**
     * Scans the live map view and removes every tag whose cached id equals the argument, so
     * aliases such as a short-name tag or a tag from another workspace are removed too.
     */
    public void remove(Integer dashboardId) {
        this.cache.asMap().values().removeIf(v -> v.equals(dashboardId));
    }

    @Override
    public void put(String id) {
        try {
            // Loads straight through the loader instead of cache.get, so the value is fetched even
            // when the tag is already present; any load failure becomes a ServerException.
            this.cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(String id) {
        this.cache.refresh(id);
    }

    @Override
    public void remove(String id) {
        this.cache.invalidate(id);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Clearing by id first means a renamed dashboard loses its old name tags. For example, if
        // id 7 was cached under 'a' and is now named 'b', remove(7) drops the 'a' tag and the
        // refresh loads the 'b' tag afresh.
        this.remove(entityDTO.getKeyValue());
        this.refresh(
            entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID),
            entityDTO.getAsString("dashboardName")
        );
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        this.remove(entityDTO.getKeyValue());
        this.remove(
            CacheUtils.getTagByKeys(
                entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID),
                CommonUtils.toSystemCase(entityDTO.getAsString("dashboardName"))
            )
        );
    }

    @Override
    public void invalidateAll() {
        this.cache.invalidateAll();
    }
}
