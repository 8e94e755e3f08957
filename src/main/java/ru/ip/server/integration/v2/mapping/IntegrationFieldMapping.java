/*
 * Reads one field-mapping record into fixed settings: which incoming element goes to which record
 * field, how its value is converted, whether it is required or a reconciliation key, and how a
 * lookup in a key table behaves. The constants are the record's field names, and the constructor
 * reads each of them once. The nested StrategyOfNotFound decides what a failed key-table lookup
 * yields. The reference mapping names a further entity mapping, which is built when it is
 * requested.
 */
package ru.ip.server.integration.v2.mapping;

import java.util.Arrays;
import java.util.Optional;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CommonUtils;

/**
 * Field-level integration mapping: one active "IntegrationFieldMapping" record of an entity mapping.
 * It says which element of the incoming data goes to which field of the record and how the value
 * is converted.
 */
public class IntegrationFieldMapping {

    /**
     * Names of the mapping record's fields; the constructor reads every one of them, and callers
     * can use them in queries on that table.
     */
    public static final String SYSTEM_FIELD_NAME = "systemFieldName";
    public static final String INTEGRATION_LINK_FIELD_NAME = "integrationLinkFieldName";
    public static final String MAPPING_TYPE = "mappingType";
    public static final String INTEGRATION_FIELD_ORDER = "integrationFieldOrder";
    public static final String IS_REQUIRED_FIELD = "isRequiredField";
    public static final String IS_RECONCILIATION_FIELD = "isReconciliationField";
    public static final String DATE_MASK = "dateMask";
    public static final String KEY_TYPE_TABLE = "keyTypeTable";
    public static final String KEY_TYPE_SEARCH_FIELD_NAME = "keyTypeSearchFieldName";
    public static final String KEY_TYPE_VALUE_FIELD_NAME = "keyTypeValueFieldName";
    public static final String STRATEGY_OF_NOT_FOUND = "strategyOfNotFound";
    public static final String REFERENCE_MAPPING = "referenceMapping";

    private final String shortName;
    private final String systemFieldName;
    private final String integrationLinkFieldName;
    private final ConverterFieldMapperTypeEnum mappingType;
    private final int integrationFieldOrder;
    /**
     * Declared as Boolean, but after construction it is never null, because a missing value is
     * read as false.
     */
    private final Boolean requiredField;
    private final Boolean reconciliationField;
    private final String dateMask;
    private final String keyTypeTable;
    private final String keyTypeSearchFieldName;
    private final String keyTypeValueFieldName;
    private final StrategyOfNotFound strategyOfNotFound;
    private final String referenceMapping;

    public IntegrationFieldMapping(EntityDTO fieldMapping) {
        this.shortName = fieldMapping.getAsString(FieldNameConstants.SHORT_NAME);
        this.systemFieldName = fieldMapping.getAsString(SYSTEM_FIELD_NAME);
        this.integrationLinkFieldName = fieldMapping.getAsString(INTEGRATION_LINK_FIELD_NAME);
        // A missing or unknown type maps the plain value.
        this.mappingType = ConverterFieldMapperTypeEnum.fromString(fieldMapping.getAsString(MAPPING_TYPE))
                .orElse(ConverterFieldMapperTypeEnum.VALUE);
        // A missing order becomes 0.
        this.integrationFieldOrder = CommonUtils.emptySub(fieldMapping.getAsInteger(INTEGRATION_FIELD_ORDER), 0);
        // A null flag is read as false; the same holds for the reconciliation flag on the next
        // line.
        this.requiredField = fieldMapping.getAsBooleanNullSub(IS_REQUIRED_FIELD, false);
        this.reconciliationField = fieldMapping.getAsBooleanNullSub(IS_RECONCILIATION_FIELD, false);
        this.dateMask = fieldMapping.getAsString(DATE_MASK);
        this.keyTypeTable = fieldMapping.getAsString(KEY_TYPE_TABLE);
        this.keyTypeSearchFieldName = fieldMapping.getAsString(KEY_TYPE_SEARCH_FIELD_NAME);
        this.keyTypeValueFieldName = fieldMapping.getAsString(KEY_TYPE_VALUE_FIELD_NAME);
        // fromString turns an unknown or missing value into NULL, so this field is never null.
        this.strategyOfNotFound = StrategyOfNotFound.fromString(fieldMapping.getAsString(STRATEGY_OF_NOT_FOUND));
        this.referenceMapping = fieldMapping.getAsString(REFERENCE_MAPPING);
    }

    public String getShortName() {
        return shortName;
    }

    public String getSystemFieldName() {
        return systemFieldName;
    }

    public String getIntegrationLinkFieldName() {
        return integrationLinkFieldName;
    }

    public ConverterFieldMapperTypeEnum getMappingType() {
        return mappingType;
    }

    public int getIntegrationFieldOrder() {
        return integrationFieldOrder;
    }

    public Boolean getRequiredField() {
        return requiredField;
    }

    public Boolean getReconciliationField() {
        return reconciliationField;
    }

    public String getDateMask() {
        return dateMask;
    }

    public String getKeyTypeTable() {
        return keyTypeTable;
    }

    public String getKeyTypeSearchFieldName() {
        return keyTypeSearchFieldName;
    }

    public String getKeyTypeValueFieldName() {
        return keyTypeValueFieldName;
    }

    public StrategyOfNotFound getStrategyOfNotFound() {
        return strategyOfNotFound;
    }

    /**
     * Справочник преобразования вложенной структуры; загружается при каждом вызове.
     */
    public Optional<IntegrationEntityMapping> getReferenceMapping() {
        // An empty reference-mapping name gives Optional.empty; any other name builds a new
        // IntegrationEntityMapping from it.
        return Boolean.TRUE.equals(CommonUtils.isEmpty(referenceMapping))
                ? Optional.empty()
                : Optional.of(new IntegrationEntityMapping(referenceMapping));
    }

    /**
     * Что записать в поле, если значение не найдено в справочной таблице (тип преобразования KEY).
     */
    public enum StrategyOfNotFound {
        /** Оставить поле пустым */
        NULL("null"),
        /** Записать исходное значение */
        VALUE("value"),
        /** Прервать обработку записи */
        ERROR("error");

        /**
         * Lower-case code matched by fromString, separate from the constant's Java name.
         */
        private final String name;

        StrategyOfNotFound(String name) {
            this.name = name;
        }

        /**
         * Без учёта регистра; null или неизвестное значение дают NULL.
         */
        public static StrategyOfNotFound fromString(String inputType) {
            // The codes are distinct, so at most one constant matches. For example, "Error" gives
            // ERROR, and "none" matches nothing and falls back to NULL.
            return Arrays.stream(values()).filter(s -> s.name.equalsIgnoreCase(inputType)).findAny().orElse(NULL);
        }

        /**
         * Returns what to store after a failed lookup. VALUE keeps the source value, and ERROR
         * throws a ValidationException naming the value, the key table, the search field and the
         * mapping's short name. NULL, through the default branch, gives null.
         */
        public Object setEmptyValue(IntegrationFieldMapping fieldMapping, Object value) {
            switch (this) {
                case VALUE: return value;
                case ERROR: throw new ValidationException(String.format("Значение '%s' не найдено в таблице '%s' по полю '%s' (справочник поля '%s')",
                        value, fieldMapping.getKeyTypeTable(), fieldMapping.getKeyTypeSearchFieldName(), fieldMapping.getShortName()));
                default: return null;
            }
        }
    }
}
