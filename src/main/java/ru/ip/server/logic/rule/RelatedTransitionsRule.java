/*
 * Finds records related to the current one and pushes each through a transition. The constructor
 * reads the target table, a query template and an optional transition name. evalCondition gates on
 * active, non-UI state and the interpreted condition. evalScript resolves the template against the
 * current record, selects matching rows from the table, and runs the named transition or
 * processTransitions on each; no client DTO is built.
 */
package ru.ip.server.logic.rule;

import java.util.List;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.utils.QueryUtils;

/**
 * Реализация правила типа {@link RuleType#RELATED_TRANSITIONS}
 *
 */
public class RelatedTransitionsRule extends Rule {
    private final String tableName;
    private final String relatedQuery;
    private final String transitionName;

    /**
     * Конструктор
     *
     * @param ruleDTO rule definition
     */
    protected RelatedTransitionsRule(EntityDTO ruleDTO) {
        super(ruleDTO);
        this.tableName = ruleDTO.getAsString(TABLE_NAME);
        this.relatedQuery = ruleDTO.getAsString("relatedQuery");
        this.transitionName = ruleDTO.getAsString("transitionName");
    }

    @Override
    public Boolean evalCondition(EntityDTO entityDTO, EntityDTO oldRecord) {
        if (!getActive() || getUI()) {
            return false;
        } else {
            try {
                return JavaInterpreter.evalCondition(getCondition(), entityDTO, oldRecord);
            } catch (Exception e) {
                log.warn("Failed to evaluate condition for " + getSignature());
                throw e;
            }
        }
    }

    @Override
    public void evalScript(EntityDTO entityDTO, EntityDTO oldRecord) {
        // JavaInterpreter resolves the template against the current record before it becomes the
        // WHERE clause of the select.
        String query = JavaInterpreter.resolveQueryVars(relatedQuery, entityDTO);
        List<EntityDTO> relatedRecords = QueryUtils.select().from(tableName).where(query).getRecordList();
        for (EntityDTO relatedRecord : relatedRecords) {
            // A null transitionName means every selected row goes through processTransitions
            // instead of one named transition.
            if (transitionName != null) {
                relatedRecord.processTransition(transitionName);
            } else {
                relatedRecord.processTransitions();
            }
        }
    }

    /**
     * DTO для правила не формируется
     */
    @Override
    public RuleDto toRuleDto() {
        return null;
    }
}
