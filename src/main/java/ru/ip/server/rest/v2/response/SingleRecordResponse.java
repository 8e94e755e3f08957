/*
 * Response for one entity record shown through a display. Each constructor resolves a
 * DisplayDescription, then converts the entity to its client form and derives access, UI event
 * rules and per-field access from the display's entity type and the record itself.
 */
package ru.ip.server.rest.v2.response;

import java.util.List;
import java.util.Map;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.rule.RuleDto;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.meta.RecordMetadata;
import ru.ip.server.rest.v2.response.dto.SingleAccessDTO;
import ru.ip.server.utils.RuleUtils;

public class SingleRecordResponse extends SingleObjectResponse {

    Map<String, List<RuleDto>> eventRules;
    Map<String, Map<String, Object>> fieldAccess;

    public SingleRecordResponse(DisplayDescription displayDescription, EntityDTO entityDTO) {
        super(displayDescription);

        // The entity description used for conversion is looked up by the display's entity type id.
        this.setContents(Server2ClientConverter.toClientDTO(entityDTO, CacheManager.getInstance().getEntityDescription(displayDescription.getEntityTypeId())));
        this.access = new SingleAccessDTO(displayDescription, entityDTO);
        // Rules are keyed by entity type id here, whereas list responses key them by display id.
        this.eventRules = RuleUtils.getUIEventRules(displayDescription.getEntityTypeId());
        // Field access also depends on the record's workflow step, so records of one type can
        // differ.
        this.fieldAccess = RecordMetadata.getFieldAccess(displayDescription.getEntityTypeId(), entityDTO.getWorkflowStepId());
    }

    /**
     * Both secondary constructors only resolve the display through the cache, by view name or by
     * id, and delegate.
     */
    public SingleRecordResponse(String viewName, EntityDTO entityDTO) {
        this(CacheManager.getInstance().getDisplayDescription(viewName), entityDTO);
    }

    public SingleRecordResponse(Integer displayId, EntityDTO entityDTO) {
        this(CacheManager.getInstance().getDisplayDescription(displayId), entityDTO);
    }

    @SuppressWarnings("unused")
    public Map<String, List<RuleDto>> getEventRules() {
        return eventRules;
    }

    @SuppressWarnings("unused")
    public Map<String, Map<String, Object>> getFieldAccess() {
        return fieldAccess;
    }
}
