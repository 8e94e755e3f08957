/*
 * Runs an integration mapping script chosen by short name and sums up its outcome. The script
 * record is loaded, optionally given caller-supplied fields, wrapped in a logging decorator and
 * run with the context variables. Afterwards the decorator's context supplies the field log and
 * the record counts per outcome, which are returned as map entries.
 */
package ru.ip.server.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.script.IntegrationMappingLogDecorator;
import ru.ip.server.integration.v2.script.IntegrationMappingScript;

public class IntegrationUtils {

  private IntegrationUtils() {
  }

  /**
   * Запускает скрипт интеграции с указанным классификатором и вернет результат в виде map
   */
  public static Map<String, Object> loadDataByIntegrationMapping(String mappingScriptShortName, Map<String, Object> customMappingParams, Map<String, Object> contextVariables) {
    EntityDTO integrationMappingScript = QueryUtils.getRecordByShortName("IntegrationMappingScript", mappingScriptShortName);
    if (MapUtils.isNotEmpty(customMappingParams)) {
      // Custom parameters are set on the record before the script object is built from it, so this
      // run sees them.
      integrationMappingScript.setAll(customMappingParams);
    }
    IntegrationMappingLogDecorator integrationMappingLogDecorator = new IntegrationMappingLogDecorator(
        new IntegrationMappingScript(integrationMappingScript), new EntityDTO());
    integrationMappingLogDecorator.doIntegrationWithLog(contextVariables);

    HashMap<String, Object> result = new HashMap<>();
    // Field log lines are joined with newlines into one string; the other keys hold counts of
    // created, updated, not updated, passed and failed records.
    result.put("log", String.join("\n", integrationMappingLogDecorator.getContext().getFieldLogs()));
    result.put("created", integrationMappingLogDecorator.getContext().getCreatedRecordsCount());
    result.put("updated", integrationMappingLogDecorator.getContext().getUpdatedRecordsCount());
    result.put("notUpdated", integrationMappingLogDecorator.getContext().getNotUpdatedRecordsCount());
    result.put("passed", integrationMappingLogDecorator.getContext().getPassedRecordsCount());
    result.put("error", integrationMappingLogDecorator.getContext().getWithErrorsRecordsCount());
    return result;
  }

  /**
   * Запускает скрипт интеграции с указанным путем до файла и вернет результат в виде map
   */
  public static Map<String, Object> loadDataByIntegrationMapping(String mappingScriptShortName, String filePath, Map<String, Object> contextVariables) {
    // The file path becomes the single custom parameter "pathToFile".
    return loadDataByIntegrationMapping(mappingScriptShortName, Collections.singletonMap("pathToFile", filePath), contextVariables);
  }
}
