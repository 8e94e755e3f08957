/*
 * Defines the contract for exporting a workspace's code to a directory or a zip byte array. Its
 * default methods map a dotted class directory to nested folders under a base directory.
 * prepareDirectory must run before the exportClass calls, since it deletes that whole folder.
 */
package ru.ip.server.integration.ide;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public interface WorkspaceCodeExportInterface {

    String exportCodeToDirectory(Integer workspaceId, String fileDirectory) throws IOException;

    byte[] exportCodeToZipByteArray() throws IOException;

    default void exportClass(String classFileName, String baseDir, String classDirectory, String classCode) throws IOException {

        // A classDirectory of "a.b" under baseDir resolves to baseDir/a/b.
        String path = FilenameUtils.concat(baseDir, classDirectory.replace(".", File.separator));
        path = FilenameUtils.concat(path, classFileName);

        // Writes as UTF-8; FileUtils creates missing parent directories.
        FileUtils.writeStringToFile(new File(path), classCode, StandardCharsets.UTF_8.name());

    }

    default void prepareDirectory(String baseDir, String classDirectory) throws IOException {
        // Deletes the folder recursively, including files from earlier exports.
        FileUtils.deleteDirectory(new File(FilenameUtils.concat(baseDir, classDirectory.replace(".", File.separator))));
    }

}
