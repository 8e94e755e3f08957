/*
 * Validates role-to-module links before insert and update. Both roleId and moduleName must be
 * present. An active link is then rejected when its role is portal-access-only and its module is
 * anything other than PORTAL.
 */
package ru.ip.server.logic.system;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.security.LicenseModule;
import ru.ip.server.security.Role;

@SystemTableName(name = "sys_rolemodule")
public class RoleModuleSystemLogic implements SystemLogicInterface
{
    public static final String ROLE_ID_FIELD = "roleId";
    public static final String MODULE_NAME_FIELD = "moduleName";

    @Override
    public void beforeInsert(EntityDTO dto)
    {
        beforeSave(dto);
    }

    @Override
    public void afterInsert(EntityDTO dto)
    {
    }

    @Override
    public void beforeUpdate(EntityDTO dto, EntityDTO oldRecord)
    {
        beforeSave(dto);
    }

    @Override
    public void afterUpdate(EntityDTO dto, EntityDTO oldRecord)
    {
    }

    /**
     * The role is fetched from the cache and the module is parsed before the active check, so both
     * lookups run even for inactive rows. Only active rows get the portal rule. For example, an
     * active link from a portal-only role to any non-PORTAL module throws, and the same link saved
     * inactive passes.
     */
    private void beforeSave(EntityDTO rec)
    {
        if (rec.isFieldEmpty(ROLE_ID_FIELD))
            throw new ValidationException("Please provide roleId");
        if (rec.isFieldEmpty(MODULE_NAME_FIELD))
            throw new ValidationException("Please provide moduleName");

        Role role = CacheManager.getInstance().getRole(rec.getAsInteger(ROLE_ID_FIELD));
        LicenseModule module = LicenseModule.fromString(rec.getAsString(MODULE_NAME_FIELD));
        if (!rec.isActive())
        {
            return;
        }
        if (role.isPortalAccessOnly()
                && !LicenseModule.PORTAL.equals(module))
        {
            throw new ValidationException(String.format("Module %s is illegal for portal access only role %s",
                    module.getModuleName(), role.getDisplayName()));
        }
    }
}
