/*
 * Maintains role records. After an insert, it creates a query-based access group that selects the
 * role's users. After an update, it creates that group only when none matching the role's short
 * name exists. It blocks an update that marks a role portal-only while active non-portal modules
 * are still linked. It also blocks a delete while any user or userrole row still references the
 * role.
 */
package ru.ip.server.logic.system;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.AccessGroupType;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.security.LicenseModule;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "role")
public class RoleSystemLogic implements SystemLogicInterface
{
    /**
     * Takes three format arguments: the role's display name, the referencing row count, and the
     * table name to check.
     */
    private static final String DELETE_REF_ERROR_MSG = "Невозможно удалить роль %s т.к. она присвоена %s пользователям (см записи в таблице %s).";
    public static final String IS_PORTAL_ACCESS_ONLY_FIELD = "isPortalAccessOnly";

    public RoleSystemLogic()
    {
    }

    @Override
    public void beforeInsert(EntityDTO dto)
    {

    }

    @Override
    public void afterInsert(EntityDTO dto)
    {
        createAccessGroup(dto);
    }

    @Override
    public void beforeUpdate(EntityDTO dto, EntityDTO oldRecord)
    {
        // A null flag counts as false. The query looks for active sys_rolemodule rows of this role
        // whose module is not PORTAL, which is the same rule RoleModuleSystemLogic enforces from
        // the module side.
        if(dto.getAsBooleanNullSub(IS_PORTAL_ACCESS_ONLY_FIELD, false)
                && QueryUtils.select().from("sys_rolemodule")
                    .where("isActive=1 and " +
                        RoleModuleSystemLogic.ROLE_ID_FIELD + "=:_r_id and " +
                        RoleModuleSystemLogic.MODULE_NAME_FIELD + "<>:_m_name")
                    .bind("_r_id", dto.getId())
                    .bind("_m_name", CastUtils.toTypedBindingValue(LicenseModule.PORTAL.getModuleName(), SystemDataType.STRING))
                    .isExist())
        {
            throw new ValidationException("Role can't be 'portal access only' because it has non-portal modules associated.");
        }
    }

    @Override
    public void afterUpdate(EntityDTO dto, EntityDTO oldRecord)
    {
        // A new group is created only when the lookup returns exactly false, so a null result
        // creates nothing.
        if (Boolean.FALSE.equals(isAccessGroupExist(dto.getShortName()))) createAccessGroup(dto);
    }

    @Override
    public void beforeDelete(EntityDTO dto)
    {
        // The count is taken first so it can be reported in the message. The existence test below
        // decides whether the delete is refused.
        Integer userCnt = QueryUtils.select().from(EntityNameConstants.USER)
                .where("roleId=:_r_id")
                .bind("_r_id", dto.getId())
                .getCount();
        if(QueryUtils.select().from(EntityNameConstants.USER)
            .where("roleId=:_r_id")
            .bind("_r_id", dto.getId())
            .isExist())
        {
            throw new ValidationException(String.format(DELETE_REF_ERROR_MSG, dto.getAsString(FieldNameConstants.DISPLAY_NAME),
                    userCnt, "user"));
        }

        Integer userRoleCnt = QueryUtils.select().from("USERROLE")
                .where("roleId=:_r_id")
                .bind("_r_id", dto.getId())
                .getCount();
        // Same rule for the userrole table: one referencing row is enough to refuse the delete.
        if(userRoleCnt > 0)
        {
            throw new ValidationException(String.format(DELETE_REF_ERROR_MSG, dto.getAsString(FieldNameConstants.DISPLAY_NAME),
                    userRoleCnt, "userrole"));
        }
    }

    /** Creates a query-based access group that selects all users having this role. */
    private void createAccessGroup(EntityDTO role)
    {
        EntityDTO groupAccess = new EntityDTO("AccessGroup");
        groupAccess.set("groupType", AccessGroupType.QUERY.getName());
        // Single quotes in the short name are doubled, so a short name of O'Brien appears in the
        // query as 'O''Brien'.
        groupAccess.set("groupQuery", "select u.userid as userId from v_user u " +
                "inner join iprole r on (u.roleid = r.role_id) " +
                "where r.short_name = '" + escapeSqlLiteral(role.getShortName()) + "'");
        groupAccess.set(FieldNameConstants.DISPLAY_NAME, role.getAsString(FieldNameConstants.DISPLAY_NAME));

        groupAccess.doInsert();
    }

    /**
     * Searches every access group's query text for the quoted short name. For O'Brien, the stored
     * text contains 'O''Brien'. Double escaping gives O''''Brien, and with the surrounding doubled
     * quotes the literal becomes '%''O''''Brien''%', which matches that text.
     */
    private Boolean isAccessGroupExist(String shortname)
    {
        // the stored query already holds the escaped name, so it is escaped again for this literal
        return QueryUtils.isExist("AccessGroup",
                "groupquery like '%''" + escapeSqlLiteral(escapeSqlLiteral(shortname)) + "''%'");
    }

    /**
     * Null passes through as null. Otherwise each single quote becomes two.
     */
    private static String escapeSqlLiteral(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }
}
