/*
 * Narrower NotFoundException for a missing table record, so handlers catching NotFoundException
 * also catch it.
 */
package ru.ip.server.exception;

/**
 * Исключение отсутствия записи в таблице.
 */
public class RecordNotFoundException extends NotFoundException {

  private static final long serialVersionUID = 1L;

  public RecordNotFoundException() {
    super();
  }

  public RecordNotFoundException(String message) {
    super(message);
  }

}
