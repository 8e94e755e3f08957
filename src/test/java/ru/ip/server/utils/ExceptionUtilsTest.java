/*
 * Checks ExceptionUtils in two ways. It maps each exception class to an HTTP status, and it
 * follows wrapped causes to the innermost message and root cause.
 */
package ru.ip.server.utils;

import javax.ws.rs.core.Response.Status;

import org.junit.jupiter.api.Test;

import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.AuthenticationException;
import ru.ip.server.exception.RecordNotFoundException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;

import static org.junit.jupiter.api.Assertions.*;

class ExceptionUtilsTest {

    @Test
    void httpStatusByExceptionClass() {
        assertEquals(Status.NOT_FOUND, ExceptionUtils.getHttpStatusByExceptionClass(new RecordNotFoundException("no record")));
        assertEquals(Status.FORBIDDEN, ExceptionUtils.getHttpStatusByExceptionClass(new AccessException("denied")));
        assertEquals(Status.UNAUTHORIZED, ExceptionUtils.getHttpStatusByExceptionClass(new AuthenticationException("who")));
        assertEquals(Status.BAD_REQUEST, ExceptionUtils.getHttpStatusByExceptionClass(new ValidationException("bad")));
        assertEquals(Status.BAD_REQUEST, ExceptionUtils.getHttpStatusByExceptionClass(new IllegalArgumentException("bad")));
        assertEquals(Status.INTERNAL_SERVER_ERROR, ExceptionUtils.getHttpStatusByExceptionClass(new ServerException("boom")));
    }

    @Test
    void causeMessageAndRootCauseOfWrappedException() {
        ValidationException cause = new ValidationException("Поле не заполнено");
        // Two levels of wrapping around the ValidationException.
        ServerException wrapped = new ServerException(new RuntimeException(cause));
        // Both getCauseMessage and getErrorMessage return the innermost message, not a wrapper's.
        assertEquals("Поле не заполнено", ExceptionUtils.getCauseMessage(wrapped));
        // assertSame requires the very instance, not an equal one.
        assertSame(cause, ExceptionUtils.getRootCause(wrapped));
        assertEquals("Поле не заполнено", ExceptionUtils.getErrorMessage(wrapped));
        // When the cause is a NullPointerException, the message is prefixed with its simple class
        // name and ": ".
        assertEquals("NullPointerException: npe", ExceptionUtils.getErrorMessage(new ServerException("x", new NullPointerException("npe"))));
        // Takes the class name out of a line of source text with leading spaces and modifiers.
        assertEquals("Lib", ExceptionUtils.getClassName("   public static class Lib {"));
    }
}
