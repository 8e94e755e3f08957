package ru.ip.server.database.sql;

/**
 * Типы запроса для предобработки
 * Определяет методы предобработки
 */
public enum QueryType {
    /**
     * Обычный запрос
     */
    DEFAULT,
    /**
     * DisplayList запрос - используется для получения id и значения
     */
    DISPLAY,
    /**
     * Обычный запрос с получением displayList для свойств
     */
    DEFAULT_DISPLAY,
    /**
     * Export запрос
     */
    EXPORT,
    /**
     * Count запрос, который делает COUNT(1)
     */
    COUNT
}
