package ru.ip.server.cluster.service;

import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.deamon.DaemonThread;

/**
 * Фоновые процессы (демоны), работающие на этом узле: потоки с именем DaemonThread.THREAD_PREFIX + имя.
 */
public class NodeDaemonService {

    /**
     * Names of the live daemon threads without the prefix, e.g. "mail" or "mail_job_42_1000".
     */
    public List<String> getLocalRunningDaemons() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(Thread::isAlive)
                .map(Thread::getName)
                .filter(name -> name.startsWith(DaemonThread.THREAD_PREFIX))
                .map(name -> name.substring(DaemonThread.THREAD_PREFIX.length()))
                .collect(Collectors.toList());
    }

    public List<DaemonThread> getLocalRunningDaemonsThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof DaemonThread && thread.isAlive())
                .map(DaemonThread.class::cast)
                .collect(Collectors.toList());
    }

    public boolean hasLocalRunningDaemon(String daemonShortName) {
        return getLocalRunningDaemons().contains(daemonShortName);
    }
}
