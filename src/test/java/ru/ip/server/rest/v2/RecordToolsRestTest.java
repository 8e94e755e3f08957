/*
 * Drives lookups, account info, comments, favourites, the SQL tools and ML metadata through the
 * shared rest client of RestTestBase. Every call goes through json(), which asserts the expected
 * status and parses the body, so error replies are inspected the same way as successful ones. The
 * SQL tests feed generated or literal queries to /sqlexec/select and compare the page with its
 * totalCount.
 */
package ru.ip.server.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.junit.jupiter.api.Test;

import ru.ip.server.RestTestBase;
import ru.ip.server.RestTestSupport;

/**
 * Lookups, account info, comments, favourites, the SQL tools and the ML metadata through their REST
 * resources, signed in as the administrator on the shipped database.
 */
class RecordToolsRestTest extends RestTestBase {

    /**
     * One mapper is shared by json() and by the body built for sqlexec.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void lookupPageIsCountedWithoutPaging() throws Exception {
        // Asks for a page of two entity types whose text contains user, starting at row 0.
        JsonNode lookup = json(rest.post("/v2/fieldformat/entitytype/lookuplist",
                "{\"wordPart\":\"user\",\"paging\":{\"startRow\":0,\"count\":2}}"), 200);
        assertEquals(2, lookup.get("contents").size());
        // total counts every match, not just the page, so it must exceed the two rows returned.
        assertTrue(lookup.get("total").asInt() > 2, lookup.toString());
        // Each lookup entry is an id, then $>$>$, then a label containing user.
        assertTrue(lookup.get("contents").get(0).asText().matches("\\d+\\$>\\$>\\$.*user.*"), lookup.toString());
    }

    @Test
    void accountInfoJoinsUserAndWorkspace() throws Exception {
        JsonNode info = json(rest.get("/v2/account/getinfo"), 200);
        // at() takes a JSON pointer; the user and workspace fields arrive side by side in one
        // contents object.
        assertEquals("admin", info.at("/contents/user_loginname").asText());
        assertEquals("system", info.at("/contents/workspace_shortname").asText());
        assertEquals("getinfo_events", info.at("/eventRules/onDataChange/0/shortName").asText());
    }

    @Test
    void commentIsAddedAndListedWithItsAuthor() throws Exception {
        // The comment is read back under parent table user with userid 1, so entity type 3 is
        // expected to be user here.
        json(rest.post("/v2/comments/create", "{\"fields\":{\"entityTypeId\":3,\"entityId\":1,\"comment\":\"first\"}}"), 200);
        JsonNode comments = json(rest.post("/v2/comments/get/comments",
                "{\"parentTableName\":\"user\",\"parentFields\":{\"userid\":1}}"), 200).get("contents");
        assertEquals("first", comments.get(0).get("comment").asText());
        assertEquals("Administrator", comments.get(0).get("createdByName").asText());
        // The administrator wrote the comment, so it is marked editable for him.
        assertTrue(comments.get(0).get("isEditable").asBoolean());

        // Without entityTypeId or entityId, the create is refused with 400 and a user message
        // naming the null entityid.
        JsonNode refused = json(rest.post("/v2/comments/create", "{\"fields\":{\"comment\":\"no record\"}}"), 400);
        assertTrue(refused.at("/userContext/messages/0/message").asText().contains("entityid can't be null"));
    }

    @Test
    void favouriteIsSavedListedAndDeleted() throws Exception {
        // Saves display 480 as a favourite named My displays, with no parameter values.
        JsonNode saved = json(rest.post("/v2/user_settings/display/save/480",
                "{\"paramValues\":{},\"isFavorites\":true,\"displayName\":\"My displays\"}"), 200);
        JsonNode favourite = saved.at("/contents/favorites/0");
        assertEquals("My displays", favourite.get("displayName").asText());
        assertEquals("display", favourite.get("viewName").asText());

        // the display field of the favourites is a lookup: its filter values match the word in any case
        assertEquals("[\"480$>$>$Display\"]", rest.post("/v2/fieldformat/lookup_data/DisplayUserSettings/displayid",
                "{\"wordPart\":\"dISP\"}").body);

        String id = favourite.get("displayUserSettingsId").asText();
        // A DELETE request is built with MockHttpRequest and sent through the same client.
        JsonNode deleted = json(rest.send(MockHttpRequest.delete("/v2/user_settings/favorites/" + id)), 200);
        assertEquals(0, deleted.at("/contents/favorites").size());
        // Both the reply of the delete and a fresh read of the favourites show none left.
        assertEquals(0, json(rest.get("/v2/user_settings/favorites/"), 200).size());
    }

    @Test
    void generatedMlQueryRunsThroughSqlExec() throws Exception {
        JsonNode queries = json(rest.get("/v2/sql/generate?tablenames=user&context=1"), 200).get("queries");
        String query = queries.get(0).asText();
        // The generated query is expected to reference __mlcmt.comment_list.
        assertTrue(query.contains("__mlcmt.comment_list"), query);

        JsonNode rows = json(rest.post("/sqlexec/select",
                MAPPER.writeValueAsString(JsonNodeFactory.instance.objectNode().put("query", query))), 200);
        // With no paging given, totalCount equals the number of rows returned.
        assertEquals(rows.get("contents").size(), rows.get("totalCount").asInt());
        assertTrue(rows.get("contents").findValuesAsText("loginname").contains("admin"), rows.toString());

        // An empty query is refused with 400 and an error field.
        assertEquals("Please provide 'query' field", json(rest.post("/sqlexec/select", "{\"query\":\"\"}"), 400).get("error").asText());
    }

    @Test
    void mlMetadataNamesTheCommentFields() throws Exception {
        // The search expression narrows the metadata to the user table alone.
        JsonNode tables = json(rest.post("/v2/ml/entity/metadata", "{\"search\":\"tableName = 'user'\"}"), 200).get("tables");
        assertEquals(1, tables.size());
        assertEquals("comments", tables.at("/0/comments/0").asText());
    }

    private static JsonNode json(RestTestSupport.Reply reply, int expectedStatus) throws Exception {
        assertEquals(expectedStatus, reply.status, reply.body);
        return MAPPER.readTree(reply.body);
    }

    @Test
    void sqlExecCountsTheRowsBeforeAShortLastPage() throws Exception {
        // generate_series(1, 5) gives five rows; startRow 3 with count 10 returns rows 4 and 5, so
        // the page has 2 rows while totalCount stays 5.
        JsonNode page = json(rest.post("/sqlexec/select",
                "{\"query\":\"select g from generate_series(1, 5) g\",\"startRow\":3,\"count\":10}"), 200);
        assertEquals(2, page.get("contents").size());
        assertEquals(5, page.get("totalCount").asInt());
    }
}
