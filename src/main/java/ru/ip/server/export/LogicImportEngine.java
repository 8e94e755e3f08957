/*
 * Reads an XLSX workbook from bytes and imports its sheets one after another, each into the table
 * its name resolves to through the cache manager. A sheet's first row maps column positions to
 * field names. Each later row is then looked up by its key column: a stored record gets the row's
 * known fields and is updated, otherwise a new record is inserted. Sheets with no resolvable table
 * or header row are logged and skipped.
 */
package ru.ip.server.export;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.office.WorkbookReader;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExcelUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Imports a settings export made by ExcelExportEngine: one sheet a table, named
 * "entityTypeId tableName" (or just the table name), a header row of captions that end in
 * " (fieldName)" or are field names themselves, then one row a record. A record whose key value
 * exists is updated, any other is inserted.
 */
public class LogicImportEngine {

    private static final Log log = Log.getLogger(LogicImportEngine.class.getName());

    private final byte[] data;

    public LogicImportEngine(byte[] data) {
        this.data = data;
    }

    public void importData() throws IOException {
        // The workbook is closed even when a sheet throws, and such a failure stops the remaining
        // sheets.
        try (XSSFWorkbook workbook = WorkbookReader.readXSSFWorkbook(data)) {
            for (Sheet sheet : workbook) {
                importSheet(sheet);
            }
        }
    }

    private void importSheet(Sheet sheet) {
        EntityDescription eDescription = getEntityDescription(sheet.getSheetName());
        Row header = sheet.getRow(sheet.getFirstRowNum());
        if (eDescription == null || header == null) {
            log.warn("Sheet '" + sheet.getSheetName() + "' skipped: no table or no header");
            return;
        }
        List<String> fieldNames = new ArrayList<>();
        // Every header position gets an entry, a blank caption becoming null, so list index c
        // stays equal to column c in the data rows.
        for (int c = 0; c < header.getLastCellNum(); c++) {
            fieldNames.add(toFieldName(ExcelUtils.getCellValue(header.getCell(c))));
        }
        String keyField = eDescription.getKeyFieldName();
        int inserted = 0;
        int updated = 0;
        for (int r = header.getRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null) {
                continue;
            }
            Integer keyValue = null;
            // If several columns name the key field, the last one wins. Without a key column
            // keyValue stays null and every row is inserted.
            for (int c = 0; c < fieldNames.size(); c++) {
                if (keyField.equalsIgnoreCase(fieldNames.get(c))) {
                    keyValue = CastUtils.getIntegerValue(ExcelUtils.getCellObjectValue(row.getCell(c)));
                }
            }
            EntityDTO stored = keyValue == null ? null : QueryUtils.getRecordById(eDescription.getEntityTypeId(), keyValue);
            EntityDTO record = stored != null ? stored : new EntityDTO(eDescription);
            for (int c = 0; c < fieldNames.size(); c++) {
                // Null names and names that are not fields of the entity are skipped.
                if (fieldNames.get(c) != null && eDescription.getEntityField(fieldNames.get(c)) != null) {
                    record.set(fieldNames.get(c), ExcelUtils.getCellObjectValue(row.getCell(c)));
                }
            }
            if (stored != null) {
                record.doUpdate();
                updated++;
            } else {
                record.doInsert();
                inserted++;
            }
        }
        log.info("Imported " + eDescription.getTableName() + ": " + inserted + " inserted, " + updated + " updated");
    }

    /**
     * "Название (fieldname)" gives fieldname; a caption without parentheses is taken as it is.
     */
    private static String toFieldName(String caption) {
        if (CommonUtils.isEmpty(caption)) {
            return null;
        }
        String text = caption.trim();
        // For "Short name (shortName)" the last " (" is found, and the text between it and the
        // closing bracket gives shortName, even if earlier brackets appear.
        int open = text.lastIndexOf(" (");
        if (open >= 0 && text.endsWith(")")) {
            return text.substring(open + 2, text.length() - 1);
        }
        return text;
    }

    private static EntityDescription getEntityDescription(String sheetName) {
        // "12 entity" splits into "12" and "entity", and an all-digit first word is taken as an
        // entity type id. Any other sheet name is looked up whole, trimmed, as a table name.
        String[] parts = sheetName.trim().split(" ", 2);
        if (parts[0].matches("\\d+")) {
            return CacheManager.getInstance().getEntityDescription(Integer.valueOf(parts[0]));
        }
        return CacheManager.getInstance().getEntityDescription(sheetName.trim());
    }
}
