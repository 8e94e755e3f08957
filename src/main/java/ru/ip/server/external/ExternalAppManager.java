package ru.ip.server.external;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.threadpool.RunnableTask;

/**
 * Runs the tasks of external programs, one at a time per program type (a headless LibreOffice
 * does not run twice at once on one profile), and waits for each to end.
 */
public class ExternalAppManager {
    private static final Log log = Log.getLogger(ExternalAppManager.class);
    private static final ExternalAppManager INSTANCE = new ExternalAppManager();

    private final Map<ExternalAppType, ExecutorService> executors = new EnumMap<>(ExternalAppType.class);

    private ExternalAppManager() {
    }

    public static ExternalAppManager getInstance() {
        return INSTANCE;
    }

    /**
     * Queues the task behind the running tasks of the same program type and returns when it has
     * ended.
     */
    public void runApp(ExternalAppType appType, String taskId, RunnableTask task) throws InterruptedException {
        ExecutorService executor;
        synchronized (executors) {
            executor = executors.computeIfAbsent(appType, type -> Executors.newSingleThreadExecutor());
        }
        log.info("Run " + appType + " task " + taskId);
        try {
            executor.submit(task).get();
        } catch (ExecutionException e) {
            throw new ServerException("Failed " + appType + " task " + taskId, e.getCause());
        }
        log.info("Finished " + appType + " task " + taskId);
    }
}
