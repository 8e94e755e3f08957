package ru.ip.server.logic.rule;

/**
 * Класс DTO для отображения правил на клиенте.
 *
 */
public abstract class RuleDto {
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
     * Признак генерации кода правила
     */
    private final Boolean isUI;
    /**
     * Тип правила
     */
    private final RuleType ruleType;

    /**
     * Конструктор по правилу
     *
     * @param rule правило
     */
    public RuleDto(Rule rule) {
        // Snapshot of the rule's getter values at construction time.
        this.ruleId = rule.getRuleId();
        // Taken from getActive, so a null flag in the rule arrives here as true.
        this.isActive = rule.getActive();
        this.shortName = rule.getShortName();
        this.displayName = rule.getDisplayName();
        // Taken from getUI, so it is true for every ChangeFieldPropertiesRule.
        this.isUI = rule.getUI();
        this.ruleType = rule.getRuleType();
    }

    /**
     * Код правила
     * @return код правила
     */
    public Integer getRuleId() {
        return ruleId;
    }

    /**
     * Признак активности правила
     * @return {@code true} - правило активно
     */
    public Boolean getActive() {
        return isActive;
    }

    /**
     * Код правила
     * @return код правила
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * Наименование правила
     * @return наименование правила
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Признак генерации кода правила
     * @return {@code true} - правило не приводит к генерации кода
     */
    public Boolean getUI() {
        return isUI;
    }

    /**
     * Тип правила
     * @return тип правила
     */
    public RuleType getRuleType() {
        return ruleType;
    }

    @Override
    public String toString() {
        return "RuleDTO{" +
                "ruleId=" + ruleId +
                ", isActive=" + isActive +
                ", shortName='" + shortName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", isUI=" + isUI +
                ", ruleType=" + ruleType +
                '}';
    }
}
