/*
 * Checks that SystemUtils.grepLogFile searches server.log in the directory named by
 * jboss.server.log.dir and returns, in file order, the last matching lines up to the -m count.
 */
package ru.ip.server.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SystemUtilsTest {

    @Test
    void grepOfTheServerLogGivesItsLastMatchingLinesInOrderAndTakesThePatternAsWritten(@TempDir Path logDir) throws Exception {
        Files.write(logDir.resolve("server.log"), Arrays.asList("job 1 price $5", "job 1 price 7", "other", "job 1 done"));
        System.setProperty("jboss.server.log.dir", logDir.toString());
        try {
            // Three lines hold "job 1", and -m 2 keeps only the last two, so "job 1 price $5" is
            // dropped.
            assertEquals(Arrays.asList("job 1 price 7", "job 1 done"), SystemUtils.grepLogFile("grep -m 2 \"job 1\""));
            // The $ is matched as a literal character, not as an end anchor.
            assertEquals(Collections.singletonList("job 1 price $5"), SystemUtils.grepLogFile("grep -m 10 \"price $5\""));
        } finally {
            System.clearProperty("jboss.server.log.dir");
        }
    }
}
