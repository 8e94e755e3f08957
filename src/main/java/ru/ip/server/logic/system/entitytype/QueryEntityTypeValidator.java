/*
 * Checks query-backed entities by reading the actual PostgreSQL type of each field from the first
 * row the entity's query returns. Each non-virtual field is selected as pg_typeof cast to varchar,
 * and each physical field's system type is then compared with that type name. Mismatches become
 * WARNING messages and are logged. validateBasicFields does nothing.
 */
package ru.ip.server.logic.system.entitytype;

import java.util.ArrayList;
import java.util.List;

import ru.ip.server.Constants;
import ru.ip.server.database.sql.QueryBuilderHelper;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

public class QueryEntityTypeValidator implements EntityTypeValidator {

    private final static Log log = Log.getLogger(QueryEntityTypeValidator.class);

    @Override
    public void validateBasicFields() {
    }

    @Override
    public void validateFieldSystemAndSqlTypes(EntityDescription entityDescription) {
        String sqlQuery = entityDescription.getSqlQuery();
        // A query containing "@", "Lib." or "LicenseUtils." is treated as parameterized and is
        // only logged, never checked.
        if (sqlQuery.contains("@") || sqlQuery.contains("Lib.") || sqlQuery.contains("LicenseUtils.")) {
            log.warn("Проверка типов колонок не будет выполнена для таблицы " + entityDescription.getTableName() + " т.к. запрос является параметризованным");
        } else {
            // Field references are qualified with the alias QueryBuilderHelper returns for this
            // entity type at position 0, 0.
            String alias = QueryBuilderHelper.getTableAlias(entityDescription.getEntityTypeId(), 0, 0);
            List<String> selectFields = new ArrayList<>();
            // Each field becomes, for example, "cast(pg_typeof(a.name) as varchar(N)) as name", so
            // the result row maps each field name to its type name.
            entityDescription.getFieldList().values().stream().filter(ef -> !ef.isVirtual())
                    .forEach(ef -> selectFields.add("cast(pg_typeof(" + alias + "." + ef.getFieldName() + ") as varchar(" + Constants.STRING_VAR_CHAR_DEFAULT_SIZE + ")) as " + ef.getFieldName()));
            // Only one row is fetched, because the types are the same on every row.
            EntityDTO entityFieldTypes = QueryUtils.select(selectFields).from(entityDescription).limitWithOffset(0, 1).getRecord();

            // A query that returns no rows gives no type information, so the check ends with a
            // warning and no fields are compared.
            if (CommonUtils.isEmpty(entityFieldTypes)) {
                log.warn(String.format(FAILED_IDENTIFY_SQL_TYPES, entityDescription.getTableName()));
                return;
            }

            entityDescription.getPhysicalFieldList().values().forEach(ef -> {
                String sqlType = entityFieldTypes.getAsString(ef.getFieldName());
                // Arrays, virtual and calculated fields, and fields without an SQL field name are
                // not compared.
                if (!ef.isArray() && !ef.isVirtual() && !ef.isCalculatedField() && ef.getSqlFieldName() != null) {
                    if (!isCompatibleTypes(ef.getSystemDataType(), sqlType)) {
                        String messageText = String.format(SQL_TYPE_MISMATCH, ef.getSystemDataType(), ef.getFieldName(),
                                entityDescription.getTableName(), ef.getEntityFieldId(), sqlType);
                        // Mismatches here are reported as WARNING, not thrown, so the save
                        // continues.
                        ContextUtils.addMessage(messageText, MessageType.WARNING);
                        log.warn(messageText);
                    }
                }
            });
        }
    }
}
