/*
 * Holds one filter condition (a field or column expression, its system data type, an operator and
 * a value) and renders it as SQL, either inline through toQueryPart or with a named parameter
 * through toWherePart, leaving each operator's SQL to SimpleOperator. Instances come either from
 * Jackson, through the no-argument constructor and the annotated fields, or from setContents,
 * which normalises the input before any rendering. For a CONTAINS filter on a lookup field,
 * setContents may rewrite the field to a display expression, or run a lookup query and turn the
 * filter into an IN list of matching keys.
 */
package ru.ip.server.rest.filters;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class SimpleFilter implements QueryFilter {

    /**
     * Column name, or a display expression after the TABLE lookup rewrite; toWherePart strips "->"
     * from it when naming the parameter.
     */
    @JsonProperty("field")
    private String field;

    @JsonProperty("systemDataType")
    private SystemDataType systemDataType;

    @JsonProperty("operator")
    private SimpleOperator operator;

    /**
     * Raw value at first; setContents may replace it with an escaped string, a list of lookup
     * keys, or null.
     */
    @JsonProperty("value")
    private Object value;

    /**
     * Set only for CONTAINS on an array lookup field, where the filter is left without a value and
     * without validation.
     */
    @JsonIgnore
    private boolean isIgnored = false;

    /**
     * Jackson fills the fields directly, so no lookup rewriting, wildcard escaping or validation
     * from setContents applies to such instances.
     */
    public SimpleFilter() {
    }

    /**
     * Resolves the field by name from the cached description of the given entity type, then
     * normalises it as the other constructor does.
     */
    public SimpleFilter(Integer entityTypeId, String fieldName, SimpleOperator operator, Object value) {
        EntityDescription dsDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        setContents(dsDescription.getEntityField(fieldName), operator, value);
    }

    public SimpleFilter(EntityField eField, SimpleOperator operator, Object value) {
        setContents(eField, operator, value);
    }

    /**
     * Adjusts field, type and operator for lookup CONTAINS, escapes LIKE wildcards for pattern
     * operators, then validates; the early returns skip both escaping and validation.
     */
    private void setContents(EntityField eField, SimpleOperator operator, Object value) {

        this.field = eField.getFieldName();
        this.systemDataType = eField.getSystemDataType();
        this.operator = operator;

        //если запрашиваем одно значение из лукапа и тип сущности - таблица или запрос:
        if (SimpleOperator.CONTAINS == operator && eField.getSearchFieldFormat().isLookupEntity()) {
            if (eField.isArray()) {
                isIgnored = true;
                return;
            }
            SourceType sourceType = CacheManager.getInstance().getEntityDescription(eField.getEntityTypeId()).getSourceType();
            // The like then runs against the lookup's display text, so the type becomes STRING and
            // the value is escaped further down.
            if (SourceType.TABLE.equals(sourceType)) {
                field = QueryBuilderHelper.buildAutocompleteDisplayArrowDefinition(eField);
                systemDataType = SystemDataType.STRING;
            }

            if (SourceType.QUERY.equals(sourceType)) {
                // для поля выборки стоим запрос и меняем нашу операцию на in:
                SimpleQuery query = QueryUtils.select(eField.getSearchFieldFormat().getLookupField()).from(eField.getSearchFieldFormat().getLookupEntity());
                // The subquery that selects the matching lookup keys is executed right here,
                // during construction.
                String where = eField.getSearchFieldFormat().getLookupFieldDisplay() + " like :_containsValue ";
                // Key equality is added only when the value casts to the field's type, so a typed
                // key such as an id also matches directly.
                if (CastUtils.isType(value, eField.getSystemDataType())) {
                    where += " or " + eField.getSearchFieldFormat().getLookupField() + " =:_heldValue";
                    query.bind("_heldValue", CastUtils.toType(value, eField.getSystemDataType()));
                }
                List<Object> values = query.where(where)
                        .bind("_containsValue", "%" + SQLUtils.escapeSQLWildcards(CastUtils.getStringValue(value)) + "%")
                        .getObjectList();

                // With no match the filter becomes EQ null on the original field, which
                // toWherePart renders as is null.
                if (values.isEmpty()) {
                    //Ничего не вернули: для value=null операцию заменяем на equal
                    field = eField.getFieldName();
                    systemDataType = eField.getSystemDataType();
                    this.operator = SimpleOperator.EQ;
                    this.value = null;
                    return;
                } else {
                    this.operator = SimpleOperator.IN;
                    this.value = values;
                }
            }
        }

        // this.operator keeps an IN list produced by the lookup from being escaped, while the
        // operator parameter tells whether a pattern operator was requested.
        if ((systemDataType == SystemDataType.STRING || systemDataType == SystemDataType.TEXT)
                && this.operator != SimpleOperator.IN
                && (operator == SimpleOperator.CONTAINS
                || operator == SimpleOperator.DOESNOTCONTAIN
                || operator == SimpleOperator.STARTSWITH
                || operator == SimpleOperator.ENDSWITH)) {
            this.value = SQLUtils.escapeSQLWildcards(CastUtils.getStringValue(value));
        } else if (CommonUtils.isEmpty(this.value)) {
            this.value = value;
        }

        validate();

    }

    @Override
    public String toQueryPart() {

        // Empty values become null or blank checks instead of an operator clause; only NEQ and
        // ISNOTNULL produce the negated form.
        if (CommonUtils.isEmpty(value)) {

            boolean isNotEmptyCheck = Arrays.asList(new SimpleOperator[]{SimpleOperator.NEQ, SimpleOperator.ISNOTNULL}).contains(operator);
            String nullCondition = field + (isNotEmptyCheck ? " is not null " : " is null ");

            // For field name with a null value, EQ gives (name is null  OR name = '') and NEQ
            // gives (name is not null  AND name <> ''); a non-null empty value gives only the
            // blank comparison.
            if (Arrays.asList(new SystemDataType[]{SystemDataType.STRING, SystemDataType.TEXT}).contains(systemDataType)) {
                String emptyCondition = field + (isNotEmptyCheck ? " <> ''" : " = ''");
                String joiner = isNotEmptyCheck ? " AND " : " OR ";
                return value == null ? "(" + nullCondition + joiner + emptyCondition + ")" : emptyCondition;
            }

            return nullCondition;
        } else {
            // For example, field age with GT and the INTEGER value 18 gives age>18.
            return field + operator.getRightPart(value, systemDataType);
        }
    }

    @Override
    public QueryWherePart toWherePart() {
        QueryWherePart wherePart;
        // With no value, EQ yields is null, while operators that call validateParameters throw
        // IllegalArgumentException.
        if (CommonUtils.isEmpty(value)) {
            Pair<String, Object> queryPart = operator.getRightPartWithBinding(null, null, systemDataType);
            wherePart = new QueryWherePart(field + queryPart.getLeft());
        } else {
            // Field data->name with value "abc" (hash 96354) gives _dataname_96354, so equal field
            // and value pairs share a parameter name.
            String bindingName = "_" + field.replace("->", "") + "_" + Integer.toUnsignedString(value.hashCode());
            Pair<String, Object> queryPart = operator.getRightPartWithBinding(bindingName, value, systemDataType);
            wherePart = new QueryWherePart(field + queryPart.getLeft(), bindingName, queryPart.getRight());
        }

        return wherePart;
    }

    @Override
    public String toJson() throws JsonProcessingException {
        // Numbers are written as JSON strings, so an Integer 5 is serialised as "5".
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(JsonGenerator.Feature.WRITE_NUMBERS_AS_STRINGS, true);
        String jsonInString = mapper.writeValueAsString(this);
        return jsonInString;
    }


    @Override
    public Map<String, Set<String>> extractFieldValues() {
        Map<String, Set<String>> map = new HashMap<>();
        boolean isValueFilter = operator != SimpleOperator.ISNULL && operator != SimpleOperator.ISNOTNULL;

        if (isValueFilter && value != null) {
            Set<String> sSet = new HashSet<>();
            String sValue = CastUtils.getStringValue(value);

            // A value that spells a null-check operator name, in any case, yields an empty map.
            if (SimpleOperator.ISNULL.getName().equalsIgnoreCase(sValue) || SimpleOperator.ISNOTNULL.getName().equalsIgnoreCase(sValue)) {
                return map;
            }

            // Collections, such as a lookup's IN list, contribute their elements; any other value
            // contributes its string form.
            if (value instanceof Collection) {
                Collection valueCollection = CastUtils.getObjectCollection(value);
                sSet.addAll(valueCollection);
            } else {
                sSet.add(sValue);
            }


            map.put(field, sSet);
        }

        return map;
    }

    private void validate() {
        this.operator.validateParameters(this.value, this.systemDataType);
    }

    @Override
    @JsonIgnore
    public boolean isIgnored() {
        return isIgnored;
    }

    @Override
    public String toString() {
        return "SimpleFilter [field=" + field + ", systemDataType=" + systemDataType + ", operator=" + operator
                + ", value=" + value + "]";
    }

}
