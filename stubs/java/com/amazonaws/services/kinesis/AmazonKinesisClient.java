/*
 * Stand-in for the AWS SDK's AmazonKinesisClient (aws-android-sdk-kinesis is not served here):
 * sends PutRecords in Kinesis's JSON protocol, signed with Signature Version 4, to
 * https://kinesis.<region>.amazonaws.com or to the endpoint in the system property
 * jbcp.kinesis.endpoint.
 */
package com.amazonaws.services.kinesis;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public class AmazonKinesisClient implements AmazonKinesis {
    public static final String ENDPOINT_PROPERTY = "jbcp.kinesis.endpoint";
    private final AWSCredentialsProvider provider;
    private final ClientConfiguration config;
    private Region region = Region.getRegion(Regions.US_EAST_1);

    public AmazonKinesisClient(AWSCredentialsProvider provider, ClientConfiguration config) {
        this.provider = provider;
        this.config = config;
    }

    @Override
    public void setRegion(Region region) {
        this.region = region;
    }

    @Override
    public List<Integer> putRecords(String streamName, List<byte[]> data, List<String> partitionKeys, String userAgent) {
        try {
            JSONArray records = new JSONArray();
            for (int i = 0; i < data.size(); i++) {
                records.put(new JSONObject().put("Data", Base64.getEncoder().encodeToString(data.get(i)))
                        .put("PartitionKey", partitionKeys.get(i)));
            }
            JSONObject body = new JSONObject().put("StreamName", streamName).put("Records", records);
            JSONArray results = call("PutRecords", body, userAgent).getJSONArray("Records");
            List<Integer> failed = new ArrayList<Integer>();
            for (int i = 0; i < results.length(); i++) {
                if (results.getJSONObject(i).has("ErrorCode")) {
                    failed.add(i);
                }
            }
            return failed;
        } catch (JSONException e) {
            throw new AmazonClientException("bad PutRecords answer", e);
        }
    }

    private JSONObject call(String target, JSONObject body, String userAgent) throws JSONException {
        // The endpoint comes from this system property when it is set; the SDK client does not
        // read this property and takes a custom endpoint through setEndpoint instead.
        String endpoint = System.getProperty(ENDPOINT_PROPERTY, "https://kinesis." + region.getName() + ".amazonaws.com");
        byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);
        DefaultRequest<Void> request = new DefaultRequest<Void>("Kinesis");
        request.setEndpoint(URI.create(endpoint));
        request.setHttpMethod(HttpMethodName.POST);
        request.setResourcePath("/");
        request.addHeader("Content-Type", "application/x-amz-json-1.1");
        request.addHeader("X-Amz-Target", "Kinesis_20131202." + target);
        request.addHeader("User-Agent", userAgent);
        request.setContent(new ByteArrayInputStream(content));
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName("kinesis");
        signer.setRegionName(region.getName());
        signer.sign(request, provider.getCredentials());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint + "/").openConnection();
            connection.setConnectTimeout(config.getConnectionTimeout());
            connection.setReadTimeout(config.getSocketTimeout());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(content.length);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(content);
            }
            // This stub makes a single attempt, while the SDK client retries throttled and server
            // errors under the retry policy in its ClientConfiguration.
            int status = connection.getResponseCode();
            String answer = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status != 200) {
                AmazonServiceException e = new AmazonServiceException(answer);
                e.setStatusCode(status);
                throw e;
            }
            return new JSONObject(answer);
        } catch (IOException e) {
            throw new AmazonClientException("Kinesis could not be reached", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
