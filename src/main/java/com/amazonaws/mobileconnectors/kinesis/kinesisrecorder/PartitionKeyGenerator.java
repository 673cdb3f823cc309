package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

/**
 * Gives the partition key of each record a sender puts to a stream.
 */
public interface PartitionKeyGenerator {

    String getPartitionKey(String streamName);
}
