/*
 * Contract for text search back ends. Implementations supply search within one table and a global
 * search across a list of entity types. The default methods derive an id-only table search, and a
 * global search over every entity type that has text search turned on in the current workspace or
 * the system workspace.
 */
package ru.ip.server.search.text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public interface TextIndexSearcher {

    List<TextSearchResult> search(String tableName, TextSearchQuery textSearchQuery);

    /**
     * Keeps the order of the back end's results but drops type, score and context.
     */
    default List<Integer> searchIds(String tableName, TextSearchQuery textSearchQuery) {
        return search(tableName, textSearchQuery).stream().map(TextSearchResult::getId).collect(Collectors.toList());
    }

    List<TextSearchResult> searchGlobal(List<EntityDescription> entityDescriptionList, String searchPhrase);

    default List<TextSearchResult> searchGlobal(String searchQuery) {
        // Selects the ids of ENTITYTYPE rows with isTextSearchOn=1 in the current workspace or the
        // system workspace.
        List<Integer> textIndexedEntityTypeIds = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).where("workspaceId in (:_ws_ids) and isTextSearchOn=1").bind("_ws_ids", Arrays.asList(ContextUtils.getWorkspaceId(), Constants.SYSTEM_WORKSPACE_ID)).getIds();
        // With no text-indexed types, the method returns an empty list without calling the back
        // end at all.
        if (CommonUtils.isEmpty(textIndexedEntityTypeIds)) {
            return new ArrayList<>();
        }
        List<EntityDescription> entityDescriptions = textIndexedEntityTypeIds.stream().map(id -> CacheManager.getInstance().getEntityDescription(id)).collect(Collectors.toList());
        return searchGlobal(entityDescriptions, searchQuery);
    }
}
