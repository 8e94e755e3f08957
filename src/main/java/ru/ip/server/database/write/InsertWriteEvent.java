/*
 * Write event that inserts each listed entity. After the system fields, access checks and
 * string-size checks, each record is saved batch by batch. Batch 0 is saved first and yields the
 * key; every other batch row, and then the array field values, carry that key. All saves go
 * through the description's workspace session from the SessionsHolder, so they commit or roll back
 * together.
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
import ru.ip.server.datasource.IDGeneratorType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class InsertWriteEvent extends WriteEvent {

    public InsertWriteEvent(EntityDescription entityDescription, EntityDTO entity) {
        super(entityDescription, entity);
    }

    public InsertWriteEvent(EntityDescription entityDescription, List<EntityDTO> entityList) {
        super(entityDescription, entityList);
    }


    @Override
    public void write(SessionsHolder writersHolder) {

        insertRecords(writersHolder);
    }

    /**
     * setSystemFields runs before the access and size checks, so those checks see the system
     * fields already filled in.
     */
    public void insertRecords(SessionsHolder writersHolder) {
        setSystemFields();
        ModuleAccess.validateCurrentUserModuleAccess(entityDescription.getTableName());
        WorkspaceAccess.validateCurrentUserBasicAccess(entityDescription.getTableName(), entityList);
        validateStringSize();
        for (EntityDTO entityDTO : entityList) {
            insertSingleRecord(entityDTO, writersHolder);
        }
    }

    /**
     * Сохраняет запись в БД
     *
     * @param entityDTO запись для сохранения
     */
    private void insertSingleRecord(EntityDTO entityDTO, SessionsHolder writersHolder) {

        // With an ASSIGNED id generator, a record without an id stops the event. Records earlier
        // in the list are already saved in the session and are undone by the service's rollback.
        validateAssignedId(entityDTO);

        // Creator and creation time are overwritten for every record, whatever the caller
        // supplied.
        entityDTO.set(FieldNameConstants.CREATED_BY_ID, ContextUtils.getCurrentUserId());
        entityDTO.set(FieldNameConstants.CREATED_TIME, CommonUtils.getCurrentTimestamp());

        Map<Integer, List<EntityField>> fieldByBatch = entityDescription.getFieldByBatch();
        List<EntityField> batch0Fields = fieldByBatch.get(0);

        //сохраняем поля первого батча
        Map<String, Object> batch0Map = entityDTO.toMap(batch0Fields);
        // The key is read back from batch0Map right after this save, so save must leave the key
        // value in that map.
        writersHolder.getSessionByWorkspace(entityDescription.getWorkspaceId())
                .save(entityDescription.getMapping(0), batch0Map);
        //сохраняем поля остальных батчей
        int batchCount = fieldByBatch.size();
        String pkFieldName = entityDescription.getKeyFieldName();
        Integer pkFieldValue = CastUtils.getIntegerValue(batch0Map.get(pkFieldName));
        // The key is copied into the DTO so that the later batches and the getKeyValue call for
        // array fields see it.
        entityDTO.set(pkFieldName, pkFieldValue);
        Integer batch = 1;
        // Batches are fetched with get(batch) for 1 up to size minus 1, so fieldByBatch must use
        // keys 0..n-1. For example, with 3 entries, batches 1 and 2 are saved with mapping(1) and
        // mapping(2).
        while (batch < batchCount) {
            List<EntityField> batchFields = fieldByBatch.get(batch);
            Map<String, Object> batchMap = entityDTO.toMap(batchFields);
            batchMap.put(pkFieldName, pkFieldValue);
            batchMap.put("batch", batch);
            // For partitioned tables, each extra batch row also stores the record's partition
            // field value as partition_value.
            if (entityDescription.isPartitioned()) {
                batchMap.put("partition_value",
                        entityDTO.get(entityDescription.getPartitionField()
                                .getFieldName()));
            }
            writersHolder.getSessionByWorkspace(entityDescription.getWorkspaceId())
                    .save(entityDescription.getMapping(batch), batchMap);
            batch++;
        }

        List<EntityField> arrayFieldList = entityDescription.getArrayFieldList();
        for (EntityField eField : arrayFieldList) {
            Collection<?> fieldValueList =
                    CastUtils.getObjectCollection(entityDTO.get(eField.getFieldName()));
            // A null or empty collection writes nothing for that array field.
            if (fieldValueList != null && !fieldValueList.isEmpty()) {
                saveOrUpdateArrayFieldValue(entityDTO.getKeyValue(), eField, fieldValueList, writersHolder);
            }
        }
    }

    private void validateAssignedId(EntityDTO entityDTO) {
        if (IDGeneratorType.ASSIGNED.equals(entityDescription.getIdGeneratorType())) {
            if (entityDTO.getId() == null) {
                throw new LocalizedValidationException(
                        "EntityWriteService.emptyAssignedId",
                        entityDescription.getKeyFieldName(),
                        entityDescription.getTableName()
                );
            }
        }
    }
}
