/*
 * Loads every active constraint of one entity type when constructed, building each one by id
 * through EntityConstraint. UNIQUE constraints are also collected on their own, their single-field
 * names are kept in system case for isUniqueField lookups, and the constraint flagged for
 * reconciliation is remembered. The lists are filled once and returned directly by the getters.
 */
package ru.ip.server.database.table;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class EntityConstraintDescription {

    private final Integer entityTypeId;
    private final List<EntityConstraint> constraintList = new ArrayList<>();
    private final List<EntityConstraint> uniqueConstraintList = new ArrayList<>();
    private final List<String> uniqueFieldList = new ArrayList<>();
    private EntityConstraint reconciliationConstraint;

    public EntityConstraintDescription(Integer entityTypeId) {
        this.entityTypeId = entityTypeId;
        List<Integer> ecIds = QueryUtils.select()
                .from(EntityNameConstants.ENTITYCONSTRAINT)
                .where("isActive=1 and entityTypeId=:_et_id")
                .bind("_et_id", entityTypeId)
                .getIds();
        for (Integer ecId : ecIds) {
            EntityConstraint ec = new EntityConstraint(ecId);
            constraintList.add(ec);
            if (ec.getConstraintType() == ConstraintType.UNIQUE) {
                uniqueConstraintList.add(ec);
                List<String> fieldNames = ec.getFieldNames();
                // Multi-field unique constraints add no field here, because none of their fields
                // is unique by itself.
                if (fieldNames != null && fieldNames.size() == 1) {
                    // Stored in system case so that isUniqueField matches a name whatever its case
                    // when passed in.
                    uniqueFieldList.add(CommonUtils.toSystemCase(fieldNames.get(0)));
                }
                if (ec.forReconciliation()) {
                    // If several constraints qualify, the last one loaded replaces the earlier
                    // ones; if none does, this stays null.
                    reconciliationConstraint = ec;
                }
            }
        }
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public List<EntityConstraint> getConstraintList() {
        return constraintList;
    }

    public List<EntityConstraint> getUniqueConstraintList() {
        return uniqueConstraintList;
    }

    public EntityConstraint getReconciliationConstraint() {
        return reconciliationConstraint;
    }

    public List<String> getUniqueFieldList() {
        return uniqueFieldList;
    }

    public Boolean isUniqueField(String fieldName) {
        // Converts the argument the same way as the stored names before the list lookup.
        return uniqueFieldList.contains(CommonUtils.toSystemCase(fieldName));
    }

}
