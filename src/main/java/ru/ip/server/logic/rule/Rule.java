package ru.ip.server.logic.rule;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.rule.change_field_properties.ChangeFieldPropertiesRule;
import ru.ip.server.utils.CommonUtils;

/**
 * Базовый класс правила.
 *
 */
public abstract class Rule {
    /**
     * Shared logger. RuleEngine passes it to the joined rule script under "log".
     */
    public static final Log log = Log.getLogger(Rule.class.getName());
    /**
     * Аргумент правила - логгер
     */
    public static final String RULE_SCRIPT_ARG_LOG = "log";
    /**
     * Аргумент правила - список полей, значения которых должны быть не пустыми
     */
    public static final String RULE_SCRIPT_ARG_EMPTY_MANDATORY_FIELDS = "emptyFields";
    /**
     * Аргумент правила - сообщение по умолчанию для пустых значений
     */
    public static final String RULE_SCRIPT_MANDATORY_FIELDS_GET_PARAM_TITLE = "title";
    /**
     * Ключ ID правила
     */
    public static final String RULE_ID = "ruleId";
    /**
     * ключ типа правила
     */
    public static final String RULE_TYPE = "ruleType";
    /**
     * Ключ условия правила
     */
    public static final String IF_CONDITION = "ifCondition";
    /**
     * Ключ кода правила
     */
    public static final String SCRIPT = "script";
    /**
     * Признак генерации кода из правила
     */
    public static final String IS_UI = "isUI";

    /**
     * Список полей сравнения дат
     */
    public static final String DATE_VALUE= "date_value";
    public static final String FIELD_NAME= "field_name";
    public static final String VALIDATED_FIELD_NAME= "validated_field_name";
    public static final String CONDITION_TYPE= "condition_type";
    public static final String CONDITION_TYPE_DATE= "condition_type_date";
    public static final String PERIOD_ACTION= "period_action";
    public static final String PERIOD_UNIT= "period_unit";
    public static final String PERIOD_VALUE= "period_value";

    /**
     * Ключ имени таблицы
     */
     public static final String TABLE_NAME = "tableName";

     public static final String TITLE = "title";
    public static final String TITLE_TYPE = "titleType";
     public static final String FIELD_NAMES = "fieldNames";

     public static final String MANDATORY_COMMENTS_TYPE = "mandatory_comments_type";

    public static final String PREFIX = "prefix";
    public static final String LAST_COMMENT_FIELD_NAME = "last_comment";

    /**
     * Код правила
     */
    private final Integer ruleId;
    /**
     * Признак активности правила
     */
    private final Boolean isActive;
    /**
     * Код правила
     */
    private final String shortName;
    /**
     * Наименование правила
     */
    private final String displayName;
    /**
     * Never null after construction, because a missing flag becomes false.
     */
    private final Boolean isUI;
    /**
     * Тип правила
     */
    private final RuleType ruleType;
    /**
     * Условие правила
     */
    private final String condition;
    /**
     * Код правила
     */
    private final String script;

    /**
     * Конструктор
     *
     * @param ruleDTO rule definition
     */
    protected Rule(EntityDTO ruleDTO) {
        this.ruleId = ruleDTO.getAsInteger(RULE_ID);
        // Kept as read, possibly null. getActive treats null as active, but toString prints the
        // raw value.
        this.isActive = ruleDTO.getAsBoolean(FieldNameConstants.IS_ACTIVE);
        this.shortName = ruleDTO.getAsString(FieldNameConstants.SHORT_NAME);
        this.displayName = ruleDTO.getAsString(FieldNameConstants.DISPLAY_NAME);
        // A missing isUI flag means false.
        this.isUI = CommonUtils.nullSub(ruleDTO.getAsBoolean(IS_UI), false);
        // A missing or unrecognised type falls back to CODE.
        this.ruleType = RuleType.fromString(ruleDTO.getAsString(RULE_TYPE)).orElse(RuleType.CODE);
        this.condition = ruleDTO.getAsString(IF_CONDITION);
        this.script = ruleDTO.getAsString(SCRIPT);
    }

    /**
     * Вычисление условия правила
     *
     * @param entityDTO текущий экземпляр сущности
     * @param oldRecord экземпляр сущности до изменений
     * @return {@code true} - условие выполняется, иначе {@code false}
     */
    public abstract Boolean evalCondition(EntityDTO entityDTO, EntityDTO oldRecord);

    /**
     * Вычисление кода правила
     *
     * @param entityDTO текущий экземпляр сущности
     * @param oldRecord экземпляр сущности до изменений
     */
    public abstract void evalScript(EntityDTO entityDTO, EntityDTO oldRecord);

    /**
     * Преобразование в DTO для отображения на клиенте
     *
     * @return DTO для отображения на клиенте
     */
    public abstract RuleDto toRuleDto();

    /**
     * Сигнатура правила
     *
     * @return сигнатура правила
     */
    public String getSignature() {
        // Holds only the ID, e.g. "Rule: ID: 42".
        return "Rule: ID: " + ruleId;
    }

    /**
     * Код правила
     *
     * @return код правила
     */
    public Integer getRuleId() {
        return ruleId;
    }

    /**
     * Признак активности правила
     *
     * @return {@code true} - правило активно
     */
    public Boolean getActive() {
        // A null flag counts as active.
        return CommonUtils.nullSub(isActive, true);
    }

    /**
     * Код правила
     *
     * @return код правила
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * Наименование правила
     *
     * @return наименование правила
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Признак генерации кода из правила.
     * Соответствующие правила используются только для отображения на клиенте
     *
     * @return {@code true} - для правила не генерируется код
     */
    public Boolean getUI() {
        // ChangeFieldPropertiesRule always counts as UI whatever its flag says. The engine and
        // evalCondition skip UI rules.
        return isUI || this instanceof ChangeFieldPropertiesRule;
    }

    /**
     * Тип правила
     *
     * @return тип правила
     */
    public RuleType getRuleType() {
        return ruleType;
    }

    /**
     * Условие код правила
     *
     * @return условие код правила
     */
    public String getCondition() {
        return condition;
    }

    /**
     * Код правила
     *
     * @return Код правила
     */
    public String getScript() {
        return script;
    }

    @Override
    public String toString() {
        // Prints the stored fields as read, so isActive may show null here.
        return "Rule{" +
                "ruleId=" + ruleId +
                ", isActive=" + isActive +
                ", shortName='" + shortName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", isUI=" + isUI +
                ", ruleType=" + ruleType +
                ", condition='" + condition + '\'' +
                ", script='" + script + '\'' +
                '}';
    }
}
