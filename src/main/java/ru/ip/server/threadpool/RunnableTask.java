package ru.ip.server.threadpool;

import ru.ip.server.logging.Log;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.ContextUtils;

public abstract class RunnableTask implements Runnable
{
    private static final Log log = Log.getLogger(RunnableTask.class);
    final String userToken;
    final Integer workspaceId;

    /**
     * Token and workspace are taken in the submitting thread, so the worker thread can use them
     * later.
     */
    public RunnableTask()
    {
        this.userToken = ContextUtils.getToken();
        this.workspaceId = ContextUtils.getWorkspaceId();
    }


    /**
     * Логика запускаемой задачи
     */
    abstract void runTask();

    /**
     * Проверяет, все ли необходимое было задано, перед выполнением задачи
     * Если что то не задано, выбрасывается исключение
     */
    abstract void validate();

    @Override
    public void run()
    {
        try
        {
            // validate runs before the context is set, so a validation failure never sets a
            // context.
            validate();
            setContext();
            runTask();
        }
        catch (Exception e)
        {
            log.error("Failed execute " + this, e);
        }
        finally
        {
            // The context is cleared on every path, so nothing stays on the reused thread.
            clearContext();
        }

    }

    void setContext()
    {
        // A null or "system" token runs in system context for the captured workspace.
        if (this.userToken != null && !"system".equals(userToken))
        {
            // устанавливаем контекст воркспейса и пользователя
            SessionContextHolder.setContext(this.userToken);
        }
        else
        {
            SessionContextHolder.setSystemContext(this.workspaceId);
        }
    }

    void clearContext()
    {
        SessionContextHolder.cleanup();
    }


}
