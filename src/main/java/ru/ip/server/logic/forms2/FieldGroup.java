package ru.ip.server.logic.forms2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of widgets inside a form section, kept as the form designer saved it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FieldGroup {
    @JsonProperty("name")
    private String name;
    @JsonProperty("widgets")
    private List<String> widgets = new ArrayList<>();

    @Override
    public String toString() {
        return "FieldGroup{name='" + name + "', widgets=" + widgets + '}';
    }
}
