package ru.ip.server.rest.v2.response;

import java.util.List;

/**
 * The order of the group values of one grouping field, as the list's sorting gives it.
 */
public class GroupsCustomOrder {
    private final String fieldName;
    private final List<String> names;

    public GroupsCustomOrder(String fieldName, List<String> names) {
        this.fieldName = fieldName;
        this.names = names;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<String> getNames() {
        return names;
    }
}
