/*
 * Rejects direct export or import for the two array tables in FORBIDDEN_TABLE_NAMES. Both the list
 * and the checked name pass through CommonUtils.toSystemCase, so they are compared in the same
 * case.
 */
package ru.ip.server.support.transport;

import java.util.Arrays;
import java.util.List;

import ru.ip.server.exception.ValidationException;
import ru.ip.server.utils.CommonUtils;

public class ExportImportUtils {

    public static final List<String> FORBIDDEN_TABLE_NAMES = Arrays.asList(
            CommonUtils.toSystemCase("stringarray"),
            CommonUtils.toSystemCase("integerarray")
    );

    private ExportImportUtils() {

    }

    /**
     * Throws ValidationException for a forbidden name; any other name returns normally.
     */
    public static void checkUnsupportedTableName(String tableName) {
        if (FORBIDDEN_TABLE_NAMES.contains(CommonUtils.toSystemCase(tableName))) {
            throw new ValidationException(
                    "Прямой экспорт/импорт записей в табилцу " + tableName
                    + " не поддерживается");
        }
    }
}
