/*
 * Collects everything unloaded from a source workspace: table contents, file attachments,
 * entity-attachment rows, and SQL to run before and after. Tables are registered on first use
 * under a name converted by toSystemCase, so every later lookup uses the same key. Registration
 * also records the order tables first appear in and loads each table's reconciliation fields,
 * which TableData uses to drop duplicate rows. Entity-attachment rows are kept in their own table
 * outside contents and the table order.
 */
package ru.ip.server.support.transport;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.attachment.AttachmentBase64;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.entity.Attachment;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.ExceptionUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UnloadDTO {

	String sourceWorkspace;
	List<String> preSqlCommands = new ArrayList<>();
	/**
	 * Table names in the order they were first registered.
	 */
	List<String> tablesOrder = new ArrayList<>();
	
	/**
	 * Left out of the JSON when the list is empty.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	List<AttachmentBase64> attachments = new ArrayList<>();
	
	/**
	 * Left out of the JSON when null, which is the state until an entity-attachment row is added.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	TableData entityAttachments;

	/**
	 * Keyed by the converted table name; LinkedHashMap keeps entries in the same order as
	 * tablesOrder.
	 */
	Map <String, TableData> contents = new LinkedHashMap<> (); 
	List<String> postSqlCommands = new ArrayList<>();
	
	// Getters/Setters

	public String getSourceWorkspace() {
		return sourceWorkspace;
	}
	
	public void setSourceWorkspace(String workspace) {
		sourceWorkspace = workspace;
	}

	public List<String> getPreSqlCommands() {
		return preSqlCommands;
	}

	public void setPreSqlCommands(List<String> preSqlCommands) {
		this.preSqlCommands = preSqlCommands;
	}

	public List<String> getTablesOrder() {
		return tablesOrder;
	}

	public TableData getEntityAttachments() {
		return entityAttachments;
	}

	public Map<String, TableData> getContents() {
		return contents;
	}

	public List<String> getPostSqlCommands() {
		return postSqlCommands;
	}

	public void setAttachments(List<AttachmentBase64> attachments) {
		this.attachments = attachments;
	}
	
	public List<AttachmentBase64> getAttachments() {
		return attachments;
	}
	
	public void setPostSqlCommands(List<String> postSqlCommands) {
		this.postSqlCommands = postSqlCommands;
	}

	// Functions
	
	public void addTableData(String tableName) {
		tableName = CommonUtils.toSystemCase(tableName);
		// A table already registered keeps its position and its existing rows.
		if (!contents.containsKey(tableName)) {
			tablesOrder.add(tableName);
			TableData tableData = new TableData(tableName);
			tableData.setReconciliationFields(
					EntityConstraintUtils.getReconciliationFields(tableName));
			contents.put(tableName, tableData);
		}
	}
	
	public void addEntityAttachmentRow(Map<String,Object> row) {
		addEntityAttachmentRow(Arrays.asList(row));
	}
	
	public void addEntityAttachmentRow(List<Map<String,Object>> rows) {
		// Created lazily with the entityattachment reconciliation fields, so later rows are
		// filtered against earlier ones.
		if (entityAttachments == null) {
			entityAttachments = new TableData("entityattachment");
			entityAttachments.setReconciliationFields(
					EntityConstraintUtils.getReconciliationFields("entityattachment"));
		}
		entityAttachments.addRows(rows);
	}
		
	public void addRow(String tableName, Map<String, Object> row){
		addRows(tableName, Arrays.asList(row));
	}

	public void addRows(String tableName, List<Map<String,Object>> rows) {
		// Converting here makes the contents.get key match the one addTableData stored;
		// addTableData also registers a new table first, so the get below is not null.
		tableName = CommonUtils.toSystemCase(tableName);
		addTableData(tableName);
		contents.get(tableName).addRows(rows);
	}
	
	public void addAttachment(Attachment attachment) {
		// A failure to build the Base64 form is printed and the attachment skipped; the unload
		// carries on without it.
		try {
			attachments.add(new AttachmentBase64(attachment));
		} catch (Exception e) {
			System.out.println("Failed register attachment " + attachment.getAttachmentId() + 
					": " + ExceptionUtils.getCauseMessage(e));
		}
	}
	
	public void addAttachment(AttachmentFile attachmentFile) {
		try {
			attachments.add(new AttachmentBase64(attachmentFile));
		} catch (Exception e) {
			System.out.println("Failed register attachment " + attachmentFile.getFileName() + 
					": " + ExceptionUtils.getCauseMessage(e));
		}
	}
	
	public void initDefaultTablesOrder() {
		// Called before any rows are added, this puts these two tables at the head of the table
		// order.
		initSystemTablesOrder(Arrays.asList("ENTITYTYPE","FIELDFORMAT"));
	}

	/**
	 * Initial order of the system tables data 
	 */
	public void initSystemTablesOrder(List<String> systemTableOrdererdList) {
		systemTableOrdererdList.forEach(this::addTableData);
	}
	
	/**
	 * Replaces the table's deletion list rather than appending to it, registering the table first
	 * if needed.
	 */
	public void setDeleted(String tableName, List<String> deletedQueryList) {
		tableName = CommonUtils.toSystemCase(tableName);
		addTableData(tableName);
		contents.get(tableName).setDeleted(deletedQueryList);
	}
	
	@Override
	public String toString() {
		return "UnloadDTO [preSqlCommands=" + preSqlCommands + ", contents="
				+ contents + ", postSqlCommands=" + postSqlCommands + "]";
	}
}
