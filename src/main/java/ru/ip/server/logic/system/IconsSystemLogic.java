/*
 * Registers the icons table for system logic but adds no behaviour: every insert, update and
 * delete hook is empty, so icon records are saved as they are submitted.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;

/**
 * Системная логика для таблицы "Icons"
 */
@SystemTableName(name = "icons")
public class IconsSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {

    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {

    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {

    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {

    }

    @Override
    public void afterDelete(EntityDTO entityDTO) {
    }
}
