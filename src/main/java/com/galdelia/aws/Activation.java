/*
 * Keeps one process-wide activation state: request and secret tokens, AWS session credentials,
 * DynamoDB key columns and Kinesis stream details, obtained by posting a signed request to an
 * authentication endpoint. execute replaces the singleton and reads an encrypted cached response
 * from a private file. With no cache it activates at once; otherwise it parses the cache and
 * reactivates when the token is near expiry or a refresh is forced. activate runs activateSub on a
 * worker thread, retrying while the server answers 409, and turns the internal result code into a
 * JBCPActivateException. A response that parses is written back encrypted so later runs can start
 * from the cache.
 */
package com.galdelia.aws;

import android.content.Context;
import android.util.Base64;

import com.amazonaws.util.DateUtils;
import com.galdelia.JBCPActivateException;
import com.galdelia.JBCPException;
import com.galdelia.JBCPManager;
import com.galdelia.util.Util;
import com.galdelia.util.UtilMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>JBCPアクティベーションクラス.</p>
 * これはアクティベーションの為のクラスです。
 */
public class Activation {
	/**
	 * activateSub reads this static value on every attempt, so setHostUrl changes both the signed
	 * query string and the POST target.
	 */
	static private String hostUrl = "https://api.vendor.example/api/";

	private static final String AUTH_PATH = "authenticate";
	/**
	 * Sent in both the signed string and the JSON body; it is unrelated to the "1.0" that
	 * parseJsonObject requires in the response.
	 */
	private static final String JBCP_CMS_VERSION = "3.0";
	/**
	 * File name passed to Util.readFile and Util.writeFile; it holds the encrypted raw response
	 * JSON.
	 */
	private static final String ACTIVATION_DATA_FILE = "jbcp_activation_data";

	/**
	 * Replaced by each initialize or execute call, and a replaced instance's tokens and fields are
	 * not carried over; getInstance returns null until one of them runs.
	 */
	static private Activation activation = null;
	private Context context;

	public static String getHostUrl() {
		return hostUrl;
	}

	public static void setHostUrl(String hostUrl) {
		Activation.hostUrl = hostUrl;
	}

	private String packageName;
	public String requestToken;
	public String secretToken;
	public String version;
	public String access_token_value;
	public long access_token_created_at;
	public long access_token_expired_at;
	public String user_id;
	public String aws_access_key_id;
	public String aws_secret_access_key;
	public String aws_session_token;
	public long aws_expired_at;
	public String dynamo_table_name;
	public String dynamo_hashkey_col;
	public String dynamo_hashkey_val;
	public String dynamo_secondarykey_col;
	public String dynamo_secondarykey_val;
	public String kinesis_stream;
	public String kinesis_hash;

	private Activation(Context pContext) {
		context = pContext;

		// Uses the package name configured in JBCPManager unless that is empty, in which case it
		// falls back to the Context's own package name; the result is sent as
		// application_identifier.
		packageName = ((JBCPManager.getPackageName().equals("")) ? context
				.getPackageName() : JBCPManager.getPackageName());

		requestToken = null;
		secretToken = null;
		version = null;
		access_token_value = null;
		access_token_created_at = 0;
		access_token_expired_at = 0;
		user_id = null;
		aws_access_key_id = null;
		aws_secret_access_key = null;
		aws_session_token = null;
		aws_expired_at = 0;
		dynamo_table_name = null;
		dynamo_hashkey_col = null;
		dynamo_hashkey_val = null;
		dynamo_secondarykey_col = null;
		dynamo_secondarykey_val = null;
	}
	

	/**
	 * Creates an instance without tokens and without reading the cache; only execute loads cached
	 * data or contacts the server.
	 */
	public static Activation initialize(Context context) {
		activation = new Activation(context);
		return activation;
	}

	public static Activation getInstance(){
		return activation;
	}

	/**
	 * <p>JBCPアクティベーションを行います。</p>
	 * 
	 * @param context
	 * @param requestToken リクエストトークン
	 * @param secretKey シークレットキー
	 * @throws JBCPException
	 */
	static public void execute(Context context, String requestToken, String secretKey) throws JBCPException
	{
		execute(context, requestToken, secretKey, false);
	}

	/**
	 * <p>アクティベーション取得。</p>
	 *
	 */
	static public String getActivationInfo(){
		// Returns the decrypted cache text, or null while no instance exists.
		if(activation != null){
			return activation.getActivationString();
		}
		return null;
	}

	private String getActivationString(){
	    String activationStr = Util.readFile(context, ACTIVATION_DATA_FILE);
		activationStr = Util.decrypt(activationStr);
		return activationStr;
	}

	static public void execute(Context context, String requestToken, String secretKey, boolean ignoreExpired) throws JBCPException
	{
		// Each call discards the previous singleton, so later Activation.getInstance calls, such
		// as those in CustomCredentialProvider, see this new one.
		activation = new Activation(context);
		activation.requestToken = requestToken;
		activation.secretToken = secretKey;

		String activationStr = activation.getActivationString();
		// A null result means no cached activation, so the server is always contacted.
		if (activationStr == null) {
			activation.activate();
		}
		else {
			// A cache that fails to parse throws at once instead of falling back to a fresh
			// activation.
			if (!activation.parseJsonObject(activationStr)) {
				throw new JBCPActivateException(JBCPException.INVALID_ACTIVATION_KEY, UtilMessage.ILLEGAL_ACTIVATION_DATA.getString());
			}
			// Passing true forces a new activation even while the cached token is still valid.
			if (ignoreExpired || activation.isExpired()) {
				activation.activate();
			}
		}
	}

	@Deprecated
	public void refresh(boolean ignoreExpired) throws JBCPException
	{
		// Works on the static singleton, not necessarily on this instance.
		if (ignoreExpired || activation.isExpired()) {
			activation.activate();
		}
	}

	protected boolean isExpired() {
		// Expiry is held in epoch seconds. For example, with an expiry of 1000000, at 956800 the
		// sum is exactly 1000000, which is not less, so it is not expired; one second later it is.
		return (access_token_expired_at < ((System.currentTimeMillis() / 1000) + (60 * 60 * 12))); // 12時間（43200）の余裕を持たせてみる
	}

	/**
	 * Internal results of activateSub, which activate's switch maps to public JBCPException codes;
	 * UUID_CREATION_FAILED, from HTTP 409, is the one result that triggers a retry.
	 */
	private static final int SUCCESS = 0;
	private static final int UNKNOWN_ERROR = -901;
	private static final int SYSTEM_ERROR = -999;
	private static final int UUID_CREATION_FAILED = 1;
	private static final int PARAMETER_ERROR = -1;
	private static final int ILLEGAL_URL = -2;
	private static final int AUTH_ERROR = -3;
	private static final int ILLEGAL_ACTIVATION_DATA = -4;
	private static final int TIMEOUT_ERROR = -5;
	private static final int IO_ERROR = -6;

	/**
	 * Written by the worker thread or its uncaught-exception handler and read after join, which
	 * makes those writes visible to the caller.
	 */
	private int activationResult;
	private Throwable activateException;
	protected void activate() throws JBCPException
	{
		activateException = null;
		// Starting at UUID_CREATION_FAILED makes the loop run at least once; it makes at most five
		// attempts with at most four 2-second pauses between them.
		activationResult = UUID_CREATION_FAILED;
		// 409（UUID作成失敗）の間は最大5回までリトライする
		for (int ii=0; (activationResult == UUID_CREATION_FAILED) && (ii<5); ii++) {
			if (ii != 0) {
				try {
					// An interrupt during this pause is only printed, and the next attempt still
					// runs.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// The request runs off the calling thread, since Android rejects network I/O on the
			// main thread, but the caller still blocks on join.
			Thread thread = new Thread(){
				public void run() {
					activationResult = activateSub();
				}
			};
			// Any runtime exception from activateSub, for example a NullPointerException from a
			// null secretToken, ends up here and becomes UNKNOWN_ERROR with its message kept.
			thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(Thread thread, Throwable e) {
					e.printStackTrace();
					activateException = e;
					activationResult = UNKNOWN_ERROR;
				}
			});

			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				// Start no second worker beside the running one; the interrupt stays for the caller.
				Thread.currentThread().interrupt();
				break;
			}
		}

		// SUCCESS returns normally; a 409 that persists through every attempt is reported as a
		// plain SYSTEM_ERROR.
		switch (activationResult) {
		case SUCCESS:
			return;
		case UNKNOWN_ERROR:
			// Falls back to the generic message when no throwable was captured.
			throw new JBCPActivateException(JBCPException.SYSTEM_ERROR, (activateException == null ? UtilMessage.SYSTEM_ERR_IN_ACTIVATION.getString() : activateException.getMessage()));
		case UUID_CREATION_FAILED:
		case SYSTEM_ERROR:
			throw new JBCPActivateException(JBCPException.SYSTEM_ERROR, UtilMessage.SYSTEM_ERR_IN_ACTIVATION.getString());

		case PARAMETER_ERROR:
			throw new JBCPActivateException(JBCPException.INVALID_ACTIVATION_KEY, UtilMessage.PARAMETER_ERROR.getString());

		case ILLEGAL_URL:
			throw new JBCPActivateException(JBCPException.NETWORK_ERROR, UtilMessage.ILLEGAL_URL.getString());

		case AUTH_ERROR:
			throw new JBCPActivateException(JBCPException.INVALID_ACTIVATION_KEY, UtilMessage.AUTHENTICATION_ERROR.getString());

		case ILLEGAL_ACTIVATION_DATA:
			throw new JBCPActivateException(JBCPException.INVALID_ACTIVATION_KEY, UtilMessage.ILLEGAL_ACTIVATION_DATA.getString());

		case TIMEOUT_ERROR:
			throw new JBCPActivateException(JBCPException.NETWORK_ERROR, UtilMessage.TIMEOUT_ERROR.getString());

		case IO_ERROR:
			throw new JBCPActivateException(JBCPException.NETWORK_ERROR, UtilMessage.IO_ERROR.getString());
		}
	}

	private int activateSub() {
		// Epoch seconds; the same value goes into the signed string and the JSON body so the
		// server can recompute the signature.
		String timeStamp = Long.toString(new Date().getTime()/1000);

		// ベースURL
		String baseUrl = hostUrl + AUTH_PATH +"?";

		baseUrl += "request_token=" + requestToken;
		// An empty uuid on first activation; after a successful parse, user_id holds the server's
		// identifier and is reused on reactivation.
		baseUrl += "&uuid=" + ((user_id != null) ? user_id : "");
		baseUrl += "&timestamp=" + timeStamp;
		baseUrl += "&version=" + JBCP_CMS_VERSION;

		//
		// signatureの作成
		String signature = "";
		try {
			// The secret token's bytes, in the platform default charset, form the HMAC-SHA1 key.
			SecretKeySpec signingKey = new SecretKeySpec(secretToken.getBytes(), "HmacSHA1");

			// HmacSHA1 のキーを設定
			Mac mac;
			mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);

			// signatureを作成
			byte[] rawHmac = mac.doFinal(baseUrl.getBytes());
			// NO_WRAP keeps the Base64 signature free of line breaks inside the JSON value.
			signature = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return SYSTEM_ERROR;
		} catch (InvalidKeyException e) {
			// A rejected key maps to PARAMETER_ERROR and so surfaces as INVALID_ACTIVATION_KEY.
			return PARAMETER_ERROR;
		}

		JSONObject postData = new JSONObject();
		try {
			JSONObject user = new JSONObject();
			// JSONObject.NULL keeps the identifier key present with a JSON null, since org.json's
			// put with a Java null removes the key instead.
			user.put("identifier", (user_id == null) ? JSONObject.NULL : user_id);
			postData.put("request_token", requestToken);
			postData.put("signature", signature);
			postData.put("user", user);
			postData.put("timestamp", timeStamp);
			postData.put("version", JBCP_CMS_VERSION);
			postData.put("application_identifier", packageName);
			postData.put("os", "android");
		}
		catch(JSONException e){
			return PARAMETER_ERROR;
		}
		String jsonStr = postData.toString();

		URL url;
		try {
			url = new URL(hostUrl + AUTH_PATH);
		} catch (MalformedURLException e) {
			return ILLEGAL_URL;
		}


		// ネットワーク経由でJSONデータを送信
		HttpURLConnection urlConnection = null;
		try {
			// An empty proxy URL means a direct connection; a port of zero or less defaults to 80.
			if(!JBCPManager.getProxyUrl().equals("")) {
				int proxy_port = JBCPManager.getProxyPort();
				if(proxy_port <= 0) proxy_port = 80;
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(JBCPManager.getProxyUrl(), proxy_port));
				urlConnection = (HttpURLConnection)url.openConnection(proxy);
			} else {
				urlConnection = (HttpURLConnection)url.openConnection();
			}

			// Connect waits 20 s and reads wait 120 s; a timeout raises SocketTimeoutException,
			// which is caught before the broader IOException and so yields TIMEOUT_ERROR.
			urlConnection.setConnectTimeout(20000);
			urlConnection.setReadTimeout(120000);
			urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			urlConnection.setRequestProperty("Content-Length", String.valueOf(jsonStr.length()));
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);

			OutputStream oStream = urlConnection.getOutputStream();
			// The body is encoded with the platform default charset.
			oStream.write(jsonStr.getBytes());
			oStream.flush();
			oStream.close();

			// 受信
			switch (urlConnection.getResponseCode()) {
				case 409:
					return UUID_CREATION_FAILED;
				case 401:
					return AUTH_ERROR;
				case 400:
					return PARAMETER_ERROR;
			}
			InputStream is = urlConnection.getInputStream();
			StringBuilder activationJsonData = new StringBuilder();
			// Reads 1024-byte chunks until read reports end of stream, decoding each chunk
			// separately with the default charset.
			for(;;) {
				byte[] line = new byte[1024];
				int size = is.read(line);
				if (size <= 0) break;
				activationJsonData.append(new String(line, 0, size));
			}
			String activationJsonStr = activationJsonData.toString();
			// Parsing fills the public fields before anything is cached, and a rejected response
			// is not written, so the previous cache file stays.
			if(!parseJsonObject(activationJsonStr)){
				return ILLEGAL_ACTIVATION_DATA;
			}
			// The raw response text, not a re-serialised form, is what gets encrypted and cached.
			String encryptActivationData = Util.encrypt(activationJsonStr);
	        Util.writeFile(context, encryptActivationData, ACTIVATION_DATA_FILE);
		} catch (SocketTimeoutException e) {
			return TIMEOUT_ERROR;
		} catch (IOException e) {
			return IO_ERROR;
		} finally {
			// Runs on every exit path, including the early returns for mapped status codes.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return SUCCESS;
	}

	// json形式からAWSセッションを存在属性に設定する
	private boolean parseJsonObject(String activationStr) {

		// Unparseable text returns false before any field is touched.
		JSONObject activationObject=null;
		try {
			activationObject = new JSONObject(activationStr);
		} catch (JSONException e) {
			return false;
		}

		// Clears every field first so values from an earlier activation never survive; on a false
		// return, the fields read before the missing section stay set.
		version = null;
		access_token_value = null;
		access_token_created_at = 0;
		access_token_expired_at = 0;
		user_id = null;
		aws_access_key_id = null;
		aws_secret_access_key = null;
		aws_session_token = null;
		aws_expired_at = 0;
		dynamo_table_name = null;
		dynamo_hashkey_col = null;
		dynamo_hashkey_val = null;
		dynamo_secondarykey_col = null;
		dynamo_secondarykey_val = null;
		kinesis_stream = null;
		kinesis_hash = null;

		// optString returns "" for a missing key, so a missing version fails through the equals
		// check.
		version = activationObject.optString("version");
		if (version == null  || !version.equals("1.0")) {
			return false;
		}
		JSONObject accessToken = activationObject.optJSONObject("access_token");
		if (accessToken == null) {
			return false;
		}
		access_token_value = accessToken.optString("value");
		access_token_created_at = accessToken.optLong("created_at");
		JSONObject user = activationObject.optJSONObject("user");
		if (user == null) {
			return false;
		}
		user_id = user.optString("identifier");
		JSONObject aws = activationObject.optJSONObject("aws");
		if (aws == null) {
			return false;
		}
		aws_access_key_id = aws.optString("access_key_id");
		aws_secret_access_key = aws.optString("secret_access_key");
		aws_session_token = aws.optString("session_token");
		// Read from the aws section and converted from milliseconds to epoch seconds into
		// access_token_expired_at, the value isExpired compares.
		String expiresAt = aws.optString("expired_at");
		access_token_expired_at = DateUtils.parseISO8601Date(expiresAt).getTime() / 1000;


		// Requires aws.dynamo.control with both hash_key and secondary_key, and then aws.kinesis;
		// the absence of any of these makes the whole parse fail.
		JSONObject dynamo = aws.optJSONObject("dynamo");
		if (dynamo == null) {
			return false;
		}
		JSONObject control_table = dynamo.optJSONObject("control");
		if (control_table == null) {
			return false;
		}
		dynamo_table_name = control_table.optString("table_name");
		JSONObject hash_key = control_table.optJSONObject("hash_key");
		JSONObject secondary_key = control_table.optJSONObject("secondary_key");
		if (hash_key == null || secondary_key == null) {
			return false;
		}
		dynamo_hashkey_col = hash_key.optString("column_name");
		dynamo_hashkey_val = hash_key.optString("value");
		dynamo_secondarykey_col = secondary_key.optString("column_name");
		dynamo_secondarykey_val = secondary_key.optString("value");

		JSONObject kinesis = aws.optJSONObject("kinesis");
		if (kinesis == null) {
			return false;
		}
		kinesis_stream = kinesis.optString("stream");
		kinesis_hash = kinesis.optString("hash");

		return true;
	}
}
