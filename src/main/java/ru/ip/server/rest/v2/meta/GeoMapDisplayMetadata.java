/*
 * Carries the settings of a geographical map display, read from a DisplayDescription on top of
 * what DisplayMetadata already holds. The constructor lets the base class take its share first,
 * and then copies the map-specific field names, centre coordinates and scale only in FULL mode. In
 * FULL mode it also attaches the entity description from the cache. The getters expose these
 * values, and each one returns null when they were not copied.
 */
package ru.ip.server.rest.v2.meta;

import java.util.Arrays;

import ru.ip.server.cache.CacheManager;
import ru.ip.server.presentation.DisplayDescription;

/**
 * Geographical Map Display Metadata
 * 
 *
 */
public class GeoMapDisplayMetadata extends DisplayMetadata {

	private String latitudeField;
	private String longitudeField;
	private String valueField;
	private String valueDescField;
	private Double centerLatitude;
	private Double centerLongitude;
	private Double geoScale;
	
	
	
	/**
	 * Leaves every field of this class null, so each getter returns null.
	 */
	public GeoMapDisplayMetadata() {
		
	}
	
	
	
	public GeoMapDisplayMetadata(DisplayDescription dd, DisplayMetadataMode metadataMode) {
		
		super(dd, metadataMode);

		// In any mode other than FULL, the map fields keep their null defaults.
		if ( metadataMode == DisplayMetadataMode.FULL ) {

			latitudeField = dd.getLatitudeField();
			longitudeField = dd.getLongitudeField();
			valueField = dd.getValueField();
			valueDescField = dd.getValueDescField();
			centerLatitude = dd.getCenterLatitude();
			centerLongitude = dd.getCenterLongitude();
			geoScale = dd.getGeoScale();
			
			Arrays.asList(latitudeField, longitudeField, valueField, valueDescField);
	
			// The entity description is looked up in the shared CacheManager by entity type id and
			// passed to the base class together with the key field name.
			setEntity(CacheManager.getInstance().getEntityDescription(dd.getEntityTypeId()), dd.getKeyField());
		}
	}

	
	public String getLatitudeField() {
		return latitudeField;
	}


	public String getLongitudeField() {
		return longitudeField;
	}


	public String getValueField() {
		return valueField;
	}
	
	
	public String getValueDescField() {
		return valueDescField;
	}



	public Double getCenterLatitude() {
		return centerLatitude;
	}



	public Double getCenterLongitude() {
		return centerLongitude;
	}



	public Double getGeoScale() {
		return geoScale;
	}


}
