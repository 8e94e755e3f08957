package ru.ip.server.office.word.repeat.table;

import java.util.Arrays;
import java.util.Optional;

public enum RepeatTableZoneFillType {
    /**
     * Печатать по строкам
     */
    ROW("row"),
    /**
     * Печатать по столбцам
     */
    COLUMN("col");

    /**
     * Строковое имя типа заполнения
     */
    private final String name;

    RepeatTableZoneFillType(String name) {
        this.name = name;
    }

    /**
     * Метод получает enum по его имени без учета регистра
     * @param inputString {@link String}, строковое значение
     * @return {@link Optional}, полученный enum, если он найден
     */
    public static Optional<RepeatTableZoneFillType> fromString(String inputString) {
        return Arrays.stream(RepeatTableZoneFillType.values())
                .filter(v -> v.name.equalsIgnoreCase(inputString))
                .findFirst();
    }
}
