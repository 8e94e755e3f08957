package ru.ip.server.database.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.rest.filters.ComplexOperator;
import ru.ip.server.utils.CommonUtils;

/**
 * Содержит готовую часть условия для WHERE clause
 */
public class QueryWherePart {

    /**
     * These constants are shared instances, and each holds one mutable bindings map. Anything
     * added through getBindings() is seen wherever the constant is used.
     */
    public static final QueryWherePart FALSE_QUERY_PART = new QueryWherePart("0=1"); // запрос, который всегда возвращает 0 строк
    public static final QueryWherePart TRUE_QUERY_PART = new QueryWherePart("1=1"); // условие, которое всегда истинно

    private final String whereQuery;
    private Map<String, Object> bindings = new HashMap<>();

    /**
     * The bindings map is kept by reference, not copied.
     */
    public QueryWherePart(String whereQuery, Map<String, Object> bindings) {
        this.whereQuery = whereQuery;
        this.bindings = bindings;
    }

    /**
     * Создает экземпляр с готовой строкой и единственным параметром
     * если его значение пусто, но строка его требует - все равно добавляем в bindings
     *
     * @param whereQuery - условие в виде текста(может явно содержать параметры)
     * @param paramName  - имя параметра
     * @param paramValue - значение
     */
    public QueryWherePart(String whereQuery, String paramName, Object paramValue) {
        this.whereQuery = whereQuery;
        // The binding is kept when the value is non-null, or when the text contains the name. This
        // way a placeholder that appears in the text always has a key, even if its value is null.
        // whereQuery and paramName must both be non-null.
        if (paramValue != null || whereQuery.contains(paramName)) {
            bindings.put(paramName, paramValue);
        }
    }

    public QueryWherePart(String whereQuery) {
        this.whereQuery = whereQuery;
    }

    public String getWhereQuery() {
        return whereQuery;
    }

    public Map<String, Object> getBindings() {
        return bindings;
    }

    /**
     * Возвращает true, если условие пустое
     */
    public boolean isEmpty() {
        return CommonUtils.isEmpty(whereQuery);
    }

    /**
     * Объединяет части where clause в единое выражение используя условный оператор
     *
     * @param queryWhereParts  частичные запросы
     * @param complexOperator условный оператор
     * @return where clause
     */
    public static QueryWherePart joinParts(Collection<QueryWherePart> queryWhereParts, ComplexOperator complexOperator) {
        // Empty texts and exact duplicate texts are skipped, and the bindings of a skipped
        // duplicate are not merged. For example, parts "a=1", "", "a=1", "b=2" join only "a=1" and
        // "b=2". When two kept parts share a binding name, the later part wins.
        List<String> whereStringParts = new ArrayList<>();
        Map<String, Object> bindings = new HashMap<>();
        queryWhereParts.forEach(qp -> {
            if (!CommonUtils.isEmpty(qp.getWhereQuery()) && !whereStringParts.contains(qp.getWhereQuery())) {
                whereStringParts.add(qp.getWhereQuery());
                bindings.putAll(qp.getBindings());
            }
        });
        return new QueryWherePart(SQLUtils.joinQueryParts(whereStringParts, complexOperator), bindings);

    }

    /**
     * Объединяет части where clause в единое выражение используя condition AND
     * @param queryWhereParts  частичные запросы
     * @return where clause
     */
    public static QueryWherePart joinByAnd(Collection<QueryWherePart> queryWhereParts) {
        return joinParts(queryWhereParts, ComplexOperator.AND);
    }

    /**
     * Объединяет части where clause в единое выражение используя condition OR
     * @param queryWhereParts  частичные запросы
     * @return where clause
     */
    public static QueryWherePart joinByOr(Collection<QueryWherePart> queryWhereParts) {
        return joinParts(queryWhereParts, ComplexOperator.OR);
    }

    @Override
    public String toString() {
        return "QueryWherePart{" +
                "whereQuery='" + whereQuery + '\'' +
                ", bindings=" + bindings +
                '}';
    }
}
