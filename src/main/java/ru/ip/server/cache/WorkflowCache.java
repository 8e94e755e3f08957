/*
 * Keeps at most about 10000 Workflow objects in a Guava LoadingCache keyed by workflow id; on a
 * miss a new Workflow is built from the id. Short-name lookups turn the name into an id through
 * CacheManager and then share the id entries, while put, refresh, remove and invalidateAll let
 * callers reload or drop entries.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.workflow.Workflow;

/**
 * Кэш workflow по workflowId
 */
public class WorkflowCache implements IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(WorkflowCache.class.getName());
    private static final WorkflowCache instance = new WorkflowCache(10000L);

    LoadingCache<Integer, Workflow> cache;
    /**
     * Called by the cache on a miss and directly by put to build a fresh value.
     */
    CacheLoader<Integer, Workflow> loader = new CacheLoader<Integer, Workflow>() {
        @Override
        public Workflow load(@Nonnull Integer workflowId) {
            return new Workflow(workflowId);
        }
    };

    public static WorkflowCache getInstance() {
        return instance;
    }

    private WorkflowCache(Long maxSize) {
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    public Workflow get(Integer key) {
        try {
            // Any failure, including a null key, ends here; the cause goes only to the log, and
            // the thrown ServerException carries just the message.
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load Workflow with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load Workflow with ID=" + key + " from cache.");
        }
    }

    public Workflow get(String shortName) {
        return get(CacheManager.getInstance().getEntityIdByShortName(EntityNameConstants.WORKFLOW, shortName));
    }

    @Override
    public void put(Integer id) {
        try {
            // Loads synchronously and replaces any existing entry; if loading throws, the old
            // entry stays.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void refresh(Integer id) {
        // With CacheLoader's default reload the load runs in the caller's thread; Guava logs and
        // swallows a failure and keeps the old value.
        cache.refresh(id);
    }

    @Override
    public void remove(Integer id) {
        cache.invalidate(id);
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
