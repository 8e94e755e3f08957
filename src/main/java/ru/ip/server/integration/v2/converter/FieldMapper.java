package ru.ip.server.integration.v2.converter;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.context.IntegrationEntityMappingContext;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationFieldMapping;
import ru.ip.server.utils.CommonUtils;

/**
 * Интерфейс, который обязаны реализовывать все мапперы {@link FieldMapper}
 */
public interface FieldMapper {

    /**
     * Маппинг полей
     *
     * @param entityRecord       запись, в которой надо корректно записать выбранное значение
     * @param element            данные, на основе которых происходит получения значения
     * @param fieldMapping       настройки маппинга интеграционных полей
     * @param context            контекст выполнения конвертации интеграционных данных
     */
    void mapFields(EntityDTO entityRecord, Element element, IntegrationFieldMapping fieldMapping, IntegrationEntityMappingContext context);

    /**
     * Возвращает имя поля, которое будет использоваться для сохранения значения
     *
     * @param fieldMapping настройки маппинга интеграционных полей
     * @return системное имя поля, а если оно не задано - имя интеграционного поля
     */
    default String getFieldName(IntegrationFieldMapping fieldMapping) {
        // Boolean.TRUE.equals also treats a null result of isEmpty as not empty. Example: with
        // system name null and link name "amount" the value goes to "amount"; with system name
        // "sum" it goes to "sum".
        return Boolean.TRUE.equals(CommonUtils.isEmpty(fieldMapping.getSystemFieldName())) ? fieldMapping.getIntegrationLinkFieldName() : fieldMapping.getSystemFieldName();
    }

}
