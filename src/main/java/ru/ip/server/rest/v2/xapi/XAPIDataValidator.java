/*
 * Checks each item map that the batch controller receives before a record is created or updated,
 * throwing IllegalArgumentException with the message templates declared here. Create data must be
 * non-empty and must not carry a key value, and update data must carry a non-empty value for at
 * least one reconciliation field.
 */
package ru.ip.server.rest.v2.xapi;

import java.util.List;
import java.util.Map;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.utils.CommonUtils;

public class XAPIDataValidator {

    /**
     * %1$s is used twice, so the key field name appears in both places from a single format
     * argument.
     */
    public static final String KEY_VALUE_SET_IN_CREATE_DATA =
            "ID field (%1$s) value can't be set by external system. Please remove field '%1$s' from json or use update API.";

    public static final String NO_RECONCILIATION_FIELDS_PROVIDED =
            "No reconciliation field values provided. Allowed fields: %s";

    public static final String DATA_IS_NULL = "Input data is NULL";

    /**
     * Only a non-null key value is rejected; for example, with key field id, a map {id: null,
     * name: "x"} passes.
     */
    public void validateCreateData(EntityDescription entityDescription, Map<String, Object> fieldValues) {
        if (fieldValues == null || fieldValues.isEmpty()) {
            throw new IllegalArgumentException(DATA_IS_NULL);
        }
        if (fieldValues.get(entityDescription.getKeyFieldName()) != null) {
            throw new IllegalArgumentException(String.format(KEY_VALUE_SET_IN_CREATE_DATA,
                    entityDescription.getKeyFieldName()));
        }
    }

    public void validateUpdateData(List<String> uniqueFields, Map<String, Object> fieldValues) {
        if (fieldValues == null || fieldValues.isEmpty()) {
            throw new IllegalArgumentException(DATA_IS_NULL);
        }

        for (String uniqueField : uniqueFields) {
            // Returns at the first reconciliation field with a non-empty value; for example,
            // fields [code, name] with values {code: "A1"} pass.
            if (!CommonUtils.isEmpty(fieldValues.get(uniqueField))) {
                return;
            }
        }

        // Also reached when uniqueFields is empty, since the loop then never returns early.
        throw new IllegalArgumentException(String.format(NO_RECONCILIATION_FIELDS_PROVIDED, uniqueFields));
    }
}
