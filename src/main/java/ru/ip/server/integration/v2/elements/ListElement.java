/*
 * Element holding an ordered list of child elements. Path lookup either jumps to one child by a
 * 1-based step order or tries each child in turn and returns the first value found.
 */
package ru.ip.server.integration.v2.elements;

import java.util.List;
import java.util.Optional;

public class ListElement extends Element {
    private final List<Element> listElements;

    public ListElement(String name, String data, List<Element> listElements) {
        super(name, data);
        this.listElements = listElements;
    }

    public List<Element> getListElements() {
        return listElements;
    }
    @Override
    protected Optional<Object> getOptionalValueByPath(List<ElementStep> listPath, int currentDepth) {
        if (currentDepth < listPath.size()){
            ElementStep step = listPath.get(currentDepth);
            // Depth advances only when this list's name matches the step; otherwise the children
            // are searched with the same step, so a path may skip intermediate levels.
            int nextDepth = step.getName().equals(getName()) ? currentDepth + 1 : currentDepth;
            // Example: steps (items,2),(price,0) on a list named items with three children: the
            // name matches, nextDepth 1 is not the end, and order 2 is within 3, so child index 1
            // is asked for price. With order 0 or order 5, every child is tried instead.
            if (listPath.size() != nextDepth
                    && step.getName().equals(getName())
                    && step.getOrder() != 0
                    && step.getOrder() <= listElements.size()){
                return listElements.get(step.getOrder() - 1).getOptionalValueByPath(listPath, nextDepth);
            } else {
                return listElements.stream()
                        .map(e -> e.getOptionalValueByPath(listPath, nextDepth))
                        .filter(Optional::isPresent)
                        .findFirst()
                        .orElse(Optional.empty());
            }
        } else {
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        return super.toString() + "ListElement{" +
                "listElements=" + listElements +
                "}\n";
    }

    @Override
    @Deprecated
    public Optional<Element> getElementByName(String name) {
        return listElements.stream()
                .map(e -> e.getElementByName(name))
                .filter(Optional::isPresent)
                .findFirst()
                .orElse(Optional.empty());
    }

    @Deprecated
    @Override
    public Optional<ListElement> getListElement() {
        return Optional.of(this);
    }

    @Deprecated
    @Override
    public Optional<ObjectElement> getObjectElement() {
        return Optional.empty();
    }

    @Deprecated
    @Override
    public Optional<ValueElement> getValueElement() {
        return Optional.empty();
    }
}
