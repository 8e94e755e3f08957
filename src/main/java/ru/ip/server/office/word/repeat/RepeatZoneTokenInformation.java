/*
 * Describes one token found in run text: its literal text as a quoted regex, the parameter name,
 * and an optional field. enrichParagraph looks up the parameter by property, chooses the value
 * through field, and passes getReplace to String.replaceAll.
 */
package ru.ip.server.office.word.repeat;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;

/**
 * Информация о токене в повторах контента файлов
 * replace - заменяемый текст
 * property - параметр
 * field - поле в ГПМ
 */
public class RepeatZoneTokenInformation {

    private final String replace;

    private final String property;

    private final String field;

    public RepeatZoneTokenInformation(Matcher matcher) {
        // Экранируем, тк токен может содержать спецсимволы регулярных выражений
        this.replace = String.format("\\Q%s\\E", matcher.group("replacement"));
        this.property = matcher.group("property");
        // The field group is null when the token names no field, which getField turns into an
        // empty Optional.
        this.field = matcher.group("field");
    }

    public String getReplace() {
        return replace;
    }

    public String getProperty() {
        return property;
    }

    public Optional<String> getField() {
        return Optional.ofNullable(field);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RepeatZoneTokenInformation that = (RepeatZoneTokenInformation) o;
        // Equality looks only at the quoted replacement text, not at property or field.
        return Objects.equals(replace, that.replace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(replace, property, field);
    }

    @Override
    public String toString() {
        return "RepeatZoneTokenInformation{" +
                "replace='" + replace + '\'' +
                ", property='" + property + '\'' +
                ", field='" + field + '\'' +
                '}';
    }
}
