package ru.ip.server.exception;

/**
 * Исключение аутентификации: пользователь не опознан или его вход запрещен.
 */
public class AuthenticationException extends ServerException {

  private static final long serialVersionUID = 1L;

  public AuthenticationException(String message) {
    super(message);
  }

}
