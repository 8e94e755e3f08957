/*
 * Settings for data linked to a base kafkaDataSettings row through settingsId, read from one
 * sys_kafkaLinkedDataSettings record. Besides the common fields, it holds a filter, a field name,
 * a link type parsed as a ReconciliationType, and a linked-data query. Unlike the base settings,
 * no default is applied to the filter.
 */
package ru.ip.server.integration.kafka.settings;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.reconciliation.ReconciliationType;

public class KafkaLinkedDataSettings extends KafkaSettings {
    private final Integer baseSettingsId;
    private final String dataFilter;
    private final String fieldName;
    private final ReconciliationType linkType;
    private final String linkedDataQuery;

    public KafkaLinkedDataSettings(EntityDTO linkedSettingsDTO) {
        super(linkedSettingsDTO);

        baseSettingsId = linkedSettingsDTO.getAsInteger("settingsId");
        dataFilter = linkedSettingsDTO.getAsString("dataFilter");
        fieldName = linkedSettingsDTO.getAsString("fieldName");
        linkType = ReconciliationType.fromString(linkedSettingsDTO.getAsString("linkType"));
        linkedDataQuery = linkedSettingsDTO.getAsString("linkedDataQuery");
    }

    @Override
    public int getOrderShift() {
        // sortOrder 0 gives shift 0 and absolute order 0. Any other value is pushed past 10,000,
        // so sortOrder 3 gives 10003, later than base settings, whose order is sortOrder + 1.
        return getSortOrder() == 0 ? 0 : 10_000;
    }

    @Override
    public String getSettingsName() {
        return "sys_kafkaLinkedDataSettings";
    }

    public Integer getBaseSettingsId() {
        return baseSettingsId;
    }

    public String getDataFilter() {
        return dataFilter;
    }

    public String getFieldName() {
        return fieldName;
    }

    public ReconciliationType getLinkType() {
        return linkType;
    }

    public String getLinkedDataQuery() {
        return linkedDataQuery;
    }

}
