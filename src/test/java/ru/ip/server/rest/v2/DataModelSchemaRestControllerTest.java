package ru.ip.server.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import ru.ip.server.RestTestSupport;
import ru.ip.server.logic.fieldformat.FieldFormat;

/**
 * A field created through the data model schema gets its column in the entity's table.
 */
class DataModelSchemaRestControllerTest {

    @Test
    void createdFieldGetsItsColumn() throws Exception {
        try (RestTestSupport rest = RestTestSupport.start()) {
            RestTestSupport.Reply reply = rest.post("/v2/datamodelschema/fields/create",
                    "{\"fields\":{\"entityTypeId\":805,\"fieldName\":\"revision\",\"displayName\":\"Revision\",\"fieldFormatId\":"
                            + FieldFormat.INTEGER + "},\"isUnique\":false}");
            assertEquals(200, reply.status, reply.body);

            try (Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "");
                 ResultSet column = c.createStatement().executeQuery("SELECT c.data_type FROM information_schema.columns c"
                         + " JOIN system.ipentityfield f ON c.table_name = lower(f.sql_table_name) AND c.column_name = lower(f.sql_field_name)"
                         + " WHERE c.table_schema = 'system' AND f.entitytype_id = 805 AND f.field_name = 'revision'")) {
                assertTrue(column.next(), "no column for the field");
                assertEquals("integer", column.getString(1));
            }
        }
    }
}
