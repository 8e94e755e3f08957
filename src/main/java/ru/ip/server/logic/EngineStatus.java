/*
 * Two engine outcomes, each mapped to a lowercase status string.
 */
package ru.ip.server.logic;

public enum EngineStatus {
	SUCCESS("success"),
	ERROR("error");

	private final String status;

	EngineStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

}
