package ru.ip.server.cache;

/**
 * Implemented by caches keyed by strings; put takes only the key and loads the value itself.
 */
public interface StringKeyCacheInterface
{
    void put(String key);

    void refresh(String key);

    void remove(String key);

    void invalidateAll(); // invalidate all cache records
}
