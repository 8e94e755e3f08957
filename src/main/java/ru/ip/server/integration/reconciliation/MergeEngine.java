package ru.ip.server.integration.reconciliation;

import java.util.HashMap;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

/**
 * Слияние загружаемой записи с записью, найденной при сверке
 */
public class MergeEngine {

    private MergeEngine() {}

    /**
     * Переносит поля загружаемой записи в копию найденной по правилу mergeType и возвращает копию;
     * найденная запись не меняется (вызывающие сравнивают с ней результат). Ключ остаётся прежним.
     *
     * @param savedEntity - запись, найденная при сверке
     * @param newEntity - загружаемая запись
     * @param mergeType - способ слияния (null - OVERWRITE)
     * @return - копия найденной записи с перенесёнными значениями
     */
    public static EntityDTO mergeEntity(EntityDTO savedEntity, EntityDTO newEntity, MergeType mergeType) {
        MergeType type = mergeType == null ? MergeType.OVERWRITE : mergeType;
        String keyName = savedEntity.getKeyName();
        EntityDTO merged = savedEntity.getTableName() == null ? new EntityDTO()
                : new EntityDTO(savedEntity.getTableName(), new HashMap<>(), false);
        savedEntity.getFieldList().forEach(merged::set);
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
                merged.set(fieldName, value);
            }
        });
        return merged;
    }
}
