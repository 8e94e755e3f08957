/*
 * Holds directed edges from up CI to down CI as adjacency sets keyed by rsm id, filled by
 * addRelations. Path queries are answered by breadth-first search. The search only reads the
 * edges, so the graph can be queried repeatedly once loaded.
 */
package ru.ip.server.module.cms.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ip.server.module.cms.RSMUtils;
import ru.ip.server.module.cms.model.CIRelation;

/**
 * Направленный граф связей CI (сверху вниз) для поиска пути между двумя узлами.
 */
public class RSMGraph {

    private final Map<String, Set<String>> edges = new HashMap<>();

    public void addRelations(List<CIRelation> relations) {
        // The sets drop duplicate edges, and a node that is only a target gets no key.
        relations.forEach(r -> edges.computeIfAbsent(r.getFrom(), k -> new LinkedHashSet<>()).add(r.getTo()));
    }

    public List<String> getPath(Integer fromTypeId, Integer fromId, Integer toTypeId, Integer toId) {
        return getPath(RSMUtils.getRsmId(fromTypeId, fromId), RSMUtils.getRsmId(toTypeId, toId));
    }

    /**
     * Кратчайший путь (список rsmId от from до to включительно); пустой список, если пути нет.
     */
    public List<String> getPath(String fromRsmId, String toRsmId) {
        Map<String, String> previous = new HashMap<>();
        Deque<String> queue = new ArrayDeque<>();
        queue.add(fromRsmId);
        // Mapping the start to null marks it as visited and also stops the backward walk along
        // previous.
        previous.put(fromRsmId, null);
        while (!queue.isEmpty()) {
            String node = queue.poll();
            // The target is checked on dequeue, so when from equals to the result is a one-element
            // path, e.g. ["1_2"].
            if (node.equals(toRsmId)) {
                List<String> path = new ArrayList<>();
                for (String n = node; n != null; n = previous.get(n))
                    path.add(n);
                Collections.reverse(path);
                return path;
            }
            for (String next : edges.getOrDefault(node, Collections.emptySet())) {
                if (!previous.containsKey(next)) {
                    previous.put(next, node);
                    queue.add(next);
                }
            }
        }
        return new ArrayList<>();
    }
}
