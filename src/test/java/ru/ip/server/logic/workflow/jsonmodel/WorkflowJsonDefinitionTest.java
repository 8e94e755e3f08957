package ru.ip.server.logic.workflow.jsonmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class WorkflowJsonDefinitionTest {

    private static final String LAYOUT = "{\"links\":{\"t1\":{\"source\":\"s1\",\"target\":\"s2\","
            + "\"vertices\":[{\"x\":150.0,\"y\":40.0}]}},"
            + "\"states\":{\"s1\":{\"x\":10.0,\"y\":20.0},\"s2\":{\"x\":300.0,\"y\":20.0}}}";

    @Test
    void layoutSurvivesReadAndWrite() throws IOException {
        WorkflowJsonDefinition definition = WorkflowJsonDefinition.fromJson(LAYOUT);

        assertEquals("s2", definition.getLinks().get("t1").getTarget());
        assertEquals(150.0, definition.getLinks().get("t1").getVertices().get(0).getX());
        assertEquals(300.0, definition.getStates().get("s2").getX());
        assertEquals(LAYOUT, WorkflowJsonDefinition.toJson(WorkflowJsonDefinition.fromJson(
                WorkflowJsonDefinition.toJson(definition))));
    }

    @Test
    void unknownLayoutPropertyIsRejected() {
        assertThrows(IOException.class, () -> WorkflowJsonDefinition.fromJson("{\"states\":{\"s1\":{\"x\":1,\"z\":2}}}"));
    }
}
