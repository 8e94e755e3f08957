/*
 * Turns Hibernate and PostgreSQL errors into the server's exception types with readable messages.
 * For insert, update and delete, normalizeInsertUpdateDeleteException finds a
 * ConstraintViolationException, either the exception itself or the cause of a
 * PersistenceException, and hands it to normalizeConstraintViolationException. That method first
 * throws for a few named constraints. It then maps SQL states 23000 and 23505 to entity constraint
 * descriptions and 23502 to field display names, and otherwise returns a ServerException. For
 * selects, normalizeSelectException delegates to normalizeExceptionByText, which throws for
 * dialect, cancellation and grammar errors and returns otherwise, so callers must handle both a
 * thrown and a returned exception.
 */
package ru.ip.server.database.sql;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.persistence.PersistenceException;

import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.SQLGrammarException;
import org.postgresql.util.PSQLException;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.EntityConstraint;
import ru.ip.server.exception.LocalizedServerException;
import ru.ip.server.exception.LocalizedValidationException;
import ru.ip.server.exception.ServerException;
import ru.ip.server.exception.ValidationException;
import ru.ip.server.localization.LocalizationService;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

@SuppressWarnings({"CyclicClassDependency", "DataflowIssue"})
public class SQLExceptionUtils {
    // The names are lowercase, and the constraint name passes through CommonUtils.toSystemCase
    // before the lookup, so a hit depends on that conversion producing the same form.
    private static final List<String> CUSTOM_CONSTRAINT_NAMES = Arrays.asList(
            "ipuser_unique_email", "ipuser_unique_login_name", "lookup_entity", "sql_field_mapping");

    private static final Log log = Log.getLogger(SQLExceptionUtils.class);

    private SQLExceptionUtils() {
    }

    public static ServerException normalizeInsertUpdateDeleteException(Exception exception) {
        // The logged and wrapped message comes from CommonUtils.nullSub over the cause, with the
        // exception itself as the alternative.
        String dbMessage = CommonUtils.nullSub(exception.getCause(), exception).getMessage();
        log.error("Original SQLException: " + dbMessage);
        if (exception instanceof ConstraintViolationException) {
            return normalizeConstraintViolationException((ConstraintViolationException) exception, dbMessage);
        }
        // A JPA PersistenceException carries the Hibernate violation as its cause, so the cause is
        // unwrapped here.
        if ((exception instanceof PersistenceException) && exception.getCause() instanceof ConstraintViolationException) {
            return normalizeConstraintViolationException((ConstraintViolationException) exception.getCause(), dbMessage);
        }
        return ServerException.wrap2ServerException(dbMessage, exception);
    }

    public static ServerException normalizeSelectException(Exception exception, String sqlQuery) {
        String dbMessage = CommonUtils.nullSub(exception.getCause(), exception).getMessage();
        log.error("Original SQLException: " + dbMessage);
        // dbMessage is only logged; the analysis below reads the cause message through
        // ExceptionUtils instead.
        return normalizeExceptionByText(exception, sqlQuery);
    }

    public static ServerException normalizeConstraintViolationException(ConstraintViolationException cve, String dbMessage) {
        // For the two user constraints, processCustomConstraintException always throws; for the
        // other two it throws only when the failing row text is found, and otherwise falls through
        // to the generic handling below.
        if (CUSTOM_CONSTRAINT_NAMES.contains(CommonUtils.toSystemCase(cve.getConstraintName())))
            processCustomConstraintException(cve);

        String sqlState = cve.getSQLState();
        if ("23000".equals(sqlState) || ("23505".equals(sqlState))) { // Нарушение целостности ИЛИ нарушение уникальности
            EntityConstraint ec = null;
            // The id is parsed from the constraint name, not from the message text, and is used
            // only if that constraint is registered.
            Integer dbMessageConstraintId = extractEntityConstraintId(cve.getConstraintName());
            if (dbMessageConstraintId != null)
                ec = EntityConstraintUtils.getConstraintIfExists(dbMessageConstraintId);
            // Without a registered constraint or a parsed duplicate value, control reaches the
            // plain ServerException at the end.
            if (ec != null) {
                Optional<String> optionalValue = getValueFromExceptionMessage(cve);
                if (optionalValue.isPresent())
                    return new ValidationException(ec.getDisplayDescription() + " (Дублирующее значение: " + optionalValue.get() + ")");
            }
        } else if ("23502".equals(sqlState) && cve.getSQLException() instanceof PSQLException) { // Нарушение not null
            // The table and schema come from the PostgreSQL server message. The schema selects the
            // workspace, and the ENTITYTYPE row whose sqlTableMain matches gives the entity table
            // name. In that entity's physical fields, the first field with sqlBatch 0 whose
            // sqlFieldName equals, ignoring case, the reported constraint name supplies the
            // display name.
            PSQLException sqlException = (PSQLException) cve.getSQLException();
            Optional<String> optionalFieldName = Optional.ofNullable(sqlException.getServerErrorMessage())
                    .map(message -> CastUtils.getStringValue(QueryUtils.select("tableName")
                            .from("ENTITYTYPE")
                            .where("sqlTableMain = :tn").andWhere(FieldNameConstants.WORKSPACE_ID + " = :ws")
                            .bind("tn", message.getTable())
                            .bind("ws", CacheManager.getInstance().getWorkspace(message.getSchema()).getWorkspaceId())
                            .getSingleObject()))
                    .map(tableName -> CacheManager.getInstance().getEntityDescription(tableName))
                    .flatMap(ed -> ed.getPhysicalFieldList().entrySet().stream()
                            .filter(e -> e.getValue().getSqlBatch() == 0
                                    && e.getValue().getSqlFieldName().equalsIgnoreCase(cve.getConstraintName()))
                            .findFirst()
                            .map(e -> e.getValue().getDisplayName()));
            // Any empty or null step in the chain leaves the Optional empty, and the generic
            // ServerException is returned.
            if (optionalFieldName.isPresent())
                return new LocalizedValidationException("SQLExceptionUtils.normalizeConstraintViolationException.notNullValidation", optionalFieldName.get());
        }
        return new ServerException(dbMessage, cve);
    }

    // Returns normally only for other names, or for the last two names when no failing row content
    // is found.
    private static void processCustomConstraintException(ConstraintViolationException constraintViolationException) {
        String constraintName = constraintViolationException.getConstraintName();
        if ("ipuser_unique_email".equalsIgnoreCase(constraintName)) {
            throw new LocalizedValidationException("SQLExceptionUtils.USER_UNIQUE_EMAIL", getValueFromExceptionMessage(constraintViolationException).orElse(""));
        } else if ("ipuser_unique_login_name".equalsIgnoreCase(constraintName)) {
            throw new LocalizedValidationException("SQLExceptionUtils.USER_UNIQUE_LOGIN", getValueFromExceptionMessage(constraintViolationException).orElse(""));
        } else if ("lookup_entity".equalsIgnoreCase(constraintName)) {
            getFallingRawContent(constraintViolationException).ifPresent(m -> {
                throw new ValidationException("Таблица , на которую ссылается формат поля (lookupEntity), не зарегистрирована в системе. Запись содержит: " + m);
            });
        } else if ("sql_field_mapping".equalsIgnoreCase(constraintName)) {
            getFallingRawContent(constraintViolationException).ifPresent(m -> {
                throw new ValidationException("Дублирующий sql меппинг для комбинации полей sqlTableName, sqlFieldName, sqlBatch. " +
                        "В системе уже зарегистрировано другое поля с заданным sql меппингом.\n" +
                        "Обходное решение: создайте вручную поле с внутренним именем и повторите загрузку. Запись содержит: " + m);
            });
        }
    }

    /**
     * Производит анализ полученного при исполнении SQL Exception,
     * исходя из переданного SQL запроса
     */
    public static ServerException normalizeExceptionByText(Exception e, String originalSql) {
        // CommonUtils.emptySub is given Unknown cause as the substitute, so later string calls get
        // a value.
        String causeMessage = CommonUtils.emptySub(ExceptionUtils.getCauseMessage(e), "Unknown cause");
        // Each newline becomes exactly one space, so the length is unchanged and database
        // positions still index the same characters.
        String plainSql = originalSql.replace("\n", " ");

        // These branches throw instead of returning, unlike the last branch.
        if ("No Dialect mapping for JDBC type: 1111".equalsIgnoreCase(causeMessage)) {
            throw new LocalizedServerException("SQLExceptionUtils.noDialectMappingForJdbcType_1111", causeMessage);
        }
        else if (causeMessage.contains("canceling statement due to user request")) {
            throw new LocalizedServerException("SQLExceptionUtils.cancelledQuery");
        }
        else if (e instanceof SQLGrammarException) {
            String normalizedMessage = LocalizationService.getInstance().getLocalizedSystemMessage(
                    "SQLExceptionUtils.sqlGrammarException", causeMessage.replace("ERROR: ", ""));
            // For a cause ending in "Position: 15", getPosition yields 15.
            Integer position = getPosition(causeMessage);
            if (position != null) {
                // If the position is out of range, the shorter message without the SQL fragment is
                // kept.
                String failedPart = extractFailedPart(position, plainSql);
                if (failedPart != null) {
                    normalizedMessage = LocalizationService.getInstance().getLocalizedSystemMessage(
                            "SQLExceptionUtils.sqlGrammarExceptionExplained",
                            causeMessage.replace("ERROR: ", ""), failedPart);
                }
            }
            throw new ServerException(normalizedMessage);
        }
        else
            return ServerException.wrap2ServerException(causeMessage, e);
    }

    public static Integer getPosition(String causeMessage) {
        // Keeps only the digits after the last colon: for "at or near x Position: 42" that is
        // "42". A colon at index 0 or no colon at all gives null.
        int semicolonLastIndex = causeMessage.lastIndexOf(':');
        if (semicolonLastIndex > 0)
            return CastUtils.getIntegerValue(causeMessage.substring(semicolonLastIndex).replaceAll("\\D+", ""));
        return null;
    }

    // Returns the first line's text after its first colon, trimmed. For "ERROR: relation x does
    // not exist" followed by a position line, the result is "relation x does not exist". Null or
    // empty input gives null, and a line without a colon is returned whole.
    public static String getCauseText(String causeMessage) {
        if (causeMessage != null && !causeMessage.isEmpty()) {
            String firstLine = Stream.of(causeMessage.split("\n")).findFirst().orElse("");
            int semicolonLastIndex = firstLine.indexOf(':');
            return semicolonLastIndex > 0
                    ? firstLine.substring(semicolonLastIndex + 1).trim()
                    : firstLine;
        }
        return null;
    }

    public static String extractFailedPart(Integer position, String plainSql) {
        // A position equal to the SQL length is accepted; that is still a valid substring bound.
        if (position == null || position < 0 || plainSql == null || position > plainSql.length())
            return null;

        // The lowercase copy is used only to find the index; the fragment itself is cut from the
        // original text.
        int lastWherePartPosition = plainSql.toLowerCase().lastIndexOf(" where ");
        // When a WHERE clause starts before the error position, the whole text from the last "
        // where " to the end is returned.
        if (lastWherePartPosition > 0 && lastWherePartPosition < position)
            return plainSql.substring(lastWherePartPosition);
        // Otherwise up to 30 characters are taken on each side: position 100 in a 120-character
        // query gives characters 70 to 120.
        int startPos = Math.max(position - 30, 0);
        int endPos = Math.min(position + 30, plainSql.length());
        return plainSql.substring(startPos, endPos);
    }

    /**
     * Метод пытается извлечь id ограничения целостности из переданного сообщения,
     * путем поиска характерного шаблона для индекса.
     *
     * @param dbMessage - возвращенное БД сообщение
     * @return id ограничения, если таковой найден в переданной строке, иначе null
     */
    public static Integer extractEntityConstraintId(String dbMessage) {
        // A null constraint name, as Hibernate may report, yields null.
        if (dbMessage == null)
            return null;
        dbMessage = dbMessage.toLowerCase();
        // The lowercased text is searched with EntityConstraint's pattern, and only its first
        // match is used.
        Matcher matcher = EntityConstraint.INDEX_NAME_REGEX_PATTERN.matcher(dbMessage);
        if (matcher.find()) {
            String exKey = "_ec";
            String constraintName = matcher.group(0);
            int ecIdx = constraintName.indexOf(exKey);
            // Everything after the first "_ec" in the match is converted, so a match such as
            // x_ec42 gives 42.
            return CastUtils.getIntegerValue(constraintName.substring(ecIdx + exKey.length()));
        }
        return null;
    }

    private static Optional<String> getFallingRawContent(ConstraintViolationException cve) {
        // The greedy group runs from the first "(" after the phrase to the last ")." in the
        // message, so the whole row tuple is kept.
        Pattern compile = Pattern.compile("Failing row contains (\\(.+\\))\\.");
        Matcher matcher = compile.matcher(cve.getSQLException().getMessage());
        if (matcher.find() && matcher.groupCount() >= 1) {
            return Optional.of(matcher.group(1));
        }
        else {
            return Optional.empty();
        }
    }

    private static Optional<String> getValueFromExceptionMessage(ConstraintViolationException cve) {
        // The lazy group stops at the first ") already exists.": "Key (login_name)=(x1) already
        // exists." yields "x1".
        Pattern compile = Pattern.compile("=\\((.+?)\\) already exists\\.");
        Matcher matcher = compile.matcher(cve.getSQLException().getMessage());
        if (matcher.find()) {
            return Optional.of(matcher.group(1));
        }
        else {
            return Optional.empty();
        }
    }
}
