/*
 * Holds one pending reply keyed by message id, with the JSON response, an optional callback and an
 * expiry time.
 */
package com.jaltatia.eap.cloudsdk.client;

import org.json.JSONObject;

public class CloudResponse extends Response {

    private static final long VALID_DURATION_MS = 5000L;

    // Msg Id.
    private int id;

    // The json object of response cloud request.
    private JSONObject response;

    // Response callback.
    private IResponseDelegate delegate;

    // The time when the response expires.
    private long expireTimeMs;

    public CloudResponse(int id) {
        this.id = id;
        // The expiry is fixed at construction: created at 1000 ms, it expires at 6000 ms. Later
        // setters do not extend it.
        expireTimeMs = System.currentTimeMillis() + VALID_DURATION_MS;
    }

    /**
     * Without this constructor the delegate stays null until setDelegate is called.
     */
    public CloudResponse(int id, IResponseDelegate delegate) {
        this.id = id;
        this.delegate = delegate;
        expireTimeMs = System.currentTimeMillis() + VALID_DURATION_MS;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public JSONObject getResponse() {
        return response;
    }

    public void setResponse(JSONObject response) {
        this.response = response;
    }

    public IResponseDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(IResponseDelegate delegate) {
        this.delegate = delegate;
    }

    public long getExpireTimeMs() {
        return expireTimeMs;
    }
}
