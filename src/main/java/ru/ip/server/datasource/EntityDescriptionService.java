/*
 * Selects the array fields of an entity whose format uses the soft-autocomplete widget and returns
 * them keyed by field name. Fields whose format id is FieldFormat.STRING are skipped before their
 * widget type is inspected.
 */
package ru.ip.server.datasource;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;

public class EntityDescriptionService {

    public Map<String, FieldFormat> getSoftAutocompleteFields(EntityDescription entityDescription) {
        List<Integer> simpleFieldFormatIds = Collections.singletonList(FieldFormat.STRING);
        Map<String, FieldFormat> result = new HashMap<>();
        entityDescription.getArrayFieldList().stream()
                .filter(entityField -> !simpleFieldFormatIds.contains(entityField.getFieldFormatId()))
                .forEach(entityField -> {
                    FieldFormat fieldFormat = entityField.getFieldFormat();
                    // Only fields whose format widget type equals SOFT_AUTOCOMPLETE are kept;
                    // others are ignored.
                    if (WidgetType.SOFT_AUTOCOMPLETE.equals(fieldFormat.getWidgetType())) {
                        result.put(entityField.getFieldName(), fieldFormat);
                    }
                });
        return result;
    }
}
