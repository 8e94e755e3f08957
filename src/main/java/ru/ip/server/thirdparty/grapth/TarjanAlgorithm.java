package ru.ip.server.thirdparty.grapth;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Сильно связные компоненты ориентированного графа алгоритмом Тарьяна.
 */
public class TarjanAlgorithm {
    private List<Integer>[] graph;
    private int[] index;
    private int[] lowLink;
    private boolean[] onStack;
    private Deque<Integer> stack;
    private int counter;
    private List<List<Integer>> components;

    /**
     * Every node falls in exactly one component; a node on no cycle is a component by itself.
     *
     * @param graph graph[i] lists the nodes that node i has edges to
     */
    public List<List<Integer>> getStronglyConnectedComponents(List<Integer>[] graph) {
        this.graph = graph;
        index = new int[graph.length];
        Arrays.fill(index, -1);
        lowLink = new int[graph.length];
        onStack = new boolean[graph.length];
        stack = new ArrayDeque<>();
        counter = 0;
        components = new ArrayList<>();
        for (int node = 0; node < graph.length; node++) {
            if (index[node] == -1) {
                visit(node);
            }
        }
        return components;
    }

    private void visit(int node) {
        index[node] = counter;
        lowLink[node] = counter;
        counter++;
        stack.push(node);
        onStack[node] = true;
        for (int next : graph[node]) {
            if (index[next] == -1) {
                visit(next);
                lowLink[node] = Math.min(lowLink[node], lowLink[next]);
            } else if (onStack[next]) {
                lowLink[node] = Math.min(lowLink[node], index[next]);
            }
        }
        // node is the root of a component: the nodes above it on the stack belong to it
        if (lowLink[node] == index[node]) {
            List<Integer> component = new ArrayList<>();
            int member;
            do {
                member = stack.pop();
                onStack[member] = false;
                component.add(member);
            } while (member != node);
            components.add(component);
        }
    }
}
