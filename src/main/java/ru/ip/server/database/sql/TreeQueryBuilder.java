/*
 * Fills PostgreSQL recursive SQL templates that walk a parent-child hierarchy stored in one table
 * or view. The static methods put names and SQL fragments into a map and replace {name}
 * placeholders through StringSubstitutor, so every fragment is inserted verbatim and must already
 * be valid SQL. Each template first descends from root rows to collect nodes with their level and
 * a path array of ids. It then keeps the rows matching a filter and adds back the ancestors of
 * those rows, so each match arrives with its chain up to the root.
 */
package ru.ip.server.database.sql;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CommonUtils;

public class TreeQueryBuilder {

    /**
     * In this autocomplete tree, hierarchyRootQuery selects the roots, whereQueryPart limits the
     * descent, whereQueryWordPart picks the matching rows and overallWhereQuery filters the final
     * set. Paths are varchar arrays, so ORDER BY path compares ids as text. With root 1, child 5
     * and grandchild 9, path_ids comes out as 1, then 1,5, then 1,5,9, and a sibling 10 sorts
     * before 9. row_number numbers the rows in that same order.
     */
    public static final String TREE_SQL_QUERY_TEMPLATE = "WITH RECURSIVE r AS (\n" +
            "   SELECT _tree_tbl_0.{idFieldName}, _tree_tbl_0.{hFieldName}, _tree_tbl_0.{displayFieldName}, 1 AS level, (ARRAY[_tree_tbl_0.{idFieldName}])\\:\\:varchar(255)[]  as path\n" +
            "   FROM {vTableName} _tree_tbl_0\n" +
            "   WHERE {hierarchyRootQuery}\n" +
            "\n" +
            "   UNION ALL\n" +
            "\n" +
            "   SELECT _tree_tbl_1.{idFieldName}, _tree_tbl_1.{hFieldName}, _tree_tbl_1.{displayFieldName}, r.level + 1 AS level,  (path || cast(_tree_tbl_1.{idFieldName} as varchar))\\:\\:varchar(255)[] \n" +
            "   FROM {vTableName} _tree_tbl_1\n" +
            "      JOIN r ON _tree_tbl_1.{hFieldName} = r.{idFieldName}\n" +
            "   WHERE {whereQueryPart}\n" +
            "), tblParent AS\n" +
            "(\n" +
            "    SELECT {idFieldName}, {hFieldName}, {displayFieldName}, level, path\n" +
            "        FROM r WHERE {whereQueryWordPart}\n" +
            "    UNION \n" +
            "    SELECT r.{idFieldName}, r.{hFieldName}, r.{displayFieldName}, r.level, r.path\n" +
            "        FROM r JOIN tblParent ON r.{idFieldName} = tblParent.{hFieldName}\n" +
            "  \n" +
            ")\n" +
            "SELECT {idFieldName} id, {hFieldName} parent_id, {displayFieldName} displayname, level, array_to_string(path, ',') path_ids, row_number() OVER (ORDER BY path) AS row_number FROM tblParent WHERE {overallWhereQuery} ORDER BY path";

    /**
     * In this ids-only tree, roots are the rows whose hierarchy field is null.
     * excludeNodeIdsWherePart is tested against the parent row r, so it stops descent below a
     * listed id while that id's own row is still kept. The output is each kept id with its
     * comma-joined path.
     */
    static final String TREE_IDS_SQL_QUERY_TEMPLATE = "WITH RECURSIVE r AS (\n" +
            "   SELECT _tree_tbl_0.{idFieldName}, _tree_tbl_0.{hFieldName}, 1 AS level, (ARRAY[cast(_tree_tbl_0.{idFieldName} as varchar)])\\:\\:varchar(255)[] as path\n" +
            "   FROM {vTableName} _tree_tbl_0\n" +
            "   WHERE _tree_tbl_0.{hFieldName} is null\n" +
            "\n" +
            "   UNION ALL\n" +
            "\n" +
            "   SELECT _tree_tbl_1.{idFieldName}, _tree_tbl_1.{hFieldName}, r.level + 1 AS level,  (path || cast(_tree_tbl_1.{idFieldName} as varchar))\\:\\:varchar(255)[]\n" +
            "   FROM {vTableName} _tree_tbl_1\n" +
            "      JOIN r ON _tree_tbl_1.{hFieldName} = r.{idFieldName}\n" +
            "   WHERE {excludeNodeIdsWherePart}\n" +
            "), \n" +
            "tblParent AS\n" +
            "(\n" +
            "    SELECT {idFieldName}, {hFieldName}, level, path\n" +
            "        FROM r WHERE {whereQueryPart}\n" +
            "    UNION \n" +
            "    SELECT r.{idFieldName}, r.{hFieldName}, r.level, r.path\n" +
            "        FROM r JOIN tblParent ON r.{idFieldName} = tblParent.{hFieldName}\n" +
            "  \n" +
            ")\n" +
            "SELECT {idFieldName} id, array_to_string(path, ',') path_ids FROM tblParent ORDER BY path";


    /**
     * Same as the ids template, except that both the roots and every descended child are limited
     * to rows whose batch column equals {batch}.
     */
    static final String TREE_IDS_SQL_QUERY_TEMPLATE_WITH_BATCH = "WITH RECURSIVE r AS (\n" +
            "   SELECT _tree_tbl_0.{idFieldName}, _tree_tbl_0.{hFieldName}, 1 AS level, (ARRAY[_tree_tbl_0.{idFieldName}])\\:\\:varchar(255)[]  as path\n" +
            "   FROM {vTableName} _tree_tbl_0\n" +
            "   WHERE _tree_tbl_0.{hFieldName} is null and _tree_tbl_0.batch={batch}\n" +
            "\n" +
            "   UNION ALL\n" +
            "\n" +
            "   SELECT _tree_tbl_1.{idFieldName}, _tree_tbl_1.{hFieldName}, r.level + 1 AS level,  (path || cast(_tree_tbl_1.{idFieldName} as varchar))\\:\\:varchar(255)[] \n" +
            "   FROM {vTableName} _tree_tbl_1\n" +
            "      JOIN r ON _tree_tbl_1.{hFieldName} = r.{idFieldName} and _tree_tbl_1.batch={batch}\n" +
            "   WHERE {excludeNodeIdsWherePart}\n" +
            "), \n" +
            "tblParent AS\n" +
            "(\n" +
            "    SELECT {idFieldName}, {hFieldName}, level, path\n" +
            "        FROM r WHERE {whereQueryPart}\n" +
            "    UNION \n" +
            "    SELECT r.{idFieldName}, r.{hFieldName}, r.level, r.path\n" +
            "        FROM r JOIN tblParent ON r.{idFieldName} = tblParent.{hFieldName}\n" +
            "  \n" +
            ")\n" +
            "SELECT {idFieldName} id, array_to_string(path, ',') path_ids FROM tblParent ORDER BY path";



	/**
	 * Holds only static members and is never instantiated.
	 */
	private TreeQueryBuilder() {
	}

	/**
	 * Uses the field format's lookup field as the node id and its display field as the name, over
	 * the entity's view. Each query argument must be a boolean SQL condition, such as true when no
	 * filtering is wanted.
	 */
	public static String resolveAutocompleteTreeQuery(EntityDescription entityDescription, FieldFormat fieldFormat,
			String hierarchyFieldName, String hierarchyRootQuery, String whereQueryPart, String whereQueryWordPart, String overallWhereQuery) {
		Map<String, String> subsMap = new HashMap<>();
		subsMap.put("vTableName", entityDescription.getViewName());
		subsMap.put("idFieldName", fieldFormat.getLookupField());
		subsMap.put("hFieldName", hierarchyFieldName);
		subsMap.put("displayFieldName", fieldFormat.getLookupFieldDisplay());
		subsMap.put("hierarchyRootQuery", hierarchyRootQuery);
        subsMap.put("whereQueryPart", whereQueryPart);
        subsMap.put("whereQueryWordPart", whereQueryWordPart);
        subsMap.put("overallWhereQuery", overallWhereQuery);
		return StringSubstitutor.replace(TREE_SQL_QUERY_TEMPLATE, subsMap, "{", "}");
	}

    public static String resolveTreeListIdsQuery(EntityDescription entityDescription, EntityField keyField, EntityField hField, String whereQueryPart, String excludeIds) {
        // Values are typed as Object because the batch number is put in as is, not as a string.
        Map<String, Object> subsMap = new HashMap<>();
        subsMap.put("idFieldName", keyField.getSqlFieldName());
        subsMap.put("hFieldName", hField.getSqlFieldName());
        subsMap.put("whereQueryPart", whereQueryPart);
        // A table source reads the hierarchy field's own table. Any other source wraps the
        // entity's SQL query in parentheses so that it serves as a derived table under the
        // template's alias.
        if (entityDescription.isTableSourceType()) {
            subsMap.put("vTableName", hField.getSqlTableName());
        } else {
            subsMap.put("vTableName", "(" + entityDescription.getSqlQuery() + ")");
        }

        // With no ids to exclude, the condition is the literal true, which lets the recursion
        // reach every descendant.
        if (Boolean.TRUE.equals(CommonUtils.isEmpty(excludeIds))) {
            subsMap.put("excludeNodeIdsWherePart", "true");
        } else {
            // Ids are formatted for the key field's data type; a key column ID gives r.ID not in
            // (...) with the formatted list inside.
            subsMap.put("excludeNodeIdsWherePart", "r." + subsMap.get("idFieldName") + " not in (" + QueryBuilderHelper.buildFormattedStringList(keyField.getSystemDataType(), excludeIds) + ")");
        }
        String queryTemplate = TREE_IDS_SQL_QUERY_TEMPLATE;
        // A non-zero batch switches to the batch template. At zero no batch condition is added and
        // every row of the source takes part.
        if (hField.getSqlBatch() != 0) {
            subsMap.put("batch", hField.getSqlBatch());
            queryTemplate = TREE_IDS_SQL_QUERY_TEMPLATE_WITH_BATCH;
        }
        return StringSubstitutor.replace(queryTemplate, subsMap, "{", "}");
    }

}
