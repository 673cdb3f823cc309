/*
 * Keeps one shared instance that fetches beacon event definitions from DynamoDB and caches them
 * encrypted on the device; open must run before any static method, since each one goes through the
 * stored instance. updateEventData reads the last saved modification stamp, queries a control
 * record that names the events table and keys, and decides whether an update is due. If one is,
 * the event JSON is fetched either as a gzip file from a URL in the control record or by joining
 * the value attributes of queried rows. saveEvent then parses and stores that JSON and records the
 * new stamp, while readers get the parsed map through EventDataManager, which loads the stored
 * file lazily.
 */
package com.galdelia.aws;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.galdelia.JBCPException;
import com.galdelia.JBCPManager;
import com.galdelia.service.Event;
import com.galdelia.service.EventManager;
import com.galdelia.util.Util;
import com.galdelia.util.UtilMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamoDbAccess {
	private Context context = null;
	private JBCPManager jbcpManager = null;

	public static final String TAG = "DynamoDbAccess";

	/**
	 * Holds the encrypted event JSON; EVENTS_CTL_FILE holds an encrypted {"last_updated":n} object
	 * written only after this file is saved.
	 */
	public static final String EVENTS_DATA_FILE = "jbcp_events_data";
	private static final String EVENTS_CTL_FILE = "jbcp_events_ctl";

	/**
	 * Set once by open; getInstance returns null and the static methods cannot work until then.
	 */
	private static DynamoDbAccess dynamoDbAccess = null;
	static private String endpoint = "https://dynamodb.ap-northeast-1.amazonaws.com";

	/**
	 * getDynamoDBClient reads this field each time it builds a client, so a change applies to
	 * every later query.
	 */
	public static void setEndpoint(String endpoint) {
		DynamoDbAccess.endpoint = endpoint;
	}
	private Activation activation = null;

	/**
	 * Modification stamp of the last saved events, read from the control file; -1 means none is
	 * known.
	 */
	private long eventsLastUpdated = 0;

	private boolean eventsEnabled = true;
	/**
	 * This field and the four below are filled from the control record and address the events
	 * query in getDynamoDbEvents.
	 */
	private String eventsTableName = null;
	private String eventsHashKeyCol = null;
	private String eventsHashKeyVal = null;
	private String eventsSecondaryCol = null;
	private String eventsSecondaryVal = null;

	/**
	 * The control record's modified value; shouldBeUpdated compares it with eventsLastUpdated, and
	 * saveEvent stores it.
	 */
	private long eventsModified = 0;
	private String eventsVersion = null;

	private String eventsRequestToken = null;
	private String eventsUpdateVersion = null;

	private final Object lockObject = new Object();

	private List<String> eventsS3Buckets;
	private String eventsS3Key;
	private String cloudFrontUrl;

	/**
	 * Holds the parsed event map and guards file and parse work by synchronizing on itself;
	 * eventMap is replaced only when a parse succeeds.
	 */
	class EventDataManager {
		Context context = null;
		Map<String, List<Event>> eventMap = null;
		boolean isExtracted = false;

		EventDataManager(Context context) {
			this.context = context;
		}

		void extractEventFromFile() {
			// isExtracted becomes true even when the file is missing or fails to parse, so later
			// getEventMap calls return null without reading the file again.
			if (isExtracted) {
				// If any settings information is already acquired from a file,
				// nothing processing is carried out.
				return;
			}

			String eventJsonStr = null;
			synchronized (this) {
				String encryptedData = Util.readFile(this.context, EVENTS_DATA_FILE);
				
				eventJsonStr = Util.decrypt(encryptedData);

				// For designs to make readable or decipherable as the method
				// names, the following process is independent from this method
				// of name.
				parseEventJson(eventJsonStr);

				this.isExtracted = true;
			}
		}

		boolean updateEventData(String eventJsonStr) {
			synchronized (this) {
				// Parsing comes first, so a payload that fails to parse leaves both the stored
				// file and the current map unchanged.
				boolean ret = parseEventJson(eventJsonStr);
				if (!ret) {
					return ret;
				}

				String encryptStr = Util.encrypt(eventJsonStr);

				// Save Setting Information
				Util.writeFile(context, encryptStr, EVENTS_DATA_FILE);

				return ret;
			}
		}

		boolean parseEventJson(String eventJsonStr) {
			// Null or empty text returns false and keeps the previous eventMap.
			if (null != eventJsonStr && !"".equals(eventJsonStr)) {
				// JSON Analyze
				EventManager eventManager = new EventManager(null);
				if (eventManager.parseJsonEvents(eventJsonStr)) {
					eventMap = eventManager.getBeaconEventMap();
					return true;
				}
			}
			return false;
		}

		/**
		 * May trigger the one-time file load through getEventMap.
		 */
		boolean isEventExists() {
			return getEventMap() != null;
		}

		Map<String, List<Event>> getEventMap() {
			if (null == eventMap) {
				extractEventFromFile();
			}
			return eventMap;
		}
	}

	EventDataManager eventDataManager = null;

	/**
	 * Both stamps start at -1, so on a fresh instance with no control file, any record whose
	 * modified value is 0 or more counts as newer.
	 */
	private DynamoDbAccess(Context context, JBCPManager jbcpManager,
			Activation activation) {
		this.context = context;
		this.jbcpManager = jbcpManager;

		this.activation = activation;

		// Control data
		eventsLastUpdated = -1;
		this.eventsEnabled = true;
		this.eventsTableName = null;
		this.eventsHashKeyCol = null;
		this.eventsHashKeyVal = null;
		this.eventsSecondaryCol = null;
		this.eventsSecondaryVal = null;
		this.eventsModified = -1;
		this.eventsVersion = null;
		this.eventsRequestToken = null;
		this.eventsUpdateVersion = null;

        eventDataManager = new EventDataManager(context);
	}

	public static DynamoDbAccess getInstance() {
		return dynamoDbAccess;
	}

	/**
	 * Later calls are ignored, so the first context, manager and activation stay in use.
	 */
	public static void open(Context context,
			JBCPManager jbcpManager, Activation activation) {
		if (null == dynamoDbAccess) {
			dynamoDbAccess = new DynamoDbAccess(context,
					jbcpManager, activation);
		}
	}

	// Get ClientConfiguration
	private ClientConfiguration getConfig() {

		ClientConfiguration config = new ClientConfiguration();
		// The proxy host is set only when one is configured, and the port only when it is
		// positive; otherwise the SDK defaults stay.
		if (JBCPManager.getProxyUrl() != null) {
			config.setProxyHost(JBCPManager.getProxyUrl());
		}
		if (JBCPManager.getProxyPort() > 0) {
			config.setProxyPort(JBCPManager.getProxyPort());
		}
		// The value is in milliseconds.
		config.setConnectionTimeout(12000); // 12sec

		return config;
	}

	/**
	 * A new client is built on each call, so every page in the query loops uses a fresh client
	 * with the current endpoint and proxy settings.
	 */
	private AmazonDynamoDBClient getDynamoDBClient() {

		ClientConfiguration config = getConfig();
		AWSCredentialsProvider provider = new CustomCredentialProvider();

		// dynamoDBClient
		AmazonDynamoDBClient amazonDynamoDBClient = new AmazonDynamoDBClient(
				provider, config);
		// The endpoint is the one of setEndpoint, by default in the ap-northeast-1 region,
		// whatever region the SDK would otherwise use.
		amazonDynamoDBClient
				.setEndpoint(endpoint);
		return amazonDynamoDBClient;
	}

	/**
	 * Does nothing; the shared instance and its cached data remain.
	 */
	public static void close() {
	}

	private static JBCPException getControlData() {
		return dynamoDbAccess.getControlDataSub();
	}

	// Read control data that saved
	private void getLastUpdated() {

		String ctl = Util.readFile(context, EVENTS_CTL_FILE);
		ctl = Util.decrypt(ctl);

		// If the decrypted text is null, eventsLastUpdated keeps its current value; malformed JSON
		// or a null last_updated sets it to -1.
		if (null != ctl) {
			try {
				JSONObject ctlObj = new JSONObject(ctl);
				eventsLastUpdated = ctlObj.isNull("last_updated") ? -1
						: ctlObj.getLong("last_updated");
			} catch (JSONException e) {
				eventsLastUpdated = -1;
			}
		}
	}

	// Read control data from key-value database
	private JBCPException getControlDataSub() {

		Util.logD(TAG, "read Control Data");

		// Prepare Key Conditions
		String dynamo_table_name = activation.dynamo_table_name;
		String dynamo_hash_key_col = activation.dynamo_hashkey_col;
		String dynamo_hash_key_val = activation.dynamo_hashkey_val;
		String dynamo_secondary_key_col = activation.dynamo_secondarykey_col;
		String dynamo_secondary_key_val = activation.dynamo_secondarykey_val;

		// Both key parts come from the activation and are matched by equality, addressing the one
		// control record.
		Map<String, Condition> keyConditions = new HashMap<String, Condition>();
		Condition hashCondition = new Condition()
				.withComparisonOperator(ComparisonOperator.EQ.toString())
				.withAttributeValueList(
						new AttributeValue().withS(dynamo_hash_key_val));
		keyConditions.put(dynamo_hash_key_col, hashCondition);

		Condition secondaryKeyCondition = new Condition()
				.withComparisonOperator(ComparisonOperator.EQ.toString())
				.withAttributeValueList(
						new AttributeValue().withS(dynamo_secondary_key_val));
		keyConditions.put(dynamo_secondary_key_col, secondaryKeyCondition);

		Map<String, AttributeValue> controlMap = null;
		try {
			Map<String, AttributeValue> lastKeyEvaluated = null;
			// Reads pages of 50 until no last evaluated key remains; controlMap keeps only the
			// final item seen, so if several rows match, the last in ascending sort-key order
			// wins.
			do {
				QueryRequest queryRequest = new QueryRequest()
						.withTableName(dynamo_table_name)
						.withKeyConditions(keyConditions)
						.withScanIndexForward(true).withLimit(50)
						.withExclusiveStartKey(lastKeyEvaluated);

				AmazonDynamoDBClient dynamo = getDynamoDBClient();
				QueryResult result = dynamo.query(queryRequest);
				for (Map<String, AttributeValue> item : result.getItems()) {
					controlMap = item;
				}
				lastKeyEvaluated = result.getLastEvaluatedKey();
			} while (lastKeyEvaluated != null);
		} catch (AmazonClientException ex) {
			// SDK failures are returned as SYSTEM_ERROR with the cause attached rather than
			// thrown, as with every error in this class.
			ex.printStackTrace();
			JBCPException error = new JBCPException(
					JBCPException.SYSTEM_ERROR,
					UtilMessage.AWS_CLIENT_ERROR.getString());
			error.initCause(ex);
			return error;
		}
		// A query that matches no row is reported as invalid event data.
		if (null == controlMap) {
			return new JBCPException(JBCPException.DB_ERROR,
					UtilMessage.ILLEGAL_EVENT_DATA.getString());

		}

		// set Control data
		String enabled = controlMap.get("enabled").getS();
		// A null enabled string or "1" means enabled; for example "0" returns DB_ERROR here, and
		// the event fields keep their previous values.
		eventsEnabled = enabled == null || enabled.equals("1");
		if (!eventsEnabled) {
			return new JBCPException(JBCPException.DB_ERROR,  
					UtilMessage.ILLEGAL_EVENT_DATA.getString());
		}

		eventsTableName = controlMap.get("events_table_name").getS();
		eventsHashKeyCol = controlMap.get("events_hash_key_name").getS();
		eventsHashKeyVal = controlMap.get("events_hash_key_value").getS();
		eventsSecondaryCol = controlMap.get("events_secondary_key_name").getS();
		eventsSecondaryVal = controlMap.get("events_secondary_key_prefix")
				.getS();

		eventsModified = Integer.valueOf(controlMap.get("modified").getN())
				.intValue();

		eventsRequestToken = controlMap.get("request_token").getS();
		eventsUpdateVersion = controlMap.get("update_version").getS();
		eventsVersion = controlMap.get("version").getS();

		
		// S3 Buckets
		eventsS3Buckets = safeGetList(controlMap, "events_s3_buckets");
		// A missing attribute leaves the list null and passes, but a present and empty set is
		// rejected.
		if (eventsS3Buckets != null) {
			if (eventsS3Buckets.size() == 0) {
				//has no S3 buckets
				return new JBCPException(JBCPException.DB_ERROR,  
						UtilMessage.ILLEGAL_EVENT_DATA.getString());
			}
		}

		eventsS3Key = safeGet(controlMap, "events_s3_key");
		// A non-null events_url sends updateEventDataSub down the download path instead of the
		// table query.
		cloudFrontUrl = safeGet(controlMap, "events_url");
		
		return null;
	}
	
	/**
	 * Returns null for an absent attribute instead of failing on the lookup.
	 */
	String safeGet(Map<String, AttributeValue> controlMap, String key) {
		AttributeValue attribute = controlMap.get(key);
		if (null != attribute) {
			return attribute.getS();
		}
		return null;
	}
	
	List<String> safeGetList(Map<String, AttributeValue> controlMap, String key) {
		AttributeValue attribute = controlMap.get(key);
		if (null != attribute) {
			return attribute.getSS();
		}
		return null;
	}


	/**
	 * Throws when neither memory nor the stored file yields a map; otherwise returns the cached
	 * map.
	 */
	public static Map<String, List<Event>> getLatestBeaconEventMap()
			throws JBCPException {
		if (!dynamoDbAccess.eventDataManager.isEventExists()) {
			throw new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());

		}
		return dynamoDbAccess.eventDataManager.getEventMap();
	}

	public static JBCPException updateEventData() {
		return dynamoDbAccess.updateEventDataSub();
	}
	
	/**
	 * Without a listener, an update is due only when modified is strictly greater; for example
	 * modified 5 and last 5 gives false, while last -1 gives true. A listener gets both values and
	 * makes the decision itself.
	 */
	private boolean shouldBeUpdated() {
		if (jbcpManager.getShouldUpdateEventsListener() == null) {
			return eventsModified > eventsLastUpdated;
		}

		Map<String, Object> info = new HashMap<String, Object>();
		info.put("lastUpdatedAt", eventsLastUpdated);
		info.put("alreadyNewest", eventsModified <= eventsLastUpdated);

		return jbcpManager.getShouldUpdateEventsListener().shouldUpdate(info);
	}

	private JBCPException updateEventDataSub() {
		// Reading the saved stamp must come before the control query, so that shouldBeUpdated
		// compares current values.
		getLastUpdated(); // read EVENTS_CTL_FILE

		JBCPException error = getControlData();
		if(error != null){
			return error;
		}

		if ( shouldBeUpdated() ) {
			// The URL download takes precedence over querying the events table.
			if ( cloudFrontUrl != null ) {
				return getDynamoDbEventsCloudFront(cloudFrontUrl);
			} else {
				return getDynamoDbEvents();
			}
		}
		
		// Null also means no update was needed.
		return null;
	}


	public static boolean isEventExists() {
		return dynamoDbAccess.eventDataManager.isEventExists();
	}

	private boolean saveEvent(String eventsJsonStr) {

		// If and only if the analysis of the JSON data is succeeded, This data
		// is registered in data file
		Util.logV(TAG, "events data=> " + eventsJsonStr);

        // The control file is written only after the data file; if saving stops in between, the
        // old stamp remains and the next run downloads again.
        boolean updated = eventDataManager.updateEventData(eventsJsonStr);
		if (!updated) {
			return updated;
		}

		// Save Control Information
		String ctlInfo = "{\"last_updated\":" + eventsModified + "}";

		ctlInfo = Util.encrypt(ctlInfo);

		Util.writeFile(context, ctlInfo, EVENTS_CTL_FILE);

		return true;
	}

	@Deprecated
	private JBCPException getDynamoDbEventsCloudFront(String urlString) {

		JBCPException error = null;
		URL url;
		// Up to three attempts; error keeps the failure from the latest attempt and is returned if
		// none succeeds.
		int retryCount = 3;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			error = new JBCPException(JBCPException.DB_ERROR, 
					UtilMessage.ILLEGAL_EVENT_DATA.getString());
			error.initCause(e);
			return error;
		}

		final String CLOUDFRONT_ERR_MSG = UtilMessage.AWS_CLOUDFRONT_ERROR.getString();
		final String CLIENT_ERR_MSG = UtilMessage.AWS_CLIENT_ERROR.getString();
		final String DB_ERROR_MSG = UtilMessage.DB_ERROR.getString();
		for ( int i=0; i < retryCount; i++ ) {
			HttpURLConnection conn = null;
			try {
				if(!JBCPManager.getProxyUrl().equals("")){
					
					int proxy_port = JBCPManager.getProxyPort();
					// A non-positive configured port falls back to 80.
					if(proxy_port <= 0) {
						proxy_port = 80;
					}
					Proxy proxy = new Proxy(
							Proxy.Type.HTTP,
							new InetSocketAddress(JBCPManager
									.getProxyUrl(), proxy_port));
					conn = (HttpURLConnection) url.openConnection(proxy);
				}else{
					conn = (HttpURLConnection) url.openConnection();
				}
				// Allows 20 seconds to connect and 120 seconds per read.
				conn.setConnectTimeout(20 * 1000);
				conn.setReadTimeout(120 * 1000);
				conn.setRequestMethod("GET");
				conn.setUseCaches(false);
				conn.connect();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					// The body is read as gzip; a body that is not gzip raises IOException, which
					// is caught and counted as a failed attempt.
					GZIPInputStream gzin = new GZIPInputStream(is);
					ByteArrayOutputStream streamOut = new ByteArrayOutputStream();

					byte[] buffer = new byte[1024];
					int len;
					// Copies decompressed bytes until read returns -1, then decodes them as UTF-8.
					while ((len = gzin.read(buffer)) >= 0) {
						streamOut.write(buffer, 0, len);
					}
					gzin.close();
					String eventsJsonStr = new String(streamOut.toByteArray(),
							Charset.forName("UTF-8"));
					streamOut.close();

					// A parse failure is treated like a network failure, and the download is
					// retried.
					if ( saveEvent(eventsJsonStr) )  {
						return null;
					} else {
						error = new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());
						//and retry
						continue;
					}
				}else{
					// Any status other than 200 is recorded and the loop tries again.
					error = new JBCPException(JBCPException.SYSTEM_ERROR, CLOUDFRONT_ERR_MSG);
				}
			} catch(ProtocolException e){
				e.printStackTrace();
				error = new JBCPException(JBCPException.SYSTEM_ERROR, CLIENT_ERR_MSG);
				error.initCause(e);
				//and retry
			}catch (IOException e) {
				e.printStackTrace();
				error = new JBCPException(JBCPException.SYSTEM_ERROR, CLIENT_ERR_MSG);
				error.initCause(e);
				//and retry
			} catch (Exception e) {
				e.printStackTrace();
				error = new JBCPException(JBCPException.SYSTEM_ERROR, DB_ERROR_MSG);
				error.initCause(e);
				//and retry
			} finally {
				// Each attempt releases its own connection, whether it succeeded or failed.
				if (conn != null) {
					conn.disconnect();
				}
			}

		}
		return error;
	}
	
	private JBCPException getDynamoDbEvents() {
		// Get Events Data
		Util.logD(TAG, "read Events Data");

		JBCPException error = null;

		// Prepare Key Conditions
		Condition hashCondition = new Condition()
				.withComparisonOperator(ComparisonOperator.EQ.toString())
				.withAttributeValueList(
						new AttributeValue().withS(eventsHashKeyVal));

		// Matches rows whose sort key starts with eventsSecondaryVal, so one hash key can hold the
		// event data split across many rows.
		Condition secondaryKeyCondition = new Condition()
				.withComparisonOperator(
						ComparisonOperator.BEGINS_WITH.toString())
				.withAttributeValueList(
						new AttributeValue().withS(eventsSecondaryVal));

		Map<String, Condition> keyConditions = new HashMap<String, Condition>();
		keyConditions.put(eventsHashKeyCol, hashCondition);
		keyConditions.put(eventsSecondaryCol, secondaryKeyCondition);

		try {			
			Map<String, AttributeValue> lastKeyEvaluated = null;
			// Value attributes are joined in ascending sort-key order, 200 rows per page; for
			// example rows holding {"a" and :1} join to {"a":1}.
			String eventsJsonStr = "";
			do {

				QueryRequest queryRequest = new QueryRequest()
						.withTableName(eventsTableName)
						.withKeyConditions(keyConditions)
						.withScanIndexForward(true).withLimit(200)
						.withExclusiveStartKey(lastKeyEvaluated);

				AmazonDynamoDBClient dynamo = getDynamoDBClient();
				QueryResult result = dynamo.query(queryRequest);
				for (Map<String, AttributeValue> item : result.getItems()) {
					final String value = item.get("value").getS();
					if (null != value) {
						eventsJsonStr += value;
					}
				}
				// Reports each page's returned and scanned counts as they arrive.
				jbcpManager.onProgressEventsRead(result.getCount(), result.getScannedCount());
				lastKeyEvaluated = result.getLastEvaluatedKey();
			} while (lastKeyEvaluated != null);

			// finished when true
			if (saveEvent(eventsJsonStr)){
				error = null;
			} else {
				error = new JBCPException(JBCPException.DB_ERROR, UtilMessage.ILLEGAL_EVENT_DATA.getString());
			}
		} catch (AmazonClientException ex) {
			ex.printStackTrace();
			error = new JBCPException(JBCPException.SYSTEM_ERROR, UtilMessage.AWS_CLIENT_ERROR.getString());
			error.initCause(ex);
		} catch (Exception e) {
			e.printStackTrace();
			error = new JBCPException(JBCPException.SYSTEM_ERROR, UtilMessage.DB_ERROR.getString());
			error.initCause(e);
		}

		return error;
	}
}
