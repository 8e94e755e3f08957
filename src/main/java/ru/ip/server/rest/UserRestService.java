/*
 * Exposes JAX-RS endpoints for the user account life cycle: login and logout, registration by
 * email, email confirmation, captcha issuing, password restore and change, and session lookup by
 * token. Request bodies arrive as JSON maps read through the field-name constants. Each handler
 * turns AuthService, SecurityUtils, UserUtils and QueryUtils results or exceptions into a Response
 * with its own status. Confirmation codes link the flows: registration, checkemail and
 * askforconfirmation store a fresh code with its creation time on the user record. Confirmation
 * and restore_password find the user by that code and reject it once it is more than one day old.
 */
package ru.ip.server.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import net.logicsquad.nanocaptcha.image.ImageCaptcha;

import ru.ip.server.Constants;
import ru.ip.server.EntityNameConstants;
import ru.ip.server.SystemProperties;
import ru.ip.server.VersionInfo;
import ru.ip.server.attachment.AttachmentFile;
import ru.ip.server.attachment.AttachmentService;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AuthenticationException;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.security.AuthResult;
import ru.ip.server.security.AuthService;
import ru.ip.server.security.Captcha;
import ru.ip.server.security.EmailStatus;
import ru.ip.server.security.Role;
import ru.ip.server.security.SecurityUtils;
import ru.ip.server.security.Session;
import ru.ip.server.security.TokenType;
import ru.ip.server.security.User;
import ru.ip.server.security.UserStatus;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.NotificationUtils;
import ru.ip.server.utils.QueryUtils;
import ru.ip.server.utils.UserUtils;
import ru.ip.server.utils.ValidationUtils;

/**
 * Handlers share only the two service fields and the static constants, and keep no other state
 * between calls.
 */
@Path("/")
public class UserRestService {

    /**
     * Keys read from request maps and written to response maps, so renaming one changes the JSON
     * that clients send or receive.
     */
    public static final String EMAIL_FORM_FIELD = "email";
    public static final String USER_FORM_FIELD = "user";
    public static final String PASSWORD_FORM_FIELD = "password";
    public static final String OLD_PASSWORD_FORM_FIELD = "oldPassword";
    public static final String NEW_PASSWORD_FORM_FIELD = "newPassword";
    public static final String CODE_FORM_FIELD = "code";
    public static final String EMAIL_STATUS_FORM_FIELD = "emailStatus";
    public static final String USER_STATUS_FORM_FIELD = "userStatus";
    public static final String MESSAGE_CODE_FIELD = "messageCode";
    /**
     * These strings equal the messages thrown by getUserByConfirmationCodeOrThrowException, so
     * clients receive them under messageCode through validationException2Response.
     */
    public static final String MESSAGE_CODE_EXPIRED_CONFIRMATION_CODE = "EXPIRED_CONFIRMATION_CODE";
    public static final String MESSAGE_CODE_INVALID_CONFIRMATION_CODE = "INVALID_CONFIRMATION_CODE";
    public static final String WORKSPACE_NAME_FIELD = "workspace_name";
    public static final String CAPTCHA_NAME_FIELD = "captchaName";
    public static final String CAPTCHA_CONTENT_FIELD = "captchaContent";
    private static final Log log = Log.getLogger(UserRestService.class.getName());
    /**
     * Built once and reused. Login returns it for any exception, and change_password returns it
     * for unknown users, wrong old passwords and unexpected errors, so a caller cannot tell those
     * cases apart. The body is a fixed plain-text message about a wrong user name or password.
     */
    private static final Response WRONG_USR_PWD_RESPONSE = Response.status(Status.UNAUTHORIZED).
            type(MediaType.TEXT_PLAIN).entity("Неверное имя пользователя или пароль").build();
    /**
     * Login and logout both go through this instance.
     */
    AuthService authService = new AuthService();
    LocalizationService localizationService = LocalizationService.getInstance();

    @POST
    @Path("/login")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response login(Map<String, Object> fields, @Context HttpServletRequest servletRequest) {
        try {
            // Either user or email may be sent. The email is lower-cased, like the addresses
            // checkemail stores for new users.
            String userName = CastUtils.getStringValue(fields.get(USER_FORM_FIELD));
            String email = CommonUtils.toLowerCase(CastUtils.getStringValue(fields.get(EMAIL_FORM_FIELD)));
            String plainPassword = CastUtils.getStringValue(fields.get(PASSWORD_FORM_FIELD));
            // Takes the X-Forwarded-For header and falls back through emptySub to the socket's
            // remote address when the header is empty, so AuthService records the client address
            // rather than a proxy's.
            String ipAddress = CommonUtils.emptySub(servletRequest.getHeader("X-Forwarded-For"), servletRequest.
                    getRemoteAddr());

            AuthResult authResult = authService.login(userName, email, plainPassword, TokenType.WEB, ipAddress);
            // Cookies are set only for an OK result. Any other status passes through with
            // AuthResult's own media type and entity.
            if (authResult.getResponseStatus() == Status.OK) {
                // Without a max age this cookie lasts for the browser session. The app_version
                // cookie below expires after TimeUnit.DAYS.toSeconds(1) = 86400 seconds.
                NewCookie securityToken = new NewCookie("security_token", authResult.getTokenValue());
                NewCookie appVersion = new NewCookie("app_version", VersionInfo.getShortVersion(), null,
                        null, null, (int) TimeUnit.DAYS.toSeconds(1), false);
                // Access-Control-Allow-Credentials lets a cross-origin browser client accept and
                // resend these cookies.
                return Response.status(authResult.getResponseStatus()).type(authResult.getMediaType())
                        .header("Access-Control-Allow-Credentials", true).cookie(securityToken, appVersion)
                        .entity(authResult.getEntity()).
                        build();
            } else {
                return Response.status(authResult.getResponseStatus()).type(authResult.getMediaType())
                        .entity(authResult.getEntity()).build();
            }
        } catch (Exception e) {
            // Any failure, including a bad field value or an AuthService error, is logged and
            // answered with the generic 401.
            ExceptionUtils.printStackTrace(e);
            log.error("login Exception: " + ExceptionUtils.getCauseMessage(e));
            return WRONG_USR_PWD_RESPONSE;
        }
    }

    @POST
    @Path("/customerregistration")
    @Produces(MediaType.TEXT_PLAIN)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response customerRegistration(Map<String, Object> fields, @Context HttpServletRequest servletRequest) {
        try {
            // These puts replace any same-named keys the client sent, so the new user starts
            // unregistered, with an unconfirmed email and a fresh code timestamped now.
            fields.put("emailstatus", EmailStatus.UNCONFIRMED);
            fields.put("confirmationcode", SecurityUtils.generateConfirmationCode());
            fields.put("confirmationcodecreatedtime", LocalDateTime.now());
            fields.put("status", UserStatus.UNREGISTERED);

            UserUtils.createUser(fields);

            // Success is 201 with no body.
            return Response.status(Status.CREATED).type(MediaType.TEXT_PLAIN).
                    build();
        } catch (Exception e) {
            ExceptionUtils.getCauseMessage(e);
            // Any failure, such as a rejected field in createUser, is answered with 401 carrying
            // the exception message as plain text.
            return Response.status(Status.UNAUTHORIZED).type(MediaType.TEXT_PLAIN).
                    entity(e.getMessage()).build();
        }
    }

    @POST
    @Path("/askforconfirmation")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response askForConfirmation(Map<String, Object> fields, @Context HttpServletRequest servletRequest) {
        // One 401 is reused for a missing email, a malformed email and an unknown user.
        Response unauthorizedResponse = Response.status(Status.UNAUTHORIZED).build();
        if (fields.get(EMAIL_FORM_FIELD) != null) {
            String email = fields.get(EMAIL_FORM_FIELD).toString();
            if (ValidationUtils.validateEmailAddress(email)) {
                // The email is passed as both arguments, so it matches either the email or the
                // login name column.
                EntityDTO eUser = getUserByEmailOrName(email, email);
                if (eUser == null) {
                    return unauthorizedResponse;
                } else {
                    final EmailStatus emailStatus = EmailStatus.fromString(eUser.getAsString("emailStatus"));
                    // For an already confirmed email the answer is 304, and no code is generated
                    // or sent.
                    if (emailStatus == EmailStatus.CONFIRMED) {
                        return Response.status(Status.NOT_MODIFIED).build();
                    } else {
                        try {
                            User user = new User(eUser);
                            // Replacing the code also resets its creation time, which restarts the
                            // one-day window checked by getUserByConfirmationCodeOrThrowException.
                            eUser.set("confirmationCode", SecurityUtils.generateConfirmationCode());
                            eUser.set("confirmationCodeCreatedTime", LocalDateTime.now());
                            eUser.doUpdate();
                            // A user with no workspace is treated as belonging to the system
                            // workspace.
                            Integer userWsId = CommonUtils.nullSub(user.getWorkspaceId(), Constants.SYSTEM_WORKSPACE_ID);
                            // Users of other workspaces who are not owners get a different notification template
                            if (CommonUtils.isSame(userWsId, Constants.SYSTEM_WORKSPACE_ID) || user.isWorkspaceOwnerRole()) {
                                NotificationUtils.sendNotification(eUser.getKeyValue(),
                                        "9f628810-93a5-1b7d-3c02-fe5745d16f89", eUser, eUser);
                            } else {
                                NotificationUtils.sendNotification(eUser.getKeyValue(),
                                        "fc010aec-173b-34eb-3fd7-357b0680ec03", eUser, eUser);
                            }
                        } catch (Exception e) {
                            // If only the notification fails, the new code has already been saved
                            // by doUpdate, but the client still gets 500.
                            ExceptionUtils.getCauseMessage(e);
                            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
                        }
                        return Response.ok().build();
                    }

                }
            }
        }
        return unauthorizedResponse;
    }

    @POST
    @Path("/confirmation")
    @Produces(MediaType.APPLICATION_JSON)
    public Response confirmation(Map<String, Object> fields, @Context HttpServletRequest servletRequest) {
        try {
            Response unauthorizedResponse = Response.status(Status.UNAUTHORIZED).build();
            String confirmationCode = CastUtils.getStringValue(fields.get(CODE_FORM_FIELD));
            // Empty or malformed codes are rejected with 401 before any query runs.
            if (CommonUtils.isEmpty(confirmationCode) || !ValidationUtils.validateConfirmationCode(confirmationCode)) {
                return unauthorizedResponse;
            }
            // Unknown or expired codes throw ValidationException, which the outer catch turns into
            // 400 with the cause message under messageCode. The null check below is only a guard.
            EntityDTO user = getUserByConfirmationCodeOrThrowException(confirmationCode);
            if (user == null) {
                return unauthorizedResponse;

            }
            Map<String, String> response = new HashMap<>();
            try {
                EmailStatus emailStatus = EmailStatus.fromString(user.getAsString("emailStatus"));
                // Confirming twice changes nothing: the second call returns 200 with the current
                // statuses. The first confirmation saves CONFIRMED and returns 201.
                if (emailStatus == EmailStatus.CONFIRMED) {
                    builtConfirmationResponse(user, response);
                    return Response.status(Status.OK).entity(response).build();
                }
                user.set("emailStatus", EmailStatus.CONFIRMED);
                user.doUpdate();
                builtConfirmationResponse(user, response);
                return Response.status(Status.CREATED).entity(response).build();
            } catch (Exception e) {
                // Update failures return 500 with the cause message under "error".
                response.put("error", ExceptionUtils.getCauseMessage(e));
                return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response).build();
            }
        } catch (Exception e) {
            HashMap<String, Object> map = new HashMap<>();
            map.put(MESSAGE_CODE_FIELD, ExceptionUtils.getCauseMessage(e));
            return Response.status(Status.BAD_REQUEST).entity(map).build();
        }
    }

    /**
     * Puts email, emailStatus and userStatus into the map exactly as stored on the record. Unlike
     * getUserStatuses, it does not normalise them through the enums.
     */
    private void builtConfirmationResponse(EntityDTO user, Map<String, String> response) {
        response.put(EMAIL_FORM_FIELD, user.getAsString("email"));
        response.put(EMAIL_STATUS_FORM_FIELD, user.getAsString("emailStatus"));
        response.put(USER_STATUS_FORM_FIELD, user.getAsString("status"));
    }

    @POST
    @Path("/auth/get/session")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSession(Map<String, Object> tokenMap) {
        // The token comes from the body, not from the cookie set by login.
        String token = CastUtils.getStringValue(tokenMap.get("token"));
        Map<String, Object> resultMap = new HashMap<>();
        // An unknown token, a null session or a missing user all end in the catch, which answers
        // 401 with no body.
        try {
            Session session = SecurityUtils.getSessionByToken(token);
            User user = UserUtils.getUser(session.getUserId());
            // Session fields such as expiry, address, last activity and workspace are merged with
            // profile fields of the user found by the session's user id.
            resultMap.put("token", session.getToken());
            resultMap.put("userId", session.getUserId());
            resultMap.put("loginName", user.getLoginName());
            resultMap.put("fullName", user.getFullName());
            resultMap.put("email", user.getEmail());
            resultMap.put("roleId", user.getRoleId());
            resultMap.put("timeZone", user.getTimeZoneName());
            resultMap.put("localization", user.getLocalization());
            resultMap.put("expiration", session.getExpiration());
            resultMap.put("ipAddress", session.getIpAddress());
            resultMap.put("lastActivity", session.getLastActivity());
            resultMap.put("workspaceId", session.getWorkspaceId());
        } catch (Exception e) {
            return Response.status(Status.UNAUTHORIZED).build();
        }
        return Response.ok().entity(resultMap).build();
    }

    /**
     * This GET has side effects: for an unknown email it inserts a new unregistered user and sends
     * a confirmation notification.
     */
    @GET @Path("/checkemail") @Produces(MediaType.APPLICATION_JSON)
    public Response checkEmail(@QueryParam(EMAIL_FORM_FIELD) String email) {
        Map<String, String> responseMap = new HashMap<>();
        try {
            String inpEmail = CastUtils.getStringValue(email);
            // A blank or invalid address gives 400 with status ERROR and messageCode
            // invalid_email_address.
            if (CommonUtils.isEmpty(inpEmail) || !ValidationUtils.validateEmailAddress(inpEmail)) {
                log.error(String.format("Invalid email address: %s", inpEmail));
                responseMap.put("status", "ERROR");
                responseMap.put(MESSAGE_CODE_FIELD, "invalid_email_address");
                return Response.status(Status.BAD_REQUEST).entity(responseMap).build();
            }
            inpEmail = CommonUtils.toLowerCase(inpEmail);
            // Both sides are lower-cased, so an address stored with capitals still counts as
            // existing. Linked and calculated fields are skipped because only the status columns
            // are read.
            EntityDTO user = QueryUtils.select().from(EntityNameConstants.USER).where("lower(email)=lower" +
                    "(:_inp_email)").bind("_inp_email", inpEmail).skipLinkedFields(true).skipCalculatedFields(true).getRecord();
            if (user == null) {
                log.info(String.format("Register new email %s", inpEmail));
                EntityDTO newUser = new EntityDTO(EntityNameConstants.USER);
                newUser.set("email", inpEmail);
                // The login name starts out equal to the email.
                newUser.set("loginName", inpEmail);
                newUser.set("status", UserStatus.UNREGISTERED);
                newUser.set("confirmationCode", SecurityUtils.generateConfirmationCode());
                newUser.set("confirmationCodeCreatedTime", LocalDateTime.now());
                newUser.set("emailStatus", EmailStatus.UNCONFIRMED);

                newUser.doInsert();
                // Uses the same template that askforconfirmation sends to system-workspace users.
                NotificationUtils.sendNotification(newUser.getKeyValue(), "9f628810-93a5-1b7d-3c02-fe5745d16f89", newUser, newUser);
                responseMap.put("status", "CREATED");
                responseMap.put(MESSAGE_CODE_FIELD, "user_created");
                // The response carries userStatus and emailStatus next to status and messageCode.
                responseMap.putAll(getUserStatuses(newUser));
            } else {
                log.info(String.format("User with email %s already exists", inpEmail));
                responseMap.put("status", "ALREADY_EXISTS");
                responseMap.put(MESSAGE_CODE_FIELD, "user_already_exists");
                responseMap.putAll(getUserStatuses(user));
            }
            // Both a new and an existing user return 200, and the status field tells the two
            // apart.
            return Response.status(Status.OK).entity(responseMap).build();
        } catch (Exception e) {
            // Logs the email parameter as received, before lower-casing.
            log.error(String.format("Failed to register new user with email %s", email));
            ExceptionUtils.printFilteredStackTrace(e);
            responseMap.put("status", "ERROR");
            responseMap.put(MESSAGE_CODE_FIELD, "internal_error");
            return Response.status(Status.INTERNAL_SERVER_ERROR).entity(responseMap).build();
        }
    }

    @GET
    @Path("/generate_captcha")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response generateCaptcha() {
        // Renders a captcha, stores the image as an attachment, and stores the expected answer in
        // a Captcha record under a random shortname. The client later sends that shortname and its
        // answer back as captchaName and captchaContent to restore_password_request.
        AttachmentService attachmentService = new AttachmentService();

        ImageCaptcha captchaImage = SecurityUtils.generateCaptchaImage();
        byte[] bytes;
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The image is encoded as JPEG in memory. An encoding IOException ends in 400 before
            // anything is stored.
            ImageIO.write(captchaImage.getImage(), "jpg", baos);
            bytes = baos.toByteArray();
        } catch (IOException e) {
            log.error("Failed during generate captcha", e);
            return Response.status(Status.BAD_REQUEST).
                    entity("Failed during generate captcha: " + e.getMessage()).build();
        }
        // The file name comes from its own random UUID, separate from the shortname below.
        AttachmentFile file = new AttachmentFile(CommonUtils.getRandomUUIDAsString() + ".jpg", bytes);

        Integer attachmentId = attachmentService.registerAttachment(file);

        Captcha captcha = new Captcha();
        String shortname = CommonUtils.getRandomUUIDAsString();
        captcha.set("shortname", shortname);
        captcha.setImageAttachmentId(attachmentId);
        // The answer text is kept in the record. Only the shortname and the attachment file go
        // into the response.
        captcha.setContent(captchaImage.getContent());
        captcha.doInsert();

        Map<String, Object> response = new HashMap<>();
        response.put(CAPTCHA_NAME_FIELD, shortname);
        response.put("image", file);

        return Response.status(Status.OK).entity(response).build();
    }




    @POST
    @Path("/restore_password_request")
    @Produces(MediaType.TEXT_PLAIN)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response restorePasswordRequest(Map<String, Object> fields, @Context HttpServletRequest servletRequest) {
        try {
            // The captcha is checked only when the system property enables it. Any exception from
            // validateCaptcha ends in the 401 below.
            if (SystemProperties.getInstance().getEnableCaptcha()) {
                SecurityUtils.validateCaptcha(CastUtils.getStringValue(fields.get(CAPTCHA_NAME_FIELD)),
                        CastUtils.getStringValue(fields.get(CAPTCHA_CONTENT_FIELD)));
            }
            String email = CastUtils.getStringValue(fields.get(EMAIL_FORM_FIELD));
            String userName = CastUtils.getStringValue(fields.get(USER_FORM_FIELD));
            // Either the email or the user name identifies the account.
            EntityDTO user = getUserByEmailOrName(email, userName);
            // An unknown user raises a localized exception, so the client gets 401 with its cause
            // message.
            if (user == null || CommonUtils.isEmpty(user)) {
                throw new LocalizedValidationException("UserRestService.notFound");
            }
            SecurityUtils.processResotrePasswordRequest(user);
            // On success, answers 200 with the localized message that the restore email was sent.
            return Response.ok().entity(localizationService.getLocalizedSystemMessage("UserRestService.passwordRestoreEmailSent")).build();
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            // The exception is also recorded through ContextUtils.addMessage before the 401
            // carrying its cause message is built.
            ContextUtils.addMessage(e);
            return Response.status(Status.UNAUTHORIZED).entity(ExceptionUtils.getCauseMessage(e)).build();
        }
    }

    @POST
    @Path("/restore_password")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response restorePassword(Map<String, Object> fields, @Context HttpServletRequest servletRequest) {
        // Fallback 401 for an empty lookup result or for an unexpected exception. Its fixed text
        // asks the user to request a new password reset.
        Response unauthorizedResponse =Response.status(Status.UNAUTHORIZED)
                .entity("Смена пароля невозможна, повторите запрос на сброс пароля.").build();
        try {
            String newPassword = CastUtils.getStringValue(fields.get(PASSWORD_FORM_FIELD));
            String confirmationCode = CastUtils.getStringValue(fields.get(CODE_FORM_FIELD));

            // The code is checked before the password, so a request missing both reports the code.
            if (confirmationCode == null || !ValidationUtils.validateConfirmationCode(confirmationCode)) {
                throw new LocalizedValidationException("UserRestService.confirmationCodeRequired");
            }
            if (newPassword == null) {
                throw new LocalizedValidationException("UserRestService.newPasswordRequired");
            }

            // Unknown or expired codes throw ValidationException and become 400 with messageCode
            // set to INVALID_CONFIRMATION_CODE or EXPIRED_CONFIRMATION_CODE.
            EntityDTO userDTO = getUserByConfirmationCodeOrThrowException(confirmationCode);
            if (CommonUtils.isEmpty(userDTO)) {
                return unauthorizedResponse;
            }
            User user = new User(userDTO);
            // Complexity rules and the rejection message come from the cached role of this user.
            Role role = CacheManager.getInstance().getRole(user.getRoleId());
            UserUtils.validatePasswordComplexity(newPassword, role.getPasswordComplexity(), role.getWrongPasswordMessage());
            SecurityUtils.checkAssignedRole(user);

            // A successful restore also marks the user registered and the email confirmed.
            user.set("loginPass", newPassword);
            user.set("status", UserStatus.REGISTERED.getName());
            user.set("emailStatus", EmailStatus.CONFIRMED);
            // The used code is replaced with a new one, so the same code no longer matches any
            // user after the update.
            user.set("confirmationCode", SecurityUtils.generateConfirmationCode());
            user.set("confirmationCodeCreatedTime", LocalDateTime.now());
            try {
                user.doUpdate();
            } catch (Exception e) {
                ExceptionUtils.getCauseMessage(e);
                return Response.status(Status.INTERNAL_SERVER_ERROR).build();
            }
            // Answers 200 with the normalised userStatus and emailStatus.
            return Response.status(Status.OK).entity(getUserStatuses(user)).build();
        } catch (ValidationException validationException) {
            return validationException2Response(validationException);
        } catch (AuthenticationException authenticationException) {
            return authenticationException2Response(authenticationException);
        } catch (Exception e) {
            return unauthorizedResponse;
        }
    }

    /**
     * Never returns null: a missing user or an expired code throws ValidationException with a
     * message code. A null creation time is never treated as expired.
     */
    private EntityDTO getUserByConfirmationCodeOrThrowException(String confirmationCode) {
        final EntityDTO userDTO = QueryUtils.select().from(EntityNameConstants.USER)
                .where("confirmationCode=:_code")
                .bind("_code", confirmationCode).getRecord();
        if (userDTO == null) {
            throw new ValidationException("INVALID_CONFIRMATION_CODE");
        }
        Timestamp codeCreationTime = userDTO.getAsTimestamp("confirmationCodeCreatedTime");
        // Example: a code created at 10:00 is accepted until 10:00 the next day. At 10:01 the next
        // day its time is before now minus one day, so it is expired.
        if (codeCreationTime != null && codeCreationTime.before(Timestamp.valueOf(LocalDateTime.now().minusDays(1)))) { //Code is expired
            throw new ValidationException("EXPIRED_CONFIRMATION_CODE");
        }
        return userDTO;
    }

    /**
     * Sends the authentication message as a plain-text 401.
     */
    private Response authenticationException2Response(AuthenticationException authenticationException) {
        return Response.status(Status.UNAUTHORIZED).type(MediaType.TEXT_PLAIN).
                entity(authenticationException.getMessage()).build();
    }

    /**
     * Wraps the validation message as {"messageCode": message} in a 400 JSON body.
     */
    private Response validationException2Response(ValidationException validationException) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(MESSAGE_CODE_FIELD, validationException.getMessage());
        return Response.status(Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON).entity(map).build();
    }

    @POST
    @Path("/change_password")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response changePassword(Map<String, Object> fields, @Context HttpServletRequest servletRequest) {
        try {
            String userName = CastUtils.getStringValue(fields.get(USER_FORM_FIELD));
            String email = CommonUtils.toLowerCase(CastUtils.getStringValue(fields.get(EMAIL_FORM_FIELD)));
            String oldPassword = CastUtils.getStringValue(fields.get(OLD_PASSWORD_FORM_FIELD));
            String newPassword = CastUtils.getStringValue(fields.get(NEW_PASSWORD_FORM_FIELD));
            // Both passwords are required. An identical new password is rejected with 400 before
            // any user lookup.
            if (oldPassword == null) {
                throw new LocalizedValidationException("UserRestService.oldPasswordRequired");
            }
            if (newPassword == null) {
                throw new LocalizedValidationException("UserRestService.newPasswordRequired");
            }
            if (newPassword.equals(oldPassword)) {
                throw new ValidationException("Новое значение пароля не должно совпадать со старым");
            }

            // Looks the account up by email if present, otherwise by user name, with the value
            // matched against both columns.
            EntityDTO userDTO = getUserByEmailOrName(email, userName);
            if (userDTO == null || CommonUtils.isEmpty(userDTO)) {
                log.warn("changePassword: User " + userName + " not found");
                return WRONG_USR_PWD_RESPONSE;
            }
            User user = new User(userDTO);
            // A wrong old password skips this branch and ends in the generic 401, the same as an
            // unknown user.
            if (SecurityUtils.checkPassword(user, oldPassword)) {
                user.set("loginPass", newPassword);
                user.doUpdate();
                return Response.status(Status.OK).type(MediaType.TEXT_PLAIN).
                        entity(localizationService.getLocalizedSystemMessage("UserRestService.passwordChanged")).build();
            }

        } catch (ValidationException validationException) {
            return validationException2Response(validationException);
        } catch (AuthenticationException authenticationException) {
            return authenticationException2Response(authenticationException);
        } catch (Exception e) {
            // Unexpected errors are logged and also fall through to the generic 401.
            ExceptionUtils.printStackTrace(e);
            log.error("login Exception: " + ExceptionUtils.getCauseMessage(e));
        }

        return WRONG_USR_PWD_RESPONSE;
    }

    @POST
    @Path("/logout")
    @Produces(MediaType.APPLICATION_JSON)
    public Response logout(Map<String, Object> fields, @Context HttpServletRequest servletRequest) {
        try {
            // logout takes no arguments, so AuthService decides which session to end. Any failure
            // is answered with 304.
            authService.logout();
            return Response.ok().build();
        } catch (Exception e) {
            ExceptionUtils.getCauseMessage(e);
            return Response.notModified().build();
        }
    }

    /**
     * A null user gives an empty map. Otherwise both stored strings pass through fromString and
     * getName, so the values use the enums' canonical names.
     */
    public static Map<String, String> getUserStatuses(EntityDTO user) {
        Map<String, String> statuses = new HashMap<>();
        if (user != null) {
            UserStatus userStatus = UserStatus.fromString(user.getAsString("status"));
            EmailStatus emailStatus = EmailStatus.fromString(user.getAsString("emailStatus"));
            statuses.put(USER_STATUS_FORM_FIELD, userStatus.getName());
            statuses.put(EMAIL_STATUS_FORM_FIELD, emailStatus.getName());
        }
        return statuses;
    }

    /**
     * When the chosen identifier is null, no query runs and null is returned. Otherwise the one
     * value is bound to both the email and the login name condition, and the first matching record
     * is returned.
     */
    private EntityDTO getUserByEmailOrName(String email, String userName) {
        final String userIdentifier = CommonUtils.nullSub(email, userName);
        if (userIdentifier == null) {
            return null;
        }
        return QueryUtils.select().from(EntityNameConstants.USER).where("email=:uname or loginname=:uname").bind("uname", userIdentifier).getRecord();
    }
}
