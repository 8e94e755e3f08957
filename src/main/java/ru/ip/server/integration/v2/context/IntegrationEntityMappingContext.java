/*
 * Maps one source element at a time into an entity record and sorts the result into one of these
 * outcomes: skipped, unchanged, created, updated or failed. It then writes the record directly or
 * queues it for a batch write, and runs ordered scripts before and after it. Counters for each
 * outcome and a list of log lines live on the context and are never reset. Each script runs with
 * its own context, and those counters and logs are folded into this one after the script finishes.
 * Conversion goes to IntegrationConverter, which is given this context.
 */
package ru.ip.server.integration.v2.context;

import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.v2.IntegrationConverter;
import ru.ip.server.integration.v2.elements.Element;
import ru.ip.server.integration.v2.mapping.IntegrationEntityMapping;
import ru.ip.server.integration.v2.script.IntegrationLogTypes;
import ru.ip.server.integration.v2.script.IntegrationMappingLogDecorator;
import ru.ip.server.integration.v2.script.IntegrationMappingScript;
import ru.ip.server.integration.v2.script.IntegrationMappingScriptInterface;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.ContextUtils;

public class IntegrationEntityMappingContext {

    /**
     * sourceDataCount grows on every processData call, skipped ones included. Example: three
     * elements, one skipped by the data condition, one unchanged and one failing give source 3,
     * passed 1, not updated 1, errors 1. Abstract mappings raise only the source count.
     */
    private int sourceDataCount = 0;
    private int createdRecordsCount = 0;
    private int updatedRecordsCount = 0;
    private int notUpdatedRecordsCount = 0;
    private int passedRecordsCount = 0;
    private int withErrorsRecordsCount = 0;

    /**
     * Log lines in the order they were added; getFieldLogs returns this same list, not a copy.
     */
    private final List<String> fieldLogs = new LinkedList<>();

    /**
     * Returns the mapped record for abstract, unchanged, created and updated cases, and empty for
     * skipped or failed ones. The two lists are filled only when useBatchWrite is true.
     */
    public Optional<EntityDTO> processData(Element element, IntegrationEntityMapping entityMapping,
                                           EntityDTO parentRecord, Map<String, Object> contextVariables,
                                           List<IntegrationMappingScript> beforeIntegrationMappingScripts,
                                           List<IntegrationMappingScript> afterIntegrationMappingScripts,
                                           List<EntityDTO> updateEntities,
                                           List<EntityDTO> insertEntities,
                                           Boolean useBatchWrite) {
        sourceDataCount++;
        // Checked on the raw element before any mapping and outside the try, so an exception here
        // reaches the caller instead of being counted as an error.
        if (entityMapping.getDataSkipCondition(element)) {
            passedRecordsCount++;
            return Optional.empty();
        }

        // An abstract mapping is mapped but never stored or counted as created or updated. Its
        // before and after scripts run back to back, also outside the try.
        if (Boolean.TRUE.equals(entityMapping.getAbstract())) {
            EntityDTO mappedEntity = mapElement(element, parentRecord, entityMapping);
            callCoupledIntegrationMappingScripts(mappedEntity, contextVariables, beforeIntegrationMappingScripts);
            callCoupledIntegrationMappingScripts(mappedEntity, contextVariables, afterIntegrationMappingScripts);
            return Optional.of(mappedEntity);
        } else {
            try {
                // The key is the newly mapped record and the value is the stored record it
                // corresponds to, if one was found.
                Pair<EntityDTO, Optional<EntityDTO>> pair = mapElementWithOldRecord(element, parentRecord, entityMapping);

                // The record skip condition sees the element, the new record, the old one or null,
                // and the parent.
                if (entityMapping.getRecordSkipCondition(element, pair.getKey(), pair.getValue().orElse(null), parentRecord)) {
                    passedRecordsCount++;
                    return Optional.empty();
                }

                callCoupledIntegrationMappingScripts(pair.getKey(), contextVariables, beforeIntegrationMappingScripts);
                // Unchanged only when an old record exists and equals the new one; nothing is
                // written.
                if (pair.getValue().isPresent() && pair.getKey().isEquals(pair.getValue().get())) {
                    notUpdatedRecordsCount++;
                } else {
                    // An empty key value means the record has no stored id yet, so it is inserted;
                    // otherwise it is updated.
                    if (Boolean.TRUE.equals(CommonUtils.isEmpty(pair.getKey().getKeyValue()))) {
                        if (useBatchWrite) {
                            insertEntities.add(pair.getKey());
                        } else {
                            insertIntegrationEntity(pair.getKey());
                        }
                        createdRecordsCount++;
                        // The created branch runs its after scripts here and returns early, so the
                        // shared call below covers only unchanged and updated records.
                        callCoupledIntegrationMappingScripts(pair.getKey(), contextVariables, afterIntegrationMappingScripts);
                        return Optional.of(pair.getKey());
                    } else {
                        if (useBatchWrite) {
                            updateEntities.add(pair.getKey());
                        } else {
                            updateIntegrationEntity(pair.getKey());
                        }
                        updatedRecordsCount++;
                    }
                }
                callCoupledIntegrationMappingScripts(pair.getKey(), contextVariables, afterIntegrationMappingScripts);
                return Optional.ofNullable(pair.getKey());
            } catch (Exception e) {
                addLog(String.format("Ошибка при обработке данных из интеграции с порядковым номером '%d' из интеграции : %s",
                        element.getOrder(), e.getMessage()), IntegrationLogTypes.WARNING);
                withErrorsRecordsCount++;
                return Optional.empty();
            }
        }
    }

    public int getCreatedRecordsCount() {
        return createdRecordsCount;
    }

    public int getUpdatedRecordsCount() {
        return updatedRecordsCount;
    }

    public int getNotUpdatedRecordsCount() {
        return notUpdatedRecordsCount;
    }

    public int getPassedRecordsCount() {
        return passedRecordsCount;
    }

    public int getSourceDataCount() {
        return sourceDataCount;
    }

    public int getWithErrorsRecordsCount() {
        return withErrorsRecordsCount;
    }

    public List<String> getFieldLogs() {
        return fieldLogs;
    }

    public void addLog(String message, IntegrationLogTypes logType) {
        IntegrationMappingScriptInterface.addLog(message, logType, fieldLogs);
    }

    private void insertIntegrationEntity(EntityDTO entityDTO) {
        entityDTO.doInsert();
    }

    /**
     * Inserts go through insertIntegrationEntity, which does not fill these audit fields; only
     * updates do.
     */
    public void updateIntegrationEntity(EntityDTO entityDTO) {
        updateIntegrationEntityFields(entityDTO);
        entityDTO.doUpdate();
    }

    public void updateIntegrationEntityFields(EntityDTO entityDTO) {
        // setIfEmpty keeps values already present; each time field gets its own new Date, so the
        // two may differ slightly.
        entityDTO.setIfEmpty(FieldNameConstants.CREATED_BY_ID, ContextUtils.getCurrentUserId());
        entityDTO.setIfEmpty(FieldNameConstants.UPDATED_BY_ID, ContextUtils.getCurrentUserId());
        entityDTO.setIfEmpty(FieldNameConstants.CREATED_TIME, new Date());
        entityDTO.setIfEmpty(FieldNameConstants.UPDATED_TIME, new Date());
    }


    /**
     * Scripts run in ascending integration order, and the stable sort keeps list order for equal
     * values. Each is wrapped in a log decorator with the given record as parent. Example: a
     * script that reads four elements and creates two adds 4 to the source count and 2 to the
     * created count here.
     */
    private void callCoupledIntegrationMappingScripts(EntityDTO parentRecord, Map<String, Object> contextVariables,
                                                      List<IntegrationMappingScript> coupledIntegrationMappingScripts) {

        if (!coupledIntegrationMappingScripts.isEmpty()) {
            coupledIntegrationMappingScripts.stream()
                    .sorted(Comparator.comparingInt(IntegrationMappingScript::getIntegrationOrder))
                    .map(i -> new IntegrationMappingLogDecorator(i, parentRecord))
                    .forEachOrdered(i -> {
                        i.doIntegrationWithLog(contextVariables);
                        createdRecordsCount+=i.getContext().getCreatedRecordsCount();
                        updatedRecordsCount+=i.getContext().getUpdatedRecordsCount();
                        notUpdatedRecordsCount+=i.getContext().getNotUpdatedRecordsCount();
                        passedRecordsCount+=i.getContext().getPassedRecordsCount();
                        sourceDataCount+=i.getContext().getSourceDataCount();
                        withErrorsRecordsCount+=i.getContext().getWithErrorsRecordsCount();
                        fieldLogs.addAll(i.getContext().getFieldLogs());
                    });
        }
    }

    public EntityDTO mapElement(Element element,
                                EntityDTO parentRecord,
                                IntegrationEntityMapping entityMapping) {
        // Passes this context on, so the converter can log or count into it.
        return IntegrationConverter.toEntityDTO(element, parentRecord, entityMapping, this);
    }

    public Pair<EntityDTO, Optional<EntityDTO>> mapElementWithOldRecord(Element element,
                                                                        EntityDTO parentRecord,
                                                                        IntegrationEntityMapping entityMapping) {
        return IntegrationConverter.toEntityDTOWithOldRecord(element, parentRecord, entityMapping, this);
    }
}
