/*
 * Pins the exact SQL text that SQLUtils builds. It covers conditions rendered by SystemDataType,
 * escaping of wildcards and colons, substitution of @ parameters, discovery of :name bindings,
 * joining of condition parts, ORDER BY case expressions and field aliases. Every assertion
 * compares whole strings, so any change to spacing or letter case in the generated SQL fails here.
 * No database is used.
 */
package ru.ip.server.database.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.rest.filters.ComplexOperator;

class SQLUtilsTest {

    @Test
    void conditionsRenderValuesByType() {
        assertEquals("roleId=5", SQLUtils.equal("roleId", SystemDataType.INTEGER, 5));
        // A quote inside a string value is doubled, so O'Neil becomes 'O''Neil'.
        assertEquals("name='O''Neil'", SQLUtils.equal("name", SystemDataType.STRING, "O'Neil"));
        assertEquals("name IS NULL", SQLUtils.equal("name", SystemDataType.STRING, null));
        assertEquals("isActive=1", SQLUtils.equal("isActive", SystemDataType.BOOLEAN, true));
        // A non-numeric string given for an INTEGER field is quoted as one string literal rather
        // than written as is, so "1 or 1=1" stays a single value.
        assertEquals("id='1 or 1=1'", SQLUtils.equal("id", SystemDataType.INTEGER, "1 or 1=1"));
        // Duplicate values are dropped, so (1,2,2) gives in (1,2). An empty list gives in (NULL),
        // which matches no row.
        assertEquals("id in (1,2)", SQLUtils.in("id", Arrays.asList(1, 2, 2), Integer.class));
        assertEquals("id in (NULL)", SQLUtils.in("id", Collections.emptyList(), Integer.class));
        assertEquals(" in ('a','b')", SQLUtils.in("", SystemDataType.STRING, Arrays.asList("a", "b")));
        assertEquals("lower(name)=lower('Ab')", SQLUtils.sqlEqualsIgnoreCase("name", SystemDataType.STRING, "Ab"));
        // like lowercases the value, doubles its quote and wraps it in %. The next line shows that
        // a non-string column is cast to varchar first.
        assertEquals("lower(name) like '%o''ne%'", SQLUtils.like("name", SystemDataType.STRING, "O'Ne"));
        assertEquals("lower(cast(id as varchar)) like '%12%'", SQLUtils.like("id", SystemDataType.INTEGER, "12"));
    }

    @Test
    void escaping() {
        // % becomes \%, _ becomes \_, and a backslash is doubled.
        assertEquals("50\\%\\_a\\\\b", SQLUtils.escapeSQLWildcards("50%_a\\b"));
        assertEquals("a\\_b%", SQLUtils.escapeUnderscore("a_b%"));
        // Only bare :: is escaped; the already escaped \:\: is left as it is.
        assertEquals("select x\\:\\:text, y\\:\\:int", SQLUtils.escapeDoubleColons("select x::text, y\\:\\:int"));
        // Colons escaped inside the quoted timestamp are restored, while the escaped \:\: outside
        // the quotes is kept.
        assertEquals("select '2024-01-02 10:20:30', a\\:\\:int",
                SQLUtils.unescapeTimeStampStrictValues("select '2024-01-02 10\\:20\\:30', a\\:\\:int"));
    }

    @Test
    void parameters() {
        Map<String, Object> values = new HashMap<>();
        values.put("USERID", 5);
        values.put("name", "O'Neil");
        values.put("ids", Arrays.asList(1, 2));
        // Names match without regard to case, so @userId finds USERID and @Name finds name. A
        // string value is quoted even inside the template's own quotes ('@Name' gives 'O''Neil').
        // A list is joined by commas, and an unknown name is left untouched.
        assertEquals("userId=5 and name='O''Neil' and id in (1,2) and x=@unknown",
                SQLUtils.resolveQueryParameters("userId=@userId and name='@Name' and id in (@ids) and x=@unknown", values));
        // The :: cast and the escaped \:x are not bindings. The repeated p1 is reported once,
        // names keep their case, and the expected list follows first appearance.
        Set<String> names = SQLUtils.findBindingParameters("a=:p1 and b::text = :P2 and c = '\\:x' and d=:p1");
        assertEquals(Arrays.asList("p1", "P2"), Arrays.asList(names.toArray()));
    }

    @Test
    void joinsOfParts() {
        // An empty or null part drops out. When both parts are present, appendQuery puts each in
        // parentheses and joins them with upper-case AND.
        assertEquals("b", SQLUtils.appendQuery("", "b"));
        assertEquals("a", SQLUtils.appendQuery("a", null));
        assertEquals("(a) AND (b or c)", SQLUtils.appendQuery("a", "b or c"));
        // joinQueryPartsByAnd skips the empty entry and joins the rest with lower-case and.
        assertEquals("(a) and (b)", SQLUtils.joinQueryPartsByAnd(Arrays.asList("a", "", "b")));
        assertEquals("(a) or (b)", SQLUtils.joinQueryParts(Arrays.asList("a", "b"), ComplexOperator.OR));
        // Text that is TRUE or FALSE, trimmed and in any case, becomes 1=1 or 0=1; any other text
        // passes through.
        assertEquals("1=1", SQLUtils.normalizeBooleanQuery(" TRUE "));
        assertEquals("0=1", SQLUtils.normalizeBooleanQuery("false"));
        assertEquals("x > 1", SQLUtils.normalizeBooleanQuery("x > 1"));
    }

    @Test
    void ordersAndAliases() {
        // Listed values are ranked in list order (b is 0, a is 1), other values get 2 and NULL
        // gets 3.
        assertEquals("CASE WHEN st IS NULL THEN 3 WHEN st='b' THEN 0 WHEN st='a' THEN 1 ELSE 2 END",
                SQLUtils.createOrderByCase("st", Arrays.asList("b", "a"), SystemDataType.STRING, false));
        // The alias after AS is returned. Without one, the part after the last dot is returned,
        // and a bare function call comes back whole.
        assertEquals("cnt", SQLUtils.getFieldAliasFromSqlDefinition("count(t.id) AS cnt"));
        assertEquals("name", SQLUtils.getFieldAliasFromSqlDefinition("t.name"));
        assertEquals("now()", SQLUtils.getFieldAliasFromSqlDefinition("now()"));
    }
}
