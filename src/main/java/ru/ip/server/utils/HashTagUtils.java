/*
 * Finds hashtags in free text and builds a tag from a bare word; getHashTags returns names without
 * the '#', and makeHashTag adds it back.
 */
package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HashTagUtils {

  /**
   * A tag counts only at the start of the text or after whitespace or punctuation other than '/',
   * so "a#x" and "a/#x" give nothing.
   */
  private static final Pattern TAG_PATTERN = Pattern.compile("(?:^|\\s|[\\p{Punct}&&[^/]])(#[\\p{L}0-9-_]+)");

  private HashTagUtils() {
  }

  /**
   * Вернуть список тегов из переданной строки
   */
  public static List<String> getHashTags(String inpText) {
    List<String> tagList = new ArrayList<>();
    Matcher matcher = TAG_PATTERN.matcher(inpText);
    while (matcher.find()) {
      String token = matcher.group(1);
      tagList.add(token.substring(1, token.length()));
    }
    return tagList;
  }

  /**
   * Приписать к переданной строке вначале '#', чтобы получить тег
   */
  public static String makeHashTag(String tag) {
    return "#" + tag;
  }

}
