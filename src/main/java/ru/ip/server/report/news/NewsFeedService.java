/*
 * Builds and runs one SQL query that merges recent field changes, comments and publications into a
 * single news stream for a feed. The constructor collects query parts and their named bindings:
 * one history part per feed settings entry, a comment part when any settings exist, then the
 * publication part. getFullSqlQuery joins the parts with UNION ALL and sorts them newest first.
 * getNewsEvents runs that query with the bindings, and entityList2NewsList turns the rows into
 * NewsDTO items, merging neighbouring items that join.
 */
package ru.ip.server.report.news;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.entity.NewsDTO;
import ru.ip.server.logic.audit.HistorySettings;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class NewsFeedService {
    private final NewsFeedDescription newsFeedDescription;
    /**
     * Named parameters for all query parts together; every name a part references must be present
     * here when the full query runs.
     */
    private final Map<String, Object> bindings = new HashMap<>();
    /**
     * Each entry is one select with the same eleven columns in the same order, rec_type through
     * parent_id, as UNION ALL requires.
     */
    private final List<String> queryParts = new ArrayList<>();

    public NewsFeedService(NewsFeedDescription newsFeedDescription) {
        this.newsFeedDescription = newsFeedDescription;
        // The comment and publication parts filter on _ws_id; history parts use _days_ago plus
        // their own alias-specific names.
        bindings.put("_days_ago", newsFeedDescription.getDaysAgoNumber());
        bindings.put("_ws_id", ContextUtils.getWorkspaceId());
        List<Integer> commentEntityTypeIds = new ArrayList<>();

        // HashMap iteration order decides the order of the history parts; the final sort by
        // created_time sets the order of the rows.
        for (NewsFeedSettings newsFeedSettings : newsFeedDescription.getNewsSettingsList().values()) {
            registerHistoryQueryPart(newsFeedSettings);
            commentEntityTypeIds.add(newsFeedSettings.getEntityTypeId());
        }

        // Comments are limited to entity types that have feed settings. With none, the comment
        // part is left out, as an empty binding list is refused.
        if (!commentEntityTypeIds.isEmpty()) {
            bindings.put("_comment_et_ids", commentEntityTypeIds);
            queryParts.add(getQueryTemplateFromCommentsTable());
        }
        queryParts.add(getQueryTemplateFromPublicationTable());
    }

    /**
     * Adds a select over the history table of the given entity type, together with its bindings.
     * Names derive from the alias h plus the entity type id: type 42 gives alias h42 with bindings
     * _h42_fields and, when the table is named history, _h42_et_id, so each type's parameters stay
     * separate.
     */
    public void registerHistoryQueryPart(NewsFeedSettings newsFeedSettings) {
        HistorySettings historySettings = CacheManager.getInstance()
                .getHistorySettings(newsFeedSettings.getEntityTypeId());
        String historyAlias = "h" + newsFeedSettings.getEntityTypeId();

        EntityDescription historyEntityDescription = CacheManager.getInstance()
                .getEntityDescription(historySettings.getHistoryEntityTypeId());

        String query = getHistoryBaseQuery(newsFeedSettings.getEntityTypeId(), historyAlias, historyEntityDescription);

        // Only when the history entity's table is named history are rows also narrowed by entity
        // type id.
        if ("history".equals(historyEntityDescription.getTableName())) {
            String entityTypeIdBindingName = getEntityTypeIdBindingName(historyAlias);
            String entityTypeIdSqlField = historyAlias + "."
                    + historyEntityDescription.getEntityFieldOrThrowException("entityTypeId").getSqlFieldName();
            query += " and " + entityTypeIdSqlField + "=:" + entityTypeIdBindingName;
            bindings.put(entityTypeIdBindingName, newsFeedSettings.getEntityTypeId());
        }

        queryParts.add(query);
        // The settings' field names are bound as a typed STRING array and matched against the
        // lowercased field name column in the base query.
        bindings.put(getFieldNamesBindingName(historyAlias),
                CastUtils.toTypedBingingArray(newsFeedSettings.getFieldNames(), SystemDataType.STRING));
    }

    /**
     * Each column is resolved through the history entity description, so
     * getEntityFieldOrThrowException throws if a required field is not defined. The entity type id
     * is written into the SQL as a literal, and the table is qualified with the short name of the
     * workspace that owns the history entity.
     */
    private String getHistoryBaseQuery(Integer entityTypeId, String historyAlias,
                                       EntityDescription historyEntityDescription) {
        Workspace workspace = CacheManager.getInstance().getWorkspace(historyEntityDescription.getWorkspaceId());
        String keySqlField = historyAlias + "." + historyEntityDescription.getKeyEntityField().getSqlFieldName();
        String entityIdSqlField = historyAlias + "."
                + historyEntityDescription.getEntityFieldOrThrowException("entityId").getSqlFieldName();
        String oldValueTextSqlField = historyAlias + "."
                + historyEntityDescription.getEntityFieldOrThrowException("oldValueText").getSqlFieldName();
        String newValueTextSqlField = historyAlias + "."
                + historyEntityDescription.getEntityFieldOrThrowException("newValueText").getSqlFieldName();
        String fieldNameSqlField = historyAlias + "."
                + historyEntityDescription.getEntityFieldOrThrowException("fieldName").getSqlFieldName();
        String workspaceIdSqlField = historyAlias + "."
                + historyEntityDescription.getEntityFieldOrThrowException(FieldNameConstants.WORKSPACE_ID).getSqlFieldName();
        String createdTimeSqlField = historyAlias + "."
                + historyEntityDescription.getEntityFieldOrThrowException(FieldNameConstants.CREATED_TIME).getSqlFieldName();
        String createdByIdSqlField = historyAlias + "."
                + historyEntityDescription.getEntityFieldOrThrowException(FieldNameConstants.CREATED_BY_ID).getSqlFieldName();

        // Window example: with _days_ago at 3, only rows whose created time is later than the
        // current date minus 3 are selected.
        return "select 'history' rec_type, " +
                keySqlField + " " + "rec_id" + ", " +
                entityTypeId + " " + "entitytype_id" + ", " +
                entityIdSqlField + " " + "entity_id" + ", " +
                fieldNameSqlField + " " + "field_name" + ", " +
                oldValueTextSqlField + " " + "text1" + ", " +
                newValueTextSqlField + " " + "text2" + ", " +
                workspaceIdSqlField + " " + "workspace_id" + ", " +
                createdByIdSqlField + " " + "created_by_id" + ", " +
                createdTimeSqlField + " " + "created_time" + ", " +
                "0  " + "parent_id" +
                " from " + workspace.getShortName() + "." + historyEntityDescription.getSqlTableMain() + " " + historyAlias + " " +
                "where " + createdTimeSqlField + "> (current_date - :_days_ago) and " +
                "lower(" + fieldNameSqlField + ") in (:" + getFieldNamesBindingName(historyAlias) + ")";
    }

    /**
     * Reads system.comment directly by column name. The entity type list bound in the constructor
     * limits it to types with feed settings, and parent_comment_id is returned as parent_id.
     */
    public String getQueryTemplateFromCommentsTable() {
        return "select 'comment' rec_type, " +
                "c.comment_id rec_id, " +
                "c.entitytype_id entitytype_id, " +
                "c.entity_id entity_id, " +
                "'comment'  field_name, " +
                "c.subject text1, " +
                "c.comment text2, " +
                "c.workspace_id workspace_id, " +
                "c.created_by_id created_by_id, " +
                "c.created_time created_time, " +
                "c.parent_comment_id parent_id " +
                "from system.comment c  " +
                "where created_time > (current_date - :_days_ago) and " +
                "c.workspace_id = :_ws_id and " +
                "c.entitytype_id in (:_comment_et_ids)";
    }

    /**
     * The PUBLICATION entity type id is written into the SQL as a literal, and entity_id repeats
     * the publication id.
     */
    public String getQueryTemplateFromPublicationTable() {
        final EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription("PUBLICATION");

        return "select 'publication' rec_type, " +
                "p.publication_id rec_id, " +
                entityDescription.getEntityTypeId() + " " + "entitytype_id" + ", " +
                "p.publication_id " + "entity_id" + ", " +
                "'publication' " + "field_name" + ", " +
                "p.display_name " + "text1" + ", " +
                "p.description " + "text2" + ", " +
                "p.workspace_id " + "workspace_id" + ", " +
                "p.created_by_id " + "created_by_id" + ", " +
                "p.created_time " + "created_time" + ", " +
                "0 " + "parent_id" + " " +
                "from system." + entityDescription.getSqlTableMain() + " p " +
                "where p.created_time > (current_date - :_days_ago) and " +
                "p.workspace_id = :_ws_id";
    }

    /**
     * Wrapping the union lets one order by on created_time sort rows from every part, newest
     * first; entityList2NewsList compares neighbouring rows in this order.
     */
    public String getFullSqlQuery() {
        return "select * from \n(\n" +
                CommonUtils.join(queryParts, "\n UNION ALL \n") +
                "\n) all_events \n order by all_events." + "created_time" + " desc";
    }

    public Map<String, Object> getBindings() {
        return bindings;
    }

    private String getFieldNamesBindingName(String historyAlias) {
        return "_" + historyAlias + "_fields";
    }

    private String getEntityTypeIdBindingName(String historyAlias) {
        return "_" + historyAlias + "_et_id";
    }

    public List<NewsDTO> getNewsEvents(Integer startRow, Integer takeCount) {
        // A missing takeCount is replaced through emptySub with DEFAULT_PAGE_SIZE.
        takeCount = CommonUtils.emptySub(takeCount, NewsFeedEngine.DEFAULT_PAGE_SIZE);

        // The second limit argument is startRow plus four times takeCount; with startRow 0 and no
        // count this is limit(0, 400). The merged list is returned without cutting it to
        // takeCount.
        return entityList2NewsList(QueryUtils.selectSql(getFullSqlQuery()).bind(bindings)
                .limit(startRow, startRow + 4 * takeCount).getRecordList());
    }

    public List<NewsDTO> entityList2NewsList(List<EntityDTO> newsDtoList) {
        // Collects the distinct authors first so they load in one query; a row whose author is not
        // found gets null for its user.
        Set<Integer> userIds = newsDtoList.stream()
                .map(newsDTO -> newsDTO.getAsInteger("created_by_id"))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        Map<Integer, EntityDTO> userByIds = getUsersById(userIds);

        List<NewsDTO> news = new ArrayList<>();
        NewsDTO prevNews = null;

        for (EntityDTO newsDTO : newsDtoList) {
            NewsDTO currNews = NewsDTO.createNewsItem(newsFeedDescription, newsDTO,
                    userByIds.get(newsDTO.getAsInteger("created_by_id")));

            // The first item always starts the list.
            if (prevNews == null) {
                news.add(currNews);
                prevNews = currNews;

                continue;
            }

            // When prevNews absorbs currNews, currNews is dropped and prevNews remains the one
            // compared next, so a run of consecutive joinable items folds into the first of them.
            if (!prevNews.join(currNews)) {
                news.add(currNews);
                prevNews = currNews;
            }
        }

        return news;
    }

    private static Map<Integer, EntityDTO> getUsersById(Collection<Integer> userIds) {
        // An empty id collection returns an empty map without running a query.
        if (CommonUtils.isEmpty(userIds)) return new HashMap<>();

        List<EntityDTO> userList = QueryUtils.select(Arrays.asList("userId", "fullName", "AVATAR_FILE"))
                .from(EntityNameConstants.USER).whereIds(userIds).getRecordList();

        Map<Integer, EntityDTO> userByIds = new HashMap<>();

        for (EntityDTO entityDTO : userList) {
            // Keyed by userId so each row can be matched through its created_by_id.
            userByIds.put(entityDTO.getAsInteger("userId"), entityDTO);
        }

        return userByIds;
    }
}
