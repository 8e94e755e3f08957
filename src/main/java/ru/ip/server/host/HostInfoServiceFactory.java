package ru.ip.server.host;

/**
 * Выдает сервис сведений об узле, на котором работает сервер.
 */
public final class HostInfoServiceFactory {
    private static final HostInfoService HOST_INFO_SERVICE = new HostInfoService();

    private HostInfoServiceFactory() {
    }

    public static HostInfoService getHostInfoService() {
        return HOST_INFO_SERVICE;
    }
}
