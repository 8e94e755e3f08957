/*
 * Unchecked exception raised during license checks, carrying a localized system message. The
 * static factories cover an exceeded limit, an expired license, a missing license and a missing
 * role license.
 */
package ru.ip.server.security;

import ru.ip.server.localization.LocalizationService;

/**
 * Exception might be thrown during license checking
 */
public class LicenseException extends RuntimeException {

  private static final long serialVersionUID = -8711065967210043407L;

  /**
   * Package-private, so code outside this package builds instances only through the factories.
   */
  LicenseException(String exMsg) {
    super(exMsg);
  }

  /**
   * The name is passed into the localized LIMIT_EXCEEDED message as its argument.
   */
  public static LicenseException getLimitExceededException(String name) {
    return new LicenseException(LocalizationService.getInstance().getLocalizedSystemMessage("LicenseException.LIMIT_EXCEEDED", name));
  }

  public static LicenseException getLimitExpiredException() {
    return new LicenseException(LocalizationService.getInstance().getLocalizedSystemMessage("LicenseException.LICENSE_EXPIRED"));
  }

  public static LicenseException getLicenseNotFoundException() {
    return new LicenseException(LocalizationService.getInstance().getLocalizedSystemMessage("LicenseException.LICENSE_NOT_FOUND"));
  }

  public static LicenseException getRoleLicenseNotFoundException() {
    return new LicenseException(LocalizationService.getInstance().getLocalizedSystemMessage("LicenseException.ROLE_LICENSE_NOT_FOUND"));
  }
}
