/*
 * A SystemJob whose processCode only delegates each run to SecurityUtils.validateSessions, adding
 * no logic of its own.
 */
package ru.ip.server.deamon.system;

import ru.ip.server.security.SecurityUtils;

public class ValidateSessionsJob extends SystemJob {

	public ValidateSessionsJob(Long wakeUpIntervalSec) {
		super(wakeUpIntervalSec, true);
	}

	@Override
	public void processCode() {
		SecurityUtils.validateSessions();
	}

}
