package com.jaltatia.eap.cloudsdk.client;

import java.io.IOException;

/**
 * Interface for dispatching packets
 */
public interface IPacketDispatch {

    /**
     * Dispatch the given packet
     *  
     * @param packet
     * 				The packet to dispatch
     * @throws IOException
     */
    public void dispatch(Packet packet) throws IOException;
}
