package ru.ip.server.security;

/**
 * Статусы подтверждения адреса электронной почты пользователя
 */
public enum EmailStatus {
	UNCONFIRMED("UNCONFIRMED"),

	CONFIRMED("CONFIRMED");

	private final String sqlName;

	EmailStatus(String sqlName) {
		this.sqlName = sqlName;
	}

	public String getName() {
		return this.sqlName;
	}

	/**
	 * Matching ignores case. Null gives null; other text that matches no status throws.
	 */
	public static EmailStatus fromString(String text) {
		if (text != null) {
			for (EmailStatus emailStatus : EmailStatus.values()) {
				if (text.equalsIgnoreCase(emailStatus.sqlName)) {
					return emailStatus;
				}
			}
			throw new IllegalArgumentException("No EmailStatus with text " + text + " found");
		}
		return null;
	}

}
