/*
 * Server exception whose message text is looked up from a message code by LocalizationService when
 * constructed, optionally filled with arguments.
 */
package ru.ip.server.exception;

import ru.ip.server.localization.LocalizationService;

/**
 * Класс-обертка исключения {@link ServerException}, содержащий локализованное сообщение об ошибке.
 */
public class LocalizedServerException extends ServerException {

  public LocalizedServerException(String messageCode, Object... args) {
    super(LocalizationService.getInstance().getLocalizedSystemMessage(messageCode, args));
  }

  public LocalizedServerException(String messageCode) {
    super(LocalizationService.getInstance().getLocalizedSystemMessage(messageCode));
  }

}
