/*
 * Validates rule records before they are saved and tidies up after a rule is deleted. Before
 * insert, an empty short name is filled with a random UUID. In both insert and update, the short
 * name is checked for uniqueness and CHANGE_FIELD_PROPERTIES rules are marked as UI rules. Three
 * checks then run in a fixed order: Java code compilation for non-UI rules, a check that the
 * mandatory-field names exist in the target table, and a ban on "?." in UI rule code. Deletion is
 * checked against tables that reference the rule, and the rule's history rows are removed
 * afterwards.
 */
package ru.ip.server.logic.system;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaCodeValidator;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.rule.RuleDependObjectsDeleteValidator;
import ru.ip.server.logic.rule.RuleType;
import ru.ip.server.logic.rule.mandatory_fields.RuleTitleType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

/**
 * Вызывается при сохранении записи таблицы Правило и выполняет валидации
 *
 */
@SystemTableName(name = "RULE")
public class RuleSystemLogic implements SystemLogicInterface {
    public static final String MANDATORY_COMMENTS_TYPE = "mandatory_comments_type";
    public static final String PREFIX = "prefix";


    @Override
    public void beforeInsert(EntityDTO ruleDTO) {
        // The fallback short name is filled in before the uniqueness check, so that check always
        // has a value to compare.
        ruleDTO.setIfEmpty(FieldNameConstants.SHORT_NAME, CommonUtils.getRandomUUIDAsString());
        // Passes null for the id, where beforeUpdate passes the record's own id, because a new
        // record has no id yet.
        ValidationUtils.checkUniqueFieldValue(ruleDTO.getTableName(), FieldNameConstants.SHORT_NAME, ruleDTO.getAsString(FieldNameConstants.SHORT_NAME),null);
        // isUI is forced before validation, so a CHANGE_FIELD_PROPERTIES rule sent without isUI
        // gets the client-rule check and no Java validation.
        Optional<RuleType> optionalRuleType = RuleType.fromString(ruleDTO.getAsString("ruleType"));
        // An unknown or missing ruleType becomes null here and simply does not match.
        if (RuleType.CHANGE_FIELD_PROPERTIES.equals(optionalRuleType.orElse(null))) {
            ruleDTO.set("isUI", true);
        }
        validateJavaCodeFields(ruleDTO);
        validateMandatoryFieldsRule(ruleDTO);
        validateClientRule(ruleDTO);
    }

    @Override
    public void afterInsert(EntityDTO ruleDTO) {
    }

    @Override
    public void beforeUpdate(EntityDTO ruleDTO, EntityDTO oldRuleDTO) {
        // Unlike beforeInsert, no short name is generated here, so the submitted value is checked
        // as it is.
        ValidationUtils.checkUniqueFieldValue(ruleDTO.getTableName(), FieldNameConstants.SHORT_NAME, ruleDTO.getAsString(FieldNameConstants.SHORT_NAME), ruleDTO.getId());
        // Same isUI forcing as in beforeInsert, again placed before validation; keep the two hooks
        // in step.
        Optional<RuleType> optionalRuleType = RuleType.fromString(ruleDTO.getAsString("ruleType"));
        if (RuleType.CHANGE_FIELD_PROPERTIES.equals(optionalRuleType.orElse(null))) {
            ruleDTO.set("isUI", true);
        }
        validateJavaCodeFields(ruleDTO);
        validateMandatoryFieldsRule(ruleDTO);
        validateClientRule(ruleDTO);
    }

    @Override
    public void afterUpdate(EntityDTO ruleDTO, EntityDTO oldRuleDTO) {
    }

    @Override
    public void beforeDelete(EntityDTO ruleDTO) {
        validateDependObjectsBeforeDeleting(ruleDTO);
    }

    @Override
    public void afterDelete(EntityDTO ruleDTO) {
        // History rows are matched by entityId against the deleted rule's key value.
        QueryUtils.deleteRecords("rule_history", "entityId = " + ruleDTO.getKeyValue());
    }

    /**
     * Валидация полей, предназначенных для Java кода
     *
     * @param ruleDTO Текущая запись таблицы правил
     */
    private void validateJavaCodeFields(EntityDTO ruleDTO) {
        // A missing isui value counts as false, so rules without the flag get full Java
        // validation.
        if (!ruleDTO.getAsBooleanNullSub("isui", false)) {
            // Builds the parameter list the condition code is compiled against: two EntityDTO
            // parameters named by the RECORD and OLD_RECORD constants.
            String objectsForCodeString = String.join(", ",
                    EntityDTO.class.getSimpleName() + " " + CodeExecutorConstants.RECORD,
                    EntityDTO.class.getSimpleName() + " " + CodeExecutorConstants.OLD_RECORD
            );
            JavaCodeValidator.validateCondition(ruleDTO.getTableName(), ruleDTO.getId(), ruleDTO.getAsString("ifCondition"), objectsForCodeString);
            JavaCodeValidator.validateRuleCode(ruleDTO);
            Optional<RuleType> optionalRuleType = RuleType.fromString(ruleDTO.getAsString("ruleType"));
            // A missing or unknown ruleType defaults to CODE, so only an explicit MANDATORY_FIELDS
            // rule reaches the title-script check.
            if (optionalRuleType.orElse(RuleType.CODE).equals(RuleType.MANDATORY_FIELDS)) {
                Optional<RuleTitleType> optionalRuleTitleType = RuleTitleType.fromString(ruleDTO.getAsString("titleType"));
                // A missing titleType counts as CONSTANT, so the script is only compiled when the
                // title is explicitly a CALCULATION.
                if (optionalRuleTitleType.orElse(RuleTitleType.CONSTANT).equals(RuleTitleType.CALCULATION)) {
                    // The script field is checked as code returning String under the name "title",
                    // which also receives the log and the list of empty fields.
                    JavaCodeValidator.builtClassAndValidateScript(ruleDTO,
                            "script",
                            String.class.getSimpleName(),
                            "title",
                            String.join(", ",
                                    EntityDTO.class.getSimpleName() + " " + CodeExecutorConstants.RECORD,
                                    EntityDTO.class.getSimpleName() + " " + CodeExecutorConstants.OLD_RECORD,
                                    Log.class.getSimpleName() + " " + "log",
                                    "List<String> emptyFields")
                    );
                }
            }
        }
    }

    /**
     * Валидация полей правила ОБЯЗАТЕЛЬНОЕ ПОЛЕ
     *
     * @param ruleDTO Текущая запись таблицы правил
     */
    private void validateMandatoryFieldsRule(EntityDTO ruleDTO) {
        Optional<RuleType> optionalRuleType = RuleType.fromString(ruleDTO.getAsString("ruleType"));
        if (optionalRuleType.orElse(RuleType.CODE).equals(RuleType.MANDATORY_FIELDS)) {
            // The target table is read from the rule's own tableName field, not from the rule
            // table.
            EntityDescription table = CacheManager.getInstance().getEntityDescription(ruleDTO.getAsString("tableName"));
            // Each name is lowercased before the physical-field lookup; for fieldNames ["Status",
            // "foo"] on a table that has only "status", the result is ["foo"].
            List<String> notEntityTypeFields = ruleDTO.getStringArray("fieldNames").stream()
                    .filter(field -> !table.getPhysicalFieldList().containsKey(field.toLowerCase()))
                    .collect(Collectors.toList());
            if (!notEntityTypeFields.isEmpty()) {
                // All unknown names go into one message, joined with ", ", together with the
                // table's display name.
                throw new ValidationException(String.format("Массив \"Набор полей таблицы\" содержит поля: [%s], которые отсутствуют в Таблице: '%s'.", String.join(", ", notEntityTypeFields), table.getDisplayName()));
            }
        }
    }

    /**
     * Валидация модификации клиентского правила
     *
     * @param ruleDTO Текущая запись таблицы правил
     */
    private void validateClientRule(EntityDTO ruleDTO) {
        // Only UI rules are checked here; a missing flag means the rule is not a UI rule.
        if (!ruleDTO.getAsBooleanNullSub("isUI", false)) {
            return;
        }

        final String elvisOperator = "?.";
        // Null fields count as empty strings; an ifCondition of "a?.b" makes isValid false, and
        // the exception below is thrown.
        final boolean isValid = !(CommonUtils.nullSub(ruleDTO.getAsString("ifCondition"), "").contains(elvisOperator)
                || CommonUtils.nullSub(ruleDTO.getAsString("script"), "").contains(elvisOperator));

        if (isValid) {
            return;
        }

        throw new ValidationException(String.format("Запрещено использование оператора опциональной последовательности '%s'", elvisOperator));
    }

    private void validateDependObjectsBeforeDeleting(EntityDTO ruleDTO) {
        // Dependencies are only collected by the addDependObject calls; they are checked together
        // by the final validateDependObjects call.
        RuleDependObjectsDeleteValidator ruleDependObjectsDeleteValidator = new RuleDependObjectsDeleteValidator();

        ruleDependObjectsDeleteValidator.addDependObject("entitytyperule", "ruleId = " + ruleDTO.getKeyValue());
        ruleDependObjectsDeleteValidator.addDependObject("buttonrule", "ruleId = " + ruleDTO.getKeyValue());
        ruleDependObjectsDeleteValidator.addDependObject("workflowtransitionrule", "ruleId = " + ruleDTO.getKeyValue());
        // This link table refers to the rule through a column named "rule" rather than "ruleId".
        ruleDependObjectsDeleteValidator.addDependObject("wizard_transition_rule", "rule = " + ruleDTO.getKeyValue());

        // single quotes in the short name are doubled so the condition literal stays intact
        final String escapedShortName = String.valueOf(ruleDTO.getShortName()).replace("'", "''");
        // A daemon job counts as dependent if it points at a RULE logic object by either the short
        // name or the key value.
        final String DEAMON_JOB_CONDITION = "logicObject = 'RULE' and (logicObjectShortName = '" + escapedShortName
                + "' or logicObjectId = " + ruleDTO.getKeyValue() + ")";
        ruleDependObjectsDeleteValidator.addDependObject("deamonjob", DEAMON_JOB_CONDITION);

        ruleDependObjectsDeleteValidator.validateDependObjects();
    }

}
