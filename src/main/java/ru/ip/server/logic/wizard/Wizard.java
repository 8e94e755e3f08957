/*
 * Holds one wizard definition in memory. The constructor reads the wizard record's key, short
 * name, entity type and first step. It then queries every wizard_step and wizard_transition row
 * with that wizard_id and wraps each in WizardStep or WizardTransition. Steps are kept in a
 * LinkedHashMap keyed by record id, so iteration follows the query's row order, and transitions
 * stay a list in the same order. Nothing here reloads after construction.
 */
package ru.ip.server.logic.wizard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.QueryUtils;

/**
 * A wizard definition (wizard record) with its steps and transitions. It leads the user through
 * steps that fill a record of its entity type.
 */
public class Wizard {

    private final Integer wizardId;
    private final String shortName;
    private final Integer entityTypeId;
    private final Integer firstStepId;
    private final Map<Integer, WizardStep> steps = new LinkedHashMap<>();
    private final List<WizardTransition> transitions;

    public Wizard(EntityDTO wizardRecord) {
        this.wizardId = wizardRecord.getKeyValue();
        this.shortName = wizardRecord.getShortName();
        this.entityTypeId = wizardRecord.getAsInteger("entitytype_id");
        this.firstStepId = wizardRecord.getAsInteger("first_step_id");
        QueryUtils.select().from(EntityNameConstants.WIZARD_STEP_NAME).where("wizard_id=:_w_id").bind("_w_id", wizardId)
                .getRecordList().forEach(step -> steps.put(step.getKeyValue(), new WizardStep(step)));
        this.transitions = QueryUtils.select().from(EntityNameConstants.WIZARD_TRANSITION_NAME)
                .where("wizard_id=:_w_id").bind("_w_id", wizardId)
                .getRecordList().stream().map(WizardTransition::new).collect(Collectors.toList());
    }

    /**
     * Scans every transition in list order, so when several link the same pair of steps, the first
     * one loaded is returned. Objects.equals makes a null id match only null.
     */
    public Optional<WizardTransition> findAutomaticTransition(Integer fromStepId, Integer toStepId) {
        return transitions.stream()
                .filter(t -> Objects.equals(t.getFromStepId(), fromStepId) && Objects.equals(t.getToStepId(), toStepId))
                .findFirst();
    }

    public Integer getWizardId() {
        return wizardId;
    }

    public String getShortName() {
        return shortName;
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public Integer getFirstStepId() {
        return firstStepId;
    }

    /**
     * Returns the live map rather than a copy; WizardUtils.doTransition looks up the target step
     * by id in it.
     */
    public Map<Integer, WizardStep> getSteps() {
        return steps;
    }
}
