/*
 * Holds one attachment in memory: its display file name, an optional stored short name and the
 * full bytes. Constructors without a short name leave it null, which AttachmentService reads as a
 * request to generate a new stored name.
 */
package ru.ip.server.attachment;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class AttachmentFile {

    private final String fileName;
    private String shortName;

    private final byte[] data;

    /**
     * The whole stream is read into memory here; the caller still owns the stream and must close
     * it.
     */
    public AttachmentFile(String fileName, InputStream inputStream) throws IOException {
        this(fileName, IOUtils.toByteArray(inputStream));
    }

    public AttachmentFile(String fileName, String shortName, InputStream inputStream) throws IOException {
        this(fileName, shortName, IOUtils.toByteArray(inputStream));
    }

    public AttachmentFile(String fileName, byte[] data) {
        this.fileName = fileName;
        this.data = data;
    }

    public AttachmentFile(String fileName, String shortName, byte[] data) {
        this.fileName = fileName;
        this.shortName = shortName;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public String getShortName() {
        return shortName;
    }

    public String getFileName() {
        return this.fileName;
    }
}
