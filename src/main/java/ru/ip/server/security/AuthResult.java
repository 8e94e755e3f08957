/*
 * Immutable result of an authentication attempt: HTTP status, media type, response body and an
 * optional token value. The static factories build the standard 401 plain-text replies, each with
 * a localized system message looked up by key.
 */
package ru.ip.server.security;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import ru.ip.server.localization.LocalizationService;

public class AuthResult {

  private final Response.Status responseStatus;
  private final String mediaType;
  private final Object entity;
  /**
   * Null unless the four-argument constructor supplied it; the failure factories never set it.
   */
  private final String tokenValue;

  public AuthResult(Response.Status responseStatus, String mediaType, Object entity) {
    this(responseStatus, mediaType, entity, null);
  }

  public AuthResult(Response.Status responseStatus, String mediaType, Object entity, String tokenValue) {
    this.responseStatus = responseStatus;
    this.mediaType = mediaType;
    this.entity = entity;
    this.tokenValue = tokenValue;
  }

  public Response.Status getResponseStatus() {
    return responseStatus;
  }

  public String getMediaType() {
    return mediaType;
  }

  public Object getEntity() {
    return entity;
  }

  public String getTokenValue() {
    return tokenValue;
  }

  /**
   * Each factory calls the localization service on every call, so the message follows the current
   * localization state.
   */
  public static AuthResult getInvalidLoginOrPassword() {
    return new AuthResult(Response.Status.UNAUTHORIZED, MediaType.TEXT_PLAIN, LocalizationService.getInstance().getLocalizedSystemMessage("AuthService.invalidLoginOrPassword"));
  }

  public static AuthResult getUserWithoutRole() {
    return new AuthResult(Response.Status.UNAUTHORIZED, MediaType.TEXT_PLAIN, LocalizationService.getInstance().getLocalizedSystemMessage("AuthService.userWithoutRole"));
  }

  public static AuthResult getAccessExpired() {
    return new AuthResult(Response.Status.UNAUTHORIZED, MediaType.TEXT_PLAIN, LocalizationService.getInstance().getLocalizedSystemMessage("AuthService.accessExpired"));
  }

  public static AuthResult getUserRoleAccessExpired() {
    return new AuthResult(Response.Status.UNAUTHORIZED, MediaType.TEXT_PLAIN, LocalizationService.getInstance().getLocalizedSystemMessage("AuthService.accessUserRoleExpired"));
  }

  public static AuthResult getPasswordExpired() {
    return new AuthResult(Response.Status.UNAUTHORIZED, MediaType.TEXT_PLAIN, LocalizationService.getInstance().getLocalizedSystemMessage("AuthService.passwordExpired"));
  }

}
