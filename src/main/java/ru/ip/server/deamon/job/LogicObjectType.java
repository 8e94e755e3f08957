/*
 * Each constant runs one kind of logic object, looked up from the cache by id or name, against a
 * job's optional target entity.
 */
package ru.ip.server.deamon.job;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.alert.Alert;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.logic.workflow.Transition;
import ru.ip.server.logic.workflow.Workflow;
import ru.ip.server.logic.workflow.WorkflowEngine;

/**
 * Тип обрабатываемого объекта Job задания
 */
public enum LogicObjectType {

    RULE {
        @Override
        void processLogic(Object idOrName, EntityDTO entityDTO) {
            if (idOrName == null) return;

            Rule rule = CacheManager.getInstance().getRuleByIdOrName(idOrName);
            // The rule's script runs only when its condition holds. RULE is the only kind that
            // proceeds with a null entity.
            if (rule.evalCondition(entityDTO, null)) {
                rule.evalScript(entityDTO, null);
            }
        }
    },
    ALERT {
        @Override
        void processLogic(Object idOrName, EntityDTO entityDTO) {
            // A missing or empty entity makes the call return silently, so DaemonJob treats the
            // job as successful.
            if (idOrName == null || entityDTO == null || entityDTO.isEmpty()) return;

            Alert alert = CacheManager.getInstance().getAlertByIdOrName(idOrName);
            alert.processAlert(entityDTO);
        }
    },
    TRANSITION {
        @Override
        void processLogic(Object idOrName, EntityDTO entityDTO) {
            if (idOrName == null || entityDTO == null || entityDTO.isEmpty()) return;

            // The workflow comes from the entity's own workflow id, and the transition is looked
            // up by id or name only within that workflow.
            Workflow workflow = CacheManager.getInstance().getWorkflow(entityDTO.getWorkflowId());
            Transition transition = workflow.getTransitionByIdOrName(idOrName);
            WorkflowEngine workflowEngine = new WorkflowEngine(workflow);
            workflowEngine.processTransition(transition, entityDTO);
        }
    };

    public String getName() {
        return name();
    }

    /**
     * Matching is case-insensitive against the constant name, so "alert" resolves to ALERT.
     */
    public static LogicObjectType fromString(String text) {
        if (text != null) {
            for (LogicObjectType item : LogicObjectType.values()) {
                if (text.equalsIgnoreCase(item.name())) {
                    return item;
                }
            }
            throw new IllegalArgumentException("No " + LogicObjectType.class.getName() + " with text " + text + " found");
        }
        return null;
    }

    abstract void processLogic(Object idOrName, EntityDTO entityDTO);

}
