package ru.ip.server.utils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.export.ExportType;

/**
 * Writes the export data log (exportdatalog). ExportDataLogSystemLogic fills in who exported, from
 * where.
 */
public class ExportDataLogUtils {

    private ExportDataLogUtils() {
    }

    public static void addLogRecord(ExportType exportType) {
        EntityDTO logRecord = new EntityDTO(EntityNameConstants.EXPORT_DATA_LOG);
        logRecord.set("exportType", exportType.getName());
        logRecord.set("exportDate", new java.util.Date());
        logRecord.doInsert();
    }
}
