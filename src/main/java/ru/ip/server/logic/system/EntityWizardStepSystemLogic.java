/*
 * Only deleting a wizard step does any work: it removes transition-log rows keyed by the step's
 * short name and step-state rows keyed by its key value. The other hooks are empty.
 */
package ru.ip.server.logic.system;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "entity_wizard_step")
public class EntityWizardStepSystemLogic implements SystemLogicInterface {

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
        // Single quotes are doubled so values cannot break out of the SQL literal
        QueryUtils.deleteRecords("wizardentitytransitionlog", "entity_wizard_shortname = '"
                + String.valueOf(entityDTO.getShortName()).replace("'", "''") + "'");
        // Step states are matched on the entity_wizard column against the key value, not the short
        // name.
        QueryUtils.deleteRecords("entity_wizard_step_state", "entity_wizard = '"
                + String.valueOf(entityDTO.getKeyValue()).replace("'", "''") + "'");
    }
}
