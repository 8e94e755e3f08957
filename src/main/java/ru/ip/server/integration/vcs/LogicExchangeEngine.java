package ru.ip.server.integration.vcs;

import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.reconciliation.MergeEngine;
import ru.ip.server.integration.reconciliation.MergeType;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.QueryUtils;

/**
 * Form of a logic object (one record of a metadata table) in the repository: one JSON file per
 * record, named by its short name (or its id when it has none), in a folder named by its table.
 */
public class LogicExchangeEngine {

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private LogicExchangeEngine() {}

    public static String getFileName(EntityDTO entity) {
        String name = CommonUtils.isEmpty(entity.getShortName()) ? String.valueOf(entity.getKeyValue()) : entity.getShortName();
        return name.replaceAll("(?U)[^\\w.-]", "_") + ".json";
    }

    /**
     * The record's fields, sorted by name so that unchanged records give unchanged files.
     */
    public static String toJson(EntityDTO entity) throws JsonProcessingException {
        return MAPPER.writeValueAsString(new TreeMap<>(entity.getFieldList()));
    }

    /**
     * Saves a record read from the repository: the record with the same short name (else the same
     * id) is overwritten, otherwise a new record is inserted.
     */
    public static EntityDTO importRecord(String tableName, String json) throws JsonProcessingException {
        EntityDescription eDescription = CacheManager.getInstance().getEntityDescription(tableName);
        Map<String, Object> fields = MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
        EntityDTO entity = new EntityDTO(eDescription, fields);
        EntityDTO savedEntity = CommonUtils.isEmpty(entity.getShortName())
                ? QueryUtils.getRecordById(eDescription.getEntityTypeId(), entity.getKeyValue())
                : QueryUtils.getRecordByShortName(eDescription, entity.getShortName());
        if (savedEntity == null) {
            entity.doInsert();
            return entity;
        }
        // The stored update time stays, so the stale-copy check of doUpdate passes.
        Object updatedTime = savedEntity.get(FieldNameConstants.UPDATED_TIME);
        EntityDTO merged = MergeEngine.mergeEntity(savedEntity, entity, MergeType.OVERWRITE);
        merged.set(FieldNameConstants.UPDATED_TIME, updatedTime);
        merged.doUpdate();
        return merged;
    }
}
