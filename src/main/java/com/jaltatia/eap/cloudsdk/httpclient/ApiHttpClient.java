/*
 * Sends JSON POST requests from a device to a cloud API over HTTPS, keeping a device token and two
 * hosts up to date for it. A validate request goes to validateHost, sends the device's details,
 * and returns a token plus a region server URL (serverUrlV2). Every other request goes to that
 * region server with the token in the query string, so validation must succeed first. The token is
 * kept either locally or through the controller, as deviceMgmt decides, and is cleared when the
 * cloud answers -25001 or -25002. In distributed subsystem mode, the token and region URL are
 * taken from the master instead of being validated here.
 */
package com.jaltatia.eap.cloudsdk.httpclient;

import com.jaltatia.eap.cloudsdk.DeviceInfo;
import com.jaltatia.eap.cloudsdk.IDeviceMgmt;
import com.jaltatia.eap.cloudsdk.LogCenter;
import com.jaltatia.eap.cloudsdk.PropertyHolder;
import com.jaltatia.eap.cloudsdk.SystemMode;
import com.jaltatia.eap.cloudsdk.deviceToken.ApiHostDTO;
import com.jaltatia.eap.cloudsdk.deviceToken.DeviceTokenDTO;
import com.jaltatia.eap.cloudsdk.lock.MongoLock;
import com.jaltatia.eap.cloudsdk.model.ApiClientReqDTO;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client wrapper to help call gateway API
 */
public class ApiHttpClient extends CustomHttpClient {
    private static final Logger logger = LoggerFactory.getLogger(ApiHttpClient.class);

    private static final String CHARSET_UTF8 = "UTF-8";
    /**
     * Path segment placed between the host and the leaf path in every URL built by the
     * two-argument buildURLWithDevInfo, and in validate URLs built with a custom prefix.
     */
    private static final String DEFAULT_SMB_API_PATH_PREFIX = "eap/v1";

    // the attribute key TOP(not "result") of common response
    public static final String KEY_ERROR_CODE = "error_code";

    // the key of data part (attribute key TOP) in common response
    public static final String KEY_RESULT = "result";
    /**
     * Key in a successful validate result whose value becomes regionServerUrl, the host for all
     * non-validate requests.
     */
    public static final String KEY_SERVER_URL_V2 = "serverUrlV2";
    public static final String KEY_DEVICE_TOKEN = "deviceToken";
    /**
     * Read as a number of seconds: half of it is added to the current epoch second to get the
     * stored expiry.
     */
    public static final String KEY_EXPIRES_IN = "expiresIn";

    // ---- HTTP Client for Validate
    public static final String LEAF_PATH_VALIDATE = "validate";
    /**
     * Leaf path used when the validate parameters have no deviceId; callers then also strip
     * deviceId and cloudUserName from the body.
     */
    public static final String LEAF_PATH_VALIDATE_NO_DEVICE_ID = "validateForSoftware";

    // device information
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_OMADAC_ID = "omadacId";
    public static final String KEY_CLOUD_USER_NAME = "cloudUserName";
    public static final String KEY_DEVICE_NAME = "deviceName";
    public static final String KEY_ALIAS = "alias";
    public static final String KEY_DEVICE_MAC = "deviceMac";
    public static final String KEY_HW_ID = "hwId";
    public static final String KEY_DEVICE_MODEL = "deviceModel";
    public static final String KEY_DEVICE_HW_VER = "deviceHwVer";
    public static final String KEY_DEVICE_TYPE = "deviceType";
    public static final String KEY_FW_ID = "fwId";
    public static final String KEY_OEM_ID = "oemId";
    public static final String KEY_FW_VER = "fwVer";
    public static final String KEY_TCSP_VER = "tcspVer";
    public static final String KEY_CONTROLLER_VERSION = "controllerVersion";
    public static final String KEY_IS_SUPPORT_TCSP = "isSupportTCSP";
    // device secret
    public static final String KEY_DEVICE_SECRET = "deviceSecret";

    // error codes
    public static final int ERROR_CODE_VAL_GENERIC_ERROR = -10000;
    public static final int ERROR_CODE_VAL_REQUEST_TIMEOUT = -20002;
    /**
     * This code and -25002 are the only response codes that make the client drop its token (or, in
     * subsystem mode, ask the master to refresh it).
     */
    public static final int ERROR_CODE_VAL_DEVICE_TOKEN_EXPIRATE = -25001;
    public static final int ERROR_CODE_VAL_DEVICE_TOKEN_INVALID = -25002;

    /**
     * Host for validate requests only; it starts as the configured API domain and is reset to that
     * domain whenever the token is cleared after a token error.
     */
    private String validateHost = PropertyHolder.getApiDomain();
    /**
     * Stays null until a validate request succeeds; while null, the non-validate send methods
     * return null without sending anything.
     */
    private String regionServerUrl;

    private final String pathPrefix = DEFAULT_SMB_API_PATH_PREFIX;

    /**
     * Supplies device info, the device secret, the system mode, and decides whether the token
     * lives here or in the controller.
     */
    IDeviceMgmt deviceMgmt;

    /**
     * Local token store, used only when deviceMgmt does not route tokens to the controller. Its
     * initial expiry of 0 is always at or before the current second, so the first request triggers
     * validation.
     */
    private final AtomicReference<DeviceTokenDTO> deviceTokenDTO = new AtomicReference<>(
            new DeviceTokenDTO(null, 0L));

    /**
     * Uses the configured API domain as the validate host.
     */
    public ApiHttpClient(IDeviceMgmt deviceMgmt) {
        this.deviceMgmt = deviceMgmt;
    }

    public ApiHttpClient(String validateHost, IDeviceMgmt deviceMgmt) {
        this.validateHost = validateHost;
        this.deviceMgmt = deviceMgmt;
    }

    /**
     * Returns a fresh object holding the current two hosts, so later changes to the fields don't
     * affect it.
     */
    public ApiHostDTO getApiHost() {
        ApiHostDTO apiHostDTO = new ApiHostDTO();
        apiHostDTO.setValidateHost(validateHost);
        apiHostDTO.setRegionServerUrl(regionServerUrl);
        return apiHostDTO;
    }

    /**
     * Validates only when the token is missing, has expired, or the region URL is blank, then
     * returns a snapshot of both hosts and the token as they are after any refresh.
     */
    @MongoLock
    public ApiClientReqDTO getApiClientReqDTOWithRefresh() {
        DeviceTokenDTO deviceToken = getDeviceTokenDTO();
        boolean isValidate = false;
        // Expiry is compared in whole epoch seconds; a token whose stored expiry equals the
        // current second counts as expired.
        if (deviceToken == null || deviceToken.getExpiresIn() == null || deviceToken.getDeviceToken() == null || deviceToken.getExpiresIn() <= (System.currentTimeMillis() / 1000)) {
            logger.debug("Device token is expired or invalid from local, so need to validate refresh device token.");
            isValidate = true;
        }
        if (StringUtils.isBlank(regionServerUrl)) {
            logger.debug("regionServerUrl is blank, so need to validate refresh device token to get regionServerUrl.");
            isValidate = true;
        }
        if (isValidate) {
            // A failed refresh is only logged inside this call, so the returned DTO may still hold
            // an empty or expired token.
            this.refreshTokenAndHostByValidate();
        }
        ApiClientReqDTO result = new ApiClientReqDTO();
        result.setApiHostDTO(getApiHost());
        result.setDeviceTokenDTO(getDeviceTokenDTO());
        return result;
    }

    /**
     * Validates the device and stores the new token. The region URL is stored one level down, by
     * the token-taking sendPostRequest, when the validate response succeeds. IOException is logged
     * and swallowed, so callers get no error signal.
     */
    @MongoLock
    public void refreshTokenAndHostByValidate() {
        synchronized (this) {
            try {
                logger.debug("Ready to validate url and token.");

                // needValidateRefreshInfo picks the refresh variant (isSupportTCSP "false") only
                // when it returns Boolean.TRUE; null or false selects the plain variant.
                JSONObject validateParams = buildValidateRequest(deviceMgmt.needValidateRefreshInfo());
                JSONObject response;
                // org.json drops a key that is put with a null value, so a null deviceId sends the
                // request down the validateForSoftware branch. The same happens when device info
                // was rejected and the params are empty.
                if (!validateParams.isEmpty() && validateParams.has(KEY_DEVICE_ID)) {
                    validateParams.remove(KEY_OMADAC_ID);
                    response = sendPostRequest(LEAF_PATH_VALIDATE, null, validateParams);
                } else {
                    validateParams.remove(KEY_DEVICE_ID);
                    validateParams.remove(KEY_CLOUD_USER_NAME);
                    response = sendPostRequest(LEAF_PATH_VALIDATE_NO_DEVICE_ID, null, validateParams);
                }

                // Only error_code 0 counts as success; a missing code, or a generic -10000 built
                // for a null HTTP reply, falls to the warning branch.
                if (response.has(KEY_ERROR_CODE) && response.getInt(KEY_ERROR_CODE) == 0) {
                    // Extract device token
                    if (response.has(KEY_RESULT)) {
                        JSONObject result = response.getJSONObject(KEY_RESULT);
                        if (result.has(KEY_DEVICE_TOKEN)) {
                            logger.debug("device token validated.");
                            String newDeviceToken = result.getString(KEY_DEVICE_TOKEN);
                            long expiresIn = result.getLong(KEY_EXPIRES_IN);
                            // The token is treated as expired halfway through its lifetime. For
                            // example, with expiresIn 7200 and a current second of 1,000,000, the
                            // stored expiry is 1,003,600, so a refresh is triggered one hour
                            // early.
                            setDeviceTokenDTO(new DeviceTokenDTO(newDeviceToken, System.currentTimeMillis() / 1000 + expiresIn / 2));
                        }
                    }
                } else {
                    logger.warn("Failed to validate device. {}", response);
                }
            } catch (IOException e) {
                logger.error("Failed to validate device", e);
            }
        }
    }


    /**
     * Clearing the token first makes the next non-validate request validate again, against the new
     * host.
     */
    @MongoLock
    public synchronized void setValidateHost(String validateHost) {
        setDeviceTokenDTO(new DeviceTokenDTO(null, 0L));
        this.validateHost = validateHost;
    }

    /**
     * Puts the validate host back to the configured domain and clears the token, the same state
     * reached after a token error.
     */
    @MongoLock
    public synchronized void restoreValidateHost() {
        setDeviceTokenDTO(new DeviceTokenDTO(null, 0L));
        this.validateHost = PropertyHolder.getApiDomain();
    }

    /**
     * Uses the parent's default connect and read timeouts.
     */
    @MongoLock
    public JSONObject sendPostRequest(String leafPath, JSONObject request) throws IOException {
        return sendPostRequest(leafPath, request, DEFAULT_CONN_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    /**
     * Main entry point: checks the token, validates if needed, sends the request, and reacts to
     * token errors. Returns null for a null leaf or request. In subsystem mode, everything is
     * delegated to the master-backed path.
     */
    @MongoLock
    public JSONObject sendPostRequest(String leafPath, JSONObject request, int connTimeout, int readTimeout)
            throws IOException {
        if (leafPath == null || request == null) {
            logger.error("Invalid parameter.");
            return null;
        }
        SystemMode systemMode = deviceMgmt.getCurrentSystemMode();
        // We dont send any request to cloud, but use information from master
        if (systemMode != null && systemMode.isDistributedSubSystem()) {
            return sendPostRequestInSubsystemMode(leafPath, request);
        }
        // A validate leaf always forces a fresh validation below; the caller's request body is not
        // sent in that case, and the validate response is returned.
        boolean isValidateRequest = leafPath.equals(LEAF_PATH_VALIDATE)
                || leafPath.equals(LEAF_PATH_VALIDATE_NO_DEVICE_ID);
        JSONObject response = null;
        boolean deviceTokenNeedRefresh = false;
        // This snapshot is what the request below sends. If validation runs, the snapshot is
        // replaced by the newly issued token.
        DeviceTokenDTO deviceTokenDTOResult = getDeviceTokenDTO();
        synchronized (this) {
            // check and refresh token
            if (!isValidateRequest) {
                if (deviceTokenDTOResult != null) {
                    // A missing region URL also forces validation, because the region URL is only
                    // learned from a validate response.
                    if (deviceTokenDTOResult.getExpiresIn() <= (System.currentTimeMillis() / 1000) || regionServerUrl == null) {
                        deviceTokenNeedRefresh = true;
                    }
                } else {
                    deviceTokenNeedRefresh = true;
                }
            } else {
                deviceTokenNeedRefresh = true;
            }
            if (deviceTokenNeedRefresh) {
                logger.debug("Ready to refresh deviceToken.");
                JSONObject validateParams = buildValidateRequest(deviceMgmt.needValidateRefreshInfo());
                // length() != 0 rules out the empty object returned for illegal device info; such
                // input, or a null deviceId, goes to validateForSoftware.
                if (validateParams.length() != 0 && validateParams.has(KEY_DEVICE_ID)) {
                    validateParams.remove(KEY_OMADAC_ID);
                    response = sendPostRequestWithToken(LEAF_PATH_VALIDATE, null, validateParams, connTimeout, readTimeout);
                } else {
                    validateParams.remove(KEY_DEVICE_ID);
                    validateParams.remove(KEY_CLOUD_USER_NAME);
                    response = sendPostRequestWithToken(LEAF_PATH_VALIDATE_NO_DEVICE_ID, null, validateParams, connTimeout, readTimeout);
                }

                // A failed validation returns the validate response itself. The caller's request
                // is not sent, and the stored token is left unchanged.
                if (response.has(KEY_ERROR_CODE) && response.getInt(KEY_ERROR_CODE) == 0) {
                } else {
                    logger.warn("Failed to validate device. {}", response);
                    return response;
                }

                // Extract device token
                if (response.has(KEY_RESULT)) {
                    JSONObject result = response.getJSONObject(KEY_RESULT);
                    if (result.has(KEY_DEVICE_TOKEN)) {
                        logger.debug("device token validated.");
                        String deviceToken = result.getString(KEY_DEVICE_TOKEN);
                        long expiresIn = result.getLong(KEY_EXPIRES_IN);
                        // The token is stored with half its lifetime, just like in
                        // refreshTokenAndHostByValidate.
                        deviceTokenDTOResult = new DeviceTokenDTO(deviceToken, System.currentTimeMillis() / 1000 + expiresIn / 2);
                        setDeviceTokenDTO(deviceTokenDTOResult);
                    }
                }
            }
        }
        if (!isValidateRequest) {
            // Uses the timeouts passed in, and the token in effect after any refresh above.
            response = sendPostRequest(leafPath, deviceTokenDTOResult.getDeviceToken(), request, connTimeout, readTimeout);
            // Process Device Token Invalid Or Expire Problem
            if (response.has(KEY_ERROR_CODE)
                    && (response.getInt(KEY_ERROR_CODE) == ERROR_CODE_VAL_DEVICE_TOKEN_EXPIRATE
                    || response.getInt(KEY_ERROR_CODE) == ERROR_CODE_VAL_DEVICE_TOKEN_INVALID)) {
                // Clearing the token and resetting the validate host makes the next call
                // revalidate from the configured domain. The failing response is still returned to
                // the caller.
                logger.warn("Device token is expired or invalid, so clear device token.");
                synchronized (this) {
                    // Clear Device Token to refresh
                    setDeviceTokenDTO(new DeviceTokenDTO(null, 0L));
                    this.validateHost = PropertyHolder.getApiDomain();
                }
            }
        }
        // The token value is logged only when LogCenter.getLogAll() is on; otherwise just the two
        // hosts are logged at debug level.
        if (logger.isDebugEnabled()) {
            logger.debug("validateHost is {}, regionServerUrl is {}.", this.validateHost,
                    this.regionServerUrl);
            if (LogCenter.getLogAll()) {
                logger.debug("deviceToken is {}, getDeviceTokenDTO().getExpiresIn() is {}.", deviceTokenDTOResult.getDeviceToken(),
                        deviceTokenDTOResult.getExpiresIn());
            }
        }
        return response;
    }

    /**
     * Never contacts the validate endpoint. Instead it takes the token and region URL from the
     * master and returns synthetic error responses (-10000 or -25001) whenever either is missing
     * or stale.
     */
    private JSONObject sendPostRequestInSubsystemMode(String leafPath, JSONObject request) throws IOException {
        boolean isValidateRequest = leafPath.equals(LEAF_PATH_VALIDATE)
                || leafPath.equals(LEAF_PATH_VALIDATE_NO_DEVICE_ID);
        JSONObject response = null;
        // We dont send validate request in distributed sub system mode
        if (isValidateRequest) {
            // A validate request is refused with a generic error, because the token belongs to the
            // master here.
            logger.warn("Validate request should not be sent in distributed slave mode.");
            response = new JSONObject();
            response.put(ApiHttpClient.KEY_ERROR_CODE, ERROR_CODE_VAL_GENERIC_ERROR);
            return response;
        }
        // The master's data is fetched again on every request; nothing from it is cached, except
        // the region URL copied below.
        ApiClientReqDTO apiClientReqDTO = deviceMgmt.getApiClientReqFromMaster();
        if (apiClientReqDTO == null) {
            logger.warn("Failed to get ApiClientReqDTO from master in distributed slave mode.");
            response = new JSONObject();
            response.put(ApiHttpClient.KEY_ERROR_CODE, ERROR_CODE_VAL_GENERIC_ERROR);
            return response;
        }
        DeviceTokenDTO deviceTokenFromMaster = apiClientReqDTO.getDeviceTokenDTO();
        // A missing token or expiry is reported as -25001, so callers handle it the same way as an
        // expired token.
        if (deviceTokenFromMaster == null || deviceTokenFromMaster.getExpiresIn() == null || deviceTokenFromMaster.getDeviceToken() == null) {
            logger.warn("Failed to get valid device token from master in distributed slave mode.");
            response = new JSONObject();
            response.put(ApiHttpClient.KEY_ERROR_CODE, ERROR_CODE_VAL_DEVICE_TOKEN_EXPIRATE);
            return response;
        }
        // refresh from master by notify
        if (deviceTokenFromMaster.getExpiresIn() <= (System.currentTimeMillis() / 1000)) {
            // The request is not sent. The master is asked to renew its token, and this call
            // returns -25001 right away.
            logger.warn("Device token from master is expired, so notify master clear device token.");
            deviceMgmt.notifyMasterUpdateToken();
            response = new JSONObject();
            response.put(ApiHttpClient.KEY_ERROR_CODE, ERROR_CODE_VAL_DEVICE_TOKEN_EXPIRATE);
            return response;
        }
        ApiHostDTO apiHostDTO = apiClientReqDTO.getApiHostDTO();
        // A blank region URL from the master is rejected, because the URL builder would have no
        // host to use.
        if (apiHostDTO == null || StringUtils.isBlank(apiHostDTO.getRegionServerUrl())) {
            logger.warn("Failed to get valid region server url from master in distributed slave mode.");
            response = new JSONObject();
            response.put(ApiHttpClient.KEY_ERROR_CODE, ERROR_CODE_VAL_GENERIC_ERROR);
            return response;
        }
        // The master's region URL is copied into this client only when it differs, and under the
        // lock, so later logs and URLs use it.
        if (!Objects.equals(apiHostDTO.getRegionServerUrl(), regionServerUrl)) {
            synchronized (this) {
                logger.debug("sendPostRequest host update is {}", apiHostDTO.getRegionServerUrl());
                regionServerUrl = apiHostDTO.getRegionServerUrl();
            }
        }
        // We need processing the device token invalid and expire cases
        response = sendPostRequest(leafPath, deviceTokenFromMaster.getDeviceToken(), request);
        // On a token error from the cloud, only the master is notified; this client keeps no token
        // of its own to clear in this mode.
        if (response.has(KEY_ERROR_CODE)
                && (response.getInt(KEY_ERROR_CODE) == ERROR_CODE_VAL_DEVICE_TOKEN_EXPIRATE
                || response.getInt(KEY_ERROR_CODE) == ERROR_CODE_VAL_DEVICE_TOKEN_INVALID)) {
            logger.warn("Device token from master is expired or invalid from cloud, so notify master clear device token.");
            deviceMgmt.notifyMasterUpdateToken();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("validateHost is {}, regionServerUrl is {}.", this.validateHost,
                    this.regionServerUrl);
            if (LogCenter.getLogAll()) {
                logger.debug("deviceToken is {}, getDeviceTokenDTO().getExpiresIn() is {}.", deviceTokenFromMaster.getDeviceToken(),
                        deviceTokenFromMaster.getExpiresIn());
            }
        }
        return response;
    }

    /**
     * Same as the five-argument token-taking sendPostRequest; it sends with the token given and
     * does no refresh.
     */
    @MongoLock
    public JSONObject sendPostRequestWithToken(String leafPath, String deviceToken, JSONObject request, int connTimeout, int readTimeout)
            throws IOException {
        return sendPostRequest(leafPath, deviceToken, request, connTimeout, readTimeout);
    }

    /**
     * Sends with an explicit token (null means "default" in the URL) and the parent's default
     * timeouts.
     */
    @MongoLock
    public JSONObject sendPostRequest(String leafPath, String deviceToken, JSONObject request) throws IOException {
        return sendPostRequest(leafPath, deviceToken, request, DEFAULT_CONN_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    /**
     * Low-level send: builds the URL from device info, posts JSON, and for a successful validate
     * response stores the serverUrlV2 host as regionServerUrl. Returns null for a null request, a
     * non-positive timeout, or a non-validate call made before any region URL is known.
     */
    @MongoLock
    public JSONObject sendPostRequest(String leafPath, String deviceToken, JSONObject request, int connTimeout, int readTimeout)
            throws IOException {
        if (request == null || connTimeout <= 0 || readTimeout <= 0) {
            logger.error("Invalid parameter.");
            return null;
        }

        boolean isValidateRequest = leafPath.equals(LEAF_PATH_VALIDATE)
                || leafPath.equals(LEAF_PATH_VALIDATE_NO_DEVICE_ID);
        // Validate requests are exempt, because they use validateHost, and their response is what
        // sets regionServerUrl.
        if (!isValidateRequest && regionServerUrl == null) {
            logger.warn("regionHost(provides common web service) is null, please make sures that 'validate' request gets successful response before.");
            return null;
        }
        // A validate leaf picks validateHost, and any other leaf picks regionServerUrl.
        String url = buildURLWithDevInfo(leafPath, deviceToken);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=UTF-8");
        JSONObject response = sendPostRequest(url, headers, request, connTimeout, readTimeout);

        // The private helper never returns null for non-null input, so a null response here only
        // comes from the earlier invalid-parameter exits.
        if (isValidateRequest && response != null) {
            synchronized (this) {
                if (response.has(KEY_ERROR_CODE) && response.getInt(KEY_ERROR_CODE) == 0) {
                    if (response.has(KEY_RESULT)) {
                        JSONObject result = response.getJSONObject(KEY_RESULT);
                        String localHost = result.getString(KEY_SERVER_URL_V2);
                        logger.debug("sendPostRequest localHost is {}", localHost);
                        // The region host is updated under the lock, so readers in synchronized
                        // blocks see a consistent value.
                        regionServerUrl = localHost != null ? localHost : regionServerUrl;
                    }
                }
            }
        }
        return response;
    }

    /**
     * Always posts to the "validate" leaf with the refresh variant of the params, even when
     * deviceId is absent. It stores a new token on success and returns the raw response either
     * way.
     */
    @MongoLock
    public JSONObject sendValidateRequest() throws IOException {
        logger.debug("Ready to send Validate Request.");
        JSONObject validateParams = buildValidateRefreshRequest();
        DeviceTokenDTO deviceTokenDTOResult = getDeviceTokenDTO();
        // omadacId is removed before sending to "validate", matching the deviceId branch of the
        // other validate callers.
        validateParams.remove(KEY_OMADAC_ID);
        JSONObject response = sendPostRequest(LEAF_PATH_VALIDATE, null, validateParams);
        if (response.has(KEY_ERROR_CODE) && response.getInt(KEY_ERROR_CODE) == 0) {
        } else {
            logger.warn("Failed to validate device.");
            return response;
        }
        if (response.has(KEY_RESULT)) {
            JSONObject result = response.getJSONObject(KEY_RESULT);
            if (result.has(KEY_DEVICE_TOKEN)) {
                logger.debug("device token validated.");
                String deviceToken = result.getString(KEY_DEVICE_TOKEN);
                long expiresIn = result.getLong(KEY_EXPIRES_IN);
                // Stored with half of expiresIn added to the current second, like the other
                // validate paths.
                deviceTokenDTOResult = new DeviceTokenDTO(deviceToken, System.currentTimeMillis() / 1000 + expiresIn / 2);
                setDeviceTokenDTO(deviceTokenDTOResult);
            }
        }
        return response;
    }

    /**
     * Serialises the request, posts it through the parent, and parses the reply. A null reply
     * string becomes a response with error_code -10000, so callers can read error_code without
     * checking for null.
     */
    private JSONObject sendPostRequest(String url, Map<String, String> headers, final JSONObject request, int connTimeout, int readTimeout)
            throws IOException {
        JSONObject response = null;
        if (null == url || null == request) {
            logger.error("Invalid parameter.");
            return null;
        }
        // The body text is the JSON object's toString(); the Content-Type header set by the caller
        // declares it as UTF-8 JSON.
        String responseStr = sendPostRequest(url, headers, request.toString(), connTimeout, readTimeout);
        if (responseStr != null) {
            response = new JSONObject(responseStr);
        }
        if (response == null) {
            response = new JSONObject();
            response.put(ApiHttpClient.KEY_ERROR_CODE, ERROR_CODE_VAL_GENERIC_ERROR);
        }
        return response;
    }

    /**
     * Boolean.TRUE.equals treats null as false, so a null from needValidateRefreshInfo selects the
     * plain request.
     */
    private JSONObject buildValidateRequest(Boolean refreshData) {
        if (Boolean.TRUE.equals(refreshData)) {
            return buildValidateRefreshRequest();
        } else {
            return buildValidateRequest();
        }
    }

    /**
     * Builds the validate body from device info and the optional device secret. Returns an empty
     * object when the info is null or fails the legality check that matches whether deviceId is
     * blank.
     */
    private JSONObject buildValidateRequest() {
        JSONObject request = new JSONObject();
        DeviceInfo devInfo = deviceMgmt.getDeviceInfo();
        if (devInfo == null) {
            logger.error("Device information from deviceMgmt is illegal. device info is null");
            return request;
        }
        // A non-blank deviceId requires the full legality check; a blank one only the check that
        // ignores deviceId and cloud user name.
        if (StringUtils.isNotBlank(devInfo.getDeviceId()) && !devInfo.validateLegality()) {
            logger.error("Device information from deviceMgmt is illegal. deviceId is not blank");
            return request;
        }
        // Without a deviceId, the info must be legal without deviceId and cloud user name
        if (StringUtils.isBlank(devInfo.getDeviceId()) && !devInfo.validateLegalityWithoutDeviceIdAndCloudUsername()) {
            logger.error("Device information from deviceMgmt is illegal. deviceId is blank");
            return request;
        }

        // Null values are left out by org.json's put, so absent fields do not appear in the body
        // at all.
        request.put(KEY_DEVICE_ID, devInfo.getDeviceId());
        request.put(KEY_OMADAC_ID, devInfo.getOmadacId());
        request.put(KEY_CLOUD_USER_NAME, devInfo.getCloudUserName());
        request.put(KEY_DEVICE_NAME, devInfo.getDeviceName());
        request.put(KEY_ALIAS, devInfo.getAlias());
        request.put(KEY_DEVICE_MAC, devInfo.getDeviceMac());
        request.put(KEY_HW_ID, devInfo.getHwId());
        request.put(KEY_DEVICE_MODEL, devInfo.getDeviceModel());
        request.put(KEY_DEVICE_HW_VER, devInfo.getDeviceHwVer());
        request.put(KEY_DEVICE_TYPE, devInfo.getDeviceType());
        request.put(KEY_FW_ID, devInfo.getFwId());
        request.put(KEY_OEM_ID, devInfo.getOemId());
        request.put(KEY_FW_VER, devInfo.getFwVer());
        // Both tcspVer and isSupportTCSP are fixed values, not taken from device info; the refresh
        // variant overwrites isSupportTCSP.
        request.put(KEY_TCSP_VER, "1.2");
        request.put(KEY_CONTROLLER_VERSION, devInfo.getControllerVersion());
        request.put(KEY_IS_SUPPORT_TCSP, "true");

        // try to get secret
        String deviceSecret = null;
        // A secret lookup failure of any kind is logged and ignored, so the request is still sent
        // without a secret.
        try {
            deviceSecret = deviceMgmt.getDeviceSecretFromController();
        } catch (Exception e) {
            logger.warn("failed to obtain device secret", e);
        }
        // A blank secret (null, empty or whitespace) is not sent.
        if (StringUtils.isNotBlank(deviceSecret)) {
            logger.debug("device secret exist, add secret param");
            request.put(KEY_DEVICE_SECRET, deviceSecret);
        }

        return request;
    }

    /**
     * Same body as the plain request, but with isSupportTCSP set to "false". On an empty result
     * this adds that one key, which still routes the callers to validateForSoftware, since there
     * is no deviceId.
     */
    private JSONObject buildValidateRefreshRequest() {
        JSONObject validateParams = buildValidateRequest();
        validateParams.put(KEY_IS_SUPPORT_TCSP, "false");
        return validateParams;
    }

    private String buildURLWithDevInfo(String leafPath, String deviceToken) {
        boolean isValidateRequest = leafPath.equals(LEAF_PATH_VALIDATE)
                || leafPath.equals(LEAF_PATH_VALIDATE_NO_DEVICE_ID);
        DeviceInfo devInfo = deviceMgmt.getDeviceInfo();
        StringBuilder url = new StringBuilder();
        String urlSegment = isValidateRequest ? this.validateHost : this.regionServerUrl;

        logger.debug("buildURLWithDevInfo, urlSegment http validateHost is  {}, regionServerUrl {}",
                this.validateHost, this.regionServerUrl);
        if (urlSegment.startsWith("https:")) {
            url.append(urlSegment);
        } else {
            url.append("https://");
            url.append(urlSegment);
        }

        url.append("/");
        url.append(pathPrefix);
        url.append("/");
        url.append(leafPath);
        // The query parameters always appear in this order: deviceToken, deviceId, user, model,
        // hwVer, hwId, oemId, fwVer, deviceType.
        url.append("?");
        logger.debug("buildURLWithDevInfo, ApiHttpClient http URL is  {}", url);
        // Validate Request will use default string without device token.
        if (deviceToken != null) {
            // A null token, deviceId, or cloud user name is sent as the literal value "default";
            // the other fields are passed to the encoder unchanged.
            appendURLParameter(url, "deviceToken", deviceToken, false);
        } else {
            appendURLParameter(url, "deviceToken", "default", false);
        }
        if (devInfo.getDeviceId() != null) {
            appendURLParameter(url, "deviceId", devInfo.getDeviceId(), false);
        } else {
            appendURLParameter(url, "deviceId", "default", false);
        }
        if (devInfo.getCloudUserName() != null) {
            appendURLParameter(url, "user", devInfo.getCloudUserName(), false);
        } else {
            appendURLParameter(url, "user", "default", false);
        }
        appendURLParameter(url, "model", devInfo.getDeviceModel(), false);
        appendURLParameter(url, "hwVer", devInfo.getDeviceHwVer(), false);
        appendURLParameter(url, "hwId", devInfo.getHwId(), false);
        appendURLParameter(url, "oemId", devInfo.getOemId(), false);
        appendURLParameter(url, "fwVer", devInfo.getFwVer(), false);
        // deviceType is the last parameter, so no trailing "&" follows it.
        appendURLParameter(url, "deviceType", devInfo.getDeviceType(), true);
        return url.toString();
    }

    /**
     * Appends "key=value" with the value form-encoded. For example, "a b" becomes "a+b" and "&"
     * becomes "%26", so values cannot break the query string. Adds "&" unless last is true.
     */
    private void appendURLParameter(StringBuilder url, String key, String val, boolean last) {
        url.append(key);
        url.append("=");
        try {
            // UTF-8 is always supported by the JVM, so the fallback of appending the raw value is
            // not normally reached.
            url.append(URLEncoder.encode(val, CHARSET_UTF8));
        } catch (UnsupportedEncodingException e) {
            logger.warn(e.toString(), e);
            url.append(val);
        }
        if (!last) {
            url.append("&");
        }
    }

    /**
     * Same check, validate, send, and clear-on-token-error flow as the main sendPostRequest, but
     * non-validate requests use the caller's path prefix and default timeouts. This method does
     * not check the system mode, so it also sends from a distributed subsystem.
     */
    @MongoLock
    public JSONObject sendPostRequestWithPathPrefix(String leafPath, String pathPrefixs, JSONObject request) throws IOException {
        boolean deviceTokenNeedRefresh = false;
        DeviceTokenDTO deviceTokenDTOResult = getDeviceTokenDTO();
        // Null leaf, request or prefix returns null; the token snapshot read just before is then
        // discarded.
        if (leafPath == null || request == null || pathPrefixs == null) {
            logger.error("Invalid parameter.");
            return null;
        }
        boolean isValidateRequest = leafPath.equals(LEAF_PATH_VALIDATE)
                || leafPath.equals(LEAF_PATH_VALIDATE_NO_DEVICE_ID);
        JSONObject response = null;
        synchronized (this) {
            // check and refresh token
            if (!isValidateRequest) {
                if (deviceTokenDTOResult != null) {
                    if (deviceTokenDTOResult.getExpiresIn() <= (System.currentTimeMillis() / 1000) || regionServerUrl == null) {
                        deviceTokenNeedRefresh = true;
                    }
                } else {
                    deviceTokenNeedRefresh = true;
                }
            } else {
                // A validate leaf always forces a refresh, and its response is what is returned;
                // the caller's request body is not sent.
                deviceTokenNeedRefresh = true;
            }
            if (deviceTokenNeedRefresh) {
                logger.debug("<deviceToken> Ready to refresh deviceToken.");
                JSONObject validateParams = buildValidateRequest(deviceMgmt.needValidateRefreshInfo());
                if (validateParams.length() != 0 && validateParams.has(KEY_DEVICE_ID)) {
                    validateParams.remove(KEY_OMADAC_ID);
                    // Validate calls pass the custom prefix, but the URL builder ignores it for
                    // validate leaves and uses eap/v1.
                    response = sendPostRequestWithPathPrefix(LEAF_PATH_VALIDATE, pathPrefixs, null, validateParams);
                } else {
                    validateParams.remove(KEY_DEVICE_ID);
                    validateParams.remove(KEY_CLOUD_USER_NAME);
                    response = sendPostRequestWithPathPrefix(LEAF_PATH_VALIDATE_NO_DEVICE_ID, pathPrefixs, null, validateParams);
                }

                if (response.has(KEY_ERROR_CODE) && response.getInt(KEY_ERROR_CODE) == 0) {
                } else {
                    logger.warn("Failed to validate device.");
                    return response;
                }

                // Extract device token
                if (response.has(KEY_RESULT)) {
                    JSONObject result = response.getJSONObject(KEY_RESULT);
                    if (result.has(KEY_DEVICE_TOKEN)) {
                        String deviceToken = result.getString(KEY_DEVICE_TOKEN);
                        long expiresIn = result.getLong(KEY_EXPIRES_IN);
                        long currentTime = (System.currentTimeMillis() / 1000);
                        deviceTokenDTOResult = new DeviceTokenDTO(deviceToken, currentTime + expiresIn / 2);
                        setDeviceTokenDTO(deviceTokenDTOResult);
                    }
                }
            }
        }
        if (!isValidateRequest) {
            // Sent with the token in effect after any refresh above, under the caller's prefix.
            response = sendPostRequestWithPathPrefix(leafPath, pathPrefixs, deviceTokenDTOResult.getDeviceToken(), request);
            // Process Device Token Invalid Or Expire Problem
            if (response.has(KEY_ERROR_CODE)
                    && (response.getInt(KEY_ERROR_CODE) == ERROR_CODE_VAL_DEVICE_TOKEN_EXPIRATE
                    || response.getInt(KEY_ERROR_CODE) == ERROR_CODE_VAL_DEVICE_TOKEN_INVALID)) {
                logger.warn("<deviceToken> Device token is expired or invalid, so clear device token.");
                synchronized (this) {
                    // Clear Device Token to refresh
                    setDeviceTokenDTO(new DeviceTokenDTO(null, 0L));
                    // Resets the validate host to the configured domain, so the next call
                    // validates there with no token.
                    this.validateHost = PropertyHolder.getApiDomain();
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("validateHost is {}, regionServerUrl is {}.", this.validateHost,
                    this.regionServerUrl);
            if (LogCenter.getLogAll()) {
                logger.debug("deviceToken is {}, getDeviceTokenDTO().getExpiresIn() is {}.", deviceTokenDTOResult.getDeviceToken(),
                        deviceTokenDTOResult.getExpiresIn());
            }
        }
        return response;
    }

    /**
     * Uses the parent's default connect and read timeouts.
     */
    private JSONObject sendPostRequestWithPathPrefix(String leafPath, String pathPrefixs, String deviceToken, JSONObject request)
            throws IOException {
        return sendPostRequestWithPathPrefix(leafPath, pathPrefixs, deviceToken, request, DEFAULT_CONN_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    /**
     * Same checks and region URL update as the token-taking sendPostRequest, except that a null
     * prefix also returns null and the URL uses the given prefix.
     */
    private JSONObject sendPostRequestWithPathPrefix(String leafPath, String pathPrefixs, String deviceToken, JSONObject request, int connTimeout, int readTimeout)
            throws IOException {
        if (request == null || connTimeout <= 0 || readTimeout <= 0 || pathPrefixs == null) {
            logger.error("Invalid parameter.");
            return null;
        }

        boolean isValidateRequest = leafPath.equals(LEAF_PATH_VALIDATE)
                || leafPath.equals(LEAF_PATH_VALIDATE_NO_DEVICE_ID);
        // A non-validate request before any successful validation returns null here, not an error
        // JSON.
        if (!isValidateRequest && regionServerUrl == null) {
            logger.warn("regionHost(provides common web service) is null, please make sures that 'validate' request gets successful response before.");
            return null;
        }
        // The host is chosen exactly as in the two-argument builder; only the path prefix differs.
        String url = buildURLWithDevInfo(leafPath, pathPrefixs, deviceToken);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=UTF-8");
        JSONObject response = sendPostRequest(url, headers, request, connTimeout, readTimeout);

        if (isValidateRequest && response != null) {
            synchronized (this) {
                if (response.has(KEY_ERROR_CODE) && response.getInt(KEY_ERROR_CODE) == 0) {
                    if (response.has(KEY_RESULT)) {
                        JSONObject result = response.getJSONObject(KEY_RESULT);
                        String localHost = result.getString(KEY_SERVER_URL_V2);
                        regionServerUrl = localHost != null ? localHost : regionServerUrl;
                    }
                }
            }
        }
        return response;
    }

    /**
     * Builds the same URL as the two-argument version, with the given prefix for non-validate
     * leaves and the same nine query parameters in the same order.
     */
    private String buildURLWithDevInfo(String leafPath, String pathPrefixs, String deviceToken) {
        boolean isValidateRequest = leafPath.equals(LEAF_PATH_VALIDATE)
                || leafPath.equals(LEAF_PATH_VALIDATE_NO_DEVICE_ID);
        DeviceInfo devInfo = deviceMgmt.getDeviceInfo();
        StringBuilder url = new StringBuilder();
        // Validate leaves use validateHost; every other leaf uses regionServerUrl, as learned from
        // validation or copied from the master.
        String urlSegment = isValidateRequest ? this.validateHost : this.regionServerUrl;

        logger.debug("buildURLWithDevInfo pathPrefixs, urlSegment http validateHost is  {}, regionServerUrl {}",
                this.validateHost, this.regionServerUrl);
        if (urlSegment.startsWith("https:")) {
            url.append(urlSegment);
        } else {
            url.append("https://");
            url.append(urlSegment);
        }
        url.append("/");
        // Validate requests always use the default path prefix eap/v1.
        url.append(isValidateRequest ? pathPrefix : pathPrefixs);
        url.append("/");
        url.append(leafPath);
        url.append("?");
        // Validate Request will use default string without device token.
        if (deviceToken != null) {
            appendURLParameter(url, "deviceToken", deviceToken, false);
        } else {
            appendURLParameter(url, "deviceToken", "default", false);
        }
        if (devInfo.getDeviceId() != null) {
            appendURLParameter(url, "deviceId", devInfo.getDeviceId(), false);
        } else {
            appendURLParameter(url, "deviceId", "default", false);
        }
        if (devInfo.getCloudUserName() != null) {
            appendURLParameter(url, "user", devInfo.getCloudUserName(), false);
        } else {
            appendURLParameter(url, "user", "default", false);
        }
        appendURLParameter(url, "model", devInfo.getDeviceModel(), false);
        appendURLParameter(url, "hwVer", devInfo.getDeviceHwVer(), false);
        appendURLParameter(url, "hwId", devInfo.getHwId(), false);
        appendURLParameter(url, "oemId", devInfo.getOemId(), false);
        appendURLParameter(url, "fwVer", devInfo.getFwVer(), false);
        // deviceType is the last parameter, so no trailing "&" is appended.
        appendURLParameter(url, "deviceType", devInfo.getDeviceType(), true);
        return url.toString();
    }

    /**
     * Returns the token from whichever store deviceMgmt selects: the controller when
     * needGetTokenFromontroller is true, otherwise the local reference. The result is never null.
     */
    @MongoLock
    public DeviceTokenDTO getDeviceTokenDTO() {
        synchronized (this) {
            // Checked on every call, so the store in use can change between calls whenever
            // deviceMgmt's answer changes.
            if (this.deviceMgmt.needGetTokenFromontroller()) {
                DeviceTokenDTO deviceTokenFromController = this.deviceMgmt.getDeviceTokenFromController();
                // A missing controller token becomes an empty token with expiry 0, which every
                // caller treats as expired, triggering validation.
                if (Objects.isNull(deviceTokenFromController)) {
                    deviceTokenFromController = new DeviceTokenDTO(null, 0L);
                }
                logger.debug("<deviceToken> getDeviceTokenDTO needGetTokenFromontroller expiresIn {}", this.deviceTokenDTO.get().getExpiresIn());
                return deviceTokenFromController;
            }
            if (Objects.isNull(this.deviceTokenDTO)) {
                this.deviceTokenDTO.set(new DeviceTokenDTO(null, 0L));
            }
            logger.debug("<deviceToken> getDeviceTokenDTO expiresIn {}", this.deviceTokenDTO.get().getExpiresIn());
            return this.deviceTokenDTO.get();
        }
    }

    /**
     * Writes to the same store that getDeviceTokenDTO reads from. When the controller holds the
     * token, the local reference is left unchanged.
     */
    @MongoLock
    public void setDeviceTokenDTO(DeviceTokenDTO deviceTokenDTO) {
        synchronized (this) {
            // In controller mode, the new token is handed to deviceMgmt, and the local reference
            // keeps its old value.
            if (this.deviceMgmt.needGetTokenFromontroller()) {
                this.deviceMgmt.setDeviceTokenForController(deviceTokenDTO);
                logger.debug("<deviceToken> setDeviceTokenDTO needGetTokenFromontroller expiresIn {}", this.deviceTokenDTO.get().getExpiresIn());
                return;
            }
            this.deviceTokenDTO.set(deviceTokenDTO);
            logger.debug("<deviceToken> setDeviceTokenDTO expiresIn {}", this.deviceTokenDTO.get().getExpiresIn());
        }
    }

    /**
     * Returns the current token if it has not expired, and otherwise validates and stores a new
     * one. On a failed validation, it returns an empty token with expiry 0 without storing it, so
     * the next call tries again.
     */
    @MongoLock
    public DeviceTokenDTO getDeviceTokenDTOWithRefresh() throws IOException {
        synchronized (this) {
            DeviceTokenDTO deviceTokenDTOResult = this.getDeviceTokenDTO();
            // Unlike the send methods, this path also rejects a null expiry, and it ignores
            // whether the region URL is known.
            if (deviceTokenDTOResult != null && deviceTokenDTOResult.getExpiresIn() != null && deviceTokenDTOResult.getExpiresIn() > (System.currentTimeMillis() / 1000)) {
                return deviceTokenDTOResult;
            }
            logger.debug("Ready to refresh deviceToken.");
            JSONObject response = null;
            JSONObject validateParams = buildValidateRequest(deviceMgmt.needValidateRefreshInfo());
            // Non-empty params with a deviceId go to "validate", and anything else goes to
            // validateForSoftware, as in the other validate paths.
            if (validateParams.length() != 0 && validateParams.has(KEY_DEVICE_ID)) {
                validateParams.remove(KEY_OMADAC_ID);
                response = sendPostRequest(LEAF_PATH_VALIDATE, null, validateParams);
            } else {
                validateParams.remove(KEY_DEVICE_ID);
                validateParams.remove(KEY_CLOUD_USER_NAME);
                response = sendPostRequest(LEAF_PATH_VALIDATE_NO_DEVICE_ID, null, validateParams);
            }
            // A null response is possible here, because the low-level send returns null for
            // invalid parameters; it is treated as a failure.
            if (response != null && response.has(KEY_ERROR_CODE) && response.getInt(KEY_ERROR_CODE) == 0) {
            } else {
                logger.warn("Failed to validate device. {}", response);
                return new DeviceTokenDTO(null, 0L);
            }
            if (response.has(KEY_RESULT)) {
                JSONObject result = response.getJSONObject(KEY_RESULT);
                if (result.has(KEY_DEVICE_TOKEN)) {
                    logger.debug("device token validated.");
                    String deviceToken = result.getString(KEY_DEVICE_TOKEN);
                    long expiresIn = result.getLong(KEY_EXPIRES_IN);
                    deviceTokenDTOResult = new DeviceTokenDTO(deviceToken,
                            System.currentTimeMillis() / 1000 + expiresIn / 2);
                    setDeviceTokenDTO(deviceTokenDTOResult);
                }
            }
            // If the successful result carries no deviceToken, the expired token read at the start
            // is returned unchanged.
            return deviceTokenDTOResult;
        }
    }
}
