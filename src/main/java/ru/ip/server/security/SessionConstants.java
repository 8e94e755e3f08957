package ru.ip.server.security;

/**
 * Session lifetimes in milliseconds: web 14 days, mobile and system ten 365-day years; all are
 * long values.
 */
public class SessionConstants {

    public static final long SECONDS_IN_DAY = 60 * 60 * 24;
    public static final long WEB_USER_SESSION_LIFE = SECONDS_IN_DAY * 1000 * 14;
    public static final long MOBILE_USER_SESSION_LIFE = SECONDS_IN_DAY * 1000 * 365 * 10;
    public static final long SYSTEM_SESSION_LIFE = SECONDS_IN_DAY * 1000 * 365 * 10;

    private SessionConstants() {}

}
