/*
 * Keeps one TLS session to a server alive for a device. It sends a hello request, waits for the
 * reply and retries with growing waits if that fails. connect opens the socket through SSLClient
 * and starts a receive thread, whose dispatch calls pair each response with its pending request in
 * responseMap by message id. send registers an id, writes the packet and polls the map until the
 * reply arrives or it times out. autoConnect and close are synchronized on this object, and
 * connect and connectDuringWait call this.wait, so they run only under that monitor, which close
 * can take only while a wait has released it.
 */
package com.jaltatia.eap.cloudsdk.client;

import com.jaltatia.eap.cloudsdk.DNSResolver;
import com.jaltatia.eap.cloudsdk.LogCenter;
import com.jaltatia.eap.cloudsdk.PropertyHolder;
import com.jaltatia.eap.cloudsdk.util.FourTuple;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SEFClient implements IPacketDispatch {
	private final static Logger logger = LoggerFactory.getLogger(SEFClient.class);

	/**
	 * Resolved server addresses in shuffled order; each connect attempt removes one, and the list
	 * is refilled from DNS once it is empty.
	 */
	private List<InetAddress> addressList = new ArrayList<InetAddress>();
	private final int reconnectMaxTimes = 3;
	private final int firstReconnectTimeWaitMaxMs = 5000;
	private final int secondReconnectTimeWaitMaxMs = 10000;
	/**
	 * send polls every 500 ms for up to 5000 ms, so a request gets about ten checks before it is
	 * treated as timed out.
	 */
	private final int requestTimeoutMs = 5000;
	private final int getResponseInterval = 500;

	private SSLClient sslClient;
	private final int minMsgId = 1;
	private final int maxMsgId = 65535;
	/**
	 * Volatile because the status is written under the monitor but getConnStatus may be read by
	 * other threads.
	 */
	private volatile ConnectionStatus connStatus = ConnectionStatus.DISCONNECTED_NORMAL;
	private int msgId = minMsgId;
	private HelloCloud helloCloud;
	/**
	 * Pending requests keyed by message id; written by the caller's thread in send and by the
	 * receive thread in dispatch.
	 */
	private Map<Integer, CloudResponse> responseMap = new ConcurrentHashMap<Integer, CloudResponse>();
	/**
	 * Set from another thread to stop the retry loops after their current step; autoConnect clears
	 * it on entry.
	 */
	private volatile boolean isSkipped = false;

	public SEFClient(HelloCloudDelegate helloCloudDelegate) {
		this.helloCloud = new HelloCloud(helloCloudDelegate, HelloCloud.ClientType.SEF_CLIENT);
	}

	/**
	 * Runs on the receive thread for each unpacked packet.
	 */
	@Override
	public void dispatch(Packet packet) throws UnsupportedEncodingException, Packet.InvalidMessageFormatException {
		JSONObject jsonData = packet.getJson();

		if (packet.checkPacket(jsonData).equals(Packet.PacketType.RESPONSE)) {
			logger.debug("Cloud response is {}.", jsonData.toString());
			int id = jsonData.getInt(Response.KEY_ID);
			// Locked so that send's check and read of a stored response cannot interleave with
			// setResponse here.
			synchronized (this.responseMap) {
				if (this.responseMap.get(id) == null) {
					// The request already timed out or was cleaned up
					logger.warn("No pending request for response id {}.", id);
				} else if (this.responseMap.get(id).getDelegate() != null) {
					this.responseMap.get(id).getDelegate().onResponse(jsonData);
					this.responseMap.remove(id);
				} else {
					this.responseMap.get(id).setResponse(jsonData);
				}
			}
		} else {
			logger.warn("Unhandled message.");
		}
	}

	/**
	 * Returns whether it connected, plus the domain, port and valid time taken from the hello
	 * exchange. Without a server reconnect time it tries at most three times: fail, wait 5 s;
	 * fail, wait 10 s; fail, stop. Either wait ends the loop early if a connect inside it succeeds
	 * or the skip flag is set.
	 */
	public synchronized FourTuple<Boolean, String, Integer, Integer> autoConnect() throws InterruptedException {
		boolean connected = false;
		int reconnectTimes = 0;
		int reconnectWaitTimeMs = 0;
		this.isSkipped = false;

		while (reconnectTimes < this.reconnectMaxTimes && !Thread.currentThread().isInterrupted()) {
			logger.debug("Connects SEF server {} times.", reconnectTimes + 1);
			reconnectTimes++;

			try {
				connected = this.connect(true);
			} catch (IOException | NoSuchAlgorithmException e) {
				logger.info("Exception occurs when connecting SEF server:{}", e.toString());
				logger.debug(e.toString(), e);
				connected = false;
			}

			if (connected) {
				this.setConnStatus(ConnectionStatus.CONNECTED);
				break;
			}

			// A positive server reconnect time replaces the fixed waits; the wait is that many
			// seconds, converted to milliseconds.
			if (this.helloCloud.getReconnectTime() > 0) {
				this.setConnStatus(ConnectionStatus.DISCONNECTED_FORBIDDEN);
				connected = connectDuringWait(this.helloCloud.getReconnectTime() * 1000L);
				if (!connected && !this.isSkipped()) {
					this.setConnStatus(ConnectionStatus.DISCONNECTED_NORMAL);
					// Resetting the counters restarts the whole cycle, so under a server reconnect
					// time the loop only ends on success, skip or interrupt.
					reconnectTimes = 0;
					reconnectWaitTimeMs = 0;
					continue;
				}
			} else {
				this.setConnStatus(ConnectionStatus.DISCONNECTED_NORMAL);
				if (reconnectTimes == 1) {
					this.clean();
					reconnectWaitTimeMs = this.firstReconnectTimeWaitMaxMs;
				} else if (reconnectTimes == 2) {
					this.clean();
					reconnectWaitTimeMs = this.secondReconnectTimeWaitMaxMs;
				}

				// After the third failure no wait follows; continue re-tests the loop condition,
				// which is now false.
				if (reconnectTimes >= this.reconnectMaxTimes) {
					continue;
				}
				connected = connectDuringWait(reconnectWaitTimeMs);
				if (!connected && !this.isSkipped()) {
					continue;
				}
			}
			// Reached after a wait that connected or was skipped.
			break;
		}

		logger.info("The result of connection is {}, service host is {}, port is {}.", connected,
				this.helloCloud.getDomain(), this.helloCloud.getPort());

		return new FourTuple<Boolean, String, Integer, Integer>(connected, this.helloCloud.getDomain(),
				this.helloCloud.getPort(), this.helloCloud.getValidTimeOnDevice());
	}

	/**
	 * Can take the monitor only while autoConnect is inside wait; notifyAll ends that wait early
	 * before the session is torn down.
	 */
	public synchronized void close() {
		this.notifyAll();
		this.setSkipped(false);
		this.clean();
		this.setConnStatus(ConnectionStatus.DISCONNECTED_NORMAL);
	}

	public ConnectionStatus getConnStatus() {
		return connStatus;
	}

	private void setConnStatus(ConnectionStatus connStatus) {
		this.connStatus = connStatus;
	}

	public boolean isSkipped() {
		return isSkipped;
	}

	public void setSkipped(boolean isSkipped) {
		this.isSkipped = isSkipped;
	}

	/**
	 * Returns true at once if already connected. Otherwise it connects to the next address and
	 * sends hello. With timeoutRetry it sends hello up to three times while the answer is the
	 * timeout code, waiting 5 s between sends. Must be called with this object's monitor held
	 * because of wait.
	 */
	private boolean connect(boolean timeoutRetry)
			throws IOException, InterruptedException, NoSuchAlgorithmException {
		boolean connected = false;
		int retry = 0;
		ConnectionStatus connStatus = this.getConnStatus();

		if (connStatus.equals(ConnectionStatus.CONNECTED)) {
			return true;
		}

		this.setConnStatus(ConnectionStatus.CONNECTING);
		if (sslClient == null) {
			sslClient = new SSLClient(this.removeFirstAddress(), PropertyHolder.getSefPort());
		} else {
			sslClient.updateClient(this.removeFirstAddress(), PropertyHolder.getSefPort());
		}

		this.helloCloud.reset();

		sslClient.connect();
		// The receive thread is started before the first send so that the hello reply can be
		// dispatched into responseMap.
		this.recv();

		JSONObject response = null;

		// Resend the hello request while it times out (-20002)
		do {
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException("Interrupts the connection of SEF client.");
			}
			response = this.send(this.helloCloud.getRequest(this.generateMsgId()));
			this.helloCloud.onResponse(response);
			retry++;
			if (timeoutRetry && response.getInt("error_code") == Response.ERROR_CODE_VAL_REQUEST_TIMEOUT
					&& retry < this.reconnectMaxTimes) {
				// wait releases the monitor, so close or a notify can cut this pause short.
				this.wait(this.firstReconnectTimeWaitMaxMs);
			}
		} while (!this.isSkipped() && timeoutRetry && response.getInt("error_code") == Response.ERROR_CODE_VAL_REQUEST_TIMEOUT && retry < this.reconnectMaxTimes);

		// Success needs all three: a success error code, no illegal type and a normal stop reason.
		if (response.getInt("error_code") == Response.ERROR_CODE_VAL_SUCCESS && helloCloud.getIllegalType() == 0
				&& helloCloud.getStopConnect().equals(StopConnReason.DEFAULT_NORMAL)) {
			connected = true;
		}

		return connected;
	}

	/**
	 * Also restarts message ids at 1 and drops every pending entry, so stale replies find no
	 * request.
	 */
	private void clean() {
		try {
			if (sslClient != null) {
				sslClient.close();
			}
		} catch (IOException e) {
			logger.info(e.toString(), e);
		} finally {
			this.msgId = this.minMsgId;
			this.responseMap.clear();
		}
	}

	/**
	 * Waits for the time given and tries to connect only if time is left when the wait returns,
	 * which happens when it is woken early. Example: 10000 ms, woken after 3000 ms, leaves 7000 ms
	 * for a try. A failed try keeps the earlier status and waits again for the rest.
	 */
	private boolean connectDuringWait(long waitTimeMs) throws InterruptedException {
		boolean connected = false;
		long leftWaitTimeMs = waitTimeMs;
		long waitEndTimeMs = System.currentTimeMillis() + leftWaitTimeMs;

		do {
			this.clean();
			// A timeout of 0 would wait with no limit; callers here pass only positive times.
			this.wait(leftWaitTimeMs);

			leftWaitTimeMs = waitEndTimeMs - System.currentTimeMillis();
			if (leftWaitTimeMs > 0) {
				try {
					ConnectionStatus status = this.getConnStatus();
					connected = this.connect(false);
					if (connected) {
						this.setConnStatus(ConnectionStatus.CONNECTED);
						break;
					} else {
						this.clean();
						this.setConnStatus(status);
					}
				} catch (NoSuchAlgorithmException | IOException e) {
					logger.info(e.toString(), e);
					connected = false;
				}
			}
		} while (!this.isSkipped() && leftWaitTimeMs > 0 && !Thread.currentThread().isInterrupted());

		return connected;
	}

	/**
	 * Always returns a JSON object: the server's reply, or one holding only the timeout error code
	 * when none came within requestTimeoutMs.
	 */
	private JSONObject send(JSONObject request) throws IOException, InterruptedException {
		JSONObject response = null;
		int id = 0;

		try {
			// The entry is added before the packet is written, so a fast reply already finds its
			// slot.
			id = this.addResponseMap(request.has("id") ? request.getInt("id") : 0);
			request.put("id", id);

			if (logger.isDebugEnabled()) {
				if (LogCenter.getLogAll()) {
					logger.debug("Device request is {}.", request.toString());
				} else {
					logger.debug("Method of device request(id:{}) is {}.", request.optInt("id"),
							request.optString("method"));
				}
			}

			Packet pkt = new Packet();
			this.sslClient.send(pkt.pack(request));

			long timeBegin = System.currentTimeMillis();
			while (true) {
				if (System.currentTimeMillis() - timeBegin >= this.requestTimeoutMs) {
					break;
				}

				synchronized (this.responseMap) {
					if (this.responseMap.get(id).getResponse() != null) {
						response = this.responseMap.get(id).getResponse();
						break;
					}
				}

				Thread.sleep(this.getResponseInterval);
			}
		} finally {
			// Removing the entry here keeps a late reply from being stored for a request that has
			// already given up.
			this.responseMap.remove(id);

			if (response == null) {
				response = new JSONObject();
				response.put("error_code", Response.ERROR_CODE_VAL_REQUEST_TIMEOUT);
			}
		}

		return response;
	}

	/**
	 * Starts one receive thread per connection. SSLClient.recv ends only by throwing, so the
	 * SocketException for end of stream is logged at debug level as a normal stop.
	 */
	private void recv() {
		Thread recvThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					sslClient.recv(SEFClient.this);
				} catch (SocketException e) {
					logger.debug(e.toString(), e);
				} catch (IOException e) {
					logger.info(e.toString(), e);
				}

				logger.info("ssl recv thread is stopped.");
			}
		});
		String name = recvThread.getName();
		recvThread.setName("SEF-recv-" + name);
		recvThread.start();
	}

	private void buildAddressList() throws UnknownHostException {
		Collections.addAll(this.addressList, DNSResolver.getAddresses(PropertyHolder.getSefDomain()));
		Collections.shuffle(this.addressList);
	}

	/**
	 * Throws UnknownHostException when the list is empty and DNS lookup fails.
	 */
	private InetAddress removeFirstAddress() throws UnknownHostException {
		if (this.addressListIsEmpty()) {
			this.buildAddressList();
		}
		
		InetAddress address = this.addressList.remove(0);
		if (logger.isDebugEnabled()) {
			logger.debug("InetAddress of connected service server is {}.", address);
		}

		return address;
	}

	private boolean addressListIsEmpty() {
		return this.addressList.size() == 0;
	}

	/**
	 * Ids run from 1 to 65535; after 65535 is returned the counter holds 65536, so the next call
	 * resets it and returns 1.
	 */
	private int generateMsgId() {
		if (msgId < minMsgId || msgId > maxMsgId) {
			msgId = minMsgId;
		}

		return msgId++;
	}

	/**
	 * An id already in range is kept; any other value, such as the 0 used for a request without an
	 * id, gets a fresh id. An existing entry with the same id is replaced.
	 */
	private int addResponseMap(int msgId) {
		int id;
		if (msgId >= minMsgId && msgId <= maxMsgId) {
			id = msgId;
		} else {
			id = this.generateMsgId();
		}

		this.responseMap.put(id, new CloudResponse(id));

		return id;
	}

}
