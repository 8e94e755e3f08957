/*
 * Abstract node of a tree of named elements, with list, object and value subclasses, that answers
 * path queries. getValueByPath splits a path string into ElementSteps through
 * ElementStepListBuilderImpl, then passes the step list and depth 0 to the subclass's
 * getOptionalValueByPath, which walks the children recursively. Typed getters pass the found value
 * through CastUtils.
 */
package ru.ip.server.integration.v2.elements;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import ru.ip.server.utils.CastUtils;
import ru.ip.server.utils.CommonUtils;

public abstract class Element {

    private final String name;
    private final String data;
    private final int order;

    public Element(String name, String data) {
        this(name, data, 0);
    }

    /**
     * The name goes through CommonUtils.nullSub with "null", the same string isRoot compares
     * against; order goes through nullSub with 0.
     */
    public Element(String name, String data, Integer order) {
        this.name = CommonUtils.nullSub(name, "null");
        this.data = data;
        this.order = CommonUtils.nullSub(order, 0);
    }

    /**
     * Returns null when no element matches the full path, so the typed getters receive null in
     * that case.
     */
    public Object getValueByPath(String path){
        return getOptionalValueByPath(buildElementStepQueueByPAth(path), 0).orElse(null);
    }

    public Integer getValueByPathAsInteger(String path) {
        return CastUtils.getIntegerValue(getValueByPath(path));
    }

    public String getValueByPathAsString(String path) {
        return CastUtils.getStringValue(getValueByPath(path));
    }

    public Boolean getValueByPathAsBoolean(String path) {
        return CastUtils.getBooleanValue(getValueByPath(path));
    }

    private List<ElementStep> buildElementStepQueueByPAth(String path){
        return new ElementStepListBuilderImpl(path).build();
    }

    /**
     * Each subclass advances currentDepth only when the current step's name matches its own name.
     */
    protected abstract Optional<Object> getOptionalValueByPath(List<ElementStep> listPath, int currentDepth);


    public abstract Optional<Element> getElementByName(String name);

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public String toString() {
        return "Element{" +
                "name='" + name + '\'' +
                ", order=" + order +
                '}';
    }

    @Deprecated
    public boolean isRoot() {
        return Objects.equals(name, "null");
    }

    @Deprecated
    public abstract Optional<ListElement> getListElement();

    @Deprecated
    public abstract Optional<ObjectElement> getObjectElement();

    @Deprecated
    public abstract Optional<ValueElement> getValueElement();
}
