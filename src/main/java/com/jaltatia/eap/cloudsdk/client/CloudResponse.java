package com.jaltatia.eap.cloudsdk.client;

import org.json.JSONObject;

public class CloudResponse extends Response {

    private static final long VALID_DURATION_MS = 5000L;

    // Msg Id.
    private int id;

    // The json object of response cloud request.
    private JSONObject response;

    // Response callback.
    private IResponseDelegate delagate;

    // The time when the response expires.
    private long expireTimeMs;

    public CloudResponse(int id) {
        this.id = id;
        expireTimeMs = System.currentTimeMillis() + VALID_DURATION_MS;
    }

    public CloudResponse(int id, IResponseDelegate delagate) {
        this.id = id;
        this.delagate = delagate;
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

    public IResponseDelegate getDelagate() {
        return delagate;
    }

    public void setDelagate(IResponseDelegate delagate) {
        this.delagate = delagate;
    }

    public long getExpireTimeMs() {
        return expireTimeMs;
    }
}
