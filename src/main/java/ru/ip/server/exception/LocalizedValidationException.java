/*
 * Validation exception whose message is resolved at construction from a message code via
 * LocalizationService, with optional arguments passed into the localized text.
 */
package ru.ip.server.exception;

import ru.ip.server.localization.LocalizationService;

/**
 * Класс-обертка исключения валидации {@link ValidationException}, содержащий локализованное сообщение об ошибке.
 */
public class LocalizedValidationException extends ValidationException {

    public LocalizedValidationException(String messageCode, Object... args) {
        super(LocalizationService.getInstance().getLocalizedSystemMessage(messageCode, args));
    }

    public LocalizedValidationException(String messageCode) {
        super(LocalizationService.getInstance().getLocalizedSystemMessage(messageCode));
    }

}
