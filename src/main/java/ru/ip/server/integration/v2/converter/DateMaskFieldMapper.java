/*
 * Turns a string value found under the integration link field into a date by parsing it with the
 * date mask from the field mapping. A missing child leaves the record unchanged, a null value is
 * stored as null, and an unparsable string or a child that is not a value element fails with a
 * ServerException.
 */
package ru.ip.server.integration.v2.converter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Objects;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.v2.context.IntegrationEntityMappingContext;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;
import ru.ip.server.utils.CastUtils;

/**
 * Маппер значений полей с маской даты
 */
public class DateMaskFieldMapper implements FieldMapper {

    /**
     * Filled with the link field name and the child's raw data.
     */
    private static final String NOT_VALUE_ELEMENT_ERROR_MESSAGE = "Элемент данных '%s' не является элементом, хранящим только значение. Содержимое элемента [%s].";
    private static final String DATE_MASK_PARSE_ERROR_MESSAGE = "Не удалось преобразовать маску времени в дату. Из значения '%s'";

    @Override
    public void mapFields(EntityDTO entityRecord, Element element, IntegrationFieldMapping fieldMapping, IntegrationEntityMappingContext context) {
        element.getElementByName(fieldMapping.getIntegrationLinkFieldName()).ifPresent(valueElement -> {
            try {
                // The named child must hold a plain value; a nested object or list here is
                // reported as an error rather than skipped.
                Object value = valueElement.getValueElement().orElseThrow(() -> new ServerException(String.format(NOT_VALUE_ELEMENT_ERROR_MESSAGE, fieldMapping.getIntegrationLinkFieldName(), valueElement.getData()))).getValue();
                // Null is written explicitly, so a previously set value is cleared instead of
                // kept.
                if (Objects.isNull(value))
                    entityRecord.set(getFieldName(fieldMapping), null);
                else {
                    // A new formatter is built on each call from the mapping's mask, and the value
                    // is converted to a string first, so non-string values are parsed through
                    // their string form.
                    entityRecord.set(
                            getFieldName(fieldMapping),
                            new SimpleDateFormat(fieldMapping.getDateMask()).parse(CastUtils.getStringValue(value)));
                }
            } catch (ParseException e) {
                // The message shows the source string, read again from the child, so the error
                // names the exact text that failed to parse.
                throw new ServerException(String.format(DATE_MASK_PARSE_ERROR_MESSAGE, valueElement.getValueElement().map(m -> CastUtils.getStringValue(m.getValue())).orElse("")));
            }
        });
    }
}
