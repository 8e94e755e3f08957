/*
 * Lazily created singleton that holds the current MappedLicense. The constructor loads the license
 * at once: it checks the license-checker jar against a fixed MD5 checksum and, only on a match,
 * reads License.txt from the server config directory. A checksum mismatch or any exception falls
 * back to the default license, so license is set after each load. Only getUserCount reloads, at
 * most once per hour; the other getters read whatever license is currently held.
 */
package ru.ip.server.security;

import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;

import ru.ip.server.SystemProperties;
import ru.ip.server.license.IPLicense;
import ru.ip.server.license.IPLicenseChecker;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.OSUtils;

class LicenseHolder {

  private static final Log log = Log.getLogger(LicenseHolder.class);

  private MappedLicense license;

  private static LicenseHolder instance;

  private DateTime nextReloadTime;

  private LicenseHolder() {
    loadLicense();
  }

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized LicenseHolder getInstance() {
    if (instance == null) {
      instance = new LicenseHolder();
    }
    return instance;
  }

  private static String getLicenseFilePath() {
    // Joins the config directory taken from a system property with the fixed file name
    // License.txt.
    return FilenameUtils.concat(System.getProperty("jboss.server.config.dir"), "License.txt");
  }

  void loadLicense() {
    log.INFO("Loading IPLicense for Host " + OSUtils.getHostName() + " (" + CommonUtils.join(OSUtils.getHostAddressList(), ", ") + ")");
    String licFilePath = getLicenseFilePath();
    try {
      String serverLibDir = SystemProperties.getServerLibDir();
      log.info("serverLibDir: " + serverLibDir);
      // 1. Проверка на подмену файла ip-license-1.4.jar
      String licJarFile = FilenameUtils.concat(serverLibDir, "ip-license-1.4.jar");
      String md5hash = OSUtils.getMD5FileCheckSum(licJarFile);
      // Any other checksum, including a null one, skips the file and leads to the default license
      // below.
      if ("3a96e8f5f631ae227a0afbafb6143025".equals(md5hash)) {
        log.info("Loading License from file " + licFilePath);
        // 2. Загрузка рабочего файла лицензии License.txt
        license = new MappedLicense(IPLicenseChecker.getLicense(licFilePath));
      } else {
        log.warn("Failed to validate License checker! (" + licJarFile + ")");
      }
    } catch(Exception e) {
      log.error("License Error: " + ExceptionUtils.getCauseMessage(e), e);
    }
    // Reached both on checksum mismatch and when reading or parsing the file threw.
    if (license == null) {
      log.warn("License file " + licFilePath + " not found or corrupted (Host " + OSUtils.getHostName() + ", IP " + OSUtils.getHostAddress() + "). Loading DEFAULT License.");
      license = new MappedLicense(IPLicense.getDefaultLicense());
    }
    license.printInfo();
    log.INFO("License processed");
  }

  public int getUserCount() {
    // nextReloadTime starts null, so the first call reloads again right after the constructor's
    // load. A reload then pushes the next one an hour ahead.
    if (nextReloadTime == null || DateTime.now().isAfter(nextReloadTime)) {
      loadLicense();
      nextReloadTime = DateTime.now().plusHours(1);
    }
    if (license == null) return 0;
    return license.getUserCount();
  }

  /**
   * Uses the held license without the hourly reload check.
   */
  public Map<LicenseName, Integer> getLicenseCountMap() {
    return license.getLicenseCountMap();
  }

  public Integer getLicenseCount(LicenseName licenseName) {
    return license.getLicenseCount(licenseName);
  }

  public List<LicenseModule> getRoleModuleList(String roleShortName) {
    return license.getRoleModules(roleShortName);
  }

}
