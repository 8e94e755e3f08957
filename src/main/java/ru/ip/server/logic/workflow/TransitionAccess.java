/*
 * Represents one access rule on a workflow transition: who may act and how many votes are needed.
 * The target is a fixed user or access group, or one calculated from an entity by code or by a
 * field. setContents resolves the target id from a short name or a stored id, then reads the
 * approval strategy and calculation settings. Callers can resolve the target for an entity, check
 * whether a user belongs to it, or count stored votes to get an AuthorizationStatus. Entity-based
 * overloads resolve the target id first and then delegate to the id-based overloads, which do the
 * vote counting.
 */
package ru.ip.server.logic.workflow;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.access.AccessCalculationType;
import ru.ip.server.access.AccessCalculationUtils;
import ru.ip.server.access.AccessGroup;
import ru.ip.server.access.AccessObjectType;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.javainterpreter.CodeNormalizationUtils;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class TransitionAccess {
    /**
     * Its named parameters are bound in getVoteCount. A vote matches on entity type, entity, this
     * transition, and the voter's kind and id.
     */
    public static final String VOTE_QUERY = "entityTypeId=:_et_id AND entityId=:_e_id AND transitionId=:_t_id AND accessObject=:_access_obj AND accessObjectId=:_access_obj_id";

    private static final Log log = Log.getLogger(TransitionAccess.class.getName());
    private Integer           transitionAccessId;
    private Integer           transitionId;

    /**
     * Read from the TRANSITIONSTRATEGRY field; it decides how many group votes count as
     * authorized.
     */
    private TransitionStrategy approvalStrategy;

    private AccessObjectType accessObject;
    private Integer          accessObjectId;

    /**
     * Used when calculationType is CODE; fieldName is used when it is FIELD.
     */
    private String                 accessCalculation;
    private AccessCalculationType calculationType;
    private String                 fieldName;

    public TransitionAccess(EntityDTO entity) {
        setContents(entity);
    }

    public Integer getTransitionAccessId() {
        return transitionAccessId;
    }

    public Integer getTransitionId() {
        return transitionId;
    }

    /**
     * A fixed group returns its stored id. A calculated group evaluates either code or a field
     * against entityDTO, with the entry label as context. Other kinds are logged and give null.
     */
    public Integer getAccessGroupId(EntityDTO entityDTO) {
        if (accessObject == AccessObjectType.ACCESS_GROUP) {
            return accessObjectId;
        } else if (accessObject == AccessObjectType.CALCULATED_ACCESS_GROUP) {
            if (AccessCalculationType.CODE.equals(calculationType)) {
                return AccessCalculationUtils
                        .evaluateCalculatedAccessGroup(accessCalculation, entityDTO, getAccessSettingsInfo());
            } else if (AccessCalculationType.FIELD.equals(calculationType)) {
                return AccessCalculationUtils
                        .evaluateFieldNameBasedAccessGroup(fieldName, entityDTO, getAccessSettingsInfo());
            }
        } else {
            log.info("!!!!!! AccessObject Type " + accessObject.getName() + " is not an AccessGroup type");
        }
        return null;
    }

    public AccessObjectType getAccessObject() {
        return accessObject;
    }

    public Integer getAccessObjectId() {
        return accessObjectId;
    }

    /**
     * Resolves the target id for both users and groups: fixed ids are returned as stored, and
     * calculated ones are evaluated against entityDTO. Any other kind gives null.
     */
    public Integer getAccessObjectId(EntityDTO entityDTO) {

        if (this.accessObject == AccessObjectType.ACCESS_GROUP || this.accessObject == AccessObjectType.USER) {
            return accessObjectId;
        }
        else if (AccessObjectType.CALCULATED_USER.equals(this.accessObject)) {
            return getAccessUserId(entityDTO);
        } else if (AccessObjectType.CALCULATED_ACCESS_GROUP.equals(this.accessObject)) {
            return getAccessGroupId(entityDTO);
        } else {
            return null;
        }
    }

    /**
     * Resolves users only; group-type entries give null.
     */
    public Integer getAccessUserId(EntityDTO entityDTO) {
        if (accessObject == AccessObjectType.USER) {
            return accessObjectId;
        } else if (accessObject == AccessObjectType.CALCULATED_USER) {
            if (AccessCalculationType.CODE.equals(calculationType)) {
                return AccessCalculationUtils.evaluateCalculatedUser(accessCalculation, entityDTO, getAccessSettingsInfo());
            } else if (AccessCalculationType.FIELD.equals(calculationType)) {
                return AccessCalculationUtils.evaluateFieldNameBasedUser(fieldName, entityDTO, getAccessSettingsInfo());
            }
        }
        return null;
    }

    /**
     * For groups, a null or empty resolved id means no access, and an id not found in the cache
     * throws LocalizedValidationException. Otherwise membership is checked on the cached group.
     * For users, the resolved id must equal userId.
     */
    public Boolean isAccessibleForUser(EntityDTO entity, Integer userId) {
        if (accessObject == AccessObjectType.ACCESS_GROUP || accessObject == AccessObjectType.CALCULATED_ACCESS_GROUP) {

            Integer accessGroupId = getAccessGroupId(entity);
            if (CommonUtils.isEmpty(accessGroupId)) {
                log.info("isAccessibleForUser: accessGroupId: " + accessGroupId);
                return false;
            }

            AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(accessGroupId);
            if (null == accessGroup) {
                throw new LocalizedValidationException("AccessGroup.notFound", accessGroupId);
            }
            return accessGroup.hasUser(userId);
        } else if (accessObject == AccessObjectType.USER || accessObject == AccessObjectType.CALCULATED_USER) {
            return CommonUtils.isSame(userId, getAccessUserId(entity));
        } else {
            return false;
        }
    }

    /**
     * Dispatches by kind to the user or group check. Any other kind gives PENDING, so it neither
     * authorizes nor skips.
     */
    public AuthorizationStatus getAuthorizationStatus(EntityDTO entity) {
        if (accessObject == AccessObjectType.USER || accessObject == AccessObjectType.CALCULATED_USER) {
            return getUserAuthorizationStatus(entity);
        }
        else if (accessObject == AccessObjectType.ACCESS_GROUP || accessObject == AccessObjectType.CALCULATED_ACCESS_GROUP) {
            return getAccessGroupAuthorizationStatus(entity);
        }
        else {
            // if accessObject type has been set to something else other than USER or ACCESSGROUP
            return AuthorizationStatus.PENDING;
        }

    }


    /**
     * Same dispatch, but for a target id that has already been resolved.
     */
    public AuthorizationStatus getAuthorizationStatus(Integer accessObjectId, Integer entityTypeId, Integer entityId) {
        if (accessObject == AccessObjectType.USER || accessObject == AccessObjectType.CALCULATED_USER) {
            return getUserAuthorizationStatus(accessObjectId, entityTypeId ,entityId);
        }
        else if (accessObject == AccessObjectType.ACCESS_GROUP || accessObject == AccessObjectType.CALCULATED_ACCESS_GROUP) {
            return getAccessGroupAuthorizationStatus(accessObjectId, entityTypeId ,entityId);
        }
        else {
            // if accessObject type has been set to something else other than USER or ACCESSGROUP
            return AuthorizationStatus.PENDING;
        }

    }

    /**
     * Resolves the group for the entity, then counts votes for that entity's type and id.
     */
    public AuthorizationStatus getAccessGroupAuthorizationStatus(EntityDTO entity) {
        Integer accessGroupId = getAccessGroupId(entity);

        return getAccessGroupAuthorizationStatus(accessGroupId, entity.getEntityTypeId(), entity.getId());
    }

    /**
     * Gives SKIP when no group id is given; a group id not found in the cache throws
     * LocalizedValidationException.
     */
    public AuthorizationStatus getAccessGroupAuthorizationStatus(Integer accessGroupId, Integer entityTypeId, Integer entityId) {
        if (accessGroupId == null) {
            return AuthorizationStatus.SKIP;
        }

        AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(accessGroupId);
        if (null == accessGroup) {
            throw new LocalizedValidationException("AccessGroup.notFound", accessGroupId);
        }
        Integer groupSize = accessGroup.size();

        // An empty group skips this entry before any strategy is applied.
        if (groupSize == 0) {
            return AuthorizationStatus.SKIP;
        }
        Integer voteCount = getVoteCount(entityTypeId, entityId, AccessObjectType.ACCESS_GROUP, accessGroupId);

        if (approvalStrategy == TransitionStrategy.ANY && voteCount > 0) {
            return AuthorizationStatus.AUTHORIZED;
        } else if (approvalStrategy == TransitionStrategy.MAJORITY && voteCount > 0 && voteCount * 2 >= groupSize) {
            return AuthorizationStatus.AUTHORIZED;
        } else if (approvalStrategy == TransitionStrategy.ALL && groupSize.equals(voteCount)) {
            return AuthorizationStatus.AUTHORIZED;
        }

        return AuthorizationStatus.PENDING;
    }


    public AuthorizationStatus getUserAuthorizationStatus(EntityDTO entity) {
        Integer userId = getAccessUserId(entity);

        return getUserAuthorizationStatus(userId, entity.getEntityTypeId(), entity.getId());
    }


    /**
     * A single vote from the user authorizes; the approval strategy is not used for users. A user
     * id that resolves to null gives SKIP.
     */
    public AuthorizationStatus getUserAuthorizationStatus(Integer userId, Integer entityTypeId, Integer entityId) {
        if (userId == null) {
            return AuthorizationStatus.SKIP;
        }
        Integer voteCount = getVoteCount(entityTypeId, entityId, AccessObjectType.USER, userId);
        return voteCount > 0 ? AuthorizationStatus.AUTHORIZED : AuthorizationStatus.PENDING;
    }

    /**
     * The kind is matched by its name in lower case. Callers pass ACCESS_GROUP or USER even for
     * calculated entries, so votes are keyed by the resolved id, not by how that id was found.
     */
    private Integer getVoteCount(Integer entityTypeId, Integer entityId, AccessObjectType accessObjectType, Integer accessObjectId) {
        return QueryUtils.select().from(EntityNameConstants.ENTITYTRANSITIONVOTE)
                .where(VOTE_QUERY)
                .bind("_et_id", entityTypeId)
                .bind("_e_id", entityId)
                .bind("_t_id", transitionId)
                .bind("_access_obj", accessObjectType.getName().toLowerCase())
                .bind("_access_obj_id", accessObjectId)
                .getCount();
    }

    private void setContents(EntityDTO transitionAccessDTO) {
        if (null == transitionAccessDTO || transitionAccessDTO.isEmpty()) {
            throw new IllegalArgumentException("WorkFlowTransitionAccess is NULL");
        }

        // The id comes from the record key; the other fields are read by the names written here,
        // including the upper-case TRANSITIONID.
        transitionAccessId = transitionAccessDTO.getKeyValue();
        transitionId = transitionAccessDTO.getAsInteger("TRANSITIONID");
        accessObject = AccessObjectType.fromString(transitionAccessDTO.getAsString("accessObject"));
        // A short name in accessObjectSn takes precedence over accessObjectId.
        if (!transitionAccessDTO.isFieldEmpty("accessObjectSn")) {
            if (accessObject == AccessObjectType.ACCESS_GROUP || accessObject == AccessObjectType.CALCULATED_ACCESS_GROUP) {
                // A group short name that cannot be resolved is logged and leaves the target null,
                // so construction does not fail.
                try {
                    AccessGroup accessGroup = CacheManager.getInstance().getAccessGroup(transitionAccessDTO.getAsString("accessObjectSn"));
                    accessObjectId = accessGroup.getAccessGroupId();
                } catch (Exception e) {
                    log.error("TransitionAccess " + transitionAccessId + ": AccessGroup with shortName='" + transitionAccessDTO
                            .getAsString("accessObjectSn") + "' not found");
                    accessObjectId = null;
                }
            }
            else {
                // Every non-group kind, including a calculated user, resolves the short name as a
                // user. If no user is found, accessObjectId stays null.
                EntityDTO userDTO = QueryUtils.getRecordByShortName(EntityNameConstants.USER, transitionAccessDTO.getAsString("accessObjectSn"));
                if (null != userDTO) {
                    accessObjectId = userDTO.getKeyValue();
                }
            }
        } else {
            accessObjectId = transitionAccessDTO.getAsInteger("accessObjectId");
        }
        approvalStrategy = TransitionStrategy.fromString(transitionAccessDTO
                .getAsString("TRANSITIONSTRATEGRY"));

        // The calculation text is normalized once here, before any evaluation uses it.
        accessCalculation = CodeNormalizationUtils.normalizeAccessCalculation(
            transitionAccessDTO.getAsString("accessCalculation"));

        // An empty parse result falls back to CODE.
        calculationType = CommonUtils.emptySub(
            AccessCalculationType.fromString(transitionAccessDTO.getAsString("calculationType")),
            AccessCalculationType.CODE);

        fieldName = transitionAccessDTO.getAsString("fieldName");
    }

    public TransitionStrategy getApprovalStrategy() {
        return approvalStrategy;
    }

    @Override
    public String toString() {
        return "TransitionAccess [transitionAccessId=" + transitionAccessId + ", transitionId=" + transitionId
                + ", approvalStrategy=" + approvalStrategy + ", accessObject=" + accessObject + ", accessObjectId="
                + accessObjectId + "]";
    }

    /**
     * Handles null: an entry whose kind did not parse is neither a group nor a user.
     */
    public Boolean isGroup() {
        return accessObject != null &&
                (accessObject == AccessObjectType.ACCESS_GROUP ||
                    accessObject == AccessObjectType.CALCULATED_ACCESS_GROUP);
    }


    public Boolean isUser() {
        return accessObject != null &&
                (accessObject == AccessObjectType.USER ||
                    accessObject == AccessObjectType.CALCULATED_USER);
    }

    /**
     * Context label passed to the calculation helpers, e.g. "TransitionAccess#7" for entry 7.
     */
    private String getAccessSettingsInfo() {
        return "TransitionAccess#" + transitionAccessId;
    }

}
