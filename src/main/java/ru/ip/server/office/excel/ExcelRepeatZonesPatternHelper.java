package ru.ip.server.office.excel;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ip.server.office.word.repeat.RepeatZoneTokenInformation;

/**
 * Класс, содержащий паттерны тегов для поиска и  обработки в движке вывода повторяющихся зон
 */
public class ExcelRepeatZonesPatternHelper {
  public static final String REPEAT_ZONE_NAME_PREFIX = "repeat_";

  /** Идентификатор группы внутри паттерна, сопоставленный имени зоны*/
  public static final String NAME_GROUP = "name";
  /** Идентификатор группы внутри паттерна, сопоставленный коду вычисления*/
  public static final String CODE_GROUP = "code";
  /** Идентификатор группы внутри паттерна, сопоставленный наименованию поля внутри записи*/
  public static final String FIELD_GROUP = "field";
  /** Идентификатор группы внутри паттерна, сопоставленный для определения размерности */
  public static final String SIZE_GROUP = "size";
  /** Идентификатор группы внутри паттерна, сопоставленный наименованию параметра вызывающей формы*/
  public static final String PARAM_GROUP = "param";
  /** Идентификатор группы внутри паттерна, сопоставленный для определения направления раскрытия зоны */
  public static final String FILL_GROUP = "fill";
  /** Идентификатор группы внутри паттерна, сопоставленный наименованию тега -заполнителя, для его быстрой замены */
  public static final String REPLACEMENT_GROUP = "replacement";
  /**
   * Имя параметра заполнения в теге предобработки внутри повторяемой зоны
   */
  public static final String PROPERTY_GROUP = "property";


  /**
   * Паттерн поиска в ячейке тега открытия повторяющейся части
   *
   * <p><u>Пример:</u> &lt;repeat_&lt;name&gt, &lt;параметр&gt.&lt;поле&gt&gt;
   * <p>Из паттерна извлекаются группы: имя зоны, код вычисления либо параметр и поле
   */
  public static final Pattern REPEAT_OPEN_TOKEN_PATTERN =
      Pattern.compile(
          "^<(?<"
              + NAME_GROUP
              + ">"+REPEAT_ZONE_NAME_PREFIX+"\\w+)\\s*,\\s*((?<"
              + CODE_GROUP
              + ">[a-zA-Z\\d._]+[(][&a-zA-Zа-я\\d.,;_ \"()/]*[)])|(?<"
              + PARAM_GROUP
              + ">\\w+)\\.(?<"
              + FIELD_GROUP
              + ">\\w+))>$");

  /**
   * Паттерн поиска в ячейке тега открытия повторяющейся таблицы
   *
   * <p><u>Пример:</u> &lt;repeat_&lt;name&gt, &lt;параметр&gt.&lt;поле&gt, row&gt; или &lt;repeat_&lt;name&gt,
   * code(), col&gt;
   * <p>Из паттерна извлекаются группы: имя зоны, код вычисления либо параметр и поле,
   * &lt;row|col&gt; - признак направления разворачивания строк или колонок
   */
  public static final Pattern REPEAT_TABLE_OPEN_TOKEN_PATTERN =
      Pattern.compile(
          "^<(?<"
              + NAME_GROUP
              + ">"+REPEAT_ZONE_NAME_PREFIX+"\\w+)\\s*,\\s*((?<"
              + CODE_GROUP
              + ">[a-zA-Z\\d._]+[(][&a-zA-Zа-я\\d.,;_ \"()/]*[)])|(?<"
              + PARAM_GROUP
              + ">\\w+)\\.(?<"
              + FIELD_GROUP
              + ">\\w+))(\\s*,\\s*(?<"
              + FILL_GROUP
              + ">row|col))>$");

  /**
   * Паттерн поиска в ячейке тега закрытия повторяющейся части/таблицы
   *
   * <p>Пример: &lt;\repeat_&lt;name&gt;&gt;
   */
  public static final Pattern REPEAT_CLOSE_TOKEN_PATTERN =
      Pattern.compile("^<\\\\(?<" + NAME_GROUP + ">"+REPEAT_ZONE_NAME_PREFIX+"\\w+)>$");

  /**
   * Паттерн поиска внутри зоны тегов, предобрабатываемых внутри новой зоны
   *
   * <p>Пример: [property], [property.field], [property.field2x3]
   */
  public static final Pattern REPEAT_ZONE_TOKEN_PATTERN =
      Pattern.compile(
          "(?<"
              + REPLACEMENT_GROUP
              + ">\\[(?<"
              + PROPERTY_GROUP
              + '>'
              + "\\w+)(\\."
              + '('
              + '?'
              + "<"
              + FIELD_GROUP
              + '>'
              + "\\w+?))?"
              + '('
              + '?'
              + "<"
              + SIZE_GROUP
              + '>'
              + "(?-i:\\d{1,3}x\\d{1,3}))?])");

  /** Найти в переданной строке имя тега-закрытия цикла (используется для таблицы или поля) */
  public static Optional<String> findClosedZoneName(String inputString) {
    if (inputString == null || inputString.isEmpty()) {
      return Optional.empty();
    }
    Matcher matcher = REPEAT_CLOSE_TOKEN_PATTERN.matcher(inputString);
    if (matcher.find()) {
      return Optional.ofNullable(matcher.group(NAME_GROUP));
    }
    return Optional.empty();
  }

  /** Найти в переданной строке тег-открытия таблицы */
  public static Optional<ExcelRepeatZoneProperties> findOpenedTableZoneProperties(String inputString) {
    return ExcelRepeatZoneProperties.fromString(inputString);
  }


/** Получение множества тегов обработки, извлеченных из текста строки */
public static Set<RepeatZoneTokenInformation> findRepeatZoneTokens(String inputString) {
  Set<RepeatZoneTokenInformation> tokens = new HashSet<>();
  Matcher matcher = REPEAT_ZONE_TOKEN_PATTERN.matcher(inputString);
  while (matcher.find()) {
    tokens.add(new RepeatZoneTokenInformation(matcher));
  }
  return tokens;
}
}
