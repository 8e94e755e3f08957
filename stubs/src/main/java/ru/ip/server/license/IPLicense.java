package ru.ip.server.license;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Stand-in for the licence of the maker's licence library, which no registry serves. Only the
 * unlicensed default exists here: getDefaultLicense() gives a licence with isDefault() true, a
 * small user count, no modules and no role modules. No licence can be built from a key or file.
 */
public final class IPLicense {
    private static final Logger log = Logger.getLogger(IPLicense.class.getName());

    /** Users allowed for each floating licence of the unlicensed default. */
    static final int DEFAULT_USER_COUNT = 2;

    private IPLicense() {
    }

    public static IPLicense getDefaultLicense() {
        return new IPLicense();
    }

    public boolean isDefault() {
        return true;
    }

    public int getUserCount() {
        return DEFAULT_USER_COUNT;
    }

    public Map<String, Object> getModules() {
        return Collections.emptyMap();
    }

    public List<String> getRoleModules(String roleShortName) {
        return Collections.emptyList();
    }

    public void printInfo() {
        log.info("IPLicense: DEFAULT (unlicensed), userCount=" + DEFAULT_USER_COUNT);
    }
}
