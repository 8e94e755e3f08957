package ru.ip.server.rest.v2.service;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A catalog is loaded as a plain list. Every catalog display carries the search fields of
 * CatalogSearchFieldsEnum (DisplaySystemLogic adds the missing ones); their values reach the
 * display's filter query as its parameters, like any search field.
 */
public class CatalogDataService extends PlainListDataService {

    public enum CatalogSearchFieldsEnum {
        SEARCH_STRING("searchstring", "Строка поиска");

        private final String fieldName;
        private final String displayValue;

        CatalogSearchFieldsEnum(String fieldName, String displayValue) {
            this.fieldName = fieldName;
            this.displayValue = displayValue;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getDisplayValue() {
            return displayValue;
        }

        public static List<String> getCatalogSearchFieldNames() {
            return Arrays.stream(values()).map(CatalogSearchFieldsEnum::getFieldName).collect(Collectors.toList());
        }

        public static Optional<CatalogSearchFieldsEnum> fromString(String fieldName) {
            return Arrays.stream(values()).filter(value -> value.fieldName.equalsIgnoreCase(fieldName)).findFirst();
        }
    }
}
