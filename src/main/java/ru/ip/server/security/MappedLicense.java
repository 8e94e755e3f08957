/*
 * Converts an IPLicense into a map from LicenseName to licensed count, built once in the
 * constructor and then read-only. Count and total queries are answered from that map, while
 * role-module names are read from the IPLicense on each call and parsed with
 * LicenseModule.fromString.
 */
package ru.ip.server.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ip.server.license.IPLicense;
import ru.ip.server.utils.CastUtils;

/**
 * Данный класс реализует маппинг сущности {@link IPLicense} в {@link Map<LicenseName,Integer>}
 * в структуре {@link Map<LicenseName,Integer>} ключ - это структурированное перечисление лицензий {@link LicenseName}
 * а значение - количество лицензий по данному типу
 */

final class MappedLicense {
    private final Map<LicenseName, Integer> licenseCountMap;

    private final IPLicense ipLicense;

    MappedLicense(IPLicense ipLicense) {
        this.ipLicense = ipLicense;
        Map<LicenseName, Integer> licCount = new HashMap<>();

        // A default licence gives its user count to each floating, non-SaaS name; that is 18
        // names, so a user count of 10 yields 18 entries of 10.
        if (ipLicense.isDefault()){
            getAllFloatingLicenseNames().forEach(licenseName -> licCount.put(licenseName, this.ipLicense.getUserCount()));
        } else {
            ipLicense.getModules().forEach((licName, sCount) -> {
                // Unknown names fall back to BASE, and alternative spellings share a key, so
                // several entries can land on one name; the largest count is kept, for example
                // BASE 5 and BASE_F 8 keep 8.
                LicenseName licenseName = LicenseName.fromString(licName);
                Integer iCount = CastUtils.getIntegerValue(sCount);

                if (!licCount.containsKey(licenseName) || iCount > licCount.get(licenseName)) {
                    // TODO убедиться что нужно брать максимальное значение
                    licCount.put(licenseName, iCount);
                }
            });

        }

        licenseCountMap = Collections.unmodifiableMap(licCount);
    }

    public Map<LicenseName, Integer> getLicenseCountMap() {
        return licenseCountMap;
    }

    public Integer getLicenseCount(LicenseName licenseName) {
        return licenseCountMap.get(licenseName);
    }

    public Integer getUserCount() {
        // Sums every count; an empty map gives 0, and a default licence with user count 10 gives
        // 180.
        return licenseCountMap.values().stream().reduce(0, Integer::sum);
    }

    /**
     * A role with no module list gives an empty list; an unknown module name throws from
     * fromString.
     */
    public List<LicenseModule> getRoleModules(String roleShortName) {
        return Optional.ofNullable(ipLicense.getRoleModules(roleShortName))
                .map(names -> names.stream().map(LicenseModule::fromString).collect(Collectors.toList()))
                .orElse(new ArrayList<>());
    }

    private List<LicenseName> getAllFloatingLicenseNames() {
        return Arrays
                .stream(LicenseName.values())
                .filter(item -> item.isFloating() && !item.name().contains("_SAAS_"))
                .collect(Collectors.toList());
    }

    void printInfo() {
        ipLicense.printInfo();
    }
}
