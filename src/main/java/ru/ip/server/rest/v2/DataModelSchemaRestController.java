/*
 * Exposes the data-model schema over REST: listing fields per table, querying links through
 * DataModelSchemaService, creating entity fields, activating a stored schema and searching entity
 * types. Activation is the longest path. It parses a datamodelschema record's JSON definition into
 * a Schema and activates the entity types of every schema table while session-factory
 * reconfiguration is off. It then reconfigures once, resets the formats of fields that no longer
 * have links, and points each link's source field at a lookup field format. Most failures become a
 * 500 with a one-key "error" map. Bad schema ids and link type mismatches become a 400 with a
 * type/value/text body.
 */
package ru.ip.server.rest.v2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerContext;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.EntityDescriptionCache;
import ru.ip.server.cache.HistorySettingsCache;
import ru.ip.server.cluster.ClusterCommand;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.database.WorkspaceSessionFactory;
import ru.ip.server.database.sql.QueryWherePart;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datamodel.DataModelSchemaService;
import ru.ip.server.datamodel.datamodelschema.Field;
import ru.ip.server.datamodel.datamodelschema.Link;
import ru.ip.server.datamodel.datamodelschema.Schema;
import ru.ip.server.datamodel.datamodelschema.Table;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.datasource.SourceType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.CodeExecutorVariable;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.fieldformat.WidgetType;
import ru.ip.server.logic.system.EntityFieldSystemLogic;
import ru.ip.server.rest.data.PresentationUtils;
import ru.ip.server.rest.v2.request.DataModelSchemaCreateFieldRequest;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.EntityTypeUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.FieldFormatUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/v2/datamodelschema")
public class DataModelSchemaRestController implements ApiV2RestController {

    private static final Log log = Log.getLogger(DataModelSchemaRestController.class.getName());
    /**
     * One service instance per controller, shared by the link queries and by unique-constraint
     * creation in createEntityField.
     */
    DataModelSchemaService dataModelSchemaService = new DataModelSchemaService();

    /**
     * Column name written when changeFieldFormatForDeletedLinks resets a field to a plain format.
     */
    private static final String FIELDFORMAT_ID_FIELD_NAME = "fieldformatid";


    @GET
    @Path("/{tableName}/fields")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEntityFields(@PathParam("tableName") String tableName) {
        return Response.ok(getTableSchemaFields(tableName)).build();
    }

    @POST
    @Path("/fields")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEntityFields(List<String> tableNames) {
        // Keyed by the requested table name, so a repeated name keeps one entry. A table whose
        // lookup throws is logged and left out, so the map can hold fewer keys than were
        // requested.
        Map<String, List<Field>> tableFieldsMap = new HashMap<>();
        for (String tableName : tableNames) {
            try {
                tableFieldsMap.put(tableName, getTableSchemaFields(tableName));
            } catch (Exception e) {
                log.error("Failed getTableSchemaFields for " + tableName + ": " + ExceptionUtils.getCauseMessage(e), e);
            }
        }
        return Response.ok(tableFieldsMap).build();
    }

    @POST
    @Path("/{tableName}/links")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFieldLinks(@PathParam("tableName") String tableName, List<String> fieldNames) {
        try {
            // Failures are logged and returned as a 500 whose body is a single "error" entry
            // naming the table.
            return Response.ok().entity(dataModelSchemaService.getFieldLinks(tableName, fieldNames)).build();
        } catch (Exception e) {
            String errorMessage = String.format("Failed get links for tableName %s: %s", tableName, ExceptionUtils.getCauseMessage(e));
            log.error(errorMessage, e);
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Collections.singletonMap("error", errorMessage))
                    .build();
        }
    }

    @POST
    @Path("/links")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTableLinks(List<String> tableNames) {
        try {
            // Same error shape as getFieldLinks; the message includes the whole requested name
            // list.
            return Response.ok().entity(dataModelSchemaService.getTableLinks(tableNames)).build();
        } catch (Exception e) {
            String errorMessage = String.format("Failed getTableLinks links for tableNames %s: %s", tableNames, ExceptionUtils.getCauseMessage(e));
            log.error(errorMessage, e);
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Collections.singletonMap("error", errorMessage))
                    .build();
        }

    }

    /**
     * Fields come back in ascending entityFieldId order with virtual fields dropped. For example,
     * fields with ids 7 (virtual), 5 and 3 yield the fields with ids 3 and 5.
     */
    private List<Field> getTableSchemaFields(String tableName) {
        List<Field> fields = new ArrayList<>();
        EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
        // Names from this list set each Field's unique flag; getFieldDescription matches them
        // against the field name.
        List<String> uniqueFields = EntityConstraintUtils.getSingleUniqueFields(entityDescription);
        entityDescription.getFieldList().values()
                .stream()
                .filter(entityField -> !entityField.isVirtual())
                .sorted(Comparator.comparing(EntityField::getEntityFieldId))
                .forEach(entityField -> fields.add(
                        getFieldDescription(entityField, uniqueFields)
                ));
        return fields;
    }

    @POST
    @Path("/activate/{schemaId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response activateSchema(@PathParam("schemaId") Integer schemaId) throws IOException {
        // A missing record gives a 400 with type "schema" and the requested id as value; nothing
        // is activated.
        EntityDTO dataModelSchema = QueryUtils.getRecordById("datamodelschema", schemaId);
        if (dataModelSchema == null) {
            return errorResponse("schema", schemaId, "There is no data model schema with id");
        }

        ObjectMapper mapper = new ObjectMapper();
        // The definition column holds JSON for a Schema; an IOException from parsing leaves this
        // method through its throws clause, before any state changes.
        Schema schema = mapper.readValue(dataModelSchema.getAsString("definition"), TypeFactory.defaultInstance().constructType(Schema.class));

        Map<String,EntityDescription> tables = new HashMap<>();

        for (Table table : schema.getTables()) {
            tables.put(table.getName(),CacheManager.getInstance().getEntityDescription(table.getName()));
        }
        Integer wsId = ContextUtils.getWorkspaceId();

        // Reconfiguration stays off while the entity types are activated. Both exits turn it back
        // on: the catch before rethrowing, and the normal path just below. Without the catch, a
        // failed activation would leave the factory unable to reconfigure.
        HibernateUtil.getWorkspaceSessionFactory(wsId).disableReconfiguration();

        try {
            // Builds an IN condition on tablename from the schema's table names, so all of them
            // are activated in one call.
            String query = SQLUtils.in("tablename", tables.keySet(), String.class);
            EntityTypeUtils.activateEntityTypesByQuery(query);
        } catch (Throwable e) {
            HibernateUtil.getWorkspaceSessionFactory(wsId).enableReconfiguration();
            throw e;
        }

        WorkspaceSessionFactory wsSessionFactory = HibernateUtil.getWorkspaceSessionFactory(wsId);

        wsSessionFactory.enableReconfiguration();
        // Runs after enableReconfiguration, so the newly activated types are mapped in one
        // reconfiguration.
        wsSessionFactory.configureSessionFactory();

        // Resets formats before applying links, so a field that still has a link ends with its
        // lookup format and not a plain one.
        changeFieldFormatForDeletedLinks(schema, tables);

        // The first link that fails returns its 400 at once. Updates from earlier links stay
        // saved, and later links are not processed.
        for(Link link:schema.getLinks()) {
            Response response = updateFieldFormatByLink(tables, link);
            if (response.getStatus()!= Response.Status.OK.getStatusCode())
                return response;
        }

        return Response.ok().build();
    }

    @POST
    @Path("/fields/create")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createEntityField(DataModelSchemaCreateFieldRequest dataModelSchemaCreateFieldRequest) {
        try {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(EntityNameConstants.ENTITYFIELD);
            ExternalLogicEngine externalEngine = new ExternalLogicEngine(entityDescription.getEntityTypeId());
            // The request's field map is converted against the ENTITYFIELD description, so its
            // keys are entity-field attribute names.
            EntityDTO entityToProcess = Client2ServerConverter.toEntityDTO(entityDescription, dataModelSchemaCreateFieldRequest.getFields());
            // A unique field is made indexed, so it is mapped into the main table, where its unique index is built.
            if (dataModelSchemaCreateFieldRequest.getIsUnique()) {
                entityToProcess.set(EntityFieldSystemLogic.IS_INDEXED_FIELD, true);
            }
            // Creation goes through ExternalLogicEngine for the ENTITYFIELD type rather than a
            // direct insert.
            EntityDTO createdField = externalEngine.createEntity(entityToProcess);
            Integer entityTypeId = createdField.getAsInteger("entityTypeId");
            // Refreshes the caches of the owning entity type, then sends a cluster command so
            // other nodes add the new field record to their caches.
            EntityDescriptionCache.getInstance().refresh(entityTypeId);
            HistorySettingsCache.getInstance().refresh(entityTypeId);
            ServerContext.getInstance().execClusterCommand(ClusterCommand.getAddCacheCommand(createdField.getEntityTypeId(), createdField.getId()));

            if (dataModelSchemaCreateFieldRequest.getIsUnique()) {
                // Runs after the refresh, so the description passed in already contains the new
                // field.
                dataModelSchemaService.createUniqueConstraint(CacheManager.getInstance().getEntityDescription(entityTypeId), createdField);
            }

            return Response.ok().entity(createdField.getFieldList()).build();
        } catch (Exception e) {
            String errorMessage = String.format("Field create new entityField: %s", ExceptionUtils.getCauseMessage(e));
            log.error(errorMessage, e);
            return Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(Collections.singletonMap("error", errorMessage))
                    .build();
        }
    }

    /**
     * Builds a 400 whose body has exactly three keys; for example, errorResponse("schema", 5,
     * "...") gives {"type":"schema","value":5,"text":"..."}.
     */
    private Response errorResponse(String type, Object value, String text) {

        Map<String, Object> body = new HashMap<>();
        body.put("type", type);
        body.put("value", value);
        body.put("text", text);

        return Response.status(Response.Status.BAD_REQUEST).entity(body).build();
    }

    /**
     * Compares the declared types of the two linked fields by name; a mismatch returns a 400 with
     * type "link" and the link's name as value.
     */
    private Response updateFieldFormatByLink(Map<String, EntityDescription> tables, Link link) {

        EntityDescription fromEntityDescription = tables.get(link.getFromTable());
        EntityDescription toEntityDescription = tables.get(link.getToTable());

        String startFieldType = fromEntityDescription.getFieldType(link.getFromField());
        String finishFieldType = toEntityDescription.getFieldType(link.getToField());

        if (!startFieldType.equals(finishFieldType)) {
            String errorTemplate = "Type '%s' of first field doesn't match type '%s' of second field";
            String error = String.format(errorTemplate, startFieldType, finishFieldType);
            return errorResponse("link", link.getName(), error);
        }

        EntityField fromEntityField = fromEntityDescription.getEntityFieldOrThrowException(link.getFromField());

        FieldFormat fromFieldFormat = CacheManager.getInstance().getFieldFormat(fromEntityField.getFieldFormatId());

        // When the source field's format already looks up the link's target table and field, no
        // record is changed.
        if (!link.getToTable().equals(fromFieldFormat.getLookupEntity()) ||
                !link.getToField().equals(fromFieldFormat.getLookupField())) {


            // An existing autocomplete format for the target is reused. A new lookup format,
            // identified by a random UUID, is created only when none qualifies.
            EntityDTO lookupFieldFormat = getLookupFieldFormatToField(link.getToTable(), link.getToField());

            if (lookupFieldFormat == null) {
                lookupFieldFormat = FieldFormatUtils.createLookupFieldFormat(toEntityDescription.getTableName(), link.getToField(), toEntityDescription.getWorkspaceId(), CommonUtils.getRandomUUIDAsString());
            }

            EntityDTO entityFieldDTO = QueryUtils.getRecordById(EntityNameConstants.ENTITYFIELD, fromEntityField.getEntityFieldId());
            // Both the edit and the search format of the source field are set to the same lookup
            // format.
            entityFieldDTO.set("fieldFormatId", lookupFieldFormat.getId());
            entityFieldDTO.set("searchFieldFormatId", lookupFieldFormat.getId());
            entityFieldDTO.doUpdate();

        }
        return Response.ok().build();
    }


    private Field getFieldDescription(EntityField entityField, List<String> uniqueFields) {
        return new Field(
                entityField.getEntityFieldId(),
                entityField.getFieldName(),
                entityField.getDisplayName(),
                entityField.getFieldType(),
                uniqueFields.contains(entityField.getFieldName())
        );
    }

    /**
     * Searches active AUTOCOMPLETE field formats that look up this table and field in the table's
     * workspace. A format whose lookupQuery is empty or "1=1" is returned at once. Otherwise the
     * last format whose query does not mention the RECORD variable name is kept. Null means none
     * qualified. For example, formats [A uses the record variable, B "status=1", C empty] give C,
     * and [A, B] alone gives B.
     */
    private EntityDTO getLookupFieldFormatToField(String tableName, String fieldName) {
        Integer workspaceId = CacheManager.getInstance().getEntityDescription(tableName).getWorkspaceId();
        String whereQuery = "lookupentity = :entity AND lookupfield = :field AND widgettype = :type AND workspaceid = :wsid AND isactive = 1";
        List<EntityDTO> fieldFormatList = QueryUtils.select()
                .from(EntityNameConstants.FIELDFORMAT)
                .where(whereQuery)
                .bind("entity", tableName)
                .bind("field", fieldName)
                .bind("type", WidgetType.AUTOCOMPLETE.getName())
                .bind("wsid", workspaceId)
                .getRecordList();
        EntityDTO fieldFormatCandidate = null;
        for (EntityDTO fieldFormatDTO : fieldFormatList) {
            String lookupQuery = fieldFormatDTO.getAsString("lookupQuery");
            if (CommonUtils.isEmpty(lookupQuery) || "1=1".equals(lookupQuery)) {
                return fieldFormatDTO;
            }
            if (!lookupQuery.contains(CodeExecutorVariable.RECORD.getVarName())) {
                fieldFormatCandidate = fieldFormatDTO;
            }
        }
        return fieldFormatCandidate;
    }

    /**
     * Handles schema fields that no link uses as a from-field, if their current format looks up an
     * entity type among the schema tables. Such an INTEGER or STRING field is reset to the
     * matching plain format when it does not already have it. Other data types, and fields whose
     * lookup target lies outside the schema, are left unchanged.
     */
    private void changeFieldFormatForDeletedLinks(Schema schema, Map<String, EntityDescription> tables){
        for (Table table : schema.getTables()) {
            for(Field field:table.getFields()) {
                // Links are matched on from-field name only, across all tables, so a name used as
                // a from-field in any link counts as linked in every table.
                Optional<String> hasLink = schema.getLinks()
                        .stream()
                        .map(Link::getFromField)
                        .filter(f->f.equals(field.getName()))
                        .findFirst();
                if(!hasLink.isPresent()){
                    EntityField entityField = tables.get(table.getName()).getEntityField(field.getName());
                    Optional<Integer> hasEntityOnSchema = tables.values()
                            .stream()
                            .map(EntityDescription::getEntityTypeId)
                            .filter(entityTypeId -> entityTypeId.equals(entityField.getFieldFormat().getLookupEntityTypeId()))
                            .findFirst();
                    // Skips the field when its format's lookup entity type is not one of the
                    // schema's tables.
                    if(!hasEntityOnSchema.isPresent())continue;
                    if(entityField.getSystemDataType() == SystemDataType.INTEGER &&  !FieldFormat.INTEGER.equals(entityField.getFieldFormatId())) {
                        EntityDTO efDTO = QueryUtils.getRecordById(EntityNameConstants.ENTITYFIELD, entityField.getEntityFieldId());
                        efDTO.set(FIELDFORMAT_ID_FIELD_NAME, FieldFormat.INTEGER);
                        log.info("efDTO saved with id = " + entityField.getEntityFieldId() + " old FF id ="+entityField.getFieldFormatId());
                        efDTO.doUpdate();
                    }else{
                        if(entityField.getSystemDataType() == SystemDataType.STRING && !FieldFormat.STRING.equals(entityField.getFieldFormatId())) {
                            EntityDTO efDTO = QueryUtils.getRecordById(EntityNameConstants.ENTITYFIELD, entityField.getEntityFieldId());
                            efDTO.set(FIELDFORMAT_ID_FIELD_NAME, FieldFormat.STRING);
                            log.info("efDTO saved with id = " + entityField.getEntityFieldId() + " old FF id ="+entityField.getFieldFormatId());
                            efDTO.doUpdate();
                        }
                    }
                }
            }
        }
    }

    @POST
    @Path("/entitytype_ws_template_current")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEntityTypes(Map<String, Object> payload) {
        try {
            String namePart = CastUtils.getStringValue(payload.get("name"));
            // SQL gives AND priority over OR, so the sqlQuery filters apply only to the query
            // source type; table sources pass on dsType alone.
            String sourceTypeQuery = "dsType='" + SourceType.TABLE.getName() + "' or dsType='" + SourceType.QUERY.getName()
                    + "' and sqlQuery not like '%@%' and sqlQuery not like '%Lib.%'";
            QueryWherePart basePart = new QueryWherePart("isActive=1 and workspaceId in (:_ws_ids) and (" + sourceTypeQuery + ")",
                    "_ws_ids", Arrays.asList(Constants.TEMPLATE_WORKSPACE_ID, ContextUtils.getWorkspaceId()));
            // The name fragment is bound as a parameter and wrapped in % on both sides. A null or
            // empty name adds the always-true part, so no name filter applies.
            QueryWherePart tableNamePart = !CommonUtils.isEmpty(namePart) ? new QueryWherePart(
                    "tableName like :_tbl_name or displayName like :_tbl_name", "_tbl_name", "%" + namePart + "%") : QueryWherePart.TRUE_QUERY_PART;
            List<EntityDTO> entityNames = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE)
                    .where(basePart).where(tableNamePart).orderBy(FieldNameConstants.DISPLAY_NAME)
                    .getRecordList();
            List<String> result = entityNames.stream()
                    .map(et -> PresentationUtils.appendDisplayValue(et.getAsString("tableName"), et.getAsString(FieldNameConstants.DISPLAY_NAME), et.getAsString("dsType")))
                    .collect(Collectors.toList());
            return Response.ok()
                    .entity(result)
                    .build();
        } catch (Exception e) {
            // The payload is written into the log before the generic error response is returned.
            log.error("Failed get entityNames by payload: " + payload + ": " + ExceptionUtils.getCauseMessage(e), e);
            return toErrorResponse(e);
        }
    }
}
