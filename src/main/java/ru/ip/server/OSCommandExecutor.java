package ru.ip.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import ru.ip.server.host.HostInfoServiceFactory;
import ru.ip.server.logic.message.MessageList;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.utils.CommonUtils;

/**
 * Выполнение команды командной оболочки ОС; вывод команды собирается в список сообщений.
 */
public class OSCommandExecutor {

    private final MessageList messageList = new MessageList();

    /**
     * Runs the command through the OS shell in the folder and waits for its end. Each line of
     * stdout becomes an INFO message, each line of stderr an ERROR message.
     *
     * @return the exit code of the command
     */
    public int exec(String command, String folder) throws IOException, InterruptedException {
        String[] args = CommonUtils.addItemToArray(HostInfoServiceFactory.getHostInfoService().getCommandLine(), command);
        ProcessBuilder processBuilder = new ProcessBuilder(args);
        if (folder != null) {
            processBuilder.directory(new File(folder));
        }
        Process process = processBuilder.start();
        // stderr is read in its own thread, so a full error pipe can't block the command.
        Thread errorReader = new Thread(() -> readLines(process.getErrorStream(), MessageType.ERROR));
        errorReader.start();
        readLines(process.getInputStream(), MessageType.INFO);
        int exitCode = process.waitFor();
        errorReader.join();
        return exitCode;
    }

    private void readLines(InputStream stream, MessageType type) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                synchronized (messageList) {
                    messageList.addMessage(line, type);
                }
            }
        } catch (IOException e) {
            synchronized (messageList) {
                messageList.addMessage(e.getMessage(), MessageType.ERROR);
            }
        }
    }

    public MessageList getMessageList() {
        return messageList;
    }

    public static long getPidOfProcess(Process process) {
        return process.pid();
    }
}
