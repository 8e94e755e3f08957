/*
 * Describes one join from a base entity field, either as structured parts or as a raw SQL
 * fragment. The structured constructor requires a base field, both table numbers and a join field,
 * and sets isNativeSql to false. The native constructor keeps only the base field, the join number
 * and the SQL text, and sets the flag to true. getJoinedEntityDescription and getJoinEntityField
 * find the joined entity through CacheManager by the join field's entity type id, so they work
 * only for structured joins.
 */
package ru.ip.server.database.sql;

import java.util.HashMap;
import java.util.Map;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;

public class JoinDefinition {

    private EntityField baseEntityField;
    private EntityField joinEntityField;
    private Integer baseTableNumber;
    private Integer joinTableNumber;

    private String sqlJoinPart;
    private Boolean isNativeSql = false;

    /**
     * Starts as an empty map. The structured constructor replaces it with the caller's map as
     * passed, including null, while the native constructor leaves the empty map in place.
     */
    private Map<String, String> addlFieldMapping = new HashMap<>();

    public JoinDefinition(
            EntityField baseEntityField,
            Integer baseTableNumber,
            EntityField joinEntityField,
            Map<String, String> addlFieldMapping,
            Integer joinTableNumber) {
        if (baseEntityField == null) {
            throw new IllegalArgumentException("baseEntityField can't be null");
        }
        if (baseTableNumber == null) {
            throw new IllegalArgumentException("baseTableNumber can't be null");
        }
        if (joinEntityField == null) {
            throw new IllegalArgumentException("joinEntityField can't be null");
        }
        if (joinTableNumber == null) {
            throw new IllegalArgumentException("joinTableNumber can't be null");
        }

        this.baseEntityField = baseEntityField;
        this.baseTableNumber = baseTableNumber;
        this.joinEntityField = joinEntityField;
        this.joinTableNumber = joinTableNumber;
        this.addlFieldMapping = addlFieldMapping;

        this.isNativeSql = false;
    }

    /**
     * No null checks are made here; baseTableNumber and joinEntityField stay null.
     * getBaseTableNumber then returns null and getJoinedEntityDescription throws
     * IllegalStateException.
     */
    public JoinDefinition(EntityField baseEntityField, Integer joinNumber, String sqlJoinPart) {
        this.baseEntityField = baseEntityField;
        this.joinTableNumber = joinNumber;
        this.sqlJoinPart = sqlJoinPart;
        this.isNativeSql = true;
    }

    public EntityField getBaseEntityField() {
        return baseEntityField;
    }

    public Integer getBaseTableNumber() {
        return baseTableNumber;
    }

    public Integer getJoinTableNumber() {
        return joinTableNumber;
    }

    public EntityDescription getJoinedEntityDescription() {
        if (joinEntityField == null) {
            throw new IllegalStateException("Can't getJoinedEntityDescription: joinEntityField is null.");
        }
        return CacheManager.getInstance().getEntityDescription(joinEntityField.getEntityTypeId());
    }

    public EntityField getJoinLookupEntityField() {
        return joinEntityField;
    }

    /**
     * Looks the name up in the joined entity's description, so a native join throws
     * IllegalStateException before any lookup.
     */
    public EntityField getJoinEntityField(String fieldName) {
        EntityDescription joinedEntityDescription = getJoinedEntityDescription();
        return joinedEntityDescription.getEntityField(fieldName);
    }

    public String getSqlJoinPart() {
        return sqlJoinPart;
    }

    public Boolean isNativeSql() {
        return isNativeSql;
    }

    public Map<String, String> getAddlFieldMapping() {
        return addlFieldMapping;
    }

    public void setAddlFieldMapping(Map<String, String> addlFieldMapping) {
        this.addlFieldMapping = addlFieldMapping;
    }

    @Override
    public String toString() {
        // The structured branch dereferences joinEntityField, which is null for native joins, so
        // those print only their SQL text.
        if (isNativeSql()) {
            return "isNativeSql=true: " + sqlJoinPart;
        }
        return "baseEntityField=" + baseEntityField.toString() +
                ", baseTableNumber=" + baseTableNumber +
                " JOIN joinEntityField=" + joinEntityField.toString() +
                ", joinTableNumber=" + joinTableNumber;
    }
}
