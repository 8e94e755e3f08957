package ru.ip.server.utils;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.presentation.SearchField;

public class SearchFieldUtils {

    private SearchFieldUtils() {
    }

    /**
     * Создает SearchField для указанного поля и отображения. Если он же был создан ранее, то дубль заведен не будет.
     * @param displaySettingsId id отображения
     * @param fieldName имя поля
     * @param displayName Отображаемые имя
     * @param fieldFormatId Формат поля
     */
    public static void createSearchField(Integer displaySettingsId, String fieldName, String displayName, Integer fieldFormatId) {
        // Экранируем кавычки, чтобы имя поля не ломало SQL-условие
        String safeFieldName = fieldName == null ? null : fieldName.replace("'", "''");
        // If the same display already has this field name, nothing is inserted, so repeated calls
        // never create a duplicate.
        if (QueryUtils.isExist("DisplaySearchField", "displaySettingsId=" + displaySettingsId + " and fieldName='" + safeFieldName + "'")) {
            return;
        }
        EntityDTO searchField = new EntityDTO("DisplaySearchField");
        searchField.set("displaySettingsId", displaySettingsId);
        // The raw name is stored. Doubled quotes are only for the lookup, e.g. a'b is matched as
        // 'a''b'.
        searchField.set("fieldName", fieldName);
        searchField.set("displayName", displayName);
        searchField.set("fieldFormatId", fieldFormatId);
        // New fields are always required, single-valued and visible, and are placed at the default
        // sort order.
        searchField.set("isRequired", true);
        searchField.set("isArray", false);
        searchField.set("isVisible", true);
        searchField.set("sortOrder", SearchField.DEFAULT_SORT_ORDER);
        searchField.doInsert();
    }
}
