/*
 * Runs the cloud connection lifecycle on a background daemon thread. The thread first asks a SEF
 * server for a service endpoint, then connects repeatedly to the service server until it is sent
 * back to SEF, interrupted or stopped. The sefClient and svrClient objects also serve as monitors:
 * the worker waits on them between attempts, while notifyReconnect and the send methods call
 * notifyAll on them to cut those waits short. connPhase tells callers which monitor the worker is
 * currently using. Requests go through svrClient under its lock, and the caller gets a generic
 * error response when the client is not connected or sending fails.
 */
package com.jaltatia.eap.cloudsdk.client;

import com.jaltatia.eap.cloudsdk.DeviceInfo;
import com.jaltatia.eap.cloudsdk.observable.ObservableDTO;
import com.jaltatia.eap.cloudsdk.observable.StatusChangedObservable;
import com.jaltatia.eap.cloudsdk.observable.StatusChangedReasonEnum;
import com.jaltatia.eap.cloudsdk.util.FourTuple;
import com.jaltatia.eap.cloudsdk.util.TwoTuple;

import java.io.IOException;
import java.net.SocketException;
import java.util.Map;
import java.util.Objects;
import java.util.Observer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudClient {

    private static final Logger logger = LoggerFactory.getLogger(CloudClient.class);

    /**
     * 600000 ms is the limit on how long the polling task started by stop keeps watching the
     * worker thread, independent of how long stop itself waits.
     */
    private static final long MONITOR_TIMEOUT = 10 * 60 * 1000L;

    /**
     * stop blocks for at most 30000 ms before logging a warning and returning.
     */
    private static final long STOP_TIMEOUT = 30 * 1000L;

    private final HelloCloudDelegate helloCloudDelegate;

    /**
     * When true the connection is always persistent; otherwise getConnType decides from the cloud
     * user name.
     */
    private final boolean keepPersistentConnection;

    /**
     * Written by the worker before each service connection attempt and read by the send methods to
     * decide whether to wake the worker.
     */
    private AtomicReference<ConnectionType> connType = new AtomicReference<>();

    private SEFClient sefClient;

    private ServiceClient svrClient;

    private AtomicReference<Thread> startupThread = new AtomicReference<>();

    /**
     * Reset to SEF_SERVER at the start of each outer pass and switched after the SEF step, so
     * notifyReconnect wakes whichever client the worker is waiting on.
     */
    private AtomicReference<ConnectionPhase> connPhase = new AtomicReference<>(ConnectionPhase.SEF_SERVER);

    /**
     * Longest time the send methods wait for a reconnect they triggered, checked every
     * connectCheckIntervalMs.
     */
    private int connectMaxWaitingTimeMs = 35000;

    private int connectCheckIntervalMs = 500;

    private StatusChangedObservable statusChangedObservable;

    private enum ConnectionPhase {
        SEF_SERVER, SERVICE_SERVER
    }

    /**
     * Initialize CloudClient object.
     *
     * @param helloCloudDelegate 各项信息参数
     * @param requestMap         云端请求映射
     */
    public CloudClient(HelloCloudDelegate helloCloudDelegate, Map<String, CloudRequest> requestMap,
                       boolean keepPersistentConnection) {
        this.helloCloudDelegate = helloCloudDelegate;
        this.keepPersistentConnection = keepPersistentConnection;
        sefClient = new SEFClient(helloCloudDelegate);

        svrClient = new ServiceClient(helloCloudDelegate, requestMap);
        // Kept so the worker and stop can publish status changes on the same observable svrClient
        // owns.
        statusChangedObservable = svrClient.getStatusChangedObservable();
    }

    /**
     * Re-reads the observable from svrClient before registering, so the observer is attached to
     * the instance svrClient currently returns.
     */
    public void onCloudClientStatusChange(Observer observer) {
        statusChangedObservable = svrClient.getStatusChangedObservable();
        statusChangedObservable.addObserver(observer);
    }

    /**
     * Start CloudClient.
     */
    public synchronized void start() {
        // Each call creates a new worker and replaces startupThread without stopping the previous
        // worker; stop interrupts only the thread stored last.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                logger.info("CloudClient is started.");
                TwoTuple<Boolean, Boolean> svrConnRslt;
                TwoTuple<StopConnReason, Integer> parseRslt;
                try {
                    // One outer pass is a SEF step followed by the service loop; once the thread
                    // is interrupted, both loops end.
                    while (!Thread.currentThread().isInterrupted()) {
                        connPhase.set(ConnectionPhase.SEF_SERVER);
                        try {
                            // Resetting first means that, if SEF returns incomplete data, the
                            // default server settings are used rather than those of an earlier
                            // pass.
                            svrClient.restoreDefaultServerConfig();
                            FourTuple<Boolean, String, Integer, Integer> sefConnRslt = null;

                            try {
                                logger.info("Connect SEF server automatically.");
                                sefConnRslt = sefClient.autoConnect();
                            } catch (Exception e) {
                                logger.warn("Failed to connect SEF server, exception is", e);
                                throw e;
                            } finally {
                                logger.info("Close connection to SEF server.");
                                // The finally block closes the SEF connection on success and on
                                // failure, since SEF is only used to obtain the endpoint.
                                sefClient.close();
                            }

                            // Updates CloudClient obtained configuration only if the SEF server returned all.
                            if (sefConnRslt.first && !StringUtils.isEmpty(sefConnRslt.second)
                                    && sefConnRslt.third > 0) {
                                logger.debug("sef connection domain: {}", sefConnRslt.second);
                                svrClient.updateServerConfig(sefConnRslt.second, sefConnRslt.third, sefConnRslt.fourth);
                            }

                            connPhase.set(ConnectionPhase.SERVICE_SERVER);
                            while (!Thread.currentThread().isInterrupted()) {
                                // If no connection type can be determined, the thread interrupts
                                // itself; the break then reaches the outer loop condition, and the
                                // worker ends.
                                if (Objects.isNull(getConnType()) || Objects.isNull(connType)) {
                                    logger.warn(
                                            "ConnType [getConnType {}],  [connType {}] is null, try to reconnect",
                                            Objects.isNull(getConnType()), connType == null);
                                    Thread.currentThread().interrupt();
                                    break;
                                }

                                try {
                                    // Recomputed on every attempt, so binding a cloud account
                                    // moves a client with keepPersistentConnection false from
                                    // short to persistent connections.
                                    connType.set(getConnType());
                                    logger.info("Connect service server automatically, ConnectionType is {}.",
                                            connType);
                                    svrConnRslt = svrClient.autoConnect(connType.get());
                                    if (!Thread.currentThread().isInterrupted()) {

                                        // Disconnected forcibly or with connection error
                                        if (svrConnRslt.first || !svrConnRslt.second) {
                                            // Persistent with first true: waits without a timeout
                                            // until some notifyAll. Persistent with first false:
                                            // goes straight on. Short: waits up to the no-account
                                            // interval. The else branch breaks out of the loop,
                                            // which skips parseClosedReason and restarts from SEF.
                                            synchronized (svrClient) {

                                                if (connType.get().equals(ConnectionType.PERSISTENT_CONNECTION)) {

                                                    // Wait until the connection is disconnected with long profile
                                                    if (svrConnRslt.first) {
                                                        svrClient.wait();
                                                    }
                                                } else {

                                                    // Wait before reconnecting if account isn't bound
                                                    svrClient.wait(svrClient.getNoaccountReconnectIntervalMs());
                                                }
                                            }
                                        } else {

                                            // Go back to connecting the SEF server
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                    logger.warn("Failed to connect service server, exception is", e);
                                    throw e;
                                } finally {
                                    logger.info("Close connection to service server.");
                                    // Runs on every exit from the try, including break and
                                    // rethrown exceptions. DISCONNECTED_NORMAL with
                                    // RECV_THREAD_STOPPED is published only while svrClient still
                                    // reports CONNECTED.
                                    if (ConnectionStatus.CONNECTED.equals(svrClient.getConnStatus())) {
                                        statusChangedObservable.changeStatus(new ObservableDTO(
                                                ConnectionStatus.DISCONNECTED_NORMAL,
                                                StatusChangedReasonEnum.RECV_THREAD_STOPPED));
                                    }
                                    svrClient.close();
                                }

                                // RECONNECT_SEF returns to the outer loop. A positive delay keeps
                                // the status at DISCONNECTED_FORBIDDEN for its length, during
                                // which notifyEvent ignores network-change events and
                                // getConnectionStatus reports forbidden.
                                parseRslt = svrClient.parseClosedReason();
                                if (parseRslt.first.equals(StopConnReason.RECONNECT_SEF)) {
                                    logger.info("CloudClient will reconnects SEF server.");
                                    break;
                                }

                                if (parseRslt.second > 0) {
                                    logger.debug("CloudClient will reconnects service server after {}.",
                                            parseRslt.second);
                                    synchronized (svrClient) {
                                        svrClient.setConnStatus(ConnectionStatus.DISCONNECTED_FORBIDDEN);
                                        // A delay of 60000 waits up to 60 s, but notifyAll from
                                        // notifyReconnect can end it early.
                                        svrClient.wait(parseRslt.second);
                                        svrClient.setConnStatus(ConnectionStatus.DISCONNECTED_NORMAL);
                                    }
                                }
                            }
                        } catch (InterruptedException e) {
                            // Catching InterruptedException clears the interrupt flag, so it is
                            // set again here to let the outer loop condition end the worker.
                            Thread.currentThread().interrupt();
                            logger.debug(e.toString(), e);
                            logger.info("'startupThread' is interrupted.");
                        } catch (Exception e) {
                            logger.warn("'startupThread' is interrupted, Exception is", e);
                            throw e;
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Unexpected exception:{}", e.toString());
                    logger.debug("Exception stack trace:{}", e);
                }
                logger.info("'startupThread' is stopped.");
            }
        });

        String name = thread.getName();
        thread.setName("cloud-client-" + name);
        // A daemon thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();

        startupThread.set(thread);
    }

    /**
     * Stop cloudClient background thread, sef and service client.
     */
    public synchronized void stop() {
        logger.debug("Tries to stop CloudClient.");

        Thread lastStartupThread = startupThread.get();

        if (lastStartupThread != null) {
            // The interrupt makes a worker blocked in wait or sleep throw InterruptedException, so
            // it leaves its loops.
            lastStartupThread.interrupt();

            if (sefClient != null) {
                sefClient.close();
            }
            if (svrClient != null) {
                if (ConnectionStatus.CONNECTED.equals(svrClient.getConnStatus())) {
                    statusChangedObservable.changeStatus(new ObservableDTO(ConnectionStatus.DISCONNECTED_NORMAL,
                            StatusChangedReasonEnum.CLOUD_ACTIVELY_DISCONNECTION));
                }
                svrClient.close();
            }
            // A single-thread pool polls isAlive every 50 ms. stop waits for it only up to
            // STOP_TIMEOUT; after a timeout the task keeps polling until the thread dies or
            // MONITOR_TIMEOUT passes.
            ExecutorService service = Executors.newFixedThreadPool(1);
            Future<?> future = service.submit(() -> {
                long sleepTime = 50L;
                long monitorDuration = 0L;
                while (lastStartupThread.isAlive() && monitorDuration < MONITOR_TIMEOUT) {
                    logger.debug("'startupThread' is stopping.");
                    try {
                        Thread.sleep(sleepTime);
                        monitorDuration += sleepTime;
                    } catch (InterruptedException e1) {
                        logger.warn(e1.toString(), e1);
                    }
                }
                if (lastStartupThread.isAlive() && monitorDuration >= MONITOR_TIMEOUT) {
                    logger.warn("'startupThread' isn't still stopped after monitoring {} milliseconds.",
                            MONITOR_TIMEOUT);
                }
            });
            // The submitted task still runs to the end, and the pool accepts no new tasks, so its
            // thread finishes with the task.
            service.shutdown();
            try {
                future.get(STOP_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                logger.debug(e.toString(), e);
            } catch (ExecutionException e) {
                logger.debug(e.toString(), e);
            } catch (TimeoutException e) {
                logger.warn("'startupThread' isn't stopped after waiting {} milliseconds.", STOP_TIMEOUT);
                logger.debug(e.toString(), e);
            }
        }
        logger.info("CloudClient is stopped.");
    }

    /**
     * 异步发送请求(json格式).
     *
     * @param request   请求
     * @param delegate  回调
     * @param reconnect 未连接时是否先尝试重连
     */
    public void sendRequestAsync(JSONObject request, IResponseDelegate delegate, boolean reconnect) {

        // Send 1 reconnection request at most.
        if (reconnect && !svrClient.getConnStatus().equals(ConnectionStatus.CONNECTED)) {

            try {
                // Returns once the client is no longer CONNECTING or the wait ends, so the status
                // is checked again under the lock below.
                notifyReconnect(connectMaxWaitingTimeMs);
            } catch (InterruptedException e) {
                logger.info(e.toString(), e);
                delegate.onResponse(createGenericErrorResponse());
                return;
            }
        }

        // Holding the svrClient lock keeps the status check and the send together with respect to
        // other senders and notifyReconnect.
        synchronized (svrClient) {
            try {
                if (svrClient.getConnStatus().equals(ConnectionStatus.CONNECTED)) {
                    svrClient.send(request, delegate);
                } else {
                    delegate.onResponse(createGenericErrorResponse());
                }
            } catch (SocketException e) {
                logger.info(e.toString(), e);
                // With a persistent connection the worker may be waiting on svrClient without a
                // timeout, so it is woken to reconnect.
                if (connType.get().equals(ConnectionType.PERSISTENT_CONNECTION)) {
                    svrClient.notifyAll();
                }

                delegate.onResponse(createGenericErrorResponse());
            } catch (IOException e) {
                logger.warn(e.toString(), e);
                delegate.onResponse(createGenericErrorResponse());
            }
        }
    }

    /**
     * Synchronously send request(json format).
     *
     * @param request   Request
     * @param reconnect Try to reconnect first if not connected
     * @return Response
     */
    public JSONObject sendRequestSync(JSONObject request, boolean reconnect) {
        JSONObject response = null;

        // Same reconnect step as sendRequestAsync, bounded by connectMaxWaitingTimeMs.
        if (reconnect && !svrClient.getConnStatus().equals(ConnectionStatus.CONNECTED)) {
            try {
                notifyReconnect(connectMaxWaitingTimeMs);
            } catch (InterruptedException e) {
                logger.info(e.toString(), e);
                return createGenericErrorResponse();
            }
        }

        synchronized (svrClient) {
            try {
                if (svrClient.getConnStatus().equals(ConnectionStatus.CONNECTED)) {
                    response = svrClient.send(request);
                }
            } catch (SocketException e) {
                if (connType.get().equals(ConnectionType.PERSISTENT_CONNECTION)) {
                    svrClient.notifyAll();
                }
                logger.info(e.toString(), e);
            } catch (InterruptedException e) {
                logger.info(e.toString(), e);
            } catch (IOException e) {
                logger.warn(e.toString(), e);
            }
        }
        // Covers the not-connected case, every caught exception and a send that returned null.
        if (response == null) {
            response = createGenericErrorResponse();
        }
        return response;
    }

    /**
     * Trigger reconnect.
     *
     * @param event event internal event
     * @return return if reconnected trigger results
     */
    public boolean notifyEvent(ReconnectionEvent event) {
        boolean reconnectionIsTriggered = false;
        ConnectionStatus connStatus = getConnectionStatus();

        logger.debug("Received reconnectionEvent is {}.", event);

        // Timeout and IP-change events trigger a reconnect only outside a DISCONNECTED_FORBIDDEN
        // back-off. The method returns false for those ignored events and for unknown ones.
        if (event.equals(ReconnectionEvent.NON_USER_REQUEST_TIMEOUT_THREE_TIMES)
                || event.equals(ReconnectionEvent.WAN_IP_CHANGED) || event.equals(ReconnectionEvent.LAN_IP_CHANGED)) {

            if (!connStatus.equals(ConnectionStatus.DISCONNECTED_FORBIDDEN)) {
                reconnectionIsTriggered = true;
                notifyReconnect();
            }
        } else if (event.equals(ReconnectionEvent.USER_REQUEST_TIMEOUT_TWO_TIMES)
                || event.equals(ReconnectionEvent.RECOVER_CONNECTION)) {
            reconnectionIsTriggered = true;
            notifyReconnect();
        } else if (event.equals(ReconnectionEvent.DEVICE_BINDED) || event.equals(ReconnectionEvent.DEVICE_UNBOUND)) {
            reconnectionIsTriggered = true;
            // Uses the lock that start and stop also hold, so no other start or stop can run
            // between the two calls.
            synchronized (this) {
                stop();
                start();
            }
        } else {
            logger.error("Unexpected reconnection event.");
        }
        return reconnectionIsTriggered;
    }

    /**
     * Get the current connection status between cloud.
     *
     * @return connection status
     */
    public ConnectionStatus getConnectionStatus() {
        // CONNECTED wins whatever the SEF status is; after that, CONNECTING on either side, then
        // DISCONNECTED_FORBIDDEN on either side. For example, SEF CONNECTING with the service
        // client FORBIDDEN gives CONNECTING.
        ConnectionStatus sefStatus = sefClient.getConnStatus();
        ConnectionStatus svrStatus = svrClient.getConnStatus();

        if (svrStatus.equals(ConnectionStatus.CONNECTED)) {
            return ConnectionStatus.CONNECTED;
        } else if (sefStatus.equals(ConnectionStatus.CONNECTING) || svrStatus.equals(ConnectionStatus.CONNECTING)) {
            return ConnectionStatus.CONNECTING;
        } else if ((sefStatus.equals(ConnectionStatus.DISCONNECTED_FORBIDDEN) || svrStatus
                .equals(ConnectionStatus.DISCONNECTED_FORBIDDEN))) {
            return ConnectionStatus.DISCONNECTED_FORBIDDEN;
        } else {
            return ConnectionStatus.DISCONNECTED_NORMAL;
        }
    }

    /**
     * Get connection type between cloud.
     *
     * @return connection type
     */
    public ConnectionType getConnectionType() {
        return connType.get();
    }

    /**
     * @return true if cloud client is running, or false if cloudclient is stopped or never started
     */
    public boolean isRunning() {
        // Null until start has been called for the first time.
        if (startupThread.get() == null) {
            return false;
        }
        return startupThread.get().isAlive();
    }

    public void refreshConnection() {
        JSONObject result = svrClient.sendHeartbeatNow();
        logger.info("send tp cloud heartbeat now result: {}", result);
        // A missing result or any error code other than success restarts the client as notifyEvent
        // does for bind events.
        if (result == null || result.getInt("error_code") != Response.ERROR_CODE_VAL_SUCCESS) {
            synchronized (this) {
                stop();
                start();
            }
        }
    }

    /**
     * In the SEF phase, the SEF client is marked skipped and woken. In the service phase, the
     * worker is woken only if it is disconnected. The method always sleeps at least once. With
     * 35000 ms and a 500 ms interval it polls at most about 71 times, roughly 35.5 s, while the
     * status stays CONNECTING.
     */
    private void notifyReconnect(int waitTimeMs) throws InterruptedException {
        long currentTimestamp;

        long waitingEndTimestamp = System.currentTimeMillis() + waitTimeMs;

        if (connPhase.get().equals(ConnectionPhase.SEF_SERVER)) {
            synchronized (sefClient) {
                logger.trace("Tries to skip the phase of connecting SEF server.");
                sefClient.setSkipped(true);
                sefClient.notifyAll();
            }
        } else {
            synchronized (svrClient) {
                ConnectionStatus svrConnStatus = svrClient.getConnStatus();
                if (svrConnStatus.equals(ConnectionStatus.DISCONNECTED_FORBIDDEN)
                        || svrConnStatus.equals(ConnectionStatus.DISCONNECTED_NORMAL)) {
                    svrClient.notifyAll();
                }
            }
        }

        do {
            logger.trace("Sleep...");
            Thread.sleep(connectCheckIntervalMs);
            currentTimestamp = System.currentTimeMillis();
        } while (svrClient.getConnStatus().equals(ConnectionStatus.CONNECTING)
                && currentTimestamp <= waitingEndTimestamp);

        logger.trace("svrClient.getConnStatus() is {}", svrClient.getConnStatus());
    }

    /**
     * Wakes the current monitor without setting the skip flag or checking status, and returns at
     * once.
     */
    private void notifyReconnect() {
        if (connPhase.get().equals(ConnectionPhase.SEF_SERVER)) {
            synchronized (sefClient) {
                sefClient.notifyAll();
            }
        } else {
            synchronized (svrClient) {
                svrClient.notifyAll();
            }
        }
    }

    /**
     * 返回默认错误码.
     */
    private JSONObject createGenericErrorResponse() {
        JSONObject response = new JSONObject();
        response.put("error_code", Response.ERROR_CODE_VAL_GENERIC_ERROR);

        return response;
    }

    /**
     * A blank cloud user name means no bound account, which gets a short connection.
     */
    private ConnectionType getConnType() {
        if (keepPersistentConnection) {
            return ConnectionType.PERSISTENT_CONNECTION;
        } else {
            DeviceInfo deviceInfo = helloCloudDelegate.getDeviceInfoMgmt().getDeviceInfo();
            if (StringUtils.isBlank(deviceInfo.getCloudUserName())) {
                return ConnectionType.SHORT_CONNECTION;
            } else {
                return ConnectionType.PERSISTENT_CONNECTION;
            }
        }
    }
}
