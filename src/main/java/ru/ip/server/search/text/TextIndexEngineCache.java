/*
 * Process-wide singleton that keeps one LuceneService per workspace id in a Guava LoadingCache
 * capped at 500 entries. On a miss the loader builds the service from the workspace fetched via
 * CacheManager. Once the cap is exceeded, Guava evicts entries, and an evicted workspace is
 * rebuilt on its next get. put, refresh and remove let callers replace, reload or drop a
 * workspace's engine.
 */
package ru.ip.server.search.text;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.exception.ServerException;

public class TextIndexEngineCache {

    private final static TextIndexEngineCache instance = new TextIndexEngineCache(500L);

    LoadingCache<Integer, LuceneService> cache;

    public static TextIndexEngineCache getInstance() {
        return instance;
    }

    private TextIndexEngineCache(Long maxSize) {
        // The loader is an instance field initializer, which Java runs before the constructor
        // body, so it is already set here even though it is declared further down.
        cache = CacheBuilder.newBuilder().maximumSize(maxSize).build(loader);
    }

    CacheLoader<Integer, LuceneService> loader = new CacheLoader<Integer, LuceneService>() {
        public LuceneService load(@Nonnull Integer workspaceId) {
            return new LuceneService(CacheManager.getInstance().getWorkspace(workspaceId));
        }
    };

    public LuceneService get(Integer key) {
        try {
            // A checked failure inside load arrives as ExecutionException and becomes
            // ServerException. An unchecked failure surfaces as Guava's
            // UncheckedExecutionException instead and is not caught here.
            return cache.get(key);
        } catch (ExecutionException e) {
            throw new ServerException("TextEngine not found for key=" + key);
        }
    }

    public void put(Integer workspaceId, LuceneService luceneService) {
        cache.put(workspaceId, luceneService);
    }

    /**
     * Guava reloads the entry through the loader, and the old service stays cached if loading
     * fails.
     */
    public void refresh(Integer workspaceId) {
        cache.refresh(workspaceId);
    }

    public void remove(Integer key) {
        cache.invalidate(key);
    }
}
