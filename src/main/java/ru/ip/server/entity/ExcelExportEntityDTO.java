/*
 * Builds a read-only record for Excel export whose values are typed for storage and paired with
 * ready display strings. Each constructor first settles the entity description, then setFields
 * splits every incoming value into a held value, written into the record through setAll, and a
 * display string kept in displayFields. Display text starts from the field's own format or a
 * combined "id<separator>display" string, and two later passes may overwrite it: one for fields
 * with a sibling "<name>_format" value, one for COMPLEX widget fields. getDisplayValue serves
 * stored display strings first and formats anything else on demand, while the list constructor
 * only wraps a list of records and marks the object as main.
 */
package ru.ip.server.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.presentation.DataFormatSettings;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.TokenUtils;

/**
 * ExcelExportEntityDTO.java @Description: Запись, созданная исключительно для Excel_экспорта
 */
public class ExcelExportEntityDTO extends EntityDTO {

    /**
     * Null when the record has no table name, or for a list export whose first element has none.
     * In that case getEntityTypeId, getKeyFieldName and getTableName return null.
     */
    private final EntityDescription entityDescription;
    /**
     * Display strings keyed by field names exactly as they arrived in setFields; empty values are
     * stored as "", and the list constructor leaves this map empty.
     */
    private final Map<String, Object> displayFields;
    /**
     * True only when the object was built from a list of records.
     */
    private Boolean isMain = false;
    /**
     * Set only by the list constructor; null for the other two.
     */
    private List<EntityDTO> entityList = null;

    /**
     * The description is assigned before setFields runs, because setFields reads it to choose
     * types and formats; if the display query finds no record, the display map comes out empty.
     */
    public ExcelExportEntityDTO(final EntityDTO entityDTO) {
        if (CommonUtils.isEmpty(entityDTO.getTableName())) {
            entityDescription = null;
            displayFields = setFields(entityDTO.getFieldList());
        } else {
            entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getTableName());

            // Re-reads the record by its key in the default display query form, so the export is
            // built from the stored display values rather than from the fields passed in.
            final EntityDTO displayEntity = QueryUtils.select()
                    .from(entityDTO.getTableName())
                    .whereId(entityDTO.getKeyValue())
                    .getRecord(QueryType.DEFAULT_DISPLAY);
            displayFields = setFields(Objects.isNull(displayEntity) ? Collections.emptyMap() : displayEntity.getFieldList());
        }
        // Called only after setFields has written the held values with setAll.
        setReadOnly();
    }

    /**
     * The description may be null; then every field is cast without a target type and formatted
     * with the default user settings.
     */
    public ExcelExportEntityDTO(EntityDescription entityDescription, final Map<String, Object> fields) {
        this.entityDescription = entityDescription;
        displayFields = setFields(fields);
        setReadOnly();
    }

    /**
     * Only the first element's table name decides the description and the other elements are not
     * checked; no fields are set on this record itself.
     */
    public ExcelExportEntityDTO(List<EntityDTO> entityList) {
        if (CommonUtils.isEmpty(entityList)) {
            entityDescription = null;
        } else {
            if (CommonUtils.isEmpty(entityList.get(0).getTableName())) {
                entityDescription = null;
            } else {
                entityDescription = CacheManager.getInstance().getEntityDescription(entityList.get(0).getTableName());
            }
        }
        this.entityList = entityList;
        this.displayFields = Collections.emptyMap();
        this.isMain = true;
        setReadOnly();
    }

    /**
     * Returns a new plain record whose values are the display strings.
     */
    public EntityDTO getDisplayRecord() {
        return new EntityDTO(this.displayFields);
    }

    @Override
    public java.util.Optional<EntityDescription> getEntityDescription() {
        return java.util.Optional.ofNullable(entityDescription);
    }

    @Override
    public String getDisplayValue(final String fieldName) {
        // A stored display string wins; the name is converted with toSystemCase, so only keys
        // stored in that case are found.
        if (displayFields.containsKey(CommonUtils.toSystemCase(fieldName))) {
            return CastUtils.getStringValue(displayFields.get(CommonUtils.toSystemCase(fieldName)));
        }
        // Fields that setFields did not prepare are read from the record and formatted now.
        final Object value = get(fieldName);
        // For a chain such as "a->b->c", the value is formatted with the field format of the last
        // link, c. A record without a description has no chain value and no format to follow.
        if (fieldName.contains("->") && entityDescription != null) {
            final FieldFormat fieldFormatByChain = getFieldFormatByChain(fieldName);
            return getDisplayValueByFieldFormat(value, fieldFormatByChain);
        }
        // Without a chain, formatting follows the field's own format, or the default user settings
        // when the field is unknown.
        return formatToDisplayValue(value, fieldName);
    }

    @Override
    public Integer getEntityTypeId() {
        return getEntityDescription().map(EntityDescription::getEntityTypeId).orElse(null);
    }

    public String getKeyFieldName() {
        return getEntityDescription().map(EntityDescription::getKeyFieldName).orElse(null);
    }

    @Override
    public String getTableName() {
        return getEntityDescription().map(EntityDescription::getTableName).orElse(null);
    }

    @Override
    public Boolean hasKeyValue() {
        return CommonUtils.isEmpty(getKeyValue());
    }

    @Override
    public String getKeyName() {
        return getEntityDescription()
                .map(EntityDescription::getKeyFieldName)
                .orElse(null);
    }

    @Override
    public Integer getId() {
        // The key field name comes from the description.
        return getAsInteger(getKeyName());
    }

    @Override
    public Integer getKeyValue() {
        return getId();
    }

    /**
     * Returns the display map and, as a side effect, writes the held values into this record.
     * Example: a string "7<sep>Main office", where <sep> is Constants.DISPLAY_SPLIT_CHAR, is held
     * as 7 cast to the field type and shown as "Main office".
     */
    private Map<String, Object> setFields(final Map<String, Object> fields) {
        // Заполнение held полей
        final Map<String, Object> heldFields = new HashMap<>();
        // Заполнение display полей
        final Map<String, Object> displayFields = new HashMap<>();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String fieldName = entry.getKey();
            Object value = entry.getValue();
            if (CommonUtils.isEmpty(value)) {
                heldFields.put(fieldName, null);
                displayFields.put(fieldName, "");
            }
            // Значение не строка, имеет полноценное приведение типов, включая форматирование
            else if (Boolean.FALSE.equals(CastUtils.isString(value))) {
                heldFields.put(fieldName, castValueToFieldType(value, fieldName));
                displayFields.put(fieldName, formatToDisplayValue(value, fieldName));
            }
            // Строковое значение может содержать id и display через разделитель
            else {
                String[] split = CastUtils.getStringValue(value).split(Constants.DISPLAY_SPLIT_CHAR);
                // Only the first two parts are used; any further separator parts are dropped.
                if (split.length > 1) {
                    heldFields.put(fieldName, castValueToFieldType(split[0], fieldName));
                    displayFields.put(fieldName, split[1]);
                } else if (getEntityDescription().filter(ed -> ed.hasField(fieldName))
                        .map(ed -> ed.getEntityField(fieldName).getFieldFormat())
                        .filter(FieldFormat::isLookupEntityWithDifferentFields).isPresent()) {
                    // Lookup fields with different fields keep the raw string uncast, both as held
                    // value and as display text.
                    heldFields.put(fieldName, split[0]);
                    displayFields.put(fieldName, split[0]);
                } else {
                    // Обработка массивных полей, тк там значения разделяются @#@
                    if (getEntityDescription()
                            .filter(ed -> ed.hasField(fieldName))
                            .map(ed -> ed.getEntityField(fieldName))
                            .filter(EntityField::isArray)
                            .isPresent()) {
                        heldFields.put(fieldName, castArrayValueToFieldType(split[0], fieldName));
                        displayFields.put(fieldName, formatToDisplayArrayValue(split[0], fieldName));
                    } else {
                        heldFields.put(fieldName, castValueToFieldType(split[0], fieldName));
                        displayFields.put(fieldName, formatToDisplayValue(split[0], fieldName));
                    }
                }
            }

        }
        // A non-empty held value with a non-empty "<name>_format" sibling gets its display
        // rewritten with the format found by the sibling's part before the separator. Example:
        // "price" with "price_format" set to "12<sep>Money" is formatted with format "12".
        heldFields
                .entrySet()
                .stream()
                .filter(e -> Boolean.FALSE.equals(CommonUtils.isEmpty(e.getValue())))
                .filter(e -> Boolean.FALSE.equals(CommonUtils.isEmpty(heldFields.get(e.getKey() + "_format"))))
                .forEach(e -> {
                    final FieldFormat fieldFormat = CacheManager.getInstance()
                            .getFieldFormatByIdOrName(CastUtils.getStringValue(heldFields.get(e.getKey() + "_format"))
                                    .split(Constants.DISPLAY_SPLIT_CHAR)[0]);

                    displayFields.put(e.getKey(), getDisplayValueByFieldFormat(e.getValue(), fieldFormat));
                });
        // Заполнение полей записи held значениями
        setAll(heldFields);
        // Must run after setAll, since getFieldNames reads the fields just written; COMPLEX widget
        // fields with a "_format" sibling get their display recomputed from that format,
        // overriding the earlier passes, and here the sibling is passed whole, not split.
        getEntityDescription()
                .map(ed -> ed.getFieldList()
                        .values()
                        .stream()
                        .filter(f -> getFieldNames().contains(f.getFieldName()))
                        .filter(f -> f.getFieldFormat().getWidgetType().equals(WidgetType.COMPLEX))
                        .filter(f -> Boolean.FALSE.equals(CommonUtils.isEmpty(heldFields.get(f.getFieldName() + "_format")))))
                .ifPresent(complex -> complex.forEach(f -> {
                    final FieldFormat fieldFormat = CacheManager.getInstance()
                            .getFieldFormatByIdOrName(heldFields.get(f.getFieldName() + "_format"));
                    final Object complexType = CastUtils.toType(heldFields.get(f.getFieldName()), fieldFormat.getSystemDataType());
                    final String displayValue = TokenUtils.getTokenDisplayValue(
                            complexType,
                            DataFormatSettings.getCustomFormatSettings(
                                    fieldFormat.getSeparateThousands(), fieldFormat.getDecimalPlaces()));
                    displayFields.put(f.getFieldName(), displayValue);
                }));
        return displayFields;
    }

    /**
     * Walks the chain left to right: the first link is read from this entity's description, each
     * later link from the lookup entity of the previous link's format, and the last format found
     * is returned. Example: "a->b->c" reads a here, b in a's lookup entity, c in b's.
     */
    private FieldFormat getFieldFormatByChain(final String chain) {
        final String[] fields = chain.split("->");
        FieldFormat ff = null;
        for (String field : fields) {
            // ff is null only before the first link is resolved, so this branch marks the start of
            // the chain.
            if (Objects.isNull(ff)) {
                // Первое поле цепочки - поле самой сущности
                ff = entityDescription.getEntityField(field).getFieldFormat();
            } else {
                // Следующие поля - поля lookup-сущности предыдущего поля
                ff = CacheManager.getInstance()
                        .getEntityDescription(ff.getLookupEntity())
                        .getEntityField(field)
                        .getFieldFormat();
            }
        }
        return ff;
    }

    private String getDisplayValueByFieldFormat(final Object value, final FieldFormat fieldFormat) {
        // Lookup formats with different fields render through the lookup's own display value; any
        // other format casts the value to its system type and applies its thousands and decimal
        // settings.
        if (fieldFormat.isLookupEntityWithDifferentFields()) {
            return CastUtils.getStringValue(fieldFormat.getLookupValueDisplay(value));
        }
        return TokenUtils.getTokenDisplayValue(
                CastUtils.toType(value, fieldFormat.getSystemDataType()),
                DataFormatSettings.getCustomFormatSettings(
                        fieldFormat.getSeparateThousands(), fieldFormat.getDecimalPlaces()));
    }

    /**
     * The target type is null when there is no description or the description lacks the field.
     */
    private Object castValueToFieldType(final Object value, final String fieldName) {
        return CastUtils.toType(
                value,
                getEntityDescription()
                        .filter(ed -> ed.hasField(fieldName))
                        .map(ed -> ed.getEntityField(fieldName).getSystemDataType())
                        .orElse(null)
        );
    }

    private Object castArrayValueToFieldType(final Object value, final String fieldName) {
        List<Object> values = new ArrayList<>();
        Arrays.stream(((String) value).split("@#@")).forEach(el ->
                values.add(castValueToFieldType(el, fieldName)));
        return values;
    }

    /**
     * Uses the field's thousands and decimal settings when the description knows the field, else
     * the default user settings.
     */
    private String formatToDisplayValue(final Object value, final String fieldName) {
        return TokenUtils.getTokenDisplayValue(
                castValueToFieldType(value, fieldName),
                getEntityDescription()
                        .filter(ed -> ed.hasField(fieldName))
                        .map(ed -> ed.getEntityField(fieldName))
                        .map(EntityField::getFieldFormat)
                        .map(ff -> DataFormatSettings.getCustomFormatSettings(
                                ff.getSeparateThousands(), ff.getDecimalPlaces()))
                        .orElse(DataFormatSettings.getDefaultUserFormatSettings())
        );
    }

    /**
     * Same settings choice as formatToDisplayValue, applied to the list from
     * castArrayValueToFieldType.
     */
    private String formatToDisplayArrayValue(final Object value, final String fieldName) {
        return TokenUtils.getTokenDisplayValue(
                castArrayValueToFieldType(value, fieldName),
                getEntityDescription()
                        .filter(ed -> ed.hasField(fieldName))
                        .map(ed -> ed.getEntityField(fieldName))
                        .map(EntityField::getFieldFormat)
                        .map(ff -> DataFormatSettings.getCustomFormatSettings(
                                ff.getSeparateThousands(), ff.getDecimalPlaces()))
                        .orElse(DataFormatSettings.getDefaultUserFormatSettings())
        );
    }

    public Boolean getMain() {
        return isMain;
    }

    public List<EntityDTO> getEntityList() {
        return entityList;
    }
}
