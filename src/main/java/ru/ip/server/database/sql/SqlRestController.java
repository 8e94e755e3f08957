/*
 * Builds one SQL text per requested table and returns them, in request order, as a JSON list under
 * "queries". Each text wraps a QueryBuilder subquery, aliased __mlgen, that selects the table's
 * search-weighted fields plus its timestamps. Left joins around it turn attachments and comments
 * into text columns. For new or updated data, the timestamp comparisons hold literal '{}'
 * placeholders that this code never fills. The join helpers append their select expressions to a
 * shared list, so they must run before that list is joined into the SELECT clause.
 */
package ru.ip.server.database.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.Constants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.rest.v2.response.BaseServerResponse;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

@Path("/v2/sql")
public class SqlRestController {
    private static final Log log = Log.getLogger(SqlRestController.class);
    /**
     * The two timestamp columns every table must have; a table is accepted only when both names
     * are found among its fields after toSystemCase.
     */
    private final static List<String> necessaryFields = Arrays.asList(FieldNameConstants.CREATED_TIME,
            FieldNameConstants.UPDATED_TIME);

    /**
     * When both flags are true newData wins, since it is tested first; when both are false no
     * timestamp filter is added and the whole table is selected.
     */
    @GET
    @GZIP
    @NoCache
    @Path("/generate")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getGeneratedSearchQueries(@QueryParam("tablenames") List<String> tablenames,
                                              @DefaultValue("false") @QueryParam("new_data") Boolean newData,
                                              @DefaultValue("false") @QueryParam("update_data") Boolean updateData,
                                              @QueryParam("context") Integer contextId) {
        log.INFO("Generating queries for " + tablenames);
        // The caller's token is taken before the context switch so the error path can switch back
        // to the caller before building its response.
        String callerToken = SessionContextHolder.getContext().getToken();
        // Entity descriptions are read under the system context for the requested context id.
        SessionContextHolder.setSystemContext(contextId);
        List<String> generatedQueries = new ArrayList<>();
        try {
            for (String tablename : tablenames) {
                EntityDescription description = CacheManager.getInstance().getEntityDescription(tablename);

                final QueryBuilder queryBuilder = new QueryBuilder(description);
                // Collected as a Set, so duplicate names collapse; its size reaches 2 only when
                // both timestamps are present.
                Set<String> necessaryFieldsFromTable = description.getEntityFields()
                        .stream().map(i -> CommonUtils.toSystemCase(i.getFieldName()))
                        .filter(necessaryFields::contains)
                        .collect(Collectors.toSet());
                // Only non-virtual fields with a positive boost factor are selected. The key field
                // is added if absent, because the outer query joins and orders on __mlgen.<key>.
                List<String> fields = description.getEntityFields().stream()
                        .filter(e -> e.getTextSearchBoostFactor() > 0.0)
                        .filter(e -> !e.isVirtual())
                        .map(EntityField::getFieldName)
                        .collect(Collectors.toList());
                if (!fields.contains(description.getKeyFieldName())) {
                    fields.add(description.getKeyFieldName());
                }

                // A table missing either timestamp ends the whole request with a 500 error, and
                // queries already built for earlier tables are dropped. The error is answered in the
                // caller's context, as setContextVars needs its user.
                if (necessaryFieldsFromTable.size() != necessaryFields.size()) {
                    SessionContextHolder.setContext(callerToken);
                    return getServerErrorResponse("Table '" + tablename + "' doesn't have necessary fields " + necessaryFields);
                }

                // These fields only decide whether the comment join is used; the comment subquery
                // itself reads every comment of the entity type.
                List<EntityField> commentFields = description.getEntityFields().stream()
                        .filter(e -> e.getTextSearchBoostFactor() > 0.0)
                        .filter(EntityField::isActive)
                        .filter(e -> WidgetType.COMMENT_LIST.equals(e.getFieldFormat().getWidgetType()))
                        .collect(Collectors.toList());

                List<EntityField> singleAttachmentFields = description.getEntityFields().stream()
                        .filter(e -> e.getTextSearchBoostFactor() > 0.0)
                        .filter(EntityField::isActive)
                        .filter(e -> WidgetType.ATTACHMENT.equals(e.getFieldFormat().getWidgetType()))
                        .collect(Collectors.toList());

                List<String> singleAttachmentFieldNames = singleAttachmentFields.stream()
                        .map(EntityField::getFieldName).collect(Collectors.toList());

                List<EntityField> multipleAttachmentFields = description.getEntityFields().stream()
                        .filter(e -> e.getTextSearchBoostFactor() > 0.0)
                        .filter(EntityField::isActive)
                        .filter(e -> WidgetType.ATTACHMENT_LIST.equals(e.getFieldFormat().getWidgetType()))
                        .collect(Collectors.toList());

                // The subquery also returns the timestamps, so the outer WHERE in the comment
                // branch can read __mlgen.createdtime and __mlgen.updatedtime. Single-attachment
                // joins read <field>__stored_value columns from __mlgen, and the subquery is built
                // with stored values enabled.
                List<String> fieldsForMainQuery = new ArrayList<>();
                fieldsForMainQuery.addAll(fields);
                fieldsForMainQuery.addAll(necessaryFieldsFromTable);
                queryBuilder.setSelectFields(fieldsForMainQuery);
                queryBuilder.setAddStoredValues(true);
                queryBuilder.setQueryType(QueryType.DISPLAY);

                StringBuilder updatedWithCommentsQuery = new StringBuilder();
                updatedWithCommentsQuery.append("SELECT ");

                // Plain fields are re-exposed under their own names, and single-attachment fields
                // are left out because a CONCAT expression replaces them. Example: fields [id,
                // title, doc] with doc a single attachment give "__mlgen.id as id", "__mlgen.title
                // as title", then the helper adds "CONCAT(__sa_1.description, '->',
                // __sa_1.display_name) as doc".
                List<String> patchedFields = fields.stream().filter(i -> !singleAttachmentFieldNames.contains(i))
                        .map(i -> "__mlgen." + i + " as " + i)
                        .collect(Collectors.toList());

                // Both helpers add entries to patchedFields as well as returning join clauses, so
                // their output appears in the SELECT list built below.
                List<String> singleAttachmentJoinDefinitions = singleAttachmentJoins(patchedFields, singleAttachmentFields);
                List<String> multipleAttachmentJoinDefinitions = multipleAttachmentJoins(patchedFields, multipleAttachmentFields, description.getEntityTypeId(), description.getKeyFieldName());

                // With comments, the filter is placed in the outer query, so a record matches when
                // either its own timestamps or its latest comment's timestamps pass. Without
                // comments, the filter goes into the subquery through andWhere.
                if (!commentFields.isEmpty()) {
                    String mainQuery = queryBuilder.getQuery();
                    patchedFields.add("__mlcmt.comment_list as comment_list");
                    updatedWithCommentsQuery.append(String.join(", ", patchedFields));
                    updatedWithCommentsQuery.append(String.format("\n FROM (%s) %s", mainQuery, "__mlgen"));

                    singleAttachmentJoinDefinitions.forEach(updatedWithCommentsQuery::append);
                    multipleAttachmentJoinDefinitions.forEach(updatedWithCommentsQuery::append);
                    updatedWithCommentsQuery.append(String.format("\n LEFT JOIN (%s) %s ON %s.%s=%s.entity_id",
                            prepareCommentQuery(description.getEntityTypeId()),
                            "__mlcmt", "__mlgen", description.getKeyFieldName(), "__mlcmt"));

                    if (newData) {
                        // String.format leaves '{}' untouched, so the four placeholders reach the
                        // returned text literally. Creation times are truncated to the minute
                        // before they are compared.
                        updatedWithCommentsQuery.append(String.format("\n WHERE (date_trunc('minute', %s.createdtime) is not null and date_trunc('minute', %s.createdtime) > '{}') or (date_trunc('minute', %s.createdtime) is not null and date_trunc('minute', %s.createdtime) > '{}')", "__mlgen", "__mlgen", "__mlcmt", "__mlcmt"));
                    } else if (updateData) {
                        // A match here was created at or before the first bound and updated at or
                        // after the second. Unlike createdtime, updatedtime is compared without
                        // truncation.
                        updatedWithCommentsQuery.append(String.format("\n WHERE (date_trunc('minute', %s.createdtime) is not null and date_trunc('minute', %s.createdtime) <= '{}' and %s.updatedtime is not null and %s.updatedtime >= '{}') or (date_trunc('minute', %s.createdtime) is not null and date_trunc('minute', %s.createdtime) <= '{}' and %s.updatedtime is not null and %s.updatedtime >= '{}')",
                                "__mlgen", "__mlgen", "__mlgen", "__mlgen", "__mlcmt", "__mlcmt", "__mlcmt", "__mlcmt"));
                    }
                    // Rows are ordered by the key column in both branches.
                    updatedWithCommentsQuery.append(String.format("\n ORDER BY %s.%s asc","__mlgen", description.getKeyFieldName()));
                    generatedQueries.add(updatedWithCommentsQuery.toString());
                } else {
                    // Here the conditions apply to the table's own columns inside the subquery,
                    // with no minute truncation.
                    if (newData) {
                        queryBuilder.andWhere("createdtime is not null");
                        queryBuilder.andWhere("createdtime > '{}'");
                    } else if (updateData) {
                        queryBuilder.andWhere("createdtime is not null");
                        queryBuilder.andWhere("createdtime <= '{}'");
                        queryBuilder.andWhere("updatedtime is not null");
                        queryBuilder.andWhere("updatedtime >= '{}'");
                    }
                    String mainQuery = queryBuilder.getQuery();
                    updatedWithCommentsQuery.append(String.join(", ", patchedFields));
                    updatedWithCommentsQuery.append(String.format("\n FROM (%s) %s", mainQuery, "__mlgen"));
                    singleAttachmentJoinDefinitions.forEach(updatedWithCommentsQuery::append);
                    multipleAttachmentJoinDefinitions.forEach(updatedWithCommentsQuery::append);
                    updatedWithCommentsQuery.append(String.format("\n ORDER BY %s.%s asc","__mlgen", description.getKeyFieldName()));
                    generatedQueries.add(updatedWithCommentsQuery.toString());
                }
            }
        } finally {
            // The system workspace context is restored after all tables are processed, and also when
            // the request ends early.
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        }

        return getOKResponse("queries", generatedQueries);
    }

    /**
     * Produces one row per entity_id: all comment texts joined with '@#@', plus the latest created
     * and updated times. The outer query refers to these as __mlcmt.createdtime and
     * __mlcmt.updatedtime.
     */
    private String prepareCommentQuery(Integer entityTypeId) {
           return "SELECT string_agg(CONCAT(cm.comment), '@#@') as comment_list, cm.entity_id as entity_id, " +
                   "max(cm.created_time) as createdtime, max(cm.updated_time) as updatedtime\n" +
                   " FROM system.comment cm\n" +
                   " WHERE cm.entitytype_id=" + entityTypeId + "\n" +
                   " GROUP BY cm.entity_id";
    }

    /**
     * Each field gets its own aggregated subquery with aliases __ma_1, __ma_2 and so on. The
     * subquery joins that field's attachments per entity as "description->display_name", separated
     * by '@#@', under a column named after the field. Example: fields f and g add "__ma_1.f as f"
     * and "__ma_2.g as g".
     */
    private List<String> multipleAttachmentJoins(
            List<String> patchedFields,
            List<EntityField> multipleAttachmentFields,
            Integer entityTypeId, String keyFieldName) {
        List<String> joins = new ArrayList<>();
        int counter = 1;
        for (EntityField multipleAttachmentField : multipleAttachmentFields) {
            // The counter restarts at 1 for each table, and the __ma_ prefix keeps these aliases
            // distinct from the __sa_ aliases.
            String alias = "__ma_" + (counter++);
            String entityAttachmentQuery = String.format("SELECT string_agg(CONCAT(a.description, '->', a.display_name), '@#@') as %s, " +
                    "ea.entity_id as entity_id\n" +
                    " FROM system.ipentityattachment ea\n" +
                    " LEFT JOIN system.ipattachment a ON a.attachment_id=ea.attachment_id\n" +
                    " WHERE ea.entity_type_id=" + entityTypeId + " and ea.entity_field_id=" + multipleAttachmentField.getEntityFieldId() + "\n" +
                    " GROUP BY ea.entity_id", multipleAttachmentField.getFieldName());
            joins.add(String.format("\n LEFT JOIN (%s) %s ON %s.entity_id = %s.%s",
                    entityAttachmentQuery, alias, alias, "__mlgen", keyFieldName));
            patchedFields.add(String.format("%s.%s as %s",
                    alias, multipleAttachmentField.getFieldName(), multipleAttachmentField.getFieldName()));
        }
        return joins;
    }

    /**
     * Each single-attachment field joins system.ipattachment directly on its stored value, with
     * aliases __sa_1, __sa_2 and so on. A LEFT JOIN keeps records that have no attachment.
     */
    private List<String> singleAttachmentJoins(List<String> patchedFields, List<EntityField> singleAttachmentFields) {
        List<String> joins = new ArrayList<>();
        int counter = 1;
        for (EntityField singleAttachmentField : singleAttachmentFields) {
            String alias = "__sa_" + (counter++);
            patchedFields.add(String.format("CONCAT(%s.description, '->', %s.display_name) as %s",
                    alias, alias, singleAttachmentField.getFieldName()));
            joins.add(String.format("\n LEFT JOIN system.ipattachment %s ON %s.%s = %s.attachment_id",
                    alias, "__mlgen",
                    singleAttachmentField.getFieldName() + "__stored_value", alias));
        }
        return joins;
    }

    /**
     * Wraps the value in a one-key map, giving for example {"queries": [...]}.
     */
    private Response getOKResponse(String fieldName, Object fieldValue) {
        return Response.ok().entity(Collections.singletonMap(fieldName, fieldValue)).build();
    }

    /**
     * The message is recorded as a ServerException through ContextUtils before the response body
     * is filled by setContextVars, and the body is sent with status 500.
     */
    private Response getServerErrorResponse(String message) {
        ContextUtils.addMessage(new ServerException(message));
        BaseServerResponse response = new BaseServerResponse();
        response.setContextVars();
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
    }
}
