package ru.ip.server.thirdparty.grapth;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Кратчайший путь между двумя вершинами ориентированного графа поиском в ширину.
 */
public final class BFSAlgorithm {

    private BFSAlgorithm() {
    }

    /**
     * The nodes of a shortest path from fromNode to toNode, both included; an empty list when
     * toNode can't be reached. A path from a node to itself is that node alone.
     */
    public static List<Integer> getPath(Graph graph, int fromNode, int toNode) {
        int[] previous = new int[graph.getNodeCount()];
        Arrays.fill(previous, -1);
        boolean[] visited = new boolean[graph.getNodeCount()];
        Deque<Integer> queue = new ArrayDeque<>();
        visited[fromNode] = true;
        queue.add(fromNode);
        while (!queue.isEmpty() && !visited[toNode]) {
            int node = queue.poll();
            for (int next : graph.adjList.get(node)) {
                if (!visited[next]) {
                    visited[next] = true;
                    previous[next] = node;
                    queue.add(next);
                }
            }
        }
        if (!visited[toNode]) {
            return new ArrayList<>();
        }
        List<Integer> path = new ArrayList<>();
        for (int node = toNode; node != -1; node = previous[node]) {
            path.add(node);
        }
        Collections.reverse(path);
        return path;
    }
}
