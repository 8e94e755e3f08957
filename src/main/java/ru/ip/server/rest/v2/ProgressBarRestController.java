/*
 * Reports and controls long-running work tracked in the work_schedule_status table, where a row is
 * found by its entitytype and entityid columns. getProgress reads that row, or makes a NOT_STARTED
 * placeholder with progress 0 when none exists. stopProgress only logs the request and returns the
 * current progress. killProcess loads the full row, requires that it names this cluster node as
 * its host, stops a simulation model for two table names, interrupts the work, and then returns
 * the new state through getProgress.
 */
package ru.ip.server.rest.v2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.GZIP;
import org.jboss.resteasy.annotations.cache.NoCache;

import ru.ip.server.SystemProperties;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.response.SingleObjectResponse;
import ru.ip.server.utils.AnyLogicUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.WorkScheduleStatusUtils;

@Path("/v2/progress")
public class ProgressBarRestController implements ApiV2RestController {
	private static final Log log = Log.getLogger(ProgressBarRestController.class);

	@GET
	@GZIP
	@NoCache
	@Path("/get/{tableName}/{entityId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getProgress(@PathParam("tableName") String tableName, @PathParam("entityId") int entityId) {
		try {
			final Map<String, Object> bindingMap = new HashMap<>();
			bindingMap.put("t_name", tableName);
			bindingMap.put("e_id", entityId);

			// Selects five status columns with named binds t_name and e_id, so the table name and
			// id are passed as bound values rather than joined into the SQL text.
			final EntityDTO entityDTO = QueryUtils.select(Arrays.asList("entitytype", "entityid", "status", "progress", "report"))
					.from("work_schedule_status")
					.where("entitytype=:t_name and entityid=:e_id")
					.bind(bindingMap)
					.getRecord();

			final SingleObjectResponse singleObjectResponse = new SingleObjectResponse();
			// With no row, a placeholder is returned: /get/request/7 gives entitytype "request",
			// entityid 7, status "NOT_STARTED" and progress 0, with no report key.
			if (!CommonUtils.isEmpty(entityDTO)) {
				singleObjectResponse.setContents(entityDTO.getFieldList());
			} else {
				final Map<String, Object> notFoundMap = new HashMap<>();
				notFoundMap.put("entitytype", tableName);
				notFoundMap.put("entityid", entityId);
				notFoundMap.put("status", "NOT_STARTED");
				notFoundMap.put("progress", 0);

				singleObjectResponse.setContents(notFoundMap);
			}

			return toSuccessResponse(singleObjectResponse);
		} catch (Exception e) {
			return toErrorResponse(e);
		}
	}

	@GET
	@GZIP
	@NoCache
	@Path("/stop/{tableName}/{entityId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response stopProgress(@PathParam("tableName") String tableName, @PathParam("entityId") int entityId) {

		Map<String, Object> bindingMap = new HashMap<>();
		bindingMap.put("tname", tableName);
		bindingMap.put("eid", entityId);

		// The process tag joins table and id with a colon, such as "request:7", and is used only
		// in log and error text.
		final String processTag = tableName + ":" + entityId;
		log.warn("STOP ExtApp command has been IGNORED: processTag=" + processTag);
		// No stop is attempted; the caller gets the unchanged current progress.
		return getProgress(tableName, entityId);
	}

	@GET
	@GZIP
	@NoCache
	@Path("/kill/{tableName}/{entityId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response killProcess(@PathParam("tableName") String tableName, @PathParam("entityId") int entityId) {
		Map<String, Object> bindingMap = new HashMap<>();
		bindingMap.put("tname", tableName);
		bindingMap.put("eid", entityId);
		final String processTag = tableName + ":" + entityId;

		// All columns are selected because hostName and threadId are read below; a missing row
		// throws ValidationException, which is not caught in this method.
		final EntityDTO progress = QueryUtils.select().from("work_schedule_status").where("entitytype=:tname and entityid=:eid").bind(bindingMap).getRecord();
		if (CommonUtils.isEmpty(progress)) {
			throw new ValidationException("Progress for processTag=" + processTag);
		}

		log.warn("KILL ExtApp command has been received: thread=" + progress.getAsLong("threadId") + ", processTag=" + processTag);

		final String runningHostName = progress.getAsString("hostName");
		// A null or empty hostName means the owning node is unknown, so the kill is refused.
		if (runningHostName == null || runningHostName.isEmpty()) {
			throw new ValidationException("Unknown running hostname, can't kill process for processTag=" + processTag);
		}

		// The host is compared with this node's cluster address without regard to case; work
		// started on another node is refused here with ValidationException.
		if (!runningHostName.equalsIgnoreCase(SystemProperties.getInstance().getClusterNodeLocalAddress())) {
			log.warn("Ignore killProcess for " + processTag + " is running on another host: " + runningHostName);
			throw new ValidationException("Ignore killProcess for " + processTag + ". Process is running on another host: " + runningHostName);
		}

		// AnyLogic models support
		if ("request".equalsIgnoreCase(tableName) || "working_period".equalsIgnoreCase(tableName)) {
			// Only the tables "request" and "working_period", in any letter case, stop their
			// model, and they do so before the progress is interrupted.
			AnyLogicUtils.stopModel(tableName, entityId);
		}

		WorkScheduleStatusUtils.interruptProgress(tableName, entityId);
		// The reply is read again through getProgress, so it shows the row as it stands after the
		// interrupt.
		return getProgress(tableName, entityId);
	}
}
