/*
 * Stand-in for the AWS SDK's Kinesis recorder sender (aws-android-sdk-kinesis is not served
 * here): puts a batch of records to one stream through AmazonKinesis.putRecords.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.services.kinesis.AmazonKinesis;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class KinesisStreamRecordSender {
    private final AmazonKinesis client;
    private final String userAgent;

    public KinesisStreamRecordSender(AmazonKinesis client, String userAgent) {
        this.client = client;
        this.userAgent = userAgent;
    }

    /**
     * The partition key of one record: a random one unless a subclass gives another.
     */
    protected String getPartitionKey(String streamName) {
        return UUID.randomUUID().toString();
    }

    /**
     * Sends the records and returns the indexes of those that Kinesis did not take.
     */
    public List<Integer> sendBatch(String streamName, List<byte[]> data) {
        List<String> partitionKeys = new ArrayList<String>();
        for (int i = 0; i < data.size(); i++) {
            partitionKeys.add(getPartitionKey(streamName));
        }
        return client.putRecords(streamName, data, partitionKeys, userAgent);
    }
}
