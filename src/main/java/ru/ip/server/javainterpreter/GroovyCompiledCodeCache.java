/*
 * Holds one process-wide cache of compiled scripts keyed by workspace and code text. It keeps at
 * most 10000 entries and drops each one 600 seconds after it was written, so a changed workspace
 * jar reaches cached scripts only after expiry or after invalidateAll. GroovyCodeExecutor reads
 * and fills the cache, and CodeExecutorUtils clears it.
 */
package ru.ip.server.javainterpreter;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import javax.script.CompiledScript;

/**
 *         Кеш на откомпилированный код
 *
 */
class GroovyCompiledCodeCache {

    private static final GroovyCompiledCodeCache instance = new GroovyCompiledCodeCache(10000L, 600L);

    public static GroovyCompiledCodeCache getInstance() {
        return instance;
    }

    /**
     * Guava caches accept concurrent reads and writes without outside locking.
     */
    Cache<WorkspaceCode, CompiledScript> cache;

    private GroovyCompiledCodeCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build();
    }

    public CompiledScript getIfPresent(WorkspaceCode workspaceCode) {
        return cache.getIfPresent(workspaceCode);
    }

    public void put(WorkspaceCode workspaceCode, CompiledScript compiledScript) {
        cache.put(workspaceCode, compiledScript);
    }

    public void invalidateAll() {
        cache.invalidateAll();
    }

}
