package ru.ip.server.exception;

/**
 * Исключение валидации: данные или действие пользователя не прошли проверку.
 */
public class ValidationException extends ServerException {

  private static final long serialVersionUID = 1L;

  public ValidationException(String message) {
    super(message);
  }

}
