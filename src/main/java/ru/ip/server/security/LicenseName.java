/*
 * Lists the licence names a licence can carry and parses them from text; names ending in _N are
 * named licences and the rest are floating.
 */
package ru.ip.server.security;

/**
 * TODO удалить name-ы которые используются в старом модуле лицензирования
 */
public enum  LicenseName {
    BASE,
    BASE_N,
    ASTS,
    CTG,
    E_PS,
    R_PL,
    R_CT,
    RP,
    PORTAL,
    IPSM_SD,
    IPSM_SD_N,
    IPSM_IM,
    IPSM_IM_N,
    IPSM_RF,
    IPSM_RF_N,
    IPSM_CFG,
    IPSM_CFG_N,
    IPSM_PM,
    IPSM_PM_N,
    IPSM_CH,
    IPSM_CH_N,
    IPSM_MNT,
    IPSM_MNT_N,
    IPSM_SVC,
    IPSM_SVC_N,
    IPSM_ADV,
    IPSM_ADV_N,
    AI_TOOLS,
    ITSM_SAAS_BASE,
    ITSM_SAAS_ADVANCED
    ;

    /**
     * Matches constant names ignoring case, then fixed alternative spellings. Any other input,
     * null included, prints a message and falls back to BASE instead of failing.
     */
    public static LicenseName fromString(String name) {
        for (LicenseName value : LicenseName.values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }

        if ("BASE_F".equalsIgnoreCase(name))
            return LicenseName.BASE;

        if ("ASSTS".equalsIgnoreCase(name))
            return LicenseName.ASTS;

        if ("CTLG".equalsIgnoreCase(name))
            return LicenseName.CTG;

        if ("E_PASS".equalsIgnoreCase(name))
            return LicenseName.E_PS;

        if ("RPR_PLN".equalsIgnoreCase(name))
            return LicenseName.R_PL;

        if ("RPR_CTL".equalsIgnoreCase(name))
            return LicenseName.R_CT;

        if ("REPRT".equalsIgnoreCase(name))
            return LicenseName.RP;

        System.out.println("License with name=" + name + " not found, loading BASE_F license.");
        return LicenseName.BASE;
    }

    public boolean isNamed() {
        return LicenseName.isNamed(this.name());
    }

    /**
     * Decided by suffix alone: BASE_N is named, BASE is floating.
     */
    private static boolean isNamed(String licenseName) {
        return licenseName != null && licenseName.endsWith("_N");
    }

    public boolean isFloating() {
        return !isNamed();
    }

}
