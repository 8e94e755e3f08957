/*
 * Runs IntegrationEngine end to end on a started server. Each test writes a temporary JSON file,
 * inserts the script, entity mapping, field mapping and mapping script rows that describe how to
 * load it, runs execScript("load_ci"), and then reads back the citype and integration_log rows.
 * The order is fixed: set the system context, insert the configuration rows, then build and run
 * the engine. Each test deletes its temporary files in a finally block, so they are removed even
 * when an assertion fails.
 */
package ru.ip.server.integration.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ru.ip.server.Constants;
import ru.ip.server.RestTestSupport;
import ru.ip.server.entity.EntityDTO;
import ru.ip.server.security.SessionContextHolder;
import ru.ip.server.utils.QueryUtils;

/**
 * An integration script reads a JSON file and maps its objects into citype records, matched by
 * shortName: the existing one is merged, the new one created, and the run is logged.
 */
class IntegrationEngineTest {

    @Test
    void scriptMapsAJsonFileIntoRecords() throws Exception {
        Path file = Files.createTempFile("citypes", ".json");
        Files.write(file, "[{\"code\":\"router\",\"name\":\"Router\"},{\"code\":\"switch\",\"name\":\"Switch\"}]"
                .getBytes(StandardCharsets.UTF_8));
        try (RestTestSupport rest = RestTestSupport.startAnonymous()) {
            // Binds the system workspace before any insert or query in this test.
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            // The stored router gets an old displayName and its id is kept, so the later
            // assertions can show that the incoming "router" object was matched by shortName and
            // merged rather than inserted again.
            Integer router = insert("citype", "shortName", "router", "displayName", "Old name");
            loadCiTypesScript(file);
            // Maps the JSON "name" into displayName. It refers to the ci_types entity mapping by
            // shortName, so it is inserted after loadCiTypesScript creates that mapping.
            insert("IntegrationFieldMapping", "integrationEntityMapping", "ci_types", "systemFieldName", "displayName",
                    "integrationLinkFieldName", "name", "mappingType", "value");

            IntegrationEngine engine = new IntegrationEngine();
            engine.execScript("load_ci");

            // The engine's logs become the failure message, so a failed run shows its own reason.
            assertEquals(IntegrationStatus.SUCCESS, engine.getStatus(), String.join("\n", engine.getLogs()));
            List<EntityDTO> rows = QueryUtils.select().from("citype").where("1=1").orderBy("ciTypeId").getRecordList();
            // Two rows are expected, the merged router and the newly created switch. Ordering by
            // ciTypeId puts the pre-existing router first.
            assertEquals(2, rows.size());
            assertEquals(router, rows.get(0).getId());
            assertEquals("Router", rows.get(0).getAsString("displayName"));
            assertEquals("switch", rows.get(1).getShortName());
            // The run also leaves a log row keyed by the script's shortName in external_system,
            // and its status matches the engine's.
            assertEquals(IntegrationStatus.SUCCESS.toString(),
                    QueryUtils.select().from("integration_log").where("external_system = 'load_ci'").getRecord().getAsString("status"));
        } finally {
            Files.delete(file);
        }
    }

    @Test
    void aFileOfOneObjectWithNestedArraysIsLoaded() throws Exception {
        Path file = Files.createTempFile("citype", ".json");
        // The top level is a single object rather than an array, and "ports" holds arrays of
        // arrays with no field mapping. The run must still succeed and create the one citype.
        Files.write(file, "{\"code\":\"router\",\"ports\":[[1,2],[3]]}".getBytes(StandardCharsets.UTF_8));
        try (RestTestSupport rest = RestTestSupport.startAnonymous()) {
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            loadCiTypesScript(file);

            IntegrationEngine engine = new IntegrationEngine();
            engine.execScript("load_ci");

            assertEquals(IntegrationStatus.SUCCESS, engine.getStatus(), String.join("\n", engine.getLogs()));
            assertEquals("router", QueryUtils.select().from("citype").where("1=1").getRecord().getShortName());
        } finally {
            Files.delete(file);
        }
    }

    @Test
    void aRunThatFailsAfterSkippedRecordsIsAnError() throws Exception {
        Path file = Files.createTempFile("citypes", ".json");
        Files.write(file, "[{\"code\":\"router\"}]".getBytes(StandardCharsets.UTF_8));
        try (RestTestSupport rest = RestTestSupport.startAnonymous()) {
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            // The rows are inserted by hand instead of through loadCiTypesScript because two
            // entity mappings must read the same file.
            insert("IntegrationScript", "shortName", "load_ci", "displayName", "CI types");
            // the first mapping skips its records, the second one's skip condition fails
            insert("IntegrationEntityMapping", "shortName", "skipped", "tableName", "citype", "data_skip_condition", "true");
            insert("IntegrationEntityMapping", "shortName", "failing", "tableName", "citype",
                    "data_skip_condition", "((String) null).isEmpty()");
            // Each pair gives a mapping shortName and its integrationOrder, so "skipped" runs
            // first and "failing" second. Each one gets its own file-reading mapping script and a
            // shortName reconciliation field.
            for (Object[] mapping : new Object[][]{{"skipped", 1}, {"failing", 2}}) {
                insert("IntegrationMappingScript", "shortName", mapping[0] + "_file", "integrationScript", "load_ci",
                        "integrationOrder", mapping[1], "dataGetType", "file", "pathToFile", file.toString(),
                        "integrationEntityMapping", mapping[0], "dataStructure", "json");
                insert("IntegrationFieldMapping", "integrationEntityMapping", mapping[0], "systemFieldName", "shortName",
                        "integrationLinkFieldName", "code", "mappingType", "value", "isReconciliationField", true);
            }

            IntegrationEngine engine = new IntegrationEngine();
            engine.execScript("load_ci");

            // Skipping records in the first mapping does not hide the later failure, because both
            // the engine status and the logged status are ERROR.
            assertEquals(IntegrationStatus.ERROR, engine.getStatus(), String.join("\n", engine.getLogs()));
            assertEquals(IntegrationStatus.ERROR.toString(),
                    QueryUtils.select().from("integration_log").where("external_system = 'load_ci'").getRecord().getAsString("status"));
        } finally {
            Files.delete(file);
        }
    }

    @Test
    void theAfterScriptsOfACreatedRecordRun() throws Exception {
        Path file = Files.createTempFile("citypes", ".json");
        // A second file holding one "port" object, read by the child mapping script below.
        Path ports = Files.createTempFile("ports", ".json");
        Files.write(file, "[{\"code\":\"router\"}]".getBytes(StandardCharsets.UTF_8));
        Files.write(ports, "[{\"code\":\"port\"}]".getBytes(StandardCharsets.UTF_8));
        try (RestTestSupport rest = RestTestSupport.startAnonymous()) {
            SessionContextHolder.setSystemContext(Constants.SYSTEM_WORKSPACE_ID);
            loadCiTypesScript(file);
            // runs after each record of its parent script
            insert("IntegrationMappingScript", "shortName", "ports_file", "integrationScript", "load_ci", "integrationOrder", 1,
                    "dataGetType", "file", "pathToFile", ports.toString(), "integrationEntityMapping", "ci_types", "dataStructure", "json",
                    "parentIntegrationMappingScript", "ci_types_file", "doAfterParent", true);

            new IntegrationEngine().execScript("load_ci");

            // The child script uses the same ci_types mapping, so both the parent's router and the
            // child's port land in citype. Sorting by shortName makes the expected order fixed.
            assertEquals(List.of("port", "router"), QueryUtils.select().from("citype").where("1=1").orderBy("shortName")
                    .getRecordList().stream().map(EntityDTO::getShortName).collect(Collectors.toList()));
        } finally {
            Files.delete(file);
            Files.delete(ports);
        }
    }

    /** The script load_ci whose one mapping reads the JSON file into citype, "code" into shortName. */
    private static void loadCiTypesScript(Path file) {
        insert("IntegrationScript", "shortName", "load_ci", "displayName", "CI types");
        insert("IntegrationEntityMapping", "shortName", "ci_types", "tableName", "citype");
        // isReconciliationField marks shortName as the key that matches incoming objects to stored
        // rows.
        insert("IntegrationFieldMapping", "integrationEntityMapping", "ci_types", "systemFieldName", "shortName",
                "integrationLinkFieldName", "code", "mappingType", "value", "isReconciliationField", true);
        insert("IntegrationMappingScript", "shortName", "ci_types_file", "integrationScript", "load_ci", "integrationOrder", 1,
                "dataGetType", "file", "pathToFile", file.toString(), "integrationEntityMapping", "ci_types", "dataStructure", "json");
    }

    /**
     * Takes alternating field names and values, so the argument count must be even; an odd count
     * makes fieldValues[i + 1] throw ArrayIndexOutOfBoundsException. For example, insert("citype",
     * "shortName", "router") sets one field. The method returns the id read from the record after
     * doInsert.
     */
    private static Integer insert(String table, Object... fieldValues) {
        EntityDTO record = new EntityDTO(table);
        for (int i = 0; i < fieldValues.length; i += 2) {
            record.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        record.doInsert();
        return record.getId();
    }
}
