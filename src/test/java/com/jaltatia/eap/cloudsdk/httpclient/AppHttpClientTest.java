/*
 * Checks AppHttpClient's request for a software device id after logging in with an account that
 * the test adds to the HTTPS gateway: a correct password gets a 32-character id, a wrong one gets
 * the gateway's account error, and a null parameter map gets null.
 */
package com.jaltatia.eap.cloudsdk.httpclient;

import static com.jaltatia.eap.cloudsdk.StandIn.HTTPS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.eap.cloudsdk.StandIn;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.HttpsGateway;

class AppHttpClientTest {

    @Test
    void appliesForASoftwareDeviceIdAfterLoggingIn() throws Exception {
        HTTPS.addAccount("owner@example.com", "s3cret");
        AppHttpClient app = new AppHttpClient(StandIn.device());

        // Map.of gives an immutable map; wrapping it in a HashMap hands the method a mutable one.
        JSONObject applied = app.applySoftwareDeviceId(new HashMap<>(Map.of("termID", "T-1")), "owner@example.com", "s3cret");
        JSONObject refused = app.applySoftwareDeviceId(new HashMap<>(Map.of("termID", "T-1")), "owner@example.com", "wrong");

        assertEquals(0, applied.getInt("error_code"));
        assertEquals(32, applied.getJSONObject("result").getString("deviceId").length());
        assertEquals(HttpsGateway.ACCOUNT_INVALID, refused.getInt("error_code"));
        assertTrue(HTTPS.paths.contains("/eap/v1/applySoftwareDeviceId"));
        // A null parameter map returns null.
        assertNull(app.applySoftwareDeviceId(null, "owner@example.com", "s3cret"));
    }
}
