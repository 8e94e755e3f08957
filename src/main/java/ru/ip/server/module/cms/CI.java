/*
 * Identifies a configuration item by its CI type id and record id. Equality and hashing use only
 * these two, so instances that differ only in table or display name count as one item.
 */
package ru.ip.server.module.cms;

import java.util.Objects;

/**
 * Конфигурационная единица (CI): тип CI и id записи; displayName заполняется при построении дерева.
 */
public class CI {

    private final Integer ciTypeId;
    private final Integer ciId;
    private String tableName;
    /**
     * Both mutable fields stay null until RSMTreeService.addItem fills them after construction.
     */
    private String displayName;

    public CI(Integer ciTypeId, Integer ciId) {
        this.ciTypeId = ciTypeId;
        this.ciId = ciId;
    }

    public Integer getCiTypeId() {
        return ciTypeId;
    }

    public Integer getCiId() {
        return ciId;
    }

    /**
     * Uses the same format as RSMGraph and CIRelation ids: type 5 with id 12 gives "5_12", and a
     * null part prints as "null".
     */
    public String getRsmId() {
        return RSMUtils.getRsmId(ciTypeId, ciId);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CI ci = (CI) o;
        return Objects.equals(ciTypeId, ci.ciTypeId) && Objects.equals(ciId, ci.ciId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ciTypeId, ciId);
    }
}
