/*
 * Persistent queue of text index updates, stored as rows of the TextIndexQueue table. The
 * createTask variants insert one NEW row per changed entity, holding only its workspace, type, id
 * and update type, unless the configured provider is DISABLED. processQueue, run periodically by
 * TextIndexThread, reads the NEW and REPEAT rows and applies each one through the updater from
 * TextIndexUpdaterFactory. updateIndex either removes the record from the index or reloads the
 * current record, formats its string array fields and indexes it.
 */
package ru.ip.server.search.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.FieldFormatUtils;
import ru.ip.server.utils.QueryUtils;

public class TextIndexQueue {

    private TextIndexQueue() {
    }

    private static final Log log = Log.getLogger(TextIndexQueue.class);
    private static final String TABLE_NAME = "TextIndexQueue";
    private static final String UPDATE_STATUS_FIELD = "updateStatus";

    /**
     * Built once as an SQL IN clause over the NEW and REPEAT status names, so FAILED rows are
     * never selected again by processQueue.
     */
    private static final String QUEUE_QUERY = SQLUtils.in(UPDATE_STATUS_FIELD, Arrays.asList(TextIndexUpdateStatus.NEW.getName(), TextIndexUpdateStatus.REPEAT.getName()), String.class);

    public static void createTask(EntityDTO entityDTO, TextIndexUpdateType updateType) {
        createTask(entityDTO, updateType, ContextUtils.getWorkspaceId());
    }

    /**
     * The provider is checked on every call, so switching to DISABLED stops new rows from being
     * added but leaves existing rows in place. Only the entity's key is stored, not its content,
     * so indexing later reads the record as it is at processing time.
     */
    public static void createTask(EntityDTO entityDTO, TextIndexUpdateType updateType, Integer workspaceId) {
        TextSearchProvider searchProvider = SystemProperties.getInstance().getTextSearchProvider();
        if (TextSearchProvider.DISABLED.equals(searchProvider)) {
            return;
        }

        EntityDTO textIndexUpdateTask = new EntityDTO(TABLE_NAME);
        textIndexUpdateTask.set("workspaceId", workspaceId);
        textIndexUpdateTask.set("entityTypeId", entityDTO.getEntityTypeId());
        textIndexUpdateTask.set("entityId", entityDTO.getKeyValue());
        textIndexUpdateTask.set(UPDATE_STATUS_FIELD, TextIndexUpdateStatus.NEW.getName());
        textIndexUpdateTask.set("updateType", updateType.getName());
        DatabaseUtils.directInsert(textIndexUpdateTask);
    }

    public static void createAddTask(EntityDTO entityDTO) {
        createTask(entityDTO, TextIndexUpdateType.ADD);
    }

    public static void createUpdateTask(EntityDTO entityDTO) {
        createTask(entityDTO, TextIndexUpdateType.UPDATE);
    }

    public static void createRemoveTask(EntityDTO entityDTO) {
        createTask(entityDTO, TextIndexUpdateType.REMOVE);
    }

    /**
     * Loads all pending tasks at once, ordered by workspaceId. Each task runs in the system context
     * of its workspace; the caller's workspace context is set again at the end. A successful task
     * deletes its row. Any exception marks the row FAILED and the loop moves on, so one bad record
     * does not stop the batch.
     */
    public static void processQueue() {
        // The list is read in a single query, so tasks inserted while the loop runs wait for the
        // next round. Ordering by workspaceId groups the workspace context switches into runs.
        List<EntityDTO> taskList = QueryUtils.select().from(TABLE_NAME).where(QUEUE_QUERY).orderBy("workspaceId").getRecordList();
        Integer contextWorkspaceId = ContextUtils.getWorkspaceId();

        for (EntityDTO updateTask : taskList) {
            try {
                // Set before updateIndex so that the entity lookups and the updater run in the
                // task's own workspace.
                SessionContextHolder.setSystemContext(updateTask.getAsInteger("workspaceId"));
                updateIndex(updateTask);
                // The row is deleted only after the index update succeeds; if the delete itself
                // throws, the catch below marks the row FAILED.
                DatabaseUtils.directDelete(updateTask);
            } catch (Exception e) {
                ExceptionUtils.printStackTrace(e);
                updateTask.set(UPDATE_STATUS_FIELD, TextIndexUpdateStatus.FAILED.getName());
                DatabaseUtils.directUpdate(updateTask);
            }
        }
        SessionContextHolder.setSystemContext(contextWorkspaceId);
    }

    /**
     * ADD and UPDATE take the same path: the record is fetched fresh by type and id, so an UPDATE
     * indexes its latest stored values rather than the values from when it was queued.
     */
    public static void updateIndex(EntityDTO task) {
        TextIndexUpdateType updateType = TextIndexUpdateType.fromString(task.getAsString("updateType"));
        Integer entityTypeId = task.getAsInteger("entityTypeId");
        Integer entityId = task.getAsInteger("entityId");

        TextIndexUpdater indexUpdater = TextIndexUpdaterFactory.getIndexUpdater();
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);

        if (updateType == TextIndexUpdateType.REMOVE) {
            indexUpdater.removeRecord(entityDescription, entityId);
        } else {
            EntityDTO entityDTO = QueryUtils.getRecordById(entityTypeId, entityId);

            // Display values replace the stored array elements on this loaded copy before
            // indexing, so the index gets the formatted text.
            resolveStringArrayDisplayValues(entityDescription, entityDTO);

            indexUpdater.indexRecord(entityDescription, entityDTO);
        }
    }

    /**
     * Only fields that are string arrays are handled. Each element goes through getDisplayValue
     * with the field's format id, so ["a","b"] becomes [display of "a", display of "b"], order
     * kept. An error on one field is logged and leaves that field as loaded, and the remaining
     * fields are still processed.
     */
    private static void resolveStringArrayDisplayValues(EntityDescription entityDescription, EntityDTO entityDTO) {
        for (EntityField entityField : entityDescription.getEntityFields()) {
            try {
                if (entityField.getSystemDataType().equals(SystemDataType.STRING) && entityField.isArray()) {
                    List<String> newValues = new ArrayList<>();
                    for (String oldValue : entityDTO.getStringArray(entityField.getFieldName())) {
                        newValues.add(FieldFormatUtils.getDisplayValue(entityField.getFieldFormatId(), oldValue));
                    }
                    entityDTO.set(entityField.getFieldName(), newValues);
                }
            } catch (Exception e) {
                log.error(String.format("Ошибка при вычислении отображаемых значений для поля типа массив (%s) таблицы (%s)", entityField.getFieldName(), entityDescription.getTableName()), e);
            }
        }
    }
}
