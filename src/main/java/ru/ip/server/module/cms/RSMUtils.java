package ru.ip.server.module.cms;

/**
 * Идентификаторы узлов RSM-дерева: узел - это CI, заданный типом CI и id записи ("typeId_ciId").
 */
public class RSMUtils {

    private RSMUtils() {}

    public static String getRsmId(Integer ciTypeId, Integer ciId) {
        return ciTypeId + "_" + ciId;
    }
}
