/*
 * Spells a number out in Russian words with ICU's rule-based spellout formatter, building a new
 * formatter on every call.
 */
package ru.ip.server.utils;

import com.ibm.icu.text.RuleBasedNumberFormat;

import java.util.Locale;

public class DataFormatUtils {

    private DataFormatUtils() {}
    public static String numberToString(Object number) {
        RuleBasedNumberFormat nf = new RuleBasedNumberFormat(Locale.forLanguageTag("ru"),
                RuleBasedNumberFormat.SPELLOUT);
        return nf.format(number);
    }

}
