/*
 * Write event that deletes a list of records. It checks module and workspace access for the table
 * once, then deletes each record by its key through the session of the description's workspace
 * taken from the SessionsHolder. That session commits later, together with the other queued
 * events. It also reports its keys while it is still queued.
 */
package ru.ip.server.database.write;

import java.util.List;
import java.util.stream.Stream;

import ru.ip.server.access.ModuleAccess;
import ru.ip.server.access.WorkspaceAccess;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;

public class DeleteWriteEvent extends WriteEvent implements DeleteEventKeyCollector {

    public DeleteWriteEvent(EntityDescription entityDescription, EntityDTO entity) {
        super(entityDescription, entity);
    }

    public DeleteWriteEvent(EntityDescription entityDescription, List<EntityDTO> entityList) {
        super(entityDescription, entityList);
    }

    @Override
    public void write(SessionsHolder writersHolder) {
        deleteRecords(entityList, writersHolder);
    }

    /**
     * Used by EntityWriterService.getToDeleteRecordIdsByTable to find the records that pending
     * deletes will remove before they run.
     */
    @Override
    public Stream<Integer> collectKeys() {
        return entityList.stream()
                .map(EntityDTO::getKeyValue);
    }

    /**
     * The access checks cover the whole list before the first delete statement, so no row is
     * touched ahead of the checks. The parameter hides the entityList field.
     */
    public void deleteRecords(List<EntityDTO> entityList, SessionsHolder writersHolder) {
        ModuleAccess.validateCurrentUserModuleAccess(entityDescription.getTableName());
        WorkspaceAccess.validateCurrentUserBasicAccess(entityDescription.getTableName(), entityList);
        for (EntityDTO entityDTO : entityList) {
            deleteSingleRecord(entityDTO, writersHolder);
        }
    }

    /**
     * Удаляет запись их таблицы. При множественных записях таблиц удаляет все записи связанных таблиц
     *
     * @param entityDTO      DTO удаляемой записи
     * @param writersHolder хранилище сессий для отложенного коммита
     */
    private void deleteSingleRecord(EntityDTO entityDTO, SessionsHolder writersHolder) {
        String deleteFromMainTableCommand;
        EntityField keyField = entityDescription.getKeyEntityField();
        Object pkFieldValue = entityDTO.getKeyValue();
        // Table and column names are joined into the SQL from the description, while the key value
        // is bound as the named parameter _id_value.
        deleteFromMainTableCommand = "delete from " + entityDescription.getSqlTableMain() +
                " where " + keyField.getSqlFieldName() + "=:_id_value";
        writersHolder.getSessionByWorkspace(entityDescription.getWorkspaceId())
                .createNativeQuery(deleteFromMainTableCommand)
                .setParameter("_id_value", pkFieldValue)
                .executeUpdate();
        // The attribute table is cleared only for multi-batch entities that name one. It uses the
        // same key column and key value as the main table.
        if (entityDescription.getBatchCount() > 1 && entityDescription.getSqlTableAttr() != null) {
            String deleteFromAttrTableCommand;
            deleteFromAttrTableCommand = "delete from " + entityDescription.getSqlTableAttr() +
                    " where " + keyField.getSqlFieldName() + "=:_id_value";
            writersHolder.getSessionByWorkspace(entityDescription.getWorkspaceId())
                    .createNativeQuery(deleteFromAttrTableCommand)
                    .setParameter("_id_value", pkFieldValue)
                    .executeUpdate();
        }
        // Array field values are removed last, using the record's entity type id and key.
        deleteArrayFieldValue(entityDTO.getEntityTypeId(), entityDTO.getKeyValue(), entityDescription.getArrayFieldList(), writersHolder);
    }

}
