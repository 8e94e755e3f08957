/*
 * Builds MobileKafkaMessage objects for three cases: a full record snapshot, a progress notice and
 * a finish marker.
 */
package ru.ip.server.integration.kafka;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.model.MobileKafkaMessage;
import ru.ip.server.utils.CommonUtils;

/** Ответственный за то, чтобы собрать нужную структуру данных для отправки в Kafka */
public class KafkaMessageFactory {

    /**
     * Only static factory methods are used, so no instances are created.
     */
    private KafkaMessageFactory() {
    }

    static MobileKafkaMessage getFullMobileKafkaMessage(EntityDescription entityDescription, EntityDTO entityDTO) {
        Map<String, Object> fields = DataForKafkaFactory.getFullFields(entityDescription, entityDTO);
        Timestamp lastUpdate = CommonUtils.emptySub(entityDTO.getUpdatedTime(), entityDTO.getCreatedTime());
        // A full snapshot is always tagged INSERT, whatever change produced it.
        return new MobileKafkaMessage(entityDTO.getTableName(), entityDTO.getId(), lastUpdate, fields, KafkaEntityRecordAction.INSERT);
    }

    static MobileKafkaMessage getProgressKafkaMessage(int percent) {
        // No table or id; the payload is an immutable map with the single key percent.
        return new MobileKafkaMessage(null, null, CommonUtils.getCurrentTimestamp(), Collections.singletonMap("percent", percent),
                KafkaEntityRecordAction.PROGRESS_DATA);
    }

    static MobileKafkaMessage getFinishMessage(KafkaEntityRecordAction finish) {
        // Takes whichever action the caller passes, with an empty mutable field map and the
        // current time.
        return new MobileKafkaMessage(null, null, CommonUtils.getCurrentTimestamp(), new HashMap<>(), finish);
    }
}
