/*
 * Contract for producing the ordered list of path steps that element lookups walk.
 */
package ru.ip.server.integration.v2.elements;

import java.util.List;

public interface ElementStepListBuilder {
    List<ElementStep> build();
}
