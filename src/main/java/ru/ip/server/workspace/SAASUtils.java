/*
 * Enforces per-workspace user limits under a SaaS license. A limit comes from the workspace's
 * user_count, multiplied by a portal rate of 10 or 15 for portal-only users. Usage is counted from
 * system user rows whose status is registered, invited or preregistered, excluding logins that
 * match the workspace's daemon short names. validateSaasLicenseLimits and
 * checkInvitationAvailability compare the two numbers, and validateEmailDuplicates stops one email
 * from being used across workspaces.
 */
package ru.ip.server.workspace;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.security.LicenseManager;
import ru.ip.server.security.LicenseModule;
import ru.ip.server.security.LicenseName;
import ru.ip.server.security.Role;
import ru.ip.server.security.UserStatus;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class SAASUtils {
    private static final Log log = Log.getLogger(SAASUtils.class.getName());

    private SAASUtils() {
    }

    /**
     * Accepts either a user record, whose own workspaceId field is read, or a workspace_user table
     * record, whose workspace comes from the cached entity description. Other records, a missing
     * role and the system workspace pass unchecked.
     */
    public static void validateSaasLicenseLimits(EntityDTO currentUserOrWorkspaceUserDTO) {
        if (!LicenseManager.isIsSaasLicense()) {
            return;
        }
        Integer roleId = currentUserOrWorkspaceUserDTO.getAsInteger("roleId");
        Integer workspaceId = null;
        if (EntityNameConstants.USER.equals(currentUserOrWorkspaceUserDTO.getEntityTypeId())) {
            workspaceId = currentUserOrWorkspaceUserDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        } else if ("workspace_user".equalsIgnoreCase(currentUserOrWorkspaceUserDTO.getTableName())) {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(currentUserOrWorkspaceUserDTO.getEntityTypeId());
            workspaceId = entityDescription.getWorkspaceId();
        }
        if (roleId == null || workspaceId == null || Constants.SYSTEM_WORKSPACE_ID.equals(workspaceId)) return;
        Role role = CacheManager.getInstance().getRole(roleId);
        boolean isPortalAccessOnly = role.isPortalAccessOnly();
        Integer licensedCount = getWorkspaceLicensedUserCount(workspaceId, isPortalAccessOnly);
        EntityDTO workspace = QueryUtils.getRecordById("Workspace", workspaceId);
        Integer allowedCount = getWorkspaceUserLimit(workspace, isPortalAccessOnly);
        // Equality already fails: with a limit of 50 and 50 counted users the call throws, so the
        // count must be strictly below the limit to pass.
        if (licensedCount >= allowedCount) {
            // The message key depends on which pool, portal-only or base, is full.
            String messageTemplate = isPortalAccessOnly
                    ? "SAASUtils.validateSaasLicenseLimits.maxPortalUsersExceeded"
                    : "SAASUtils.validateSaasLicenseLimits.maxBaseUsersExceeded";
            throw new LocalizedValidationException(messageTemplate);
        }
    }

    /**
     * Considers only portal-only users and returns true while at least one more fits, e.g. 49 of
     * 50. Unlike the validators, it does not check for a SaaS license.
     */
    public static Boolean checkInvitationAvailability(EntityDTO workspaceDTO) {
        Integer allowedCount = getWorkspaceUserLimit(workspaceDTO, true);
        Integer licensedCount = getWorkspaceLicensedUserCount(workspaceDTO.getId(), true);
        return licensedCount < allowedCount;
    }

    public static Integer getWorkspaceUserLimit(EntityDTO workspaceDTO, boolean isPortalUsers) {
        Integer allowedUserCount = CommonUtils.emptySub(workspaceDTO.getAsInteger("user_count"), WorkspaceUtils.DEFAULT_USER_COUNT);
        if (isPortalUsers) {
            // For example, user_count 5 on the base tariff gives 5 * 10 = 50 portal users and on
            // the advanced tariff 5 * 15 = 75, while base users stay at 5.
            return allowedUserCount * getPortalUserRate(workspaceDTO);
        }
        return allowedUserCount;
    }

    public static Integer getPortalLicenseCount(Integer userCount, LicenseModule licenseModule) {
        return userCount * getPortalUserRate(licenseModule);
    }

    /**
     * Adds base and portal seats: 5 users with ITSM_SAAS_BASE give 5 + 50 = 55, and with any other
     * module 5 + 75 = 80.
     */
    public static Integer getTotalLicenseCount(Integer userCount, LicenseModule licenseModule) {
        return userCount + getPortalLicenseCount(userCount, licenseModule);
    }

    public static List<UserStatus> getLicensedUserStates() {
        // These three statuses are what occupy a seat; the counters turn their names into
        // lowercase or system case before matching.
        return Collections.unmodifiableList(Arrays.asList(UserStatus.REGISTERED, UserStatus.INVITED, UserStatus.PREREGISTERED));
    }

    /**
     * Counts only users whose role has is_portal_access_only equal to the flag, so base and portal
     * seats are tallied separately. Statuses are compared in lowercase on both sides.
     */
    public static Integer getWorkspaceLicensedUserCount(Integer workspaceId, boolean isPortalUsers) {
        // Daemon accounts in the workspace hold no seat, so their short names are excluded by
        // login.
        List<String> daemonShortNames = QueryUtils.select().from("deamonInfo")
                .where("workspaceId=:_ws_id")
                .bind("_ws_id", workspaceId)
                .getShortNames();

        List<String> activeStatuses = getLicensedUserStates()
                .stream().map(us -> CommonUtils.toLowerCase(us.getName())).collect(Collectors.toList());
        String selectSql = "select count(1) from system.ipuser u where u.workspace_id=:_ws_id " +
                "and lower(u.status) in (:_active_st) " +
                "and u.login_name not in (:_d_names) " +
                "and u.role_id in (select r.role_id from system.iprole r where r.is_portal_access_only=:_portal)";
        return QueryUtils.selectSql(selectSql)
                .bind("_ws_id", workspaceId)
                .bind("_active_st", activeStatuses)
                .bind("_d_names", daemonShortNames, SystemDataType.STRING)
                .bind("_portal", isPortalUsers ? 1 : 0)
                .getCount();
    }

    /**
     * Counts users in all roles through the entity query layer, with statuses in system case
     * instead of the lowercase SQL match above.
     */
    public static Integer getWorkspaceLicensedUserCount(Integer workspaceId) {
        List<String> daemonShortNames = QueryUtils.select().from("deamonInfo")
                .where("workspaceId=:_ws_id")
                .bind("_ws_id", workspaceId)
                .getShortNames();

        List<String> activeStatuses = getLicensedUserStates()
                .stream().map(us -> CommonUtils.toSystemCase(us.getName())).collect(Collectors.toList());

        return QueryUtils.select()
                .from(EntityNameConstants.USER)
                .where("workspaceId=:_ws_id and status in (:_st_list) and loginName not in (:_d_names)")
                .bind("_ws_id", workspaceId)
                .bind("_st_list", activeStatuses)
                .bind("_d_names", daemonShortNames, SystemDataType.STRING)
                .getCount();
    }

    public static void validateEmailDuplicates(Integer invWorkspaceId, String invEmail) {
        if (!LicenseManager.isIsSaasLicense()) {
            return;
        }

        // Matches the address against the email or loginName of any user.
        EntityDTO userDTO = QueryUtils.select().from(EntityNameConstants.USER)
                .where("(email = :_eml or loginName = :_eml)")
                .bind("_eml", invEmail).getRecord();
        if (userDTO == null || userDTO.isEmpty()) {
            return;
        }
        // A user already in the inviting workspace is allowed through; a match in any other
        // workspace is rejected.
        if (!CommonUtils.isSame(invWorkspaceId,
                userDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID))) {
            throw new LocalizedValidationException("SAASUtils.validateInvitationEmail.userAlreadyRegistered", invEmail);
        }
    }

    public static boolean isTrialMode(Integer workspaceId) {
        // A null id, or a workspace the cache does not return, yields false; only status INACTIVE,
        // in any letter case, counts as trial.
        return Optional.ofNullable(workspaceId)
                .map(wsId -> CacheManager.getInstance().getWorkspace(wsId))
                .map(ws -> WorkspaceSubscriptionStatus.INACTIVE.name().equalsIgnoreCase(ws.getStatus()))
                .orElse(false);
    }

    public static int getPortalUserRate(EntityDTO workspaceDTO) {
        LicenseModule licenseModule = LicenseModule.ITSM_SAAS_BASE;
        try {
            // Only the advanced tariff name switches the module. Any other or absent value, or an
            // exception while reading it, keeps the base rate.
            if (LicenseName.ITSM_SAAS_ADVANCED.name().equals(workspaceDTO.getAsString("tariff_name"))) {
                licenseModule = LicenseModule.ITSM_ADVANCED;
            }
        } catch (Exception e) {
            log.warn("Failed read LicenseModule: " + ExceptionUtils.getCauseMessage(e));
        }
        return getPortalUserRate(licenseModule);
    }

    public static int getPortalUserRate(LicenseModule licenseModule) {
        // ITSM_SAAS_BASE gives 10 portal users per base user; every other module, ITSM_ADVANCED
        // included, gives 15.
        return LicenseModule.ITSM_SAAS_BASE.equals(licenseModule) ? 10 : 15;
    }
}
