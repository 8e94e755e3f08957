package ru.ip.server.logic.audit;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.datasource.EntityDescription;

/**
 * Where the history of an entity type is written: its own "<table>_history" entity type when the
 * workspace has one (individual history), else the shared history table.
 */
public class HistorySettings {

    private final Integer historyEntityTypeId;

    public HistorySettings(Integer entityTypeId) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        this.historyEntityTypeId = HistoryUtils.isHistoryTableName(eDescription.getTableName()) ? EntityNameConstants.SYS_HISTORY
                : EntityDescriptionCache.getInstance().findEntityDescription(eDescription.getWorkspaceId(),
                        eDescription.getTableName() + HistoryUtils.HISTORY_SUFFIX)
                .map(EntityDescription::getEntityTypeId).orElse(EntityNameConstants.SYS_HISTORY);
    }

    public Integer getHistoryEntityTypeId() {
        return historyEntityTypeId;
    }
}
