/*
 * Builds the metadata for a list display from a DisplayDescription, layered on the fields that
 * DisplayMetadata fills. A few settings are copied in every mode: the create button label, the
 * grouping state, the Gantt create flag and the custom row count. Ordering, grouping, search form,
 * details, aggregation and column-settings flags are copied only in FULL mode. In FULL mode the
 * constructor also resolves the detail view name and the entity through CacheManager.
 * ProgressBarDisplayMetadata extends this class, and three setters let callers replace the
 * ordering, grouping and pinned columns after construction.
 */
package ru.ip.server.rest.v2.meta;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;
import ru.ip.server.presentation.DisplayFieldAggregation;
import ru.ip.server.presentation.DisplayHideColumnsButtons;
import ru.ip.server.rest.v2.request.GroupState;

public class ListDisplayMetadata extends DisplayMetadata {

	private String hierarchyField;
	private List<String> orderByFields;
	private List<String> groupByFields;
	private String searchFormDefinition;
	private String pinnedColumnDefinition;
	private Integer detailDisplayId;
	// View name by detailDisplayId selected
	private String detailDisplayName;
	private Integer detailWizardId;
	
	private String detailDisplayIdField;
	private String selectionType;
	private Boolean ganttCanCreateItem;

	private String aggregateFunction;
	private String aggregateFunctionArgumentField;
	private List<DisplayFieldAggregation> fieldAggregations;
	private String createModalButtonLabel;
	/**
	 * This default holds only for the no-argument constructor, because the main constructor always
	 * overwrites it.
	 */
	private GroupState defaultGroupingState = GroupState.EXPANDED_ALL;
	private List<DisplayHideColumnsButtons> hideColumnsButtons;
    
	/**
	 * Primitive flags, so outside FULL mode they stay false rather than null.
	 */
	private boolean disableColumnsSettings;
	private boolean disableGroupSettings;
	private boolean disableSortSettings;
	private boolean disableFilterSettings;
    
    /**
     * When the value is null, Jackson leaves this property out of the serialized JSON entirely.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer listCustomRowsNumber;

	
	/**
	 * Package-private, so it can only be called from this package. ProgressBarDisplayMetadata's
	 * no-argument constructor reaches it implicitly through super(). Every field except the
	 * grouping state stays at its default.
	 */
	ListDisplayMetadata() {
		
	}
	
	public ListDisplayMetadata(DisplayDescription dd, DisplayMetadataMode metadataMode) {
		
		super(dd, metadataMode);
		
		// These four values are copied whatever the metadata mode is, so they are present even in
		// reduced metadata.
		createModalButtonLabel = dd.getCreateModalButtonLabel();
		// The boolean collapse flag maps to a group state, for example: isDefaultCollapsed() true
		// gives COLLAPSED_ALL, and false gives EXPANDED_ALL.
		defaultGroupingState = dd.isDefaultCollapsed() ? GroupState.COLLAPSED_ALL : GroupState.EXPANDED_ALL;
		ganttCanCreateItem = dd.getGanttCanCreateItem();
		listCustomRowsNumber = dd.getListCustomRowsNumber();
		
		if ( metadataMode == DisplayMetadataMode.FULL ) {

			hierarchyField = dd.getHierarchyField();
			// The system ordering and grouping lists come from the description. They can be
			// swapped later through setOrderByFields and setGroupByFields.
			orderByFields = dd.getSystemOrderByFields();
			groupByFields = dd.getSystemGroupByFields();
			searchFormDefinition = dd.getSearchFormDefinitionTmp();
			pinnedColumnDefinition = dd.getPinnedColumnDefinition();
			detailDisplayId = dd.getDetailsDisplayId();
			// Only the selection type's name string is kept. This call needs getSelectionType() to
			// return a non-null value in FULL mode.
			selectionType = dd.getSelectionType().getName();
			aggregateFunction = dd.getAggregateFunction();
			aggregateFunctionArgumentField = dd.getAggregateFunctionArgumentField();
			fieldAggregations = dd.getFieldAggregations();
			detailWizardId = dd.getDetailsWizardId();
            detailDisplayIdField = dd.getDetailsDisplayIdField(); 
            hideColumnsButtons = dd.getHideColumnsButtons();
            disableColumnsSettings = dd.isDisableColumnsSettings();
            disableGroupSettings = dd.isDisableGroupSettings();
            disableSortSettings = dd.isDisableSortSettings();
            disableFilterSettings = dd.isDisableFilterSettings();

            // The detail display's view name is looked up in the cache only when a detail display
            // id is configured. Without an id, detailDisplayName stays null.
            if (detailDisplayId != null) {
                DisplayDescription detailsDisplayDescription = CacheManager.getInstance().getDisplayDescription(detailDisplayId);
                detailDisplayName = detailsDisplayDescription.getViewName();
            }
            
			// A display without an entity type id gets no entity set on the base metadata.
			if ( dd.getEntityTypeId() != null ) 
				setEntity(CacheManager.getInstance().getEntityDescription(dd.getEntityTypeId()), dd.getKeyField());
			
		}
	}


	public String getHierarchyField() {
		return hierarchyField;
	}


	public List<String> getGroupByFields() {
		return groupByFields;
	}

	public String getSearchFormDefinition() {
		return searchFormDefinition;
	}

	public String getPinnedColumnDefinition() {
		return pinnedColumnDefinition;
	}

	public Integer getDetailDisplayId() {
		return detailDisplayId;
	}

	public String getDetailDisplayName() {
        return detailDisplayName;
    }

	public Integer getDetailWizardId() {
		return detailWizardId;
	}	

	public String getDetailDisplayIdField() {
        return detailDisplayIdField;
    }
	   
	public List<String> getOrderByFields() {
		return orderByFields;
	}
	
	public String getSelectionType() {
		return selectionType;
	}


	public String getAggregateFunction() {
		return aggregateFunction;
	}


	public String getAggregateFunctionArgumentField() {
		return aggregateFunctionArgumentField;
	}

	public List<DisplayFieldAggregation> getFieldAggregations() {
		return fieldAggregations;
	}


	/**
	 * Replaces the list taken from the description, so serialized output reflects whatever was set
	 * last.
	 */
	public void setOrderByFields(List<String> orderByFields) {
		this.orderByFields = orderByFields;
	}


	public void setGroupByFields(List<String> groupByFields) {
		this.groupByFields = groupByFields;
	}


	public void setPinnedColumnDefinition(String pinnedColumnDefinition) {
		this.pinnedColumnDefinition = pinnedColumnDefinition;
	}

	
	public String getCreateModalButtonLabel() {
		return createModalButtonLabel;
	}



	public GroupState getDefaultGroupingState() {
		return defaultGroupingState;
	}

    
    public Integer getListCustomRowsNumber() {
        return listCustomRowsNumber;
    }
    
    public Boolean getGanttCanCreateItem() {
		return ganttCanCreateItem;
	}
    
    public List<DisplayHideColumnsButtons> getHideColumnsButtons() {
        return hideColumnsButtons;
    }
    
    public boolean isDisableColumnsSettings() {
        return disableColumnsSettings;
    }

    public boolean isDisableGroupSettings() {
        return disableGroupSettings;
    }

    public boolean isDisableSortSettings() {
        return disableSortSettings;
    }

    public boolean isDisableFilterSettings() {
        return disableFilterSettings;
    }
}
