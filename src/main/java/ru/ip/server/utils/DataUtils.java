/*
 * Normalizes stored field values of entity records and builds collapsed lookup strings.
 * normalizeEntityFieldValue converts a single value by the field's array flag, format and system
 * data type. normalizeEntityFieldValues applies it to each non-null value of one record, and
 * normalizeStringFieldValuesByQuery streams matching records through that path and writes them
 * back in batches. getFieldCollapsedValue turns a field format's lookup query into one aggregate
 * SQL query, then stores the joined text on the parent record and saves it.
 * updateFieldCollapsedValue calls it and saves again when the result is non-empty.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.QueryBuilder;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;

public class DataUtils {
    private static final Log log = Log.getLogger(DataUtils.class.getName());

    private DataUtils() {}

    /**
     * Rewrites each listed field of the record in place. A null field list does nothing, and
     * fields whose value reads back as null are left untouched. Values are read as strings, so
     * normalizeEntityFieldValue always receives text here and converts it.
     */
    public static void normalizeEntityFieldValues(List<EntityField> entityFields, EntityDTO entityDTO) {
        if (entityFields == null) {
            return;
        }
        entityFields.forEach(entityField -> {
            String fieldValue = entityDTO.getAsString(entityField.getFieldName());
            if (fieldValue != null) {
                entityDTO.set(entityField, normalizeEntityFieldValue(entityField, fieldValue));
            }
        });
    }

    /**
     * The order of checks matters. Array fields become Integer arrays for INTEGER fields and
     * String arrays otherwise, before the format is looked at. Non-array STRING-format fields go
     * through CommonUtils.normalizeName, and everything else is cast to the field's system data
     * type. Null stays null.
     */
    public static Object normalizeEntityFieldValue(EntityField entityField, Object fieldValue) {
        if (fieldValue == null) {
            return null;
        }
        if (entityField.isArray()) {
            if (SystemDataType.INTEGER.equals(entityField.getSystemDataType())) {
                return CastUtils.getIntegerArray(fieldValue);
            }
            return CastUtils.getStringArray(fieldValue);
        }
        if (FieldFormat.STRING.equals(entityField.getFieldFormatId())) {
            return CommonUtils.normalizeName(CastUtils.getStringValue(fieldValue));
        }
        return CastUtils.toType(fieldValue, entityField.getSystemDataType());
    }

    public static void normalizeStringFieldValuesByQuery(String tableName, String query) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        // Only scalar STRING-format fields are normalized here; array fields are skipped even when
        // their format is STRING.
        List<EntityField> entityFields = entityDescription.getEntityFields().stream()
            .filter(entityField -> !entityField.isArray() && FieldFormat.STRING.equals(entityField.getFieldFormatId()))
            .collect(Collectors.toList());

        // The scroll reads matching records one by one, and the finally block closes it even when
        // normalization or a batch write throws.
        ScrollQuery scrollQuery = QueryUtils.scroll().from(entityDescription).where(query).getScroll();
        List<EntityDTO> batchList = new ArrayList<>();
        int count = 0;
        try {
            while (scrollQuery.hasNext()) {
                EntityDTO entityDTO = scrollQuery.getNext();
                normalizeEntityFieldValues(entityFields, entityDTO);
                batchList.add(entityDTO);
                count++;
                // Flushes every 100 records and starts a fresh list, so at most one batch is held
                // at a time. With 250 matches, writes happen at 100 and 200, and the last 50 are
                // written after the loop.
                if (count % 100 == 0) {
                    BatchWriteUtils.updateRecords(tableName, batchList);
                    batchList = new ArrayList<>();
                    log.info(count + " " + tableName + " records has been updated");
                }
            }
        } finally {
            scrollQuery.close();
        }
        // Writes the remainder, which is empty when nothing matched or the count is a multiple of
        // 100.
        BatchWriteUtils.updateRecords(tableName, batchList);
        log.info("Update complete: " + count + " " + tableName + " records has been updated");
    }

    public static void updateFieldCollapsedValue(String fieldName, EntityDTO parentRecord) {
        String result = getFieldCollapsedValue(fieldName, parentRecord);
        // Saves only when the collapsed value is non-empty. A null result, returned when there is
        // no field format or no aggregate value, leaves the record as is.
        if (Boolean.FALSE.equals(CommonUtils.isEmpty(result))) {
            parentRecord.set(fieldName, result);
            BatchWriteUtils.updateRecords(parentRecord.getTableName(), Collections.singletonList(parentRecord));
        }
    }

    //Колапсируем значение из поля поиска в строку <fieldValue1>;...;<fieldValueN>
    public static String getFieldCollapsedValue(String fieldName, EntityDTO parentRecord) {
        // Throws if the record's entity type has no field with this name; fields without a field
        // format yield null.
        EntityField entityField = CacheManager.getInstance().getEntityDescription(parentRecord.getEntityTypeId()).getEntityFieldOrThrowException(fieldName);
        FieldFormat fieldFormat = entityField.getFieldFormat();
        if (fieldFormat != null) {
            // The lookup query's variables are filled from the parent record before the query
            // becomes the WHERE condition of the lookup.
            String fieldFormatQuery = JavaInterpreter.resolveQueryVars(fieldFormat.getLookupQuery(), parentRecord);
            String lookupFieldDisplay = fieldFormat.getLookupFieldDisplay();
            QueryBuilder queryBuilder = new QueryBuilder(fieldFormat.getLookupEntityDescription());
            queryBuilder.andWhere(fieldFormatQuery);
            queryBuilder.setSelectFields(lookupFieldDisplay);
            // Ordering is switched off because the select list is rewritten into an aggregate
            // below.
            queryBuilder.setIgnoreOrderBy(true);

            //Создаем агрегационный запрос
            String normalizedFieldName = queryBuilder.normalizeQueryFieldNames(lookupFieldDisplay, true);
            // A lower(...) wrapper is stripped so the aggregate joins the values as stored, e.g.
            // lower(name) becomes name.
            if (normalizedFieldName.startsWith("lower(") && normalizedFieldName.endsWith(")")) {
                normalizedFieldName = normalizedFieldName.substring(6, normalizedFieldName.length() - 1);
            }
            // Builds string_agg(<field>,'; '), so lookup values a, b and c collapse to "a; b; c".
            String fieldValueConcat = new StringBuilder().append("string_agg(").append(normalizedFieldName).append(",'").append(";").append(" ')").toString();
            String sourceSqlQuery = queryBuilder.getQuery();
            // Only the first occurrence of the field expression in the generated SQL is replaced.
            // replaceFirst reads that expression as a regular expression.
            String concatSqlQuery = sourceSqlQuery.replaceFirst(normalizedFieldName, fieldValueConcat);
            queryBuilder.setSqlQuery(concatSqlQuery);

            Object resultDTO = QueryUtils.selectSql(concatSqlQuery).getSingleObject();
            if (resultDTO != null) {
                // The joined text is cut to Constants.STRING_VAR_CHAR_DEFAULT_SIZE characters
                // before it is stored and saved on the parent record.
                String result = CommonUtils.substring(CastUtils.getStringValue(resultDTO), 0, Constants.STRING_VAR_CHAR_DEFAULT_SIZE);
                parentRecord.set(fieldName, result);
                BatchWriteUtils.updateRecords(parentRecord.getTableName(), Collections.singletonList(parentRecord));
                return result;
            }
        }
        return null;
    }
}
