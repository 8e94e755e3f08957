/*
 * Periodic job that runs SessionFactoryCache cleanup. It passes false for the database check, so
 * it still runs while the database is reported down.
 */
package ru.ip.server.deamon.system;

import ru.ip.server.database.SessionFactoryCache;
import ru.ip.server.logging.Log;

public class StopIdleSchemaConnectionsJob extends SystemJob {

	static final Log log = Log.getLogger(StopIdleSchemaConnectionsJob.class.getName());
	
	public StopIdleSchemaConnectionsJob(Long wakeUpInterval) {
		super(wakeUpInterval, false);
	}

	@Override
	public void processCode() {
		SessionFactoryCache.getInstance().cleanUp();
	}

}
