package com.jaltatia.eap.cloudsdk.observable;

/**
 * Reason of a change of the connection status to the cloud.
 */
public enum StatusChangedReasonEnum {

    /**
     * The service server is connected.
     */
    CONNECTED_SUCCESS,

    /**
     * The cloud or the controller closed the connection.
     */
    CLOUD_ACTIVELY_DISCONNECTION,

    /**
     * The thread receiving packets from the cloud stopped.
     */
    RECV_THREAD_STOPPED,

    /**
     * The heartbeat got no successful response.
     */
    HEARTBEAT_MISS
}
