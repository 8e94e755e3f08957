/*
 * Static helpers that ask the PostgreSQL catalogs (pg_class, pg_namespace, pg_views, pg_matviews,
 * pg_depend, pg_indexes, pg_roles and information_schema) whether tables, indexes, roles, schemas
 * and columns exist, and that read view definitions, dependent relations, column types and
 * lengths. Overloads without a Session open a system session and close it in a finally block or
 * try-with-resources; overloads that take a Session use the caller's session and leave it open.
 * Relations are identified by lower-cased "schema.relation" full names. setRelationDefinitions
 * groups by the relation type on each RelationDefinition, so setRelationTypes, or some other
 * setter of those types, has to run first.
 */
package ru.ip.server.database;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Tuple;

import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StringType;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.meta.RelationDefinition;
import ru.ip.server.database.meta.RelationType;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class DatabaseInfo {
	
	private static final Log log = Log.getLogger(DatabaseInfo.class);

	/**
	 * Returns one row per column of the table, with the type name cast to varchar of the default
	 * string size; schema and table are matched case-insensitively. getFieldsSqlType reads the
	 * field_name and field_type aliases.
	 */
	public static final String CHECK_SQL_TYPES_QUERY = 
			"select column_name field_name, cast(data_type as varchar(" + Constants.STRING_VAR_CHAR_DEFAULT_SIZE + ")) field_type "
			+ "from information_schema.columns "
			+ "where lower(table_schema)=lower(:_tbl_schema) and lower(table_name)=lower(:_tbl_name)";

	//baseTable -> view (-> view): view dependency chains longer than two relations
	public static String LONG_VIEW_DEPENDENCY_CHAIN_QUERY = 
			"WITH RECURSIVE view_hierarchy AS (\n"
			+ "    SELECT \n"
			+ "\t    t.table_schema AS schema_name,\n"
			+ "        t.table_name AS start_table,\n"
			+ "        v.view_name AS current_view,\n"
			+ "        v.view_schema AS current_schema,\n"
			+ "        ARRAY[t.table_name, v.view_name] AS path,\n"
			+ "        1 AS length\n"
			+ "    FROM \n"
			+ "        information_schema.tables t\n"
			+ "    JOIN \n"
			+ "        information_schema.view_table_usage v\n"
			+ "        ON t.table_schema = v.table_schema AND t.table_name = v.table_name\n"
			+ "    WHERE \n"
			+ "        t.table_type = 'BASE TABLE'\n"
			+ "        AND t.table_schema in ('system', :_schema_name)    \n"
			+ "    UNION ALL\n"
			+ "    \n"
			+ "    SELECT \n"
			+ "\t    vh.schema_name,\n"
			+ "        vh.start_table,\n"
			+ "        v.view_name AS current_view,\n"
			+ "        v.view_schema AS current_schema,\n"
			+ "        path || v.view_name AS path,\n"
			+ "        length + 1 AS length\n"
			+ "    FROM \n"
			+ "        view_hierarchy vh\n"
			+ "    JOIN \n"
			+ "        information_schema.view_table_usage v\n"
			+ "        ON vh.current_view = v.table_name AND vh.current_schema = v.table_schema\n"
			+ ")\n"
			+ "SELECT \n"
			+ "    schema_name,\n"
			+ "    length,\n"
			+ "    array_to_string(path, ' -> ') AS path\n"
			+ "FROM \n"
			+ "    view_hierarchy\n"
			+ "WHERE \n"
			+ "     length>2\n"
			+ "ORDER BY \n"
			+ "    length DESC, path;";

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private DatabaseInfo() {}

	/**
	 * Ordinary and partitioned tables both count as a table here.
	 */
	public static Boolean checkTableExists(final String schemaName, final String tableName) {
		return checkRelationExists(schemaName, tableName, RelationType.TABLE, RelationType.PARTITIONED_TABLE);
	}
	
	public static Boolean checkIndexExists(final String schemaName, final String indexName) {
		return checkRelationExists(schemaName, indexName, RelationType.INDEX);
	}
	
	/**
	 * An empty role name returns false before any session is opened; otherwise the system session
	 * is closed even if the query throws.
	 */
	public static boolean checkRoleExists(String roleName) {
		if (CommonUtils.isEmpty(roleName)) {return false;}
		Session systemSession = HibernateUtil.getSystemSession();
		try {
			return checkRoleExists(systemSession, roleName);
		} finally {
			HibernateUtil.closeSession(systemSession);
		}
	}
	/**
	 * The query yields a single boolean row, and role names are compared case-insensitively.
	 */
	public static boolean checkRoleExists(Session systemSession, String roleName) {
		if (CommonUtils.isEmpty(roleName)) {return false;}
		String checkQuery = "SELECT EXISTS (SELECT FROM pg_catalog.pg_roles WHERE lower(rolname) = lower(:_r_name))";
		NativeQuery query = systemSession.createNativeQuery(checkQuery).setParameter("_r_name", roleName, StringType.INSTANCE);
		return CastUtils.getBooleanValue(query.uniqueResult());
	}
	
	/**
	 * An empty schema name returns false without opening a session; the session is closed in
	 * finally.
	 */
	public static boolean checkSchemaExists(String schemaName) {
		if (CommonUtils.isEmpty(schemaName)) {return false;}
		Session systemSession = HibernateUtil.getSystemSession();
		try {
			return checkSchemaExists(systemSession, schemaName);
		} finally {
			HibernateUtil.closeSession(systemSession);
		}
	}
	/**
	 * SELECT EXISTS always returns exactly one boolean row, so uniqueResult is safe to use here;
	 * schema names are compared case-insensitively.
	 */
	public static boolean checkSchemaExists(Session systemSession, String schemaName) {
		if (CommonUtils.isEmpty(schemaName)) {return false;}
		String checkQuery = "SELECT EXISTS (SELECT FROM information_schema.schemata WHERE lower(schema_name) = lower(:_s_name))";
		NativeQuery query = systemSession.createNativeQuery(checkQuery).setParameter("_s_name", schemaName, StringType.INSTANCE);
		return CastUtils.getBooleanValue(query.uniqueResult());
	}
	
	/**
	 * All types are fetched with one query. Full names must already be lower case, because the
	 * catalog name is lower-cased and then compared with them as given. A relation that is not
	 * found gets a null type.
	 */
	public static void setRelationTypes(Session session, List<RelationDefinition> relationDefinitions) {
		List<String> fullNames = relationDefinitions.stream().map(RelationDefinition::getFullName).collect(Collectors.toList());
		Map<String, Character> relationTypes = getRelationTypes(session, fullNames);
		relationDefinitions.forEach(relDef -> {
			relDef.setRelType(relationTypes.get(relDef.getFullName()));
		});
	}
	
	/**
	 * Groups the full names by type so that there is one definition query per type. For example,
	 * types v, v and m give one pg_views query and one pg_matviews query. Every other type, null
	 * included, gets an empty map, so those definitions are set to null.
	 */
	public static void setRelationDefinitions(Session session, List<RelationDefinition> relationDefinitions) {
		Map<Character, List<String>> relationByTypes = new HashMap<>();
		relationDefinitions.forEach(relDef -> {
			Character relType = relDef.getRelType();
			if (relationByTypes.containsKey(relType)) {
				relationByTypes.get(relType).add(relDef.getFullName());
			} else {
				relationByTypes.put(relType, Stream.of(relDef.getFullName()).collect(Collectors.toList()));
			}
		});
		relationByTypes.forEach((k,v) -> {
			final Map<String, String> relDefinitions;
			if (RelationType.VIEW.equals(k)) {
				relDefinitions = getViewDefinitions(session, v);
			} else if (RelationType.MATERIALIZED_VIEW.equals(k)) {
				relDefinitions = getMaterializedViewDefinitions(session, v);
			} else {
				relDefinitions = new HashMap<>();
			}
			// Assigns each definition of the current type its text from that type's map, or null
			// if the name was not returned.
			relationDefinitions.stream()
				.filter(item -> CommonUtils.isSame(item.getRelType(), k))
				.forEach(item -> {
					item.setDefinition(relDefinitions.get(item.getFullName()));
				});
		});
	}
	
	/**
	 * Takes the session from the system workspace's factory and closes it after the lookup.
	 */
	public static Map<String, Character> getRelationTypes(List<String> fullNames) {
		Session session = HibernateUtil.getWorkspaceSessionFactory(Constants.SYSTEM_WORKSPACE_ID).getSessionFactory().openSession();
		try {
			return getRelationTypes(session, fullNames);
		} finally {
			HibernateUtil.closeSession(session);
		}
	}	
	
	public static Map<String, Character> getRelationTypes(Session session, List<String> fullNames) {
		// An empty list returns an empty map without querying.
		if (CommonUtils.isEmpty(fullNames)) {return new HashMap<>();}
		String typeQuery = 
				"SELECT lower(concat(n.nspname, '.', c.relname)) as fullname, c.relkind \n"
				+ " FROM pg_catalog.pg_class c\n"
				+ " JOIN pg_namespace n ON n.oid = c.relnamespace\n"
				+ " WHERE lower(concat(n.nspname, '.', c.relname)) in (:_full_names)";
		NativeQuery query = session.createNativeQuery(typeQuery)
				.setParameterList("_full_names", fullNames);
		// ALIAS_TO_ENTITY_MAP turns each row into a map keyed by column alias, which is why
		// "fullname" and "relkind" are read below.
		query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> rawResultList = query.list();
		Map<String, Character> relTypeMap = new HashMap<>();
		rawResultList.forEach(item -> {
			relTypeMap.put((String)item.get("fullname"), (Character)item.get("relkind"));
		});
		return relTypeMap;
	}

	/**
	 * Empty names log a warning and return false. The parameters are lower-cased in SQL but
	 * nspname and relname are not, so only catalog names stored in lower case match. The relKind
	 * varargs are bound as a list for the IN clause.
	 */
	public static Boolean checkRelationExists(final String schemaName, final String relationName, final Character... relKind) {
		if (CommonUtils.isEmpty(schemaName) || CommonUtils.isEmpty(relationName)) {
			log.warn("checkRelationExists: schemaName: " + schemaName + ", relationName: " + relationName + ", reutrn false");
			return false;
		}
		Session systemSession = HibernateUtil.getSystemSession();
		try {
		// The doubled backslashes put \:\: into the SQL so that Hibernate does not read the ::char
		// cast as a named parameter; the cast lets relkind be compared with the bound Character
		// values.
		String checkQuery = 
				  "SELECT EXISTS (\n"
				+ "   SELECT FROM pg_catalog.pg_class c\n"
				+ "   JOIN   pg_catalog.pg_namespace n ON n.oid = c.relnamespace\n"
				+ "   WHERE  n.nspname = lower(:schName)\n"
				+ "   AND    c.relname = lower(:relName)\n"
				+ "   AND    c.relkind\\:\\:char(1) in (:relKind) \n"
				+ "   )";
		NativeQuery query = systemSession.createNativeQuery(checkQuery)
				.setParameter("schName", schemaName, StringType.INSTANCE)
				.setParameter("relName", relationName, StringType.INSTANCE)
				.setParameterList("relKind", relKind);
				
		return CastUtils.getBooleanValue(query.uniqueResult());
		} finally {
			HibernateUtil.closeSession(systemSession);
		}
	}
	
	/**
	 * Empty arguments throw instead of returning false. The field name is lower-cased and looked
	 * up in the list of column names exactly as stored.
	 */
	public static Boolean checkTableFieldExists(String schemaName, String tableName, String fieldName) {
		if (CommonUtils.isEmpty(schemaName) || CommonUtils.isEmpty(tableName) || CommonUtils.isEmpty(fieldName)) {
			throw new IllegalArgumentException("checkTableFieldExists: failed argument list: "
					+ "schemaName=" + schemaName + ", tableName=" + tableName + ", fieldName=" + fieldName);
		}
		return getTableSqlFieldNames(schemaName, tableName).contains(CommonUtils.toLowerCase(fieldName));
	}
	
	/**
	 * Throws on empty arguments. The catalog columns are compared unchanged against lower-cased
	 * parameters, so lower-case schema and table names are expected. A missing table gives an
	 * empty list.
	 */
	public static List<String> getTableSqlFieldNames(String schemaName, String tableName){
		if (CommonUtils.isEmpty(schemaName) || CommonUtils.isEmpty(tableName)) {
			throw new IllegalArgumentException("getTableSqlFieldNames: failed argument list: schemaName=" + schemaName + ", tableName=" + tableName);
		}
		String checkQuery = 
				"SELECT column_name "
			  + "FROM information_schema.columns "
			  + "WHERE "
			  + " table_schema = LOWER(:schemaName) AND table_name = LOWER(:tableName)";
		Session systemSession = HibernateUtil.getSystemSession();
		try {
		NativeQuery query = systemSession.createNativeQuery(checkQuery)
				.setParameter("schemaName", schemaName, StringType.INSTANCE)
				.setParameter("tableName", tableName, StringType.INSTANCE);
		return CastUtils.getStringArray(query.list());
		} finally {
			HibernateUtil.closeSession(systemSession);
		}
	}
	
	/**
	 * Joins schema and relation with a dot to form the full name the other overload expects.
	 */
	public static List<String> getDependRelationFullNames(Session systemSession, String srcSchemaName, String srcRelationName){
		return getDependRelationFullNames(systemSession, srcSchemaName + "." + srcRelationName);
	}
	/**
	 * Follows pg_depend rows whose dependent object is a rewrite rule back to the relation that
	 * owns the rule, such as a view or materialized view. The pg_attribute join keeps only
	 * dependencies on a column of the source relation. Results are distinct and lower-cased.
	 */
	public static List<String> getDependRelationFullNames(Session systemSession, String srcFullName){
		String dependRelationsQuery = 
				"SELECT distinct\n"
				+ "lower(depend_ns.nspname || '.' || depend_rel.relname) as depend_relation\n"
				+ "FROM pg_depend \n"
				+ "JOIN pg_rewrite ON pg_depend.objid = pg_rewrite.oid \n"
				+ "JOIN pg_class as depend_rel ON pg_rewrite.ev_class = depend_rel.oid \n"
				+ "JOIN pg_class as source_rel ON pg_depend.refobjid = source_rel.oid\n"
				+ "JOIN pg_attribute ON pg_depend.refobjid = pg_attribute.attrelid "
				+ " AND pg_depend.refobjsubid = pg_attribute.attnum \n"
				+ "JOIN pg_namespace depend_ns ON depend_ns.oid = depend_rel.relnamespace\n"
				+ "JOIN pg_namespace source_ns ON source_ns.oid = source_rel.relnamespace\n"
				+ "WHERE lower(source_ns.nspname || '.' || source_rel.relname) = LOWER(:srcFullName)";
		NativeQuery query = systemSession.createNativeQuery(dependRelationsQuery)
				.setParameter("srcFullName", srcFullName, StringType.INSTANCE);
		return query.list();
	}

	public static List<String> getDependDeepRelationFullNames(Session session, String schemaName, String viewName){
		return getDependDeepRelationFullNames(session, Collections.singletonList(schemaName + "." + viewName));
	}
	
	/**
	 * Works one level at a time. It collects the direct dependents of every name, then recurses on
	 * that level and appends what comes back, stopping when a level is empty. Example: for a.t <-
	 * a.v1 <- a.v2 the call on [a.t] finds [a.v1], the recursion on [a.v1] returns [a.v2], and the
	 * result is [a.v1, a.v2]. A relation reached along two paths can appear more than once.
	 */
	public static List<String> getDependDeepRelationFullNames(Session session, List<String> viewFullNames){
		if (CommonUtils.isEmpty(viewFullNames)) {return new ArrayList<>();}
		List<String> resultList = new ArrayList<>();
		viewFullNames.forEach(fullName -> {
			// Names that do not split into exactly schema and relation are logged and skipped.
			String[] parts = fullName.split("\\.");
			if (parts.length==2) {
				resultList.addAll(getDependRelationFullNames(session, fullName));
			} else {
				log.warn("can't parse viewFullName " + fullName + ": parts=" + Arrays.toString(parts));
			}
		});
		if (!CommonUtils.isEmpty(resultList)) {
			resultList.addAll(getDependDeepRelationFullNames(session, resultList));
		}
		return resultList;
	}
	
	/**
	 * Checks for an empty list first so that no session is opened; otherwise opens a
	 * system-workspace session and closes it afterwards.
	 */
	public static Map<String, String> getViewDefinitions(List<String> viewFullNames){
		if (CommonUtils.isEmpty(viewFullNames)) {return new HashMap<>();}
		Session session = HibernateUtil.getWorkspaceSessionFactory(Constants.SYSTEM_WORKSPACE_ID).getSessionFactory().openSession();
		try {
			return getViewDefinitions(session, viewFullNames);
		} finally {
			HibernateUtil.closeSession(session);
		}
	}

	/**
	 * Keys are lower-cased full names, and input names must be lower case to match. Views that are
	 * not found are simply absent from the map.
	 */
	public static Map<String, String> getViewDefinitions(Session session, List<String> viewFullNames){
		if (CommonUtils.isEmpty(viewFullNames)) {return new HashMap<>();}
		String simpleViewDefQuery = "select lower(schemaname || '.' || viewname) as fullname, definition from pg_views where lower(schemaname || '.' || viewname) in (:_full_names)";
		NativeQuery query = session.createNativeQuery(simpleViewDefQuery)
				.setParameterList("_full_names", viewFullNames);
		query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> rawResultList = query.list();
		Map<String, String> viewDefMap = new HashMap<>();
		rawResultList.forEach(item -> {
			viewDefMap.put((String)item.get("fullname"), (String)item.get("definition"));
		});
		return viewDefMap;
	}

	/**
	 * Same lookup against pg_matviews; materialized views that are not found are absent from the
	 * map.
	 */
	public static Map<String, String> getMaterializedViewDefinitions(Session session, List<String> viewFullNames){
		if (CommonUtils.isEmpty(viewFullNames)) {return new HashMap<>();}
		String matViewDefQuery = "select lower(schemaname || '.' || matviewname) as fullname, definition from pg_matviews where lower(schemaname || '.' || matviewname) in (:_full_names)";
		NativeQuery query = session.createNativeQuery(matViewDefQuery)
				.setParameterList("_full_names", viewFullNames);
		query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> rawResultList = query.list();
		Map<String, String> viewDefMap = new HashMap<>();
		rawResultList.forEach(item -> {
			viewDefMap.put((String)item.get("fullname"), (String)item.get("definition"));
		});
		return viewDefMap;
	}

	/**
	 * Keys are bare view names without the schema. The schema name is lower-cased in Java and
	 * compared with the lower-cased catalog schema.
	 */
	public static Map<String, String> getWorkspaceMaterializedViewDefinitions(String schemaName){
		String matViewDefQuery = "select matviewname, definition from pg_matviews where lower(schemaname)=:_ws_name";
		List<Map<String, Object>> result = QueryUtils.selectSql(matViewDefQuery).bind("_ws_name", CommonUtils.toLowerCase(schemaName)).getMapList();
		Map<String, String> defs = new HashMap<>();
		result.forEach(item -> {
			defs.put(
					CastUtils.getStringValue(item.get("matviewname")), 
					CastUtils.getStringValue(item.get("definition")));
		});
		return defs;
	}
	
	/**
	 * Keys are bare view names for the whole schema, run through QueryUtils rather than a caller's
	 * session.
	 */
	public static Map<String, String> getWorkspaceViewDefinitions(String schemaName){
		String viewDefQuery = "select viewname, definition from pg_views where lower(schemaname) = lower(:_ws_name)";
		List<Map<String, Object>> result = QueryUtils.selectSql(viewDefQuery).bind("_ws_name", CommonUtils.toLowerCase(schemaName)).getMapList();
		Map<String, String> defs = new HashMap<>();
		result.forEach(item -> {
			defs.put(
					CastUtils.getStringValue(item.get("viewname")), 
					CastUtils.getStringValue(item.get("definition")));
		});
		return defs;
	}

	/**
	 * Null arguments throw, while empty strings pass through and simply match nothing. Returns a
	 * map from column name to type name.
	 */
	public static Map<String, String> getFieldsSqlType(String schemaName, String tableName){
		if (schemaName==null) 
			throw new IllegalArgumentException("schemaName can't be null");
		if (tableName==null) 
			throw new IllegalArgumentException("tableName can't be null");
		return QueryUtils.selectSql(CHECK_SQL_TYPES_QUERY)
				.bind("_tbl_schema", schemaName)
				.bind("_tbl_name", tableName)
				.getMapStrStr("field_name", "field_type");
	}

	/**
	 * Returns a map from index name to its CREATE INDEX statement, for every index on the table,
	 * matched case-insensitively.
	 */
	public static Map<String, String> getIndexDefinitions(String schemaName, String tableName){
		if (schemaName==null) 
			throw new IllegalArgumentException("schemaName can't be null");
		if (tableName==null) 
			throw new IllegalArgumentException("tableName can't be null");
		String indexDefQuery = "select indexname, indexdef from pg_indexes where lower(schemaname)=lower(:_tbl_schema) and lower(tablename)=lower(:_tbl_name)";
		return QueryUtils.selectSql(indexDefQuery)
				.bind("_tbl_schema", schemaName)
				.bind("_tbl_name", tableName)
				.getMapStrStr("indexname", "indexdef");
	}

	//character_maximum_length   integer	
	public static Map<String, Integer> getEntityTypeStringFieldsNameToLengthMap(EntityDescription entityDescription){
		// Builds one SELECT for each physical string field that is not an array, not calculated
		// and not a link, joined with UNION ALL. Each SELECT returns the field name and the
		// column's character_maximum_length, using the workspace short name as the schema. A field
		// whose column is not found adds no row.
		String sql =
					entityDescription
						.getPhysicalFieldList()
						.values()
						.stream()
						.filter(field -> SystemDataType.STRING.equals(field.getSystemDataType())) //строковые
						.filter(field -> !field.isArray()) //не массив
						.filter(field -> !field.isCalculatedField()) //не вычисляемое
						.filter(field -> !field.isLinkedField()) //не связь
						.map(f-> 	"select '" + f.getFieldName() + "' as column_name, character_maximum_length" 
									+ " from information_schema.columns as isc" 
									+ " where lower(isc.table_schema) = lower('" + CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId()).getShortName() + "')"
									+ " and lower(isc.table_name) = lower('" + f.getSqlTableName() + "')"
									+ " and lower(isc.column_name) = lower('" + f.getSqlFieldName() + "')")
						.collect(Collectors.joining("\nunion all\n"));
		// No qualifying fields produce an empty string, so the method returns without running a
		// query.
		if (sql.isEmpty()) {return new HashMap<>();}
		// A null length, as with an unbounded text column, falls back to
		// STRING_VAR_CHAR_DEFAULT_SIZE. So varchar(50) maps to 50 and text maps to the default.
		return QueryUtils
				.selectSql(sql)
				.getMapStrStr("column_name", "character_maximum_length")
				.entrySet()
				.stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e-> CommonUtils.nullSub(CastUtils.getIntegerValue(e.getValue()), Constants.STRING_VAR_CHAR_DEFAULT_SIZE)));
	}
	
	/**
	 * Searches both the system schema and the workspace's schema. Each row becomes a map keyed by
	 * the schema_name, length and path aliases. Length counts edges, so a row needs at least three
	 * views after the base table, as in "t -> v1 -> v2 -> v3" with length 3. The session is closed
	 * by try-with-resources.
	 */
	public static List<Map<String, Object>> getLongViewDependencyChains(Integer workspaceId) {
		try(Session session = HibernateUtil.getSystemSession()){
			Workspace workspace = CacheManager.getInstance().getWorkspace(workspaceId);
			NativeQuery<Tuple> query = session.createNativeQuery(LONG_VIEW_DEPENDENCY_CHAIN_QUERY, Tuple.class);
			query.setParameter("_schema_name", workspace.getShortName());
			List<Tuple> tuples = query.getResultList();

			return tuples.stream()
			.map(tuple -> {
				Map<String, Object> map = new HashMap<>();
				tuple.getElements().forEach(element -> 
					map.put(element.getAlias(), tuple.get(element.getAlias())));
				return map;
			})
			.collect(Collectors.toList());
		}
	}

	/**
	 * Resolves the workspace from the cache and counts its indexes for the entity type.
	 */
	public static Integer getIndexesCount(Integer entityTypeId, Integer workspaceId) {
		return getIndexesCount(entityTypeId, CacheManager.getInstance().getWorkspace(workspaceId));
	}
	
	/**
	 * Counts indexes whose names start with the entity type prefix, e.g. "idx_et12\_%" for entity
	 * type 12, the underscore escaped so that the indexes of entity type 123 stay out. COUNT(*)
	 * comes back as a BigInteger, and the schema name is converted with toSystemCase rather than
	 * lower-cased in SQL.
	 */
	public static Integer getIndexesCount(Integer entityTypeId, Workspace workspace) {
		try(Session session = HibernateUtil.getSystemSession()) {
			String sql = 
					"SELECT COUNT(*)\n"
					+ "FROM pg_class c\n"
					+ "JOIN pg_namespace n ON n.oid = c.relnamespace\n"
					+ "WHERE c.relkind = 'i'\n"
					+ "AND c.relname like :indexName\n"
					+ "AND n.nspname = :schema\n";
			NativeQuery<BigInteger> query = session.createNativeQuery(sql);
			String indexPatter = "idx_et" + entityTypeId + "\\_%";
			query.setParameter("indexName", indexPatter);
			query.setParameter("schema", CommonUtils.toSystemCase(workspace.getShortName()));
			return query.getSingleResult().intValue();
		}
	}

}
