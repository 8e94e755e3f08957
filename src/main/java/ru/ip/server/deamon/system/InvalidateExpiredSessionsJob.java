/*
 * Periodic system job that asks SessionManager to invalidate expired sessions. It is skipped while
 * ServerContext reports the database down.
 */
package ru.ip.server.deamon.system;

import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionManager;

public class InvalidateExpiredSessionsJob extends SystemJob{

	static final Log log = Log.getLogger(InvalidateExpiredSessionsJob.class.getName());
	
	public InvalidateExpiredSessionsJob(Long wakeUpInterval) {
		super(wakeUpInterval, true);
	}

	@Override
	public void processCode() {
		SessionManager.invalidateExpiredSessions();
	}

}
