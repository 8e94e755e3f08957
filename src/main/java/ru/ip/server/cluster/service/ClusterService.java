package ru.ip.server.cluster.service;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.deamon.DaemonList;
import ru.ip.server.deamon.DaemonThread;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.NotFoundException;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Запуск и остановка фоновых процессов (демонов) кластера. Демон работает на узле, который его
 * запустил; DaemonInfoWatchThread каждого узла поднимает активные демоны, что остановились.
 */
public class ClusterService {

    /**
     * Starts the daemon of the deamonInfo record on this node, unless it already runs here.
     */
    public void startClusterDaemon(String daemonShortName) {
        EntityDTO daemonInfo = QueryUtils.getRecordByShortName(EntityNameConstants.DEAMONINFO, daemonShortName);
        if (CommonUtils.isEmpty(daemonInfo)) {
            throw new NotFoundException("Daemon " + daemonShortName + " not found");
        }
        DaemonList.startDaemonThread(daemonInfo);
    }

    public void stopClusterDaemon(String daemonShortName) {
        DaemonThread.stopDaemonThread(daemonShortName);
    }
}
