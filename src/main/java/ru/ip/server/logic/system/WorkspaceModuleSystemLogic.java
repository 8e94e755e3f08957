/*
 * Hooks for the WORKSPACEMODULE table that do nothing, so records of that table are inserted and
 * updated without extra checks or side effects.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;

@SystemTableName(name = "WORKSPACEMODULE")
public class WorkspaceModuleSystemLogic implements SystemLogicInterface {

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
}
