/*
 * Reads and writes login history data through /v2/view on the shared rest client of RestTestBase.
 * post() sends a body, asserts the expected status and parses the reply, and message() takes the
 * first user message of an error reply. Some tests insert extra display rows into
 * system.display_b0 over JDBC to get tree displays. Another changes the saved user settings of
 * display 500 and restores them in finally.
 */
package ru.ip.server.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import ru.ip.server.RestTestBase;
import ru.ip.server.RestTestSupport.Reply;

/**
 * The data of a view through /v2/view on the shipped database: the login history list
 * (sys_loginhistory), its details display (sys_loginhistory_details) and a tree of it by user.
 */
class ViewRestControllerTest extends RestTestBase {

    /**
     * Base path of the details display used by the create, read, update and delete test.
     */
    private static final String DETAILS = "/v2/view/sys_loginhistory_details";

    @Test
    void listOfAViewHasItsRowsAndItsDetailsDisplay() throws Exception {
        JsonNode list = post("/v2/view/sys_loginhistory", "{}", 200);
        // The shipped data must give more than one row, and the list metadata names its details
        // display.
        assertTrue(list.get("contents").size() > 1, list.toString());
        assertEquals("sys_loginhistory_details", list.get("metadata").get("detailDisplayName").asText());
    }

    @Test
    void listIsPaged() throws Exception {
        // Page of two rows from row 0; total still counts every row.
        JsonNode page = post("/v2/view/sys_loginhistory", "{\"paging\":{\"startRow\":0,\"count\":2}}", 200);
        assertEquals(2, page.get("contents").size());
        assertTrue(page.get("total").asInt() > 2, page.get("total").toString());
    }

    @Test
    void recordIsCreatedReadUpdatedAndDeletedThroughAView() throws Exception {
        // Fields are sent in camel case (eventName, userId), while the reply's contents use
        // lower-case names such as loginhistoryid.
        JsonNode created = post(DETAILS + "/create", "{\"fields\":{\"eventName\":\"VIEW_TEST\",\"userId\":1}}", 200).get("contents");
        String id = created.get("loginhistoryid").asText();
        assertEquals("VIEW_TEST", post(DETAILS + "/row/" + id, "{}", 200).get("contents").get("eventname").asText());

        // The key goes in fields as loginHistoryId together with the changed value.
        JsonNode updated = post(DETAILS + "/update", "{\"fields\":{\"loginHistoryId\":" + id + ",\"eventName\":\"CHANGED\"}}", 200);
        assertEquals("CHANGED", updated.get("contents").get("eventname").asText());
        // A fresh read confirms the update was stored, not just echoed back.
        assertEquals("CHANGED", post(DETAILS + "/row/" + id, "{}", 200).get("contents").get("eventname").asText());

        post(DETAILS + "/delete", "{\"fields\":{\"loginHistoryId\":" + id + "}}", 200);
        // Once deleted, reading the id answers 404 with a message naming the id and the
        // loginhistory table.
        assertEquals("Запись " + id + " не найдена в таблице loginhistory", message(post(DETAILS + "/row/" + id, "{}", 404)));
    }

    @Test
    void plainFilterOfTheUserSettingsFiltersTheList() throws Exception {
        // The filter is a JSON string inside the settings JSON, so its quotes are escaped twice.
        post("/v2/user_settings/display/save/500",
                "{\"paramValues\":{},\"filter\":\"{\\\"field\\\":\\\"eventName\\\",\\\"operator\\\":\\\"eq\\\",\\\"value\\\":\\\"LOGOUT\\\"}\"}", 200);
        // finally saves the settings again without a filter, so later reads of sys_loginhistory
        // are unfiltered.
        try {
            assertEquals(Set.of("LOGOUT"), eventNames(post("/v2/view/sys_loginhistory", "{}", 200)));
        } finally {
            post("/v2/user_settings/display/save/500", "{\"paramValues\":{}}", 200);
        }
    }

    @Test
    void treeWithoutFiltersLeavesOutTheFilterOfTheDisplay() throws Exception {
        try (Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "")) {
            // Display 510 is a tree of login history by userid, whose filter_query keeps only
            // LOGOUT; the doubled quotes are SQL escaping.
            c.createStatement().execute("INSERT INTO system.display_b0 (displaysettings_id, entitytype_id, table_name, view_name,"
                    + " display_type, usage_type, key_field, hierarchy_field, filter_query, access_type, workspace_id, is_active) VALUES"
                    + " (510, 102, 'loginhistory', 'sys_loginhistory_tree', 'tree_list', 'user', 'loginhistoryid', 'userid',"
                    + " 'eventName = ''LOGOUT''', 'ANY', 1, 1)");
        }
        // With its display filter, the tree for user 1 shows only LOGOUT.
        assertEquals(Set.of("LOGOUT"), eventNames(post("/v2/view/sys_loginhistory_tree", "{\"hierarchyFieldValue\":1}", 200)));
        // withoutfilters drops the display filter, so LOGIN appears as well.
        Set<String> all = eventNames(post("/v2/view/sys_loginhistory_tree/withoutfilters", "{\"hierarchyFieldValue\":1}", 200));
        assertTrue(all.containsAll(Set.of("LOGIN", "LOGOUT")), all.toString());
        // Without hierarchyFieldValue, the unfiltered tree has total 0.
        assertEquals(0, post("/v2/view/sys_loginhistory_tree/withoutfilters", "{}", 200).get("total").asInt());
    }

    private static Set<String> eventNames(JsonNode list) {
        Set<String> names = new HashSet<>();
        // Collects the distinct event names of the rows; duplicates collapse in the set.
        list.get("contents").forEach(r -> names.add(r.get("eventname").asText()));
        return names;
    }

    @Test
    void unknownDisplayIsNotFound() throws Exception {
        // An unknown view answers 404 with a message naming the view and workspace 1.
        assertEquals("Отображение 'no_such_view' не найдено в рабочем пространстве 1",
                message(post("/v2/view/no_such_view", "{}", 404)));
    }

    private static String message(JsonNode reply) {
        return reply.get("userContext").get("messages").get(0).get("message").asText();
    }

    private static JsonNode post(String path, String json, int status) throws Exception {
        Reply reply = rest.post(path, json);
        assertEquals(status, reply.status, reply.body);
        return new ObjectMapper().readTree(reply.body);
    }

    @Test
    void notNullFilterOnAStringKeepsTheOtherConditionsOfItsGroup() throws Exception {
        try (Connection c = DriverManager.getConnection(rest.db().url(), "postgres", "")) {
            // Display 511 is a tree like 510 but with no filter_query, so only the request's
            // filter applies.
            c.createStatement().execute("INSERT INTO system.display_b0 (displaysettings_id, entitytype_id, table_name, view_name,"
                    + " display_type, usage_type, key_field, hierarchy_field, access_type, workspace_id, is_active) VALUES"
                    + " (511, 102, 'loginhistory', 'sys_loginhistory_by_user', 'tree_list', 'user', 'loginhistoryid', 'userid', 'ANY', 1, 1)");
        }
        // An and-group of isnotnull and eq LOGOUT on the same string field.
        String filter = "{\"logic\":\"and\",\"filters\":[{\"field\":\"eventName\",\"operator\":\"isnotnull\",\"value\":null},"
                + "{\"field\":\"eventName\",\"operator\":\"eq\",\"value\":\"LOGOUT\"}]}";
        // Only LOGOUT must come back, so the eq condition still applies next to isnotnull.
        assertEquals(Set.of("LOGOUT"), eventNames(post("/v2/view/sys_loginhistory_by_user",
                "{\"hierarchyFieldValue\":1,\"filter\":" + filter + "}", 200)));
    }

    @Test
    void collapsedGroupWithoutValuesHidesOnlyTheEmptyGroup() throws Exception {
        // Grouping is collapsed by eventName with no group values given.
        JsonNode list = post("/v2/view/sys_loginhistory",
                "{\"paging\":{\"grouping\":{\"state\":\"COLLAPSED\",\"groups\":[{\"fieldName\":\"eventName\"}]}}}", 200);
        // Rows of both LOGIN and LOGOUT must still be listed, so the rows of the named groups are
        // not hidden.
        assertTrue(eventNames(list).containsAll(Set.of("LOGIN", "LOGOUT")), list.toString());
    }
}
