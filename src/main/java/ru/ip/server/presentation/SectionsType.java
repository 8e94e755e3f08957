/*
 * Names the two layouts for form sections. fromString matches their lowercase text regardless of
 * case, and toString gives that text back.
 */
package ru.ip.server.presentation;

import java.util.Arrays;
import java.util.Optional;

public enum SectionsType {
    TABS("tabs"),
    ACCORDION("accordion");

    private final String value;
    SectionsType(String value) {
      this.value = value;
    }
 
    public static Optional<SectionsType> fromString(String inputString) {
      // Returns empty when nothing matches, including when the input is null.
      return Arrays.stream(SectionsType.values()).filter(type -> type.value
              .equalsIgnoreCase(inputString))
              .findFirst();
    }
    
    @Override
    public String toString() {
    	return value;
    }

}
