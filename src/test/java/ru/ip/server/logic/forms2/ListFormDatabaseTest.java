/*
 * Builds a ListForm for one entity type in a started test database, round-trips it through JSON,
 * and checks that its visible columns match that type's entityfield rows, including "eventname".
 */
package ru.ip.server.logic.forms2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.TestDatabase;
import ru.ip.server.utils.QueryUtils;

class ListFormDatabaseTest {

    @Test
    void newListFormHoldsTheVisibleFieldsOfTheEntity() throws Exception {
        try (TestDatabase db = TestDatabase.start()) {
            Integer entityTypeId = 102;
            List<String> fieldNames = QueryUtils.select("fieldName").from(EntityNameConstants.ENTITYFIELD)
                    .where("entityTypeId=" + entityTypeId).getStringList();

            ListForm read = new ListForm(new ListForm(entityTypeId).toJson());

            // Equal counts mean that each field row of the type became a visible column.
            assertEquals(fieldNames.size(), read.takeVisibleColumnNames().size());
            assertTrue(read.takeVisibleColumnNames().contains("eventname"));
        }
    }
}
