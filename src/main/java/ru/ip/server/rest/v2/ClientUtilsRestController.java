/*
 * JAX-RS endpoints under /v2/client_utils let client code read records and facts about the current
 * user. The three record endpoints normalize the POST body keys and require tablename plus one
 * lookup key (id, sn or wherequery). They then resolve the entity description from CacheManager,
 * AND in the entity's access restriction and, for tables with a workspace id field, a
 * current-workspace filter, and convert results with Server2ClientConverter. Every endpoint
 * catches any exception, logs it and answers through the inherited toErrorResponse, so failures
 * never escape as raw exceptions.
 */
package ru.ip.server.rest.v2;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.access.EntityAccess;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.QueryType;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.presentation.ViewType;
import ru.ip.server.rest.v2.response.ListRecordResponse;
import ru.ip.server.rest.v2.response.SingleObjectResponse;
import ru.ip.server.security.Role;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.ExportUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.SystemUtils;

@Path("/v2/client_utils")
public class ClientUtilsRestController implements ApiV2RestController {

    /**
     * Every single-value endpoint wraps its answer in a one-entry map under this key, e.g.
     * {"result": true}.
     */
    private static final String RESULT_FIELD = "result";
    /**
     * Looked up after the body passes through CommonUtils.toSystemCaseMap, so the key is written
     * in the form that map produces, as are "id", "sn" and "wherequery".
     */
    private static final String TABLE_NAME_FIELD = "tablename";
    private static final String TABLE_NAME_REQUIRED_MESSAGE = "Please provide 'tablename' field";
    /**
     * Shared by all three record endpoints; %s receives the whole request body.
     */
    private static final String FAILED_GET_RECORD_LIST_MESSAGE = "Failed to select record list with parameters: %s";

    /**
     * A single static logger shared by every request this controller handles.
     */
    private static final Log log = Log.getLogger(ClientUtilsRestController.class.getName());

    @POST
    @Path("/get_record_by_id")
    @Produces("application/json")
    @Consumes("application/json")
    public Response getRecordById(Map<String, Object> postBody) {
        try {
            // An absent or empty body is answered with a bare 200 and no entity, not with an
            // error.
            if (postBody == null || postBody.isEmpty()) {
                return Response.ok().build();
            }
            // The normalized map replaces postBody, so the error log below shows the normalized
            // keys once this line has run.
            postBody = CommonUtils.toSystemCaseMap(postBody);
            String tableName = CastUtils.getStringValue(postBody.get(TABLE_NAME_FIELD));
            // An id that CastUtils can't turn into an Integer comes back null and is reported as
            // missing.
            Integer id = CastUtils.getIntegerValue(postBody.get("id"));

            if (tableName == null) {
                throw new IllegalArgumentException(TABLE_NAME_REQUIRED_MESSAGE);
            }
            if (id == null) {
                throw new IllegalArgumentException("Please provide 'id' field");
            }

            // An unknown table name fails inside CacheManager or on the null description, and the
            // catch turns it into an error response.
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);

            SimpleQuery simpleQuery = QueryUtils.select()
                    .from(entityDescription)
                    .whereId(id)
                    .andWhere(EntityAccess.getRestrictionQueryOrThrowException(entityDescription));

            appendWorkspaceQuery(entityDescription, simpleQuery); //add workspace_id filter query if required

            EntityDTO entityDTO = simpleQuery.getRecord();

            // Only null is treated as not found here, and it becomes a NotFoundException that
            // toErrorResponse reports.
            if (entityDTO == null) {
                throw new NotFoundException("EntityDTO with id = " + id + " in tablename = " + tableName + " not found");
            }

            SingleObjectResponse singleObjectResponse = new SingleObjectResponse(entityDescription);
            // Only the stored record is converted, wrapped with the entity description that
            // SingleObjectResponse was built with.
            singleObjectResponse.setContents(Server2ClientConverter.toClientDTO(entityDTO, entityDescription));
            return toSuccessResponse(singleObjectResponse);

        } catch (Exception e) {
            log.error(String.format(FAILED_GET_RECORD_LIST_MESSAGE, postBody), e);
            return toErrorResponse(e);
        }
    }

    @POST
    @Path("/get_record_by_sn")
    @Produces("application/json")
    @Consumes("application/json")
    public Response getRecordByShortName(Map<String, Object> postBody) {
        try {
            if (postBody == null || postBody.isEmpty()) {
                return Response.ok().build();
            }
            postBody = CommonUtils.toSystemCaseMap(postBody);
            String tableName = CastUtils.getStringValue(postBody.get(TABLE_NAME_FIELD));
            // The short name is read from the "sn" key and converted to a string by CastUtils.
            String shortName = CastUtils.getStringValue(postBody.get("sn"));

            if (tableName == null) {
                throw new IllegalArgumentException(TABLE_NAME_REQUIRED_MESSAGE);
            }
            if (shortName == null) {
                throw new IllegalArgumentException("Please provide 'sn' field");
            }

            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);

            SimpleQuery simpleQuery = QueryUtils.select()
                    .from(entityDescription)
                    .whereShortName(shortName)
                    .andWhere(EntityAccess.getRestrictionQueryOrThrowException(entityDescription));

            appendWorkspaceQuery(entityDescription, simpleQuery); //add workspace_id filter query if required

            EntityDTO entityDTO = simpleQuery.getRecord();

            // Access restriction and workspace filter both narrow the query, so a record outside
            // the user's reach looks the same as one that doesn't exist.
            if (entityDTO == null) {
                throw new NotFoundException("EntityDTO with shortname = " + shortName + " in tablename = " + tableName + " not found");
            }

            SingleObjectResponse singleObjectResponse = new SingleObjectResponse(entityDescription);
            singleObjectResponse.setContents(Server2ClientConverter.toClientDTO(entityDTO, entityDescription));
            return toSuccessResponse(singleObjectResponse);

        } catch (Exception e) {
            log.error(String.format(FAILED_GET_RECORD_LIST_MESSAGE, postBody), e);
            return toErrorResponse(e);
        }
    }

    @POST
    @Path("/get_record_list")
    @Produces("application/json")
    @Consumes("application/json")
    public Response getRecordList(Map<String, Object> postBody) {
        try {
            if (postBody == null || postBody.isEmpty()) {
                return Response.ok().build();
            }
            postBody = CommonUtils.toSystemCaseMap(postBody);
            String tableName = CastUtils.getStringValue(postBody.get(TABLE_NAME_FIELD));
            // The client's condition goes verbatim into where, and the access restriction and
            // workspace filter are ANDed onto it.
            String whereQuery = CastUtils.getStringValue(postBody.get("wherequery"));

            if (tableName == null) {
                throw new IllegalArgumentException(TABLE_NAME_REQUIRED_MESSAGE);
            }
            if (whereQuery == null) {
                throw new IllegalArgumentException("Please provide 'wherequery' field");
            }

            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);

            SimpleQuery simpleQuery = QueryUtils.select()
                    .from(entityDescription)
                    .where(whereQuery)
                    .andWhere(EntityAccess.getRestrictionQueryOrThrowException(entityDescription));

            appendWorkspaceQuery(entityDescription, simpleQuery); //add workspace_id filter query if required

            // Records are read with the DEFAULT_DISPLAY query type and converted as a list for
            // ListRecordResponse.
            List<EntityDTO> entityList = simpleQuery.getRecordList(QueryType.DEFAULT_DISPLAY);

            ListRecordResponse listRecordResponse = new ListRecordResponse(entityDescription);
            listRecordResponse.setContents(Server2ClientConverter.toClientDTO(entityList, entityDescription));
            return toSuccessResponse(listRecordResponse);

        } catch (Exception e) {
            log.error(String.format(FAILED_GET_RECORD_LIST_MESSAGE, postBody), e);
            return toErrorResponse(e);
        }
    }

    /**
     * Exports the record built from the request body using the given template.
     *
     * @param tableName       table name.
     * @param docTemplateName template name.
     * @return AttachmentFile object
     */
    @POST
    @Path("/get_export_record/{tableName}/template/{docTemplateName}")
    @Produces("application/json")
    @Consumes("application/json")
    public Object getExportRecord(Map<String, Object> postBody, @PathParam("tableName") String tableName, @PathParam("docTemplateName") String docTemplateName) {
        try {
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            EntityDTO entityDTO = Client2ServerConverter.toEntityDTO(entityDescription, postBody);
            // The file name and the file bytes are both derived from the same DTO and template, so
            // they stay consistent.
            String fileName = ExportUtils.getFilenameWithExtension(entityDTO, docTemplateName);
            byte[] fileData = ExportUtils.getExportFileData(entityDTO, docTemplateName);
            // The export is logged before the file is returned, using the display settings id of
            // the entity type's DETAILS view.
            ExportUtils.logExport(fileName, fileData,
                    SystemUtils.getDisplaySettingsIdByEntityTypeId(entityDTO.getEntityTypeId(), ViewType.DETAILS));
            return new AttachmentFile(fileName, fileData);
        } catch (Exception e) {
            log.error("Failed export record for tableName=" + tableName + " with template=" + docTemplateName + ": " + ExceptionUtils.getCauseMessage(e), e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("/is_in_access_group/{accessGroupIdOrName}")
    @Produces("application/json")
    public Response isInAccessGroup(@PathParam("accessGroupIdOrName") String accessGroupIdOrName) {
        try {
            SingleObjectResponse singleObjectResponse = new SingleObjectResponse();
            // The check is made for whichever user the request context holds, with the path
            // segment passed through as an id or a name.
            Map<String, Object> resultMap = Collections.singletonMap(RESULT_FIELD, ContextUtils.getCurrentUser().isInAccessGroup(accessGroupIdOrName));
            singleObjectResponse.setContents(resultMap);
            return toSuccessResponse(singleObjectResponse);
        } catch (Exception e) {
            log.error("Failed to check current user is_in_access_group: " + accessGroupIdOrName, e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("/get_role_shortname/{roleId}")
    @Produces("application/json")
    public Response getRoleShortName(@PathParam("roleId") int roleId) {
        try {
            SingleObjectResponse singleObjectResponse = new SingleObjectResponse();
            Role role = CacheManager.getInstance().getRole(roleId);
            Map<String, Object> resultMap = Collections.singletonMap(RESULT_FIELD, role.getShortName());
            singleObjectResponse.setContents(resultMap);
            return toSuccessResponse(singleObjectResponse);
        } catch (Exception e) {
            log.error("Failed to get_role_shortname: " + roleId, e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("/get_access_groups")
    @Produces("application/json")
    public Response getAccessGroups() {
        try {
            SingleObjectResponse singleObjectResponse = new SingleObjectResponse();
            // Returns the current user's groups as a single "result" value, in whatever collection
            // getUserGroups supplies.
            Map<String, Object> resultMap = Collections.singletonMap(RESULT_FIELD, ContextUtils.getCurrentUser().getUserGroups());
            singleObjectResponse.setContents(resultMap);
            return toSuccessResponse(singleObjectResponse);
        } catch (Exception e) {
            log.error("Failed to getAccessGroups", e);
            return toErrorResponse(e);
        }
    }

    @GET
    @Path("/get_display_value/{tableName}/{fieldName}/{fieldValue}")
    @Produces("application/json")
    public Response getDisplayValue(@PathParam("tableName") String tableName,
                                    @PathParam("fieldName") String fieldName,
                                    @PathParam("fieldValue") String fieldValue) {
        try {
            SingleObjectResponse singleObjectResponse = new SingleObjectResponse();
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            // An unknown field name throws here and becomes an error response instead of a null
            // result.
            EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
            FieldFormat fieldFormat = CacheManager.getInstance().getFieldFormat(entityField.getFieldFormatId());
            // The raw path value is resolved to its display form by the field's format from the
            // cache.
            Map<String, Object> resultMap = Collections.singletonMap(RESULT_FIELD, fieldFormat.getLookupValueDisplay(fieldValue));
            singleObjectResponse.setContents(resultMap);
            return toSuccessResponse(singleObjectResponse);
        } catch (Exception e) {
            log.error("Failed to get_display_value for tableName " + tableName + " fieldName" + fieldName + ", fieldValue=" + fieldValue, e);
            return toErrorResponse(e);
        }
    }

    /**
     * Binds the current workspace id as the named parameter _ws_id. Tables without a workspace id
     * field are left unfiltered.
     */
    private void appendWorkspaceQuery(EntityDescription entityDescription, SimpleQuery simpleQuery) {
        if (entityDescription.hasField(FieldNameConstants.WORKSPACE_ID)) {
            simpleQuery
                    .andWhere(FieldNameConstants.WORKSPACE_ID + "=:_ws_id").bind("_ws_id", ContextUtils.getWorkspaceId());
        }
    }
}
