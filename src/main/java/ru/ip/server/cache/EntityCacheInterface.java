/*
 * Declares hooks that let a cache react to a changed entity row or clear itself.
 */
package ru.ip.server.cache;

import ru.ip.server.entity.EntityDTO;

public interface EntityCacheInterface {

    void refreshByEntity(EntityDTO entityDTO);

    void removeByEntity(EntityDTO entityDTO);

    void invalidateAll();

}
