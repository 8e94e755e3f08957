/*
 * Builds the message sent to subsystem consumers for one entity record. The settings'
 * messageCalculation code runs through JavaInterpreter against the record to produce the field
 * map. The message also carries the record's table name, its id and a modification timestamp.
 */
package ru.ip.server.integration.kafka.model;

import java.sql.Timestamp;
import java.util.Map;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.settings.KafkaSettings;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.CommonUtils;

public class DataMessageFactory {
    private DataMessageFactory() {
    }

    public static SubsystemKafkaMessage toDataMessage(KafkaSettings kafkaSettings, EntityDTO entityDTO) {
        // The interpreter result is cast to a map. A non-null result of another type fails here
        // with ClassCastException.
        Map<String, Object> objectMap = (Map<String, Object>) JavaInterpreter.evalBase(kafkaSettings.getMessageCalculation(),
                new ServerDTO(entityDTO), CodeExecutorConstants.KAFKA_MESSAGE_FIELDS);

        return new SubsystemKafkaMessage(entityDTO.getTableName(), entityDTO.getId(),
                getLastModificationTimestamp(entityDTO), objectMap);
    }

    public static Timestamp getLastModificationTimestamp(EntityDTO entityDTO) {
        // The creation time is passed to emptySub as the substitute for the update time, so a
        // record that was never updated can still carry a timestamp.
        return CommonUtils.emptySub(entityDTO.getUpdatedTime(), entityDTO.getCreatedTime());
    }
}
