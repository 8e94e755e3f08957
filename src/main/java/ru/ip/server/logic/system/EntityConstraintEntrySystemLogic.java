/*
 * Hooks that run around saves of constraint-entry records, each of which ties an entity type to a
 * parent constraint. Before insert and update, the shared check requires both the entity type id
 * and the constraint id, then copies the workspace id from the entity type record onto the entry.
 * After insert, update and delete, the parent constraint is loaded by its id. If that constraint
 * is active, its database index is rebuilt so that it matches the current set of entries.
 */
package ru.ip.server.logic.system;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.EntityConstraint;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "ENTITYCONSTRAINTENTRY")
public class EntityConstraintEntrySystemLogic implements SystemLogicInterface {

    /**
     * Column name that EntityConstraintSystemLogic selects when it counts the active entries of a
     * constraint.
     */
    public static final String FIELD_NAME = "fieldName";

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        beforeSaveEntityConstraintEntry(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        // An inactive new entry leaves the index alone. The index is rebuilt, and a message added
        // for the user, only when both the entry and its parent constraint are active.
        if (entityDTO.isActive()) {
            EntityConstraint eConstraint = new EntityConstraint(entityDTO.getAsInteger("entityConstraintId"));
            if (eConstraint.isActive()) {
                DDLEngine.reCreateIndex(eConstraint);
                ContextUtils.addMessage("Индекс обновлен.");
            }
        }
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        beforeSaveEntityConstraintEntry(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {
        // Only a change of the entry's active flag, for example true to false, triggers a rebuild;
        // edits to other fields of the entry do not touch the index here.
        if (!CommonUtils.isSame(oldRecord.isActive(), entityDTO.isActive())) {
            EntityConstraint eConstraint = new EntityConstraint(entityDTO.getAsInteger("entityConstraintId"));
            if (eConstraint.isActive()) {
                DDLEngine.reCreateIndex(eConstraint);
            }
        }
    }

    @Override
    public void afterDelete(EntityDTO entityDTO) {
        // After a delete the index is rebuilt without the removed entry whenever the parent
        // constraint is active, whatever the deleted entry's own flag was.
        EntityConstraint eConstraint = new EntityConstraint(entityDTO.getAsInteger("entityConstraintId"));
        if (eConstraint.isActive()) {
            DDLEngine.reCreateIndex(eConstraint);
        }
    }

    /**
     * Both ids must be present. The workspace is taken from the entity type, so an entry always
     * carries the workspace of its type rather than one supplied by the caller.
     */
    private void beforeSaveEntityConstraintEntry(EntityDTO entityDTO) {
        Integer entityTypeId = entityDTO.getAsInteger("entityTypeId");
        Integer entityConstraintId = entityDTO.getAsInteger("entityConstraintId");
        if (entityTypeId == null) {
            throw new ValidationException("EntityConstraintEntry entityTypeId can't be null");
        }
        if (entityConstraintId == null) {
            throw new ValidationException("EntityConstraintEntry entityConstraintId can't be null");
        }
        EntityDTO eType = QueryUtils.getRecordById(EntityNameConstants.ENTITYTYPE, entityTypeId);
        entityDTO.set(FieldNameConstants.WORKSPACE_ID, eType.getAsInteger(FieldNameConstants.WORKSPACE_ID));
    }
}
