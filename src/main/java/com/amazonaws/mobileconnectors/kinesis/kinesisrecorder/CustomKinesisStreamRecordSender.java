/*
 * The overridden getPartitionKey passes each stream name to the PartitionKeyGenerator given at
 * construction and returns its answer unchanged, so one sender can use a fixed key or a computed
 * one.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.services.kinesis.AmazonKinesis;

/**
 * A KinesisStreamRecordSender whose records carry the partition key of the given generator.
 */
public class CustomKinesisStreamRecordSender extends KinesisStreamRecordSender {
    private final PartitionKeyGenerator partitionKeyGenerator;

    public CustomKinesisStreamRecordSender(AmazonKinesis client, String userAgent, PartitionKeyGenerator partitionKeyGenerator) {
        super(client, userAgent);
        this.partitionKeyGenerator = partitionKeyGenerator;
    }

    @Override
    protected String getPartitionKey(String streamName) {
        // A null generator passed to the constructor only fails here, with a NullPointerException
        // on the first key request.
        return partitionKeyGenerator.getPartitionKey(streamName);
    }
}
