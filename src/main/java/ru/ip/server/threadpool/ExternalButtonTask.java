package ru.ip.server.threadpool;

import javax.ws.rs.core.Response;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.ViewRestController;
import ru.ip.server.rest.v2.request.SingleRecordRequest;

/**
 * Runs on this node the button logic that another application instance requested, then marks that
 * request's log record SUCCESS, or FAILED when the logic ends in an error.
 */
public class ExternalButtonTask extends RunnableTask {
    private static final Log log = Log.getLogger(ExternalButtonTask.class.getName());
    private final ViewRestController viewRestController;
    private final String displayIdOrName;
    private final int buttonId;
    private final SingleRecordRequest singleRecordRequest;
    private final EntityDTO externalExecLog;

    public ExternalButtonTask(ViewRestController viewRestController, String displayIdOrName, int buttonId,
                              SingleRecordRequest singleRecordRequest, EntityDTO externalExecLog) {
        this.viewRestController = viewRestController;
        this.displayIdOrName = displayIdOrName;
        this.buttonId = buttonId;
        this.singleRecordRequest = singleRecordRequest;
        this.externalExecLog = externalExecLog;
    }

    @Override
    void runTask() {
        log.INFO(externalExecLog.getShortName() + " Запущена логика кнопки '" + buttonId + "' из другого экземпляра приложения " + externalExecLog.getAsString("sourceNode"));
        // processButtonLocal marks the record FAILED when the logic throws; an error it answers without a throw
        // is marked here.
        Response response = viewRestController.processButtonLocal(displayIdOrName, buttonId, singleRecordRequest, externalExecLog);
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            if ("RUNNING".equals(externalExecLog.getAsString("status"))) {
                externalExecLog.set("status", "FAILED");
                externalExecLog.doUpdate();
            }
            return;
        }

        externalExecLog.set("status", "SUCCESS");
        externalExecLog.doUpdate();
        log.INFO(externalExecLog.getShortName() + " Успешно выполнена логика кнопки '" + buttonId + "' из другого экземпляра приложения " + externalExecLog.getAsString("sourceNode"));

    }

    @Override
    void validate() {

    }
}
