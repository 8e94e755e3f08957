/*
 * Exports application logic to a Git repository and imports it back, driven by EXPORTTOREPOSITORY
 * and IMPORTFROMREPOSITORY records. Each operation loads its record, marks it IN_PROGRESS and
 * saves it, then lets a GITEngine do the work. Afterwards it writes the engine's status and
 * message log back to the record with a timestamp. Export turns the record's type into one SQL
 * condition per object kind: entity types, dashboards, reports, class libraries, workflows, menus,
 * roles and display settings. Import updates the repository, then loads everything, only changes
 * since a date, or the files of selected objects.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.integration.vcs.GITEngine;
import ru.ip.server.integration.vcs.LogicExchangeEngine;
import ru.ip.server.integration.vcs.VCSEngineStatus;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;

public class SVNUtils {
    private static final Log log = Log.getLogger(SVNUtils.class);

    private SVNUtils() {
    }

    /**
     * Marks the record FAILED, stores the message as its log with the current time, and saves it.
     * It returns the exception instead of throwing it, so callers write "throw failExport(...)":
     * the compiler sees the branch as ending, and the failure is already saved before the
     * exception leaves exportLogic.
     */
    private static ServerException failExport(EntityDTO record, String message) {
        record.set("STATUS", VCSEngineStatus.FAILED);
        record.set("EXPORTLOG", message);
        record.set("EXPORTDATE", CommonUtils.getCurrentTimestamp());
        record.doUpdate();
        return new ServerException(message);
    }

    /**
     * A missing record is only logged. Exceptions from the type checks below leave this method
     * after the record is saved as FAILED, while exceptions from the engine are caught and
     * recorded in the record only.
     */
    public static void exportLogic(Integer exportRepId) {
        EntityDTO record = QueryUtils.getRecordById("EXPORTTOREPOSITORY", exportRepId);
        if (CommonUtils.isEmpty(record)) {
            log.warn("EXPORTTOREPOSITORY with id " + exportRepId + " not found.");
            return;
        }

        // Saved at once so the IN_PROGRESS status is visible while the export runs.
        record.set("STATUS", VCSEngineStatus.IN_PROGRESS);
        record.doUpdate();

        String exportType = record.getAsString("EXPORTTYPE");
        // One WHERE condition per object kind; each stays null unless the chosen branch sets it.
        String etQuery = null;
        String dtQuery = null;
        String rtQuery = null;
        String clQuery = null;
        String wfQuery = null;
        String mQuery = null;
        String rQuery = null;
        String dsQuery = null;
        // For "objects", SQLUtils.in builds a condition on each kind's id column from the id list
        // stored in the matching field of the export record, e.g. ENTITYTYPES feeds the
        // entityTypeId condition.
        if ("objects".equalsIgnoreCase(exportType)) {
            etQuery = SQLUtils.in("entityTypeId", record.getIntegerArray("ENTITYTYPES"), Integer.class);
            dtQuery = SQLUtils.in("dashboardTypeId", record.getIntegerArray("DASHBOARDTYPES"), Integer.class);
            rtQuery = SQLUtils.in("reportTypeId", record.getIntegerArray("REPORTS"), Integer.class);
            clQuery = SQLUtils.in("classLibraryId", record.getIntegerArray("CLASSLIBRARIES"), Integer.class);
            wfQuery = SQLUtils.in("workflowId", record.getIntegerArray("WORKFLOWS"), Integer.class);
            mQuery = SQLUtils.in("menuId", record.getIntegerArray("MENUS"), Integer.class);
            rQuery = SQLUtils.in("roleId", record.getIntegerArray("ROLES"), Integer.class);
            dsQuery = SQLUtils.in("displaySettingsId", record.getIntegerArray("displayIds"), Integer.class);
        } else if ("module".equalsIgnoreCase(exportType)) {
            Integer moduleId = record.getAsInteger("MODULE");
            if (moduleId == null) {
                throw failExport(record, "moduleId is NULL");
            }
            EntityDTO module = QueryUtils.getRecordById(EntityNameConstants.MODULE, moduleId);
            if (CommonUtils.isEmpty(module)) {
                throw failExport(record, "Module " + moduleId + " not found");
            }
            etQuery = SQLUtils.in("entityTypeId", module.getIntegerArray("ENTITYTYPES"), Integer.class);
            dtQuery = SQLUtils.in("dashboardTypeId", module.getIntegerArray("dashboardtypes"), Integer.class);
            rtQuery = SQLUtils.in("reportTypeId", module.getIntegerArray("REPORTS"), Integer.class);
        } else if ("workspace".equalsIgnoreCase(exportType)) {
            Integer workspaceId = record.getAsInteger("WORKSPACE");
            if (workspaceId == null) {
                throw failExport(record, "workspaceId is NULL");
            }
            etQuery = "workspaceId=" + workspaceId;
            dtQuery = "workspaceId=" + workspaceId;
            rtQuery = "workspaceId=" + workspaceId;
            clQuery = "workspaceId=" + workspaceId;
            wfQuery = "workspaceId=" + workspaceId;
            mQuery = "workspaceId=" + workspaceId;
            rQuery = "workspaceId=" + workspaceId;
            dsQuery = "workspaceId=" + workspaceId;
        } else if ("all".equalsIgnoreCase(exportType)) {
            etQuery = "1=1";
            dtQuery = "1=1";
            rtQuery = "1=1";
            clQuery = "1=1";
            wfQuery = "1=1";
            mQuery = "1=1";
            rQuery = "1=1";
            dsQuery = "1=1";
        } else if ("periodupdate".equalsIgnoreCase(exportType)) {
            String stDtStr = ru.ip.server.presentation.DataFormatUtils.formatDateTime(record.getDateTime("PERIOD_START"), "yyyy-MM-dd HH:mm:ss.SSS");
            String baseQuery = "createdTime>'" + stDtStr + "' and updatedTime is null or updatedTime>'" + stDtStr + "'";
            etQuery = baseQuery;
            dtQuery = baseQuery;
            rtQuery = baseQuery;
            clQuery = baseQuery;
            wfQuery = baseQuery;
            mQuery = baseQuery;
            rQuery = baseQuery;
            dsQuery = baseQuery;
        } else {
            // Thrown before the engine is created, so nothing is exported or committed; the record
            // is saved as FAILED.
            throw failExport(record, "Unsupported exportType: '" + exportType + "'");
        }

        // Выгружаем логику
        GITEngine vcsEngine = new GITEngine();
        // The eight kinds are exported in this fixed order and committed once at the end. An
        // exception in any step skips the later kinds and the commit. The commit message carries
        // the record id and the current user's login.
        try {
            vcsEngine.exportLogic(EntityNameConstants.ENTITYTYPE, etQuery);
            vcsEngine.exportLogic(EntityNameConstants.DASHBOARDTYPE, dtQuery);
            vcsEngine.exportLogic(EntityNameConstants.REPORTTYPE, rtQuery);
            vcsEngine.exportLogic(EntityNameConstants.CLASSLIBRARY, clQuery);
            vcsEngine.exportLogic(EntityNameConstants.WORKFLOW, wfQuery);
            vcsEngine.exportLogic(EntityNameConstants.MENU, mQuery);
            vcsEngine.exportLogic(EntityNameConstants.ROLE, rQuery);
            vcsEngine.exportLogic("Display", dsQuery);
            vcsEngine.commit("Commit data using Export To Repository Record # " + exportRepId + " (by user " + ContextUtils.getCurrentUserLogin() + ")");
            // On success the status comes from the engine rather than a fixed value, so the engine
            // decides how the run is rated.
            record.set("EXPORTLOG", vcsEngine.getMessagesAsString());
            record.set("STATUS", vcsEngine.getStatus());
        } catch (Exception e) {
            log.error("Field to export", e);
            // Engine messages collected before the failure are kept, and the cause message is
            // appended after a newline.
            record.set("EXPORTLOG", vcsEngine.getMessagesAsString() + "\n" + ExceptionUtils.getCauseMessage(e));
            record.set("STATUS", VCSEngineStatus.FAILED);
        } finally {
            // Runs on both paths, so every engine run ends with EXPORTDATE stamped and the record
            // saved.
            record.set("EXPORTDATE", CommonUtils.getCurrentTimestamp());
            record.doUpdate();
        }

        log.info("----------------------- EXPORT SVN DEBUG INFO -------------------------");
        log.info("Status: " + record.getAsString("status"));
    }

    /**
     * Follows the same record lifecycle as exportLogic. Every failure after IN_PROGRESS, including
     * an unsupported import type, is caught and saved as FAILED, and nothing is thrown to the
     * caller. The engine log is stored in the EXPORTLOG field here too.
     */
    public static void importLogic(Integer importRepId) {
        EntityDTO record = QueryUtils.getRecordById("IMPORTFROMREPOSITORY", importRepId);
        if (CommonUtils.isEmpty(record)) {
            log.warn("IMPORTFROMREPOSITORY with id " + importRepId + " not found.");
            return;
        }

        record.set("STATUS", VCSEngineStatus.IN_PROGRESS);
        record.doUpdate();

        // Загружаем логику
        GITEngine vcsEngine = new GITEngine();
        try {
            // The repository is updated first, so the import reads its current contents.
            vcsEngine.update();

            String importType = record.getAsString("IMPORTTYPE");
            // periodupdate passes PERIOD_START to the engine, while "all" and "workspace" both
            // pass two nulls, so a workspace import is not narrowed in this method.
            if ("periodupdate".equalsIgnoreCase(importType)) {
                vcsEngine.importLogic(null, record.getDateTime("PERIOD_START"));
            } else if ("all".equalsIgnoreCase(importType) || "workspace".equalsIgnoreCase(importType)) {
                vcsEngine.importLogic(null, null);
            } else if ("objects".equalsIgnoreCase(importType)) {
                // For objects import, the selected records are turned into repository file paths
                // instead of being matched by a condition.
                List<String> fileNames = new ArrayList<>();
                // Key field names come from cached entity descriptions, so each selection filters
                // that table's key field by the ids stored in the import record.
                EntityDescription etDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ENTITYTYPE);
                EntityDescription rtDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.REPORTTYPE);
                EntityDescription dtDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.DASHBOARDTYPE);
                EntityDescription clDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.CLASSLIBRARY);
                EntityDescription mnDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.MENU);
                EntityDescription rlDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ROLE);
                EntityDescription wfDesc = CacheManager.getInstance().getEntityDescription(EntityNameConstants.WORKFLOW);
                EntityDescription dsDesc = CacheManager.getInstance().getEntityDescription("Display");
                List<EntityDTO> etList = QueryUtils.select().from(etDesc).where(SQLUtils.in(etDesc.getKeyEntityField(), record.getIntegerArray("ENTITYTYPES"))).getRecordList();
                List<EntityDTO> rtList = QueryUtils.select().from(rtDesc).where(SQLUtils.in(rtDesc.getKeyEntityField(), record.getIntegerArray("REPORTS"))).getRecordList();
                List<EntityDTO> dtList = QueryUtils.select().from(dtDesc).where(SQLUtils.in(dtDesc.getKeyEntityField(), record.getIntegerArray("DASHBOARDTYPES"))).getRecordList();
                List<EntityDTO> clList = QueryUtils.select().from(clDesc).where(SQLUtils.in(clDesc.getKeyEntityField(), record.getIntegerArray("CLASSLIBRARIES"))).getRecordList();
                List<EntityDTO> mnList = QueryUtils.select().from(mnDesc).where(SQLUtils.in(mnDesc.getKeyEntityField(), record.getIntegerArray("MENUS"))).getRecordList();
                List<EntityDTO> rlList = QueryUtils.select().from(rlDesc).where(SQLUtils.in(rlDesc.getKeyEntityField(), record.getIntegerArray("ROLES"))).getRecordList();
                List<EntityDTO> wfList = QueryUtils.select().from(wfDesc).where(SQLUtils.in(wfDesc.getKeyEntityField(), record.getIntegerArray("WORKFLOWS"))).getRecordList();
                List<EntityDTO> dsList = QueryUtils.select().from(dsDesc).where(SQLUtils.in(dsDesc.getKeyEntityField(), record.getIntegerArray("displayIds"))).getRecordList();

                // Kinds are merged in this order, and the order of fileNames handed to the engine
                // follows it.
                List<EntityDTO> allList = new ArrayList<>();
                allList.addAll(etList);
                allList.addAll(rtList);
                allList.addAll(dtList);
                allList.addAll(clList);
                allList.addAll(mnList);
                allList.addAll(rlList);
                allList.addAll(wfList);
                allList.addAll(dsList);

                // Empty entries are skipped. Records from another workspace are left out with a
                // warning to the user instead of failing the import.
                for (EntityDTO entity : allList) {
                    if (!CommonUtils.isEmpty(entity)) {
                        if (CommonUtils.isSame(ContextUtils.getWorkspaceId(), entity.getWorkspaceId())) {
                            // The path is the table name as a directory with the engine's file
                            // name for the record inside it, joined by FilenameUtils.concat.
                            fileNames.add(FilenameUtils.concat(entity.getTableName(), LogicExchangeEngine.getFileName(entity)));
                        } else {
                            ContextUtils.addMessage("Объект " + entity.getTableName() + " с кодом " + entity.getKeyValue() +
                                " исключен из загрузки, т.к. не относится к текущему рабочему пространству.",
                                MessageType.WARNING
                            );
                        }
                    }
                }
                vcsEngine.importLogic(fileNames);

            } else {
                // Thrown inside the try, so it ends as a FAILED record with this message instead
                // of leaving the method.
                throw new ServerException("Тип загрузки '" + importType + "' не поддерживается.");
            }

            record.set("STATUS", vcsEngine.getStatus());
            record.set("EXPORTLOG", vcsEngine.getMessagesAsString());
        } catch (Exception e) {
            log.error("Field to importLogic", e);
            record.set("STATUS", VCSEngineStatus.FAILED);
            record.set("EXPORTLOG", vcsEngine.getMessagesAsString() + "\n" + ExceptionUtils.getCauseMessage(e));
        } finally {
            record.set("EXPORTDATE", CommonUtils.getCurrentTimestamp());
            record.doUpdate();
        }

        log.info("----------------------- EXPORT SVN DEBUG INFO -------------------------");
        log.info("Status: " + record.getAsString("status"));
        log.info("LOG:\n" + record.getAsString("exportLog"));
    }
}
