/*
 * Executes the script stored for a javaexec record and keeps that record's status in step with the
 * run. Before the script starts, the execution log is cleared and the status set to RUNNING, with
 * runTime and threadId. The script receives the log as "log" and a JavaExecProgress as "progress".
 * On return the status becomes SUCCESS, and on an exception FAILED. Both end states stamp
 * stopTime, clear threadId and save the collected log messages. Progress is stopped on success or
 * flagged with error on failure.
 */
package ru.ip.server.threadpool;

import java.util.Optional;

import org.joda.time.DateTime;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.logging.Log;
import ru.ip.server.support.javaexec.JavaExecLog;
import ru.ip.server.support.javaexec.JavaExecProgress;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.ValidationUtils;

public class RunnableJavaExec extends RunnableTask {
    public static final String JAVA_EXEC_TABLE_NAME = "javaexec";

    public static final String UNKNOWN_STATUS = "UNKNOWN";
    public static final String RUNNING_STATUS = "RUNNING";
    public static final String SUCCESS_STATUS = "SUCCESS";
    public static final String FAILED_STATUS = "FAILED";
    public static final String INTERRUPTED_STATUS = "INTERRUPTED";

    private static final Log log = Log.getLogger(RunnableJavaExec.class);

    private final Integer javaExecId;
    private final String code;
    private final JavaExecLog execLog;

    public RunnableJavaExec(Integer javaExecId, String code) {
        this.javaExecId = javaExecId;
        this.code = code;
        this.execLog = new JavaExecLog(javaExecId);
    }


    @Override
    void runTask() {
        // The name stays on the pooled thread after the task finishes.
        Thread.currentThread().setName("JavaExec#" + javaExecId);

        JavaExecProgress progress = new JavaExecProgress(JAVA_EXEC_TABLE_NAME, javaExecId);
        try {
            // Clearing first means the logMessages saved at the end hold only this run's lines.
            execLog.clearLog();
            execLog.info("RUNNING threadId=" + Thread.currentThread().getId() + " (userName=" + ContextUtils.getCurrentUserLogin() + ", workspaceId=" + workspaceId + ")");
            // If the record is missing, this throws into the catch below. The FAILED write there
            // throws again, which leaves runTask before progress.error.
            setJavaExecStatus(RUNNING_STATUS);

            ServerDTO serverDTO = new ServerDTO();
            // добавляем переменные прогресса и логов в контекст выполнения скрипта
            serverDTO.set("log", execLog);
            serverDTO.set("progress", progress);
            // Any exception from the script skips the SUCCESS steps and goes to the catch.
            JavaInterpreter.evalBase(code, serverDTO);


            execLog.info("STOPPING threadId=" + Thread.currentThread().getId() + " with " + SUCCESS_STATUS + " status");
            setJavaExecStatus(SUCCESS_STATUS);
            progress.stop();
        } catch (Exception e) {
            log.error("Failed process " + this, e);
            execLog.error("STOPPING threadId=" + Thread.currentThread().getId() + " with " + FAILED_STATUS + " status");
            // The trace printed is that of e's direct cause when one exists, otherwise e's own.
            execLog.error("STACK TRACE:\n" + ExceptionUtils.getStackTrace(Optional.ofNullable(e.getCause()).orElse(e)));
            setJavaExecStatus(FAILED_STATUS);
            progress.error();
        }
    }

    @Override
    void validate() {
        // javaExecId must not be null, because setJavaExecStatus unboxes it in its comparison with
        // 1.
        ValidationUtils.validateNotNull(javaExecId, "Не передана запись javaExecId");
        ValidationUtils.validateNotNull(code, "Не передан код для выполнения");
    }

    /**
     * Saves the status to the javaexec record and stamps start or stop data, depending on the
     * status.
     */
    private void setJavaExecStatus(String status) {
        log.info("Set status=" + status + " for javaExecId=" + javaExecId);
        // An id below 1, such as 0, skips the database write entirely, so only the log line above
        // is produced.
        if (javaExecId < 1) {
            return;
        }
        EntityDTO javaExecDTO = QueryUtils.getRecordById(JAVA_EXEC_TABLE_NAME, javaExecId);
        if (CommonUtils.isEmpty(javaExecDTO)) {
            throw new ServerException("Запись с кодом " + javaExecId + " не найдена в таблице " + JAVA_EXEC_TABLE_NAME);
        }
        // записываем время старта если запускаем процесс, времи остановки если останавливаем процесс
        if (RUNNING_STATUS.equalsIgnoreCase(status)) {
            javaExecDTO.set("runTime", DateTime.now());
            javaExecDTO.set("threadId", Thread.currentThread().getId());
        }
        if (!RUNNING_STATUS.equalsIgnoreCase(status)) {
            javaExecDTO.set("threadId", null);
            javaExecDTO.set("stopTime", DateTime.now());
            // The log is saved to the record only when the run ends, not while it is RUNNING.
            javaExecDTO.set("logMessages", CommonUtils.join(execLog.getMessages(), "\n"));
        }

        javaExecDTO.set("status", status);
        javaExecDTO.doUpdate();
    }

    @Override
    public String toString() {
        return "RunnableJavaExec{" +
                "javaExecId=" + javaExecId +
                ", code='" + code + '\'' +
                ", userToken='" + userToken + '\'' +
                ", workspaceId=" + workspaceId +
                '}';
    }
}
