/*
 * Maps a named list child into a list of nested records using the field's reference mapping. Each
 * list item is converted through the context with the current record as parent; when the named
 * child is not a list, the work is passed on to the structure mapper, so one mapping type handles
 * both shapes.
 */
package ru.ip.server.integration.v2.converter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.v2.context.IntegrationEntityMappingContext;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.elements.ListElement;
import ru.ip.server.integration.v2.mapping.ConverterFieldMapperTypeEnum;
import ru.ip.server.integration.v2.mapping.IntegrationEntityMapping;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;

/**
 * Маппер одноуровневых списков
 */
public class ListFieldMapper implements FieldMapper {

    /**
     * Filled with the mapping type and the field's short name.
     */
    private static final String REFERENCE_MAPPING_IS_NOT_SET_ERROR_MESSAGE = "Не определён справочник на таблицу для типа преобразования(%s) справочника поля '%s'";

    @Override
    public void mapFields(EntityDTO entityRecord, Element element, IntegrationFieldMapping fieldMapping, IntegrationEntityMappingContext context) {
        // The element itself must be an object element; Optional.get throws NoSuchElementException
        // otherwise. Only the first parameter with the link field name is considered.
        Optional<ListElement> listElement = element.getObjectElement().get().getParams().stream()
                .filter(e -> e.getName().equals(fieldMapping.getIntegrationLinkFieldName()))
                .findFirst()
                .flatMap(Element::getListElement);
        if (listElement.isPresent()) {
            // The reference mapping is demanded only once a list is found, so a mapping without it
            // still works for non-list data until the fallback requires it.
            IntegrationEntityMapping referenceMapping = fieldMapping.getReferenceMapping()
                    .orElseThrow(() -> new ServerException(String.format(REFERENCE_MAPPING_IS_NOT_SET_ERROR_MESSAGE, fieldMapping.getMappingType(), fieldMapping.getShortName())));
            // Items for which processing yields an empty result are dropped, so a list of four
            // items with one rejected stores three records; an empty list stores an empty list.
            List<EntityDTO> list = listElement.get().getListElements().stream()
                    .map(e -> context.processData(e, referenceMapping, entityRecord, Collections.emptyMap(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), false))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toList());
            entityRecord.set(getFieldName(fieldMapping), list);
        } else {
            // The structure mapper checks the reference mapping itself and handles a nested object
            // or list under the same name.
            FieldMapperFactory.getFieldMapper(ConverterFieldMapperTypeEnum.STRUCTURE).mapFields(entityRecord, element, fieldMapping, context);
        }

    }
}
