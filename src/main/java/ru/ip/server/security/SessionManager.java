/*
 * Works as a static front for the active-session cache and the USERSESSION table. It reports on
 * cached sessions and removes sessions that have expired, that belong to a given user or that
 * match a token. Each removal deletes the database row and, when the row has both a token and a
 * user id, drops the token from the cache and records a logout in the login history. A failure on
 * one session is logged rather than thrown, so a batch continues past a bad row.
 */
package ru.ip.server.security;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.QueryUtils;

public class SessionManager {

    static final Log log = Log.getLogger(SessionManager.class.getName());

    private SessionManager() {
    }

    public static void reportActiveSessionCache() {
        ActiveSessionCache.getInstance().report();
    }

    public static String getActiveUserIds() {
        // Formats the ids as a comma-separated list in parentheses. For example, ids 3 and 7 give
        // (3,7), and an empty cache gives ().
        return "(" + StringUtils.join(ActiveSessionCache.getInstance().getUserIds(), ",") + ")";
    }

    public static HashSet<Integer> getActiveUserIdsSet() {
        return new HashSet<>(ActiveSessionCache.getInstance().getUserIds());
    }

    public static Integer getActiveSessionCount() {
        return ActiveSessionCache.getInstance().getSize();
    }

    public static void syncCacheWithDB() {
        ActiveSessionCache.getInstance().syncCacheWithDB();
    }

    public static void invalidateExpiredSessions() {
        // Uses the database clock: rows whose EXPIRATION is before CURRENT_TIMESTAMP are
        // invalidated one by one.
        List<EntityDTO> expiredSessions = QueryUtils.select().from(EntityNameConstants.USERSESSION)
                .where("EXPIRATION < CURRENT_TIMESTAMP").getRecordList();

        expiredSessions.forEach(SessionManager::invalidateSession);
    }

    private static void invalidateSession(EntityDTO sessionDTO) {
        if (sessionDTO == null) {
            log.info("invalidateSession: Session is null.");
            return;
        }

        try {
            String token = sessionDTO.getAsString("token");
            Integer userId = sessionDTO.getAsInteger("userId");

            log.info("INVALIDATE SESSION: userId=" + userId);

            // Deletes the row first. If the delete throws, the catch skips the cache removal and
            // the logout entry.
            DatabaseUtils.directDelete(sessionDTO);

            if (token != null && userId != null) {
                ActiveSessionCache.getInstance().remove(token);
                SecurityUtils.addLoginHistory(userId, LoginHistoryEventType.LOGOUT, sessionDTO.getAsString("ipAddress"), token);
            }

        } catch (Exception e) {
            log.error("Failed invalidateSession: " + sessionDTO, e);
        }
    }

    public static void invalidateSessionByToken(String token) {
        log.trace(() -> "INVALIDATE SESSION by token");
        // A null token returns before any query. If the lookup yields null, invalidateSession logs
        // it and returns.
        if (token == null) return;

        EntityDTO sessionDTO = QueryUtils.select().from(EntityNameConstants.USERSESSION)
                .where("token=:token").bind("token", token).getRecord();

        invalidateSession(sessionDTO);
    }

    public static void invalidateSessionByUserId(Integer userId) {
        // Selects every session row of the user, not only the expired ones.
        List<EntityDTO> expiredSessions = QueryUtils.select().from(EntityNameConstants.USERSESSION)
                .where("userId=:usrid").bind("usrid", userId).getRecordList();

        expiredSessions.forEach(SessionManager::invalidateSession);
    }

}
