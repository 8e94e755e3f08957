package ru.ip.server.security;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.mindrot.jbcrypt.BCrypt;

import ru.ip.server.SystemProperties;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CommonUtils;

/**
 * Способ проверки пароля пользователя (поле authType пользователя, defaultAuthenticationType в
 * system.properties).
 */
public enum AuthenticationType {
	/**
	 * The password is checked against the user's BCrypt hash (loginPass).
	 */
	APPLICATION("APPLICATION") {
		@Override
		public Boolean authenticate(User user, String plainPassword) {
			String passwordHash = user.getPasswordHash();
			if (CommonUtils.isEmpty(passwordHash) || plainPassword == null) {
				return false;
			}
			try {
				return BCrypt.checkpw(plainPassword, passwordHash);
			} catch (IllegalArgumentException e) {
				// not a BCrypt hash
				return false;
			}
		}
	},

	/**
	 * The password is checked by a bind to ldapHost as login@ldapDomain.
	 */
	LDAP("LDAP") {
		@Override
		public Boolean authenticate(User user, String plainPassword) {
			if (CommonUtils.isEmpty(SystemProperties.getLdapHost()) || CommonUtils.isEmpty(plainPassword)) {
				return false;
			}
			Hashtable<String, String> env = new Hashtable<>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, "ldap://" + SystemProperties.getLdapHost());
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, CommonUtils.isEmpty(SystemProperties.getLdapDomain())
					? user.getLoginName() : user.getLoginName() + "@" + SystemProperties.getLdapDomain());
			env.put(Context.SECURITY_CREDENTIALS, plainPassword);
			try {
				new InitialDirContext(env).close();
				return true;
			} catch (NamingException e) {
				log.warn("LDAP authentication failed for " + user.getLoginName() + ": " + e.getMessage());
				return false;
			}
		}
	};

	private static final Log log = Log.getLogger(AuthenticationType.class);

	private final String sqlName;

	AuthenticationType(String sqlName) {
		this.sqlName = sqlName;
	}

	public String getName() {
		return this.sqlName;
	}

	public abstract Boolean authenticate(User user, String plainPassword);

	/**
	 * Matching ignores case. Null or blank gives null, so the user falls back to the default type;
	 * other text that matches no type throws.
	 */
	public static AuthenticationType fromString(String text) {
		if (text != null && !text.trim().isEmpty()) {
			for (AuthenticationType type : AuthenticationType.values()) {
				if (text.trim().equalsIgnoreCase(type.sqlName)) {
					return type;
				}
			}
			throw new IllegalArgumentException("No AuthenticationType with text " + text + " found");
		}
		return null;
	}

}
