/*
 * Builds a SQL where-part that finds a table record by the values of its reconciliation fields.
 * The field list comes from the entity's constraints or is passed in, and a null list becomes an
 * empty one. Values given by name are first put into field order. Each field then yields either an
 * "is null" test or an equality with a named binding, typed by the field's system data type, and
 * the tests are joined with "and".
 */
package ru.ip.server.integration.reconciliation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.common.TypedValue;

/**
 * Строит условие поиска записи таблицы по значениям полей сверки (ключа согласования)
 */
public class ReconciliationQueryService {

    private final EntityDescription entityDescription;
    private final List<String> reconciliationFields;

    /**
     * Поля сверки берутся из ограничений сущности
     */
    public ReconciliationQueryService(EntityDescription entityDescription) {
        this(entityDescription, EntityConstraintUtils.getReconciliationFields(entityDescription.getEntityTypeId()));
    }

    public ReconciliationQueryService(EntityDescription entityDescription, List<String> reconciliationFields) {
        this.entityDescription = entityDescription;
        // With an empty list, every query-part call returns FALSE_QUERY_PART.
        this.reconciliationFields = reconciliationFields == null ? new ArrayList<>() : reconciliationFields;
    }

    public List<String> getReconciliationFields() {
        return reconciliationFields;
    }

    /**
     * Условие по значениям полей сверки из fieldValues (имена полей без учёта регистра). Поле без
     * значения проверяется на null; если нет значения ни у одного поля, условие ложно.
     */
    public QueryWherePart getReconciliationQueryPart(Map<String, Object> fieldValues) {
        List<Object> values = new ArrayList<>();
        for (String fieldName : reconciliationFields) {
            // The first entry whose key matches the field name, ignoring case, wins. A field with
            // no entry gets null, so the value list always has one slot per reconciliation field.
            values.add(fieldValues.entrySet().stream()
                    .filter(e -> e.getKey().equalsIgnoreCase(fieldName))
                    .map(Map.Entry::getValue)
                    .findFirst().orElse(null));
        }
        return getReconciliationQueryPart(values);
    }

    /**
     * Условие по значениям полей сверки, заданным в порядке полей сверки.
     */
    public QueryWherePart getReconciliationQueryPart(List<?> values) {
        // With no fields, or with no non-empty value, the constant false part is returned, so no
        // record can match.
        if (reconciliationFields.isEmpty() || values.stream().allMatch(CommonUtils::isEmpty)) {
            return QueryWherePart.FALSE_QUERY_PART;
        }
        List<String> parts = new ArrayList<>();
        Map<String, Object> bindings = new HashMap<>();
        for (int i = 0; i < reconciliationFields.size(); i++) {
            // Throws when a reconciliation field is not in the entity description.
            EntityField entityField = entityDescription.getEntityFieldOrThrowException(reconciliationFields.get(i));
            // A value list shorter than the field list leaves the trailing fields null. For
            // example, fields A and B with values [5] give "A = :_rq_0 and B is null".
            Object value = i < values.size() ? values.get(i) : null;
            if (CommonUtils.isEmpty(value)) {
                parts.add(entityField.getFieldName() + " is null");
            } else {
                // Binding names carry the field's position, so they are unique within this part.
                String bindingVar = "_rq_" + i;
                parts.add(entityField.getFieldName() + " = :" + bindingVar);
                bindings.put(bindingVar, new TypedValue(entityField.getSystemDataType(), value));
            }
        }
        return new QueryWherePart(CommonUtils.join(parts, " and "), bindings);
    }
}
