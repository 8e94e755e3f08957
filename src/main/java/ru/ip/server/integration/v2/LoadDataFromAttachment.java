/*
 * Reads the binary content of an attachment named by a record, picks a reader from the
 * attachment's file extension, and feeds each parsed element through a mapping context that
 * creates or updates target records. When reading ends, normally or through an error, the outcome
 * counters and the collected log lines are written back into the same record, which is then
 * updated. The constructor takes the mapping definition and the attachment id from the record's
 * fields. One context lives per instance, so its counters build up over every loadData call on the
 * same object.
 */
package ru.ip.server.integration.v2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import ru.ip.server.entity.Attachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.integration.v2.context.IntegrationEntityMappingContext;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationEntityMapping;
import ru.ip.server.integration.v2.reader.IntegrationReader;
import ru.ip.server.integration.v2.script.IntegrationDataType;
import ru.ip.server.integration.v2.script.IntegrationLogTypes;
import ru.ip.server.utils.CommonUtils;

public class LoadDataFromAttachment {

    /**
     * Field names read from the source record: the attachment id, the mapping definition, and the
     * field the joined log is written into.
     */
    private static final String ATTACHMENT = "attachment";
    private static final String MAPPING = "mapping";
    private static final String LOG = "log";
    private static final String READ_FILE_ERROR_MESSAGE = "Загрузка данных прервана при на этапе чтения файла по причине: ";
    private static final String FAILED_LOAD_DATA_ERROR_MESSAGE = "Загрузка данных прервана по причине: ";
    private static final String PASSED_RECORD_WARN_MESSAGE = "Преобразование данных с порядковым номером '%d' привело к ошибке по причине : '%s'";

    private final EntityDTO entityRecord;
    private final IntegrationEntityMapping entityMapping;
    private final Attachment fileAttachment;

    /**
     * Created once per instance and never reset, so a second loadData call reports totals that
     * include the first run.
     */
    private final IntegrationEntityMappingContext context = new IntegrationEntityMappingContext();

    public LoadDataFromAttachment(EntityDTO entityRecord) {
        this.entityMapping = new IntegrationEntityMapping(entityRecord.getAsString(MAPPING));
        this.fileAttachment = new Attachment(entityRecord.getAsInteger(ATTACHMENT));
        this.entityRecord = entityRecord;
    }

    /**
     * IOException from reading or closing the stream and any RuntimeException are logged, not
     * rethrown, so logLoad always runs and the record gets its summary even after a failure;
     * elements processed before the failure stay counted.
     */
    public final void loadData() {
        context.addLog("Загрузка данных из файла:", IntegrationLogTypes.INFO);
        try (InputStream data = new ByteArrayInputStream(fileAttachment.getData())
        ) {
            IntegrationReader reader = getReader(data);
            while (reader.hasNext()) {
                Element element = reader.getNext();
                // No context variables and no before or after scripts are passed, and batch
                // writing is off, so each record is written at once and the immutable empty insert
                // and update lists are never added to.
                context.processData(element, entityMapping, entityRecord, Collections.emptyMap(), Collections.emptyList(),
                        Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), false);
            }
        } catch (IOException e) {
            context.addLog(READ_FILE_ERROR_MESSAGE + e.getMessage(), IntegrationLogTypes.ERROR);
        } catch (RuntimeException e) {
            context.addLog(FAILED_LOAD_DATA_ERROR_MESSAGE + e.getMessage(), IntegrationLogTypes.ERROR);
        }
        logLoad();
    }

    private void logLoad() {
        // The processed count is the context's sourceDataCount, which also includes elements
        // handled by nested scripts.
        context.addLog(String.format("В таблице '%s' Обработано [%d] записей, из них Создано [%d] Обновлено [%d] Без изменений [%d]  Пропущено [%d] С ошибками [%d]",
                entityMapping.getTableName(), context.getSourceDataCount(),
                context.getCreatedRecordsCount(), context.getUpdatedRecordsCount(),
                context.getNotUpdatedRecordsCount(), context.getPassedRecordsCount(),
                context.getWithErrorsRecordsCount()), IntegrationLogTypes.INFO);
        // Log lines are joined with newlines into the log field, then doUpdate stores the record.
        entityRecord.set(LOG, String.join("\n", context.getFieldLogs()));
        entityRecord.doUpdate();
    }

    /**
     * The display name's ending selects the data type; an unsupported one raises
     * ValidationException, which must be unchecked because this method declares no throws, and is
     * caught in loadData. The iteration tag combines iteration_tag with the mapping's root name
     * through emptySub, and the properties tag combines tag_properties_name with an empty string.
     */
    private IntegrationReader getReader(InputStream data) {
        return IntegrationDataType.fromFileEnding(fileAttachment.getDisplayName())
                .orElseThrow(() -> new ValidationException(String.format("Неподдерживаемый тип файла '%s'", fileAttachment.getDisplayName())))
                .getDataReader(CommonUtils.emptySub(entityRecord.getAsString("iteration_tag"), entityMapping.getIntegrationRootName()),
                        CommonUtils.emptySub(entityRecord.getAsString("tag_properties_name"), ""), data);
    }
}
