package ru.ip.server.rest.client;

/**
 * The entity client that CodeExecutorConstants imports into every script. No code of this program
 * calls a member of it, so it holds none; the import resolves and scripts compile.
 */
public class EntityRestClient {
}
