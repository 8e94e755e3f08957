package ru.ip.server.database.ddl;

import ru.ip.server.common.SystemDataType;

/**
 * Immutable description of one column: name, type and NOT NULL flag. DDLGenerator keys these by
 * name and emits them in registration order.
 */
public class TableColumn {

    private final String sqlFieldName;
    private final SystemDataType dataType;
    private final boolean isNotNull;

    /**
     * Constructor for TableColumn, which stores information about database column
     *
     * @param sqlFieldName     column name
     * @param dataType         column type
     * @param isNotNull        flag specifying whether a column is not null
     */
    public TableColumn(String sqlFieldName,
                       SystemDataType dataType,
                       boolean isNotNull) {
        this.sqlFieldName = sqlFieldName;
        this.dataType = dataType;
        this.isNotNull = isNotNull;
    }

    public String getSqlFieldName() {
        return sqlFieldName;
    }

    public SystemDataType getDataType() {
        return dataType;
    }

    public boolean isNotNull() {
        return isNotNull;
    }
}
