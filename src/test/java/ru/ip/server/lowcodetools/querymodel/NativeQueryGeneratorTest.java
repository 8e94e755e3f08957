/*
 * Exercises the query model REST endpoints through the inherited rest client.
 * generate_native_query_part turns one part into SQL that is run against the shipped database.
 * generate_table creates a table from a model, update_table adds a column to it, and two identical
 * parts joined by UNION ALL fill a table twice. Results are read with QueryUtils in the system
 * workspace.
 */
package ru.ip.server.lowcodetools.querymodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.Constants;
import ru.ip.server.RestTestBase;
import ru.ip.server.RestTestSupport;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.QueryUtils;

class NativeQueryGeneratorTest extends RestTestBase {

    /**
     * Joins entitytype e to entityfield f on entityTypeId, selects e.tableName and a custom
     * count(*) column, groups by e.tableName and sorts it descending. The where clause keeps
     * entity types below id 3 that have no workflow calculation.
     */
    private static final String PART = "{\"sourceType\":\"TABLE\","
            + "\"tables\":[{\"name\":\"entitytype\",\"alias\":\"e\"},{\"name\":\"entityfield\",\"alias\":\"f\"}],"
            + "\"selectFields\":[{\"tableAlias\":\"e\",\"fieldName\":\"tableName\",\"order\":1},{\"fieldName\":\"count(*) cnt\",\"customField\":true,\"order\":2}],"
            + "\"joins\":[{\"tableAlias1\":\"e\",\"fieldName1\":\"entityTypeId\",\"tableAlias2\":\"f\",\"fieldName2\":\"entityTypeId\",\"type\":\"INNER\"}],"
            + "\"where\":{\"sqlCondition\":\"e.entityTypeId < 3 and e.workflowCalculationType is null and e.workflowCalculation is null\"},"
            + "\"groupBy\":[{\"tableAlias\":\"e\",\"fieldName\":\"tableName\",\"order\":1}],"
            + "\"orderBy\":[{\"tableAlias\":\"e\",\"fieldName\":\"tableName\",\"order\":1,\"direction\":\"desc\"}]}";

    @Test
    void nativeSqlOfAJoinedGroupedOrderedModelRunsOnTheShippedDatabase() throws Exception {
        RestTestSupport.Reply reply = rest.post("/v2/query_model/generate_native_query_part", PART);
        // The response body becomes the failure message, so a rejected model shows why.
        assertEquals(200, reply.status, reply.body);
        String sql = new ObjectMapper().readTree(reply.body).get("query").asText();
        // The generated SQL is run directly, so the system context is set first.
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        List<EntityDTO> rows = QueryUtils.selectSql(sql).getRecordList();

        assertEquals(2, rows.size());
        // The column is named e_tableName, the table alias joined to the field name. Descending
        // order puts "entitytype" before "entityfield".
        assertEquals("entitytype", rows.get(0).getAsString("e_tableName"));
        assertEquals("entityfield", rows.get(1).getAsString("e_tableName"));
        // Compares the generated count against a direct count of field rows in the system schema.
        Integer entityTypeFields = QueryUtils.selectSql("select count(*) cnt from system.ipentityfield where entitytype_id = 1")
                .getRecord().getAsInteger("cnt");
        assertEquals(entityTypeFields, rows.get(0).getAsInteger("cnt"));
    }

    @Test
    void queryTableIsGeneratedFromAModelAndUpdatedWithANewField() throws Exception {
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        // An empty sys_querymodel row supplies the id passed as sys_querymodelid.
        EntityDTO model = new EntityDTO("sys_querymodel");
        model.doInsert();
        // a field with a function is named by its alias, upper_e_displayname, and is kept by the update
        String fields = "{\"tableAlias\":\"e\",\"fieldName\":\"tableName\",\"order\":1},"
                + "{\"tableAlias\":\"e\",\"fieldName\":\"displayName\",\"function\":\"upper\",\"order\":2}";
        // The new table's name comes from the path and its display name from the displayname
        // parameter.
        assertEquals(200, rest.post("/v2/query_model/generate_table/sys_qm_types?sys_querymodelid=" + model.getId()
                + "&displayname=Types", modelOf(fields)).status);

        assertEquals("entitytype", QueryUtils.select().from("sys_qm_types").orderBy("e_tableName desc").getRecord().getAsString("e_tableName"));

        // Appends a third field, so update_table must add the column e_dsType to the existing
        // table.
        fields += ",{\"tableAlias\":\"e\",\"fieldName\":\"dsType\",\"order\":3}";
        RestTestSupport.Reply reply = rest.post("/v2/query_model/update_table?sys_querymodelid=" + model.getId(), modelOf(fields));
        assertEquals(200, reply.status, reply.body);
        assertEquals("table", QueryUtils.select().from("sys_qm_types").getRecord().getAsString("e_dsType"));
    }

    private static String modelOf(String selectFields) {
        // Wraps one part with an empty unions list, since a single part needs no union.
        return "{\"queryParts\":[" + partOf(selectFields) + "],\"unions\":[]}";
    }

    private static String partOf(String selectFields) {
        // A single-table part over entitytype, limited to ids below 3.
        return "{\"sourceType\":\"TABLE\",\"tables\":[{\"name\":\"entitytype\",\"alias\":\"e\"}],"
                + "\"selectFields\":[" + selectFields + "],\"where\":{\"sqlCondition\":\"e.entityTypeId < 3\"}}";
    }

    @Test
    void twoQueryPartsAreJoinedByUnionAll() throws Exception {
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        EntityDTO model = new EntityDTO("sys_querymodel");
        model.doInsert();
        String part = partOf("{\"tableAlias\":\"e\",\"fieldName\":\"tableName\",\"order\":1}");
        // Two parts need exactly one union entry between them.
        RestTestSupport.Reply reply = rest.post("/v2/query_model/generate_table/sys_qm_twice?sys_querymodelid=" + model.getId()
                + "&displayname=Twice", "{\"queryParts\":[" + part + "," + part + "],\"unions\":[\"UNION ALL\"]}");
        assertEquals(200, reply.status, reply.body);

        // Each part yields the two entity types, and UNION ALL keeps duplicates, so the table gets
        // 4 rows.
        assertEquals(4, QueryUtils.select().from("sys_qm_twice").getRecordList().size());
    }
}
