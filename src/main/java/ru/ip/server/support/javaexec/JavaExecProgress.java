package ru.ip.server.support.javaexec;

import ru.ip.server.utils.WorkScheduleStatusUtils;

/**
 * Ход выполнения кода записи: статус и процент в work_schedule_status, вместе с потоком, который
 * его выполняет (так выполнение можно прервать). Доступен коду как переменная "progress".
 */
public class JavaExecProgress {
    static final String RUNNING = "RUNNING";
    static final String STOPPED = "STOPPED";
    static final String ERROR = "ERROR";

    private final String tableName;
    private final Integer recordId;
    private final Long threadId = Thread.currentThread().getId();

    public JavaExecProgress(String tableName, Integer recordId) {
        this.tableName = tableName;
        this.recordId = recordId;
        setProgress(0);
    }

    /**
     * Percent done, 0 to 100.
     */
    public void setProgress(int percent) {
        WorkScheduleStatusUtils.setProgress(tableName, recordId, RUNNING, percent, threadId);
    }

    public void stop() {
        WorkScheduleStatusUtils.setProgress(tableName, recordId, STOPPED, 100, threadId);
    }

    public void error() {
        WorkScheduleStatusUtils.setThreadStatus(tableName, recordId, ERROR);
    }
}
