package ru.ip.server.utils;

import javax.ws.rs.core.Response;

import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.AuthenticationException;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;

/**
 * Разбор исключений: сообщения, причины, стек и HTTP-статус ответа REST-сервисов.
 */
public class ExceptionUtils {
    private static final Log log = Log.getLogger(ExceptionUtils.class);

    /** Frames of these packages are kept by printFilteredStackTrace. */
    private static final String PROJECT_PACKAGE_PREFIX = "ru.ip.";

    private ExceptionUtils() {
    }

    /**
     * The deepest exception of the cause chain; the exception itself when it has no cause.
     */
    public static Throwable getRootCause(Throwable e) {
        if (e == null) {
            return null;
        }
        return org.apache.commons.lang3.exception.ExceptionUtils.getRootCause(e);
    }

    /**
     * The message of the deepest exception in the chain that has one. With no message anywhere,
     * the class name of the root cause.
     */
    public static String getCauseMessage(Throwable e) {
        if (e == null) {
            return null;
        }
        String message = null;
        for (Throwable t : org.apache.commons.lang3.exception.ExceptionUtils.getThrowableList(e)) {
            if (!CommonUtils.isEmpty(t.getMessage())) {
                message = t.getMessage();
            }
        }
        return message != null ? message : getRootCause(e).getClass().getName();
    }

    /**
     * Message for the user: the project's own exceptions give their text, any other root cause is
     * prefixed by its class name, e.g. "NullPointerException: null".
     */
    public static String getErrorMessage(Throwable e) {
        Throwable rootCause = getRootCause(e);
        if (rootCause == null || rootCause instanceof ServerException) {
            return getCauseMessage(e);
        }
        return rootCause.getClass().getSimpleName() + ": " + getCauseMessage(e);
    }

    public static String getStackTrace(Throwable e) {
        return org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e);
    }

    /**
     * Name of the class declared in a line of java code, e.g. "public static class Lib {" gives
     * "Lib". A line without "class" gives null.
     */
    public static String getClassName(String codeLine) {
        if (codeLine == null) {
            return null;
        }
        String[] words = codeLine.trim().split("[\\s{<]+");
        for (int i = 0; i < words.length - 1; i++) {
            if ("class".equals(words[i])) {
                return words[i + 1];
            }
        }
        return null;
    }

    public static void printStackTrace(Throwable e) {
        log.error(getCauseMessage(e), e);
    }

    /**
     * Logs the exception and its causes with the project's own stack frames only.
     */
    public static void printFilteredStackTrace(Throwable e) {
        if (e == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        String prefix = "";
        for (Throwable t : org.apache.commons.lang3.exception.ExceptionUtils.getThrowableList(e)) {
            sb.append(prefix).append(t).append('\n');
            for (StackTraceElement element : t.getStackTrace()) {
                if (element.getClassName().startsWith(PROJECT_PACKAGE_PREFIX)) {
                    sb.append("\tat ").append(element).append('\n');
                }
            }
            prefix = "Caused by: ";
        }
        log.error(sb.toString());
    }

    /**
     * HTTP status that a REST resource sends back for the exception.
     */
    public static Response.Status getHttpStatusByExceptionClass(Throwable e) {
        if (e instanceof NotFoundException) {
            return Response.Status.NOT_FOUND;
        }
        if (e instanceof AccessException) {
            return Response.Status.FORBIDDEN;
        }
        if (e instanceof AuthenticationException) {
            return Response.Status.UNAUTHORIZED;
        }
        if (e instanceof ValidationException || e instanceof IllegalArgumentException) {
            return Response.Status.BAD_REQUEST;
        }
        return Response.Status.INTERNAL_SERVER_ERROR;
    }
}
