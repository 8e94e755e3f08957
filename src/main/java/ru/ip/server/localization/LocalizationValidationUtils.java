/*
 * Finds localization keys that are missing for a language. It compares the distinct table|internal
 * name|value keys across the whole localized-name table with the keys present for that language.
 * getMissedLocalizedMessages repeats this for each language listed in the localization table and
 * returns only languages that have gaps.
 */
package ru.ip.server.localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

public class LocalizationValidationUtils {

    /**
     * A null internal_value is turned into an empty string, so rows without a value still give a
     * key ending in "|" and compare equal across languages.
     */
    private static final String KEY_SELECT_QUERY = "select distinct( concat(table_name, '|', "
            + "internal_name, '|', coalesce(internal_value, ''))) msgkey from system.localizedname_b0";

    LocalizationValidationUtils() {
    }

    public static List<String> getAllKeys() {
        return QueryUtils.selectSql(KEY_SELECT_QUERY).getStringList();
    }

    public static List<String> getKeys(String langCode) {
        return QueryUtils.selectSql(KEY_SELECT_QUERY
                        + " where localization=:_lang_code")
                .bind("_lang_code", langCode)
                .getStringList();
    }

    public static List<String> getMissedKeys(String langCode) {
        List<String> allKeys = getAllKeys();
        List<String> langKeys = getKeys(langCode);
        // Works on a copy of allKeys, so the list returned by the query is left unchanged.
        List<String> missedKeys= new ArrayList<>(allKeys);
        CommonUtils.removeItems(missedKeys, langKeys);
        return missedKeys;
    }

    public static Map<String, List<String>> getMissedLocalizedMessages() {
        Map<String, List<String>> result = new HashMap<>();
        List<String> langCodes = QueryUtils.select(FieldNameConstants.SHORT_NAME).from("localization").getStringList();
        if (CommonUtils.isEmpty(langCodes)) {
            return result;
        }
        // The full key list is queried once and copied for each language, so the queries are one
        // for all keys plus one per language.
        List<String> allKeys = getAllKeys();
        langCodes.forEach(langCode -> {
            List<String> missedKeys= new ArrayList<>(allKeys);
            CommonUtils.removeItems(missedKeys, getKeys(langCode));
            if (!CommonUtils.isEmpty(missedKeys)) {
                result.put(langCode, missedKeys);
            }
        });
        return result;
    }

}
