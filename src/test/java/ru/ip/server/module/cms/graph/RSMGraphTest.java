/*
 * Builds an RSMGraph from three CI relations and checks that getPath follows relations only from
 * their first node to their second, with nodes keyed by two numbers joined by an underscore.
 */
package ru.ip.server.module.cms.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ru.ip.server.module.cms.model.CIRelation;

class RSMGraphTest {

    @Test
    void pathFollowsRelationsDownwardsOnly() {
        RSMGraph graph = new RSMGraph();
        graph.addRelations(Arrays.asList(new CIRelation(1, 10, 2, 20), new CIRelation(2, 20, 3, 30), new CIRelation(1, 10, 3, 31)));

        // The path runs through 2_20. The direct relation from 1_10 reaches 3_31, a different
        // node.
        assertEquals(Arrays.asList("1_10", "2_20", "3_30"), graph.getPath(1, 10, 3, 30));
        // No relation leads back up, so the reverse path is empty.
        assertTrue(graph.getPath("3_30", "1_10").isEmpty());
    }
}
