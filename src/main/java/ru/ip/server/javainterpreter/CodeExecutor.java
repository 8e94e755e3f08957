package ru.ip.server.javainterpreter;

import java.util.List;
import java.util.Map;

/**
 * Класс исполнения кода по ServerDTO
 */
public interface CodeExecutor {

    /**
     * Процедура вычисления сценариев, где используются переменные сессии
     *
     * @param scriptCode Исполняемый скрипт
     * @param setParams  Параметры, передаваемые в скрипт
     * @param getParams  Параметры, получаемые из скрипта
     */
    Map<String, Object> evalCode(String scriptCode, Map<String, Object> setParams, List<String> getParams);

    /**
     * Процедура вычисления сценариев
     *
     * @param scriptCode Исполняемый скрипт
     * @param setParams  Параметры, передаваемые в скрипт
     */
    void evalCode(String scriptCode, Map<String, Object> setParams);

    /**
     * Процедура вычисления условий, используется для workflow и ролей
     *
     * @param conditionCode Исполняемое условие
     * @param setParams     Параметры, передаваемые в скрипт
     * @return Итог вычисления выражения
     */
    Boolean evalCondition(String conditionCode, Map<String, Object> setParams);

    /**
     * Процедура вычисления переменных запроса
     *
     * @param query     Исходный запрос
     * @param setParams Параметры, передаваемые в скрипт
     * @return Запрос с вычисленными переменными
     */
    String resolveQueryVars(String query, Map<String, Object> setParams);
}
