package ru.ip.server.exception;

import ru.ip.server.localization.LocalizationService;

/**
 * Класс-обертка исключения {@link NotFoundException} отсутствия объекта, содержащий локализованное сообщение об ошибке.
 */
public class LocalizedNotFoundException extends NotFoundException {

  /**
   * The code is turned into localized text once, at construction, with args passed along for the
   * message.
   */
  public LocalizedNotFoundException(String messageCode, Object... args) {
    super(LocalizationService.getInstance().getLocalizedSystemMessage(messageCode, args));
  }

  public LocalizedNotFoundException(String messageCode) {
    super(LocalizationService.getInstance().getLocalizedSystemMessage(messageCode));
  }

}
