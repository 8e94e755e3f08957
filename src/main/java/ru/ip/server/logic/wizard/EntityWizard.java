package ru.ip.server.logic.wizard;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * A running wizard for one record: an entity_wizard_step row (wizard, entity type, held record,
 * current step) and, per visited step, an entity_wizard_step_state row that keeps the values the
 * user entered on that step as JSON (the step's "editing entity").
 */
public class EntityWizard {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private EntityDTO entityWizardRecord;
    private EntityDTO currentStepState;
    private EntityDTO currentEditingEntity;

    /**
     * Finds the running wizard of the given record; isExists tells whether there is one. A new
     * record (null id) never has one.
     */
    public EntityWizard(Integer wizardId, Integer entityTypeId, Integer recordId) {
        if (recordId != null) {
            entityWizardRecord = QueryUtils.select().from(EntityNameConstants.ENTITY_WIZARD_STEP_NAME)
                    .where("wizard_id=:_w_id and entitytype_id=:_et_id and entity_id=:_e_id")
                    .bind("_w_id", wizardId).bind("_et_id", entityTypeId).bind("_e_id", recordId).getRecord();
        }
        if (isExists()) {
            loadCurrentStep();
        }
    }

    /**
     * Starts the wizard at its first step with the given values and stores it.
     */
    public EntityWizard(Wizard wizard, Integer entityTypeId, Map<String, Object> fields) {
        entityWizardRecord = new EntityDTO(EntityNameConstants.ENTITY_WIZARD_STEP_NAME);
        entityWizardRecord.set("shortName", UUID.randomUUID().toString());
        entityWizardRecord.set("wizard_id", wizard.getWizardId());
        entityWizardRecord.set("entitytype_id", entityTypeId);
        entityWizardRecord.set("entity_id", fields == null ? null
                : fields.get(CacheManager.getInstance().getEntityDescription(entityTypeId).getKeyFieldName()));
        entityWizardRecord.set("current_step_id", wizard.getFirstStepId());
        entityWizardRecord.doInsert();
        getOrCreateCurrentStepEditingEntity(fields);
    }

    /**
     * Loads a running wizard by its id or short name.
     */
    public EntityWizard(String entityWizardIdOrShortName) {
        entityWizardRecord = QueryUtils.getRecordByIdOrName(EntityNameConstants.ENTITY_WIZARD_STEP_NAME, entityWizardIdOrShortName);
        if (!isExists()) {
            throw new NotFoundException("Entity wizard " + entityWizardIdOrShortName + " not found");
        }
        loadCurrentStep();
    }

    public boolean isExists() {
        return !CommonUtils.isEmpty(entityWizardRecord);
    }

    private void loadCurrentStep() {
        currentStepState = findStepState(getCurrentStepId());
        currentEditingEntity = currentStepState == null ? null : toEntity(currentStepState.getAsString("fields"));
    }

    private EntityDTO findStepState(Integer stepId) {
        EntityDTO state = QueryUtils.select().from(EntityNameConstants.ENTITY_WIZARD_STEP_STATE_NAME)
                .where("entity_wizard=:_ew and wizard_step_id=:_ws_id")
                .bind("_ew", entityWizardRecord.getKeyValue()).bind("_ws_id", stepId).getRecord();
        return CommonUtils.isEmpty(state) ? null : state;
    }

    /**
     * The editing entity of the current step, created from the given values when the step has none.
     */
    public EntityDTO getOrCreateCurrentStepEditingEntity(Map<String, Object> fields) {
        if (currentStepState == null) {
            currentStepState = new EntityDTO(EntityNameConstants.ENTITY_WIZARD_STEP_STATE_NAME);
            currentStepState.set("entity_wizard", entityWizardRecord.getKeyValue());
            currentStepState.set("wizard_step_id", getCurrentStepId());
            currentEditingEntity = new EntityDTO(getEntityTypeHeldRecordId(), fields == null ? new HashMap<>() : new HashMap<>(fields));
            currentStepState.set("fields", toJson(currentEditingEntity));
            currentStepState.doInsert();
        }
        return currentEditingEntity.clone();
    }

    /**
     * Sets the given values on the current step's editing entity (not stored until save).
     */
    public EntityDTO updateCurrentEditingEntity(Map<String, Object> fields) {
        if (currentEditingEntity == null) {
            getOrCreateCurrentStepEditingEntity(null);
        }
        if (fields != null) {
            currentEditingEntity.setAll(fields);
        }
        return currentEditingEntity;
    }

    /**
     * After a move, the new current step starts from the values of the step the wizard came from.
     */
    public void createIfNotExistsNextStepEditingEntity(Map<String, Object> fields) {
        EntityDTO previousEditingEntity = currentEditingEntity;
        currentStepState = findStepState(getCurrentStepId());
        if (currentStepState == null) {
            Map<String, Object> values = new LinkedHashMap<>();
            if (previousEditingEntity != null) {
                values.putAll(previousEditingEntity.getFieldList());
            }
            if (fields != null) {
                values.putAll(fields);
            }
            getOrCreateCurrentStepEditingEntity(values);
        } else {
            currentEditingEntity = toEntity(currentStepState.getAsString("fields"));
        }
    }

    void setCurrentStepId(Integer stepId) {
        entityWizardRecord.set("current_step_id", stepId);
    }

    void setHeldRecordId(Integer recordId) {
        entityWizardRecord.set("entity_id", recordId);
    }

    public void save() {
        if (currentStepState != null && currentEditingEntity != null) {
            currentStepState.set("fields", toJson(currentEditingEntity));
            currentStepState.doUpdate();
        }
        entityWizardRecord.doUpdate();
    }

    /**
     * Deletes the running wizard; its step states and transition log go with it
     * (EntityWizardStepSystemLogic).
     */
    public void delete() {
        entityWizardRecord.doDelete();
    }

    private EntityDTO toEntity(String json) {
        try {
            Map<String, Object> values = CommonUtils.isEmpty(json) ? new HashMap<>()
                    : MAPPER.readValue(json, new TypeReference<Map<String, Object>>() { });
            return new EntityDTO(getEntityTypeHeldRecordId(), values);
        } catch (IOException e) {
            throw new ServerException("Invalid wizard step state of " + getShortName() + ": " + e.getMessage());
        }
    }

    private static String toJson(EntityDTO entity) {
        try {
            return MAPPER.writeValueAsString(entity.getFieldList());
        } catch (JsonProcessingException e) {
            throw new ServerException("Failed to store wizard step state: " + e.getMessage());
        }
    }

    public Integer getWizardId() {
        return entityWizardRecord.getAsInteger("wizard_id");
    }

    public String getShortName() {
        return entityWizardRecord.getShortName();
    }

    public Integer getEntityTypeHeldRecordId() {
        return entityWizardRecord.getAsInteger("entitytype_id");
    }

    public Integer getHeldRecordId() {
        return entityWizardRecord.getAsInteger("entity_id");
    }

    public Integer getCurrentStepId() {
        return entityWizardRecord.getAsInteger("current_step_id");
    }

    public EntityDTO getCurrentEditingEntity() {
        return currentEditingEntity;
    }
}
