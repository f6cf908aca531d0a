package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the cloud (not the real cloud): a TLS server on every address of localhost, one port, that
 * frames messages as the cloud does (magic 0xa1b2, 2-byte big-endian length, UTF-8 JSON). Subclasses answer
 * what the device sends.
 */
public abstract class TlsGateway implements Closeable {

    /** Where the stand-in's key stores lie, from the project's root; their password is "standin". */
    static final String CERTS = "stubs/certs/";

    private static final int MAGIC = 0xa1b2;

    private final List<ServerSocket> servers = new CopyOnWriteArrayList<>();

    private final List<Socket> connections = new CopyOnWriteArrayList<>();

    private final AtomicInteger accepted = new AtomicInteger();

    private int port;

    /**
     * @param keyStore file in stubs/certs holding the server key and certificate
     */
    protected TlsGateway(String keyStore) throws IOException, GeneralSecurityException {
        for (InetAddress address : InetAddress.getAllByName("localhost")) {
            ServerSocket server = serverContext(keyStore).getServerSocketFactory().createServerSocket(port, 50, address);
            port = server.getLocalPort();
            servers.add(server);
            daemon(() -> accept(server));
        }
    }

    static SSLContext serverContext(String keyStore) throws IOException, GeneralSecurityException {
        char[] password = "standin".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(CERTS + keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    public int port() {
        return port;
    }

    /**
     * @return the number of connections accepted since the start
     */
    public int connections() {
        return accepted.get();
    }

    /**
     * Answers one message from the device.
     *
     * @param text    the message as it came
     * @param message the message parsed
     * @return the answer, or null to send none
     */
    protected abstract JSONObject answer(String text, JSONObject message) throws Exception;

    /** The cloud's answer to a request: its id, the error code and the result, if any. */
    static JSONObject reply(JSONObject request, int errorCode, JSONObject result) {
        JSONObject answer = new JSONObject().put("id", request.optInt("id")).put("error_code", errorCode);
        return result == null ? answer : answer.put("result", result);
    }

    /** Sends messages on the connection accepted last, all in one write. */
    protected void send(JSONObject... messages) throws IOException {
        if (connections.isEmpty()) {
            throw new IOException("No device is connected.");
        }
        write(connections.get(connections.size() - 1), messages);
    }

    private static void write(Socket socket, JSONObject... messages) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (JSONObject message : messages) {
            byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
            frames.write(ByteBuffer.allocate(4 + data.length).putShort((short) MAGIC).putShort((short) data.length)
                    .put(data).array());
        }
        synchronized (socket) {
            OutputStream out = socket.getOutputStream();
            out.write(frames.toByteArray());
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
        for (Socket socket : connections) {
            socket.close();
        }
    }

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                accepted.incrementAndGet();
                connections.add(socket);
                daemon(() -> serve(socket));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (in.readUnsignedShort() == MAGIC) {
                byte[] data = new byte[in.readUnsignedShort()];
                in.readFully(data);
                String text = new String(data, StandardCharsets.UTF_8);
                JSONObject answer = answer(text, new JSONObject(text));
                if (answer != null) {
                    write(socket, answer);
                }
            }
        } catch (Exception e) {
            // the device closed the connection or sent a broken frame
        } finally {
            connections.remove(socket);
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "cloud-stand-in");
        thread.setDaemon(true);
        thread.start();
    }
}
