/*
 * Contract for caches keyed by integer ids: load one entry, reload it, drop it, or clear
 * everything.
 */
package ru.ip.server.cache;

public interface IntegerKeyCacheInterface {
    void put(Integer id);

    void refresh(Integer id);

    void remove(Integer id);

    void invalidateAll();
}
