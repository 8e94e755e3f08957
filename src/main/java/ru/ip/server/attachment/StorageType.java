/*
 * Backends StorageServiceFactory can build, one service class each.
 */
package ru.ip.server.attachment;

public enum StorageType {
    FILE_SYSTEM, S3
}
