package ru.ip.server.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.ip.server.security.LicenseManager;
import ru.ip.server.security.LicenseName;

/**
 * Утилиты для работы с лицензиями
 */
public class LicenseUtils {

    private LicenseUtils() {
    }

    /**
     * Возвращает мапу всех проверок лицензий по форме:
     * Ключ - имя модуля
     * Значение - мапа с ключами total(всего сотрудников по лицензии) active (сколько из них были активны)
     *
     * @return мапа со значениями
     */
    public static Map<String, Map<String, Integer>> getConsumptionReport() {
        return LicenseManager.getConsumptionReport();
    }

    /**
     * Возвращает отчет о потреблении в виде sql запроса для представления его в таблице
     * TODO придумать другой способ возврата отчета
     *
     * @return sql строка
     */
    public static String getConsumptionReportSql() {
        List<String> unionParts = new ArrayList<>();
        // One SELECT per module. For example, module A with active 3 and total 10 gives "select
        // 'A' as module_name, 3 as active_count, 10 as total_count". The parts are joined with
        // UNION ALL.
        getConsumptionReport().forEach((moduleName, cMap) -> unionParts.add("select '" + moduleName
                + "' as module_name, " + cMap.get("active") + " as active_count, " + cMap.get("total") +
                " as total_count"));
        return CommonUtils.join(unionParts, "\n union all \n");
    }

    /**
     * Возвращает список лицензий используемых приложением
     *
     * @return мапа с ключами лицензий и их значениями
     */
    public static Map<LicenseName, Integer> getModules() {
        return LicenseManager.getLicenseCountMap();
    }

    /**
     * Возвращает суммарный максимально возможный допустимый размер числа пользователей по всем лицензиям
     *
     * @return максимально возможное число пользователей
     */
    public static Integer getMaxUserCount() {
        // Starts at 0, so an empty license map yields 0. The Integer sum can overflow past
        // Integer.MAX_VALUE.
        return getModules().values().stream().reduce(0, Integer::sum);
    }
}
