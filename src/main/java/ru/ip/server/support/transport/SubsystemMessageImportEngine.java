/*
 * Imports a batch of Kafka messages from a subsystem into one workspace; each message names a
 * table and a map of field values. importData runs processMessage per message. processMessage
 * builds the record with the inherited rowToEntityDTO and looks for an existing row by
 * reconciliation key. It then either merges and updates that row or inserts the new one, bumping
 * the inherited counters. Start and finish times bracket the whole batch.
 */
package ru.ip.server.support.transport;

import java.sql.Timestamp;
import java.util.List;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.model.SubsystemKafkaMessage;
import ru.ip.server.integration.reconciliation.MergeEngine;
import ru.ip.server.integration.reconciliation.ReconciliationQueryService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Движок загрузки сообщений Kafka от подсистемы.
 */
public class SubsystemMessageImportEngine extends ExportedDataImportEngine {

    private static final Log log = Log.getLogger(SubsystemMessageImportEngine.class);

    private Timestamp startTime;
    private Timestamp finishTime;

    public SubsystemMessageImportEngine() {
        // Takes the workspace of the current context at construction time.
        this(ContextUtils.getWorkspaceId());
    }

    public SubsystemMessageImportEngine(Integer workspaceId) {
        super(workspaceId);
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public Timestamp getFinishTime() {
        return finishTime;
    }

    public void importData(List<SubsystemKafkaMessage> kafkaMessages) {
        addToLog("Import STARTED for " + CommonUtils.size(kafkaMessages) + " kafkaMessages");
        this.startTime = CommonUtils.getCurrentTimestamp();
        // A failing message is logged as an error, counted as ignored and skipped, so one bad
        // message does not stop the batch.
        for (SubsystemKafkaMessage kafkaMessage : kafkaMessages) {
            try {
                processMessage(kafkaMessage);
            } catch (Exception e) {
                log.error(
                        "Failed import kafkaMessage: " + kafkaMessage + ". Cause: "
                        + ExceptionUtils.getCauseMessage(e), e);
                addToLog("Failed import kafkaMessage: " + kafkaMessage + ". Cause: "
                        + ExceptionUtils.getCauseMessage(e), MessageType.ERROR);
                totalIgnoredCnt++;
            }

        }
        // The summary leaves out deletions and messages with no fields, which touch no counter.
        // For example, 10 messages with 6 created, 2 updated, 1 ignored and 1 empty still report
        // total 10.
        addToLog("Import COMPLETED. Created: " + totalCreatedCnt + ", updated: "
                + totalUpdatedCnt + ", ignored: " + totalIgnoredCnt + " (total: "
                + CommonUtils.size(kafkaMessages) + ")");
        this.finishTime = CommonUtils.getCurrentTimestamp();
    }

    private void processMessage(SubsystemKafkaMessage kafkaMessage) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(
                getWorkspaceId(), kafkaMessage.getTable());
        EntityDTO entity = rowToEntityDTO(entityDescription, kafkaMessage.getFields());

        // Null here means the message carried no field values.
        if (entity == null) {
            log.warn("Empty data");
            return;
        }
        ReconciliationQueryService reconciliationQueryService = new ReconciliationQueryService(
                entityDescription);
        QueryWherePart rqQuery = getReconciliationQuery(reconciliationQueryService, entity);
        EntityDTO savedEntity = QueryUtils.select().from(entityDescription).where(rqQuery)
                .getRecord();
        // When a row is found, the records are merged using the configured merge type and
        // UPDATED_TIME is stamped here, since rowToEntityDTO never copies that field from input.
        if (!CommonUtils.isEmpty(savedEntity)) {
            EntityDTO entityToUpdate = MergeEngine.mergeEntity(savedEntity, entity, getMergeType());
            entityToUpdate.set(FieldNameConstants.UPDATED_TIME, CommonUtils.getCurrentTimestamp());
            entityToUpdate.doUpdate();
            totalUpdatedCnt++;
        } else {
            entity.doInsert();
            totalCreatedCnt++;
        }


    }

}
