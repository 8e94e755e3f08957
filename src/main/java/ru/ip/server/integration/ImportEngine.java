/*
 * Imports rows from an attachment's CSV or XLSX data as entities of one entity type, inserting new
 * records and updating ones that already exist. The constructors resolve the entity description
 * and a ReconciliationEngine for the type and reset the counters. Each load method resets the
 * counters, takes the first line as the header into fieldNames, and passes every later line
 * through saveRowToEntity. saveRowToEntity builds an entity with lineToEntityDTO and lets the
 * engine choose update, insert or skip. Counters, warnings and errors collect in importLog, and
 * any exception ends the load and sets the status to FAILED.
 */
package ru.ip.server.integration;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.Attachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.reconciliation.ReconciliationEngine;
import ru.ip.server.integration.reconciliation.ReconciliationResult;
import ru.ip.server.integration.reconciliation.ReconciliationResultCode;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.office.WorkbookReader;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExcelUtils;
import ru.ip.server.utils.ExceptionUtils;

/**
 * Контекст загрузки файлов
 * 
 * Использование:
 * 1. Создание ImportEngine 
 * 2. loadDataFromAttachment или loadDataFromFile. Внутри этих двух методов для каждой строки документа вызываем lineToEntityDTO и потом  doInsert/doUpdate
 *
 */
public class ImportEngine {
	
	/**
	 * Set when an exception ends a load; reset() never restores "SUCCESS", so a failed instance
	 * stays FAILED for later loads.
	 */
	private static final String FAILED_STATUS = "FAILED";

	/**
	 * Used as a String.split pattern, which drops trailing empty strings; normalizeLine
	 * compensates for that.
	 */
	private static final String COL_SEP = ";";
	
    private static final Log log = Log.getLogger(ImportEngine.class.getName());
	
	private Integer entityTypeId;
	
	private EntityDescription eDescription;
	
	private ReconciliationEngine recEngine;

	/**
	 * One-based number of the current input line; the value 1 marks the header, and the number
	 * appears in every row message.
	 */
	private Integer lineNo;
	
	/**
	 * Header names in column order; every value list must have exactly this many elements.
	 */
	private List<String> fieldNames = new ArrayList<>();
	
	private Integer insCnt;
	
	private Integer updCnt;
	
	private Integer skpCnt;
	
	/**
	 * Grows across loads, because reset() does not clear it.
	 */
	private final List<String> importLog = new ArrayList<>();

	private String importStatus = "SUCCESS";
	
	public ImportEngine(Integer entityTypeId) {
		setContents(entityTypeId);
	}
	
	public ImportEngine(String tableName) {
		// The table name is resolved to a type id through the cache, then construction continues
		// as for the id constructor.
		setContents(CacheManager.getInstance().getEntityDescription(tableName).getEntityTypeId());
	}
	
	public Integer getEntityTypeId() {
		return entityTypeId;
	}
	
	/**
	 * Преобразование строки List<Object> в EntityDTO
	 * Нужно обязательно заполнить fieldNames
	 * 
	 * @param valueList
	 * @return entity
	 */
	public EntityDTO lineToEntityDTO(List<Object> valueList) {
		EntityDTO entity = new EntityDTO(eDescription);
		if (fieldNames == null) {
			throw new IllegalArgumentException(String.format("Line: %s: fieldNames is NULL", lineNo));
		}
		if (valueList == null) {
			throw new IllegalArgumentException(String.format("Line: %s: valueList is NULL", lineNo));
		}
		if (fieldNames.size() != valueList.size()) {
			throw new IllegalArgumentException("Line: " + lineNo + ": fieldNames.size() != valueList.size(), fieldNames.size()=" + fieldNames.size() + ", valueList.size()=" + valueList.size());
		}
		// A line identical to the header yields an entity with no fields set.
		if (!fieldNames.equals(valueList)) { // Это не заголовок CSV, если есть заголовок
			// Values are keyed by header name, so with duplicate names the later column's value
			// wins.
			Map<String, Object> inputFieldMap = new HashMap<>();
			for (int i = 0; i < fieldNames.size(); i++) {
				inputFieldMap.put(fieldNames.get(i), valueList.get(i));
			}
			
			EntityDTO inputLineDTO = new EntityDTO(inputFieldMap);
			for (String fieldName : fieldNames) {
				setFieldValue(entity, inputLineDTO, fieldName);
			}
		}
		return entity;
	}
	
	/**
	 * Загрузка данных из файла, вложенного в бизнес-объект
	 * 
	 * @param attachmentId
	 */
	public void loadDataFromAttachment(Integer attachmentId) {
		// Failures while constructing the attachment are recorded here; the load methods catch
		// their own errors.
		try {
			Attachment attachment = new Attachment(attachmentId);
			loadDataFromFile(attachment);
		} catch (Exception e) {
			ExceptionUtils.printStackTrace(e);
			setStatus(FAILED_STATUS);
			logMessage(e.getMessage(), MessageType.ERROR.name());
		}		
	}
	
	/**
	 * Загрузка данных из CSV файла
	 * 
	 * @param attachment
	 */
	public void loadDataFromCSVFile(Attachment attachment) {
		reset();
		String currentLine;
		// The whole attachment is held in memory and decoded as UTF-8.
		InputStream fis = new ByteArrayInputStream(attachment.getData());
		try (BufferedReader fbr = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8))){
			logLoadStart();
			currentLine = null;
			while ((currentLine = fbr.readLine()) != null) {
				// Empty lines still advance lineNo, so messages keep the file's own line numbers.
				if (currentLine.isEmpty()) { // пустая строка
					lineNo++;
					continue;
				}
				currentLine = normalizeLine(currentLine);
				if (lineNo == 1) { // заголовок
					fieldNames = Arrays.asList(currentLine.split(COL_SEP));
				} else {
					// An exception from any row ends the loop; rows saved before it stay inserted
					// or updated.
					saveRowToEntity(Arrays.asList(currentLine.split(COL_SEP)));
				}
				lineNo++;
			}
		} catch (Exception e) {
			ExceptionUtils.printStackTrace(e);
			setStatus(FAILED_STATUS);
			logMessage(e.getMessage(), MessageType.ERROR.name());
		} finally {
			logLoadFinish();
		}
	}
	
	public void loadDataFromExcelFile(Attachment attachment) {
		
		reset();
		
		log.info("Start loading data from file " + attachment.getDisplayName());
		
		// Only the first sheet is read.
		try (XSSFWorkbook workbook = WorkbookReader.readXSSFWorkbook(attachment.getData())) {
			logLoadStart();

			//Get first sheet from the workbook
			XSSFSheet sheet = workbook.getSheetAt(0);

			//Iterate through each rows from first sheet
			for (Row row : sheet) {
			    if (lineNo == 1) { // заголовок
			    	fieldNames = rowToHeaderList(row);
			    	log.info("fieldNames: " + fieldNames);
			    } else {
			    	saveRowToEntity(rowToDataList(row));
			    }
			    
			    // Progress is logged every 100 rows.
			    if (lineNo % 100 == 0) {
		        	log.info(lineNo +  " records has been loaded from file " + attachment.getDisplayName());
			    }
			    
				lineNo++;
			}
		} catch (Exception e) {
			ExceptionUtils.printStackTrace(e);
			setStatus(FAILED_STATUS);
			// The message is prefixed with the line being processed when the failure occurred.
			logMessage("Line " + lineNo + ": " + e.getMessage(), MessageType.ERROR.name());
		} finally {
        	log.info("Finish loading data from file " + attachment.getDisplayName());
			logLoadFinish();
		}
	}
	
	public void loadDataFromFile(Attachment attachment) {
		
		// The extension is compared case-insensitively; anything other than xlsx, including no
		// extension, is read as CSV.
		String extension = FilenameUtils.getExtension(attachment.getDisplayName());
		if ("XLSX".equalsIgnoreCase(extension)) {
			loadDataFromExcelFile(attachment);
		} else {
			loadDataFromCSVFile(attachment);
		}
	}
	
	private void logLoadFinish() {
		// Runs from the finally blocks, so the counters are recorded even after a failed load.
		StringBuilder sb = new StringBuilder("Загрузка завершена в ").append(CommonUtils.getCurrentTimestampAsString("yyyy/MM/dd HH:mm:ss")).append(":");
		sb.append("\nДобавлено записей: ").append(insCnt);
		sb.append("\nОбновлено записей: ").append(updCnt);
		sb.append("\nПропущено записей: ").append(skpCnt);
		importLog.add(sb.toString());
	}
	
	private void logLoadStart() {
		String message = "Загрузка начата в " + CommonUtils.getCurrentTimestampAsString("yyyy/MM/dd HH:mm:ss");
		importLog.add(message);
	}
	
	private String normalizeLine(String inpStr) {
		if (inpStr != null) {
			// Strips a byte order mark decoded at the start of the line; callers never pass an
			// empty line, so charAt(0) is valid.
			if (inpStr.charAt(0) == 0xFEFF) {
				inpStr = inpStr.substring(1);
			}
			// Restores a trailing empty column lost by split: "a;b;" splits to [a, b], while
			// "a;b;NULL" gives three values and matches a three-name header.
			if (inpStr.lastIndexOf(COL_SEP) == inpStr.length() - 1) {
				inpStr = inpStr + "NULL";
			}
		}
		
		return inpStr;
	}
	
	/**
	 * Only per-load state is reset here; the log and status persist.
	 */
	private void reset() {
		lineNo = 1;
		fieldNames = new ArrayList<>();
		insCnt = 0;
		updCnt = 0;
		skpCnt = 0;
	}

	/**
	 * Преобразование из row (документ lineNo-й строки Excel) в список полей  
	 */
	private List<Object> rowToDataList(Row row) {
		List<Object> dataList = new ArrayList<>();
		// Exactly one value per header column is read, so extra cells are ignored and absent cells
		// arrive as null, keeping the sizes equal.
		for (int cellNumber = 0; cellNumber < fieldNames.size(); cellNumber++) {
			dataList.add(ExcelUtils.getCellObjectValue(row.getCell(cellNumber)));
		}
		return dataList;
	}
	
	/**
	 * Преобразование из row (документ первой строки Excel) в список полей
	 */
	private List<String> rowToHeaderList(Row row) {
	    //For each row, iterate through all the columns
		List<String> cells = new ArrayList<>();
	    
	    // The cell iterator returns only cells that exist in the row, so missing cells are
	    // filled with empty names to keep each header name at its column index.
	    for (Iterator<Cell> cellIterator = row.cellIterator(); cellIterator.hasNext();) {
	        Cell cell = cellIterator.next();
	        while (cells.size() < cell.getColumnIndex()) {
	            cells.add("");
	        }
	        //all cells in a row are treated as in String format
	        cells.add(ExcelUtils.getCellValue(cell));
	    }

		return cells;
	}
	
	private void saveRowToEntity(List<Object> valueList) {
		EntityDTO entityToLoad = lineToEntityDTO(valueList);
		// The engine looks up an existing record for the built entity and reports one of several
		// result codes.
		ReconciliationResult rResult = recEngine.reconcileEntity(entityToLoad);
		// Only RECORD_FOUND updates and RECORD_NOT_FOUND inserts; every other code skips the row
		// and counts it.
		if (rResult.getResultCode() == ReconciliationResultCode.RECORD_FOUND) { // Запись найдена - обновляем
			EntityDTO mergedDTO = recEngine.mergeResult(rResult, entityToLoad);
			mergedDTO.doUpdate();
			updCnt++;
		} else if (rResult.getResultCode() == ReconciliationResultCode.RECORD_NOT_FOUND) { // Запись не найдена - добавляем
			entityToLoad.doInsert();
			insCnt++;
		} else { // Запись пропущена
			String logMessage = String.format("Строка %s пропущена. Причина: %s", lineNo, getResultCodeWithHint(rResult.getResultCode()));
			log.warn(logMessage);
			logMessage(logMessage, "WARN");
			skpCnt++;
		}
	}
	
	/**
	 * Adds a hint for multiple matches and for a missing rule; any other code is returned by name
	 * only.
	 */
	public String getResultCodeWithHint(ReconciliationResultCode resultCode) {
		if (resultCode == ReconciliationResultCode.MULTIPLE_RECORDS_FOUND) {
			return String.format("%s. Check reconciliation rules for entityTypeId=%s (see table entityreconciliation)", resultCode, entityTypeId);
		} else if (resultCode == ReconciliationResultCode.RECONCILIATION_RULE_NOT_FOUND) {
			return String.format("%s. Create reconciliation rule for entityTypeId=%s (see table entityreconciliation)", resultCode, entityTypeId);
		}
		
		return resultCode.name(); 
	}
	
	/**
	 * Shared by both constructors; the description and reconciliation engine are set before the
	 * counters are reset.
	 */
	private void setContents(Integer entityTypeId) {
		this.entityTypeId = entityTypeId;
		eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
		recEngine = new ReconciliationEngine(entityTypeId);
		reset();
	}
	
	/**
	 * Преобразование значения из загружаемой строки к нужному типу 
	 * Если для поля задана reconciliationrule - то делаем реконсиляцию значения
	 * 
	 * @param entity
	 * @param inputLineDTO
	 * @param fieldName
	 */
	private void setFieldValue(EntityDTO entity, EntityDTO inputLineDTO, String fieldName) {
		Object fieldValue = inputLineDTO.get(fieldName);
		// Empty input leaves the field unset on the entity rather than setting it to null.
		if (!CommonUtils.isEmpty(fieldValue)) {
			EntityField eField = eDescription.getEntityField(fieldName);
			if (eField != null) {
				// Reconciled fields get the mapped value, computed with the whole input line
				// available, before it is cast to the field's data type.
				if (recEngine.hasFieldReconciliation(fieldName)) {
					Object reconciledValue = null;
					try {
						reconciledValue = recEngine.reconcileFieldValue(fieldName, fieldValue, inputLineDTO);
						Object normalizedReconciledValue = CastUtils.toType(reconciledValue, eField.getSystemDataType());
						entity.set(eField, normalizedReconciledValue);
					} catch (Exception e) {
						ExceptionUtils.printStackTrace(e);
						// Any failure in reconciliation or casting becomes a ServerException
						// carrying the field, raw value and line; it leaves lineToEntityDTO and
						// ends the load.
						throw new ServerException("Ошибка при реконсиляции значения поля. Поле '" + fieldName + "', значение: '" + fieldValue + "', reconciledValue: " + reconciledValue + " (строка " + lineNo + ")");
					}
				} else {
					Object normalizedValue = CastUtils.toType(fieldValue, eField.getSystemDataType());
					// For a non-empty input, a null cast result is treated as an unconvertible
					// value.
					if (normalizedValue == null) {
						throw new ServerException("Невозможно привести значение поля '" + fieldName + "'='" + fieldValue + "' к типу данных " + eField.getFieldType() + " (строка " + lineNo + ")");
					}
					entity.set(eField, normalizedValue);
				}
			} else {
				// Columns without a field description are only logged, and the rest of the row is
				// still processed.
				logMessage("Описание поля  '" + fieldName + "' не найдено."); 
			}
		}
	}
	
	public void logMessage(String message) {
		logMessage(message, null);
	}
	
	/**
	 * A null level defaults to INFO; entries take the form "LEVEL - message".
	 */
	public void logMessage(String message, String level) {
		if (level == null) {
			level = "INFO";
		}
		importLog.add(level + " - " + message);
	}
	
	public String getMessagesAsString() {
		// Entries are separated by a blank line.
		return StringUtils.join(importLog, "\n\n");
	}
	
	public List<String> getMessages() {
		// The live list is returned, so callers see later entries and can change it.
		return importLog;
	}
	
	public void setStatus(String status) {
		this.importStatus = status;
	}
	
	public String getStatus() {
		return importStatus;
	}
	
}
