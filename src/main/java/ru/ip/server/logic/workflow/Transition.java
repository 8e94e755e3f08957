/*
 * Holds one workflow transition record: its from and to steps, condition, type, strategy, display
 * data, and optional timing and lookup settings. Building it also loads the transition's active
 * access entries as TransitionAccess objects, and getAccessGroupIds evaluates those entries
 * against a given entity. The getHas methods answer summary questions; two of them query the
 * database or the cache on every call instead of using loaded state. Jackson annotations keep the
 * condition, calculation and lookup expressions out of serialized output.
 */
package ru.ip.server.logic.workflow;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class Transition {

    private Integer           transitionId;
    private String            internalName;
    private Boolean           isActive;
    private String            shortName;
    private Integer           fromStepId;
    private Integer           toStepId;
    private String            condition;
    private TransitionType    type;
    private TransitionStrategy strategy;
    private String            displayName;
    /**
     * Filled once by setContents from the active access records, and returned as the same list by
     * getAccessList.
     */
    private final List<TransitionAccess> accessList = new ArrayList<>();

    private Integer workflowId;
    private String  timeCalculation;
    private String  lookupEntity;
    private String  lookupQuery;
    private String  lookupCondition;
    private boolean processIfRecordsNotFound = false;

    public Transition(EntityDTO transition) {
        setContents(transition);
    }

    public Transition(Integer transitionId) {
        this.transitionId = transitionId;
        // Rejects ids that have no record; setContents then sets transitionId again from the
        // record itself.
        EntityDTO transitionDTO = QueryUtils.select().from(EntityNameConstants.WORKFLOWTRANSITION)
                .whereId(this.transitionId).getRecord();
        if (transitionDTO.isEmpty()) {
            throw new IllegalArgumentException("WorkFlowTransition with workflowTransitionId=" + transitionId
                    + " not found.");
        }
        setContents(transitionDTO);
    }

    /**
     * Collects group ids from group-type entries only, and evaluates calculated groups against
     * entityDTO. The set removes duplicates and does not keep order. A calculated group that
     * resolves to null adds a null element.
     */
    public Collection<Integer> getAccessGroupIds(EntityDTO entityDTO) {
        Set<Integer> aIds = new HashSet<>();
        for (TransitionAccess ta : accessList) {
            if (ta.isGroup()) {
                aIds.add(ta.getAccessGroupId(entityDTO));
            }
        }
        return aIds;
    }

    @JsonIgnore
    public List<TransitionAccess> getAccessList() {
        return accessList;
    }

    @JsonIgnore
    public String getCondition() {
        return condition;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getFromStepId() {
        return fromStepId;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getShortName() {
        return shortName;
    }

    public Boolean getIsActive() {
        return isActive;
    }

    public TransitionStrategy getStrategy() {
        return strategy;
    }

    @JsonIgnore
    public String getTag() {
        // Label that combines name and id, e.g. display name Approve with id 12 gives "Approve
        // (12)".
        return displayName + " (" + transitionId + ")";
    }

    public Integer getToStepId() {
        return toStepId;
    }

    public Integer getTransitionId() {
        return transitionId;
    }

    public Integer getWorkflowId() {
        return workflowId;
    }

    public TransitionType getType() {
        return type;
    }

    @JsonIgnore
    public String getTimeCalculation() {
        return timeCalculation;
    }

    public String getLookupEntity() {
        return lookupEntity;
    }

    @JsonIgnore
    public String getLookupQuery() {
        return lookupQuery;
    }

    @JsonIgnore
    public String getLookupCondition() {
        return lookupCondition;
    }

    public boolean isProcessIfRecordsNotFound() {
        return processIfRecordsNotFound;
    }

    /**
     * True when at least one active access entry was loaded.
     */
    public boolean getHasAccessList() {
        return !CommonUtils.isEmpty(accessList);
    }

    /**
     * Runs a database existence query on every call, looking for active notifications bound to
     * this transition.
     */
    public boolean getHasNotifications() {
        return QueryUtils.select().from(EntityNameConstants.ENTITYNOTIFICATION).where("transitionId=:_t_id and isActive=1")
                .bind("_t_id",transitionId).isExist();
    }

    /**
     * Asks the cache twice, first with the flag false and then with it true, and returns true if
     * either lookup is non-empty.
     */
    public boolean getHasRules() {
        return !CommonUtils.isEmpty(CacheManager.getInstance().getTransitionRule(transitionId, false))
                || !CommonUtils.isEmpty(CacheManager.getInstance().getTransitionRule(transitionId,true));
    }

    public boolean getHasCondition() {
        // An empty condition, or the literal true in any letter case, counts as no condition:
        // "TRUE" gives false, while "amount > 0" gives true.
        return !CommonUtils.isEmpty(condition) && !"true".equalsIgnoreCase(condition);
    }

    private void setContents(EntityDTO transition) {
        if (null == transition || transition.isEmpty()) {
            throw new IllegalArgumentException("WorkFlowTransition is NULL");
        }

        transitionId  = transition.getId();
        isActive = transition.isActive();
        shortName = transition.getShortName();
        // When internalName is empty, shortName is used instead.
        internalName = CommonUtils.emptySub(transition.getAsString("internalName"), shortName);
        fromStepId = transition.getAsInteger("fromStepId");
        toStepId = transition.getAsInteger("toStepId");
        condition = transition.getAsString("transitionCondition");
        type = TransitionType.fromString(transition.getAsString("transitionType"));
        strategy = TransitionStrategy.fromString(transition.getAsString("transitionStrategy"));
        displayName = transition.getAsString(FieldNameConstants.DISPLAY_NAME);
        workflowId = transition.getAsInteger("workflowId");

        timeCalculation = transition.getAsString("timeCalculation");
        lookupEntity = transition.getAsString("lookupEntity");
        lookupQuery = transition.getAsString("lookupQuery");
        lookupCondition = transition.getAsString("lookupCondition");
        // A null value is replaced by false.
        processIfRecordsNotFound = transition.getAsBooleanNullSub("processIfRecordsNotFound", false);

        // Access entries are loaded after transitionId is set, because the query binds that id.
        List<EntityDTO> accessEntityList = QueryUtils.select().from(EntityNameConstants.WORKFLOWTRANSITIONACCESS)
                .where("transitionId=:_t_id and isActive=1").bind("_t_id",transitionId).getRecordList();

        for (EntityDTO accessEntity : accessEntityList) {
            accessList.add(new TransitionAccess(accessEntity));
        }

    }

    @Override
    public String toString() {
        return "Transition [transitionId=" + transitionId + ", fromStepId=" + fromStepId + ", toStepId=" + toStepId
                + ", condition=" + condition + ", type=" + type + ", strategy=" + strategy + ", displayName="
                + displayName + ", accessList=" + accessList + "]";
    }

}
