package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;

/**
 * Предназначен для описания класса, чьи методы вызываются при сохранении записи таблицы, которая упомянута в аннотации
 */
public interface SystemLogicInterface {
    /**
     * Only init, beforeDelete and afterDelete have empty defaults; the four save hooks must be
     * implemented.
     */
    default void init(EntityDTO entityDTO) {
    }
    void beforeInsert(EntityDTO entityDTO);

    void afterInsert(EntityDTO entityDTO);

    void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO);

    void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO);

    default void beforeDelete(EntityDTO entityDTO) {
    }

    default void afterDelete(EntityDTO entityDTO) {

    }
}
