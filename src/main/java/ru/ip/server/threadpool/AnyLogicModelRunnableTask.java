/*
 * Runs an external model command through the inherited execCommandAndWaitForEnd and mirrors the
 * run into the work-schedule status of the record given by tableName and entityId. The constructor
 * fills the inherited runAppCommand, appFolder and log fields, which the base class needs before
 * it can run, and derives a processTag that labels the logger and every summary line. runTask
 * resets progress, runs the command and marks the record STOPPED on a zero exit. A positive exit
 * or any exception instead destroys the process, sets the ERROR progress and restores the
 * interrupt flag.
 */
package ru.ip.server.threadpool;

import java.util.Map;
import java.util.Optional;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.WorkScheduleStatusUtils;

public class AnyLogicModelRunnableTask extends OSCommandRunnableTask {
    public static final String PROCESS_TAG_TEMPLATE = "%s:%s-u-%s";
    private static final String EXT_PROCESS_INFO = "AnyLogicModel: processTag=%s, workspaceId=%s, runAppCommandArgs=%s, appFolder=%s, addlParameters=%s";

    private final String tableName;
    private final Integer entityId;
    private final Map<String, Object> addlParameters;
    private final String processTag;

    public AnyLogicModelRunnableTask(String tableName, Integer entityId, String runAppCommand, String appFolder, Map<String, Object> addlParameters) {
        this.tableName = tableName;
        this.entityId = entityId;
        this.runAppCommand = runAppCommand;
        this.appFolder = appFolder;
        this.addlParameters = addlParameters;
        // A "__processTag" entry in addlParameters wins, converted with toString, so
        // addlParameters must not be null. Otherwise the template gives, for example, table
        // "orders", id 7 and login "admin" → "orders:7-u-admin". The format call runs even when
        // the entry is present, because orElse takes an already built value.
        this.processTag = Optional.ofNullable(this.addlParameters.get("__processTag")).orElse(String.format(PROCESS_TAG_TEMPLATE, this.tableName, this.entityId, ContextUtils.getCurrentUserLogin())).toString();
        // Each task gets its own logger named after the tag, so lines from runs that overlap can
        // be told apart.
        this.log = Log.getLogger("ALMRT " + processTag);
    }

    @Override
    void runTask() {
        try {
            // т.к. мы не знаем threadId, сразу же сбрасываем threadId и прогресс не старте треда и потом только устанавливаем корректный threadID
            WorkScheduleStatusUtils.setNotStartedProgress(tableName, entityId, -1L);
            WorkScheduleStatusUtils.setNotStartedProgress(tableName, entityId, Thread.currentThread().getId());
            // This blocks until the process ends and both its output streams are drained, and it
            // throws InterruptedException if the thread is interrupted while output is being read.
            int exitVal = execCommandAndWaitForEnd();
            log.info("External process has been finished with exitValue=" + exitVal);

            // Only a positive exit value counts as failure, so zero and negative values fall
            // through to the STOPPED status.
            if (exitVal > 0) {
                // exitValue > 0 обозначает что произошла ошибка, делаем выброс чтобы записать стек в мессаджи ошибок
                throw new ServerException("External process has been finished with exitValue=" + exitVal);
            }
            log.info("COMPLETED " + String.format(EXT_PROCESS_INFO, processTag, workspaceId, runAppCommand, appFolder, addlParameters));

            // устанавливаем статус остановки процесса только если процесс завершился без ошибки
            WorkScheduleStatusUtils.setThreadStatus(tableName, entityId, "STOPPED");
            log.info("FINISHED Thread " + String.format(EXT_PROCESS_INFO, processTag, workspaceId, runAppCommand, appFolder, addlParameters));
        } catch (Exception e) {
            Throwable causeException = ExceptionUtils.getRootCause(e);
            // process is still null when the exception came from building the command or from exec
            // itself, before any process started.
            if (process != null) process.destroy();
            // ERROR is recorded with progress 0 and this thread's id, so the record points to the
            // thread that failed.
            WorkScheduleStatusUtils.setProgress(tableName, entityId, "ERROR", 0, Thread.currentThread().getId());
            log.error("FAILED Thread " + String.format(EXT_PROCESS_INFO, processTag, workspaceId, runAppCommand, appFolder, addlParameters), e);

            // The interrupt may be wrapped in another exception, so the root cause is checked as
            // well as e itself.
            if (e instanceof InterruptedException || causeException instanceof InterruptedException) {
                log.warn("InterruptedException for thread " + Thread.currentThread().getId());
                // Восстанавливаем interrupted state...
                Thread.currentThread().interrupt();
            }
        }
    }
}
