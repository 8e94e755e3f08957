/*
 * Runs as the save and delete hooks of the FIELDFORMAT system table. Before an insert or update,
 * beforeSave keeps the newer widget fields (widgetType, widgetStyle) and the older ones
 * (fieldStyle, patternType) in step and derives fieldType and defaults from the lookup entity or
 * the linked display. Validators then run that either throw ValidationException to reject the save
 * or add warnings to the context. After the save, the lookup query is compiled as a Java script. A
 * delete is refused for built-in formats and for formats still referenced by other tables. The
 * validators read values that beforeSave fills in, so beforeSave must run first.
 */
package ru.ip.server.logic.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logic.fieldformat.FFPatternType;
import ru.ip.server.logic.fieldformat.FieldStyle;
import ru.ip.server.logic.fieldformat.MinMAxFieldFormatValidatorEnum;
import ru.ip.server.logic.fieldformat.WidgetStyle;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.logic.fieldformat.WidgetTypeUtils;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.FieldFormatUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

/**
 * The class has no instance state: every hook works only on the EntityDTO it is given, and all the
 * constants are record field names.
 */
@SystemTableName(name = "FIELDFORMAT")
public class FieldFormatSystemLogic implements SystemLogicInterface {

    /**
     * Most names match the constant, but some differ, such as PLACEHOLDER_FIELD to "fieldMessage",
     * BUTTON_FIELD to "buttonShortName", and the snake_case min_value, max_value and use_html.
     */
    public final static String FIELD_FORMAT_ID = "fieldFormatId";
    public final static String PATTERN_TYPE_FIELD = "patternType";
    public final static String PATTERN_FIELD = "pattern";
    public final static String FIELD_TYPE_FIELD = "fieldType";
    public final static String FIELD_STYLE_FIELD = "fieldStyle";
    public final static String LOOKUP_ENTITY_FIELD = "lookupEntity";
    public final static String LOOKUP_FIELD_FIELD = "lookupField";
    public final static String LOOKUP_FIELD_DISPLAY_FIELD = "lookupFieldDisplay";
    public final static String LOOKUP_FIELD_ICON_FIELD = "lookupFieldIcon";
    public final static String LOOKUP_VIEW_NAME_FIELD = "lookupViewName";
    public final static String LOOKUP_QUERY_FIELD = "lookupQuery";
    public final static String LOOKUP_ORDER_FIELD = "lookupOrder";
    public final static String REGEX_FIELD = "regex";
    public final static String PLACEHOLDER_FIELD = "fieldMessage";
    public final static String WIDGET_TYPE_FIELD = "widgetType";
    public final static String WIDGET_STYLE_FIELD = "widgetStyle";
    public final static String CAN_ADD_FIELD = "canAdd";
    public final static String CAN_DRILL_DOWN = "canDrillDown";
    public final static String IN_NEW_TAB_FIELD = "newTab";
    public final static String IS_SEARCHABLE = "isSearchable";
    public final static String SEPARATE_THOUSANDS_FIELD = "separateThousands";
    public final static String DECIMAL_PLACES_FIELD = "decimalPlaces";
    public final static String MIN_VALUE_FIELD = "min_value";
    public final static String MAX_VALUE_FIELD = "max_value";
    public final static String LOOKUP_FIELD_GROUP = "lookupFieldGroup";
    public final static String USE_LOOKUP_FIELD_MAPPING = "useLookupFieldMapping";
    public final static String LOOKUP_FIELD_MAPPING = "lookupFieldMapping";
    public final static String BUTTON_FIELD = "buttonShortName";
    public final static String USE_HTML = "use_html";

    @Override
    public void beforeInsert(EntityDTO currentRecord) {
        // Normalization comes first because the checks after it read widgetType, fieldType,
        // lookupField and fieldStyle as beforeSave leaves them.
        beforeSave(currentRecord);
        validateFieldFormatIsNotLookupForTextType(currentRecord);
        validateLookupFieldNonUniqueValues(currentRecord);
        validateAutocompleteTreeFieldFormat(currentRecord);
        // The min/max check runs after normalization, so it sees the final fieldType, for example
        // INTEGER for calendar and rating widgets.
        MinMAxFieldFormatValidatorEnum.validate(currentRecord);
        // For a button widget, a non-empty buttonShortName is copied into pattern. An empty one
        // leaves pattern as it was.
        if ("button".equalsIgnoreCase(currentRecord.getAsString(WIDGET_TYPE_FIELD))
                && !CommonUtils.isEmpty(currentRecord.getAsString(BUTTON_FIELD))) {
            currentRecord.set(PATTERN_FIELD, currentRecord.getAsString(BUTTON_FIELD));
        }
    }

    @Override
    public void afterInsert(EntityDTO currentRecord) {
        // Runs after the record is stored. The script check is given the record's table name and
        // key value.
        validateLookupQuery(currentRecord);
    }

    @Override
    public void beforeUpdate(EntityDTO currentRecord, EntityDTO oldRecord) {
        // Rejects built-in formats before beforeSave can change the record. isSystemFormat treats
        // any id below 10 as built-in.
        ValidationUtils.validateTrue(!isSystemFormat(currentRecord), "Формат поля не может быть изменен, т.к. является системным.");
        beforeSave(currentRecord);
        validateFieldFormatIsNotLookupForTextType(currentRecord);
        // Only the update path runs this check, because it looks up ENTITYFIELD rows whose
        // searchFieldFormatId equals this record's key.
        validateFieldFormatIfUsedAsSearch(currentRecord);
        validateLookupFieldNonUniqueValues(currentRecord);
        validateAutocompleteTreeFieldFormat(currentRecord);
        MinMAxFieldFormatValidatorEnum.validate(currentRecord);
        if ("button".equalsIgnoreCase(currentRecord.getAsString(WIDGET_TYPE_FIELD))
                && !CommonUtils.isEmpty(currentRecord.getAsString(BUTTON_FIELD))) {
            currentRecord.set(PATTERN_FIELD, currentRecord.getAsString(BUTTON_FIELD));
        }
    }

    @Override
    public void afterUpdate(EntityDTO currentRecord, EntityDTO oldRecord) {
        // The lookup query is checked again on every update through the same method used after
        // insert.
        afterInsert(currentRecord);
    }

    /**
     * Fills and reconciles the derived fields. If widgetType is missing, it is first taken from
     * the older fieldStyle. The older fields are then rewritten from widgetType. Finally,
     * fieldStyle, fieldType and lookup defaults are set for each pattern type.
     */
    private void beforeSave(EntityDTO currentRecord) {
        if (currentRecord.isFieldEmpty(WIDGET_TYPE_FIELD)) {
            // Only legacy records without a widgetType reach this, so an explicit widgetType is
            // never replaced from fieldStyle.
            setNewStyleFields(currentRecord);
        }
        // Runs on every save, so fieldStyle and patternType always follow the current widgetType
        // whenever the widget type is known.
        setOldStyleFieldsByWidgetType(currentRecord);
        WidgetType widgetType = WidgetType.fromString(currentRecord.getAsString(WIDGET_TYPE_FIELD));
        // Forces INTEGER here, but a pattern-type branch below can still overwrite fieldType, for
        // example LOOKUP_ENTITY copies it from the lookup field.
        if (WidgetType.CALENDAR.equals(widgetType) || WidgetType.RATING.equals(widgetType)) {
            currentRecord.set(FIELD_TYPE_FIELD, SystemDataType.INTEGER.getDataType());
        }
        // fieldStyle is read before the LOOKUP_ENTITY branch applies its own default, so the
        // autocomplete-grid check below sees the style as setOldStyleFieldsByWidgetType left it.
        final String fieldStyle = currentRecord.getAsString(FIELD_STYLE_FIELD);
        String lookupEntity = currentRecord.getAsString(LOOKUP_ENTITY_FIELD);
        FFPatternType patternType = FFPatternType.fromString(currentRecord.getAsString(PATTERN_TYPE_FIELD));
        // With an empty or unknown pattern type the method stops here. The lookup-field case
        // normalization and the mapping check at the end are then skipped too.
        if (patternType == null) {
            return;
        }
        if (patternType == FFPatternType.LOOKUP_ENTITY) {
            if (CommonUtils.isEmpty(lookupEntity)) {
                throw new ValidationException("Lookup Entity can not be NULL");
            }
            // The lookup entity name is resolved inside the record's own workspace, so the same
            // name can point to different entities in different workspaces.
            Integer lookupEntityTypeId = CacheManager.getInstance().getEntityTypeId(currentRecord.getAsInteger(FieldNameConstants.WORKSPACE_ID), lookupEntity);
            if (CommonUtils.isEmpty(lookupEntityTypeId)) {
                throw new ValidationException("Lookup Entity '" + lookupEntity + "' not found");
            }
            EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(lookupEntityTypeId);
            // An empty lookupField defaults to the lookup entity's key field. The next call throws
            // if the named field does not exist in that entity.
            currentRecord.setIfEmpty(LOOKUP_FIELD_FIELD, lookupEntityDescription.getKeyFieldName());
            EntityField lookupField = lookupEntityDescription.getEntityFieldOrThrowException(currentRecord.getAsString(LOOKUP_FIELD_FIELD));
            // The format takes its data type from the lookup field, replacing any value set
            // earlier, including the INTEGER set for calendar and rating widgets.
            currentRecord.set(FIELD_TYPE_FIELD, lookupField.getFieldType());
            // The default display name joins the entity's display name and table name. For
            // example, "Clients" and "CLIENT" give "Clients (CLIENT)".
            currentRecord.setIfEmpty(FieldNameConstants.DISPLAY_NAME, lookupEntityDescription.getDisplayName() + " (" + lookupEntityDescription.getTableName() + ")");
            currentRecord.setIfEmpty(FIELD_STYLE_FIELD, FieldStyle.AUTOCOMPLETE.getName());
            currentRecord.setIfEmpty(LOOKUP_FIELD_FIELD, lookupEntityDescription.getKeyFieldName());
            // This check may only add a warning. It never rejects the save.
            checkLookupQueryByPartitionField(currentRecord, lookupEntityDescription);
            // An autocomplete grid needs a linked display, and that display's table must match
            // lookupEntity, compared without regard to case.
            if (FieldStyle.AUTOCOMPLETE_GRID.getName().equalsIgnoreCase(fieldStyle)) {
                validateLookupViewName(currentRecord);
                DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(currentRecord.getAsString(LOOKUP_VIEW_NAME_FIELD));
                if (!lookupEntity.equalsIgnoreCase(displayDescription.getTableName())) {
                    throw new ValidationException("Таблица '" + displayDescription.getTableName() + "' настроек отображения " + displayDescription.getViewName() + " не соответствует таблице '" + lookupEntity + "' в формате поля");
                }
            }
        } else if (patternType == FFPatternType.LOOKUP_LIST) {
            // A plain list must keep its values in pattern. The parsed map's values are checked
            // against the declared fieldType.
            currentRecord.setIfEmpty(FIELD_STYLE_FIELD, FieldStyle.COMBOBOX.getName());
            ValidationUtils.validateNotEmpty(currentRecord.getAsString(PATTERN_FIELD), "Укажите значения выпадающего списка в поле pattern");
            final Map<String, String> valuesMap = FieldFormatUtils.parseLookupListValues(currentRecord.getAsString(PATTERN_FIELD));
            FieldFormatUtils.validateLookupListValuesTypes(valuesMap, SystemDataType.fromString(currentRecord.getAsString(FIELD_TYPE_FIELD)));
        } else if (patternType == FFPatternType.LOOKUP_WITH_ICON) {
            // The icon list defaults to the icon combobox style. Its values are parsed and
            // type-checked the same way as a plain list.
            currentRecord.setIfEmpty(FIELD_STYLE_FIELD, FieldStyle.COMBOBOX_WITH_ICON.getName());
            final Map<String, String> valuesMap = FieldFormatUtils.parseLookupListValues(currentRecord.getAsString(PATTERN_FIELD));
            FieldFormatUtils.validateLookupListValuesTypes(valuesMap, SystemDataType.fromString(currentRecord.getAsString(FIELD_TYPE_FIELD)));
        } else if (patternType == FFPatternType.COMMENT_LIST) {
            // Comment and attachment lists always overwrite both style and type, whatever the
            // record held before.
            currentRecord.set(FIELD_STYLE_FIELD, FieldStyle.COMMENT_LIST.getName());
            currentRecord.set(FIELD_TYPE_FIELD, SystemDataType.VIRTUAL.getDataType());
        } else if (patternType == FFPatternType.ATTACHMENT_LIST) {
            currentRecord.set(FIELD_STYLE_FIELD, FieldStyle.ATTACHMENT_LIST.getName());
            currentRecord.set(FIELD_TYPE_FIELD, SystemDataType.VIRTUAL.getDataType());
        } else if (patternType.isVirtualJoinType()) {
            validateLookupViewName(currentRecord);
            DisplayDescription displayDescription = CacheManager.getInstance().getDisplayDescription(currentRecord.getAsString(LOOKUP_VIEW_NAME_FIELD));
            if (displayDescription.getHierarchyField() != null) {
                currentRecord.set(FIELD_STYLE_FIELD, FieldStyle.SUBGRID_TREE.getName());
            } else
            if (displayDescription.getViewType() == ViewType.BAR_CHART) {
                currentRecord.set(FIELD_STYLE_FIELD, FieldStyle.BARCHART.getName());
            } else
            if (displayDescription.getViewType() == ViewType.PIE_CHART) {
                currentRecord.set(FIELD_STYLE_FIELD, FieldStyle.PIECHART.getName());
            } else {
                currentRecord.set(FIELD_STYLE_FIELD, FieldStyle.SUBGRID.getName());
            }
            // A collapsed subgrid is typed STRING. Every other virtual join is typed VIRTUAL.
            if (WidgetType.SUBGRID_COLLAPSED.equals(widgetType)) {
                currentRecord.set(FIELD_TYPE_FIELD, SystemDataType.STRING.getDataType());
            } else {
                currentRecord.set(FIELD_TYPE_FIELD, SystemDataType.VIRTUAL.getDataType());
            }
        }
        // Lookup field names are stored in system case, so later lookups by field name match
        // regardless of the case the user typed.
        currentRecord.set(LOOKUP_FIELD_FIELD, CommonUtils.toSystemCase(currentRecord.getAsString(LOOKUP_FIELD_FIELD)));
        currentRecord.set(LOOKUP_FIELD_DISPLAY_FIELD, CommonUtils.toSystemCase(currentRecord.getAsString(LOOKUP_FIELD_DISPLAY_FIELD)));
        // The mapping is checked only when the useLookupFieldMapping flag is set. A missing flag
        // counts as false.
        if (currentRecord.getAsBooleanNullSub(USE_LOOKUP_FIELD_MAPPING, false)) {
            Map<String, String> lookupMapping = FieldFormatUtils.parseLookupListValues(currentRecord.getAsString(LOOKUP_FIELD_MAPPING));
            validateLookupFieldMapping(currentRecord.getId(), lookupMapping);
        }
    }

    /**
     * Applies only to partitioned lookup entities. It adds a warning when neither lookupQuery nor
     * lookupFieldMapping contains the partition field name. The check is a case-insensitive
     * substring test, so a partition field "REGION_ID" is satisfied by a query containing
     * "region_id = 5".
     */
    private void checkLookupQueryByPartitionField(EntityDTO fieldFormatDTO, EntityDescription lookupEntityDescription) {
        if (!lookupEntityDescription.isPartitioned()) {
            return;
        }
        String lookupPartitionFieldName = lookupEntityDescription.getPartitionField().getFieldName();
        String lookupQuery = fieldFormatDTO.getAsString(LOOKUP_QUERY_FIELD);
        String lookupMapping = fieldFormatDTO.getAsString(LOOKUP_FIELD_MAPPING);
        boolean isLookupQueryByPartition = lookupQuery != null && lookupQuery.toLowerCase().contains(lookupPartitionFieldName.toLowerCase());
        boolean isLookupMappingByPartition = lookupMapping != null && lookupMapping.toLowerCase().contains(lookupPartitionFieldName.toLowerCase());
        if (!isLookupQueryByPartition && !isLookupMappingByPartition) {
            ContextUtils.addMessage("Для повышения скорости выборки из таблицы " + lookupEntityDescription.getTableName() +
                    " добавьте условие по партиционированному полю  " + lookupPartitionFieldName + ".",
                    MessageType.WARNING
            );
        }
    }

    /**
     * Метод для заполнения виджета для старых форматов полей (для обратной совместитмости)
     */
    private void setNewStyleFields(EntityDTO fieldFormatDTO) {
        // Returns when widgetType is already set, so existing widget settings are never
        // overwritten.
        if (!fieldFormatDTO.isFieldEmpty(WIDGET_TYPE_FIELD)){
            return;
        }
        // An empty or unrecognized fieldStyle gives an empty Optional, and then no widget field is
        // set.
        FieldStyle.fromString(fieldFormatDTO.getAsString(FIELD_STYLE_FIELD))
                .ifPresent(fieldStyle -> {
                    String pattern = fieldFormatDTO.getAsString(PATTERN_FIELD);
                    String lookupEntity = fieldFormatDTO.getAsString(LOOKUP_ENTITY_FIELD);
                    // All autocomplete-style legacy values map to the AUTOCOMPLETE widget. They
                    // differ only in the canAdd, canDrillDown and isSearchable flags they set.
                    if (fieldStyle == FieldStyle.AUTOCOMPLETE) {
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.AUTOCOMPLETE.getName());
                        fieldFormatDTO.set(CAN_DRILL_DOWN, true);
                    } else if (fieldStyle == FieldStyle.AUTOCOMPLETE_GRID) {
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.AUTOCOMPLETE.getName());
                        fieldFormatDTO.set(CAN_DRILL_DOWN, true);
                        fieldFormatDTO.set(IS_SEARCHABLE, true);
                    } else if (fieldStyle == FieldStyle.AUTOCOMPLETE_TREE) {
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.AUTOCOMPLETE.getName());
                        fieldFormatDTO.set(CAN_DRILL_DOWN, true);
                        fieldFormatDTO.set(IS_SEARCHABLE, true);
                    } else if (fieldStyle == FieldStyle.NO_GLASS_AUTOCOMPLETE) {
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.AUTOCOMPLETE.getName());
                        fieldFormatDTO.set(CAN_DRILL_DOWN, false);
                        fieldFormatDTO.set(IS_SEARCHABLE, true);
                    } else if (fieldStyle == FieldStyle.ADDABLE_AUTOCOMPLETE) {
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.AUTOCOMPLETE.getName());
                        fieldFormatDTO.set(CAN_ADD_FIELD, true);
                        fieldFormatDTO.set(CAN_DRILL_DOWN, false);
                        fieldFormatDTO.set(IS_SEARCHABLE, true);
                    } else if (fieldStyle == FieldStyle.SUBGRID) {
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.SUBGRID.getName());
                    } else if (fieldStyle == FieldStyle.COMBOBOX) {
                        // A legacy combobox that has a lookup entity becomes an autocomplete
                        // widget. Without a lookup entity it stays a plain combobox.
                        if(!CommonUtils.isEmpty(lookupEntity)) {
                            fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.AUTOCOMPLETE.getName());
                        } else {
                            fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.COMBOBOX.getName());
                        }
                        fieldFormatDTO.set(CAN_ADD_FIELD, false);
                    } else if (fieldStyle == FieldStyle.ADDABLE_COMBOBOX) {
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.AUTOCOMPLETE.getName());
                        fieldFormatDTO.set(CAN_ADD_FIELD, true);
                        fieldFormatDTO.set(IS_SEARCHABLE, false);
                    } else if (fieldStyle == FieldStyle.COMBOBOX_WITH_ICON) {
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.COMBOBOX_WITH_ICON.getName());
                    } else if (fieldStyle == FieldStyle.BUTTON) {
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.BUTTON.getName());
                    } else if (fieldStyle == FieldStyle.CONCATENATION) {
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.CONCATENATION.getName());
                    } else if (fieldStyle == FieldStyle.CHECKBOX) {
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.CHECKBOX.getName());
                    } else if (fieldStyle == FieldStyle.CHECKBOX_LIST_VERTICAL) {
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.CHECKBOX_LIST.getName());
                        fieldFormatDTO.set(WIDGET_STYLE_FIELD, WidgetStyle.VERTICAL.getName());
                    } else if (fieldStyle == FieldStyle.CHECKBOX_LIST_HORIZONTAL) {
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.CHECKBOX_LIST.getName());
                        fieldFormatDTO.set(WIDGET_STYLE_FIELD, WidgetStyle.HORIZONTAL.getName());
                    } else if (fieldStyle == FieldStyle.RADIO_LIST_VERTICAL) {
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.RADIO_LIST.getName());
                        fieldFormatDTO.set(WIDGET_STYLE_FIELD, WidgetStyle.VERTICAL.getName());
                    } else if (fieldStyle == FieldStyle.RADIO_LIST_HORIZONTAL) {
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.RADIO_LIST.getName());
                        fieldFormatDTO.set(WIDGET_STYLE_FIELD, WidgetStyle.HORIZONTAL.getName());
                    } else if (fieldStyle == FieldStyle.TEXTAREA) {
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.TEXT.getName());
                        fieldFormatDTO.set(WIDGET_STYLE_FIELD, WidgetStyle.PLAINT_TEXT.getName());
                    } else if (FieldStyle.CODE.equals(fieldStyle)) {
                        // For code and rich-text styles, the widget style is read back from
                        // pattern, the same field setOldStyleFieldsByWidgetType writes the style
                        // name into.
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.TEXT.getName());
                        fieldFormatDTO.set(WIDGET_STYLE_FIELD, WidgetStyle.fromString(pattern));
                    } else if (FieldStyle.RICHTEXT.equals(fieldStyle)) {
                        fieldFormatDTO.set(WIDGET_TYPE_FIELD, WidgetType.TEXT.getName());
                        fieldFormatDTO.set(WIDGET_STYLE_FIELD, WidgetStyle.fromString(pattern));
                    }
                });
    }

    private void validateLookupViewName(EntityDTO fieldFormatDTO) {
        // Throws when no display is linked. The message uses the field's caption from the
        // FIELDFORMAT table description.
        if (fieldFormatDTO.isFieldEmpty("lookupViewName")) {
            throw new ValidationException("Укажите настройки отображения в поле " + EntityTypeUtils.getFieldCaption("FIELDFORMAT", "lookupViewName"));
        }
    }

    private void validateLookupQuery(EntityDTO currentRecord) {
        // Wraps the query in the statement String __query = <query>, with carriage returns,
        // newlines and tabs turned into spaces so it stays on one line. The script declares an
        // EntityDTO variable under the RECORD name so the query can refer to the current record.
        if (!CommonUtils.isEmpty(currentRecord.getAsString("lookupQuery"))) {
            JavaCodeValidator.builtClassAndValidateScript(
                    String.class.getSimpleName() + " __query = " +
                            currentRecord.getAsString(LOOKUP_QUERY_FIELD).replace("\r", " ").replace("\n", " ").replace("\t", " "),
                    currentRecord.getTableName(),
                    currentRecord.getKeyValue(),
                    LOOKUP_QUERY_FIELD,
                    String.class.getSimpleName(),
                    "__query",
                    EntityDTO.class.getSimpleName()
                            + " " + CodeExecutorConstants.RECORD
            );
        }
    }

    @Override
    public void beforeDelete(EntityDTO entityDTO) {
        // Built-in formats are refused first. Each relation check then throws on the first table
        // that still references this id, in the order of the lines below.
        ValidationUtils.validateTrue(!isSystemFormat(entityDTO), "Формат поля не может быть удален, т.к. является системным.");
        //Проверяем, ссылаются ли на формат записи других таблиц
        validateRelations("ENTITYFIELD", "fieldFormatId", entityDTO.getId());
        // ENTITYFIELD is checked twice because a format can be referenced either as a field's
        // format or as its search format.
        validateRelations("ENTITYFIELD", "searchFieldFormatId", entityDTO.getId());
        validateRelations("DisplaySearchField", "fieldFormatId", entityDTO.getId());
        validateRelations("DASHBOARDFIELD", "fieldFormatId", entityDTO.getId());
    }

    /**
     * Formats with an id below 10 count as built-in and can be neither updated nor deleted.
     */
    private Boolean isSystemFormat(EntityDTO entityDTO) {
        // Зашитые форматы полей берём все, у которых Id < 10.
        return entityDTO.getId() < 10;
    }

    void validateRelations(String refTableName, String refFieldName, Integer ffId) {
        final String HAS_REF_OBJECTS_MSG = "Формат поля не может быть удален, т.к. на него ссылается записи в таблице %s с номерами %s";

        // If any ids are found, the exception lists them joined with commas, so ids 3 and 7 appear
        // as "3, 7".
        List<Integer> relatedIds = ValidationUtils.getReferencedIds(refTableName, refFieldName, ffId);
        if (!CommonUtils.isEmpty(relatedIds)) {
            throw new ValidationException(String.format(HAS_REF_OBJECTS_MSG, refTableName, CommonUtils.join(relatedIds, ", ")));
        }
    }

    private void validateFieldFormatIsNotLookupForTextType(EntityDTO fieldFormatDTO) {
        FFPatternType patternType = FFPatternType.fromString(fieldFormatDTO.getAsString(PATTERN_TYPE_FIELD));
        // Lookup pattern types cannot be combined with the TEXT data type. A null pattern type
        // passes this check.
        if (patternType != null && patternType.isLookupType() && SystemDataType.fromString(fieldFormatDTO.getAsString(FIELD_TYPE_FIELD)).equals(SystemDataType.TEXT)) {
            throw new ValidationException("Нельзя создать формат поля типа 'текст' с шаблоном 'lookup'.");
        }
    }

    /**
     * Проверим формат поля на использоваание в полях как формат поля поиска(searchFieldFormatID).
     */
    private void validateFieldFormatIfUsedAsSearch(EntityDTO currentRecord) {
        // если явно запретили проверку, то ничего не проверяем
        if (ContextUtils.getBooleanEnvVar("__skipEntityValidation", false)) {
            // The environment variable __skipEntityValidation turns this check off completely.
            return;
        }

        //Проверим выражение на использование в себе перемнной record или record.getField()
        if (checkForRecordInQuery(currentRecord)) {
            // Теперь надо проверить использование формата поля в полоях как формат поля для поиска.
            List<EntityDTO> affectedFields = QueryUtils.getRecordList("ENTITYFIELD", "searchFieldFormatId = " + currentRecord.getKeyValue());
            // Lists the key values of every ENTITYFIELD row that uses this format as its search
            // format, so the user can see which fields block the change.
            if (!affectedFields.isEmpty()) {
                throw new ValidationException(String.format(
                        "В форматах полей, которые используются как форматы поля поиска, нельзя использовать переменную record в поле 'Запрос'. Данный формат поля используется как формат поля для поиска в полях [%s].",
                        affectedFields.stream().map(f -> f.getKeyValue().toString()).collect(Collectors.joining(", "))
                ));
            }
        }
    }

    /**
     * Returns true only when fieldType is not VIRTUAL and lookupQuery is non-empty and contains
     * the RECORD variable name as a plain substring.
     */
    public static boolean checkForRecordInQuery(EntityDTO fieldFormatRecord) {
        SystemDataType fieldDataType = SystemDataType.fromString(fieldFormatRecord.getAsString(FIELD_TYPE_FIELD));
        if (!fieldDataType.equals(SystemDataType.VIRTUAL) && !CommonUtils.isEmpty(fieldFormatRecord.getAsString(LOOKUP_QUERY_FIELD))) {
            return fieldFormatRecord.getAsString(LOOKUP_QUERY_FIELD).contains(CodeExecutorVariable.RECORD.getVarName());
        }
        return false;
    }

    /**
     * Формат поля задан с типом "в виде дерева", дополнительно валидируем ,что
     * 1) Указан линкованный экран (display name)
     * 2) По которому есть поле иерархии в исожном типе данных
     * 3) Тип этого поля точно соотвтствует типу данных, который возвращает формат поля.
     * <p>
     * 4) Исходный тип не может быть parameterized sql query (например, entity в роли ссылочных значений).
     */
    public static void validateAutocompleteTreeFieldFormat(EntityDTO fieldFormatRecord) {
        // проверяем только формат поля в виде дерева
        if (Boolean.FALSE.equals(WidgetType.AUTOCOMPLETE_TREE.equals(WidgetType.fromString(fieldFormatRecord.getAsString(WIDGET_TYPE_FIELD))))) {
            // Only AUTOCOMPLETE_TREE widgets are checked. Boolean.FALSE.equals on the boxed
            // comparison works as a negation.
            return;
        }
        //Линкованный экран пустой
        if (fieldFormatRecord.isFieldEmpty(LOOKUP_VIEW_NAME_FIELD)) {
            throw new ValidationException("Укажите связанный экран");
        }
        // The linked display must exist in the cache and declare a hierarchy field, which the tree
        // is built from.
        DisplayDescription lookupDisplayDescription = CacheManager.getInstance().getDisplayDescription(fieldFormatRecord.getAsString(LOOKUP_VIEW_NAME_FIELD));
        String hierarchyField = lookupDisplayDescription.getHierarchyField();
        // В источнике отсутствует поле, по которому строить дерево
        if (CommonUtils.isEmpty(hierarchyField)) {
            throw new ValidationException("Для связанного экрана не указано поле иерархии");
        }
        // The lookup entity is found by name alone here, without the workspace id used in
        // beforeSave.
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(fieldFormatRecord.getAsString(LOOKUP_ENTITY_FIELD));
        // The hierarchy field must exist in the lookup entity, and its type must equal the
        // format's fieldType exactly. Otherwise a localized error names both types and the
        // display.
        SystemDataType ddDataType = eDescription.getEntityFieldOrThrowException(hierarchyField).getSystemDataType();
        SystemDataType ffDataType = SystemDataType.fromString(fieldFormatRecord.getAsString(FIELD_TYPE_FIELD));
        //Тип поля иерархии не соответствет указанному типу для формата поля
        if (Boolean.FALSE.equals(ffDataType.equals(ddDataType))) {
            throw new LocalizedValidationException("FieldFormatSystemLogic.validateAutocompleteTreeFieldFormatMessage", fieldFormatRecord.getDisplayTag(), ffDataType, fieldFormatRecord.getAsString(LOOKUP_VIEW_NAME_FIELD), ddDataType);
        }
        // Lookup entities built from a parameterized SQL query are rejected as tree sources.
        if (EntityTypeUtils.isParametrizedSqlQuery(eDescription.getSourceType(), eDescription.getSqlQuery())){
            throw new ValidationException("Нельзя использовать в качестве источника параметризованную таблицу-запрос");
        }

    }

    /**
     * Derives the older fieldStyle and patternType from widgetType. If the widget type is unknown,
     * nothing changes.
     */
    private void setOldStyleFieldsByWidgetType(EntityDTO fieldFormatDTO) {
        WidgetType widgetType = WidgetType.fromString(fieldFormatDTO.getAsString(WIDGET_TYPE_FIELD));
        if (widgetType == null) {
            return;
        }
        WidgetStyle widgetStyle = WidgetStyle.fromString(fieldFormatDTO.getAsString(WIDGET_STYLE_FIELD));
        // For the autocomplete family, missing flags default to drill-down on, add off and
        // searchable on, and the pattern type is always LOOKUP_ENTITY.
        if (WidgetType.isAutocompleteType(widgetType)) {
            fieldFormatDTO.setIfEmpty(CAN_DRILL_DOWN, true);
            fieldFormatDTO.setIfEmpty(CAN_ADD_FIELD, false);
            fieldFormatDTO.setIfEmpty(IS_SEARCHABLE, true);
            fieldFormatDTO.set(PATTERN_TYPE_FIELD, FFPatternType.LOOKUP_ENTITY.getName());
            fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.AUTOCOMPLETE.getName());
            if (WidgetType.AUTOCOMPLETE_TREE == widgetType) {
                fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.AUTOCOMPLETE_TREE.getName());
            } else if (WidgetType.AUTOCOMPLETE_GRID == widgetType) {
                fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.AUTOCOMPLETE_GRID.getName());
            } else {
                // Tree and grid widgets keep their own style. Other autocompletes become
                // ADDABLE_AUTOCOMPLETE when adding is allowed, NO_GLASS_AUTOCOMPLETE when
                // drill-down is off, and otherwise stay AUTOCOMPLETE.
                boolean canAdd = fieldFormatDTO.getAsBooleanNullSub(CAN_ADD_FIELD, false);
                boolean canDrillDown = fieldFormatDTO.getAsBooleanNullSub(CAN_DRILL_DOWN, false);
                if (canAdd) {
                    fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.ADDABLE_AUTOCOMPLETE.getName());
                } else if (!canDrillDown) {
                    fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.NO_GLASS_AUTOCOMPLETE.getName());
                }
            }
            // A non-searchable autocomplete overrides all of the above with COMBOBOX. For example,
            // AUTOCOMPLETE with isSearchable false and canAdd true still ends as COMBOBOX.
            if (!fieldFormatDTO.getAsBooleanNullSub(IS_SEARCHABLE, true)) {
              fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.COMBOBOX.getName());
            }
        } else if (WidgetType.SUBGRID == widgetType) {
            fieldFormatDTO.set(PATTERN_TYPE_FIELD, FFPatternType.VJ_ADD_ONE.getName());
            fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.SUBGRID.getName());
        } else if (WidgetType.COMBOBOX == widgetType || WidgetType.COMBOBOX_WITH_ICON == widgetType) {
            fieldFormatDTO.setIfEmpty(CAN_DRILL_DOWN, false);
            fieldFormatDTO.setIfEmpty(CAN_ADD_FIELD, false);
            fieldFormatDTO.set(FIELD_STYLE_FIELD, widgetType.getName());
            if (!fieldFormatDTO.isFieldEmpty(LOOKUP_ENTITY_FIELD)) {
                fieldFormatDTO.set(PATTERN_TYPE_FIELD, FFPatternType.LOOKUP_ENTITY.getName());
            } else if (WidgetType.COMBOBOX_WITH_ICON.equals(widgetType)) {
                fieldFormatDTO.set(PATTERN_TYPE_FIELD, FFPatternType.LOOKUP_WITH_ICON.getName());
            } else {
                fieldFormatDTO.set(PATTERN_TYPE_FIELD, FFPatternType.LOOKUP_LIST.getName());
            }
        } else if (WidgetType.CHECKBOX_LIST == widgetType) {
            // Any widget style other than VERTICAL, including none, gives the horizontal variant.
            fieldFormatDTO.set(FIELD_STYLE_FIELD, (widgetStyle == WidgetStyle.VERTICAL ? FieldStyle.CHECKBOX_LIST_VERTICAL : FieldStyle.CHECKBOX_LIST_HORIZONTAL).getName());
        } else if (WidgetType.RADIO_LIST == widgetType) {
            fieldFormatDTO.set(FIELD_STYLE_FIELD, (widgetStyle == WidgetStyle.VERTICAL ? FieldStyle.RADIO_LIST_VERTICAL : FieldStyle.RADIO_LIST_HORIZONTAL).getName());
        } else if (WidgetType.LINK_TO_RECORD == widgetType) {
            // A link to a record opens in a new tab only when newTab is true. A missing value
            // counts as false.
            if (fieldFormatDTO.getAsBooleanNullSub(IN_NEW_TAB_FIELD, false)) {
                fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.HTML_SIMPLE_TAB.getName());
            } else {
                fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.HTML_SIMPLE.getName());
            }
        }else if (WidgetType.TEXT == widgetType) {
            // Code styles store the style name in pattern in lower case, so JAVA becomes "java".
            // Rich-text styles store it in upper case. Any other text style becomes TEXTAREA.
            if (widgetStyle == WidgetStyle.JAVA || widgetStyle == WidgetStyle.SQL) {
                fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.CODE.getName());
                fieldFormatDTO.set(PATTERN_FIELD, CommonUtils.toLowerCase(widgetStyle.getName()));
            } else if (Arrays.asList(WidgetStyle.FULL, WidgetStyle.FULL_INLINE, WidgetStyle.SIMPLE).contains(widgetStyle)) {
                fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.RICHTEXT.getName());
                fieldFormatDTO.set(PATTERN_FIELD, CommonUtils.toUpperCase(widgetStyle.getName()));
            } else {
                fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.TEXTAREA.getName());
            }
        } else if (WidgetType.RATING.equals(widgetType)) {
            fieldFormatDTO.set(FIELD_STYLE_FIELD, FieldStyle.RATING.getName());
        }
        // When no branch above set a style, the widget type's name is used as fieldStyle.
        fieldFormatDTO.setIfEmpty(FIELD_STYLE_FIELD, widgetType.getName());
    }

    /**
     * Проверяет, что при использованиии поля в списке(пример: автокомплит и тп) где отображаются не id,
     * значения внутри поля - уникальны.
     */
    private void validateLookupFieldNonUniqueValues(EntityDTO fieldFormat) {
        // Inactive formats skip the uniqueness check.
        if (!fieldFormat.isActive()) {
            return;
        }
        WidgetType widgetType = WidgetType.fromString(fieldFormat.getAsString(WIDGET_TYPE_FIELD));
        // Only widgets in the autocomplete family are checked, because they show lookup values
        // instead of ids.
        if (Boolean.FALSE.equals(WidgetTypeUtils.isAutocompleteFamily(widgetType))) {
            return;
        }
        EntityDescription lookupEntityDescription = CacheManager.getInstance().getEntityDescription(
            fieldFormat.getAsInteger(FieldNameConstants.WORKSPACE_ID),
            fieldFormat.getAsString(LOOKUP_ENTITY_FIELD)
        );
        String lookupField = fieldFormat.getAsString(LOOKUP_FIELD_FIELD);
        // Values of the key field are always unique, so no check is needed.
        if (lookupField.equalsIgnoreCase(lookupEntityDescription.getKeyFieldName())) {
            // если KEY поле, то проверка не требуется, т.к. оно всегда уникально
            return;
        }
        List<String> uniqueFieldNames = new ArrayList<>();
        uniqueFieldNames.add(lookupField);

        // With a mapping, uniqueness is checked over the lookup field together with all mapped
        // target fields. If any target field is missing from the lookup entity, a warning is added
        // and the check stops.
        if (fieldFormat.getAsBooleanNullSub(USE_LOOKUP_FIELD_MAPPING, false)) {
            Map<String, String> lookupFieldMapping = FieldFormatUtils.parseLookupListValues(fieldFormat.getAsString(LOOKUP_FIELD_MAPPING));

            // проверяем наличие полей
            for (String value : lookupFieldMapping.values()) {
                if (!lookupEntityDescription.hasField(value)) {
                    ContextUtils.addMessage("Невозможно проверить уникальность значений в таблице "
                                    + lookupEntityDescription.getTableName() + " согласно меппингу: " + fieldFormat.getAsString(LOOKUP_FIELD_MAPPING),
                            MessageType.WARNING
                    );
                    return;
                }
            }
            uniqueFieldNames.addAll(lookupFieldMapping.values());
        } else if (!lookupEntityDescription.isUniqueField(lookupField)) {
            throw new LocalizedValidationException("FieldFormatSystemLogic.noUniqueConstraintForLookupField", lookupField, lookupEntityDescription.getTableName());
        }
        // Duplicate values found in the data only produce a warning. The query shown to the user
        // covers the same fields that were checked.
        if (EntityConstraintUtils.checkNonUniqueValues(lookupEntityDescription, uniqueFieldNames)) {
            String checkQuery = EntityConstraintUtils.getNonUniqueValuesQuery(lookupEntityDescription, uniqueFieldNames);
            String messageText = LocalizationService.getInstance().getLocalizedSystemMessage("FieldFormatSystemLogic.nonUniqueValuesForLookupField", lookupField, lookupEntityDescription.getTableName(), checkQuery);
            ContextUtils.addMessage(
                    messageText,
                    MessageType.WARNING
            );
        }
    }

    private void validateLookupFieldMapping(Integer fieldFormatId, Map<String, String> fieldMapping) {
        // The check is skipped for a record without an id, since no entity field can reference it
        // yet, and for an empty mapping.
        if (fieldFormatId == null || MapUtils.isEmpty(fieldMapping)) {
            return;
        }

        List<String> keys = fieldMapping.keySet().stream()
                .map(CommonUtils::toSystemCase)
                .collect(Collectors.toList());

        if (CommonUtils.isEmpty(keys)) {
            return;
        }

        // Finds every entity type that has a field using this format. Each of them must contain
        // all of the mapping's key fields.
        List<Integer> relatedEntityTypeIds = QueryUtils.selectSql("select ef.entitytype_id from system.ipentityfield ef " +
                        "where ef.field_format_id=:_ff_id")
                .bind("_ff_id", fieldFormatId)
                .getIntegerList();

        for (Integer entityTypeId : relatedEntityTypeIds) {

            List<String> fieldNames = QueryUtils.select().from(EntityNameConstants.ENTITYFIELD)
                    .where("entityTypeId=:_et_id and fieldName in (:_f_names)")
                    .bind("_et_id", entityTypeId)
                    .bind("_f_names", keys)
                    .getStringList("fieldName");
            // Compares counts, then reports the missing names. For example, keys [A, B] against
            // found fields [A] report [B] together with the entity type id.
            if (CommonUtils.size(keys) != CommonUtils.size(fieldNames)) {
                List<String> notFoundFields = CommonUtils.getArrayDiffIgnoreCase(keys, fieldNames);
                throw new ValidationException(String.format("Поля меппинга %s не найдены в описании таблицы %s, поле которой использует данный формат",
                        notFoundFields, entityTypeId));
            }
        }
    }
}
