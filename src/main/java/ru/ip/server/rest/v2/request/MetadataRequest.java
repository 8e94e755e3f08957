/*
 * Adds one flag to display-based requests. The flag is a primitive that defaults to false, so it
 * can never be null.
 */
package ru.ip.server.rest.v2.request;

public class MetadataRequest extends DisplayBasedRequest {

    /**
     * Get form editor structure.
     */
    private boolean formEditor = false;

    public boolean isFormEditor() {
        return formEditor;
    }

    public void setFormEditor(boolean formEditor) {
        this.formEditor = formEditor;
    }

}
