/*
 * Holds shared string constants and nothing else, and the private constructor prevents creating an
 * instance, so the values are reached only as statics. Most values start with a double underscore,
 * but SKIP_CALENDAR_EVENT_MAPPING and DIRECT_URL do not, so code that compares these strings must
 * use exactly the values declared here.
 */
package ru.ip.server.security;

public class SessionContextConstants {

    public static final String SKIP_DISPLAY_USER_SETTINGS = "__skipDisplayUserSettings";

    public static final String SKIP_DISPLAY_ADDL_FILTER = "__skipDisplayDefaultFilter";

    public static final String SKIP_CALENDAR_EVENT_MAPPING = "skipCalendarEventMapping";

    public static final String SKIP_ENTITY_VALIDATION = "__skipEntityValidation";

    public static final String DIRECT_URL = "direct";

    public static final String SKIP_CLUSTER_CACHE_SYNC = "__skipClusterCacheSync";

    public static final String SKIP_CLASS_LIBRARY_COMPILATION = "__skipClassLibraryCompilation";

    public static final String SKIP_VCS_PUSH = "__skipVcsPush";

    public static final String SKIP_SCHEMA_GRANT_PRIVILEGES = "__skipSchemaGrantPrivileges";

    public static final String IS_WORKSPACE_DEPLOYING = "__is_workspace_deploying";

    public static final String IS_UNLOAD_IMPORTING = "__isUnloadImporting";

    private SessionContextConstants() {
    }

}
