/*
 * Reads and changes display, entity, field format and dashboard metadata against the shared rest
 * client of RestTestBase. read() asserts status 200 and parses the body. A display's form comes
 * back as JSON text inside baseFormDefinition, so form() parses that text a second time. Updates
 * are verified by reading the same display or dashboard again afterwards.
 */
package ru.ip.server.rest.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import ru.ip.server.RestTestBase;
import ru.ip.server.RestTestSupport.Reply;

/**
 * The metadata of displays, entities, field formats and dashboards (/v2/meta), the form designer
 * and the details form of a record, on the shipped login history displays.
 */
class MetadataRestControllerTest extends RestTestBase {

    /**
     * One mapper serves every test and both helpers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void displayMetadataHasItsListAndDetailsForms() throws Exception {
        JsonNode list = read(rest.get("/v2/meta/display/sys_loginhistory"));
        assertEquals("LIST", list.get("displayType").asText());
        // A list form is an object whose columns are keyed by field name; on failure the raw
        // definition is shown.
        assertTrue(form(list).get("columns").has("eventname"), list.get("baseFormDefinition").asText());

        JsonNode details = read(rest.get("/v2/meta/display/sys_loginhistory_details"));
        assertEquals("DETAILS", details.get("displayType").asText());
        // A details form is an array of sections; findValuesAsText collects every name under the
        // first section's widgets.
        assertTrue(form(details).get(0).get("widgets").findValuesAsText("name").contains("eventname"));
    }

    @Test
    void entityAndFieldFormatMetadata() throws Exception {
        JsonNode entity = read(rest.get("/v2/meta/entity/loginhistory"));
        assertEquals("loginhistoryid", entity.get("keyFieldName").asText());
        assertEquals("STRING", entity.get("fields").get("eventname").get("dataType").asText());
        // The field format string is expected to map to the widget type string.
        assertEquals("string", read(rest.get("/v2/meta/fieldformat/string")).get("widgetType").asText());
    }

    @Test
    void formDesignerSavesAChangedForm() throws Exception {
        // A single section Main holding one ipaddress widget, which replaces the shipped layout of
        // the details display.
        String form = "[{\"name\":\"Main\",\"order\":0,\"widgets\":[{\"name\":\"ipaddress\",\"type\":\"FIELD\",\"row\":0,\"col\":0,\"sizeX\":12,\"sizeY\":1}]}]";
        // The form is embedded as a string value of baseFormDefinition, and the mapper escapes its
        // quotes.
        read(rest.post("/api/v2/formdesigner/update/sys_loginhistory_details", MAPPER.writeValueAsString(java.util.Map.of("baseFormDefinition", form))));

        JsonNode sections = form(read(rest.get("/v2/meta/display/sys_loginhistory_details")));
        // Exactly one section shows that the saved form replaced the old one instead of being
        // merged into it.
        assertEquals(1, sections.size());
        assertEquals("Main", sections.get(0).get("name").asText());
        assertEquals("ipaddress", sections.get(0).get("widgets").get(0).get("name").asText());
        // An unknown view name makes the form designer answer 404.
        assertEquals(404, rest.post("/api/v2/formdesigner/update/no_such_view", "{}").status);
    }

    @Test
    void metadataUpdateSavesTheListForm() throws Exception {
        String form = "{\"columns\":{\"eventname\":{\"label\":\"Event\",\"visible\":true,\"order\":0}}}";
        // The update is posted to sys_loginhistory_list, but the test expects it to show on
        // sys_loginhistory, where exactly one column must remain.
        JsonNode list = read(rest.post("/v2/meta/display/sys_loginhistory_list/update", MAPPER.writeValueAsString(java.util.Map.of("baseFormDefinition", form))));
        assertEquals("Event", form(list).get("columns").get("eventname").get("label").asText());
        assertEquals(1, form(read(rest.get("/v2/meta/display/sys_loginhistory"))).get("columns").size());
    }

    @Test
    void detailsFormOfARecord() throws Exception {
        // The key is given as loginHistoryId in camel case; record 1 is expected to be a LOGIN
        // event.
        JsonNode details = read(rest.post("/v2/view/sys_loginhistory_details/details", "{\"fields\":{\"loginHistoryId\":1}}"));
        assertEquals("LOGIN", details.get("contents").get("eventname").asText());
        assertEquals("DETAILS", details.get("metadata").get("displayType").asText());
    }

    @Test
    void dashboardMetadataHasItsDisplays() throws Exception {
        JsonNode dashboard = read(rest.get("/v2/meta/dashboard/sys_loginhistory_dashboard"));
        // dashboardDisplays is keyed by view name, and each entry carries that display's metadata.
        assertEquals("LIST", dashboard.get("dashboardDisplays").get("sys_loginhistory").get("displayType").asText());
    }

    @Test
    void dashboardUpdateShowsOnTheNextRead() throws Exception {
        // Reading the dashboard before updating it checks that an earlier read does not hide the
        // change from the read that follows.
        read(rest.get("/v2/meta/dashboard/sys_loginhistory_dashboard"));
        String form = "[{\"name\":\"Main\"}]";
        JsonNode updated = read(rest.post("/v2/meta/dashboard/sys_loginhistory_dashboard/update", MAPPER.writeValueAsString(java.util.Map.of("baseFormDefinition", form))));
        assertEquals(form, updated.get("baseFormDefinition").asText());
        assertEquals(form, read(rest.get("/v2/meta/dashboard/sys_loginhistory_dashboard")).get("baseFormDefinition").asText());
    }

    private static JsonNode form(JsonNode displayMetadata) throws Exception {
        // baseFormDefinition holds JSON as text, not as a nested node.
        return MAPPER.readTree(displayMetadata.get("baseFormDefinition").asText());
    }

    private static JsonNode read(Reply reply) throws Exception {
        assertEquals(200, reply.status, reply.body);
        return MAPPER.readTree(reply.body);
    }
}
