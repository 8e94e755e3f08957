package ru.ip.server.office;

import ru.ip.server.SystemProperties;

/**
 * Holds the total row limit that WorkbookValidationService checks across all sheets of a workbook.
 */
public class WorkbookValidationConfig {

    private Integer totalMaxRowsCount;

    public WorkbookValidationConfig() {
        // The no-argument form takes the limit from the system properties at construction time.
        this(SystemProperties.getInstance().getExcelMaxTotalRowsCount());
    }

    public WorkbookValidationConfig(Integer totalMaxRowsCount) {
        this.totalMaxRowsCount = totalMaxRowsCount;
    }

    public Integer getTotalMaxRowsCount() {
        return totalMaxRowsCount;
    }

    public void setTotalMaxRowsCount(Integer totalMaxRowsCount) {
        this.totalMaxRowsCount = totalMaxRowsCount;
    }
}
