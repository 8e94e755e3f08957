/*
 * Checked exception, extending Exception rather than ServerException, so callers must catch or
 * declare it; each constructor forwards to the matching Exception constructor.
 */
package ru.ip.server.exception;

/**
 * Исключение выполнения кода поступающего от логик.
 */
public class LogicExecutionException extends Exception {
  private static final long serialVersionUID = 1L;

  public LogicExecutionException() {
    super();
  }

  public LogicExecutionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

  public LogicExecutionException(String message, Throwable cause) {
    super(message, cause);
  }

  public LogicExecutionException(String message) {
    super(message);
  }

  public LogicExecutionException(Throwable cause) {
    super(cause);
  }

}
