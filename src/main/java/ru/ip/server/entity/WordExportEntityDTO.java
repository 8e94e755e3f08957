/*
 * Read-only record whose fields are kept twice: typed values go to the parent store through
 * setAll, and ready display strings stay in displayFields. Without a table name the given fields
 * are used as they are; with one, the record is reloaded by key with the default display query and
 * the table's cached description drives type casts and number formatting. setFields turns each
 * incoming value into a held value and a display text, then lets "_format" sibling fields and
 * COMPLEX widget fields re-render text. getDisplayValue serves stored text first and otherwise
 * formats on demand, following "->" lookup chains.
 */
package ru.ip.server.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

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

public class WordExportEntityDTO extends EntityDTO {

    /**
     * Null when the record has no table name; every description-based getter then returns null and
     * formatting falls back to default user settings.
     */
    private final EntityDescription entityDescription;
    /**
     * Display strings keyed by the incoming field names; the typed values behind them live in the
     * parent store.
     */
    private final Map<String, Object> displayFields;

    public WordExportEntityDTO(EntityDTO entityDTO) {
        if (CommonUtils.isEmpty(entityDTO.getTableName())) {
            entityDescription = null;
            displayFields = setFields(entityDTO.getFieldList());
        } else {
            // Assigned before setFields runs, because setFields reads the description through
            // getEntityDescription to cast and format each field.
            entityDescription = CacheManager.getInstance().getEntityDescription(entityDTO.getTableName());
            // Display values come from this fresh row, not from the passed object; if no row is
            // found, an empty map is used and no fields are held.
            EntityDTO displayEntity = QueryUtils.select()
                    .from(entityDTO.getTableName())
                    .whereId(entityDTO.getKeyValue())
                    .getRecord(QueryType.DEFAULT_DISPLAY);
            displayFields = setFields(Objects.isNull(displayEntity) ? Collections.emptyMap() : displayEntity.getFieldList());
        }
        // Called only after setFields has stored the held values through setAll.
        setReadOnly();
    }

    /**
     * Skips the database load and takes the description and raw values as given; the description
     * may be null, giving the same fallbacks as a record without a table.
     */
    public WordExportEntityDTO(EntityDescription entityDescription, Map<String, Object> fields) {
        this.entityDescription = entityDescription;
        displayFields = setFields(fields);
        setReadOnly();
    }

    /**
     * Every value in the returned record is display text, as setFields only stores strings in
     * displayFields.
     */
    public EntityDTO getDisplayRecord() {
        return new EntityDTO(displayFields);
    }

    @Override
    public Optional<EntityDescription> getEntityDescription() {
        return Optional.ofNullable(entityDescription);
    }

    @Override
    public String getDisplayValue(String fieldName) {
        // Stored display strings are used first, looked up by the system-cased name. A "->" chain
        // is formatted with the format of its last link, when the record has a description. A plain
        // name, or a chain without a description, is formatted with its own field format.
        if (displayFields.containsKey(CommonUtils.toSystemCase(fieldName))) {
            // The lookup key is system-cased while setFields stores keys as received, so only
            // names stored in that case are served from here.
            return CastUtils.getStringValue(displayFields.get(CommonUtils.toSystemCase(fieldName)));
        } else {
            Object value = get(fieldName);
            // For "client->name" the format of "client" comes from this description and "name"
            // from the description of client's lookup entity.
            if (fieldName.contains("->") && entityDescription != null) {
                FieldFormat fieldFormatByChain = getFieldFormatByChain(fieldName);
                return getDisplayValueByFieldFormat(value, fieldFormatByChain);
            } else {
                return formatToDisplayValue(value, fieldName);
            }
        }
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
        return getEntityDescription().map(EntityDescription::getKeyFieldName).orElse(null);
    }

    @Override
    public Integer getId() {
        // Read from the held typed values under the description's key field name.
        return getAsInteger(getKeyName());
    }

    @Override
    public Integer getKeyValue() {
        return getId();
    }

    /**
     * Splits incoming values into typed held fields and their display strings.
     */
    private Map<String, Object> setFields(final Map<String, Object> fields) {
        // Typed values destined for the parent store; the local displayFields shadows the field of
        // the same name.
        Map<String, Object> heldFields = new HashMap<>();
        Map<String, Object> displayFields = new HashMap<>();

        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            String fieldName = entry.getKey();
            Object value = entry.getValue();
            // Empty input is held as null with an empty display string.
            if (CommonUtils.isEmpty(value)) {
                heldFields.put(fieldName, null);
                displayFields.put(fieldName, "");
            } else if (Boolean.FALSE.equals(CastUtils.isString(value))) {
                heldFields.put(fieldName, castValueToFieldType(value, fieldName));
                displayFields.put(fieldName, formatToDisplayValue(value, fieldName));
            } else {
                // Strings may carry "raw<separator>display" and split treats the separator as a
                // regex; for "15<separator>Main office", 15 is cast and held and "Main office" is
                // shown, and parts after the second are ignored.
                String[] split = CastUtils.getStringValue(value).split(Constants.DISPLAY_SPLIT_CHAR);
                if (split.length > 1) {
                    heldFields.put(fieldName, castValueToFieldType(split[0], fieldName));
                    displayFields.put(fieldName, split[1]);
                } else if (getEntityDescription()
                        .filter(ed -> ed.hasField(fieldName))
                        .map(ed -> ed.getEntityField(fieldName).getFieldFormat())
                        .filter(FieldFormat::isLookupEntityWithDifferentFields)
                        .isPresent()) {
                        // Lookup fields whose format has different fields keep the raw text uncast
                        // in both maps.
                        heldFields.put(fieldName, split[0]);
                        displayFields.put(fieldName, split[0]);
                } else if (getEntityDescription()
                        .filter(ed -> ed.hasField(fieldName))
                        .map(ed -> ed.getEntityField(fieldName))
                        .filter(EntityField::isArray)
                        .isPresent()) {
                    // Array fields hold a List: "1@#@2" on an integer field is held as [1, 2] and
                    // its display is formatted from that list.
                    heldFields.put(fieldName, castArrayValueToFieldType(split[0], fieldName));
                    displayFields.put(fieldName, formatToDisplayArrayValue(split[0], fieldName));
                } else {
                    // Any other string is cast and formatted like a non-string value.
                    heldFields.put(fieldName, castValueToFieldType(split[0], fieldName));
                    displayFields.put(fieldName, formatToDisplayValue(split[0], fieldName));
                }
            }
        }

        // Second pass: a non-empty field with a non-empty "<name>_format" sibling is re-rendered
        // with the format found by the part of that sibling's held value before the separator.
        heldFields.entrySet().stream()
                .filter(e -> Boolean.FALSE.equals(CommonUtils.isEmpty(e.getValue())))
                .filter(e -> Boolean.FALSE.equals(CommonUtils.isEmpty(heldFields.get(e.getKey() + "_format"))))
                .forEach(e -> {
                    FieldFormat fieldFormat = CacheManager.getInstance()
                            .getFieldFormatByIdOrName(CastUtils.getStringValue(heldFields.get(e.getKey() + "_format")).split(Constants.DISPLAY_SPLIT_CHAR)[0]);
                    displayFields.put(e.getKey(), getDisplayValueByFieldFormat(e.getValue(), fieldFormat));
                });

        // Runs after the "_format" pass, so for COMPLEX widget fields this text replaces that
        // pass's output. The format is named by the held value of the "_format" sibling.
        getEntityDescription().map(ed -> ed.getFieldList().values().stream()
                .filter(f -> heldFields.containsKey(f.getFieldName()))
                .filter(f -> f.getFieldFormat().getWidgetType().equals(WidgetType.COMPLEX))
                .filter(f -> Boolean.FALSE.equals(CommonUtils.isEmpty(heldFields.get(f.getFieldName() + "_format"))))
        ).ifPresent(complex -> complex.forEach(f -> {
            // The format is looked up by the sibling's whole held value; the field value is
            // converted to that format's system type and rendered with its thousands and decimal
            // settings.
            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormatByIdOrName(heldFields.get(f.getFieldName() + "_format"));
            Object complexType = CastUtils.toType(heldFields.get(f.getFieldName()), fieldFormat.getSystemDataType());
            String displayValue = TokenUtils.getTokenDisplayValue(complexType,
                    DataFormatSettings.getCustomFormatSettings(fieldFormat.getSeparateThousands(), fieldFormat.getDecimalPlaces()));
            displayFields.put(f.getFieldName(), displayValue);
        }));

        // The parent gets the typed values; the caller keeps only the display strings.
        setAll(heldFields);
        return displayFields;
    }

    /**
     * Resolves a chain one link at a time: "a->b->c" takes a's format from this description, b's
     * from the description of a's lookup entity, c's from that of b's, and returns c's format.
     */
    private FieldFormat getFieldFormatByChain(String chain) {
        String[] fields = chain.split("->");
        FieldFormat ff = null;
        for (String field : fields) {
            if (Objects.isNull(ff)) {
                ff = entityDescription.getEntityField(field).getFieldFormat();
            } else {
                ff = CacheManager.getInstance().getEntityDescription(ff.getLookupEntity())
                        .getEntityField(field).getFieldFormat();
            }
        }
        return ff;
    }

    private String getDisplayValueByFieldFormat(Object value, FieldFormat fieldFormat) {
        // Lookup formats with different fields show their lookup display text; all others are
        // converted to the format's type and rendered with its settings.
        if (fieldFormat.isLookupEntityWithDifferentFields()) {
            return CastUtils.getStringValue(fieldFormat.getLookupValueDisplay(value));
        } else {
            return TokenUtils.getTokenDisplayValue(CastUtils.toType(value, fieldFormat.getSystemDataType()),
                    DataFormatSettings.getCustomFormatSettings(fieldFormat.getSeparateThousands(), fieldFormat.getDecimalPlaces()));
        }
    }

    /**
     * Expects a String; each "@#@"-separated element is cast by the field's type, so "" yields a
     * one-element list.
     */
    private Object castArrayValueToFieldType(Object value, String fieldName) {
        List<Object> values = new ArrayList<>();
        Arrays.stream(((String) value).split("@#@")).forEach(el ->
                values.add(castValueToFieldType(el, fieldName))
        );
        return values;
    }

    private Object castValueToFieldType(Object value, String fieldName) {
        // A field missing from the description, or a record without one, passes a null type to
        // toType.
        return CastUtils.toType(value, getEntityDescription().filter(ed -> ed.hasField(fieldName))
                .map(ed -> ed.getEntityField(fieldName).getSystemDataType())
                .orElse(null));
    }

    private String formatToDisplayValue(Object value, String fieldName) {
        // Uses the field format's thousands and decimal settings, or default user settings when
        // the field is not described.
        return TokenUtils.getTokenDisplayValue(castValueToFieldType(value, fieldName),
                getEntityDescription().filter(ed -> ed.hasField(fieldName))
                        .map(ed -> ed.getEntityField(fieldName))
                        .map(EntityField::getFieldFormat)
                        .map(ff -> DataFormatSettings.getCustomFormatSettings(ff.getSeparateThousands(), ff.getDecimalPlaces()))
                        .orElse(DataFormatSettings.getDefaultUserFormatSettings()));
    }

    private String formatToDisplayArrayValue(Object value, String fieldName) {
        // Same settings choice as formatToDisplayValue, applied to the list built by
        // castArrayValueToFieldType.
        return TokenUtils.getTokenDisplayValue(castArrayValueToFieldType(value, fieldName),
                getEntityDescription().filter(ed -> ed.hasField(fieldName))
                        .map(ed -> ed.getEntityField(fieldName))
                        .map(EntityField::getFieldFormat)
                        .map(ff -> DataFormatSettings.getCustomFormatSettings(ff.getSeparateThousands(), ff.getDecimalPlaces()))
                        .orElse(DataFormatSettings.getDefaultUserFormatSettings()));
    }

}
