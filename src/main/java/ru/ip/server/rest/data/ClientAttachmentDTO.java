package ru.ip.server.rest.data;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A file for the client to download, sent in the response's user context: its name and its bytes
 * (Base64 in JSON).
 */
public class ClientAttachmentDTO {
    private final String fileName;
    private final byte[] data;

    public ClientAttachmentDTO(String fileName, byte[] data) {
        this.fileName = fileName;
        this.data = data;
    }

    public ClientAttachmentDTO(File file) throws IOException {
        this(file.getName(), Files.readAllBytes(file.toPath()));
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getData() {
        return data;
    }
}
