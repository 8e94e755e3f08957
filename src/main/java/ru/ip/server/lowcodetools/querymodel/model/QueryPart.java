/*
 * Plain Jackson bean for one SELECT of a query model: its source type, tables, selected fields,
 * joins, WHERE and HAVING conditions, grouping and ordering. The list fields start as empty
 * ArrayLists, so a new object or JSON without those keys gives empty lists rather than null.
 * Unknown JSON keys are ignored.
 */
package ru.ip.server.lowcodetools.querymodel.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Одна часть (один SELECT) модели запроса.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryPart {

    private SourceType sourceType;
    private List<Table> tables = new ArrayList<>();
    private List<SelectField> selectFields = new ArrayList<>();
    private List<Join> joins = new ArrayList<>();
    /**
     * where and having have no default, so they stay null until set.
     */
    private Where where;
    private List<GroupBy> groupBy = new ArrayList<>();
    private Where having;
    private List<OrderBy> orderBy = new ArrayList<>();

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public List<Table> getTables() {
        return tables;
    }

    public void setTables(List<Table> tables) {
        this.tables = tables;
    }

    public List<SelectField> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<SelectField> selectFields) {
        this.selectFields = selectFields;
    }

    public List<Join> getJoins() {
        return joins;
    }

    public void setJoins(List<Join> joins) {
        // Only joins guards against null: an explicit null becomes an empty list. The other list
        // setters store null as given, and their getters then return null.
        this.joins = joins == null ? new ArrayList<>() : joins;
    }

    public Where getWhere() {
        return where;
    }

    public void setWhere(Where where) {
        this.where = where;
    }

    public List<GroupBy> getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(List<GroupBy> groupBy) {
        this.groupBy = groupBy;
    }

    public Where getHaving() {
        return having;
    }

    public void setHaving(Where having) {
        this.having = having;
    }

    public List<OrderBy> getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(List<OrderBy> orderBy) {
        this.orderBy = orderBy;
    }

    @Override
    public String toString() {
        // Relies on each field's own toString; for example, tables prints as [Table{name='x',
        // alias='t'}].
        return "QueryPart{sourceType=" + sourceType + ", tables=" + tables + ", selectFields=" + selectFields +
                ", joins=" + joins + ", where=" + where + ", groupBy=" + groupBy + ", having=" + having + ", orderBy=" + orderBy + '}';
    }
}
