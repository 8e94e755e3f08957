package ru.ip.server.export;

import java.util.List;

/**
 * An engine that exports the rows of entity tables into one document.
 */
public interface DataExportEngineInterface {

    void exportTableData(Integer entityTypeId);

    void exportTableData(Integer entityTypeId, String query, List<String> fieldNames);

    void exportTablesData(Integer[] entityTypeIds);

    void exportTablesData(List<Integer> entityTypeIds);

    void exportAllData();
}
