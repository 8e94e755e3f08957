/*
 * Builds a directed graph as adjacency lists, one list per node index from 0 to nodesCount - 1,
 * where each relation adds its value to the successor list of its key.
 */
package ru.ip.server.thirdparty.grapth;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class Graph {
    private final int nodeCount;
    List<List<Integer>> adjList = new ArrayList();

    public Graph(List<Pair<Integer, Integer>> relations, int nodesCount) {
        this.nodeCount = nodesCount;
        for (int i = 0; i < this.nodeCount; ++i)
            this.adjList.add(new ArrayList());

        // A key outside 0..nodesCount-1 makes get throw IndexOutOfBoundsException, and duplicate
        // pairs add repeated successors.
        relations.forEach(relation -> {
            this.adjList.get(relation.getKey())
                    .add(relation.getValue());
        });
    }

    public int getNodeCount() {
        return this.nodeCount;
    }
}
