package com.jaltatia.eap.cloudsdk.client;

/**
 * Base class of the requests that the cloud sends to the device
 */
public abstract class Request {

}
