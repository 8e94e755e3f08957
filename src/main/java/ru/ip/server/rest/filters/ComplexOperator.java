/*
 * AND and OR, each holding its SQL joiner padded with spaces, which ComplexFilter places between
 * child clauses.
 */
package ru.ip.server.rest.filters;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ComplexOperator {
	
	AND(" and "), 
	OR(" or ");

	@JsonProperty("name")
	private final String name;

	private ComplexOperator(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	public String getOperator() {
		return name;
	}

	public static ComplexOperator fromString(String text) {
		if (text != null && !text.isEmpty()) {
			text = text.toLowerCase();
			for (ComplexOperator filterLogicOperator : ComplexOperator.values()) {
				// The text is lowercased and matched as a substring of the padded joiner, so "OR"
				// finds OR. Unmatched or empty text gives null.
				if (filterLogicOperator.name.contains(text)) {
					return filterLogicOperator;
				}
			}
			return null;
		} else {
			return null;
		}
	}

}
