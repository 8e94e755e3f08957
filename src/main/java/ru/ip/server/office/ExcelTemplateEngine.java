/*
 * Builds an import template sheet for one entity type. The sheet is named after the table. Row 0
 * holds display names and row 1 holds internal field names, one column per export field. Required
 * fields are styled red and others black. The Integer and String overloads resolve the description
 * from the cache and then share one path.
 */
package ru.ip.server.office;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.utils.EntityTypeUtils;

/**
 * Создание Excel-файлов шаблонов
 *
 */
public class ExcelTemplateEngine extends ExcelEngine {
	
	public ExcelTemplateEngine() {
		super();
	}
	
	public ExcelTemplateEngine(XSSFWorkbook workbook) {
		super(workbook);
	}
	
	public void createTemplate(Integer entityTypeId) {
		createTemplate(CacheManager.getInstance().getEntityDescription(entityTypeId));
	}
	
	public void createTemplate(String tableName) {
		createTemplate(CacheManager.getInstance().getEntityDescription(tableName));
	}
	
	public void createTemplate(EntityDescription eDescription) {
		List<String> fieldNames = EntityTypeUtils.getExportFieldNames(eDescription.getEntityTypeId());
		// Row 0 carries captions for people and row 1 the field names a reader can match back to
		// entity fields.
		XSSFSheet sheet = getSheet(eDescription.getTableName());
        Row rowDisplay = sheet.createRow((short)0);
		Row rowInternal = sheet.createRow((short)1);
		Integer colIdx = 0;
		// Both styles are created once per template and shared by every header cell.
		XSSFCellStyle redCellStyle = createCellStyle("#ff0000", null, true, true);
		XSSFCellStyle blkCellStyle = createCellStyle("#000000", null, true, true);
		for (String fieldName :fieldNames){
			EntityField eField = eDescription.getEntityField(fieldName);
			// Export field names with no matching entity field are skipped, and colIdx advances
			// only for fields written, so columns stay contiguous.
			if (eField != null) {
				Cell cellDisplay = rowDisplay.createCell(colIdx);
				Cell cellInternal = rowInternal.createCell(colIdx);
				cellDisplay.setCellValue(eField.getDisplayName());
				cellInternal.setCellValue(eField.getFieldName());
				if (eField.isRequired()) {
					cellDisplay.setCellStyle(redCellStyle);
					cellInternal.setCellStyle(redCellStyle);
				} else {
					cellDisplay.setCellStyle(blkCellStyle);
					cellInternal.setCellStyle(blkCellStyle);
				}
		        // Width is derived from the display caption only, not from the internal name below
		        // it.
		        sheet.setColumnWidth(colIdx, calcColumnWidth(eField.getDisplayName()));
		        colIdx++;
			}
		}
	}
}
