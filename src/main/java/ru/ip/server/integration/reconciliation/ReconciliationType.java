package ru.ip.server.integration.reconciliation;

/**
 * Enum, определение типа сверки записей
 */
public enum ReconciliationType {
    /** Сверка по правилу */
    QUERY,
    /** Сверка по полям */
    FIELD;

    public String getName() {
        return name();
    }

    /**
     * Получение Enum по строковому значению
     * @param inpName - строковое имя enum
     * @return - enum по имени
     * */
    public static ReconciliationType fromString(String inpName) {
        // Matching ignores case, so "field" gives FIELD; a null or unknown name ends in
        // IllegalArgumentException.
        for (ReconciliationType item : ReconciliationType.values()) {
            if (item.name().equalsIgnoreCase(inpName)) {
                return item;
            }
        }
        throw new IllegalArgumentException("No " + MergeType.class.getName() + " with text " + inpName + " found");
    }
}
