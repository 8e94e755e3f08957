/*
 * Updates each entity in the event's list in three steps. It fills system fields, then checks
 * module access, workspace access and string lengths, then writes each record through sessions
 * taken from a SessionsHolder. Batch 0 is written as a plain update of the main row. Each higher
 * batch is saved or updated as its own row, keyed by primary key and batch number. Array fields
 * are deleted and rewritten through the system session.
 */
package ru.ip.server.database.write;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.ModuleAccess;
import ru.ip.server.access.WorkspaceAccess;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class UpdateWriteEvent extends WriteEvent {

    public UpdateWriteEvent(EntityDescription entityDescription, EntityDTO entity) {
        super(entityDescription, entity);
    }

    public UpdateWriteEvent(EntityDescription entityDescription, List<EntityDTO> entityList) {
        super(entityDescription, entityList);
    }

    @Override
    public void write(SessionsHolder writersHolder) {
        updateRecords(this.entityList, writersHolder);
    }

    /**
     * All checks run over the whole list before the loop, so one rejected entity stops the update
     * before any record reaches a session.
     */
    public void updateRecords(List<EntityDTO> entityList, SessionsHolder writersHolder) {
        setSystemFields();
        ModuleAccess.validateCurrentUserModuleAccess(this.entityDescription.getTableName());
        WorkspaceAccess.validateCurrentUserBasicAccess(this.entityDescription.getTableName(), entityList);
        validateStringSize();
        for (EntityDTO entityDTO : entityList) {
            updateSingleRecord(entityDTO, writersHolder);
        }
    }

    private void updateSingleRecord(EntityDTO entityDTO, SessionsHolder writersHolder) {
        // Set on the DTO before its batch maps are built, so whichever batch lists these fields
        // carries the new values.
        entityDTO.set(FieldNameConstants.UPDATED_BY_ID, ContextUtils.getCurrentUserId());
        entityDTO.set(FieldNameConstants.UPDATED_TIME, CommonUtils.getCurrentTimestamp());

        Map<Integer, List<EntityField>> fieldByBatch = this.entityDescription.getFieldByBatch();
        int batchCount = fieldByBatch.size();

        String pkFieldName = entityDescription.getKeyFieldName();
        Object pkFieldValue = entityDTO.getKeyValue();

        List<EntityField> batch0Fields = fieldByBatch.get(0);
        Map<String, Object> batch0Map = entityDTO.toMap(batch0Fields);
        writersHolder.getSessionByWorkspace(entityDescription.getWorkspaceId()).update(this.entityDescription.getMapping(0), batch0Map);

        // Starts at 1 because batch 0 was written above; with two batches (0 and 1) this runs
        // once. Each extra batch row is identified by the key value plus a "batch" column, and
        // partitioned entities also add partition_value.
        for (Integer batch = 1; batch < batchCount; batch++) {
            List<EntityField> batchFields = fieldByBatch.get(batch);
            Map<String, Object> batchMap = entityDTO.toMap(batchFields);
            batchMap.put(pkFieldName, pkFieldValue);
            batchMap.put("batch", batch);
            if (entityDescription.isPartitioned()) {
                batchMap.put("partition_value",
                        entityDTO.get(entityDescription.getPartitionField().getFieldName()));
            }
            writersHolder.getSessionByWorkspace(entityDescription.getWorkspaceId()).saveOrUpdate(this.entityDescription.getMapping(batch), batchMap);
        }

        List<EntityField> arrayFieldList = this.entityDescription.getArrayFieldList();
        // Every array field of the entity is rewritten here; saveOrUpdateArrayFieldValue deletes
        // the old rows first and writes nothing more when the collection is null.
        for (EntityField eField : arrayFieldList) {
            Collection<?> fieldValueList = CastUtils.getObjectCollection(entityDTO.get(eField.getFieldName()));
            saveOrUpdateArrayFieldValue(entityDTO.getKeyValue(), eField, fieldValueList, writersHolder);
        }
    }
}
