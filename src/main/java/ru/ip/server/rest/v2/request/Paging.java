/*
 * Describes which rows to fetch: a start row and a row count, plus optional sort order, partition
 * fields with their aggregates, and grouping state. The fields have package access, so other
 * classes in this package can also read and write them without the accessors.
 */
package ru.ip.server.rest.v2.request;

import java.util.List;

import ru.ip.server.presentation.DisplayFieldAggregation;

public class Paging {
    Integer startRow;
    /**
     * Despite the parameter name finishRow in setCount, this holds a number of rows, not an end
     * index. For example, new Paging(20, 10) asks for 10 rows from startRow 20.
     */
    Integer count;  // in fact, count of rows
    List<PagingOrder> orderBy;
    List<String> partitionBy;
    List<DisplayFieldAggregation> partitionByAggregates;

    PagingGroups grouping;

    public Paging() {
    }

    public Paging(Integer startRow, Integer rowsCount) {
        this.startRow = startRow;
        this.count = rowsCount;
    }

    public Integer getStartRow() {
        return startRow;
    }

    public void setStartRow(Integer startRow) {
        this.startRow = startRow;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer finishRow) {
        this.count = finishRow;
    }

    public List<PagingOrder> getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(List<PagingOrder> orderByFields) {
        this.orderBy = orderByFields;
    }

    public List<String> getPartitionBy() {
        return partitionBy;
    }

    public void setPartitionBy(List<String> partitionBy) {
        this.partitionBy = partitionBy;
    }

    public List<DisplayFieldAggregation> getPartitionByAggregates() {
        return partitionByAggregates;
    }

    public void setPartitionByAggregates(List<DisplayFieldAggregation> partitionByAggregates) {
        this.partitionByAggregates = partitionByAggregates;
    }

    public PagingGroups getGrouping() {
        return grouping;
    }

    public void setGrouping(PagingGroups grouping) {
        this.grouping = grouping;
    }

    /**
     * Leaves out grouping, so two Paging objects that differ only in grouping print the same text.
     */
    @Override
    public String toString() {
        return "Paging [startRow=" + startRow + ", count=" + count + ", orderBy=" + orderBy + ", partitionBy="
                + partitionBy + ", partitionByAggregates=" + partitionByAggregates + "]";
    }

}
