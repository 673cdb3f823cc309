/*
 * Stand-in for the AWS SDK's KinesisRecorder (aws-android-sdk-kinesis is not served here): keeps
 * records on disk and sends them to Kinesis with PutRecords.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.util.VersionInfoUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KinesisRecorder {
    private static final String RECORD_FILE_NAME = "kinesis_stream_records";
    /** The most records one PutRecords call takes. */
    private static final int MAX_BATCH = 500;
    private final KinesisStreamRecordSender sender;
    private final FileRecordStore store;

    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider provider, KinesisRecorderConfig config) {
        this(sender(region, provider, config), new FileRecordStore(directory, RECORD_FILE_NAME, config.getMaxStorageSize()), config);
    }

    public KinesisRecorder(KinesisStreamRecordSender sender, FileRecordStore store, KinesisRecorderConfig config) {
        this.sender = sender;
        this.store = store;
    }

    private static KinesisStreamRecordSender sender(Regions region, AWSCredentialsProvider provider, KinesisRecorderConfig config) {
        AmazonKinesisClient client = new AmazonKinesisClient(provider, config.getClientConfiguration());
        client.setRegion(Region.getRegion(region));
        return new KinesisStreamRecordSender(client, KinesisRecorder.class.getName() + "/" + VersionInfoUtils.getVersion());
    }

    /**
     * Stores the record for the stream; it is dropped when the store is full.
     */
    public void saveRecord(String data, String streamName) {
        try {
            store.add(streamName + "\t" + Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new AmazonClientException("record could not be stored", e);
        }
    }

    /**
     * Sends every stored record and removes those that were taken. Throws when a send fails or
     * Kinesis took only a part; what was not taken stays stored.
     */
    public void submitAllRecords() {
        try {
            Map<String, List<String>> byStream = new LinkedHashMap<String, List<String>>();
            for (String line : store.readAll()) {
                String stream = line.substring(0, line.indexOf('\t'));
                if (!byStream.containsKey(stream)) {
                    byStream.put(stream, new ArrayList<String>());
                }
                byStream.get(stream).add(line);
            }
            int refused = 0;
            for (Map.Entry<String, List<String>> entry : byStream.entrySet()) {
                List<String> lines = entry.getValue();
                for (int from = 0; from < lines.size(); from += MAX_BATCH) {
                    List<String> batch = new ArrayList<String>(lines.subList(from, Math.min(from + MAX_BATCH, lines.size())));
                    List<byte[]> data = new ArrayList<byte[]>();
                    for (String line : batch) {
                        data.add(Base64.getDecoder().decode(line.substring(line.indexOf('\t') + 1)));
                    }
                    List<Integer> failed = sender.sendBatch(entry.getKey(), data);
                    for (int i = failed.size() - 1; i >= 0; i--) {
                        batch.remove((int) failed.get(i));
                    }
                    refused += failed.size();
                    store.remove(batch);
                }
            }
            if (refused > 0) {
                throw new AmazonClientException(refused + " records were not taken");
            }
        } catch (IOException e) {
            throw new AmazonClientException("records could not be read", e);
        }
    }

    /**
     * Moves the records kept in directory/KinesisRecorder/KinesisRecords into the store.
     */
    public void upgrade(File directory) {
        File old = new File(new File(directory, "KinesisRecorder"), "KinesisRecords");
        try {
            for (String line : Files.readAllLines(old.toPath(), StandardCharsets.UTF_8)) {
                store.add(line);
            }
            old.delete();
        } catch (IOException e) {
            throw new AmazonClientException("old records could not be moved", e);
        }
    }
}
