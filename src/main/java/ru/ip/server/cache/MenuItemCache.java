/*
 * Caches MenuItem objects by menu id, each built from the id by the MenuItem constructor. One
 * shared instance holds up to 10000 entries, each expiring 300 seconds after it was written. It
 * has no entity change hooks, so an edited menu item is seen only after an explicit refresh,
 * remove, put or invalidateAll, or after it expires.
 */
package ru.ip.server.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.menu.MenuItem;

public class MenuItemCache implements IntegerKeyCacheInterface {

    private static final Log log = Log.getLogger(MenuItemCache.class.getName());
    private final static MenuItemCache instance = new MenuItemCache(10000L, 300L);

    LoadingCache<Integer, MenuItem> cache;

    CacheLoader<Integer, MenuItem> loader = new CacheLoader<Integer, MenuItem>() {
        @Override
        public MenuItem load(@Nonnull Integer menuId) {
            return new MenuItem(menuId);
        }
    };

    public static MenuItemCache getInstance() {
        return instance;
    }

    private MenuItemCache(Long maxSize, Long expirationInterval) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expirationInterval, TimeUnit.SECONDS)
                .build(loader);
    }

    /**
     * A load failure is logged with its cause and rethrown as a ServerException that carries only
     * the message.
     */
    public MenuItem get(Integer key) {
        try {
            return cache.get(key);
        } catch (Exception e) {
            log.error("Failed to load MenuItem with ID=" + key + " from cache.", e);
            throw new ServerException("Failed to load MenuItem with ID=" + key + " from cache.");
        }
    }

    @Override
    public void refresh(Integer recordId) {
        // Guava keeps serving the old item until the reload finishes, and keeps the old item if
        // the reload throws.
        cache.refresh(recordId);
    }

    @Override
    public void remove(Integer key) {
        cache.invalidate(key);
    }

    @Override
    public void put(Integer id) {
        try {
            // Loads through the same loader as a cache miss, so put builds items exactly as get
            // does. Failures are wrapped in a ServerException.
            cache.put(id, loader.load(id));
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }
}
