/*
 * Represents one user session loaded from the USERSESSION row that matches a token, with expiry
 * recomputed in memory through SecurityUtils.getExpirationTime from the last activity. The
 * constructor rejects null, empty or unknown tokens with AccessException and loads the row through
 * setData. isValid checks the token and expiry and, on failure, asks SessionManager to invalidate
 * the token. None of the shown methods write changes to lastActivity, expiration, ipAddress or
 * isBackground back to the row.
 */
package ru.ip.server.security;

import java.sql.Timestamp;
import java.util.Date;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.common.SystemDataType;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.exception.AccessException;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

@SuppressWarnings("javadoc")
public class Session {

    private final static Log log = Log.getLogger(Session.class);

    private final static String ILLEGAL_TOKEN_MESSAGE = "Illegal token";

    private Integer userId;
    private String token;
    private String ipAddress;
    private Integer workspaceId;
    private Date expiration;
    private Timestamp lastActivity;
    private Boolean isBackground = false;


    public Session(String token) {
        if (token == null || token.isEmpty()) {
            throw new AccessException(ILLEGAL_TOKEN_MESSAGE);
        }

        // The token is bound as a typed STRING parameter and only the first matching record is
        // used.
        EntityDTO sessionDTO = QueryUtils.select().from(EntityNameConstants.USERSESSION)
                .where("token=:_tkn")
                .bind("_tkn", CastUtils.toTypedBindingValue(token, SystemDataType.STRING))
                .getRecord();

        if (sessionDTO == null || sessionDTO.isEmpty()) {
            throw new AccessException(ILLEGAL_TOKEN_MESSAGE);
        }

        setData(sessionDTO);
    }

    /**
     * lastActivity and userId must be set before updateExpiration. The expiration read from the
     * row is replaced by one computed from the current time unless it has already lapsed.
     */
    private void setData(EntityDTO sessionDTO) {
        if (sessionDTO != null) {
            this.token = sessionDTO.getAsString("token");
            this.ipAddress = sessionDTO.getAsString("ipAddress");
            this.userId = sessionDTO.getAsInteger("userId");
            this.expiration = sessionDTO.getAsDateTime("expiration");
            this.lastActivity = CommonUtils.getCurrentTimestamp();
            this.workspaceId = sessionDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);

            // A null expiration is also recomputed, so a row without one gets now plus the
            // timeout, capped by any forced logout time.
            if (this.expiration == null || this.expiration.after(new Date())) {
                updateExpiration();
            }
        }
    }

    public Timestamp getLastActivity() {
        return lastActivity;
    }

    /**
     * Each call moves expiry to now plus the session timeout, still capped by the user's next
     * forced logout time.
     */
    public void updateLastActivityAndExpiration() {
        this.lastActivity = CommonUtils.getCurrentTimestamp();

        updateExpiration();
    }

    public Boolean isBackground() {
        // A null flag reads as false; setBackground stores null as false as well.
        return CommonUtils.nullSub(isBackground, false);
    }

    public void setBackground(Boolean isBackground) {
        this.isBackground = CommonUtils.nullSub(isBackground, false);
    }

    public String getToken() {
        return token;
    }

    public Integer getUserId() {
        return userId;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    private void updateExpiration() {
        this.expiration = SecurityUtils.getExpirationTime(lastActivity, this.userId);
    }

    public Date getExpiration() {
        return expiration;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Fails when the token is null, the expiration is null, or the expiration is not after now
     * (equal counts as expired); each failing case invalidates the token before returning false.
     */
    public Boolean isValid() {
        if (token == null) {
            invalidate();
            return false;
        }

        if (expiration == null) {
            invalidate();
            return false;
        }

        if (!expiration.after(new Date())) {
            log.info("SESSION of user " + userId + " is INVALID: EXPIRED");

            invalidate();

            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "Session [userId=" + userId + ", token=" + token + ", workspaceId=" + workspaceId + ", expiration=" + expiration + ", lastActivity=" + lastActivity + ", isBackground=" + isBackground + "]";
    }

    public void invalidate() {
        SessionManager.invalidateSessionByToken(token);
    }

    public Boolean isEmpty() {
        return token == null || token.isEmpty();
    }

}
