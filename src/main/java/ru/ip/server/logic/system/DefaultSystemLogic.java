package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;

/**
 * The logic of a table that has no system logic of its own: it does nothing.
 */
public class DefaultSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {

    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {

    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }
}
