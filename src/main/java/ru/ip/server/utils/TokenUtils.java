/*
 * Finds and fills bracketed tokens such as [field] in template strings. Simple tokens are filled
 * from a map, with keys matched through CommonUtils.toSystemCase, and field tokens from a current
 * or old record. Calculated tokens, a name and an argument list in parentheses inside brackets,
 * are evaluated as Java expressions by JavaInterpreter. Filled values pass through
 * getTokenDisplayValue, which substitutes " - " for a null formatted value.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.MapUtils;

import ru.ip.server.ServerDTO;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.javainterpreter.CodeExecutorConstants;
import ru.ip.server.javainterpreter.JavaInterpreter;
import ru.ip.server.presentation.DataFormatSettings;

public class TokenUtils {
	public static final String TOKEN_STAMP_SPLITERATOR = "x";
	/**
	 * Sizes such as 120x80 with one to three digits per side; (?-i:...) keeps the x case-sensitive
	 * inside a case-insensitive pattern.
	 */
	public static final String TOKEN_ATTACHMENT_SIZE_REGEX = "(?-i:\\d{1,3}x\\d{1,3})";
	/**
	 * E.g. [format(record.date, 'x')]: the argument list may hold Latin and Cyrillic letters,
	 * digits, quotes, spaces, comparison signs and nested parentheses.
	 */
	public static final String CALCULATED_TOKEN_REGEX = "\\[[!a-zA-Z0-9\\._]+[(]{1}[&a-zA-Z\u0410-\u042f\u0430-\u044f0-9\\.,;='_! \\-><\"()/]*[)]{1}\\]";
	private static final Pattern FIELD_TOKEN_REGEX = Pattern.compile("\\[[a-zA-Z0-9\\._]+\\]");
	/**
	 * Differs from field tokens only by also allowing ; and :, so [a:b] is a simple token but not
	 * a field token.
	 */
	private static final Pattern SIMPLE_TOKEN_REGEX = Pattern.compile("\\[[a-zA-Z0-9\\.;:_]+\\]");


	private static final Pattern CALCULATED_TOKEN_PATTERN = Pattern.compile(CALCULATED_TOKEN_REGEX);
	/**
	 * Matches a whole string such as <hide_notes, isEmpty(x)> or <hide_notes, true>; zoneName
	 * captures the hide_ name, code the condition.
	 */
	private static final Pattern OPTIONAL_ZONES_TOKEN = Pattern.compile("^<\\s*(?<zoneName>hide_\\w+)\\s*,\\s*(?<code>([!a-zA-Z\\d._]+[(][&a-zA-Z\u0430-\u044f\\d.,;_\\->! \"()/]*[)])|true|false)\\s*>$");

	private TokenUtils() {

	}

	public static Pattern getOptionalZonesToken() {
		return OPTIONAL_ZONES_TOKEN;
	}

	public static List<String> getSimpleTokens(String templateString) {
		return getTokensByPattern(templateString, TokenUtils.SIMPLE_TOKEN_REGEX);
	}

	public static List<String> getFieldTokens(String templateString) {
		return getTokensByPattern(templateString, TokenUtils.FIELD_TOKEN_REGEX);
	}

	public static List<String> getCalculationTokens(String templateString) {
		return getTokensByPattern(templateString, TokenUtils.CALCULATED_TOKEN_PATTERN);
	}

	/**
	 * Each match loses its first and last character, the brackets, so [a.b] yields a.b; repeated
	 * tokens appear once per occurrence.
	 */
	public static List<String> getTokensByPattern(String tokenizedString, Pattern pattern) {
		List<String> tokens = new ArrayList<>();

		if (tokenizedString == null || pattern == null)
			return tokens;

		Matcher matcher = pattern.matcher(tokenizedString);
		while (matcher.find()) {
			String token0 = matcher.group(0);
			tokens.add(token0.substring(1, token0.length() - 1));
		}

		return tokens;
	}

	public static String replaceToken(String templateString, String tokenName, Object tokenValue) {
		// Case-insensitive, and every occurrence is replaced; quoteReplacement keeps $ and \ in
		// the value literal.
		return templateString.replaceAll("(?i)\\[" + tokenName + "\\]", Matcher.quoteReplacement(getTokenDisplayValue(tokenValue)));
	}

	public static String replaceTokens(String templateString, Map<String, Object> tokenMap) {
		if (templateString == null) return null;

		// Keys are normalised like tokens below, so case differences do not block a match; if two
		// keys normalise alike, the later one in iteration wins. A token with no entry gets
		// getTokenDisplayValue(null).
		Map<String, Object> sysCaseMap = new HashMap<>();
		if (!MapUtils.isEmpty(tokenMap)) {
			tokenMap.forEach((k, v) ->
					sysCaseMap.put(CommonUtils.toSystemCase(k), v));
		}

		// replaceToken fills every occurrence, so a repeated token is done on its first pass.
		for (String token : TokenUtils.getSimpleTokens(templateString)) {
			templateString = replaceToken(templateString, token, sysCaseMap.get(CommonUtils.toSystemCase(token)));
		}

		return templateString;
	}

	public static String getTokenDisplayValue(Object val) {
		return CommonUtils.nullSub(ru.ip.server.presentation.DataFormatUtils.formatValue(val), " - ");
	}

	public static String getTokenDisplayValue(Object val, DataFormatSettings formatSettings) {
		return CommonUtils.nullSub(ru.ip.server.presentation.DataFormatUtils.formatValue(val, formatSettings), " - ");
	}

	public static String makeToken(String fieldName) {
		return "[" + fieldName + "]";
	}

	public static String getTokenName(String token) {
		if (CommonUtils.isEmpty(token)) return null;
		return token.replace("[", "").replace("]", "");
	}

	public static String getCalculatedTokenValue(String clToken, EntityDTO currentRecord, EntityDTO oldRecord) {
		return getCalculatedTokenValue(clToken, currentRecord, oldRecord, Collections.emptyMap());
	}

	public static String getCalculatedTokenValue(String clToken, Map<String, Object> extraParams) {
		return getCalculatedTokenValue(clToken, null, null, extraParams);
	}

	/**
	 * Expects bracket-free text as returned by getCalculationTokens: it is spliced into Object
	 * tokenValue = <token>; evaluated with a ServerDTO holding both records and extraParams, and
	 * tokenValue is read back as a string.
	 */
	public static String getCalculatedTokenValue(String clToken, EntityDTO currentRecord, EntityDTO oldRecord, Map<String, Object> extraParams) {
		if (CommonUtils.isEmpty(clToken)) return " - ";

		ServerDTO serverDTO = new ServerDTO(currentRecord, oldRecord);

		serverDTO.set(extraParams);

		String tokenValue = CastUtils.getStringValue(
				JavaInterpreter.evalBase("Object tokenValue = " + clToken + ";", serverDTO, "tokenValue"));

		return getTokenDisplayValue(tokenValue);
	}

	public static String getFieldTokenValue(String fieldToken, EntityDTO currentRecord, EntityDTO oldRecord) {
		String tokenValue = null;
		// A token containing the old-record prefix reads from oldRecord, which must then be
		// non-null; replace strips every occurrence of the prefix, not only a leading one.
		if (fieldToken.contains(CodeExecutorConstants.OLD_RECORD + ".")) {
			tokenValue = oldRecord.getDisplayValue(fieldToken.replace(CodeExecutorConstants.OLD_RECORD + ".", ""));
		} else {
			tokenValue = currentRecord.getDisplayValue(fieldToken.replace(CodeExecutorConstants.RECORD + ".", ""));
		}
		return getTokenDisplayValue(tokenValue);
	}

	/**
	 * Only the count matters: true when '[' outnumbers ']', so "]a[" gives false and "[[a]" gives
	 * true.
	 */
	public static Boolean hasUnclosedBracket(String str) {
		if (str == null) {
			return false;
		}

		int openCnt = 0;
		for (char c : str.toCharArray()) {
			if (c == '[') {
				openCnt++;
			}
			if (c == ']') {
				openCnt--;
			}
		}

		return openCnt > 0;
	}
}
