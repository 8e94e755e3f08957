/*
 * Turns client-supplied field maps into EntityDTO records. The keyed overloads first load the
 * stored record, by key id or by short name, with the current user's entity access restriction
 * applied. They then overlay the client values through applyFields, which skips linked and
 * calculated fields. The map-only overloads pass keys through CommonUtils.toSystemCaseMap and load
 * the stored record only when the map carries the key field; otherwise they build an unsaved
 * record. getStoredValue cuts a display suffix off a stored value string.
 */
package ru.ip.server.rest.v2;

import java.util.Map;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.IDGeneratorType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class Client2ServerConverter {

    private Client2ServerConverter() {
        //must contains only static methods
    }

    /**
     * With this overload displayId is always null, so display search fields from the context are
     * never attached to the lookup.
     */
    public static EntityDTO toEntityDTO(EntityDescription entityDescription, Map<String, Object> fields, Integer recordId) {
        return toEntityDTO(entityDescription, fields, recordId, null);
    }

    /**
     * The returned DTO is the record found by findEntityDTOByRecordId, or a fresh one for
     * assigned-id tables, with the client fields written over it.
     */
    public static EntityDTO toEntityDTO(EntityDescription entityDescription, Map<String, Object> fields, Object recordId, Integer displayId) {
        EntityDTO entityDTO = findEntityDTOByRecordId(entityDescription, fields, recordId, displayId);
        applyFields(entityDescription, fields, entityDTO);
        return entityDTO;
    }

    public static EntityDTO findEntityDTOByRecordId(EntityDescription entityDescription, Map<String, Object> fields, Object recordId, Integer displayId) {
        if (recordId == null) {
            throw new IllegalArgumentException("recordId can't be null");
        }

        //checks.
        Object fieldsRecordId = fields.get(entityDescription.getKeyFieldName());
        // The check uses plain equals, so the key value in fields must match recordId's runtime
        // type as well as its value; for example Integer 5 against Long 5 is a mismatch and
        // throws.
        if (fieldsRecordId != null && !recordId.equals(fieldsRecordId)) {
            throw new IllegalArgumentException("request shortNames mismatch: id=" + recordId + ", fields." + entityDescription.getKeyFieldName() + "=" + fieldsRecordId);
        }

        EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entityDescription.getEntityTypeId());
        SimpleQuery query = QueryUtils.select()
                .from(entityDescription)
                .whereId(recordId)
                .andWhere(entityAccess.getRestrictQuery())
                .skipLinkedFields(true);
        // Display search fields are attached only when the context yields them for this displayId;
        // an empty Optional leaves the query unchanged.
        ContextUtils.getDisplaySearchFields(displayId).ifPresent(query::setDisplayData);

        EntityDTO entityDTO = query.getRecord();

        // A missing row and an empty DTO are treated alike.
        if (entityDTO == null || entityDTO.isEmpty()) {
            // For tables whose ids are ASSIGNED, a missing row means the client is creating a
            // record under its own id. An empty EntityDTO is returned instead of an error, and it
            // gets an id only if fields carry the key field.
            if (!IDGeneratorType.ASSIGNED.equals(entityDescription.getIdGeneratorType())) {
                throw new LocalizedValidationException("Common.recordNotFoundInTable", recordId,
                        LocalizationService.getInstance().getLocalizedName(entityDescription));
            } else {
                entityDTO = new EntityDTO(entityDescription);
            }
        }
        return entityDTO;
    }

    public static EntityDTO toEntityDTO(EntityDescription entityDescription, Map<String, Object> fields, String shortName) {
        EntityDTO entityDTO = findEntityDTOByShortName(entityDescription, fields, shortName);
        applyFields(entityDescription, fields, entityDTO);
        return entityDTO;
    }

    public static EntityDTO findEntityDTOByShortName(EntityDescription entityDescription, Map<String, Object> fields, String shortName) {
        if (shortName == null) {
            throw new IllegalArgumentException("shortName can't be null");
        }
        // The lookup filters on the short name column, so tables without that field are rejected
        // before any query runs.
        if (!entityDescription.hasField(FieldNameConstants.SHORT_NAME)) {
            throw new IllegalArgumentException("shortName field not defined for tableName " + entityDescription.getSignature());
        }

        //checks.
        String fShortName = CastUtils.getStringValue(fields.get(FieldNameConstants.SHORT_NAME));
        // The map value is converted with CastUtils before comparing. A map without a short name
        // passes, while a different one throws.
        if (fShortName != null && !shortName.equals(fShortName)) {
            throw new IllegalArgumentException("request shortNames mismatch: sn=" + shortName + ", fields.shortName=" + fShortName);
        }

        EntityAccess entityAccess = CacheManager.getInstance().getEntityAccess(entityDescription.getEntityTypeId());
        EntityDTO entityDTO = QueryUtils.select()
                .from(entityDescription)
                .whereShortName(shortName)
                .andWhere(entityAccess.getRestrictQuery())
                .getRecord();

        // Unlike the id lookup, there is no ASSIGNED fallback here, so a short name that matches
        // no row always throws.
        if (entityDTO == null || entityDTO.isEmpty()) {
            throw new LocalizedValidationException("Common.recordNotFoundInTable", shortName,
                    LocalizationService.getInstance().getLocalizedName(entityDescription));
        }
        return entityDTO;
    }

    /**
     * Fields known to the description go through their EntityField, and linked or calculated ones
     * are dropped. Names the description doesn't know are stored under the raw string key. For
     * example, {name:"x", extra:1} sets name through its field and extra by its name.
     */
    public static void applyFields(EntityDescription entityDescription, Map<String, Object> fields, EntityDTO oldRecord) {
        fields.forEach((f, v) -> {
            EntityField entityField = entityDescription.getEntityField(f);
            if (entityField != null && !(entityField.isLinkedField() || entityField.isCalculatedField())) {
                oldRecord.set(entityField, v);
            } else if (entityField == null) {
                oldRecord.set(f, v);
            }
            //ignore linked fields, calculated fields
        });
    }

    public static EntityDTO toEntityDTO(EntityDescription entityDescription, Map<String, Object> fields) {
        return toEntityDTO(entityDescription, null, fields);
    }

    public static EntityDTO toEntityDTO(EntityDescription entityDescription, Integer displayId, Map<String, Object> fields) {
        // Keys are normalized first so that the key field name and later field lookups match the
        // map keys.
        fields = CommonUtils.toSystemCaseMap(fields);
        Object recordId = fields.get(entityDescription.getKeyFieldName());

        if (recordId != null) {
            return toEntityDTO(entityDescription, fields, recordId, displayId);
        }
        // No key field means a new record: the map seeds the constructor, then applyFields routes
        // each entry by field kind.
        EntityDTO newEntity = new EntityDTO(entityDescription, fields);
        applyFields(entityDescription, fields, newEntity);
        return newEntity;
    }

    /**
     * No entity description is involved, so every entry is set as-is, with no linked or calculated
     * filtering.
     */
    public static EntityDTO toEntityDTO(Map<String, Object> fields) {
        fields = CommonUtils.toSystemCaseMap(fields);
        EntityDTO entityDTO = new EntityDTO();
        fields.forEach(entityDTO::set);
        return entityDTO;
    }

    /**
     * Returns null for null or empty input.
     */
    public static String getStoredValue(String defaultDisplayValue) {
        if (defaultDisplayValue == null || defaultDisplayValue.isEmpty()) {
            return null;
        }

        // Values without the display marker are already plain stored values and come back
        // unchanged. Otherwise the value is split on Constants.DISPLAY_SPLIT_CHAR and only the
        // part before the first separator is kept.
        if (!defaultDisplayValue.contains("$>$>$")) {
            return defaultDisplayValue;
        } else {
            String[] valueParts = defaultDisplayValue.split(Constants.DISPLAY_SPLIT_CHAR);
            return valueParts[0];
        }
    }
}
