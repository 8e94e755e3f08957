/*
 * Loads an integration script record by its short name and exposes what a run needs: whether its
 * launch condition allows the run, its top-level mapping scripts, and a way to record the outcome.
 * The constructor fails fast on an empty name or a missing record, so every instance holds a found
 * record. JavaInterpreter evaluates the launch condition against that record. Each call to
 * updateLog inserts a new integration_log row.
 */
package ru.ip.server.integration.v2.script;

import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.IntegrationStatus;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Integration script: one "IntegrationScript" record, found by short name, with its launch
 * condition and its top-level mapping scripts. Each run is written to integration_log.
 */
public class IntegrationScript {

    public static final String LAUNCH_CONDITION = "launchCondition";

    private final EntityDTO scriptRecord;
    private final String shortName;
    private final String displayName;
    private final String launchCondition;

    /**
     * Throws IllegalArgumentException for an empty short name, or when no record has that name.
     */
    public IntegrationScript(String shortName) {
        if (Boolean.TRUE.equals(CommonUtils.isEmpty(shortName))) {
            throw new IllegalArgumentException("Код сценария интеграции не должен быть пустым.");
        }
        this.scriptRecord = QueryUtils.getRecordByShortName(EntityNameConstants.INTEGRATION_SCRIPT_NAME, shortName);
        if (scriptRecord == null) {
            throw new IllegalArgumentException("Сценарий интеграции c внутренним именем '" + shortName + "' не найден.");
        }
        this.shortName = shortName;
        this.displayName = scriptRecord.getAsString(FieldNameConstants.DISPLAY_NAME);
        this.launchCondition = scriptRecord.getAsString(LAUNCH_CONDITION);
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * An empty condition allows the launch; otherwise the condition runs with the script record as
     * RECORD and a null result forbids it.
     */
    public Boolean canLaunch() {
        if (Boolean.TRUE.equals(CommonUtils.isEmpty(launchCondition))) {
            return true;
        }
        // Only Boolean.TRUE allows the launch; false forbids it just as null does.
        return Boolean.TRUE.equals(JavaInterpreter.evalCondition(launchCondition, new ServerDTO(scriptRecord)));
    }

    /**
     * Active mapping scripts of this script that have no parent; their children are loaded by
     * IntegrationMappingScript itself.
     */
    public List<IntegrationMappingScript> getIntegrationMappings() {
        // Parentless means the parent field is null or an empty string. The script's short name is
        // bound as :issn, and each call runs the query again.
        return QueryUtils.select()
                .from("IntegrationMappingScript")
                .where(FieldNameConstants.IS_ACTIVE + " = 1")
                .andWhere(IntegrationMappingScript.INTEGRATION_SCRIPT + " = :issn")
                .andWhere("(" + IntegrationMappingScript.PARENT_INTEGRATION_MAPPING_SCRIPT + " is null or "
                        + IntegrationMappingScript.PARENT_INTEGRATION_MAPPING_SCRIPT + " = '')")
                .bind("issn", shortName)
                .getRecordList()
                .stream()
                .map(IntegrationMappingScript::new)
                .collect(Collectors.toList());
    }

    /**
     * Сохранение результата запуска в integration_log.
     */
    public void updateLog(String executionLog, DateTime startTime, IntegrationStatus status, String errorMessage, String type) {
        // Always inserts a new row and never updates one. The start time comes from the caller,
        // while the finish time is taken at this call.
        EntityDTO logEntity = new EntityDTO("integration_log");
        logEntity.set("start_date", new Timestamp(startTime.getMillis()));
        logEntity.set("status", status);
        logEntity.set("integration_type", type);
        logEntity.set("error_message", errorMessage);
        // The script's short name is stored as the external system.
        logEntity.set("external_system", shortName);
        logEntity.set("execution_log", executionLog);
        logEntity.set("finish_date", CommonUtils.getCurrentTimestamp());
        logEntity.doInsert();
    }
}
