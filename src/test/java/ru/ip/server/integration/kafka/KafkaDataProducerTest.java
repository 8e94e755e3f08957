package ru.ip.server.integration.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kafkaservice.KafkaServiceStandIn;
import ru.ip.server.Constants;
import ru.ip.server.RestTestBase;
import ru.ip.server.RestTestSupport;
import ru.ip.server.cache.WorkspaceKafkaSettingsCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.settings.KafkaSettings;
import ru.ip.server.integration.kafka.settings.WorkspaceKafkaSettings;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.QueryUtils;

/**
 * Kafka messages for a change, against the Kafka service stand-in: a created record is queued in
 * dataforkafka by the kafkaDataSettings of its table, which take effect as soon as they are saved,
 * and the program's maintenance job sends it to the topic of the subscribed user (the admin), then a
 * finish message. A record of subsystem settings stays queued while the service refuses its batch, and is sent
 * once the service takes it.
 */
class KafkaDataProducerTest extends RestTestBase {

    /**
     * Shared by both tests; started in startKafka and stopped in stopKafka.
     */
    private static KafkaServiceStandIn kafka;

    @BeforeAll
    static void startKafka() throws Exception {
        kafka = new KafkaServiceStandIn(0);
        kafka.start();
        // Sets the system context on the setup thread for the inserts and settings that follow.
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        RestTestSupport.setting("isKafkaModeOn", "true");
        RestTestSupport.setting("kafkaServiceURL", "http://127.0.0.1:" + kafka.getPort());
        insert("kafkatopic", "userId", 1, "shortName", "admin-phone");
    }

    @AfterAll
    static void stopKafka() {
        kafka.stop();
    }

    @Test
    void theMaintenanceJobSendsARecordCreatedAfterItsSettings() throws Exception {
        // read with the workspace's settings still holding nothing for emailin
        insert("emailin", "subject", "Before");
        insert("kafkaDataSettings", "tableName", "emailin", "consumerType", "USER", "userId", 1);
        EntityDTO mail = insert("emailin", "subject", "Question");

        JsonNode messages = readTopic();
        // Polls every 500 ms until at least one message appears or 30 seconds pass.
        for (long end = System.currentTimeMillis() + 30000; messages.size() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(500);
            messages = readTopic();
        }
        // Exactly two messages: the Question record, then a FINISH_UPDATE_DATA action.
        assertEquals(2, messages.size());
        assertEquals(mail.getId().intValue(), messages.get(0).path("id").asInt());
        assertEquals("Question", messages.get(0).path("fields").path("subject").asText());
        assertEquals(KafkaEntityRecordAction.FINISH_UPDATE_DATA.name(), messages.get(1).path("action").asText());
        // Nothing active is left in dataforkafka once the job has sent the record.
        assertEquals(0, QueryUtils.select().from("dataforkafka").where("isActive = 1").getCount());
    }

    @Test
    void aSubsystemBatchTheServiceRefusesStaysQueued() throws Exception {
        // the maintenance job sends nothing meanwhile
        RestTestSupport.setting("isKafkaModeOn", "false");
        try {
            insert("kafkaDataSettings", "tableName", "citype", "consumerType", "SUBSYSTEM", "topics", List.of("cmdb"));
            // The settings are read back from the cache right after they are inserted. The first
            // subsystem settings entry names the queued row and drives both sends.
            WorkspaceKafkaSettings workspaceSettings = WorkspaceKafkaSettingsCache.getInstance().get(Constants.SYSTEM_WORKSPACE_ID);
            KafkaSettings settings = workspaceSettings.getSubsystemBaseDataSettings().values().iterator().next();
            EntityDTO type = insert("citype", "shortName", "switch", "displayName", "Switch");
            // The queued row is written by hand: table, record id, JSON payload, and the settings
            // by name and id.
            insert("dataforkafka", "recordTable", "citype", "recordId", type.getId(), "dataField", "{\"displayname\":\"Switch\"}",
                    "settingsName", settings.getSettingsName(), "settingsId", settings.getId());
            int refusingPort;
            // Binding port 0 and closing the socket yields a port with nothing listening, so the
            // first send is refused.
            try (ServerSocket socket = new ServerSocket(0)) {
                refusingPort = socket.getLocalPort();
            }

            new SubsystemTopicsDataProcessor(workspaceSettings, "http://127.0.0.1:" + refusingPort).sendData(settings);
            // After the refused send, the row stays active.
            assertEquals(1, QueryUtils.select().from("dataforkafka").where("isActive = 1").getCount());

            new SubsystemTopicsDataProcessor(workspaceSettings, "http://127.0.0.1:" + kafka.getPort()).sendData(settings);
            assertEquals(0, QueryUtils.select().from("dataforkafka").where("isActive = 1").getCount());
            JsonNode messages = readTopic("cmdb");
            assertEquals(1, messages.size());
            assertEquals("Switch", messages.get(0).path("fields").path("displayname").asText());
        } finally {
            RestTestSupport.setting("isKafkaModeOn", "true");
        }
    }

    private static JsonNode readTopic() throws Exception {
        return readTopic("admin-phone");
    }

    private static JsonNode readTopic(String topic) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + kafka.getPort() + "/kafka/v1/subsystem/read/topic/" + topic).openStream()) {
            return new ObjectMapper().readTree(in).path("messages");
        }
    }

    /**
     * Takes fields as alternating name and value pairs. An odd count throws an
     * ArrayIndexOutOfBoundsException, and a name that is not a String throws a ClassCastException.
     */
    private static EntityDTO insert(String table, Object... fields) {
        EntityDTO record = new EntityDTO(table);
        for (int i = 0; i < fields.length; i += 2) {
            record.set((String) fields[i], fields[i + 1]);
        }
        // workspaceId and isActive are set after the pairs, so they override any values passed in.
        record.set("workspaceId", Constants.SYSTEM_WORKSPACE_ID);
        record.set("isActive", true);
        record.doInsert();
        return record;
    }
}
