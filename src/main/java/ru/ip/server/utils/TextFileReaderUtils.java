package ru.ip.server.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the data files of integration scripts from the server's file system.
 */
public class TextFileReaderUtils {

    private TextFileReaderUtils() {
    }

    public static InputStream getInputStreamFromFile(String pathToFile) throws IOException {
        return Files.newInputStream(Paths.get(pathToFile));
    }

    /**
     * The whole file as UTF-8 text.
     */
    public static String getStringFromFile(String pathToFile) throws IOException {
        return new String(Files.readAllBytes(Paths.get(pathToFile)), StandardCharsets.UTF_8);
    }
}
