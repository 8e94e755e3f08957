package ru.ip.server.logic.forms2;

import ru.ip.server.entity.EntityDTO;

/**
 * A form of a display stored as JSON in its form definition: the details, list and search forms.
 * Widgets are placed on a grid MAX_COL_NUMBER columns wide.
 */
public interface DisplayFormInterface {

    int MAX_COL_NUMBER = 12;

    void addField(EntityDTO eField);

    void removeField(String fieldName);

    Boolean hasField(String fieldName);

    String toJson();

    /**
     * Brings the form in line with the current field rows, keeping the layout of the fields that
     * stay.
     */
    void refreshFields(Integer id);

    /**
     * Adds the active visible fields that are missing and removes the others.
     */
    void resetFields(Integer id);
}
