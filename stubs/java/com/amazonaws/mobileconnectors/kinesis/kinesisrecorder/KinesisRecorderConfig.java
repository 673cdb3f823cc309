/*
 * Stand-in for the AWS SDK's KinesisRecorderConfig (aws-android-sdk-kinesis is not served here):
 * the client configuration and the size limit of the record store.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.ClientConfiguration;

public class KinesisRecorderConfig {
    private final ClientConfiguration clientConfiguration;
    private long maxStorageSize = 5 * 1024 * 1024;

    public KinesisRecorderConfig(ClientConfiguration clientConfiguration) {
        this.clientConfiguration = clientConfiguration;
    }

    public KinesisRecorderConfig withMaxStorageSize(long maxStorageSize) {
        this.maxStorageSize = maxStorageSize;
        return this;
    }

    public long getMaxStorageSize() {
        return maxStorageSize;
    }

    public ClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }
}
