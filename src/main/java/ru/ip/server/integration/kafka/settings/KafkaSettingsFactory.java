/*
 * Finds the active Kafka settings for one workspace table. A kafkaDataSettings row is used first,
 * otherwise a sys_kafkaLinkedDataSettings row, otherwise the shared KafkaDataSettings.EMPTY. The
 * result is never null, so callers should test isEmpty instead.
 */
package ru.ip.server.integration.kafka.settings;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.QueryUtils;

public class KafkaSettingsFactory {
    private KafkaSettingsFactory() {
    }

    public static KafkaSettings getKafkaSettings(Integer workspaceId, String tableName) {
        EntityDTO kafkaDataSettingsDTO = QueryUtils.select()
                .from("kafkaDataSettings")
                .where("isActive=1 and workspaceId=:_ws_id and tableName=:_tbl_name")
                .bind("_ws_id", CastUtils.getIntegerValue(workspaceId))
                .bind("_tbl_name", tableName)
                .getRecord();

        if (kafkaDataSettingsDTO != null) {
            return new KafkaDataSettings(kafkaDataSettingsDTO);
        }

        // Reached only when no base row matches, so a table that has both kinds of rows resolves
        // to the base settings.
        EntityDTO kafkaLinkedDataSettingsDTO = QueryUtils.select()
                .from("sys_kafkaLinkedDataSettings")
                .where("isActive=1 and workspaceId=:_ws_id and tableName=:_tbl_name")
                .bind("_ws_id", CastUtils.getIntegerValue(workspaceId))
                .bind("_tbl_name", tableName)
                .getRecord();

        if (kafkaLinkedDataSettingsDTO != null) {
            return new KafkaLinkedDataSettings(kafkaLinkedDataSettingsDTO);
        }

        return KafkaDataSettings.EMPTY;
    }
}
