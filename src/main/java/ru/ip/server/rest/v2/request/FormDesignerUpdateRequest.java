/*
 * Carries one form definition string, with a getter but no setter, and prints the whole string in
 * toString.
 */
package ru.ip.server.rest.v2.request;

public class FormDesignerUpdateRequest {
    private String baseFormDefinition;

    public String getBaseFormDefinition() {
        return baseFormDefinition;
    }

    @Override
    public String toString() {
        return "FormDesignerUpdateRequest{" +
                "baseFormDefinition='" + baseFormDefinition + '\'' +
                '}';
    }
}
