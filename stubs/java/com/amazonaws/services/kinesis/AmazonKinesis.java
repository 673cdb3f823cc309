/*
 * Stand-in for the AWS SDK's AmazonKinesis (aws-android-sdk-kinesis is not served here), with the
 * one call the recorder makes.
 */
package com.amazonaws.services.kinesis;

import com.amazonaws.regions.Region;

import java.util.List;

public interface AmazonKinesis {

    void setRegion(Region region);

    /**
     * One PutRecords call; returns the indexes of the records that Kinesis did not take.
     */
    List<Integer> putRecords(String streamName, List<byte[]> data, List<String> partitionKeys, String userAgent);
}
