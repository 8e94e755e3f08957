/*
 * Validation exception carrying a user name and two update timestamps, current and old. Its
 * message is rendered once at construction from a localized template using those three values, and
 * the getters return them unchanged.
 */
package ru.ip.server.exception;

import java.sql.Timestamp;
import java.util.Objects;

import ru.ip.server.localization.LocalizationService;

/**
 * Exception class for a record that was updated after it had been read
 */

public final class UpdatedBeforeReadException extends ValidationException {

	private static final long serialVersionUID = 1L;

	private static final String VALIDATION_ERROR_MESSAGE_KEY = "UpdatedBeforeReadException.validationMessage";

	private final String userName;
	
	private final Timestamp crrUpdatedTime;
	
	private final Timestamp oldUpdatedTime;

	public UpdatedBeforeReadException(String userName, Timestamp crrUpdatedTime, Timestamp oldUpdatedTime) {
		super(buildUpdatedBeforeReadExceptionMessage(userName, crrUpdatedTime, oldUpdatedTime));
		this.userName = userName;
		this.oldUpdatedTime = oldUpdatedTime;
		this.crrUpdatedTime = crrUpdatedTime;
	}

	public String getUserName() {
	    return userName;
	}

    public Timestamp getCrrUpdatedTime() {
        return crrUpdatedTime;
    }

    public Timestamp getOldUpdatedTie() {
        return oldUpdatedTime;
    }

    private static String buildUpdatedBeforeReadExceptionMessage(String userName, Timestamp crrUpdatedTime, Timestamp oldUpdatedTime) {
		// Arguments reach the template in the order user name, old time, current time; a null
		// current time is replaced by a fixed text, so that slot never gets null.
		return LocalizationService.getInstance().getLocalizedSystemMessage(
		        VALIDATION_ERROR_MESSAGE_KEY,
		        userName, oldUpdatedTime, Objects.nonNull(crrUpdatedTime) ? crrUpdatedTime : "Не задана");
	}

}
