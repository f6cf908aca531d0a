/*
 * Tests ApiHttpClient against the shared HTTPS gateway: validation and the token and region URL it
 * keeps, the software-device route, reuse of the token and validation again once it is revoked,
 * and a distributed subsystem that borrows its master's token. The gateway records every request
 * path in HTTPS.paths, and the validation count read from it shows when the client validated
 * again.
 */
package com.jaltatia.eap.cloudsdk.httpclient;

import static com.jaltatia.eap.cloudsdk.StandIn.HTTPS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.eap.cloudsdk.StandIn;
import com.jaltatia.eap.cloudsdk.SystemMode;
import com.jaltatia.eap.cloudsdk.deviceToken.DeviceTokenDTO;
import com.jaltatia.eap.cloudsdk.model.ApiClientReqDTO;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.HttpsGateway;

class ApiHttpClientTest {

    private static final JSONObject PAGE = new JSONObject().put("page", 1);

    /**
     * startsWith matches both /eap/v1/validate and /eap/v1/validateForSoftware; callers compare
     * counts taken before and after, since other tests add paths too.
     */
    private static long validations() {
        return HTTPS.paths.stream().filter(path -> path.startsWith("/eap/v1/validate")).count();
    }

    @Test
    void validateKeepsTheTokenAndTheRegionUrl() throws Exception {
        StandIn.Device device = StandIn.device();
        ApiHttpClient api = new ApiHttpClient(device);

        DeviceTokenDTO token = api.getDeviceTokenDTOWithRefresh();
        ApiClientReqDTO request = api.getApiClientReqDTOWithRefresh();

        // expiresIn is compared with the current time in seconds, so it holds an absolute expiry
        // time that has to lie in the future.
        assertTrue(token.getExpiresIn() > System.currentTimeMillis() / 1000);
        assertEquals(token.getDeviceToken(), request.getDeviceTokenDTO().getDeviceToken());
        assertEquals("localhost", request.getApiHostDTO().getRegionServerUrl());
        assertEquals("/eap/v1/validate", HTTPS.paths.get(HTTPS.paths.size() - 1));
        assertEquals(0, api.sendValidateRequest().getInt("error_code"));
        // sendValidateRequest returns error_code 0 and replaces the token the client keeps.
        assertNotEquals(token.getDeviceToken(), api.getDeviceTokenDTO().getDeviceToken());

        api.setValidateHost("localhost");
        // Setting the validate host clears the kept token, and restoring it clears the token again
        // even after a refresh.
        assertNull(api.getDeviceTokenDTO().getDeviceToken());
        api.getDeviceTokenDTOWithRefresh();
        api.restoreValidateHost();
        assertNull(api.getDeviceTokenDTO().getDeviceToken());
    }

    @Test
    void softwareDeviceValidatesWithoutIdAndControllerKeepsTheToken() throws Exception {
        StandIn.Device device = StandIn.device();
        // A device with no id validates through /eap/v1/validateForSoftware.
        device.info.setDeviceId(null);
        device.tokenInController = true;

        DeviceTokenDTO token = new ApiHttpClient(device).getDeviceTokenDTOWithRefresh();

        assertEquals("/eap/v1/validateForSoftware", HTTPS.paths.get(HTTPS.paths.size() - 1));
        assertNotNull(token.getDeviceToken());
        // With tokenInController set, the same token object is handed to
        // setDeviceTokenForController.
        assertSame(token, device.controllerToken);

        // A new client has the controller's valid token but not yet the region URL
        assertEquals(0, new ApiHttpClient(device).sendPostRequest("sites", PAGE).getInt("error_code"));
        assertEquals(0, new ApiHttpClient(device).sendPostRequestWithPathPrefix("sites", "openapi/v2", PAGE).getInt("error_code"));
    }

    @Test
    void cloudApiReusesTheTokenAndValidatesAgainWhenRevoked() throws Exception {
        // page 1 gives 10 sites, so the value shows the handler read the body that was sent.
        HTTPS.handle("/eap/v1/sites", body -> new JSONObject().put("sites", body.getInt("page") * 10));
        HTTPS.handle("/openapi/v2/sites", body -> new JSONObject().put("v2", true));
        ApiHttpClient api = new ApiHttpClient(StandIn.device());
        long validations = validations();

        assertEquals(10, api.sendPostRequest("sites", PAGE).getJSONObject("result").getInt("sites"));
        assertEquals(10, api.sendPostRequest("sites", PAGE).getJSONObject("result").getInt("sites"));
        // Two calls and one validation: the token from the first call is reused for the second.
        assertEquals(validations + 1, validations());

        HTTPS.revokeTokens();
        // After revocation the call returns DEVICE_TOKEN_INVALID at once; the following call
        // validates again and succeeds, bringing the count to two.
        assertEquals(HttpsGateway.DEVICE_TOKEN_INVALID, api.sendPostRequest("sites", PAGE).getInt("error_code"));
        assertEquals(10, api.sendPostRequest("sites", PAGE).getJSONObject("result").getInt("sites"));
        assertEquals(validations + 2, validations());

        // The prefix replaces eap/v1, so this call reaches /openapi/v2/sites.
        assertTrue(api.sendPostRequestWithPathPrefix("sites", "openapi/v2", PAGE).getJSONObject("result").getBoolean("v2"));
        // A null path or a null body returns null.
        assertNull(api.sendPostRequest(null, PAGE));
        assertNull(api.sendPostRequest("sites", (JSONObject) null));
    }

    @Test
    void subsystemCallsWithTheMastersToken() throws Exception {
        ApiHttpClient master = new ApiHttpClient(StandIn.device());
        StandIn.Device device = StandIn.device();
        device.mode = SystemMode.DISTRIBUTED_SLAVE;
        ApiHttpClient subsystem = new ApiHttpClient(device);

        // The subsystem's master supplier still returns null, so the call is refused with -10000.
        assertEquals(-10000, subsystem.sendPostRequest("sites", PAGE).getInt("error_code"));

        device.master = master::getApiClientReqDTOWithRefresh;
        long validations = validations();
        assertEquals(10, subsystem.sendPostRequest("sites", PAGE).getJSONObject("result").getInt("sites"));
        // The one validation comes from the master's refresh; the subsystem uses the master's
        // token.
        assertEquals(validations + 1, validations());
        // The validate path is refused for a subsystem with -10000.
        assertEquals(-10000, subsystem.sendPostRequest("validate", PAGE).getInt("error_code"));

        // Shared gateway setting, put back to 7200 in the finally block so that later tests get
        // long-lived tokens again.
        HTTPS.tokenLifetimeSeconds = 1;
        try {
            master.setValidateHost("localhost");
            // With tokens lasting 1 second and the master's token cleared, the call returns -25001
            // and notifies the master exactly once.
            assertEquals(-25001, subsystem.sendPostRequest("sites", PAGE).getInt("error_code"));
            assertEquals(1, device.masterNotified);
        } finally {
            HTTPS.tokenLifetimeSeconds = 7200;
        }
    }
}
