package ru.ip.server.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.query.Query;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.common.TypedValue;
import ru.ip.server.common.TypedValueArray;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

/**
 * Binds named parameters to a query. Collections, arrays and TypedValueArray are bound as
 * parameter lists, booleans as 1/0 (boolean columns are integers), a TypedValue by its data type;
 * bindings the query does not name are skipped.
 */
public class BindingUtils {

    private BindingUtils() {
    }

    /**
     * With caseInsensitive the binding names are matched to the query's parameter names ignoring
     * case (the query text may have been put in system case), and string values are bound in system
     * case (typed ones through CastUtils.toTypedBindingValue), as the lowered string columns read them.
     */
    public static void setBingingParameters(Query<?> query, Map<String, Object> bindings, boolean caseInsensitive) {
        if (bindings == null || bindings.isEmpty()) {
            return;
        }
        for (String parameterName : query.getParameterMetadata().getNamedParameterNames()) {
            String key = findKey(bindings, parameterName, caseInsensitive);
            if (key != null) {
                bind(query, parameterName, bindings.get(key), caseInsensitive);
            }
        }
    }

    private static void bind(Query<?> query, String name, Object value, boolean caseInsensitive) {
        if (value instanceof TypedValueArray) {
            query.setParameterList(name, ((TypedValueArray) value).getValues());
        } else if (value instanceof TypedValue) {
            SystemDataType dataType = ((TypedValue) value).getDataType();
            Object typedValue = ((TypedValue) value).getValue();
            if (dataType == null) {
                bind(query, name, typedValue, caseInsensitive);
            } else {
                typedValue = caseInsensitive ? CastUtils.toTypedBindingValue(typedValue, dataType)
                        : dataType == SystemDataType.BOOLEAN ? CastUtils.getIntegerValue(typedValue) : typedValue;
                query.setParameter(name, typedValue, getType(dataType));
            }
        } else if (value instanceof Collection) {
            query.setParameterList(name, caseInsensitive ? toSystemCase((Collection<?>) value) : (Collection<?>) value);
        } else if (value instanceof Object[]) {
            query.setParameterList(name, caseInsensitive ? toSystemCase(Arrays.asList((Object[]) value)).toArray()
                    : (Object[]) value);
        } else if (value instanceof Boolean) {
            query.setParameter(name, (Boolean) value ? 1 : 0);
        } else if (value == null) {
            // untyped, PostgreSQL would take a null for bytea
            query.setParameter(name, null, StandardBasicTypes.STRING);
        } else if (caseInsensitive && value instanceof String) {
            query.setParameter(name, CommonUtils.toSystemCase((String) value));
        } else {
            query.setParameter(name, value);
        }
    }

    private static List<Object> toSystemCase(Collection<?> values) {
        List<Object> result = new ArrayList<>(values.size());
        for (Object item : values) {
            result.add(item instanceof String ? CommonUtils.toSystemCase((String) item) : item);
        }
        return result;
    }

    private static Type getType(SystemDataType dataType) {
        switch (dataType) {
            case INTEGER:
            case BOOLEAN:
                return StandardBasicTypes.INTEGER;
            case BIGINT:
                return StandardBasicTypes.LONG;
            case DOUBLE:
                return StandardBasicTypes.DOUBLE;
            case DATETIME:
            case DATE:
                return StandardBasicTypes.TIMESTAMP;
            case TIME:
                return StandardBasicTypes.TIME;
            default:
                return StandardBasicTypes.STRING;
        }
    }

    private static String findKey(Map<String, Object> bindings, String parameterName, boolean caseInsensitive) {
        if (bindings.containsKey(parameterName)) {
            return parameterName;
        }
        if (caseInsensitive) {
            for (String key : bindings.keySet()) {
                if (CommonUtils.toSystemCase(key).equals(CommonUtils.toSystemCase(parameterName))) {
                    return key;
                }
            }
        }
        return null;
    }
}
