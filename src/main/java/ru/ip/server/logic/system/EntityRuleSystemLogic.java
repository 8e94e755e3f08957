/*
 * Validates records that bind a rule to an entity type and an event, and copies each saved binding
 * onto the child entity types that inherit from the bound type. Insert and update run the same
 * check: the three keys must be filled, and the event must suit whether the cached rule runs on
 * the client. After insert or update, the binding is written to each entity type found with
 * inheritsParentTable=1 and the parent's id as baseEntityTypeId. An existing child binding is
 * matched by the old ruleId. The delete hook does nothing.
 */
package ru.ip.server.logic.system;

import java.util.List;
import java.util.Optional;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logic.EventType;
import ru.ip.server.logic.message.Message;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Системная логика для сущности "Правило для типа сущности"
 */
@SystemTableName(name = "entitytyperule")
public class EntityRuleSystemLogic implements SystemLogicInterface {

    @Override
    public void beforeInsert(EntityDTO entityDTO) {
        if (entityDTO.isFieldEmpty("ruleId")) {
            throw new ValidationException("Укажите Правило");
        }
        if (entityDTO.isFieldEmpty("entityTypeId")) {
            throw new ValidationException("Укажите Таблицу");
        }
        if (entityDTO.isFieldEmpty("eventId")) {
            throw new ValidationException("Укажите Тип события");
        }
        Integer eventId = entityDTO.getAsInteger("eventId");
        // The rule is read from the cache by ruleId; the three checks above make sure both ids are
        // present before this lookup.
        Rule rule = CacheManager.getInstance().getRule(entityDTO.getAsInteger("ruleId"));
        // A client rule paired with a server event is corrected, not rejected: the event becomes
        // UI_ON_DATA_CHANGE and a warning is queued. A rule whose getUI is explicitly false,
        // paired with a UI event, is rejected.
        if (rule.getUI() && !EventType.isUIEvent(eventId)) {
            entityDTO.set("eventId", EventType.UI_ON_DATA_CHANGE);
            ContextUtils.addMessage(new Message("Для правила, выполняемого на клиенте, тип события "
                    + eventId + " был заменен на " + EventType.UI_ON_DATA_CHANGE, MessageType.WARNING));
        } else if (Boolean.FALSE.equals(rule.getUI()) && EventType.isUIEvent(eventId)) {
            throw new ValidationException("Серверное правило " + rule.getRuleId() + " несовместимо с типом события "
                    + eventId);
        }
    }

    @Override
    public void afterInsert(EntityDTO entityDTO) {
        // On insert there is no old record, so child bindings are looked up with ruleId=0, and a
        // new ENTITYRULE record is created for each child where nothing matches.
        syncWithChildTables(entityDTO, null, entityDTO.getAsInteger("entityTypeId"));
    }

    @Override
    public void beforeUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        // Updates get the same validation and event correction as inserts.
        beforeInsert(entityDTO);
    }

    @Override
    public void afterUpdate(EntityDTO entityDTO, EntityDTO oldEntityDTO) {
        // Passing the old record lets each child binding be found by the ruleId it had before this
        // update, so a changed ruleId updates the existing child row.
        syncWithChildTables(entityDTO, oldEntityDTO, entityDTO.getAsInteger("entityTypeId"));
    }

    @Override
    public void afterDelete(EntityDTO entityDTO) {
    }

    private void deleteFieldInChildTables(EntityDTO entityRule, Integer parentTableId) {
        deleteFieldInChildTables(entityRule, QueryUtils.getRecordList("ENTITYTYPE",
                "inheritsParentTable=1 AND baseEntityTypeId=" + parentTableId));
    }

    /**
     * For each child table, deletes the binding whose ruleId equals the given rule's ruleId, or 0
     * when the rule is null; children with no match are skipped.
     */
    private void deleteFieldInChildTables(EntityDTO entityRule, List<EntityDTO> childTables) {
        childTables.forEach(childTable
                -> Optional.ofNullable(QueryUtils.select()
                        .from(EntityNameConstants.ENTITYRULE)
                        .where("entityTypeId=" + childTable.getAsString("entityTypeId"))
                        .andWhere("ruleId=" + Optional.ofNullable(entityRule)
                                .map(er -> er.getAsInteger("ruleId")).orElse(0))
                        .getRecord())
                        .ifPresent(EntityDTO::doDelete)
        );
    }

    private void syncWithChildTables(EntityDTO entityRule, EntityDTO oldEntityRule, Integer parentTableId) {
        syncWithChildTables(entityRule, oldEntityRule, QueryUtils.getRecordList("ENTITYTYPE",
                "inheritsParentTable=1 AND baseEntityTypeId=" + parentTableId));
    }

    private void syncWithChildTables(EntityDTO entityRule, EntityDTO oldEntityRule, List<EntityDTO> childTables) {
        childTables.forEach(childTable -> {
            EntityDTO newEntityRule = Optional.ofNullable(QueryUtils.select()
                    .from(EntityNameConstants.ENTITYRULE)
                    .where("entityTypeId=" + childTable.getAsString("entityTypeId"))
                    .andWhere("ruleId=" + Optional.ofNullable(oldEntityRule)
                            .map(oer -> oer.getAsInteger("ruleId")).orElse(0))
                    .getRecord()).orElseGet(() -> new EntityDTO(EntityNameConstants.ENTITYRULE));
            // Old, new and child records are passed together for each of ruleId, eventId and
            // isActive.
            CommonUtils.copyFieldValueIfChanged(oldEntityRule, entityRule, newEntityRule, "ruleId");
            CommonUtils.copyFieldValueIfChanged(oldEntityRule, entityRule, newEntityRule, "eventId");
            CommonUtils.copyFieldValueIfChanged(oldEntityRule, entityRule, newEntityRule, "isActive");
            // The child's own id replaces the parent's entityTypeId, so the saved row belongs to
            // the child table.
            newEntityRule.set("entityTypeId", childTable.getId());
            newEntityRule.doSave();
        });
    }
}
