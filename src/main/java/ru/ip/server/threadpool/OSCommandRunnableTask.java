/*
 * Base for tasks that run an operating-system command. A subclass must set log, runAppCommand and
 * appFolder before run, and the shared process field lets it destroy the child on failure.
 * execCommandAndWaitForEnd puts the host's command-line prefix in front of the command and starts
 * it in appFolder. It streams stdout lines to the info log and stderr lines to the error log, then
 * returns the exit value.
 */
package ru.ip.server.threadpool;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import ru.ip.server.OSCommandExecutor;
import ru.ip.server.host.HostInfoServiceFactory;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ValidationUtils;

public abstract class OSCommandRunnableTask extends RunnableTask {
    Log log;
    String runAppCommand;
    String appFolder;
    Process process;

    int execCommandAndWaitForEnd() throws IOException, InterruptedException {
        log.info("OSCommandRunnableTask: " + runAppCommand + ", appFolder: " + appFolder);
        // Команда передается последним аргументом командной строки ОС
        String[] args = CommonUtils.addItemToArray(HostInfoServiceFactory.getHostInfoService().getCommandLine(), runAppCommand);
        // An empty envp array, unlike null, starts the child with no environment variables
        // inherited from this JVM.
        process = Runtime.getRuntime().exec(args, new String[0], new File(appFolder));

        // stderr is read on its own thread while stdout is read here.
        Thread errorReader = new Thread(() -> {
            try (BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                listenInputStream(err, MessageType.ERROR);
            } catch (IOException | InterruptedException e) {
                // An interrupt on this thread ends only the stderr reading; the main reader keeps
                // going.
                log.error("Error stream reading stopped: " + e);
            }
        });
        errorReader.start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            listenInputStream(out, MessageType.INFO);
        }
        // Joining first means every stderr line is logged before the exit value is returned.
        errorReader.join();
        return process.waitFor();
    }


    @Override
    void validate() {
        // RunnableTask.run calls validate before runTask, so a null folder or command fails the
        // task before anything is started.
        ValidationUtils.validateNotNull(appFolder, "Директория для запуска команды не указана");
        ValidationUtils.validateNotNull(runAppCommand, "Команда для выполнения не указана");
    }

    void listenInputStream(BufferedReader reader, MessageType mType) throws IOException, InterruptedException {
        for (String line; (line = reader.readLine()) != null; ) {
            // Interruption is checked only when a line arrives, so a process that stays silent is
            // not killed until it writes or ends.
            if (Thread.currentThread().isInterrupted()) {
                long processId = OSCommandExecutor.getPidOfProcess(process);
                log.warn("ExternalProcess Thread " + Thread.currentThread().getId() +
                        " has been interrupted, Destroying process with OS Process Id: " + processId);
                // принудительно завершаем процесс и прерываем выполнение этого метода
                process.destroyForcibly();
                // This propagates out of execCommandAndWaitForEnd on the stdout path. On the
                // stderr thread it is caught and logged.
                throw new InterruptedException();
            }
            if (mType == MessageType.ERROR) {
                log.error(line);
            } else {
                log.info(line);
            }
        }
        log.info("------ > Stop listening InputStream");
    }

}
