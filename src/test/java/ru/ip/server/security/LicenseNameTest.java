/*
 * Checks that LicenseName.fromString ignores case, accepts the aliases CTLG and e_pass, and falls
 * back to BASE for unknown or null input, and that isNamed tells IPSM_SD_N from IPSM_SD.
 */
package ru.ip.server.security;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LicenseNameTest {

    @Test
    void namesAliasesAndFallback() {
        assertEquals(LicenseName.IPSM_SD_N, LicenseName.fromString("ipsm_sd_n"));
        assertEquals(LicenseName.CTG, LicenseName.fromString("CTLG"));
        assertEquals(LicenseName.E_PS, LicenseName.fromString("e_pass"));
        assertEquals(LicenseName.BASE, LicenseName.fromString("unknown"));
        assertEquals(LicenseName.BASE, LicenseName.fromString(null));
        assertTrue(LicenseName.IPSM_SD_N.isNamed());
        assertFalse(LicenseName.IPSM_SD.isNamed());
    }
}
