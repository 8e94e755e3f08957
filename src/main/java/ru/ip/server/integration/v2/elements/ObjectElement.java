/*
 * Element with named child params, as for an object with fields. Path lookup tries the params in a
 * preferred order and returns the first value any of them yields, while the deprecated
 * getElementByName searches the subtree for a value element by name.
 */
package ru.ip.server.integration.v2.elements;

import java.util.List;
import java.util.Optional;

public class ObjectElement extends Element {

    private final List<Element> params;

    public ObjectElement(String name, List<Element> params, String data, Integer count) {
        super(name, data, count);
        this.params = params;
    }

    public List<Element> getParams() {
        return params;
    }

    @Override
    protected Optional<Object> getOptionalValueByPath(List<ElementStep> pathList, int currentDepth) {
        if (currentDepth < pathList.size()) {
            ElementStep step = pathList.get(currentDepth);
            // Uses the same rule as ListElement: depth advances only when this object's own name
            // equals the step name.
            int nextDepth = step.getName().equals(getName()) ? currentDepth + 1 : currentDepth;

            return params.stream()
                    .sorted((e1, e2) -> {
                        if (e1.getName().equals(step.getName())) {
                            return -1;
                        } else if (e2.getName().equals(step.getName())) {
                            return 1;
                        } else {
                            return 0;
                        }
                    })
                    .map(e -> e.getOptionalValueByPath(pathList, nextDepth))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .findFirst();
        } else {
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        return super.toString() + "ObjectElement{" +
                "params=" + params +
                "}\n";
    }

    @Override
    @Deprecated
    public Optional<Element> getElementByName(String name) {
        // Direct params that are value elements with the wanted name win; otherwise every param is
        // searched recursively and the first hit is kept. Among these classes only ValueElement
        // returns itself, so any result is a value element, and an empty Optional means no match.
        return Optional.ofNullable(
                    params.stream().filter(e -> e.getValueElement().isPresent()).filter(element -> element.getName().equals(name))
                            .findAny()
                            .orElseGet(() -> params.stream()
                                    .map(element -> element.getElementByName(name))
                                    .filter(Optional::isPresent)
                                    .map(Optional::get)
                                    .findFirst()
                                    .orElse(null)));

    }


    @Override
    @Deprecated
    public Optional<ListElement> getListElement() {
        return Optional.empty();
    }


    @Override
    @Deprecated
    public Optional<ObjectElement> getObjectElement() {
        return Optional.of(this);
    }


    @Override
    @Deprecated
    public Optional<ValueElement> getValueElement() {
        return Optional.empty();
    }
}
