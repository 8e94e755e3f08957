/*
 * Static helpers that read and copy rule links for entity types, display settings, buttons and
 * workflow transitions, and that turn linked-field expressions into JavaScript source. The lookups
 * either query the system tables through QueryUtils or read the CacheManager singleton, which also
 * turns each rule id into a Rule. The SQL-based id lookups keep only rows where both the link and
 * the rule are active and the rule is flagged as UI, ordered by the link's sort_order. The only
 * state kept between calls is the logger.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.EventType;
import ru.ip.server.logic.fieldformat.FieldFormat;
import ru.ip.server.logic.rule.Rule;
import ru.ip.server.logic.rule.RuleDto;

public class RuleUtils {
    private static final Log log = Log.getLogger(RuleUtils.class.getName());

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private RuleUtils() {
    }

    /**
     * Copies every entity-rule link row of the source entity type to the target type, but only if
     * the target has no links at all.
     */
    public static void copyRuleList(Integer fromEntityTypeId, Integer toEntityTypeId) {
        log.info(" ----------------------- copyRuleList "+fromEntityTypeId+" -> "+toEntityTypeId+" -------------------");
        // The whole copy is skipped if the target already has any link, so existing target rules
        // are never merged with the source's rules.
        if (QueryUtils.isExist(EntityNameConstants.ENTITYRULE, "entityTypeId=" + toEntityTypeId)) {
            log.info("EntityType "+toEntityTypeId+" already has related rules. Skipping copy from "+fromEntityTypeId);
            return;
        }
        List<EntityDTO> eRuleRelationList = QueryUtils.select().from(EntityNameConstants.ENTITYRULE).where("entityTypeId=:_ed_id")
                .bind("_ed_id", fromEntityTypeId).getRecordList();
        for (EntityDTO eRuleRelation : eRuleRelationList) {
            // Because the target starts empty, this check only skips a later source row whose rule
            // and event pair was already copied in this loop.
            if (QueryUtils.select().from(EntityNameConstants.ENTITYRULE).where("entityTypeId=:_ed_id and ruleId=:_r_id and eventId=:_ev_id")
                    .bind("_ed_id", toEntityTypeId).bind("_r_id", eRuleRelation.getAsInteger("RULEID")).bind("_ev_id", eRuleRelation.getAsInteger("EVENTID")).isExist()) continue;
            try {
                EntityDTO newItem = eRuleRelation.clone();
                // Clears the source row's relationId so the clone is not inserted under the
                // source's key; the entity type is then switched to the target.
                newItem.set("relationId", null);
                newItem.set("entityTypeId", toEntityTypeId);
                newItem.doInsert();
            } catch (Exception e) {
                // One failed row is only logged, without the exception, and the loop goes on with
                // the next row.
                log.error(String.format("Failed copy entityRule %s to entityTypeId=%s", eRuleRelation, toEntityTypeId));
            }
        }
    }


    /**
     * @deprecated <p>Возвращает список всех правил на типе сущности. Устаревший метод. Все правила это перемешанный список on_submit и on_event</p>
     */
    @Deprecated
    public static List<Rule> getUIRuleList(Integer entityTypeId) {
        List<Rule> uiRuleList = new ArrayList<>();
        // A null id gives an empty list that the caller can still modify.
        if (entityTypeId == null) return uiRuleList;

        // Rules for all events come back in one list, because event_id is neither selected nor
        // filtered.
        List<Integer> ruleIds = QueryUtils.selectSql("select r.rule_id from system.ipentitytype_iprule etr join system.iprule r on etr.rule_id=r.rule_id where etr.entitytype_id=:entitytypeid and etr.is_active=1 and r.is_active=1 and is_ui=1 order by etr.sort_order")
                .bind("entitytypeid", entityTypeId).getIntegerList();

        for (Integer ruleId : ruleIds) {
            // Each id is turned into a Rule through the cache, in the query's sort order.
            uiRuleList.add(CacheManager.getInstance().getRule(ruleId));
        }
        return uiRuleList;
    }

    /**
     * Получение списка UI правил, привязанных на сущность по событиям
     *
     * @param entityTypeId - идентификатор сущности
     * @return map: ключ - событие, представляемое в виде String, например - "onSubmit". Значение - список RuleDto
     */
    public static Map<String, List<RuleDto>> getUIEventRules(Integer entityTypeId) {
        // Each cached event key keeps its ids in order; every id becomes a Rule, inactive rules
        // are dropped and the rest become RuleDto. The keys come from an existing map, so toMap
        // never sees a duplicate key.
        return CacheManager.getInstance().getEntityRuleUI(entityTypeId).entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream()
                        .map(ruleId -> CacheManager.getInstance().getRule(ruleId))
                        .filter(Rule::getActive)
                        .map(Rule::toRuleDto)
                        .collect(Collectors.toList())
                ));
    }

    /**
     * Получение идентификаторов UI правил, привязанных на сущность по событиям
     *
     * @param entityTypeId - идентификатор сущности
     * @return map: ключ - событие, "onDisplay" или "onDataChange". Значение - список идентификаторов правил
     */
    public static Map<String, List<Integer>> getUIEventRuleIds(Integer entityTypeId) {
        Map<String, List<Integer>> eventRules = new HashMap<>();
        // A null id gives a map without keys; otherwise both keys are always present, even with
        // empty lists.
        if (entityTypeId == null) return eventRules;
        List<Integer> onDisplayRules = new ArrayList<>();
        List<Integer> onDataChangeRules = new ArrayList<>();
        List<String> ruleEventIds = QueryUtils.selectSql("select concat(r.rule_id, ';', etr.event_id) eventrule from system.ipentitytype_iprule etr join system.iprule r on etr.rule_id=r.rule_id where etr.entitytype_id=:entitytypeid and etr.is_active=1 and r.is_active=1 and is_ui=1 order by etr.sort_order")
                .bind("entitytypeid", entityTypeId).getStringList();
        for (String ruleEventId : ruleEventIds) {
            // Each row is "ruleId;eventId", built by concat in the SQL, so the split gives exactly
            // two parts.
            String[] ruleEvent = ruleEventId.split(";");
            Integer ruleId = CastUtils.getIntegerValue(ruleEvent[0]);
            Integer eventId = CastUtils.getIntegerValue(ruleEvent[1]);
            // Only UI_ON_DISPLAY goes to onDisplay; any other event id, including null, is counted
            // as onDataChange.
            if (CommonUtils.isSame(EventType.UI_ON_DISPLAY, eventId)) onDisplayRules.add(ruleId);
            else onDataChangeRules.add(ruleId);
        }
        eventRules.put("onDisplay", onDisplayRules);
        eventRules.put("onDataChange", onDataChangeRules);
        return eventRules;
    }

    /**
     * Получение списка UI правил для формы поиска, привязанных по событиям
     *
     * @param displayId - идентификатор часть таб-а
     * @return map: ключ - событие, представляемое в виде String, например - "onSubmit". Значение - список RuleDto
     */
    public static Map<String, List<RuleDto>> getSearchFormUIEventRules(Integer displayId) {
        // Unlike getUIEventRules, rules are not filtered by getActive here, so every cached id
        // becomes a RuleDto.
        return CacheManager.getInstance().getDisplayRuleUI(displayId).entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().stream()
                        .map(ruleId -> CacheManager.getInstance().getRule(ruleId))
                        .map(Rule::toRuleDto)
                        .collect(Collectors.toList())
                ));
    }

    /**
     * Получение идентификаторов UI правил формы поиска, привязанных по событиям
     *
     * @param displayId - идентификатор часть таб-а
     * @return map: ключ - событие, "onDisplay" или "onDataChange". Значение - список идентификаторов правил
     */
    public static Map<String, List<Integer>> getSearchFormUIEventRuleIds(Integer displayId) {
        Map<String, List<Integer>> eventRules = new HashMap<>();
        if (displayId == null) return eventRules;
        List<Integer> onDisplayRules = new ArrayList<>();
        List<Integer> onDataChangeRules = new ArrayList<>();
        // Starts empty so that, if the query fails, the method still returns both keys with empty
        // lists.
        List<String> ruleEventIds = new ArrayList<>();
        try {
            ruleEventIds = QueryUtils.selectSql("select concat(r.rule_id, ';', etr.event_id) eventrule from system.sys_displayrule_b0 etr join system.iprule r on etr.rule_id=r.rule_id where etr.displaysettings_id=:displayid and etr.is_active=1 and r.is_active=1 and is_ui=1 order by etr.sort_order")
                    .bind("displayid", displayId).getStringList();
        }catch (Exception e){
            // A query error is only logged by its cause message and is not rethrown.
            log.error("Failed to load DisplayRule list: " + ExceptionUtils.getCauseMessage(e));
        }
        for (String ruleEventId : ruleEventIds) {
            String[] ruleEvent = ruleEventId.split(";");
            Integer ruleId = CastUtils.getIntegerValue(ruleEvent[0]);
            Integer eventId = CastUtils.getIntegerValue(ruleEvent[1]);
            if (CommonUtils.isSame(EventType.UI_ON_DISPLAY, eventId)) onDisplayRules.add(ruleId);
            else onDataChangeRules.add(ruleId);
        }
        eventRules.put("onDisplay", onDisplayRules);
        eventRules.put("onDataChange", onDataChangeRules);
        return eventRules;
    }

    public static List<Integer> getButtonBeforeServerUIRulesId(Integer buttonId) {
        if (buttonId == null) {
            return new ArrayList<>();
        } else {
            // A null after_server_rules flag counts as "before server", just like 0.
            return QueryUtils.selectSql("select br.rule_id from system.ipbuttonrule br \njoin system.iprule r on br.rule_id = r.rule_id \nwhere br.is_active=1 and r.is_active=1 and r.is_ui=1 and br.button_id=:buttonid and (br.after_server_rules=0 or br.after_server_rules is null) \norder by br.sort_order")
                    .bind("buttonid", buttonId).getIntegerList();
        }
    }

    public static List<Integer> getButtonAfterServerUIRulesId(Integer buttonId) {
        if (buttonId == null) {
            return new ArrayList<>();
        } else {
            // Only rows with after_server_rules set to exactly 1 are returned.
            return QueryUtils.selectSql("select br.rule_id from system.ipbuttonrule br \njoin system.iprule r on br.rule_id = r.rule_id \nwhere br.is_active=1 and r.is_active=1 and r.is_ui=1 and br.button_id=:buttonid and br.after_server_rules=1 \norder by br.sort_order")
                    .bind("buttonid", buttonId).getIntegerList();
        }
    }

    public static List<Integer> getTransitionUIRulesId(Integer transitionId) {
        if (transitionId == null) {
            // This empty list is immutable, unlike the new ArrayList from the button methods, so
            // callers must not add to it.
            return Collections.emptyList();
        }
        return QueryUtils.selectSql("select tr.rule_id from system.ipworkflowtransitionrule tr\njoin system.iprule r on tr.rule_id = r.rule_id\nwhere tr.is_active=1 and r.is_active=1 and r.is_ui=1 and tr.workflowtransition_id=:transitionid \norder by tr.sort_order")
                .bind("transitionid", transitionId).getIntegerList();
    }

    /**
     * выполняет js-скрипт правила для записи
     *
     * @param ruleId    - идентификатор IpRule
     * @param entityDTO - проверяемая запись
     * @param oldRecord - запись до сохранения
     */
    public static void executeRule(int ruleId, EntityDTO entityDTO, EntityDTO oldRecord) {
        // The rule comes from the cache, and its script gets both the record being checked and its
        // state before saving.
        CacheManager.getInstance().getRule(ruleId).evalScript(entityDTO, oldRecord);
    }

    /**
     * Преобразует выражение формата '[CAUSE->HOSITAL]+[NUMBER]' в js функцию вида
     * (function() {
     * 		 let resolvedValue0 = null;
     * 		 let CAUSE0 = record.get('CAUSE');
     * 		 if (CAUSE0 !== null) {
     * 	 	 	let relatedRecord0 = QueryUtils.getRecord('CAUSE', "CAUSE=" + CAUSE0);
     * 	 	 	if (relatedRecord0 !== null) {
     *  			resolvedValue0 = relatedRecord0.get('HOSITAL');
     *   		}
     *      }
     *      return resolvedValue0 + record.get('NUMBER');
     * })()
     */
    public static String resolveUIRulesLinkedFields(String expression, EntityDescription entityDescription) {
        StringBuilder result = new StringBuilder();
        result.append("(function() {");
        // A token is a bracketed run of letters, digits, underscores, '-' and '>', so
        // "[CAUSE->HOSITAL]" matches with group "CAUSE->HOSITAL".
        Pattern tokenRegex = Pattern.compile("\\[([\\->_A-Za-z\\d]+)\\]");
        Matcher matcher = tokenRegex.matcher(expression);
        // Collects the original expression with each token replaced by its resolvedValueN
        // variable; this becomes the function's return value.
        StringBuffer resolvedExpression = new StringBuffer();
        // The counter makes the variable names unique per token, so two tokens naming the same
        // field do not clash.
        int indexPostfix = 0;
        while (matcher.find()) {
            String token = matcher.group(1);
            // One part reads a field of the current record, two parts read a field of the record
            // that the first field points to, and more parts raise an exception.
            String[] fields = token.split("->");
            result.append("let resolvedValue").append(indexPostfix).append(" = null;");
            if (fields.length == 1) {
                result.append("resolvedValue").append(indexPostfix).append(" = record.get('").append(token).append("');");
            } else if (fields.length == 2) {
                String fromField = fields[0];
                String toField = fields[1];
                // The lookup entity and lookup field used in the generated getRecord call come
                // from the format of the source field.
                FieldFormat fieldFormat = entityDescription.getFieldList().get(fromField).getFieldFormat();
                result.append("let ").append(fromField).append(indexPostfix).append(" = record.get('").append(fromField).append("');");
                result.append("if (").append(fromField).append(indexPostfix).append(" !== null)")
                        .append("{ let relatedRecord").append(indexPostfix).append(" = ")
                        .append(QueryUtils.class.getSimpleName())
                        .append(".getRecord('").append(fieldFormat.getLookupEntity()).append("', \"")
                        .append(fieldFormat.getLookupField()).append("=");
                // String keys are wrapped in single quotes with inner quotes doubled, so O'Neil
                // becomes 'O''Neil'; other types are joined into the condition as is.
                if (SystemDataType.STRING.equals(fieldFormat.getSystemDataType())) {
                    result.append("'\" + String(").append(fromField).append(indexPostfix).append(").replace(/'/g, \"''\") + \"'\");");
                } else {
                    result.append("\" + ").append(fromField).append(indexPostfix).append(");");
                }
                result.append("if (relatedRecord").append(indexPostfix).append(" !== null) { resolvedValue")
                        .append(indexPostfix).append(" = relatedRecord").append(indexPostfix)
                        .append(".get('").append(toField).append("');}}");
            } else {
                throw new IllegalArgumentException("Нельзя использовать более одной стрелки в выражении");
            }
            // The replacement text has no '$' or backslash, so appendReplacement inserts it
            // literally.
            matcher.appendReplacement(resolvedExpression, "resolvedValue" + indexPostfix);
            indexPostfix++;
        }
        // Copies the text after the last token; with no tokens the function simply returns the
        // expression unchanged.
        matcher.appendTail(resolvedExpression);
        // For "[NUMBER]*2" the result is "(function() {let resolvedValue0 = null;resolvedValue0 =
        // record.get('NUMBER');return resolvedValue0*2;})()".
        result.append("return ").append(resolvedExpression).append(";})()");
        return result.toString();
    }

}
