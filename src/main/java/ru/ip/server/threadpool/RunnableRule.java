/*
 * Runs a cached rule in the background against one record, which is loaded by type and id at run
 * time and passed as both arguments of evalScript. All three ids must be non-null, and
 * RunnableTask.run checks them through validate before runTask.
 */
package ru.ip.server.threadpool;

import javax.validation.constraints.NotNull;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

/**
 * Запуск правила в фоновом режиме
 */
public class RunnableRule extends RunnableTask {

    private final Integer ruleId;
    private final Integer entityTypeId;
    private final Integer entityId;

    public RunnableRule(@NotNull Integer ruleId, @NotNull Integer entityTypeId, @NotNull Integer entityId) {
        this.ruleId = ruleId;
        this.entityTypeId = entityTypeId;
        this.entityId = entityId;
    }

    /**
     * Only the type and id are kept from entityDTO, so the rule sees the record as stored when the
     * task runs, not this instance.
     */
    public RunnableRule(@NotNull Integer ruleId, @NotNull EntityDTO entityDTO) {
        this.ruleId = ruleId;
        this.entityTypeId = entityDTO.getEntityTypeId();
        this.entityId = entityDTO.getId();
    }

    @Override
    protected void runTask() {
        // The rule comes from the CacheManager singleton by id.
        Rule rule = CacheManager.getInstance().getRule(ruleId);
        EntityDTO entityDTO = QueryUtils.getRecordById(entityTypeId, entityId);
        // The same record instance is passed as both arguments.
        rule.evalScript(entityDTO, entityDTO);
    }

    @Override
    protected void validate() {
        ValidationUtils.validateNotNull(ruleId, "ID запускаемого правила не задано");
        ValidationUtils.validateNotNull(entityTypeId, "Код сущности не задан");
        ValidationUtils.validateNotNull(entityId, "ID записи не задано");

    }

    @Override
    public String toString() {
        return "RunnableRule{" +
                "ruleId=" + ruleId +
                ", entityTypeId=" + entityTypeId +
                ", entityId=" + entityId +
                ", userToken='" + userToken + '\'' +
                ", workspaceId=" + workspaceId +
                '}';
    }
}
