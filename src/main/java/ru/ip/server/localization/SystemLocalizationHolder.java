/*
 * Lazily builds one shared SystemLocalization by reading a JSON resource with Jackson on the first
 * getInstance call. If reading or parsing fails, the error is logged and an empty
 * SystemLocalization is used instead; its messages map is null, so every lookup returns null.
 */
package ru.ip.server.localization;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.SystemUtils;
import ru.ip.server.logging.Log;

public class SystemLocalizationHolder {

	private static final String DEFAULT_LOCALIZATION_FILE_NAME = "defaultSystemLocalization.json";
	private final static Log log = Log.getLogger(SystemLocalizationHolder.class);
	private static SystemLocalization instance;
	
	private SystemLocalizationHolder() {}
	
	/**
	 * After a failed load the fallback object is kept and the instance is no longer null, so later
	 * calls do not reread the file.
	 */
	public static SystemLocalization getInstance() {
		if (instance == null) {
			initialize();
		}
		return instance;
	}

	@SuppressWarnings("deprecation")
	private static void initialize() {
		try {
			String jsonString = SystemUtils.getResourceFileAsString(DEFAULT_LOCALIZATION_FILE_NAME);
			ObjectMapper objectMapper = new ObjectMapper();
			instance = objectMapper.readValue(jsonString, new TypeReference<SystemLocalization>() { });
		} catch (Exception e) {
			log.error("Failed initialize SystemLocalization from file " + DEFAULT_LOCALIZATION_FILE_NAME, e);
			instance = new SystemLocalization();
		}
	}
}
