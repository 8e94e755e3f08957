package ru.ip.server.rest.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import ru.ip.server.rest.data.ClientAttachmentDTO;
import ru.ip.server.rest.v2.request.GlobalSearchRequest;
import ru.ip.server.rest.v2.response.UserContext;

class JacksonConfiguratorTest {

    private final ObjectMapper mapper = new JacksonConfigurator().getContext(Object.class);

    @Test
    void requestBodyWithPropertiesTheRequestClassDoesNotHoldIsRead() throws Exception {
        GlobalSearchRequest request = mapper.readValue(
                "{\"searchPhrase\":\"pump\",\"tableNames\":[\"asset\"],\"clientVersion\":\"7.1\"}", GlobalSearchRequest.class);

        assertEquals("pump", request.getSearchPhrase());
        assertEquals(List.of("asset"), request.getTableNames());
    }

    @Test
    void downloadAttachmentGoesToTheClientAsFileNameAndBase64Data() throws Exception {
        UserContext userContext = new UserContext();
        userContext.setAttachments(List.of(new ClientAttachmentDTO("report.txt", "abc".getBytes(StandardCharsets.UTF_8))));

        JsonNode attachment = mapper.readTree(mapper.writeValueAsString(userContext)).get("attachments").get(0);

        assertEquals("report.txt", attachment.get("fileName").asText());
        assertEquals("abc", new String(Base64.getDecoder().decode(attachment.get("data").asText()), StandardCharsets.UTF_8));
    }
}
