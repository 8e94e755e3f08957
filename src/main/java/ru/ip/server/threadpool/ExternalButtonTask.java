package ru.ip.server.threadpool;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.rest.v2.ViewRestController;
import ru.ip.server.rest.v2.request.SingleRecordRequest;

/**
 * Runs on this node the button logic that another application instance requested, then marks that
 * request's log record SUCCESS.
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
        // If this throws, the status is not updated and the failure is only logged by
        // RunnableTask.run.
        viewRestController.processButtonLocal(displayIdOrName, buttonId, singleRecordRequest);

        externalExecLog.set("status", "SUCCESS");
        externalExecLog.doUpdate();
        log.INFO(externalExecLog.getShortName() + " Успешно выполнена логика кнопки '" + buttonId + "' из другого экземпляра приложения " + externalExecLog.getAsString("sourceNode"));

    }

    @Override
    void validate() {

    }
}
