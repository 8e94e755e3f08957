/*
 * Collects CI nodes and up-to-down relations around one starting CI. buildTree or buildChildren
 * fills both collections through addRelation and addItem, and the getters expose them afterwards.
 * Nodes are keyed by rsm id, so each CI is loaded and stored once. Relations sit in a set whose
 * equality is by endpoint ids, so repeated edges collapse. Both collections keep insertion order
 * and accumulate across calls on the same instance.
 */
package ru.ip.server.module.cms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ip.server.entity.EntityDTO;
import ru.ip.server.module.cms.model.CIRelation;
import ru.ip.server.module.cms.model.CIType;
import ru.ip.server.utils.QueryUtils;

/**
 * Строит RSM-дерево CI: связи (relations) и узлы (items) вокруг стартового CI.
 */
public class RSMTreeService {

    private final Integer ciTypeId;
    private final Integer ciId;
    /**
     * The setter turns null into an empty list, so buildTree can call contains without a null
     * check.
     */
    private List<String> expandRsmIds = new ArrayList<>();
    private final Set<CIRelation> relations = new LinkedHashSet<>();
    private final Map<String, CI> ciItems = new LinkedHashMap<>();

    public RSMTreeService(Integer ciTypeId, Integer ciId) {
        this.ciTypeId = ciTypeId;
        this.ciId = ciId;
    }

    /**
     * Точка связи (rsmId) CI в дереве.
     */
    public static String getRelationPoint(Integer ciTypeId, Integer ciId) {
        return RSMUtils.getRsmId(ciTypeId, ciId);
    }

    public void setExpandRsmIds(List<String> expandRsmIds) {
        this.expandRsmIds = expandRsmIds == null ? new ArrayList<>() : expandRsmIds;
    }

    /**
     * Стартовый CI, его непосредственные родители, потомки до уровня treeDepth (не включая)
     * и дети раскрытых узлов.
     */
    public void buildTree(int treeDepth) {
        addItem(new CI(ciTypeId, ciId));
        CIRelationUtils.getUpRelatedCIs(ciTypeId, ciId).forEach(up -> addRelation(up, new CI(ciTypeId, ciId)));
        CIRelationUtils.getDownRelationsTree(ciTypeId, ciId, treeDepth).forEach(r -> addRelation(
                new CI(r.getAsInteger(CIRelationUtils.TREE_UP_TYPE_FIELD), r.getAsInteger(CIRelationUtils.TREE_UP_CI_FIELD)),
                new CI(r.getAsInteger(CIRelationUtils.TREE_DOWN_TYPE_FIELD), r.getAsInteger(CIRelationUtils.TREE_DOWN_CI_FIELD))));
        // Iterates over a copy because addChildren adds to ciItems while the loop runs. Only nodes
        // present before this step are expanded, so newly added children are not expanded in turn.
        new ArrayList<>(ciItems.values()).stream()
                .filter(ci -> expandRsmIds.contains(ci.getRsmId()))
                .forEach(this::addChildren);
    }

    /**
     * Непосредственные потомки стартового CI.
     */
    public void buildChildren() {
        CI root = new CI(ciTypeId, ciId);
        addItem(root);
        addChildren(root);
    }

    public Collection<CIRelation> getRelations() {
        return relations;
    }

    public Collection<CI> getCIItems() {
        return ciItems.values();
    }

    private void addChildren(CI parent) {
        CIRelationUtils.getDownRelatedCIs(parent.getCiTypeId(), parent.getCiId()).forEach(down -> addRelation(parent, down));
    }

    private void addRelation(CI up, CI down) {
        addItem(up);
        addItem(down);
        relations.add(new CIRelation(up.getCiTypeId(), up.getCiId(), down.getCiTypeId(), down.getCiId()));
    }

    private void addItem(CI ci) {
        // A CI already stored under its rsm id is skipped, so its table and record are looked up
        // only once.
        if (ciItems.containsKey(ci.getRsmId()))
            return;
        String tableName = CIType.getTableName(ci.getCiTypeId());
        ci.setTableName(tableName);
        EntityDTO record = tableName == null ? null : QueryUtils.getRecordById(tableName, ci.getCiId());
        // Falls back to the rsm id when the type has no table or the record is not found.
        ci.setDisplayName(record == null ? ci.getRsmId() : record.getDisplayTag());
        ciItems.put(ci.getRsmId(), ci);
    }
}
