/*
 * Immutable path segment built by ElementStepListBuilderImpl; order 0 means no list position was
 * given.
 */
package ru.ip.server.integration.v2.elements;

import javax.annotation.Nonnull;

public class ElementStepImpl implements ElementStep{

    private final String name;
    private final int order;

    public ElementStepImpl(@Nonnull String name, int order) {
        this.name = name;
        this.order = order;
    }

    /**
     * Gives order 0, which ListElement treats as a request to try every item rather than pick one.
     */
    public ElementStepImpl(String name) {
        this(name, 0);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public String toString() {
        return "ElementStepImpl{" +
                "name='" + name + '\'' +
                ", order=" + order +
                '}';
    }
}
