/*
 * Leaf element carrying a raw value; it answers a path lookup only as the target of the last step.
 */
package ru.ip.server.integration.v2.elements;

import java.util.List;
import java.util.Optional;

public class ValueElement extends Element {

    private final Object value;

    public ValueElement(String name, String data, Object value) {
        super(name, data);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    protected Optional<Object> getOptionalValueByPath(List<ElementStep> pathList, int currentDepth) {
        if (currentDepth < pathList.size()) {
            ElementStep step = pathList.get(currentDepth);
            // Matches only when currentDepth is the final step and the name equals it; for
            // example, steps (items,2),(price,0) reach here at depth 1 for an element named price.
            if ((pathList.size() - 1 == currentDepth) && getName().equals(step.getName())) {
                // A null value gives an empty Optional, which the parent lookups treat as no match
                // before moving on to the next sibling.
                return Optional.ofNullable(getValue());
            } else {
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        return super.toString() + "ValueElement{" +
                "value=" + value +
                "}\n";
    }

    @Override
    @Deprecated
    public Optional<Element> getElementByName(String name) {
        return getName().equals(name) ? Optional.of(this) : Optional.empty();
    }


    @Override
    @Deprecated
    public Optional<ListElement> getListElement() {
        return Optional.empty();
    }


    @Override
    @Deprecated
    public Optional<ObjectElement> getObjectElement() {
        return Optional.empty();
    }


    @Override
    @Deprecated
    public Optional<ValueElement> getValueElement() {
        return Optional.of(this);
    }
}
