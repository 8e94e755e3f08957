package ru.ip.server.rest.v2.xapi;

import java.util.List;

import ru.ip.server.rest.v2.request.Paging;

/**
 * Request for a table's records: fields to select, a where condition, an order and paging. Any of
 * them stays null when absent from the request.
 */
public class RecordListRequest {
    private List<String> selectFields;
    private String search;
    private String order;
    private Paging paging;

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging paging) {
        this.paging = paging;
    }
}
