package ru.ip.server.rest.v2.request;

import java.util.List;
import java.util.Map;

/**
 * One group of a grouped list: the grouping field, the path of the parent groups' values, the
 * group values asked for, and whether the group's count and placeholder are shown.
 */
public class PagingGroup {
    private String fieldName;
    private Map<String, Object> path;
    private List<Object> values;
    private boolean showCount;
    private boolean showPlaceholder;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Map<String, Object> getPath() {
        return path;
    }

    public void setPath(Map<String, Object> path) {
        this.path = path;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    public boolean isShowCount() {
        return showCount;
    }

    public void setShowCount(boolean showCount) {
        this.showCount = showCount;
    }

    public boolean isShowPlaceholder() {
        return showPlaceholder;
    }

    public void setShowPlaceholder(boolean showPlaceholder) {
        this.showPlaceholder = showPlaceholder;
    }
}
