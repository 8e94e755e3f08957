/*
 * Collects one column of values from a list element into a single array field. Each item of the
 * list is searched for a child whose name is the integration link field, and that child's value is
 * gathered into a list stored under the target field name.
 */
package ru.ip.server.integration.v2.converter;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.context.IntegrationEntityMappingContext;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;

/**
 * Маппер массивов
 */
public class ArrayFieldMapper implements FieldMapper {

    @Override
    public void mapFields(EntityDTO entityRecord, Element element, IntegrationFieldMapping fieldMapping, IntegrationEntityMappingContext context) {
        if (element.getListElement().isPresent()) {
            // Items without the named child, or whose child does not hold a plain value, are
            // skipped silently, so three items with one lacking the child give a two-value list. A
            // null value is kept as a list entry. When the element is not a list, the field is
            // left untouched.
            List<Object> arrayValues = element.getListElement().get().getListElements().stream()
                    .flatMap(o -> o.getElementByName(fieldMapping.getIntegrationLinkFieldName()).isPresent() ? Stream.of(o.getElementByName(fieldMapping.getIntegrationLinkFieldName()).get()) : Stream.empty() )
                    .filter(e -> e.getValueElement().isPresent())
                    .map(e -> e.getValueElement().get().getValue())
                    .collect(Collectors.toList());
            entityRecord.set(getFieldName(fieldMapping), arrayValues);
        }
    }
}
