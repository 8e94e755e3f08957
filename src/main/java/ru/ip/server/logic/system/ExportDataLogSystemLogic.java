/*
 * Before each export log record is inserted, it is stamped with the current user's id, login name
 * and IP address taken from the request context; the update hooks leave these fields alone.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.ContextUtils;

/**
 * Системная логика для сущности "Лог экспорта данных"
 */
@SystemTableName(name = "exportdatalog")
public class ExportDataLogSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        // These values overwrite anything the caller already put in the three fields.
        entityDTO.set("userid", ContextUtils.getCurrentUserId());
        entityDTO.set("loginName", ContextUtils.getCurrentUserLogin());
        entityDTO.set("ipaddress", ContextUtils.getIpAddress());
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
