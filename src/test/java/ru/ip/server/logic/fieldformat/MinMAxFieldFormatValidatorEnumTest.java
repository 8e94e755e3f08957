/*
 * Checks that MinMAxFieldFormatValidatorEnum.validate rejects a field format whose min_value
 * exceeds its max_value for a numeric widget. Equal bounds, a non-numeric date bound and a string
 * widget with reversed bounds all pass.
 */
package ru.ip.server.logic.fieldformat;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;

class MinMAxFieldFormatValidatorEnumTest {

    /**
     * The bounds are strings, so the validator must parse them. The "10" against "9.5" case shows
     * that a decimal max is compared numerically.
     */
    private static EntityDTO format(String widgetType, String min, String max) {
        Map<String, Object> values = new HashMap<>();
        values.put("widgetType", widgetType);
        values.put("min_value", min);
        values.put("max_value", max);
        return new EntityDTO(values);
    }

    @Test
    void minAboveMaxIsRefusedForWidgetsWithBounds() {
        assertThrows(ValidationException.class, () -> MinMAxFieldFormatValidatorEnum.validate(format("number", "10", "9.5")));
        assertDoesNotThrow(() -> MinMAxFieldFormatValidatorEnum.validate(format("double", "2", "2")));
        assertDoesNotThrow(() -> MinMAxFieldFormatValidatorEnum.validate(format("date", "today", "2020-01-01")));
        // A string widget passes even though 10 is above 1.
        assertDoesNotThrow(() -> MinMAxFieldFormatValidatorEnum.validate(format("string", "10", "1")));
    }
}
