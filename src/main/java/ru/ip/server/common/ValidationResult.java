/*
 * Carries the outcome of a validation: a pass or fail flag, a code, a message and, for results
 * built from one, a ServerException. getSuccessResult() with no arguments returns the shared
 * SUCCESS instance, while the other factories create new passing or failing results.
 */
package ru.ip.server.common;

import java.util.Objects;

import ru.ip.server.exception.ServerException;

public class ValidationResult {
	/**
	 * Both the code and the message are the text SUCCESS.
	 */
	public static final ValidationResult SUCCESS = new ValidationResult(true, "SUCCESS", "SUCCESS");
	private final boolean isValid;
	private final String code;
	private final String message;
	private final ServerException exception;

	public ValidationResult(final boolean isValid, final String code, final String message) {
		this.isValid = isValid;
		this.code = code;
		this.message = message;
		this.exception = null;
	}

	/**
	 * The message is taken from the exception, so a null exception throws NullPointerException
	 * here.
	 */
	public ValidationResult(final boolean isValid, final String code, final ServerException exception) {
		this.isValid = isValid;
		this.code = code;
		this.message = exception.getMessage();
		this.exception = exception;
	}

	public boolean isValid() {
		return isValid;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public ServerException getException() {
		return exception;
	}

	public boolean isExceptionType() {
		return exception != null;
	}

	public static ValidationResult getSuccessResult() {
		return SUCCESS;
	}

	public static ValidationResult getSuccessResult(final String code, final String message) {
		return new ValidationResult(true, code, message);
	}

	public static ValidationResult getFailureResult(final String code, final String message) {
		return new ValidationResult(false, code, message);
	}

	public static ValidationResult getFailureResult(final String code, final ServerException throwable) {
		return new ValidationResult(false, code, throwable);
	}

	/**
	 * Equality and hashing use only the flag and the code, so two failures with the same code but
	 * different messages or exceptions compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ValidationResult that = (ValidationResult) o;
		return isValid == that.isValid &&
				code.equals(that.code);
	}

	@Override
	public int hashCode() {
		return Objects.hash(isValid, code);
	}
}
