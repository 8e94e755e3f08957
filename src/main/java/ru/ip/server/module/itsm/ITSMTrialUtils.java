package ru.ip.server.module.itsm;

import ru.ip.server.logging.Log;

/**
 * Учёт использования модулей ITSM в пробном периоде: только записывает факт использования
 * в журнал; ничего не разрешает и проверки лицензии не касается.
 */
public class ITSMTrialUtils {

    private static final Log log = Log.getLogger(ITSMTrialUtils.class.getName());

    private ITSMTrialUtils() {}

    public static void trackTrialUsage(Integer workspaceId, String moduleName) {
        log.info("Trial usage of module '" + moduleName + "' in workspace " + workspaceId);
    }
}
