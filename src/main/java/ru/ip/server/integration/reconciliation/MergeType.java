package ru.ip.server.integration.reconciliation;

/**
 * Enum, способ слияния найденной при сверке записи с загружаемой
 */
public enum MergeType {
    /** Все загружаемые поля перезаписывают значения записи, в том числе пустыми значениями */
    OVERWRITE(0),
    /** Перезаписываются только непустые загружаемые значения */
    UPDATE_NOT_EMPTY(1),
    /** Заполняются только пустые поля записи */
    FILL_EMPTY(2);

    private final int code;

    MergeType(int code) {
        this.code = code;
    }

    /**
     * Получение Enum по коду; пустой код даёт OVERWRITE
     * @param inpCode - код способа слияния
     * @return - enum по коду
     */
    public static MergeType fromInteger(Integer inpCode) {
        if (inpCode == null) {
            return OVERWRITE;
        }
        for (MergeType item : MergeType.values()) {
            if (item.code == inpCode) {
                return item;
            }
        }
        throw new IllegalArgumentException("No " + MergeType.class.getName() + " with code " + inpCode + " found");
    }
}
