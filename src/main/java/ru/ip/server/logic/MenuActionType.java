/*
 * Menu action kinds, each of which turns a settings name into the href that a menu item uses.
 */
package ru.ip.server.logic;

public enum MenuActionType {
	OPEN_DISPLAY {
		@Override
		public String getHref(String settingsName) {
			return String.format("#/%s", settingsName);
		}
	},
	
	OPEN_DASHBOARD {
		@Override
		public String getHref(String settingsName) {
			return String.format("#/dashboard/%s", settingsName);
		}
	},
	
	ADD_ROW {
		@Override
		public String getHref(String settingsName) {
			return String.format("addRow('%s')", settingsName);
		}
	},
	
	CUSTOM {
		@Override
		public String getHref(String settingsName) {
			return settingsName;
		}
	};

	/**
	 * For example, with "orders" OPEN_DISPLAY gives "#/orders", ADD_ROW gives "addRow('orders')",
	 * and CUSTOM returns "orders" unchanged.
	 */
	public abstract String getHref(String settingsName);
	
	/**
	 * Matches constant names ignoring case, so "open_dashboard" gives OPEN_DASHBOARD. Returns null
	 * for null or unknown text.
	 */
	public static MenuActionType fromString(String text) {
	    if (text != null) {
	    	for (MenuActionType item: MenuActionType.values()) {
	    		if (text.equalsIgnoreCase(item.name())) {
	    			return item;
	    		}
	    	}
	    	
	    }
	    return null;
	}

}
