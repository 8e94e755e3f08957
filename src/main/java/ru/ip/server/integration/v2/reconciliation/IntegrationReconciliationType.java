package ru.ip.server.integration.v2.reconciliation;

import java.util.Arrays;
import java.util.Optional;

/**
 * Тип сверки записей в справочнике преобразования: по запросу или по полям сверки.
 */
public enum IntegrationReconciliationType {
    /** Сверка по запросу */
    QUERY("query"),
    /** Сверка по полям */
    FIELD("field");

    private final String name;

    IntegrationReconciliationType(String name) {
        this.name = name;
    }

    /**
     * Без учёта регистра; null или неизвестное значение дают пустой Optional.
     */
    public static Optional<IntegrationReconciliationType> fromString(String inputType) {
        return Arrays.stream(IntegrationReconciliationType.values())
                .filter(t -> t.name.equalsIgnoreCase(inputType))
                .findAny();
    }

    public String getName() {
        return name;
    }
}
