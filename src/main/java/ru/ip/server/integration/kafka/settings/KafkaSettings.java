/*
 * Common base for Kafka settings rows. It holds identity, workspace, table and sort order, plus
 * how message content is produced: either a type with calculation code, or a list of field names.
 * The record constructor fills everything from an EntityDTO. When field names are given, it
 * appends the table's key field and, if the table has one, its short-name field, both looked up
 * through CacheManager. Subclasses supply getOrderShift and getSettingsName, and getAbsoluteOrder
 * adds the shift to sortOrder.
 */
package ru.ip.server.integration.kafka.settings;

import java.util.List;

import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.integration.kafka.MessageCalculationType;
import ru.ip.server.utils.CommonUtils;

public abstract class KafkaSettings {
    /**
     * Passed to emptySub as the substitute for the row's sortOrder.
     */
    public static final Integer DEFAULT_SORT_ORDER = 1;

    private int id;
    private Integer workspaceId;
    private String tableName;
    private int sortOrder;
    private MessageCalculationType messageCalculationType;
    private String messageCalculation;
    private List<String> messageFields;

    KafkaSettings() {
    }

    /**
     * Leaves messageCalculationType, messageCalculation and messageFields null. The id is unboxed
     * into an int, so a null id throws NullPointerException.
     */
    KafkaSettings(Integer id, Integer workspaceId, String tableName, int sortOrder) {
        this.id = id;
        this.workspaceId = workspaceId;
        this.tableName = tableName;
        this.sortOrder = sortOrder;
    }

    KafkaSettings(EntityDTO settingsDTO) {
        id = settingsDTO.getId();
        workspaceId = settingsDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
        tableName = settingsDTO.getAsString("tableName");
        sortOrder = CommonUtils.emptySub(settingsDTO.getAsInteger("sortOrder"), DEFAULT_SORT_ORDER);
        // FIELDS is the substitute passed to emptySub for the parsed calculation type.
        messageCalculationType = CommonUtils.emptySub(
                MessageCalculationType.fromString(settingsDTO.getAsString("messageCalculationType")),
                MessageCalculationType.FIELDS);
        messageCalculation = settingsDTO.getAsString("messageCalculation");
        messageFields = settingsDTO.getStringArray("fieldNames");

        // The list from getStringArray must support add. For example, fieldNames [name, code]
        // becomes [name, code, key field], plus the short name if the table has that field. There
        // is no duplicate check, so a key field already listed appears twice.
        if (!CommonUtils.isEmpty(messageFields)) {
            // Uses the workspaceId and tableName read above, so those assignments must stay before
            // this lookup.
            EntityDescription entityDescription = CacheManager.getInstance().getEntityDescription(workspaceId, tableName);
            messageFields.add(entityDescription.getKeyFieldName());

            if (entityDescription.hasField(FieldNameConstants.SHORT_NAME)) {
                messageFields.add(FieldNameConstants.SHORT_NAME);
            }
        }
    }

    public Integer getId() {
        return id;
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    public String getTableName() {
        return tableName;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public MessageCalculationType getMessageCalculationType() {
        return messageCalculationType;
    }

    public List<String> getMessageFields() {
        return messageFields;
    }

    public String getMessageCalculation() {
        return messageCalculation;
    }

    /**
     * Looked up in CacheManager on each call rather than stored.
     */
    public Integer getEntityTypeId() {
        return CacheManager.getInstance().getEntityTypeId(workspaceId, tableName);
    }

    public abstract int getOrderShift();

    public abstract String getSettingsName();

    /**
     * Example: base settings with sortOrder 1 give 1 + 1 = 2, and linked settings with sortOrder 2
     * give 10,000 + 2 = 10002.
     */
    public Integer getAbsoluteOrder() {
        return getOrderShift() + sortOrder;
    }

    public boolean isEmpty() {
        // Settings without a workspace or a table count as empty. Subclasses may add conditions.
        return workspaceId == null || tableName == null;
    }
}
