/*
 * Maps user-supplied aggregate names to SQL aggregate function names. Each constant carries its
 * SQL name and overrides getStringRepresentations with the aliases it accepts. fromString matches
 * a string case-insensitively against every constant's aliases, and throws ServerException listing
 * all aliases when none match.
 */
package ru.ip.server.database.sql;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.ip.server.exception.ServerException;

public enum AggregateSqlFunction {
    AVG("avg") {
        @Override
        public Stream<String> getStringRepresentations() {
            return Stream.of("avg", "average");
        }
    },
    COUNT("count") {
        @Override
        public Stream<String> getStringRepresentations() {
            return Stream.of("count", "cnt");
        }
    },
    MAX("max") {
        @Override
        public Stream<String> getStringRepresentations() {
            return Stream.of("max", "maximum");
        }
    },
    MIN("min") {
        @Override
        public Stream<String> getStringRepresentations() {
            return Stream.of("min", "minimum");
        }
    },
    SUM("sum") {
        @Override
        public Stream<String> getStringRepresentations() {
            return Stream.of("sum");
        }
    };

    private final String sqlFunction;

    AggregateSqlFunction(String sqlFunction) {
        this.sqlFunction = sqlFunction;
    }

    /**
     * Each call builds a fresh stream, so fromString's filter and the error-message builder can
     * both consume one per constant without reuse errors.
     */
    abstract Stream<String> getStringRepresentations();

    private static final String ERROR_MESSAGE = "Строка '%s' не является представлением ни одной агрегирующей sql функции. " +
            "Доступные строковые представления функций[%s].";

    public static AggregateSqlFunction fromString(String string) {
        // A null input goes straight to empty and therefore throws. For example "Average" matches
        // AVG through "average", and "CNT" matches COUNT. No alias appears under two constants, so
        // findAny has at most one candidate.
        Optional<AggregateSqlFunction> optionalFunction = Objects.isNull(string)
                ? Optional.empty()
                : Arrays.stream(AggregateSqlFunction.values())
                .filter(v -> v.getStringRepresentations().anyMatch(r -> r.equalsIgnoreCase(string)))
                .findAny();
        return optionalFunction.orElseThrow(() -> new ServerException(String.format(
                ERROR_MESSAGE,
                string,
                getErrorMessagePartOfAllowedRepresentations()
        )));
    }

    public String getSqlFunction() {
        return sqlFunction;
    }

    /**
     * Produces one "'sql' - [aliases]" segment per constant in declaration order, joined by
     * commas, for the exception text.
     */
    private static String getErrorMessagePartOfAllowedRepresentations() {
        return Arrays.stream(AggregateSqlFunction.values())
                .map(f -> String.format("Функция '%s' - [%s]",
                        f.getSqlFunction(),
                        f.getStringRepresentations().collect(Collectors.joining(","))))
                .collect(Collectors.joining(","));
    }
}
