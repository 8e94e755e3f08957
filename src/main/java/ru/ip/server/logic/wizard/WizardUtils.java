/*
 * Static helpers that resolve the inputs of wizard calls and perform a move. The lookup methods
 * first query the record by id or short name and throw NotFoundException, ValidationException or
 * IllegalArgumentException when it is missing or does not fit. When a lookup needs the definition,
 * it takes that object from a cache by the record's key. doTransition runs the transition's rules,
 * writes a log row, saves the held record on a FINAL target, and then moves and stores the
 * EntityWizard. The rules run first so their effect on newEntity is what reaches the held record.
 */
package ru.ip.server.logic.wizard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.wizard.WizardStepCache;
import ru.ip.server.cache.wizard.WizardTransitionCache;
import ru.ip.server.cache.wizard.WizardTransitionRuleCache;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.rule.RuleEngine;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * The steps of the wizard REST calls: lookups that fail with the matching error, the required
 * field check and the move itself.
 */
public class WizardUtils {

    public static Wizard getWizardOrThrowNotFound(String wizardIdOrName) {
        EntityDTO wizardRecord = QueryUtils.getRecordByIdOrName(EntityNameConstants.WIZARD_NAME, wizardIdOrName);
        if (CommonUtils.isEmpty(wizardRecord)) {
            throw new NotFoundException("Wizard " + wizardIdOrName + " not found");
        }
        // The query only proves that the wizard exists. The returned object comes from
        // CacheManager by the record's key, so an id and a short name of the same wizard give the
        // same cached Wizard.
        return CacheManager.getInstance().getWizardByIdOrName(wizardRecord.getKeyValue());
    }

    public static Integer getWizardEntityTypeOrThrow(Wizard wizard) {
        // Throws a validation error instead of returning null, so callers can use the result
        // directly as an entity type id.
        if (wizard.getEntityTypeId() == null) {
            throw new ValidationException("Wizard " + wizard.getShortName() + " has no entity type");
        }
        return wizard.getEntityTypeId();
    }

    public static WizardTransition getWizardTransitionOrThrowNotFound(String transitionIdOrName) {
        EntityDTO transitionRecord = QueryUtils.getRecordByIdOrName(EntityNameConstants.WIZARD_TRANSITION_NAME, transitionIdOrName);
        if (CommonUtils.isEmpty(transitionRecord)) {
            throw new NotFoundException("Wizard transition " + transitionIdOrName + " not found");
        }
        // Same pattern as the wizard lookup: the cache, not the queried record, supplies the
        // WizardTransition.
        return WizardTransitionCache.getInstance().get(transitionRecord.getKeyValue());
    }

    /**
     * The running wizard must exist and belong to the given wizard.
     */
    public static EntityWizard getEntityWizardOrThrowIllegal(Wizard wizard, String entityWizardStepIdOrShortName) {
        if (CommonUtils.isEmpty(entityWizardStepIdOrShortName)) {
            throw new IllegalArgumentException("Entity wizard is not given");
        }
        EntityWizard entityWizard;
        // A missing running wizard is rethrown as IllegalArgumentException with the same message;
        // other exceptions from loading pass through unchanged.
        try {
            entityWizard = new EntityWizard(entityWizardStepIdOrShortName);
        } catch (NotFoundException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        // Rejects a running wizard that belongs to another wizard. Objects.equals treats two null
        // ids as equal.
        if (!Objects.equals(entityWizard.getWizardId(), wizard.getWizardId())) {
            throw new IllegalArgumentException("Entity wizard " + entityWizardStepIdOrShortName
                    + " does not belong to wizard " + wizard.getShortName());
        }
        return entityWizard;
    }

    /**
     * An empty id or name means a new record (null); a given one must exist.
     */
    public static Integer getHeldRecordByIdOrShortNameOrThrowNotFound(Integer entityTypeId, String recordIdOrName) {
        if (CommonUtils.isEmpty(recordIdOrName)) {
            return null;
        }
        // Searches only within the given entity type and returns just the key value, not the
        // record.
        EntityDTO record = QueryUtils.select().from(entityTypeId).whereIdOrShortName(recordIdOrName).getRecord();
        if (CommonUtils.isEmpty(record)) {
            throw new NotFoundException("Record " + recordIdOrName + " of entity type " + entityTypeId + " not found");
        }
        return record.getKeyValue();
    }

    /**
     * The required fields of the step that are empty in the record.
     */
    public static List<String> findEmptyRequiredFields(Integer wizardStepId, EntityDTO record) {
        // Applies record::isFieldEmpty to each name and keeps the order of required_fields.
        // Example: required fields "a, b" with only b empty gives [b].
        return WizardStepCache.getInstance().get(wizardStepId).getRequiredFields().stream()
                .filter(record::isFieldEmpty)
                .collect(Collectors.toList());
    }

    /**
     * Puts the held record's key into the values when there is a held record.
     */
    public static Map<String, Object> addKeyValueToFieldsIfExists(Map<String, Object> fields, Integer entityTypeId, Integer recordId) {
        // The given map is changed in place and returned; only a null map is replaced by a new
        // HashMap. With recordId 5, the key field named by the entity description is put as 5,
        // overwriting any value already there.
        Map<String, Object> result = fields == null ? new HashMap<>() : fields;
        if (recordId != null) {
            result.put(CacheManager.getInstance().getEntityDescription(entityTypeId).getKeyFieldName(), recordId);
        }
        return result;
    }

    /**
     * Runs the transition's rules on the record, logs the move and sets the wizard to the target
     * step. Reaching a FINAL step saves the record the wizard fills.
     */
    public static void doTransition(Wizard wizard, WizardTransition transition, EntityWizard entityWizard,
                                    EntityDTO newEntity, EntityDTO currentEditingEntity) {
        List<Integer> ruleIds = WizardTransitionRuleCache.getInstance().get(transition.getWizardTransitionId());
        // Rules run before the log row and before the FINAL branch, so whatever they leave in
        // newEntity is what gets copied into the held record.
        if (!CommonUtils.isEmpty(ruleIds)) {
            RuleEngine.processRules(ruleIds, newEntity, currentEditingEntity);
        }

        // A log row is written for every move, including one into a FINAL step, and it is tied to
        // the running wizard by its short name, not by its id.
        EntityDTO transitionLog = new EntityDTO(EntityNameConstants.WIZARD_ENTITY_TRANSITION_LOG_NAME);
        transitionLog.set("entity_wizard_shortname", entityWizard.getShortName());
        transitionLog.set("wizard_transition_id", transition.getWizardTransitionId());
        transitionLog.set("from_step_id", transition.getFromStepId());
        transitionLog.set("to_step_id", transition.getToStepId());
        transitionLog.doInsert();

        WizardStep toStep = wizard.getSteps().get(transition.getToStepId());
        // A target step missing from wizard.getSteps() counts as not final, so the move still
        // happens without saving a record.
        if (toStep != null && WizardStepType.FINAL.equals(toStep.getWizardStepType())) {
            // With no held record yet, a new entity of the held type is built; otherwise the
            // stored record is loaded by its id.
            EntityDTO heldRecord = entityWizard.getHeldRecordId() == null
                    ? new EntityDTO(entityWizard.getEntityTypeHeldRecordId())
                    : QueryUtils.getRecordById(entityWizard.getEntityTypeHeldRecordId(), entityWizard.getHeldRecordId());
            newEntity.getFieldList().forEach((fieldName, value) -> {
                // Skips the key field, compared ignoring case, so values from newEntity never
                // change which record is held.
                if (!fieldName.equalsIgnoreCase(heldRecord.getKeyName())) {
                    heldRecord.set(fieldName, value);
                }
            });
            heldRecord.doSave();
            // The key is read after doSave, so a newly saved record becomes the running wizard's
            // held record.
            entityWizard.setHeldRecordId(heldRecord.getKeyValue());
        }
        entityWizard.setCurrentStepId(transition.getToStepId());
        // Stores the step state fields and the entity_wizard_step row. Until here,
        // setCurrentStepId and setHeldRecordId changed only memory.
        entityWizard.save();
    }
}
