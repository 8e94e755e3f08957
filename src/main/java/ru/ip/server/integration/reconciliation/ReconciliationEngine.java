/*
 * The constructor loads the entity description and both kinds of rules once for an entity type;
 * the methods then work on each loaded record. reconcileEntity finds the matching table record
 * with the first applicable entity rule, mergeResult merges a found record with the loaded one,
 * and reconcileFieldValue rewrites a field value through a field rule's script. The rules are not
 * reloaded, so an engine uses the rules as they stood when it was built.
 */
package ru.ip.server.integration.reconciliation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Сверка загружаемых записей с записями таблицы по правилам entityreconciliation и реконсиляция
 * значений полей по правилам fieldreconcliaction.
 * Правило сверки применяется, если его ifcondition пусто или истинно для загружаемой записи;
 * используется первое такое правило (по id).
 */
public class ReconciliationEngine {

    /**
     * Column names read from the rule records.
     */
    public static final String IF_CONDITION = "ifcondition";
    public static final String RECONCILIATION_TYPE = "reconciliationType";
    public static final String RECONCILIATION_QUERY = "reconciliationQuery";
    public static final String RECONCILIATION_FIELDS = "reconciliationFields";
    public static final String MERGE_TYPE = "mergeType";
    public static final String FIELD_NAME = "fieldName";
    public static final String GO_SCRIPT = "goscript";

    private final EntityDescription eDescription;
    private final List<EntityDTO> entityRules;
    /**
     * Keyed by fieldName in system case, so lookups work whatever case the caller uses.
     */
    private final Map<String, List<EntityDTO>> fieldRules;

    public ReconciliationEngine(Integer entityTypeId) {
        this.eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        // Ordering by the key field is what makes "first rule" mean the rule with the lowest id.
        this.entityRules = QueryUtils.select().from(EntityNameConstants.ENTITYRECONCILIATION_NAME)
                .where("entityTypeId=:_et_id").bind("_et_id", entityTypeId)
                .orderBy(CacheManager.getInstance().getEntityDescription(EntityNameConstants.ENTITYRECONCILIATION_NAME).getKeyFieldName())
                .getRecordList();
        // No order is requested here, so among several rules for one field the first applicable
        // one is the first row the query returns.
        this.fieldRules = QueryUtils.select().from(EntityNameConstants.FIELDRECONSILIATION_NAME)
                .where("entityTypeId=:_et_id").bind("_et_id", entityTypeId)
                .getRecordList().stream()
                .collect(Collectors.groupingBy(r -> CommonUtils.toSystemCase(r.getAsString(FIELD_NAME))));
    }

    /**
     * Ищет запись таблицы по первому подходящему правилу сверки
     */
    public ReconciliationResult reconcileEntity(EntityDTO entity) {
        for (EntityDTO rule : entityRules) {
            if (!isApplicable(rule, entity)) {
                continue;
            }
            // A null mergeType means OVERWRITE; an unknown code throws IllegalArgumentException.
            MergeType mergeType = MergeType.fromInteger(rule.getAsInteger(MERGE_TYPE));
            List<EntityDTO> found = QueryUtils.select().from(eDescription).where(getRuleQuery(rule, entity)).getRecordList();
            // Once a rule applies, its outcome is final: finding no match or several matches does
            // not fall through to later rules.
            if (found.isEmpty()) {
                return new ReconciliationResult(ReconciliationResultCode.RECORD_NOT_FOUND, null, mergeType);
            }
            if (found.size() > 1) {
                return new ReconciliationResult(ReconciliationResultCode.MULTIPLE_RECORDS_FOUND, null, mergeType);
            }
            return new ReconciliationResult(ReconciliationResultCode.RECORD_FOUND, found.get(0), mergeType);
        }
        // No rule applied, so the result carries neither a record nor a merge type.
        return new ReconciliationResult(ReconciliationResultCode.RECONCILIATION_RULE_NOT_FOUND, null, null);
    }

    /**
     * Слияние найденной записи с загружаемой по способу слияния правила
     */
    public EntityDTO mergeResult(ReconciliationResult result, EntityDTO entity) {
        // Meant for RECORD_FOUND results, the only ones that carry a record; the returned copy
        // keeps the key of the found record.
        return MergeEngine.mergeEntity(result.getRecord(), entity, result.getMergeType());
    }

    public boolean hasFieldReconciliation(String fieldName) {
        return fieldRules.containsKey(CommonUtils.toSystemCase(fieldName));
    }

    /**
     * Значение поля по первому подходящему правилу: goscript получает inputLine и fieldValue и
     * возвращает resultValue. Без подходящего правила значение не меняется.
     */
    public Object reconcileFieldValue(String fieldName, Object fieldValue, EntityDTO inputLine) {
        // A field with no rules gives an empty list, so the value comes back unchanged.
        for (EntityDTO rule : fieldRules.getOrDefault(CommonUtils.toSystemCase(fieldName), Arrays.asList())) {
            if (isApplicable(rule, inputLine)) {
                Map<String, Object> params = new HashMap<>();
                params.put("inputLine", inputLine);
                params.put("fieldValue", fieldValue);
                // Only the first applicable rule's script runs; later rules for this field are
                // ignored.
                return JavaInterpreter.evalBase(rule.getAsString(GO_SCRIPT), params, "resultValue");
            }
        }
        return fieldValue;
    }

    private boolean isApplicable(EntityDTO rule, EntityDTO record) {
        String condition = rule.getAsString(IF_CONDITION);
        // Only Boolean.TRUE counts; false, null or any other result means the rule does not apply.
        return CommonUtils.isEmpty(condition) || Boolean.TRUE.equals(JavaInterpreter.evalCondition(condition, record, null));
    }

    /**
     * QUERY: условие правила с подставленными значениями записи; FIELD: равенство полей сверки
     * правила (через запятую).
     */
    private QueryWherePart getRuleQuery(EntityDTO rule, EntityDTO entity) {
        // An empty reconciliationType means QUERY.
        ReconciliationType type = CommonUtils.isEmpty(rule.getAsString(RECONCILIATION_TYPE))
                ? ReconciliationType.QUERY
                : ReconciliationType.fromString(rule.getAsString(RECONCILIATION_TYPE));
        if (type == ReconciliationType.FIELD) {
            // For example, "inn, kpp" gives [inn, kpp]; ReconciliationQueryService builds the
            // condition from these names and the loaded record's fields.
            List<String> fields = Arrays.stream(rule.getAsString(RECONCILIATION_FIELDS).split(","))
                    .map(String::trim).collect(Collectors.toList());
            return new ReconciliationQueryService(eDescription, fields).getReconciliationQueryPart(entity.getFieldList());
        }
        // resolveQueryVars fills the rule's query from this record, so one rule yields a different
        // filter for each loaded record.
        return new QueryWherePart(JavaInterpreter.resolveQueryVars(rule.getAsString(RECONCILIATION_QUERY), entity));
    }
}
