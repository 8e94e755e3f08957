package ru.ip.server.logic.alert;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.AlertCache;
import ru.ip.server.cache.EntityAlertCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.BatchWriteUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the active alerts of a record's entity type when the record is written, and drops the
 * alert logs of a deleted record.
 */
public class AlertEngine {

    public static void scheduleAlerts(EntityDTO entityDTO) {
        for (Integer alertId : EntityAlertCache.getInstance().get(entityDTO.getEntityTypeId())) {
            AlertCache.getInstance().get(alertId).scheduleAlert(entityDTO);
        }
    }

    /**
     * The alert jobs of the record are removed by the caller; here its ALERTLOG rows go.
     */
    public static void cleanAlertLogs(EntityDTO oldRecord) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("_et_id", oldRecord.getEntityTypeId());
        bindings.put("_e_id", oldRecord.getKeyValue());
        BatchWriteUtils.deleteRecordsByQuery(EntityNameConstants.ALERTLOG_NAME, "entityTypeId=:_et_id and entityId=:_e_id", bindings);
    }
}
