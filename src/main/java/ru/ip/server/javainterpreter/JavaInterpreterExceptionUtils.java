/*
 * Converts a BeanShell EvalError into a ServerException with a readable message. Parse errors keep
 * only the parser message. Other errors are reduced to their root cause, tagged with the failing
 * expression and the matching line of the evaluated text, and logged. The line number comes from
 * the EvalError accessor; if that accessor throws, it is parsed from the message text instead.
 */
package ru.ip.server.javainterpreter;

import bsh.EvalError;
import bsh.ParseException;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.exception.AccessException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;

public class JavaInterpreterExceptionUtils {

    private static final Log log = Log.getLogger(JavaInterpreterExceptionUtils.class);

    private JavaInterpreterExceptionUtils() {
    }

    static ServerException normalizeEvalErrorException(EvalError evalError, String toEvaluate) {
        if ( evalError instanceof ParseException ) {
            //при проблемах в исходном коде generic message с EvalError не информативное,
            //потому достаточно только сообщения, без кода и тп.
            return new ServerException( evalError.getMessage() );
        }

        // When no root cause is found, the EvalError itself serves as the cause.
        Throwable originalException = CommonUtils.nullSub(ExceptionUtils.getRootCause(evalError), evalError);
        String errorMessage = originalException.getClass().getName()+": "+originalException.getMessage();
        String evalErrorText = getEvalErrorText(evalError);
        if (evalErrorText!=null) {
            errorMessage += ". См выражение '" + evalErrorText +"'";
        }
        List<String> evaluatedLines = Arrays.asList(toEvaluate.split("\n"));
        int errorLineNumber = getErrorLineNumber(evalError);
        if (errorLineNumber > 0 && errorLineNumber<=evaluatedLines.size()) {
            errorMessage+=" в строке '" + evaluatedLines.get(errorLineNumber - 1) + "'";
        }

        log.error(errorMessage);

        // Validation and access failures are rethrown unchanged instead of being returned, so
        // callers see the original type and message.
        if (originalException instanceof ValidationException || originalException instanceof AccessException) {
            throw (ServerException)originalException;
        }
        // This holds only when the cause's class is exactly Exception or Throwable; such a cause
        // is wrapped and thrown.
        if (originalException.getClass().isAssignableFrom(Exception.class)) {
            throw new ServerException(originalException);
        }
        // Every other cause ends up here and is returned, not thrown, so the caller decides
        // whether to throw it.
        return new ServerException(errorMessage);

    }

    /**
     * Any exception from the getter just means no expression text is added.
     */
    private static String getEvalErrorText(EvalError evalError) {
        try {
            return evalError.getErrorText();
        } catch (Exception e) {
            return null;
        }
    }

    private static int getErrorLineNumber(EvalError evalError) {
        try {
            return evalError.getErrorLineNumber();
        } catch (Exception e) {
            // Falls back to parsing the message when the accessor fails.
            return getErrorLineNumberFromErrorMessage(evalError.getMessage());
        }
    }

    public static int getErrorLineNumberFromErrorMessage(String errorMessage) {
        List<Pair<String, String>> separators = Arrays.asList(
                Pair.of(" at line ", ", column "),
                Pair.of(" : at Line: ", " : in file: "));
        try {
            for (Pair<String, String> separator : separators) {
                int lineNumberPrefix = errorMessage.indexOf(separator.getLeft());
                if (lineNumberPrefix > -1) {
                    // The suffix search starts at the prefix position, so a suffix that appears
                    // earlier in the message is ignored.
                    int lineNumberSuffix = errorMessage.indexOf(separator.getRight(), lineNumberPrefix);
                    if (lineNumberSuffix>0) {
                        String lineNoStr = errorMessage.substring(lineNumberPrefix +separator.getLeft().length(),
                                lineNumberSuffix).trim();
                        return CastUtils.getIntegerValue(lineNoStr);
                    }
                }
            }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
