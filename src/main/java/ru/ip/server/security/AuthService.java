package ru.ip.server.security;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.VersionInfo;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.DatabaseUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.ServerException;
import ru.ip.server.logging.Log;
import ru.ip.server.logic.menu.Menu;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Класс содержит методы для работы с авторизацией
 */
public class AuthService {

  private static final Log log = Log.getLogger(AuthService.class.getName());

  private static final String USER_LOGGED_IN_MESSAGE = "User %s has logged in";
  private static final String EMAIL_STATUS_FORM_FIELD = "emailStatus";
  private static final String USER_STATUS_FORM_FIELD = "userStatus";

  public static final String TOKEN_VALIDATION_STATUS_AUTHORIZED = "AUTHORIZED";
  public static final String TOKEN_VALIDATION_STATUS_UNAUTHORIZED = "UNAUTHORIZED";


  /**
   * Этот метод осуществляет авторизацию. Вызывается при входе по паролю.
   * Поиск {@link User} осуществляется по email. Если его нет, то по loginName.
   *
   * @param email Email пользователя
   * @param plainPassword Пароль
   * @return результат авторизации
   */
  public AuthResult login(String userName, String email, String plainPassword, TokenType tokenType, String ipAddressOrDeviceId) {
    // The order of checks matters. The lock is checked before the password, so locked users never
    // reach the failed-login counter; the statuses only after it, so they are shown to no one
    // without the password. Lock fields are cleared right after a correct password of an active
    // user, even if a later role or expiry check rejects the login.
    try {
      if (CommonUtils.isEmpty(plainPassword)) return AuthResult.getInvalidLoginOrPassword();
      // Получение пользователя
      EntityDTO userDTO = getUserByEmailOrName(email, userName);
      // Если пользователь не найден
      if (userDTO == null || CommonUtils.isEmpty(userDTO)) {
        return AuthResult.getInvalidLoginOrPassword();
      }
      User user = new User(userDTO);
      // Проверка на блокировку
      if (SecurityUtils.checkTemporaryLocked(user) || SecurityUtils.checkPermanentLocked(user)) {
        SecurityUtils.addLoginHistory(user.getUserId(), LoginHistoryEventType.FAILED_LOCKED_USER, ipAddressOrDeviceId, null);
        return new AuthResult(Response.Status.UNAUTHORIZED, MediaType.APPLICATION_JSON, SecurityUtils.getUserLockedMessage(user));
      }
      UserStatus userStatus = user.getUserStatus();
      EmailStatus emailStatus = user.getEmailStatus();
      // Проверка пароля
      if (!SecurityUtils.checkPassword(user, plainPassword)) {
        log.error("Wrong password for user " + userName + " (" + user.getUserId() + ")");
        SecurityUtils.addLoginHistory(user.getUserId(), LoginHistoryEventType.FAILED_WRONG_PASSWORD, ipAddressOrDeviceId, null);
        SecurityUtils.processUserFailedLogin(user);
        return AuthResult.getInvalidLoginOrPassword();
      }
      // Проверка статусов на активность
      if (emailStatus == EmailStatus.UNCONFIRMED || userStatus == UserStatus.DEACTIVATED || userStatus == UserStatus.UNREGISTERED) {
        SecurityUtils.addLoginHistory(user.getUserId(), LoginHistoryEventType.FAILED_INACTIVE_USER, ipAddressOrDeviceId, null);
        return new AuthResult(Response.Status.UNAUTHORIZED, MediaType.APPLICATION_JSON, getUserStatuses(user));
      }
      SecurityUtils.cleanLockFields(user);
      // Проверка роли
      if (user.getRoleId() == null) return AuthResult.getUserWithoutRole();

      //  Проверка доступа пользователя по дате доступа
      if (SecurityUtils.checkAccessExpired(user)) {
        SecurityUtils.addLoginHistory(user.getUserId(), LoginHistoryEventType.FAILED_ACCESS_EXPIRED, ipAddressOrDeviceId, null);
        return AuthResult.getAccessExpired();
      }
      if (SecurityUtils.checkUserRoleAccessExpired(user)) {
        SecurityUtils.addLoginHistory(user.getUserId(), LoginHistoryEventType.FAILED_ACCESS_EXPIRED, ipAddressOrDeviceId, null);
        return AuthResult.getUserRoleAccessExpired();
      }
      // Проверка срока действия пароля
      if (SecurityUtils.checkPasswordExpired(user)) {
        // Unlike the other rejections, an expired password records no login history.
        return AuthResult.getPasswordExpired();
      }

      Role role = CacheManager.getInstance().getRole(user.getRoleId());
      if (CommonUtils.isEmpty(role)) {
        // Caught below as a generic exception, so the client only sees an invalid login or
        // password result.
        throw new ServerException(String.format("Role with id=%s not found", user.getRoleId()));
      }
      // Данные для ответа
      Map<String, Object> responseMap = new HashMap<>();
      // Если пользователь в статусе Preregistered или Invited, то статус меняется на Registered
      if (userStatus == UserStatus.PREREGISTERED || userStatus == UserStatus.INVITED) {
        // The status change is only in memory here. It is saved by directUpdate together with the
        // new confirmation code.
        user.set("status", UserStatus.REGISTERED);
      }

      Map<String, Object> addlFields = getTokenAdditionalFields(user, role, tokenType, ipAddressOrDeviceId);

      String tokenValue = SecurityUtils.getTokenValue(tokenType, user, addlFields);

      // Получение данных токена
      Map<String, Object> tokenDTO = SecurityUtils.getNewTokenDTO(user, role, tokenValue);

      log.info(String.format(USER_LOGGED_IN_MESSAGE, CommonUtils.nullSub(userName, email)));

      SecurityUtils.addLoginHistory(user.getKeyValue(), LoginHistoryEventType.LOGIN, ipAddressOrDeviceId, tokenValue);

      // Кладём сессионный контекст
      SessionContextHolder.setContext(tokenValue);

      responseMap.put("token", tokenDTO);
      responseMap.put("href", getMenuHref(role));
      responseMap.put("app_version", VersionInfo.getShortVersion());
      user.set("confirmationCode", SecurityUtils.generateConfirmationCode());
      user.set("confirmationCodeCreatedTime", LocalDateTime.now());
      DatabaseUtils.directUpdate(user);

      return new AuthResult(Response.Status.OK, MediaType.APPLICATION_JSON, responseMap, tokenValue);

    } catch (LicenseException le) {
      log.error("login LicenseException: " + ExceptionUtils.getCauseMessage(le));
      return new AuthResult(Response.Status.UNAUTHORIZED, MediaType.TEXT_PLAIN, ExceptionUtils.getCauseMessage(le));
    } catch (Exception e) {
      ExceptionUtils.printStackTrace(e);
      log.error("login Exception: " + ExceptionUtils.getCauseMessage(e));
      return AuthResult.getInvalidLoginOrPassword();
    }
  }

  private String getMenuHref(Role role) {
    try {
      return new Menu(CacheManager.getInstance().getMenuItem(role.getDefMenuId())).buildHref();
    } catch (Exception e) {
      log.error("Failed to load defaultMenu with id=" + role.getDefMenuId(), e);
    }
    // Used when the role's default menu cannot be loaded or built.
    return "#/login";
  }

  /**
   * Этот метод завершает работу пользователя с системой
   */
  public void logout() {
    // Ends every session of the user, not only the current token.
    String userName = SessionContextHolder.getContext().getUser().getLoginName();
    EntityDTO user = getUserByEmailOrName(userName, userName);
    if (user != null) {
      SessionManager.invalidateSessionByUserId(user.getId());
    }
  }

  /**
   * Этот метод определяет, действителен ли токен
   *
   * @param token токен пользователя
   * @return true в случае успеха валидации
   */
  public boolean validateToken(String token) {
    if (token == null || token.isEmpty()) return false;
    try {
      Session session = SecurityUtils.getSessionByToken(token);
      return session != null && !session.isEmpty();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Этот метод осуществляет выборку записи пользователя по email или loginName
   *
   * @param email  email пользователя
   * @param userName логин(loginName) пользователя
   * @return запись пользователя
   */
  private EntityDTO getUserByEmailOrName(String email, String userName) {
    // A single identifier is used and matched against both email and loginName. The method returns
    // null when neither value is given.
    String userIdentifier = CommonUtils.nullSub(email, userName);
    if (userIdentifier == null) return null;
    return QueryUtils.select().from(EntityNameConstants.USER).where("email=:_usr_name or loginName=:_usr_name").bind("_usr_name", userIdentifier).skipLinkedFields(true).skipCalculatedFields(true).getRecord();
  }

  /**
   * Этот метод возвращает статусы по входным данным пользователя
   *
   * @param user Информация о пользователе
   * @return Поля (Статусы) с названиями
   */
  public static Map<String, String> getUserStatuses(User user) {
    Map<String, String> statuses = new HashMap<>();
    if (user != null) {
      UserStatus userStatus = user.getUserStatus();
      EmailStatus emailStatus = user.getEmailStatus();
      statuses.put(USER_STATUS_FORM_FIELD, userStatus.getName());
      statuses.put(EMAIL_STATUS_FORM_FIELD, emailStatus.getName());
    }
    return statuses;
  }

  /**
   * Only MOBILE tokens get extra fields, and other types get an empty map. The mobile role fields
   * are null when the role has no mobile role.
   */
  private Map<String, Object> getTokenAdditionalFields(User user, Role role, TokenType tokenType, String ipAddressOrMobileId) {
    Map<String, Object> addlFields = new HashMap<>();
    if (TokenType.MOBILE.equals(tokenType)) {
      addlFields.put("deviceId", ipAddressOrMobileId);
      addlFields.put("kafkaTopic", getOrCreateKafkaTopicId(user, ipAddressOrMobileId));
      addlFields.put("mobileRoleName", Optional.ofNullable(role.getMobileRoleId())
              .map(rId -> CacheManager.getInstance().getMobileRole(rId).getInternalName()).orElse(null));
      addlFields.put("firstScreen", Optional.ofNullable(role.getMobileRoleId())
              .map(rId -> CacheManager.getInstance().getMobileRole(rId).getFirstScreen()).orElse(null));
    }
    return addlFields;
  }

  /**
   * One topic per user and device pair. It is reused on later logins, and a new one gets a random
   * UUID as its short name.
   */
  private String getOrCreateKafkaTopicId(User user, String deviceId) {
    EntityDTO kafkaTopic = QueryUtils.select()
            .from("kafkatopic")
            .where("userId=:_u_id and deviceId=:_d_id")
            .bind("_u_id", user.getId())
            .bind("_d_id", deviceId)
            .getRecord();
    if (!CommonUtils.isEmpty(kafkaTopic)) {
      return kafkaTopic.getShortName();
    }
    String shortName = CommonUtils.getRandomUUIDAsString();
    kafkaTopic = new EntityDTO("kafkatopic");
    kafkaTopic.set("userId", user.getId());
    kafkaTopic.set("deviceId", deviceId);
    kafkaTopic.set("isNew", true);
    kafkaTopic.set(FieldNameConstants.WORKSPACE_ID, user.getWorkspaceId());
    kafkaTopic.set(FieldNameConstants.SHORT_NAME, shortName);
    kafkaTopic.doInsert();
    return kafkaTopic.getShortName();
  }

}
