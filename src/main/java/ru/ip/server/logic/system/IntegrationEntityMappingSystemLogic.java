/*
 * Prepares and checks entity mappings for integrations. Before insert, a missing display name is
 * filled from the short name; if the short name is also empty, a random UUID is generated for it
 * first. After insert and after update, the stored Java snippets are checked against the variables
 * they are given. These are the reconciliation query, when reconciliation is by query, and the two
 * optional code blocks.
 */
package ru.ip.server.logic.system;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.elements.ObjectElement;
import ru.ip.server.integration.v2.reconciliation.IntegrationReconciliationType;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.utils.CommonUtils;

/**
 * Системная логика для таблицы "Сопоставления сущностей"
 */
@SystemTableName(name = "IntegrationEntityMapping")
public class IntegrationEntityMappingSystemLogic implements SystemLogicInterface {

    /**
     * Public names of the variables through which mapping code sees the current integration
     * element and the raw string data.
     */
    public static final String VAR_CODE_ELEMENT = "element";
    public static final String VAR_CODE_STRING_DATA = "stringData";

    @Override
    public void beforeInsert(EntityDTO entityRecord) {
        // Example: with short name and display name both empty, both get the same new UUID. A
        // filled display name is kept, and the short name is not touched.
        if (CommonUtils.isEmpty(entityRecord.getAsString(FieldNameConstants.DISPLAY_NAME))) {
            if (CommonUtils.isEmpty(entityRecord.getAsString(FieldNameConstants.SHORT_NAME))) {
                entityRecord.set(FieldNameConstants.SHORT_NAME, CommonUtils.getRandomUUIDAsString());
            }
            entityRecord.set(FieldNameConstants.DISPLAY_NAME, entityRecord.getShortName());
        }
    }

    @Override
    public void afterInsert(EntityDTO entityRecord) {
        validateJavaCodeFields(entityRecord);
    }

    @Override
    public void beforeUpdate(EntityDTO entityRecord, EntityDTO oldRecord) {

    }

    @Override
    public void afterUpdate(EntityDTO entityRecord, EntityDTO oldRecord) {
        // Updates run the same checks as inserts; beforeUpdate does nothing.
        afterInsert(entityRecord);
    }

    private void validateJavaCodeFields(EntityDTO entityRecord) {
        validateReconciliationQuery(entityRecord);
        validateCodeAfterMapping(entityRecord);
    }

    private void validateReconciliationQuery(EntityDTO entityRecord) {
        // An empty or unrecognised reconciliationType counts as FIELD, which needs no query check.
        IntegrationReconciliationType reconciliationType =
                IntegrationReconciliationType.fromString(entityRecord.getAsString("reconciliationType"))
                .orElse(IntegrationReconciliationType.FIELD);
        if (reconciliationType.equals(IntegrationReconciliationType.QUERY)
                && !CommonUtils.isEmpty(entityRecord.getAsString("reconciliationQuery"))) {
            // The query text is wrapped into a String assignment to __query, with CR, LF and tab
            // replaced by spaces so it forms one line. For example, "SELECT " + followed by a new
            // line and "x" becomes String __query = "SELECT " + "x". Only the record variable is
            // in scope.
            JavaCodeValidator.builtClassAndValidateScript(
                    String.class.getSimpleName() + " __query = "
                            + entityRecord.getAsString("reconciliationQuery")
                            .replace("\r", " ")
                            .replace("\n", " ")
                            .replace("\t", " "),
                    entityRecord.getTableName(), entityRecord.getKeyValue(), "reconciliationQuery",
                    String.class.getSimpleName(), "__query",
                    EntityDTO.class.getSimpleName() + " " + CodeExecutorConstants.RECORD);
        }
    }

    private void validateCodeAfterMapping(EntityDTO entityRecord) {
        // The after-mapping code gets the record and old-record variables named by
        // CodeExecutorConstants, plus parentRecord, element and stringData, with a null result
        // type and result name.
        if (!CommonUtils.isEmpty(entityRecord.getAsString("code"))) {
            JavaCodeValidator.builtClassAndValidateScript(entityRecord, "code",
                    null, null,
                    EntityDTO.class.getSimpleName() + " " + CodeExecutorConstants.RECORD + ", "
                            + EntityDTO.class.getSimpleName() + " " + CodeExecutorConstants.OLD_RECORD + ", "
                            + EntityDTO.class.getSimpleName() + " " + "parentRecord" + ", "
                            + ObjectElement.class.getSimpleName() + " " + VAR_CODE_ELEMENT + ", "
                            + String.class.getSimpleName() + " " + VAR_CODE_STRING_DATA);
        }
        // The before-reconciliation block gets the same variables except the old record.
        if (!CommonUtils.isEmpty(entityRecord.getAsString("code_before_reconciliation"))) {
            JavaCodeValidator.builtClassAndValidateScript(entityRecord, "code_before_reconciliation",
                    null, null,
                    EntityDTO.class.getSimpleName() + " " + CodeExecutorConstants.RECORD + ", "
                            + EntityDTO.class.getSimpleName() + " " + "parentRecord" + ", "
                            + ObjectElement.class.getSimpleName() + " " + VAR_CODE_ELEMENT + ", "
                            + String.class.getSimpleName() + " " + VAR_CODE_STRING_DATA);
        }
    }
}
