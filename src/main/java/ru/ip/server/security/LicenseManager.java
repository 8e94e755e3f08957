/*
 * Enforces licence limits at login and reports licence usage across the cluster. Limits come from
 * LicenseHolder, while current usage is rebuilt on each call from the statuses of nodes reported
 * ONLINE. consumeLicense checks the overall user limit and then calls consumeModuleLicense for
 * every module of the user's role. consumeModuleLicense picks a named or floating licence, checks
 * it, and records the user in LicensedUserIdsCache. A SaaS licence is detected once at class
 * initialisation; it turns off module checks and makes module lookup use the workspace instead of
 * the role.
 */
package ru.ip.server.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import ru.ip.server.ServerContext;
import ru.ip.server.ServerStatus;
import ru.ip.server.cluster.ClusterNodeStatusCache;
import ru.ip.server.cluster.model.NodeStatus;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

/**
 * Система лицензирования
 */
public final class LicenseManager {

    private static final Log log = Log.getLogger(LicenseManager.class);

    /**
     * Fixed once at class initialisation and true when the licence map holds either SaaS module,
     * so later changes to the map do not affect it.
     */
    private static final boolean IS_SAAS_LICENSE;

    static {
        // Reads the licence from LicenseHolder during class initialisation, so the first use of
        // any static member here already touches the licence.
        List<LicenseModule> licenseModules = getLicensedModules();
        IS_SAAS_LICENSE = licenseModules.contains(LicenseModule.ITSM_SAAS_ADVANCED)
                || licenseModules.contains(LicenseModule.ITSM_SAAS_BASE);
    }

    private LicenseManager() {
    }

    public static void loadLicense() {
        LicenseHolder.getInstance();
    }

    public static boolean isIsSaasLicense() {
        return IS_SAAS_LICENSE;
    }

    private static List<LicenseModule> getLicensedModules() {
       // Null keys are dropped because getModuleByLicenseName throws on null. A floating and a
       // named name of one module, such as BASE and BASE_N, both give BASE, so the list can repeat
       // a module.
       return LicenseHolder.getInstance().getLicenseCountMap().keySet()
               .stream()
               .filter(Objects::nonNull)
               .map(LicenseModule::getModuleByLicenseName)
               .collect(Collectors.toList());
    }

    private static List<NodeStatus> getActiveNodeStatusList() {
        // Keeps only nodes whose cached status, looked up by endpoint address, is ONLINE, so users
        // on other nodes are not counted.
        return ServerContext.getInstance().getClusterNodes()
                .stream()
                .map(clusterNode -> ClusterNodeStatusCache.getInstance().get(clusterNode.getEndpointAddress()))
                .filter(nodeStatus -> nodeStatus.getServerStatus() == ServerStatus.ONLINE)
                .collect(Collectors.toList());
    }

    public static Map<LicenseName, Integer> getLicenseCountMap() {
        return LicenseHolder.getInstance().getLicenseCountMap();
    }

    public static List<LicenseModule> getModules() {
        return getLicenseCountMap().keySet().stream().map(LicenseModule::getModuleByLicenseName).collect(Collectors.toList());
    }

    // TODO уменьшить условную сложность
    //CheckStyle:CyclomaticComplexity:OFF
    public static void consumeModuleLicense(@NotNull final LicenseModule licenseModule, User user) {
        // Under SaaS no module limit is checked and nothing is recorded.
        if (IS_SAAS_LICENSE) {
            return;
        }
        Objects.requireNonNull(user, "userId can't be null");

        // A named user falls back to the floating licence when the module has no named one; for
        // example, a named PORTAL user is checked against PORTAL.
        LicenseName licenseName = getLicenseName(licenseModule, user.isNamedLicense());

        if (licenseName == null) {
            throw new LicenseException(
                    getLicenseTypeName(user.isNamedLicense()) + " license not found for module " + licenseModule.getModuleName()
            );
        }

        Integer licModuleCount = LicenseHolder.getInstance().getLicenseCount(licenseName); //максимальное доступное колиство

        // A licence missing from the map, or with a count below 1, rejects every user of the
        // module.
        if (licModuleCount == null || licModuleCount < 1) {
            log.warn(licenseModule + " module license limit exceeded, max=" + licModuleCount);
            throw LicenseException.getLimitExceededException(licenseName.name());
        }

        if (licenseName.isNamed()) {
            consumeNamedLicense(licenseName, user);
        } else {
            consumeFloatingLicense(licenseName, licModuleCount, user);
        }
    }
    //CheckStyle:CyclomaticComplexity:ON

    private static LicenseName getLicenseName(LicenseModule licenseModule, boolean isNamed) {
        if (isNamed) {
            return Optional.ofNullable(licenseModule.getNamedLicenseName()).orElse(licenseModule.getFloatingLicenseName());
        }
        return licenseModule.getFloatingLicenseName();
    }

    private static String getLicenseTypeName(boolean isNamed) {
        return isNamed ? "NAMED" : "FLOATING";
    }

    private static void consumeNamedLicense(LicenseName licenseName, User user) {
        // Named licences are not counted: the user passes only if their id is listed for this
        // name, and is then recorded as holding it.
        if (NamedLicenseUserIdsCache.getInstance().get(licenseName).contains(user.getId())) {
            LicensedUserIdsCache.getInstance().consumeLicense(licenseName, user.getId()); //назначаем лицензию
        } else {
            throw LicenseException.getLimitExceededException(licenseName.name());
        }
    }

    private static void consumeFloatingLicense(LicenseName licenseName, Integer maxLicenseAllowed, User user) {
        // Unions this licence's user ids over the online nodes, so a user active on two nodes
        // counts once. A node with no module map or no entry adds nothing.
        Set<Integer> moduleUserIds = new HashSet<>();
        getActiveNodeStatusList().forEach(clusterStatus -> {
            moduleUserIds.addAll(
                    Optional.ofNullable(clusterStatus.getModuleCount())
                    .map(moduleUserMap -> moduleUserMap.get(licenseName))
                    .orElse(new HashSet<>())
            );
        });

        // The caller is not in the count; with a maximum of 5, six distinct ids throw while five
        // pass and the user is recorded.
        if (moduleUserIds.size() > maxLicenseAllowed) {
            log.warn(licenseName + " module license limit exceeded, max=" + maxLicenseAllowed
                    + ", totalModuleCount=" + moduleUserIds.size());
            throw LicenseException.getLimitExceededException(licenseName.name());
        }

        LicensedUserIdsCache.getInstance().consumeLicense(licenseName, user.getId()); //назначаем лицензию
    }

    public static void consumeLicense(User user) {
        if (user == null) return;

        log.trace(() -> "consumeLicense for userId=" + user);

        LicenseHolder licenseHolder = LicenseHolder.getInstance();
        // Counts distinct user ids across online nodes, with the caller as one more; with a limit
        // of 10, a login passes at 9 active users and fails at 10.
        int totalUserCount = getClusterActiveUserCount();

        if ((totalUserCount + 1) > licenseHolder.getUserCount()) {
            log.warn("Login license limit exceeded");
            throw LicenseException.getLimitExceededException("LOGIN"); //нельзя залогиниться
        }

        // Modules are checked in order and the first failure throws, leaving licences recorded by
        // earlier iterations in place.
        List<LicenseModule> roleModules = RoleModulesCache.getInstance().get(user.getRoleId());
        for (LicenseModule licenseModule : roleModules) {
            consumeModuleLicense(licenseModule, user);
        }
    }

    private static Set<Integer> getClusterActiveUserIds() {
        return getActiveNodeStatusList()
                .stream()
                .map(NodeStatus::getActiveUserIds)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    private static Integer getClusterActiveUserCount() {
        return getClusterActiveUserIds().size();
    }

    /**
     * Adds the per-node set sizes without merging ids across nodes; a missing map or entry adds 0.
     */
    private static Integer getClusterModuleUserCount(LicenseName licenseName) {
        int totalModuleCount = 0;
        for (NodeStatus clusterStatus : getActiveNodeStatusList()) {
            totalModuleCount +=  Optional.ofNullable(clusterStatus.getModuleCount())
                    .map(moduleUserMap -> CommonUtils.size(moduleUserMap.get(licenseName)))
                    .orElse(0);
        }
        return totalModuleCount;
    }

    /**
     * Each licence name maps to an "active" summed per-node count and a "total" licensed count.
     */
    public static Map<String, Map<String, Integer>> getConsumptionReport() {
        Map<String, Map<String, Integer>> consumptionReport = new HashMap<>();
        LicenseHolder licenseHolder = LicenseHolder.getInstance();

        licenseHolder.getLicenseCountMap().forEach(
                (licenseName, moduleCount) -> consumptionReport.put(
                        licenseName.name(),
                        getActiveVsTotalMap(getClusterModuleUserCount(licenseName), moduleCount)
                )
        );

        return consumptionReport;
    }

    private static Map<String, Integer> getActiveVsTotalMap(Integer activeCnt, Integer totalCnt) {
        Map<String, Integer> map = new HashMap<>();
        map.put("active", activeCnt);
        map.put("total", totalCnt);
        return map;
    }

    /**
     * A null user gets an empty list; under SaaS, modules come from the workspace, otherwise from
     * the role.
     */
    public static List<LicenseModule> getUserLicenseModules(User user) {
        if (user == null) {
            return new ArrayList<>();
        }
        if (IS_SAAS_LICENSE) {
            return WorkspaceModulesCache.getInstance().get(user.getWorkspaceId());
        }
        return RoleModulesCache.getInstance().get(user.getRoleId());
    }

}
