/*
 * Names the width modes for progress bars. Jackson reads and writes them as the lowercase names
 * given in @JsonProperty, and fromString matches those names regardless of case.
 */
package ru.ip.server.presentation;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Optional;

public enum ProgressBarAbsWidthType {
    @JsonProperty("dependondata")DEPENDONDATA("dependondata"),
    @JsonProperty("even")EVEN("even");

    private final String name;
    ProgressBarAbsWidthType(String name) {
      this.name = name;
    }
 
    public static Optional<ProgressBarAbsWidthType> fromString(String inputString)
    {
      // Returns empty when nothing matches; a null input matches no constant because
      // equalsIgnoreCase(null) is false.
      return Arrays.stream(ProgressBarAbsWidthType.values()).filter(ts -> ts.name
              .equalsIgnoreCase(inputString))
              .findFirst();
    }
}
