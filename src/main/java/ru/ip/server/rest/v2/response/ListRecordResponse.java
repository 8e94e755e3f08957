/*
 * List response for a display or entity: rows are kept as maps, either given directly or converted
 * from EntityDTOs, alongside filter metadata, grouping counts, group ordering, UI event rules and
 * a description. Unlike ListObjectResponse, the totals are set separately by the caller and are
 * never derived from contents.
 */
package ru.ip.server.rest.v2.response;

import java.util.List;
import java.util.Map;

import ru.ip.server.datasource.EntityDescription;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.logic.rule.RuleDto;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.rest.v2.Server2ClientConverter;
import ru.ip.server.rest.v2.meta.DisplayMetadata;
import ru.ip.server.rest.v2.meta.ListFilterMetadata;
import ru.ip.server.rest.v2.response.dto.ListAccessDTO;
import ru.ip.server.utils.RuleUtils;

public class ListRecordResponse extends CommonRecordResponse {
    List<Map<String, Object>> contents;
    private ListFilterMetadata filters;
    private Long total;
    private Long totalGroups;
    private Long totalExpanded;
    private List<GroupsCustomOrder> groupsCustomOrders;
    private Map<String, List<RuleDto>> eventRules;
    private String description;

    public ListRecordResponse() {
    }

    /**
     * Gets full cached metadata through the parent, then list-specific access and search-form
     * event rules keyed by display id.
     */
    public ListRecordResponse(DisplayDescription displayDescription) {
        super(displayDescription);
        this.access = new ListAccessDTO(displayDescription);
        this.eventRules = RuleUtils.getSearchFormUIEventRules(displayDescription.getDisplayId());
    }

    /**
     * Builds metadata straight from the entity description; access, event rules, origin display id
     * and metadata version stay null.
     */
    public ListRecordResponse(EntityDescription entityDescription) {
        metadata = new DisplayMetadata(entityDescription);
    }

    @SuppressWarnings("unused")
    public List<Map<String, Object>> getContents() {
        return contents;
    }

    @SuppressWarnings("unused")
    public void setContents(List<Map<String, Object>> contents) {
        this.contents = contents;
    }

    /**
     * Replaces contents with the client-side form of the entities, converted against the given
     * entity description.
     */
    public void setRecordList(List<EntityDTO> contents, EntityDescription entityDescription) {
        this.contents = Server2ClientConverter.toClientDTO(contents, entityDescription);
    }

    @SuppressWarnings("unused")
    public ListFilterMetadata getFilters() {
        return filters;
    }

    public void setFilters(ListFilterMetadata filters) {
        this.filters = filters;
    }

    @SuppressWarnings("unused")
    public Long getTotal() {
        return total;
    }

    /**
     * Set independently of contents, so it may count more rows than this page holds.
     */
    public void setTotal(Long total) {
        this.total = total;
    }

    @SuppressWarnings("unused")
    public Long getTotalGroups() {
        return totalGroups;
    }

    public void setTotalGroups(Long totalGroups) {
        this.totalGroups = totalGroups;
    }

    @SuppressWarnings("unused")
    public Long getTotalExpanded() {
        return totalExpanded;
    }

    public void setTotalExpanded(Long totalExpanded) {
        this.totalExpanded = totalExpanded;
    }

    @SuppressWarnings("unused")
    public List<GroupsCustomOrder> getGroupsCustomOrders() {
        return groupsCustomOrders;
    }

    public void setGroupCustomOrders(List<GroupsCustomOrder> groupsCustomOrders) {
        this.groupsCustomOrders = groupsCustomOrders;
    }
    /**
     * Overwrites any rules loaded by the display-based constructor.
     */
    public void setEventRules(Map<String, List<RuleDto>> eventRules) {
        this.eventRules = eventRules;
    }

    public Map<String, List<RuleDto>> getEventRules() {
        return eventRules;
    }

    @SuppressWarnings("unused")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
