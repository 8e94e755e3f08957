/*
 * Validates a record against a configured list of required fields and blocks it by throwing
 * MandatoryFieldsException when any are empty. All settings are read once from the rule's
 * EntityDTO in the constructor. evalCondition always passes, so evalScript does the table match
 * itself, gathers empty fields and lets the comment mode add comment-list fields. It then resolves
 * a dialog title, either a fixed template or the result of an interpreted script. Configured names
 * that are not physical columns are only logged. CodeRuleDto carries the same settings out through
 * toRuleDto.
 */
package ru.ip.server.logic.rule.mandatory_fields;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.ip.server.ServerDTO;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.MandatoryFieldsException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.ExecutionEventFactory;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.logic.rule.RuleDto;
import ru.ip.server.logic.rule.RuleType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;

public class MandatoryFieldsRule extends Rule {

    public static final Log log = Log.getLogger(MandatoryFieldsRule.class.getName());
    /**
     * Format arguments, in order: the joined field names, the table's display name, the rule
     * signature.
     */
    private static final String VALIDATION_ERROR_MESSAGE_OF_NOT_EXISTED_FIELDS = "Обязательные поля для заполнения: [%s] неактивны или не существуют, в Таблице: '%s', По правилу: %s";
    /**
     * Shown as an INFO message with the rule signature when the title script fails; the title then
     * stays null.
     */
    private static final String COMPILATION_ERROR_MESSAGE_MANDATORY_FIELDS_TITLE = "Не удалось вычислить заголовок окна по правилу '%s', выставлен заголовок по-умолчанию";
    private final String tableName;
    private final List<String> mandatoryFields;
    private final RuleTitleType titleType;
    private final String titleTemplate;
    private final MandatoryCommentsType mandatoryCommentsType;
    private final String prefix;

    /**
     * A missing or unknown titleType becomes CONSTANT, and an unknown comment mode becomes
     * NOT_MANDATORY; the other values are stored as read, possibly null.
     */
    public MandatoryFieldsRule(EntityDTO ruleDTO) {
        super(ruleDTO);
        this.tableName = ruleDTO.getAsString("tableName");
        this.mandatoryFields = ruleDTO.getStringArray("fieldNames");
        this.titleType = RuleTitleType.fromString(ruleDTO.getAsString("titleType")).orElse(RuleTitleType.CONSTANT);
        this.titleTemplate = ruleDTO.getAsString("title");
        this.mandatoryCommentsType = MandatoryCommentsType.fromString(ruleDTO.getAsString("mandatory_comments_type"))
                .orElse(MandatoryCommentsType.NOT_MANDATORY);
        this.prefix = ruleDTO.getAsString("prefix");
    }

    /**
     * Always true; filtering by table happens inside evalScript.
     */
    @Override
    public Boolean evalCondition(EntityDTO entityDTO, EntityDTO oldRecord) {
        return true;
    }

    @Override
    public RuleDto toRuleDto() {
        return new CodeRuleDto(this);
    }


    @Override
    public void evalScript(EntityDTO entityDTO, EntityDTO oldRecord) {
        try {
            // The start event is recorded for every record. The end event below is recorded only
            // when the table matches and nothing is empty, since the throw skips it.
            ContextUtils.addExecutionEvent(ExecutionEventFactory.start("rule", getRuleId(), entityDTO));
            if (getTableName().equalsIgnoreCase(entityDTO.getTableName())) {
                List<String> emptyMandatoryFields = getEmptyMandatoryFields(entityDTO);
                if (!emptyMandatoryFields.isEmpty()) {
                    String title = null;
                    // CONSTANT uses the template as is. CALCULATION with an empty script leaves
                    // the title null.
                    if (titleType.equals(RuleTitleType.CONSTANT)) {
                        title = titleTemplate;
                    } else if (titleType.equals(RuleTitleType.CALCULATION) && !CommonUtils.isEmpty(getScript())) {
                        // Besides the new and old record, the script sees the logger and the list
                        // of empty field names as "log" and "emptyFields".
                        ServerDTO serverDTO = new ServerDTO(entityDTO, oldRecord);
                        serverDTO.set("log", log);
                        serverDTO.set("emptyFields", emptyMandatoryFields);
                        try {
                            // The cast is inside the try, so a non-String result is handled like
                            // any other script failure.
                            title = (String) JavaInterpreter.evalBase(getScript(), serverDTO, "title");
                        } catch (Exception e) {
                            ContextUtils.addMessage(
                                    String.format(COMPILATION_ERROR_MESSAGE_MANDATORY_FIELDS_TITLE,
                                            getSignature()),
                                    MessageType.INFO);
                            ExceptionUtils.printStackTrace(e);
                        }
                    }
                    // Thrown even when the title is null, carrying the prefix for the caller to
                    // use.
                    throw new MandatoryFieldsException(emptyMandatoryFields, title, prefix, getTableName(), getSignature());
                }
                ContextUtils.addExecutionEvent(ExecutionEventFactory.end("rule", getRuleId(), entityDTO));
            }
        } catch (Exception e) {
            // The validation exception thrown above also passes through here, so each blocked save
            // logs this warning before the exception is rethrown unchanged.
            log.warn("Failed to execute code for " + getSignature());
            throw e;
        }
    }

    public String getTableName() {
        return tableName;
    }

    public List<String> getMandatoryFields() {
        return mandatoryFields;
    }

    public RuleTitleType getTitleType() {
        return titleType;
    }

    public String getTitleTemplate() {
        return titleTemplate;
    }

    public MandatoryCommentsType getMandatoryCommentsType() {
        return mandatoryCommentsType;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public String toString() {
        return "MandatoryFieldsRule{" +
                "tableName='" + tableName + '\'' +
                ", mandatoryFields=" + mandatoryFields +
                ", titleType=" + titleType +
                ", title='" + titleTemplate + '\'' +
                ", mandatoryCommentsType=" + mandatoryCommentsType +
                ", prefix='" + prefix + '\'' +
                "} " + super.toString();
    }

    /**
     * Repeats the table check and also requires the MANDATORY_FIELDS rule type; otherwise it
     * returns an empty list, and evalScript throws nothing.
     */
    private List<String> getEmptyMandatoryFields(EntityDTO entityDTO) {
        if (getRuleType().equals(RuleType.MANDATORY_FIELDS) && getTableName().equalsIgnoreCase(entityDTO.getTableName())) {
            EntityDescription description = CacheManager.getInstance().getEntityDescription(getTableName());
            Map<String, EntityField> physicalFieldList = description.getPhysicalFieldList();
            // Keeps names that are absent from the record or hold an empty value, then splits them
            // by whether the table has a physical field of that name. Example: required [a, b, c],
            // a filled, b empty, c absent and not physical gives {true=[b], false=[c]}. A group
            // with no members has no key at all, hence the getOrDefault calls.
            Map<Boolean, List<String>> notExistedOrEmptyMandatoryFieldNames = getMandatoryFields().stream()
                    .filter(fieldName -> !entityDTO.getFieldList().containsKey(fieldName) || CommonUtils.isEmpty(entityDTO.get(fieldName)))
                    .collect(Collectors.groupingBy(physicalFieldList::containsKey));

            // Non-physical names are only logged and are never reported to the user.
            if (!notExistedOrEmptyMandatoryFieldNames.getOrDefault(false, Collections.emptyList()).isEmpty()) {
                log.warn(String.format(VALIDATION_ERROR_MESSAGE_OF_NOT_EXISTED_FIELDS,
                        String.join(", ", notExistedOrEmptyMandatoryFieldNames.get(false)),
                        CacheManager.getInstance().getEntityDescription(getTableName()).getDisplayName(),
                        getSignature()));
            }
            // Only empty physical fields go to the comment mode, which may append comment-list
            // fields before the list is returned.
            return mandatoryCommentsType.enrichEmptyFields(description, notExistedOrEmptyMandatoryFieldNames.getOrDefault(true, Collections.emptyList()), entityDTO);
        }
        return Collections.emptyList();
    }

    /**
     * Snapshot of the rule's settings on top of the base RuleDto fields. It holds the same
     * mandatory-field list instance that the rule holds.
     */
    private static class CodeRuleDto extends RuleDto {

        private final String tableName;
        private final List<String> mandatoryFields;
        private final RuleTitleType titleType;
        private final String title;
        private final MandatoryCommentsType mandatoryCommentsType;
        private final String prefix;

        public CodeRuleDto(MandatoryFieldsRule rule) {
            super(rule);
            this.tableName = rule.getTableName();
            this.mandatoryFields = rule.getMandatoryFields();
            this.titleType = rule.getTitleType();
            this.title = rule.getTitleTemplate();
            this.mandatoryCommentsType = rule.getMandatoryCommentsType();
            this.prefix = rule.getPrefix();
        }

        public String getTableName() {
            return tableName;
        }

        public List<String> getMandatoryFields() {
            return mandatoryFields;
        }

        public RuleTitleType getTitleType() {
            return titleType;
        }

        public String getTitle() {
            return title;
        }

        public MandatoryCommentsType getMandatoryCommentsType() {
            return mandatoryCommentsType;
        }

        public String getPrefix() {
            return prefix;
        }

        @Override
        public String toString() {
            return "CodeRuleDto{" +
                    "tableName='" + tableName + '\'' +
                    ", mandatoryFields=" + mandatoryFields +
                    ", titleType=" + titleType +
                    ", title='" + title + '\'' +
                    ", mandatoryCommentsType=" + mandatoryCommentsType +
                    ", prefix='" + prefix + '\'' +
                    "} " + super.toString();
        }
    }
}
