package ru.ip.server.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.QueryUtils;

public class DataMigrationUtils {
    private static final Log log = Log.getLogger(DataMigrationUtils.class.getName());

    /**
     * Fixed ids of the source and destination workspaces.
     */
    public static final Integer TMPL_WS_ID = Constants.TEMPLATE_WORKSPACE_ID;
    public static final Integer DEMO_WS_ID = 34;

    /**
     * Private constructor to prevent instance creation of utility class
     */
    private DataMigrationUtils() {
        super();
    }

    /**
     * Перенос данных между сущностями двух разных рабочих областей. Сопоставление делается по имени физической таблицы. Объекты с различающимися таблицами не мигрируются!
     * Данные переносятся из srcWsId в dstWsId.
     * 
     * @param srcWsId
     * @param dstWsId
     */
    public static void moveDataWS2WS(final Integer srcWsId, final Integer dstWsId) {
        // Entity types are paired by equal table_name between workspace srcWsId and
        // dstWsId. Types whose table has no match in the other workspace are not migrated.
        Map<Integer, Integer> etMap = QueryUtils
                .selectSql("select tpl.entitytype_id src, dmo.entitytype_id dst from system.ipentitytype tpl " + "join system.ipentitytype dmo "
                        + "on tpl.table_name = dmo.table_name " + "and tpl.workspace_id=" + srcWsId + " and dmo.workspace_id = "
                        + dstWsId)
                .getMapIntInt("src", "dst");
        for (Map.Entry<Integer, Integer> eMap : etMap.entrySet()) {
            // Pairs are migrated one by one. An exception from one pair stops the rest.
            moveDataEntity2Entity(eMap.getKey(), eMap.getValue());
        }

    }

    /**
     * Перенос всех данных из одной сущности в другую, включая данные аттрибутных таблиц.
     * 
     * @param fromEntityTypeId
     * @param toEntityTypeId
     */
    public static void moveDataEntity2Entity(final Integer fromEntityTypeId, final Integer toEntityTypeId) {
        EntityDescription srcEntityDesc = CacheManager.getInstance().getEntityDescription(fromEntityTypeId);
        log.info("Copy data from " + fromEntityTypeId + " to " + toEntityTypeId + " (" + srcEntityDesc.getTableName() + ")");
        // An empty source returns before the destination is truncated, so its data is kept.
        if (!QueryUtils.select().from(srcEntityDesc).where("1=1").isExist()) {
            log.info("NO Data to COPY");
            return;
        }
        EntityDescription dstEntityDesc = CacheManager.getInstance().getEntityDescription(toEntityTypeId);
        // Table names are compared ignoring case.
        if (!srcEntityDesc.getTableName().equalsIgnoreCase(dstEntityDesc.getTableName())) {
            throw new ServerException("TableNames arnt same!");
        }
        Map<String, EntityField> physFieldNames = srcEntityDesc.getPhysicalFieldList();
        List<String> b0SqlFields = new ArrayList<>();
        // Fields with sqlBatch 0 go to the main table. All others go to the attribute table after
        // the key column and BATCH. E.g. name (batch 0) and color (batch 1) with key id give main
        // "name" and attribute "id, BATCH, color".
        List<String> b1SqlFields = new ArrayList<>();
        b1SqlFields.add(srcEntityDesc.getKeyEntityField().getSqlFieldName());
        b1SqlFields.add("BATCH");
        for (EntityField eField : physFieldNames.values()) {
            if (eField.getSqlBatch().intValue() == 0) {
                b0SqlFields.add(eField.getSqlFieldName());
            } else {
                b1SqlFields.add(eField.getSqlFieldName());
            }
        }
        // Each destination table is truncated before the insert, so its rows are replaced, not
        // merged.
        List<String> sqlCommandList = new ArrayList<>();
        // Копируем данные основной таблицы
        sqlCommandList.add("truncate table " + dstEntityDesc.getSqlFullTableName(0));
        sqlCommandList.add(getCopyCommand(dstEntityDesc.getSqlFullTableName(0), b0SqlFields, srcEntityDesc.getSqlFullTableName(0)));
        // The attribute table is copied only when the source entity has one.
        if (srcEntityDesc.getSqlTableAttr() != null) {
            // Копируем данные аттрибутной таблицы.
            sqlCommandList.add("truncate table " + dstEntityDesc.getSqlFullTableName(1));
            sqlCommandList.add(getCopyCommand(dstEntityDesc.getSqlFullTableName(1), b1SqlFields, srcEntityDesc.getSqlFullTableName(1)));
        }
        // обновление КС и календаря
        sqlCommandList.add("update system.comment set entitytype_id=" + toEntityTypeId + " where entitytype_id=" + fromEntityTypeId);
        sqlCommandList.add("update system.ipcalendarevent set entitytype_id=" + toEntityTypeId + " where entitytype_id=" + fromEntityTypeId);

        // All commands run in one call in list order: truncates and inserts, then comments and
        // calendar events are moved to the new entity type.
        DDLEngine.executeCommand(Constants.SYSTEM_WORKSPACE_ID, sqlCommandList);
    }

    /**
     * Both sides use the same column list, matched by position. E.g. [a, b], x, y gives "INSERT
     * INTO x (a, b)\n select a, b FROM y".
     */
    public static String getCopyCommand(final String dstTable, final List<String> fieldNames, final String srcTable) {
        return "INSERT INTO " + dstTable + " (" + StringUtils.join(fieldNames, ", ") + ")\n select " + StringUtils.join(fieldNames, ", ") + " FROM " + srcTable;
    }

}
