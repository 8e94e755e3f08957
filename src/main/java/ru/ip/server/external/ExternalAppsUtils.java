package ru.ip.server.external;

import javax.ws.rs.core.UriInfo;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.ViewRestController;
import ru.ip.server.rest.v2.request.ExternalButtonRequest;
import ru.ip.server.threadpool.ExternalButtonTask;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Helpers for button logic that one application instance hands to another: finding the node of an
 * external application, and running on this node the logic that another node asked for.
 */
public class ExternalAppsUtils {
    private static final Log log = Log.getLogger(ExternalAppsUtils.class);

    private ExternalAppsUtils() {
    }

    /**
     * Address (host:port) of a node of the external application.
     */
    public static String findExternalServer(EntityDTO externalApplication) {
        if (externalApplication == null) {
            throw new ServerException("External application not found");
        }
        EntityDTO node = QueryUtils.select().from(EntityNameConstants.APPLICATION_NODE_NAME)
                .where("externalApplicationId=:_app_id").bind("_app_id", externalApplication.getKeyValue()).getRecord();
        if (node == null || CommonUtils.isEmpty(node.getAsString("address"))) {
            throw new ServerException("No node found for external application " + externalApplication.getShortName());
        }
        return node.getAsString("address");
    }

    /**
     * Writes an exec log record (status RUNNING, the asking node, the request path) and runs the
     * button logic in a thread of its own; the task sets the status when it ends.
     */
    public static void runExternalButtonLogic(UriInfo uriInfo, String displayIdOrName, int buttonId,
                                              ExternalButtonRequest request, ViewRestController viewRestController) {
        EntityDTO execLog = new EntityDTO(EntityNameConstants.EXTERNAL_APPLICATION_EXEC_LOG_NAME);
        execLog.set("shortName", CommonUtils.getRandomUUIDAsString());
        execLog.set("sourceNode", request.getRemoteNodeAddress());
        execLog.set("calculatingTag", uriInfo.getPath());
        execLog.set("status", "RUNNING");
        execLog.doInsert();
        log.info("Run external button " + buttonId + " of " + displayIdOrName + " from " + request.getRemoteNodeAddress());
        new Thread(new ExternalButtonTask(viewRestController, displayIdOrName, buttonId,
                request.getSingleRecordRequest(), execLog), "external-button-" + execLog.getShortName()).start();
    }
}
