/*
 * Maintains directed links stored as rows of the cirelation entity, where each row pairs an upper
 * (type id, id) end with a lower (type id, id) end. Single links are added or removed after a
 * lookup on all four columns, and direct neighbours are read with plain filtered selects. Whole
 * ancestor or descendant trees come from recursive SQL templates, whose column and table names are
 * filled in from the entity description and whose start point is bound by the matching bindings
 * helper. The validation and path methods consume those tree rows in order, collecting the rows
 * seen so far into an RSMGraph to describe a path. All members are static, and the only state is
 * the constants and the logger.
 */
package ru.ip.server.module.cms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringSubstitutor;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.DDLEngine;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.module.cms.graph.RSMGraph;
import ru.ip.server.module.cms.model.CIRelation;
import ru.ip.server.module.cms.model.CIType;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class CIRelationUtils {
    private static final Log                    log                      = Log.getLogger(CIRelationUtils.class.getName());
    /**
     * Upper bound on tree rows a validation scan may read: the row that raises the counter past
     * this value aborts the scan with a ValidationException.
     */
    private static final int                    MAX_RECURSIVE_COUNT      = 100000;
    /**
     * A validation scan that finishes having read more rows than this only logs a warning; it does
     * not fail.
     */
    private static final int                    WARN_RECURSIVE_COUNT     = 50000;

    public static final  String                 CI_RELATION              = "cirelation";
    public static final  String                 UP_CI_TYPE               = "citype1";
    public static final  String                 UP_CI                    = "ci1";
    public static final  String                 DOWN_CI_TYPE             = "citype2";
    public static final  String                 DOWN_CI                  = "ci2";
    /**
     * Matches one exact link on all four ends; the named parameters are filled by
     * getCIFullQueryBaseBinding, so the parameter names there must stay in step with this string.
     */
    private static final String                 CI_FULL_QUERY            = UP_CI_TYPE + "=:_c_t_1 and " +
                                                                           UP_CI + "=:_c_id_1 and " +
                                                                           DOWN_CI_TYPE + "=:_c_t_2 and " +
                                                                           DOWN_CI + "=:_c_id_2";

    /**
     * These five names are the column aliases produced by both tree queries below, and they are
     * the keys read back from their result rows.
     */
    public static final  String                 TREE_UP_TYPE_FIELD       = "uptype";
    public static final  String                 TREE_UP_CI_FIELD         = "upci";
    public static final  String                 TREE_DOWN_TYPE_FIELD     = "downtype";
    public static final  String                 TREE_DOWN_CI_FIELD       = "downci";
    public static final  String                 TREE_LEVEL_FIELD         = "level";
    /**
     * Ancestor walk: the seed picks rows whose lower end is the start item (level 1), and each
     * recursive step adds rows whose lower end is the upper end of a row already found, raising
     * level by one. Brace placeholders are column names filled by prepareRelationsTreeSqlQuery.
     * Because tblParent combines rows with UNION, duplicate result tuples are dropped. The text
     * ends on the final select, so callers can append a where clause on the alias columns.
     */
    private static final String                 UP_RELATIONS_TREE_BASE_SQL_QUERY =
    "with recursive r as(\n" +
    "  select t0.{upTypeField} uptype, t0.{upCIField} upci, t0.{downTypeField} downtype, t0.{downCIField} downci, 1 as level from {sqlTableName} t0\n" +
    "  where t0.{downCIField}=:_start_down_ci_id and t0.{downTypeField}=:_start_down_type_id \n" +
    "  union all\n" +
    "  select t1.{upTypeField} uptype, t1.{upCIField} upci, t1.{downTypeField} downtype, t1.{downCIField} downci, r.level + 1 AS level from {sqlTableName} t1\n" +
    "    join r on t1.{downTypeField} = r.uptype and t1.{downCIField} = r.upci\n" +
    "),\n" +
    "tblParent as\n" +
    "(\n" +
    "  select uptype, upci, downtype, downci, level from r\n" +
    "  union\n" +
    "  select r.uptype, r.upci, r.downtype, r.downci, r.level from r join tblParent on r.uptype = tblParent.downtype and r.upci = tblParent.downci \n" +
    ")\n" +
    "select uptype, upci, downtype, downci, level from tblParent";

    /**
     * Descendant walk, the mirror of the ancestor query: the seed picks rows whose upper end is
     * the start item, and each step follows rows whose upper end equals a found row's lower end.
     * For example, with links A→B and B→C, starting at A gives (A,B,1) and (B,C,2).
     */
    private static final String                 DOWN_RELATIONS_TREE_BASE_SQL_QUERY =
            "with recursive r as(\n" +
            "  select t0.{upTypeField} uptype, t0.{upCIField} upci, t0.{downTypeField} downtype, t0.{downCIField} downci, 1 as level from {sqlTableName} t0\n" +
            "  where t0.{upCIField}=:_start_up_ci_id and t0.{upTypeField}=:_start_up_type_id \n" +
            "  union all\n" +
            "  select t1.{upTypeField} uptype, t1.{upCIField} upci, t1.{downTypeField} downtype, t1.{downCIField} downci, r.level + 1 AS level from {sqlTableName} t1\n" +
            "    join r on t1.{upTypeField} = r.downtype and t1.{upCIField} = r.downci\n" +
            "),\n" +
            "tblParent as\n" +
            "(\n" +
            "  select uptype, upci, downtype, downci, level from r\n" +
            "  union\n" +
            "  select r.uptype, r.upci, r.downtype, r.downci, r.level from r join tblParent on r.downtype = tblParent.uptype and r.downci = tblParent.upci \n" +
            ")\n" +
            "select uptype, upci, downtype, downci, level from tblParent";

    private CIRelationUtils() {}


    /**
     * Derives each end's type id from its record through CIType and delegates to the id-based
     * overload, so the existence check applies here too.
     */
    public static void addRelation(EntityDTO upEntity, EntityDTO downEntity) {
        addRelation(CIType.getCITypeIdByRecord(upEntity), upEntity.getId(),
                CIType.getCITypeIdByRecord(downEntity), downEntity.getId());
    }

    /**
     * Adds relation if it doesn't exist yet
     */
    public static void addRelation(EntityDTO ciRelationDTO) {
        // The duplicate check reads the four ends from the given record itself. A null end is
        // bound as null, and an equality test on null matches no row.
        Map<String, Object> bindings = getCIFullQueryBaseBinding(ciRelationDTO.getAsInteger(UP_CI_TYPE), ciRelationDTO.getAsInteger(UP_CI),
                ciRelationDTO.getAsInteger(DOWN_CI_TYPE), ciRelationDTO.getAsInteger(DOWN_CI));

        if (QueryUtils.select().from(CI_RELATION).where(CI_FULL_QUERY).bind(bindings).isExist()) {
            return;
        }
        // Inserts the caller's record rather than a fresh one, so any extra fields already set on
        // it are stored as well.
        ciRelationDTO.doInsert();
    }

    /**
     * Adds relation if it doesn't exist yet
     */
    public static void addRelation(String upCiTypeShortName, Integer upId, String downCiTypeShortName, Integer downId) {
        // Both type short names are resolved to ids of the citype entity through the cache before
        // the id-based overload runs.
        Integer upCiTypeId = CacheManager.getInstance().getEntityIdByShortName("citype", upCiTypeShortName);
        Integer downCiTypeId = CacheManager.getInstance().getEntityIdByShortName("citype", downCiTypeShortName);
        addRelation(upCiTypeId, upId, downCiTypeId, downId);
    }

    /**
     * Adds relation if it doesn't exist yet
     */
    public static void addRelation(Integer upCiTypeId, Integer upCiId, Integer downCiTypeId, Integer downCiId) {
        // Runs a select before the insert, so calling this twice with the same four values leaves
        // a single row.
        Map<String, Object> bindings = getCIFullQueryBaseBinding(upCiTypeId, upCiId, downCiTypeId, downCiId);
        if (QueryUtils.select().from(CI_RELATION).where(CI_FULL_QUERY).bind(bindings).isExist()) {
            return;
        }
        EntityDTO ciRelation = new EntityDTO(CI_RELATION);
        ciRelation.set(UP_CI_TYPE, upCiTypeId);
        ciRelation.set(UP_CI, upCiId);
        ciRelation.set(DOWN_CI_TYPE, downCiTypeId);
        ciRelation.set(DOWN_CI, downCiId);
        ciRelation.doInsert();
    }

    /**
     * Builds the parameter map for CI_FULL_QUERY; the four keys correspond exactly to the
     * placeholders in that string.
     */
    private static Map<String, Object> getCIFullQueryBaseBinding(Integer upCiTypeId, Integer upCiId, Integer downCiTypeId, Integer downCiId) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("_c_t_1", upCiTypeId);
        bindings.put("_c_id_1", upCiId);
        bindings.put("_c_t_2", downCiTypeId);
        bindings.put("_c_id_2", downCiId);
        return bindings;
    }

    /**
     * Same type-id derivation as the record-based addRelation, then an exact four-value delete.
     */
    public static void removeRelation(EntityDTO upEntity, EntityDTO downEntity) {
        removeRelation(CIType.getCITypeIdByRecord(upEntity), upEntity.getId(),
                CIType.getCITypeIdByRecord(downEntity), downEntity.getId());
    }

    public static void removeRelation(String upCiTypeShortName, Integer upId, String downCiTypeShortName, Integer downId) {
        // Resolves the short names the same way addRelation does before delegating.
        Integer upCiTypeId = CacheManager.getInstance().getEntityIdByShortName("citype", upCiTypeShortName);
        Integer downCiTypeId = CacheManager.getInstance().getEntityIdByShortName("citype", downCiTypeShortName);
        removeRelation(upCiTypeId, upId, downCiTypeId, downId);
    }

    /**
     * Removes relation if it already exists
     */
    public static void removeRelation(Integer upCiTypeId, Integer upCiId, Integer downCiTypeId, Integer downCiId) {
        Map<String, Object> bindings = getCIFullQueryBaseBinding(upCiTypeId, upCiId, downCiTypeId, downCiId);

        // Every matching row is deleted one by one, so duplicate rows for the same link all go;
        // when nothing matches, this does nothing.
        List<EntityDTO> relations = QueryUtils.select().from(CI_RELATION)
                .where(CI_FULL_QUERY).bind(bindings).getRecordList();

        relations.forEach(EntityDTO::doDelete);
    }

    /**
     * Возвращает список ciRelation записей из записей для родительский узлов
     */
    public static List<EntityDTO> getUpRelations(Integer ciType, Integer ciId) {
        // Binds only the lower-end parameters: the item is treated as the child, and its direct
        // parents are returned.
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("_c_t_2", ciType);
        bindings.put("_c_id_2", ciId);

        // Requests only the upper type and id columns, which are the only fields the callers below
        // read.
        return QueryUtils
                .select(Arrays.asList(UP_CI_TYPE, UP_CI))
                .from(CI_RELATION)
                .where(DOWN_CI_TYPE + "=:_c_t_2 and " + DOWN_CI + "=:_c_id_2")
                .bind(bindings)
                .getRecordList();
    }

    /**
     * Produces one element per direct parent row, built from that row's upper type id and upper
     * id, in query order.
     */
    public static List<CI> getUpRelatedCIs(Integer ciType, Integer ciId) {
        List<EntityDTO> relatedList = getUpRelations(ciType, ciId);

        return relatedList.stream()
                .map(ciRelation -> new CI(ciRelation.getAsInteger(UP_CI_TYPE), ciRelation.getAsInteger(UP_CI)))
                .collect(Collectors.toList());
    }

    /**
     * Возвращает список ciRelation записей из записей, подчиненных узлам
     */
    public static List<EntityDTO> getDownRelations(Integer ciType, Integer ciId) {
        // Mirrors getUpRelations: the item is bound as the upper end, and only the lower type and
        // id columns are requested.
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("_c_t_1", ciType);
        bindings.put("_c_id_1", ciId);

        return QueryUtils
                .select(Arrays.asList(DOWN_CI_TYPE , DOWN_CI))
                .from(CI_RELATION)
                .where(UP_CI_TYPE + "=:_c_t_1 and " + UP_CI + "=:_c_id_1")
                .bind(bindings)
                .getRecordList();
    }

    /**
     * Produces one element per direct child row, built from the lower type id and lower id.
     */
    public static List<CI> getDownRelatedCIs(Integer ciType, Integer ciId) {
        List<EntityDTO> relatedList = getDownRelations(ciType, ciId);

        return relatedList.stream()
                .map(ciRelation -> new CI(ciRelation.getAsInteger(DOWN_CI_TYPE), ciRelation.getAsInteger(DOWN_CI)))
                .collect(Collectors.toList());
    }

    /**
     * Returns the direct children grouped by their type id. For example, child rows (type 5, id
     * 10), (type 5, id 11) and (type 7, id 3) give {5: [10, 11], 7: [3]}.
     */
    public static Map<Integer, List<Integer>> getDownRelatedCIsGroupByTypeId(Integer ciType, Integer ciId) {
        EntityDescription ciRelationDescription = CacheManager.getInstance().getEntityDescription(CI_RELATION);
        EntityField ciType1 = ciRelationDescription.getEntityFieldOrThrowException(UP_CI_TYPE);
        EntityField ci1 = ciRelationDescription.getEntityFieldOrThrowException(UP_CI);

        EntityField ciType2 = ciRelationDescription.getEntityFieldOrThrowException(DOWN_CI_TYPE);
        EntityField ci2 = ciRelationDescription.getEntityFieldOrThrowException(DOWN_CI);

        // The split below uses a literal comma, so this separator and that split must agree.
        String joinChar = ",";
        // CONCAT turns the numeric id into text so that string_agg can join the ids of each type
        // into one string per group.
        String sqlQuery = "select "
                + ciType2.getSqlFieldName() + " typeid, string_agg(CONCAT("
                + ci2.getSqlFieldName() + "), '"
                + joinChar
                + "') ciids from " + ciRelationDescription.getSqlTableMain()
                + " where " + ciType1.getSqlFieldName() + "=:_ci_type_1 and " + ci1.getSqlFieldName() + "=:_ci_1 group by "
                + ciType2.getSqlFieldName();

        // Reads each group as a type id key and a comma-joined id string value.
        Map<Integer, String> groupedIds = QueryUtils.selectSql(sqlQuery).bind("_ci_type_1", ciType).bind("_ci_1", ciId).getMapIntStr("typeid", "ciids");

        // Splits each joined string back into integers. Type ids are unique here because the query
        // groups by them, so toMap meets no duplicate keys.
        return groupedIds.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                e -> CastUtils.getIntegerArray(Arrays.asList(e.getValue().split(",")))));
    }

    /**
     * Returns the ancestor query with real column and table names but with its start parameters
     * still unbound; pair it with getUpRelationsBaseBindings.
     */
    public static String prepareUpRelationsTreeSqlQuery() {
        return prepareRelationsTreeSqlQuery(UP_RELATIONS_TREE_BASE_SQL_QUERY);
    }

    /**
     * Returns the descendant query text; pair it with getDownRelationsBaseBindings.
     */
    public static String prepareDownRelationsTreeBaseSqlQuery() {
        return prepareRelationsTreeSqlQuery(DOWN_RELATIONS_TREE_BASE_SQL_QUERY);
    }

    /**
     * Looks the column names up in the cirelation description each time, so the SQL follows
     * whatever physical names that description holds.
     */
    private static String prepareRelationsTreeSqlQuery(String queryTemplate) {
        EntityDescription ciRelationDescription = CacheManager.getInstance().getEntityDescription(CI_RELATION);
        EntityField ciType1 = ciRelationDescription.getEntityFieldOrThrowException(UP_CI_TYPE);
        EntityField ci1 = ciRelationDescription.getEntityFieldOrThrowException(UP_CI);

        EntityField ciType2 = ciRelationDescription.getEntityFieldOrThrowException(DOWN_CI_TYPE);
        EntityField ci2 = ciRelationDescription.getEntityFieldOrThrowException(DOWN_CI);

        Map<String, String> subsMap = new HashMap<>();
        subsMap.put("sqlTableName", ciRelationDescription.getSqlTableMain());
        subsMap.put("upTypeField", ciType1.getSqlFieldName());
        subsMap.put("upCIField", ci1.getSqlFieldName());
        subsMap.put("downTypeField", ciType2.getSqlFieldName());
        subsMap.put("downCIField", ci2.getSqlFieldName());

        // Uses braces as the placeholder delimiters in place of the default dollar-brace form; the
        // named parameters that start with a colon are left for the query binder.
        return StringSubstitutor.replace(queryTemplate, subsMap, "{", "}");
    }

    /**
     * The start item is bound as the lower end, which is the anchor that
     * UP_RELATIONS_TREE_BASE_SQL_QUERY seeds from.
     */
    public static Map<String, Object> getUpRelationsBaseBindings(Integer startCiTypeId, Integer startCiId) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("_start_down_type_id", startCiTypeId);
        bindings.put("_start_down_ci_id", startCiId);
        return bindings;
    }

    /**
     * The start item is bound as the upper end, as DOWN_RELATIONS_TREE_BASE_SQL_QUERY expects.
     */
    public static Map<String, Object> getDownRelationsBaseBindings(Integer startCiTypeId, Integer startCiId) {
        Map<String, Object> bindings = new HashMap<>();
        bindings.put("_start_up_type_id", startCiTypeId);
        bindings.put("_start_up_ci_id", startCiId);
        return bindings;
    }

    /**
     * Возвращает список родителей (общий список записей ciRelation)
     */
    public static List<EntityDTO> getUpRelationsTree(Integer startCiTypeId, Integer startCiId) {
        String sqlQuery = prepareUpRelationsTreeSqlQuery();

        // Loads every ancestor row into memory at once; the validation methods scroll the same
        // query row by row instead.
        return QueryUtils.selectSql(sqlQuery).bind(getUpRelationsBaseBindings(startCiTypeId, startCiId)).getRecordList();
    }

    /**
     * Возвращает список дочерних узлов (общий список записей ciRelation)
     */
    public static List<EntityDTO> getDownRelationsTree(Integer startCiTypeId, Integer startCiId) {
        String sqlQuery = prepareDownRelationsTreeBaseSqlQuery();

        return QueryUtils.selectSql(sqlQuery).bind(getDownRelationsBaseBindings(startCiTypeId, startCiId)).getRecordList();
    }

    /**
     * Возвращает список дочерних узлов (общий список записей ciRelation)
     * на заданную глубину
     * @param treeDepth - глубина построения дерева (возвращаются связи с уровнем меньше этого значения)
     */
    public static List<EntityDTO> getDownRelationsTree(Integer startCiTypeId, Integer startCiId, Integer treeDepth) {
        // The filter keeps only levels below treeDepth. For example, treeDepth 3 returns levels 1
        // and 2, while treeDepth 1 or less returns nothing.
        String sqlQuery = prepareDownRelationsTreeBaseSqlQuery()
                + " where " + TREE_LEVEL_FIELD + "<:_tree_depth";

        return QueryUtils.selectSql(sqlQuery).bind(getDownRelationsBaseBindings(startCiTypeId, startCiId))
                .bind("_tree_depth", treeDepth)
                .getRecordList();
    }

    public static List<Integer> getUpRelatedIDsWithType(Integer startCiTypeId, Integer startCiId, Integer targetTypeId) {
        List<Integer> targetIds = new ArrayList<>();
        String sqlQuery = prepareUpRelationsTreeSqlQuery();

        // The filter keeps rows with the target type at either end, because the loop below takes
        // ids from both ends.
        sqlQuery = sqlQuery + " where " + TREE_UP_TYPE_FIELD + "=:_target_type_id"
                + " or " + TREE_DOWN_TYPE_FIELD + "=:_target_type_id";

        Map<String, Object> bindings = getUpRelationsBaseBindings(startCiTypeId, startCiId);
        bindings.put("_target_type_id", targetTypeId);

        List<EntityDTO> relations = QueryUtils.selectSql(sqlQuery).bind(bindings).getRecordList();

        // A row can add one id from each end, and ids are not deduplicated. For example, ancestors
        // A→B→start, with A and B both of the target type, yield B from row (B,start) and then A
        // and B again from row (A,B).
        relations.forEach(r -> {
            if (CommonUtils.isSame(targetTypeId, r.getAsInteger(TREE_UP_TYPE_FIELD))) {
                targetIds.add(r.getAsInteger(TREE_UP_CI_FIELD));
            }
            if (CommonUtils.isSame(targetTypeId, r.getAsInteger(TREE_DOWN_TYPE_FIELD))) {
                targetIds.add(r.getAsInteger(TREE_DOWN_CI_FIELD));
            }
        });

        return targetIds;
    }

    /**
     * Выбрасывает исключение, если в созданной связи есть замыкание
     * между двумя этими CI
     * @param upCiTypeId - тип вышестоящего окружения
     * @param upCiId - id вышестоящего окружения
     * @param downCiTypeId - тип нижестоящего окружения
     * @param downCiId - id нижестоящего окружения
     */
    public static void validateRecursiveRelations(Integer upCiTypeId, Integer upCiId, Integer downCiTypeId, Integer downCiId) {
        // Runs the descendant check first and then the ancestor check; either one throws on a self
        // reference before it queries anything.
        validateDownRecursiveRelations(upCiTypeId, upCiId, downCiTypeId, downCiId);
        validateUpRecursiveRelations(upCiTypeId, upCiId, downCiTypeId, downCiId);
    }

    /**
     * Streams the descendants of the upper item and fails if the lower item already appears as the
     * lower end of any row, meaning it is already reachable from the upper item.
     */
    public static void validateDownRecursiveRelations(Integer upCiTypeId, Integer upCiId, Integer downCiTypeId, Integer downCiId) {
        // Compares with equals on the boxed ids, so a null upper type or id raises a
        // NullPointerException here.
        if (upCiTypeId.equals(downCiTypeId) && upCiId.equals(downCiId)) {
            throw new ValidationException("Self reference");
        }

        int count = 0;
        List<CIRelation> ciRelations = new ArrayList<>();

        String toRsmId = RSMUtils.getRsmId(downCiTypeId, downCiId);

        String sqlQuery = prepareDownRelationsTreeBaseSqlQuery();

        // Scrolls the results instead of loading a list, so it can stop at the first match or when
        // the row cap is reached without reading the rest of the tree.
        try (ScrollQuery scrollQuery = QueryUtils.scroll().selectSql(sqlQuery, Arrays.asList(TREE_UP_TYPE_FIELD, TREE_UP_CI_FIELD, TREE_DOWN_TYPE_FIELD, TREE_DOWN_CI_FIELD, TREE_LEVEL_FIELD))
                .bind(getDownRelationsBaseBindings(upCiTypeId, upCiId)).getScroll()) {
            while (scrollQuery.hasNext()) {
                EntityDTO relation = scrollQuery.getNext();

                // Each row is recorded before the match test, so the graph used for the message
                // holds the row that reached the target and every row seen before it.
                ciRelations.add(new CIRelation(relation.getAsInteger(TREE_UP_TYPE_FIELD), relation.getAsInteger(TREE_UP_CI_FIELD),
                        relation.getAsInteger(TREE_DOWN_TYPE_FIELD), relation.getAsInteger(TREE_DOWN_CI_FIELD)));

                String downRsmId = RSMUtils.getRsmId(relation.getAsInteger(TREE_DOWN_TYPE_FIELD), relation.getAsInteger(TREE_DOWN_CI_FIELD));
                if (toRsmId.equals(downRsmId)) {
                    String fromRsmId = RSMUtils.getRsmId(upCiTypeId, upCiId);

                    // The reported path runs from the upper item down to the lower item, through
                    // the rows collected so far.
                    throw new ValidationException(generateLoopRelationExceptionMessage(ciRelations, fromRsmId, toRsmId));
                }

                // The counter is raised only after the match test, so a match found on the row
                // past the cap is still reported as a loop.
                if (++count > MAX_RECURSIVE_COUNT) {
                    throw new ValidationException("Too many iterations");
                }
            }
        }

        // The warning is written only when the scan ends without throwing.
        if (count > WARN_RECURSIVE_COUNT) {
            log.warn("validateDownRecursiveRelations: " + count + " relations processed for UP type=" + upCiTypeId + " with id=" + upCiId +
                    " and DOWN type=" + downCiTypeId + " with id=" + downCiId);
        }
    }

    /**
     * The parameters are in upper-then-lower order, as validateRecursiveRelations passes them. The
     * method streams the ancestors of the "from" item and fails if the "to" item appears as an
     * upper end.
     */
    public static void validateUpRecursiveRelations(Integer fromTypeId, Integer fromId, Integer toTypeId, Integer toId) {
        if (fromTypeId.equals(toTypeId) && fromId.equals(toId)) {
            throw new ValidationException("Self reference");
        }

        int count = 0;
        List<CIRelation> ciRelations = new ArrayList<>();

        String toRsmId = RSMUtils.getRsmId(toTypeId, toId);

        String sqlQuery = prepareUpRelationsTreeSqlQuery();

        try (ScrollQuery scrollQuery = QueryUtils.scroll().selectSql(sqlQuery, Arrays.asList(TREE_UP_TYPE_FIELD, TREE_UP_CI_FIELD, TREE_DOWN_TYPE_FIELD, TREE_DOWN_CI_FIELD, TREE_LEVEL_FIELD))
                .bind(getUpRelationsBaseBindings(fromTypeId, fromId)).getScroll()) {
            while (scrollQuery.hasNext()) {
                EntityDTO relation = scrollQuery.getNext();

                // The upper end's key is built with RSMTreeService.getRelationPoint and then
                // compared with toRsmId, which comes from RSMUtils.getRsmId.
                String upRsmId = RSMTreeService.getRelationPoint(relation.getAsInteger(TREE_UP_TYPE_FIELD), relation.getAsInteger(TREE_UP_CI_FIELD));

                ciRelations.add(new CIRelation(relation.getAsInteger(TREE_UP_TYPE_FIELD), relation.getAsInteger(TREE_UP_CI_FIELD),
                        relation.getAsInteger(TREE_DOWN_TYPE_FIELD), relation.getAsInteger(TREE_DOWN_CI_FIELD)));

                if (toRsmId.equals(upRsmId)) {
                    String fromRsmId = RSMUtils.getRsmId(fromTypeId, fromId);

                    // The arguments are swapped relative to the descendant check: a match means
                    // "to" sits above "from", so the path is drawn from "to" down to "from".
                    throw new ValidationException(generateLoopRelationExceptionMessage(ciRelations, toRsmId, fromRsmId));
                }

                if (++count > MAX_RECURSIVE_COUNT) {
                    throw new ValidationException("Too many iterations");
                }
            }
        }

        if (count > WARN_RECURSIVE_COUNT) {
            log.warn("validateUpRecursiveRelations: " + count + " relations processed for FROM type=" + fromTypeId + " with id=" + fromId +
                    " and TO type=" + toTypeId + " with id=" + toId);
        }
    }

    /**
     * Builds a graph from only the rows collected before the match and asks it for the path
     * between the two keys. The path elements are joined with "->" in the message.
     */
    private static String generateLoopRelationExceptionMessage(List<CIRelation> ciRelations, String fromRsmId, String toRsmId) {
        RSMGraph rsmGraph = new RSMGraph();
        rsmGraph.addRelations(ciRelations);
        List<String> path = rsmGraph.getPath(fromRsmId, toRsmId);
        return "Loop reference between " + fromRsmId + " and " + toRsmId + ". See relation path " + CommonUtils.join(path, "->");
    }

    /**
     * Groups (type id, id) pairs by type, keeping input order and duplicates inside each list. For
     * example, [(1,10),(2,20),(1,11)] becomes {1:[10,11], 2:[20]}, and an empty input gives an
     * empty map.
     */
    public static Map<Integer, List<Integer>> groupByCiTypeId(List<Pair<Integer, Integer>> ciDefs) {
        Map<Integer, List<Integer>> ciByTypeId = new HashMap<>();
        for (Pair<Integer, Integer> ciDef : ciDefs) {
            if (ciByTypeId.containsKey(ciDef.getKey())) {
                ciByTypeId.get(ciDef.getKey()).add(ciDef.getValue());
            } else {
                List<Integer> ids = new ArrayList<>();
                ids.add(ciDef.getValue());
                ciByTypeId.put(ciDef.getKey(), ids);
            }
        }
        return ciByTypeId;
    }

    public static List<String> getUpDownPath(Integer fromTypeId, Integer fromId, Integer toTypeId, Integer toId) {
        List<CIRelation> ciRelations = new ArrayList<>();
        // Loads the whole descendant tree of the start item, then stops at the first row whose
        // lower end is the target.
        List<EntityDTO> downRelations = getDownRelationsTree(fromTypeId, fromId);
        for (EntityDTO downRelation : downRelations) {
            Integer upTypeId = downRelation.getAsInteger(CIRelationUtils.TREE_UP_TYPE_FIELD);
            Integer upId = downRelation.getAsInteger(CIRelationUtils.TREE_UP_CI_FIELD);
            Integer downTypeId = downRelation.getAsInteger(CIRelationUtils.TREE_DOWN_TYPE_FIELD);
            Integer downId = downRelation.getAsInteger(CIRelationUtils.TREE_DOWN_CI_FIELD);
            ciRelations.add(new CIRelation(upTypeId, upId, downTypeId, downId));
            // The graph holds only the rows up to and including the first match, so the path is
            // found among those rows. When no row reaches the target, an empty list is returned.
            if (downTypeId.equals(toTypeId) && downId.equals(toId)) {
                RSMGraph rsmGraph = new RSMGraph();
                rsmGraph.addRelations(ciRelations);
                return rsmGraph.getPath(fromTypeId, fromId, toTypeId, toId);
            }
        }
        return new ArrayList<>();
    }

    public static List<String> getDownUpPath(Integer fromTypeId, Integer fromId, Integer toTypeId, Integer toId) {
        List<CIRelation> ciRelations = new ArrayList<>();
        // Mirrors getUpDownPath over the ancestor tree, stopping at the first row whose upper end
        // is the target.
        List<EntityDTO> upRelations = getUpRelationsTree(fromTypeId, fromId);
        for (EntityDTO upRelation : upRelations) {
            Integer upTypeId = upRelation.getAsInteger(CIRelationUtils.TREE_UP_TYPE_FIELD);
            Integer upId = upRelation.getAsInteger(CIRelationUtils.TREE_UP_CI_FIELD);
            Integer downTypeId = upRelation.getAsInteger(CIRelationUtils.TREE_DOWN_TYPE_FIELD);
            Integer downId = upRelation.getAsInteger(CIRelationUtils.TREE_DOWN_CI_FIELD);
            ciRelations.add(new CIRelation(upTypeId, upId, downTypeId, downId));
            if (upTypeId.equals(toTypeId) && upId.equals(toId)) {
                RSMGraph rsmGraph = new RSMGraph();
                rsmGraph.addRelations(ciRelations);
                // The path is requested from the target down to the start, because the target was
                // found above the start.
                return rsmGraph.getPath(toTypeId, toId, fromTypeId, fromId);
            }
        }
        return new ArrayList<>();
    }

    public static void removeBrokenRelations() {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(CI_RELATION);

        List<String> notNullFields = Arrays.asList(UP_CI_TYPE, UP_CI, DOWN_CI_TYPE, DOWN_CI);
        // Builds a filter of the form "citype1 is null or ci1 is null or ...", which matches a row
        // if any end is missing.
        String wherePart = notNullFields.stream().map(name -> name + " is null").collect(Collectors.joining(" or "));
        int deletedCount = BatchWriteUtils.deleteRecordsByQuery(CIRelationUtils.CI_RELATION, wherePart);
        log.info(deletedCount + " broken relations has been deleted");

        // The delete runs before these commands because a column that still holds nulls cannot
        // accept a NOT NULL constraint. One command is built for each of the four columns, and
        // they run together in the description's workspace.
        List<String> notNullConstraints = notNullFields.stream()
                .map(fieldName -> DDLEngine.generateSetNotNullColumnCommand(entityDescription, fieldName))
                .collect(Collectors.toList());
        DDLEngine.executeCommand(entityDescription.getWorkspaceId(), notNullConstraints);
    }
}
