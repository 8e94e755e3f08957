package ru.ip.server.support.javaexec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import ru.ip.server.logging.Log;

/**
 * Журнал выполнения кода записи javaexec: сообщения копятся для поля logMessages и дублируются в
 * лог сервера. Доступен коду как переменная "log".
 */
public class JavaExecLog {
    private static final Log log = Log.getLogger(JavaExecLog.class);

    private final Integer javaExecId;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public JavaExecLog(Integer javaExecId) {
        this.javaExecId = javaExecId;
    }

    public void clearLog() {
        messages.clear();
    }

    public void info(String message) {
        add("INFO", message);
        log.info(prefix() + message);
    }

    public void warn(String message) {
        add("WARN", message);
        log.warn(prefix() + message);
    }

    public void error(String message) {
        add("ERROR", message);
        log.error(prefix() + message);
    }

    /**
     * Lines like "[time] INFO text", oldest first.
     */
    public List<String> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    private void add(String level, String message) {
        messages.add("[" + DateTime.now() + "] " + level + " " + message);
    }

    private String prefix() {
        return "JavaExec#" + javaExecId + ": ";
    }
}
