/*
 * Applies for a software device ID on a cloud service with two HTTPS POSTs. applySoftwareDeviceId
 * first calls login with the cloud credentials. Only when login returns error_code 0 does it copy
 * any returned token into the caller's urlParams and post a device description built from
 * deviceMgmt's DeviceInfo. Both requests share the same query parameters, the JSON content-type
 * header and the inherited pool, timeouts and sendPostRequest. buildURL adds the eap/v1 leaf path
 * only for the apply call. The result is a parsed JSON response, null for invalid input, or a
 * synthetic error object when the apply call gets no body.
 */
package com.jaltatia.eap.cloudsdk.httpclient;

import com.jaltatia.eap.cloudsdk.DeviceInfo;
import com.jaltatia.eap.cloudsdk.IDeviceMgmt;
import com.jaltatia.eap.cloudsdk.PropertyHolder;
import com.jaltatia.eap.cloudsdk.lock.MongoLock;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * APP端的http客户端
 */
public class AppHttpClient extends CustomHttpClient{

    private static final Logger logger = LoggerFactory.getLogger(AppHttpClient.class);

    /**
     * 编码格式为UTF-8
     */
    private static final String CHARSET_UTF8 = "UTF-8";
    /**
     * APP端默认请求接口前缀。
     */
    private static final String DEFAULT_SMB_EAP_PATH_PREFIX = "eap/v1";
    public static final String KEY_METHOD = "method";
    public static final String KEY_PARAMS = "params";
    public static final String KEY_APP_TYPE = "appType";
    public static final String KEY_TERMINAL_UUID = "terminalUUID";
    public static final String KEY_TOKEN = "token";
    public static final String METHOD_VAL_LOGIN = "login";
    public static final String URL_LEAF_PATH_APPLY_SOFTWARE_DEVICE_ID = "applySoftwareDeviceId";

    public static final String KEY_CLOUD_USER_NAME = "cloudUserName";
    public static final String KEY_CLOUD_PASSWORD = "cloudPassword";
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
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_RESULT = "result";
    public static final String KEY_VALIDATE_HOST_V2 = "validateHostV2";
    /**
     * 后台生成默认错误码
     */
    private static final int ERROR_CODE_VAL_GENERIC_ERROR = -10000;

    private String pathPrefix = DEFAULT_SMB_EAP_PATH_PREFIX;

    /**
     * Source of the DeviceInfo, which is read fresh on every apply call; it is set only by the
     * constructor.
     */
    IDeviceMgmt deviceMgmt;

    public AppHttpClient(IDeviceMgmt deviceMgmt){
        this.deviceMgmt = deviceMgmt;
    }
    /**
     * 先自动登录，再申请软件设备ID。
     *
     * @param urlParams         URL请求里的参数参数
     * @param cloudUserName     云平台的用户名
     * @param cloudPassword     云平台的用户密码
     * @return                  返回申请结果
     * @throws IOException      经过httpclient封装后，未被抛出的网络异常。
     */
    @MongoLock
    public JSONObject applySoftwareDeviceId(Map<String, String> urlParams, String cloudUserName, String cloudPassword) throws IOException {

        // Returns null rather than an error object, so callers must handle both null and an
        // error_code response.
        if (urlParams == null || cloudUserName == null || cloudPassword == null) {
            logger.error("Invalid parameter.");
            return null;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=UTF-8");

        // Read once and passed to both login (for appType) and the request body, so both requests
        // describe the same device snapshot.
        DeviceInfo devInfo = deviceMgmt.getDeviceInfo();

        JSONObject respObj;

        // 进行自动登录
        JSONObject loginResObj = login(devInfo, urlParams, cloudUserName, cloudPassword);
        // Login counts as successful only when the response exists, has error_code, and that code
        // is 0. Otherwise the login response itself, or null when no body came back, is returned
        // unchanged and no apply request is sent.
        if (loginResObj == null
                || !loginResObj.has(KEY_ERROR_CODE)
                || loginResObj.getInt(KEY_ERROR_CODE) != 0) {
            logger.warn("Failed to login automatically when applys software device id.");
            return loginResObj;
        }

        // 自动登陆成功，获取返回的token步骤。
        if (loginResObj.has(KEY_RESULT)) {
            JSONObject result = loginResObj.getJSONObject(KEY_RESULT);
            if (result.has(KEY_TOKEN)) {
                String token = result.getString(KEY_TOKEN);
                // This mutates the caller's map, so the token is still in urlParams after return.
                // The apply URL therefore carries the original parameters, such as termID, plus
                // token.
                urlParams.put(KEY_TOKEN, token);
            }
        }

        // 拼接URL
        respObj = null;
        String url = buildURL(URL_LEAF_PATH_APPLY_SOFTWARE_DEVICE_ID, urlParams);

        // 拼接参数
        JSONObject requestParaJsonObj = buildApplySoftwareDeviceIdRequest(devInfo, cloudUserName, cloudPassword);
        // Null here means the device info failed validation, so this returns null even after a
        // successful login.
        if (requestParaJsonObj == null) {
            return null;
        }

        // 发送请求
        String httpResponseJson = sendPostRequest(url, headers, requestParaJsonObj.toString(), DEFAULT_CONN_TIMEOUT, DEFAULT_READ_TIMEOUT);

        if (httpResponseJson != null) {
            // Throws JSONException for a body that is not a JSON object, and that exception
            // reaches the caller.
            respObj = new JSONObject(httpResponseJson);
        }

        if (respObj == null) {
            respObj = new JSONObject();
            respObj.put(KEY_ERROR_CODE, ERROR_CODE_VAL_GENERIC_ERROR);
        }

        return respObj;
    }

    private String buildURL(String leafPath, Map<String, String> urlParams) {
        StringBuilder url = new StringBuilder();
        url.append("https://");
        url.append(PropertyHolder.getWapDomain());
        if (!StringUtils.isBlank(leafPath)) {
            url.append("/");
            url.append(pathPrefix);
            url.append("/");
            url.append(leafPath);
        }
        // Logged before the query is appended, so this line never holds parameter values such as
        // the token.
        logger.debug("AppHttpClient http URL is {}", url);
        url.append("?");
        for (Iterator<String> iterator = urlParams.keySet().iterator(); iterator.hasNext();) {
            String key = iterator.next();
            url.append(key);
            url.append("=");
            String value;
            try {
                value = URLEncoder.encode(urlParams.get(key), CHARSET_UTF8);
            } catch (UnsupportedEncodingException e) {
                logger.warn(e.toString(), e);
                value = urlParams.get(key);
            }
            url.append(value);
            // Separators go only between pairs, so no trailing '&' is produced.
            if (iterator.hasNext()) {
                url.append("&");
            }
        }

        return url.toString();
    }

    /**
     * Returns null without building anything when devInfo is null or fails
     * validateLegalityWithoutDeviceIdAndCloudUsername. Otherwise it returns a flat JSON object of
     * credentials and device fields. org.json's put drops a key whose value is null, so missing
     * device fields are simply absent.
     */
    private JSONObject buildApplySoftwareDeviceIdRequest(DeviceInfo devInfo, String cloudUserName, String cloudPwd) {
        JSONObject requestParaJsonObj = new JSONObject();
        if (devInfo == null || !devInfo.validateLegalityWithoutDeviceIdAndCloudUsername()) {
            logger.error("Device information from deviceMgmt is illegal.");
            return null;
        }
        requestParaJsonObj.put(KEY_CLOUD_USER_NAME, cloudUserName);
        requestParaJsonObj.put(KEY_CLOUD_PASSWORD, cloudPwd);
        requestParaJsonObj.put(KEY_DEVICE_NAME, devInfo.getDeviceName());
        requestParaJsonObj.put(KEY_ALIAS, devInfo.getAlias());
        requestParaJsonObj.put(KEY_DEVICE_MAC, devInfo.getDeviceMac());
        requestParaJsonObj.put(KEY_HW_ID, devInfo.getHwId());
        requestParaJsonObj.put(KEY_DEVICE_MODEL, devInfo.getDeviceModel());
        requestParaJsonObj.put(KEY_DEVICE_HW_VER, devInfo.getDeviceHwVer());
        requestParaJsonObj.put(KEY_DEVICE_TYPE, devInfo.getDeviceType());
        requestParaJsonObj.put(KEY_FW_ID, devInfo.getFwId());
        requestParaJsonObj.put(KEY_OEM_ID, devInfo.getOemId());
        requestParaJsonObj.put(KEY_FW_VER, devInfo.getFwVer());
        // Sent as the fixed string 1.2, not taken from devInfo.
        requestParaJsonObj.put(KEY_TCSP_VER, "1.2");

        requestParaJsonObj.put(KEY_CONTROLLER_VERSION, devInfo.getControllerVersion());

        return requestParaJsonObj;
    }

    /**
     * Posts {"method":"login","params":{cloudUserName, cloudPassword, appType, terminalUUID}} to
     * the bare domain URL, with urlParams as the query. It returns the parsed response, or null on
     * invalid input or when no body comes back. It does not check error_code;
     * applySoftwareDeviceId does.
     */
    private JSONObject login(DeviceInfo devInfo, Map<String, String> urlParams, String cloudUserName, String cloudPwd) throws IOException {
        if (devInfo == null || urlParams == null || cloudUserName == null || cloudPwd == null) {
            logger.error("Invalid parameter.");
            return null;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json;charset=UTF-8");

        JSONObject respObj = null;
        // 拼接URL
        String url = buildURL(null, urlParams);

        // 拼接参数
        JSONObject requestParaJsonObj = new JSONObject();
        JSONObject params = new JSONObject();
        params.put(KEY_CLOUD_USER_NAME, cloudUserName);
        params.put(KEY_CLOUD_PASSWORD, cloudPwd);
        params.put(KEY_APP_TYPE, devInfo.getDeviceType());
        // The terminal UUID comes from the termID query parameter; if that is absent, the value is
        // null and the key is left out of params.
        params.put(KEY_TERMINAL_UUID, urlParams.get("termID"));
        requestParaJsonObj.put(KEY_METHOD, METHOD_VAL_LOGIN);
        requestParaJsonObj.put(KEY_PARAMS, params);

        // 发送请求
        String httpResponseJson = sendPostRequest(url, headers, requestParaJsonObj.toString(), DEFAULT_CONN_TIMEOUT, DEFAULT_READ_TIMEOUT);

        if (httpResponseJson != null) {
            respObj = new JSONObject(httpResponseJson);
        }

        return respObj;
    }

}
