package ru.ip.server.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ru.ip.server.rest.v2.response.classlibrary.ClassLibraryClassMetaResponse;
import ru.ip.server.rest.v2.response.classlibrary.ClassLibraryMethodMetaResponse;

class ClassLibraryRestControllerTest {

    @Test
    @SuppressWarnings("unchecked")
    void utilsMetadataListsServerUtilityClassesWithTheirMethods() {
        List<ClassLibraryClassMetaResponse> classes = (List<ClassLibraryClassMetaResponse>)
                new ClassLibraryRestController().getUtilsMetaInformation().getEntity();
        Map<String, ClassLibraryClassMetaResponse> byName = classes.stream()
                .collect(Collectors.toMap(ClassLibraryClassMetaResponse::getName, c -> c, (a, b) -> a));

        // ru.ip.server.utils with its subpackages, ru.ip.server.support without them, and SQLUtils alone
        assertTrue(byName.containsKey("CommonUtils"));
        assertTrue(byName.containsKey("HttpGetRequest"));
        assertTrue(byName.containsKey("TableUtils"));
        assertTrue(byName.containsKey("SQLUtils"));
        assertFalse(byName.containsKey("UnloadImportEngine"));
        assertFalse(byName.containsKey("DDLEngine"));

        Map<String, String> commonUtilsMethods = byName.get("CommonUtils").getMethods().stream()
                .collect(Collectors.toMap(ClassLibraryMethodMetaResponse::getName, ClassLibraryMethodMetaResponse::getReturnType, (a, b) -> a));
        assertEquals("double", commonUtilsMethods.get("round(double, int)"));
        assertEquals("List<String>", commonUtilsMethods.get("split(String, String)"));
    }
}
