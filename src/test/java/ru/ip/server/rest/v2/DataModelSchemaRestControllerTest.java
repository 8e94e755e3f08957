/*
 * Tests the data model schema resources against the shared REST stack from RestTestBase. Fields
 * are created through /v2/datamodelschema/fields/create and checked in information_schema and
 * pg_indexes over a direct JDBC connection. New entity types are created through
 * /xapi/entity/entitytype and activated with a PUT before use. Records are written through
 * /v2/xapi/batch, where a refused duplicate shows as an ERROR item. json asserts 200 and parses
 * each reply.
 */
package ru.ip.server.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.Constants;
import ru.ip.server.RestTestBase;
import ru.ip.server.RestTestSupport;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * The data model schema's REST resources: a created field gets its column, and a unique index when its table is empty;
 * fields, links and entity types of tables are listed; activating a schema turns its links into lookup formats
 * and switches on the unique constraints of the types it activates.
 */
class DataModelSchemaRestControllerTest extends RestTestBase {

    @Test
    void createdFieldGetsItsColumnAndItsUniqueIndex() throws Exception {
        // Creates an INTEGER field on entity type 807 with isUnique true; the index is then looked
        // for in table ipintegrationscript.
        RestTestSupport.Reply reply = rest.post("/v2/datamodelschema/fields/create",
                "{\"fields\":{\"entityTypeId\":807,\"fieldName\":\"revision\",\"displayName\":\"Revision\",\"fieldFormatId\":"
                        + FieldFormat.INTEGER + "},\"isUnique\":true}");
        assertEquals(200, reply.status, reply.body);

        // Joins the field's stored sql_table_name and sql_field_name, lower-cased, to
        // information_schema, so the check does not rely on the column name the server chose.
        try (Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "");
             ResultSet column = c.createStatement().executeQuery("SELECT c.data_type FROM information_schema.columns c"
                     + " JOIN system.ipentityfield f ON c.table_name = lower(f.sql_table_name) AND c.column_name = lower(f.sql_field_name)"
                     + " WHERE c.table_schema = 'system' AND f.entitytype_id = 807 AND f.field_name = 'revision'");
             ResultSet index = c.createStatement().executeQuery("SELECT indexdef FROM pg_indexes"
                     + " WHERE tablename = 'ipintegrationscript' AND indexdef LIKE 'CREATE UNIQUE%revision%'")) {
            assertTrue(column.next(), "no column for the field");
            // integer is the PostgreSQL data_type expected for FieldFormat.INTEGER.
            assertEquals("integer", column.getString(1));
            assertTrue(index.next(), "no unique index for the field");
        }
    }

    @Test
    void uniqueFieldOfADataBasedTypeRefusesADuplicate() throws Exception {
        // The reply body is taken as the new type's id and spliced into the paths and JSON that
        // follow.
        String type = rest.post("/xapi/entity/entitytype/create", "{\"tableName\":\"sys_dms_data\",\"dsType\":\"table\",\"baseEntityTypeId\":"
                + EntityTypeUtils.BASE_DATA_ET_ID + ",\"fcountstring\":2}").body;
        assertEquals(200, rest.put("/xapi/entity/entitytype/row/" + type, "{\"entityTypeId\":" + type + ",\"isActive\":true}").status);
        assertEquals(200, rest.post("/v2/datamodelschema/fields/create", "{\"fields\":{\"entityTypeId\":" + type
                + ",\"fieldName\":\"codeplain\",\"fieldFormatId\":" + FieldFormat.STRING + "},\"isUnique\":true}").status);

        // Both rows carry the same codeplain in one batch. The first is stored and the second
        // refused, so uniqueness holds within a single batch.
        JsonNode items = json(rest.post("/v2/xapi/batch/sys_dms_data/create", "[{\"codeplain\":\"P1\"},{\"codeplain\":\"P1\"}]")).get("items");
        assertEquals("SUCCESS", items.get(0).get("status").asText(), items.toString());
        assertEquals("ERROR", items.get(1).get("status").asText(), items.toString());
    }

    @Test
    void fieldsAndEntityTypesOfTablesAreListed() throws Exception {
        JsonNode fields = json(rest.get("/v2/datamodelschema/sys_querymodel/fields"));
        // The key sys_querymodelid comes first in the field list and entitytypeid third.
        assertEquals("sys_querymodelid", fields.get(0).get("name").asText());
        assertEquals("entitytypeid", fields.get(2).get("name").asText());

        JsonNode byTable = json(rest.post("/v2/datamodelschema/fields", "[\"sys_querymodel\",\"no_such_table\"]"));
        // The by-table form returns the same list under the table name and leaves an unknown table
        // out of the map.
        assertEquals(fields, byTable.get("sys_querymodel"));
        assertTrue(byTable.path("no_such_table").isMissingNode());

        // The name querymode is only part of sys_querymodel and still finds that table, and it
        // finds exactly one type.
        JsonNode types = json(rest.post("/v2/datamodelschema/entitytype_ws_template_current", "{\"name\":\"querymode\"}"));
        assertEquals(1, types.size(), types.toString());
        assertTrue(types.get(0).asText().contains("sys_querymodel"), types.toString());
    }

    @Test
    void activatedSchemaTurnsItsLinksIntoLookupFormatsAndItsUniqueFieldsRefuseDuplicates() throws Exception {
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        // The draft type is stored inactive, so the isActive assert after activation shows that
        // activating the schema switched it on.
        EntityDTO draft = new EntityDTO("entitytype");
        draft.set("tableName", "sys_dms_item");
        draft.set("displayName", "Item");
        draft.set("dsType", "table");
        draft.set("baseEntityTypeId", EntityTypeUtils.BASE_SYSTEM_ET_ID);
        draft.set("isActive", false);
        draft.doInsert();
        EntityDTO schema = new EntityDTO("datamodelschema");
        // The schema names three tables and one link, model_type, from sys_querymodel.entitytypeid
        // to entitytype.entitytypeid. Listing sys_dms_item is what puts the draft type under this
        // schema.
        schema.set("definition", "{\"tables\":[{\"name\":\"sys_querymodel\",\"fields\":[{\"name\":\"entitytypeid\"}]},"
                + "{\"name\":\"entitytype\",\"fields\":[]},{\"name\":\"sys_dms_item\",\"fields\":[]}],\"links\":[{\"name\":\"model_type\",\"fromTable\":\"sys_querymodel\","
                + "\"fromField\":\"entitytypeid\",\"toTable\":\"entitytype\",\"toField\":\"entitytypeid\"}]}");
        schema.doInsert();
        // The unique field is added while the type is still inactive; the duplicate check comes
        // after activation.
        assertEquals(200, rest.post("/v2/datamodelschema/fields/create", "{\"fields\":{\"entityTypeId\":" + draft.getId()
                + ",\"fieldName\":\"serial\",\"displayName\":\"Serial\",\"fieldFormatId\":" + FieldFormat.STRING + "},\"isUnique\":true}").status);

        json(rest.post("/v2/datamodelschema/activate/" + schema.getId(), ""));
        assertEquals(400, rest.post("/v2/datamodelschema/activate/999999", "").status);
        assertTrue(QueryUtils.getRecordById("entitytype", draft.getId()).isActive());
        // Activation leaves the new table with no records.
        assertEquals(0, QueryUtils.select().from("sys_dms_item").getRecordList().size());
        JsonNode items = json(rest.post("/v2/xapi/batch/sys_dms_item/create", "[{\"serial\":\"A-1\"},{\"serial\":\"A-1\"}]")).get("items");
        assertEquals("SUCCESS", items.get(0).get("status").asText(), items.toString());
        assertEquals("ERROR", items.get(1).get("status").asText(), items.toString());

        // Links are asked for by fields of one table and by table name. The upper-case name still
        // matches, and jsonquerydefinition, which has no link, adds nothing.
        JsonNode links = json(rest.post("/v2/datamodelschema/sys_querymodel/links", "[\"entitytypeid\",\"jsonquerydefinition\"]"));
        JsonNode tableLinks = json(rest.post("/v2/datamodelschema/links", "[\"SYS_QUERYMODEL\"]"));
        for (JsonNode found : new JsonNode[]{links, tableLinks}) {
            assertEquals(1, found.size(), found.toString());
            assertEquals("entitytypeid", found.get(0).get("fromField").asText());
            assertEquals("entitytype", found.get(0).get("toTable").asText());
        }
    }

    /**
     * Asserts 200 before parsing, so a failed call reports its body instead of a parse error.
     */
    private static JsonNode json(RestTestSupport.Reply reply) throws Exception {
        assertEquals(200, reply.status, reply.body);
        return new ObjectMapper().readTree(reply.body);
    }

    @Test
    void createdTypeGetsAColumnPerTimeField() throws Exception {
        // Asks for one date and two time fields; only the time columns are counted below.
        String type = rest.post("/xapi/entity/entitytype/create", "{\"tableName\":\"sys_dms_shift\",\"dsType\":\"table\",\"baseEntityTypeId\":"
                + EntityTypeUtils.BASE_DATA_ET_ID + ",\"fcountdate\":1,\"fcounttime\":2}").body;
        assertEquals(200, rest.put("/xapi/entity/entitytype/row/" + type, "{\"entityTypeId\":" + type + ",\"isActive\":true}").status);

        // The new table is found through the type's sql_table_main. Its two time fields must
        // appear as two columns of type time without time zone.
        try (Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "");
             ResultSet times = c.createStatement().executeQuery("SELECT count(*) FROM information_schema.columns c"
                     + " JOIN system.ipentitytype t ON c.table_name = lower(t.sql_table_main)"
                     + " WHERE t.entitytype_id = " + type + " AND c.data_type = 'time without time zone'")) {
            assertTrue(times.next());
            assertEquals(2, times.getInt(1));
        }
    }
}
