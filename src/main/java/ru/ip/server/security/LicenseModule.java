/*
 * Maps each licensed module to its floating licence name, an optional named licence name, and the
 * lower-cased table names it covers. fromString parses text into a module, accepting module names,
 * constant names and fixed alternative spellings. getModuleByLicenseName goes from a licence name
 * back to its module. Several constants build their table lists from constants declared above
 * them, so declaration order matters.
 */
package ru.ip.server.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum LicenseModule {
    PORTAL("PORTAL", LicenseName.PORTAL),
    BASE("BASE", LicenseName.BASE, LicenseName.BASE_N),
    PRODUCTION_ASSETS("ASTS", LicenseName.ASTS),
    CATALOGUING("CTG", LicenseName.CTG),
    E_PASSPORTS("E_PS", LicenseName.E_PS),
    MAINTENANCE_AND_REPAIR_PLANNING("R_PL", LicenseName.R_PL),
    MAINTENANCE_AND_REPAIR_CONTROL("R_CT", LicenseName.R_CT),
    REPORTING("RP", LicenseName.RP),
    /**
     * BASE was built without tables, so this module and the next three get an empty list from it;
     * BASE has to stay declared above them.
     */
    SERVICE_DESK("SERVICE_DESK", LicenseName.IPSM_SD, LicenseName.IPSM_SD_N, BASE.getLicensedTableNames()),
    INCIDENT_MGMT("INCIDENT_MGMT", LicenseName.IPSM_IM, LicenseName.IPSM_IM_N, BASE.getLicensedTableNames()),
    REQUEST_MGMT("REQUEST_MGMT", LicenseName.IPSM_RF, LicenseName.IPSM_RF_N, BASE.getLicensedTableNames()),
    CONFIG_MGMT("CONFIG_MGMT", LicenseName.IPSM_CFG, LicenseName.IPSM_CFG_N, BASE.getLicensedTableNames()),
    /**
     * Modules with their own tables list them explicitly; these names feed the ITSM_ADVANCED union
     * below.
     */
    PROBLEM_MGMT("PROBLEM_MGMT", LicenseName.IPSM_PM, LicenseName.IPSM_PM_N, Collections.singletonList("problem")),
    CHANGE_MGMT("CHANGE_MGMT", LicenseName.IPSM_CH, LicenseName.IPSM_CH_N, Collections.singletonList("change")),
    SCHEDULE_MNT("SCHEDULE_MNT", LicenseName.IPSM_MNT, LicenseName.IPSM_MNT_N, Arrays.asList("plannedactivity_template", "plannedactivity")),
    SERVICE_MGMT("SERVICE_MGMT", LicenseName.IPSM_SVC, LicenseName.IPSM_SVC_N, Arrays.asList("slo", "citypeparams")),
    /**
     * Concatenates the four lists in order: 1 + 1 + 2 + 2 gives 6 table names.
     */
    ITSM_ADVANCED("ITSM_ADVANCED", LicenseName.IPSM_ADV, LicenseName.IPSM_ADV_N,
            Stream.of(PROBLEM_MGMT, CHANGE_MGMT, SCHEDULE_MNT, SERVICE_MGMT)
                    .map(LicenseModule::getLicensedTableNames).flatMap(Collection::stream).collect(Collectors.toList())),
    AI_TOOLS("AI_TOOLS", LicenseName.AI_TOOLS),
    /**
     * No named licence, so named users of this module fall back to ITSM_SAAS_BASE in
     * LicenseManager.
     */
    ITSM_SAAS_BASE(
            "ITSM_SAAS_BASE", LicenseName.ITSM_SAAS_BASE, null, Arrays.asList(
            "citype", "cirelation", "ciparam", "commonci", "av_device", "workplace",
            "cartridge", "informationsystem", "workspace_parts", "computer",
            "mobile_device", "monitor", "meeting_room", "subnetwork", "printer",
            "software", "workplace", "server", "network_device", "service",
            "task", "interaction_template", "interaction", "incident", "request"
    )),
    /**
     * Starts from every ITSM_SAAS_BASE table and appends ten more.
     */
    ITSM_SAAS_ADVANCED("ITSM_SAAS_ADVANCED", LicenseName.ITSM_SAAS_ADVANCED, null, Stream.concat(
            ITSM_SAAS_BASE.getLicensedTableNames().stream(),
            Stream.of("plannedactivity_template", "plannedactivity", "task_template", "change", "problem",
                    "citypeparams", "entitytype", "workflow", "entityaccessmap", "role")
    ).collect(Collectors.toList()));

    private final String moduleName;
    private final LicenseName floatingLicenseName;
    private final LicenseName namedLicenseName;
    /**
     * Read-only; the constructor drops nulls and lower-cases each entry, so "Problem" would be
     * stored as "problem".
     */
    private final List<String> licensedTableNames;

    /**
     * Floating licence only, with no tables.
     */
    LicenseModule(String moduleName, LicenseName floatingLicenseName) {
        this(moduleName, floatingLicenseName, null, new ArrayList<>());
    }

    /**
     * Both licence kinds, with no tables.
     */
    LicenseModule(String moduleName, LicenseName floatingLicenseName, LicenseName namedLicenseName) {
        this(moduleName, floatingLicenseName, namedLicenseName, new ArrayList<>());
    }

    LicenseModule(
            String moduleName,
            LicenseName floatingLicenseName,
            LicenseName namedLicenseName,
            List<String> licensedTableNames
    ) {
        this.moduleName = moduleName;
        this.floatingLicenseName = floatingLicenseName;
        this.namedLicenseName = namedLicenseName;
        this.licensedTableNames = Collections.unmodifiableList(
                licensedTableNames.stream()
                        .filter(Objects::nonNull)
                        .map(String::toLowerCase)
                        .collect(Collectors.toList())
        );
    }

    public String getModuleName() {
        return moduleName;
    }

    public List<String> getLicensedTableNames() {
        return licensedTableNames;
    }

    public LicenseName getFloatingLicenseName() {
        return floatingLicenseName;
    }

    public LicenseName getNamedLicenseName() {
        return namedLicenseName;
    }

    /**
     * Null gives null, and unknown names throw IllegalArgumentException. SYS, ANY and BASE_F are
     * checked first, then each constant's module name and constant name ignoring case, so both
     * "asts" and "production_assets" give PRODUCTION_ASSETS. The remaining spellings are tried
     * last.
     */
    public static LicenseModule fromString(String name) {
        if (name == null)
            return null;

        if ("SYS".equalsIgnoreCase(name) || "ANY".equalsIgnoreCase(name) || "BASE_F".equalsIgnoreCase(name)) {
            return LicenseModule.BASE;
        }

        for (LicenseModule item : LicenseModule.values()) {
            if (item.moduleName.equalsIgnoreCase(name) || item.name().equalsIgnoreCase(name)) {
                return item;
            }
        }

        if ("ASSTS".equalsIgnoreCase(name)) {
            return LicenseModule.PRODUCTION_ASSETS;
        }

        if ("CTLG".equalsIgnoreCase(name)) {
            return LicenseModule.CATALOGUING;
        }

        if ("E_PASS".equalsIgnoreCase(name)) {
            return LicenseModule.E_PASSPORTS;
        }

        if ("RPR_PLN".equalsIgnoreCase(name)) {
            return LicenseModule.MAINTENANCE_AND_REPAIR_PLANNING;
        }

        if ("RPR_CTL".equalsIgnoreCase(name)) {
            return LicenseModule.MAINTENANCE_AND_REPAIR_CONTROL;
        }

        if ("REPRT".equalsIgnoreCase(name)) {
            return LicenseModule.REPORTING;
        }

        throw new IllegalArgumentException("Module with name=" + name + " not found!");
    }

    /**
     * Returns the first constant in declaration order whose floating or named licence matches;
     * IPSM_SD_N gives SERVICE_DESK. Null or unmatched input throws IllegalArgumentException.
     */
    public static LicenseModule getModuleByLicenseName(LicenseName licenseName) {
        if (licenseName == null) {
            throw new IllegalArgumentException("License name can't be null");
        }

        for (LicenseModule value : values()) {
            if (licenseName.equals(value.getFloatingLicenseName()) || licenseName.equals(value.getNamedLicenseName())) {
                return value;
            }
        }

        throw new IllegalArgumentException("Module for license with name=" + licenseName + " not found");
    }
}
