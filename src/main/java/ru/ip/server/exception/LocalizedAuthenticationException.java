/*
 * Authentication exception whose message is resolved at construction from a message code through
 * LocalizationService, with optional arguments filled into the localized text.
 */
package ru.ip.server.exception;

import ru.ip.server.localization.LocalizationService;

/**
 * Класс-обертка исключения аутентификации {@link AuthenticationException}, содержащий локализованное сообщение об ошибке.
 */
public class LocalizedAuthenticationException extends AuthenticationException {

  public LocalizedAuthenticationException(String messageCode, Object... args) {
    super(LocalizationService.getInstance().getLocalizedSystemMessage(messageCode, args));
  }

  public LocalizedAuthenticationException(String messageCode) {
    super(LocalizationService.getInstance().getLocalizedSystemMessage(messageCode));
  }

}
