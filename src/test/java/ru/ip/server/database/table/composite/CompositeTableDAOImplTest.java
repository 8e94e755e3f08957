/*
 * Runs the composite table DAO on LoginHistory in a fresh test database. The cached description
 * maps the entity to its table and key field. A record goes through insert, update and delete. A
 * delete by query binds a list of strings to an in clause. A commit that throws on an oversized
 * value must not let the insert queued after it reach the table. Reads go through QueryUtils by
 * the record's key, and each write runs in its own transaction through the write helper.
 */
package ru.ip.server.database.table.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.ip.server.Constants;
import ru.ip.server.TestDatabase;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.QueryUtils;

class CompositeTableDAOImplTest {

    @Test
    void describesAndWritesASystemEntity() throws Exception {
        try (TestDatabase db = TestDatabase.start()) {

            EntityDescription description = CacheManager.getInstance().getEntityDescription("LoginHistory");
            assertEquals("iploginhistory", description.getSqlTableMain());
            assertEquals("loginhistoryid", description.getKeyFieldName());

            EntityDTO record = new EntityDTO("LoginHistory");
            record.set("eventName", "LOGIN");
            record.set("userId", 1);
            // The insert gives the record its id, which every later read uses.
            write(() -> DatabaseUtils.directInsert(record));
            EntityDTO stored = read(record.getId());
            assertEquals("LOGIN", stored.getAsString("eventName"));
            // The test never sets workspaceId, yet the stored row must carry the system workspace
            // id.
            assertEquals(Constants.SYSTEM_WORKSPACE_ID, stored.getAsInteger("workspaceId"));

            stored.set("eventName", "LOGOUT");
            write(() -> DatabaseUtils.directUpdate(stored));
            assertEquals("LOGOUT", read(record.getId()).getAsString("eventName"));

            write(() -> DatabaseUtils.directDelete(stored));
            // After the delete, the read returns an empty result, which is checked with
            // CommonUtils.isEmpty.
            assertTrue(CommonUtils.isEmpty(read(record.getId())));
        }
    }

    private static EntityDTO read(Integer id) {
        // The id is bound to the named parameter :_id rather than written into the condition.
        return QueryUtils.select().from("LoginHistory").where("loginHistoryId=:_id").bind("_id", id).getRecord();
    }

    /**
     * Runs a change between openTransaction and commit, so a later read sees the committed row.
     */
    private static void write(Runnable change) {
        ContextUtils.openTransaction();
        change.run();
        ContextUtils.commit();
    }

    @Test
    void deletesByQueryWithAListOfStrings() throws Exception {
        try (TestDatabase db = TestDatabase.start()) {
            EntityDTO record = loginEvent("LOGIN");
            write(() -> DatabaseUtils.directInsert(record));

            Map<String, Object> bindings = new HashMap<>();
            bindings.put("_names", Arrays.asList("LOGIN", "LOGOUT"));
            bindings.put("_id", record.getId());
            // The list bound to :_names fills the in clause, and the id condition narrows the
            // delete to the one inserted row, so exactly 1 is deleted.
            assertEquals(1, DBFactory.getInstance().getCompositeTableDAO()
                    .deleteRecordsByQuery("LoginHistory", "eventName in (:_names) and loginHistoryId=:_id", bindings));
            assertTrue(CommonUtils.isEmpty(read(record.getId())));
        }
    }

    @Test
    void failedWriteDropsTheEventsQueuedAfterIt() throws Exception {
        try (TestDatabase db = TestDatabase.start()) {
            ContextUtils.openTransaction();
            // A 300-character eventName is expected to make the commit throw. The next insert is
            // queued in the same open transaction.
            DatabaseUtils.directInsert(loginEvent(String.join("", Collections.nCopies(300, "x"))));
            DatabaseUtils.directInsert(loginEvent("QUEUED"));
            assertThrows(RuntimeException.class, ContextUtils::commit);

            // A later write in a new transaction must succeed without carrying the QUEUED record
            // along, which the count of 0 checks.
            write(() -> DatabaseUtils.directInsert(loginEvent("LOGOUT")));
            assertEquals(0, QueryUtils.select().from("LoginHistory").where("eventName='QUEUED'").getCount());
        }
    }

    /**
     * Builds an unsaved LoginHistory record for user 1 with the given event name.
     */
    private static EntityDTO loginEvent(String eventName) {
        EntityDTO record = new EntityDTO("LoginHistory");
        record.set("eventName", eventName);
        record.set("userId", 1);
        return record;
    }
}
