/*
 * Loads one entity mapping configuration by short name from the IntegrationEntityMapping records,
 * together with its active IntegrationFieldMapping rows, and exposes it read-only. The constructor
 * reads each setting in a fixed order, derives the reconciliation field names from the loaded
 * fields, and rejects an incomplete non-abstract configuration with IllegalArgumentException. The
 * two skip-condition methods run configured condition code through JavaInterpreter against an
 * element and records, treating a missing condition or result as false.
 */
package ru.ip.server.integration.v2.mapping;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.reconciliation.MergeType;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.reconciliation.IntegrationReconciliationType;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class IntegrationEntityMapping {

    /**
     * Keys under which the constructor reads settings from the mapping record; codeBeforeSave is
     * read from the CODE key.
     */
    public static final String RECONCILIATION_QUERY = "reconciliationQuery";
    public static final String CODE = "code";
    public static final String CODE_BEFORE_RECONCILIATION = "code_before_reconciliation";
    public static final String CODE_BEFORE_MAPPING = "code_before_mapping";
    public static final String RECONCILIATION_TYPE = "reconciliationType";
    public static final String TABLE_NAME = "tableName";
    public static final String IS_ABSTRACT = "isAbstract";
    public static final String INTEGRATION_ROOT_NAME = "integrationRootName";
    public static final String MERGE_STRATEGY_TYPE = "mergeStrategyType";
    public static final String DATA_SKIP_CONDITION = "data_skip_condition";
    public static final String RECORD_SKIP_CONDITION = "record_skip_condition";

    private final String shortName;
    private final String displayName;
    private final String tableName;
    private final Boolean isAbstract;
    private final String integrationRootName;
    private final IntegrationReconciliationType reconciliationType;
    private final String reconciliationQuery;
    private final MergeType mergeStrategyType;
    private final String codeBeforeReconciliation;
    private final String codeBeforeMapping;
    private final String codeBeforeSave;
    private final List<IntegrationFieldMapping> fields;
    /**
     * System field names of the fields flagged for reconciliation, in the order of fields.
     */
    private final List<String> reconciliationFieldNames;
    private final String dataSkipCondition;
    private final String recordSkipCondition;

    public IntegrationEntityMapping(String shortName) {
        // Set first, because the record lookup below queries by this short name; an empty name
        // throws before any query runs.
        this.shortName = setShortNameIfNotEmpty(shortName);
        EntityDTO entityMapping = getEntityIfNotEmptyThrow();
        this.displayName = entityMapping.getAsString(FieldNameConstants.DISPLAY_NAME);
        this.tableName = entityMapping.getAsString(TABLE_NAME);
        this.isAbstract = entityMapping.getAsBooleanNullSub(IS_ABSTRACT, false);
        this.integrationRootName = entityMapping.getAsString(INTEGRATION_ROOT_NAME);
        // When IntegrationReconciliationType.fromString gives no type, FIELD is used, and FIELD
        // then requires at least one reconciliation field.
        this.reconciliationType = setReconciliationTypeOrElseDefault(entityMapping.getAsString(RECONCILIATION_TYPE));
        this.reconciliationQuery = entityMapping.getAsString(RECONCILIATION_QUERY);
        this.mergeStrategyType = MergeType.fromInteger(entityMapping.getAsInteger(MERGE_STRATEGY_TYPE));
        this.codeBeforeReconciliation = entityMapping.getAsString(CODE_BEFORE_RECONCILIATION);
        this.codeBeforeMapping = entityMapping.getAsString(CODE_BEFORE_MAPPING);
        this.codeBeforeSave = entityMapping.getAsString(CODE);
        // Fields must be loaded before reconciliationFieldNames, which streams over them; swapping
        // these two lines would stream a null list.
        this.fields = setCoupledIntegrationFieldMappings();
        this.reconciliationFieldNames = setReconciliationFieldNames();
        this.dataSkipCondition = entityMapping.getAsString(DATA_SKIP_CONDITION);
        this.recordSkipCondition = entityMapping.getAsString(RECORD_SKIP_CONDITION);
        // Abstract mappings skip validation. The flag was read with false passed to
        // getAsBooleanNullSub, and only an explicit FALSE triggers the checks, so a null flag
        // skips them too.
        if (Boolean.FALSE.equals(isAbstract)) {
            validateQueryReconciliationTypeFields();
            validateReconciliationFields();
        }
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getTableName() {
        return tableName;
    }

    public Boolean getAbstract() {
        return isAbstract;
    }

    public String getIntegrationRootName() {
        return integrationRootName;
    }

    public IntegrationReconciliationType getReconciliationType() {
        return reconciliationType;
    }

    public String getReconciliationQuery() {
        return reconciliationQuery;
    }

    public MergeType getMergeStrategyType() {
        return mergeStrategyType;
    }

    public String getCodeBeforeReconciliation() {
        return codeBeforeReconciliation;
    }

    public String getCodeBeforeMapping() {
        return codeBeforeMapping;
    }

    public String getCodeBeforeSave() {
        return codeBeforeSave;
    }

    public List<IntegrationFieldMapping> getFields() {
        return fields;
    }

    public List<String> getReconciliationFieldNames() {
        return reconciliationFieldNames;
    }

    /**
     * Exposes the element to the condition code as "element"; a null condition, or a null result
     * from evalCondition, yields false.
     */
    public boolean getDataSkipCondition(Element element) {
        ServerDTO serverDTO = new ServerDTO();
        serverDTO.set("element", element);
        return Optional.ofNullable(dataSkipCondition)
                .flatMap(condition -> Optional.ofNullable(JavaInterpreter.evalCondition(condition, serverDTO)))
                .orElse(Boolean.FALSE);
    }

    /**
     * Besides "element", the condition sees "parentRecord" and the mapped and old records passed
     * to the ServerDTO constructor; the same false default applies.
     */
    public boolean getRecordSkipCondition(Element element, EntityDTO mappedRecord, EntityDTO oldRecord, EntityDTO parentRecord) {
        ServerDTO serverDTO = new ServerDTO(mappedRecord, oldRecord);
        serverDTO.set("element", element);
        serverDTO.set("parentRecord", parentRecord);
        return Optional.ofNullable(recordSkipCondition)
                .flatMap(condition -> Optional.ofNullable(JavaInterpreter.evalCondition(condition, serverDTO)))
                .orElse(Boolean.FALSE);
    }

    private String setShortNameIfNotEmpty(String shortName) {
        if (Boolean.TRUE.equals(CommonUtils.isEmpty(shortName))) {
            throw new IllegalArgumentException("Код справочника преобразования внешних ресурсов на таблицу не должен быть пустым.");
        }
        return shortName;
    }

    private EntityDTO getEntityIfNotEmptyThrow() {
        // Looks up the record in the IntegrationEntityMapping table by short name and throws when
        // CommonUtils.isEmpty reports it empty.
        EntityDTO entityMapping = QueryUtils.getRecordByShortName("IntegrationEntityMapping", shortName);
        if (Boolean.TRUE.equals(CommonUtils.isEmpty(entityMapping))) {
            throw new IllegalArgumentException("Справочник преобразования внешних ресурсов на таблицу c внутренним именем '" + shortName + "' не найден.");
        }
        return entityMapping;
    }

    private IntegrationReconciliationType setReconciliationTypeOrElseDefault(String reconciliationTypeValue) {
        return IntegrationReconciliationType.fromString(reconciliationTypeValue).orElse(IntegrationReconciliationType.FIELD);
    }

    private List<IntegrationFieldMapping> setCoupledIntegrationFieldMappings() {
        // Selects the IntegrationFieldMapping rows whose IntegrationEntityMapping column equals
        // this short name and whose active flag is 1, and wraps each one in
        // IntegrationFieldMapping in the order the query returns them.
        return QueryUtils.select().from("IntegrationFieldMapping")
                .where("IntegrationEntityMapping = :iemn")
                .andWhere(FieldNameConstants.IS_ACTIVE + " = 1")
                .bind("iemn", getShortName())
                .getRecordList().stream()
                .map(IntegrationFieldMapping::new)
                .collect(Collectors.toList());
    }

    private List<String> setReconciliationFieldNames() {
        return fields.stream()
                .filter(IntegrationFieldMapping::getReconciliationField)
                .map(IntegrationFieldMapping::getSystemFieldName)
                .collect(Collectors.toList());
    }

    private void validateQueryReconciliationTypeFields() {
        // A QUERY type needs a reconciliation query; an empty one throws with the short name in
        // the message.
        if (reconciliationType.equals(IntegrationReconciliationType.QUERY)
                && Boolean.TRUE.equals(CommonUtils.isEmpty(reconciliationQuery))) {
            throw new IllegalArgumentException(String.format(
                    "Для справочника преобразования таблицы с кодом '%s' с типом Запрос не определён запрос согласования.", shortName));
        }
    }

    private void validateReconciliationFields() {
        // A FIELD type needs at least one field flagged for reconciliation; for example, a mapping
        // whose active fields all have the flag off throws here.
        if (reconciliationType.equals(IntegrationReconciliationType.FIELD) && reconciliationFieldNames.isEmpty()) {
            throw new IllegalArgumentException("Поля согласования не определены для Справочника " + shortName);
        }
    }
}
