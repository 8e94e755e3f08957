/*
 * Static helpers for login and session handling: checking a user's password, role, access dates
 * and lock state, counting failed logins, writing login history, building JWT tokens and
 * registering a session row for a token. getNewTokenDTO first deletes the user's stored sessions.
 * It then calls consumeLicenseAndRegisterNewSession, which consumes a license, inserts the new
 * USERSESSION row and asks ActiveSessionCache for it. getExpirationTime gives session expiry: last
 * activity plus the configured timeout, capped by a daily forced logout time in the user's zone.
 * Captcha helpers build an image and check an answer against a stored sys_captcha record, deleting
 * the record whether or not the answer matches.
 */
package ru.ip.server.security;

import java.awt.Color;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.logicsquad.nanocaptcha.content.LatinContentProducer;
import net.logicsquad.nanocaptcha.image.ImageCaptcha;
import net.logicsquad.nanocaptcha.image.backgrounds.GradiatedBackgroundProducer;
import net.logicsquad.nanocaptcha.image.noise.GaussianNoiseProducer;
import net.logicsquad.nanocaptcha.image.noise.SaltAndPepperNoiseProducer;
import net.logicsquad.nanocaptcha.image.renderer.DefaultWordRenderer;

import org.apache.commons.collections4.MapUtils;
import org.joda.time.DateTime;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.cache.UserCache;
import ru.ip.server.database.DBFactory;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.LocalizedAuthenticationException;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.message.MessageType;
import ru.ip.server.presentation.DataFormatUtils;
import org.mindrot.jbcrypt.BCrypt;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.NotificationUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;

@SuppressWarnings("javadoc")
public class SecurityUtils {

    private final static Log log = Log.getLogger(SecurityUtils.class.getName());

    public static final long SECONDS_IN_DAY = 60 * 60 * 24;
    /**
     * Milliseconds, not seconds: 86400 * 1000 * 14 = 1,209,600,000 ms, fourteen days; the product
     * is a long because SECONDS_IN_DAY is a long.
     */
    public final static long MAX_SESSION_LIFE = SECONDS_IN_DAY * 1000 * 14;

    private SecurityUtils() {}

    /**
     * Builds a LoginHistory entity from the event's name, user id, address and token, and writes
     * it with DatabaseUtils.directInsert.
     */
    public static void addLoginHistory(Integer userId, LoginHistoryEventType eventType, String ipAddress, String token) {
        EntityDTO loginHistory = new EntityDTO("LoginHistory");
        loginHistory.set("eventName", eventType.getName());
        loginHistory.set("userId", userId);
        loginHistory.set("ipAddress", ipAddress);
        loginHistory.set("token", token);
        DatabaseUtils.directInsert(loginHistory);
    }

    /**
     * A user whose role id is null is refused with the localized key AuthService.userWithoutRole;
     * getTokenValue and checkUserRoleAccessExpired both rely on a role id.
     */
    public static void checkAssignedRole(User user) {
        if (user.getRoleId() == null) {
            throw new LocalizedAuthenticationException("AuthService.userWithoutRole");
        }
    }

    /**
     * Expired means a date exists and is not after now, so a date equal to the current instant
     * already counts as expired; any failure while converting the date is swallowed and reported
     * as not expired.
     */
    public static Boolean checkAccessExpired(User user) {
        try {
            DateTime userAccessExpirationDate = CastUtils.getDateTime(user.getAccessExpirationDate());
            return userAccessExpirationDate != null && !userAccessExpirationDate.isAfterNow();
        } catch (Exception e) {}

        return false;
    }

    public static Boolean checkUserRoleAccessExpired(User user) {
        try {
            // Orders by access_expired_date descending and takes the first record, so the row
            // checked is the one that sorts first for this user and role.
            EntityDTO userRole = QueryUtils.select().from("USERROLE")
                .where("userId=:_usr_id and roleId=:_rl_id")
                .orderBy("access_expired_date desc")
                .bind("_usr_id", user.getUserId())
                .bind("_rl_id", user.getRoleId())
                .getRecord();

            // No USERROLE row for the user's current role is treated as expired access, with a
            // warning logged.
            if (CommonUtils.isEmpty(userRole)) {
                log.warn("Пользователь " + user.getUserId() + " не имеет прав на роль " + user.getRoleId());
                return true;
            }

            DateTime roleAccessExpirationDate = userRole.getDateTime("access_expired_date");

            // A null access_expired_date never expires. A past one first tries
            // UserUtils.setUnexpiredRole. Without a replacement the method returns true; with one
            // it returns false and adds a warning message to the context. Any exception also ends
            // in false.
            if (roleAccessExpirationDate != null && !roleAccessExpirationDate.isAfterNow()) {
                if (!UserUtils.setUnexpiredRole(user)) {
                    return true;
                }

                ContextUtils.addMessage("Роль пользователя изменена в связи с истечением срока действия предыдущей", MessageType.WARNING);
            }
        } catch (Exception e) {}

        return false;
    }

    /**
     * A future unlockTime is a temporary lock; a permanent lock requires unlockTime to be null.
     */
    public static Boolean checkLocked(User user) {
        return checkTemporaryLocked(user) || checkPermanentLocked(user);
    }

    public static Boolean checkPassword(User user, String plainPassword) {
        if (CommonUtils.isEmpty(user)) {
            return false;
        }

        // The user's own authentication type wins; when it is empty the system default is used,
        // and that type does the actual comparison.
        AuthenticationType authType = CommonUtils.emptySub(user.getAuthenticationType(), SystemProperties.getDefaultAuthenticationType());

        return authType.authenticate(user, plainPassword);
    }

    /**
     * Same rule as checkAccessExpired, read from an entity field, without catching exceptions.
     */
    public static Boolean checkPasswordExpired(EntityDTO user) {
        DateTime passwordExpirationDate = user.getDateTime("passwordExpirationDate");

        return passwordExpirationDate != null && !passwordExpirationDate.isAfterNow();
    }

    public static Boolean checkPermanentLocked(User user) {
        Integer failedLoginAttempts = CommonUtils.nullSub(user.getFailedLoginAttempts(), 0);
        DateTime unlockTime = CastUtils.getDateTime(user.getUnlockTime());
        // Applies only to USER-type accounts, only when a maximum is configured, and only while
        // unlockTime is null. Example: maximum 5, attempts 5, no unlockTime gives true;
        // processUserFailedLogin produces this state when no lock interval is configured.
        return unlockTime == null && UserType.USER.equals(user.getUserType()) && SystemProperties.getMaxFailedLoginAttempts() != null && failedLoginAttempts >= SystemProperties.getMaxFailedLoginAttempts();
    }

    public static Boolean checkTemporaryLocked(User user) {
        DateTime unlockTime = CastUtils.getDateTime(user.getUnlockTime());

        // A past unlockTime no longer locks, even though the field stays set until cleanUnlockTime
        // or cleanLockFields clears it.
        return unlockTime != null && unlockTime.isAfterNow();
    }

    public static void cleanLockFields(EntityDTO user) {
        // Updates only when there is something to reset (attempts above zero or an unlockTime), so
        // an unlocked user costs no write.
        if (CommonUtils.nullSub(user.getAsInteger("failedLoginAttempts"), 0) > 0 || !user.isFieldEmpty("unlockTime")) {
            user.set("failedLoginAttempts", 0);
            user.set("unlockTime", null);
            user.doUpdate();
        }
    }

    /**
     * Clears the timed lock but keeps failedLoginAttempts. A user at or above the maximum then
     * reads as permanently locked in checkPermanentLocked, because unlockTime is now null.
     */
    public static void cleanUnlockTime(EntityDTO user) {
        if (!user.isFieldEmpty("unlockTime")) {
            user.set("unlockTime", null);
            user.doUpdate();
        }
    }

    private static void consumeLicenseAndRegisterNewSession(User user, String token) {
        // The license is consumed before the row is inserted, so if consumeLicense throws, no
        // session row is written.
        Objects.requireNonNull(token, "token can't be null");
        LicenseManager.consumeLicense(user);

        EntityDTO session = new EntityDTO(EntityNameConstants.USERSESSION);
        session.set("userId", user.getUserId());
        session.set("workspaceId", user.getWorkspaceId());
        session.set("token", token);
        // The user's password expiration date is used when present; otherwise the session lasts
        // MAX_SESSION_LIFE from now.
        session.set("expiration", CommonUtils.emptySub(user.getPasswordExpirationDate(), new Date(System.currentTimeMillis() + MAX_SESSION_LIFE)));
        session.doInsert();

        // The result is unused; the call comes after doInsert, so a lookup by this token can find
        // the stored row.
        ActiveSessionCache.getInstance().get(token);
    }

    public static String encryptPassword(String password) {
        // BCrypt.gensalt gives a new random salt per call, so the same password yields a different
        // hash each time; stored hashes are checked with BCrypt.checkpw, not by string equality.
        return BCrypt.hashpw(password, BCrypt.gensalt());
    }

    public static String generateConfirmationCode() {
        return CommonUtils.randString(128);
    }

    /**
     * Claims are filled from the user, then tokenType, then subsystemName when the role has one.
     * addlFields go in last, so any key they share overwrites the earlier claim. The user's role
     * must be in the role cache, because its result is dereferenced without a null check. The JWT
     * expiry comes from tokenType.getExpirationTime(user).
     */
    public static String getTokenValue(TokenType tokenType, User user, Map<String, Object> addlFields) {
        Map<String, Object> claims = new HashMap<>();

        claims.put("userId", user.getUserId());
        claims.put("loginName", user.getLoginName());
        claims.put("fullName", user.getFullName());
        claims.put("roleId", user.getRoleId());
        claims.put("roleShortName", user.getRoleShortName());
        claims.put("workspaceId", user.getWorkspaceId());
        claims.put("email", user.getEmail());
        claims.put("timeZone", user.getTimeZoneName());
        claims.put("localization", user.getLocalization());
        claims.put("shortName", user.getShortName());
        claims.put("status", user.getUserStatus());

        claims.put("tokenType", tokenType.name());

        Role role = CacheManager.getInstance().getRole(user.getRoleId());

        if (!CommonUtils.isEmpty(role.getSubsystemName())) {
            claims.put("subsystemName", role.getSubsystemName());
        }

        if (!MapUtils.isEmpty(addlFields)) {
            claims.putAll(addlFields);
        }

        return JWTUtils.generateJWTString("User", claims, CastUtils.getTimestampValue(tokenType.getExpirationTime(user)));
    }

    public static Map<String, Object> getNewTokenDTO(User user, Role role, String tokenValue) {
        try {
            // Removes every stored session of the user before the new one is registered; a failed
            // delete is only logged and the login continues.
            DBFactory.getInstance().getCompositeTableDAO().deleteRecordsByQuery(EntityNameConstants.USERSESSION, "USERID=" + user.getUserId());
        } catch (Exception e) {
            log.error("Failed to removed session for userId" + user.getUserId());
        }


        UserStatus userStatus = user.getUserStatus();

        Map<String, Object> tokenMap = new HashMap<>();
        tokenMap.put("userId", user.getUserId());
        tokenMap.put("userName", user.getLoginName());
        tokenMap.put("fullname", user.getFullName());
        tokenMap.put("roleId", user.getRoleId());
        tokenMap.put("email", user.getEmail());
        // This is the fixed lifetime in milliseconds, not the expiration written to the session
        // row, which may be the password expiration date.
        tokenMap.put("expiration", MAX_SESSION_LIFE);
        tokenMap.put("status", userStatus);
        tokenMap.put("roleName", role.getShortName());
        tokenMap.put("localization", user.getLocalization());
        tokenMap.put("lastActivity", user.getLastActivity());
        tokenMap.put("workspaceId", user.getWorkspaceId());
        tokenMap.put("pwtResetCount", user.getPasswordResetCount());

        if (user.getTimeZoneName() != null) {
            tokenMap.put("timeZone", CacheManager.getInstance().getTimeZone(user.getTimeZoneName()));
        }

        // Runs before the token value is added, so if it throws, no map is returned.
        consumeLicenseAndRegisterNewSession(user, tokenValue);

        tokenMap.put("value", tokenValue);

        return tokenMap;
    }

    public static Session getSessionByToken(String token) {
        // A token already in the cache is returned as is. Otherwise the session is fetched through
        // the cache and its user consumes a license again, so a session loaded from storage counts
        // against licenses like a fresh login.
        if (ActiveSessionCache.getInstance().hasToken(token)) {
            return ActiveSessionCache.getInstance().get(token);
        } else {
            Session session = ActiveSessionCache.getInstance().get(token);

            User user = UserCache.getInstance().get(session.getUserId());

            LicenseManager.consumeLicense(user);

            return session;
        }
    }

    protected static Integer getUserIdByToken(final String token) {
        // Same cache lookup as getSessionByToken but never consumes a license.
        Session session = ActiveSessionCache.getInstance().get(token);

        return session.getUserId();
    }

    public static String getUserLockedMessage(EntityDTO user) {
        // A set unlockTime selects the temporary message, shown in the user's time zone as
        // dd/MM/yyyy HH:mm:ss, even if that time has already passed; otherwise the permanent
        // message is used.
        if (!user.isFieldEmpty("unlockTime")) {
            String unlockTime = DataFormatUtils.formatDateTime(user.getDateTimeWithTimeZone("unlockTime", user.getAsString("timeZone")), "dd/MM/yyyy HH:mm:ss");

            return LocalizationService.getInstance().getLocalizedSystemMessage("SecurityUtils.userTemporarilyLocked", unlockTime);
        }

        return LocalizationService.getInstance().getLocalizedSystemMessage("SecurityUtils.userPermanentlyLocked");
    }

    public static void processUserFailedLogin(EntityDTO user) {
        // The counter grows on every failure and is saved by the doUpdate at the end, whether or
        // not a lock is applied.
        Integer failedLoginAttempts = CommonUtils.nullSub(user.getAsInteger("failedLoginAttempts"), 0) + 1;

        user.set("failedLoginAttempts", failedLoginAttempts);

        String userInfo = user.getAsString("loginName") + " (id=" + user.getId() + ")";
        UserType userType = UserType.fromString(user.getAsString("usertype"));

        if (SystemProperties.getMaxFailedLoginAttempts() != null && UserType.USER.equals(userType)) {
            // A lock is applied at each multiple of the maximum: with maximum 3, failures 3, 6 and
            // 9 lock. With an interval configured, unlockTime is now plus that many minutes;
            // without one it becomes null, which checkPermanentLocked reads as a permanent lock.
            if (failedLoginAttempts % SystemProperties.getMaxFailedLoginAttempts() == 0) {
                if (SystemProperties.getFailedLoginLockInterval() != null) {
                    DateTime unlockTime = DateTime.now().plusMinutes(SystemProperties.getFailedLoginLockInterval());

                    user.set("unlockTime", unlockTime);
                } else {
                    user.set("unlockTime", null);
                }

                log.warn("User " + userInfo + " has been locked after " + failedLoginAttempts + " failed login attempts. Account unlock time: " + CommonUtils.nullSub(user.getAsString("unlockTime"), "permanently"));
            } else {
                // Remaining attempts before the next lock: with maximum 3 and 4 failures, 3 - 4 %
                // 3 = 2. Non-USER accounts are only logged and never locked.
                log.warn("Failed Login Attempt: User " + userInfo + ". " + (SystemProperties.getMaxFailedLoginAttempts() - failedLoginAttempts % SystemProperties.getMaxFailedLoginAttempts()) + " attempts left to lock");
            }
        } else {
            log.warn("Failed Login Attempt: User " + userInfo + ".");
        }

        user.doUpdate();
    }

    public static void processResotrePasswordRequest(EntityDTO user) {
        UserStatus userStatus = UserStatus.fromString(user.getAsString("status"));
        // Only REGISTERED or INVITED users may restore a password; any other status, including one
        // fromString cannot map, is refused.
        if (userStatus != UserStatus.REGISTERED && userStatus != UserStatus.INVITED) {
            throw new LocalizedValidationException("SecurityUtils.userNotRegistered");
        }

        user.set("confirmationCode", generateConfirmationCode());
        user.set("confirmationCodeCreatedTime", LocalDateTime.now());

        // The new code and its creation time are saved before the notification, and the same user
        // entity, already carrying the code, is passed to it.
        user.doUpdate();

        NotificationUtils.sendNotification(user.getKeyValue(), "ef3f16ba-574b-267a-6c56-491ac7e9c7e4", user, user);
    }

    public static void validateSessions() {
        try {
            // Any failure is logged with its cause and not rethrown.
            ActiveSessionCache.getInstance().validateSessions();
        } catch (Exception e) {
            log.error("Failed validateSessions: " + ExceptionUtils.getCauseMessage(e), e);
        }
    }

    /**
     * A null session, or any exception from isValid, gives false; isValid itself invalidates a
     * session that fails.
     */
    public static boolean validateSession(Session session) {
        if (session == null) {
            return false;
        }

        try {
            return session.isValid();
        } catch (Exception e) {}

        return false;
    }

    public static ImageCaptcha generateCaptchaImage() {
        // 200 by 100 pixels, Latin text of the configured captcha length in one of four random
        // colours, over a gradient with salt-and-pepper and Gaussian noise.
        return new ImageCaptcha.Builder(200, 100)
                .addContent(new LatinContentProducer(SystemProperties.getInstance().getCaptchaLength()),
                new DefaultWordRenderer.Builder().randomColor(Color.BLACK, Color.BLUE, Color.CYAN, Color.RED).build())
                .addBackground(new GradiatedBackgroundProducer())
                .addNoise(new SaltAndPepperNoiseProducer())
                .addNoise(new GaussianNoiseProducer())
                .build();
    }

    public static void validateCaptcha(String captchaName, String content) {
        if (content == null || captchaName == null) {
            throw new ServerException("Не переданы параметры для captcha");
        }

        // Looks up the record by short name; a missing or inactive record is rejected.
        EntityDTO captcha = QueryUtils.getRecordByShortName("sys_captcha", captchaName);
        if (captcha == null || !captcha.isActive()) {
            throw new ServerException("Captcha с указанным shortname не существует");
        }

        // A wrong answer deletes the captcha record, so each captcha allows one attempt.
        if (!content.equals(captcha.getAsString("content"))) {
            captcha.doDelete();

            throw new ServerException("Неправильный ответ на captcha");
        } else {
            // A correct answer deletes the image attachment first (a failure there is only
            // logged), then the record.
            AttachmentService attachmentService = new AttachmentService();

            try {
                attachmentService.deleteAttachmentById(captcha.getAsInteger("imageFile"));
            } catch (Exception e) {
                log.warn("FAIL to delete captcha image attachment with id " + captcha.getAsInteger("imageFile"), e);
            }

            captcha.doDelete();
        }
    }

    /**
     * Example: timeout 30 minutes, lastActivity 10:00 gives 10:30. If the user's logout time is
     * 10:15, the next 10:15 in the user's zone is earlier and is returned. The plain timeout
     * result is returned when userId is null, the user is not cached, or no logout time is set.
     */
    public static Timestamp getExpirationTime(Timestamp lastActivity, Integer userId) {
        Timestamp expirationTime = new Timestamp(lastActivity.getTime() + (SystemProperties.getSessionTimeout() * 60 * 1000)); // multiply SessionTimeOut value in minutes by 60 sec * 1000 milliseconds

        if (userId == null) {
            return expirationTime;
        }

        User user = CacheManager.getInstance().getUser(userId);

        if (user == null) {
            return expirationTime;
        }

        // A user with no zone name uses the server's default zone; an unknown zone name makes
        // ZoneId.of throw.
        ZoneId userZoneId = user.getTimeZoneName() == null ? ZoneId.systemDefault() : ZoneId.of(user.getTimeZoneName());

        if (user.getLogoutTime() == null) {
            return expirationTime;
        }

        LocalTime logoutTime = user.getLogoutTime().toLocalTime();
        Timestamp forceLogoutTime = getForceLogoutTime(userZoneId, logoutTime);

        return expirationTime.before(forceLogoutTime) ? expirationTime : forceLogoutTime;
    }

    public static Timestamp getForceLogoutTime(ZoneId timeZone, LocalTime logoutTime) {
        // Gives the next occurrence of logoutTime in the zone. At 18:30 with logout 18:00 it
        // returns tomorrow 18:00; at 17:00 it returns today 18:00. When now equals the logout time
        // exactly, today is kept.
        LocalDateTime localDateTime = LocalDateTime.of(LocalDate.now(timeZone), logoutTime);

        if (LocalDateTime.now(timeZone).isAfter(localDateTime)) {
            localDateTime = localDateTime.plusDays(1L);
        }

        return Timestamp.from(localDateTime.atZone(timeZone).toInstant());
    }

}
