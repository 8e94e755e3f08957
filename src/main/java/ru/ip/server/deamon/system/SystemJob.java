/*
 * Base for periodic server jobs. Each job keeps its next wake-up time, which is set at
 * construction, so a new job is due at once. setNextWakeup moves that time one interval past the
 * current time. processJob wraps the subclass's processCode: it skips the run when the job
 * requires the database and ServerContext reports Hibernate down, and it logs any exception
 * instead of propagating it.
 */
package ru.ip.server.deamon.system;

import java.sql.Timestamp;

import ru.ip.server.ServerContext;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

public abstract class SystemJob {
	static final Log log = Log.getLogger(SystemJob.class.getName());
	private Timestamp nextWakeup;
	private Long wakeUpInterval; //in seconds
	private Boolean checkHibernate = true;
	
	public SystemJob(Long wakeUpIntervalSec, Boolean checkHibernate) {
		super();
		this.nextWakeup = CommonUtils.getCurrentTimestamp();
		this.wakeUpInterval = wakeUpIntervalSec;
		this.checkHibernate = checkHibernate;
	}
	
	public final Boolean isExpired() {
		return CommonUtils.getCurrentTimestamp().after(this.nextWakeup);
	}
	
	public abstract void processCode();
	
	public void processJob() {
		if (isRequieredDBConnectionDown()) {
			log.warn("Hibernate is down. Skip " + this.getClass().getName() + " task.");
			return;
		}
		try {
			this.processCode();
		} catch (Exception ex) {
			log.error("Failed to execute " + this.getClass().getName() + " task.", ex);
		}
	}
	
	private Boolean isRequieredDBConnectionDown() {
		return checkHibernate && !ServerContext.getInstance().isHibernateUp();
	}

	public final void setNextWakeup() {
		this.nextWakeup = CommonUtils.addTime(CommonUtils.getCurrentTimestamp(), this.wakeUpInterval);
	}

}
