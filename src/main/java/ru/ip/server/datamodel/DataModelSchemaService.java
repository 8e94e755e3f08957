/*
 * Finds lookup links between entity tables and checks for existing rows before a unique constraint
 * is added. Links come either from cached entity descriptions and field formats, one field at a
 * time, or from one SQL query over the system metadata tables for a set of table names. Both paths
 * build a Link from source table and field to the lookup entity and field. createUniqueConstraint
 * relies on checkDataExists and creates the constraint only when the batch table is empty or
 * missing. Otherwise it adds a message to the context.
 */
package ru.ip.server.datamodel;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.ip.server.Constants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseInfo;
import ru.ip.server.database.DatabaseQueryDefinition;
import ru.ip.server.database.table.ConstraintType;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.database.table.single.Workspace;
import ru.ip.server.datamodel.datamodelschema.Link;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.QueryUtils;

public class DataModelSchemaService {

    /**
     * Fields that are unknown or not lookups yield null and are filtered out, so the result can be
     * shorter than fieldNames.
     */
    public List<Link> getFieldLinks(String tableName, List<String> fieldNames) {
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        return fieldNames.stream()
                .map(fieldName -> getFieldLink(entityDescription, fieldName))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public Link getFieldLink(EntityDescription entityDescription, String fieldName) {
        EntityField entityField = entityDescription.getEntityField(fieldName);
        if (entityField == null) {
            return null;
        }
        FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormat(entityField.getFieldFormatId());
        if (!fieldFormat.isLookupEntity()) {
            return null;
        }
        // The first Link argument is left null here, as it is in getTableLinks.
        return new Link(null, entityDescription.getTableName(), fieldName, fieldFormat.getLookupEntity(), fieldFormat.getLookupField());
    }

    public List<Link> getTableLinks(List<String> tableNames) {
        // Metadata is read only from the system, template and current workspaces, and both the
        // table and the field format must belong to one of them.
        List<Integer> allowedWsIds = Arrays.asList(Constants.SYSTEM_WORKSPACE_ID, Constants.TEMPLATE_WORKSPACE_ID, ContextUtils.getWorkspaceId());
        // Lowercased to match lower(src_table.table_name) in the query, which makes the name match
        // case-insensitive.
        tableNames = tableNames.stream().map(CommonUtils::toLowerCase).collect(Collectors.toList());
        // The where conditions on src_field.is_virtual and ff.lookup_entity drop the null rows the
        // left joins would keep, so only non-virtual lookup fields come back.
        String linksQuery = "select src_table.table_name from_table, src_field.field_name from_field, ff.lookup_entity to_table, ff.lookup_field to_field \n" +
                "from system.ipentitytype src_table \n" +
                "left join system.ipentityfield src_field on src_field.entitytype_id = src_table.entitytype_id \n" +
                "left join system.ipfieldformat ff on src_field.field_format_id = ff.field_format_id \n" +
                "where src_field.is_virtual=0 and lower(src_table.table_name) in (:_t_names) and ff.lookup_entity is not null and src_table.workspace_id in (:_ws_ids) and ff.workspace_id in (:_ws_ids)";
        List<EntityDTO> relations = QueryUtils.selectSql(linksQuery)
                .bind("_t_names", tableNames)
                .bind("_ws_ids", allowedWsIds)
                .getRecordList();
        return relations.stream()
                .map(r -> new Link(null, r.getAsString("from_table"), r.getAsString("from_field"), r.getAsString("to_table"), r.getAsString("to_field")))
                .collect(Collectors.toList());
    }

    public boolean checkDataExists(Integer workspaceId, String sqlTableName) {
        Workspace workspace = CacheManager.getInstance().getWorkspace(workspaceId);
        // Returns false for a missing table instead of letting the exists query fail.
        if (!DatabaseInfo.checkTableExists(workspace.getShortName(), sqlTableName)) {
            return false;
        }
        // The schema is the workspace short name and the table is the given SQL name, both
        // concatenated in; the query is run with a timeout value of 10.
        String checkQuery = "select exists (select * from " + workspace.getShortName() + "." + sqlTableName + ")";
        DatabaseQueryDefinition queryDefinition = new DatabaseQueryDefinition(workspaceId, checkQuery);
        queryDefinition.setQueryTimeout(10);
        return CastUtils.getBooleanValue(DBFactory.getInstance().getCompositeTableDAO().getSingleObjectBySqlQuery(queryDefinition));
    }

    public void createUniqueConstraint(EntityDescription entityDescription, EntityDTO createdField) {
        String fieldName = createdField.getAsString("fieldName");
        // Only the table for the field's sqlBatch is checked, so data in other batch tables does
        // not block the constraint.
        if (checkDataExists(entityDescription.getWorkspaceId(), entityDescription.getSqlTableName(createdField.getAsInteger("sqlBatch")))) {
            // When data already exists, a message is added to the context instead of throwing, and
            // the field is left without the constraint.
            ContextUtils.addMessage("Уникальный ключе для поля " + fieldName + " не может быть создан, т.к. в таблице " + entityDescription.getTableName() + " уже есть данные.");
        } else {
            EntityConstraintUtils.createEntityConstraint(entityDescription.getEntityTypeId(), ConstraintType.UNIQUE, fieldName, false);
        }
    }
}
