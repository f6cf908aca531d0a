package com.jaltatia.eap.cloudsdk;

import static org.junit.jupiter.api.Assertions.fail;

import com.jaltatia.eap.cloudsdk.deviceToken.DeviceTokenDTO;
import com.jaltatia.eap.cloudsdk.model.ApiClientReqDTO;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import standin.HttpsGateway;
import standin.SefGateway;
import standin.ServiceGateway;

/**
 * Starts the cloud stand-in once per test JVM and points the SDK at it (PropertyHolder reads the properties once),
 * and plays the controller's part: the device and where it keeps its token.
 */
public final class StandIn {

    /**
     * This is the gateway that SEF names to the device.
     */
    public static final ServiceGateway SERVICE;

    /**
     * SEF is handed SERVICE's port, so a hello through SEF leads to SERVICE.
     */
    public static final SefGateway SEF;

    /** The device entry, used only when SEF names no service gateway: a run through SEF never reaches it. */
    public static final ServiceGateway DEVICE_ENTRY;

    /** The API and app gateways, on localhost port 443. */
    public static final HttpsGateway HTTPS;

    static {
        // SERVICE must start before SEF, because SEF is built with SERVICE's port.
        try {
            HTTPS = new HttpsGateway();
            SERVICE = new ServiceGateway("server.p12");
            DEVICE_ENTRY = new ServiceGateway("server.p12");
            SEF = new SefGateway("localhost:" + SERVICE.port());
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so they are wrapped. StandIn
            // then fails to load, and every test that uses it fails.
            throw new ExceptionInInitializerError(e);
        }
        // The ports are known only after the gateways start. The properties must be set before
        // PropertyHolder first reads them.
        System.setProperty("cloudaccess.sef.entry.url", "localhost:" + SEF.port());
        System.setProperty("cloudaccess.device.entry.url", "localhost:" + DEVICE_ENTRY.port());
        // The API and WAP entries carry no port; the HTTPS gateway listens on 443.
        System.setProperty("cloudaccess.api.entry.url", "localhost");
        System.setProperty("cloudaccess.wap.entry.url", "localhost");
    }

    private StandIn() {
    }

    /** A new device of the controller, with the stand-in running. */
    public static Device device() {
        // Calling this initialises StandIn, so the gateways are up and the properties set before
        // the SDK reads them.
        return new Device();
    }

    /** Waits up to 10 seconds for the condition. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10_000 ms, polled every 50 ms, which gives about 200 checks. A condition
        // met on the last check still passes.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("Condition not met in 10 s.");
            }
            Thread.sleep(50);
        }
    }

    /** The controller's device: complete device information and the token kept by the controller. */
    public static class Device implements IDeviceMgmt {
        /**
         * The fields are public and mutable so tests can change the device between calls.
         */
        public final DeviceInfo info = new DeviceInfo();
        public boolean tokenInController;
        public DeviceTokenDTO controllerToken;
        public SystemMode mode = SystemMode.STANDALONE;
        /**
         * By default the master supplies null, meaning no request from the master.
         */
        public Supplier<ApiClientReqDTO> master = () -> null;
        public int masterNotified;

        private Device() {
            info.setDeviceId("80C1A0E1D3B6F0A1C2D3E4F5A6B7C8D9");
            // The cloud user name is empty; tests that need a bound user set one.
            info.setCloudUserName("");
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
            return controllerToken;
        }

        @Override
        public void setDeviceTokenForController(DeviceTokenDTO token) {
            controllerToken = token;
        }

        @Override
        public Boolean needGetTokenFromontroller() {
            // This is true when the test wants the token kept in the controller; the value is
            // autoboxed to Boolean.
            return tokenInController;
        }

        @Override
        public Boolean needValidateRefreshInfo() {
            // This is always false here.
            return false;
        }

        @Override
        public String getDeviceSecretFromController() {
            return null;
        }

        @Override
        public SystemMode getCurrentSystemMode() {
            return mode;
        }

        @Override
        public ApiClientReqDTO getApiClientReqFromMaster() {
            return master.get();
        }

        @Override
        public void notifyMasterUpdateToken() {
            // Calls are counted so a test can check that the master was notified exactly once.
            masterNotified++;
        }
    }
}
