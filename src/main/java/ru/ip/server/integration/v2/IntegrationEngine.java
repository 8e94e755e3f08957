/*
 * Runs one integration scenario, looked up by short name, and collects its outcome in instance
 * state. execScript loads the scenario, asks it whether it may launch, and runs its mappings in
 * integration order. It then derives the final status and saves the collected log lines through
 * the scenario. Counters, logs, status and error message are never reset, so one instance serves
 * one run. Errors are caught at each stage and turned into ERROR status plus a log line instead of
 * being rethrown.
 */
package ru.ip.server.integration.v2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import ru.ip.server.integration.v2.script.IntegrationLogTypes;
import ru.ip.server.integration.v2.script.IntegrationMappingLogDecorator;
import ru.ip.server.integration.v2.script.IntegrationMappingScript;
import ru.ip.server.integration.v2.script.IntegrationMappingScriptInterface;
import ru.ip.server.integration.v2.script.IntegrationScript;
import ru.ip.server.utils.ContextUtils;

public class IntegrationEngine {
    /**
     * Stays SUCCESS unless a caught exception sets ERROR, or skipped records turn it into PARTIAL.
     */
    private IntegrationStatus status = IntegrationStatus.SUCCESS;
    private String errorMessage = "";
    /**
     * Start of the run, fixed when the engine is created and passed to updateLog.
     */
    private final DateTime startTime = new DateTime();
    private final List<String> logs = new ArrayList<>();
    /**
     * These are sums over all mappings of the scenario, added after each mapping finishes.
     */
    private int createdRecordsCount = 0;
    private int updatedRecordsCount = 0;
    private int notUpdatedRecordsCount = 0;
    private int passedRecordsCount = 0;
    private int withErrorsRecordsCount = 0;
    private int sourceDataCount = 0;

    public void execScript(String scriptName) {
        execScript(scriptName, new HashMap<>());
    }

    public void execScript(String scriptName, Map<String, Object> contextVariables) {
        addLog("Начало загрузки сценария интеграции по его shortName: " + scriptName, IntegrationLogTypes.INFO);

        try {
            //Получение сценария
            IntegrationScript integrationScript = new IntegrationScript(scriptName);
            addLog(String.format("Начало интеграции данных по Сценарию: '%s(%s)'", integrationScript.getDisplayName(), scriptName), IntegrationLogTypes.INFO);
            // The display name doubles as the type value given to updateLog.
            String type = integrationScript.getDisplayName();

            //Проверка возможности запустить сценарий
            if (checkCanLaunchScript(integrationScript)) {
                //Запуск правил преобразования по настройкам сценария
                execMappings(integrationScript, contextVariables);
            } else {
                addLog(String.format("Интеграция по сценарию '%s(%s)' окончена при проверке условия выполнения", integrationScript.getDisplayName(), scriptName), IntegrationLogTypes.WARNING);
            }

            // If any record was skipped and no error occurred, the status becomes PARTIAL.
            status = passedRecordsCount > 0 && status != IntegrationStatus.ERROR ? IntegrationStatus.PARTIAL : status;

            //Сохранение лога
            integrationScript.updateLog(IntegrationMappingScriptInterface.buildLog(getLogs()), startTime, status, errorMessage, type);
        } catch (Exception e) {
            // If loading the scenario fails, updateLog is never reached on this path and the
            // outcome is available only through the getters.
            status = IntegrationStatus.ERROR;
            errorMessage = e.getMessage();
            addLog(String.format("Загрузка сценария интеграции по shortName '%s' прервана, по причине: %s", scriptName, e.getMessage()), IntegrationLogTypes.ERROR);
        }
    }

    /**
     * Returns the live list, so callers also see lines added later.
     */
    public List<String> getLogs() {
        return logs;
    }

    //Запуск правил преобразования по настройкам сценария
    private void execMappings(IntegrationScript integrationScript, Map<String, Object> contextVariables) {
        try {
            addLog(String.format("Начало преобразования данных по Сценарию '%s(%s)'", integrationScript.getDisplayName(), integrationScript.getShortName()), IntegrationLogTypes.INFO);

            // Set before any mapping runs and reset in finally, so it is cleared even when a
            // mapping throws.
            ContextUtils.addEnvironmentVar("__skipClusterCacheSync", true);
            addLog("Синхронизация кеша кластера отключена", IntegrationLogTypes.INFO);

            //Получаем необходимые правила и выполняем их по порядку
            integrationScript
                    .getIntegrationMappings()
                    .stream()
                    .sorted(Comparator.comparingInt(IntegrationMappingScript::getIntegrationOrder))
                    .map(IntegrationMappingLogDecorator::new)
                    .forEachOrdered(i -> {
                        // Each mapping runs inside its own log decorator. Its context's field logs
                        // and counters are added to the engine's totals only after it returns, and
                        // an exception here stops the remaining mappings and jumps to the catch
                        // below.
                        i.doIntegrationWithLog(contextVariables);

                        logs.addAll(i.getContext().getFieldLogs());
                        createdRecordsCount += i.getContext().getCreatedRecordsCount();
                        updatedRecordsCount += i.getContext().getUpdatedRecordsCount();
                        notUpdatedRecordsCount += i.getContext().getNotUpdatedRecordsCount();
                        passedRecordsCount += i.getContext().getPassedRecordsCount();
                        withErrorsRecordsCount += i.getContext().getWithErrorsRecordsCount();
                        sourceDataCount += i.getContext().getSourceDataCount();
                    });
            // Example: two mappings that processed 10 and 5 source records give a processed total
            // of 15.
            addLog(String.format("Конец преобразования данных по Сценарию '%s(%s)', Всего Обработано [%d] записей, из них Создано [%d] Обновлено [%d] Без изменений [%d]  Пропущено [%d] С ошибками [%d]",
                            integrationScript.getDisplayName(), integrationScript.getShortName(), sourceDataCount, createdRecordsCount, updatedRecordsCount, notUpdatedRecordsCount, passedRecordsCount, withErrorsRecordsCount),
                    IntegrationLogTypes.INFO);
        } catch (Exception e) {
            // A caught error leaves status as ERROR, which the PARTIAL rule in execScript keeps
            // unchanged, and the log is still saved.
            status = IntegrationStatus.ERROR;
            errorMessage = e.getMessage();
            addLog(String.format("Интеграция данных по Сценарию '%s(%s)' прервана по причине: %s", integrationScript.getDisplayName(), integrationScript.getShortName(), e.getMessage()), IntegrationLogTypes.ERROR);
        } finally {
            //включить кеш в любом случае
            ContextUtils.addEnvironmentVar("__skipClusterCacheSync", false);
            addLog("Синхронизация кеша кластера включена", IntegrationLogTypes.INFO);
        }
    }

    //Проверка возможно ли запустить сценарий
    private Boolean checkCanLaunchScript(IntegrationScript integrationScript) {
        // A failing canLaunch counts as ERROR and returns false, so execScript logs the
        // not-launched warning and still saves the log with ERROR status.
        try {
            return integrationScript.canLaunch();
        } catch (Exception e) {
            status = IntegrationStatus.ERROR;
            errorMessage = e.getMessage();
            addLog(String.format("Интеграция данных по Сценарию '%s(%s)' прервана по причине: %s", integrationScript.getDisplayName(), integrationScript.getShortName(), e.getMessage()), IntegrationLogTypes.ERROR);
            return false;
        }
    }

    //Добавление логирования
    private void addLog(String message, IntegrationLogTypes logType) {
        // Delegates formatting and appending to the shared static helper, which writes into this
        // engine's logs list.
        IntegrationMappingScriptInterface.addLog(message, logType, logs);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public IntegrationStatus getStatus() {
        return status;
    }
}
