package ru.ip.server.module.cms.model;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.QueryUtils;

/**
 * Тип CI (запись citype): его короткое имя - внутреннее имя таблицы, в которой лежат CI этого типа.
 * Записи общей таблицы CI сами хранят свой тип в поле citype.
 */
public class CIType {

    public static final String CI_TYPE_FIELD = "citype";

    private CIType() {}

    public static Integer getCITypeIdByRecord(EntityDTO record) {
        if (record.hasField(CI_TYPE_FIELD) && record.getAsInteger(CI_TYPE_FIELD) != null)
            return record.getAsInteger(CI_TYPE_FIELD);
        return CacheManager.getInstance().getEntityIdByShortName(EntityNameConstants.CI_TYPE, record.getTableName());
    }

    public static Integer getCiTypeIdByInternalNames(String tableName, Integer recordId) {
        EntityDTO record = QueryUtils.getRecordById(tableName, recordId);
        if (record == null)
            throw new IllegalArgumentException("Record " + tableName + " with id=" + recordId + " not found");
        return getCITypeIdByRecord(record);
    }

    /**
     * Внутреннее имя таблицы CI типа.
     */
    public static String getTableName(Integer ciTypeId) {
        EntityDTO ciType = QueryUtils.getRecordById(EntityNameConstants.CI_TYPE, ciTypeId);
        return ciType == null ? null : ciType.getAsString(FieldNameConstants.SHORT_NAME);
    }
}
