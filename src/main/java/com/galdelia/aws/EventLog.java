/*
 * Builds JSON log records for SDK start-up, custom messages and fired beacon events, and hands
 * them to a Kinesis recorder that stores them under a per-instance sub-directory and uploads them
 * in batches. start must run first to create the recorder, and until then outLog drops every
 * record. All saves and uploads run on one background HandlerThread, so the pending-upload flag
 * and the recorder calls are only touched there. Each record carries a shared sequence counter,
 * the activation's token and user id, a timestamp in seconds with six decimals and, when one is
 * known, the last device location.
 */
package com.galdelia.aws;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.CustomKinesisStreamRecordSender;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderConfig;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderFactory;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.PartitionKeyGenerator;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.StaticPartitionKeyGenerator;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.util.VersionInfoUtils;
import com.galdelia.JBCPLogException;
import com.galdelia.JBCPManager;
import com.galdelia.service.BeaconEvent;
import com.galdelia.service.Event;
import com.galdelia.service.GpsManager;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLog{
    private JBCPManager jbcpManager;

    /**
     * Shared by all three log methods and pre-incremented, so the first record written by an
     * instance gets log_sequence 1.
     */
    private long counter;
    private Activation activation;
    private KinesisRecorder kinesisRecorder;
    private Boolean is_stopping;
    /**
     * Formats seconds with six decimals, so a time of 1234567 ms, divided by 1000d, prints as
     * 1234.567000.
     */
    private static final DecimalFormat timeStampFormat = new DecimalFormat("0.000000");
    /**
     * Set by setAdditionalLog and copied into the option field of every event-fire record until it
     * is replaced.
     */
    private String additionalLog;
    private HandlerThread logThread;
    private Handler logHandler;

    private static final String LOG_VERSION = "3.0";
    EventLogListener eventLogListener;
    String subDir;
    /**
     * Delay in milliseconds both between the first unsent record and its upload and between a
     * failed upload and its retry.
     */
    static final int LOG_SEND_INTERVAL = 10000;

    /*
        constructor
     */
    public EventLog(JBCPManager jbcpManager,EventLogListener eventLogListener,String subDir){
        this.jbcpManager = jbcpManager;
        this.counter = 0;
        this.activation = Activation.getInstance();
        this.kinesisRecorder = null;
        this.is_stopping = false;
        this.additionalLog = null;
        // The thread is started here, before start(), so logHandler has a looper; saves and
        // uploads posted to it run one at a time in order.
        this.logThread = new HandlerThread("LogThread");
        this.logThread.start();
        this.logHandler = new Handler(logThread.getLooper());
        this.eventLogListener = eventLogListener;
        this.subDir = subDir;
    }

    public void start(){
        start(null);
    }

    /**
     * Creates the recorder, and records are only saved once it exists. With a non-null
     * partitionKey every record is sent under that one fixed key through a custom sender on a
     * client set to AP_NORTHEAST_1. With null, the recorder is built directly from the region and
     * credentials.
     */
    public void start(String partitionKey){
        synchronized (this) {
            is_stopping = false;
            AWSCredentialsProvider provider = new CustomCredentialProvider();

            ClientConfiguration clientConfiguration = new ClientConfiguration();
            if (JBCPManager.getProxyUrl() != null) {
                clientConfiguration.setProxyHost(JBCPManager.getProxyUrl());
            }
            if (JBCPManager.getProxyPort() > 0) {
                clientConfiguration.setProxyPort(JBCPManager.getProxyPort());
            }
            // Twelve seconds before a connection attempt to Kinesis gives up.
            clientConfiguration.setConnectionTimeout(12000);

            // Records are kept on disk in this instance's sub-directory of the manager's log
            // directory, capped at the manager's maximum storage size.
            File directory = new File(jbcpManager.getLogStorageDir(), subDir);
            KinesisRecorderConfig kinesisRecorderConfig = new KinesisRecorderConfig(clientConfiguration).withMaxStorageSize(jbcpManager.getMaxStorageSize());
            AmazonKinesis kinesis = new AmazonKinesisClient(provider, kinesisRecorderConfig.getClientConfiguration());

            String userAgent = KinesisRecorder.class.getName() + "/" + VersionInfoUtils.getVersion();

            if(partitionKey != null) {
                PartitionKeyGenerator partitionKeyGenerator = new StaticPartitionKeyGenerator(partitionKey);
                kinesis.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));

                CustomKinesisStreamRecordSender sender = new CustomKinesisStreamRecordSender(kinesis, userAgent, partitionKeyGenerator);

                kinesisRecorder = KinesisRecorderFactory.getRecorder(directory, kinesisRecorderConfig, sender);
            }else{
                kinesisRecorder = new KinesisRecorder(directory, Regions.AP_NORTHEAST_1, provider, kinesisRecorderConfig);
            }
        }
    }

    public void stop(){
        synchronized (this){
            is_stopping = true;
        }
    }

    boolean logSendingFlag = false;
    /**
     * Uploads all saved records on the log thread. On success it reports status 0 and clears
     * logSendingFlag so the next saved record schedules a fresh upload. On failure it reports
     * JBCPLogException.CODE with the cause and re-posts itself after LOG_SEND_INTERVAL, leaving
     * the flag set so outLog does not queue a second upload.
     */
    Runnable submit = new Runnable() {
        @Override
        public void run() {
            try{
                kinesisRecorder.submitAllRecords();
                if(eventLogListener != null){
                    eventLogListener.onSend(0,0,null);
                }
                logSendingFlag = false;
            }catch(Exception ex){
                if(eventLogListener != null){
                    JBCPLogException jbcpLogException = new JBCPLogException(JBCPLogException.CODE);
                    jbcpLogException.initCause(ex);
                    eventLogListener.onSend(JBCPLogException.CODE,0,jbcpLogException);
                }
                logHandler.postDelayed(submit,LOG_SEND_INTERVAL);
            }
        }
    };

    /**
     * Posts the save to the log thread, and only the first record after an upload schedules a
     * submit. Example: records saved at 0, 3 and 7 seconds all go out in one upload at about 10
     * seconds.
     */
    private void outLog(final String str){
        if(kinesisRecorder != null){
            logHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(kinesisRecorder != null){
                        // The stream name comes from the Activation singleton at the moment the
                        // task runs.
                        kinesisRecorder.saveRecord(str, activation.kinesis_stream);
                        if(!logSendingFlag){
                            logHandler.postDelayed(submit,LOG_SEND_INTERVAL);
                            logSendingFlag = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * Type 2 record. Android's JSONObject.put removes the key when the value is null, so option is
     * absent from the output.
     */
    public void sdkInitLog(){
        String logData = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("version",LOG_VERSION);
            jsonObject.put("request_token",this.activation.requestToken);
            jsonObject.put("log_sequence",++counter);
            jsonObject.put("os", "android");
            jsonObject.put("type", 2);
            jsonObject.put("user_identifier", this.activation.user_id);
            jsonObject.put("timestamp", timeStampFormat.format(new Date().getTime()/1000d));
            jsonObject.put("option", null);
            JSONObject deviceInfo = createCurrentLocationDictionary();
            if(deviceInfo != null){
                jsonObject.put("device_info",deviceInfo);
            }
            // If any put throws, logData stays empty and that empty string is still passed to
            // outLog.
            logData = jsonObject.toString();
            Log.i("EventLog", "sdkInitLog: " + logData);
        }catch(JSONException e){
            Log.e("EventLog", "JSON FORMAT ERROR");
        }
        outLog(logData);
    }

    public void setAdditionalLog(String str){
        additionalLog = str;
    }

    public String getAdditionalLog(){
        return additionalLog;
    }

    /**
     * Type 256 record whose option carries the caller's text. detected_beacons and event_id are
     * put as null and so left out.
     */
    public void customLog(String str){
        String logData = "";
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("version",LOG_VERSION);
            jsonObject.put("request_token",this.activation.requestToken);
            jsonObject.put("log_sequence",++counter);
            jsonObject.put("os","android");
            jsonObject.put("type",256);
            jsonObject.put("user_identifier",this.activation.user_id);
            jsonObject.put("detected_beacons",null);
            jsonObject.put("event_id",null);
            jsonObject.put("timestamp",timeStampFormat.format(new Date().getTime()/1000d));
            jsonObject.put("option",str);
            JSONObject deviceInfo = createCurrentLocationDictionary();
            if(deviceInfo != null){
                jsonObject.put("device_info",deviceInfo);
            }
            logData = jsonObject.toString();
            Log.i("EventLog", "customLog: " + logData);
        }catch(JSONException e){
            Log.e("EventLog","JSON FORMAT ERROR");
        }
        outLog(logData);
    }

    /**
     * Type 1 record holding the beacons matched for this event, the event's id and the current
     * additionalLog as option.
     */
    public void eventFireLog(BeaconEvent beaconEvent,Event event){
        String logData = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("version",LOG_VERSION);
            jsonObject.put("request_token",this.activation.requestToken);
            jsonObject.put("log_sequence",++counter);
            jsonObject.put("os","android");
            jsonObject.put("type",1);
            jsonObject.put("user_identifier",this.activation.user_id);
            jsonObject.put("detected_beacons",event.getMatchedBeaconJson(beaconEvent));
            jsonObject.put("event_id",event.cEvent_id);
            jsonObject.put("timestamp",timeStampFormat.format(new Date().getTime()/1000d));
            jsonObject.put("option",this.additionalLog);
            JSONObject deviceInfo = createCurrentLocationDictionary();
            if(deviceInfo != null){
                jsonObject.put("device_info",deviceInfo);
            }
            logData = jsonObject.toString();
            Log.i("EventLog","onEvent: " + logData);
        }catch(JSONException e){
            Log.e("EventLog","JSON FORMAT ERROR");
        }
        outLog(logData);
    }

    /**
     * Uses the last GPS fix and falls back to the manager's last known location. It returns null
     * when neither exists, so callers omit device_info. Coordinates are stored as strings and the
     * fix time in seconds with six decimals.
     */
    private JSONObject createCurrentLocationDictionary() throws JSONException {
        Location location = GpsManager.getLastGpsLocation();
        if(location == null && jbcpManager != null){
            location = jbcpManager.getLastLocationOnManager();
        }
        if(location != null){
            JSONObject gpsInfo = new JSONObject();
            gpsInfo.put("longitude",String.valueOf(location.getLongitude()));
            gpsInfo.put("latitude",String.valueOf(location.getLatitude()));
            gpsInfo.put("gps_timestamp",timeStampFormat.format(location.getTime()/1000d));
            return gpsInfo;
        }
        return null;
    }

    /**
     * statusCode is 0 after a successful upload, and JBCPLogException.CODE after a failure, when e
     * holds the cause; count is 0 in every call made here.
     */
    public interface EventLogListener{
        void onSend(int statusCode,int count,Exception e);
    }
}
