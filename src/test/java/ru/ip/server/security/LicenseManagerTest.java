/*
 * Loads the licence with no licence file present and checks the default seat counts that
 * LicenseManager and LicenseHolder expose.
 */
package ru.ip.server.security;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LicenseManagerTest {

    @BeforeAll
    static void settings() {
        // Set only when absent, so a value given to the JVM wins.
        if (System.getProperty("jboss.server.config.dir") == null) {
            System.setProperty("jboss.server.config.dir", Paths.get("src/main/config").toAbsolutePath().toString());
        }
    }

    @Test
    void withoutLicenceFileTheDefaultLicenceGivesFloatingSeatsOnly() {
        LicenseManager.loadLicense();
        Map<LicenseName, Integer> counts = LicenseManager.getLicenseCountMap();
        int seats = counts.get(LicenseName.BASE);
        assertTrue(seats > 0);
        for (LicenseName name : LicenseName.values()) {
            // Only floating names without "_SAAS_" get seats; every other name must map to null.
            boolean floating = name.isFloating() && !name.name().contains("_SAAS_");
            assertEquals(floating ? Integer.valueOf(seats) : null, counts.get(name), name.name());
        }
        assertFalse(LicenseManager.isIsSaasLicense());
        // With 5 seats and 4 map entries, for example, the user count is 20.
        assertEquals(seats * counts.size(), LicenseHolder.getInstance().getUserCount());
    }
}
