/*
 * Adds or removes one attachment in a multiple-attachment field of an entity record, through two
 * POST endpoints under /v2/attachments. Both endpoints parse the JSON body with
 * map2EntityAttachment into an EntityAttachmentDTO of entity type id, record id, field id and
 * attachment id. They then call EntityAttachment and wrap a "result" string in a
 * SingleObjectResponse. Validation failures throw IllegalArgumentException, which toErrorResponse
 * turns into 400.
 */
package ru.ip.server.rest.v2;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityAttachment;
import ru.ip.server.entity.EntityAttachmentDTO;
import ru.ip.server.rest.v2.response.SingleObjectResponse;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

@Path("/v2/attachments")
public class AttachmentController  implements ApiV2RestController {
    public AttachmentController() {
    }
    @Path("/add_multiple_item")
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response addEntityAttachment(Map<String, Object> paramMap) {
        try {
            EntityAttachmentDTO entityAttachmentDTO = this.map2EntityAttachment(paramMap);
            // The result of adding is not checked, so a success always reports "OK".
            EntityAttachment.addAttachment(entityAttachmentDTO.getEntityTypeId(), entityAttachmentDTO.getEntityId(), entityAttachmentDTO.getEntityFieldId(), entityAttachmentDTO.getAttachmentId());
            SingleObjectResponse response = new SingleObjectResponse();
            response.setContents(Collections.singletonMap("result", "OK"));
            return this.toSuccessResponse(response);
        } catch (Exception e) {
            return this.toErrorResponse(e);
        }
    }

    @Path("/remove_multiple_item")
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response removeEntityAttachment(Map<String, Object> paramMap) {
        try {
            EntityAttachmentDTO entityAttachmentDTO = this.map2EntityAttachment(paramMap);
            Boolean result = EntityAttachment.removeAttachment(entityAttachmentDTO.getEntityTypeId(), entityAttachmentDTO.getEntityId(), entityAttachmentDTO.getEntityFieldId(), entityAttachmentDTO.getAttachmentId());
            // A missing attachment is not an error: the call still answers 200, with
            // "ITEM_NOT_FOUND" as the result.
            String strResult = result ? "OK" : "ITEM_NOT_FOUND";
            SingleObjectResponse response = new SingleObjectResponse();
            response.setContents(Collections.singletonMap("result", strResult));
            return this.toSuccessResponse(response);
        } catch (Exception e) {
            return this.toErrorResponse(e);
        }
    }

    /**
     * Turns the request body into the ids needed for an attachment change. The entity may be named
     * by entityTypeId or by tableName; entityId, fieldName and attachId are all required. Any
     * missing piece raises IllegalArgumentException.
     */
    private EntityAttachmentDTO map2EntityAttachment(Map<String, Object> paramMap) {
        if (CommonUtils.isEmpty(paramMap)) {
            throw new IllegalArgumentException("Request body is empty. Please provide entityTypeId, entityId, fieldName, attachId fields. Example: {\"entityTypeId\":123, \"entityId\":456, \"attachId\":789, \"fieldName\":\"multipleAttachFieldName\"}");
        } else {
            // Keys and lookup names both pass through the system case conversion, so
            // "entityTypeId" and "ENTITYTYPEID" in the body are compared in the same case.
            paramMap = CommonUtils.toSystemCaseMap(paramMap);
            Integer entityTypeId = CastUtils.getIntegerValue(paramMap.get(CommonUtils.toSystemCase("entityTypeId")));
            String tableName = CastUtils.getStringValue(paramMap.get(CommonUtils.toSystemCase("tableName")));
            Integer entityId = CastUtils.getIntegerValue(paramMap.get(CommonUtils.toSystemCase("entityId")));
            Integer attachId = CastUtils.getIntegerValue(paramMap.get(CommonUtils.toSystemCase("attachId")));
            String fieldName = CastUtils.getStringValue(paramMap.get(CommonUtils.toSystemCase("fieldName")));
            EntityDescription entityDescription;
            // entityTypeId wins whenever it is present; tableName is read only when the type id is
            // absent.
            if (entityTypeId != null) {
                entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
            } else {
                if (CommonUtils.isEmpty(tableName)) {
                    throw new IllegalArgumentException("please provide entityTypeId or tableName field");
                }

                entityDescription = CacheManager.getInstance().getEntityDescription(tableName);
            }

            // The entity is resolved before these checks run, so an unknown type or table fails
            // before any missing-field error is reported.
            if (entityId == null) {
                throw new IllegalArgumentException("entityId field can't be null");
            } else if (fieldName == null) {
                throw new IllegalArgumentException("fieldName field can't be null");
            } else if (attachId == null) {
                throw new IllegalArgumentException("attachId field can't be null");
            } else {
                // The field must exist on the resolved entity, or the lookup throws.
                EntityField entityField = entityDescription.getEntityFieldOrThrowException(fieldName);
                // The type id comes from the resolved field, not from the request. For example,
                // {"tableName":"t","entityId":456,"attachId":789,"fieldName":"f"} gives the
                // field's type id, 456, the field's id and 789.
                return new EntityAttachmentDTO(entityField.getEntityTypeId(), entityId, entityField.getEntityFieldId(), attachId);
            }
        }
    }
}
