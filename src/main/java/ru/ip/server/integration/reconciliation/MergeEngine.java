package ru.ip.server.integration.reconciliation;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

/**
 * Слияние загружаемой записи с записью, найденной при сверке
 */
public class MergeEngine {

    private MergeEngine() {}

    /**
     * Переносит поля загружаемой записи в найденную по правилу mergeType и возвращает найденную
     * запись. Ключ найденной записи не меняется.
     *
     * @param savedEntity - запись, найденная при сверке
     * @param newEntity - загружаемая запись
     * @param mergeType - способ слияния (null - OVERWRITE)
     * @return - найденная запись с перенесёнными значениями
     */
    public static EntityDTO mergeEntity(EntityDTO savedEntity, EntityDTO newEntity, MergeType mergeType) {
        MergeType type = mergeType == null ? MergeType.OVERWRITE : mergeType;
        String keyName = savedEntity.getKeyName();
        newEntity.getFieldList().forEach((fieldName, value) -> {
            if (fieldName.equalsIgnoreCase(keyName)) {
                return;
            }
            boolean apply;
            switch (type) {
                case UPDATE_NOT_EMPTY:
                    apply = !CommonUtils.isEmpty(value);
                    break;
                case FILL_EMPTY:
                    apply = savedEntity.isFieldEmpty(fieldName) && !CommonUtils.isEmpty(value);
                    break;
                default:
                    apply = true;
            }
            if (apply) {
                savedEntity.set(fieldName, value);
            }
        });
        return savedEntity;
    }
}
