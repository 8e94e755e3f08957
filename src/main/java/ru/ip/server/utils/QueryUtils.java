/*
 * Static entry points for entity reads, counts, existence checks and deletes, and no instances are
 * made. Most read helpers start a fresh SimpleQuery through select(), chain from, where, whereId
 * or whereShortName, and end with a terminal call such as getRecord, getRecordList or isExist that
 * runs the query. Because each call builds a new query object, no builder state is shared between
 * calls. Raw SQL helpers skip the builder. They wrap the text in a DatabaseQueryDefinition with a
 * workspace id and an empty parameter map, then pass it to the composite table DAO from DBFactory.
 * Deletes go to BatchWriteUtils and vacuum commands go to DDLEngine.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseQueryDefinition;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.security.SessionContextHolder;

/**
 * Implements Entity CRUD related functions
 */
public class QueryUtils {
	
	/**
	 * A private constructor keeps the class static-only.
	 */
	private QueryUtils() {}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// SELECT				    ******************************************************************************

	public static SimpleQuery select() {
		// Starts a builder with no explicit field list. Later calls such as from and where are
		// chained onto the SimpleQuery returned here.
		return new SimpleQuery().select();
	}

	/**
	 * The field names are handed to the builder as one string, unchanged.
	 */
	public static SimpleQuery select(String fieldNames) {
		return new SimpleQuery().select(fieldNames);
	}

	public static SimpleQuery select(List<String> fieldNames) {
		return new SimpleQuery().select(fieldNames);
	}

	/**
	 * The SQL text goes to the builder as given, so callers supply the full select statement.
	 */
	public static SimpleQuery selectSql(String sqlQuery) {
		return new SimpleQuery().selectSql(sqlQuery);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// SCROLL				*******************************************************************************

	public static ScrollQuery scroll() {
		// These mirror the select overloads but return a ScrollQuery in place of a SimpleQuery.
		return new ScrollQuery().select();
	}

	public static ScrollQuery scroll(String fieldNames) {
		return new ScrollQuery().select(fieldNames);
	}

	public static ScrollQuery scroll(List<String> fieldNames) {
		return new ScrollQuery().select(fieldNames);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// GET RECORD			*******************************************************************************

	public static EntityDTO getRecord(String entityName, String whereQuery) {
		// The where text is passed through unchanged. getRecord is the terminal call that runs the
		// query.
		return select().from(entityName).where(whereQuery).getRecord();
	}

	public static EntityDTO getRecord(Integer entityTypeId, String whereQuery) {
		return select().from(entityTypeId).where(whereQuery).getRecord();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// GET RECORD BY ID		***************************************************************************

	public static EntityDTO getRecordById(String tableName, Integer recordId) {
		return select().from(tableName).whereId(recordId).getRecord();
	}

	public static EntityDTO getRecordById(Integer entityTypeId, Integer recordId) {
		return select().from(entityTypeId).whereId(recordId).getRecord();
	}

	/**
	 * whereId takes an Object here. An Integer argument still binds to the Integer overload above,
	 * because Java picks the most specific match.
	 */
	public static EntityDTO getRecordById(Integer entityTypeId, Object recordId) {
		return select().from(entityTypeId).whereId(recordId).getRecord();
	}

	public static EntityDTO getRecordById(Integer entityTypeId, Object recordId, String restrictionQuery) {
		// andWhere adds the restriction on top of the id condition, so a record is returned only
		// when both match.
		return select().from(entityTypeId).whereId(recordId).andWhere(restrictionQuery).getRecord();
	}

	public static EntityDTO getRecordById(Integer entityTypeId, Integer entityId, String restrictionQuery) {
		return select().from(entityTypeId).whereId(entityId).andWhere(restrictionQuery).getRecord();
	}

	public static EntityDTO getRecordById(String entityName, Integer entityId, String restrictionQuery) {
		return select().from(entityName).whereId(entityId).andWhere(restrictionQuery).getRecord();
	}

	/**
	 * whereIds matches any id in the list, and getRecordList returns every matching row.
	 */
	public static List<EntityDTO> getRecordListByIds(Integer entityTypeId, List<Integer> recordIds) {
		return select().from(entityTypeId).whereIds(recordIds).getRecordList();
	}

	public static List<EntityDTO> getRecordListByIds(String tableName, List<Integer> recordIds) {
		return select().from(tableName).whereIds(recordIds).getRecordList();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// GET RECORD BY NAME	***************************************************************************
	
	public static EntityDTO getRecordByShortName(String entityName, String shortName) {
		// The entity description is looked up in CacheManager by name, and the work is handed to
		// the EntityDescription overload. Both lookup styles therefore build the same query.
		return getRecordByShortName(CacheManager.getInstance().getEntityDescription(entityName), shortName);
	}

	public static EntityDTO getRecordByShortName(Integer entityTypeId, String shortName) {
		return getRecordByShortName(CacheManager.getInstance().getEntityDescription(entityTypeId), shortName);
	}

	public static EntityDTO getRecordByShortName(EntityDescription eDescription, String shortName) {
		// whereShortName filters on the entity's short name.
		return select().from(eDescription).whereShortName(shortName).getRecord();
	}

	public static EntityDTO getRecordByIdOrName(String tableName, String entityIdOrName) {
		// For input "42", when CastUtils.isNumberContent accepts it, the text is converted and
		// looked up by id 42. For input "main", the text is used as a short name.
		if (CastUtils.isNumberContent(entityIdOrName)) {
			return getRecordById(tableName, CastUtils.getIntegerValue(entityIdOrName));
		} else {
			return getRecordByShortName(tableName, entityIdOrName);
		}
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// GET RECORD LIST		***************************************************************************

	public static List<EntityDTO> getRecordList(String tableName, String whereQuery) {
		return select().from(tableName).where(whereQuery).getRecordList();
	}

	/**
	 * The order-by text is applied after the where condition.
	 */
	public static List<EntityDTO> getRecordList(String tableName, String whereQuery, String orderByQuery) {
		return select().from(tableName).where(whereQuery).orderBy(orderByQuery).getRecordList();
	}

	public static List<EntityDTO> getRecordList(QueryType queryType, String selectFields, String tableName,
			String whereQuery, String orderByQuery) {
		// The queryType is given to the terminal getRecordList and decides how the built query is
		// run.
		return select(selectFields).from(tableName).where(whereQuery).orderBy(orderByQuery).getRecordList(queryType);
	}

	public static List<EntityDTO> getRecordList(String selectQuery) {
		List<EntityDTO> recordList = new ArrayList<>();
		// The workspace id comes from ContextUtils, and an empty parameter map is supplied. The
		// query text must therefore carry all of its conditions.
		DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(ContextUtils.getWorkspaceId(), selectQuery, new HashMap<>());
		List<Map<String, Object>> mapList = DBFactory.getInstance().getCompositeTableDAO().getMapBySqlQuery(queryDefinition);
		for (Map<String, Object> map : mapList) {
			// Each row map becomes one EntityDTO, in the order the DAO returns the rows.
			recordList.add(new EntityDTO(map));
		}
		return recordList;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// GET COUNT			*******************************************************************************

	public static Integer getCount(String countSqlQuery) {
		// The count SQL is wrapped the same way as in getRecordList(String) and run by the DAO's
		// count method.
		DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(ContextUtils.getWorkspaceId(), countSqlQuery, new HashMap<>());
		return DBFactory.getInstance().getCompositeTableDAO().getRecordsCountBySqlQuery(queryDefinition);
	}

	public static Integer getCount(Integer entityTypeId, String whereQuery) {
		// Counting by entity type id goes straight to the DAO with the where text, without
		// building a query object.
		return DBFactory.getInstance().getCompositeTableDAO().getRecordsCountByQuery(entityTypeId, whereQuery);
	}

	public static Integer getCount(String entityName, String whereQuery) {
		return DBFactory.getInstance().getCompositeTableDAO().getRecordsCountByQuery(entityName, whereQuery);
	}

	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// GET OBJECT LIST		***************************************************************************

	public static List<Object> getObjectList(Integer workspaceId, String sqlQuery) {
		// The caller chooses the workspace, and no parameter values are supplied.
		DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(workspaceId, sqlQuery, new HashMap<>());
		return DBFactory.getInstance().getCompositeTableDAO().getListBySQLQuery(queryDefinition);
	}
	
	public static List<Object> getObjectList(String sqlQuery) {
		// The workspace id is taken from SessionContextHolder, whereas getRecordList(String) and
		// getCount(String) read it from ContextUtils.
		return getObjectList(SessionContextHolder.getWorkspaceId(), sqlQuery);
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// GET INTEGER LIST		***************************************************************************

	public static List<Integer> getIntegerList(String sqlQuery) {
		List<Integer> intList = new ArrayList<>();
		List<Object> rawList = getObjectList(sqlQuery);		
		for (Object obj : rawList) {
			// Each raw value is converted by CastUtils.getIntegerValue, so the list has one entry
			// per returned value.
			intList.add(CastUtils.getIntegerValue(obj));
		}
		return intList;
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// GET STRING			***************************************************************************

	public static String getString() {
		return null;
	}
		
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// GET STRING LIST		***************************************************************************

	public static List<String> getStringList(String sqlQuery) {
		List<String>	strList = new ArrayList<>();
		List<Object> rawList = getObjectList(sqlQuery);		
		for (Object obj : rawList) {
			// Each value must be a String or null. Any other type raises a ClassCastException
			// here.
			strList.add((String) obj);
		}
		return strList;
	}
	

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// CHECK ROWS			*******************************************************************************

	public static Boolean isExist(String tableName, String whereQuery) {
		// isExist is the terminal call. It reports whether any row matches the where text.
		return select().from(tableName).where(whereQuery).isExist();
	}

	public static Boolean isExist(Integer entityTypeId, String whereQuery) {
		return select().from(entityTypeId).where(whereQuery).isExist();
	}

	/**
	 * This overload takes a structured QueryWherePart in place of raw where text.
	 */
	public static Boolean isExist(Integer entityTypeId, QueryWherePart whereQuery) {
		return select().from(entityTypeId).where(whereQuery).isExist();
	}

	public static Boolean isExistId(String tableName, Integer id) {
		return select().from(tableName).whereId(id).isExist();
	}

	public static Boolean isExistShortName(String tableName, String shortName) {
		return select().from(tableName).whereShortName(shortName).isExist();
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// DELETE				*******************************************************************************

	public static int deleteRecords(String tableName, String whereQuery) {
		// Delegates to BatchWriteUtils and returns its count of deleted records.
		return BatchWriteUtils.deleteRecordsByQuery(tableName, whereQuery);
	}

	public static int deleteRecordsByIds(String tableName, List<Integer> ids) {
		return BatchWriteUtils.deleteRecordsByIds(tableName, ids);
	}
	
	/**
	 * The statement is passed to DDLEngine unchanged.
	 */
	public static void execVacuumCommand(String sqlStatement) {
		DDLEngine.execVacuumCommand(sqlStatement);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
}
