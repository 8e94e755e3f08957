/*
 * A directed edge from an up CI to a down CI. The from and to strings are rebuilt from the four
 * ids on each call, and equals, hashCode and toString all use them. Two relations with the same
 * four ids are therefore equal.
 */
package ru.ip.server.module.cms.model;

import java.util.Objects;

import ru.ip.server.module.cms.RSMUtils;

/**
 * Связь двух CI (запись cirelation): вышестоящий CI (тип, id) и нижестоящий CI (тип, id).
 */
public class CIRelation {

    private final Integer upCiTypeId;
    private final Integer upCiId;
    private final Integer downCiTypeId;
    private final Integer downCiId;

    public CIRelation(Integer upCiTypeId, Integer upCiId, Integer downCiTypeId, Integer downCiId) {
        this.upCiTypeId = upCiTypeId;
        this.upCiId = upCiId;
        this.downCiTypeId = downCiTypeId;
        this.downCiId = downCiId;
    }

    public String getFrom() {
        return RSMUtils.getRsmId(upCiTypeId, upCiId);
    }

    public String getTo() {
        return RSMUtils.getRsmId(downCiTypeId, downCiId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CIRelation that = (CIRelation) o;
        return Objects.equals(getFrom(), that.getFrom()) && Objects.equals(getTo(), that.getTo());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getFrom(), getTo());
    }

    @Override
    public String toString() {
        // For example, type 3 id 7 over type 4 id 9 prints "3_7->4_9".
        return getFrom() + "->" + getTo();
    }
}
