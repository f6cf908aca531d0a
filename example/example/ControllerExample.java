/*
 * Runs the SDK from the controller side, entirely on localhost. It starts a service gateway, a SEF
 * gateway, an HTTPS gateway and an in-memory MongoDB server, and points the SDK's entry URLs at
 * them through system properties before any SDK object is built. A Controller with fixed device
 * data backs a CloudClient, which main polls until it is CONNECTED. main then sends one request
 * each way, calls a cloud API through a Spring-managed ApiHttpClient, applies for a software
 * device id and shuts everything down.
 */
package example;

import com.jaltatia.eap.cloudsdk.DeviceInfo;
import com.jaltatia.eap.cloudsdk.IDeviceMgmt;
import com.jaltatia.eap.cloudsdk.client.CloudClient;
import com.jaltatia.eap.cloudsdk.client.CloudRequest;
import com.jaltatia.eap.cloudsdk.client.ConnectionStatus;
import com.jaltatia.eap.cloudsdk.client.HelloCloudDelegate;
import com.jaltatia.eap.cloudsdk.config.CloudSdkConfig;
import com.jaltatia.eap.cloudsdk.deviceToken.DeviceTokenDTO;
import com.jaltatia.eap.cloudsdk.httpclient.ApiHttpClient;
import com.jaltatia.eap.cloudsdk.httpclient.AppHttpClient;
import com.mongodb.client.MongoClients;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.data.mongodb.core.MongoTemplate;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import standin.HttpsGateway;
import standin.SefGateway;
import standin.ServiceGateway;

/**
 * Example: plays the controller that calls the SDK, against the cloud stand-in of stubs/ (not the real cloud) and
 * an in-memory MongoDB, all on localhost.
 */
public class ControllerExample {

    /** The controller's Spring configuration: AOP proxies and the SDK's lock. */
    @Configuration
    @EnableAspectJAutoProxy
    @Import(CloudSdkConfig.class)
    static class SpringConfig {
    }

    /** The controller's device information and token storage. */
    static class Controller implements IDeviceMgmt {
        /**
         * Filled once by the constructor and returned as the same instance on every getDeviceInfo
         * call, so changes a caller makes to it are seen by later callers.
         */
        private final DeviceInfo info = new DeviceInfo();

        Controller() {
            info.setDeviceId("80C1A0E1D3B6F0A1C2D3E4F5A6B7C8D9");
            info.setCloudUserName("owner@example.com");
            info.setDeviceName("controller");
            info.setAlias("Office");
            info.setDeviceMac("AA-BB-CC-DD-EE-FF");
            info.setHwId("0123456789ABCDEF0123456789ABCDEF");
            info.setDeviceModel("OC200");
            info.setDeviceHwVer("1.0");
            info.setDeviceType("SDN_CONTROLLER");
            info.setFwId("FW0123456789");
            info.setOemId("OEM0123456789");
            info.setFwVer("5.15.20");
            info.setIp("192.0.2.10");
            info.setMask("255.255.255.0");
            info.setControllerVersion("5.15.20");
        }

        @Override
        public DeviceInfo getDeviceInfo() {
            return info;
        }

        @Override
        public DeviceTokenDTO getDeviceTokenFromController() {
            // No token is ever stored: setDeviceTokenForController drops what it receives, so this
            // stays null.
            return null;
        }

        @Override
        public void setDeviceTokenForController(DeviceTokenDTO token) {
        }

        @Override
        public Boolean needGetTokenFromontroller() {
            // Both checks answer false, and getDeviceSecretFromController answers null.
            return false;
        }

        @Override
        public Boolean needValidateRefreshInfo() {
            return false;
        }

        @Override
        public String getDeviceSecretFromController() {
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        // 1. The cloud stand-in and MongoDB on localhost, and the SDK pointed at them
        ServiceGateway service = new ServiceGateway("server.p12");
        // The SEF gateway is given the service gateway's address, so it can hand that on.
        SefGateway sef = new SefGateway("localhost:" + service.port());
        HttpsGateway https = new HttpsGateway();
        MongoServer mongo = new MongoServer(new MemoryBackend());
        // Port 0 lets the system pick a free port, and getConnectionString in step 5 reports the
        // port actually bound.
        mongo.bind("localhost", 0);
        // All four entry URLs are set before the client or any HTTP client is created.
        System.setProperty("cloudaccess.sef.entry.url", "localhost:" + sef.port());
        System.setProperty("cloudaccess.device.entry.url", "localhost:" + service.port());
        System.setProperty("cloudaccess.api.entry.url", "localhost");
        System.setProperty("cloudaccess.wap.entry.url", "localhost");
        // Answers the getCloudTime request that the client sends in step 4.
        service.handle("getCloudTime", request -> new JSONObject().put("time", System.currentTimeMillis()));
        https.handle("/eap/v1/sites", body -> new JSONObject().put("sites", 1));
        // The same name and password are passed to applySoftwareDeviceId in step 6.
        https.addAccount("owner@example.com", "s3cret");

        // 2. The controller's device, its hello delegate and the cloud requests it answers
        Controller controller = new Controller();
        // getDeviceStatus is the request the service gateway sends in step 4. Its handler returns
        // error_code 0 with the status "running".
        Map<String, CloudRequest> requests = Map.of("getDeviceStatus", new CloudRequest(
                request -> new JSONObject().put("error_code", 0).put("result", new JSONObject().put("status", "running"))));
        // The delegate takes its device data from the controller, and its onResponse ignores every
        // hello response.
        CloudClient client = new CloudClient(new HelloCloudDelegate(controller) {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, requests, true);

        // 3. Connect
        client.onCloudClientStatusChange((observable, event) -> System.out.println("Status changed: " + event));
        client.start();
        // Polls every 100 ms with no time limit, so main waits for as long as the connection
        // takes.
        while (client.getConnectionStatus() != ConnectionStatus.CONNECTED) {
            Thread.sleep(100);
        }
        System.out.println("Connected, " + client.getConnectionType());

        // 4. A request from the cloud, and one to the cloud
        System.out.println("Cloud request getDeviceStatus, device answered: "
                + service.request("getDeviceStatus", new JSONObject()).get(10, TimeUnit.SECONDS));
        // Sends a method and params object and waits for the reply, which comes from the
        // getCloudTime handler registered in step 1.
        System.out.println("Device request getCloudTime, cloud answered: "
                + client.sendRequestSync(new JSONObject().put("method", "getCloudTime").put("params", new JSONObject()), true));

        // 5. A cloud API through the ApiHttpClient bean, under the cluster-wide lock
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // The MongoTemplate uses database "controller" on the in-memory server. Beans
            // registered here are created only when refresh runs.
            context.registerBean(MongoTemplate.class, () -> new MongoTemplate(MongoClients.create(mongo.getConnectionString()), "controller"));
            context.registerBean(ApiHttpClient.class, () -> new ApiHttpClient(controller));
            context.register(SpringConfig.class);
            // Creates the beans, including those that CloudSdkConfig imports. The try block closes
            // the context afterwards.
            context.refresh();
            // The bean is taken from the context rather than built directly, so any AOP proxy the
            // context applies is included.
            System.out.println("Cloud API sites answered: "
                    + context.getBean(ApiHttpClient.class).sendPostRequest("sites", new JSONObject().put("page", 1)));
        }

        // 6. A software device id
        System.out.println("Software device id: " + new AppHttpClient(controller)
                .applySoftwareDeviceId(new HashMap<>(Map.of("termID", "example-terminal")), "owner@example.com", "s3cret")
                .getJSONObject("result").getString("deviceId"));

        // 7. Stop
        client.stop();
        // Reports whether the client still runs after stop.
        System.out.println("Stopped, running: " + client.isRunning());
        https.close();
        mongo.shutdownNow();
        // Ends the JVM even if gateway or client threads are still running.
        System.exit(0);
    }
}
