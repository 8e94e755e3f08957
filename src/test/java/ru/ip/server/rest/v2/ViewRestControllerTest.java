package ru.ip.server.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import ru.ip.server.RestTestBase;
import ru.ip.server.RestTestSupport.Reply;

/**
 * The data of a view through /v2/view on the shipped database: the login history list
 * (sys_loginhistory) and its details display (sys_loginhistory_details).
 */
class ViewRestControllerTest extends RestTestBase {

    private static final String DETAILS = "/v2/view/sys_loginhistory_details";

    @Test
    void listOfAViewHasItsRowsAndItsDetailsDisplay() throws Exception {
        JsonNode list = post("/v2/view/sys_loginhistory", "{}", 200);
        assertTrue(list.get("contents").size() > 1, list.toString());
        assertEquals("sys_loginhistory_details", list.get("metadata").get("detailDisplayName").asText());
    }

    @Test
    void listIsPaged() throws Exception {
        JsonNode page = post("/v2/view/sys_loginhistory", "{\"paging\":{\"startRow\":0,\"count\":2}}", 200);
        assertEquals(2, page.get("contents").size());
        assertTrue(page.get("total").asInt() > 2, page.get("total").toString());
    }

    @Test
    void recordIsCreatedReadUpdatedAndDeletedThroughAView() throws Exception {
        JsonNode created = post(DETAILS + "/create", "{\"fields\":{\"eventName\":\"VIEW_TEST\",\"userId\":1}}", 200).get("contents");
        String id = created.get("loginhistoryid").asText();
        assertEquals("VIEW_TEST", post(DETAILS + "/row/" + id, "{}", 200).get("contents").get("eventname").asText());

        JsonNode updated = post(DETAILS + "/update", "{\"fields\":{\"loginHistoryId\":" + id + ",\"eventName\":\"CHANGED\"}}", 200);
        assertEquals("CHANGED", updated.get("contents").get("eventname").asText());
        assertEquals("CHANGED", post(DETAILS + "/row/" + id, "{}", 200).get("contents").get("eventname").asText());

        post(DETAILS + "/delete", "{\"fields\":{\"loginHistoryId\":" + id + "}}", 200);
        assertEquals("Запись " + id + " не найдена в таблице loginhistory", message(post(DETAILS + "/row/" + id, "{}", 404)));
    }

    @Test
    void unknownDisplayIsNotFound() throws Exception {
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
}
