/*
 * Builds one constraint from its stored record, taken by id through QueryUtils or from a ready
 * DTO, resolving the entity description from CacheManager and loading the active entry field names
 * in sortOrder. The other methods derive views from this state: the physical index name, a short
 * definition string, a Russian uniqueness message for users and the reconciliation and not-null
 * flags. The reconciliation flag counts only for UNIQUE constraints.
 */
package ru.ip.server.database.table;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.ip.server.EntityNameConstants;
import ru.ip.server.FieldNameConstants;
import ru.ip.server.cache.CacheManager;
import ru.ip.server.database.table.single.EntityField;
import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.utils.CommonUtils;
import ru.ip.server.utils.EntityConstraintUtils;
import ru.ip.server.utils.QueryUtils;

public class EntityConstraint {

    /**
     * Group 2 captures the entity type id and group 3 the constraint id, the two numbers that
     * INDEX_NAME_FORMAT fills in.
     */
    public static final Pattern INDEX_NAME_REGEX_PATTERN = Pattern.compile("(idx_et([0-9]+)_ec([0-9]+))");
    public static final String INDEX_NAME_FORMAT = "idx_et%d_ec%d";

    private Integer entityConstraintId;

    private EntityDescription entityDescription;

    private Boolean isActive;

    private ConstraintType constraintType;

    private List<String> fieldNames;

    private Boolean forReconciliation;
    private Boolean addCaseSensitiveIndex;

    private Integer workspaceId;

    public EntityConstraint(Integer entityConstraintId) {
        setContents(QueryUtils.getRecordById(EntityNameConstants.ENTITYCONSTRAINT, entityConstraintId));
    }

    public EntityConstraint(EntityDTO entityConstraintDTO) {
        setContents(entityConstraintDTO);
    }

    /**
     * An empty DTO, as judged by CommonUtils.isEmpty, is rejected before any field is set.
     */
    private void setContents(EntityDTO entityConstraintDTO) {
        if(CommonUtils.isEmpty(entityConstraintDTO)) {
            throw new IllegalArgumentException("entityConstraintDTO is null");
        }
        entityConstraintId = entityConstraintDTO.getKeyValue();
        entityDescription = CacheManager.getInstance().getEntityDescription(entityConstraintDTO.getAsInteger("entityTypeId"));
        constraintType = ConstraintType.fromString(entityConstraintDTO.getAsString("constraintType"));
        isActive = entityConstraintDTO.isActive();
        // A missing flag becomes false, so forReconciliation and isNotNull can unbox it without a
        // null check.
        forReconciliation = entityConstraintDTO.getAsBooleanNullSub("ISRECONSILIATIONUNIQUECONSTRAINT", false);
        // Must run after entityConstraintId is set, since the query binds it; entries with
        // isActive other than 1 are left out, and the list order follows sortOrder.
        fieldNames = QueryUtils.select("fieldName")
                .from(EntityNameConstants.ENTITYCONSTRAINTENTRY)
                .where("entityConstraintId=:_ec_id and isActive=1")
                .bind("_ec_id", entityConstraintId)
                .orderBy("sortOrder")
                .getStringList();
        // Also defaults to false when the record has no value.
        addCaseSensitiveIndex = entityConstraintDTO.getAsBooleanNullSub("addCaseSensitiveIndex", false);
        workspaceId = entityConstraintDTO.getAsInteger(FieldNameConstants.WORKSPACE_ID);
    }

    public Integer getEntityConstraintId() {
        return entityConstraintId;
    }

    public Integer getEntityTypeId() {
        return entityDescription.getEntityTypeId();
    }

    public Integer getWorkspaceId() {
        return workspaceId;
    }

    public String getTableName() {
        return entityDescription.getTableName();
    }

    public String getSqlTableName() {
        return entityDescription.getSqlTableMain();
    }

    public ConstraintType getConstraintType() {
        return constraintType;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public Integer getFieldCount() {
        return fieldNames.size();
    }

    public Boolean getAddCaseSensitiveIndex() {
        return addCaseSensitiveIndex;
    }

    public String getIndexName() {
        // For entity type 12 and constraint 7 the format gives idx_et12_ec7, which is then passed
        // through toSystemCase.
        return CommonUtils.toSystemCase(String.format(INDEX_NAME_FORMAT, getEntityTypeId(), entityConstraintId));
    }

    public Boolean isActive() {
        return isActive;
    }

    public String getShortName() {
        // For table orders with a UNIQUE constraint on a and b this gives orders:UNIQUE:a+b.
        return getTableName() + ":" + constraintType.getName() + ":" + StringUtils.join(fieldNames, "+");
    }

    public Boolean forReconciliation() {
        // The stored flag alone is not enough: PRIMARY and INDEX constraints report false even
        // when the record sets it.
        return forReconciliation && constraintType == ConstraintType.UNIQUE;
    }

    public String getDisplayDescription() {
        StringBuilder sb = new StringBuilder();
        // A field name with no EntityField in the description keeps its raw name instead of a
        // display name.
        List<String> displayNames = fieldNames.stream()
                .map(fn -> Optional.ofNullable(entityDescription.getEntityField(fn)).map(EntityField::getDisplayName).orElse(fn))
                .collect(Collectors.toList());
        // One field gets the single-field wording; any other count, zero included, takes the
        // combination wording with names joined by quotes and commas.
        if (displayNames.size() == 1) {
            sb.append("Значение поля '")
                    .append(displayNames.get(0))
                    .append("' должно быть уникальным ");
        } else {
            sb.append("Комбинация значения полей '")
                    .append(CommonUtils.join(displayNames, "', '"))
                    .append("' должна быть уникальной ");
        }
        sb.append(" для таблицы '").append(entityDescription.getDisplayName()).append("'");
        return sb.toString();
    }

    public boolean isNotNull() {
        // True only when the stored reconciliation flag is set and there is exactly one field;
        // unlike forReconciliation, the constraint type is not checked.
        return forReconciliation && CommonUtils.size(fieldNames) == 1;
    }

    @Override
    public String toString() {
        // The index definition part is built by EntityConstraintUtils from the entity short name,
        // type and fields.
        return "EntityConstraint [entityConstraintId=" + entityConstraintId + ", indexName=" + getIndexName()
                + ", indexDef=" + EntityConstraintUtils.getConstraintShortName(entityDescription.getShortName(), constraintType, fieldNames)
                + ", workspaceId=" + workspaceId + "]";
    }

}
