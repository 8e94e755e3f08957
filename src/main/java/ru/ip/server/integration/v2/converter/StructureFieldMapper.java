/*
 * Converts a named child that is either a nested object or a list of objects into nested records
 * through the reference mapping. Both shapes are tried in turn on the first parameter with the
 * link field name: an object stores one record, a list stores the list of records produced for its
 * items.
 */
package ru.ip.server.integration.v2.converter;

import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.v2.context.IntegrationEntityMappingContext;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationEntityMapping;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;

/**
 * Маппер структур
 */
public class StructureFieldMapper implements FieldMapper {

    /**
     * Filled with the mapping type and the field's short name.
     */
    private static final String REFERENCE_MAPPING_IS_NOT_SET_ERROR_MESSAGE = "Не определён справочник на таблицу для типа преобразования(%s) справочника поля '%s'";

    @Override
    public void mapFields(EntityDTO entityRecord, Element element, IntegrationFieldMapping fieldMapping, IntegrationEntityMappingContext context) {
        // Checked before any data is inspected, so a missing reference mapping fails even when the
        // element has no matching child.
        IntegrationEntityMapping referenceMapping = fieldMapping.getReferenceMapping()
                .orElseThrow(() -> new ServerException(String.format(REFERENCE_MAPPING_IS_NOT_SET_ERROR_MESSAGE, fieldMapping.getMappingType(), fieldMapping.getShortName())));
        // Поиск элемента данных, который имеет структуру
        // Если данных несколько, то будет выбран первый
        element.getObjectElement()
                .flatMap(e -> e.getParams().stream()
                        .filter(p -> p.getName().equals(fieldMapping.getIntegrationLinkFieldName()))
                        .findFirst()
                )
                .filter(e -> e.getObjectElement().isPresent())
                .flatMap(e -> context.processData(e, referenceMapping, entityRecord, Collections.emptyMap(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), false))
                .ifPresent(entity -> entityRecord.set(getFieldName(fieldMapping), entity));

        // Поиск элемента данных, который имеет список элементов
        // Все обработанные элементы списка будут добавлены в список
        element.getObjectElement()
                .flatMap(e -> e.getParams().stream()
                        .filter(p -> p.getName().equals(fieldMapping.getIntegrationLinkFieldName()))
                        .findFirst()
                )
                .filter(e -> e.getListElement().isPresent())
                .flatMap(e -> e.getListElement())
                .map(l -> l.getListElements().stream()
                        .map(e -> context.processData(e, referenceMapping, entityRecord, Collections.emptyMap(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), false))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .collect(Collectors.toList())
                )
                .ifPresent(list -> entityRecord.set(getFieldName(fieldMapping), list));
    }
}
