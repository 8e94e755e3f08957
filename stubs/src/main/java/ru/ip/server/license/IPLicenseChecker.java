package ru.ip.server.license;

/**
 * Stand-in for the licence checker of the maker's licence library, which no registry serves. It
 * always refuses: no key, file or setting gives a licence, so the server runs on
 * IPLicense.getDefaultLicense().
 */
public final class IPLicenseChecker {

    private IPLicenseChecker() {
    }

    public static IPLicense getLicense(String licenseFilePath) {
        throw new IllegalStateException("Licence " + licenseFilePath + " refused: no licence checker in this build");
    }
}
