package ru.ip.server.support;

import java.util.Collections;
import java.util.Set;

import ru.ip.server.utils.CommonUtils;

/**
 * Системные таблицы-исключения: их имя, занятое системой, рабочее пространство может завести у
 * себя, а поля таких таблиц получают собственные столбцы, как поля системных таблиц.
 */
public final class ExceptionalTableUtils {

    /**
     * Names in the system case. The first commit names no such table, so the set is empty and
     * every system name stays reserved.
     */
    private static final Set<String> SYSTEM_EXCEPTIONAL_TABLE_NAMES = Collections.emptySet();

    private ExceptionalTableUtils() {
    }

    public static boolean isSystemExceptionalTableName(String tableName) {
        return tableName != null && SYSTEM_EXCEPTIONAL_TABLE_NAMES.contains(CommonUtils.toSystemCase(tableName));
    }
}
