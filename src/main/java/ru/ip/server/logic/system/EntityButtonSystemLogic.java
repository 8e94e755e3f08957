/*
 * Validates and normalizes entity button records before save, and after save copies them onto
 * buttons of child entity types that inherit from the button's entity type. beforeSave requires
 * entityTypeId and buttonId and reconciles closeAfterProcess with the create and create-and-back
 * button ids. It also copies the workspace id from the owning entity type and checks ifCondition.
 * An ifCondition that fails validation produces only a warning message, and the record is still
 * saved. Child buttons are matched by the old buttonId.
 */
package ru.ip.server.logic.system;

import java.util.List;
import java.util.Optional;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logic.DisplayType;
import ru.ip.server.logic.ExternalLogicEngine;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

@SystemTableName(name = "ENTITYBUTTON")
public class EntityButtonSystemLogic implements SystemLogicInterface {

    public static final String BUTTON_ID_FIELD = "buttonId";
    public static final String ENTITY_TYPE_ID_FIELD = "entityTypeId";
    public static final String IF_CONDITION_FIELD = "ifCondition";
    public static final String DISPLAY_MODE_FIELD = "displayMode";
    public static final String SORT_ORDER = "sortOrder";
    public static final String CLOSE_AFTER_PROCESS = "closeAfterProcess";

    @Override
    public void beforeInsert(final EntityDTO entityDTO) {
        beforeSave(entityDTO);
    }

    @Override
    public void afterInsert(final EntityDTO entityDTO) {
        syncWithChildTables(entityDTO, null, entityDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));
    }

    @Override
    public void beforeUpdate(final EntityDTO entityDTO, final EntityDTO oldRecord) {
        beforeSave(entityDTO);
    }

    @Override
    public void afterUpdate(final EntityDTO entityDTO, final EntityDTO oldRecord) {
        syncWithChildTables(entityDTO, oldRecord, entityDTO.getAsInteger(ENTITY_TYPE_ID_FIELD));
    }

    private void beforeSave(final EntityDTO entityDTO) {
        Integer entityTypeId = entityDTO.getAsInteger(EntityButtonSystemLogic.ENTITY_TYPE_ID_FIELD);
        if (entityTypeId == null) throw new ValidationException("entityTypeId can't be null");
        Integer buttonId = entityDTO.getAsInteger(EntityButtonSystemLogic.BUTTON_ID_FIELD);
        if (buttonId == null) throw new ValidationException("buttonId can't be null");
        // A null flag counts as false.
        boolean closeAfterProcess = entityDTO.getAsBooleanNullSub(EntityButtonSystemLogic.CLOSE_AFTER_PROCESS, false);
        // Three cases: flag true with the create button switches to create-and-back; flag false
        // with create-and-back switches to create; flag true with any other button clears the
        // flag. E.g. buttonId=CREATE_BUTTON_ID with flag true is saved as
        // CREATE_AND_BACK_BUTTON_ID.
        if (closeAfterProcess && buttonId.equals(ExternalLogicEngine.CREATE_BUTTON_ID)) {
            entityDTO.set(EntityButtonSystemLogic.BUTTON_ID_FIELD, ExternalLogicEngine.CREATE_AND_BACK_BUTTON_ID);
        } else if (!closeAfterProcess && buttonId.equals(ExternalLogicEngine.CREATE_AND_BACK_BUTTON_ID)) {
            entityDTO.set(EntityButtonSystemLogic.BUTTON_ID_FIELD, ExternalLogicEngine.CREATE_BUTTON_ID);
        } else if (closeAfterProcess && !buttonId.equals(ExternalLogicEngine.CREATE_AND_BACK_BUTTON_ID)) {
            entityDTO.set(EntityButtonSystemLogic.CLOSE_AFTER_PROCESS, false);
        }

        // The entity type must exist; its workspace id is then copied over any workspace id the
        // caller set.
        EntityDTO eType = QueryUtils.select().from(EntityNameConstants.ENTITYTYPE).whereId(entityTypeId).getRecord();
        if (CommonUtils.isEmpty(eType)) {
            throw new ValidationException("EntityType with id=" + entityTypeId + " not found");
        }

        entityDTO.set(FieldNameConstants.WORKSPACE_ID,
                eType.getAsInteger(FieldNameConstants.WORKSPACE_ID));

        // In ROW_LIST mode the condition may not mention the record variable; contains is a
        // substring test, so any occurrence of that text rejects the condition.
        if (DisplayType.fromString(entityDTO.getAsString(EntityButtonSystemLogic.DISPLAY_MODE_FIELD)).equals(DisplayType.ROW_LIST)) {
            if (entityDTO.getAsString(IF_CONDITION_FIELD) != null
                    && entityDTO.getAsString(IF_CONDITION_FIELD).contains(CodeExecutorConstants.RECORD)) {
                //если тип отображения для кнопки "строка списка" и в условии пытаемся обратиться к объекту строки
                throw new LocalizedValidationException("EntityButtonSystemLogic.validationRowListRecordMessage",
                        DisplayType.ROW_LIST);
            }
        }

        // Any exception from validation is caught and turned into a warning, so an invalid
        // condition does not block the save.
        try {
            JavaCodeValidator.validateCondition(entityDTO.getTableName(),
                    entityDTO.getId(),
                    entityDTO.getAsString(EntityButtonSystemLogic.IF_CONDITION_FIELD),
                    "EntityDTO record");
        } catch (final Exception e) {
            ContextUtils.addMessage("EntityButton  " + entityDTO.getId()
                            + " содержит ошибку в условии (см сообщения).",
                    MessageType.WARNING);
        }
    }

    /**
     * Deletes, in each direct child type, the button whose ruleId matches the given record; a null
     * record uses ruleId 0.
     */
    private void deleteFieldInChildTables(EntityDTO entityButton, Integer parentTableId) {
        deleteFieldInChildTables(entityButton, QueryUtils.getRecordList("ENTITYTYPE",
                "inheritsParentTable=1 AND baseEntityTypeId=" + parentTableId));
    }

    private void deleteFieldInChildTables(EntityDTO entityButton, List<EntityDTO> childTables) {
        childTables.forEach((childTable) -> {
            final Optional<EntityDTO> entityButtonRule = Optional.ofNullable(QueryUtils.select()
                    .from(EntityNameConstants.ENTITYBUTTON)
                    .where("entityTypeId=" + childTable.getAsString("entityTypeId"))
                    .andWhere("ruleId=" + Optional.ofNullable(entityButton).map(er -> er.getAsInteger("ruleId")).orElse(0))
                    .getRecord());
            // Only the single record returned by getRecord is deleted, if there is one.
            entityButtonRule.ifPresent(EntityDTO::doDelete);
        });
    }

    /**
     * Child types are ENTITYTYPE rows with inheritsParentTable=1 whose baseEntityTypeId is this
     * button's entity type.
     */
    private void syncWithChildTables(EntityDTO entityButton, EntityDTO oldEntityRule, Integer parentTableId) {
        syncWithChildTables(entityButton, oldEntityRule, QueryUtils.getRecordList("ENTITYTYPE",
                "inheritsParentTable=1 AND baseEntityTypeId=" + parentTableId));
    }

    private void syncWithChildTables(EntityDTO entityButton, EntityDTO oldEntityButton, List<EntityDTO> childTables) {
        childTables.forEach((childTable) -> {
            // The child button is matched by the old buttonId; on insert the old record is null
            // and 0 is used, so a new child button is built unless one with buttonId 0 exists.
            final Optional<EntityDTO> existingEntityButton = Optional.ofNullable(QueryUtils
                    .select()
                    .from(EntityNameConstants.ENTITYBUTTON)
                    .where("entityTypeId=" + childTable.getAsString("entityTypeId"))
                    .andWhere("buttonId=" + Optional.ofNullable(oldEntityButton)
                            .map(oer -> oer.getAsInteger("buttonId"))
                            .orElse(0))
                    .getRecord());
            EntityDTO newEntityButton = existingEntityButton.orElseGet(() -> new EntityDTO(EntityNameConstants.ENTITYBUTTON));
            CommonUtils.copyFieldValueIfChanged(oldEntityButton, entityButton, newEntityButton, "ifCondition");
            CommonUtils.copyFieldValueIfChanged(oldEntityButton, entityButton, newEntityButton, "buttonId");
            CommonUtils.copyFieldValueIfChanged(oldEntityButton, entityButton, newEntityButton, "sortOrder");
            CommonUtils.copyFieldValueIfChanged(oldEntityButton, entityButton, newEntityButton, "displayMode");
            CommonUtils.copyFieldValueIfChanged(oldEntityButton, entityButton, newEntityButton, "isActive");
            // entityTypeId is set to the child's id after copying, so the saved button belongs to
            // the child type.
            newEntityButton.set("entityTypeId", childTable.getId());
            newEntityButton.doSave();
        });
    }
}
