/*
 * Servlet listener that moves the server status through its lifecycle. On start it sets STARTING,
 * loads the license, starts Hibernate with the system workspace context bound, applies data fixes,
 * optionally compiles the class library, then goes ONLINE and starts daemons. On shutdown it sets
 * STOPPING and stops daemon threads.
 */
package ru.ip.server.startup;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import ru.ip.server.Constants;
import ru.ip.server.ServerContext;
import ru.ip.server.ServerStatus;
import ru.ip.server.SystemProperties;
import ru.ip.server.VersionInfo;
import ru.ip.server.classlibrary.ClassLibraryUtils;
import ru.ip.server.database.HibernateUtil;
import ru.ip.server.deamon.DaemonList;
import ru.ip.server.deamon.DaemonThread;
import ru.ip.server.logging.Log;
import ru.ip.server.security.LicenseManager;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.SystemUtils;

@WebListener
public class ServerStartup implements ServletContextListener {
    private static final Log log = Log.getLogger(ServerStartup.class);

    @Override
    public void contextDestroyed(final ServletContextEvent arg0) {
        log.INFO("Server shutdown");
        // The status changes to STOPPING before the daemon threads are stopped.
        ServerContext.getInstance().setServerStatus(ServerStatus.STOPPING);
        DaemonThread.stopRunningDaemonThreads();
    }

    @Override
    public void contextInitialized(final ServletContextEvent arg0) {
        ServerContext.getInstance().setServerStatus(ServerStatus.STARTING);
        LicenseManager.loadLicense();
        HibernateUtil.startSystemFactory();
        // This is bound between the system factory start and the general start, so every later
        // step runs after it.
        SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
        HibernateUtil.start();
        SystemUtils.deleteObsoleteSettings();
        DefaultContent.setDefaultFieldValues();
        if (SystemProperties.isStartupClassLibraryCompilationOn()) {
            ClassLibraryUtils.compileClassLibrary();
        } else {
            log.warn("compileClassLibraryOnStartUp if OFF");
        }
        // ONLINE is set only after every preparation step above has returned, and the daemons
        // start after that.
        ServerContext.getInstance().setServerStatus(ServerStatus.ONLINE);
        ServerContext.getInstance().report();
        DaemonList.fixHandledJobs();
        DaemonList.start();
        VersionInfo.printInfo();
    }

}
