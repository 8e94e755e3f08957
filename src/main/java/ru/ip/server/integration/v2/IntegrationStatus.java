/*
 * Outcome of an integration run; toString returns the stored name, which equals each constant's
 * own name.
 */
package ru.ip.server.integration.v2;

/**
 * Статус выполнения интеграции
 */
public enum IntegrationStatus {
    /** Успешно */
    SUCCESS("SUCCESS"),
    /** Успешно частично */
    PARTIAL("PARTIAL"),
    /** Ошибка */
    ERROR("ERROR");

    private final String name;

    IntegrationStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
