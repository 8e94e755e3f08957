/*
 * Reads the server's system.properties once into a lazily created process-wide instance, turns
 * each entry into a typed field with defaults and validation, and serves the values mostly through
 * static getters that go through getInstance(). On creation the file is looked up in the WildFly
 * configuration directory (or a path relative to the working directory when that directory is not
 * set), and then on the class path if the file cannot be read. initializeSystemProperties does all
 * parsing and, as a side effect, sets the JVM and Joda-Time default time zones to UTC. The path
 * helpers join the loaded base paths with a per-workspace folder name that is built from the
 * workspace cache. load(String) re-parses another file into the same instance, so later getters
 * see the new values.
 */
package ru.ip.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTimeZone;

import ru.ip.server.attachment.StorageType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.search.text.TextSearchProvider;
import ru.ip.server.security.AuthenticationType;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.OSUtils;

public class SystemProperties {

    /**
     * Separator for the list-valued properties nodeDaemons, accountUniqueFields and
     * importedClasses. It is also the Windows value of javaClasspathSepChar.
     */
    private static final String ARRAY_VALUES_SEP_CHAR = ";";

    private static final Log log = Log.getLogger(SystemProperties.class);

    public static final String SYSTEM_PROPERTIES_FILE_NAME = "system.properties";
    /**
     * The UTC id. Every call to initializeSystemProperties resets the process-wide JDK and Joda
     * default zones to it.
     */
    public static final String SERVER_TIMEZONE = DateTimeZone.UTC.getID();
    /**
     * Read once when the class loads. isWindowsHost and isMacHost test it by substring, for
     * example "Windows 10" contains "Windows".
     */
    public static final String SERVER_OS = System.getProperty("os.name");
    /**
     * Computed once at class load and wrapped as unmodifiable. Within this class it is only
     * printed by toString.
     */
    public static final List<String> SERVER_ADDRESS_LIST = Collections.unmodifiableList(OSUtils.getHostAddressList());

    // Auth
    private String[] accountUniqueFields;

    // Cluster
    private String clusterNodeLocalAddress;

    // DB Connection
    private String dbConnectionURL;
    private String dbSystemSchema;
    private String dbUserName;
    private String dbPassword;
    private Integer dbQueryTimeout;                 // DB Users Session Query Timeout in seconds
    private Long dbInactiveSessionTimeout;          // DB Users Session Inactive Timeout in seconds

    // File system
    private String baseDataPath;
    /**
     * Filled from the same ipDataPath property as baseDataPath, so the two hold the same value
     * after loading. Only the class library path is built under it.
     */
    private String baseClassPath;

    /**
     * This initial ";" is replaced at the end of every load by ";" on Windows and ":" elsewhere.
     */
    private String javaClasspathSepChar = ARRAY_VALUES_SEP_CHAR;
    private Boolean isTraceHttpRequestTimeOn = false;
    private Boolean isStartupTextReindexOn = false;
    private Boolean isStartupClassLibraryCompilationOn = false;
    private boolean isMultiTenantMode = false;
    private Boolean isDaemonModeOn = true;
    private boolean isKafkaModeOn = false;

    // Kafka
    private String kafkaServiceURL = "";
    /**
     * Falls back to 30 when the property yields no integer.
     */
    private Integer daysOfStoringKafkaSentData;

    /**
     * Never null after a load. A missing property gives an empty list, so String.join in toString
     * and toSimplifiedMap can rely on it.
     */
    private List<String> nodeDaemons;

    // System
    private String baseURL = "";

    // Email
    private Boolean enableSendingEmails = false;
    private String sendEmailFromAddress;
    private Boolean enableReceivingEmails = false;
    // Cluster
    private String clusterNodes = null;
    private String clusterKey = null;
    /**
     * Overwritten only when defaultAuthenticationType is present. A reload from a file without
     * that key keeps the previous value instead of going back to APPLICATION.
     */
    private AuthenticationType defaultAuthenticationType = AuthenticationType.APPLICATION;
    private String ldapDomain;
    private String ldapHost;
    private String ldapSearchBase;
    private String loginComplexityRegex;
    private String loginComplexityMessage;
    private String passwordComplexityRegex;
    private String passwordComplexityMessage;
    /**
     * Printed with " min" in toString. It defaults to 60 when absent.
     */
    private Integer sessionTimeout;
    /**
     * Stays null when absent, and toString then prints "no limits". The same holds for
     * failedLoginLockInterval.
     */
    private Integer maxFailedLoginAttempts;
    private Integer failedLoginLockInterval;
    private Boolean isHloModeOn;
    private Boolean isLocalizationOn;
    private Boolean isReplicationMode = false;
    private String defaultLanguage;

    // Applications
    private String externalAppsLocation;

    // BUILD
    private String applicationName;
    private String versionControlSystemRoot;
    private String javaHomeJDK;
    private String javaHomeJRE;
    private String deploymentFolder;
    private String gitRepoUrl;
    private String gitDirectory;
    private String importedClasses;
    private String saasCRMUrl;

    // Text Search engine
    private TextSearchProvider textSearchProvider;
    private String textSearchEngineUrl;

    //Attachments storage
    private StorageType attachmentStorageProvider = StorageType.FILE_SYSTEM;
    /**
     * Filled from attachmentDataPath. For FILE_SYSTEM storage with no value it is set to
     * baseDataPath; other providers keep null.
     */
    private String attachmentDataPath;
    private String attachmentSigningRegion;
    private String attachmentBucketName;

    // Captcha
    private Boolean enableCaptcha;
    private Integer captchaLength;

    // clusterName
    private String clusterName;

    // Voice service
    private String voiceServiceUrl;
    private String voiceServiceUsername;
    private String voiceServiceDomain;
    private String voiceServicePassword;

    /**
     * Defaults to getDefaultDaemonJobShutdownTimeout(), which is 30 * 1000 = 30000.
     */
    private Integer daemonJobShutdownTimeout;

    /**
     * Defaults to "bsh" only when the key is absent. An empty value is kept as an empty string.
     */
    private String codeExecutor;

    /**
     * Defaults to 100000 when the property yields no integer.
     */
    private Integer excelMaxTotalRowsCount;

    /**
     * The raw parsed file. getProperty serves keys that have no dedicated field from it, and a
     * reload replaces it.
     */
    private Properties allProperties;

    /**
     * Set only by getInstance, which is synchronized. If the constructor throws, the field stays
     * null and the next call tries to load again.
     */
    private static SystemProperties instance = null;

    /**
     * The first call does the whole file lookup and parse. A missing mandatory key or a bad
     * boolean surfaces here as an exception to whichever caller came first.
     */
    public static synchronized SystemProperties getInstance() {
        if (instance == null) {
            instance = new SystemProperties();
        }
        return instance;
    }

    /**
     * Loading happens in the constructor, so an instance never exists without parsed properties.
     */
    private SystemProperties() {
        load();
    }

    /**
     * Derived during load from deploymentFolder with "deployments/" removed.
     */
    public static String getApplicationName() {
        return getInstance().applicationName;
    }

    /**
     * Built from baseDataPath, not attachmentDataPath. For example, workspace 5 with short name
     * "crm" gives baseDataPath joined with "ws5_crm/attachments".
     */
    public static String getAttachmentPath(Integer workspaceId) {
        String wsFolder = FilenameUtils.concat(getWorkspaceFolderName(workspaceId), "attachments");
        return FilenameUtils.concat(getInstance().baseDataPath, wsFolder);
    }

    public static String getUpdatesPath(Integer workspaceId) {
        String wsFolder = FilenameUtils.concat(getWorkspaceFolderName(workspaceId), "updates");
        return FilenameUtils.concat(getInstance().baseDataPath, wsFolder);
    }

    /**
     * Chooses the default by operating system: /usr/IPData/SAAS/ on Linux and others,
     * C:/IPData/SAAS/ on Windows, and the user's home directory plus IPData/SAAS on Mac. emptySub
     * receives this as an argument, so it runs and logs twice on every load even when ipDataPath
     * is set.
     */
    private static String getDefaultLocalDataPath() {
        String localDataPath = "/usr/IPData/SAAS/";
        if (isWindowsHost()) {
            localDataPath = "C:/IPData/SAAS/";
        } else if (isMacHost()) {
            localDataPath = FilenameUtils.concat(System.getProperty("user.home"), "IPData/SAAS");
        }
        log.info("Default local data path is: " + localDataPath);
        return localDataPath;
    }

    /**
     * Built under baseClassPath, for example baseClassPath joined with "ws5_crm/classlibrary".
     */
    public static String getClassLibraryClassPath(Integer workspaceId) {
        String wsFolder = FilenameUtils.concat(getWorkspaceFolderName(workspaceId), "classlibrary");
        return FilenameUtils.concat(getInstance().baseClassPath, wsFolder);
    }

    //getter for unique fields
    public static String[] getAccountUniqueFields() {
        // Returns null when accountUniqueFields is absent. The field array itself is returned, so
        // an element a caller changes is seen by every later caller.
        return getInstance().accountUniqueFields;
    }

    public static List<String> getNodeDaemons() {
        return getInstance().nodeDaemons;
    }

    //getter for clusterNode
    public String getClusterNodeLocalAddress() {
        return clusterNodeLocalAddress;
    }

    public static String getDbConnectionURL() {
        return getInstance().dbConnectionURL;
    }

    public static String getDbPassword() {
        return getInstance().dbPassword;
    }

    public static String getDbSystemSchema() {
        return getInstance().dbSystemSchema;
    }

    public static String getDbUserName() {
        return getInstance().dbUserName;
    }

    /**
     * The suffix is chosen by how dbUserName ends: "app_user" gives "_user", and any other name,
     * such as "app_ipuser", gives "_ipuser".
     */
    public static String getDBUserSuffix() {
        if (getInstance().dbUserName.endsWith("_user"))
            return "_user";
        return "_ipuser";
    }

    public static String getDeploymentFolder() {
        return getInstance().deploymentFolder;
    }

    /**
     * ";" on Windows and ":" elsewhere, as set at the end of initializeSystemProperties.
     */
    public static String getJavaClasspathSepChar() {
        return getInstance().javaClasspathSepChar;
    }

    public static String getJavaHomeJDK() {
        return getInstance().javaHomeJDK;
    }

    public static String getJavaHomeJRE() {
        return getInstance().javaHomeJRE;
    }

    public static String getVoiceServiceUrl() {
        return getInstance().voiceServiceUrl;
    }

    public static String getVoiceServiceUsername() { return getInstance().voiceServiceUsername; }

    public static String getVoiceServiceDomain() { return getInstance().voiceServiceDomain; }

    public static String getVoiceServicePassword() { return getInstance().voiceServicePassword; }

    public static String getServerLibDir() {
        return FilenameUtils.concat(getServerWarDir(), "WEB-INF/lib/");
    }

    /**
     * First tries jboss.server.base.dir joined with the deployment folder. If that is not a
     * directory, it searches tmp/vfs under the same base for a directory named after the
     * application. The method returns null, with warnings logged, when neither route finds exactly
     * one directory.
     */
    public static String getServerWarDir() {
        String warDir = FilenameUtils.concat(System.getProperty("jboss.server.base.dir"), getDeploymentFolder());
        // Backslashes are turned into forward slashes so Windows paths compare and join like Unix
        // ones.
        warDir = CommonUtils.replaceIfNotNull(warDir, "\\", "/");
        if (!OSUtils.isDirectory(warDir)) {  //nested jar war deployment as VFS
            String vfsWarPath = FilenameUtils.concat(System.getProperty("jboss.server.base.dir"), "tmp/vfs/");
            List<String> pathCandidates = OSUtils.findDirectory(vfsWarPath, getApplicationName());
            // Only a single match is trusted. Zero matches or several matches both give null.
            if (CommonUtils.size(pathCandidates) == 1) {
                warDir = CommonUtils.replaceIfNotNull(pathCandidates.get(0), "\\", "/");
            } else {
                log.warn("getServerWarDir: Can't determine server war directory!\npathCandidates: " + pathCandidates);
                warDir = null;
            }
        }
        if (warDir == null)
            log.WARN("SERVER WAR PATH IS NULL, user.dir=" + System.getProperty("user.dir"));
        return warDir;
    }

    /**
     * Joins the raw versionControlSystemRoot with the workspace short name. Unlike
     * getVersionControlSystemRoot, it does not strip whitespace from the root.
     */
    public static String getVersionControlSystemPath(Integer workspaceId) {
        Workspace ws = CacheManager.getInstance().getWorkspace(workspaceId);
        return FilenameUtils.concat(getInstance().versionControlSystemRoot, ws.getShortName());
    }

    /**
     * deleteWhitespace removes every whitespace character, including any inside the path, not only
     * the ends.
     */
    public static String getVersionControlSystemRoot() {
        return StringUtils.deleteWhitespace(getInstance().versionControlSystemRoot);
    }

    public static String getTemplatesPath(Integer workspaceId) {
        String wsFolder = FilenameUtils.concat(getWorkspaceFolderName(workspaceId), "templates");
        return FilenameUtils.concat(getInstance().baseDataPath, wsFolder);
    }

    public static String getTextIndexPath(Integer workspaceId) {
        String wsFolder = FilenameUtils.concat(getWorkspaceFolderName(workspaceId), "indexes/text");
        return FilenameUtils.concat(getInstance().baseDataPath, wsFolder);
    }


    /**
     * Shared by every per-workspace path helper. For example, id 5 with short name "crm" gives
     * "ws5_crm". The workspace is read from CacheManager, so the cache must know this id.
     */
    public static String getWorkspaceFolderName(Integer workspaceId) {
        Workspace ws = CacheManager.getInstance().getWorkspace(workspaceId);
        return "ws" + workspaceId + "_" + ws.getShortName();
    }

    public static Boolean isStartupTextReindexOn() {
        return getInstance().isStartupTextReindexOn;
    }

    public static Boolean isStartupClassLibraryCompilationOn() {
        return getInstance().isStartupClassLibraryCompilationOn;
    }

    public static Boolean isTraceHttpRequestTimeOn() {
        return getInstance().isTraceHttpRequestTimeOn;
    }


    /**
     * A substring check on os.name read at class load.
     */
    public static Boolean isWindowsHost() {
        return SERVER_OS.contains("Windows");
    }

    public static Boolean isMacHost() {
        return SERVER_OS.contains("Mac");
    }

    public static Boolean isEmailSendingEnabled() {
        return getInstance().enableSendingEmails;
    }

    public Boolean isReceivingEmailsEnabled() {
        return this.enableReceivingEmails;
    }

    public static String getSendEmailFromAddress() {
        return getInstance().sendEmailFromAddress;
    }

    public static String getBaseURL() {
        return getInstance().baseURL;
    }

    /**
     * Used only by the constructor. It runs the file and class-path search and then parses the
     * result.
     */
    private void load() {
        Properties sysProperties = getProperties();
        initializeSystemProperties(sysProperties);
    }

    /**
     * Re-parses the given file into this same instance. Fields are assigned in order, so if a
     * mandatory key is missing, fields assigned before it already hold the new file's values. Any
     * failure is wrapped into a ServerException.
     */
    public void load(String fileFullName) {
        try {
            initializeSystemProperties(getPropertiesFromFile(fileFullName));
        } catch (Exception e) {
            throw ServerException.wrap2ServerException(e);
        }
    }

    private void initializeSystemProperties(Properties properties) {
        // Both the JDK and the Joda default zones are set to UTC on each load, before any property
        // is read.
        TimeZone.setDefault(TimeZone.getTimeZone(SystemProperties.SERVER_TIMEZONE));
        DateTimeZone.setDefault(DateTimeZone.forID(SERVER_TIMEZONE));
        allProperties = properties;
        clusterName = allProperties.getProperty("clusterName");
        clusterNodeLocalAddress = readMandatoryProperty(allProperties, "clusterNodeLocalAddress");
        if (!clusterNodeLocalAddress.contains(":"))
            clusterNodeLocalAddress = clusterNodeLocalAddress + ":80";
        dbConnectionURL = readMandatoryProperty(allProperties, "dbConnectionUrl");
        dbSystemSchema = allProperties.getProperty("dbSystemSchema");
        dbUserName = readMandatoryProperty(allProperties, "dbUserName");
        dbPassword = readMandatoryProperty(allProperties, "dbPassword");
        // emptySub uses the constant from SystemPropertiesConstants when the value read is empty.
        // The range check for dbInactiveSessionTimeout happens further down.
        dbQueryTimeout = CommonUtils.emptySub(CastUtils.getIntegerValue(allProperties.getProperty("dbQueryTimeout")), SystemPropertiesConstants.DB_QUERY_TIMEOUT_DEFAULT);
        dbInactiveSessionTimeout = CommonUtils.emptySub(CastUtils.getLongValue(allProperties.getProperty("dbInactiveSessionTimeout")), SystemPropertiesConstants.DB_INACTIVE_SESSION_TIMEOUT_DEFAULT);

        // baseDataPath and baseClassPath both read ipDataPath, each with the operating-system
        // default as the fallback.
        baseDataPath = CommonUtils.emptySub(allProperties.getProperty("ipDataPath"), getDefaultLocalDataPath());
        baseClassPath = CommonUtils.emptySub(allProperties.getProperty("ipDataPath"), getDefaultLocalDataPath());
        versionControlSystemRoot = allProperties.getProperty("versionControlSystemRoot");
        javaHomeJDK = readMandatoryProperty(allProperties, "javaHomeJDK");
        javaHomeJRE = readMandatoryProperty(allProperties, "javaHomeJRE");
        deploymentFolder = readMandatoryProperty(allProperties, "deploymentFolder");
        // Removes every "deployments/" occurrence, for example "deployments/app.war" becomes
        // "app.war". getServerWarDir later searches for a directory with this name.
        applicationName = deploymentFolder.replace("deployments/", "");

        isTraceHttpRequestTimeOn = readBooleanProperty(allProperties, "traceHttpRequestTime", false);
        isStartupTextReindexOn = readBooleanProperty(allProperties, "reindexTextOnStartup", false);
        // Defaults to true here, although the field initializer is false.
        isStartupClassLibraryCompilationOn = readBooleanProperty(allProperties, "compileClassLibraryOnStartUp", true);
        isMultiTenantMode = readBooleanProperty(allProperties, "isMultiTenantMode", false);
        isDaemonModeOn = readBooleanProperty(allProperties, "isDaemonModeOn", true);
        isKafkaModeOn = readBooleanProperty(allProperties, "isKafkaModeOn", false);
        // Replaces the "" initializer with the raw value, so the field is null when the key is
        // absent. baseURL below behaves the same way.
        kafkaServiceURL = allProperties.getProperty("kafkaServiceURL");
        daysOfStoringKafkaSentData = CommonUtils.emptySub(CastUtils.getIntegerValue(allProperties.getProperty("daysOfStoringKafkaSentData")), 30);

        // Parsed by the private getNodeDaemons(String), which trims entries and drops blank ones.
        nodeDaemons = getNodeDaemons(allProperties.getProperty("nodeDaemons"));

        enableSendingEmails = readBooleanProperty(allProperties, "enableSendingEmails", false);
        enableReceivingEmails = readBooleanProperty(allProperties, "enableReceivingEmails", false);

        accountUniqueFields = getUniqueFieldsArray(allProperties.getProperty("accountUniqueFields"));

        baseURL = allProperties.getProperty("baseURL");
        clusterNodes = allProperties.getProperty("clusterNodes");
        clusterKey = allProperties.getProperty("clusterKey");
        sendEmailFromAddress = allProperties.getProperty("sendEmailFromAddress");
        daemonJobShutdownTimeout = CommonUtils.emptySub(CastUtils.getIntegerValue(allProperties.getProperty("daemonJobShutdownTimeout")), getDefaultDaemonJobShutdownTimeout());

        excelMaxTotalRowsCount = CommonUtils.emptySub(CastUtils.getIntegerValue(allProperties.getProperty("excelMaxTotalRowsCount")), 100000);

        // Applies a lower bound. A value of 0 becomes DB_INACTIVE_SESSION_TIMEOUT_MAX_VALUE. Any
        // other value below the minimum, such as a negative one, is raised to
        // DB_INACTIVE_SESSION_TIMEOUT_MIN_VALUE with a warning. Values above the maximum are not
        // changed.
        if (dbInactiveSessionTimeout < SystemPropertiesConstants.DB_INACTIVE_SESSION_TIMEOUT_MIN_VALUE) {
            if (dbInactiveSessionTimeout == 0) {
                dbInactiveSessionTimeout = SystemPropertiesConstants.DB_INACTIVE_SESSION_TIMEOUT_MAX_VALUE;
            } else {
                log.warn("dbInactiveSessionTimeout has changed from " + dbInactiveSessionTimeout + " to " + SystemPropertiesConstants.DB_INACTIVE_SESSION_TIMEOUT_MIN_VALUE + " seconds");
                dbInactiveSessionTimeout = SystemPropertiesConstants.DB_INACTIVE_SESSION_TIMEOUT_MIN_VALUE;
            }
        }

        if(allProperties.getProperty("defaultAuthenticationType") != null) {
            defaultAuthenticationType = AuthenticationType.fromString(allProperties.getProperty("defaultAuthenticationType"));
        }

        ldapDomain = allProperties.getProperty("ldapDomain");
        ldapHost = allProperties.getProperty("ldapHost");
        ldapSearchBase = allProperties.getProperty("ldapSearchBase");
        loginComplexityRegex = allProperties.getProperty("loginComplexityRegex");
        loginComplexityMessage = allProperties.getProperty("loginComplexityMessage");
        passwordComplexityRegex = allProperties.getProperty("passwordComplexityRegex");
        passwordComplexityMessage = allProperties.getProperty("passwordComplexityMessage");
        sessionTimeout = CommonUtils.emptySub(CastUtils.getIntegerValue(allProperties.getProperty("sessionTimeout")), 60);
        // No default is applied, so these two stay null when absent.
        maxFailedLoginAttempts = CastUtils.getIntegerValue(allProperties.get("maxFailedLoginAttempts"));
        failedLoginLockInterval = CastUtils.getIntegerValue(allProperties.get("failedLoginLockInterval"));
        externalAppsLocation = CommonUtils.emptySub(allProperties.getProperty("externalAppsLocation"), "/usr/IPExtApps/");
        isHloModeOn = readBooleanProperty(allProperties, "isHloModeOn", false);
        isLocalizationOn = readBooleanProperty(allProperties, "isLocalizationOn", false);
        isReplicationMode = readBooleanProperty(allProperties, "isReplicationMode", false);
        // The default language is "ru".
        defaultLanguage = CommonUtils.emptySub(allProperties.getProperty("defaultLanguage"), "ru");
        gitRepoUrl = allProperties.getProperty("gitRepoUrl");
        gitDirectory = allProperties.getProperty("gitDirectory");
        importedClasses = allProperties.getProperty("importedClasses");

        saasCRMUrl = allProperties.getProperty("saasCRMUrl");
        textSearchProvider = TextSearchProvider.fromString(allProperties.getProperty("textSearchProvider"));
        textSearchEngineUrl = allProperties.getProperty("textSearchEngineUrl");
        // A present value is mapped by enum name. If searchEnumItemByName returns null,
        // Optional.map gives an empty Optional and FILE_SYSTEM is used.
        attachmentStorageProvider = Optional.ofNullable(allProperties.getProperty("attachmentStorageProvider"))
                .map(v -> CommonUtils.searchEnumItemByName(StorageType.class, v))
                .orElse(StorageType.FILE_SYSTEM);
        attachmentDataPath = allProperties.getProperty("attachmentDataPath");
        // The fallback applies only to FILE_SYSTEM storage. Other providers keep a null path
        // unless attachmentDataPath is set.
        if (StorageType.FILE_SYSTEM.equals(attachmentStorageProvider) && attachmentDataPath == null) {
            // Default behaviour. Attachments are stored in baseDataPath
            attachmentDataPath = baseDataPath;
        }

        attachmentSigningRegion = allProperties.getProperty("attachmentSigningRegion");
        attachmentBucketName = allProperties.getProperty("attachmentBucketName");


        // nullSub replaces only null, unlike the emptySub calls above. The defaults are captcha
        // off and a length of 7.
        enableCaptcha = CommonUtils.nullSub(CastUtils.getBooleanValue(allProperties.getProperty("enableCaptcha")), false);
        captchaLength = CommonUtils.nullSub(CastUtils.getIntegerValue(allProperties.getProperty("captchaLength")), 7);

        codeExecutor = Optional.ofNullable(allProperties.getProperty("codeExecutor")).orElse("bsh");

        // voice service
        voiceServiceUrl = allProperties.getProperty("voiceServiceUrl");
        voiceServiceUsername = allProperties.getProperty("voiceServiceUsername");
        voiceServicePassword = allProperties.getProperty("voiceServicePassword");
        voiceServiceDomain = allProperties.getProperty("voiceServiceDomain");

        // Matches the platform's classpath separator: ";" on Windows and ":" elsewhere.
        javaClasspathSepChar = isWindowsHost() ? ARRAY_VALUES_SEP_CHAR : ":";
        // Logs the full toString, which also lists every JVM system property.
        log.info(this.toString());
    }

    /**
     * Only a missing key fails here. A key present with an empty value is returned as "".
     */
    private String readMandatoryProperty(Properties properties, String name) {
        String value = properties.getProperty(name);
        if (value == null)
            throw new ValidationException(String.format("Missed %s mandatory param in %s file", name, SYSTEM_PROPERTIES_FILE_NAME));
        return value;
    }

    /**
     * The value is trimmed and lower-cased first. 1, true, t, y and yes mean true; 0, false, f, n
     * and no mean false. Absent or blank gives the default. Any other value, for example "on",
     * throws ValidationException and aborts the load.
     */
    private Boolean readBooleanProperty(Properties properties, String name, boolean defaultValue) {
        String rawValue = CommonUtils.trim(properties.getProperty(name));
        if (rawValue == null || rawValue.isEmpty())
            return defaultValue;
        rawValue = rawValue.toLowerCase();
        if ("1".equals(rawValue) || "true".equals(rawValue) || "t".equals(rawValue) || "y".equals(rawValue) || "yes".equals(rawValue))
            return true;
        if ("0".equals(rawValue) || "false".equals(rawValue) || "f".equals(rawValue) || "n".equals(rawValue) || "no".equals(rawValue))
            return false;
        throw new ValidationException(String.format("Incorrect %s param value %s=%s", SYSTEM_PROPERTIES_FILE_NAME, name, rawValue));
    }


    public static Boolean isDaemonModeOn() {
        return getInstance().isDaemonModeOn;
    }


    public boolean isMultiTenantMode() {
        return isMultiTenantMode;
    }

    public static boolean isKafkaModeOn() {
        return getInstance().isKafkaModeOn;
    }

    public static String kafkaServiceURL() {
        return getInstance().kafkaServiceURL;
    }

    public static Integer daysOfStoringKafkaSentData() {
        return getInstance().daysOfStoringKafkaSentData;
    }


    // password/login complexity
    public static String getLoginComplexityRegex() {
        return getInstance().loginComplexityRegex;
    }

    public static String getLoginComplexityMessage() {
        return getInstance().loginComplexityMessage;
    }

    public static String getPasswordComplexityRegex() {
        return getInstance().passwordComplexityRegex;
    }

    public static String getPasswordComplexityMessage() {
        return getInstance().passwordComplexityMessage;
    }

    public static Integer getSessionTimeout() {
        return getInstance().sessionTimeout;
    }
    public static Integer getMaxFailedLoginAttempts() {
        return getInstance().maxFailedLoginAttempts;
    }
    public static Integer getFailedLoginLockInterval() {
        return getInstance().failedLoginLockInterval;
    }

    public static String getExternalAppsLocation() {
        return getInstance().externalAppsLocation;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getGitRepoUrl() {
        return gitRepoUrl;
    }

    /**
     * True only when both gitDirectory and gitRepoUrl are non-empty.
     */
    public Boolean isGitEnabled() {
        return !CommonUtils.isEmpty(gitDirectory) && !CommonUtils.isEmpty(gitRepoUrl);
    }

    public String getGitDirectory() {
        return gitDirectory;
    }

    /**
     * Split again on every call, without trimming. The Arrays.asList result is fixed-size, and an
     * empty property gives a list holding one empty string.
     */
    public List<String> getImportedClasses() {
        return importedClasses != null ? Arrays.asList(importedClasses.split(ARRAY_VALUES_SEP_CHAR)) : new ArrayList<>();
    }

    /**
     * Search order: the WildFly config directory when jboss.server.config.dir is set, otherwise a
     * relative configuration path; then the class path. Only the last failure is thrown, and its
     * cause is not attached.
     */
    private static Properties getProperties() {
        List<String> configFilePathList = new ArrayList<>();
        String wildflyConfigDirectory = System.getProperty("jboss.server.config.dir");
        if (!CommonUtils.isEmpty(wildflyConfigDirectory))
            configFilePathList.add(FilenameUtils.concat(wildflyConfigDirectory, SYSTEM_PROPERTIES_FILE_NAME));
        else { // no WildFly config dir: look relative to the working directory
            // Resolves ../../../../configuration against the working directory, so the result
            // depends on where the process was started.
            String currentWorkingDirectory = new File(".").getAbsolutePath();
            configFilePathList.add(FilenameUtils.concat(FilenameUtils.concat(currentWorkingDirectory, "../../../../configuration"), SYSTEM_PROPERTIES_FILE_NAME));
        }

        // The list holds exactly one path. A failure there is logged, and the method falls through
        // to the class-path attempt.
        for (String path : configFilePathList)
            try {
                log.info("Trying to load configuration from " + path);
                return getPropertiesFromFile(path);
            } catch (Exception e) {
                log.info("Failed to load configuration from " + path + ": " + ExceptionUtils.getCauseMessage(e));
            }

        try {
            log.info("Trying to load configuration from class loader");
            return getPropertiesFromClassLoader();
        } catch (Exception e) {
            log.info("Failed to load config file from class loader: " + ExceptionUtils.getCauseMessage(e));
            throw new ServerException("Failed to load " + SYSTEM_PROPERTIES_FILE_NAME + " file");
        }
    }

    /**
     * Reads through a UTF-8 reader, so non-ASCII values are decoded as UTF-8 rather than the
     * ISO-8859-1 that Properties.load(InputStream) uses. Any error becomes a ServerException
     * naming the path, and the original cause is not attached.
     */
    private static Properties getPropertiesFromFile(String sourceFilePath) {
        Properties props = new Properties();
        try (InputStreamReader isr = new InputStreamReader(Files.newInputStream(Paths.get(sourceFilePath)), StandardCharsets.UTF_8)) {
            props.load(isr);
            return props;
        } catch (Exception e) {
            throw new ServerException("Failed to load " + SYSTEM_PROPERTIES_FILE_NAME + " file " + sourceFilePath);
        }
    }

    /**
     * requireNonNull turns a missing resource into a NullPointerException, which getProperties
     * catches and logs.
     */
    private static Properties getPropertiesFromClassLoader() throws IOException {
        Properties props = new Properties();
        try (InputStreamReader isr = new InputStreamReader(
                Objects.requireNonNull(SystemProperties.class.getClassLoader().getResourceAsStream(SYSTEM_PROPERTIES_FILE_NAME)),
                StandardCharsets.UTF_8)) {
            props.load(isr);
        }
        return props;
    }

    /**
     * Parses the nodeDaemons value despite the parameter name. Entries are trimmed and blank ones
     * dropped, for example " a; ;b " gives [a, b]. An absent value gives an immutable empty list.
     */
    private static List<String> getNodeDaemons(String accountUniqueFields) {
        if (Objects.nonNull(accountUniqueFields)) {
            return Arrays.stream(accountUniqueFields.split(ARRAY_VALUES_SEP_CHAR))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Entries are trimmed, but blank ones are kept. For example, "a; ;b" gives [a, "", b], while
     * trailing empty entries are dropped by split, so "a;b;" gives [a, b]. Returns null when the
     * property is absent.
     */
    private static String[] getUniqueFieldsArray(String accountUniqueFields) {
        if (Objects.nonNull(accountUniqueFields)) {
            String[] fields = accountUniqueFields.split(ARRAY_VALUES_SEP_CHAR);
            for (int i = 0; i < fields.length; i++)
                fields[i] = fields[i].trim();
            return fields;
        } else
            return null;
    }

    public static String getClusterNodes() {
        return getInstance().clusterNodes;
    }

    public static String getClusterKey() {
        return getInstance().clusterKey;
    }

    public static AuthenticationType getDefaultAuthenticationType() {
        return getInstance().defaultAuthenticationType;
    }

    public static String getLdapDomain() {
        return getInstance().ldapDomain;
    }

    public static String getLdapHost() {
        return getInstance().ldapHost;
    }

    public static String getLdapSearchBase() {
        return getInstance().ldapSearchBase;
    }

    /**
     * Raw lookup in the loaded file. It returns null for an absent key and applies none of the
     * defaults used for the typed fields.
     */
    public static String getProperty(String propertyName) {
        return getInstance().allProperties.getProperty(propertyName);
    }

    public static void print() {
        log.info(getInstance().toString());
    }

    /**
     * Returns only six values, in insertion order, with nodeDaemons joined by ", ".
     */
    public Map<String, Object> toSimplifiedMap() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("isDaemonModeOn", isDaemonModeOn);
        params.put("nodeDaemons", String.join(", ", nodeDaemons));
        params.put("enableSendingEmails", enableSendingEmails);
        params.put("enableReceivingEmails", enableReceivingEmails);
        params.put("isHloModeOn", isHloModeOn);
        params.put("isReplicationMode", isReplicationMode);
        return params;
    }

    /**
     * Prints the loaded values without dbPassword or clusterKey, then appends every JVM system
     * property.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("\n------------------------ System Properties ---------------------\n");
        sb.append("- Calculated Properties:\n");
        sb.append("serverOS:..................").append(SERVER_OS).append("\n");
        sb.append("serverAddressList..........").append(SERVER_ADDRESS_LIST).append("\n");

        sb.append("- Loaded properties:\n");
        sb.append("dbConnectionURL:...........").append(dbConnectionURL).append("\n");
        sb.append("dbSystemSchema:............").append(dbSystemSchema).append("\n");
        sb.append("dbUserName:................").append(dbUserName).append("\n");
        sb.append("dbQueryTimeout:............").append(dbQueryTimeout).append(" seconds\n");
        sb.append("dbInactiveSessionTimeout...").append(dbInactiveSessionTimeout).append(" seconds\n");
        sb.append("javaHomeJDK:...............").append(javaHomeJDK).append("\n");
        sb.append("javaHomeJRE:...............").append(javaHomeJRE).append("\n");
        sb.append("deploymentFolder:..........").append(deploymentFolder).append("\n");
        sb.append("ipApplicationName:.........").append(applicationName).append("\n");
        sb.append("ipDataPath:................").append(baseDataPath).append("\n");
        sb.append("baseClassPath:.............").append(baseClassPath).append("\n");
        sb.append("traceHttpRequestTime:......").append(isTraceHttpRequestTimeOn).append("\n");
        sb.append("baseURL:...................").append(baseURL).append("\n");
        sb.append("sessionTimeout.............").append(sessionTimeout).append(" min\n");
        sb.append("isKafkaModeOn..............").append(isKafkaModeOn).append("\n");
        sb.append("kafkaServiceURL............").append(kafkaServiceURL).append("\n");
        sb.append("daysOfStoringKafkaSentData.").append(daysOfStoringKafkaSentData).append("\n");
        sb.append("isDaemonModeOn.............").append(isDaemonModeOn).append("\n");
        sb.append("nodeDaemons................").append(String.join(", ", nodeDaemons)).append("\n");
        sb.append("externalAppsLocation.......").append(externalAppsLocation).append("\n");

        sb.append("accountUniqueFields:.......").append(Objects.nonNull(accountUniqueFields) ? Arrays.toString(accountUniqueFields) : "There are no unique field").append("\n");
        sb.append("isHloModeOn................").append(isHloModeOn).append("\n");
        sb.append("isReplicationMode:.........").append(isReplicationMode).append("\n");

        sb.append("maxFailedLoginAttempts.....").append(Objects.nonNull(maxFailedLoginAttempts) ? maxFailedLoginAttempts : "no limits").append("\n");
        sb.append("failedLoginLockInterval....").append(Objects.nonNull(failedLoginLockInterval) ? failedLoginLockInterval : "no limits").append("\n");
        sb.append("enableCaptcha..............").append(enableCaptcha).append("\n");
        sb.append("captchaLength..............").append(captchaLength).append("\n");

        sb.append("- Cluster Properties:\n");
        sb.append("clusterNodeLocalAddress:...").append(clusterNodeLocalAddress).append("\n");
        sb.append("clusterNodes:..............").append(clusterNodes).append("\n\n");

        sb.append("-------- Wildfly Properties--------\n");
        System.getProperties().forEach((k, v) -> sb.append(k).append(": ").append(v).append("\n"));
        return sb.toString();
    }

    public Boolean getIsHloModeOn() {
        return isHloModeOn;
    }

    public Boolean getIsLocalizationOn() {
        return isLocalizationOn;
    }

    public Boolean getReplicationMode() { return isReplicationMode; }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public Integer getDbQueryTimeout() {
        return dbQueryTimeout;
    }

    public Long getDbInactiveSessionTimeout() {
        return dbInactiveSessionTimeout;
    }

    public String getSaasCRMUrl() {
        return saasCRMUrl;
    }

    public TextSearchProvider getTextSearchProvider() {
        return textSearchProvider;
    }

    public String getTextSearchEngineUrl() {
        return textSearchEngineUrl;
    }

    public StorageType getAttachmentStorageProvider() {
        return attachmentStorageProvider;
    }

    public String getAttachmentDataPath() {
        return attachmentDataPath;
    }

    public String getAttachmentSigningRegion() {
        return attachmentSigningRegion;
    }

    public String getAttachmentBucketName() {
        return attachmentBucketName;
    }

    /**
     * 30 * 1000 = 30000. It is used when daemonJobShutdownTimeout is absent.
     */
    public Integer getDefaultDaemonJobShutdownTimeout() {
        return 30 * 1000;
    }

    public String getCodeExecutor(){ return codeExecutor; }

    public static Integer getDaemonJobShutdownTimeout() {
        return getInstance().daemonJobShutdownTimeout;
    }

    public Boolean getEnableCaptcha(){ return enableCaptcha; }

    /**
     * Changes the shared instance until the next load overwrites the value from the file.
     */
    public void setCaptchaLength(Integer captchaLength){ this.captchaLength = captchaLength; }

    public Integer getCaptchaLength(){ return captchaLength; }

    public Integer getExcelMaxTotalRowsCount() {
        return excelMaxTotalRowsCount;
    }
}
