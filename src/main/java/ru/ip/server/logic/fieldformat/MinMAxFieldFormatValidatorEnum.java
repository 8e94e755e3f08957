package ru.ip.server.logic.fieldformat;

import static ru.ip.server.logic.system.FieldFormatSystemLogic.MAX_VALUE_FIELD;
import static ru.ip.server.logic.system.FieldFormatSystemLogic.MIN_VALUE_FIELD;

import java.util.function.Function;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

/**
 * The widget types whose field formats keep a min_value and a max_value, each with the way its
 * bounds are read. A min above the max fails the save.
 */
public enum MinMAxFieldFormatValidatorEnum {
    NUMBER(WidgetType.NUMBER, CastUtils::getDoubleValue),
    DOUBLE(WidgetType.DOUBLE, CastUtils::getDoubleValue),
    RATING(WidgetType.RATING, CastUtils::getDoubleValue),
    DATE_TIME(WidgetType.DATE_TIME, v -> CastUtils.getDateTimeValue(v)),
    DATE(WidgetType.DATE, v -> CastUtils.getDateTimeValue(v)),
    TIME(WidgetType.TIME, CastUtils::getLocalTime);

    private final WidgetType widgetType;
    private final Function<Object, ? extends Comparable> parser;

    MinMAxFieldFormatValidatorEnum(WidgetType widgetType, Function<Object, ? extends Comparable> parser) {
        this.widgetType = widgetType;
        this.parser = parser;
    }

    /**
     * Formats of other widget types, and formats with a bound left empty or not readable as the
     * widget's value (such as a date expression), pass unchecked.
     */
    @SuppressWarnings("unchecked")
    public static void validate(EntityDTO fieldFormat) {
        WidgetType type = WidgetType.fromString(fieldFormat.getAsString("widgetType"));
        for (MinMAxFieldFormatValidatorEnum item : values()) {
            if (item.widgetType != type) {
                continue;
            }
            Comparable min = item.parse(fieldFormat.getAsString(MIN_VALUE_FIELD));
            Comparable max = item.parse(fieldFormat.getAsString(MAX_VALUE_FIELD));
            if (min != null && max != null && min.compareTo(max) > 0) {
                throw new ValidationException("Минимальное значение " + fieldFormat.getAsString(MIN_VALUE_FIELD)
                        + " больше максимального " + fieldFormat.getAsString(MAX_VALUE_FIELD));
            }
        }
    }

    private Comparable parse(String value) {
        if (CommonUtils.isEmpty(value)) {
            return null;
        }
        try {
            return parser.apply(value);
        } catch (Exception e) {
            return null;
        }
    }
}
