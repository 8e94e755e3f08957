/*
 * Trial-usage tracking for service records: after each insert, the current workspace's usage is
 * recorded under the "cms_mgmt" key, while every other hook does nothing.
 */
package ru.ip.server.logic.system.cms;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.system.SystemLogicInterface;
import ru.ip.server.logic.system.SystemTableName;
import ru.ip.server.module.itsm.ITSMTrialUtils;
import ru.ip.server.utils.ContextUtils;

@SystemTableName(name = "service")
public class ServiceSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {

    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        ITSMTrialUtils.trackTrialUsage(ContextUtils.getWorkspaceId(), "cms_mgmt");
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }
}
