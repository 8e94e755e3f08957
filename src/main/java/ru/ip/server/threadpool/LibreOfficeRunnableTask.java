/*
 * Runs a LibreOffice command line through the inherited execCommandAndWaitForEnd, with the folder
 * and command set by the constructor. Any exception is caught here. A positive exit value is one
 * of them, because it is thrown as a ServerException. The failure is only logged, with no status
 * record written, and the process is destroyed and the interrupt flag restored.
 */
package ru.ip.server.threadpool;

import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;

public class LibreOfficeRunnableTask extends OSCommandRunnableTask {

    private static final String EXT_PROCESS_INFO = "LibreOffice: workspaceId=%s, runAppCommandArgs=%s, appFolder=%s";

    public LibreOfficeRunnableTask(String runAppCommand, String appFolder) {
        this.runAppCommand = runAppCommand;
        this.appFolder = appFolder;
        this.log = Log.getLogger(LibreOfficeRunnableTask.class);
    }

    @Override
    void runTask() {
        try {
            // This returns only after stdout and stderr are fully read and the process has exited.
            int exitVal = execCommandAndWaitForEnd();
            log.info("External process has been finished with exitValue=" + exitVal);
            if (exitVal > 0) {
                // exitValue > 0 обозначает что произошла ошибка, делаем выброс чтобы записать стек в мессаджи ошибок
                throw new ServerException("External process has been finished with exitValue=" + exitVal);
            }
        } catch (Exception e) {
            Throwable causeException = ExceptionUtils.getRootCause(e);
            // process stays null when the failure happened before exec created it.
            if (process != null) process.destroy();
            log.error("FAILED Thread " + String.format(EXT_PROCESS_INFO, workspaceId, runAppCommand, appFolder), e);

            // The root cause is checked too, because an interrupt can arrive wrapped inside
            // another exception.
            if (e instanceof InterruptedException || causeException instanceof InterruptedException) {
                log.warn("InterruptedException for thread " + Thread.currentThread().getId());
                // Восстанавливаем interrupted state...
                Thread.currentThread().interrupt();
            }
        }
    }

}
