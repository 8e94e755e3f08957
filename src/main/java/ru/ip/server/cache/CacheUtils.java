/*
 * Builds composite cache keys by joining the values with ";" and applying toSystemCase, and splits
 * such keys back into their parts.
 */
package ru.ip.server.cache;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.utils.CommonUtils;

public class CacheUtils {

	private CacheUtils() {
		super();
	}

	public static String getTagByKeys(Object key1, Object key2) {
		return  CommonUtils.toSystemCase(StringUtils.join(new Object[] {key1, key2}, ";"));
	}

	public static String getTagByKeys(List<Object> keys) {
		return CommonUtils.toSystemCase(StringUtils.join(keys, ";"));
	}

	/**
	 * The tag is split on every ";", so a key value that itself contains ";" comes back as extra
	 * parts.
	 */
	public static String[] getKeysByTag(String tag) {
		return tag.split(";");
	}

}
