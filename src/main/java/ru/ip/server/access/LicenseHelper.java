/*
 * Works out which table names are covered by licensed modules. Under a SaaS license this is the
 * union of the tables of the two SaaS modules. Otherwise it is the union of the tables of all the
 * other LicenseModule values.
 */
package ru.ip.server.access;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ip.server.security.LicenseManager;
import ru.ip.server.security.LicenseModule;
import ru.ip.server.utils.CommonUtils;

public final class LicenseHelper {
    private LicenseHelper() {
    }

    static List<String> getAllLicensedTableNames() {
        return getLicensedTableNames(LicenseManager.isIsSaasLicense() ? getSaasModules() : getNonSaasModules());
    }

    /**
     * A HashSet merges the tables of all modules and drops duplicates, so the order of the
     * returned list is not defined. Null modules, and modules with no tables, are skipped.
     */
    private static List<String> getLicensedTableNames(List<LicenseModule> licenseNames) {
        Set<String> tableNames = new HashSet<>();

        for (LicenseModule licenseModule : licenseNames) {
            if (licenseModule != null && !CommonUtils.isEmpty(licenseModule.getLicensedTableNames())) {
                tableNames.addAll(licenseModule.getLicensedTableNames());
            }
        }

        return Collections.unmodifiableList(new ArrayList<>(tableNames));
    }

    static List<LicenseModule> getSaasModules() {
        return Collections.unmodifiableList(Arrays.asList(LicenseModule.ITSM_SAAS_BASE, LicenseModule.ITSM_SAAS_ADVANCED));
    }

    /**
     * Returns every LicenseModule value except the two SaaS modules, in declaration order.
     */
    public static List<LicenseModule> getNonSaasModules() {
        List<LicenseModule> saasModules = getSaasModules();
        return Collections.unmodifiableList(Arrays.stream(LicenseModule.values()).filter(m -> !saasModules.contains(m)).collect(Collectors.toList()));
    }
}
