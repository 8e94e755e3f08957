/*
 * Decides which license modules a role may use by applying rules in order. A portal-only role gets
 * just PORTAL. Otherwise the list the license gives for the role's short name is used. If that
 * list is empty and the sys_rolemodule entity exists, the role's active rows are read and narrowed
 * to modules the license contains. If the list is still empty, BASE is added. RoleModulesCache
 * calls the ID overload as its loader.
 */
package ru.ip.server.security;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * RoleModuleLoader - loads LicenseModule list for role from license or sys_rolemodule table
 */
class RoleModuleLoader {

    private RoleModuleLoader() {
    }

    static List<LicenseModule> getRoleModules(Integer roleId) {
        // Resolves the role through CacheManager, then applies the rules to the Role object.
        return getRoleModules(CacheManager.getInstance().getRole(roleId));
    }

    static List<LicenseModule> getRoleModules(Role role) {
        if (role.isPortalAccessOnly()) { // Rule #0 - portal-only role
            return Collections.singletonList(LicenseModule.PORTAL);
        }
        List<LicenseModule> moduleNames = getRoleModulesFromLicense(role.getShortName()); // Rule #1 - module list from license file
        if (CommonUtils.isEmpty(moduleNames) && hasRoleModuleTable()) { // Rule #2 - module list from DB
            // Example: the DB gives [A, B] and the license holds only B, so the result is [B].
            moduleNames = filterWithLicenseFile(getRoleModulesFromDB(role.getRoleId())); // modules missing from the license file are excluded
        }
        if (CommonUtils.isEmpty(moduleNames)) { // Rule #999 - there shall be something.
            // Appends to the list in hand, so that list must accept additions.
            moduleNames.add(LicenseModule.BASE);
        }
        return moduleNames;
    }

    private static List<LicenseModule> getRoleModulesFromDB(Integer roleId) {
        // Binds the role ID as a named parameter and maps each moduleName string through
        // LicenseModule.fromString, keeping row order.
        return QueryUtils.select()
                .from("sys_rolemodule")
                .where("isActive=1 and roleId=:_r_id").bind("_r_id", roleId)
                .getStringList("moduleName")
                .stream()
                .map(LicenseModule::fromString)
                .collect(Collectors.toList());
    }

    private static List<LicenseModule> filterWithLicenseFile(List<LicenseModule> roleModules) {
        Collection<LicenseModule> licenseModules = LicenseManager.getModules();
        // Keeps only modules present in the license, preserving their order.
        return roleModules.stream().filter(licenseModules::contains).collect(Collectors.toList());
    }

    public static List<LicenseModule> getRoleModulesFromLicense(String roleShortName) {
        
        return LicenseHolder.getInstance().getRoleModuleList(roleShortName);
    }

    private static boolean hasRoleModuleTable() {
        try {
            return 
                EntityDescriptionCache.getInstance()
                    .findEntityDescription(Constants.SYSTEM_WORKSPACE_ID, "sys_rolemodule").isPresent();
        }
        catch (Exception e) {
            // Any failure during the lookup counts as no table, so rule #2 is skipped.
            return false;
        }
    }
}
