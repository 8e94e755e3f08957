package ru.ip.server.integration.kafka;

import java.util.List;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.KafkaUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Сущность для отправки данных в kafka
 * Записи создаются через {@link DataForKafkaFactory#registerCreatedEvent(EntityDTO)}<br/>
 * {@link DataForKafkaFactory#registerUpdatedEvent(EntityDTO, EntityDTO)}<br/>
 * {@link DataForKafkaFactory#registerDeletedEvent(EntityDTO)}<br/>
 *
 * На обработку берутся записи, у которых isActive=1.
 */
public class DataForKafka {

    /** Идентификатор записи*/
    public static final String RECORD_ID = "recordId";
    /** Таблица для которой предназначена запись*/
    public static final String RECORD_TABLE = "recordTable";
    /** Пространство для которого предназначена запись*/
    public static final String WORKSPACE_ID = "workspaceid";
    /** Поле с данными для отправки в kafka*/
    public static final String DATA_FIELD = "dataField";
    /** отображаемое имя записи*/
    public static final String DISPLAY_NAME = FieldNameConstants.DISPLAY_NAME;
    /** Действие для записи*/
    public static final String DATA_ACTION_FIELD = "action";


    /**
     * Only static helpers, no instances.
     */
    private DataForKafka() {
    }

    /**
     * Получить записи для отправки до kafka
     * @param workspaceId в каком пространстве искать
     * @param tableName название таблицы для фильтрации записей<br/>
     * @return выбранные записи
     */
    static List<EntityDTO> getRecordsToProcess(Integer workspaceId, String tableName){
        // Rows come back in dataforkafkaid order, so the records of one table are handled in the
        // order of their ids.
        return QueryUtils.select().from("dataforkafka")
                .where("workspaceid = :ws_id AND recordtable = :tab AND isactive = 1")
                .bind("ws_id", workspaceId)
                .bind("tab", tableName)
                .orderBy("dataforkafkaid")
                .getRecordList();
    }

    /**
     * Формирует в таблице DataForKafka запись для распространения в Kafka
     *
     * @param entityDescription общее описание сущности для которой предназначена запись
     * @param kafkaDTO значения для отправки
     * @param action действие которое произошло с сущностью
     */
    static void createDataForKafkaRecord(EntityDescription entityDescription, KafkaDTO kafkaDTO, KafkaEntityRecordAction action) {

        // A null DTO writes no row.
        if (kafkaDTO == null) {
            return;
        }

        String tableName = kafkaDTO.getTableName();
        Integer recordId = kafkaDTO.getId();

        EntityDTO dataToSend = new EntityDTO("dataforkafka");
        // Gives a name like "task:15" for table task, id 15.
        dataToSend.set(DISPLAY_NAME, tableName + ":" + recordId);
        // The workspace is taken from the entity description, not from the DTO.
        dataToSend.set(WORKSPACE_ID, entityDescription.getWorkspaceId());
        dataToSend.set(RECORD_TABLE, tableName);
        dataToSend.set(RECORD_ID, recordId);
        dataToSend.set(DATA_ACTION_FIELD, action.getString());
        dataToSend.set(DATA_FIELD, KafkaUtils.generateDataToSend(kafkaDTO, action));
        dataToSend.doInsert();

    }

}
