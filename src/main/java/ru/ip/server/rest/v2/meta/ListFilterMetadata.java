package ru.ip.server.rest.v2.meta;

import java.util.List;
import java.util.Map;

import ru.ip.server.rest.filters.QueryFilter;

/**
 * Filter metadata: the filter together with the display values of its fields
 *
 */
public class ListFilterMetadata {
	
	// Filter in the internal form 
	QueryFilter filter;

	// Display fields and values for this filter 
	Map<String,List<String>> displayValues;

	public QueryFilter getFilter() {
		return filter;
	}

	public void setFilter(QueryFilter filter) {
		this.filter = filter;
	}

	public Map<String, List<String>> getDisplayValues() {
		return displayValues;
	}

	/**
	 * Stored by reference, so later changes to the caller's map show through in this metadata.
	 */
	public void setDisplayValues(Map<String, List<String>> filterDisplayValues) {
		this.displayValues = filterDisplayValues;
	}

}
