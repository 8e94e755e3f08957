/*
 * Describes a request for display rows: the fields to select, a filter, paging, the parent table
 * and fields, affected records and further options, on top of the inherited display search fields.
 * Most members are plain accessors. setAddlQueryPart is the exception: it adds each new query
 * fragment to the stored value instead of overwriting it.
 */
package ru.ip.server.rest.v2.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import ru.ip.server.security.AffectedRecord;
import ru.ip.server.utils.CommonUtils;

public class DisplayDataRequest extends DisplayBasedRequest {
    private List<String> selectFields;
    private Map<String, Object> filter;
    private Object hierarchyFieldValue;
    private Paging paging;
    private String parentTableName;
    private Map<String, Object> parentFields;
    /**
     * With READ_ONLY access, Jackson writes this field into output but ignores it when reading a
     * request body, so a client cannot set it. In this class only setAddlQueryPart writes it.
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private String addlQueryPart;
    private List<AffectedRecord> affectedRecords;
    private Integer recordOrderKey;
    /**
     * Starts as false, so an omitted value reads as false rather than null.
     */
    private Boolean contentsOnly = false;
    private String excludedIds;
    private Integer defaultListSize;

    public Integer getDefaultListSize() {
        return defaultListSize;
    }

    public void setDefaultListSize(Integer defaultListSize) {
        this.defaultListSize = defaultListSize;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public Map<String, Object> getFilter() {
        return filter;
    }

    public void setFilter(Map<String, Object> filterFields) {
        this.filter = filterFields;
    }

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging paging) {
        this.paging = paging;
    }

    public Object getHierarchyFieldValue() {
        return hierarchyFieldValue;
    }

    public void setHierarchyFieldValue(Object hierarchyFieldValue) {
        this.hierarchyFieldValue = hierarchyFieldValue;
    }

    public Map<String, Object> getParentFields() {
        return parentFields;
    }

    public String getParentTableName() {
        return parentTableName;
    }

    public void setParentTableName(String parentTableName) {
        this.parentTableName = parentTableName;
    }

    public void setParentFields(Map<String, Object> parentFields) {
        this.parentFields = parentFields;
    }

    /**
     * Stays null until setAddlQueryPart first receives a non-empty part.
     */
    public String getAddlQueryPart() {
        return addlQueryPart;
    }

    /**
     * Appends rather than replaces. An empty incoming part is ignored, the first non-empty part is
     * stored as is, and each later one is joined with " AND ". For example, passing "a = 1", then
     * "", then "b = 2" leaves "a = 1 AND b = 2". As a result, this setter cannot clear or shorten
     * the value.
     */
    public void setAddlQueryPart(String addlQueryPart) {
        if (Boolean.TRUE.equals(CommonUtils.isEmpty(addlQueryPart))) {
            return;
        }
        if (Boolean.TRUE.equals(CommonUtils.isEmpty(this.addlQueryPart))) {
            this.addlQueryPart = addlQueryPart;
        } else {
            this.addlQueryPart += " AND " + addlQueryPart;
        }

    }

    public List<AffectedRecord> getAffectedRecords() {
        return affectedRecords;
    }

    public void setAffectedRecords(List<AffectedRecord> affectedRecords) {
        this.affectedRecords = affectedRecords;
    }

    public Integer getRecordOrderKey() {
        return recordOrderKey;
    }

    public void setRecordOrderKey(Integer recordOrderKey) {
        this.recordOrderKey = recordOrderKey;
    }

    public Boolean isContentsOnly() {
        return contentsOnly;
    }

    public void setContentsOnly(Boolean contentsOnly) {
        this.contentsOnly = contentsOnly;
    }

    public String getExcludedIds() {
        return excludedIds;
    }

    public void setExcludedIds(String excludedIds) {
        this.excludedIds = excludedIds;
    }

    /**
     * Omits contentsOnly, excludedIds and defaultListSize. Neither DisplayBasedRequest nor
     * DefaultRequest overrides toString, so the super call adds Object's class name and hash code
     * after the closing brace.
     */
    @Override
    public String toString() {
        return "DisplayDataRequest{" +
                "selectFields=" + selectFields +
                ", filter=" + filter +
                ", hierarchyFieldValue=" + hierarchyFieldValue +
                ", paging=" + paging +
                ", parentTableName='" + parentTableName + '\'' +
                ", parentFields=" + parentFields +
                ", addlQueryPart='" + addlQueryPart + '\'' +
                ", affectedRecords=" + affectedRecords +
                ", recordOrderKey=" + recordOrderKey +
                "} " + super.toString();
    }
}
