package ru.ip.server.exception;

/**
 * Исключение валидации: данные или действие пользователя не прошли проверку.
 */
public class ValidationException extends ServerException {

  private static final long serialVersionUID = 1L;

  public ValidationException() {
    super();
  }

  public ValidationException(String message) {
    super(message);
  }

  public ValidationException(String message, Throwable cause) {
    super(message, cause);
  }

  public ValidationException(Throwable cause) {
    super(cause);
  }

}
