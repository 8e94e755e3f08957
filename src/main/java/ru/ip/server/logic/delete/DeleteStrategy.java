package ru.ip.server.logic.delete;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.EventType;
import ru.ip.server.utils.QueryUtils;

/**
 * What happens to the records that refer to a deleted record through a lookup field of another
 * entity type: STRICT (the default) deletes the record alone, CASCADE deletes the referring
 * records after the record is gone.
 */
public enum DeleteStrategy {
    STRICT,
    CASCADE;

    public static Optional<DeleteStrategy> fromString(String name) {
        return Arrays.stream(values()).filter(strategy -> strategy.name().equalsIgnoreCase(name)).findFirst();
    }

    /**
     * Runs before and after every delete; only CASCADE acts, after the delete.
     */
    public static void validateDeletingByEntityTypeStrategy(Integer eventId, EntityDTO record) {
        DeleteStrategy strategy = CacheManager.getInstance().getEntityDescription(record.getEntityTypeId()).getDeleteStrategy();
        if (CASCADE == strategy && EventType.AFTER_DELETE.equals(eventId)) {
            for (EntityDTO field : getReferencingFields(record)) {
                QueryUtils.select().from(field.getAsInteger("entityTypeId"))
                        .where(field.getAsString("fieldName") + "=:_ref_id").bind("_ref_id", record.getKeyValue())
                        .getRecordList().forEach(EntityDTO::doDelete);
            }
        }
    }

    /**
     * Active ENTITYFIELD rows whose field format looks up the record's table.
     */
    private static List<EntityDTO> getReferencingFields(EntityDTO record) {
        List<Integer> fieldFormatIds = QueryUtils.select().from(EntityNameConstants.FIELDFORMAT)
                .where("lower(lookupEntity)=lower(:_tbl)").bind("_tbl", record.getTableName()).getIds();
        if (fieldFormatIds.isEmpty()) {
            return Collections.emptyList();
        }
        return QueryUtils.select().from(EntityNameConstants.ENTITYFIELD).inInt("fieldFormatId", fieldFormatIds)
                .andWhere("isActive=1").getRecordList();
    }
}
