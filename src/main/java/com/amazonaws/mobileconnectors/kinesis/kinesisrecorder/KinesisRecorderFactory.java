package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import java.io.File;

/**
 * Builds a recorder that stores records in a local file and passes a stored-records upgrade to a
 * background thread.
 */
public class KinesisRecorderFactory {
    private static final String RECORD_FILE_NAME = "kinesis_stream_records";

    /**
     * Gets a Kinesis Recorder instance to use for storing records locally and
     * submitting them to Kinesis streams.
     *
     * @param directory The private directory to use for storing records.
     * @param config The configuration settings to use when storing and
     *            submitting records
     * @return A KinesisRecorder instance which can be used for storing text
     *         records locally and submitting them to a stream in Kinesis.
     */
    public static KinesisRecorder getRecorder(final File directory, final KinesisRecorderConfig config,
            final KinesisStreamRecordSender kinesisStreamRecordSender) {
        if (directory == null || config == null) {
            throw new IllegalArgumentException(
                    "You must pass a non-null credentialsProvider, region, directory, and config to KinesisRecordStore");
        }
        // The record file is named RECORD_FILE_NAME inside directory, and its size is capped by
        // config.getMaxStorageSize().
        FileRecordStore fileRecordStore = new FileRecordStore(directory, RECORD_FILE_NAME, config.getMaxStorageSize());

        final KinesisRecorder kinesisRecorder =
                new KinesisRecorder(kinesisStreamRecordSender, fileRecordStore, config);
        // Runs only after the recorder exists, because the upgrade writes into this same recorder.
        checkUpgrade(directory, kinesisRecorder);
        return kinesisRecorder;
    }

    /**
     * Upgrades records kept in the old file format, if that old records file
     * exists, on a background thread.
     *
     * @param kinesisRecorder the KinesisRecorder whose database needs to be
     *            upgraded.
     */
    private static void checkUpgrade(final File directory, final KinesisRecorder kinesisRecorder) {
        final File fileStorePath = new File(directory, "KinesisRecorder");
        final File oldDb = new File(fileStorePath, "KinesisRecords");
        // Nothing is started unless the old file exists at
        // directory/KinesisRecorder/KinesisRecords.
        if (oldDb.isFile()) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    kinesisRecorder.upgrade(directory);
                }
            };
            // The upgrade is not awaited, so the recorder is returned before old records have been
            // moved into it.
            new Thread(runnable).start();
        }
    }

}
