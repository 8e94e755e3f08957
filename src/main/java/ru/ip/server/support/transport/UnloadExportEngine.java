/*
 * Collects the current workspace's configuration and table rows into one UnloadDTO, which can then
 * be read directly or serialized to JSON. processExportScript is the entry point. It first runs
 * either a subsystem export or a changed-in-period export, then sends each script entry to a
 * structure exporter chosen by entity type or table name, and finally records deletions. Every
 * exporter ends in exportTableData, which reads records and passes them to exportEntityList, which
 * appends rows and attachments to the shared DTO. exportAllDeletedSettings reads the tables
 * already in the DTO, so it must run after the other exports.
 */
package ru.ip.server.support.transport;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.Attachment;
import ru.ip.server.entity.EntityAttachment;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.audit.HistoryEventType;
import ru.ip.server.logic.audit.HistorySettings;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DataFormatUtils;
import ru.ip.server.support.transport.model.UnloadScript;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.MenuUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * One instance gathers one export. The DTO and the set of used mapping names live as long as the
 * instance, so every call on the same instance adds to the same result.
 */
public class UnloadExportEngine {

    /**
     * Message template with two placeholders: the table name, then the query after the workspace
     * condition has been added. The structure exporters post it as a DANGER message when their
     * query finds no ids.
     */
    private static final String RECORDS_NOT_FOUND_IN_CURRENT_WS = "Данные из таблицы %s НЕ были выгружены по запросу %s проверьте, что выгружаемые записи относятся к текущему пространству.";

    /**
     * Accumulates table names, rows, attachments, entity-attachment links and pre/post SQL. It is
     * created once in the constructor and returned by getUnloadDTO without copying.
     */
    private final UnloadDTO unloadDTO;

    /**
     * Names of integration entity mappings already exported in this run.
     * exportIntegrationEntityMapping uses it to stop following reference chains that loop back.
     * processExportScript clears it when it finishes.
     */
    private final Set<String> usedIntegrationEntityMappingNames = new HashSet<>();

    private static final Log log = Log.getLogger(UnloadExportEngine.class);

    /**
     * The source workspace schema name is read from the context at construction time, so the
     * engine has to be created inside the workspace being exported.
     */
    public UnloadExportEngine() {
        this.unloadDTO = new UnloadDTO();

        // The default table order is set before any rows are added.
        this.unloadDTO.initDefaultTablesOrder();

        this.unloadDTO.setSourceWorkspace(ContextUtils.getWorkspaceSchemaName());
    }

    public void processExportScript(UnloadScript unloadScript) {
        // A null value means no user filter. It is passed only to the changed-settings and
        // deleted-settings exports. The subsystem export reads the current user itself.
        Integer byUserId = unloadScript.getChangedLogicByCurrentUser() ? ContextUtils.getCurrentUserId() : null;

        // At least one source must be given: the period flag, the subsystem flag, script entries,
        // or SQL commands. Otherwise validation fails before anything is exported.
        if (!unloadScript.getExportChangesByPeriod() && !unloadScript.getExportSubsystemLogic() &&
                CommonUtils.isEmpty(unloadScript.getScriptEntries()) && CommonUtils.isEmpty(unloadScript.getAllSqlCommands())) {
            throw new ValidationException("Настройки экспорта на заданы (установите флаг 'Изменения за период' или 'Выгрузка подсистемы' " +
                    "или задайте список выгрузки)");
        }

        // Pre and post SQL commands are copied into the DTO unchanged. They do not affect which
        // rows are selected here.
        unloadDTO.setPreSqlCommands(unloadScript.getPreSqlCommands());
        unloadDTO.setPostSqlCommands(unloadScript.getPostSqlCommands());

        // The subsystem export takes precedence. When both flags are set, the period becomes an
        // extra filter inside exportSubsystemLogic, and exportAllChangedSettings is not called.
        if (unloadScript.getExportSubsystemLogic()) {
            exportSubsystemLogic(ContextUtils.getWorkspaceId(), unloadScript.getSubsystem(), unloadScript);
        } else if (unloadScript.getExportChangesByPeriod()) {
            exportAllChangedSettings(ContextUtils.getWorkspaceId(), unloadScript.getPeriodStart(), unloadScript.getPeriodEnd(),
                    byUserId);
        }

        // Entries are processed in list order. Each one is routed by its entity description. The
        // first four cases compare entity type ids with constants; Display and IntegrationScript
        // compare table names case-insensitively.
        unloadScript.getScriptEntries().forEach(scriptEntry -> {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(scriptEntry.getEntityTypeId());

            if (EntityNameConstants.ENTITYTYPE.equals(entityDescription.getEntityTypeId())) {
                exportEntityTypeStructure(scriptEntry.getWhereQuery());
            } else if (EntityNameConstants.WORKFLOW.equals(entityDescription.getEntityTypeId())) {
                exportWorkflowStructure(scriptEntry.getWhereQuery());
            } else if (EntityNameConstants.DASHBOARDTYPE.equals(entityDescription.getEntityTypeId())) {
                exportDashboardType(scriptEntry.getWhereQuery());
            } else if (EntityNameConstants.ENTITYCONSTRAINT.equals(entityDescription.getEntityTypeId())) {
                exportEntityConstraintStructure(scriptEntry.getWhereQuery());
            } else if ("Display".equalsIgnoreCase(entityDescription.getTableName())) {
                exportDisplayStructure(scriptEntry.getWhereQuery());
            } else if ("IntegrationScript".equalsIgnoreCase(entityDescription.getTableName())) {
                exportIntegrationScript(scriptEntry.getWhereQuery());
            } else if (CommonUtils.isEmpty(scriptEntry.getHierarchyFieldName())) {
                // With no hierarchy field, this is a plain filtered export that uses the entry's
                // own order clause.
                exportTableData(entityDescription, scriptEntry.getWhereQuery(), scriptEntry.getOrderQuery());
            } else {
                // When no root query is given, the roots default to rows whose hierarchy field is
                // null. For example, field parentId gives "parentId is null".
                String hierarchyRootQuery = CommonUtils.emptySub(scriptEntry.getHierarchyRootQuery(), scriptEntry.getHierarchyFieldName() + " is null");

                exportHierarchyTableData(entityDescription, scriptEntry.getWhereQuery(), scriptEntry.getHierarchyFieldName(),
                        hierarchyRootQuery);
            }
        });

        // Deletions are gathered last so that the DTO already lists every table exported in this
        // run. Only those tables receive deleted-query lists. This also runs when the subsystem
        // flag is set.
        if (unloadScript.getExportChangesByPeriod()) {
            exportAllDeletedSettings(ContextUtils.getWorkspaceId(), unloadScript.getPeriodStart(), unloadScript.getPeriodEnd(), byUserId);
        }

        // Clearing the set lets the next call on this instance export the same mappings again.
        usedIntegrationEntityMappingNames.clear();
    }

    /**
     * Wraps the export settings record in an UnloadScript and runs the same process.
     */
    public void processExportScript(EntityDTO exportData) {
        processExportScript(new UnloadScript(exportData));
    }

    /**
     * Matches rows of the given workspace whose subsystems column contains the short name.
     * Apostrophes are doubled first. For example, workspace 5 and name crm give "(workspaceId=5
     * AND subsystems LIKE '%crm%')". Because this is a substring test, it also matches longer
     * names that contain crm.
     */
    public void exportSubsystemLogic(Integer workspaceId, String subsystemShortname, UnloadScript unloadScript) {
        String subsystemQuery = "(workspaceId=" + workspaceId + " AND subsystems LIKE '%" + quoteLiteral(subsystemShortname) + "%')";

        StringBuilder fullQueryBuilder = new StringBuilder(subsystemQuery);

        // Both conditions start as "1=1", so the period helpers can always AND them without
        // checking whether they were set.
        String timeQuery = "1=1", userQuery = "1=1";

        if (unloadScript.getExportChangesByPeriod()) {
            String fromDateStr = DataFormatUtils.formatDateTime(unloadScript.getPeriodStart(), "yyyy-MM-dd HH:mm:ss.SSS");
            String toDateStr = DataFormatUtils.formatDateTime(unloadScript.getPeriodEnd(), "yyyy-MM-dd HH:mm:ss.SSS");

            // In SQL, AND binds tighter than OR. So this reads: created inside the period and
            // never updated, or updated inside the period. Both bounds are exclusive. The same
            // pattern is used for the user condition below.
            timeQuery = "(createdTime>'" + fromDateStr + "' and createdTime<'" + toDateStr + "' and updatedTime is null " +
                    "or updatedTime>'" + fromDateStr + "' and updatedTime<'" + toDateStr + "')";

            fullQueryBuilder.append(" AND ").append(timeQuery);
        }

        if (unloadScript.getChangedLogicByCurrentUser()) {
            Integer userId = ContextUtils.getCurrentUserId();

            userQuery = "(createdById=" + userId + " and updatedById is null or updatedById=" + userId + ")";

            fullQueryBuilder.append(" AND ").append(userQuery);
        }

        String fullQuery = fullQueryBuilder.toString();

        // The class library is exported with the full condition, before the structural objects.
        exportTableData(EntityNameConstants.CLASSLIBRARY, fullQuery);

        // Without a period, the whole subsystem is exported. With a period, the subsystem
        // condition is passed separately so the helpers can apply time and user filters to child
        // tables, which are limited only by the subsystem ids.
        if (!unloadScript.getExportChangesByPeriod()) {
            exportFullSubsystem(fullQuery);
        } else {
            exportSubsystemByPeriod(subsystemQuery, timeQuery, userQuery);
        }

        // общие настройки
        exportTableData("datamodelschema", fullQuery);
        // These go through the table-name overload of exportTableData. It logs and swallows
        // failures, so a problem with one table does not stop the others.
        exportTableData("IntegrationScript", fullQuery);
        exportTableData("notification", fullQuery);
        exportTableData("deamonInfo", fullQuery);
    }

    /**
     * The order is entity types, workflows, dashboards, then displays. Each helper first finds the
     * subsystem's ids, then keeps those ids whose own row or child rows changed in the period.
     */
    private void exportSubsystemByPeriod(String subsystemQuery, String timeQuery, String userQuery) {
        exportSubsystemEntityTypes(subsystemQuery, timeQuery, userQuery);
        exportSubsystemWorkflows(subsystemQuery, timeQuery, userQuery);
        exportSubsystemDashboards(subsystemQuery, timeQuery, userQuery);
        exportSubsystemDisplays(subsystemQuery, timeQuery, userQuery);
    }

    private void exportSubsystemDisplays(String subsystemQuery, String timeQuery, String userQuery) {
        // When the subsystem has no displays, nothing is exported and no message is posted.
        List<Integer> subsystemDisplayIds = getIdsByQuery("Display", subsystemQuery);

        if (!CommonUtils.isEmpty(subsystemDisplayIds)) {
            // A set removes duplicates when a display is found through several tables.
            Set<Integer> displayIds = new HashSet<>();

            // Each query combines the time and user filters with a parent-id column restricted to
            // the subsystem's display ids. Relations are checked from both their parent and
            // dependent side.
            String displaySettingsQuery = timeQuery + " AND " + userQuery + " AND " +
                    SQLUtils.in("displaySettingsId", SystemDataType.INTEGER, subsystemDisplayIds);
            String displayQuery = timeQuery + " AND " + userQuery + " AND "
                    + SQLUtils.in("displayId", SystemDataType.INTEGER, subsystemDisplayIds);
            String parentDisplayQuery = timeQuery + " AND " + userQuery + " AND "
                    + SQLUtils.in("parentdisplaysettingsid", SystemDataType.INTEGER, subsystemDisplayIds);
            String dependDisplayQuery = timeQuery + " AND " + userQuery + " AND "
                    + SQLUtils.in("dependdisplaysettingsid", SystemDataType.INTEGER, subsystemDisplayIds);

            displayIds.addAll(QueryUtils.select("displaysettingsid").from("Display")
                    .where(displaySettingsQuery).getIntegerList());
            displayIds.addAll(QueryUtils.select("displaysettingsid").from("DisplayListAggregation")
                    .where(displaySettingsQuery).getIntegerList());
            displayIds.addAll(QueryUtils.select("displaysettingsid").from("DisplaySearchField")
                    .where(displaySettingsQuery).getIntegerList());
            displayIds.addAll(QueryUtils.select("parentdisplaysettingsid").from("DisplayRelation")
                    .where(parentDisplayQuery).getIntegerList());
            displayIds.addAll(QueryUtils.select("dependdisplaysettingsid").from("DisplayRelation")
                    .where(dependDisplayQuery).getIntegerList());
            displayIds.addAll(QueryUtils.select("displayid").from("displayaccessmap")
                    .where(displayQuery).getIntegerList());

            // All changed displays are exported in one call with a single IN list.
            if (!CommonUtils.isEmpty(displayIds)) {
                exportDisplayStructure(SQLUtils.in("displaysettingsid", SystemDataType.INTEGER, displayIds));
            }
        }
    }

    private void exportSubsystemDashboards(String subsystemQuery, String timeQuery, String userQuery) {
        // Dashboards are found in the same way: the type row, its fields, and both relation tables
        // are each filtered by period, user, and subsystem dashboard ids.
        List<Integer> subsystemDashboardIds = getIdsByQuery("DashboardType", subsystemQuery);

        if (!CommonUtils.isEmpty(subsystemDashboardIds)) {
            Set<Integer> dashboardIds = new HashSet<>();

            String dashboardTypeQuery = timeQuery + " AND " + userQuery + " AND " +
                    SQLUtils.in("dashboardTypeId", SystemDataType.INTEGER, subsystemDashboardIds);
            String dashboardQuery = timeQuery + " AND " + userQuery + " AND " +
                    SQLUtils.in("dashboardId", SystemDataType.INTEGER, subsystemDashboardIds);

            dashboardIds.addAll(QueryUtils.select("dashboardtypeid").from(EntityNameConstants.DASHBOARDTYPE)
                    .where(dashboardTypeQuery).getIntegerList());
            dashboardIds.addAll(QueryUtils.select("dashboardtypeid").from("DASHBOARDFIELD")
                    .where(dashboardTypeQuery).getIntegerList());
            dashboardIds.addAll(QueryUtils.select("dashboardid").from("DashboardDisplayRelation")
                    .where(dashboardQuery).getIntegerList());
            dashboardIds.addAll(QueryUtils.select("dashboardid").from("DashboardDisplayRelationEntry")
                    .where(dashboardQuery).getIntegerList());

            if (!CommonUtils.isEmpty(dashboardIds)) {
                exportDashboardType(SQLUtils.in("dashboardtypeid", SystemDataType.INTEGER, dashboardIds));
            }
        }
    }

    private void exportSubsystemWorkflows(String subsystemQuery, String timeQuery, String userQuery) {
        // Workflows count as changed when the workflow row, a step, or a transition changed. They
        // also count when a transition's access or rule rows changed.
        List<Integer> subsystemWorkflowIds = getIdsByQuery(EntityNameConstants.WORKFLOW, subsystemQuery);

        if (!CommonUtils.isEmpty(subsystemWorkflowIds)) {
            Set<Integer> workflowIds = new HashSet<>();

            String workflowQuery = timeQuery + " AND " + userQuery + " AND " +
                    SQLUtils.in("workflowId", SystemDataType.INTEGER, subsystemWorkflowIds);

            workflowIds.addAll(QueryUtils.select("workflowid").from(EntityNameConstants.WORKFLOW)
                    .where(workflowQuery).getIntegerList());
            workflowIds.addAll(QueryUtils.select("workflowid").from(EntityNameConstants.WORKFLOWSTEP)
                    .where(workflowQuery).getIntegerList());

            Set<Integer> transitionIds = new HashSet<>();

            // Access and rule changes are not limited to the subsystem here. The subsystem limit
            // is applied when these transitions are matched to workflows below.
            transitionIds.addAll(QueryUtils.select("transitionid").from(EntityNameConstants.WORKFLOWTRANSITIONACCESS)
                    .where(timeQuery + " AND " + userQuery).getIntegerList());
            transitionIds.addAll(QueryUtils.select("workflowtransitionid").from(EntityNameConstants.WORKFLOWTRANSITIONRULE)
                    .where(timeQuery + " AND " + userQuery).getIntegerList());

            // "0=1" makes the OR branch false when no access or rule rows changed, so only
            // directly changed transitions count.
            String transitionAddlQuery = "0=1";

            if (!CommonUtils.isEmpty(transitionIds)) {
                transitionAddlQuery = SQLUtils.in("workflowtransitionid", SystemDataType.INTEGER, transitionIds);
            }

            // Selects workflows that have a transition which itself changed in the subsystem, or a
            // transition with changed access or rules whose workflow belongs to the subsystem.
            workflowIds.addAll(QueryUtils.select("workflowid").
                    from(EntityNameConstants.WORKFLOWTRANSITION).
                    where("(" + workflowQuery + ") OR (" + transitionAddlQuery + " AND " +
                            SQLUtils.in("workflowId", SystemDataType.INTEGER, subsystemWorkflowIds) + ")").
                    getIntegerList());

            if (!CommonUtils.isEmpty(workflowIds)) {
                exportWorkflowStructure(SQLUtils.in("workflowId", SystemDataType.INTEGER, workflowIds));
            }
        }
    }

    private void exportSubsystemEntityTypes(String subsystemQuery, String timeQuery, String userQuery) {
        // An entity type counts as changed when its own row, fields, rules, buttons or access map
        // changed, or when access rows of one of its fields changed.
        List<Integer> subsystemEntityTypeIds = getIdsByQuery(EntityNameConstants.ENTITYTYPE, subsystemQuery);

        if (!CommonUtils.isEmpty(subsystemEntityTypeIds)) {
            Set<Integer> entityTypeIds = new HashSet<>();

            String entityTypeQuery = timeQuery + " AND " + userQuery + " AND " +
                    SQLUtils.in("entityTypeId", SystemDataType.INTEGER, subsystemEntityTypeIds);

            entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYTYPE)
                    .where(entityTypeQuery).getIntegerList());
            entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYFIELD)
                    .where(entityTypeQuery).getIntegerList());
            entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYRULE)
                    .where(entityTypeQuery).getIntegerList());
            entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYBUTTON)
                    .where(entityTypeQuery).getIntegerList());
            entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYACCESSMAP)
                    .where(entityTypeQuery).getIntegerList());

            // Field access rows carry field ids, not type ids. They are mapped back to their
            // entity types, and only types in the subsystem are kept. The id list is passed as a
            // bound parameter.
            List<Integer> entityFieldIds = QueryUtils.select("entityFieldId").from("fieldaccessmap")
                    .where(timeQuery + " AND " + userQuery)
                    .getIntegerList();

            if (!entityFieldIds.isEmpty()) {
                entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYFIELD)
                        .where("entityFieldId in (:_ef_ids)")
                        .andWhere(SQLUtils.in("entityTypeId", SystemDataType.INTEGER, subsystemEntityTypeIds))
                        .bind("_ef_ids", entityFieldIds)
                        .getIntegerList());
            }

            if (!CommonUtils.isEmpty(entityTypeIds)) {
                exportEntityTypeStructure(SQLUtils.in("entityTypeId", SystemDataType.INTEGER, entityTypeIds));
            }
        }
    }

    /**
     * Each kind of object is selected by the full condition on its own table. Their complete
     * structures are then exported regardless of when the child rows changed.
     */
    private void exportFullSubsystem(String fullQuery) {
        List<Integer> entityTypeIds = getIdsByQuery(EntityNameConstants.ENTITYTYPE, fullQuery);

        if (!CommonUtils.isEmpty(entityTypeIds)) {
            exportEntityTypeStructure(SQLUtils.in("entityTypeId", SystemDataType.INTEGER, entityTypeIds));
        }

        List<Integer> workflowIds = getIdsByQuery(EntityNameConstants.WORKFLOW, fullQuery);

        if (!CommonUtils.isEmpty(workflowIds)) {
            exportWorkflowStructure(SQLUtils.in("workflowId", SystemDataType.INTEGER, workflowIds));
        }

        List<Integer> dashboardTypeIds = getIdsByQuery("DashboardType", fullQuery);

        if (!CommonUtils.isEmpty(dashboardTypeIds)) {
            exportDashboardType(SQLUtils.in("dashboardTypeId", SystemDataType.INTEGER, dashboardTypeIds));
        }

        List<Integer> displayIds = getIdsByQuery(EntityNameConstants.DISPLAY_ID, fullQuery);

        if (!CommonUtils.isEmpty(displayIds)) {
            exportDisplayStructure(SQLUtils.in("displaySettingsId", SystemDataType.INTEGER, displayIds));
        }
    }

    /**
     * Reads whole records only to take their ids. Their order is whatever the query returns.
     */
    private List<Integer> getIdsByQuery(EntityDescription entityDescription, String query) {
        return QueryUtils.select().
                from(entityDescription).
                where(query).
                getRecordList().
                stream().
                map(EntityDTO::getId).
                collect(Collectors.toList());
    }

    /**
     * Doubles every single quote so the value can be written between SQL quotes. For example,
     * O'Neil becomes O''Neil. Null is returned as null.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Looks up the entity description by table name from the cache, then delegates.
     */
    private List<Integer> getIdsByQuery(String tableName, String query) {
        return getIdsByQuery(CacheManager.getInstance().getEntityDescription(tableName), query);
    }

    /**
     * Same lookup, by entity type id.
     */
    private List<Integer> getIdsByQuery(Integer entityTypeId, String query) {
        return getIdsByQuery(CacheManager.getInstance().getEntityDescription(entityTypeId), query);
    }

    /**
     * Limits the buttons to the current workspace, then exports each button row. For each button
     * it then exports the rules linked through BUTTONRULE and those link rows. Link rows are
     * written only when rules exist. An empty result returns without a message, unlike the
     * structure exporters.
     */
    public void exportButtons(String query) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.BUTTON);

        query = EntityAccess.appendCurrentWorkspaceQuery(entityDescription, query);

        List<Integer> buttonIds = QueryUtils.select(entityDescription.getKeyFieldName()).
                from(entityDescription).
                where(query).
                getIntegerList();

        if (CommonUtils.isEmpty(buttonIds)) {
            return;
        }

        for (Integer buttonId : buttonIds) {
            exportTableData(entityDescription, "buttonId=" + buttonId, null);

            List<Integer> ruleIds = QueryUtils.select("ruleId").from(EntityNameConstants.BUTTONRULE)
                    .where("buttonId=" + buttonId)
                    .getIntegerList();

            if (!CommonUtils.isEmpty(ruleIds)) {
                exportTableData(EntityNameConstants.RULE, SQLUtils.in("ruleId", ruleIds, Integer.class));
                exportTableData(EntityNameConstants.BUTTONRULE, "buttonId=" + buttonId);
            }
        }
    }

    /**
     * For each dashboard type it exports the type row, the field formats its fields use, the
     * fields, both display relation tables, and then the displays the relations point to.
     */
    public void exportDashboardType(String query) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.DASHBOARDTYPE);

        query = EntityAccess.appendCurrentWorkspaceQuery(entityDescription, query);

        List<Integer> dtIds = QueryUtils.select(entityDescription.getKeyFieldName()).
                from(entityDescription).where(query).
                getIntegerList();

        if (CommonUtils.isEmpty(dtIds)) {
            // No dashboard type is left after the workspace filter, so a warning is shown to the
            // user instead.
            ContextUtils.addMessage(String.format(RECORDS_NOT_FOUND_IN_CURRENT_WS, entityDescription.getTableName(), query), MessageType.DANGER);
            return;
        }

        for (Integer dtId : dtIds) {
            exportTableData(entityDescription, "DASHBOARDTYPEID=" + dtId, null);

            // Raw SQL on the physical table reads the format ids without going through the entity
            // description.
            List<Integer> ffIds = QueryUtils.selectSql("select df.fieldformat_id from system.dashboardfield_b0 df " +
                    "where df.dashboardtype_id=" + dtId).getIntegerList();

            if (!CommonUtils.isEmpty(ffIds)) {
                exportTableData(EntityNameConstants.FIELDFORMAT, SQLUtils.in("fieldFormatId", ffIds, Integer.class));
            }

            // Formats are exported before the fields that refer to them.
            exportTableData("DASHBOARDFIELD", "dashboardtypeid=" + dtId);
            exportTableData("DashboardDisplayRelation", "dashboardId=" + dtId);
            exportTableData("DashboardDisplayRelationEntry", "dashboardId=" + dtId);

            List<Integer> displayIds = QueryUtils.select("displayId").from("DashboardDisplayRelation")
                    .where("dashboardId=" + dtId)
                    .getIntegerList();

            // Display ids are read again from the relation table. exportDisplayStructure applies
            // its own workspace filter and posts the warning if none match.
            exportDisplayStructure(SQLUtils.in("displaySettingsId", displayIds, Integer.class));
        }
    }

    /**
     * For each matching constraint, exports the header row first, then its entries.
     */
    public void exportEntityConstraintStructure(String query) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ENTITYCONSTRAINT);

        query = EntityAccess.appendCurrentWorkspaceQuery(entityDescription, query);

        List<Integer> ecIds = QueryUtils.select(entityDescription.getKeyFieldName()).from(entityDescription).
                where(query).
                getIntegerList();

        if (CommonUtils.isEmpty(ecIds)) {
            ContextUtils.addMessage(String.format(RECORDS_NOT_FOUND_IN_CURRENT_WS, entityDescription.getTableName(), query), MessageType.DANGER);
            return;
        }

        for (Integer ecId : ecIds) {
            log.trace(() -> "exportEntityConstraintStructure with id: " + ecId);
            exportTableData(EntityNameConstants.ENTITYCONSTRAINT, "ENTITYCONSTRAINTID=" + ecId);
            exportTableData(EntityNameConstants.ENTITYCONSTRAINTENTRY, "ENTITYCONSTRAINTID=" + ecId);
        }
    }

    /**
     * Turns records into DTO rows. The columns are the attachment-list fields plus the entity
     * type's export fields, and a name in both lists is written to the same key. Single-attachment
     * fields also add the referenced attachment. Attachment links for all exported ids are added
     * afterwards. A null list does nothing.
     */
    public void exportEntityList(EntityDescription eDescription, List<EntityDTO> entityList) {
        if (entityList == null)
            return;

        List<Integer> entityIds = new ArrayList<>();

        List<String> multipleAttachmentsFields = eDescription.getFieldList().values().stream()
                .filter(field -> field.getFieldFormat().getWidgetType() == WidgetType.ATTACHMENT_LIST)
                .map(EntityField::getFieldName)
                .collect(Collectors.toList());

        List<String> exportFieldNames = EntityTypeUtils.getExportFieldNames(eDescription.getEntityTypeId());

        List<String> exportFieldNamesWithAttachments = Stream.concat(multipleAttachmentsFields.stream(), exportFieldNames.stream())
                .collect(Collectors.toList());

        entityList.forEach(entity -> {
            // Key values are collected for the attachment-link lookup after the loop.
            entityIds.add(entity.getAsInteger(eDescription.getKeyFieldName()));

            Map<String, Object> dataMap = new HashMap<>();

            exportFieldNamesWithAttachments.forEach(fieldName -> {
                EntityField entityField = eDescription.getFieldList().get(fieldName);
                FieldFormat fieldFormat = entityField.getFieldFormat();

                WidgetType widgetType = fieldFormat.getWidgetType();

                // Only the single-attachment widget adds a file here. The field value is a short
                // name, and an empty value adds nothing.
                if (WidgetType.ATTACHMENT.equals(widgetType)) {
                    String attachmentShortName = entity.getAsString(fieldName);

                    if (!CommonUtils.isEmpty(attachmentShortName)) {
                        Attachment attachment = EntityAttachment.getAttachmentByShortName(attachmentShortName);

                        unloadDTO.addAttachment(attachment);
                    }
                }

                // Every listed field is copied as is, attachment fields included.
                dataMap.put(fieldName, entity.get(fieldName));
            });

            // Rows are appended under the description's table name, in the order the records were
            // read.
            unloadDTO.addRow(eDescription.getTableName(), dataMap);
        });

        // Fetches the attachment links for this entity type and exactly the ids exported above.
        List<EntityDTO> entityAttachmentList = EntityAttachment.getEntityAttachmentList(eDescription.getEntityTypeId(), entityIds);

        EntityDescription entityAttachmentDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ENTITYATTACHMENT);

        entityAttachmentList.forEach(entityAttachment -> {
            Map<String, Object> dataMap = new HashMap<>();

            // Добавляем в выгрузку само приложение для связки entityattachment
            AttachmentFile attachmentFile = new AttachmentService().getAttachmentFile(entityAttachment.getAsString("attachmentId"));

            unloadDTO.addAttachment(attachmentFile);

            // Добавляем информацию о связке
            entityAttachmentDescription.getFieldList().values().stream()
                    .map(EntityField::getFieldName)
                    .forEach(fieldName -> dataMap.put(fieldName, entityAttachment.get(fieldName)));

            unloadDTO.addEntityAttachmentRow(dataMap);

        });
    }

    /**
     * For each matching display it exports the display row, list aggregations, grouping, the
     * search fields' formats before the search fields, the access map, and then the relations
     * where the display is parent or dependent, with their entries and conditions.
     */
    public void exportDisplayStructure(String query) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription("Display");

        query = EntityAccess.appendCurrentWorkspaceQuery(entityDescription, query);

        List<Integer> displayIds = QueryUtils.select(entityDescription.getKeyFieldName()).from(entityDescription).
                where(query).
                getIntegerList();

        if (CommonUtils.isEmpty(displayIds)) {
            ContextUtils.addMessage(String.format(RECORDS_NOT_FOUND_IN_CURRENT_WS, entityDescription.getTableName(), query), MessageType.DANGER);
            return;
        }

        for (Integer displayId : displayIds) {
            // Matches on the description's own key field rather than a hard-coded column name.
            exportTableData("Display", SQLUtils.equal(entityDescription.getKeyEntityField(), displayId));
            exportTableData("DisplayListAggregation", "displaySettingsId=" + displayId);
            exportTableData("sys_displaylistgrouping", "displayId=" + displayId);

            List<Integer> displayFieldFormatIds = QueryUtils.select("fieldformatid")
                    .from("DisplaySearchField")
                    .where("displaySettingsId=" + displayId)
                    .getIntegerList();

            if (!CommonUtils.isEmpty(displayFieldFormatIds)) {
                exportTableData(EntityNameConstants.FIELDFORMAT, SQLUtils.in("fieldformatid", displayFieldFormatIds, Integer.class));
            }

            exportTableData("DisplaySearchField", "displaySettingsId=" + displayId);
            exportTableData("displayaccessmap", "displayId=" + displayId);

            // A relation between two exported displays is selected once from each side, once for
            // each of its displays.
            List<Integer> relationIds = QueryUtils.select("displaysettingsrelationid")
                    .from("DisplayRelation")
                    .where("(parentdisplaysettingsid=" + displayId + " or dependdisplaysettingsid=" + displayId + ")")
                    .getIntegerList();

            if (!CommonUtils.isEmpty(relationIds)) {
                exportTableData("DisplayRelation", SQLUtils.in("displaysettingsrelationid", relationIds, Integer.class));
                exportTableData("DisplayRelationEntry", SQLUtils.in("displaysettingsrelationid", relationIds, Integer.class));
                exportTableData("sys_displayrelation_condition", SQLUtils.in("displaysettingsrelationid", relationIds, Integer.class));
            }
        }
    }

    /**
     * For each matching entity type, it exports the type row, then the formats, fields, rules,
     * buttons, access groups, access map, field mappings, displays, notifications, field access
     * and constraints. Referenced rows such as formats, rules and access groups come before the
     * rows that point to them.
     */
    public void exportEntityTypeStructure(String query) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ENTITYTYPE);

        query = EntityAccess.appendCurrentWorkspaceQuery(entityDescription, query);

        List<Integer> entityTypeIds = QueryUtils.select(entityDescription.getKeyFieldName()).
                from(entityDescription).
                where(query).
                getIntegerList();

        if (CommonUtils.isEmpty(entityTypeIds)) {
            ContextUtils.addMessage(String.format(RECORDS_NOT_FOUND_IN_CURRENT_WS, entityDescription.getTableName(), query), MessageType.DANGER);
            return;
        }

        for (Integer entityTypeId : entityTypeIds) {
            exportTableData(EntityNameConstants.ENTITYTYPE, "entityTypeId=" + entityTypeId);

            // Collects both the main and the search format ids of the type's fields. UNION ALL may
            // repeat an id, which does not change the IN match.
            List<Integer> ffIds = QueryUtils.selectSql("select ef1.FIELD_FORMAT_ID from system.ipentityfield ef1 where ef1.entitytype_id="
                    + entityTypeId + " and ef1.FIELD_FORMAT_ID is not null union all " +
                    "select ef2.SEARCH_FIELD_FORMAT_ID from system.ipentityfield ef2 " +
                    "where ef2.SEARCH_FIELD_FORMAT_ID is not null and ef2.entitytype_id=" + entityTypeId).
                    getIntegerList();

            exportTableData(EntityNameConstants.FIELDFORMAT, SQLUtils.in("fieldFormatId", ffIds, Integer.class));

            exportTableData(EntityNameConstants.ENTITYFIELD, "entityTypeId=" + entityTypeId);

            // Rules are selected through the entity-type-to-rule link table with a subquery.
            exportTableData(EntityNameConstants.RULE,
                    "RULEID in (select etr.rule_id from ipentitytype_iprule etr where etr.entitytype_id=" +
                            entityTypeId + ")");
            exportTableData(EntityNameConstants.ENTITYRULE, "entityTypeId=" + entityTypeId);

            // Buttons go through exportButtons so their rules and rule links are included.
            exportButtons("BUTTONID IN (select etb.button_id from ipentitybutton etb where etb.entity_type_id=" +
                    entityTypeId + ")");
            exportTableData(EntityNameConstants.ENTITYBUTTON, "entityTypeId=" + entityTypeId);

            // Only access map rows whose ENTITYNAME is ACCESSGROUP carry access group ids in
            // ENTITYID.
            List<Integer> accessGroupIds = QueryUtils.select("ENTITYID")
                    .from(EntityNameConstants.ENTITYACCESSMAP)
                    .where("ENTITYNAME='ACCESSGROUP' and entityTypeId=" + entityTypeId)
                    .getIntegerList();

            exportTableData(EntityNameConstants.ACCESSGROUP, SQLUtils.in("ACCESSGROUPID", accessGroupIds, Integer.class));

            exportTableData(EntityNameConstants.ENTITYACCESSMAP, "entityTypeId=" + entityTypeId);
            // A mapping is included when this type is either its source or its destination.
            exportTableData(EntityNameConstants.ENTITYFIELDMAPPING,
                    "SOURCEentityTypeId=" + entityTypeId + " OR DESTINATIONentityTypeId=" + entityTypeId);

            // A type without displays makes exportDisplayStructure post the not-found warning.
            exportDisplayStructure("entityTypeId=" + entityTypeId);

            List<Integer> notificationIds = QueryUtils.select("NOTIFICATIONID")
                    .from(EntityNameConstants.ENTITYNOTIFICATION).where("entityTypeId=" + entityTypeId)
                    .getIntegerList();

            exportTableData(EntityNameConstants.NOTIFICATION,
                    SQLUtils.in("NOTIFICATIONID", notificationIds, Integer.class));
            exportTableData(EntityNameConstants.ENTITYNOTIFICATION, "entityTypeId=" + entityTypeId);
            exportTableData(EntityNameConstants.NOTIFICATIONRECIPIENT,
                    "ENTITYNOTIFICATIONID in (SELECT ENTITYNOTIFICATION_ID FROM ipentitynotification WHERE " +
                            "ENTITYTYPE_ID=" + entityTypeId + ")");

            List<Integer> efIds = QueryUtils.select("ENTITYFIELDID").from(EntityNameConstants.ENTITYFIELD).where("entityTypeId=" + entityTypeId)
                    .getIntegerList();

            // The field access map is skipped when the type has no fields.
            if (!efIds.isEmpty()) {
                exportTableData("fieldaccessmap",
                        SQLUtils.in("ENTITYFIELDID", efIds, Integer.class));
            }

            // Constraint entries are exported before their constraint headers.
            List<Integer> entityConstraintIds = QueryUtils.select("ENTITYCONSTRAINTID")
                    .from(EntityNameConstants.ENTITYCONSTRAINT)
                    .where("entityTypeId=" + entityTypeId)
                    .getIntegerList();

            exportTableData(EntityNameConstants.ENTITYCONSTRAINTENTRY, SQLUtils.in("ENTITYCONSTRAINTID", entityConstraintIds, Integer.class));
            exportTableData(EntityNameConstants.ENTITYCONSTRAINT, "entityTypeId=" + entityTypeId);
        }
    }

    /**
     * For each matching menu, it exports the ids returned by MenuUtils.getMenuStructure. Rows are
     * ordered so that those with a null parentMenuId come first. A menu that is also part of
     * another matched menu's structure is exported again for each match.
     */
    public void exportMenuStructure(String query) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.MENU);

        query = EntityAccess.appendCurrentWorkspaceQuery(entityDescription, query);

        List<Integer> menuIds = QueryUtils.select(entityDescription.getKeyFieldName()).from(entityDescription).
                where(query).
                getIntegerList();

        if (CommonUtils.isEmpty(menuIds)) {
            ContextUtils.addMessage(String.format(RECORDS_NOT_FOUND_IN_CURRENT_WS, entityDescription.getTableName(), query), MessageType.DANGER);
            return;
        }

        for (Integer menuId : menuIds) {
            List<Integer> menuStructure = MenuUtils.getMenuStructure(menuId);
            exportTableData(entityDescription,
                    SQLUtils.in(entityDescription.getKeyFieldName(), menuStructure, Integer.class),
                    "parentMenuId nulls first");
        }
    }

    /**
     * Full records are read because both the key and the short name are needed. Mapping scripts,
     * HTTP requests and entity mappings are linked by short name, not by id.
     */
    public void exportIntegrationScript(String query) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription("IntegrationScript");

        query = EntityAccess.appendCurrentWorkspaceQuery(entityDescription, query);

        List<EntityDTO> integrationScripts = QueryUtils.select().from(entityDescription).where(query).getRecordList();

        if (CommonUtils.isEmpty(integrationScripts)) {
            ContextUtils.addMessage(String.format(RECORDS_NOT_FOUND_IN_CURRENT_WS, entityDescription.getTableName(), query), MessageType.DANGER);
            return;
        }

        for (EntityDTO integrationScript : integrationScripts) {
            exportTableData("IntegrationScript", "integrationScriptId=" + integrationScript.getKeyValue());
            // The short name is quoted with quoteLiteral each time it is placed in a string
            // condition.
            exportTableData("IntegrationMappingScript", "integrationScript='" + quoteLiteral(integrationScript.getShortName()) + "'");

            List<String> integrationEntityMappingNames = QueryUtils.select("integrationentitymapping").
                    from("IntegrationMappingScript").
                    where("integrationScript='" + quoteLiteral(integrationScript.getShortName()) + "'").
                    getStringList();
            List<String> httpRequestNames = QueryUtils.select("request").
                    from("IntegrationMappingScript").
                    where("integrationScript='" + quoteLiteral(integrationScript.getShortName()) + "'").
                    getStringList();

            // Requests are exported first, then the headers whose request column names one of
            // them.
            exportTableData("HttpRequest", SQLUtils.in("shortname", httpRequestNames, String.class));
            exportTableData("HttpHeader", SQLUtils.in("request", httpRequestNames, String.class));

            // Authorization names read from the requests are then looked up as header short names,
            // and those header rows are exported.
            List<String> httpAuthorizationNames = QueryUtils.select("requestauthorization")
                    .from("HttpRequest")
                    .where(SQLUtils.in("shortname", httpRequestNames, String.class))
                    .getStringList();

            exportTableData("HttpHeader", SQLUtils.in("shortname", httpAuthorizationNames, String.class));

            // Mappings go through the recursive exporter so referenced mappings are included too.
            exportIntegrationEntityMapping(integrationEntityMappingNames);
        }
    }

    /**
     * Marks the names as used first, exports the mappings and their field mappings, then collects
     * the referencemapping values. Nulls and already used names are removed, and the method
     * recurses on what remains. For example, if A references B and B references A: A is marked, B
     * is found and exported, and A is then skipped. The chain ends because each pass adds new
     * names.
     */
    public void exportIntegrationEntityMapping(Collection<String> integrationEntityMappingNames) {
        usedIntegrationEntityMappingNames.addAll(integrationEntityMappingNames);

        exportTableData("IntegrationEntityMapping",
                SQLUtils.in("shortname", integrationEntityMappingNames, String.class));

        exportTableData("IntegrationFieldMapping",
                SQLUtils.in("integrationentitymapping", integrationEntityMappingNames, String.class));

        Set<String> otherIntegrationEntityMappingNames = new HashSet<>(
                QueryUtils.select("referencemapping")
                        .from("IntegrationFieldMapping")
                        .where(SQLUtils.in("integrationentitymapping", integrationEntityMappingNames, String.class))
                        .andWhere("referencemapping is not null")
                        .getStringList());

        otherIntegrationEntityMappingNames.remove(null);
        otherIntegrationEntityMappingNames.removeAll(usedIntegrationEntityMappingNames);

        if (!otherIntegrationEntityMappingNames.isEmpty()) {
            exportIntegrationEntityMapping(otherIntegrationEntityMappingNames);
        }

    }

    /**
     * Dispatches by table name, ignoring case. Unlike processExportScript, it handles MENU and has
     * no IntegrationScript case.
     */
    public void exportStructure(EntityDescription eDescription, String query) {
        String tableName = eDescription.getTableName();

        if ("ENTITYTYPE".equalsIgnoreCase(tableName)) {
            exportEntityTypeStructure(query);
        } else if ("DashboardType".equalsIgnoreCase(tableName)) {
            exportDashboardType(query);
        } else if ("ENTITYCONSTRAINT".equalsIgnoreCase(tableName)) {
            exportEntityConstraintStructure(query);
        } else if ("Workflow".equalsIgnoreCase(tableName)) {
            exportWorkflowStructure(query);
        } else if ("MENU".equalsIgnoreCase(tableName)) {
            exportMenuStructure(query);
        } else if ("Display".equalsIgnoreCase(tableName)) {
            exportDisplayStructure(query);
        } else {
            exportTableData(tableName, query);
        }

    }

    /**
     * Checks the table name, adds the current workspace condition, and refuses anything that is
     * not a physical table. A null condition after that step skips the table. Records are read
     * with the EXPORT query type.
     */
    public void exportTableData(EntityDescription eDescription, String whereQuery, String orderByQuery) {
        ExportImportUtils.checkUnsupportedTableName(eDescription.getTableName());

        // The workspace id is always the current context's, not the one passed to callers such as
        // exportAllChangedSettings.
        whereQuery = EntityAccess.appendWorkspaceQuery(eDescription, whereQuery, Arrays.asList(ContextUtils.getWorkspaceId()));

        if (whereQuery == null) {
            log.info("exportTableData: whereQuery is NULL");
            return;
        }

        if (eDescription.getSourceType() != SourceType.TABLE) {
            throw new ValidationException("Невозможно выгрузить данные из таблицы " + eDescription.getTableName() + " типа " +
                    eDescription.getSourceType() + ". Выгрузка данных возможна только из физических таблиц.");
        }

        List<EntityDTO> entityList = QueryUtils.select().from(eDescription).where(whereQuery).orderBy(orderByQuery).
                getRecordList(QueryType.EXPORT);

        // The table is registered before rows are added. A table with no matching rows still
        // appears in the DTO, and later receives a deleted list.
        unloadDTO.addTableData(eDescription.getTableName());

        exportEntityList(eDescription, entityList);
    }

    /**
     * Exports the rows reached from the root rows through the hierarchy field, parents before
     * children. The where condition limits only the child rows. A null condition skips the table,
     * and a non-table source fails validation.
     */
    public void exportHierarchyTableData(EntityDescription eDescription, String whereQuery, String hierarchyFieldName,
                                         String hierarchyRootQuery) {

        if (whereQuery == null) {
            log.info("exportTableData: whereQuery is NULL");
            return;
        }

        if (eDescription.getSourceType() != SourceType.TABLE) {
            throw new ValidationException("Невозможно выгрузить данные из таблицы " + eDescription.getTableName() + " типа " +
                    eDescription.getSourceType() + ". Выгрузка данных возможна только из физических таблиц.");
        }

        String hQuery = getHierarchyIdsQuery(eDescription, hierarchyFieldName, hierarchyRootQuery, whereQuery);

        // The ids arrive ordered by level, then id. For example, root 1 with children 4 and 2
        // gives 1, 2, 4.
        List<Integer> hIds = QueryUtils.selectSql(hQuery).getIntegerList();

        List<EntityDTO> entityList = new ArrayList<>();

        // Registering the table before loading rows keeps it in the DTO even when no ids are
        // found.
        unloadDTO.addTableData(eDescription.getTableName());

        if (hIds != null) {
            hIds.forEach(id -> {
                // Each id is loaded separately, so the rows keep the level order. Ids that cannot
                // be loaded are logged and left out.
                EntityDTO entity = QueryUtils.select().from(eDescription).whereId(id).getRecord(QueryType.EXPORT);

                if (entity != null) {

                    entityList.add(entity);

                } else {
                    log.warn("Entity with id=" + id + " not found in table " + eDescription.getTableName());
                }
            });
        }

        exportEntityList(eDescription, entityList);
    }

    /**
     * Uses no order clause.
     */
    public void exportTableData(Integer entityTypeId, String whereQuery) {
        exportTableData(entityTypeId, whereQuery, null);
    }

    public void exportTableData(Integer entityTypeId, String whereQuery, String orderByQuery) {
        // A null entity type id is logged and ignored instead of failing.
        if (entityTypeId == null) {
            log.info("exportTableData: tableName is NULL");
            return;
        }

        exportTableData(CacheManager.getInstance().getEntityDescription(entityTypeId), whereQuery, orderByQuery);
    }

    /**
     * Uses no order clause.
     */
    public void exportTableData(String tableName, String whereQuery) {
        exportTableData(tableName, whereQuery, null);
    }

    public void exportTableData(String tableName, String whereQuery, String orderByQuery) {
        if (tableName == null) {
            log.info("exportTableData: tableName is NULL");
            return;
        }

        // Any exception from the lookup or the export is logged as a warning and swallowed.
        // Callers that use table names keep going after a failed table, while the description
        // overload lets the exception propagate.
        try {
            exportTableData(CacheManager.getInstance().getEntityDescription(tableName), whereQuery, orderByQuery);
        } catch (Exception e) {
            log.warn("Can't export table data: " + e.getMessage(), e);
        }
    }

    /**
     * For each matching workflow, it exports the workflow, steps, transitions, rule links, rules,
     * transition access, buttons bound to its transitions, and the access groups named in the
     * access rows.
     */
    public void exportWorkflowStructure(String query) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.WORKFLOW);

        query = EntityAccess.appendCurrentWorkspaceQuery(entityDescription, query);

        List<Integer> workflowIds = QueryUtils.select(entityDescription.getKeyFieldName()).from(entityDescription).
                where(query).
                getIntegerList();

        if (CommonUtils.isEmpty(workflowIds)) {
            ContextUtils.addMessage(String.format(RECORDS_NOT_FOUND_IN_CURRENT_WS, entityDescription.getTableName(), query), MessageType.DANGER);
            return;
        }

        for (Integer workflowId : workflowIds) {
            log.trace(() -> "exportWorkflowStructure with id: " + workflowId);
            exportTableData(EntityNameConstants.WORKFLOW, "workflowId=" + workflowId);
            exportTableData(EntityNameConstants.WORKFLOWSTEP, "workflowId=" + workflowId);

            // Transition ids are read before the dependent exports because rules, access rows,
            // buttons and access groups are all filtered by this list.
            List<Integer> transitionIds = QueryUtils.select("WORKFLOWTRANSITIONID")
                    .from(EntityNameConstants.WORKFLOWTRANSITION)
                    .where("workflowId=" + workflowId)
                    .getIntegerList();

            exportTableData(EntityNameConstants.WORKFLOWTRANSITION, "workflowId=" + workflowId);
            exportTableData(EntityNameConstants.WORKFLOWTRANSITIONRULE,
                    SQLUtils.in("WORKFLOWTRANSITIONID", transitionIds, Integer.class));
            exportTableData(EntityNameConstants.RULE, "RULEID IN (select wtr.RULE_ID from ipworkflowtransitionrule wtr WHERE " +
                    SQLUtils.in("WORKFLOWTRANSITION_ID", transitionIds, Integer.class) + ")");
            exportTableData(EntityNameConstants.WORKFLOWTRANSITIONACCESS, SQLUtils.in("TRANSITIONID", transitionIds, Integer.class));
            exportButtons(SQLUtils.in("WORKFLOWTRANSITIONID", transitionIds, Integer.class));

            // Only access rows whose ACCESSOBJECT is ACCESSGROUP carry group ids in
            // ACCESSOBJECTID.
            List<Integer> accessGroupIds = QueryUtils.select("ACCESSOBJECTID")
                    .from(EntityNameConstants.WORKFLOWTRANSITIONACCESS)
                    .where("ACCESSOBJECT='ACCESSGROUP' and " +
                            SQLUtils.in("TRANSITIONID", transitionIds, Integer.class))
                    .getIntegerList();

            exportTableData(EntityNameConstants.ACCESSGROUP, SQLUtils.in("ACCESSGROUPID", accessGroupIds, Integer.class));
        }
    }

    /**
     * Resolves the description by table name from the cache, then dispatches.
     */
    public void exportStructure(String tableName, String query) {
        exportStructure(CacheManager.getInstance().getEntityDescription(tableName), query);
    }

    /**
     * Exports everything in the workspace created or updated in the period, optionally by one
     * user. A start time is required. Entity types whose table name contains test, and their
     * displays, are skipped. Rules and class libraries come first, then workflows, entity types,
     * constraints, displays, dashboards, and then the remaining listed tables.
     */
    public void exportAllChangedSettings(Integer workspaceId, DateTime fromDateTime, DateTime toDateTime, Integer userId) {
        if (CommonUtils.isEmpty(fromDateTime))
            throw new IllegalArgumentException("Period Start can't be null");

        List<Integer> skipEntityTypeIds = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE)
                .where("tableName like '%test%'").getIds();

        // Display ids to skip are queried only when there are entity types to skip. The ids are
        // passed as a bound parameter.
        List<Integer> skipDisplayIds = !CommonUtils.isEmpty(skipEntityTypeIds) ?
                QueryUtils.select().from("Display").where("entityTypeId in (:_s_et_ids)")
                        .bind("_s_et_ids", skipEntityTypeIds)
                        .getIds() :
                new ArrayList<>();

        List<String> preProcessTableNames = Arrays.asList("rule", "classlibrary");
        List<String> postProcessTableNames = Arrays.asList("fieldformat", "menu",
                "role", "accessgroup",
                "button", "buttonrule", "notification",
                "entitynotification", "entityreconciliation",
                "fieldreconcliaction", "alert", "calendar",
                "calendarday", "entityfieldmapping",
                "calendareventtype", "calendareventmapping",
                "newsfeed", "newsfeedsettings");

        // A missing end time becomes the current time.
        toDateTime = CommonUtils.nullSub(toDateTime, DateTime.now());

        String fromDateStr = DataFormatUtils.formatDateTime(fromDateTime, "yyyy-MM-dd HH:mm:ss.SSS");
        String toDateStr = DataFormatUtils.formatDateTime(toDateTime, "yyyy-MM-dd HH:mm:ss.SSS");

        // With workspace 3 and bounds F and T, this gives "workspaceId=3 and (createdTime>'F' and
        // createdTime<'T' and updatedTime is null or updatedTime>'F' and updatedTime<'T')". A user
        // id appends the same created-or-updated test for createdById and updatedById.
        StringBuilder querySb = new StringBuilder("workspaceId=" + workspaceId + " and (createdTime>'" + fromDateStr +
                "' and createdTime<'" + toDateStr + "' and updatedTime is null " +
                "or updatedTime>'" + fromDateStr + "' and updatedTime<'" + toDateStr + "')");

        if (userId != null) {
            querySb.append(" and (createdById=").append(userId).append(" and updatedById is null or updatedById=").append(userId)
                    .append(")");
        }

        String baseQuery = querySb.toString();

        log.info("exportAllChangedSettings by base query:\n" + baseQuery);

        // Each table goes through the table-name overload, so a failing table is logged and
        // skipped.
        preProcessTableNames.forEach(tableName -> exportTableData(tableName, baseQuery));

        //Экспорт workflow

        Set<Integer> workflowIds = new HashSet<>();

        workflowIds.addAll(QueryUtils.select("workflowid").from(EntityNameConstants.WORKFLOW).
                where(baseQuery).getIntegerList());
        workflowIds.addAll(QueryUtils.select("workflowid").from(EntityNameConstants.WORKFLOWSTEP).
                where(baseQuery).getIntegerList());

        Set<Integer> transitionIds = new HashSet<>();

        transitionIds.addAll(QueryUtils.select("transitionid").from(EntityNameConstants.WORKFLOWTRANSITIONACCESS).
                where(baseQuery).getIntegerList());
        transitionIds.addAll(QueryUtils.select("workflowtransitionid").from(EntityNameConstants.WORKFLOWTRANSITIONRULE).
                where(baseQuery).getIntegerList());

        String transitionAddlQuery = "0=1";

        if (!CommonUtils.isEmpty(transitionIds)) {
            transitionAddlQuery = SQLUtils.in("workflowtransitionid", SystemDataType.INTEGER, transitionIds);
        }

        // A transition counts when it changed itself or when its access or rule rows changed.
        // "0=1" switches off the second case when there are none.
        workflowIds.addAll(QueryUtils.select("workflowid").from(EntityNameConstants.WORKFLOWTRANSITION).
                where("(" + baseQuery + ") OR " + transitionAddlQuery).getIntegerList());

        if (!CommonUtils.isEmpty(workflowIds)) {
            exportWorkflowStructure(SQLUtils.in("workflowid", SystemDataType.INTEGER, workflowIds));
        }

        //Экспорт структуры реестров

        Set<Integer> entityTypeIds = new HashSet<>();

        entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYTYPE).
                where(baseQuery).getIntegerList());
        entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYFIELD).
                where(baseQuery).getIntegerList());
        entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYRULE).
                where(baseQuery).getIntegerList());
        entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYBUTTON).
                where(baseQuery).getIntegerList());
        entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYACCESSMAP).
                where(baseQuery).getIntegerList());
        entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYCONSTRAINTENTRY).
                where(baseQuery).getIntegerList());

        List<Integer> entityFieldIds = QueryUtils.select("entityFieldId").from("fieldaccessmap")
                .where(baseQuery)
                .getIntegerList();

        if (!entityFieldIds.isEmpty()) {
            entityTypeIds.addAll(QueryUtils.select("entityTypeId").from(EntityNameConstants.ENTITYFIELD)
                    .where("entityFieldId in (:_ef_ids)")
                    .bind("_ef_ids", entityFieldIds)
                    .getIntegerList());
        }

        // Skipped types are removed only after all sources have been merged, so no path brings
        // them back.
        CommonUtils.removeItems(entityTypeIds, skipEntityTypeIds);

        if (!CommonUtils.isEmpty(entityTypeIds)) {
            exportEntityTypeStructure(SQLUtils.in("entityTypeId", SystemDataType.INTEGER, entityTypeIds));
        }

        //Экспорт структуры ограничений

        Set<Integer> entityConstraintIds = new HashSet<>();

        // Constraints of skipped types are excluded in SQL with "not in" instead of being removed
        // afterwards.
        String constraintsQuery = CommonUtils.isEmpty(skipEntityTypeIds) ? baseQuery :
                baseQuery + " and not " + SQLUtils.in("entityTypeId", skipEntityTypeIds, Integer.class);

        entityConstraintIds.addAll(QueryUtils.select("entityConstraintId").from("ENTITYCONSTRAINT").
                where(constraintsQuery).getIntegerList());
        entityConstraintIds.addAll(QueryUtils.select("entityConstraintId").from("ENTITYCONSTRAINTENTRY").
                where(constraintsQuery).getIntegerList());

        if (!CommonUtils.isEmpty(entityConstraintIds)) {
            exportEntityConstraintStructure(SQLUtils.in("entityConstraintId", SystemDataType.INTEGER, entityConstraintIds));
        }

        // Экспорт отображений

        Set<Integer> displayIds = new HashSet<>();

        displayIds.addAll(QueryUtils.select("displaysettingsid").from("Display").
                where(baseQuery).getIntegerList());
        displayIds.addAll(QueryUtils.select("displaysettingsid").from("DisplayListAggregation").
                where(baseQuery).getIntegerList());
        displayIds.addAll(QueryUtils.select("displaysettingsid").from("DisplaySearchField").
                where(baseQuery).getIntegerList());
        displayIds.addAll(QueryUtils.select("parentdisplaysettingsid").from("DisplayRelation").
                where(baseQuery).getIntegerList());
        displayIds.addAll(QueryUtils.select("dependdisplaysettingsid").from("DisplayRelation").
                where(baseQuery).getIntegerList());
        displayIds.addAll(QueryUtils.select("displayid").from("displayaccessmap").
                where(baseQuery).getIntegerList());

        // Displays of skipped entity types are removed after merging. Dashboards have no skip
        // filter.
        CommonUtils.removeItems(displayIds, skipDisplayIds);

        if (!CommonUtils.isEmpty(displayIds)) {
            exportDisplayStructure(SQLUtils.in("displaysettingsid", SystemDataType.INTEGER, displayIds));
        }

        // Экспорт форм

        Set<Integer> dashboardIds = new HashSet<>();

        dashboardIds.addAll(QueryUtils.select("dashboardtypeid").from(EntityNameConstants.DASHBOARDTYPE).
                where(baseQuery).getIntegerList());
        dashboardIds.addAll(QueryUtils.select("dashboardtypeid").from("DASHBOARDFIELD").
                where(baseQuery).getIntegerList());
        dashboardIds.addAll(QueryUtils.select("dashboardid").from("DashboardDisplayRelation").
                where(baseQuery).getIntegerList());
        dashboardIds.addAll(QueryUtils.select("dashboardid").from("DashboardDisplayRelationEntry").
                where(baseQuery).getIntegerList());

        if (!CommonUtils.isEmpty(dashboardIds)) {
            exportDashboardType(SQLUtils.in("dashboardtypeid", SystemDataType.INTEGER, dashboardIds));
        }

        // These tables are exported last with the same base condition, each on its own.
        postProcessTableNames.forEach(tableName -> exportTableData(tableName, baseQuery));
    }

    /**
     * Fills each exported table's deleted list from history. It takes the oldValueText of DELETE
     * events whose fieldName is deleted:query, created within the period and optionally by the
     * given user. The end time defaults to now.
     */
    public void exportAllDeletedSettings(Integer workspaceId, DateTime fromDateTime, DateTime toDateTime, Integer userId) {
        String fromDateStr = DataFormatUtils.formatDateTime(fromDateTime, "yyyy-MM-dd HH:mm:ss.SSS");
        String toDateStr = DataFormatUtils.formatDateTime(CommonUtils.nullSub(toDateTime, DateTime.now()),
                "yyyy-MM-dd HH:mm:ss.SSS");

        StringBuilder histSb = new StringBuilder("(createdTime>'" + fromDateStr + "' and createdTime < '" + toDateStr +
                "') and eventType='" + HistoryEventType.DELETE.getName() + "' and fieldName='" + "deleted:query" +
                "'");

        if (userId != null) {
            histSb.append(" and createdById=").append(userId);
        }

        String historyBaseQuery = histSb.toString();

        // Goes only through tables already in the DTO, so it must run after the exports that fill
        // it.
        unloadDTO.contents.forEach((tableName, tableData) -> {
            log.info("exportAllDeletedSettings tableName=" + tableName);

            // Each table's history entity comes from its entity type's history settings in the
            // given workspace.
            Integer entityTypeId = CacheManager.getInstance().getEntityTypeId(workspaceId, tableName);
            HistorySettings auditSettings = CacheManager.getInstance().getHistorySettings(entityTypeId);

            EntityDescription historyED = CacheManager.getInstance().getEntityDescription(auditSettings.getHistoryEntityTypeId());

            List<String> deletedQueryList = QueryUtils.select("oldValueText")
                    .from(historyED)
                    .where("entityTypeId=" + entityTypeId + " and " + historyBaseQuery)
                    .getStringList();

            tableData.setDeleted(deletedQueryList);
        });
    }

    /**
     * Returns the live DTO, which later export calls keep changing.
     */
    public UnloadDTO getUnloadDTO() {
        return unloadDTO;
    }

    /**
     * Serializes the DTO with a default Jackson mapper created on each call. Serialization errors
     * reach the caller as JsonProcessingException.
     */
    public String getUnloadJson() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();

        String json = objectMapper.writeValueAsString(unloadDTO);

        return json;
    }

    /**
     * Builds a recursive SQL query. Rows matching the root condition form level 1; rows whose
     * hierarchy field equals a found id and that satisfy the where condition form the next level.
     * For example, roots 1 and children 2 and 4 give 1, 2, 4. The outer select returns only the id
     * column, ordered by level and then id.
     */
    public static String getHierarchyIdsQuery(EntityDescription entityDescription, String hierarchyField,
                                              String hierarchyRootQuery, String whereQuery) {

        // The schema comes from the workspace that owns the entity description, and the query
        // reads its view rather than the table.
        Workspace workspace = CacheManager.getInstance().getWorkspace(entityDescription.getWorkspaceId());

        return "select rid\n" +
                " from " +
                "(WITH RECURSIVE r AS (\n" +
                "  SELECT hroot." + entityDescription.getKeyFieldName() + " AS rid, 1 AS level\n" +
                "  FROM " + workspace.getShortName() + "." + entityDescription.getViewName() + " hroot\n" +
                "  WHERE " + hierarchyRootQuery + "\n" +
                " UNION\n" +
                " SELECT hchild." + entityDescription.getKeyFieldName() + " AS rid, r_1.level + 1 AS level\n" +
                "  FROM " + workspace.getShortName() + "." + entityDescription.getViewName() + " hchild\n" +
                "  JOIN r r_1 ON hchild." + hierarchyField + " = r_1.rid\n" +
                "  WHERE " + whereQuery + "\n" +
                " )\n" +
                " SELECT r.rid, r.level\n" +
                " FROM r\n" +
                " order by r.level, r.rid)" +
                " a";
    }

}
