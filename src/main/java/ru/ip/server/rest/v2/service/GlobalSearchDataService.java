/*
 * Runs full-text search across entity tables that have text search switched on in the current and
 * system workspaces. The standard getData returns only an empty search response for the display;
 * the GlobalSearchRequest overload does the work. It resolves the searchable tables, runs the
 * index search over them, and groups hits by entity type to attach localized entity names, details
 * view names and record titles. Hits come back ordered by score, together with the tags of all
 * searchable tables.
 */
package ru.ip.server.rest.v2.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;
import ru.ip.server.rest.data.PresentationUtils;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.GlobalSearchRequest;
import ru.ip.server.rest.v2.response.ApiV2Response;
import ru.ip.server.rest.v2.response.GlobalSearchResponse;
import ru.ip.server.rest.v2.response.dto.GlobalSearchResultDTO;
import ru.ip.server.search.text.TextIndexSearcherFactory;
import ru.ip.server.search.text.TextSearchResult;
import ru.ip.server.search.text.TextSearchResultUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.QueryUtils;

public class GlobalSearchDataService implements ViewDataService
{

    /**
     * Returns a response carrying only the display description; results come from the
     * GlobalSearchRequest overload.
     */
    @Override public ApiV2Response getData(DisplayDescription displayDescription, DisplayDataRequest request)
    {
        GlobalSearchResponse globalSearchResponse = new GlobalSearchResponse(displayDescription);
        return globalSearchResponse;
    }

    public ApiV2Response getData(GlobalSearchRequest globalSearchRequest)
    {
        List<EntityDescription> entityDescriptionList = getSupportedTextSearchTables(globalSearchRequest.getTableNames());
        // The index search covers only the resolved tables; an empty table list in the request
        // means all searchable tables.
        List<TextSearchResult> searchResults = TextIndexSearcherFactory.getIndexSearcher().searchGlobal(entityDescriptionList, globalSearchRequest.getSearchPhrase());
        List<GlobalSearchResultDTO> responseItems = textSearchResults2responseItems(searchResults);
        GlobalSearchResponse searchResponse = new GlobalSearchResponse();
        // Sorted by score, highest first, across all entity types, so hits from different tables
        // are interleaved by relevance rather than grouped by table.
        searchResponse.setContents(responseItems.stream().sorted(Comparator.comparing(GlobalSearchResultDTO::getScore).reversed()).collect(Collectors.toList()));
        // The tag list covers every searchable table regardless of the request's table filter, so
        // it stays complete after the search has been narrowed.
        searchResponse.setTableNames(getAllSupportedTextSearchTableTags());
        return searchResponse;
    }

    /**
     * Works one entity type at a time, so each type needs one description lookup, one
     * details-display lookup and one title query for all its IDs, rather than one per hit.
     */
    private List<GlobalSearchResultDTO> textSearchResults2responseItems(List<TextSearchResult> searchResults)
    {
        Map<Integer, List<TextSearchResult>> resultsByEntityTypeId = TextSearchResultUtils.groupByEntityTypeId(searchResults);
        List<GlobalSearchResultDTO> responseItems = new ArrayList<>();
        resultsByEntityTypeId.forEach((entityTypeId, results) -> {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
            String localizedEntityName = LocalizationService.getInstance().getLocalizedName(entityDescription);
            // Each hit carries the viewName of its entity type's default DETAILS display.
            EntityDTO detailsDisplay = DisplayUtils.getDisplaySettings(entityTypeId, ViewType.DETAILS, ViewUsageType.DEFAULT);
            String detailsViewName = detailsDisplay.getAsString("viewName");
            List<Integer> ids = results.stream().map(TextSearchResult::getId).collect(Collectors.toList());
            // Titles come from the DISPLAY_NAME field, keyed by the entity's key field. A hit
            // whose ID is absent from this query gets a null title.
            Map<Integer, String> idTitleMap = QueryUtils.select().from(entityDescription).whereIds(ids).getMapIntStr(entityDescription.getKeyFieldName(), FieldNameConstants.DISPLAY_NAME);
            results.forEach(sResult -> responseItems.add(new GlobalSearchResultDTO(detailsViewName, localizedEntityName, sResult.getId(), idTitleMap.get(sResult.getId()), sResult.getScore(), sResult.getContext())));
        });
        return responseItems;
    }

    //теги всех таблиц текущего и системного пространства с включённым текстовым поиском
    private List<String> getAllSupportedTextSearchTableTags()
    {
        // Uses the same workspace and isTextSearchOn condition as getSupportedTextSearchTables,
        // but without a table-name filter.
        List<Integer> ids = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).where("workspaceId in (:_ws_ids) and isTextSearchOn=1").bind("_ws_ids", Arrays.asList(ContextUtils.getWorkspaceId(), Constants.SYSTEM_WORKSPACE_ID)).getIds();
        List<EntityDescription> entityDescriptions = ids.stream().map(id -> CacheManager.getInstance().getEntityDescription(id)).collect(Collectors.toList());
        // PresentationUtils.appendDisplayValue combines each table name with its localized entity
        // name to form the tag.
        return entityDescriptions.stream().map(entityDescription -> PresentationUtils.appendDisplayValue(entityDescription.getTableName(), LocalizationService.getInstance().getLocalizedName(entityDescription))).collect(Collectors.toList());
    }

    private List<EntityDescription> getSupportedTextSearchTables(List<String> tableNames)
    {
        SimpleQuery simpleQuery = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).where("workspaceId in (:_ws_ids) and isTextSearchOn=1").bind("_ws_ids", Arrays.asList(ContextUtils.getWorkspaceId(), Constants.SYSTEM_WORKSPACE_ID));
        // A null or empty list keeps all enabled tables. Otherwise only the named tables among
        // them remain, and names that match no enabled table add nothing.
        if (!CommonUtils.isEmpty(tableNames)) {
            simpleQuery.andWhere("tableName in (:_t_names)").bind("_t_names", tableNames, SystemDataType.STRING);
        }
        List<Integer> entityTypeIds = simpleQuery.getIds();
        return entityTypeIds.stream().map(etId -> CacheManager.getInstance().getEntityDescription(etId)).collect(Collectors.toList());
    }
}
