/*
 * Holds a database relation's schema name and relation name, plus an optional one-character kind
 * code and definition text that can be set after construction. getFullName joins the two names
 * with a dot, and the parsing constructor splits such a name back apart, so the two round-trip
 * when neither part contains a dot.
 */
package ru.ip.server.database.meta;

public class RelationDefinition {
    private final String namespace;
    private final String relName;
    // r = ordinary table/p = partitioned table/v = view/m = materialized view/i = index/I = partitioned index/S = sequence/t = TOAST table/c = composite type/f = foreign table
    private Character relType;
    private String definition;

    public RelationDefinition(String namespace, String relName) {
        this.namespace = namespace;
        this.relName = relName;
    }

    public RelationDefinition(String namespace, String relName, Character relType, String definition) {
        this.namespace = namespace;
        this.relName = relName;
        this.relType = relType;
        this.definition = definition;
    }

    /**
     * Splits a dotted name at the dot, so "crm.orders" gives namespace "crm" and relName "orders";
     * relType and definition stay null.
     */
    public RelationDefinition(String fullName) {
        if (fullName == null || !fullName.contains(".")) {
            throw new IllegalArgumentException("can't parse relation fullName=" + fullName);
        }
        // A name with more than one dot, such as "a.b.c", is rejected. So is "crm.", because split
        // drops the trailing empty part and leaves one element.
        String[] parts = fullName.split("\\.");
        if (parts.length != 2) {
            throw new IllegalArgumentException("can't parse relation fullName=" + fullName);
        }
        this.namespace = parts[0];
        this.relName = parts[1];
    }

    public void setRelType(Character relType) {
        this.relType = relType;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getRelName() {
        return relName;
    }

    public String getFullName() {
        return namespace + "." + relName;
    }

    public Character getRelType() {
        return relType;
    }

    public String getDefinition() {
        return definition;
    }

    @Override
    public String toString() {
        return "RelationDefinition{" +
                "namespace='" + namespace + '\'' +
                ", relName='" + relName + '\'' +
                ", relType=" + relType +
                ", definition='" + definition + '\'' +
                '}';
    }
}
