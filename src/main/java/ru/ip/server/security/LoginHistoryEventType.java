package ru.ip.server.security;

/**
 * Типы событий истории сессий
 */
public enum LoginHistoryEventType {

    /**
     * Успешный вход
     */
    LOGIN("login"),
    /**
     * Выход
     */
    LOGOUT("logout"),
    /**
     * Неуспешный вход - неверный пароль
     */
    FAILED_WRONG_PASSWORD("failed login (wrong password)"),
    /**
     * Неуспешный вход - заблокированный
     */
    FAILED_LOCKED_USER("failed login (locked user)"),
    /**
     * Неуспешный вход - нет активности
     */
    FAILED_INACTIVE_USER("failed login (inactive user)"),
    /**
     * Неуспешный вход - истёк срок доступа
     */
    FAILED_ACCESS_EXPIRED("failed login (access expired)");

    /**
     * Readable text of the event, separate from the constant's name().
     */
    private String name;

    LoginHistoryEventType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
