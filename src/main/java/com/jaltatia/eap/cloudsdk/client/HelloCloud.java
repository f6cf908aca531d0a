/*
 * Builds the helloCloud request and reads the cloud's answer to it. getRequest takes device fields
 * from the delegate, stamps the TCSP version and, for SEF clients, adds an MD5-based authCode.
 * onResponse first passes the response to the delegate, then stores either the illegal-type and
 * reconnect delay, or the cached server address, its valid time, the stop reason and the reconnect
 * time. Those fields keep their values until overwritten or until reset, and callers read them
 * through the getters.
 */
package com.jaltatia.eap.cloudsdk.client;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used for hello cloud request. It provide necessary information about hello cloud request and response
 */
public class HelloCloud {
	private static final Logger logger = LoggerFactory.getLogger(HelloCloud.class);
	private HelloCloudDelegate delegate;

	public static final int TIMEOUT_RETRY_MAX_TIME = 3;	// Maximum number of retries on timeout
	public static final int TIMEOUT_RETRY_INTERVAL_MS = 5000;	// Retry interval on timeout in MS
	
	public static final String KEY_TCSP_VER = "tcspVer";
	public static final String KEY_DEVICE_ID = "deviceId";
	public static final String KEY_CLOUD_USER_NAME = "cloudUserName";
	public static final String KEY_DEVICE_NAME = "deviceName";
	public static final String KEY_ALIAS = "alias";
	public static final String KEY_DEVICE_MAC = "deviceMac";
	public static final String KEY_HW_ID = "hwId";
	public static final String KEY_DEVICE_MODEL = "deviceModel";
	public static final String KEY_DEVICE_HW_VER = "deviceHwVer";
	public static final String KEY_DEVICE_TYPE = "deviceType";
	public static final String KEY_FW_ID = "fwId";
	public static final String KEY_OEM_ID = "oemId";
	public static final String KEY_FW_VER = "fwVer";
	public static final String KEY_IP = "ip";
	public static final String KEY_MASK = "mask";
	public static final String KEY_AUTH_CODE = "authCode";
	public static final String KEY_CONTROLLER_VERSION = "controllerVersion";
	
	public static final String METHOD_VAL_HELLO_CLOUD = "helloCloud";
	
	/** 
	 * The TCSP version used by this class
	 */
	public static final String TCSP_VER_VAL = "1.2";
	public static final String KEY_TCSP_STATUS = "tcspStatus";
	public static final String KEY_FW_DL_PAGE = "fwDlPage";
	public static final String KEY_TCSP_INFO = "tcspInfo";
	public static final String KEY_ILLEGAL_TYPE = "illegalType";
	public static final String KEY_CACHE_SVR_V2 = "cachedSvrV2";
	public static final String KEY_VALID_TIME_ON_DEVICE = "validTimeOnDevice";
	public static final String KEY_STOP_CONNECT = "stopConnect";
	public static final String KEY_RECONNECT_TIME = "reconnectTime";
	
	/**
	 * Stays -1 until a response carries illegalType, and reset puts it back to -1; a received 0 is
	 * stored and takes the normal branch of onResponse.
	 */
	private int illegalType = -1;
	public int getIllegalType() {
		return illegalType;
	}

	public void setIllegalType(int illegalType) {
		this.illegalType = illegalType;
	}

	private StopConnReason stopConnect = StopConnReason.DEFAULT_NORMAL;
	private ClientType clientType;
	
	public StopConnReason getStopConnect() {
		return stopConnect;
	}

	public void setStopConnect(StopConnReason stopConnect) {
		this.stopConnect = stopConnect;
	}

	private int reconnectTime = 0;
	private String domain;
	private int port;
	private int validTimeOnDevice;



	/**
	 * Returns the int field widened to long.
	 */
	public long getReconnectTime() {
		return reconnectTime;
	}

	public void setReconnectTime(int reconnectTime) {
		this.reconnectTime = reconnectTime;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getValidTimeOnDevice() {
		return validTimeOnDevice;
	}

	public void setValidTimeOnDevice(int validTimeOnDevice) {
		this.validTimeOnDevice = validTimeOnDevice;
	}

	/**
	 * Get the request for connecting to the TP cloud
	 * 
	 * @param msgId
	 * 				The message ID of the request
	 * @return 
	 * 			The hello cloud request
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 */
	public JSONObject getRequest(int msgId) throws UnsupportedEncodingException, NoSuchAlgorithmException{
		JSONObject request = new JSONObject();
		request.put("id", msgId);
		request.put("method", HelloCloud.METHOD_VAL_HELLO_CLOUD);
		
		// The delegate returns null when device info is absent or a required field is blank; the
		// request then goes out with no params, tcspVer or authCode.
		JSONObject params = delegate.getRequestParams();
		if (params == null) {
			logger.warn("Request params from delegate is in invalid format.");
			return request;
		}
		
		// Writes into the object the delegate just built, so that object ends up holding tcspVer.
		params.put(HelloCloud.KEY_TCSP_VER, HelloCloud.TCSP_VER_VAL);
		request.put("params", params);

		/** 
		 * For the SEF client the hello cloud message carries an authCode computed over the request
		 * with an empty authCode field
		 */
	
		if (clientType.equals(ClientType.SEF_CLIENT)) {
			// The authCode key is set to an empty string first, so the JSON text that is hashed
			// already contains the key; the hash then replaces that empty value.
			params = request.getJSONObject("params");
			params.put(HelloCloud.KEY_AUTH_CODE, "");
			params.put(HelloCloud.KEY_AUTH_CODE, AuthCodeGenerator.generate(request));
		}

		return request;
	}
	
	public HelloCloud(HelloCloudDelegate delegate, ClientType clientType){
		this.delegate = delegate;
		this.clientType = clientType;
	}
	
	/**
	 * Tell the hello cloud class what's the response for the request returned and respond according to the data
	 * 
	 * @param response
	 * 				The response for the request
	 */	
	public void onResponse(JSONObject response) {
		// The delegate sees every response, including null and failed ones, before any field here
		// is touched.
		delegate.onResponse(response);
		if(response == null)
			return;
		// JSONObject.getInt throws JSONException if error_code is missing or not numeric.
		if(response.getInt(Response.KEY_ERROR_CODE) != Response.ERROR_CODE_VAL_SUCCESS)
			return;
		if(!response.has(Response.KEY_RESULT))
			return;
		
		JSONObject result = response.getJSONObject(Response.KEY_RESULT);
		// The assignment inside the condition stores illegalType even when it is 0; only a nonzero
		// value takes this branch.
		if (result.has(HelloCloud.KEY_ILLEGAL_TYPE) && (illegalType = result.getInt(HelloCloud.KEY_ILLEGAL_TYPE)) != 0){
			if(result.has(HelloCloud.KEY_RECONNECT_TIME))
				reconnectTime = result.getInt(HelloCloud.KEY_RECONNECT_TIME);

			if(reconnectTime <= 0){
				// nextInt(1023) yields 0..1022, so the fallback delay is 2..1024; a missing or
				// nonpositive reconnectTime gets this random value.
				reconnectTime = new Random().nextInt(1023) + 2;
			}
		}
		else{
			if (result.has(HelloCloud.KEY_CACHE_SVR_V2) && result.has(HelloCloud.KEY_VALID_TIME_ON_DEVICE)) {
				// Expects "host:port", e.g. "host:8443" gives domain "host" and port 8443; both
				// keys must be present or neither field changes.
				String[] array = result.getString(HelloCloud.KEY_CACHE_SVR_V2).split(":");
				domain = array[0];
				port = Integer.parseInt(array[1]);
				validTimeOnDevice = result.getInt(HelloCloud.KEY_VALID_TIME_ON_DEVICE);
			}
			
			if(result.has(HelloCloud.KEY_STOP_CONNECT))
				stopConnect = StopConnReason.valueOf(result.getInt(HelloCloud.KEY_STOP_CONNECT));
			
			if(result.has(HelloCloud.KEY_RECONNECT_TIME))
				reconnectTime = result.getInt(HelloCloud.KEY_RECONNECT_TIME);
		}
	}

	/**
	 * Restores the constructor-time defaults, because onResponse only overwrites fields whose keys
	 * are present in the response.
	 */
	public void reset(){
		validTimeOnDevice = 0;
		port = 0;
		domain = null;
		reconnectTime = 0;
		stopConnect = StopConnReason.DEFAULT_NORMAL;
		illegalType = -1;
	}
	
	/**
	 * hwId must be at least 32 UTF-8 bytes; otherwise ByteBuffer.put throws
	 * IndexOutOfBoundsException.
	 */
	private static class AuthCodeGenerator {
		private static final int MD5_STR_LEN = 32;
		private static final int HARDWARE_ID_LEN_HEAD = 20;
		private static final int HARDWARE_ID_LEN_TAIL = 12;
		private static final int HARDWARE_ID_LEN = MD5_STR_LEN;

		public static String generate(JSONObject request) throws UnsupportedEncodingException, NoSuchAlgorithmException {
			JSONObject params = request.getJSONObject("params");
			byte[] hwId = params.getString(HelloCloud.KEY_HW_ID).getBytes("UTF-8");
			
			byte[] reqBytes = request.toString().getBytes("UTF-8");
			ByteBuffer reqWithMd5 = ByteBuffer.allocate(reqBytes.length + HARDWARE_ID_LEN);

			// The request is wrapped by the head and tail of the hardware ID before hashing
			reqWithMd5.put(hwId, 0, HARDWARE_ID_LEN_HEAD);
			// Layout is hwId bytes 0..19, then the request text, then hwId bytes 20..31, which
			// fills the buffer exactly.
			reqWithMd5.put(reqBytes, 0, reqBytes.length);
			reqWithMd5.put(hwId, HARDWARE_ID_LEN_HEAD, HARDWARE_ID_LEN_TAIL );

			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// The buffer is full, so array() hands the whole wrapped request to the digest.
			byte[] digest = md5.digest(reqWithMd5.array());
			
			StringBuilder digestHex = new StringBuilder();
		    for (byte digestByte : digest)
		    {
		    	// Sixteen digest bytes become 32 lowercase hex characters; "%02x" pads single
		    	// digits, e.g. 0x0a becomes "0a".
		    	digestHex.append(String.format("%02x", digestByte));
		    }
			
			return digestHex.toString();
		}

	}

	/**
	 * Only SEF_CLIENT makes getRequest add an authCode.
	 */
	public enum ClientType{
		SEF_CLIENT,
		SERVICE_CLIENT
	}
	
}
