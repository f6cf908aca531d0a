/*
 * Keeps one SSL connection from a device to a cloud service and carries JSON request and response
 * traffic over it. autoConnect drives connect, which takes a resolved address, opens the socket
 * and starts a receive thread that passes each incoming packet to dispatch. connect then runs a
 * HelloCloud handshake, and a good handshake also starts a cleanup thread and, for persistent
 * connections, a heartbeat thread. Outgoing requests get ids from a 1..65535 counter and wait in
 * responseMap until dispatch delivers the reply, either to a callback or to the polling
 * synchronous send. Cloud notifyEvent requests, heartbeat failure and close wake a waiting
 * autoConnect through this object's monitor, and status changes are published through the
 * StatusChangedObservable.
 */
package com.jaltatia.eap.cloudsdk.client;

import com.jaltatia.eap.cloudsdk.DNSResolver;
import com.jaltatia.eap.cloudsdk.LogCenter;
import com.jaltatia.eap.cloudsdk.PropertyHolder;
import com.jaltatia.eap.cloudsdk.observable.ObservableDTO;
import com.jaltatia.eap.cloudsdk.observable.StatusChangedObservable;
import com.jaltatia.eap.cloudsdk.observable.StatusChangedReasonEnum;
import com.jaltatia.eap.cloudsdk.util.TwoTuple;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the dispatcher passed to SSLClient.recv, so dispatch runs on the receive thread while
 * send, autoConnect and the worker threads run on other threads.
 */
public class ServiceClient implements IPacketDispatch {
    private static final Logger logger = LoggerFactory.getLogger(ServiceClient.class);

    /** 服务器地址的有效时间，单位ms */
    private static final int DEFAULT_VALID_TIME_MS = 48 * 60 * 60 * 1000;
    /** 默认心跳间隔 */
    private static final int DEFAULT_HEART_BEAT_INTERVAL_MS = 60 * 1000;
    /** 主机名 */
    private String domain;
    /** 端口 */
    private int port;
    /** 服务器地址列表 */
    private List<InetAddress> addressList = new ArrayList<>();
    /** 有效时间，单位ms */
    private int validTimeMs = DEFAULT_VALID_TIME_MS;
    /** 心跳间隔时间，单位ms */
    private volatile int heartbeatIntervalMs = 60 * 1000;
    /** 重连最大等待时间，单位ms */
    private int reconnectTimeWaitMaxMs = 1024 * 1000;
    /** 重连最大次数 */
    private int reconnectMaxTimes = 5;
    /** 重连随机最小时间，单位ms */
    private int reconnectRandomTimeMinMs = 2000;
    /** 重连随机最大时间，单位ms */
    private int reconnectRandomTimeMaxMs = 256 * 1000;
    /** 无帐号设备重连间隔时间，单位ms */
    private volatile int noaccountReconnectIntervalMs = 72 * 60 * 60 * 1000;
    /** 请求超时时间 */
    private final int requestTimeoutMs = 5000;
    /** 获取应答间隔时间 */
    private final int getResponseInterval = 100;
    /** 到云端的SSL客户端 */
    private volatile SSLClient sslClient;
    /** 云端服务器连接状态变化观察者类 */
    private StatusChangedObservable statusChangedObservable;

    /** 正整数id */
    private final int minMsgId = 1;
    /**
     * Message ids cycle within minMsgId..maxMsgId; see generateMsgId for the wraparound.
     */
    private final int maxMsgId = 65535;
    /** 服务器地址过期时间 */
    private long expiredTime;
    /**
     * Volatile because autoConnect, connect, close and the receive thread write it, and other
     * threads read it without a shared lock.
     */
    private volatile ConnectionStatus connStatus;
    /** 消息id */
    private int msgId;
    /** HelloCloud */
    private HelloCloud helloCloud;
    /** 事件通知对象 */
    private NotifyEvent notifyEvent;
    /** 响应映射表 */
    private Map<Integer, CloudResponse> responseMap;
    /** 请求映射表 */
    private Map<String, CloudRequest> requestMap;
    /** 异步请求清理线程 */
    private Thread expiredAsynRequestCleanThread;
    /** 接收和分发消息包线程 */
    private Thread recvThread;
    /** 心跳线程 */
    private Thread heartBeatThread;

    /**
     * Starts in DISCONNECTED_NORMAL with the address validity window beginning now. domain and
     * port stay unset here; restoreDefaultServerConfig or updateServerConfig supplies them, and
     * connect resolves that domain. The given entries are copied into a private HashMap, so later
     * additions to the caller's map are not seen, and a null map leaves no request handlers.
     */
    public ServiceClient(HelloCloudDelegate helloCloudDelegate, Map<String, CloudRequest> requestMap) {
        this.expiredTime = System.currentTimeMillis() + validTimeMs;
        this.connStatus = ConnectionStatus.DISCONNECTED_NORMAL;
        this.msgId = 1;
        this.responseMap = new ConcurrentHashMap<>();
        this.requestMap = new HashMap<>();
        this.helloCloud = new HelloCloud(helloCloudDelegate, HelloCloud.ClientType.SERVICE_CLIENT);
        this.notifyEvent = new NotifyEvent();

        statusChangedObservable = new StatusChangedObservable();

        if (requestMap != null) {
            this.requestMap.putAll(requestMap);
        }
    }

    public StatusChangedObservable getStatusChangedObservable() {
        return statusChangedObservable;
    }

    public ConnectionStatus getConnStatus() {
        return connStatus;
    }

    /**
     * Only logs and stores the value; callers notify observers separately through
     * statusChangedObservable.
     */
    public void setConnStatus(ConnectionStatus connStatus) {
        logger.info("set connection status: {}", connStatus);
        this.connStatus = connStatus;
    }

    public int getHeartbeatIntervalMs() {
        return heartbeatIntervalMs;
    }

    /**
     * The heartbeat thread reads this before each sleep, so a new value takes effect once the
     * current interval has run out.
     */
    public void setHeartbeatIntervalMs(int heartbeatIntervalMs) {
        this.heartbeatIntervalMs = heartbeatIntervalMs;
    }

    public int getNoaccountReconnectIntervalMs() {
        return noaccountReconnectIntervalMs;
    }

    public void setNoaccountReconnectIntervalMs(int noaccountReconnectIntervalMs) {
        this.noaccountReconnectIntervalMs = noaccountReconnectIntervalMs;
    }

    /**
     * 恢复服务器配置到默认值
     */
    public void restoreDefaultServerConfig() {
        // Takes domain and port from PropertyHolder, resets the validity window to 48 hours from
        // now and empties the address list, so the next connect resolves the default domain again.
        // connectDuringWait calls this once expiredTime has passed.
        this.domain = PropertyHolder.getDeviceDomain();
        this.port = PropertyHolder.getDevicePort();
        this.validTimeMs = DEFAULT_VALID_TIME_MS;
        this.expiredTime = System.currentTimeMillis() + validTimeMs;
        addressList.clear();
    }

    /**
     * 更新服务器配置
     * @param domain 域名
     * @param port 端口
     * @param validTime 有效时间，单位s
     */
    public void updateServerConfig(String domain, int port, int validTime) {
        this.domain = domain;
        this.port = port;
        // validTime is in seconds, so 3600 becomes 3600000 ms; values above 2147483 wrap the int
        // product.
        this.validTimeMs = validTime * 1000;
        this.expiredTime = System.currentTimeMillis() + validTimeMs;
        // Emptying the list makes removeFirstAddress resolve the new domain on the next connect
        // instead of reusing addresses of the old one.
        addressList.clear();
    }

    @Override
    public void dispatch(Packet packet) throws IOException {
        // checkPacket classifies the packet: requests from the cloud are answered here, responses
        // are matched to pending responseMap entries by id, and anything else is only logged.
        JSONObject jsonData = packet.getJson();
        if (packet.checkPacket(jsonData).equals(Packet.PacketType.REQUEST)) {
            if (logger.isDebugEnabled()) {
                if (LogCenter.getLogAll()) {
                    logger.debug("Cloud request is {}.", jsonData.toString());
                } else {
                    logger.debug("Method of cloud request is {}.", jsonData.optString("method"));
                }
            }

            String method = jsonData.getString("method");
            int requestId = jsonData.getInt("id");

            // notifyEvent updates this client's own state, such as reconnect hints and the
            // heartbeat interval. Its return value is discarded, so the reply still comes from the
            // requestMap lookup below or from the default.
            if (method.equals(NotifyEvent.METHOD_NAME)) {
                notifyEvent.onRequest(jsonData);
            }

            JSONObject response;
            CloudRequest cloudRequest = requestMap.get(method);
            // A method with no registered delegate is still answered with a success error_code, so
            // every cloud request gets a reply.
            if (cloudRequest != null && cloudRequest.getDelegate() != null) {
                response = requestMap.get(method).getDelegate().onRequest(jsonData);
            } else {
                logger.warn("Cloud request '{}' is not handled, content is {}.", method, jsonData.toString());
                response = new JSONObject();
                response.put("error_code", Response.ERROR_CODE_VAL_SUCCESS);
            }
            // The reply carries the cloud's own request id so the cloud can match it to its
            // request.
            response.put("id", requestId);

            logger.debug("Device response of {} is {}.", method, response.toString());

            sslClient.send(packet.pack(response));
        } else if (packet.checkPacket(jsonData).equals(Packet.PacketType.RESPONSE)) {
            logger.debug("Cloud response is {}.", jsonData.toString());

            int id = jsonData.getInt(Response.KEY_ID);
            // Holding the responseMap lock keeps the lookup, callback and removal atomic with
            // respect to send, the cleanup thread and clean.
            synchronized (responseMap) {
                CloudResponse cloudRes = responseMap.get(id);
                if (cloudRes != null) {
                    // Entries with a delegate come from the asynchronous send and are finished
                    // here. Entries without one belong to the synchronous send, which polls for
                    // the stored response and removes the entry itself.
                    if (cloudRes.getDelegate() != null) {
                        cloudRes.getDelegate().onResponse(jsonData);

                        responseMap.remove(id);
                    } else {
                        // 将jsonData写入json对象，以便send方法同步等待返回或超时
                        cloudRes.setResponse(jsonData);
                    }
                } else {
                    // Reached when the synchronous send has already given up, the cleanup thread
                    // timed the entry out, or clean cleared the map.
                    logger.warn("Response handling mode of request(id:{}) is already removed because of timeout or exception.", id);
                }
            }
        } else {
            logger.warn("Unhandled message.");
        }
    }

    /**
     * 同步自动连接
     * @param connType 连接类型
     * @return boolean, 连接是否成功; boolean，云端是否主动断开连接，被禁用断开或是管理平台指定断开
     */
    public synchronized TwoTuple<Boolean, Boolean> autoConnect(ConnectionType connType) throws InterruptedException {
        // Holds this object's monitor throughout; connectDuringWait releases it through wait, so
        // close, notifyEvent and the heartbeat thread can wake it. Makes up to reconnectMaxTimes
        // (5) counted attempts with randomized doubling waits between them. backstep is true when
        // the validity window expired, when the cloud asked for RECONNECT_SEF, or when all
        // attempts failed. It stays false on success or when the loop ends because the thread was
        // interrupted.
        boolean connected = false;
        boolean backstep = false;
        int reconnectTimes = 0;

        int reconnectWaitTimeMs = 0;

        logger.trace("ConnectionType is {}, Connected service host is {}, port is {}.", connType, PropertyHolder.getDeviceDomain(), PropertyHolder.getDevicePort());

        while (reconnectTimes < reconnectMaxTimes && !Thread.currentThread().isInterrupted()) {
            logger.debug("Connect service server({}) {} times.", PropertyHolder.getDeviceDomain(), reconnectTimes + 1);

            // Once the validity window has passed, the caller gets backstep instead of another
            // attempt with stale addresses.
            if (System.currentTimeMillis() > expiredTime) {
                backstep = true;
                break;
            }

            // The count is raised before connect, so an attempt that throws still uses up one of
            // the five.
            reconnectTimes++;
            try {
                connected = connect(connType, true);
            } catch (IOException | NoSuchAlgorithmException e) {
                logger.info("Exception occurs when connecting service server:{}", e.toString());
                logger.debug(e.toString(), e);

                connected = false;
            }

            if (connected) {
                statusChangedObservable.changeStatus(new ObservableDTO(ConnectionStatus.CONNECTED, StatusChangedReasonEnum.CONNECTED_SUCCESS));
                setConnStatus(ConnectionStatus.CONNECTED);
                break;
            }

            // 被禁用或被管理平台踢下线重连
            if (helloCloud.getStopConnect().equals(StopConnReason.RECONNECT_SEF)) {
                statusChangedObservable.changeStatus(new ObservableDTO(ConnectionStatus.DISCONNECTED_NORMAL, StatusChangedReasonEnum.CLOUD_ACTIVELY_DISCONNECTION));
                setConnStatus(ConnectionStatus.DISCONNECTED_NORMAL);

                backstep = true;
                break;
            }

            // 服务器流控
            if (helloCloud.getReconnectTime() > 0) {
                logger.trace("Reconnects service server after {} seconds.", helloCloud.getReconnectTime());

                statusChangedObservable.changeStatus(new ObservableDTO(ConnectionStatus.DISCONNECTED_FORBIDDEN, StatusChangedReasonEnum.CLOUD_ACTIVELY_DISCONNECTION));
                setConnStatus(ConnectionStatus.DISCONNECTED_FORBIDDEN);

                connected = connectDuringWait(connType, helloCloud.getReconnectTime() * 1000);
                if (!connected){
                    statusChangedObservable.changeStatus(new ObservableDTO(ConnectionStatus.DISCONNECTED_NORMAL, StatusChangedReasonEnum.CLOUD_ACTIVELY_DISCONNECTION));
                    setConnStatus(ConnectionStatus.DISCONNECTED_NORMAL);

                    reconnectTimes = 0;
                    reconnectWaitTimeMs = 0;
                    continue;
                }

                statusChangedObservable.changeStatus(new ObservableDTO(ConnectionStatus.CONNECTED, StatusChangedReasonEnum.CONNECTED_SUCCESS));
                setConnStatus(ConnectionStatus.CONNECTED);

                break;
            }

            setConnStatus(ConnectionStatus.DISCONNECTED_NORMAL);
            // The first failure picks a random whole-second wait: nextInt(256 - 2 + 1) gives
            // 0..254, so the wait is 2000..256000 ms, and a draw of 8 gives 10000. Each later
            // failure doubles the previous wait (10000, 20000, 40000, 80000), and the next line
            // caps it at 1024000 ms.
            reconnectWaitTimeMs = (reconnectWaitTimeMs > 0) ? (reconnectWaitTimeMs * 2) : ((new Random().nextInt(reconnectRandomTimeMaxMs / 1000 - reconnectRandomTimeMinMs / 1000 + 1) * 1000) + reconnectRandomTimeMinMs);
            reconnectWaitTimeMs = Math.min(reconnectWaitTimeMs, reconnectTimeWaitMaxMs);
            // After the fifth failed attempt no wait is made; continue re-checks the loop
            // condition, which now ends the loop with backstep set.
            if (reconnectTimes >= reconnectMaxTimes) {
                backstep = true;
                continue;
            }
            if (!ConnectionStatus.DISCONNECTED_NORMAL.equals(getConnStatus())){
                statusChangedObservable.changeStatus(new ObservableDTO(ConnectionStatus.DISCONNECTED_NORMAL, StatusChangedReasonEnum.RECV_THREAD_STOPPED));
            }

            logger.debug("reconnectWaitTimeMs is {}.", reconnectWaitTimeMs);

            // Waits out the backoff but tries connect early if woken by notifyAll. If the full
            // wait passes without success, control returns to the top, where the next counted
            // attempt is made.
            connected = connectDuringWait(connType, reconnectWaitTimeMs);
            if (!connected){
                continue;
            }

            statusChangedObservable.changeStatus(new ObservableDTO(ConnectionStatus.CONNECTED, StatusChangedReasonEnum.CONNECTED_SUCCESS));
            setConnStatus(ConnectionStatus.CONNECTED);

            break;
        }

        logger.info("The result of connection is {}.", connected);

        return new TwoTuple<>(connected, backstep);
    }

    /**
     * 关闭
     */
    public synchronized void close() {
        logger.debug("Close service client.");

        // Wakes an autoConnect parked in connectDuringWait. Because close is synchronized, it can
        // run only while that wait has released the monitor or while no autoConnect is running.
        notifyAll();

        clean();
        setConnStatus(ConnectionStatus.DISCONNECTED_NORMAL);
    }

    /**
     * 停止连接的原因(被禁用或管理平台指定)和重连等待时间（单位ms）
     * @return 断开连接的原因和重连等待时间
     */
    public TwoTuple<StopConnReason, Integer> parseClosedReason() {
        // Returns the cloud's stop reason and reconnect time only if an illegalDevice or
        // stopConnect event set waiting; otherwise it returns DEFAULT_NORMAL and 0. The seconds
        // are converted to ms, so 30 becomes 30000. The event state is reset either way, so each
        // notification is consumed once.
        StopConnReason reason = StopConnReason.DEFAULT_NORMAL;
        Integer reconnectWaitingTime = 0;
        synchronized (notifyEvent) {
            if (notifyEvent.isWaiting()) {
                reason = notifyEvent.getStopReason();
                reconnectWaitingTime = notifyEvent.getReconnectTime();
            }

            // 重置
            notifyEvent.reset();
        }

        return new TwoTuple<>(reason, reconnectWaitingTime * 1000);
    }

    /**
     * 发送请求到云服务器
     * @param request 请求内容
     * @return 应答内容
     * @throws InterruptedException
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    public JSONObject send(JSONObject request) throws InterruptedException, UnsupportedEncodingException, IOException {
        // Registers the request without a delegate, then polls responseMap every 100 ms for up to
        // 5000 ms until dispatch stores the reply. The result has error_code GENERIC_ERROR if the
        // entry vanished because clean cleared the map or the socket is down, and REQUEST_TIMEOUT
        // if nothing arrived in time. The finally block removes the entry, so a late reply only
        // logs a warning in dispatch.
        JSONObject response = null;
        int id = 0;
        try {
            id = send(request, null);

            long timeBegin = System.currentTimeMillis();
            // 同步等待应答或超时退出
            while (System.currentTimeMillis() - timeBegin < requestTimeoutMs) {
                synchronized (responseMap) {
                    // The lock is taken on each round rather than held across the sleep, so
                    // dispatch can store the reply in between.
                    if (responseMap.get(id) == null || !sslClient.isConnected()) {
                        response = new JSONObject();
                        response.put("error_code", Response.ERROR_CODE_VAL_GENERIC_ERROR);
                        break;
                    }
                    if (responseMap.get(id).getResponse() != null) {
                        response = responseMap.get(id).getResponse();
                        break;
                    }
                }
                Thread.sleep(getResponseInterval);
            }
            if (response == null) {
                response = new JSONObject();
                response.put("error_code", Response.ERROR_CODE_VAL_REQUEST_TIMEOUT);
            }
        } finally {
            synchronized (responseMap) {
                responseMap.remove(id);
            }
        }

        return response;
    }

    /**
     * 发送请求到云服务器
     * @param request 请求
     * @param delegate 异步回调接口，通过在IResponseDelegate的OnResponse方法，获取应答内容
     * @return 消息id
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    public int send(JSONObject request, IResponseDelegate delegate) throws UnsupportedEncodingException, IOException {
        // Id allocation, map insertion and the socket write happen under one responseMap lock, so
        // dispatch cannot see a reply before its entry exists. The request object itself gains an
        // id key. With a null delegate the caller must collect the reply, as the synchronous send
        // does. A non-null delegate is called later from dispatch, the cleanup thread or clean.
        int id = 0;
        synchronized (responseMap) {
            id = addResponseMap(delegate);
            request.put("id", id);

            // Outgoing requests carry a method; objects without one are logged in full instead.
            if (request.has("method")) {
                logger.debug("Method of device request(id:{}) is {}.", id, request.optString("method"));
            } else {
                logger.debug("Device response(id:{}) is {}.", id, request.toString());
            }

            Packet pkt = new Packet();
            try {
                sslClient.send(pkt.pack(request));
            } catch (IOException e) {
                // 异常，移除刚添加的Map对
                synchronized (responseMap) {
                    responseMap.remove(id);
                }

                // Rethrown so the caller sees the write failure, with no map entry left behind for
                // it.
                throw e;
            }
        }

        return id;
    }

    /**
     * 接收云服务器请求的事件通知
     */
    public class NotifyEvent implements IRequestDelegate {
        public static final String METHOD_NAME = "notifyEvent";

        public static final String KEY_EVENT = "event";
        public static final String KEY_ATTRIBUTE = "attribute";
        public static final String KEY_ILLEGAL_TYPE = "illegalType";
        public static final String KEY_RECONNECT_TIME = "reconnectTime";
        public static final String KEY_REASON = "reason";
        public static final String KEY_INTERVAL = "interval";

        /** 事件值 */
        public static final String EVENT_VAL_LEGAL_DEVICE = "legalDevice";
        public static final String EVENT_VAL_ILLEGAL_DEVICE = "illegalDevice";
        public static final String EVENT_VAL_STOP_CONNECT = "stopConnect";
        public static final String EVENT_VAL_HEART_BEAT_INTERVAL = "heartBeatInterval";
        public static final String EVENT_VAL_CONNECT_INTERVAL = "connectInterval";

        /**
         * waiting is set only by illegalDevice and stopConnect events, and it tells
         * parseClosedReason that reconnectTime and stopReason hold values sent by the cloud.
         */
        private boolean waiting;
        private int reconnectTime;
        private StopConnReason stopReason;

        public NotifyEvent() {
            this.waiting = false;
            this.reconnectTime = 0;
            this.stopReason = StopConnReason.DEFAULT_NORMAL;
        }

        /**
         * onRequest回调
         * @param request 请求内容
         * @return 应答内容
         */
        @Override
        public JSONObject onRequest(JSONObject request) {
            // params.event is required: a missing params or event makes getJSONObject or getString
            // throw JSONException, which propagates out through dispatch. attribute is optional,
            // and each event reads only its own keys.
            JSONObject params = request.getJSONObject("params");
            String event = params.getString(KEY_EVENT);
            JSONObject attribute = null;
            if (params.has(KEY_ATTRIBUTE)) {
                attribute = params.getJSONObject(KEY_ATTRIBUTE);
            }

            if (event.equals(EVENT_VAL_LEGAL_DEVICE)) {
                // 合法设备无需处理
            } else if (event.equals(EVENT_VAL_ILLEGAL_DEVICE)) {
                // Without a reconnectTime attribute the previous value is kept; only a value of
                // zero or less falls back to the random default.
                if (attribute != null && attribute.has(KEY_RECONNECT_TIME)) {
                    reconnectTime = attribute.getInt(KEY_RECONNECT_TIME);
                }
                // 默认值[2s, 1024s]
                if (reconnectTime <= 0) {
                    // nextInt(1023) yields 0..1022, and adding 2 gives whole seconds within the
                    // stated range.
                    reconnectTime = new Random().nextInt(1023) + 2;
                }

                waiting = true;
                // Wakes autoConnect if it is parked in connectDuringWait, so it can try again at
                // once instead of finishing the wait.
                synchronized (ServiceClient.this) {
                    ServiceClient.this.notifyAll();
                }
            } else if (event.equals(EVENT_VAL_STOP_CONNECT)) {
                if (attribute != null && attribute.has(KEY_REASON)) {
                    // The numeric reason code is converted with StopConnReason.valueOf; without a
                    // reason the earlier stopReason is kept.
                    stopReason = StopConnReason.valueOf(attribute.getInt(KEY_REASON));
                }
                if (attribute != null && attribute.has(KEY_RECONNECT_TIME)) {
                    reconnectTime = attribute.getInt(KEY_RECONNECT_TIME);
                }

                waiting = true;
                synchronized (ServiceClient.this) {
                    ServiceClient.this.notifyAll();
                }
            } else if (event.equals(EVENT_VAL_HEART_BEAT_INTERVAL)) {
                // Intervals arrive in seconds, so 30 becomes a 30000 ms heartbeat interval. A
                // missing attribute or a value of 0 or less leaves the setting unchanged, but an
                // attribute without interval makes getInt throw JSONException.
                int interval = (attribute != null) ? attribute.getInt(KEY_INTERVAL) : 0;
                if (interval > 0) {
                    setHeartbeatIntervalMs(interval * 1000);
                }
            } else if (event.equals(EVENT_VAL_CONNECT_INTERVAL)) {
                int interval = (attribute != null) ? attribute.getInt(KEY_INTERVAL) : 0;
                if (interval > 0) {
                    setNoaccountReconnectIntervalMs(interval * 1000);
                }
            } else {
                logger.warn("Unhandled event({}) from cloud request 'notifyEvent'.", event);
            }

            // Each event, including unknown ones, is answered with success.
            JSONObject response = new JSONObject();
            response.put("error_code", Response.ERROR_CODE_VAL_SUCCESS);

            return response;
        }

        /**
         * Called by parseClosedReason after reading the state; returns the fields to their
         * constructor values.
         */
        public void reset() {
            this.waiting = false;
            this.reconnectTime = 0;
            this.stopReason = StopConnReason.DEFAULT_NORMAL;
        }

        public boolean isWaiting() {
            return waiting;
        }

        public void setWaiting(boolean waiting) {
            this.waiting = waiting;
        }

        public int getReconnectTime() {
            return reconnectTime;
        }

        public void setReconnectTime(int reconnectTime) {
            this.reconnectTime = reconnectTime;
        }

        public StopConnReason getStopReason() {
            return stopReason;
        }

        public void setStopReason(StopConnReason stopReason) {
            this.stopReason = stopReason;
        }
    }

    /**
     * 连接到云服务器
     * @param connType 连接类型
     * @return 连接结果
     * @throws IOException
     * @throws InterruptedException
     * @throws NoSuchAlgorithmException
     */
    private boolean connect(ConnectionType connType, boolean timeoutRetry) throws IOException, InterruptedException, NoSuchAlgorithmException {
        // Makes one connection attempt. It returns true at once if the status is already
        // CONNECTED; otherwise it marks CONNECTING and leaves the final status to the caller. With
        // timeoutRetry the handshake is resent after a timeout, up to
        // HelloCloud.TIMEOUT_RETRY_MAX_TIME tries; connectDuringWait passes false to get a single
        // try. Exceptions from address resolution, socket connect or send propagate to the caller.
        boolean connected = false;
        // 保存旧状态
        ConnectionStatus connStatus = this.getConnStatus();
        if (connStatus.equals(ConnectionStatus.CONNECTED)){
            return true;
        }
        setConnStatus(ConnectionStatus.CONNECTING);

        // Each attempt takes the next address from the shuffled list, so successive attempts move
        // through the resolved addresses.
        if (sslClient == null) {
            sslClient = new SSLClient(removeFirstAddress(), port);
        } else {
            sslClient.updateClient(removeFirstAddress(), port);
        }

        // Clears results of any earlier handshake so the checks below see only this one.
        helloCloud.reset();

        sslClient.connect();
        // 线程接收服务器返回的包，并判断包类型是否为响应，是的话，根据HelloCloud的msgId，取出map中对应的HelloCloud解析
        createRecvThread(connType);

        JSONObject response;
        int retry = 0;
        do {
            // Lets an interrupted caller stop the handshake loop between retries.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Interrupts the connection of service client.");
            }

            response = send(helloCloud.getRequest(0));
            // helloCloud reads the reply, including the illegalType, stopConnect and reconnectTime
            // that autoConnect checks after a failure.
            helloCloud.onResponse(response);

            retry++;
            // 超时重试
            if (timeoutRetry && response.getInt("error_code") == Response.ERROR_CODE_VAL_REQUEST_TIMEOUT && retry < HelloCloud.TIMEOUT_RETRY_MAX_TIME) {
                Thread.sleep(HelloCloud.TIMEOUT_RETRY_INTERVAL_MS);
            }
        } while(timeoutRetry && response.getInt("error_code") == Response.ERROR_CODE_VAL_REQUEST_TIMEOUT && retry < HelloCloud.TIMEOUT_RETRY_MAX_TIME);

        // All three conditions must hold: a success error_code is not enough if the cloud flags
        // the device as illegal or asks it to stop.
        if (response.getInt("error_code") == Response.ERROR_CODE_VAL_SUCCESS
                && helloCloud.getIllegalType() == 0
                && helloCloud.getStopConnect().equals(StopConnReason.DEFAULT_NORMAL)) {
            connected = true;

            // Cleanup and heartbeat threads start only after a good handshake, so a failed attempt
            // starts neither.
            createExpiredAsynRequestCleanThread();

            if (connType.equals(ConnectionType.PERSISTENT_CONNECTION)) {
                createHeartBeatThread();
            }
        }
        return connected;
    }

    /**
     * Closes the socket, interrupts the heartbeat and cleanup threads and restarts message ids at
     * 1. Pending asynchronous requests get a GENERIC_ERROR callback before the map is cleared.
     * Clearing also removes synchronous entries, so a waiting send returns GENERIC_ERROR on its
     * next poll.
     */
    private void clean() {
        logger.debug("Clean the connection of service client.");

        try {
            if (sslClient != null) {
                sslClient.close();
            }
        } catch (IOException e) {
            logger.info(e.toString(), e);
        } finally {
            // Done in finally so threads are stopped and the map emptied even when closing the
            // socket throws.
            stopHeartBeatThread();
            stopExpiredAsynRequestCleanThread();
            stopRecvThread();

            msgId = minMsgId;

            synchronized (responseMap) {
                Iterator<Map.Entry<Integer, CloudResponse>> iterator = responseMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, CloudResponse> entry = iterator.next();
                    if (entry.getValue().getDelegate() != null) {
                        JSONObject response = new JSONObject();
                        response.put("error_code", Response.ERROR_CODE_VAL_GENERIC_ERROR);
                        entry.getValue().getDelegate().onResponse(response);

                        iterator.remove();
                    }
                }

                responseMap.clear();
            }
        }
    }

    /**
     * Must be called while holding this object's monitor, as autoConnect does, because wait
     * releases it. Sleeps up to waitTime ms but wakes early on notifyAll from close, NotifyEvent
     * or the heartbeat thread; only after such an early wake, with time left, does it make one
     * connect attempt without handshake retries. If the full time passes, no attempt is made here
     * and false is returned.
     */
    private boolean connectDuringWait(ConnectionType connType, long waitTime) throws InterruptedException {
        boolean connected = false;
        long leftWaitTime = waitTime;
        long waitEndTime = System.currentTimeMillis() + leftWaitTime;
        do {
            // Closes the previous socket and fails pending requests before waiting.
            clean();
            wait(leftWaitTime);
            // Recomputed from the fixed end time so several early wakes still add up to waitTime:
            // with 30000 ms and a wake after 12000 ms, 18000 ms remain.
            leftWaitTime = waitEndTime - System.currentTimeMillis();

            if (leftWaitTime > 0) {
                try {
                    if (System.currentTimeMillis() > expiredTime) {
                        // Addresses past their validity window are dropped, and the default domain
                        // is used for this attempt.
                        restoreDefaultServerConfig();
                    }
                    // Saved because connect sets CONNECTING; after a failed attempt the earlier
                    // status, such as DISCONNECTED_FORBIDDEN, is put back once cleanup is done.
                    ConnectionStatus status = this.getConnStatus();
                    connected = connect(connType, false);
                    if (connected){
                        return connected;
                    } else {
                        clean();
                        this.setConnStatus(status);
                    }
                } catch (NoSuchAlgorithmException | IOException e) {
                    logger.info(e.toString(), e);

                    connected = false;
                }
            }
        } while (leftWaitTime > 0 && !Thread.currentThread().isInterrupted());

        return connected;
    }

    /**
     * 定期清理无应答事件
     */
    private void createExpiredAsynRequestCleanThread() {
        // Every second, fails asynchronous requests whose expire time has passed with a
        // REQUEST_TIMEOUT callback and removes them. Entries without a delegate are left to the
        // synchronous send, which applies its own 5000 ms limit.
        expiredAsynRequestCleanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(!expiredAsynRequestCleanThread.isInterrupted()) {
                    long currentTime = System.currentTimeMillis();
                    synchronized (responseMap) {
                        Iterator<Map.Entry<Integer, CloudResponse>> iterator = responseMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Integer, CloudResponse> entry = iterator.next();
                            if (entry.getValue().getExpireTimeMs() < currentTime && entry.getValue().getDelegate() != null) {
                                JSONObject response = new JSONObject();
                                response.put("error_code", Response.ERROR_CODE_VAL_REQUEST_TIMEOUT);
                                entry.getValue().getDelegate().onResponse(response);

                                iterator.remove();
                            }
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        logger.debug(e.toString(), e);
                        logger.info("expiredRequestCleanThread is interrupted.");
                        // Restores the interrupt flag that sleep cleared, so the loop condition
                        // sees the stop request.
                        Thread.currentThread().interrupt();
                    }
                }
                logger.info("Thread 'expiredRequestCleanThread' is stopped");
            }
        });
        // Prefixes the default thread name so threads from separate connections stay
        // distinguishable in logs.
        String name = expiredAsynRequestCleanThread.getName();
        expiredAsynRequestCleanThread.setName("create-expired-request-clean-" + name);
        expiredAsynRequestCleanThread.start();
    }

    private void stopExpiredAsynRequestCleanThread() {
        // Does not interrupt a thread that is already flagged.
        if (expiredAsynRequestCleanThread != null && !expiredAsynRequestCleanThread.isInterrupted()) {
            expiredAsynRequestCleanThread.interrupt();
        }
    }

    private void createRecvThread(final ConnectionType connType) {
        // Blocks in sslClient.recv, which hands each packet to dispatch, until the connection ends
        // or fails.
        recvThread = new Thread(new Runnable() {
            @Override
            public void run() {
                logger.debug("Started recvThread's name is {}.", Thread.currentThread().getName());
                try {
                    sslClient.recv(ServiceClient.this);
                } catch (SocketException e) {
                    logger.info("'recvThread' exception:{}", e.toString());
                    logger.debug(e.toString(), e);
                } catch (IOException e) {
                    logger.info(e.toString(), e);
                }

                logger.info("Thread 'recvThread' is stopped");
                synchronized (ServiceClient.this) {
                    // Only the thread still stored in recvThread may report a loss, so a thread
                    // left over from an earlier attempt cannot mark a newer connection as down. It
                    // reports only while the status is CONNECTED, leaving other states to the
                    // connect logic.
                    if (Thread.currentThread() == recvThread) {
                        if (!getConnStatus().equals(ConnectionStatus.CONNECTED)){
                            return;
                        }
                        statusChangedObservable.changeStatus(new ObservableDTO(ConnectionStatus.DISCONNECTED_NORMAL, StatusChangedReasonEnum.RECV_THREAD_STOPPED));
                        setConnStatus(ConnectionStatus.DISCONNECTED_NORMAL);
                    }
                }
            }
        });

        String name = recvThread.getName();
        recvThread.setName("server-recv-" + name);
        recvThread.start();

    }

    private void stopRecvThread() {
        logger.debug("Stopped recvThread's name is {}.", recvThread != null ? recvThread.getName() : null);

    }

    /**
     * 向云服务器发送心跳
     */
    private void createHeartBeatThread() {
        // Sends a heartbeat and resends after a timeout, up to HeartBeat.TIMEOUT_RETRY_MAX_TIME
        // tries, then sleeps the current interval and repeats. Any final non-success answer ends
        // the loop.
        heartBeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HeartBeat heartBeat = new HeartBeat();
                try {
                    while(true) {
                        JSONObject response;
                        int retry = 0;
                        do{
                            logger.debug("send tp cloud heartbeat");
                            response = send(heartBeat.getRequest());
                            logger.debug("heartbeat reponse: {}", response.toString());

                            retry++;
                            //超时重发
                            if (response.getInt("error_code") == Response.ERROR_CODE_VAL_REQUEST_TIMEOUT && retry < HeartBeat.TIMEOUT_RETRY_MAX_TIME) {
                                logger.warn("send heartbeat getting timeout response: {}", response);
                                Thread.sleep(HeartBeat.TIMEOUT_RETRY_INTERVAL_MS);
                            }
                        } while (response.getInt("error_code") == Response.ERROR_CODE_VAL_REQUEST_TIMEOUT && retry < HeartBeat.TIMEOUT_RETRY_MAX_TIME);

                        if (response.getInt("error_code") != Response.ERROR_CODE_VAL_SUCCESS) {
                            logger.info("unsuccessful heartbeat response: {}", response);
                            break;
                        }
                        Thread.sleep(getHeartbeatIntervalMs());
                    }
                } catch (UnsupportedEncodingException e) {
                    logger.info(e.toString(), e);
                } catch (InterruptedException e){
                    logger.debug(e.toString(), e);
                    logger.info("heartBeatThread is interrupted.");
                    Thread.currentThread().interrupt();
                } catch (IOException e) {
                    logger.info(e.toString(), e);
                }

                logger.debug("Thread 'heartBeatThread' is stopped");

                // An interrupted exit is silent; only other exits, from a failed heartbeat or an
                // I/O error, publish HEARTBEAT_MISS and wake a waiting autoConnect.
                if (!Thread.currentThread().isInterrupted()) {
                    synchronized (ServiceClient.this) {
                        statusChangedObservable.changeStatus(new ObservableDTO(ConnectionStatus.DISCONNECTED_NORMAL, StatusChangedReasonEnum.HEARTBEAT_MISS));
                        ServiceClient.this.notifyAll();
                    }
                }
                logger.info("Thread 'heartBeatThread' is stopped");
            }
        });
        String name = heartBeatThread.getName();
        heartBeatThread.setName("heart-beat-" + name);
        heartBeatThread.start();
    }

    /**
     * Sends one heartbeat outside the heartbeat thread, using the synchronous send with its 5000
     * ms limit. Returns null if sending throws, otherwise the reply or an error_code object.
     */
    public JSONObject sendHeartbeatNow(){
        logger.info("send heartbeat now when reconnecting");
        HeartBeat heartBeat = new HeartBeat();
        JSONObject response = null;
        try {
            response = send(heartBeat.getRequest());
        } catch (InterruptedException | IOException e) {
            logger.warn("exception when sending heartbeat now: {}", e);
        }
        return response;
    }

    private void stopHeartBeatThread() {
        if (heartBeatThread != null && !heartBeatThread.isInterrupted()) {
            heartBeatThread.interrupt();
        }
    }

    private void buildAddressList() throws UnknownHostException {
        // The resolved addresses are appended; a resolution failure reaches connect as
        // UnknownHostException.
        Collections.addAll(addressList, DNSResolver.getAddresses(domain));

        // 随机打乱顺序，概率均衡，避免一直连同一个
        Collections.shuffle(addressList);
    }

    /**
     * 获取地址并删除
     * @return 服务器地址
     * @throws UnknownHostException
     */
    private InetAddress removeFirstAddress() throws UnknownHostException {
        // The list is refilled only when empty, so each resolved address is used once before the
        // domain is resolved again; the two config methods empty it to force a new resolution.
        if (addressListIsEmpty()) {
            buildAddressList();
        }
        InetAddress address = addressList.remove(0);

        if (logger.isDebugEnabled()) {
            logger.debug("InetAddress of connected service server is {}.", address);
        }
        return address;
    }

    private boolean addressListIsEmpty() {
        return addressList.size() ==0;
    }

    /**
     * 生成正整数类型的消息id
     * @return 消息id
     */
    private int generateMsgId() {
        // Returns the current value and then increments it. After 65535 is returned the counter
        // holds 65536, which the next call resets to 1, and clean also sets it back to 1, so ids
        // stay within 1..65535.
        if (msgId < minMsgId || msgId > maxMsgId) {
            msgId = minMsgId;
        }

        return msgId++;
    }

    /**
     * 添加到响应Map表
     * @param delegate 异步回调接口，通过在IResponseDelegate的OnResponse方法，获取应答内容
     * @return 消息id
     */
    private int addResponseMap(IResponseDelegate delegate) {
        int id = generateMsgId();
        // put replaces any entry still pending under a reused id; send's responseMap lock also
        // keeps the msgId increments from racing.
        responseMap.put(id, new CloudResponse(id, delegate));

        return id;
    }
}
