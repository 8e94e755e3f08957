/*
 * Endpoints under /v2/comments/ read, create, edit and reply to records of the comment entity.
 * getComments rebuilds the parent record from client fields with Client2ServerConverter and picks
 * one filter. It uses the field format's lookup query resolved against that parent, else the
 * active comments attached to the parent's id, else a condition matching nothing. The write
 * endpoints check their input, then either delegate to CommentUtils.addComment or update the
 * loaded comment row directly. Every endpoint prints any exception and answers through the
 * inherited toErrorResponse.
 */
package ru.ip.server.rest.v2;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.SimpleQuery;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.CommentDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.rest.v2.request.DisplayDataRequest;
import ru.ip.server.rest.v2.request.SingleRecordRequest;
import ru.ip.server.rest.v2.response.BaseServerResponse;
import ru.ip.server.rest.v2.response.ListObjectResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommentUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

@Path("/v2/comments/")
public class CommentRestController implements ApiV2RestController {

    /**
     * Get Comments.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/get/{fieldName}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response getComments(@PathParam("fieldName") String fieldName, DisplayDataRequest request) {
        try {

            // The parent table comes from the request body, while the comment field comes from the
            // path.
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(request.getParentTableName());
            // A field name the parent table lacks throws here, before the parent record is built.
            EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);

            //build parent record from ParentFields
            EntityDTO parentRecord = Client2ServerConverter.toEntityDTO(entityDescription, request.getParentFields());

            // The field format decides which comments belong to the field.
            FieldFormat fieldFormat = entityField.getFieldFormat();

            // whole records: a comment read with a field list has no entity, so it loses its id
            SimpleQuery query = QueryUtils.select()
                    .from(EntityNameConstants.COMMENT_NAME);

            // The lookup query wins even when the parent has an id. Its variables are filled by
            // JavaInterpreter from the parent record, including unsaved client values.
            if (fieldFormat.getLookupQuery() != null) { //use lookup query of the field format
                query.where(JavaInterpreter.resolveQueryVars(fieldFormat.getLookupQuery(), parentRecord));
            } else if (parentRecord.getId() != null) { //use current record
                // Matches only active comments of this entity type and record id, both bound as
                // named parameters.
                query.where("isActive=1 and entityTypeId=:etypeid and entityId=:eid")
                        .bind("etypeid", entityDescription.getEntityTypeId())
                        .bind("eid", parentRecord.getId());
            } else {
                // An always-false condition makes the endpoint return an empty list instead of an
                // error.
                query.where("0=1");
            }

            // Each comment row is wrapped in a CommentDTO before being sent.
            List<CommentDTO> commentDTOList = query.getRecordList().stream().map(CommentDTO::new).collect(Collectors.toList());

            ListObjectResponse listObjectResponse = new ListObjectResponse();
            listObjectResponse.setContents(commentDTOList);
            return toSuccessResponse(listObjectResponse);

        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            return toErrorResponse(e);
        }
    }

    /**
     * Save new Comment.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/create")
    @Consumes("application/json")
    @Produces("application/json")
    public Response addComment(SingleRecordRequest request) {
        try {
            // An empty fields map is rejected the same way as a missing one.
            if (CommonUtils.isEmpty(request.getFields())) {
                throw new IllegalArgumentException("fields can't be null");
            }
            Map<String, Object> commentFields = CommonUtils.toSystemCaseMap(request.getFields());
            // Keys are read in normalized form, so "entityTypeId" from the client is found as
            // "entitytypeid".
            Integer entityTypeId = CastUtils.getIntegerValue(commentFields.get("entitytypeid"));
            Integer entityId = CastUtils.getIntegerValue(commentFields.get("entityid"));
            if (entityTypeId == null || entityId == null) {
                throw new IllegalArgumentException("entitytypeid and entityid can't be null");
            }
            // The full normalized map is handed over, so any other comment fields reach
            // CommentUtils as well.
            CommentUtils.addComment(entityTypeId, entityId, commentFields);
            return toSuccessResponse(new BaseServerResponse());
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            return toErrorResponse(e);
        }
    }

    /**
     * Update Comment.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/update/{commentId}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response addComment(@PathParam("commentId") Integer commentId, SingleRecordRequest request) {
        try {
            if (commentId == null) {
                throw new IllegalArgumentException("please provide commentId to update /comments/update/<commentId>");
            }
            if (CommonUtils.isEmpty(request.getFields())) {
                throw new IllegalArgumentException("fields can't be null");
            }
            String newComment = CastUtils.getStringValue(request.getFields().get("comment"));
            if (CommonUtils.isEmpty(newComment)) {
                throw new IllegalArgumentException("please provide new comment");
            }
            // The comment row is loaded by id alone.
            EntityDTO commentDTO = QueryUtils.select().from(EntityNameConstants.COMMENT_NAME).whereId(commentId).getRecord();
            if (CommonUtils.isEmpty(commentDTO)) {
                throw new IllegalArgumentException("comment record with commentId=" + commentId + " not found");
            }
            // Only the comment text changes; doUpdate then writes the row.
            commentDTO.set("comment", newComment);
            commentDTO.doUpdate();
            return toSuccessResponse(new BaseServerResponse());
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            return toErrorResponse(e);
        }
    }

    /**
     * Reply to Comment.
     */
    @POST
    @GZIP
    @NoCache
    @Path("/reply/{commentId}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response reply(@PathParam("commentId") Integer commentId, SingleRecordRequest request) {
        try {
            if (commentId == null) {
                throw new IllegalArgumentException("please provide commentId to reply /comments/reply/<commentId>");
            }
            if (CommonUtils.isEmpty(request.getFields())) {
                throw new IllegalArgumentException("fields can't be null");
            }
            // The parent comment is read first because the reply takes its entity type and entity
            // id from it.
            EntityDTO parentComment = QueryUtils.getRecordById(EntityNameConstants.COMMENT_NAME, commentId);
            if (CommonUtils.isEmpty(parentComment)) {
                throw new IllegalArgumentException("Comment with id=" + commentId + " not found.");
            }
            Map<String, Object> commentFields = CommonUtils.toSystemCaseMap(request.getFields());
            String replyComment = CastUtils.getStringValue(commentFields.get("comment"));
            if (CommonUtils.isEmpty(replyComment)) {
                throw new IllegalArgumentException("comment field can't be null. fields.comment");
            }
            // Entity fields sent by the client are ignored. The reply is attached to the parent
            // comment's record and linked to commentId.
            CommentUtils.addComment(parentComment.getAsInteger("entitytypeid"), parentComment.getAsInteger("entityid"), replyComment, commentId);
            return toSuccessResponse(new BaseServerResponse());
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            return toErrorResponse(e);
        }
    }

}
