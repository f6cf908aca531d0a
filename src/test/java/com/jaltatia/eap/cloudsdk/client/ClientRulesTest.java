/*
 * Tests the client-side wire rules without any network. Packet frames JSON behind a magic header
 * and refuses short or mismatched frames, StopConnReason turns numeric codes into reasons, and
 * HelloCloud reads hello responses into gateway, timing and refusal fields and builds hello
 * requests for the SEF and service clients. The devices come from StandIn, and the
 * HelloCloudDelegate instances ignore responses, since only HelloCloud's own parsing is checked.
 */
package com.jaltatia.eap.cloudsdk.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.eap.cloudsdk.StandIn;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ClientRulesTest {

    @Test
    void packetFramesJsonAndRefusesBrokenFrames() throws Exception {
        // The non-ASCII name makes the UTF-8 byte count differ from the character count, so the
        // length byte is checked against bytes.
        JSONObject message = new JSONObject().put("method", "heartBeat").put("name", "Büro");
        byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        byte[] frame = new Packet().pack(message);

        // The header is magic bytes 0xa1 0xb2, then 0, then the body length; this body is 37 bytes
        // long, so the fourth byte is 37.
        assertArrayEquals(new byte[] { (byte) 0xa1, (byte) 0xb2, 0, (byte) body.length }, Arrays.copyOf(frame, 4));
        byte[] twoFrames = Arrays.copyOf(frame, frame.length * 2);
        System.arraycopy(frame, 0, twoFrames, frame.length, frame.length);
        Packet packet = new Packet();
        // From two frames placed back to back, unpack consumes one and returns that frame's
        // length, leaving the rest of the buffer for the next call.
        assertEquals(frame.length, packet.unpack(twoFrames, twoFrames.length));
        assertEquals("Büro", packet.getJson().getString("name"));
        // A message carrying "method" is a REQUEST, while one carrying "error_code" is a RESPONSE.
        assertEquals(Packet.PacketType.REQUEST, packet.checkPacket(packet.getJson()));
        assertEquals(Packet.PacketType.RESPONSE, packet.checkPacket(new JSONObject().put("error_code", 0)));

        // Passing one byte less than the frame, or only the first 3 bytes, is treated as an
        // incomplete packet rather than an error in the data.
        assertThrows(Packet.UncompletePacketException.class, () -> new Packet().unpack(frame, frame.length - 1));
        assertThrows(Packet.UncompletePacketException.class, () -> new Packet().unpack(frame, 3));
        // The body is about 40,010 bytes, more than a signed 16-bit number can hold, and still has
        // to come back whole; the Packet used above is reused here.
        byte[] large = new Packet().pack(new JSONObject().put("log", "x".repeat(40000)));
        assertEquals(large.length, packet.unpack(large, large.length));
        assertEquals(40000, packet.getJson().getString("log").length());
        // Zeroing the second magic byte has to make unpack fail with the magic header error.
        frame[1] = 0;
        assertThrows(Packet.UnmatchedMagicHeaderException.class, () -> new Packet().unpack(frame, frame.length));
        // JSON that has neither a method nor an error_code fits neither packet type.
        assertThrows(Packet.InvalidMessageFormatException.class, () -> packet.checkPacket(new JSONObject()));
    }

    @Test
    void stopReasonsMapByCodeOrRange() {
        // Codes 1400 and 4 both map to RECONNECT_SEF, and a code that matches no reason, 1500,
        // gives UNKNOWN.
        assertEquals(StopConnReason.DEFAULT_NORMAL, StopConnReason.valueOf(0));
        assertEquals(StopConnReason.SERVER_EXCEPTION, StopConnReason.valueOf(1199));
        assertEquals(StopConnReason.SERVER_MAINTAINING, StopConnReason.valueOf(1300));
        assertEquals(StopConnReason.RECONNECT_SEF, StopConnReason.valueOf(1400));
        assertEquals(StopConnReason.RECONNECT_SEF, StopConnReason.valueOf(4));
        assertEquals(StopConnReason.DEVICE_UNBOUND, StopConnReason.valueOf(5));
        assertEquals(StopConnReason.UNKNOWN, StopConnReason.valueOf(1500));
    }

    @Test
    void helloResponsesSetTheGatewayOrTheWait() throws Exception {
        HelloCloud hello = new HelloCloud(new HelloCloudDelegate(StandIn.device()) {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, HelloCloud.ClientType.SEF_CLIENT);

        // cachedSvrV2 "svr.example:8443" is split into domain "svr.example" and port 8443, and
        // stopConnect 1400 becomes RECONNECT_SEF.
        hello.onResponse(new JSONObject("{\"error_code\":0,\"result\":{\"illegalType\":0,"
                + "\"cachedSvrV2\":\"svr.example:8443\",\"validTimeOnDevice\":600,\"stopConnect\":1400}}"));
        assertEquals("svr.example", hello.getDomain());
        assertEquals(8443, hello.getPort());
        assertEquals(600, hello.getValidTimeOnDevice());
        assertEquals(StopConnReason.RECONNECT_SEF, hello.getStopConnect());

        // reset clears the fields set by the previous response, which is why the domain reads null
        // after the refusal below.
        hello.reset();
        hello.onResponse(new JSONObject("{\"error_code\":0,\"result\":{\"illegalType\":3,\"reconnectTime\":7}}"));
        assertEquals(3, hello.getIllegalType());
        assertEquals(7, hello.getReconnectTime());
        assertNull(hello.getDomain());

        hello.reset();
        hello.onResponse(new JSONObject("{\"error_code\":0,\"result\":{\"illegalType\":1}}"));
        // With illegalType 1 and no reconnectTime, the response itself chooses a wait, which has
        // to fall between 2 and 1024.
        assertTrue(hello.getReconnectTime() >= 2 && hello.getReconnectTime() <= 1024);

        hello.reset();
        hello.onResponse(new JSONObject("{\"error_code\":-20002}"));
        // A response with a nonzero error_code and no result gives illegalType -1.
        assertEquals(-1, hello.getIllegalType());
    }

    @Test
    void helloCarriesParamsOnlyForACompleteDevice() throws Exception {
        StandIn.Device device = StandIn.device();
        HelloCloudDelegate delegate = new HelloCloudDelegate(device) {
            @Override
            public void onResponse(JSONObject response) {
            }
        };

        // Both requests are built while the device information is still complete.
        JSONObject sef = new HelloCloud(delegate, HelloCloud.ClientType.SEF_CLIENT).getRequest(1);
        JSONObject service = new HelloCloud(delegate, HelloCloud.ClientType.SERVICE_CLIENT).getRequest(1);
        // Blanking the firmware id afterwards leaves the requests already built unchanged, but any
        // hello built later has no params.
        device.info.setFwId(" ");

        // Only the SEF hello carries an authCode, 32 characters long, while the service hello
        // carries tcspVer "1.2" instead.
        assertEquals(32, sef.getJSONObject("params").getString("authCode").length());
        assertEquals("1.2", service.getJSONObject("params").getString("tcspVer"));
        assertFalse(service.getJSONObject("params").has("authCode"));
        assertFalse(new HelloCloud(delegate, HelloCloud.ClientType.SEF_CLIENT).getRequest(1).has("params"));
    }
}
