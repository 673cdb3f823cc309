/*
 * Stand-in for the AWS SDK's FileRecordStore (aws-android-sdk-kinesis is not served here): one
 * record a line in a file, the file kept within a maximum size.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class FileRecordStore {
    private final File file;
    private final long maxStorageSize;

    public FileRecordStore(File directory, String fileName, long maxStorageSize) {
        this.file = new File(directory, fileName);
        this.maxStorageSize = maxStorageSize;
    }

    /**
     * Appends a line; a line that would take the file past its maximum size is dropped.
     */
    synchronized boolean add(String line) throws IOException {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        if (file.length() + bytes.length > maxStorageSize) {
            return false;
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return true;
    }

    synchronized List<String> readAll() throws IOException {
        return file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    }

    /**
     * Removes one stored line for each given line.
     */
    synchronized void remove(List<String> lines) throws IOException {
        List<String> kept = readAll();
        for (String line : lines) {
            kept.remove(line);
        }
        Files.write(file.toPath(), kept, StandardCharsets.UTF_8);
    }
}
