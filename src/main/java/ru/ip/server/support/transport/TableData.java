/*
 * Holds the rows and deletion list unloaded for one table. Rows added in bulk are filtered against
 * the rows already held, by comparing a signature built from the table's reconciliation fields. A
 * row is skipped when its signature matches one already present, ignoring case. The reconciliation
 * fields must be set before adding rows, or no filtering happens.
 */
package ru.ip.server.support.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public class TableData {
	
	String tableName;
	/**
	 * Field names whose values, joined in this order, identify a row; null or empty turns off
	 * duplicate filtering.
	 */
	List<String> reconciliationFields;
	List<Map<String,Object>> rows = new ArrayList<>();
	List<String> deleted = new ArrayList<>();
		
	public TableData() {
		super();
	}
	
	public TableData(String tableName) {
		super();
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public List<String> getReconciliationFields() {
		return reconciliationFields;
	}

	public void setReconciliationFields(List<String> reconciliationFields) {
		this.reconciliationFields = reconciliationFields;
	}

	public List<Map<String,Object>> getRows() {
		return rows;
	}

	public void setRows(List<Map<String,Object>> rows) {
		this.rows = rows;
	}
	
	/**
	 * Appends without any duplicate check, unlike addRows.
	 */
	public void addRow(Map<String,Object> row) {
		if (rows == null) {
			rows = new ArrayList<>();
		}
		rows.add(row);
	}
	
	public void addRows(List<Map<String,Object>> rowsToAdd) {
		if (rows == null) {
			rows = new ArrayList<>();
		}
		// Each accepted row joins rows at once, so two equal rows inside the same batch also
		// collapse to one.
		rowsToAdd.forEach(newRow -> {
			if (!checkDuplicates(newRow)) rows.add(newRow);
		});
	}
	
	private boolean checkDuplicates(Map<String,Object> rowToAdd) {
		// With no signature there is nothing to compare, so the row is always accepted.
		if (CommonUtils.isEmpty(reconciliationFields)) return false;
		String toAddSignature = getRowSignature(rowToAdd);
		if (CommonUtils.isEmpty(toAddSignature)) return false;
		for (Map<String,Object> row: rows) {
			String rowSignature = getRowSignature(row);
			if (CommonUtils.isEmpty(rowSignature)) continue;
			if (rowSignature.equalsIgnoreCase(toAddSignature)) return true;
		}
		return false;
	}
	
	private String getRowSignature(Map<String,Object> row) {
		if (CommonUtils.isEmpty(reconciliationFields)) return null;
		// Each field name is passed through toSystemCase before lookup, so row keys must use that
		// case. For fields [code, name] and a row with values "A" and "x", the signature is "A;x",
		// which matches an existing "a;X".
		return CommonUtils.join(reconciliationFields.stream()
			.map(rcField -> CastUtils.getStringValue(
					row.get(CommonUtils.toSystemCase(rcField))))
			.collect(Collectors.toList()), ";");
	}

	public List<String> getDeleted() {
		return deleted;
	}

	public void setDeleted(List<String> deleted) {
		this.deleted = deleted;
	}

	/**
	 * Excluded from JSON so this derived check is not written as a property.
	 */
	@JsonIgnore
	public Boolean isEmpty() {
		return CommonUtils.isEmpty(rows) && CommonUtils.isEmpty(deleted);
	}

	@Override
	public String toString() {
		return "TableData [tableName=" + tableName + ", data=" + rows + "]";
	}
}
