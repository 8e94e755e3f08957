/*
 * Deserializes a query model from REST JSON with Jackson and checks the derived field aliases and
 * the order of joins from the root table. It also checks the validation that refuses joins with no
 * single root and a part count that does not fit the unions, and the extraction of alias-qualified
 * fields from an SQL condition.
 */
package ru.ip.server.lowcodetools.querymodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.ip.server.exception.ValidationException;
import ru.ip.server.lowcodetools.querymodel.model.Join;
import ru.ip.server.lowcodetools.querymodel.model.JoinType;
import ru.ip.server.lowcodetools.querymodel.model.QueryModel;
import ru.ip.server.lowcodetools.querymodel.model.QueryPart;
import ru.ip.server.lowcodetools.querymodel.model.TableField;

class QueryModelTest {

    /**
     * The joins are listed out of order: p to u comes before t to p, although t is the alias that
     * never appears as a join's second table.
     */
    private static final String MODEL = "{\"queryParts\":[{\"sourceType\":\"TABLE\","
            + "\"tables\":[{\"name\":\"task\",\"alias\":\"t\"},{\"name\":\"project\",\"alias\":\"p\"},{\"name\":\"ipuser\",\"alias\":\"u\"}],"
            + "\"selectFields\":[{\"tableAlias\":\"t\",\"fieldName\":\"code\",\"order\":1},{\"fieldName\":\"count(*) cnt\",\"customField\":true,\"order\":2}],"
            + "\"joins\":[{\"tableAlias1\":\"p\",\"fieldName1\":\"ownerid\",\"tableAlias2\":\"u\",\"fieldName2\":\"userid\",\"type\":\"LEFT\"},"
            + "{\"tableAlias1\":\"t\",\"fieldName1\":\"projectid\",\"tableAlias2\":\"p\",\"fieldName2\":\"projectid\",\"type\":\"INNER\"}],"
            + "\"groupBy\":[{\"tableAlias\":\"t\",\"fieldName\":\"code\",\"order\":1}],"
            + "\"orderBy\":[{\"tableAlias\":\"t\",\"fieldName\":\"code\",\"order\":1,\"direction\":\"desc\"}]}],\"unions\":[]}";

    @Test
    void restBodyBecomesAModelWhoseJoinsAreOrderedFromTheRootTable() throws Exception {
        QueryModel model = new ObjectMapper().readValue(MODEL, QueryModel.class);
        QueryPart part = model.getQueryParts().get(0);

        // A custom field's alias is the name after its expression, so "count(*) cnt" becomes cnt.
        // A table field's alias joins the table alias and field name, as in t_code.
        assertEquals("cnt", part.getSelectFields().get(1).getFieldAlias());
        assertEquals("t_code", part.getSelectFields().get(0).getFieldAlias());
        // orderJoins starts from t and takes t to p first. Then p to u follows, whose first alias
        // p is now reachable, so the first aliases come out as t, p.
        List<String> order = new QueryPartGeneratorHelperService().orderJoins(part).stream()
                .map(Join::getTableAlias1).collect(Collectors.toList());
        assertEquals(Arrays.asList("t", "p"), order);
    }

    @Test
    void joinsWithoutASingleRootAndUnionCountMismatchAreRefused() {
        QueryPart cycle = new QueryPart();
        // Each alias is the second table of the other's join, which leaves no single root, so
        // getRootTableAlias throws ValidationException.
        cycle.setJoins(Arrays.asList(new Join("a", "x", "b", "y", JoinType.INNER, null), new Join("b", "y", "a", "x", JoinType.INNER, null)));
        assertThrows(ValidationException.class, () -> new QueryPartGeneratorHelperService().getRootTableAlias(cycle));

        QueryModel twoParts = new QueryModel();
        // Two parts with no unions do not fit together, as the union test pairs two parts with one
        // union, so generateQuery throws IllegalArgumentException.
        twoParts.setQueryParts(Arrays.asList(new QueryPart(), new QueryPart()));
        assertThrows(IllegalArgumentException.class, () -> NativeQueryGenerator.generateQuery(twoParts));
    }

    @Test
    void conditionFieldsAreFoundByTableAlias() {
        // Each alias.field pair whose alias is in the list becomes a TableField in the order it
        // appears, so p.projectid comes second.
        List<TableField> fields = TableBasedQueryPartGenerator.findFieldMatches(Arrays.asList("t", "p"), "t.code = 'A' and p.projectid > 3");
        assertEquals(2, fields.size());
        assertEquals("p", fields.get(1).getTableAlias());
        assertEquals("projectid", fields.get(1).getFieldName());
    }
}
