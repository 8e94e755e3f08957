/*
 * Exports entity tables into sheets of the workbook held by the base Excel engine, one sheet per
 * entity type. Bulk calls narrow down step by step: all active non-abstract types, then each type
 * id, then that type's rows filtered by a where clause. The display-mode and caption flags are
 * read during every table export, so set them before exporting. Each single-table export ends by
 * adding an Excel export log record.
 */
package ru.ip.server.office;

import java.util.Arrays;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.export.DataExportEngineInterface;
import ru.ip.server.export.ExportType;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExportDataLogUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * @deprecated
 * **/
@Deprecated
public class ExcelExportEngine extends ExcelEngine implements DataExportEngineInterface {

	/**
	 * When true, rows are fetched with the DISPLAY query type instead of the plain record query.
	 */
	private Boolean useDisplayMode = false;		//сохранять значения в display формате
	/**
	 * Passed to the caption builder so header captions can also show the physical field name.
	 */
	private Boolean addFieldNameToCaption = false;	//добавить к имени поля физическое имя
	
	static Log log = Log.getLogger(ExcelExportEngine.class.getName());
	
	public ExcelExportEngine() {
		super();
	}
	
	public ExcelExportEngine(XSSFWorkbook workbook) {
		super(workbook);
	}
	
	public Boolean getUseDisplayMode() {
		return useDisplayMode;
	}

	public void setUseDisplayMode(Boolean useDisplayMode) {
		this.useDisplayMode = useDisplayMode;
	}
	
	public Boolean getAddFieldNameToHeader() {
		return addFieldNameToCaption;
	}

	public void setAddFieldNameToHeader(Boolean addFieldNametoCaption) {
		this.addFieldNameToCaption = addFieldNametoCaption;
	}

	@Override
	public void exportTableData(Integer entityTypeId) {
		// The "1=1" condition matches every row, and null field names select the type's export
		// field list.
		exportTableData(entityTypeId, "1=1", null);
	}

	@Override
	public void exportTableData(Integer entityTypeId, String query, List<String> fieldNames ) {
		// The lambda form builds the trace message only when trace logging is on.
		log.trace( () ->  "START Export data from table '" + entityTypeId + "' using query '" + query + "'");
		Integer rowCount = 0;
		EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);

		// With no field names given, the type's export field list is used, so the header and the
		// row cells follow the same list.
		if (CommonUtils.isEmpty(fieldNames)) {
			fieldNames = EntityTypeUtils.getExportFieldNames(eDescription.getEntityTypeId());
		}
		List<String> header = EntityTypeUtils.getCaptionList(eDescription, fieldNames, addFieldNameToCaption);

		// The sheet name joins the type id and table name, e.g. id 12 and table "client" give "12
		// client".
		String sheetName = eDescription.getEntityTypeId() + " " + eDescription.getTableName();
		addSheet(sheetName, header);
		try {
			List<EntityDTO> tableData = null;
			// Display mode changes only how values are read; the field list and sheet stay the
			// same.
			if (useDisplayMode) {
				tableData = QueryUtils.select().from(eDescription).where(query).getRecordList(QueryType.DISPLAY);
			} else {
				tableData = QueryUtils.select().from(eDescription).where(query).getRecordList();
			}
			if (tableData != null) {
				rowCount = tableData.size();
				addRows(sheetName, fieldNames, tableData);
			}
		} catch (Exception e) {
			log.error("Unable to Export " + entityTypeId + " data: " + e.toString());
		}
		log.trace("FINISH Export data from table '" + entityTypeId + "' using query '" + query + "' (" + rowCount + ") rows exported.");
		// This runs once per table, so a bulk export adds one record for each exported type.
		ExportDataLogUtils.addLogRecord(ExportType.EXCEL);
	}

	@Override
	public void exportTablesData(Integer[] entityTypeIds) {
		exportTablesData(Arrays.asList(entityTypeIds));
	}

	@Override
	public void exportTablesData(List<Integer> entityTypeIds) {
		// export only tables with type (entityTypeId) from list 'entityTypeIds'
		for (Integer entityTypeId : entityTypeIds) {
			exportTableData(entityTypeId);
		}
	}

	@Override
	public void exportAllData() {
		// export all tables
		List<Integer> tableNames = QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYTYPE)
				.where("isActive=1 and isAbstract=0").getIntegerList();
		// Every id found is exported in query order, each into its own sheet.
		exportTablesData(tableNames);
	}
}
