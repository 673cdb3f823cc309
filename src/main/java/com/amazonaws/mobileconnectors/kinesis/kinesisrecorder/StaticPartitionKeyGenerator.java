package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

/**
 * Gives the one key it was built with for every record.
 */
public class StaticPartitionKeyGenerator implements PartitionKeyGenerator {
    private final String partitionKey;

    public StaticPartitionKeyGenerator(String partitionKey) {
        this.partitionKey = partitionKey;
    }

    @Override
    public String getPartitionKey(String streamName) {
        return partitionKey;
    }
}
