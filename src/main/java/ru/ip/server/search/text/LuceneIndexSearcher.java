/*
 * Routes each call to the LuceneService of the entity type's workspace, taken from
 * TextIndexEngineCache. A single-table search goes to one workspace index. A global search groups
 * the descriptions by workspace, searches each workspace index once with the same phrase, then
 * merges all hits and sorts them by score. Drops, writes and removals go straight to the workspace
 * service.
 */
package ru.ip.server.search.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.QueryUtils;

/**
 * EMBEDDED provider: searches and updates the Lucene index of the workspace that owns the entity type.
 */
public class LuceneIndexSearcher implements TextIndexSearcher, TextIndexUpdater {

    /**
     * The service is looked up by workspace id, so all entity types of one workspace share one
     * service and one index.
     */
    private static LuceneService getService(EntityDescription entityDescription) {
        return TextIndexEngineCache.getInstance().get(entityDescription.getWorkspaceId());
    }

    @Override
    public List<TextSearchResult> search(String tableName, TextSearchQuery textSearchQuery) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        return getService(entityDescription).search(Collections.singletonList(entityDescription), textSearchQuery);
    }

    @Override
    public List<TextSearchResult> searchGlobal(List<EntityDescription> entityDescriptionList, String searchPhrase) {
        TextSearchQuery textSearchQuery = new TextSearchQuery();
        textSearchQuery.setSearchPhrase(searchPhrase);
        List<TextSearchResult> results = new ArrayList<>();
        // Every description in a group has the same workspace id, so its first member picks the
        // service for the whole group.
        entityDescriptionList.stream().collect(Collectors.groupingBy(EntityDescription::getWorkspaceId))
                .forEach((workspaceId, eds) -> results.addAll(getService(eds.get(0)).search(eds, textSearchQuery)));
        // Hits from the separate workspace indexes are merged into one list, best score first.
        return TextSearchResultUtils.orderByScore(results);
    }

    @Override
    public void createIndex(EntityDescription entityDescription) {
        // The workspace index exists as soon as a record is written to it.
    }

    @Override
    public void dropIndex(EntityDescription entityDescription) {
        getService(entityDescription).dropIndex(entityDescription);
    }

    @Override
    public void indexRecord(EntityDescription entityDescription, EntityDTO entityDTO) {
        getService(entityDescription).indexRecord(entityDescription, entityDTO);
    }

    @Override
    public void indexRecordsByQuery(EntityDescription entityDescription, QueryWherePart queryWherePart) {
        // Reads the matching records from the database and writes them one at a time. Each write
        // is committed on its own in LuceneService.
        for (EntityDTO entityDTO : QueryUtils.select().from(entityDescription).where(queryWherePart).getRecordList()) {
            indexRecord(entityDescription, entityDTO);
        }
    }

    @Override
    public void removeRecord(EntityDescription entityDescription, Integer entityId) {
        getService(entityDescription).removeRecord(entityDescription, entityId);
    }
}
