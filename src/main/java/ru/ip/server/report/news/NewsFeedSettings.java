/*
 * Holds one entity type's news feed configuration: the entity type id, the field names to track, a
 * title field and a color code. It turns that configuration into SQL condition strings. The
 * EntityDTO constructor reads all four values from a record, while the three-argument constructor
 * leaves colorCode null. The query methods build their conditions through SQLUtils, and those that
 * collect several parts join them with " AND ", so an empty parts list gives an empty string.
 */
package ru.ip.server.report.news;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.common.SystemDataType;
import ru.ip.server.database.sql.SQLUtils;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;

public class NewsFeedSettings {
    private final Integer entityTypeId;
    private final List<String> fieldNames;
    private final String titleFieldName;
    /**
     * Not final because only the EntityDTO constructor assigns it; the three-argument constructor
     * leaves it null.
     */
    private String colorCode;

    public NewsFeedSettings(Integer entityTypeId, List<String> fieldNames, String titleFieldName) {
        this.entityTypeId = entityTypeId;
        this.fieldNames = fieldNames;
        this.titleFieldName = titleFieldName;
    }

    public NewsFeedSettings(EntityDTO entityDTO) {
        entityTypeId = entityDTO.getAsInteger("entityTypeId");
        fieldNames = entityDTO.getStringArray("fieldNames");
        titleFieldName = entityDTO.getAsString("TITLEFIELDNAME");
        colorCode = entityDTO.getAsString("colorCode");
    }

    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public String getTitleFieldName() {
        return titleFieldName;
    }

    public String getColorCode() {
        return colorCode;
    }

    /**
     * The caller names both columns, and a null column name drops that condition. The IN part also
     * needs a non-empty fieldNames list. With entityTypeIdField "et" and fieldFieldName null, only
     * the equality on "et" is returned; with both names null the result is "".
     */
    public String getQuery(String entityTypeIdField, String fieldFieldName) {
        List<String> queryParts = new ArrayList<>();
        if (entityTypeIdField != null) {
            queryParts.add(SQLUtils.equal(entityTypeIdField, SystemDataType.INTEGER, entityTypeId));
        }
        if (fieldFieldName != null && (fieldNames != null && !fieldNames.isEmpty())) {
            queryParts.add(SQLUtils.in(fieldFieldName, SystemDataType.STRING, fieldNames));
        }
        return StringUtils.join(queryParts, " AND ");
    }

    public String getCommentQuery() {
        return SQLUtils.equal(
                "entityTypeId",
                SystemDataType.INTEGER,
                entityTypeId
        );
    }

    /**
     * Uses the fixed columns entityTypeId and fieldName. The equality is always present, and the
     * IN part is added only when CommonUtils.isEmpty reports fieldNames as non-empty.
     */
    public String getHistoryQuery() {
        List<String> queryParts = new ArrayList<>();
        queryParts.add(SQLUtils.equal("entityTypeId", SystemDataType.INTEGER, entityTypeId));
        if (!CommonUtils.isEmpty(fieldNames)) {
            queryParts.add(SQLUtils.in("fieldName", SystemDataType.STRING, fieldNames));
        }
        return StringUtils.join(queryParts, " AND ");
    }

    public String getJoinedNewsQuery() {
        // Works on a copy so that appending "comment" leaves the settings' own list untouched, and
        // a null list still yields a list holding "comment".
        List<String> extendedFieldNames = fieldNames == null ? new ArrayList<>() : new ArrayList<>(fieldNames);
        extendedFieldNames.add("comment");
        String query = "news.entitytype_id=" + entityTypeId;

        // Values are lowercased and compared with lower(news.field_name), so matching ignores
        // case. Example: entity type 5 with [Status] gives "news.entitytype_id=5 and " plus an IN
        // over status and comment. With no field names there is no field filter at all, and
        // "comment" is not applied either.
        if (!CommonUtils.isEmpty(fieldNames)) {
            query += " and " + SQLUtils.in("lower(news.field_name)", SystemDataType.STRING, extendedFieldNames.stream().map(CommonUtils::toLowerCase).collect(Collectors.toList()));
        }
        return query;
    }
}
