package ru.ip.server.support.transport;

/**
 * Outcome states of importing an unload.
 */
public enum UnloadImportStatus {
	IN_PROGRESS,
	SUCCESS,
	WITH_ERRORS,
	FAILED
}
