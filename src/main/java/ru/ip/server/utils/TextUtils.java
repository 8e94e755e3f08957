/*
 * Static text helpers: cleanup of strings for search and for file names, parsing of key/value
 * text, numeral agreement and declension. prepareTextForSearch chains html2text, lowercasing and
 * the two replace methods. getPluralForm with a word builds its three forms through
 * getWordFormsForNumbers from the morphology dictionary, and each declension method checks the
 * case number before delegating to Padeg.
 */
package ru.ip.server.utils;

import com.github.demidko.aot.MorphologyTag;
import com.github.demidko.aot.WordformMeaning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import padeg.lib.Padeg;

import ru.ip.server.exception.ValidationException;

/**
 * Набор функций для работы с текстом
 *
 */
public class TextUtils {
	/**
	 * Message for case numbers outside 1..6, shared by the three declension methods.
	 */
	private static final String ILLEGAL_DECLINATION = "Падеж должен быть в диапазоне от 1 до 6";
	private TextUtils() {
	}

	public static String html2text(String htmlString) {
		return HtmlUtils.html2text(htmlString);
	}

	public static String replaceNonPrintableChars(String inpString, String toChar) {
		// \p{C} matches control, format, private-use, unassigned and surrogate characters, each
		// replaced one for one.
		return inpString.replaceAll("\\p{C}", toChar);
	}

	public static String replaceSpecialChars(String inpString, String toChar) {
		// Each of . , + - \ ' " ( ) ~ ! ? % ^ $ : ; is replaced on its own, so "a,b" with " "
		// gives "a b".
		return inpString.replaceAll("[.,+\\-\\\\'\\\"\\(\\)~!?%^$:;]", toChar);
	}

	public static String removeSpecialChars(String inpString) {
		return replaceSpecialChars(inpString, "");
	}

	public static String getValidFileName(String fileName) {
		// Strips a leading run: at most one character from the set that includes the dot, then any
		// of \ / : * ? " < > |, so later dots stay. E.g. "/:report.txt" gives "report.txt".
		String newFileName = fileName.replaceAll("^[.\\\\/:*?\"<>|]?[\\\\/:*?\"<>|]*", "");
		if (newFileName.length() == 0) {
			throw new IllegalStateException("File Name " + fileName + " results in a empty fileName!");
		}
		return newFileName.replace("/", "").replace("\\", "");
	}


	/**
	 * lineSeparator is a regex for String.split, valueSeparator a literal. Only the first
	 * separator splits a line, and only past position 0: "a = b = c" with "=" gives a → "b = c". A
	 * line without the separator, or starting with it, is stored whole and untrimmed with a null
	 * value, and a later duplicate key overwrites an earlier one.
	 */
	public static Map<String, String> text2map(String text, String lineSeparator, String valueSeparator) {
		Map<String, String> result = new HashMap<>();

		if (text == null || text.isEmpty()) return result;
		Stream.of(text.split(lineSeparator)).filter(Objects::nonNull).forEach(line -> {

			int pos = line.indexOf(valueSeparator);
			if (pos > 0) {
				String fieldName = line.substring(0, pos).trim();
				String fieldValue = line.substring(pos + valueSeparator.length()).trim();
				result.put(fieldName, fieldValue);
			} else {
				result.put(line, null);
			}
		});
		return result;
	}

	public static String prepareTextForSearch(String text) {
		if (text == null) return null;

		// преобразования строки для текстового поиска
		text = CommonUtils.toLowerCase(html2text(text)); // убираем html спецсимволы
		text = replaceNonPrintableChars(text, " "); // заменяем управляющие символы на пробелы
		text = replaceSpecialChars(text, " "); // заменяем спец символы на пробелы

		// E.g. plain "Hi,  World!" ends as "hi world"; null input returns null.
		return text.trim().replaceAll(" +", " ").toLowerCase(); // убираем лишние пробелы
	}

	/**
	 * Collects singular nominative, singular genitive and plural genitive under keys 1, 3 and 5.
	 * Only the first dictionary meaning is used, superlatives are skipped, and when several
	 * transformations fit a key the last wins. An unknown word yields the word itself per key; a
	 * known word lacking a form yields fewer than three entries.
	 */
	public static List<String> getWordFormsForNumbers(String word) {

		// формы для числительных
		Map<String, List<MorphologyTag>> tags = new HashMap<>();
		List<MorphologyTag> form1 = new ArrayList<>();
		form1.add(MorphologyTag.Singular);
		form1.add(MorphologyTag.Nominative);

		List<MorphologyTag> form3 = new ArrayList<>();
		form3.add(MorphologyTag.Singular);
		form3.add(MorphologyTag.Genitive);

		List<MorphologyTag> form5 = new ArrayList<>();
		form5.add(MorphologyTag.Plural);
		form5.add(MorphologyTag.Genitive);

		tags.put("1", form1);
		tags.put("3", form3);
		tags.put("5", form5);

		Map<String, String> map = new LinkedHashMap<>();

		// ищем значения слова
		List<WordformMeaning> meanings = WordformMeaning.lookupForMeanings(word);

		// для каждой формы выбираем это слово
		for (Map.Entry<String, List<MorphologyTag>> entry : tags.entrySet()) {
			if (!meanings.isEmpty()) {
				List<WordformMeaning> transformations = meanings.get(0).getTransformations();

				for (WordformMeaning transformation : transformations) {
					List<MorphologyTag> morphology = transformation.getMorphology();
					if (morphology.containsAll(entry.getValue()) && !morphology.contains(MorphologyTag.SuperlativeAdjective)) {
						map.put(entry.getKey(), transformation.toString());
					}
				}
			} else {
				map.put(entry.getKey(), word);
			}
		}

		// List order follows the iteration of tags; getPluralForm reads positions 0, 1 and 2.
		return new ArrayList<>(map.values());
	}

	public static String getPluralForm(Integer number, List<String> forms) {
		// 1, 21 and 101 take forms[0]; 2-4 and 22-24 take forms[1], but 12-14 do not; everything
		// else, including 0, 11 and 5-20, takes forms[2]. Java remainders keep the sign, so -1
		// takes forms[2].
		if (number % 10 == 1 && number % 100 != 11) {
			return forms.get(0);
		}
		if (number % 10 >= 2 && number % 10 <= 4 && (number % 100 < 10 || number % 100 >= 20)) {
			return forms.get(1);
		}
		return forms.get(2);
	}

	public static String getPluralForm(Integer number, String word) {
		List<String> wordFormsForNumbers = getWordFormsForNumbers(word);
		return getPluralForm(number, wordFormsForNumbers);
	}

	public static String getFIODeclination(String fio, boolean sex, int padeg) {
		if (padeg < 1 || padeg >= 7) throw new ValidationException(ILLEGAL_DECLINATION);
		return Padeg.getFIOPadegFS(fio, sex, padeg);
	}

	public static String getFIODeclination(String fio, int padeg) {
		if (padeg < 1 || padeg >= 7) throw new ValidationException(ILLEGAL_DECLINATION);
		return Padeg.getFIOPadegFSAS(fio, padeg);
	}

	public static String getWordDeclination(String word, boolean isSoul, int padeg) {
		if (padeg < 1 || padeg >= 7) throw new ValidationException(ILLEGAL_DECLINATION);
		return isSoul
				? Padeg.getAppointmentPadeg(word, padeg)
				: Padeg.getOfficePadeg(word, padeg);
	}

	public static int getSex(String middleName) {
		return Padeg.getSex(middleName);
	}

}
