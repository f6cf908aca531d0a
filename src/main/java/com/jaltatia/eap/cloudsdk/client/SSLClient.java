/*
 * Wraps one TLS socket to a single address and port. connect uses the factory from
 * CustomSSLContext and allows 30 s for the handshake, then sets reads to block with no limit. recv
 * fills a 32 KiB buffer, cuts out each complete packet, passes it to a dispatcher and shifts the
 * leftover bytes to the front. The address and port must be set by the constructor or updateClient
 * before connect, since close clears them.
 */
package com.jaltatia.eap.cloudsdk.client;

import com.jaltatia.eap.cloudsdk.CustomSSLContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SSLClient {
	private SSLSocket sslSocket;
	private InetAddress address;
	private int port;
	private final int handshakeReadTimeout = 30 * 1000;
	private final int dataReadTimeout = 0;
	private final int recvBufferLen = 32 * 1024;
	private byte[] recvBuffer = new byte[recvBufferLen];
	private int recvLen = 0;

	public SSLClient() {

	}

	public SSLClient(InetAddress address, int port) {
		this.address = address;
		this.port = port;
	}

	public void updateClient(InetAddress address, int port) {
		this.address = address;
		this.port = port;
	}

	public InetAddress getAddress() {
		return address;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void connect() throws IOException {
		SSLSocketFactory sslSocketFactory = CustomSSLContext.getSocketFactory();
		sslSocket = (SSLSocket) sslSocketFactory.createSocket(this.address, this.port);
		sslSocket.setSoTimeout(this.handshakeReadTimeout);
		sslSocket.startHandshake();
		sslSocket.setSoTimeout(this.dataReadTimeout);
	}

	public void send(byte[] message) throws IOException {
		this.sslSocket.getOutputStream().write(message);
		this.sslSocket.getOutputStream().flush();
	}

	public void recv(IPacketDispatch pktDispatch) throws IOException {
		int readLen;
		Packet packet = new Packet();

		// The read length is the free space left, so a full buffer asks for 0 bytes and read
		// returns 0; end of stream returns -1. Either one ends the loop.
		while ((readLen = sslSocket.getInputStream().read(recvBuffer, recvLen, recvBufferLen - recvLen)) > 0) {
			recvLen += readLen;
			// The single Packet object is reused for every packet in the stream.
			while (recvLen >= Packet.FIXED_HEADER_SIZE) {
				try {
					int pktLen = packet.unpack(recvBuffer, recvLen);
					pktDispatch.dispatch(packet);
					// Moves the unparsed rest to the front. Example: 100 bytes buffered and a
					// 60-byte packet leave 40 bytes at offset 0.
					System.arraycopy(recvBuffer, pktLen, recvBuffer, 0, recvLen - pktLen);
					recvLen -= pktLen;
				} catch (Packet.UnmatchedMagicHeaderException e) {
					throw new IOException(e);
				} catch (Packet.UncompletePacketException e) {
					// Do nothing, just wait for complete packet
					break;
				}
			}
		}

		// Reaching this point means read returned 0 or -1; the first is a full buffer with no
		// complete packet, the second is end of stream.
		if (readLen == 0) {
			throw new Packet.InvalidMessageFormatException("Receive buffer is exhausted but still can't parse a complete packet.");
		} else {
			throw new SocketException("There is no more data because the end of the stream has been reached.");
		}
	}

	public void close() throws IOException {
		try {
			if (this.sslSocket != null && !this.sslSocket.isClosed()) {
				this.sslSocket.close();
			}
		} finally {
			this.reset();
		}
	}

	public boolean isConnected() {
		if (this.sslSocket != null) {
			return this.sslSocket.isConnected();
		} else {
			return false;
		}
	}

	/**
	 * Clearing recvLen keeps bytes from an old socket from being parsed with a new one.
	 */
	private void reset() {
		this.recvLen = 0;
		this.port = 0;
		this.address = null;
	}

}
