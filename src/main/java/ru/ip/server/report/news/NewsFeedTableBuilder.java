/*
 * Builds one SQL query that merges history changes, comments and publications into a single news
 * feed, and stores it as the sqlQuery of a query-type entity type. The constructor collects SELECT
 * parts while filling a map of named bindings: one part per configured NewsFeedSettings, a comment
 * part when at least one setting exists, and a publication part in every case. getFullSqlQuery
 * joins the parts with UNION ALL, sorts them newest first and inlines the bindings through
 * resolveBindings. Every part emits the same eleven columns in the same order, because UNION ALL
 * matches columns by position. The static methods find or create the target entity type and its
 * fields, write the query into it, and insert list display settings when they are new.
 */
package ru.ip.server.report.news;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.audit.HistorySettings;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.presentation.ViewUsageType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.DisplayUtils;
import ru.ip.server.utils.QueryUtils;

public class NewsFeedTableBuilder {

    /**
     * Column aliases. Those used in the SELECT parts also name the fields made by
     * createNewsQueryTableFields and the display keys, so a rename must be applied in all three
     * places.
     */
    public static final String ENTITY_TYPE_ID_ALIAS = "entitytype_id";
    public static final String RELATED_ENTITY_ID_ALIAS = "related_entity_id";
    public static final String RELATED_ENTITY_TYPE_ID_ALIAS = "related_entity_type_id";
    public static final String RELATED_ENTITY_DISPLAY_NAME_ALIAS = "related_entity_display_name";
    public static final String RECORD_TYPE_ALIAS = "rec_type";
    public static final String CREATED_BY_ID_ALIAS = "created_by_id";
    public static final String CREATED_TIME_ALIAS = "created_time";
    public static final String OLD_VALUE_ALIAS = "old_value";
    public static final String NEW_VALUE_ALIAS = "new_value";
    public static final String PARENT_ID_ALIAS = "parent_id";
    public static final String FIELD_NAME_ALIAS = "field_name";
    public static final String WORKSPACE_ID_ALIAS = "workspace_id";
    public static final String ENTITY_ID_ALIAS = "entity_id";
    public static final String IS_ON_TOP_ALIAS = "is_on_top";
    public static final String TABLE_NAME_ALIAS = "table_name";
    public static final String BODY_ALIAS = "body";

    /**
     * Literal values of rec_type; they tell which source a row came from.
     */
    public static final String RECORD_TYPE_HISTORY = "history";
    public static final String RECORD_TYPE_COMMENT = "comment";
    public static final String RECORD_TYPE_PUBLICATION = "publication";

    /**
     * Binding name without its colon mapped to a value. resolveBindings only expands Integer,
     * String and List values; any other value leaves the placeholder in the text.
     */
    private final Map<String, Object> bindings = new HashMap<>();
    /**
     * SELECT texts in UNION order: history parts first, then comments, then publications. The
     * final row order is set by the ORDER BY in getFullSqlQuery.
     */
    private final List<String> queryParts = new ArrayList<>();
    private final NewsFeedDescription newsFeedDescription;

    /**
     * Every binding must be registered before getFullSqlQuery resolves them. Each history part
     * adds its own per-alias bindings. _comment_et_ids holds every configured entity type, so
     * comments cover exactly the same types as history. With no settings, the comment select is
     * left out.
     */
    public NewsFeedTableBuilder(NewsFeedDescription newsFeedDescription) {
        this.newsFeedDescription = newsFeedDescription;
        // Every part filters on current_date - :_days_ago, so this binding is shared by all of
        // them.
        bindings.put("_days_ago", newsFeedDescription.getDaysAgoNumber());
        bindings.put("_ws_id", ContextUtils.getWorkspaceId());
        List<Integer> commentEntityTypeIds = new ArrayList<>();

        for (NewsFeedSettings newsFeedSettings: newsFeedDescription.getNewsSettingsList().values()) {
            registerHistoryQueryPart(newsFeedSettings);
            commentEntityTypeIds.add(newsFeedSettings.getEntityTypeId());
        }
        bindings.put("_comment_et_ids", commentEntityTypeIds);
        // An empty list would resolve to "in ()", which is why the comment part depends on this
        // check.
        if (!commentEntityTypeIds.isEmpty()) {
            queryParts.add(getQueryTemplateFromCommentsTable());
        }

        // Added unconditionally, so the union always has at least this part.
        queryParts.add(getQueryTemplateFromPublicationTable());
    }

    /**
     * Public, but only the constructor calls it in the code shown, which ensures its bindings
     * exist before getFullSqlQuery runs. The alias embeds the entity type id: 12 gives alias "h12"
     * with bindings "_h12_fields" and "_h12_et_id". If the same id appears twice, the later call
     * overwrites those bindings, and both parts read the later values.
     */
    public void registerHistoryQueryPart(NewsFeedSettings newsFeedSettings) {
        HistorySettings historySettings = CacheManager.getInstance().getHistorySettings(newsFeedSettings.getEntityTypeId());
        final String historyAlias = "h" + newsFeedSettings.getEntityTypeId();
        EntityDescription historyEntityDescription = CacheManager.getInstance().getEntityDescription(historySettings.getHistoryEntityTypeId());
        
        String query = getHistoryBaseQuery(newsFeedSettings.getEntityTypeId(), historyAlias, historyEntityDescription);

        // правило: если записываем историю в общую таблицу, то в условиях добавляем id сущности, если в отдельной таблице - не добавляем
        if ("history".equals(historyEntityDescription.getTableName())) {
            // The entity type filter is bound by name like the other values, so resolveBindings
            // inlines it as a plain number.
            String entityTypeIdBindingName = getEntityTypeIdBindingName(historyAlias);
            String entityTypeIdSqlField = historyAlias + "." + historyEntityDescription.getEntityFieldOrThrowException("entityTypeId").getSqlFieldName();
            query += " and " + entityTypeIdSqlField + "=:" + entityTypeIdBindingName;
            bindings.put(entityTypeIdBindingName, newsFeedSettings.getEntityTypeId());
        }
        queryParts.add(query);
        // Registered after the text that references it; this is harmless because substitution
        // happens only in getFullSqlQuery.
        bindings.put(getFieldNamesBindingName(historyAlias), CastUtils.toTypedBingingArray(newsFeedSettings.getFieldNames(), SystemDataType.STRING));
    }

    /**
     * Maps each logical history field to its physical column through the history entity
     * description, prefixed with the part's alias. A history table lacking any of these fields
     * throws instead of producing SQL.
     */
    private String getHistoryBaseQuery(Integer entityTypeId, String historyAlias, EntityDescription historyEntityDescription) {
        Workspace workspace = CacheManager.getInstance().getWorkspace(historyEntityDescription.getWorkspaceId());
        EntityDescription mainEntityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        String keySqlField = historyAlias + "." + historyEntityDescription.getKeyEntityField().getSqlFieldName();
        String entityIdSqlField = historyAlias + "."+historyEntityDescription.getEntityFieldOrThrowException("entityId").getSqlFieldName();
        String entityTypeIdSqlField = historyAlias + "." + historyEntityDescription.getEntityFieldOrThrowException("entityTypeId").getSqlFieldName();
        String oldValueTextSqlField = historyAlias + "." + historyEntityDescription.getEntityFieldOrThrowException("oldValueText").getSqlFieldName();
        String newValueTextSqlField = historyAlias + "." + historyEntityDescription.getEntityFieldOrThrowException("newValueText").getSqlFieldName();
        String fieldNameSqlField = historyAlias + "." + historyEntityDescription.getEntityFieldOrThrowException("fieldName").getSqlFieldName();
        String workspaceIdSqlField = historyAlias + "." + historyEntityDescription.getEntityFieldOrThrowException(FieldNameConstants.WORKSPACE_ID).getSqlFieldName();
        String createdTimeSqlField = historyAlias + "." + historyEntityDescription.getEntityFieldOrThrowException(FieldNameConstants.CREATED_TIME).getSqlFieldName();
        String createdByIdSqlField = historyAlias + "." + historyEntityDescription.getEntityFieldOrThrowException(FieldNameConstants.CREATED_BY_ID).getSqlFieldName();

        // Columns follow the shared union order. The constants '' and 0 fill
        // related_entity_display_name, parent_id and is_on_top, which history rows do not have.
        // The body is built in SQL: field Status changed from New to Done gives 'Поле Status
        // изменено с New на Done', and a missing old value prints as 'null'. The table is
        // qualified by the workspace short name.
        return "select " +
                "'" + RECORD_TYPE_HISTORY + "' " + RECORD_TYPE_ALIAS + ", " +
                keySqlField + " " + ENTITY_ID_ALIAS + ", " +
                "'" + historyEntityDescription.getTableName() + "' " + TABLE_NAME_ALIAS + ", " +
                "'' " + " " + RELATED_ENTITY_DISPLAY_NAME_ALIAS + ", " +
                entityIdSqlField + " " + RELATED_ENTITY_ID_ALIAS + ", " +
                entityTypeIdSqlField + " " + RELATED_ENTITY_TYPE_ID_ALIAS + ", " +
                "'Поле ' || COALESCE(" + fieldNameSqlField + ", '-') || ' изменено с ' || COALESCE(" + oldValueTextSqlField + ", 'null') || ' на ' || COALESCE(" + newValueTextSqlField + ", 'null') AS " + BODY_ALIAS + ", " +
                createdByIdSqlField + " " + CREATED_BY_ID_ALIAS + ", " +
                createdTimeSqlField + " " + CREATED_TIME_ALIAS + ", " +
                "0  " + PARENT_ID_ALIAS + ", " +
                "0 " + IS_ON_TOP_ALIAS + " " +
                "from " + workspace.getShortName() + "." + historyEntityDescription.getSqlTableMain() + " " + historyAlias + " where " +
                createdTimeSqlField + "> (current_date - :_days_ago) and lower(" + fieldNameSqlField + ") in (:" + getFieldNamesBindingName(historyAlias) + ")";
    }

    /**
     * Reads the fixed table system.comment. Rows are limited to the current workspace and to the
     * configured entity types, and parent_id carries parent_comment_id so replies can link to
     * their parent.
     */
    public String getQueryTemplateFromCommentsTable() {
        return "select " +
                "'" + RECORD_TYPE_COMMENT + "' " + RECORD_TYPE_ALIAS + ", " +
                "c.comment_id entity_id, " +
                "'" + EntityNameConstants.COMMENT_NAME + "' " + TABLE_NAME_ALIAS + ", " +
                "c.subject " + RELATED_ENTITY_DISPLAY_NAME_ALIAS + ", " +
                "c.entity_id " + RELATED_ENTITY_ID_ALIAS + ", " +
                "c.entitytype_id " + RELATED_ENTITY_TYPE_ID_ALIAS + ", " +
                "c.comment " + BODY_ALIAS + ", " +
                "c.created_by_id " + CREATED_BY_ID_ALIAS + ", " +
                "c.created_time " + CREATED_TIME_ALIAS + ", " +
                "c.parent_comment_id " + PARENT_ID_ALIAS + ", " +
                "0 " + IS_ON_TOP_ALIAS + " " +
                "from system.comment c " +
                " where created_time > (current_date - :_days_ago) and c.workspace_id = :_ws_id and c.entitytype_id in (:_comment_et_ids)";
    }

    /**
     * The table name and entity type id come from the PUBLICATION entity description. A
     * publication refers to itself, so related_entity_id repeats publication_id. is_on_top is the
     * only column taken from data here; the other parts emit 0.
     */
    public String getQueryTemplateFromPublicationTable() {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription("PUBLICATION");
        return "select " +
                "'" + RECORD_TYPE_PUBLICATION + "' " + RECORD_TYPE_ALIAS + ", " +
                "p.publication_id entity_id, " +
                "'" + entityDescription.getTableName() + "' " + TABLE_NAME_ALIAS + ", " +
                "p.display_name " + RELATED_ENTITY_DISPLAY_NAME_ALIAS + ", " +
                "p.publication_id " + RELATED_ENTITY_ID_ALIAS + ", " +
                entityDescription.getEntityTypeId() + " " + RELATED_ENTITY_TYPE_ID_ALIAS + ", " +
                "p.description " + BODY_ALIAS + ", " +
                "p.created_by_id " + CREATED_BY_ID_ALIAS + ", " +
                "p.created_time " + CREATED_TIME_ALIAS + ", " +
                "0 " + PARENT_ID_ALIAS + ", " +
                "p.is_on_top " + IS_ON_TOP_ALIAS + " " +
                "from system." + entityDescription.getSqlTableMain() + " p" +
                " where p.created_time > (current_date - :_days_ago) and p.workspace_id = :_ws_id";
    }

    /**
     * The name must consist of word characters, so that the :(\w+) pattern in resolveBindings
     * captures it whole.
     */
    private String getFieldNamesBindingName(String historyAlias) {
        return "_" + historyAlias + "_fields";
    }

    private String getEntityTypeIdBindingName(String historyAlias) {
        return "_" + historyAlias + "_et_id";
    }

    /**
     * Replaces each :name token with the text of its binding. An Integer becomes its digits and a
     * String becomes a quoted literal. A List becomes its items joined by ", ", with each String
     * item quoted. Example: _comment_et_ids [3, 7] becomes "3, 7", and O'Neil becomes 'O''Neil'.
     * Unknown names and other value types stay as ":name".
     */
    public String resolveBindings(String query) {
        Pattern pattern = Pattern.compile(":(\\w+)");
        Matcher matcher = pattern.matcher(query);
        StringBuffer resultQuery = new StringBuffer();

        while (matcher.find()) {
            String varName = matcher.group(1);
            Object value = bindings.get(varName);
            if (value == null) {
                // Word characters contain no $ or \, so re-emitting the token needs no
                // quoteReplacement.
                matcher.appendReplacement(resultQuery, ":" + varName); // Если переменная не найдена, оставляем как есть
                continue;
            }
            String replacement;
            if (value instanceof Integer) {
                replacement = value.toString(); // Целое число без изменений
            }  else if (value instanceof String) {
                replacement = toSqlStringLiteral((String) value); // Строка в одинарных кавычках
            } else if (value instanceof List) {
                List<?> list = (List<?>) value;
                replacement = list.stream()
                        .map(item -> item instanceof String
                                ? toSqlStringLiteral((String) item)
                                : item.toString())
                        .collect(Collectors.joining(", "));
            } else {
                replacement = ":" + varName;
            }

            // quoteReplacement stops any $ or \ in the value from being read as group references.
            matcher.appendReplacement(resultQuery, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last placeholder; without it the end of the query would be
        // lost.
        matcher.appendTail(resultQuery);
        return resultQuery.toString();
    }

    private static String toSqlStringLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    public String getFullSqlQuery() {
        // Wrapping the union as the derived table all_events makes the ORDER BY apply to every
        // row, not only to the last SELECT.
        String query = "select * from \n(\n" + CommonUtils.join(queryParts, "\n UNION ALL \n" )
                + "\n) all_events \n order by all_events.created_time desc";
        return resolveBindings(query);
    }

    public static void updateNewsQueryTable(Integer newsFeedDescriptionId) {
        // Looks the description up by id in the cache and delegates to the overload that takes a
        // NewsFeedDescription.
        NewsFeedDescription newsFeedDescription = CacheManager.getInstance().getNewsFeedDescription(newsFeedDescriptionId);
        updateNewsQueryTable(newsFeedDescription);
    }

    public static EntityDTO createNewsQueryTable(NewsFeedDescription newsFeedDescription) {
        EntityDTO entityDTO = new EntityDTO(EntityNameConstants.ENTITYTYPE);
        entityDTO.set("dsType", "query");
        // The name is the system name or "news", plus "_table": a null system name gives
        // "news_table". updateNewsQueryTable looks tables up with the same rule.
        entityDTO.set("tableName", Optional.ofNullable(newsFeedDescription.getSystemName()).orElse("news") + "_table");
        entityDTO.set("baseEntityTypeId", null);
        entityDTO.doInsert();
        // isActive is set after doInsert, and this method does not save it itself. In
        // updateNewsQueryTable the same DTO is next passed to doUpdate.
        entityDTO.set("isActive", 1);
        // Needs the key produced by doInsert, so the insert must come first.
        createNewsQueryTableFields(entityDTO.getKeyValue());
        return entityDTO;
    }

    /**
     * Creates one field per union column, with the same names and order as the SELECT aliases.
     */
    public static void createNewsQueryTableFields(Integer entityTypeId) {
        createField(entityTypeId, RECORD_TYPE_ALIAS, "Тип записи", FieldFormat.STRING);
        createField(entityTypeId, ENTITY_ID_ALIAS, "id", FieldFormat.INTEGER);
        createField(entityTypeId, TABLE_NAME_ALIAS, "Таблица", FieldFormat.STRING);
        createField(entityTypeId, RELATED_ENTITY_DISPLAY_NAME_ALIAS, "Название связанной записи", FieldFormat.STRING);
        createField(entityTypeId, RELATED_ENTITY_ID_ALIAS, "id связанной записи", FieldFormat.INTEGER);
        createField(entityTypeId, RELATED_ENTITY_TYPE_ID_ALIAS, "entityTypeId связанной записи", FieldFormat.INTEGER);
        createField(entityTypeId, BODY_ALIAS, "Сообщение", FieldFormat.STRING);
        createField(entityTypeId, CREATED_BY_ID_ALIAS, "Кем создано", FieldFormat.INTEGER);
        createField(entityTypeId, CREATED_TIME_ALIAS, "Когда создано", FieldFormat.DATETIME);
        createField(entityTypeId, PARENT_ID_ALIAS, "Родительская запись", FieldFormat.INTEGER);
        createField(entityTypeId, IS_ON_TOP_ALIAS, "is on top", FieldFormat.BOOLEAN);
    }

    private static void createField(Integer entityTypeId, String systemName, String displayName, Integer fieldFormatId) {
        EntityDTO field = new EntityDTO(EntityNameConstants.ENTITYFIELD);
        field.set("fieldName", systemName);
        field.set("entityTypeId", entityTypeId);
        field.set("fieldFormatId", fieldFormatId);
        field.set("displayName", displayName);
        field.doInsert();
    }

    public static void updateNewsQueryTable(NewsFeedDescription newsFeedDescription) {
        NewsFeedTableBuilder newsFeedTableBuilder = new NewsFeedTableBuilder(newsFeedDescription);
        String query = newsFeedTableBuilder.getFullSqlQuery();

        // Apostrophes in the system name are doubled before being embedded in the filter. When no
        // record matches, the table and its fields are created first.
        EntityDTO tableDto = Optional.ofNullable(QueryUtils.select()
                        .from(EntityNameConstants.ENTITYTYPE)
                        .where("tableName='" + Optional.ofNullable(newsFeedDescription.getSystemName()).orElse("news").replace("'", "''") + "_table'")
                        .getRecord())
                .orElseGet(() -> createNewsQueryTable(newsFeedDescription));

        tableDto.set("sqlQuery", query);
        tableDto.doUpdate();

        // Only a settings DTO without an id, that is, not yet saved, is filled and inserted;
        // existing display settings are left unchanged. Rows then open by table_name and
        // entity_id.
        DisplayUtils.createDisplaySettingsDTO(tableDto, ViewType.LIST, ViewUsageType.DEFAULT)
                .filter(dto -> dto.getId() == null)
                .ifPresent(displayDto -> {
                    displayDto.set("detailsDisplayIdField", TABLE_NAME_ALIAS);
                    displayDto.set("keyField", ENTITY_ID_ALIAS);
                    displayDto.doInsert();
                });
    }
}
