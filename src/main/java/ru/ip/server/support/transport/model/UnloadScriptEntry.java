/*
 * One table entry of an unload script: the entity type to export and the where clause selecting
 * its rows, plus optional order clause, sort position and hierarchy settings. It can be built from
 * an entity type id, from a table name looked up in the source workspace, or from a stored export
 * entry record.
 */
package ru.ip.server.support.transport.model;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;

public class UnloadScriptEntry {
	
	private Integer entityTypeId;
	private String whereQuery;
	private String orderQuery;
	private Integer sortOrder;
	/**
	 * Name of the field that links rows into a hierarchy, used together with hierarchyRootQuery.
	 */
	private String hierarchyFieldName;
	private String hierarchyRootQuery;
	
	public UnloadScriptEntry(Integer entityTypeId, String whereQuery) {
		this.entityTypeId = entityTypeId;
		this.whereQuery = whereQuery;
	}
	
	/**
	 * The table name is resolved to an entity type id through the cache for the given source
	 * workspace.
	 */
	public UnloadScriptEntry(Integer srcWorkspaceId, String tableName, String whereQuery) {
		this(CacheManager.getInstance().getEntityTypeId(srcWorkspaceId, tableName), whereQuery);
	}
	
	/**
	 * Reads the stored column exportQuery into whereQuery and exportOrderQuery into orderQuery;
	 * other columns map by name.
	 */
	public UnloadScriptEntry(EntityDTO expEntry) {
		this.entityTypeId = expEntry.getAsInteger("entityTypeId");
		this.whereQuery = expEntry.getAsString("exportQuery");
		this.orderQuery = expEntry.getAsString("exportOrderQuery");
		this.sortOrder = expEntry.getAsInteger("sortOrder");
		this.hierarchyFieldName = expEntry.getAsString("hierarchyFieldName");
		this.hierarchyRootQuery = expEntry.getAsString("hierarchyRootQuery");
	}

	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(Integer entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	public String getWhereQuery() {
		return whereQuery;
	}

	public void setWhereQuery(String whereQuery) {
		this.whereQuery = whereQuery;
	}

	public String getOrderQuery() {
		return orderQuery;
	}

	public void setOrderQuery(String orderQuery) {
		this.orderQuery = orderQuery;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getHierarchyFieldName() {
		return hierarchyFieldName;
	}

	public void setHierarchyFieldName(String hierarchyFieldName) {
		this.hierarchyFieldName = hierarchyFieldName;
	}

	public String getHierarchyRootQuery() {
		return hierarchyRootQuery;
	}

	public void setHierarchyRootQuery(String hierarchyRootQuery) {
		this.hierarchyRootQuery = hierarchyRootQuery;
	}
	
}
