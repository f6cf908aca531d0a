package com.jaltatia.eap.cloudsdk.client;

import org.json.JSONObject;

/**
 * Class used for heart beat. it provide necessary information about HB request and response
 */
public class HeartBeat {
	/**
	 * The same object is built once and returned on every call, so any field a caller adds stays
	 * in every later heartbeat from this instance.
	 */
	private JSONObject request = new JSONObject();

	public static final int TIMEOUT_RETRY_MAX_TIME = 3;	// Maximum number of retries on timeout
	public static final int TIMEOUT_RETRY_INTERVAL_MS = 5000;	// Retry interval on timeout in MS
	public static final String METHOD_VAL_HEART_BEAT = "heartBeat";	// heart beat method value
	
	/**
	 * Construct the HB request
	 */
	public HeartBeat(){
		request.put("method", METHOD_VAL_HEART_BEAT);
	}
	
	/**
	 * Get the raw request
	 * 
	 * @return The HB request
	 */
	public JSONObject getRequest(){
		return request;
	}
	
}
