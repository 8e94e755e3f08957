/*
 * Checks that DatabaseInfo.getIndexesCount counts only the indexes whose name carries exactly the
 * given entity type id, so ids that start with the same digits do not add to it.
 */
package ru.ip.server.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import ru.ip.server.Constants;
import ru.ip.server.TestDatabase;

class DatabaseInfoTest {

    @Test
    void indexesAreCountedForTheirOwnEntityTypeOnly() throws Exception {
        try (TestDatabase db = TestDatabase.start();
             Connection c = DriverManager.getConnection(db.url(), "postgres", "")) {
            // The three index names carry entity types 1, 10 and 12. A plain prefix match on
            // "idx_et1" would count all three, but the expected count for type 1 is 1.
            c.createStatement().execute("CREATE INDEX idx_et1_ec1 ON system.ipuser (user_id);"
                    + "CREATE INDEX idx_et10_ec2 ON system.ipuser (user_id);"
                    + "CREATE INDEX idx_et12_ec3 ON system.ipuser (user_id)");
            assertEquals(1, DatabaseInfo.getIndexesCount(1, Constants.SYSTEM_WORKSPACE_ID));
        }
    }
}
