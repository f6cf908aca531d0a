/*
 * Runs CloudClient end to end against the gateways that StandIn starts once per JVM: SEF names the
 * service gateway, the client connects there, sends heartbeats and answers cloud requests. The
 * gateways count hellos, connections and heartbeats across the whole JVM, so each test records a
 * count before acting and compares with it afterwards. Tests drive the client through notifyEvent
 * calls sent from the service gateway and through ReconnectionEvent, then wait for the state with
 * StandIn.await, which gives up after 10 seconds. Status events are collected by an observer, and
 * every client is stopped after its test.
 */
package com.jaltatia.eap.cloudsdk.client;

import static com.jaltatia.eap.cloudsdk.StandIn.DEVICE_ENTRY;
import static com.jaltatia.eap.cloudsdk.StandIn.SEF;
import static com.jaltatia.eap.cloudsdk.StandIn.SERVICE;
import static com.jaltatia.eap.cloudsdk.StandIn.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.eap.cloudsdk.StandIn;
import com.jaltatia.eap.cloudsdk.observable.ObservableDTO;
import com.jaltatia.eap.cloudsdk.observable.StatusChangedReasonEnum;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.ServiceGateway;

class CloudClientTest {

    /**
     * JUnit creates a new test instance for each test, so every test gets its own device and can
     * change its information freely.
     */
    private final StandIn.Device device = StandIn.device();

    /**
     * Observer callbacks come from the client's own threads while the test thread reads the list,
     * hence a thread-safe list.
     */
    private final List<ObservableDTO> events = new CopyOnWriteArrayList<>();

    private CloudClient client;

    /**
     * Stops the client that the test created so that its threads and connection do not carry over
     * into later tests.
     */
    @AfterEach
    void stop() {
        if (client != null) {
            client.stop();
        }
    }

    /**
     * The request map routes methods sent by the cloud to handlers; the flag asks for a persistent
     * connection even without a cloud user.
     */
    private CloudClient create(Map<String, CloudRequest> requests, boolean keepPersistentConnection) {
        client = new CloudClient(new HelloCloudDelegate(device) {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, requests, keepPersistentConnection);
        return client;
    }

    private void startAndObserve(boolean keepPersistentConnection) throws InterruptedException {
        // The observer is registered before start so that the CONNECTED_SUCCESS event cannot be
        // missed.
        create(Map.of(), keepPersistentConnection).onCloudClientStatusChange((o, event) -> events.add((ObservableDTO) event));
        client.start();
        await(() -> client.getConnectionStatus() == ConnectionStatus.CONNECTED);
    }

    private static JSONObject notifyEvent(String event, String key, int value) {
        return new JSONObject().put("event", event).put("attribute", new JSONObject().put(key, value));
    }

    private static JSONObject cloudTimeRequest() {
        return new JSONObject().put("method", "getCloudTime").put("params", new JSONObject());
    }

    @Test
    void startReachesTheGatewayThatSefNamesAndBeats() throws Exception {
        // With a cloud user set, the connection is persistent although keepPersistentConnection is
        // false.
        device.info.setCloudUserName("admin");
        // Counts taken before start; exactly one hello each at SEF and at the service gateway
        // proves a single pass through SEF.
        int hellos = SEF.hellos();
        int serviceHellos = SERVICE.hellos();
        int beats = SERVICE.heartbeats();

        startAndObserve(false);

        assertTrue(client.isRunning());
        assertEquals(ConnectionType.PERSISTENT_CONNECTION, client.getConnectionType());
        assertEquals(hellos + 1, SEF.hellos());
        assertEquals(serviceHellos + 1, SERVICE.hellos());
        // SEF named the service gateway, so the device entry gateway is never contacted.
        assertEquals(0, DEVICE_ENTRY.connections());
        assertEquals(StatusChangedReasonEnum.CONNECTED_SUCCESS, events.get(events.size() - 1).getReason());
        await(() -> SERVICE.heartbeats() > beats);
    }

    @Test
    void withoutCloudUserTheConnectionIsShortAndReconnectsAtTheCloudsInterval() throws Exception {
        startAndObserve(false);
        // The cloud sets a 1-second connect interval; the future is awaited so the setting is in
        // place before the next step.
        SERVICE.request("notifyEvent", notifyEvent("connectInterval", "interval", 1)).get(5, TimeUnit.SECONDS);
        int connections = SERVICE.connections();

        assertEquals(ConnectionType.SHORT_CONNECTION, client.getConnectionType());
        client.notifyEvent(ReconnectionEvent.LAN_IP_CHANGED);
        // Three new connections within the 10-second limit show that short connections keep coming
        // back at the cloud's interval.
        await(() -> SERVICE.connections() >= connections + 3);
    }

    @Test
    void cloudRequestsAreAnsweredThroughTheRequestMap() throws Exception {
        // The handler echoes params.unit into result.cpu, so each answer shows which request it
        // belongs to.
        create(Map.of("getDeviceStatus", new CloudRequest(request -> new JSONObject().put("error_code", 0)
                .put("result", new JSONObject().put("cpu", request.getJSONObject("params").getString("unit"))))), true);
        client.start();
        await(() -> client.getConnectionStatus() == ConnectionStatus.CONNECTED);

        JSONObject handled = SERVICE.request("getDeviceStatus", new JSONObject().put("unit", "%")).get(5, TimeUnit.SECONDS);
        // A method missing from the request map still gets an answer, holding only id and
        // error_code 0.
        JSONObject unhandled = SERVICE.request("rebootDevice", new JSONObject()).get(5, TimeUnit.SECONDS);
        // Two requests sent together; the second answer has to carry "°C", so answers are matched
        // to their own requests.
        List<CompletableFuture<JSONObject>> readTogether = SERVICE.requestTogether("getDeviceStatus",
                new JSONObject().put("unit", "MHz"), new JSONObject().put("unit", "°C"));

        assertEquals("%", handled.getJSONObject("result").getString("cpu"));
        assertEquals("°C", readTogether.get(1).get(5, TimeUnit.SECONDS).getJSONObject("result").getString("cpu"));
        assertEquals(Set.of("id", "error_code"), unhandled.keySet());
        assertEquals(0, unhandled.getInt("error_code"));
    }

    @Test
    void stopConnectSendsBackToSefOrWaitsForTheReconnectTime() throws Exception {
        startAndObserve(true);
        int hellos = SEF.hellos();

        // Reason 1400 means RECONNECT_SEF, so the client goes back through SEF: exactly one more
        // SEF hello, then connected again.
        SERVICE.request("notifyEvent", notifyEvent("stopConnect", "reason", 1400));
        await(() -> SEF.hellos() == hellos + 1 && client.getConnectionStatus() == ConnectionStatus.CONNECTED);

        // A reconnectTime of 2 keeps the client in DISCONNECTED_FORBIDDEN for about 2 seconds.
        SERVICE.request("notifyEvent", notifyEvent("stopConnect", "reconnectTime", 2));
        await(() -> client.getConnectionStatus() == ConnectionStatus.DISCONNECTED_FORBIDDEN);
        // After 1 second the client is still waiting, so it does not reconnect before
        // reconnectTime has passed.
        Thread.sleep(1000);
        assertEquals(ConnectionStatus.DISCONNECTED_FORBIDDEN, client.getConnectionStatus());
        await(() -> client.getConnectionStatus() == ConnectionStatus.CONNECTED);
        // The reconnection after the wait goes straight to the service gateway, with no further
        // SEF hello.
        assertEquals(hellos + 1, SEF.hellos());
    }

    @Test
    void wanIpChangeReconnectsOnceWithTheCloudsHeartbeatInterval() throws Exception {
        create(Map.of(), true).start();
        await(() -> client.getConnectionStatus() == ConnectionStatus.CONNECTED);
        // Heartbeats every second from here on, which makes the 2.5-second count below meaningful.
        SERVICE.request("notifyEvent", notifyEvent("heartBeatInterval", "interval", 1)).get(5, TimeUnit.SECONDS);
        int connections = SERVICE.connections();

        // notifyEvent reports true when it accepts the event; exactly one new connection follows.
        assertTrue(client.notifyEvent(ReconnectionEvent.WAN_IP_CHANGED));
        await(() -> SERVICE.connections() == connections + 1 && client.getConnectionStatus() == ConnectionStatus.CONNECTED);
        int beats = SERVICE.heartbeats();
        Thread.sleep(2500);

        // At least two heartbeats in 2.5 seconds show that the new connection kept the 1-second
        // interval, and the unchanged connection count shows that no second reconnection happened.
        assertTrue(SERVICE.heartbeats() >= beats + 2);
        assertEquals(connections + 1, SERVICE.connections());
        assertTrue(client.isRunning());
    }

    @Test
    void deviceRequestsGetTheCloudsAnswerOnlyWhenConnected() throws Exception {
        SERVICE.handle("getCloudTime", request -> new JSONObject().put("time", 42));
        CompletableFuture<JSONObject> refused = new CompletableFuture<>();
        // Before start the client refuses locally with error_code -10000, and the async callback
        // still gets called with that refusal.
        create(Map.of(), true).sendRequestAsync(cloudTimeRequest(), refused::complete, false);
        assertEquals(-10000, client.sendRequestSync(cloudTimeRequest(), false).getInt("error_code"));
        assertEquals(-10000, refused.get(5, TimeUnit.SECONDS).getInt("error_code"));

        client.start();
        await(() -> client.getConnectionStatus() == ConnectionStatus.CONNECTED);
        CompletableFuture<JSONObject> async = new CompletableFuture<>();
        client.sendRequestAsync(cloudTimeRequest(), async::complete, false);

        // Once connected, both calls return the gateway's answer, time 42 in result.
        assertEquals(42, client.sendRequestSync(cloudTimeRequest(), false).getJSONObject("result").getInt("time"));
        assertEquals(42, async.get(5, TimeUnit.SECONDS).getJSONObject("result").getInt("time"));
    }

    @Test
    void refreshSendsAHeartbeatAndUnboundDeviceRestartsThroughSef() throws Exception {
        // One more than the current count is the first heartbeat sent on this test's connection.
        int firstBeat = SERVICE.heartbeats() + 1;
        startAndObserve(true);
        await(() -> SERVICE.heartbeats() >= firstBeat);
        int beats = SERVICE.heartbeats();
        int hellos = SEF.hellos();

        client.refreshConnection();
        // Checked with no wait, so refreshConnection has sent its heartbeat by the time it
        // returns.
        assertEquals(beats + 1, SERVICE.heartbeats());

        // DEVICE_UNBOUND starts over through SEF: one more SEF hello, after which the client is
        // connected and still running.
        assertTrue(client.notifyEvent(ReconnectionEvent.DEVICE_UNBOUND));
        await(() -> SEF.hellos() == hellos + 1 && client.getConnectionStatus() == ConnectionStatus.CONNECTED);
        assertTrue(client.isRunning());
    }

    @Test
    void stopDisconnectsAndLeavesNoThreadBehind() throws Exception {
        startAndObserve(true);
        // Snapshot of the threads alive while connected.
        Set<Thread> before = Thread.getAllStackTraces().keySet();

        client.stop();

        assertFalse(client.isRunning());
        assertEquals(ConnectionStatus.DISCONNECTED_NORMAL, client.getConnectionStatus());
        assertEquals(ConnectionStatus.DISCONNECTED_NORMAL, events.get(events.size() - 1).getStatus());
        // Passes once every live thread was either present in the snapshot or is a daemon.
        await(() -> Thread.getAllStackTraces().keySet().stream().allMatch(t -> before.contains(t) || t.isDaemon()));
    }

    @Test
    void sefAcceptingDuringTheWaitLeavesTheSefClientConnected() throws Exception {
        // A blank firmware id makes the SEF hello carry no params, so SEF refuses and the client
        // waits in DISCONNECTED_FORBIDDEN.
        device.info.setFwId(" ");
        SEFClient sef = new SEFClient(new HelloCloudDelegate(device) {
            @Override
            public void onResponse(JSONObject response) {
            }
        });
        CompletableFuture<Boolean> connected = new CompletableFuture<>();
        // autoConnect blocks while it waits, so it runs on its own thread and hands back the first
        // value of its result through the future.
        new Thread(() -> {
            try {
                connected.complete(sef.autoConnect().first);
            } catch (InterruptedException e) {
                connected.completeExceptionally(e);
            }
        }).start();

        await(() -> sef.getConnStatus() == ConnectionStatus.DISCONNECTED_FORBIDDEN);
        // notifyAll needs the SEFClient's monitor held; the firmware id is put back first, so the
        // woken autoConnect sends a complete hello and connects.
        synchronized (sef) {
            device.info.setFwId("FW0123456789");
            sef.notifyAll();
        }

        assertTrue(connected.get(5, TimeUnit.SECONDS));
        assertEquals(ConnectionStatus.CONNECTED, sef.getConnStatus());
        sef.close();
    }

    /**
     * Try-with-resources closes both extra gateways even when an assertion fails.
     */
    @Test
    void tlsTrustsOnlyTheCloudsCaWithinItsDates() throws Exception {
        try (ServiceGateway expired = new ServiceGateway("expired.p12");
             ServiceGateway foreign = new ServiceGateway("foreign.p12")) {
            // The gateway using server.p12 completes the handshake, while expired.p12 and
            // foreign.p12 both fail with SSLHandshakeException.
            SSLClient trusted = new SSLClient(InetAddress.getByName("localhost"), SERVICE.port());
            trusted.connect();
            trusted.close();

            SSLClient outOfDate = new SSLClient(InetAddress.getByName("localhost"), expired.port());
            assertThrows(SSLHandshakeException.class, outOfDate::connect);
            SSLClient refused = new SSLClient(InetAddress.getByName("localhost"), foreign.port());
            assertThrows(SSLHandshakeException.class, refused::connect);
        }
    }
}
