package ru.ip.server.workspace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.ip.server.Constants;
import ru.ip.server.SystemProperties;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.logging.Log;

/**
 * Рабочие пространства: схема БД пространства и её пользователь.
 */
public class WorkspaceUtils {

    private static final Log log = Log.getLogger(WorkspaceUtils.class.getName());

    /**
     * Число пользователей пространства по умолчанию.
     */
    public static final Integer DEFAULT_USER_COUNT = 5;

    /**
     * Шаблонные пространства (короткое имя - id).
     */
    public static final Map<String, Integer> TEMPLATE_WS_MAP =
            Collections.singletonMap(Constants.TEMPLATE_WORKSPACE_NAME, Constants.TEMPLATE_WORKSPACE_ID);

    private WorkspaceUtils() {}

    /**
     * Пользователь БД системного пространства, которому выдаются права на таблицы пространств.
     */
    public static String getSystemWorkspaceUserName() {
        return SystemProperties.getDbUserName();
    }

    /**
     * Создаёт схему пространства, если её нет, выдаёт права системному пользователю и поднимает
     * фабрику сессий пространства.
     */
    public static void initWorkspace(Integer workspaceId) {
        Workspace workspace = CacheManager.getInstance().getWorkspace(workspaceId);
        List<String> commands = new ArrayList<>();
        commands.add("CREATE SCHEMA IF NOT EXISTS " + workspace.getShortName());
        commands.addAll(DDLEngine.generateGrantPrivilegesOnSchemaCommands(workspace));
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, commands);
        HibernateUtil.reloadSessionFactory(workspaceId);
        log.info("Workspace " + workspace.getSignature() + " initialized");
    }
}
