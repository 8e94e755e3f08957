package ru.ip.server.access;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.exception.AccessException;
import ru.ip.server.security.LicenseManager;
import ru.ip.server.security.LicenseModule;
import ru.ip.server.security.Role;
import ru.ip.server.security.RoleModulesCache;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public final class ModuleAccess {

    /**
     * Stored in system case so that lookups match whatever case the caller passes.
     */
    private static final List<String> ITSM_2_LINE_TABLE_NAMES = Collections.unmodifiableList(Stream.of("incident", "request", "change", "problem", "task").map(CommonUtils::toSystemCase).collect(Collectors.toList()));

    private ModuleAccess() {
    }

    /**
     * Проверка прав по модулям и роли (портал)
     *
     * @param roleId    то самое ИД
     * @param tableName имя таблицы с учетом регистра (def = entityType.name)
     * @return есть ли доступ (по лицензии, роли и параметрам)
     */
    public static boolean getRoleApiAccess(Integer roleId, String tableName) {
        // Module access is checked first. After that, a portal-only role is still refused the
        // tables listed above, such as incident or task.
        if (!getRoleModuleAccess(roleId, tableName)) return false;

        Role role = CacheManager.getInstance().getRole(roleId);
        return !role.isPortalAccessOnly() || !ITSM_2_LINE_TABLE_NAMES.contains(CommonUtils.toSystemCase(tableName)); // проверка таблицы, к которой относится запрос с учетом регистра
    }

    /**
     * Проверка прав по модулям и роли
     *
     * @param roleId    то самое ИД
     * @param tableName имя таблицы с учетом регистра (def = entityType.name)
     * @return есть ли доступ (по лицензии и роли)
     */
    public static boolean getRoleModuleAccess(Integer roleId, String tableName) {
        // A SaaS license opens every table.
        if (LicenseManager.isIsSaasLicense()) return true;
        // A table that no license module lists is open to every role.
        if (!LicenseHelper.getAllLicensedTableNames().contains(CommonUtils.toSystemCase(tableName))) return true;

        // Access is granted if any module of the role lists the table.
        List<LicenseModule> licenseModules = RoleModulesCache.getInstance().get(roleId);
        for (LicenseModule licenseModule : licenseModules) {
            if (licenseModule.getLicensedTableNames().contains(tableName)) return true;
        }
        return false;
    }

    public static void validateCurrentUserModuleAccess(String tableName) {
        // Daemon threads skip this check entirely.
        if (Thread.currentThread().isDaemon()) return;

        // Throws AccessException instead of returning false.
        if (!getRoleModuleAccess(ContextUtils.getCurrentUserRoleId(), tableName)) throw new AccessException(String.format("Access denied: Your current role not authorized to create/edit records in table %s", tableName));
    }

}
