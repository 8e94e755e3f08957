package ru.ip.server;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** The tests of a subclass share one program, started by RestTestSupport.start() before them and closed after them. */
public abstract class RestTestBase {

    protected static RestTestSupport rest;

    @BeforeAll
    static void startProgram() throws Exception {
        rest = RestTestSupport.start();
    }

    @AfterAll
    static void stopProgram() throws Exception {
        rest.close();
    }
}
