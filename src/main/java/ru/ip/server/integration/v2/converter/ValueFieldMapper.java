/*
 * Copies the plain value of the child named by the integration link field into the record
 * unchanged, under the system field name or the link name when none is set.
 */
package ru.ip.server.integration.v2.converter;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.context.IntegrationEntityMappingContext;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.elements.ValueElement;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;

/**
 * Базовый маппер. Используется для передачи значения независимо от типа поля сохранения
 */
public class ValueFieldMapper implements FieldMapper {

    @Override
    public void mapFields(EntityDTO entityRecord, Element element, IntegrationFieldMapping fieldMapping, IntegrationEntityMappingContext context) {
        // A missing child, a child that is not a plain value, or a null value all leave the record
        // untouched without an error, since Optional.map turns a null result into an empty
        // Optional.
        element.getElementByName(fieldMapping.getIntegrationLinkFieldName())
                .flatMap(Element::getValueElement)
                .map(ValueElement::getValue)
                .ifPresent(v -> entityRecord.set(getFieldName(fieldMapping), v) );
    }

}
