/*
 * Each test builds its records with create, which posts to /xapi/entity/{table}/create and parses
 * the reply body as the new id. It then drives the program through its /v2 endpoints, or runs a
 * DaemonJob directly, and reads the outcome with QueryUtils. Every test shares one static
 * RestTestSupport and one database, both started once for the class, so tests use distinct table,
 * rule and node names. Each request helper sets the administrator's session context again after
 * the call. Tests that add workflow or access rows call CacheUpdater.invalidateAllCaches before
 * the request that must see them.
 */
package ru.ip.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import ru.ip.server.RestTestSupport.Reply;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.cache.CacheUpdater;
import ru.ip.server.deamon.job.DaemonJob;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.ExternalJarsService;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.QueryUtils;

/**
 * What the program does with the system entities, fields and records of the shipped database: rules of buttons, entity
 * events, workflow transitions and daemon jobs, client rules, alerts, workflow and history fields of a new entity
 * type, kanban moves and field access by workflow step, entity notifications, the confirmation e-mails, captcha,
 * external buttons, the export and import of data, displays and dashboards. Records are made through /xapi as a
 * client makes them.
 */
class ShippedDatabaseTest {

    /**
     * Started in startProgram and closed in stopProgram; its token is the session context that
     * signedIn and every helper put back.
     */
    private static RestTestSupport rest;

    /**
     * The program on a fresh database, with the war directory that rules and the class library compile against
     * (SystemProperties.getServerWarDir: WEB-INF/classes and lib) and a temp directory to compile into.
     */
    @BeforeAll
    static void startProgram() throws Exception {
        Path base = RestTestSupport.useTestWar();
        // The temp directory is set before start, so the started program already compiles into it.
        System.setProperty("jboss.server.temp.dir", base.resolve("tmp").toString());
        rest = RestTestSupport.start();
    }

    @AfterAll
    static void stopProgram() throws Exception {
        // Both properties are cleared so that later test classes in the same JVM do not resolve
        // paths against this class's war and temp directories.
        System.clearProperty("jboss.server.base.dir");
        System.clearProperty("jboss.server.temp.dir");
        rest.close();
    }

    @BeforeEach
    void signedIn() {
        // A request made in an earlier test ended the thread's context, so each test starts from
        // the administrator's again.
        SessionContextHolder.setContext(rest.token());
    }

    @Test
    void buttonCodeRuleChangesRecordAndAnUpdatedRuleRunsItsNewCode() throws Exception {
        // A server rule (isUi false) whose script writes a fixed eventName. The button made by
        // buttonWith saves after processing, so the change can be read back from the table.
        int rule = create("RULE", "{\"shortName\":\"mark\",\"isUi\":false,\"ifCondition\":\"true\","
                + "\"script\":\"record.set(\\\"eventName\\\", \\\"MARKED\\\");\"}");
        int button = buttonWith(rule);

        // Runs the button on login history record 1 of the shipped data through its details view.
        assertEquals(200, post("/v2/view/sys_loginhistory_details/id/1/process/" + button, "{}").status);
        assertEquals("MARKED", loginHistory(1).getAsString("eventName"));

        // The update sends the whole rule with a new script. The second press must store REMARKED,
        // which shows the updated code runs and not the code compiled the first time.
        Reply updated = put("/xapi/entity/RULE/row/" + rule, "{\"ruleId\":" + rule + ",\"shortName\":\"mark\",\"isUi\":false,"
                + "\"ifCondition\":\"true\",\"script\":\"record.set(\\\"eventName\\\", \\\"REMARKED\\\");\"}");
        assertEquals(200, updated.status, updated.body);
        post("/v2/view/sys_loginhistory_details/id/1/process/" + button, "{}");
        assertEquals("REMARKED", loginHistory(1).getAsString("eventName"));
    }

    @Test
    void entityEventRuleSetsAFieldOfANewRecord() throws Exception {
        // The condition holds only when eventName is set, which the record created below provides.
        int rule = create("RULE", "{\"shortName\":\"ip\",\"isUi\":false,\"ifCondition\":\"record.get(\\\"eventName\\\") != null\","
                + "\"script\":\"record.set(\\\"ipAddress\\\", \\\"10.0.0.7\\\");\"}");
        // Binds the rule to entity type 102 for event 1. The LoginHistory record created next must
        // come back with the address the script sets.
        create("entitytyperule", "{\"entityTypeId\":102,\"ruleId\":" + rule + ",\"eventId\":1,\"sortOrder\":1}");

        int id = create("LoginHistory", "{\"eventName\":\"LOGIN\",\"userId\":1}");

        assertEquals("10.0.0.7", loginHistory(id).getAsString("ipAddress"));
    }

    @Test
    void clientRuleOfARecordCarriesTheScriptOfItsEntries() throws Exception {
        // A changeFieldProperties client rule has no script. Its entry, action invisible on
        // ipaddress, is what the details reply must turn into record.setVisible('ipaddress',
        // false).
        int rule = create("RULE", "{\"shortName\":\"hideip\",\"ruleType\":\"changeFieldProperties\",\"ifCondition\":\"true\",\"isUi\":true}");
        create("sys_rule_entry", "{\"ruleId\":" + rule + ",\"actionType\":\"invisible\",\"fieldNames\":[\"ipaddress\"]}");
        create("entitytyperule", "{\"entityTypeId\":102,\"ruleId\":" + rule + ",\"eventId\":11,\"sortOrder\":1}");

        Reply record = post("/v2/view/sys_loginhistory_details/row/1", "{}");

        assertEquals(200, record.status, record.body);
        assertTrue(record.body.contains("record.setVisible('ipaddress', false);"), record.body);
    }

    @Test
    void transitionRuleRefusesTheMoveWithItsOwnMessage() throws Exception {
        // The array is {workflow id, draft step id, finish transition id, type id}, so index 2 is
        // the transition the rule is attached to.
        int[] workflow = workflow("sys_refused");
        int rule = create("RULE", "{\"shortName\":\"refuse\",\"isUi\":false,\"ifCondition\":\"true\","
                + "\"script\":\"if (true) throw new ru.ip.server.exception.ValidationException(\\\"Not ready to finish\\\");\"}");
        // runAfterTransition false makes the rule run before the move, so its exception leaves the
        // record on draft, as the last assertion checks.
        create("workflowtransitionrule", "{\"workflowTransitionId\":" + workflow[2] + ",\"ruleId\":" + rule
                + ",\"runAfterTransition\":false,\"sortOrder\":1}");
        int item = create("sys_refused", "{\"shortName\":\"item\"}");
        // no cache updater follows the workflow tables; their caches expire on their own (the transition rules' in 60 s)
        CacheUpdater.invalidateAllCaches();

        Reply refused = post("/v2/view/sys_refused_details/transition/" + workflow[2], "{\"fields\":{\"sys_refusedid\":" + item + "}}");

        // The rule's ValidationException comes back as status 500, with its own message in the
        // body.
        assertEquals(500, refused.status);
        assertTrue(refused.body.contains("Not ready to finish"), refused.body);
        assertEquals("draft", QueryUtils.getRecordById("sys_refused", item).getAsString("workflowStepName"));
    }

    @Test
    void kanbanCardMovesToAnotherGroupThroughItsWorkflowTransition() throws Exception {
        int[] workflow = workflow("sys_card");
        // Saves a kanban board over the new type through the display list's process 2. Cards are
        // grouped by workflowstepid within the given workflow.
        Reply board = post("/v2/view/display/process/2", "{\"fields\":{\"entitytypeid\":" + workflow[3] + ",\"viewname\":\"sys_cards\","
                + "\"shortname\":\"sys_cards\",\"displaytype\":\"kanban\",\"keyfield\":\"sys_cardid\",\"accesstype\":\"ANY\","
                + "\"data_group_field\":\"workflowstepid\",\"kanban_workflowid\":" + workflow[0] + "}}");
        assertEquals(200, board.status, board.body);
        int card = create("sys_card", "{\"shortName\":\"card\"}");
        CacheUpdater.invalidateAllCaches();

        // Process 3 moves a card between groups named by step ids. The card goes from draft to
        // draft's id plus one, which is done because workflow creates done right after draft; with
        // draft 57, for example, the move is from 57 to 58.
        Reply moved = post("/v2/view/sys_cards/process/3", "{\"fields\":{\"id\":" + card + ",\"group_sysname_old\":\"" + workflow[1]
                + "\",\"group_sysname_new\":\"" + (workflow[1] + 1) + "\"}}");

        assertEquals(200, moved.status, moved.body);
        // The step is set by the transition the board found between the two groups.
        assertEquals("done", QueryUtils.getRecordById("sys_card", card).getAsString("workflowStepName"));
    }

    @Test
    void fieldAccessOfAWorkflowStepHidesAFieldOfTheRecord() throws Exception {
        int[] workflow = workflow("sys_guarded");
        // The shortname field row of the new type, which the access entry is tied to.
        int field = QueryUtils.select().from("ENTITYFIELD").where("entityTypeId = " + workflow[3] + " and fieldName = 'shortname'").getRecord().getId();
        // Hidden on the draft step, the step a new record starts on, so the item made next has its
        // shortname hidden.
        create("fieldaccessmap", "{\"entityFieldId\":" + field + ",\"workflowStepId\":" + workflow[1] + ",\"isHidden\":true}");
        int item = create("sys_guarded", "{\"shortName\":\"item\"}");
        CacheUpdater.invalidateAllCaches();

        Reply record = post("/v2/view/sys_guarded_details/row/" + item, "{}");

        assertEquals(200, record.status, record.body);
        // The field's properties in the reply show it invisible, while it stays optional and
        // editable.
        assertTrue(record.body.contains("\"shortname\":{\"isRequired\":false,\"isReadOnly\":false,\"isVisible\":false}"), record.body);
    }

    @Test
    void workflowSwitchesOnForANewEntityType() throws Exception {
        // Activation and the workflow switch are made by workflowType as two separate updates.
        int type = workflowType("sys_flowing");

        EntityDTO flowing = QueryUtils.getRecordById("entitytype", type);
        assertTrue(flowing.getAsBoolean("isWorkflowOn"));
        // The count is exactly 3, so a duplicate of a workflow field fails the test as well as a
        // missing one.
        assertEquals(3, QueryUtils.getCount("ENTITYFIELD", "entityTypeId = " + type
                + " and fieldName in ('workflowid', 'workflowstepid', 'workflowstepname')"));
    }

    @Test
    void activatedTypeWithAuditGetsItsHistoryField() throws Exception {
        // isAuditOn is set at creation; the later activation is what must add the history field.
        int type = create("entitytype", "{\"tableName\":\"sys_audited\",\"dsType\":\"table\",\"baseEntityTypeId\":28,\"isAuditOn\":true}");

        Reply activated = put("/xapi/entity/entitytype/row/" + type, "{\"entityTypeId\":" + type + ",\"isActive\":true}");

        assertEquals(200, activated.status, activated.body);
        // Matches the relatedhistorylist field by its name and its field format 20 together.
        assertEquals(1, QueryUtils.getCount("ENTITYFIELD", "entityTypeId = " + type + " and fieldName = 'relatedhistorylist' and fieldFormatId = 20"));
    }

    @Test
    void daemonJobRunsItsRuleAndIsReplanned() throws Exception {
        // The script inserts a measureunit named tick, so the rule's run shows in that table.
        create("RULE", "{\"shortName\":\"tick\",\"isUi\":false,\"ifCondition\":\"true\",\"script\":"
                + "\"EntityDTO unit = new EntityDTO(\\\"measureunit\\\"); unit.set(\\\"shortName\\\", \\\"tick\\\"); unit.doInsert();\"}");
        // The job repeats every 3600 seconds and its expiration is in the past, so it is due at
        // once.
        EntityDTO job = job("tick", 0);

        // process runs the job in this thread, without waiting for the daemon to pick it up.
        new DaemonJob(job).process();

        assertNotNull(QueryUtils.getRecordByShortName("measureunit", "tick"));
        EntityDTO replanned = QueryUtils.getRecordById("deamonjob", job.getId());
        assertEquals("REPEAT", replanned.getAsString("jobStatus"));
        // A successful repeated job goes back to REPEAT, with an expiration later than now.
        assertTrue(replanned.getAsTimestamp("jobExpiration").after(new Timestamp(System.currentTimeMillis())));
    }

    @Test
    void alertOfARecordIsScheduledAndRunByItsDaemonJob() throws Exception {
        // firstTimeCalculation puts alertTime at epoch zero, so the alert's job is due at once.
        // The condition matches only eventName LATE.
        int alert = create("alert", "{\"shortName\":\"late\",\"entityTypeId\":102,\"alertCondition\":\"\\\"LATE\\\".equals(record.get(\\\"eventName\\\"))\","
                + "\"alertScript\":\"record.set(\\\"ipAddress\\\", \\\"alerted\\\"); record.doUpdate();\","
                + "\"firstTimeCalculation\":\"alertTime = new java.sql.Timestamp(0L);\"}");
        int id = create("LoginHistory", "{\"eventName\":\"LATE\",\"userId\":1}");
        // Creating the matching record is what scheduled this ALERT job for the record's id.
        EntityDTO job = QueryUtils.select().from("deamonjob").where("logicObject = 'ALERT' and entityId = " + id).getRecord();

        new DaemonJob(job).process();

        // The alertlog row that needs attention, together with the script's write to ipAddress,
        // shows that the alert ran.
        assertEquals(1, QueryUtils.getCount("alertlog", "alertId = " + alert + " and entityId = " + id + " and isRequireAttention = 1"));
        assertEquals("alerted", loginHistory(id).getAsString("ipAddress"));
    }

    @Test
    void failedDaemonJobIsLoggedAndRetriedUntilItsLastRetryStopsItAndMailsTheAdministrators() throws Exception {
        create("RULE", "{\"shortName\":\"fail\",\"isUi\":false,\"ifCondition\":\"true\",\"script\":"
                + "\"if (true) throw new IllegalStateException(\\\"broken\\\");\"}");
        // Retry counts 0 and 4: the first job's failure is recorded as one retry, and the second
        // job's failure ends it as FAILED.
        EntityDTO first = job("fail", 0);
        EntityDTO last = job("fail", 4);

        new DaemonJob(first).process();
        new DaemonJob(last).process();

        // Each failed run writes one error row to sys_logic_log, keyed by the job id in recordid.
        assertEquals(1, QueryUtils.getCount("sys_logic_log", "recordid = " + first.getId() + " and logtype = 'error'"));
        assertEquals(1, QueryUtils.getRecordById("deamonjob", first.getId()).getAsInteger("retryCount"));
        assertEquals("FAILED", QueryUtils.getRecordById("deamonjob", last.getId()).getAsString("jobStatus"));
        // The mail goes to the shipped administrator's address. Its subject names the job id, and
        // its body starts with the rule's short name and carries the exception message.
        assertEquals(1, QueryUtils.getCount("EmailOut", "toAddresses = 'admin@localhost.localdomain' and subject like 'Job "
                + last.getId() + " of daemon %' and body like 'fail:%broken%'"));
    }

    @Test
    void daemonJobScheduledTwiceFromARuleIsQueuedOnce() throws Exception {
        // Schedules a single RULE job named planned in the default daemon, due at epoch zero.
        int rule = create("RULE", "{\"shortName\":\"plan\",\"isUi\":false,\"ifCondition\":\"true\",\"script\":"
                + "\"ru.ip.server.utils.DeamonUtils.scheduleSingleJob(null, null, \\\"default\\\", new java.sql.Timestamp(0L),"
                + " ru.ip.server.deamon.job.LogicObjectType.RULE, \\\"planned\\\");\"}");
        int button = buttonWith(rule);

        // The button is run twice through /v2/button/process, with no view or record id in the
        // path.
        assertEquals(200, post("/v2/button/process/" + button, "{}").status);
        assertEquals(200, post("/v2/button/process/" + button, "{}").status);

        // Only one NEW job named planned is left after both runs.
        assertEquals(1, QueryUtils.getCount("deamonjob", "logicObjectShortName = 'planned' and jobStatus = 'NEW'"));
    }

    @Test
    void recordChangeSendsEntityNotification() throws Exception {
        // Subject and body name record fields in square brackets, which are filled from the
        // record. eventName NOTIFIED gives the subject 'Event NOTIFIED' that is searched for
        // below.
        int notification = create("notification", "{\"shortName\":\"logged\",\"notificationType\":\"EMAIL\","
                + "\"subject\":\"Event [eventName]\",\"body\":\"User [userId]\"}");
        // Event 2 on type 102, with a condition that always holds.
        int entityNotification = create("entitynotification", "{\"entityTypeId\":102,\"eventId\":2,\"notificationId\":" + notification
                + ",\"ifCondition\":\"true\",\"notificationType\":\"EMAIL\"}");
        create("notificationrecipient", "{\"entityNotificationId\":" + entityNotification + ",\"recipientObjectType\":\"User\",\"recipientObjectId\":1}");

        create("LoginHistory", "{\"eventName\":\"NOTIFIED\",\"userId\":1}");

        EntityDTO email = QueryUtils.select().from("EmailOut").where("subject = 'Event NOTIFIED'").getRecord();
        assertEquals("admin@localhost.localdomain", email.getAsString("toAddresses"));
    }

    @Test
    void checkEmailAndPasswordRestoreQueueTheirCodes() throws Exception {
        // Checking an unknown address leaves a user row for it with a confirmation code and a
        // queued mail that contains the code.
        Reply checked = get("/checkemail?email=new.user@example.com");
        assertEquals(200, checked.status, checked.body);
        EntityDTO user = QueryUtils.select().from("user").where("email = 'new.user@example.com'").getRecord();
        assertEquals(1, QueryUtils.getCount("EmailOut", "toAddresses = 'new.user@example.com' and body like '%"
                + user.getAsString("confirmationCode") + "%'"));

        Reply restore = post("/restore_password_request", "{\"user\":\"admin\"}");
        assertEquals(200, restore.status, restore.body);
        // The code is read after the request, because the restore request writes a new code onto
        // user 1.
        String code = QueryUtils.getRecordById("user", 1).getAsString("confirmationCode");
        assertEquals(1, QueryUtils.getCount("EmailOut", "toAddresses = 'admin@localhost.localdomain' and body like '%" + code + "%'"));
    }

    @Test
    void secondUserWithTheSameLoginIsRefused() throws Exception {
        Reply refused = post("/xapi/entity/user/create", "{\"loginName\":\"admin\",\"fullName\":\"Copy\"}");

        // Matched against the program's Russian message. The count below shows no second admin row
        // was written.
        assertTrue(refused.body.contains("Пользователь с именем admin уже существует"), refused.body);
        assertEquals(1, QueryUtils.getCount("user", "loginName = 'admin'"));
    }

    @Test
    void captchaAnswersItsNameAndImage() throws Exception {
        Reply captcha = get("/generate_captcha");

        assertEquals(200, captcha.status, captcha.body);
        // Pulls captchaName out of the JSON body with a regex that spans lines. The sys_captcha
        // record of that name must point to an image file.
        String name = captcha.body.replaceAll("(?s).*\"captchaName\":\"([^\"]+)\".*", "$1");
        assertNotNull(QueryUtils.getRecordByShortName("sys_captcha", name).getAsInteger("imageFile"), captcha.body);
    }

    @Test
    void externalButtonRunsAndLogsItsRun() throws Exception {
        // A button with no rule, run as an external request on behalf of a remote node address.
        // Each run is logged in external_application_exec_log under its source node.
        int button = create("button", "{\"shortName\":\"remote\",\"buttonName\":\"remote\"}");

        Reply reply = post("/v2/view/sys_loginhistory_details/process/external/" + button,
                "{\"remoteNodeAddress\":\"127.0.0.1:8081\",\"singleRecordRequest\":{\"fields\":{\"loginhistoryid\":1}}}");

        assertEquals(200, reply.status, reply.body);
        EntityDTO log = QueryUtils.select().from("external_application_exec_log").where("sourceNode = '127.0.0.1:8081'").getRecord();
        // The log keeps the request path as calculatingTag.
        assertEquals("/v2/view/sys_loginhistory_details/process/external/" + button, log.getAsString("calculatingTag"));
        // The status is polled, because the run is recorded as RUNNING while it goes on in another
        // thread.
        assertEquals("SUCCESS", externalRunStatus("127.0.0.1:8081"));

        int failing = buttonWith(create("RULE", "{\"shortName\":\"remoteFails\",\"isUi\":false,\"ifCondition\":\"true\",\"script\":"
                + "\"if (true) throw new IllegalStateException(\\\"broken\\\");\"}"));
        // A second node address keeps the failing run's log row apart from the first.
        post("/v2/view/sys_loginhistory_details/process/external/" + failing,
                "{\"remoteNodeAddress\":\"127.0.0.1:8082\",\"singleRecordRequest\":{\"fields\":{\"loginhistoryid\":1}}}");
        assertEquals("FAILED", externalRunStatus("127.0.0.1:8082"));
    }

    /** The status of the external button run asked for by the node, once its thread has left RUNNING. */
    private static String externalRunStatus(String sourceNode) throws InterruptedException {
        // Up to 100 reads, 100 ms apart (about 10 seconds), before RUNNING is returned as it
        // stands.
        for (int i = 0; i < 100; i++) {
            String status = QueryUtils.select().from("external_application_exec_log").where("sourceNode = :node")
                    .bind("node", sourceNode).getRecord().getAsString("status");
            if (!"RUNNING".equals(status)) {
                return status;
            }
            Thread.sleep(100);
        }
        return "RUNNING";
    }

    @Test
    void dataExportedByAButtonRuleIsImportedByAnother() throws Exception {
        // Details displays over types 622 and 703 let the export and import buttons run on a
        // record id.
        display("sys_exports", 622, "exportdataid");
        display("sys_imports", 703, "importdataid");
        int unit = create("measureunit", "{\"shortName\":\"gram\",\"displayName\":\"Gram\"}");
        int export = create("exportdata", "{\"displayName\":\"units\"}");
        // The entry exports rows of type 401 that match shortName 'gram'.
        create("exportdataentry", "{\"exportDataId\":" + export + ",\"entityTypeId\":401,\"exportQuery\":\"shortName = 'gram'\",\"sortOrder\":1}");
        int exportButton = buttonWith(create("RULE", "{\"shortName\":\"export\",\"isUi\":false,\"ifCondition\":\"true\","
                + "\"script\":\"ru.ip.server.utils.ExportUtils.saveLogicExportToAttachment(record);\"}"));
        assertEquals(200, post("/v2/view/sys_exports/id/" + export + "/process/" + exportButton, "{}").status);
        // displayName is changed after the export, so only the import can bring back Gram.
        put("/xapi/entity/measureunit/row/" + unit, "{\"measureUnitId\":" + unit + ",\"displayName\":\"Changed\"}");
        // The export rule stored its file as an attachment, whose id is in exportResultId. The
        // import record reads that file.
        int file = QueryUtils.getRecordById("exportdata", export).getAsInteger("exportResultId");
        int importData = create("IMPORTDATA", "{\"importFileId\":" + file + "}");
        int importButton = buttonWith(create("RULE", "{\"shortName\":\"import\",\"isUi\":false,\"ifCondition\":\"true\","
                + "\"script\":\"ru.ip.server.utils.ImportUtils.importLogicData(record);\"}"));

        assertEquals(200, post("/v2/view/sys_imports/id/" + importData + "/process/" + importButton, "{}").status);

        assertEquals("SUCCESS", QueryUtils.getRecordById("IMPORTDATA", importData).getAsString("status"));
        assertEquals("Gram", QueryUtils.getRecordById("measureunit", unit).getAsString("displayName"));
    }

    @Test
    void buttonRuleSendsItsRecordAsSoapToAServiceThatAnswersWithNoBody() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the rule's URL.
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> received = new ArrayList<>();
        service.createContext("/", exchange -> {
            // read in the charset that the request's Content-Type names, as a service reads it
            received.add(new String(exchange.getRequestBody().readAllBytes(),
                    ContentType.parse(exchange.getRequestHeaders().getFirst("Content-Type")).getCharset()));
            // A 204 with length -1 answers with no body, the case this test covers.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        service.start();
        try {
            int button = buttonWith(create("RULE", "{\"shortName\":\"soap\",\"isUi\":false,\"ifCondition\":\"true\",\"script\":"
                    + "\"ru.ip.server.utils.http.HttpSOAPRequest request = new ru.ip.server.utils.http.HttpSOAPRequest(\\\"http://127.0.0.1:"
                    + service.getAddress().getPort() + "/\\\"); request.setPayload(\\\"<event>\\\" + record.get(\\\"eventName\\\") + \\\"</event>\\\");"
                    + " record.set(\\\"ipAddress\\\", \\\"sent\\\" + request.execute());\"}"));
            // A Cyrillic event name checks that the payload's charset holds from the rule to the
            // service.
            int id = create("LoginHistory", "{\"eventName\":\"Вход\",\"userId\":1}");

            Reply reply = post("/v2/view/sys_loginhistory_details/id/" + id + "/process/" + button, "{}");

            assertEquals(200, reply.status, reply.body);
            // Exactly one request arrived, and its payload decodes to the same text in its
            // declared charset.
            assertEquals(List.of("<event>Вход</event>"), received);
            // An empty answer from execute() leaves exactly "sent" in the field.
            assertEquals("sent", loginHistory(id).getAsString("ipAddress"));
        } finally {
            service.stop(0);
        }
    }

    @Test
    void shippedDashboardHasItsForm() throws Exception {
        Reply dashboard = post("/v2/dashboard/sys_loginhistory_dashboard", "{}");

        assertEquals(200, dashboard.status, dashboard.body);
        // The dashboard's form in the reply names the login history view.
        assertTrue(dashboard.body.contains("sys_loginhistory"), dashboard.body);
    }

    @Test
    void dashboardParameterGetsItsPlainAndComputedDefault() throws Exception {
        // A dashboard with an empty form definition, so only its two parameter fields fill the
        // reply.
        int dashboard = create("DashboardType", "{\"shortName\":\"params\",\"dashboardName\":\"params\",\"baseFormDefinition\":\"{}\"}");
        create("DASHBOARDFIELD", "{\"dashboardTypeId\":" + dashboard + ",\"fieldName\":\"limit\",\"fieldFormatId\":1,\"sortOrder\":1,"
                + "\"defaultValue\":\"10\",\"isRequired\":true}");
        // The computed default reads limit's value from searchFields, so doubled's default follows
        // limit's: 10 * 2 = 20.
        create("DASHBOARDFIELD", "{\"dashboardTypeId\":" + dashboard + ",\"fieldName\":\"doubled\",\"fieldFormatId\":1,\"sortOrder\":2,"
                + "\"defaultValueCalculation\":\"Object defaultValue = Integer.valueOf(searchFields.get(\\\"limit\\\").toString()) * 2\"}");

        Reply reply = get("/v2/dashboard/params");

        assertEquals(200, reply.status, reply.body);
        // limit's plain default arrives as the number 10, not as a string, next to its required
        // flag.
        assertTrue(reply.body.contains("\"isRequired\":true,\"defaultValue\":10,"), reply.body);
        assertTrue(reply.body.contains("\"isRequired\":false,\"defaultValue\":20,"), reply.body);
    }

    /** A new active entity type with its workflow switched on, and its details display (made on activation). */
    private static int workflowType(String table) throws Exception {
        // Every new type in this class uses base type 28.
        int type = create("entitytype", "{\"tableName\":\"" + table + "\",\"dsType\":\"table\",\"baseEntityTypeId\":28}");
        // Activation is its own update; the workflow is switched on only by the second update.
        assertEquals(200, put("/xapi/entity/entitytype/row/" + type, "{\"entityTypeId\":" + type + ",\"isActive\":true}").status);
        Reply on = put("/xapi/entity/entitytype/row/" + type, "{\"entityTypeId\":" + type + ",\"isWorkflowOn\":true}");
        assertEquals(200, on.status, on.body);
        return type;
    }

    /** A details display made through the shipped display list, as a client saves one. */
    private static void display(String name, int entityTypeId, String keyField) throws Exception {
        // The display list's process 2 saves the fields as a new details display.
        Reply display = post("/v2/view/display/process/2", "{\"fields\":{\"entitytypeid\":" + entityTypeId + ",\"viewname\":\"" + name
                + "\",\"shortname\":\"" + name + "\",\"displayname\":\"" + name + "\",\"displaytype\":\"details\",\"keyfield\":\""
                + keyField + "\",\"accesstype\":\"ANY\"}}");
        assertEquals(200, display.status, display.body);
        // A 200 reply can still carry an error message, so the body is checked for one too.
        assertFalse(display.body.contains("\"type\":\"ERROR\""), display.body);
    }

    /**
     * A new entity type with its workflow (draft -finish-> done, a manual transition that administrators may take) as its
     * default: the workflow's id, draft's id (done's is the next), the transition's and the type's.
     */
    private static int[] workflow(String table) throws Exception {
        int type = workflowType(table);
        int workflow = create("Workflow", "{\"shortName\":\"wf_" + table + "\"}");
        // draft is created before done, so done's id is draft's plus one, which the kanban test
        // relies on.
        int draft = create("workflowstep", "{\"workflowId\":" + workflow + ",\"shortName\":\"" + table + "_draft\",\"internalName\":\"draft\"}");
        int done = create("workflowstep", "{\"workflowId\":" + workflow + ",\"shortName\":\"" + table + "_done\",\"internalName\":\"done\"}");
        int transition = create("workflowtransition", "{\"workflowId\":" + workflow + ",\"shortName\":\"" + table + "_finish\","
                + "\"internalName\":\"finish\",\"fromStepId\":" + draft + ",\"toStepId\":" + done + ",\"transitionType\":\"MANUAL\","
                + "\"transitionStrategy\":\"ALL\",\"transitionCondition\":\"true\"}");
        // Access group 2 may take the transition, with no strategy given.
        create("workflowtransitionaccess", "{\"transitionId\":" + transition + ",\"workflowId\":" + workflow
                + ",\"accessObject\":\"AccessGroup\",\"accessObjectId\":2}");
        // firstStepId is set only after both steps exist, so new records of the type start on
        // draft.
        put("/xapi/entity/Workflow/row/" + workflow, "{\"workflowId\":" + workflow + ",\"firstStepId\":" + draft + "}");
        // The type names its default workflow by the workflow's short name, not by its id.
        put("/xapi/entity/entitytype/row/" + type, "{\"entityTypeId\":" + type + ",\"defaultWorkflow\":\"wf_" + table + "\"}");
        return new int[]{workflow, draft, transition, type};
    }

    /** A repeated daemon job of the default daemon, due now, that runs the rule of the given short name. */
    private static EntityDTO job(String rule, int retryCount) throws Exception {
        // deamonName takes the short name of the deamonInfo row whose deamonName is default.
        String daemon = QueryUtils.select().from("deamonInfo").where("deamonName = 'default'").getRecord().getShortName();
        int id = create("deamonjob", "{\"deamonName\":\"" + daemon + "\",\"jobRepeatType\":\"REGULARLY\",\"jobRepeatInterval\":3600,"
                + "\"retryCount\":" + retryCount + ",\"jobName\":\"" + rule + "\","
                + "\"jobExpiration\":\"2020-01-01T00:00:00\",\"logicObject\":\"RULE\",\"logicObjectShortName\":\"" + rule + "\"}");
        return QueryUtils.getRecordById("deamonjob", id);
    }

    private static int buttonWith(int rule) throws Exception {
        // Names carry the rule id, so each button is distinct. saveAfterProcess stores what the
        // rules change on the record.
        int button = create("button", "{\"shortName\":\"button" + rule + "\",\"buttonName\":\"button" + rule + "\",\"saveAfterProcess\":true}");
        create("buttonrule", "{\"buttonId\":" + button + ",\"ruleId\":" + rule + ",\"sortOrder\":1}");
        return button;
    }

    /** POST /xapi/entity/{table}/create; answers the new record's id. */
    private static int create(String table, String fields) throws Exception {
        Reply reply = post("/xapi/entity/" + table + "/create", fields);
        // On a 200 reply the body is the bare id of the new record.
        assertEquals(200, reply.status, reply.body);
        return Integer.parseInt(reply.body);
    }

    private static Reply put(String path, String json) throws Exception {
        return signedInAgain(rest.put(path, json));
    }

    private static Reply post(String path, String json) throws Exception {
        return signedInAgain(rest.post(path, json));
    }

    private static Reply get(String path) throws Exception {
        return signedInAgain(rest.get(path));
    }

    /** A request ends its session context; the test's own reads and writes run in the administrator's. */
    private static Reply signedInAgain(Reply reply) {
        SessionContextHolder.setContext(rest.token());
        return reply;
    }

    private static EntityDTO loginHistory(int id) {
        return QueryUtils.getRecordById("LoginHistory", id);
    }

    @Test
    void groupMajorityIsNotReachedByOneVoteOfThree() throws Exception {
        int[] workflow = workflow("sys_majority");
        // A QUERY group whose query yields the ids 1, 2 and 3, so three members take part in the
        // vote.
        int group = create("AccessGroup", "{\"shortName\":\"sys_three\",\"displayName\":\"Three\",\"groupType\":\"QUERY\","
                + "\"groupQuery\":\"select generate_series(1, 3)\"}");
        // Adds MAJORITY access for the three-member group, keyed transitionStrategry as it stands.
        // The administrator alone casts one vote of three, short of a majority, so the item must
        // stay on draft.
        create("workflowtransitionaccess", "{\"transitionId\":" + workflow[2] + ",\"workflowId\":" + workflow[0]
                + ",\"accessObject\":\"AccessGroup\",\"accessObjectId\":" + group + ",\"transitionStrategry\":\"MAJORITY\"}");
        int item = create("sys_majority", "{\"shortName\":\"item\"}");
        CacheUpdater.invalidateAllCaches();

        post("/v2/view/sys_majority_details/transition/" + workflow[2], "{\"fields\":{\"sys_majorityid\":" + item + "}}");

        assertEquals("draft", QueryUtils.getRecordById("sys_majority", item).getAsString("workflowStepName"));
    }

    @Test
    void externalJarIsImportedAfterItsChangeIsSaved() throws Exception {
        // registerAttachment answers the new attachment's id, which the sys_extjar record points
        // to.
        int file = new AttachmentService().registerAttachment(new AttachmentFile("lib.jar", new byte[]{1}));
        int jar = create("sys_extjar", "{\"displayName\":\"lib\",\"jarFile\":" + file + "}");
        Path imported = Path.of(new ExternalJarsService().getExternalDirectory(), "lib.jar");
        // Creating the record is enough to copy the jar into the external directory under its file
        // name.
        assertTrue(Files.exists(imported));

        assertEquals(200, put("/xapi/entity/sys_extjar/row/" + jar, "{\"extJarId\":" + jar + ",\"isActive\":false}").status);

        // Saving the record as inactive removes the copy.
        assertFalse(Files.exists(imported));
    }

    @Test
    void ruleThatChangesFieldPropertiesIsCheckedAsAClientRuleWhateverItsUiFlag() throws Exception {
        // No isUi is sent, yet the program stores true for a changeFieldProperties rule.
        int rule = create("RULE", "{\"shortName\":\"client\",\"ruleType\":\"changeFieldProperties\","
                + "\"ifCondition\":\"record.getValue('ipaddress') == ''\"}");
        assertTrue(QueryUtils.getRecordById("RULE", rule).getAsBoolean("isUi"));

        // The update sends isUi false and a condition with optional chaining. The rule type still
        // gets it checked as client code, which refuses that operator.
        Reply refused = put("/xapi/entity/RULE/row/" + rule, "{\"ruleId\":" + rule + ",\"isUi\":false,\"ifCondition\":\"record?.x == 1\"}");

        assertTrue(refused.body.contains("Запрещено использование оператора опциональной последовательности"), refused.body);
    }

    @Test
    void codeRuleSentWithoutTheUiFlagIsSavedAsAServerRule() throws Exception {
        // Neither isUi nor ruleType is sent; the flag is read with false in place of null.
        int rule = create("RULE", "{\"shortName\":\"unflagged\",\"ifCondition\":\"true\",\"script\":\"record.set(\\\"eventName\\\", \\\"X\\\");\"}");

        assertFalse(QueryUtils.getRecordById("RULE", rule).getAsBooleanNullSub("isUi", false));
    }

    @Test
    void workspaceOwnerIsNotDeactivated() throws Exception {
        int owner = create("user", "{\"loginName\":\"owner\",\"fullName\":\"Owner\",\"email\":\"owner@example.com\",\"roleId\":1,"
                + "\"status\":\"REGISTERED\"}");
        // Makes the new user the manager of workspace 1, which is what the deactivation below is
        // refused for.
        assertEquals(200, put("/xapi/entity/Workspace/row/1", "{\"workspaceId\":1,\"manager\":" + owner + "}").status);

        Reply refused = put("/xapi/entity/user/row/" + owner, "{\"userId\":" + owner + ",\"status\":\"DEACTIVATED\"}");

        // Matched against the program's Russian message; the status read back stays REGISTERED.
        assertTrue(refused.body.contains("владельцем пространства"), refused.body);
        assertEquals("REGISTERED", QueryUtils.getRecordById("user", owner).getAsString("status"));
    }

    @Test
    void commentsOfAFieldWhoseFormatHasALookupQueryAreThoseItFinds() throws Exception {
        // Two comments on entity type 3, record 1. Format 481's lookup query below is to keep only
        // the pinned one.
        post("/v2/comments/create", "{\"fields\":{\"entityTypeId\":3,\"entityId\":1,\"comment\":\"pinned\"}}");
        post("/v2/comments/create", "{\"fields\":{\"entityTypeId\":3,\"entityId\":1,\"comment\":\"other\"}}");
        // lookupQuery is a quoted string expression that yields the filter comment = 'pinned', and
        // widgetType is cleared.
        put("/xapi/entity/FIELDFORMAT/row/481", "{\"fieldFormatId\":481,\"widgetType\":null,\"lookupQuery\":\"\\\"comment = 'pinned'\\\"\"}");

        // Comments asked for through the parent table user and userid 1.
        Reply comments = post("/v2/comments/get/comments", "{\"parentTableName\":\"user\",\"parentFields\":{\"userid\":1}}");

        assertTrue(comments.body.contains("\"comment\":\"pinned\""), comments.body);
        assertFalse(comments.body.contains("\"comment\":\"other\""), comments.body);
        // Each comment that comes back must carry its own id.
        assertFalse(comments.body.contains("\"commentId\":null"), comments.body);
    }
}
