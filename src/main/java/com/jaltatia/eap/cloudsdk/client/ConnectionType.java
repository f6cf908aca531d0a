package com.jaltatia.eap.cloudsdk.client;

/**
 * The enum defines the connection type indicating whether the connection will be kept alive
 *
 */
public enum ConnectionType {
	
	/** Short connection type */
	SHORT_CONNECTION,
	
	/** Persistent connection type */
	PERSISTENT_CONNECTION

}
