/*
 * Checks GraphUtils over one directed relation list. getPath returns the shortest path in the
 * direction of the relations, with both ends included, and is empty when no path exists. getLoops
 * returns only strongly connected components with more than one node.
 */
package ru.ip.server.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GraphUtilsTest {

    // A -> B -> C -> A is a loop; C -> D -> E leaves it; F -> E is apart.
    private static final List<Pair<String, String>> RELATIONS = Arrays.asList(
            Pair.of("A", "B"), Pair.of("B", "C"), Pair.of("C", "A"),
            Pair.of("C", "D"), Pair.of("D", "E"), Pair.of("F", "E"));

    @Test
    void shortestPathFollowsTheDirectionOfRelations() {
        assertEquals(Arrays.asList("B", "C", "D", "E"), GraphUtils.getPath(RELATIONS, "B", "E"));
        // Only B -> C exists, not C -> B, so the path runs C -> A -> B.
        assertEquals(Arrays.asList("C", "A", "B"), GraphUtils.getPath(RELATIONS, "C", "B"));
        // E has no outgoing relation, and Z is in no relation at all.
        assertTrue(GraphUtils.getPath(RELATIONS, "E", "A").isEmpty());
        assertTrue(GraphUtils.getPath(RELATIONS, "A", "Z").isEmpty());
    }

    @Test
    void loopsAreTheStronglyConnectedComponentsOfSeveralNodes() {
        List<List<String>> loops = GraphUtils.getLoops(RELATIONS);
        // D, E and F are components of one node each, so only A, B and C form a loop.
        assertEquals(1, loops.size());
        // Compared as sets, so the order of nodes in the loop does not matter.
        assertEquals(new HashSet<>(Arrays.asList("A", "B", "C")), new HashSet<>(loops.get(0)));
        assertTrue(GraphUtils.getLoops(Arrays.asList(Pair.of("X", "Y"), Pair.of("Y", "Z"))).isEmpty());
    }
}
