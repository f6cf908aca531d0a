package com.jaltatia.eap.cloudsdk.client;

/**
 * The event for the reconnect to check whether it should reconnect or not
 *
 */
public enum ReconnectionEvent {
	
	/** When non user request timeout three times event happens, the client will try to reconnect */
	NON_USER_REQUEST_TIMEOUT_THREE_TIMES,
	
	/**
	 * When user request timeout two times event happens, the client will try to reconnect 
	 */
	USER_REQUEST_TIMEOUT_TWO_TIMES,
	
	/**
	 * When the ip address of the wan of the device changes event happens, the client will try to reconnect 
	 */
	WAN_IP_CHANGED,
	
	/** 
	 * When the ip address of the lan of the device changes event happens, the client will try to reconnect 
	 */
	LAN_IP_CHANGED,
	
	/**
	 * When the device is binded to the cloud the client will try to reconnect 
	 */
	DEVICE_BINDED,
	
	/** 
	 * When the device has got unbinded from the cloud, the client will try to resconnect 
	 */
	DEVICE_UNBOUND,
	
	/** 
	 * When the connection between the cloud and the client is ready to recover by try-building 
	 */
	RECOVER_CONNECTION
}
