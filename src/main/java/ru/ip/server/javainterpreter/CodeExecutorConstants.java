/*
 * Holds the import header prepended to scripts and the names of variables exposed to scripts. The
 * header is built once at class load from fixed Java, core and module package lists plus the
 * classes configured in SystemProperties. getImportString appends the class library wildcard on
 * each call. Most variable-name constants are deprecated aliases that take their names from
 * CodeExecutorVariable.
 */
package ru.ip.server.javainterpreter;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.SystemProperties;
import ru.ip.server.office.loop.ExcelDataHolder;

/**
 * Перечисление констант, свойственных интерпретаторам для сущности.
 */
public class CodeExecutorConstants {

    /**
     * Constants only; not instantiable.
     */
    private CodeExecutorConstants() {
    }

    /**
     * Each entry becomes one import statement; wildcard entries import whole packages.
     */
    private static final List<String> JAVA_IMPORTS = Arrays.asList(
            "java.util.*", "java.math.*", "java.util.concurrent.*", "java.sql.Timestamp", "org.joda.time.*", "java.util.stream.*");
    /**
     * Platform packages scripts can use without qualified names, including ExcelDataHolder, which
     * the Excel DATA variable type names by its simple name.
     */
    private static final List<String> CORE_IMPORTS = Arrays.asList(
            "ru.ip.server.logging.Log",
            "ru.ip.server.logic.message.MessageType",
            "ru.ip.server.entity.EntityDTO",
            "ru.ip.server.utils.*",
            "ru.ip.server.utils.http.*",
            "ru.ip.server.exception.*",
            "ru.ip.server.rest.client.EntityRestClient",
            "ru.ip.server.database.sql.SQLUtils",
            "ru.ip.server.database.sql.SimpleQuery",
            "ru.ip.server.database.sql.ScrollQuery",
            "ru.ip.server.threadpool.*",
            "ru.ip.server.integration.v2.*",
            "ru.ip.server.integration.v2.elements.*",
            "ru.ip.server.office.loop.ExcelDataHolder",
            "ru.ip.server.measureunit.*"
    );
    private static final List<String> MODULE_IMPORTS = Arrays.asList(
            "ru.ip.server.module.*",
            "ru.ip.server.module.cms.*",
            "ru.ip.server.module.cms.model.*",
            "ru.ip.server.module.itsm.*",
            "ru.ip.server.module.itsm.model.*",
            "ru.ip.server.module.planning.*",
            "ru.ip.server.integration.mdm.*",
            "ru.ip.server.integration.mdm.model.*"
    );
    /**
     * Computed once when the class initialises, so configured imports changed afterwards are not
     * reflected in this field. Example: java.util.* becomes import java.util.*; and statements are
     * joined with newlines in list order.
     */
    public static final String BASE_IMPORT_STRING = Stream.of(
            JAVA_IMPORTS,
            CORE_IMPORTS,
            MODULE_IMPORTS,
            SystemProperties.getInstance().getImportedClasses()
                    )
            .flatMap(Collection::stream)
            .map(i -> "import " + i + ";")
            .collect(Collectors.joining("\n"));

    // Общие переменные, доступные всем интерпретаторам
    public static final String LOG = "log";

    /**
     * Переменные, доступные в различных типах скриптов
     */
    @Deprecated
    public static final String RECORD = CodeExecutorVariable.RECORD.getVarName();
    /**
     * Deprecated aliases keep the old constant names while their values come from
     * CodeExecutorVariable, so old and new names resolve to the same variable.
     */
    @Deprecated
    public static final String OLD_RECORD = CodeExecutorVariable.OLD_RECORD.getVarName();
    @Deprecated
    public static final String MASS_UPDATE_FIELDS = CodeExecutorVariable.MASS_UPDATE_FIELDS.getVarName();
    @Deprecated
    public static final String MASS_RECORD_LIST = CodeExecutorVariable.MASS_RECORD_LIST.getVarName();
    @Deprecated
    public static final String VIEW_NAME = CodeExecutorVariable.VIEW_NAME.getVarName();
    @Deprecated
    public static final String SEARCH_FIELDS = CodeExecutorVariable.SEARCH_FIELDS.getVarName();
    @Deprecated
    public static final String DEFAULT_FIELD_VALUE = CodeExecutorVariable.DEFAULT_FIELD_VALUE.getVarName();

    /**
     * Переменные, используемые при расчёте рабочего графика.
     */
    @Deprecated
    public static final String CALENDAR_START_DATE = CodeExecutorVariable.CALENDAR_START_DATE.getVarName();
    @Deprecated
    public static final String CALENDAR_ID = CodeExecutorVariable.CALENDAR_ID.getVarName();
    @Deprecated
    public static final String RELATED_CALENDAR_IDS = CodeExecutorVariable.RELATED_CALENDAR_IDS.getVarName();

    /**
     * Переменные правил доступа
     */
    @Deprecated
    public static final String VAR_NAME_ACCESS_OBJECT_ID = CodeExecutorVariable.VAR_NAME_ACCESS_OBJECT_ID.getVarName();
    @Deprecated
    public static final String VAR_NAME_WS_USER_ID = CodeExecutorVariable.VAR_NAME_WS_USER_ID.getVarName();

    /**
     * Переменная, зарезервированная для всех конструкций, для выставления результата работы скрипта
     */
    public static final String VAR_DATA = "data";

    /**
     * Переменные, используемые при отправке уведомлений
     */
    @Deprecated
    public static final String NOTIFICATION_RECIPIENT_OBJECT_ID = CodeExecutorVariable.NOTIFICATION_RECIPIENT_OBJECT_ID.getVarName();
    @Deprecated
    public static final String NOTIFICATION_RECIPIENT_MESSENGER_TYPE = CodeExecutorVariable.NOTIFICATION_RECIPIENT_MESSENGER_TYPE.getVarName();
    @Deprecated
    public static final String NOTIFICATION_RECIPIENT_USER_ADDRESS = CodeExecutorVariable.NOTIFICATION_RECIPIENT_USER_ADDRESS.getVarName();

    /**
     * Переменные зависимых скриптов
     */
    public static final String VAR_CODE_PARENT_RECORD = "parentRecord";

    /**
     * Переменные скрипта, срабатывающего по сообщению kafka
     */
    @Deprecated
    public static final String KAFKA_MESSAGE_FIELDS = CodeExecutorVariable.KAFKA_MESSAGE_FIELDS.getVarName();

    /**
     * Переменные скриптов, работающих при переходе в workflow
     */
    @Deprecated
    public static final String TRANSITION_TIME = CodeExecutorVariable.TRANSITION_TIME.getVarName();
    @Deprecated
    public static final String TRANSITION_NAME = CodeExecutorVariable.TRANSITION_NAME.getVarName();
    @Deprecated
    public static final String CALCULATED_WORKFLOW_VAR = CodeExecutorVariable.CALCULATED_WORKFLOW_VAR.getVarName();

    /**
     * Переменные скриптов, работающих при создания печатной формы MS Excel
     */
    public enum EXCEL_EXPORT_VAR {
        /**
         * DATA shares the name data with VAR_DATA and is the only entry marked as returning; its
         * type is ExcelDataHolder given by simple name.
         */
        DATA("data", ExcelDataHolder.class.getSimpleName(), true),
        /**
         * The other three are inputs whose types are given as source text with generics.
         */
        FILTER_FIELDS("filterFields", "Map<String, Object>", false),
        QUERY_FIELDS("queryFields", "Map<String, Object>", false),
        TABLE_DATA("tableData", "List<EntityDTO>", false),
        ;

        private final String varName;
        /**
         * Type held as a source-text string rather than a Class, so generic types like Map<String,
         * Object> can be named.
         */
        private final String varType;
        private final boolean isReturningType;

        EXCEL_EXPORT_VAR(String varName, String varType, boolean isReturningType) {
            this.varName = varName;
            this.varType = varType;
            this.isReturningType = isReturningType;
        }

        public String getVarName() {
            return varName;
        }

        public String getVarType() {
            return varType;
        }

        public boolean isReturningType() {
            return isReturningType;
        }
    }

    /**
     * Appends the ru.classlibrary wildcard after the base header on each call;
     * BeanShellCodeExecutor.enrichScript places this text before the script.
     */
    public static String getImportString() {
        return BASE_IMPORT_STRING
                + '\n' + "import " + "ru.classlibrary" + ".*;";
    }
}
