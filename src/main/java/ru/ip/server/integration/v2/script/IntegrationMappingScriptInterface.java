/*
 * Contract for a mapping step. Implementations fetch data as a stream, wrap it in a reader, pull
 * elements from the reader and decide whether to fetch again. Two static helpers collect and join
 * log lines.
 */
package ru.ip.server.integration.v2.script;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.reader.IntegrationReader;

public interface IntegrationMappingScriptInterface {

    Element readNext(IntegrationReader reader);

    List<Element> readData(IntegrationReader reader);

    InputStream getData(Map<String, Object> contextVariables);

    InputStream getData(EntityDTO parentRecord, Map<String, Object> contextVariables);

    IntegrationReader getReader(InputStream data);

    static String buildLog(List<String> logs) {
        return String.join("\n", logs);
    }

    static void addLog(String message, IntegrationLogTypes logType, List<String> logs) {
        // Produces entries such as "[name] <current Date.toString()> : message", appended to the
        // caller's list; buildLog joins these entries with newlines.
        logs.add('[' + logType.getName() + "] " + new Date() + " : " + message);
    }

    Boolean isMultipleRequestsCondition(EntityDTO parentRecord, Map<String, Object> contextVariables);
}
