/*
 * Turns server-side EntityDTO records into plain maps for JSON responses, adding display values
 * for lookup, attachment, mask, list and array fields. The three-argument toClientDTO drives the
 * work by walking the entity description's fields. It resolves some display values in memory, and
 * for fields whose display text lives elsewhere it builds one SQL select per field through the
 * getSimpleDefaultDisplayMap*Query helpers. Those selects are joined with UNION ALL,
 * parameter-resolved when they contain '@', and executed once, and the resulting
 * fieldname/fieldvalue rows overwrite the matching map entries. Array fields go through
 * getArrayFieldDefaultDisplayValue, which may run its own IN query.
 */
package ru.ip.server.rest.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryBuilder;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.AttachmentDTO;
import ru.ip.server.entity.CommentDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.rest.data.PresentationUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EnrichmentUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.FieldFormatUtils;
import ru.ip.server.utils.QueryUtils;

public class Server2ClientConverter {

    private static final Log log = Log.getLogger(Server2ClientConverter.class.getName());

    private Server2ClientConverter() {
    }

    /**
     * Convert EntityDTO object type objects to Client view.
     * @param entityDTO entityDTO object to convert
     * @param entityDescription EntityDescription of converted object
     * @return Map object supported for use in response as simple json type
     */
    public static Map<String, Object> toClientDTO(EntityDTO entityDTO, EntityDescription entityDescription) {
        // A single record converted this way always has display values resolved.
        return toClientDTO(entityDTO, entityDescription, true);
    }

    public static List<Map<String, Object>> toClientDTO(List<EntityDTO> recordList, EntityDescription entityDescription) {
        // The list form passes false for appendDisplayValues, so read-only records come back as
        // their raw field maps. Writable records are still fully converted, and each one may run
        // its own lookup query.
        return recordList
                .stream()
                .map(entityDTO -> toClientDTO(entityDTO, entityDescription, false))
                .collect(Collectors.toList());
    }

    public static Map<String, Object> toSlantingGraphClientDTO(EntityDTO entityDTO, EntityDescription entityDescription,
                                                            Boolean appendDisplayValues) {
        Map<String, Object> data = toClientDTO(entityDTO, entityDescription, appendDisplayValues);
        // Adds two marker keys to the converted map: the description's read-only flag, and the key
        // field's value read from the converted map, so that value reflects any display wrapping
        // applied to the key field.
        data.put("_$_isReadOnly", entityDescription.isReadOnly());
        data.put("_$_pkFieldValue", data.get(entityDescription.getKeyFieldName()));
        return data;
    }

    /**
     * Convert EntityDTO object type objects to Client view.
     * @param entityDTO entityDTO object to convert
     * @param entityDescription EntityDescription of converted object
     * @param appendDisplayValues set this to use display formats
     * @return Map object supported for use in response as simple json type
     */
    public static Map<String, Object> toClientDTO(EntityDTO entityDTO, EntityDescription entityDescription,
                                                  Boolean appendDisplayValues) {
        // The early return covers only read-only records when display values are not requested or
        // no description is given; the DTO's own field list is returned unconverted.
        if (entityDTO.isReadOnly()
                && (!appendDisplayValues || entityDescription == null)) {
            return entityDTO.getFieldList();
        }

        Map<String, Object> fieldValueList = new HashMap<>();
        // Holds one SQL select per field whose display text must be read from the database; all of
        // them are run together after the loop.
        List<String> lookupEntitySelectList = new ArrayList<>();

        entityDescription.getFieldList().forEach((fieldName, eField) -> {
            Object fieldValue = entityDTO.get(fieldName);
            Object fieldValueNrm = fieldValue;

            // Branch order matters. Array handling wins over widget type, and attachment and
            // comment lists are built even when the value is null. Lookup, display-map and mask
            // handling require a non-null value.
            FieldFormat fFormat = FieldFormatUtils.getSafeFieldFormat(eField);
            if (eField.isArray()) {
                // The raw value is cast to a list of strings, and each element is then paired with
                // its display text.
                fieldValueNrm = getArrayFieldDefaultDisplayValue(eField, CastUtils.getStringArray(fieldValue), fFormat);
            } else if (WidgetType.ATTACHMENT_LIST.equals(fFormat.getWidgetType())) {
                fieldValueNrm = AttachmentDTO.getAttachDTOList(entityDTO, fFormat, eField.getEntityFieldId());
            } else if (WidgetType.COMMENT_LIST.equals(fFormat.getWidgetType())) {
                fieldValueNrm = CommentDTO.getCommentDTOList(entityDTO, fFormat);
            } else if (fieldValue != null) {
                // When the lookup uses separate value and display fields, or the field is an
                // attachment, a select is queued and fieldValueNrm keeps the raw value until the
                // query result replaces it. Otherwise the value serves as its own display text.
                if (fFormat.isLookupEntity() || fFormat.isAttachment()) {
                    if (fFormat.isLookupEntityWithDifferentFields() || fFormat.isAttachment()) {
                        lookupEntitySelectList.add(getSimpleDefaultDisplayMapQuery(fieldName, fieldValue, fFormat));
                    } else {
                        fieldValueNrm = PresentationUtils.appendDisplayValue(fieldValue, fieldValue);
                    }
                } else if (fFormat.hasDisplayValue()) {
                    // A display map from the format's lookup values is preferred; when it is null,
                    // the raw value doubles as its display text.
                    Map<String, String> displayMap = fFormat.getLookupValuesDisplay(fieldValue);
                    if (displayMap != null) {
                        fieldValueNrm = PresentationUtils.appendDisplayValue(displayMap);
                    } else {
                        fieldValueNrm = PresentationUtils.appendDisplayValue(fieldValue, fieldValue);
                    }
                } else if (fFormat.getWidgetType().equals(WidgetType.MASK)){
                    // Mask fields evaluate their pattern against the current entity's own
                    // description rather than a lookup entity.
                    lookupEntitySelectList.add(getSimpleDefaultDisplayMapMaskQuery(fieldName, fieldValue, fFormat, entityDescription));
                }
            }
            // Every described field gets an entry, even a null one, so the map covers the full
            // field set; queued lookups overwrite these entries later.
            fieldValueList.put(fieldName, fieldValueNrm);
        });

        if (!lookupEntitySelectList.isEmpty()) {
            // UNION ALL runs every queued lookup in one round trip. Each part starts from a
            // one-row FIELDNAME select that is left-joined to the lookup, so it yields at least
            // one row for its field.
            String sqlSelect = StringUtils.join(lookupEntitySelectList,"\n UNION ALL \n");
            Map<String, String> lookupMap;
            // Patterns and definitions may reference '@' parameters. These are resolved against
            // system parameters and then the record's own fields, and a field value replaces a
            // system value of the same name because putAll runs second.
            if (sqlSelect.contains("@")) {
                HashMap<String, Object> params = new HashMap<>();
                EnrichmentUtils.enrichFilterMapWithSystemParameters(params);
                params.putAll(entityDTO.getFieldList());
                sqlSelect = SQLUtils.resolveQueryParameters(sqlSelect, params);
            }
            // Result rows are read as a fieldname-to-fieldvalue map, and each value replaces the
            // raw entry written in the loop.
            lookupMap = QueryUtils.selectSql(sqlSelect).getMapStrStr("fieldname", "fieldvalue");

            for (Map.Entry<String, String> lookupEntry : lookupMap.entrySet() ) {
                // A row with an empty field name fails the whole conversion, and the generated SQL
                // is included in the message.
                if (CommonUtils.isEmpty(lookupEntry.getKey())) {
                    throw new ServerException("NULL key is not allowed! Check select results, sql: \n" + sqlSelect);
                }
                fieldValueList.put(lookupEntry.getKey(), lookupEntry.getValue());
            }
        }


        // Values the DTO holds outside the description's fields are added last and never overwrite
        // described or looked-up entries.
        entityDTO.getNonMappedFieldValues().forEach((f,v) -> {
            if(!fieldValueList.containsKey(f)){
                fieldValueList.put(f, v);
            }
        });

        return fieldValueList;
    }

    private static String getSimpleDefaultDisplayMapMaskQuery(String fieldName, Object fieldValue, FieldFormat fFormat, EntityDescription entityDescription) {
        // The mask pattern's field references are normalized to SQL against the current entity,
        // and the joins that normalization required are appended after the FROM clause; no icon
        // column is used.
        String displayPattern = fFormat.getPattern();
        QueryBuilder queryBuilder = new QueryBuilder(entityDescription);
        String dveSqlFieldName = queryBuilder.normalizeQueryFieldNames(displayPattern, true);
        EntityField iveField = entityDescription.getEntityField(fieldName);
        String arrowJoin = queryBuilder.getJoinPart();
        return getSimpleDefaultDisplayMapQuery(fieldName, fieldValue, iveField, entityDescription,
                dveSqlFieldName, arrowJoin, "");
    }

    private static String getSimpleDefaultDisplayMapQuery(String fieldName, Object fieldValue, FieldFormat fFormat) {
        try {
            // The value and display fields are resolved on the cached description of the lookup
            // entity, while calculation or link definitions and the icon field are read from the
            // format's own lookup description.
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntity());
            EntityField iveField = eDescription.getEntityField(fFormat.getLookupField());
            EntityField dveField = eDescription.getEntityField(fFormat.getLookupFieldDisplay());
            EntityDescription lookupEntityDescription = fFormat.getLookupEntityDescription();
            EntityField lookupEFieldDisplay = lookupEntityDescription.getEntityField(fFormat.getLookupFieldDisplay());
            String arrowJoin = "";

            String dveSqlFieldName;
            // Calculated and linked display fields have no plain column, so their definition is
            // normalized into an SQL expression and the joins it needs are collected into
            // arrowJoin. Ordinary fields use their aliased column name with no extra join.
            if (dveField.isCalculatedField() || dveField.isLinkedField()) {
                String toNormalizeDefinition = dveField.isCalculatedField() ?
                        lookupEFieldDisplay.getCalculationDefinition() : lookupEFieldDisplay.getLinkDefinition();
                QueryBuilder queryBuilder = new QueryBuilder(lookupEntityDescription);
                dveSqlFieldName = queryBuilder.normalizeQueryFieldNames(toNormalizeDefinition, true);
                arrowJoin = queryBuilder.getJoinPart();
            } else {
                dveSqlFieldName = QueryBuilderHelper.getSqlFieldNameWithFieldAlias(dveField, 0, null);
            }
            // The icon column is optional, and an empty string means no icon.
            String icoField = fFormat.getLookupFieldIcon()
                    .map(lookupEntityDescription::getEntityField)
                    .map(ife -> QueryBuilderHelper.getSqlFieldNameWithTableAlias(ife, 0))
                    .orElse("");
            return getSimpleDefaultDisplayMapQuery(fieldName, fieldValue, iveField, eDescription, dveSqlFieldName, arrowJoin, icoField);
        } catch (Exception e) {
            // If building the lookup fails, the method falls back to a constant select that echoes
            // the raw value, so one broken format does not stop the other fields' lookups in the
            // same UNION.
            log.error("Failed build getSimpleDefaultDisplayMapQuery for field " + fieldName + "=" + fieldValue + " with fieldFormatId=" + fFormat.getFieldFormatId() + ": " + ExceptionUtils.getCauseMessage(e), e);
            return getSameValueMapQuery(fieldName, fieldValue);
        }
    }

    private static String getSimpleDefaultDisplayMapQuery(String fieldName, Object fieldValue, EntityField iveField, EntityDescription entityDescription, String dveSqlFieldName, String arrowJoin, String icoField) {
        // The SQL starts from a one-row derived table naming the field and left-joins the lookup
        // result. If no lookup record matches, COALESCE substitutes the raw value wrapped with
        // empty display text, with single quotes doubled for the literal. The lookup row is
        // matched by a case-insensitive comparison of the value field against fieldValue.
        String iveSqlFieldName = QueryBuilderHelper.getSqlFieldNameWithFieldAlias(iveField, 0, null);
        return "select fname.FIELDNAME, COALESCE(fvalue.FIELDVALUE, '"
                + PresentationUtils.appendDisplayValue(fieldValue, "").replace("'", "''") + "') FIELDVALUE " +
                "from     (select concat('" + fieldName + "') as FIELDNAME) fname\n " +
                "left join \n( " +
                "SELECT " + "CONCAT('" + fieldName + "')" + QueryBuilderHelper.makeAlias("FIELDNAME") + ", "
                + QueryBuilderHelper.appendDisplayValue(iveSqlFieldName, dveSqlFieldName, icoField, iveField.getSystemDataType(), null)
                + QueryBuilderHelper.makeAlias("FIELDVALUE") + " FROM "
                + QueryBuilderHelper.createLeftJoinQuery(entityDescription, 0) +
                arrowJoin +
                " WHERE " + SQLUtils.sqlEqualsIgnoreCase(iveSqlFieldName, iveField.getSystemDataType(), fieldValue)
                + ") fvalue on fname.FIELDNAME = fvalue.FIELDNAME";
    }

    private static String getSameValueMapQuery(String fieldName, Object fieldValue) {
        // The value is returned as its own display text without display wrapping; single quotes
        // are doubled, and String.valueOf turns a null value into the text null.
        return "select '" + fieldName + "' as FIELDNAME, '" + String.valueOf(fieldValue).replace("'", "''") + "' as FIELDVALUE";
    }

    private static List<String> getArrayFieldDefaultDisplayValue(EntityField eField, List<String> valueList, FieldFormat fFormat) {
        if (!eField.isArray()) {
            throw new IllegalArgumentException("prepareArrayField: EntityField " + eField.getFieldName() + " (" + eField.getEntityTypeId() + ") is not an Array Field.");
        }
        Map<String, String> displayValueMap = new HashMap<>();
        List<String> resultValue = new ArrayList<>();

        // Display texts come either from the format's localized lookup list or from one IN query
        // against the lookup entity. Other formats leave the map empty, and an empty or null map
        // returns the values unchanged and unwrapped.
        if (fFormat.isLookupList()) {
            displayValueMap = fFormat.getLocalizedLookupMap();
        } else if (fFormat.isLookupEntityPattern()) {
            displayValueMap = QueryUtils.selectSql(getArrayDefaultDisplayMapQuery(valueList, fFormat)).getMapStrStr(fFormat.getLookupField(), fFormat.getLookupFieldDisplay());
        }

        if (displayValueMap == null || MapUtils.isEmpty(displayValueMap)) {
            return valueList;
        }

        // Each element is wrapped with its display text, or with itself when the map has no
        // non-empty text for it. For example, values [1, 2] with the map {1: A} give the pairs (1,
        // A) and (2, 2).
        for (String value : valueList) {
            if (!CommonUtils.isEmpty(displayValueMap.get(value))) {
                resultValue.add(PresentationUtils.appendDisplayValue(value, displayValueMap.get(value)));
            } else {
                resultValue.add(PresentationUtils.appendDisplayValue(value, value));
            }
        }
        return resultValue;

    }

    public static String getArrayDefaultDisplayMapQuery(List<?> valueList, FieldFormat fFormat) {
        // Selects the lookup entity's value and display columns for all given values in a single
        // IN clause. The caller reads the result by the format's lookup and display field names.
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(fFormat.getLookupEntity());
        EntityField iveField = eDescription.getEntityField(fFormat.getLookupField());
        EntityField dveField = eDescription.getEntityField(fFormat.getLookupFieldDisplay());
        List<String> fieldNames = Arrays.asList(iveField.getFieldName(), dveField.getFieldName());

        return QueryUtils.select(fieldNames)
                .from(eDescription)
                .where(SQLUtils.in(iveField.getFieldName(), iveField.getSystemDataType(), valueList))
                .getQuery();
    }

    public static String getKeyValueString(Object key, Object value) {
        // Joins key and value with the $>$>$ separator; for example, key 5 and value A give
        // 5$>$>$A. A null key yields null, while a null value becomes the text null.
        if (key == null) {
            return null;
        }
        return key + "$>$>$" + value;
    }
}
