package ru.ip.server.integration.kafka;

import ru.ip.server.exception.ValidationException;

/**
 * Тип вычисления отсылаемого сообщения (при посылке сообщений в Kafka)
 */
public enum MessageCalculationType {
    /**
     * Посылаем состояние полей
     */
    FIELDS,
    /**
     * Посылаем посчитанное значение
     */
    CALCULATION;

    /**
     * Null or empty input gives null. Otherwise the name is matched case-insensitively, so
     * "fields" gives FIELDS.
     */
    public static MessageCalculationType fromString(String name) {
        if (name == null || name.isEmpty())
            return null;
        for (MessageCalculationType item : values())
            if (item.name().equalsIgnoreCase(name))
                return item;
        // Any unmatched name is a validation error.
        throw new ValidationException("MessageCalculationType with name " + name + " not found");
    }
}
