/*
 * Holds one join condition of a query model: two alias and field pairs, a JoinType, and a
 * joinQuery string, plus edgeSource and edgeTarget strings. It is a mutable bean. It can be
 * created empty and filled through setters, or filled at once through the six-argument
 * constructor. Equality and hashing use only the two alias and field pairs. Two joins on the same
 * columns with a different type or joinQuery therefore count as equal, for example in a HashSet.
 */
package ru.ip.server.lowcodetools.querymodel.model;

import java.util.Objects;

/**
 * Условие сцепления таблиц в запросе
 */
public class Join {

    private String tableAlias1;
    private String fieldName1;
    private String tableAlias2;
    private String fieldName2;
    private JoinType type;
    private String joinQuery;

    // Дополнительно для узлов графа соеденения таблиц
    private String edgeSource;
    private String edgeTarget;

    public Join() {
    }

    /**
     * Leaves edgeSource and edgeTarget null; they must be set separately.
     */
    public Join(String tableAlias1, String fieldName1, String tableAlias2, String fieldName2, JoinType type, String joinQuery) {
        this.tableAlias1 = tableAlias1;
        this.fieldName1 = fieldName1;
        this.tableAlias2 = tableAlias2;
        this.fieldName2 = fieldName2;
        this.type = type;
        this.joinQuery = joinQuery;
    }

    public String getTableAlias1() {
        return tableAlias1;
    }

    public void setTableAlias1(String tableAlias1) {
        this.tableAlias1 = tableAlias1;
    }

    public String getFieldName1() {
        return fieldName1;
    }

    public void setFieldName1(String fieldName1) {
        this.fieldName1 = fieldName1;
    }

    public String getTableAlias2() {
        return tableAlias2;
    }

    public void setTableAlias2(String tableAlias2) {
        this.tableAlias2 = tableAlias2;
    }

    public String getFieldName2() {
        return fieldName2;
    }

    public void setFieldName2(String fieldName2) {
        this.fieldName2 = fieldName2;
    }

    public JoinType getType() {
        return type;
    }

    public void setType(JoinType type) {
        this.type = type;
    }

    public String getJoinQuery() {
        return joinQuery;
    }

    public void setJoinQuery(String joinQuery) {
        this.joinQuery = joinQuery;
    }

    public String getEdgeSource() {
        return edgeSource;
    }

    public void setEdgeSource(String edgeSource) {
        this.edgeSource = edgeSource;
    }

    public String getEdgeTarget() {
        return edgeTarget;
    }

    public void setEdgeTarget(String edgeTarget) {
        this.edgeTarget = edgeTarget;
    }

    /**
     * Compares only the four alias and field names, ignoring type, joinQuery and the edge fields.
     * Side order matters, so t1.a joined to t2.b is not equal to t2.b joined to t1.a.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Join join = (Join) o;
        return Objects.equals(tableAlias1, join.tableAlias1) &&
                Objects.equals(fieldName1, join.fieldName1) &&
                Objects.equals(tableAlias2, join.tableAlias2) &&
                Objects.equals(fieldName2, join.fieldName2);
    }

    /**
     * Hashes exactly the four fields that equals compares, so equal joins always share a hash
     * code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(tableAlias1, fieldName1, tableAlias2, fieldName2);
    }

    /**
     * Leaves edgeSource and edgeTarget out of the text.
     */
    @Override
    public String toString() {
        return "Join{" +
                "tableAlias1='" + tableAlias1 + '\'' +
                ", fieldName1='" + fieldName1 + '\'' +
                ", tableAlias2='" + tableAlias2 + '\'' +
                ", fieldName2='" + fieldName2 + '\'' +
                ", type=" + type +
                ", joinQuery='" + joinQuery + '\'' +
                '}';
    }
}
