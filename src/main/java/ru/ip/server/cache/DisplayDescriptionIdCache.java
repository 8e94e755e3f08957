/*
 * Resolves a workspace id and a view name or short name to the id of a Display row, and caches the
 * answers in a size-bounded Guava LoadingCache behind one static instance. get builds a string tag
 * from the workspace id and the system-cased name. The loader splits the tag back apart to query
 * Display in that workspace and in the system workspace. DisplayDescriptionCache uses this lookup
 * for its name-based gets, and the entity hooks reload or drop tags when a Display row changes.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import ru.ip.server.Constants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedNotFoundException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class DisplayDescriptionIdCache implements EntityCacheInterface, StringKeyCacheInterface {

    private static final Log log = Log.getLogger(DisplayDescriptionIdCache.class.getName());
    private static final DisplayDescriptionIdCache instance = new DisplayDescriptionIdCache(10_000L);

    @SuppressWarnings("NullableProblems")
    LoadingCache<String, Integer> cache;

    CacheLoader<String, Integer> loader = new CacheLoader<String, Integer>() {
        @Override
        public Integer load(@Nonnull String keysTag) {
            // Part 0 is the workspace id and part 1 the name, matching the order get uses; an
            // empty part fails the load with a ServerException.
            String[] keys = CacheUtils.getKeysByTag(keysTag);
            if (CommonUtils.isEmpty(keys[0])) {
                throw new ServerException(String.format("DisplayDescription with keysTag: %s not found. WorkspaceId is NULL.", keysTag));
            } else if (CommonUtils.isEmpty(keys[1])) {
                throw new ServerException(String.format("DisplayDescription with keysTag: %s not found. TableName is NULL.", keysTag));
            } else {
                List<Integer> workspaceIds = Arrays.asList(
                    CastUtils.getIntegerValue(keys[0]),
                    Constants.SYSTEM_WORKSPACE_ID
                );
                // The name is lower-cased before binding and compared directly with viewName and
                // shortName. Results are ordered by workspaceId descending, so when both
                // workspaces hold a match, the row with the larger workspace id comes first.
                EntityDTO dsDTO = QueryUtils.select()
                    .from("Display")
                    .where("(viewName=:_v_name or shortName=:_v_name) and workspaceId in (:_ws_ids)")
                    .bind("_v_name", CommonUtils.toLowerCase(keys[1]))
                    .bind("_ws_ids", workspaceIds)
                    .orderBy("workspaceId desc")
                    .getRecord();
                if (!CommonUtils.isEmpty(dsDTO)) {
                    return dsDTO.getId();
                }
                // A missing display throws NotFoundException instead of returning null, which the
                // loading cache would reject.
                throw new NotFoundException("DisplayDescription with keysTag: '" + keysTag + "' not found!");
            }
        }
    };

    public static DisplayDescriptionIdCache getInstance() {
        return instance;
    }

    private DisplayDescriptionIdCache(final Long maximumSize) {
        this.cache = CacheBuilder
            .newBuilder()
            .maximumSize(maximumSize)
            .build(loader);
    }

    /**
     * Every failure, whether from building the tag or from the loader, becomes a
     * LocalizedNotFoundException carrying the view name and workspace id.
     */
    public Integer get(Integer workspaceId, String viewName) {
        try {
            return this.cache.get(CacheUtils.getTagByKeys(workspaceId, CommonUtils.toSystemCase(viewName)));
        } catch (Exception e) {
            log.error("Failed to load DisplayDescription " +
                "for workspaceId=" + workspaceId +
                " and viewName=" + viewName + " from cache.", e);
            throw new LocalizedNotFoundException("Display.notFoundInWorkspace", viewName, workspaceId);
        }
    }

    public void refresh(Integer workspaceId, String viewName) {
        this.cache.refresh(CacheUtils.getTagByKeys(workspaceId, CommonUtils.toSystemCase(viewName)));
    }

    @Override
    public void put(String id) {
        try {
            this.cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(String id) {
        // Guava's refresh loads the tag even when it is absent and, if the reload throws, keeps
        // any old id and logs and swallows the error.
        this.cache.refresh(id);
    }

    @Override
    public void remove(String id) {
        this.cache.invalidate(id);
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Reloads only the tag for the row's current viewName; tags under its shortName or an
        // older name keep their cached id.
        this.refresh(
            entityDTO.getAsInteger("workspaceId"),
            entityDTO.getAsString("viewName")
        );
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        // Builds the same tag as get(), so the matching entry is removed, then drops every other
        // entry that resolved to this display.
        this.remove(
            CacheUtils.getTagByKeys(
                entityDTO.getAsInteger("workspaceId"),
                CommonUtils.toSystemCase(entityDTO.getAsString("viewName"))
            )
        );
        this.cache.asMap().values().removeIf(id -> id.equals(entityDTO.getId()));
    }

    @Override
    public void invalidateAll() {
        this.cache.invalidateAll();
    }
}
