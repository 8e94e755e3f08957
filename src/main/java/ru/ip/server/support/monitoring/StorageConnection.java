package ru.ip.server.support.monitoring;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Проверка хранилища вложений: узел пишет тестовый файл в папку хранилища, а каждый узел кластера
 * читает его, так видно, что хранилище у них общее.
 */
public class StorageConnection {
    static final String TEST_FILE_NAME = "storage_connection_test.txt";

    private final Path testFile;

    public StorageConnection(String storagePath) {
        this.testFile = Paths.get(storagePath, TEST_FILE_NAME);
    }

    public void createTestFile(String content) throws IOException {
        Files.createDirectories(testFile.getParent());
        Files.write(testFile, String.valueOf(content).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The text of the test file, or what prevented reading it.
     */
    public String getTestFileContents() {
        try {
            return new String(Files.readAllBytes(testFile), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "Failed to read " + testFile + ": " + e;
        }
    }
}
