package standin;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * Stand-in for the cloud's service gateway (not the real one): answers the device's helloCloud and heartBeat,
 * answers its other requests through handlers registered by method, and sends the cloud's requests to the device.
 */
public class ServiceGateway extends TlsGateway {

    private final Map<String, Function<JSONObject, JSONObject>> handlers = new ConcurrentHashMap<>();

    private final Map<Integer, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();

    private final AtomicInteger nextId = new AtomicInteger(1);

    private final AtomicInteger hellos = new AtomicInteger();

    private final AtomicInteger heartbeats = new AtomicInteger();

    /**
     * @param keyStore file in stubs/certs holding the server key and certificate
     */
    public ServiceGateway(String keyStore) throws IOException, GeneralSecurityException {
        super(keyStore);
    }

    /**
     * Answers the device's requests of that method with error_code 0 and the handler's result; a method without
     * handler gets error_code -20103.
     */
    public void handle(String method, Function<JSONObject, JSONObject> handler) {
        handlers.put(method, handler);
    }

    /**
     * Sends a request of the cloud, with an id of its own, to the device connected last.
     *
     * @return the device's answer to it
     */
    public CompletableFuture<JSONObject> request(String method, JSONObject params) throws IOException {
        return requestTogether(method, params).get(0);
    }

    /**
     * Sends one request of the cloud for each params, each with an id of its own, to the device connected last, all
     * in one write.
     *
     * @return the device's answers to them, in order
     */
    public List<CompletableFuture<JSONObject>> requestTogether(String method, JSONObject... params) throws IOException {
        List<CompletableFuture<JSONObject>> answers = new ArrayList<>();
        JSONObject[] requests = new JSONObject[params.length];
        for (int i = 0; i < params.length; i++) {
            int id = nextId.getAndIncrement();
            answers.add(new CompletableFuture<>());
            pending.put(id, answers.get(i));
            requests[i] = new JSONObject().put("id", id).put("method", method).put("params", params[i]);
        }
        send(requests);
        return answers;
    }

    public int hellos() {
        return hellos.get();
    }

    public int heartbeats() {
        return heartbeats.get();
    }

    @Override
    protected JSONObject answer(String text, JSONObject message) {
        if (!message.has("method")) {
            CompletableFuture<JSONObject> request = pending.remove(message.optInt("id"));
            if (request != null) {
                request.complete(message);
            }
            return null;
        }
        String method = message.getString("method");
        if (method.equals("helloCloud")) {
            hellos.incrementAndGet();
            return reply(message, 0, new JSONObject().put("illegalType", 0));
        }
        if (method.equals("heartBeat")) {
            heartbeats.incrementAndGet();
            return reply(message, 0, null);
        }
        Function<JSONObject, JSONObject> handler = handlers.get(method);
        return handler == null ? reply(message, -20103, null) : reply(message, 0, handler.apply(message));
    }
}
