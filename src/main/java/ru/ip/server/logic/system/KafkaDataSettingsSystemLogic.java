/*
 * Holds hooks for Kafka data-restore settings records. Before insert and update, an empty
 * sortOrder gets KafkaSettings.DEFAULT_SORT_ORDER; the other hooks are empty. Private helpers
 * build a MobileTopicsDeltaDataProcessor from the workspace's cached Kafka settings to push or
 * remove data for one settings record. Another helper compares the configuration fields of two
 * versions of a record.
 */
package ru.ip.server.logic.system;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.WorkspaceKafkaSettingsCache;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.MobileTopicsDeltaDataProcessor;
import ru.ip.server.integration.kafka.settings.KafkaDataSettings;
import ru.ip.server.integration.kafka.settings.KafkaSettings;
import ru.ip.server.utils.CommonUtils;

/**
 * Системная логика для таблицы настроек восстановления данных компонента Kafka
 */
@SystemTableName(name = "kafkaDataSettings")
public class KafkaDataSettingsSystemLogic implements SystemLogicInterface {

    /**
     * Fields that define which data a settings record selects and who receives it; a difference in
     * any one of them counts as a configuration change.
     */
    private static final List<String> CONFIG_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "workspaceId",
            "tableName",
            "dataFilter",
            "consumerType",
            "userId",
            "userGroup",
            "consumersFields",
            "consumersGroupsFields"
    ));

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        // Only an empty value is filled, so a sortOrder the user chose explicitly is kept.
        entityDTO.setIfEmpty("sortOrder", KafkaSettings.DEFAULT_SORT_ORDER);
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {

    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        entityDTO.setIfEmpty("sortOrder", KafkaSettings.DEFAULT_SORT_ORDER);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {

    }

    @Override
    public void beforeDelete(EntityDTO entityDTO) {

    }

    @Override
    public void afterDelete(EntityDTO entityDTO) {
    }

    private void sendInitialData(EntityDTO entityDTO) {
        // Each call creates a new processor from the cached Kafka settings of the record's
        // workspace, then passes the record, wrapped as KafkaDataSettings, to
        // updateDataBySettings.
        MobileTopicsDeltaDataProcessor deltaDataProcessor =
            new MobileTopicsDeltaDataProcessor(WorkspaceKafkaSettingsCache.getInstance()
                                                                          .get(entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID)));
        deltaDataProcessor.updateDataBySettings(new KafkaDataSettings(entityDTO));
    }

    private void sendDeletedData(EntityDTO entityDTO) {
        MobileTopicsDeltaDataProcessor deletedDataProcessor =
            new MobileTopicsDeltaDataProcessor(WorkspaceKafkaSettingsCache.getInstance()
                                                                          .get(entityDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID)));
        // Built the same way as for sending, but the wrapped record goes to deleteDataBySettings.
        deletedDataProcessor.deleteDataBySettings(new KafkaDataSettings(entityDTO));
    }

    private boolean isConfigChanged(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        // Field descriptions come from the cached description of the new record's entity type.
        EntityDescription entityDescription = CacheManager.getInstance()
                                                          .getEntityDescription(entityDTO.getEntityTypeId());
        // Each name is resolved to a field of that type and the two values are compared using its
        // system data type; anyMatch stops at the first field that differs.
        return CONFIG_FIELDS.stream()
                            .map(entityDescription::getEntityField)
                            .anyMatch(entityField -> !CommonUtils.isSame(
                                    entityDTO.get(entityField.getFieldName()),
                                    oldEntityDTO.get(entityField.getFieldName()),
                                    entityField.getSystemDataType()));
    }
}
