/*
 * Immutable pair of a record tag and its JSON payload.
 */
package ru.ip.server.integration.kafka;

/** Пара значений: тег записи и данные в JSON */
public class KafkaMessage {

    private final String recordTag;
    private final String jsonData;

    public KafkaMessage(String recordTag, String jsonData) {
        this.recordTag = recordTag;
        this.jsonData = jsonData;
    }

    public String getRecordTag() {
        return recordTag;
    }

    public String getJsonData() {
        return jsonData;
    }
}
