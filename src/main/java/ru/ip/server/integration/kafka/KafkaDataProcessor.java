/*
 * Chooses which records to publish to per-user Kafka topics according to stored rules, and tracks
 * which workspace, record and user combinations were handled in a run. processData is the entry
 * point. It can first replay mandatory-sent data, then works through each table: it switches the
 * session to that table's workspace, loads the table's rules, scrolls each rule's matching rows,
 * resolves the recipients, gathers linked records and sends messages. Per-run, per-table and
 * per-rule state lives in instance fields that later steps read, so one instance must not serve
 * concurrent runs. Each topic touched during the run then gets one finish message.
 */
package ru.ip.server.integration.kafka;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.ServerDTO;
import ru.ip.server.access.AccessCalculationUtils;
import ru.ip.server.access.WorkspaceAccess;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.sql.ScrollQuery;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.reconciliation.IntegrationReconciliationType;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.AccessGroupUtils;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.KafkaUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;

public class KafkaDataProcessor {
    private static final Log log = Log.getLogger(KafkaDataProcessor.class.getName());
    /**
     * Example: workspace 5, record key "orders:42" and user 7 give "5:orders:42:7". Callers must
     * build the middle part as table:recordId so keys from different paths match.
     */
    public static final String SEND_KEY_FORMAT = "%d:%s:%d";

    /**
     * Maps user id to topic names. Users absent from this map are skipped everywhere and receive
     * nothing.
     */
    private Map<Integer, List<String>> usersTopics;
    /**
     * When true, only rows queued in dataforkafka are processed and their queued payloads are
     * sent. When false, every row matching a rule is sent as a fresh INSERT message built from its
     * current values.
     */
    private boolean doReadUpdatedData;
    /**
     * Gates the record sends in the mandatory replay and in processMessage. The sentRecords
     * bookkeeping and the mandatory-sent inserts happen regardless.
     */
    private boolean doSendData;
    
    /**
     * A stored rule with the same short name is excluded from the query, and this rule is added in
     * its place.
     */
    private EntityDTO specificRule;
    private EntityDTO specificLinkedRule;
    /**
     * Access group id to user ids. For the groups it lists, it overrides the member lookup through
     * AccessGroupUtils.
     */
    private Map<Integer, List<Integer>> specificUserGroups = new HashMap<>();

    /**
     * Workspace the session context currently points at. It starts as the caller's workspace, and
     * processTable switches it.
     */
    private Integer currentWorkspaceId;
    /**
     * Set once the session has been switched, so processData knows it must restore the caller's
     * context.
     */
    boolean isContextChanged;

    // Sent key (workspace:table:record:user) = sent record
    private Map<String, EntityDTO> sentRecords;
    /**
     * Cache of workspace user id to user id, reset for every table because the mapping depends on
     * the workspace.
     */
    private Map<Integer, Integer> workspaceUsers;

    /**
     * Queued non-delete dataforkafka rows of the current table, grouped by record id for
     * processMessage.
     */
    private Map<Integer, List<EntityDTO>> updatedRecords;

    /**
     * Set by processTable and read by processRule, processRecord and processMessage, so those
     * methods are only valid while a table is being processed.
     */
    private String tableName;
    private Integer tableId;
    private String tableKeyName;
    private Map<String, String> fieldsLinkedUserTables;

    /**
     * Both are set per rule in processRule and read by processRecord for every row of that rule.
     */
    private List<EntityDTO> linkedRules;
    private List<Integer> usersFromRule;

    /**
     * Chooses whether the closing message is FINISH_INITIAL_DATA or FINISH_UPDATE_DATA.
     */
    private boolean isInitialDataMode = false;

    /**
     * A set, so each topic gets exactly one finish message per run even if many records went to
     * it.
     */
    private final Set<String> affectedTopics = new HashSet<>();

    public KafkaDataProcessor(Map<Integer, List<String>> usersTopics, boolean doReadUpdatedData, boolean doSendData) {
        this.usersTopics = usersTopics;
        this.doReadUpdatedData = doReadUpdatedData;
        this.doSendData = doSendData;
    }

    public void setUsersTopics(Map<Integer, List<String>> usersTopics) {
        this.usersTopics = usersTopics;
    }

    public void setDoReadUpdatedData(boolean doReadUpdatedData) {
        this.doReadUpdatedData = doReadUpdatedData;
    }

    public void setDoSendData(boolean doSendData) {
        this.doSendData = doSendData;
    }

    public void setSpecificRule(EntityDTO specificRule) {
        this.specificRule = specificRule;
    }

    public void setSpecificLinkedRule(EntityDTO specificLinkedRule) {
        this.specificLinkedRule = specificLinkedRule;
    }

    public void setSpecificUserGroups(Map<Integer, List<Integer>> specificUserGroups) {
        this.specificUserGroups = specificUserGroups;
    }

    public boolean isInitialDataMode() {
        return isInitialDataMode;
    }

    public void setInitialDataMode(boolean initialDataMode) {
        isInitialDataMode = initialDataMode;
    }

    /**
     * Returns the map from sent key to record. Keys from the mandatory replay map to null. The
     * token and workspace are captured before any switching so that the finally block can restore
     * them.
     */
    public Map<String, EntityDTO> processData(List<EntityDTO> tables) {
        String contextToken = SessionContextHolder.getContext().getToken();
        Integer defaultWorkspaceId = SessionContextHolder.getWorkspaceId();
        currentWorkspaceId = defaultWorkspaceId;
        isContextChanged = false;

        // A fresh map each run, so keys from an earlier run never suppress sends in this one.
        sentRecords = new HashMap<>();
        affectedTopics.clear();

        // The replay runs first so its keys are already in sentRecords, which stops processMessage
        // from resending those linked records to the same users.
        if (doReadUpdatedData) {
            processMandatorySentData();
        }

        try {
            for (EntityDTO table : tables) {
                processTable(table);
            }
        } finally {
            // Runs even when a table throws, so the caller's session context is restored in every
            // case.
            if (isContextChanged) {
                SessionContextHolder.setSystemContext(defaultWorkspaceId);
                SessionContextHolder.setContext(contextToken);
            }
        }

        KafkaEntityRecordAction finishAction = isInitialDataMode
                ? KafkaEntityRecordAction.FINISH_INITIAL_DATA
                : KafkaEntityRecordAction.FINISH_UPDATE_DATA;
        affectedTopics.forEach(topic -> KafkaUtils.sendFinishDataMessage(topic, finishAction));

        return sentRecords;
    }

    /**
     * Replays linked records that users must keep receiving. Each mandatory row is joined with the
     * active queued payload for the same workspace, table and record, and any payload found goes
     * to that user's topics. Every row for a user with topics is then recorded in sentRecords,
     * whether or not a payload existed.
     */
    private void processMandatorySentData() {
        ScrollQuery scrollQuery;
        if (doReadUpdatedData) {
            // The LEFT JOIN keeps mandatory rows that have no active queued payload. For those
            // rows datafield is empty and nothing is sent.
            String selectQuery = "SELECT must_sent.userid, must_sent.workspace_id workspaceid, must_sent.record_table recordtable, " +
                    "must_sent.record_id recordid, updated.display_name displayname, updated.data datafield " +
                    "FROM SYSTEM.sys_mandatorysentdataforkafka_b0 AS must_sent " +
                    "LEFT JOIN SYSTEM.dataforkafka_b0 AS updated " +
                    "ON updated.is_active = 1 AND must_sent.workspace_id = updated.workspace_id AND " +
                    "must_sent.record_table = updated.record_table AND must_sent.record_id = updated.record_id";
            scrollQuery = QueryUtils.scroll().selectSql(selectQuery, Arrays.asList(
                    "userid", "workspaceid", "recordtable", "recordid", "displayname", "datafield"
            )).getScroll();
        } else {
            scrollQuery = QueryUtils.scroll().from("sys_mandatorysentdataforkafka")
                    .where("isactive = 1").getScroll();
        }

        try {
            while (scrollQuery.hasNext()) {
                EntityDTO dataRecord = scrollQuery.getNext();
                Integer userId = dataRecord.getAsInteger("userid");
                List<String> topicsNames = usersTopics.get(userId);
                // Users without topics are skipped and are not recorded as sent.
                if (topicsNames == null) {
                    continue;
                }
                String recordTable = dataRecord.getAsString("recordtable");
                String recordKey = recordTable + ":" + dataRecord.getAsInteger("recordid");

                if (doReadUpdatedData && doSendData && !dataRecord.isFieldEmpty("datafield")) {
                    for (String topic : topicsNames) {
                        KafkaUtils.sendMessage(topic, dataRecord.getAsString("displayname"), dataRecord.getAsString("datafield"));
                    }
                    affectedTopics.addAll(topicsNames);
                }

                // Uses the row's own workspace id rather than currentWorkspaceId, so the key
                // matches what processMessage builds when processing that workspace.
                String sentKey = String.format(SEND_KEY_FORMAT, dataRecord.getAsInteger("workspaceid"), recordKey, userId);
                sentRecords.put(sentKey, null);
            }
        } finally {
            scrollQuery.close();
        }
    }

    private void processTable(EntityDTO table) {
        Integer workspaceId = table.getAsInteger("workspaceid");
        if (workspaceId == null) {
            log.warn("processTable: workspace is null for " + table);
            return;
        }

        // The session is switched only when the workspace changes, so consecutive tables in the
        // same workspace reuse the current context.
        if (!workspaceId.equals(currentWorkspaceId)) {
            currentWorkspaceId = workspaceId;
            SessionContextHolder.setSystemContext(currentWorkspaceId);
            isContextChanged = true;
        }

        tableName = table.getAsString("tablename");
        EntityDescription tableDescription = CacheManager.getInstance().getEntityDescription(tableName);
        tableId = tableDescription.getEntityTypeId();
        tableKeyName = tableDescription.getKeyFieldName();

        List<EntityDTO> updatedRecordsList = new ArrayList<>();
        // Outside update mode the list stays empty, so the marking steps below write nothing.
        if (doReadUpdatedData) {
            updatedRecordsList = DataForKafka.getRecordsToProcess(currentWorkspaceId, tableName);
        }

        // Rules for this table. Common workspaces see active rules from every workspace, while any
        // other workspace sees only its own.
        String whereQuery = "isactive = 1 AND tablename = '" + tableName + "'";
        if (!WorkspaceAccess.COMMON_WORKSPACE_IDS.contains(currentWorkspaceId)) {
            whereQuery += " AND workspaceid = " + currentWorkspaceId;
        }
        if (specificRule != null) {
            whereQuery += " AND shortname <> '" + specificRule.getShortName() + "'";
        }
        List<EntityDTO> rules = QueryUtils.getRecordList("kafkaDataSettings", whereQuery);
        if (specificRule != null) {
            rules.add(specificRule);
        }

        // With no rules, the queued rows are still marked inactive so that later runs do not pick
        // them up again.
        if (rules.isEmpty()) {
            markSentRecords(updatedRecordsList);
            return;
        }

        updatedRecords = new HashMap<>();
        List<EntityDTO> deletedRecords = new ArrayList<>();
        // Example: queued INSERT and UPDATE rows for record 42 and a DELETE for record 43 give
        // updatedRecords {42: [insert, update]} and deletedRecords [delete 43]. Deletes bypass
        // rule matching.
        for (EntityDTO updatedRecord : updatedRecordsList) {
            KafkaEntityRecordAction action = KafkaEntityRecordAction.fromString(updatedRecord.getAsString("action"));
            if (!KafkaEntityRecordAction.DELETE.equals(action)) {
                Integer recordId = updatedRecord.getAsInteger("recordId");
                List<EntityDTO> records = updatedRecords.computeIfAbsent(recordId, k -> new ArrayList<>());
                records.add(updatedRecord);
            } else {
                deletedRecords.add(updatedRecord);
            }
        }

        // Reset here because workspace user ids belong to the current workspace.
        workspaceUsers = new HashMap<>();
        for (EntityDTO rule : rules) {
            try {
                processRule(rule);
            } catch (Exception e) {
                log.error("Failed process rule: " + rule);
            }
        }

        // Each delete goes to every topic of every user in usersTopics, whatever the rules say.
        for (EntityDTO deletedRecord : deletedRecords) {
            for (List<String> oneUserTopics : usersTopics.values()) {
                for (String topic : oneUserTopics) {
                    KafkaUtils.sendMessage(topic, deletedRecord);
                }
                affectedTopics.addAll(oneUserTopics);
            }
        }

        // Every queued row of the table is marked, including rows that matched no rule, so each
        // queue entry is handled by one run only.
        markSentRecords(updatedRecordsList);
    }

    /**
     * Sets is_active false on each row and writes the rows back in a batch, so later queries that
     * filter on is_active = 1 skip them.
     */
    private void markSentRecords(List<EntityDTO> kafkaDataList) {
        kafkaDataList.forEach(kafkaData -> kafkaData.set(FieldNameConstants.IS_ACTIVE, false));
        BatchWriteUtils.updateRecords("dataforkafka", kafkaDataList);
    }

    private void processRule(EntityDTO rule) {
        // A rule without a table name or consumer type is ignored.
        if (rule.isFieldEmpty("tablename") ||
                rule.isFieldEmpty("consumertype")
        ) {
            return;
        }

        ScrollQuery scrollQuery;
        if (doReadUpdatedData) {
            // Example: filter "status = 'A'" with key id gives "(status = 'A') AND id IN (SELECT
            // DFK.record_id ...)", limiting the rule to rows that have active queue entries in the
            // current workspace.
            String whereQuery = String.format("(%s) AND %s IN (SELECT DFK.record_id FROM SYSTEM.dataforkafka_b0 AS DFK " +
                    "WHERE DFK.workspace_id = %d AND DFK.record_table = '%s' AND DFK.is_active = 1)",
                    getRuleDataFilter(rule), tableKeyName, currentWorkspaceId, this.tableName
            );
            scrollQuery = QueryUtils.scroll().from(this.tableName)
                    .where(whereQuery).getScroll();
        } else {
            scrollQuery = QueryUtils.scroll().from(this.tableName)
                    .where(getRuleDataFilter(rule)).getScroll();
        }

        // An empty result returns before linked rules or users are loaded. This check also lets
        // the do-while below call getNext first without testing.
        if (!scrollQuery.hasNext()) {
            scrollQuery.close();
            return;
        }

        // Linked rules belonging to this rule. specificLinkedRule replaces a stored one with the
        // same short name.
        String whereQuery = "isactive = 1 AND settingsid = " + rule.getId();
        if (specificLinkedRule != null) {
            whereQuery += " AND shortname <> '" + specificLinkedRule.getShortName() + "'";
        }
        linkedRules = QueryUtils.getRecordList("sys_kafkaLinkedDataSettings", whereQuery);
        if (specificLinkedRule != null) {
            linkedRules.add(specificLinkedRule);
        }

        usersFromRule = new ArrayList<>();
        fieldsLinkedUserTables = new HashMap<>();
        // USER and ACCESS_GROUP fill usersFromRule once for all rows. The CALCULATED types fill
        // fieldsLinkedUserTables instead, so recipients are read from each row's reference fields.
        // Any other type closes the scroll and skips the rule.
        switch (ConsumerType.fromString(rule.getAsString("consumertype"))) {
            case USER:
                usersFromRule.add(rule.getAsInteger("userid"));
                break;
            case ACCESS_GROUP:
                // The group id is resolved only when overrides exist, since it is needed only to
                // look up specificUserGroups.
                if (!specificUserGroups.isEmpty()) {
                    Integer userGroupId = CacheManager.getInstance().getAccessGroup(rule.getAsString("usergroup")).getAccessGroupId();
                    if (specificUserGroups.containsKey(userGroupId)) {
                        usersFromRule = specificUserGroups.get(userGroupId);
                    } else {
                        usersFromRule = AccessGroupUtils.getUserIds(userGroupId);
                    }
                } else {
                    usersFromRule = AccessGroupUtils.getUserIds(rule.getAsString("usergroup"));
                }
                break;
            case CALCULATED_USER:
                // Maps each consumer field to the table it references. processRecord uses that
                // table name to decide how to read the field's value.
                for (String fieldName : rule.getStringArray("consumersfields")) {
                    fieldsLinkedUserTables.put(fieldName, AccessCalculationUtils.getFieldNameReferenceTableName(tableId, fieldName));
                }
                break;
            case CALCULATED_ACCESS_GROUP:
                for (String fieldName : rule.getStringArray("consumersgroupsfields")) {
                    fieldsLinkedUserTables.put(fieldName, AccessCalculationUtils.getFieldNameReferenceTableName(tableId, fieldName));
                }
                break;
            default:
                scrollQuery.close();
                return;
        }

        try {
            do {
                processRecord(scrollQuery.getNext());
            } while (scrollQuery.hasNext());
        } finally {
            scrollQuery.close();
        }
    }

    private void processRecord(EntityDTO entityDTO) {
        List<Integer> usersToSend = new ArrayList<>();
        // Each non-empty reference value is resolved by its table. A USER value is a user id, a
        // workspace_user value is mapped to a user id through the per-table cache, and an
        // AccessGroup value expands to its members. Other tables are only logged.
        if (!fieldsLinkedUserTables.isEmpty()) {
            for (Map.Entry<String, String> field : fieldsLinkedUserTables.entrySet()) {
                Integer accessObjectId = entityDTO.getAsInteger(field.getKey());
                if (CommonUtils.isEmpty(accessObjectId)) {
                    continue;
                }

                if ("USER".equalsIgnoreCase(field.getValue())) {
                    usersToSend.add(accessObjectId);
                } else if ("workspace_user".equalsIgnoreCase(field.getValue())) {
                    Integer workspaceUserId;
                    // containsKey is checked instead of reading the value, so a null lookup result
                    // is cached too and not queried again.
                    if (!workspaceUsers.containsKey(accessObjectId)) {
                        workspaceUserId = UserUtils.getUserIdByWorkspaceUserId(currentWorkspaceId, accessObjectId);
                        workspaceUsers.put(accessObjectId, workspaceUserId);
                    } else {
                        workspaceUserId = workspaceUsers.get(accessObjectId);
                    }
                    usersToSend.add(workspaceUserId);
                } else if ("AccessGroup".equalsIgnoreCase(field.getValue())) {
                    if (specificUserGroups.containsKey(accessObjectId)) {
                        usersToSend.addAll(specificUserGroups.get(accessObjectId));
                    } else {
                        usersToSend.addAll(AccessGroupUtils.getUserIds(accessObjectId));
                    }
                } else {
                    log.warn("processRecord: Unknown tableName for field " + field.getKey() + "=" + accessObjectId +
                            " (recordTag: " + entityDTO.getTag() + ")"
                    );
                }
            }
            // Removes users reached through more than one field, so each user gets the record once
            // per rule.
            usersToSend = usersToSend.stream().distinct().collect(Collectors.toList());
        } else {
            usersToSend = usersFromRule;
        }

        // With no recipients, the row is skipped before any linked-record queries run.
        if (usersToSend.isEmpty()) {
            log.warn("processRecord: usersToSend is null for recordTag: " + entityDTO.getTag());
            return;
        }

        List<EntityDTO> linkedRecords = new ArrayList<>();
        for (EntityDTO linkedRule : linkedRules) {
            String linkedTableName = linkedRule.getAsString("tablename");
            if (CommonUtils.isEmpty(linkedTableName) ||
                    linkedRule.isFieldEmpty("linktype")
            ) {
                continue;
            }

            // If linkedDataFilter is not empty, does anyMatch filter
            if (!linkedRule.isFieldEmpty("datafilter")) {
                // Example: key id, record 42 and filter "x > 0" give "id = 42 AND (x > 0)",
                // checked against the base table.
                String checkQuery = String.format("%s = %d AND (%s)", tableKeyName, entityDTO.getId(),
                        linkedRule.getAsString("datafilter")
                );
                if (!QueryUtils.isExist(this.tableName, checkQuery)) {
                    continue;
                }
            }

            // An unknown linktype name makes valueOf throw. The exception ends the whole rule and
            // is caught in processTable.
            switch (IntegrationReconciliationType.valueOf(linkedRule.getAsString("linktype"))) {
                case FIELD:
                    if (linkedRule.isFieldEmpty("fieldname")) {
                        break;
                    }
                    // FIELD: the base row's field value is used as the id or name of one linked
                    // record.
                    String linkKey = entityDTO.getAsString(linkedRule.getAsString("fieldname"));
                    if (CommonUtils.isEmpty(linkKey)) {
                        break;
                    }
                    EntityDTO linkedRecord = QueryUtils.getRecordByIdOrName(linkedTableName, linkKey);
                    if (linkedRecord != null) {
                        linkedRecords.add(linkedRecord);
                    }
                    break;
                case QUERY:
                    if (linkedRule.isFieldEmpty("linkeddataquery")) {
                        break;
                    }
                    // QUERY: the template is filled with values from the base row, and every
                    // matching row of the linked table is added.
                    String whereQuery = JavaInterpreter.resolveQueryVars(
                            linkedRule.getAsString("linkeddataquery"),
                            new ServerDTO(entityDTO)
                    );
                    ScrollQuery scrollQuery = QueryUtils.scroll().from(linkedTableName).where(whereQuery).getScroll();
                    while (scrollQuery.hasNext()) {
                        linkedRecords.add(scrollQuery.getNext());
                    }
                    scrollQuery.close();
                    break;
            }
        }

        // Linked records are gathered once per row and shared by every recipient.
        for (Integer userId: usersToSend) {
            processMessage(userId, entityDTO, linkedRecords);
        }
    }

    private void processMessage(Integer userId, EntityDTO baseEntityDTO, List<EntityDTO> linkedRecords) {
        List<String> topicsNames = usersTopics.get(userId);
        if (topicsNames == null) {
            return;
        }
        // Topics are marked as affected even when everything below was already sent, so they still
        // get a finish message.
        affectedTopics.addAll(topicsNames);
        String recordKey = tableName + ":" + baseEntityDTO.getId();
        String sentKey = String.format(SEND_KEY_FORMAT, currentWorkspaceId, recordKey, userId);
        // The key removes duplicates across rules and tables within the run. In update mode, each
        // queued payload for the record id is forwarded. Otherwise an INSERT message is built from
        // the current row.
        if (!sentRecords.containsKey(sentKey)) {
            if (doSendData) {
                for (String topic : topicsNames) {
                    if (doReadUpdatedData) {
                        for (EntityDTO dataRecord : updatedRecords.get(baseEntityDTO.getId())) {
                            KafkaUtils.sendMessage(topic, dataRecord);
                        }
                    } else {
                        KafkaUtils.sendMessage(topic, recordKey,
                                KafkaUtils.generateDataToSend(new KafkaDTO(baseEntityDTO), KafkaEntityRecordAction.INSERT));
                    }
                }
            }
            // The key is recorded even when doSendData is false, so the record counts as handled.
            sentRecords.put(sentKey, baseEntityDTO);
        }

        // Linked records are deduplicated by the same key scheme, using the linked record's own
        // table.
        for (EntityDTO linkedRecord : linkedRecords) {
            Integer linkedRecordId = linkedRecord.getId();
            recordKey = linkedRecord.getTableName() + ":" + linkedRecordId;
            sentKey = String.format(SEND_KEY_FORMAT, currentWorkspaceId, recordKey, userId);
            if (!sentRecords.containsKey(sentKey)) {
                if (doSendData) {
                    for (String topic : topicsNames) {
                        KafkaUtils.sendMessage(topic, recordKey,
                                KafkaUtils.generateDataToSend(new KafkaDTO(linkedRecord), KafkaEntityRecordAction.INSERT));
                    }
                }

                // Save sent to mandatory sent
                EntityDTO mustSentRecord = new EntityDTO("sys_mandatorysentdataforkafka");
                mustSentRecord.set("recordtable", linkedRecord.getTableName());
                mustSentRecord.set("recordid", linkedRecordId);
                mustSentRecord.set("userid", userId);
                mustSentRecord.doInsert();

                sentRecords.put(sentKey, linkedRecord);
            }
        }
    }

    private String getRuleDataFilter(EntityDTO rule) {
        // The substitute 1 = 1 matches every row, so a rule without a filter covers the whole
        // table.
        return CommonUtils.nullSub(rule.getAsString("datafilter"), "1 = 1");
    }
}
