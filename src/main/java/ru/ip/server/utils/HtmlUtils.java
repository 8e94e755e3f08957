package ru.ip.server.utils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class HtmlUtils {

    /**
     * The green and red classes match style identifiers that getTableRow emits as class
     * attributes.
     */
    public static final String DEFAULT_TABLE_CSS = "" +
            "table {\n" +
            "  width: 100%;\n" +
            "  border-collapse: collapse;\n" +
            "  border: 1px solid #ddd;\n" +
            "  font-family: Arial, sans-serif;\n" +
            "  font-size: 14px;\n" +
            "  margin: 20px 0;\n" +
            "  box-shadow: 0 2px 5px rgba(0, 0, 0, 0.1);\n" +
            "}\n" +
            "th, td {\n" +
            "  padding: 10px;\n" +
            "  text-align: left;\n" +
            "  border: 1px solid #ddd;\n" +
            "}\n" +
            "th {\n" +
            "  background-color: #f4f4f4;\n" +
            "  font-weight: bold;\n" +
            "  text-transform: uppercase;\n" +
            "}\n" +
            "tr:nth-child(even) {\n" +
            "  background-color: #f9f9f9;\n" +
            "}\n" +
            "tr:hover {\n" +
            "  background-color: #f1f1f1;\n" +
            "  cursor: pointer;\n" +
            "}\n" +
            "caption {\n" +
            "  text-align: left;\n" +
            "  font-size: 16px;\n" +
            "  font-weight: bold;\n" +
            "  color: #333;\n" +
            "  margin-bottom: 10px;\n" +
            "}\n" +
            ".green {\n" +
            "  color: green;\n" +
            "  font-weight: bold;\n" +
            "}\n" +
            ".red {\n" +
            "  color: red;\n" +
            "  font-weight: bold;\n" +
            "}\n";

    private HtmlUtils() {
    }

    /**
     * Оборачивает переданную ссылку и опциональное отображаемое имя в html-тег <a></a>
     */
    public static String makeHyperLink(String url, String displayName) {
        displayName = CommonUtils.nullSub(displayName, url);
        return "<a href=\"" + url + "\">" + displayName + "</a>";
    }

    public static String getHtmlValue(Object inpVal) {
        if (inpVal == null) {
            return "";
        } else {
            // Null input gives an empty string. Otherwise line breaks become <BR>.
            return CommonUtils.replaceIfNotNull(CastUtils.getStringValue(inpVal), "\n", "<BR>");
        }
    }

    /**
     * Представление списка упорядоченных значений в виде многострочной таблицы,
     * где значения - это кортежи из (список значений ячеек строки, идентификатор стиля данной строки).
     */
    public static String getTable(String caption, List<String> headerNames, List<List<Pair<Object, String>>> rows) {
        StringBuilder stringBuilder = new StringBuilder("<table>");
        if (caption != null) {
            stringBuilder.append("<caption>").append(caption).append("</caption>");
        }
        stringBuilder.append(getTableHeader(headerNames));
        rows.forEach(row -> stringBuilder.append(getTableRow(row)));
        return stringBuilder.append("</table>").toString();
    }

    public static String getTableHeader(List<String> headerNames) {
        StringBuilder stringBuilder = new StringBuilder("<tr>");
        headerNames.forEach(headerName -> stringBuilder.append("<th>").append(headerName).append("</th>"));
        return stringBuilder.append("</tr>").toString();
    }

    public static String getTableRow(List<Pair<Object, String>> columnValuesWithStyle) {
        // An empty row produces no <tr> at all.
        if (CommonUtils.isEmpty(columnValuesWithStyle)) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder("<tr>");
        columnValuesWithStyle.forEach(valueWithStyle -> {
            // Если стиль не задан, то не проставляем его вообще
            String styleClass = CommonUtils.isEmpty(valueWithStyle.getValue()).booleanValue() ? "" : " class=\"" + valueWithStyle.getValue() + "\"";
            if (valueWithStyle.getKey() instanceof Collection) {
                Collection<Object> collection = (Collection<Object>) valueWithStyle.getKey();
                List<String> list = collection.stream()
                        .map(Object::toString)
                        .collect(Collectors.toList());

                // An empty collection gives an empty cell.
                // One element is shown as is. Several are numbered, e.g. [a, b] becomes "1.
                // a<br/>2. b".
                String content = (list.size() > 1)
                        ? IntStream.range(0, list.size())
                        .mapToObj(i -> (i + 1) + ". " + list.get(i))
                        .collect(Collectors.joining("<br/>"))
                        : (list.isEmpty() ? "" : list.get(0));

                stringBuilder.append("<td").append(styleClass).append(">").append(content).append("</td>");
            } else {
                stringBuilder.append("<td").append(styleClass).append(">").append(valueWithStyle.getKey()).append("</td>");
            }
        });
        return stringBuilder.append("</tr>").toString();
    }

    /**
     * Получаем текст из Html
     *
     * @param htmlString hrml-представление письма
     * @return ретурним текст из html-строки, возвращаем null, если пришел null
     * <p>
     * удаляет все html-тэги <..> и грубо форматирует результат
     */
    public static String html2text(String htmlString) {
        if (htmlString == null) {
            return null;
        }
        String trimmedHtmlString = htmlString.trim();
        // The test uses the trimmed string, but non-HTML input is returned with its original
        // whitespace.
        if (!trimmedHtmlString.startsWith("<") || !trimmedHtmlString.endsWith(">")) {
            return htmlString;  // возвращаем как есть, если переданная строка не является настоящим html
        }
        String singleHtmlLine = trimmedHtmlString.replace("\n", "")  // нужно привести к одной линии (не разводить строки в каждом из тэгов)
                .replace("\t", "    ")
                .replaceAll(">\\s*<", "><");

        // Block closers become line breaks and cell closers become spaces before the generic
        // "<[^>]*>" strip, which would otherwise remove them with no separator.
        String plainText = singleHtmlLine // грубое форматирование
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</title>", "\n")
                .replaceAll("(?i)</h1>", "\n")
                .replaceAll("(?i)</h2>", "\n")
                .replaceAll("(?i)</h3>", "\n")
                .replaceAll("(?i)</h4>", "\n")
                .replaceAll("(?i)</h5>", "\n")
                .replaceAll("(?i)</h6>", "\n")
                .replaceAll("(?i)<hr>", "\n")
                .replaceAll("(?i)<hr/>", "\n")
                .replaceAll("(?i)</p>", "\n")
                .replaceAll("(?i)</li>", "\n")
                .replaceAll("(?i)</dt>", "\n")
                .replaceAll("(?i)</dd>", "\n")
                .replaceAll("(?i)</div>", "\n")
                .replaceAll("(?i)</caption>", "\n")
                .replaceAll("(?i)</tr>", "\n")
                .replaceAll("(?i)</td>", " ")
                .replaceAll("(?i)</th>", " ")
                .replaceAll("<[^>]*>", "")
                .replaceAll("&nbsp;", " ")
                .trim();
        // Replace non-breaking space Unicode character with regular space character
        plainText = plainText.replace('\u00A0', ' ');
        // Remove zero-width space characters from output
        plainText = plainText.replace("\u200B", "");
        // Entities are decoded last, so a decoded "&lt;" in the text cannot be stripped as a tag
        // by the earlier patterns.
        return StringEscapeUtils.unescapeHtml4(plainText);
    }

    /**
     * Переводит многострочный текст в простой HTML-код
     *
     * @param plainText текст с различной разметкой
     * @return сконвертированный текст в HTML-код
     */
    public static String text2html(String plainText) {
        // Both null and empty input return null, not an empty string.
        if (plainText == null || plainText.isEmpty()) {
            return null;
        }
        // Text is escaped before wrapping so that its characters never become markup. "a\nb"
        // becomes "<p>a</p><p>b</p>", and String.split drops trailing empty lines.
        return Stream.of(StringEscapeUtils.escapeHtml3(plainText).split("\n"))
                .map(line -> "<p>" + line + "</p>")
                .collect(Collectors.joining(""));
    }

    /**
     * Вырезаем все изображения из html-тела письма
     *
     * @param htmlString hrml-представление письма
     * @return ретурним текст как есть, если переданная строка пуста или не является настоящим html;
     * иначе html-строку без тегов img
     */
    public static String removeImages(String htmlString) {
        if (htmlString == null || htmlString.isEmpty() || !isHtmlContent(htmlString)) {
            return htmlString;  // возвращаем как есть, если переданная строка не является настоящим html
        }
        // Jsoup.parse builds a whole document, so the result includes html, head and body wrappers
        // even for a fragment.
        Document document = Jsoup.parse(htmlString);
        Elements images = document.select("img");
        images.remove();
        return document.toString();
    }

    /**
     * Эвристика, определяем, является ли полученная строка HTML-версией
     */
    public static boolean isHtmlContent(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        String trimmed = CommonUtils.normalizeName(text); // убираем пробельные символы в начале
        return trimmed.startsWith("<") && trimmed.endsWith(">");
    }
}
