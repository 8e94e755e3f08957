package ru.ip.server.logic.system;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

/**
 * Системная логика для таблицы доступа к полям таблиц для ролей пользователей
 */
@SystemTableName(name = "fieldaccessmap")
public class FieldAccessMapSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        // The workspace always comes from the referenced field, so any workspaceId sent with the
        // record is replaced.
        setWorkspaceId(entityDTO);
    }

    @Override
    public void afterInsert(EntityDTO fieldAccessDTO) {

    }

    @Override
    public void beforeUpdate(EntityDTO fieldAccessDTO, EntityDTO oldRecord) {
        // On update the workspace is recalculated only when entityFieldId changes.
        if (!CommonUtils.isSame(fieldAccessDTO.getAsInteger("entityFieldId"), oldRecord.getAsInteger("entityFieldId"))) {
            setWorkspaceId(fieldAccessDTO);
        }
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldRecord) {

    }

    /**
     * Установка рабочей области для правила доступа к полю на основании поля, к которому предоставляется доступ
     * @param fieldAccessDTO правило доступа к полю
     */
    private void setWorkspaceId(EntityDTO fieldAccessDTO) {
        EntityDTO entityField = CacheManager.getInstance().
                getEntityField(fieldAccessDTO.getAsInteger("entityFieldId"));
        fieldAccessDTO.set(FieldNameConstants.WORKSPACE_ID, entityField.getAsInteger(FieldNameConstants.WORKSPACE_ID));
    }
}
