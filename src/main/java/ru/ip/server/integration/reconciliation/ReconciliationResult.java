package ru.ip.server.integration.reconciliation;

import ru.ip.server.entity.EntityDTO;

/**
 * Результат сверки загружаемой записи: код, найденная запись и способ слияния правила
 */
public class ReconciliationResult {

    private final ReconciliationResultCode resultCode;
    private final EntityDTO record;
    private final MergeType mergeType;

    public ReconciliationResult(ReconciliationResultCode resultCode, EntityDTO record, MergeType mergeType) {
        this.resultCode = resultCode;
        this.record = record;
        this.mergeType = mergeType;
    }

    public ReconciliationResultCode getResultCode() {
        return resultCode;
    }

    /**
     * Найденная запись (только для RECORD_FOUND)
     */
    public EntityDTO getRecord() {
        return record;
    }

    public MergeType getMergeType() {
        return mergeType;
    }
}
