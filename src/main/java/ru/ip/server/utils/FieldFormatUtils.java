/*
 * Helpers for field-format records. They create default autocomplete lookup formats for entity
 * types. Through the CacheManager cache they resolve a format's data type and display value, and
 * they fall back to a simple per-data-type format when a lookup by id or name fails. They encode
 * and decode combobox value lists as semicolon-joined "value:display" pairs, build system lookup
 * lists from enum values, and find duplicate FIELDFORMAT rows. Database access goes through
 * QueryUtils, and every public member is static.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.LicenseHelper;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.integration.workspace.WorkspaceIntegrationType;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.localization.LocalizationUtils;
import ru.ip.server.localization.LocalizedTableName;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetStyle;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.workspace.WorkspaceRequestStatus;

public class FieldFormatUtils {

    private static final Log log = Log.getLogger(FieldFormatUtils.class.getName());

    private FieldFormatUtils() {
        /* Just to avoid creation of instance. All methods should be static */
    }

    /**
     * Creates a default lookup format only when the entity type has both its primary-key field and
     * the display-name field registered in ENTITYFIELD, and no FIELDFORMAT row already uses the
     * generated short name. For example, shortName Customer gives DEFAULT_LOOKUP_Customer.
     * Repeated calls therefore insert that format once.
     */
    public static void createLookupFieldFormat(EntityDTO entityType) {
        Integer entityTypeId = entityType.getAsInteger("entityTypeId");

        QueryWherePart pkFieldNamePart = new QueryWherePart("fieldName=:_pk_field_name", "_pk_field_name", entityType.getAsString("pkFieldName"));
        QueryWherePart displayNamePart = new QueryWherePart("fieldName=:_display_name", "_display_name", FieldNameConstants.DISPLAY_NAME);

        if (entityFieldExists(entityTypeId, pkFieldNamePart) && entityFieldExists(entityTypeId, displayNamePart)) {

            String fieldFormatShortName = "DEFAULT_LOOKUP_" + entityType.getAsString("shortName");

            QueryWherePart shortNamePart = new QueryWherePart("shortName=:_short_name", "_short_name", fieldFormatShortName);
            List<EntityDTO> existingFormats = QueryUtils.select().from(EntityNameConstants.FIELDFORMAT).where(shortNamePart).getRecordList();

            // A null result and an empty list both count as "no format yet".
            if (existingFormats == null || existingFormats.isEmpty()) {
                createLookupFieldFormat(entityType.getAsString("tableName"), entityType.getAsString("pkFieldName"),
                        entityType.getAsInteger(FieldNameConstants.WORKSPACE_ID), fieldFormatShortName);
            }
        }
    }

    /**
     * True when at least one ENTITYFIELD row matches both the entity type id and the given
     * field-name condition, which is joined with AND.
     */
    private static boolean entityFieldExists(Integer entityTypeId, QueryWherePart fieldNamePart) {
        List<EntityDTO> fields = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                .where(new QueryWherePart("entityTypeId=:_entity_type_id", "_entity_type_id", entityTypeId))
                .andWhere(fieldNamePart)
                .getRecordList();
        return fields != null && !fields.isEmpty();
    }

    /**
     * Inserts an active autocomplete format that stores lookupField of lookupEntity and shows the
     * display-name field, then returns the inserted DTO.
     */
    public static EntityDTO createLookupFieldFormat(String lookupEntity, String lookupField, Integer workspaceId, String shortName) {

        EntityDTO fieldFormat = new EntityDTO(EntityNameConstants.FIELDFORMAT);

        fieldFormat.set(FieldNameConstants.IS_ACTIVE, true);
        fieldFormat.set("widgetType", WidgetType.AUTOCOMPLETE.getName());
        fieldFormat.set("lookupEntity", lookupEntity);
        fieldFormat.set("lookupField", lookupField);
        fieldFormat.set("lookupFieldDisplay", FieldNameConstants.DISPLAY_NAME);
        // nullSub is given the current context's workspace as the alternative to the passed
        // workspaceId.
        fieldFormat.set(FieldNameConstants.WORKSPACE_ID, CommonUtils.nullSub(workspaceId, ContextUtils.getWorkspaceId()));
        fieldFormat.set(FieldNameConstants.SHORT_NAME, shortName);
        fieldFormat.doInsert();

        return fieldFormat;
    }

    /**
     * The order of checks decides the result. An attachment format reports INTEGER before any
     * lookup check. A lookup format takes the type of its referenced field in the lookup entity,
     * and throws if that field is not described. A virtual join reports VIRTUAL. Only the
     * remaining formats use their own fieldType.
     */
    public static SystemDataType getSystemDataType(Integer fieldFormatId) {
        FieldFormat ff = CacheManager.getInstance().getFieldFormat(fieldFormatId);

        if (ff.isAttachment()) {
            return SystemDataType.INTEGER;
        }
        if (ff.isLookupEntity()) {
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(ff.getLookupEntity());
            String rawDataType = eDescription.getEntityFieldOrThrowException(ff.getLookupField()).getFieldType();
            return SystemDataType.fromString(rawDataType);
        }
        if (ff.isVirtualJoin()) {
            return SystemDataType.VIRTUAL;
        }
        return SystemDataType.fromString(ff.getFieldType());
    }

    /**
     * Returns a raw SQL condition on the cached entity type id of tableName; for example, id 12
     * gives "entitytype_id=12".
     */
    public static String getLooupEntityFieldQuery(String tableName) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
        return "entitytype_id=" + eDescription.getEntityTypeId();
    }

    /**
     * Returns the id of the first autocomplete format whose lookupEntity is tableName, or null if
     * there is none. No ordering is applied, so when several formats match, the database decides
     * which one comes first.
     */
    public static Integer getDefaultLookupFieldFormatId(String tableName) {
        List<Integer> ffIds = QueryUtils.select("fieldFormatId")
                .from(EntityNameConstants.FIELDFORMAT)
                .where(new QueryWherePart("widgetType=:_widget_type", "_widget_type", WidgetType.AUTOCOMPLETE.getName()))
                .andWhere(new QueryWherePart("lookupEntity=:_lookup_entity", "_lookup_entity", tableName))
                .getIntegerList();

        if (ffIds != null && !ffIds.isEmpty()) {
            return ffIds.get(0);
        }
        return null;
    }

    /**
     * Any failure, such as an unknown short name or a failing lookup, is logged as a warning and
     * the raw srcValue is returned as a string instead, so callers never see the exception.
     */
    public static String getDisplayValue(String ffShortName, Object srcValue) {
        Object displayValue = srcValue;
        try {
            FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(ffShortName);
            displayValue = fFormat.getLookupValueDisplay(srcValue);
        }
        catch (Exception e) {
            log.warn("Failed to load displayValue for ffShortName=" + ffShortName + " and sourceValue='" + srcValue + "': " + ExceptionUtils.getCauseMessage(e));
        }
        return CastUtils.getStringValue(displayValue);
    }

    /**
     * Unlike the short-name overload, exceptions from the cache or the lookup propagate to the
     * caller.
     */
    public static String getDisplayValue(Integer ffId, Object srcValue) {
        FieldFormat fFormat = CacheManager.getInstance().getFieldFormat(ffId);
        return CastUtils.getStringValue(fFormat.getLookupValueDisplay(srcValue));
    }

    /**
     * Uses the field's own format id and data type, and puts the entity field id into the error
     * message.
     */
    public static FieldFormat getSafeFieldFormat(EntityField entityField) {
        return getSafeFieldFormat(entityField.getFieldFormatId(), entityField.getSystemDataType(), "entityFieldId=" + entityField.getEntityFieldId());
    }

    public static FieldFormat getSafeFieldFormat(Object fieldFormatIdOrName, SystemDataType defaultDataType) {
        return getSafeFieldFormat(fieldFormatIdOrName, defaultDataType, "idOrName=" + fieldFormatIdOrName);
    }

    /**
     * If the cache lookup throws, the error is logged with additionalInfo and the simple format
     * for defaultDataType is returned. That fallback itself throws IllegalArgumentException when
     * defaultDataType is null or has no simple format.
     */
    public static FieldFormat getSafeFieldFormat(Object fieldFormatIdOrName, SystemDataType defaultDataType, String additionalInfo) {
        try {
            return CacheManager.getInstance().getFieldFormatByIdOrName(fieldFormatIdOrName);
        } catch (Exception e) {
            log.error("Failed get fieldFormat " + additionalInfo + ": " + ExceptionUtils.getCauseMessage(e), e);
            return CacheManager.getInstance().getFieldFormat(getSimpleFieldFormatIdByDataType(defaultDataType));
        }
    }

    /**
     * Same fallback as getSafeFieldFormat, with its own log text and no caller-supplied context.
     */
    public static FieldFormat getFieldFormatByIdOrDataType(Object idOrShortName, SystemDataType dataType) {
        try {
            return CacheManager.getInstance().getFieldFormatByIdOrName(idOrShortName);
        } catch (Exception exception) {
            log.error("FieldFormat with id/name=" + idOrShortName + " not found. Using simple format for dataType=" + dataType, exception);
            return CacheManager.getInstance().getFieldFormat(getSimpleFieldFormatIdByDataType(dataType));
        }
    }

    /**
     * Maps each supported data type to a fixed format id constant, with VIRTUAL mapping to
     * DEFAULT_HISTORY. Null and any other data type throw IllegalArgumentException.
     */
    public static Integer getSimpleFieldFormatIdByDataType(SystemDataType dataType) {
        if (dataType == null) {
            throw new IllegalArgumentException("dataType can't be null");
        } else if (dataType == SystemDataType.INTEGER) {
            return FieldFormat.INTEGER;
        } else if (dataType == SystemDataType.DOUBLE) {
            return FieldFormat.DOUBLE;
        } else if (dataType == SystemDataType.BOOLEAN) {
            return FieldFormat.BOOLEAN;
        } else if (dataType == SystemDataType.STRING) {
            return FieldFormat.STRING;
        } else if (dataType == SystemDataType.DATETIME) {
            return FieldFormat.DATETIME;
        } else if (dataType == SystemDataType.DATE) {
            return FieldFormat.DATE;
        } else if (dataType == SystemDataType.TIME) {
            return FieldFormat.TIME;
        } else if (dataType == SystemDataType.TEXT) {
            return FieldFormat.TEXT;
        } else if (dataType == SystemDataType.VIRTUAL) {
            return FieldFormat.DEFAULT_HISTORY;
        } else if (dataType == SystemDataType.BIGINT) {
            return FieldFormat.BIGINT;
        } else {
            throw new IllegalArgumentException("Can't get simple fieldFormat for dataType=" + dataType);
        }
    }

    /**
     * Parses the text with SystemDataType.fromString, then applies the same mapping and the same
     * exceptions.
     */
    public static Integer getSimpleFieldFormatIdByDataType(String dataType) {
        return getSimpleFieldFormatIdByDataType(SystemDataType.fromString(dataType));
    }

    /**
     * Writes the pattern read by parseLookupListValues, in map iteration order. For example,
     * entries 1→One and 2→null give "1:One;2".
     */
    public static String generatePatternByLookupValues(Map<String, String> lookupValues) {
        return lookupValues.entrySet().stream()
                .map(e -> appendComboboxDisplayValue(e.getKey(), e.getValue()))
                .collect(Collectors.joining(";"));
    }

    /**
     * With no display value the colon is omitted, and parsing that entry later yields the internal
     * value as its own display text.
     */
    public static String appendComboboxDisplayValue(Object internalValue, Object displayValue) {
        if (displayValue == null) {
            return CastUtils.getStringValue(internalValue);
        } else {
            return CastUtils.getStringValue(internalValue) + ":" + CastUtils.getStringValue(displayValue);
        }
    }

    /**
     * Splits on ";" into entries, then each entry on ":". For example, "1:One;2" gives 1→One and
     * 2→2, and "a:b:c" keeps a→b. Entries with four or more parts are skipped. A null or empty
     * pattern gives an empty map. A repeated key keeps its first position in the LinkedHashMap but
     * takes the later display value.
     */
    public static Map<String, String> parseLookupListValues(String pattern) {
        Map<String, String> valuesMap = new LinkedHashMap<>();

        if (pattern != null && !pattern.isEmpty()) {
            Stream.of(pattern.split(";")).forEach(pairItem -> {
                        String[] splitListPair = pairItem.split(":");
                        if (splitListPair.length == 1) {
                            valuesMap.put(CastUtils.getStringValue(splitListPair[0]), splitListPair[0]);
                        } else if (splitListPair.length == 2) {
                            valuesMap.put(CastUtils.getStringValue(splitListPair[0]), splitListPair[1]);
                        } else if (splitListPair.length == 3) {
                            // ну то есть вконце ещё букволки есть
                            valuesMap.put(CastUtils.getStringValue(splitListPair[0]), splitListPair[1]);
                        }
                    });
        }

        return valuesMap;
    }

    /**
     * Both the known names and the argument pass through CommonUtils.toSystemCase, so the check
     * does not depend on how the caller cased the name. The list is rebuilt on every call.
     */
    public static boolean isSystemLookupList(String shortName) {
        List<String> systemLookupShortNames = Stream.of(
                "WidgetType",
                "WidgetTypeAll",
                "WidgetStyle",
                "LocalizedTableName",
                "9936ff4c-f673-47ac-8d41-24b6d06b0432",
                "LicenseModuleName",
                "WorkspaceRequestStatus",
                "WorkspaceIntegrationType"
        ).map(CommonUtils::toSystemCase).collect(Collectors.toList());

        return systemLookupShortNames.contains(CommonUtils.toSystemCase(shortName));
    }

    /**
     * Builds the pattern for a system lookup list by comparing names case-insensitively, and
     * returns null for any other name. Enum lists hold names only, so each parses to value→value.
     * They are sorted alphabetically, except the two workspace lists, which keep enum declaration
     * order.
     */
    public static String initSystemLookupListPattern(String shortName) {
        // Only widget types flagged as available for adding are listed here; WidgetTypeAll below
        // lists all of them.
        if ("WidgetType".equalsIgnoreCase(shortName)) {
            return Stream.of(WidgetType.values())
                    .filter(WidgetType::getAvailableForAdd)
                    .map(WidgetType::getName)
                    .sorted()
                    .collect(Collectors.joining(";"));
        } else if ("WidgetTypeAll".equalsIgnoreCase(shortName)) {
            return Stream.of(WidgetType.values())
                    .map(WidgetType::getName)
                    .sorted()
                    .collect(Collectors.joining(";"));
        } else if ("WidgetStyle".equalsIgnoreCase(shortName)) {
            return Stream.of(WidgetStyle.values())
                    .map(WidgetStyle::getName)
                    .sorted()
                    .collect(Collectors.joining(";"));
        } else if ("LocalizedTableName".equalsIgnoreCase(shortName)) {
            return Stream.of(LocalizedTableName.values())
                    .map(LocalizedTableName::getName)
                    .sorted()
                    .collect(Collectors.joining(";"));
        } else if ("9936ff4c-f673-47ac-8d41-24b6d06b0432".equalsIgnoreCase(shortName)) {
            return Stream.of(ViewType.values())
                    .map(ViewType::getName)
                    .sorted()
                    .collect(Collectors.joining(";"));
        } else if ("LicenseModuleName".equalsIgnoreCase(shortName)) {
            // Each non-SaaS module becomes "moduleName:localized text", with the text read under
            // the key "LicenseModule." plus the enum constant name.
            return LicenseHelper.getNonSaasModules().stream()
                    .map(m -> appendComboboxDisplayValue(m.getModuleName(), LocalizationUtils.getLocalizedSystemMessage("LicenseModule." + m.name())))
                    .collect(Collectors.joining(";"));
        } else if ("WorkspaceRequestStatus".equalsIgnoreCase(shortName)) {
            // Uses the enum constant names, not a getName value, and keeps declaration order.
            return Stream.of(WorkspaceRequestStatus.values())
                    .map(WorkspaceRequestStatus::name)
                    .collect(Collectors.joining(";"));
        } else if ("WorkspaceIntegrationType".equalsIgnoreCase(shortName)) {
            return Stream.of(WorkspaceIntegrationType.values())
                    .map(WorkspaceIntegrationType::name)
                    .collect(Collectors.joining(";"));
        }

        return null;
    }

    /**
     * Throws ValidationException when the map is null or empty, or at the first key that
     * CastUtils.isType rejects for dataType. Only keys are checked, not display values.
     */
    @SuppressWarnings("rawtypes")
    public static void validateLookupListValuesTypes(Map valuesMap, SystemDataType dataType) {
        if (valuesMap == null || MapUtils.isEmpty(valuesMap)) {
            throw new ValidationException("Значения списка не заданы");
        }
        
        for (Object o : valuesMap.keySet()) {
            if (!CastUtils.isType(o, dataType)) {
                throw new ValidationException("Значение " + o + " не соответствует типу данных " + dataType);
            }
        }
    }

    /**
     * Keeps the original key order and replaces each display value with the one
     * LocalizationService returns for that format, key and original value.
     */
    public static Map<String, String> getLocalizedLookupValues(String localization, String ffShortName, Map<String, String> originalLookupMap) {
        Map<String, String> localizedMap = new LinkedHashMap<>();
        originalLookupMap.forEach((k, v) -> localizedMap.put(k, LocalizationService.getInstance().getLocalizedFieldFormatValue(localization, ffShortName, k, v)));
        return localizedMap;
    }

    /**
     * Builds one SELECT per widget type, joined by UNION ALL, turning availableForAdd into an
     * integer through CastUtils. For example, two types give "select 'a' as widget_type, 1 as
     * is_available \n union all \n select 'b' ...".
     */
    public static String getWidgetTypesViewSql() {
        List<String> unionParts = new ArrayList<>();
        Arrays.stream(WidgetType.values())
                .forEach(widgetType -> unionParts.add("select '" + widgetType.getName() + "' as widget_type, " + CastUtils.getIntegerValue(widgetType.getAvailableForAdd()) + " as is_available"));
        return CommonUtils.join(unionParts, "\n union all \n");
    }

    /**
     * Rejects records of any table other than FIELDFORMAT, compared case-insensitively. It then
     * returns the FIELDFORMAT rows in the system or the current workspace whose compared columns
     * match this record, as a query-by-example condition.
     */
    public static List<EntityDTO> checkForDuplicates(EntityDTO ffRecord) {
        if (!ffRecord.getTableName().equalsIgnoreCase("FIELDFORMAT")) {
            throw new ValidationException("Запись для проверки дубликатов форматов поля должна быть таблицы Формат поля(fieldFormat)");
        }
        List<String> comparedFields = getComparedFields(ffRecord);

        QueryWherePart workspacePart = new QueryWherePart("workspaceId in (:_ws_ids)", "_ws_ids", Arrays.asList(Constants.SYSTEM_WORKSPACE_ID, ContextUtils.getWorkspaceId()));
        QueryWherePart comparedFieldsPart = QueryBuilderHelper.getQBEQuery(ffRecord, comparedFields);

        return QueryUtils.select().from(EntityNameConstants.FIELDFORMAT).where(workspacePart).andWhere(comparedFieldsPart).getRecordList();
    }

    /**
     * Chooses, per widget type, which columns make two formats the same. widgetType is in every
     * list, and types not listed compare on widgetType alone.
     */
    private static List<String> getComparedFields(EntityDTO ffRecord) {
        WidgetType widgetType = WidgetType.fromString(ffRecord.getAsString("widgetType"));
        switch (widgetType) {
            case DATE_TIME:
            case DATE:
            case TIME:
            case REG_EX:
                return Arrays.asList("widgetType", "regex");
            case DOUBLE:
                return Arrays.asList("widgetType", "pattern", "separateThousands", "decimalPlaces");
            case TEXT:
                return Arrays.asList("widgetType", "widgetStyle");
            case AUTOCOMPLETE:
            case SOFT_AUTOCOMPLETE:
            return Arrays.asList("widgetType", "lookupEntity", "lookupField",
                    "lookupFieldDisplay", "lookupOrder", "lookupQuery", "isSearchable",
                    "canDrillDown", "canAdd");
            case AUTOCOMPLETE_TREE:
            case AUTOCOMPLETE_GRID:
                return Arrays.asList("widgetType", "lookupEntity", "lookupField",
                        "lookupFieldDisplay", "lookupOrder", "lookupQuery", "isSearchable",
                        "canDrillDown", "canAdd", "lookupViewName");
            case SUBGRID:
                return Arrays.asList("widgetType", "lookupViewName", "lookupEntity", "lookupOrder", "lookupQuery");
            case CONCATENATION:
                return Arrays.asList("widgetType", "lookupViewName");
            case COMBOBOX:
            case COMBOBOX_WITH_ICON:
            case ATTACHMENT:
            case BUTTON:
            case NUMBER:
                return Arrays.asList("widgetType", "pattern");
            case ATTACHMENT_LIST:
                return Arrays.asList("widgetType", "lookupOrder", "lookupQuery", "pattern");
            case COMMENT_LIST:
                return Arrays.asList("widgetType", "lookupOrder", "lookupQuery");
            case LINK_TO_RECORD:
                return Arrays.asList("widgetType", "newTab");
            case CHECKBOX_LIST:
            case RADIO_LIST:
                return Arrays.asList("widgetType", "pattern", "widgetStyle");
            case SUBVIEW:
                return Arrays.asList("widgetType", "lookupViewName", "lookupQuery");
            default:
                return Collections.singletonList("widgetType"); // TODO подумать что делать с виджет тайпами которых нет в конструкторе
        }
    }

    /**
     * True only for the TEXT widget with style SIMPLE, FULL or FULL_INLINE; any other widget or
     * style gives false.
     */
    public static boolean isRichtext(FieldFormat fieldFormat) {
        return WidgetType.TEXT.equals(fieldFormat.getWidgetType()) &&
                Arrays.asList(WidgetStyle.SIMPLE, WidgetStyle.FULL, WidgetStyle.FULL_INLINE).contains(fieldFormat.getWidgetStyle());
    }

}
