package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * Stand-in for the cloud's HTTPS API and app gateways (not the real ones), on localhost port 443: validates
 * devices and gives them device tokens, answers the cloud APIs called with a valid token, logs accounts in and
 * applies for software device ids.
 */
public class HttpsGateway implements Closeable {

    /** The cloud's answer to an unknown, revoked or expired device token. */
    public static final int DEVICE_TOKEN_INVALID = -25002;

    /** The stand-in's answer to a request without the device fields. */
    public static final int PARAMS_NOT_FOUND = -20104;

    /** The stand-in's answer to a wrong account or login token. */
    public static final int ACCOUNT_INVALID = -20600;

    private static final String[] DEVICE_FIELDS = { "deviceName", "alias", "deviceMac", "hwId", "deviceModel",
            "deviceHwVer", "deviceType", "fwId", "oemId", "fwVer", "tcspVer", "controllerVersion" };

    /** Paths of the requests received, in order. */
    public final List<String> paths = new CopyOnWriteArrayList<>();

    /** Seconds for which a new device token is valid. */
    public volatile long tokenLifetimeSeconds = 7200;

    private final HttpsServer server;

    private final Map<String, Long> deviceTokens = new ConcurrentHashMap<>();

    private final Map<String, String> accounts = new ConcurrentHashMap<>();

    private final Set<String> loginTokens = ConcurrentHashMap.newKeySet();

    private final Map<String, Function<JSONObject, JSONObject>> handlers = new ConcurrentHashMap<>();

    public HttpsGateway() throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(TlsGateway.serverContext("server.p12")));
        server.createContext("/", this::exchange);
        server.start();
    }

    /** Answers calls of that path, with a valid device token, with the handler's result; else the body is echoed. */
    public void handle(String path, Function<JSONObject, JSONObject> handler) {
        handlers.put(path, handler);
    }

    public void addAccount(String cloudUserName, String cloudPassword) {
        accounts.put(cloudUserName, cloudPassword);
    }

    /** Revokes every device token given so far. */
    public void revokeTokens() {
        deviceTokens.clear();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        paths.add(path);
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] answer = answer(path, query, body).toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JSONObject answer(String path, Map<String, String> query, JSONObject body) {
        switch (path) {
            case "/":
                JSONObject params = body.optJSONObject("params", new JSONObject());
                if (!"login".equals(body.optString("method")) || !params.has("terminalUUID")
                        || !params.optString("cloudPassword").equals(accounts.get(params.optString("cloudUserName")))) {
                    return reply(ACCOUNT_INVALID, null);
                }
                String token = UUID.randomUUID().toString();
                loginTokens.add(token);
                return reply(0, new JSONObject().put("token", token));
            case "/eap/v1/validate":
            case "/eap/v1/validateForSoftware":
                if (!hasDeviceFields(body) || path.endsWith("/validate") && !body.has("deviceId")) {
                    return reply(PARAMS_NOT_FOUND, null);
                }
                String deviceToken = UUID.randomUUID().toString();
                deviceTokens.put(deviceToken, System.currentTimeMillis() + tokenLifetimeSeconds * 1000);
                return reply(0, new JSONObject().put("deviceToken", deviceToken)
                        .put("expiresIn", tokenLifetimeSeconds).put("serverUrlV2", "localhost"));
            case "/eap/v1/applySoftwareDeviceId":
                if (!loginTokens.contains(query.get("token"))) {
                    return reply(ACCOUNT_INVALID, null);
                }
                if (!hasDeviceFields(body)) {
                    return reply(PARAMS_NOT_FOUND, null);
                }
                return reply(0, new JSONObject().put("deviceId", UUID.randomUUID().toString().replace("-", "")));
            default:
                Long expiry = deviceTokens.get(query.getOrDefault("deviceToken", ""));
                if (expiry == null || expiry < System.currentTimeMillis()) {
                    return reply(DEVICE_TOKEN_INVALID, null);
                }
                Function<JSONObject, JSONObject> handler = handlers.get(path);
                return reply(0, handler == null ? body : handler.apply(body));
        }
    }

    private static boolean hasDeviceFields(JSONObject body) {
        for (String field : DEVICE_FIELDS) {
            if (!body.has(field)) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject reply(int errorCode, JSONObject result) {
        JSONObject answer = new JSONObject().put("error_code", errorCode);
        return result == null ? answer : answer.put("result", result);
    }
}
