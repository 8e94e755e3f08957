/*
 * Periodic job that syncs SessionManager's session cache with the database, skipped while the
 * database is down.
 */
package ru.ip.server.deamon.system;

import ru.ip.server.security.SessionManager;

public class SyncSessionCacheJob extends SystemJob {

	public SyncSessionCacheJob(Long wakeUpIntervalSec) {
		super(wakeUpIntervalSec, true);
	}

	@Override
	public void processCode() {
		SessionManager.syncCacheWithDB();
	}

}
