/*
 * Builds the client-facing metadata of an entity record: entity-level attributes plus, per field
 * name, a map of display, format, default-value and access properties. Construction from an
 * EntityDescription copies the entity attributes and then runs setFields, which builds each
 * field's map through getEntityFieldProperties, and that in turn calls the static
 * getFieldFormatMetadata for the field and search formats. The static helpers for search fields,
 * field styles and default values reuse the same property-name constants.
 * updateFieldAccessProperties later rewrites the visible, read-only and required flags of the
 * already built maps in place for a workflow step. Lookups go through the CacheManager singleton,
 * and most failures are logged and answered with a fallback rather than aborting the whole build.
 */
package ru.ip.server.rest.v2.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.EntityFieldAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.exception.ServerException;
import ru.ip.server.javainterpreter.CodeExecutorUtils;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.localization.LocalizedTableName;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FFPatternType;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.FieldStyle;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.measureunit.MeasureUnit;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplaySearchFields;
import ru.ip.server.presentation.SearchField;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.response.dto.ButtonDTO;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.SystemUtils;

public class RecordMetadata implements IMetadata {
    private static final Log log = Log.getLogger(RecordMetadata.class.getName());

    /**
     * Property-name keys shared by the entity-field and search-field property maps and by the
     * access methods, so they stay consistent across all of them.
     */
    public static final String FIELD_NAME = "fieldName";
    public static final String LABEL_FIELD = "label";
    public static final String IS_ACTIVE_FIELD = "isActive";
    public static final String IS_VISIBLE_FIELD = "isVisible";
    public static final String IS_READ_ONLY_FIELD = "isReadOnly";
    public static final String IS_REQUIRED_FIELD = "isRequired";
    public static final String DEFAULT_VALUE_FIELD = "defaultValue";
    public static final String FIELD_FORMAT_FIELD = "fieldFormat";

    private Integer entityTypeId;
    private String tableName;
    private String displayName;
    private String keyFieldName;
    /**
     * These defaults only matter for the no-argument and four-argument constructors;
     * setEntityDescription overwrites both.
     */
    private Boolean workflowOn = false;
    private Boolean isActive = true;

    /**
     * Outer key is the field name and inner map goes from property name to value; both the outer
     * map and the per-field maps built here are LinkedHashMaps, so insertion order is what the
     * client receives.
     */
    private Map<String, Map<String, Object>> fields;

    public RecordMetadata() {
    }

    /**
     * The given fields map is stored by reference, so in-place changes made later by
     * updateFieldAccessProperties are seen through the caller's map too.
     */
    public RecordMetadata(Integer entityTypeId, String tableName, String keyFieldName,
                          Map<String, Map<String, Object>> fields) {
        this.entityTypeId = entityTypeId;
        this.tableName = tableName;
        this.keyFieldName = keyFieldName;
        this.fields = fields;
    }

    /**
     * An empty name list makes setFields take every field of the description.
     */
    public RecordMetadata(EntityDescription entityDescription) {
        setEntityDescription(entityDescription, new ArrayList<>());
    }

    /**
     * fieldNames restricts which fields are described; null or empty means all fields of the
     * entity.
     */
    void setEntityDescription(EntityDescription entityDescription, Collection<String> fieldNames) {
        this.entityTypeId = entityDescription.getEntityTypeId();
        this.tableName = entityDescription.getTableName();
        this.displayName = LocalizationService.getInstance().getLocalizedName(entityDescription);
        this.keyFieldName = entityDescription.getKeyFieldName();
        this.workflowOn = entityDescription.isWorkflowOn();
        this.isActive = entityDescription.isActive();

        setFields(entityDescription, fieldNames);
    }

    public Integer getEntityTypeId() {
        return this.entityTypeId;
    }

    public String getTableName() {
        return this.tableName;
    }

    /**
     * Null or empty input is ignored, so the key field name from the description or constructor
     * stays in place.
     */
    public void setExtKeyFieldName(final String extKeyFieldName) {
        if (extKeyFieldName != null && !extKeyFieldName.isEmpty()) {
            this.keyFieldName = extKeyFieldName;
        }
    }

    public String getKeyFieldName() {
        return this.keyFieldName;
    }

    public Boolean getWorkflowOn() {
        return this.workflowOn;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Boolean getActive() {
        return this.isActive;
    }

    public void setActive(Boolean active) {
        this.isActive = active;
    }

    /**
     * Returns the live map, not a copy, so callers that modify it change this metadata.
     */
    public Map<String, Map<String, Object>> getFields() {
        return this.fields;
    }

    private void setFields(EntityDescription entityDescription, Collection<String> fieldNames) {
        // The reassignment only affects the local parameter; for example an empty list becomes the
        // key set of the entity's field list.
        if (fieldNames == null || fieldNames.isEmpty()) {
            fieldNames = entityDescription.getFieldList().keySet();
        }
        this.fields = new LinkedHashMap<>();
        // Nulls are dropped and names sorted in natural string order, so the map is alphabetical;
        // requested names for which the description has no EntityField are skipped, and the map
        // key is the EntityField's own name rather than the requested string.
        fieldNames.stream()
                .filter(Objects::nonNull)
                .sorted()
                .forEach(fieldName -> {
                    EntityField entityField = entityDescription.getEntityField(fieldName);
                    if (entityField != null) {
                        this.fields.put(entityField.getFieldName(), getEntityFieldProperties(entityField, false));
                    }
                });

        // The key field is always written, even when not requested; if it was already present, put
        // replaces its properties (now with isKeyField true) but the LinkedHashMap keeps its
        // earlier position.
        EntityField keyEntityField = entityDescription.getKeyEntityField();
        if (keyEntityField != null) {
            this.fields.put(keyEntityField.getFieldName(), getEntityFieldProperties(keyEntityField, true));
        }
    }

    /**
     * Any exception while assembling the map is logged and rethrown as a ServerException naming
     * the entityFieldId, so one broken field aborts setFields.
     */
    private Map<String, Object> getEntityFieldProperties(EntityField entityField, Boolean isKeyField) {
        try {
            Map<String, Object> properties = new LinkedHashMap<>();
            properties.put(LABEL_FIELD, LocalizationService.getInstance().getLocalizedName(entityField));
            properties.put(IS_ACTIVE_FIELD, entityField.isActive());
            properties.put(IS_VISIBLE_FIELD, entityField.isVisible());
            properties.put(IS_READ_ONLY_FIELD, entityField.isReadOnly());
            properties.put(IS_REQUIRED_FIELD, entityField.isRequired());
            properties.put("isArray", entityField.isArray());
            properties.put("entityFieldId", entityField.getEntityFieldId());
            properties.put("isInList", entityField.isInList());
            properties.put("isKeyField", CommonUtils.nullSub(isKeyField, false));
            properties.put("isWordWrapOn", entityField.isWordWrapOn());
            properties.put("tooltip", LocalizationService.getInstance()
                    .getLocalizedNameWithDefault(LocalizedTableName.ENTITY_FIELD_TOOLTIP,
                            entityField.getShortName(), entityField.getTooltip()));
            // Linked and calculated fields are both reported to the client as calculated.
            properties.put("isCalculated", entityField.isLinkedField() || entityField.isCalculatedField());
            // The measureUnit key exists only when the field has a unit id; it holds null when the
            // cache returns no unit for that id.
            if (entityField.getUnitOfMeasureId() != null) {
                MeasureUnit mUnit = CacheManager.getInstance().getMeasureUnit(entityField.getUnitOfMeasureId());
                properties.put("measureUnit", Optional.ofNullable(mUnit).map(MeasureUnit::getShortName).orElse(null));
            }

            FieldFormat fieldFormat = getFieldFormatOrUnknown(entityField.getFieldFormatId(), entityField);
            properties.put("dataType", fieldFormat.getSystemDataType());
            properties.put(FIELD_FORMAT_FIELD, RecordMetadata.getFieldFormatMetadata(fieldFormat));

            // When the search format id equals the field format id the already resolved format is
            // reused instead of a second cache lookup; a fresh metadata map is still built for it.
            if (CommonUtils.isSame(entityField.getFieldFormatId(), entityField.getSearchFieldFormatId())) {
                properties.put("searchFieldFormat", RecordMetadata.getFieldFormatMetadata(fieldFormat));
            } else {
                FieldFormat searchFieldFormat = getFieldFormatOrUnknown(entityField.getSearchFieldFormatId(), entityField);
                properties.put("searchFieldFormat", RecordMetadata.getFieldFormatMetadata(searchFieldFormat));
            }

            // The default value is normalized against the main field format, never against the
            // search format.
            properties.put(DEFAULT_VALUE_FIELD, normalizeDefaultValue(entityField.getDefaultValue(), fieldFormat));
            properties.put("defaultGroup", entityField.getDefaultGroup());
            return properties;
        } catch (Exception e) {
            log.error("Failed to generate EntityField metadata for entityFieldId=" + entityField.getEntityFieldId(), e);
            throw new ServerException("Failed to build entityField metadata for entityFieldId=" + entityField.getEntityFieldId() + ": "
                    + ExceptionUtils.getCauseMessage(e));
        }
    }

    /**
     * A failing cache lookup is logged and answered with FieldFormat.UNKNOWN_FORMAT, so a bad
     * format id degrades the field instead of failing it.
     */
    FieldFormat getFieldFormatOrUnknown(Integer fieldFormatId, EntityField entityField) {
        try {
            return CacheManager.getInstance().getFieldFormat(fieldFormatId);
        } catch (Exception e) {
            String errorMessage =
                    "Failed get fieldFormat for entityFieldId=" + entityField.getEntityFieldId() + ": " + ExceptionUtils.getCauseMessage(e);
            log.error(errorMessage, e);
            return FieldFormat.UNKNOWN_FORMAT;
        }
    }

    /**
     * Returns Object because the result is either the original string or an entity id: a BUTTON
     * widget whose default is not numeric content, say a button short name, is replaced by that
     * button's id, while a numeric string is kept as is; empty input and lookup failures return
     * the input unchanged.
     */
    public static Object normalizeDefaultValue(String defaultValue, FieldFormat fieldFormat) {
        if (CommonUtils.isEmpty(defaultValue)) {
            return defaultValue;
        }

        try {
            if (WidgetType.BUTTON.equals(fieldFormat.getWidgetType()) && !CastUtils.isNumberContent(defaultValue)) {
                // в качестве defaultValue может выступать короткое имя кнопки на форме
                return CacheManager.getInstance().getEntityIdByShortName(EntityNameConstants.BUTTON, defaultValue);
            }
        } catch (Exception e) {
            log.error("Failed normalized defaultValue=" + defaultValue + " by fieldFormat=" + fieldFormat, e);
        }

        return defaultValue;
    }

    /**
     * On failure the error is logged and, unless this format's widget type is UNKNOWN, the build
     * is retried once with FieldFormat.UNKNOWN_FORMAT; a failing format whose widget type is
     * UNKNOWN has its exception rethrown.
     */
    public static Map<String, Object> getFieldFormatMetadata(FieldFormat fieldFormat) {
        try {
            Map<String, Object> properties = new LinkedHashMap<>();
            FFPatternType patternType = fieldFormat.getPatternType();
            String fieldStyle = getFieldStyle(fieldFormat);

            properties.put("id", fieldFormat.getFieldFormatId());
            properties.put("shortName", fieldFormat.getShortName());
            properties.put("style", fieldStyle);
            properties.put("patternType", patternType);
            properties.put("fillByVoice", fieldFormat.getFillByVoice());
            // The pattern is omitted when it is null or its lower-cased text contains "select ",
            // and what is sent is the localized pattern, not the raw one.
            if (fieldFormat.getPattern() != null && !fieldFormat.getPattern().toLowerCase().contains("select ")) {
                // Данную информацию скрываем на клиенте не сохраняя ее в метаданных
                properties.put("pattern", fieldFormat.getLocalizedPattern());
            }
            properties.put("regex", fieldFormat.getRegex());
            properties.put("placeholder", fieldFormat.getFieldMessage());
            if (patternType == FFPatternType.LOOKUP_LIST) {
                // Each lookup entry is encoded as one string, for example key "1" with value
                // "Open" becomes "1$>$>$Open".
                List<String> lookupList = new ArrayList<>();
                fieldFormat.getLocalizedLookupMap().forEach((k, v) -> {
                    lookupList.add(k + "$>$>$" + v);
                });
                properties.put("lookupList", lookupList);
            }else if (patternType == FFPatternType.LOOKUP_WITH_ICON
                    || WidgetType.COMBOBOX_WITH_ICON.equals(fieldFormat.getWidgetType())) {
                // Entries are joined into one string with "@#@" between them, for example
                // "a$>$>$x@#@b$>$>$y"; the value put into the map is the StringBuilder itself.
                Map<String, String> lookupMap = fieldFormat.getLookupMapWithIcon();
                StringBuilder lookupWithIcon = new StringBuilder();
                for (Map.Entry<String, String> entry : lookupMap.entrySet()) {
                    if (lookupWithIcon.length() > 0) lookupWithIcon.append("@#@");
                    lookupWithIcon.append(entry.getKey()).append("$>$>$").append(entry.getValue());
                }
                properties.put("lookupWithIcon", lookupWithIcon);
            }
            // A virtual join exposes its linked entity; a missing lookup view name only adds a
            // DANGER message to the context and the build continues.
            if (fieldFormat.isVirtualJoin()) {
                properties.put("linkedEntityTypeId", fieldFormat.getLookupEntityTypeId());
                properties.put("linkedEntityName", fieldFormat.getLookupEntity());
                if (fieldFormat.getLookupViewName() == null) {
                    ContextUtils.addMessage("Для формата поля " + fieldFormat.getFieldFormatId() + ": " + fieldFormat.getDisplayName()
                            + " не задан связанный экран (настройки отображения)", MessageType.DANGER);
                }
            }
            // For LOOKUP_ENTITY the linked keys are written again, and linkedDisplayId comes from
            // the linked entity's DETAILS display settings unless a lookup view overrides it
            // below.
            if (patternType == FFPatternType.LOOKUP_ENTITY) {
                properties.put("linkedEntityTypeId", fieldFormat.getLookupEntityTypeId());
                properties.put("linkedEntityName", fieldFormat.getLookupEntity());
                properties.put("linkedDisplayId",
                        SystemUtils.getDisplaySettingsIdByEntityTypeId(fieldFormat.getLookupEntityTypeId(), ViewType.DETAILS));

                // lookupField && lookupFieldDisplay
                properties.put("lookupField", fieldFormat.getLookupField());
                properties.put("lookupFieldDisplay", fieldFormat.getLookupFieldDisplay());
                properties.put("useLookupFieldMapping", fieldFormat.getUseLookupFieldMapping());
                properties.put("lookupFieldMapping", getFieldFormatLookupFieldMapping(fieldFormat));
            }else if (FieldStyle.BUTTON.getName().equalsIgnoreCase(fieldFormat.getFieldStyle())
                    && !CommonUtils.isEmpty(fieldFormat.getPattern())) {
                properties.put("button", new ButtonDTO(CacheManager.getInstance().getButtonByIdOrName(fieldFormat.getPattern())));
            }

            // Если связанное представление указано, то linkedViewName передавать на клиент
            if (fieldFormat.getLookupViewName() != null) {
                // Runs after the lookup-entity block, so a configured lookup view's display id
                // replaces linkedDisplayId set there.
                appendLinkedViewMetadata(properties, fieldFormat);
            }

            // Widget-specific properties are added last, so they can overwrite any key set above.
            if (fieldFormat.getWidgetType() != null) {
                // управление свойствами формата поля переносим в класс WidgetTypeFieldFormatMetaDataConstructor
                appendFieldFormatMetadataByWidgetType(properties, fieldFormat);
            }

            return properties;
        } catch (Exception e) {
            String errorMessage = "Failed build fieldFormat metadata for " + fieldFormat.getFieldFormatId() + ": "
                    + ExceptionUtils.getCauseMessage(e);
            log.error(errorMessage, e);

            if (!WidgetType.UNKNOWN.equals(fieldFormat.getWidgetType())) {
                return getFieldFormatMetadata(FieldFormat.UNKNOWN_FORMAT);
            }
            throw e;
        }
    }

    /**
     * Returns an empty map when no mapping is configured; otherwise keeps only pairs whose record
     * side is neither a code line nor numeric content and whose lookup side exists on the lookup
     * entity, with both names converted to system case.
     */
    private static Map<String, String> getFieldFormatLookupFieldMapping(FieldFormat fieldFormat) {
        if (MapUtils.isEmpty(fieldFormat.getLookupFieldMapping())) {
            return Collections.emptyMap();
        }

        Map<String, String> mapping = new HashMap<>();
        // The lookup entity description is fetched once and reused for every mapping entry.
        EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(fieldFormat.getLookupEntity());
        fieldFormat.getLookupFieldMapping().forEach((recordField, lookupField) -> {
            boolean isPhysicalField = !CodeExecutorUtils.isCodeLine(recordField) && !CastUtils.isNumberContent(recordField);

            if (isPhysicalField) {
                if (lookupEntityDescription.hasField(lookupField)) {
                    mapping.put(CommonUtils.toSystemCase(recordField), CommonUtils.toSystemCase(lookupField));
                }
            }
        });
        return mapping;
    }

    /**
     * The null check repeats the caller's guard so this helper is also safe to call on its own;
     * the work is delegated to WidgetTypeFieldFormatMetaDataConstructor.
     */
    private static void appendFieldFormatMetadataByWidgetType(Map<String, Object> properties, FieldFormat fieldFormat) {
        WidgetType widgetType = fieldFormat.getWidgetType();
        if (widgetType == null) {
            return;
        }

        WidgetTypeFieldFormatMetaDataConstructor.construct(widgetType, properties, fieldFormat);
    }

    /**
     * A failing display lookup is only logged; if getDisplayDescription throws, none of the three
     * linked-view keys are added.
     */
    private static void appendLinkedViewMetadata(Map<String, Object> properties, FieldFormat fieldFormat) {
        if (fieldFormat == null || CommonUtils.isEmpty(fieldFormat.getLookupViewName())) {
            return;
        }

        try {
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(fieldFormat.getLookupViewName());
            properties.put("linkedViewName", fieldFormat.getLookupViewName());
            properties.put("linkedDisplayType", displayDescription.getViewType());
            properties.put("linkedDisplayId", displayDescription.getDisplayId());
        } catch (Exception e) {
            log.error("Failed get lookupViewName metadata for fieldFormat " +
                    fieldFormat.getFieldFormatId() + ", lookupViewName=" + fieldFormat.getLookupViewName(), e);
        }
    }

    /**
     * Precedence is: explicit field style, then data type (INTEGER to number, DOUBLE to float,
     * date/time types to datetime, BOOLEAN to checkbox), then pattern type name, then BIGINT to
     * number, else text; for example a BIGINT format with a pattern type gets the pattern name,
     * not number.
     */
    public static String getFieldStyle(FieldFormat fFormat) {
        if (fFormat == null) {
            return "text";
        }
        if (fFormat.getFieldStyle() != null) {
            return fFormat.getFieldStyle();
        }

        SystemDataType sDataType = fFormat.getSystemDataType();
        FFPatternType patternType = fFormat.getPatternType();

        if (SystemDataType.INTEGER == sDataType) {
            return "number";
        } else if (SystemDataType.DOUBLE == sDataType) {
            return "float";
        } else if (SystemDataType.DATE == sDataType || SystemDataType.DATETIME == sDataType || SystemDataType.TIME == sDataType) {
            return "datetime";
        } else if (SystemDataType.BOOLEAN == sDataType) {
            return "checkbox";
        }

        if (patternType != null) {
            return patternType.getName();
        }

        if (SystemDataType.BIGINT == sDataType) {
            return "number";
        }

        return "text";
    }

    /**
     * Unlike entity-field metadata, this map carries no search format, dataType or tooltip, and
     * its default may come from the current display's saved search values.
     */
    public static Map<String, Object> getSearchFieldProperties(SearchField searchField) {
        Map<String, Object> properties = new LinkedHashMap<>();

        properties.put("fieldName", searchField.getFieldName());
        properties.put("searchFieldId", searchField.getSearchFieldId());
        properties.put(LABEL_FIELD, LocalizationService.getInstance().getLocalizedName(searchField));
        properties.put("isArray", searchField.isArray());
        properties.put(IS_ACTIVE_FIELD, searchField.isActive());
        properties.put(IS_VISIBLE_FIELD, searchField.isVisible());
        properties.put(IS_READ_ONLY_FIELD, searchField.isReadOnly());
        properties.put(IS_REQUIRED_FIELD, searchField.isRequired());
        properties.put("isRecalculatable", searchField.isRecalculatable());

        FieldFormat fieldFormat = searchField.getFieldFormat();

        Object defaultValue = getSearchFieldDefaultValue(searchField);
        properties.put(DEFAULT_VALUE_FIELD, defaultValue);
        // For formats with a display value the default is replaced by key-value strings; if that
        // conversion fails the default becomes null.
        if (defaultValue != null) {
            if (fieldFormat.hasDisplayValue()) {
                properties.put(DEFAULT_VALUE_FIELD, getKeyValueDefaultValue(defaultValue, fieldFormat));
            }
        }

        properties.put(FIELD_FORMAT_FIELD, RecordMetadata.getFieldFormatMetadata(fieldFormat));

        return properties;
    }

    /**
     * When the display has saved search values, the value stored for this field name is used even
     * if it is null; the search field's own default is used only when no saved values exist.
     */
    private static Object getSearchFieldDefaultValue(SearchField searchField) {
        Optional<DisplaySearchFields> displaySearchFields = ContextUtils.getDisplaySearchFields(searchField.getDisplayId());
        if (displaySearchFields.isPresent()) {
            return displaySearchFields.get().getSearchFieldValues().get(searchField.getFieldName());
        } else {
            return searchField.getDefaultValue();
        }
    }

    /**
     * A collection default yields a list with one key-value string per element, any other value a
     * single string; errors are logged and null is returned.
     */
    private static Object getKeyValueDefaultValue(Object defaultValue, FieldFormat fieldFormat) {
        try {
            if (defaultValue instanceof Collection) {
                return CastUtils.getStringArray(defaultValue).stream()
                        .map(s -> Server2ClientConverter.getKeyValueString(s, fieldFormat.getLookupValueDisplay(s)))
                        .collect(Collectors.toList());
            }

            Object defaultDisplayValue = fieldFormat.getLookupValueDisplay(defaultValue);
            return Server2ClientConverter.getKeyValueString(defaultValue, defaultDisplayValue);
        } catch (Exception e) {
            log.error("Failed calculate getKeyValueString for default value=" + defaultValue + " and fieldFormatId=" + fieldFormat.getFieldFormatId(), e);
        }

        return null;
    }

    /**
     * A null step leaves the metadata unchanged; otherwise each field's entityFieldId is read from
     * its property map and a non-empty access record overrides visibility, read-only and required,
     * leaving isActive and the rest as built.
     */
    public void updateFieldAccessProperties(Integer workflowStepId) {
        if (workflowStepId == null) {
            return;
        }

        this.fields.values().forEach(properties -> {
            Integer entityFieldId = CastUtils.getIntegerValue(properties.get("entityFieldId"));
            EntityFieldAccess entityFieldAccess = CacheManager.getInstance().getEntityFieldAccess(entityFieldId, workflowStepId);
            if (!entityFieldAccess.isEmpty()) {
                properties.put(IS_VISIBLE_FIELD, entityFieldAccess.isVisible());
                properties.put(IS_READ_ONLY_FIELD, entityFieldAccess.isReadOnly());
                properties.put(IS_REQUIRED_FIELD, entityFieldAccess.isRequired());
            }
        });
    }

    /**
     * Returns an empty map when either id is null; otherwise only fields with a non-empty access
     * record appear, keyed by field name, each with an inner HashMap whose iteration order is
     * unspecified.
     */
    public static Map<String, Map<String, Object>> getFieldAccess(Integer entityTypeId, Integer workflowStepId) {
        if (workflowStepId == null || entityTypeId == null) {
            return Collections.emptyMap();
        }

        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        entityDescription.getFieldList().values().forEach(entityField -> {
            EntityFieldAccess entityFieldAccess = CacheManager.getInstance().getEntityFieldAccess(entityField.getEntityFieldId(), workflowStepId);
            if (!entityFieldAccess.isEmpty()) {
                Map<String, Object> properties = new HashMap<>();
                properties.put(IS_VISIBLE_FIELD, entityFieldAccess.isVisible());
                properties.put(IS_READ_ONLY_FIELD, entityFieldAccess.isReadOnly());
                properties.put(IS_REQUIRED_FIELD, entityFieldAccess.isRequired());
                result.put(entityField.getFieldName(), properties);
            }
        });
        return result;
    }
}
