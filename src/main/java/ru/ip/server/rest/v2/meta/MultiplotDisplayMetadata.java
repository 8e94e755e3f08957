/*
 * Holds the field mapping of a multiplot chart, read from a DisplayDescription on top of the base
 * DisplayMetadata. The series, axis, group number, graph type and colour field names and the
 * search form definition are copied only in FULL mode. In FULL mode the matching entity
 * description is also attached from the cache. In other modes every getter here returns null.
 */
package ru.ip.server.rest.v2.meta;

import java.util.Arrays;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;

/**
 * Multiplot Display Metadata
 * 
 *
 */
public class MultiplotDisplayMetadata extends DisplayMetadata {

	private String seriesField;
	private String xValueField;
	private String yValueField;
	private String yAxisField;
	private String groupNumberField;
	private String graphTypeField;
	private String searchFormDefinition;
	private String seriesColorField;
	
	
	public MultiplotDisplayMetadata(DisplayDescription dd, DisplayMetadataMode metadataMode) {
		
		super(dd, metadataMode);

		// Only FULL mode fills these fields, so any other mode yields metadata with null chart
		// fields.
		if ( metadataMode == DisplayMetadataMode.FULL ) {
			
			seriesField = dd.getSeriesField();
			xValueField = dd.getXValueField();
			yValueField = dd.getYValueField();
			yAxisField = dd.getYAxisField();
			groupNumberField = dd.getGroupNumberField();
			graphTypeField = dd.getGraphTypeField();
			// The search form definition comes from the same description getter that the list,
			// iframe and pivot metadata use.
			searchFormDefinition = dd.getSearchFormDefinitionTmp();
			seriesColorField = dd.getSeriesColorField();
			
			Arrays.asList(seriesField, xValueField, yValueField, yAxisField, groupNumberField, graphTypeField);
		
			// The entity is resolved through CacheManager by the description's entity type id and
			// passed to the base class with the key field.
			setEntity(CacheManager.getInstance().getEntityDescription(dd.getEntityTypeId()), dd.getKeyField());
		}
	}


	public String getSeriesField() {
		return seriesField;
	}


	/**
	 * The lowercase letter after "get" follows the field name, and it sets the property name that
	 * bean-based tools derive from this getter.
	 */
	public String getxValueField() {
		return xValueField;
	}


	public String getyValueField() {
		return yValueField;
	}


	public String getyAxisField() {
		return yAxisField;
	}


	public String getGroupNumberField() {
		return groupNumberField;
	}


	public String getGraphTypeField() {
		return graphTypeField;
	}


	public String getSearchFormDefinition() {
		return searchFormDefinition;
	}


	public String getSeriesColorField() {
		return seriesColorField;
	}

}
