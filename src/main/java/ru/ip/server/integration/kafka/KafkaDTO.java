/*
 * Holds one record's table name, id, last-update time and field values for a Kafka message. It is
 * built either from an entity description plus raw values, or from a loaded entity whose
 * description is looked up through the cache. Both constructors run the values through the same
 * normalization, which turns an empty value into null, or into an empty list when the description
 * marks that field as an array.
 */
package ru.ip.server.integration.kafka;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

public class KafkaDTO {
    private final String tableName;
    private final Integer id;
    private final Timestamp lastUpdate;
    private final Map<String, Object> fieldList;

    public KafkaDTO(EntityDescription entityDescription, Integer id, Timestamp lastUpdate, Map<String, Object> fieldList) {
        this.tableName = entityDescription.getTableName();
        this.id = id;
        this.lastUpdate = lastUpdate;
        this.fieldList = normalizeFieldList(entityDescription, fieldList);
    }

    public KafkaDTO(EntityDTO entityDTO) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getEntityTypeId());
        this.tableName = entityDTO.getTableName();
        this.id = entityDTO.getId();
        this.lastUpdate = CommonUtils.emptySub(entityDTO.getUpdatedTime(), entityDTO.getCreatedTime());
        this.fieldList = normalizeFieldList(entityDescription, entityDTO.getFieldList());
    }

    public String getTableName() {
        return tableName;
    }

    public Integer getId() {
        return id;
    }

    /**
     * When no timestamp was set, the current clock time is reported instead, so callers get a
     * value in every case.
     */
    public Long getLastUpdateMillis() {
        return lastUpdate != null ? lastUpdate.getTime() : System.currentTimeMillis();
    }

    public Map<String, Object> getFieldList() {
        return fieldList;
    }

    /**
     * Fills a new map instead of editing the input, so the caller's map stays unchanged. A null
     * description makes every field lookup null, which treats every field as a non-array.
     */
    private Map<String, Object> normalizeFieldList(EntityDescription entityDescription, Map<String, Object> fieldValues) {
        Map<String, Object> normalizedValues = new HashMap<>();
        fieldValues.forEach((fieldName, fieldValue) -> {
            EntityField entityField = Optional.ofNullable(entityDescription)
                    .map(ed -> ed.getEntityField(fieldName))
                    .orElse(null);
            normalizedValues.put(fieldName, normalizeValue(entityField, fieldValue));
        });
        return normalizedValues;
    }

    /**
     * Example: an empty value on an array field becomes an empty ArrayList, and on a plain or
     * unknown field it becomes null. Non-empty values are returned unchanged, and
     * CommonUtils.isEmpty decides what counts as empty.
     */
    private Object normalizeValue(EntityField entityField, Object value) {
        if (CommonUtils.isEmpty(value)) {
            boolean isArray = Optional.ofNullable(entityField).map(EntityField::isArray).orElse(false);
            return isArray ? new ArrayList<>() : null;
        }
        return value;
    }
}
