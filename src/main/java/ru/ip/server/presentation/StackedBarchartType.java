/*
 * Names the two bar layouts for a stacked bar chart. Jackson reads and writes them as the
 * lowercase names given in @JsonProperty, and fromString matches those names regardless of case.
 */
package ru.ip.server.presentation;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Optional;

public enum StackedBarchartType {
    @JsonProperty("stacked")STACKED("stacked"),
    @JsonProperty("grouped")GROUPED("grouped");

    private final String name;
    StackedBarchartType(String name) {
      this.name = name;
    }
 
    public static Optional<StackedBarchartType> fromString(String inputString)
    {
      // Returns empty when nothing matches; a null input never matches.
      return Arrays.stream(StackedBarchartType.values()).filter(ts -> ts.name
              .equalsIgnoreCase(inputString))
              .findFirst();
    }
}
