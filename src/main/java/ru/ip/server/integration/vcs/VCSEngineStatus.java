package ru.ip.server.integration.vcs;

/**
 * Status of an export to or an import from the repository (field STATUS of the record).
 */
public enum VCSEngineStatus {
    /** Выполняется */
    IN_PROGRESS,
    /** Успешно */
    SUCCESS,
    /** Часть объектов не обработана */
    PARTIAL,
    /** Ошибка */
    FAILED
}
