package ru.ip.server.office;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;

public enum PageLayout {
	
	A3_PORTRAIT ("A3_PORTRAIT", STPageOrientation.PORTRAIT, 16838, 32000),
	A3_LANDSCAPE ("A3_LANDSCAPE", STPageOrientation.LANDSCAPE, 22800, 16838), 
	A4_PORTRAIT ("A4_PORTRAIT", STPageOrientation.PORTRAIT, 11000, 16838), 
	A4_LANDSCAPE ("A4_LANDSCAPE", STPageOrientation.LANDSCAPE, 15000, 11000);

	private final String type;
	private final STPageOrientation.Enum poiOrientation;
	/**
	 * DXA is 1/20 of a point. For example, A4_PORTRAIT has a width of 11000 / 20 = 550 points.
	 */
	private final Integer wSize; // Ширина в DXA (1/20 Points)
	private final Integer hSize; // Высота в DXA (1/20 Points)
	
	PageLayout(String type, STPageOrientation.Enum poiOrientation, Integer wSize, Integer hSize) {
		this.type = type;
		this.poiOrientation = poiOrientation;
		this.wSize = wSize;
		this.hSize = hSize;
	}

	public String getType() {
		return type;
	}

	public STPageOrientation.Enum getPoiOrientation() {
		return poiOrientation;
	}

	/**
	 * @return the wSize
	 */
	public Integer getWidthDXA() {
		return wSize;
	}

	/**
	 * @return the hSize
	 */
	public Integer getHeightDXA() {
		return hSize;
	}
	
	/**
	 * DXA Absolute Measurement Units	
	 *  	A measurement unit that is 1/20th of a typographical point
	 *  
	 * @return the width in points
	 */
	public Integer getWidthPoints() {
		// Integer division truncates, so 16838 / 20 gives 841 points.
		return wSize / 20;
	}

	/**
	 * DXA Absolute Measurement Units	
	 *  	A measurement unit that is 1/20th of a typographical point
	 *  
	 * @return the height in points
	 */
	public Integer getHeightPoints() {
		return hSize / 20;
	}
	
	/**
	 * DXA Absolute Measurement Units	
	 *  	A measurement unit that is 1/20th of a typographical point
	 *  
	 * @return 72 * width in points
	 */
	public Integer getWidthInches() {
		// Returns 72 times the width in points, truncated. For A4_PORTRAIT this is 72.0 * 11000 /
		// 20 = 39600.
		return (int) (72.0 * wSize / 20);
	}

	/**
	 * DXA Absolute Measurement Units	
	 *  	A measurement unit that is 1/20th of a typographical point
	 *  
	 * @return 72 * height in points
	 */
	public Integer getHeightInches() {
		return (int) (72.0 * hSize / 20);
	}

    /**
     * Matching ignores case, so "a3_landscape" finds A3_LANDSCAPE. Null or an unknown name gives
     * A4_PORTRAIT.
     */
    public static PageLayout fromString(String layout) {
        if (layout != null) {
            for (PageLayout pageLayout : PageLayout.values()) {
                if (layout.equalsIgnoreCase(pageLayout.getType())) {
                    return pageLayout;
                }
            }
        }
        return PageLayout.A4_PORTRAIT;
    }
}
