package ru.ip.server.integration.v2.converter;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.context.IntegrationEntityMappingContext;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;

/**
 * Маппер полей с типом преобразования CODE
 */
public class CodeFieldMapper implements FieldMapper {

    /**
     * Does nothing: fields of the CODE type are never copied into the record, whatever the element
     * contains.
     */
    @Override
    public void mapFields(EntityDTO entityRecord, Element element, IntegrationFieldMapping fieldMapping, IntegrationEntityMappingContext context) {
        // Значения полей этого типа не переносятся
    }
}
