/*
 * Four connection states; CloudClient.getConnectionStatus ranks CONNECTED over CONNECTING over
 * DISCONNECTED_FORBIDDEN over DISCONNECTED_NORMAL.
 */
package com.jaltatia.eap.cloudsdk.client;

public enum ConnectionStatus {

    /**
     * DISCONNECTED_NORMAL.
     */
    DISCONNECTED_NORMAL,

    /**
     * DISCONNECTED_FORBIDDEN.
     */
    DISCONNECTED_FORBIDDEN,

    /**
     * CONNECTING.
     */
    CONNECTING,

    /**
     * CONNECTED.
     */
    CONNECTED;
}
