/*
 * Builds the client-side script for a rule that changes field visibility, required, editable state
 * or value. The constructor loads the rule's active entries from `sys_rule_entry`. `buildScript`
 * then places them in two branches of an if/else guarded by the rule's condition. The DTO sent out
 * carries that script with a constant `true` condition, so all branching happens inside the script
 * itself.
 */
package ru.ip.server.logic.rule.change_field_properties;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.logic.rule.RuleDto;
import ru.ip.server.utils.QueryUtils;

public class ChangeFieldPropertiesRule extends Rule {
    /**
     * Loaded once at construction, so entries changed later in the table are not seen by this
     * instance.
     */
    private final List<RuleEntry> ruleEntries;

    public ChangeFieldPropertiesRule(EntityDTO ruleDTO) {
        super(ruleDTO);
        ruleEntries = QueryUtils.select()
                .from("sys_rule_entry")
                .where("isActive=1 AND ruleId="+ruleDTO.getId())
                .getRecordList().stream()
                .map(RuleEntry::new)
                .collect(Collectors.toList());
    }

    @Override
    public Boolean evalCondition(EntityDTO entityDTO, EntityDTO oldRecord) {
        // Always false, so no server-side evaluation of this rule applies.
        return false;
    }

    @Override
    public void evalScript(EntityDTO entityDTO, EntityDTO oldRecord) {

    }

    @Override
    public RuleDto toRuleDto() {
        return new ChangeFieldPropertiesRuleDto(this);
    }

    public String buildScript() {
        StringBuilder script = new StringBuilder();
        script.append("if (").append(getCondition()).append(") {\n");
        // `partitioningBy` always creates both the true and false keys, so the two `get` calls
        // below never return null even when one side has no entries.
        Map<Boolean, List<RuleEntry>> partitionRuleEntries = ruleEntries.stream().collect(Collectors.partitioningBy(RuleEntry::getRunIfFalseCondition));
        // Entries without the run-if-false flag run when the condition holds.
        for (RuleEntry ruleEntry : partitionRuleEntries.get(false)) {
            script.append(ruleEntry.buildScript());
        }
        script.append("}\n");
        script.append("else {\n");
        // Flagged entries run when the condition fails. For a condition `x` the output has the
        // form `if (x) {\n...}\nelse {\n...}`.
        for (RuleEntry ruleEntry : partitionRuleEntries.get(true)) {
            script.append(ruleEntry.buildScript());
        }
        script.append("}");
        return script.toString();
    }

    private static class ChangeFieldPropertiesRuleDto extends RuleDto {
        private final String condition;
        private final String script;

        public ChangeFieldPropertiesRuleDto(ChangeFieldPropertiesRule rule) {
            super(rule);
            // The real condition already sits inside the generated script, so the DTO's own
            // condition is fixed to `true`.
            this.condition = "true";
            this.script = rule.buildScript();
        }

        public String getCondition() {
            return condition;
        }

        public String getScript() {
            return script;
        }
    }
}
