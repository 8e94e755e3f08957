/*
 * Starts the server without a signed-in user on a fresh database and checks that it reports
 * ONLINE.
 */
package ru.ip.server.startup;

import org.junit.jupiter.api.Test;

import ru.ip.server.RestTestSupport;
import ru.ip.server.ServerContext;
import ru.ip.server.ServerStatus;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ServerStartupTest {

    @Test
    void startOnAFreshDatabaseReachesOnline() throws Exception {
        try (RestTestSupport rest = RestTestSupport.startAnonymous()) {
            // The status is read while the server is running, before try-with-resources closes it.
            assertEquals(ServerStatus.ONLINE, ServerContext.getInstance().getServerStatus());
        }
    }
}
