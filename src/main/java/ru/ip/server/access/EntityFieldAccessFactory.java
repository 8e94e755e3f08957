/*
 * Builds an EntityFieldAccess for a field and workflow step by reading the active fieldaccessmap
 * rows and turning each into an entry. A failed query never reaches the caller. It is logged
 * instead, and an access object with no entries is returned, which EntityFieldAccess reads as
 * visible, editable and optional.
 */
package ru.ip.server.access;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logging.Log;
import ru.ip.server.utils.ExceptionUtils;
import ru.ip.server.utils.QueryUtils;

public class EntityFieldAccessFactory {

    private static final Log log = Log.getLogger(EntityFieldAccessFactory.class);
    /**
     * Rows are matched on both the field and the step, and only active rows count.
     */
    private static final String FIELD_ACCESS_QUERY = "entityFieldId=:_ef_id and workflowStepId=:_wf_step_id and isActive=1";

    private EntityFieldAccessFactory() {
    }

    public static EntityFieldAccess getFieldAccess(final Integer entityFieldId, final Integer workflowStepId) {
        try {
            List<EntityDTO> fieldAccessMaps = QueryUtils.select().from("fieldaccessmap")
                    .where(FIELD_ACCESS_QUERY)
                    .bind("_ef_id", entityFieldId)
                    .bind("_wf_step_id", workflowStepId)
                    .getRecordList();

            // Missing flag values become false, so a row with null columns counts as not hidden,
            // not read-only and not required.
            List<EntityFieldAccessEntry> entryList = fieldAccessMaps.stream().map(fAccess -> new EntityFieldAccessEntry(
                    entityFieldId,
                    workflowStepId,
                    fAccess.getAsBooleanNullSub("isHidden", false),
                    fAccess.getAsBooleanNullSub("isReadOnly", false),
                    fAccess.getAsBooleanNullSub("isRequired", false))).collect(Collectors.toList());

            return new EntityFieldAccess(entityFieldId, workflowStepId, entryList);
        } catch (Exception e) {
            log.error("Failed to get EntityFieldAccess for entityFieldId=" + entityFieldId + ", workflowStepId=" + workflowStepId + ": " + ExceptionUtils.getCauseMessage(e));
            return new EntityFieldAccess(entityFieldId, workflowStepId, new ArrayList<>());
        }
    }
}
