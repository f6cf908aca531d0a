package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Stand-in for the cloud's SEF gateway (not the real one): answers the device's helloCloud when its authCode is
 * right and names the service gateway that the device is to use.
 */
public class SefGateway extends TlsGateway {

    /** Seconds for which the device may keep using the service gateway named. */
    static final int VALID_TIME_ON_DEVICE = 3600;

    private final AtomicInteger hellos = new AtomicInteger();

    private final String serviceAddress;

    /**
     * @param serviceAddress "host:port" of the service gateway to name
     */
    public SefGateway(String serviceAddress) throws IOException, GeneralSecurityException {
        super("server.p12");
        this.serviceAddress = serviceAddress;
    }

    /**
     * @return the number of hellos accepted
     */
    public int hellos() {
        return hellos.get();
    }

    @Override
    protected JSONObject answer(String text, JSONObject request) throws Exception {
        if (!"helloCloud".equals(request.optString("method"))) {
            return reply(request, -20103, null);
        }
        JSONObject params = request.optJSONObject("params", new JSONObject());
        JSONObject result = new JSONObject();
        if (params.optString("authCode").equals(authCode(text, params))) {
            hellos.incrementAndGet();
            result.put("illegalType", 0).put("cachedSvrV2", serviceAddress)
                    .put("validTimeOnDevice", VALID_TIME_ON_DEVICE);
        } else {
            result.put("illegalType", 1).put("reconnectTime", 1);
        }
        return reply(request, 0, result);
    }

    /**
     * MD5, in hex, over the first 20 bytes of hwId, the request's text with an empty authCode, then hwId's next 12
     * bytes; null when hwId is shorter than 32 bytes.
     */
    private static String authCode(String text, JSONObject params) throws GeneralSecurityException {
        byte[] hwId = params.optString("hwId").getBytes(StandardCharsets.UTF_8);
        if (hwId.length < 32) {
            return null;
        }
        String unsigned = text.replace("\"authCode\":\"" + params.optString("authCode") + "\"", "\"authCode\":\"\"");
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(hwId, 0, 20);
        md5.update(unsigned.getBytes(StandardCharsets.UTF_8));
        md5.update(hwId, 20, 12);
        return HexFormat.of().formatHex(md5.digest());
    }
}
