/*
 * Holds message templates keyed first by message code and then by language code. It resolves a
 * template for the requested language and falls back to the configured default language when that
 * entry is missing or empty.
 */
package ru.ip.server.localization;

import java.util.Map;
import java.util.Optional;

import ru.ip.server.SystemProperties;
import ru.ip.server.utils.CommonUtils;

public class SystemLocalization {

	private Map<String, Map<String, String>> messages; 

	public SystemLocalization() {
		super();
	}

	public Map<String, Map<String, String>> getMessages() {
		return messages;
	}

	public void setMessages(Map<String, Map<String, String>> messages) {
		this.messages = messages;
	}
	
	/**
	 * Returns null when messages is unset, when the code is unknown, or when neither the requested
	 * nor the default language yields a template.
	 */
	public String getLocalizedMessageTemplate(String messageCode, String langCode) {
		String messageTemplate = Optional.ofNullable(messages)
			.map(m -> m.get(messageCode))
			.map(m -> m.get(langCode))
			.orElse(null);
		if (CommonUtils.isEmpty(messageTemplate)) {
			messageTemplate = Optional.ofNullable(messages)
					.map(m -> m.get(messageCode))
					.map(m -> m.get(SystemProperties.getInstance().getDefaultLanguage()))
					.orElse(null);
		}
		return messageTemplate;
	}

}
