/*
 * Hooks for saving and deleting Workspace records. Every insert and update fills defaults for
 * deployment status, user count and tariff, and recomputes the portal user count. For workspaces
 * in use, they also check that the owner belongs to this workspace, is active and holds the owner
 * role. Updates refuse a new short name and, under a SaaS license, reject tariff or user count
 * cuts that the workspace's current users would exceed. After a save the workspace is initialised
 * when it becomes active, and deactivation or deletion is registered as a SaaS client action.
 */
package ru.ip.server.logic.system;

import java.util.Optional;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.security.LicenseManager;
import ru.ip.server.security.LicenseModule;
import ru.ip.server.security.User;
import ru.ip.server.support.saas.SAASActionClient;
import ru.ip.server.support.saas.SAASClientActionType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.UserUtils;
import ru.ip.server.workspace.SAASUtils;
import ru.ip.server.workspace.WorkspaceDeploymentStatus;
import ru.ip.server.workspace.WorkspaceUtils;

@SystemTableName(name = "Workspace")
public class WorkspaceSystemLogic implements SystemLogicInterface {

    public static final String USER_COUNT_FIELD = "user_count";

    public static final String PORTAL_USER_COUNT_FIELD = "portal_user_count";

    public static final String TARIFF_NAME_FIELD = "tariff_name";

    public static final String STATUS_FIELD = "status";

    public static final String MANAGER_FIELD = "manager";

    public static final String DEPLOYMENT_STATUS = "deploymentStatus";

    @Override
    public void beforeInsert(EntityDTO workspace) {
        beforeSave(workspace);
    }

    @Override
    public void afterInsert(EntityDTO workspace) {
        if (workspace.isActive()) {
            WorkspaceUtils.initWorkspace(workspace.getKeyValue());
        }
    }

    @Override
    public void beforeUpdate(EntityDTO workspace, EntityDTO oldWorkspace) {
        // The short name is checked before defaults are filled, so an attempt to change it fails
        // before any other validation runs.
        if (!CommonUtils.isSame(workspace.getShortName(), oldWorkspace.getShortName())) {
            throw new ValidationException("Changing the short name is not allowed.");
        }
        beforeSave(workspace);
        // Runs after beforeSave, so an empty tariff name or user count has already received its
        // default.
        validateTariffSettingsChange(workspace, oldWorkspace);
    }

    @Override
    public void afterUpdate(EntityDTO workspace, EntityDTO oldWorkspace) {
        // Initialisation runs only on the inactive-to-active transition; saving an already active
        // workspace does not repeat it.
        if (!oldWorkspace.isActive() && workspace.isActive()) {
            WorkspaceUtils.initWorkspace(workspace.getKeyValue());
        }
        // Registered only when the status changes to inactive in any letter case; saving again
        // with the status already inactive registers nothing.
        if (!CommonUtils.isSame(workspace.getAsString(STATUS_FIELD), oldWorkspace.getAsString(STATUS_FIELD))
                && "inactive".equalsIgnoreCase(workspace.getAsString(STATUS_FIELD))) {
            SAASActionClient.registerSAASClientAction(SAASClientActionType.WS_DEACTIVATED, workspace.getKeyValue(),
                    "By user " + ContextUtils.getCurrentUserLogin(), "ITSM_SAAS");
        }
    }

    @Override
    public void afterDelete(EntityDTO workspace) {
        SAASActionClient.registerSAASClientAction(SAASClientActionType.WS_DELETED, workspace.getKeyValue(),
                "By user " + ContextUtils.getCurrentUserLogin(), "ITSM_SAAS");
    }

    private void beforeSave(EntityDTO workspace) {
        workspace.setIfEmpty(DEPLOYMENT_STATUS, WorkspaceDeploymentStatus.IN_USE.name());
        workspace.setIfEmpty(USER_COUNT_FIELD, WorkspaceUtils.DEFAULT_USER_COUNT);
        workspace.setIfEmpty(TARIFF_NAME_FIELD,  LicenseModule.ITSM_ADVANCED.getModuleName());
        // The defaults above must be filled first because this line multiplies the user count: a
        // user_count of 10 at a portal rate of 3 gives 30. The value is rewritten on every save,
        // replacing whatever the caller sent.
        workspace.set(PORTAL_USER_COUNT_FIELD, workspace.getAsInteger(USER_COUNT_FIELD) * SAASUtils.getPortalUserRate(workspace));
        WorkspaceDeploymentStatus deploymentStatus =
                CommonUtils.searchEnumItemByName(WorkspaceDeploymentStatus.class, workspace.getAsString(DEPLOYMENT_STATUS));
        // Owner checks apply only to the IN_USE deployment status, which is also the default. The
        // owner comes from the manager field and must be set, be registered in this workspace,
        // have an active status and hold the workspace owner role.
        if (WorkspaceDeploymentStatus.IN_USE.equals(deploymentStatus)) {
            Integer ownerId = workspace.getAsInteger(MANAGER_FIELD);
            if (ownerId == null) {
                throw new ValidationException("Укажите владельца пространства.");
            }
            User user = UserUtils.getUser(ownerId);
            if (!CommonUtils.isSame(workspace.getId(), user.getWorkspaceId())) {
                throw new ValidationException("Пользователь зарегистрирован в другом пространстве.");
            }
            if (!UserUtils.isActiveUserStatus(user.getUserStatus())) {
                throw new ValidationException("Владелец пространства находится в неактивном статусе.");
            }
            if (!user.isWorkspaceOwnerRole()) {
                throw new ValidationException("Пользователь " + user.getFullName() + " не обладает необходимой ролью.");
            }
        }
    }

    /**
     * Check if subscription type or user count are changing and if the new values are allowed.
     *
     * @param workspace    a mapped entity where the new subscription values are set
     * @param oldWorkspace a mapped entity where the old subscription values contained
     */
    public static void validateTariffSettingsChange(EntityDTO workspace, EntityDTO oldWorkspace) {
        // Without a SaaS license, tariff settings are not limited at all.
        if (!LicenseManager.isIsSaasLicense()) {
            return;
        }
        String newType = workspace.getAsString(TARIFF_NAME_FIELD);
        String oldType = oldWorkspace.getAsString(TARIFF_NAME_FIELD);
        Integer newUserCount = workspace.getAsInteger(USER_COUNT_FIELD);
        Integer oldUserCount = oldWorkspace.getAsInteger(USER_COUNT_FIELD);
        if (newType == null) {
            throw new ValidationException("Unknown subscriptionType");
        }
        if (newUserCount == null) {
            throw new ValidationException("Please provide new userCount");
        }
        // Returns early when neither the tariff (compared ignoring case) nor the user count
        // changed; a missing old value counts as unchanged. For example, a kept tariff with the
        // count going from 10 to 8 goes on to the full check.
        if (newType.equalsIgnoreCase(oldType) || oldType == null) {
            if (newUserCount.equals(oldUserCount) || oldUserCount == null) {
                //no new values : no check needed
                return;
            }
        }
        // Tariff names become license modules, and the overload checks them, including the range
        // of the count.
        LicenseModule newModule = LicenseModule.fromString(newType);
        LicenseModule oldModule = LicenseModule.fromString(oldType);
        validateTariffSettingsChange(workspace.getId(), oldModule, oldUserCount, newModule, newUserCount);
    }

    /**
     * Check if user count is downgraded below used user count.
     *
     * @param workspaceId  a workspace ID
     * @param currentPlan  a current tariff
     * @param oldUserCount a current userCount
     * @param newPlan      a new tariff
     * @param newUserCount a new userCount
     */
    public static void validateTariffSettingsChange(Integer workspaceId, LicenseModule currentPlan,
                                                    Integer oldUserCount, LicenseModule newPlan, Integer newUserCount) {
        if (!LicenseManager.isIsSaasLicense()) {
            return;
        }
        if (newPlan == null) {
            throw new ValidationException("Please provide new plan");
        }
        // Zero and negative counts are refused here, though the entity variant only requires a
        // value.
        if (newUserCount == null || newUserCount < 1) {
            throw new ValidationException("Illegal newUserCount value: " + newUserCount);
        }
        if (newPlan.equals(currentPlan) || currentPlan == null) {
            if (newUserCount.equals(oldUserCount) || oldUserCount == null) {
                //no new values : no check needed
                return;
            }
        }
        // A lower user count must still cover the users licensed now: with old 10, new 8 and 9 in
        // use, 9 > 8 fails and the message carries the excess, 1.
        if (newUserCount < oldUserCount) {
            Integer currentUserCount = SAASUtils.getWorkspaceLicensedUserCount(workspaceId, false);
            if (currentUserCount > newUserCount) {
                throw new LocalizedValidationException("WorkspaceSystemLogic.baseUserCountDowngrade.userLimitExceeded",
                        currentUserCount - newUserCount);
            }
        }
        // Plan totals are compared next, so a plan change can fail even when the user count rises.
        Integer newTotalLicenseCount = SAASUtils.getTotalLicenseCount(newUserCount, newPlan);
        Integer oldTotalLicenseCount = SAASUtils.getTotalLicenseCount(oldUserCount, currentPlan);
        if (newTotalLicenseCount < oldTotalLicenseCount) {
            Integer currentLicensedCount = SAASUtils.getWorkspaceLicensedUserCount(workspaceId);
            if (currentLicensedCount > newTotalLicenseCount) {
                // On a plan change, the error names the localized new and old plans, falling back
                // to ITSM_SAAS_BASE when there is no old plan, and gives the number of users over
                // the new total.
                if (!newPlan.equals(currentPlan)) {
                    throw new LocalizedValidationException("WorkspaceSystemLogic.tariffDowngrade.userLimitExceeded",
                            LocalizationService.getInstance().getLocalizedSystemMessage(newPlan.getModuleName()),
                            LocalizationService.getInstance().getLocalizedSystemMessage(
                                    Optional.ofNullable(currentPlan).map(LicenseModule::getModuleName)
                                            .orElse(LicenseModule.ITSM_SAAS_BASE.getModuleName())),
                            currentLicensedCount - newTotalLicenseCount);
                }
                // With the plan unchanged, the shortfall is reported in portal licenses: the new
                // plan's portal allowance for the new count against the portal users counted now.
                Integer newPortalLicenseCount = SAASUtils.getPortalLicenseCount(newUserCount, newPlan);
                Integer currentPortalLicenseCount = SAASUtils.getWorkspaceLicensedUserCount(workspaceId, true);
                throw new LocalizedValidationException("WorkspaceSystemLogic.baseUserCountDowngrade.userPortalLimitExceeded",
                        newUserCount, newPlan.getModuleName(), currentPortalLicenseCount - newPortalLicenseCount);
            }
        }
    }
}
