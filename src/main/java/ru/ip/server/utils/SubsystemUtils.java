/*
 * Handles the logic-export and references-export buttons of a subsystem record; both run one
 * routine and differ only in the field names they pass. The routine saves the referenced
 * exportdata as an attachment and offers it for download. It then links that attachment to a dumps
 * field of sys_subsystem.
 */
package ru.ip.server.utils;

import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.entity.EntityAttachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;

public class SubsystemUtils {
    public static Log log = Log.getLogger(SubsystemUtils.class);

    /**
     * The first field name holds the exportdata id on the subsystem, and the second names the
     * sys_subsystem field the dump is attached to. The lookup runs before the try, so a failure
     * there is not caught here.
     */
    private static void processExportButtonBase(EntityDTO subsystem, String fieldNameWithExportDataId, String fieldNameWithExportDataDumps) {
        EntityDTO exportData = QueryUtils.getRecordById("exportdata", subsystem.getAsInteger(fieldNameWithExportDataId));
        try {
            Integer attachId = ExportUtils.saveLogicExportToAttachment(exportData);
            AttachmentFile file = new AttachmentService().getAttachmentFile(attachId);
            ContextUtils.addDownloadAttachment(file.getFileName(), file.getData());

            EntityField logicDumpsField = CacheManager.getInstance()
                .getEntityDescription("sys_subsystem")
                .getEntityField(fieldNameWithExportDataDumps);

            // Field metadata supplies the entity type and field ids, so the dump is listed under
            // that field of this subsystem.
            EntityAttachment.addAttachment(
                    logicDumpsField.getEntityTypeId(),
                    subsystem.getId(),
                    logicDumpsField.getEntityFieldId(),
                    attachId);

        } catch (Exception e) {
            // Failures are shown to the user and logged instead of being thrown, so the download
            // may already be queued when the link step fails.
            ContextUtils.addMessage(e.getMessage(), MessageType.ERROR);
            log.error("Fail to export subsystem: subsystemId=" + subsystem.getId(), e);
        }
    }

    public static void processExportLogicButton(EntityDTO subsystem) {
        processExportButtonBase(subsystem, "logicExportData", "logicExportDumps");
    }

    public static void processExportReferencesButton(EntityDTO subsystem) {
        processExportButtonBase(subsystem, "exportDataId", "referenceExportDumps");
    }

}
