/*
 * Static helpers for server administration: entity-type, display-settings and module-deployment
 * lookups through the CacheManager or small SQL queries, a bulk delete of system-table rows whose
 * parent entity type, report type, dashboard, display, user, access group or workspace no longer
 * exists, and reading the end of the server log either in-process or through an external
 * tac/grep/tac pipeline. Several methods take the workspace or security token from ContextUtils,
 * so they expect a request context to be set. Failures in the module checks, the cleanup and the
 * log readers are logged and become false, null or a one-line message rather than being thrown.
 */
package ru.ip.server.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringTokenizer;

import ru.ip.server.Constants;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.ViewType;

/**
 * Holder of static members only; the private constructor keeps it from being instantiated.
 */
public class SystemUtils {

    private static final Log log = Log.getLogger(SystemUtils.class);

    private SystemUtils() {
    }

    public static String getBaseURL() {
        return SystemProperties.getBaseURL();
    }

    /**
     * The current context's token goes into the security_token query parameter of the download
     * link; a null attachmentId is concatenated as the text null.
     */
    public static String getAttachmentURL(Integer attachmentId) {
        return getBaseURL() + "/attachment/" + attachmentId + "/?security_token=" + ContextUtils.getToken();
    }
    /**
     * Existence is judged only by whether the cache returns an entity type id for this workspace
     * and name, so the result is never null.
     */
    public static Boolean checkTableExists(Integer workspaceId, String tableName) {
        Integer entityTypeId = CacheManager.getInstance().getEntityTypeId(workspaceId, tableName);
        return entityTypeId != null;
    }

    /**
     * Same check, in the workspace of the current request context.
     */
    public static Boolean checkTableExists(String tableName) {
        return checkTableExists(ContextUtils.getWorkspaceId(), tableName);
    }

    /**
     * Looks for an active WORKSPACEMODULE row for the workspace and module pair; any exception is
     * printed and reported as false, so a failed query looks the same as a module that is not
     * deployed.
     */
    public static Boolean checkModuleDeployed(Integer workspaceId, Integer moduleid) {
        try {
            return QueryUtils.isExist("WORKSPACEMODULE", "isActive=1 and workspaceId=" + workspaceId + " and moduleId=" + moduleid);
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            return false;
        }
    }

    /**
     * Matches the module by short name ignoring case, joining workspace modules to modules and
     * requiring both rows to be active; the answer comes from isExist on the count query's result.
     * A null name is appended as the text null and so only matches a module literally named that.
     */
    public static Boolean checkModuleDeployed(Integer workspaceId, String moduleName) {
        // quotes are doubled so the name stays a single SQL string literal
        String escapedModuleName = moduleName == null ? null : moduleName.replace("'", "''");
        StringBuilder sb = new StringBuilder();
        sb.append("select count(1) from system.ipworkspacemodule wsm join system.ipmodule m on wsm.module_id = m.module_id where m.is_active=1 and wsm.is_active=1 and wsm.workspace_id=")
                .append(workspaceId)
                .append(" and lower(m.short_name)=lower('")
                .append(escapedModuleName)
                .append("')");
        // Errors are printed and mapped to false, as in the id-based overload.
        try {
            return QueryUtils.selectSql(sb.toString()).isExist();
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            return false;
        }
    }

    /**
     * Produces Java source lines rather than running SQL: for every integer lookup field in
     * workspace 1 that points at rootEntityType, it logs a commandList.add(...) statement, in the
     * same form as those in deleteObsoleteSettings, deleting rows whose value is not a key of the
     * root table.
     */
    public static void generateDeleteObsoleteSettingsCommands(String rootEntityType) {
        EntityDescription rootED = CacheManager.getInstance().getEntityDescription(rootEntityType);
        // Subquery listing every key of the root table's batch 0; each generated delete keeps only
        // rows whose field value appears here.
        String etSubQuery = "(select " + rootED.getKeyEntityField().getSqlFieldName() + " from " + rootED.getSqlFullTableName(0) + ")";

        // Field formats declaring a lookup to the root entity type with an INTEGER field type.
        List<Integer> etFFIds = QueryUtils.select("fieldFormatId").from("FieldFormat").where("patternType='lookupEntity' and lookupEntity='" + rootEntityType + "' and fieldType='INTEGER'").getIntegerList();

        // Entity fields using those formats in workspace 1, excluding entity type ids of 1 and
        // below and every active abstract entity type; ordering by entity type keeps the logged
        // commands grouped per table.
        List<Integer> efIds = QueryUtils.select("entityFieldId").from("EntityField").where(SQLUtils.in("fieldFormatId", etFFIds, Integer.class) + " and workspaceId=1 and fieldtype='INTEGER' and entityTypeId>1 and entityTypeId not in (select et.entitytype_id from system.ipentitytype et where et.is_active=1 and et.is_abstract=1)").orderBy("entityTypeId").getIntegerList();

        List<String> deleteCommands = new ArrayList<>();
        EntityField eField;
        for (Integer efId : efIds) {
            // The cached field DTO supplies the owning entity type and field name, which are
            // resolved to the EntityField so its SQL column and batch table are known.
            EntityDTO etField = CacheManager.getInstance().getEntityField(efId);
            EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(etField.getAsInteger("entityTypeId"));
            eField = eDescription.getEntityField(etField.getAsString("fieldName"));
            // Array-valued fields get no command.
            if (eField.isArray()) {
                continue;
            }
            // The field's batch number selects which physical table of the entity holds the
            // column, and null values are left alone so only references to missing root keys are
            // removed.
            deleteCommands.add("commandList.add(\"delete from " + eDescription.getSqlFullTableName(eField.getSqlBatch()) + " where " + eField.getSqlFieldName() + " is not null and " + eField.getSqlFieldName() + " not in " + etSubQuery + "\");");
        }
        // The commands are only logged; nothing is executed here.
        log.info("deleteCommands:\n" + CommonUtils.join(deleteCommands, "\n") + "\n");
    }

    /**
     * Deletes orphan rows from system tables: each statement removes rows whose reference points
     * at an id missing from its parent table. The whole cleanup is skipped in replication mode.
     */
    public static void deleteObsoleteSettings() {
        if (!SystemProperties.getInstance().getReplicationMode()) {
            log.INFO("DELETING OBSOLETE OBJECTS");

            List<String> commandList = new ArrayList<>();

            // Forms of the list, details and search types whose entity type is gone.
            commandList.add("delete from system.ipform where form_type in ('LIST', 'DETAILS', 'LIST', 'SEARCH') and not entity_id in (select entitytype_id from system.ipentitytype)");
            // The statements in this group compare only against ipentitytype or ipworkspace, never
            // against another table cleaned here, so their order within the group does not change
            // the result.
            commandList.add("delete from SYSTEM.ipentityfield where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipentitytype_iprule where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipentityaccessmap where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipdeamonjob where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from system.ipdeamoninfo where workspace_id not in (select ws.workspace_id from system.ipworkspace ws)");
            commandList.add("delete from SYSTEM.ipentitynotification where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.history where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipentityreconciliation where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipfieldreconcliaction where entity_type_id is not null and entity_type_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipentitybutton where entity_type_id is not null and entity_type_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipalert where entitytypeid is not null and entitytypeid not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipalertlog where entitytypeid is not null and entitytypeid not in (select entitytype_id from SYSTEM.ipentitytype)");

            // Field mappings are checked on both ends; a row goes if either its source or its
            // destination entity type is missing.
            commandList.add("delete from SYSTEM.ipentityfieldmapping where source_entitytype_id is not null and source_entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipentityfieldmapping where destination_entitytype_id is not null and destination_entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");


            commandList.add("delete from SYSTEM.ipimportentity where entity_type_id is not null and entity_type_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipentitytransitionvote where entity_type_id is not null and entity_type_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipentitytransitionlog where entity_type_id is not null and entity_type_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.comment where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipentityconstraint where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipentityconstraintentry where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipexportdataentry where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipcalendarevent where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipstringarray where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipintegerarray where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipcalendareventmapping where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipnewsfeedsettings where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            // Copy log rows are removed for a missing source type, destination type or destination
            // workspace.
            commandList.add("delete from SYSTEM.ipcopylog where source_entity_type_id is not null and source_entity_type_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipcopylog where dest_entity_type_id is not null and dest_entity_type_id not in (select entitytype_id from SYSTEM.ipentitytype)");
            commandList.add("delete from SYSTEM.ipcopylog where dest_workspace_id is not null and dest_workspace_id not in (select workspace_id from SYSTEM.ipworkspace)");
            commandList.add("delete from SYSTEM.importlog_b0 where entitytype_id is not null and entitytype_id not in (select entitytype_id from SYSTEM.ipentitytype)");

            // Report forms are tied to report types and found by a form_type prefix in any letter
            // case.
            commandList.add("delete from system.ipform where lower(form_type) like 'report_%' and not entity_id in (select reporttype_id from SYSTEM.ipreporttype)");
            commandList.add("delete from SYSTEM.ipreportfield where reporttype_id is not null and reporttype_id not in (select reporttype_id from SYSTEM.ipreporttype)");
            commandList.add("delete from SYSTEM.ipdashboardreport where reporttype_id is not null and reporttype_id not in (select reporttype_id from SYSTEM.ipreporttype)");
            // Report relations and their entries are checked on both ends, parent and dependent or
            // source and destination.
            commandList.add("delete from SYSTEM.ipreportrelationentry where depend_report_type_id is not null and depend_report_type_id not in (select reporttype_id from SYSTEM.ipreporttype)");
            commandList.add("delete from SYSTEM.ipreportrelationentry where parent_report_type_id is not null and parent_report_type_id not in (select reporttype_id from SYSTEM.ipreporttype)");
            commandList.add("delete from SYSTEM.ipreportrelation where destination_report_type_id is not null and destination_report_type_id not in (select reporttype_id from SYSTEM.ipreporttype)");
            commandList.add("delete from SYSTEM.ipreportrelation where source_report_type_id is not null and source_report_type_id not in (select reporttype_id from SYSTEM.ipreporttype)");
            commandList.add("delete from SYSTEM.ipreportbutton where reporttype_id is not null and reporttype_id not in (select reporttype_id from SYSTEM.ipreporttype)");
            commandList.add("delete from SYSTEM.reportusersettings_b0 where report_type_id is not null and report_type_id not in (select reporttype_id from SYSTEM.ipreporttype)");

            // Dashboard types of removed workspaces are deleted first; if the list runs in order,
            // the next statements, which compare against ipdashboardtype, then also drop forms,
            // reports and fields of those dashboards.
            commandList.add("delete from system.ipdashboardtype where workspace_id is not null and workspace_id not in (select workspace_id from SYSTEM.ipworkspace)");
            commandList.add("delete from system.ipform where lower(form_type) like 'dashboard_%' and not entity_id in (select dashboardtype_id from SYSTEM.ipdashboardtype)");
            commandList.add("delete from SYSTEM.ipdashboardreport where dashboardtype_id is not null and dashboardtype_id not in (select dashboardtype_id from SYSTEM.ipdashboardtype)");
            commandList.add("delete from SYSTEM.dashboardfield_b0 where dashboardtype_id is not null and dashboardtype_id not in (select dashboardtype_id from SYSTEM.ipdashboardtype)");

            // Rows referring to deleted users, then user-to-group links whose access group is
            // gone.
            commandList.add("delete from SYSTEM.ipaccessgroup_ipuser where user_id is not null and user_id not in (select user_id from SYSTEM.ipuser)");
            commandList.add("delete from SYSTEM.ipusersession where user_id is not null and user_id not in (select user_id from SYSTEM.ipuser)");
            commandList.add("delete from SYSTEM.ipentitytransitionvote where user_id is not null and user_id not in (select user_id from SYSTEM.ipuser)");
            commandList.add("delete from SYSTEM.reportusersettings_b0 where user_id is not null and user_id not in (select user_id from SYSTEM.ipuser)");

            commandList.add("delete from SYSTEM.ipaccessgroup_ipuser where accessgroup_id is not null and accessgroup_id not in (select accessgroup_id from SYSTEM.ipaccessgroup)");

            // Outgoing mail and module links of removed workspaces.
            commandList.add("delete from system.ipemailout where workspace_id not in (select workspace_id from system.ipworkspace)");
            commandList.add("delete from system.ipworkspacemodule where workspace_id not in (select ws.workspace_id from system.ipworkspace ws)");

            //Новый функционал настроек отображения
            commandList.add("delete from system.display_b0 where entitytype_id is not null and entitytype_id not in (select entitytype_id from system.ipentitytype)");
            // These display dependants come after display_b0 has been cleaned, so settings of
            // displays just removed are dropped too; relation entries likewise follow the cleanup
            // of displayrelation_b0.
            commandList.add("delete from system.displaysearchfield_b0 where display_settings_id not in (select displaysettings_id from system.display_b0)");
            commandList.add("delete from system.displayusersettings_b0 where display_id not in (select displaysettings_id from system.display_b0)");
            // A relation is removed when either its parent or its dependent display is missing.
            commandList.add("delete from system.displayrelation_b0 where parent_display_settings_id not in (select displaysettings_id from system.display_b0) or depend_display_settings_id not in (select displaysettings_id from system.display_b0)");
            commandList.add("delete from system.displayrelationentry_b0 where displaysettingsrelation_id not in (select displaysettingsrelation_id from system.displayrelation_b0)");
            commandList.add("delete from system.displaylistaggregation_b0 where displaysettings_id not in (select displaysettings_id from system.display_b0)");
            //Новый функционал дашбордов
            commandList.add("delete from system.dashboarddisplayrelation_b0 where dashboard_id is not null and dashboard_id not in (select dashboardtype_id from SYSTEM.ipdashboardtype) or display_id is not null and display_id not in (select displaysettings_id from system.display_b0)");
            // All statements go to the system workspace in one call; a failure is printed and not
            // rethrown, so the caller receives no exception.
            try {
                DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, commandList);
            } catch (Exception e) {
                ExceptionUtils.printStackTrace(e);
            }
        } else {
            log.INFO("DELETING OBSOLETE OBJECTS SKIPPED - REPLICATION MODE");
        }
    }


    /**
     * A null id is logged and answered with null before the cache is touched; otherwise the entity
     * type comes from the cached display description.
     */
    public static Integer getEntityTypeIdByDisplaySettingsId(Integer displayId) {
        if (displayId == null) {
            log.info("getEntityTypeIdByDisplaySettingsId: displayId is NULL");
            return null;
        }
        DisplayDescription dd = CacheManager.getInstance().getDisplayDescription(displayId);
        return dd.getEntityTypeId();
    }

    /**
     * Alias of getEntityTypeIdByDisplaySettingsId.
     */
    public static Integer getEntityTypeIdByDisplayId(Integer displayId) {
        return getEntityTypeIdByDisplaySettingsId(displayId);
    }

    /**
     * Asks the cache for the default display of the given view type; any exception is logged with
     * its cause message and turned into null.
     */
    public static Integer getDisplaySettingsIdByEntityTypeId(Integer entityTypeId, ViewType viewType) {
        try {
            return CacheManager.getInstance().getDefaultDisplayDescriptionId(entityTypeId, viewType);
        } catch (Exception e) {
            log.error("Failed to getDisplaySettingsIdByEntityTypeId: " + ExceptionUtils.getCauseMessage(e));
            return null;
        }
    }

    /**
     * Returns getTableName of the cached description, not the SQL full table name used by the
     * command generator above.
     */
    public static String getTableNameByEntityTypeId(Integer entityTypeId) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
        return eDescription.getTableName();
    }

    /**
     * Reverse lookup scoped to the current context's workspace; null when the name is unknown
     * there, as checkTableExists relies on.
     */
    public static Integer getEntityTypeIdByTableName(String tableName) {
        return CacheManager.getInstance().getEntityTypeId(ContextUtils.getWorkspaceId(), tableName);
    }

    /**
     * Reads the end of server.log in the JBoss log directory. lineCount is clamped: null or
     * negative becomes 1000 and anything above 7500 becomes 7500, so a request for 10000 returns
     * at most 7500 matching lines; zero passes through and yields an empty list. An IOException is
     * logged and replaced by a one-element list holding a notice.
     */
    public static List<String> getTailLogLines(Integer lineCount, String textToSearch) {
        if (lineCount == null || lineCount < 0)
            lineCount = 1000;

        if(lineCount > 7500){
            lineCount = 7500;
        }
        try {
            return getTailFileLines(System.getProperty("jboss.server.log.dir") + "/server.log", lineCount, textToSearch);
        } catch (IOException e) {
            log.error("Failed to read log file", e);
            return Collections.singletonList("Failed to read log file (see server log)");
        }
    }

    /**
     * Cap on lines read from the end of a file, matching or not, so a rare search term cannot make
     * getTailFileLines scan a huge file all the way to its start.
     */
    private static final Integer MAX_LINES = 150000;

    /**
     * Reads the file backwards, keeping up to lineCount lines that contain textToSearch ignoring
     * case, or every line when CommonUtils.isEmpty reports the term empty. Inserting each match at
     * index 0 restores file order, so the list runs oldest to newest. Example: lineCount 2 over
     * lines a, b, c with no filter reads c then b and returns [b, c].
     */
    public static List<String> getTailFileLines(String filePath, Integer lineCount, String textToSearch) throws IOException {
        List<String> logLines = new ArrayList<>();

        int i = 0;
        int j = 0;

        boolean skipTextSearch = CommonUtils.isEmpty(textToSearch);

        File file = new File(filePath);
        try (ReversedLinesFileReader reader = new ReversedLinesFileReader(file, StandardCharsets.UTF_8)) {
            String line;
            // i counts matches kept and j counts lines read; the loop ends at the start of the
            // file, after lineCount matches or after MAX_LINES lines, whichever comes first.
            while (((line = reader.readLine()) != null) && (i < lineCount) && j < MAX_LINES) {
                if (skipTextSearch || StringUtils.containsIgnoreCase(line, textToSearch)) {
                    logLines.add(0, line);
                    i++;
                }
                j++;
            }
        }
        return logLines;
    }

    /**
     * The view name is validated as a simple SQL relation name before it is concatenated into the
     * statement, which runs in the current workspace.
     */
    public static void refreshMaterializedView(String matViewName) {
        ValidationUtils.validateSqlRelationSimpleName(matViewName);
        DDLEngine.executeCommand(ContextUtils.getWorkspaceId(), "REFRESH MATERIALIZED VIEW " + matViewName);
    }

    /**
     * REFRESH ... CONCURRENTLY is PostgreSQL syntax; it requires a unique index on the view and
     * lets reads continue during the refresh.
     */
    public static void refreshMaterializedViewConcurrently(String matViewName) {
        ValidationUtils.validateSqlRelationSimpleName(matViewName);
        DDLEngine.executeCommand(ContextUtils.getWorkspaceId(), "REFRESH MATERIALIZED VIEW CONCURRENTLY " + matViewName);
    }

    /**
     * Runs tac, the given grep expression and tac again over server.log, so grep's -m limit picks
     * the newest matches and the second tac restores chronological order. The expression must
     * contain ' -m ' with surrounding spaces or a ValidationException is thrown; null yields an
     * empty list. Its first token is the program started, so the expression must begin with the
     * grep command itself.
     */
    public static List<String> grepLogFile(String grepExpression) {
        if (grepExpression == null) {
            return new ArrayList<>();
        }
        if (!grepExpression.contains(" -m ")) {
            throw new ValidationException("please provide number of output lines with '-m' option");
        }
        // Text form of the pipeline, used only in the error message.
        String fullGrepCommand = "tac server.log | " + grepExpression + " | tac";
        // The grep expression is split into arguments (double quotes keep one together) and the three commands are piped
        // without a shell, so no character of it is run as a command.
        String logDir = System.getProperty("jboss.server.log.dir");
        List<ProcessBuilder> pipeline = Arrays.asList(new ProcessBuilder("tac", "server.log"),
                new ProcessBuilder(new StringTokenizer(grepExpression, ' ', '"').getTokenList()), new ProcessBuilder("tac"));
        // Every stage runs in the log directory so the relative name server.log resolves there; a
        // null directory means the JVM's working directory. Standard error of each stage goes to
        // the server process's own stderr.
        pipeline.forEach(processBuilder -> processBuilder.directory(logDir != null ? new File(logDir) : null).redirectError(ProcessBuilder.Redirect.INHERIT));
        // startPipeline connects each stage's output to the next stage's input; only the last
        // process is read, and the try block closes its reader.
        try (BufferedReader reader = ProcessBuilder.startPipeline(pipeline).get(pipeline.size() - 1).inputReader(StandardCharsets.UTF_8)) {
            return reader.lines().collect(Collectors.toList());
        } catch (Exception e) {
            String errorMessage = "Failed to execute grep command '" + fullGrepCommand + "': " + ExceptionUtils.getCauseMessage(e);
            log.error(errorMessage, e);
            // The interrupt flag is set again so code further up can still see the interruption;
            // errors come back as a single-line list, not an exception.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return Collections.singletonList(errorMessage);
        }
    }

    /**
     * Only callers whose current workspace is the entity's own workspace or the system workspace
     * may run DDLEngine.analyzeEntityType; others get an AccessException. Success is reported as a
     * context message naming the table.
     */
    public static void analyzeEntityType(Integer entityTypeId) {
        final EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);

        List<Integer> allowedWorkspaceIds = Arrays.asList(entityDescription.getWorkspaceId(), Constants.SYSTEM_WORKSPACE_ID);
        if (!allowedWorkspaceIds.contains(ContextUtils.getWorkspaceId())) {
            throw new AccessException("Access denied");
        }

        DDLEngine.analyzeEntityType(entityDescription);
        ContextUtils.addMessage("SUCCESS: EntityType " + entityDescription.getTableName() + " has been analyzed");
    }

}
