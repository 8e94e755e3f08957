package ru.ip.server.integration.reconciliation;

/**
 * Результат поиска записи для сверки
 */
public enum ReconciliationResultCode {
    /** Запись не найдена */
    RECORD_NOT_FOUND,
    /** Запись найдена */
    RECORD_FOUND,
    /** Найдено несколько записей */
    MULTIPLE_RECORDS_FOUND,
    /** правило сверки не найдено */
    RECONCILIATION_RULE_NOT_FOUND
}
