/*
 * Deletes old rows from tables through BatchWriteUtils.deleteRecordsByQuery, either by a raw SQL
 * where-part or by a creation-time cutoff. The entity-type overload gets the table name from the
 * CacheManager entity description and passes it to the string overload. That overload logs and
 * swallows any failure. The time-based overload lets exceptions propagate and logs how many rows
 * it deleted.
 */
package ru.ip.server.maintenance;

import java.time.LocalDateTime;
import java.util.Collections;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.BatchWriteUtils;
import ru.ip.server.utils.ExceptionUtils;

public class CleanupUtils {
	static final Log log = Log.getLogger(CleanupUtils.class.getName());

	/**
	 * Static helper only; creating an instance throws.
	 */
	private CleanupUtils() {
		throw new IllegalStateException("CleanupUtils");
	}

	/**
	 * Removes outgoing email rows whose expiration time is more than seven days before the current
	 * date.
	 */
	public static void cleanupEmailOut() {
		cleanupTable(EntityNameConstants.SYS_EMAILOUT,
				"EXPIRATIONTIME < current_date - interval '7 day'");
	}

	public static void cleanupTable(Integer entityTypeId, String query) {
		EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(entityTypeId);
		cleanupTable(entityDescription.getTableName(), query);
	}

	public static void cleanupTable(String tableName, String query) {
		try {
			BatchWriteUtils.deleteRecordsByQuery(tableName, query);
		} catch (Exception e) {
			log.error("cleanupTable FAILED: " + ExceptionUtils.getCauseMessage(e), e);
		}
	}

	public static void cleanupTable(String tableName, LocalDateTime fromTime, boolean onlyDeactivated) {
		// With onlyDeactivated true the condition becomes "createdTime<:_fromTime AND isActive=0";
		// the cutoff is bound as a parameter, not concatenated.
		String wherePart = "createdTime<:_fromTime" + (onlyDeactivated ? " AND isActive=0" : "");
		int count = BatchWriteUtils.deleteRecordsByQuery(tableName, wherePart, Collections.singletonMap("_fromTime", fromTime));
		log.info("cleanupTable: " + count + " records deleted from " + tableName);
	}
}
