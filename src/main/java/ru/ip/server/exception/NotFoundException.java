/*
 * Exception for a requested object that is absent, thrown with or without a message.
 */
package ru.ip.server.exception;

/**
 * Исключение отсутствия запрошенного объекта.
 */
public class NotFoundException extends ServerException {

  private static final long serialVersionUID = 1L;

  public NotFoundException() {
    super();
  }

  public NotFoundException(String message) {
    super(message);
  }

}
