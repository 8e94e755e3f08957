/*
 * Replaces an incoming code with a value taken from a lookup table. The value under the
 * integration link field is matched against the mapping's search column in the key table; the
 * matching record's value column is stored, and when no record matches, the mapping's not-found
 * strategy decides what to store.
 */
package ru.ip.server.integration.v2.converter;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.integration.v2.context.IntegrationEntityMappingContext;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.elements.ValueElement;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Маппер полей с типом преобразования KEY: значение ищется в справочной таблице
 */
public class KeyFieldMapper implements FieldMapper {

    /**
     * Filled with the link field name and the mapping's short name.
     */
    public static final String NO_SUCH_VALUE_ELEMENT_VALIDATION_MESSAGE = "Среди элементов данных '%s', нет элемента хранящего значение для справочника преобразования на поле '%s'";

    @Override
    public void mapFields(EntityDTO entityRecord, Element element, IntegrationFieldMapping fieldMapping, IntegrationEntityMappingContext context) {
        Optional<Element> elementByName = element.getElementByName(fieldMapping.getIntegrationLinkFieldName());
        if (elementByName.isPresent()) {
            // A present child that is not a plain value is a validation error; an absent child
            // leaves the record unchanged.
            ValueElement valueElement = elementByName.get().getValueElement()
                    .orElseThrow(() -> new ValidationException(String.format(NO_SUCH_VALUE_ELEMENT_VALIDATION_MESSAGE, fieldMapping.getIntegrationLinkFieldName(), fieldMapping.getShortName())));
            // A one-field example record is built so the query-by-example helper produces a single
            // condition on the search column, for example search column equal to the incoming
            // value.
            Map<String, Object> fields = Collections.singletonMap(fieldMapping.getKeyTypeSearchFieldName(), valueElement.getValue());
            EntityDTO keyEntityRecord = QueryUtils.select()
                    .from(fieldMapping.getKeyTypeTable())
                    .where(QueryBuilderHelper.getQBEQuery(new EntityDTO(fieldMapping.getKeyTypeTable(), fields), Collections.singletonList(fieldMapping.getKeyTypeSearchFieldName())))
                    .getRecord();

            // An empty result means no lookup row matched; the strategy receives both the mapping
            // and the raw value so it can store a default, the raw value or signal an error.
            if (Boolean.TRUE.equals(CommonUtils.isEmpty(keyEntityRecord))) {
                entityRecord.set(getFieldName(fieldMapping), fieldMapping.getStrategyOfNotFound().setEmptyValue(fieldMapping, valueElement.getValue()));
            } else {
                // The value column is read from the found row, so the stored value can differ in
                // type and content from the incoming code.
                entityRecord.set(getFieldName(fieldMapping), keyEntityRecord.get(fieldMapping.getKeyTypeValueFieldName()));
            }
        }
    }


}
