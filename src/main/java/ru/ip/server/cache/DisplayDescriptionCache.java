/*
 * Holds one DisplayDescription per display id in a size-bounded Guava LoadingCache shared through
 * a static instance, and resolves view names to ids through DisplayDescriptionIdCache. A lookup by
 * name first gets the id from that cache, using the session workspace when none is given, then
 * returns or loads the description for that id. Changes to display rows and their child rows are
 * mapped by table name to the owning display id, whose entry is reloaded or dropped. Each refresh,
 * remove or full clear here also clears the matching APIv2MetadataCache entries.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedNotFoundException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.meta.APIv2MetadataCache;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CommonUtils;

public class DisplayDescriptionCache implements EntityCacheInterface, IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(DisplayDescriptionCache.class.getName());
    private static final DisplayDescriptionCache instance = new DisplayDescriptionCache(10_000L);

    @SuppressWarnings("NullableProblems")
    LoadingCache<Integer, DisplayDescription> cache;

    CacheLoader<Integer, DisplayDescription> loader = new CacheLoader<Integer, DisplayDescription>() {
        @Override
        public DisplayDescription load(@Nonnull Integer displayId) {
            // The loader only constructs a DisplayDescription from the id; whatever the
            // constructor does to fill it runs on the first get for that id.
            return new DisplayDescription(displayId);
        }
    };


    public static DisplayDescriptionCache getInstance() {
        return instance;
    }

    private DisplayDescriptionCache(final Long maximumSize) {
        this.cache = CacheBuilder
            .newBuilder()
            .maximumSize(maximumSize)
            .build(loader);
    }

    /**
     * Any failure becomes a LocalizedNotFoundException with the Display.notFound message key and
     * the id.
     */
    public DisplayDescription get(Integer key) {
        try {
            return this.cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load DisplayDescription with ID=" + key + " from cache.", e);
            throw new LocalizedNotFoundException("Display.notFound", key);
        }
    }

    public DisplayDescription get(Integer workspaceId, String viewName) {
        // The id lookup sits outside the try, so a name that cannot be resolved fails with the
        // exception thrown by DisplayDescriptionIdCache, not the one below.
        Integer displayId = DisplayDescriptionIdCache.getInstance().get(workspaceId, viewName);
        try {
            return this.cache.get(displayId);
        } catch (ExecutionException | RuntimeException e) {
            log.error("Failed to load DisplayDescription" +
                " with workspaceId=" + workspaceId +
                ", viewName='" + viewName + "' from cache.", e);
            throw new LocalizedNotFoundException("Display.notFoundInWorkspace",
                viewName, workspaceId);
        }
    }

    /**
     * Uses the workspace of the current session, so the same view name can resolve to different
     * displays in different workspaces.
     */
    public DisplayDescription get(String viewName) {
        Integer workspaceId = SessionContextHolder.getWorkspaceId();
        return this.get(workspaceId, viewName);
    }

    public void put(Integer displayId, DisplayDescription displayDescription) {
        this.cache.put(displayId, displayDescription);
    }

    @Override
    public void refresh(Integer displayId) {
        this.cache.refresh(displayId);
        // The metadata entries that APIv2MetadataCache holds for the display are dropped together
        // with the refresh.
        APIv2MetadataCache.getInstance().removeByDisplayId(displayId);
    }

    @Override
    public void remove(Integer displayId) {
        this.cache.invalidate(displayId);
        APIv2MetadataCache.getInstance().removeByDisplayId(displayId);
    }

    @Override
    public void put(Integer id) {
        this.cache.put(id, new DisplayDescription(id));
    }

    @Override
    public void refreshByEntity(EntityDTO entityDTO) {
        // Table names are compared ignoring case, so lower-casing here does not limit which
        // spellings match.
        String lowerTableName = CommonUtils.toLowerCase(entityDTO.getTableName());
        Integer displayId = null;

        if ("Display".equalsIgnoreCase(lowerTableName)
            || "DisplaySearchField".equalsIgnoreCase(lowerTableName)
            || "DisplayListAggregation".equalsIgnoreCase(lowerTableName)
            || "sys_displaylistgrouping".equalsIgnoreCase(lowerTableName)
            || "sys_hide_columns_buttons".equalsIgnoreCase(lowerTableName)) {
            // For the display row and its direct child tables, the display id comes from the row's
            // displaySettingsId and displayId columns; relation tables point at their owning
            // display through parentDisplaySettingsId. A row of any other table, or one without an
            // id, leaves the cache untouched.
            displayId = CommonUtils.emptySub(
                entityDTO.getAsInteger("displaySettingsId"),
                entityDTO.getAsInteger("displayId")
            );
        } else if ("DisplayRelation".equalsIgnoreCase(lowerTableName)
            || "DisplayRelationEntry".equalsIgnoreCase(lowerTableName)
            || "sys_displayrelation_condition".equalsIgnoreCase(lowerTableName)) {
            displayId = entityDTO.getAsInteger("parentDisplaySettingsId");
        }

        if (displayId != null) {
            this.refresh(displayId);
        }
    }

    @Override
    public void removeByEntity(EntityDTO entityDTO) {
        String lowerTableName = CommonUtils.toLowerCase(entityDTO.getTableName());

        // Deleting the display row itself drops its entry by the row's key value; deleting a child
        // row only reloads the parent display.
        if ("Display".equalsIgnoreCase(lowerTableName)) {
            this.remove(entityDTO.getKeyValue());
        } else if ("DisplaySearchField".equalsIgnoreCase(lowerTableName)
            || "DisplayListAggregation".equalsIgnoreCase(lowerTableName)
            || "sys_displaylistgrouping".equals(lowerTableName)) {
            this.refresh(CommonUtils.emptySub(
                entityDTO.getAsInteger("displaySettingsId"),
                entityDTO.getAsInteger("displayId")
            ));
        } else if ("DisplayRelation".equalsIgnoreCase(lowerTableName)
            || "DisplayRelationEntry".equalsIgnoreCase(lowerTableName)) {
            this.refresh(
                entityDTO.getAsInteger(
                    "parentDisplaySettingsId"
                ));
        }
    }

    @Override
    public void invalidateAll() {
        this.cache.invalidateAll();
        APIv2MetadataCache.getInstance().invalidateAll();
    }
}
