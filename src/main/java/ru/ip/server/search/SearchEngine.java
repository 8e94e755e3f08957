package ru.ip.server.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

/**
 * Search by example: the filled fields of a record of a table select the records that hold the same values.
 */
public class SearchEngine {

    private SearchEngine() {
    }

    /**
     * Joins by AND one equality per filled field of searchEntity that the table has; with none every record matches.
     */
    public static String createQueryByEntity(EntityDTO searchEntity) {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(searchEntity.getTableName());
        List<String> conditions = new ArrayList<>();
        for (Map.Entry<String, Object> fieldValue : searchEntity.getFieldList().entrySet()) {
            EntityField entityField = eDescription.getEntityField(fieldValue.getKey());
            if (entityField != null && !CommonUtils.isEmpty(fieldValue.getValue())) {
                conditions.add(SQLUtils.equal(entityField.getFieldName(), entityField.getSystemDataType(), fieldValue.getValue()));
            }
        }
        return conditions.isEmpty() ? "1=1" : String.join(" AND ", conditions);
    }
}
