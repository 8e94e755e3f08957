/*
 * Wraps a JBoss Logger and checks each call against the current user's log level before
 * delegating. That level comes from ContextUtils.getCurrentUser and defaults to INFO when there is
 * no user, so output depends on who runs the request as well as on the backend configuration.
 * Messages from the message module go to warn, error or info by their type. The supplier variants
 * build text only when the backend level is enabled.
 */
package ru.ip.server.logging;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.jboss.logging.Logger;

import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.security.User;
import ru.ip.server.utils.ContextUtils;

public class Log {
    private static final String HEADER_PREFIX_SUFFIX = " ***************************** ";

    private final Logger logger;

    @SuppressWarnings({"UnstableApiUsage", "deprecation"})
    public static Log getLogger(Class<?> clazz) {
        return new Log(clazz);
    }

    @SuppressWarnings("UnstableApiUsage")
    public static Log getLogger(String name) {
        return new Log(name);
    }

    private Log(Class<?> clazz){
        logger = Logger.getLogger(clazz);
    }

    private Log(String name){
        logger = Logger.getLogger(name);
    }

    @SuppressWarnings("deprecation")
    public void info(String message){
        if (isLogLevelDisabled(LogLevel.INFO)) {
            return;
        }
        logger.info(message);
    }

    /**
     * Overloads taking a Throwable pass the message object and the exception straight to the
     * backend after the same user-level check.
     */
    public void info(Object message, Throwable t){
        if (isLogLevelDisabled(LogLevel.INFO)) {
            return;
        }
        logger.info(message, t);
    }

    @SuppressWarnings("deprecation")
    public void info(String format, Object[] params){
        if (isLogLevelDisabled(LogLevel.INFO)) {
            return;
        }
        logger.infof(format, params);
    }

    @SuppressWarnings("deprecation")
    public void warn(String message){
        if (isLogLevelDisabled(LogLevel.WARN)) {
            return;
        }
        logger.warn(message);
    }

    public void warn(Object message, Throwable t){
        if (isLogLevelDisabled(LogLevel.WARN)) {
            return;
        }
        logger.warn(message, t);
    }

    @SuppressWarnings("deprecation")
    public void error(String message){
        if (isLogLevelDisabled(LogLevel.ERROR)) {
            return;
        }
        logger.error(message);
    }

    public void error(Object message, Throwable t){
        if (isLogLevelDisabled(LogLevel.ERROR)) {
            return;
        }
        logger.error(message, t);
    }

    /**
     * Trace calls are gated by the user's DEBUG tier, because LogLevel has no separate trace tier.
     */
    @SuppressWarnings("deprecation")
    public void trace(String message){
        if (isLogLevelDisabled(LogLevel.DEBUG)) {
            return;
        }
        logger.trace(message);
    }

    public void trace(Object message, Throwable t){
        if (isLogLevelDisabled(LogLevel.DEBUG)) {
            return;
        }
        logger.trace(message, t);
    }

    @SuppressWarnings("deprecation")
    public void trace(String message, Object[] params){
        if (isLogLevelDisabled(LogLevel.DEBUG)) {
            return;
        }
        logger.tracef(message, params);
    }

    @SuppressWarnings("deprecation")
    public void debug(String message){
        if (isLogLevelDisabled(LogLevel.DEBUG)) {
            return;
        }
        logger.debug(message);
    }
    public void debug(Object message, Throwable t){
        if (isLogLevelDisabled(LogLevel.DEBUG)) {
            return;
        }
        logger.debug(message, t);
    }

    /**
     * Fatal output shares the user's ERROR tier.
     */
    @SuppressWarnings("deprecation")
    public void fatal(String message){
        if (isLogLevelDisabled(LogLevel.ERROR)) {
            return;
        }
        logger.fatal(message);
    }

    /**
     * Asks the backend logger only, so the is*Enabled methods ignore the per-user level.
     */
    private Boolean isLevelEnabled(Logger.Level level){
        return logger.isEnabled(level);
    }

    @SuppressWarnings("deprecation")
    public Boolean isTraceEnabled(){
        return isLevelEnabled(Logger.Level.TRACE);
    }

    @SuppressWarnings("deprecation")
    public Boolean isInfoEnabled(){
        return isLevelEnabled(Logger.Level.INFO);
    }

    @SuppressWarnings("deprecation")
    public Boolean isDebugEnabled(){
        return isLevelEnabled(Logger.Level.DEBUG);
    }

    @SuppressWarnings("deprecation")
    public Boolean isWarnEnabled(){
        return isLevelEnabled(Logger.Level.WARN);
    }

    /**
     * The user-level check uses the message type mapping. The chosen method then checks again with
     * the same level: WARNING goes to warn, ERROR goes to error, and any other type goes to info.
     */
    public void log(Message message){
        if (isLogLevelDisabled(LogLevel.fromMessageType(message.getType()))) {
            return;
        }

        MessageType mType = message.getType();
        if(mType == MessageType.WARNING) {
            warn(message.getMessage());
        } else if(mType == MessageType.ERROR) {
            error(message.getMessage());
        } else {
            info(message.getMessage());
        }
    }

    public void log(Logger.Level level, Object message){
        if (isLogLevelDisabled(LogLevel.fromLevel(level))) {
            return;
        }
        logger.log(level, message);
    }

    public void log(Logger.Level level, String format, Object[] params){
        if (isLogLevelDisabled(LogLevel.fromLevel(level))) {
            return;
        }
        logger.logf(level, format, params);
    }

    /**
     * Single-value formatting overload, so one parameter can be passed without building an array.
     */
    public void log(Logger.Level level, String format, Object partHeader){
        if (isLogLevelDisabled(LogLevel.fromLevel(level))) {
            return;
        }
        logger.logf(level, format, partHeader);
    }

    /**
     * The supplier is evaluated only when the backend level is enabled; the per-user filter is
     * then applied inside the String overload.
     */
    public void trace(Supplier<String> msg) { if (isTraceEnabled()) trace(msg.get()); }

    public void debug(Supplier<String> msg) { if (isDebugEnabled()) debug(msg.get()); }

    public void info(Supplier<String> msg) { if (isInfoEnabled()) info(msg.get()); }

    /**
     * Wraps the text in a row of asterisks on both sides, producing a banner line at INFO.
     */
    public void INFO(String infoText) {
        info(HEADER_PREFIX_SUFFIX
                + infoText
                + HEADER_PREFIX_SUFFIX
        );
    }

    public void WARN(String infoText) {
        warn(HEADER_PREFIX_SUFFIX
                + infoText
                + HEADER_PREFIX_SUFFIX
        );
    }

    /**
     * Returns true when the given level falls below the user's threshold. For example, a user at
     * WARN (30) disables INFO (20) but not ERROR (40).
     */
    public boolean isLogLevelDisabled(LogLevel logLevel) {
        LogLevel userLogLevel = Optional.ofNullable(ContextUtils.getCurrentUser())
                .map(User::getLogLevel)
                .orElse(LogLevel.INFO);
        return !userLogLevel.isInclude(logLevel);
    }

    /**
     * Levels are ordered by priority, and a level includes every level of equal or higher
     * priority. DISABLED (50) sits above all the others, so a user set to it suppresses
     * everything.
     */
    public enum LogLevel {
        DEBUG(10), //trace
        INFO(20), //info
        WARN(30), //warn
        ERROR(40), //fatal, error
        DISABLED(50);
        public final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }

        public boolean isInclude(LogLevel level) {
            return level.priority >= this.priority;
        }

        /**
         * Unknown or null names fall back to INFO rather than failing.
         */
        public static LogLevel fromString(String name) {
            for (LogLevel logLevel : LogLevel.values()) {
                if (logLevel.name().equalsIgnoreCase(name)) {
                    return logLevel;
                }
            }
            return LogLevel.INFO;
        }

        /**
         * TRACE and DEBUG map to DEBUG, FATAL and ERROR map to ERROR, WARN maps to WARN, and
         * anything else, including INFO or null, maps to INFO.
         */
        public static LogLevel fromLevel(Logger.Level level) {
            if (Arrays.asList(Logger.Level.TRACE, Logger.Level.DEBUG).contains(level)) {
                return DEBUG;
            } else if (Arrays.asList(Logger.Level.FATAL, Logger.Level.ERROR).contains(level)) {
                return ERROR;
            } else if (Logger.Level.WARN.equals(level)) {
                return WARN;
            } else {
                return INFO;
            }
        }

        /**
         * Only ERROR and WARNING get their own tiers; every other type, and null, is treated as
         * INFO.
         */
        public static LogLevel fromMessageType(MessageType messageType) {
            if (Objects.equals(MessageType.ERROR, messageType)) {
                return ERROR;
            } else if (Objects.equals(MessageType.WARNING, messageType)) {
                return WARN;
            } else {
                return INFO;
            }
        }
    }
}
